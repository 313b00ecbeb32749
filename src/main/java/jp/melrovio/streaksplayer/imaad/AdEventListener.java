package jp.melrovio.streaksplayer.imaad;

import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;

import jp.melrovio.streaksplayer.model.STRAd;

/**
 * App-level listener of client-side ads: ad mode changes, load errors, ad events and loading state.
 */
public interface AdEventListener {

    /**
     * Called when playback enters or leaves an ad. Outside an ad both indexes are -1.
     */
    void onAdChanged(boolean inAdGroup, int adGroupIndex, int adIndex);

    void onAdError(StreaksAdsMediaSource.AdLoadException error);

    void onAdEvent(STRAd ad);

    /**
     * @param state 1 while the VMAP/VAST document loads, 2 while the ad media buffers.
     */
    void onAdLoadingChanged(boolean isLoading, int state);

    /**
     * The last notified ad state; a change equal to it is not notified again.
     */
    class AdChangeState {
        final boolean isAd;
        final int adGroupIndex;
        final int adIndex;

        public AdChangeState(boolean isAd, int adGroupIndex, int adIndex) {
            this.isAd = isAd;
            this.adGroupIndex = adGroupIndex;
            this.adIndex = adIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AdChangeState other = (AdChangeState) o;
            return isAd == other.isAd && adGroupIndex == other.adGroupIndex && adIndex == other.adIndex;
        }

        @Override
        public int hashCode() {
            int result = isAd ? 1 : 0;
            result = 31 * result + adGroupIndex;
            return 31 * result + adIndex;
        }
    }

    /**
     * The same value under the name the ads loader uses.
     */
    class AdChange extends AdChangeState {
        public AdChange(boolean isAd, int adGroupIndex, int adIndex) {
            super(isAd, adGroupIndex, adIndex);
        }
    }
}
