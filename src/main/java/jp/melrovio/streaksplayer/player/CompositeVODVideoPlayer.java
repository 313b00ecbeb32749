/*
 * Plays VOD content with VMAP-scheduled ads by pairing a content player with a separate ad player
 * and handing control between them. init loads the VMAP asynchronously; on success the cue times
 * and per-time URL lists are stored, and once the content timeline is also known an AdPlayback is
 * built and fed content progress. AdPlayback calls back to fetch, play or cancel an ad group, and
 * a fetched group waits in pendingIndexes until a player is ready, then moves into adIndexes,
 * whose cursor steps through the group's URLs one IMA request at a time. IMA errors and events
 * advance that cursor, return to content and report break, ad and error notices to the optional
 * monitor listener. After a seek, content is paused until AdPlayback answers or about 4000 ms
 * pass.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource.AdLoadException;
import com.google.android.exoplayer2.t;

import java.util.List;
import java.util.SortedMap;

import jp.melrovio.streaksplayer.imaad.AdLoadError;
import jp.melrovio.streaksplayer.imaad.AdPlayback;
import jp.melrovio.streaksplayer.imaad.AdEventListener;
import jp.melrovio.streaksplayer.imaad.VmapDispatcher;
import jp.melrovio.streaksplayer.imaad.ContentProgressTracker;
import jp.melrovio.streaksplayer.imaad.VmapLoader;
import jp.melrovio.streaksplayer.vast.model.vmap.AdBreak;
import jp.melrovio.streaksplayer.vast.model.vmap.VMAP;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.monitor.MonitorAdListener;
import jp.melrovio.streaksplayer.util.STRAdUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

public class CompositeVODVideoPlayer extends CompositeVideoPlayer {
    /**
     * Cursor over the URL list of one ad group. time -2 marks "no group", distinct from the 0 and
     * -1 break times used elsewhere, and adIndex starts at -1 so that the first advance() lands on
     * the first URL.
     */
    private static class AdIndexes {
        public static final String TAG = "AdIndexes";
        float time = -2;
        int adGroupIndex = -1;
        int adIndex = -1;
        List<String> adUrls = null;

        /**
         * Yields null when there is no list or the index is at or past its end. playNextAd calls
         * this only after isExhausted() has returned false, so there the index is within range.
         */
        String getCurrentUrl() {
            if(adUrls == null || adUrls.isEmpty() || adUrls.size()<=adIndex){
                return null;
            }
            return adUrls.get(adIndex);
        }

        /**
         * adIndex goes back to -1, so a new group always starts from its first URL on the next
         * advance().
         */
        void setIndexes(float _time, int _adGroupIndex, List<String> _adUrls) {
            time = _time;
            adGroupIndex = _adGroupIndex;
            adUrls = _adUrls;

            adIndex = -1;
        }

        void advance() {
            adIndex++;
        }

        /**
         * True both before the first advance() and after the last URL: with two URLs, indexes 0
         * and 1 are live and index 2 is exhausted. A reset cursor also counts as exhausted because
         * its list is null.
         */
        boolean isExhausted() {
            return adUrls == null || adUrls.isEmpty() || adIndex < 0 || adUrls.size() <= adIndex;
        }

        /**
         * Restores the same sentinels as the field initialisers, so a reset cursor matches none of
         * the break times passed in by AdPlayback.
         */
        void reset() {
            time = -2;
            adGroupIndex = -1;
            adIndex = -1;
            adUrls = null;
        }
    }

    /**
     * Collects the six required collaborators in the constructor and the optional view, surface
     * and listeners through chained setters; any optional value that is not set is passed to the
     * player as null.
     */
    public static final class Builder {

        private final Context context;
        private final a0 videoPlayer;
        private final com.google.android.exoplayer2.trackselection.c videoTrackSelector;
        private final PlayerDataSourceProvider dataSourceProvider;
        private final a0 adPlayer;
        private final com.google.android.exoplayer2.trackselection.c adTrackSelector;

        private View videoView;
        private Surface surface;
        private AdEventListener strAdListener;
        private ImaSdkSettings imaSdkSettings;
        private MonitorAdListener monitorAdListener;

        public Builder(Context context, a0 videoPlayer, com.google.android.exoplayer2.trackselection.c videoTrackSelector, PlayerDataSourceProvider dataSourceProvider, a0 adPlayer, com.google.android.exoplayer2.trackselection.c adTrackSelector) {
            com.google.android.exoplayer2.util.a.a(context);
            com.google.android.exoplayer2.util.a.a(videoPlayer);
            com.google.android.exoplayer2.util.a.a(videoTrackSelector);
            com.google.android.exoplayer2.util.a.a(dataSourceProvider);
            com.google.android.exoplayer2.util.a.a(adPlayer);
            com.google.android.exoplayer2.util.a.a(adTrackSelector);

            this.context = context;
            this.videoPlayer = videoPlayer;
            this.videoTrackSelector = videoTrackSelector;
            this.dataSourceProvider = dataSourceProvider;
            this.adPlayer = adPlayer;
            this.adTrackSelector = adTrackSelector;
        }

        public Builder setVideoView(View videoView) {
            this.videoView = videoView;
            return this;
        }

        public Builder setSurface(Surface surface) {
            this.surface = surface;
            return this;
        }

        public Builder setStrAdListener(AdEventListener strAdListener) {
            this.strAdListener = strAdListener;
            return this;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setMonitorAdListener(MonitorAdListener monitorAdListener) {
            this.monitorAdListener = monitorAdListener;
            return this;
        }

        public CompositeVODVideoPlayer build() {
            return new CompositeVODVideoPlayer(
                    context,
                    videoView,
                    surface,
                    videoPlayer,
                    videoTrackSelector,
                    dataSourceProvider,
                    adPlayer,
                    adTrackSelector,
                    strAdListener,
                    monitorAdListener,
                    imaSdkSettings
            );
        }
    }

    public static final String TAG = "CompositeVODVideoPlayer";

    /***************************************************************
     * 定数・変数
     */

    private double nextAdPositionSec = -1;
    /**
     * Obtained from the VmapDispatcher in init and released either when the VMAP load fails or in
     * release().
     */
    private ContentProgressTracker progressTracker;
    /**
     * The group currently being played; pendingIndexes holds a group requested by AdPlayback until
     * applyPendingAdIndexes copies it in here.
     */
    private final AdIndexes adIndexes = new AdIndexes();
    /**
     * Built from the VMAP cue times on a successful load and set to null on failure;
     * updateAdPosition reads it to pick the group nearest the content position.
     */
    private com.google.android.exoplayer2.source.ads.a vmapAdPlaybackState;
    /**
     * Cue map from the VMAP result, keyed by break time in seconds; 0 is treated as pre-roll and
     * -1 as post-roll by setAdState and getAdPlayingStatus.
     */
    private SortedMap<Float, List<String>> adUrlsByTime;
    private STRAd currentAd;
    private AdBreak currentAdBreak;
    private VmapDispatcher vmapDispatcher;
    private AdPlayback adPlayback;

    private VMAP vmap;
    private AdEventListener.AdChangeState lastAdState;
    /**
     * Null when no fetch is waiting; cleared as soon as it is applied, so repeated ready events
     * cannot replay the same group.
     */
    private AdIndexes pendingIndexes;

    /**
     * contentResumeSec and nextAdPositionSec are computed by updateAdPosition and passed once to
     * AdPlayback.setPlaybackOptions; -1 means not computed.
     */
    private double contentResumeSec = -1;
    /**
     * Group index that fetchAd should apply without checking the content player state, set by
     * updateAdPosition for a pre-roll or start-position group; -1 means none.
     */
    private int pendingAdGroupIndex = -1;
    /**
     * Millisecond timestamp taken when content was paused to wait for AdPlayback after a seek; -1
     * when no such pause is active.
     */
    private long adPauseStartMs = -1;
    private boolean wasPlayingBeforeAd = false;
    private MonitorAdListener adMonitorListener;

    /***************************************************************
     * イベントリスナー
     */


    private final t.b playerStateListener = new t.b() {


        // Ignored unless playWhenReady is set. On STATE_READY or state 4, a group that fetchAd
        // left waiting is started now that the content player can run.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playWhenReady==false) {
                return;
            }
            switch (playbackState) {
                case Player.STATE_READY:
                case 4:
                    applyPendingAdIndexes();
                    break;
            }
        }


        /**
         * シークで再生位置が不連続になった時、コンテンツ再生中であれば広告の確認のために再生を一時停止する。
         *
         * @param reason 再生位置が不連続になった原因
         */
        @Override
        public void onPositionDiscontinuity(int reason) {
            // Reason 1 is handled as the seek described above, and only while content rather than
            // an ad is playing. Content then resumes through noAdAtPositionDiscontinuity, a played
            // ad, or the 4000 ms timeout checked in onProgressUpdate.
            if (reason == 1 && !adPlaying) {
                if (videoPlayer.n()) {
                    pausePlaybackForAd();
                }
            }
        }
    };
    /**
     * The ad player's state 1 with playWhenReady set is a second trigger for starting a pending
     * group.
     */
    private final t.b adPlayerStateListener = new t.b() {


        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case 1:
                    if(playWhenReady) {
                        applyPendingAdIndexes();
                    }
                    break;
            }
        }
    };
    /**
     * Both results are posted to handler, so the state below is changed on that handler's thread
     * rather than the loader's. A failure drops the tracker and playback state, records and
     * reports the error, then returns to content using adsInitialized as playWhenReady; a success
     * stores the VMAP data and tries to start ads.
     */
    private final VmapDispatcher.AdResultListener adsLoaderListener = new VmapDispatcher.AdResultListener() {
        @Override
        public void onFailure(AdLoadError error) {
            handler.post(() -> {
                if (null != streaksAdListener) {
                    streaksAdListener.onAdLoadingChanged(false, 1);
                }

                if (progressTracker != null) {
                    progressTracker.release();
                    progressTracker = null;
                }
                vmapAdPlaybackState = null;

                pendingAdLoadException = AdLoadException.b(error.getError());
                // Reports the exception to the monitor listener through the override below before
                // content resumes.
                popAdLoadException();
                switchPlayers(false, adsInitialized);
            });
        }

        @Override
        public void onSucceed(VmapDispatcher.VmapResult result) {
            handler.post(() -> {
                if (null != streaksAdListener) {
                    streaksAdListener.onAdLoadingChanged(false, 1);
                }

                List<Float> cueTimes = result.getCueTimes();
                vmap = result.getVmap();
                adUrlsByTime = result.getCueMap();
                vmapAdPlaybackState = createAdPlaybackState(cueTimes);
                // May do nothing yet if the content timeline has not arrived; setContentTimeline
                // retries it.
                maybeStartAds();
            });
        }
    };


    /**
     * Acts only while a seek pause is recorded, restoring the playWhenReady value saved in
     * pausePlaybackForAd and clearing the marker, so repeated calls do nothing.
     */
    private void restorePlayWhenReady() {
        if (adPauseStartMs != -1) {
            adPauseStartMs = -1;
            videoPlayer.a(wasPlayingBeforeAd);
        }
    }

    /**
     * Same restore, but only once 4000 ms have passed since the pause: paused at 10000 ms, a call
     * at 13500 ms returns early (3500 < 4000) and one at 14200 ms restores. onProgressUpdate calls
     * it repeatedly, so content does not stay paused if AdPlayback never answers.
     */
    private void restorePlayWhenReadyAfterTimeout() {
        if (adPauseStartMs != -1) {
            // nanoTime converted to milliseconds is monotonic, so the 4000 ms window does not
            // depend on the wall clock.
            final long now = System.nanoTime() / 1000 / 1000;
            if (now - adPauseStartMs < 4000) {
                return;
            }

            adPauseStartMs = -1;
            videoPlayer.a(wasPlayingBeforeAd);
        }
    }

    /**
     * Without an AdPlayback nothing could answer the pause, so content keeps playing. The previous
     * playWhenReady is saved first so that the restore returns to the same state instead of
     * forcing play.
     */
    private void pausePlaybackForAd() {
        if (adPlayback == null) return;

        adPauseStartMs = System.nanoTime() / 1000 / 1000;
        wasPlayingBeforeAd = videoPlayer.getPlayWhenReady();
        videoPlayer.a(false);
    }


    /**
     * AdPlaybackからの広告の取得・再生・キャンセル要求を受け取る
     */
    private final AdPlayback.CurrentPositionProvider adPlaybackListener = new AdPlayback.CurrentPositionProvider() {

        // Callbacks from AdPlayback. cancelAd acts only when a group is active and its break time
        // equals the cancelled one; it tears down the IMA manager and display container and, if an
        // ad is on screen, returns to content.
        @Override
        public void cancelAd(final float time, final int adIndex) {
            // VOD広告のキャンセルまたは無視
            if (adIndexes.time != -2 && adIndexes.time == time) {
                releaseAdsManager();
                releaseAdDisplayContainer();
                if (isPlayingAd()) {
                    switchPlayers(false, true);
                }
            }
        }

        // The third value is stored as the pending group's adGroupIndex. A group matching
        // pendingAdGroupIndex clears that marker and starts at once unless adsInitialized is
        // false; any other group starts at once only if the content player passes its n() check or
        // content is paused after a seek. Otherwise it waits for a player state listener.
        @Override
        public void fetchAd(final float time, final int adIndex, final List<String> adUrls) {
            pendingIndexes = new AdIndexes();
            pendingIndexes.setIndexes(time, adIndex, adUrls);

            final boolean ignoreContentPosition = (pendingAdGroupIndex == adIndex);
            if (ignoreContentPosition) {
                pendingAdGroupIndex = -1; // 状態を元に戻す
                if (!adsInitialized) {
                    return;
                }
            } else if (!videoPlayer.n()) {
                if (adPauseStartMs == -1) {
                    return;
                }
            }

            applyPendingAdIndexes();
        }

        @Override
        public void noAdAtPositionDiscontinuity() {
            // The seek landed where AdPlayback has no ad, so the paused content resumes as it was.
            restorePlayWhenReady();
        }

        /**
         * 広告を再生
         */
        @Override
        public void playAd(final float time, final int index) {
            // Clearing the pause marker first stops the timeout from restarting content under the
            // ad. The switch to the ad player happens only for the active group.
            adPauseStartMs = -1;
            if (adIndexes.time == time) {
                switchPlayers(true, true);
            }
        }

    };

    /***************************************************************
     * 初期化・統合処理
     */
    public CompositeVODVideoPlayer(final Context context,
                                   final View videoView,
                                   final Surface surface,
                                   final a0 videoPlayer,
                                   final com.google.android.exoplayer2.trackselection.c videoTrackSelector,
                                   final PlayerDataSourceProvider dataSourceProvider,
                                   final a0 adPlayer,
                                   final com.google.android.exoplayer2.trackselection.c adTrackSelector,
                                   AdEventListener streaksAdListener,
                                   MonitorAdListener adMonitorListener,
                                   ImaSdkSettings imaSdkSettings) {
        // The two state listeners registered below are removed again in release().
        super(
                context,
                videoPlayer,
                videoTrackSelector,
                adPlayer,
                adTrackSelector,
                dataSourceProvider,
                videoView,
                surface,
                streaksAdListener,
                imaSdkSettings
        );

        this.adMonitorListener = adMonitorListener;

        // プレイヤーの再生状態に応じたプレイヤー切替のEventを登録
        videoPlayer.a(playerStateListener);
        adPlayer.a(adPlayerStateListener);
        adPlaying = false;
        switchPlayers(true, false);
    }

    /**
     * Converts the VMAP cue times into the playback state that updateAdPosition reads, using its d
     * array as group times in microseconds.
     */
    private com.google.android.exoplayer2.source.ads.a createAdPlaybackState(List<Float> cueTimes) {
        return com.google.android.exoplayer2.ext.ima.a.a(
                false,
                false,
                cueTimes
        );
    }

    /***************************************************************
     * 広告の状態変更・通知処理
     */

    private void setAdState(float time, String adUri) {
        // Nothing is requested before init has stored adParams. Break time 0 is requested as type
        // 0, -1 as type -1, and any other time, for example 30.0, as type 1.
        if (adParams == null) {
            return;
        }

        if (time == 0) {
            super.requestAds(0, adUri);
        } else if (time == -1) {
            super.requestAds(-1, adUri);
        } else {
            super.requestAds(1, adUri);
        }
    }

    /**
     * 広告の取得エラーを記録し、広告の状態を初期化してコンテンツの再生に戻す。
     */
    private void setLoadError(final Exception error, final String adUri, final int adGroupIndex) {
        // AdPlayback is told the active group is cancelled while adIndexes.time still holds its
        // break time, since clearAdState below resets it to -2.
        if (adPlayback != null) {
            adPlayback.cancelAd(adIndexes.time);
        }
        // Only when no exception is pending yet is one recorded, carrying the group index when it
        // is 0 or more, and the URI when it is non-null.
        if (pendingAdLoadException == null) {
            if (adGroupIndex >= 0) {
                pendingAdLoadException = (adUri == null)
                        ? AdLoadException.a(error, adGroupIndex)
                        : AdLoadException.a(error, adUri, adGroupIndex);
            } else {
                pendingAdLoadException =  (adUri == null)
                        ? AdLoadException.b(error)
                        : AdLoadException.a(error, adUri);
            }
        }
        // If an ad is already showing, the player switches back to content; otherwise content may
        // be paused after a seek, and it is resumed.
        clearAdState();
        if (adPlaying) {
            // 既に広告を再生している場合は、プレイヤーを切り替える
            switchPlayers(false, true);
        } else {
            restorePlayWhenReady();
        }
    }



    /**
     * Repeats are suppressed by comparing with the last state sent, so several
     * onPlaybackReady(false) calls report (false, -1, -1) once. This relies on
     * AdChangeState.equals.
     */
    private void notifyAdChanged(final boolean isAdPlayback, final int adGroupIndex, final int adIndex) {
        if (streaksAdListener == null) {
            return;
        }

        AdEventListener.AdChangeState state = new AdEventListener.AdChangeState(isAdPlayback, adGroupIndex, adIndex);

        if (state.equals(lastAdState)) {
            return ;
        }

        lastAdState = state;

        streaksAdListener.onAdChanged(isAdPlayback, adGroupIndex, adIndex);
    }

    /**
     * Looks up the VMAP breaks at the active break time truncated to int (30.7 becomes 30) and
     * takes the entry at the cursor position; out-of-range indexes leave currentAdBreak unchanged.
     */
    private void updateCurrentAdBreak(){
        if(adMonitorListener == null) return;
        if(vmap == null) return;
        List<AdBreak> adBreaks = vmap.getAdBreaks((int) adIndexes.time);
        if(adBreaks == null || adBreaks.isEmpty() || adBreaks.size() <= adIndexes.adIndex || adIndexes.adIndex < 0) return;
        currentAdBreak = adBreaks.get(adIndexes.adIndex);
    }

    /**
     * Runs after both the VMAP result and the content timeline are available, whichever arrives
     * second, and the adPlayback check makes the setup happen once. updateAdPosition must run
     * first because it computes the positions handed to setPlaybackOptions.
     */
    private void maybeStartAds() {
        if (adUrlsByTime == null) {
            return;
        }

        if (contentTimeline == null) {
            return;// contentTimelineが読み込まれてからスタートさせたい
        }

        if(adPlayback != null) {
            return;
        }

        updateAdPosition();

        // An empty cue map creates no AdPlayback, so ads stay off for this content.
        if (!adUrlsByTime.isEmpty()) {
            adPlayback = new AdPlayback(adUrlsByTime);
            adPlayback.setListener(adPlaybackListener);
            adPlayback.setTimeouts(adParams.prefetchMillis, adParams.mediaLoadTimeoutMillis);
            adPlayback.setPlaybackOptions(
                    adParams.reuseMode,
                    nextAdPositionSec,
                    contentResumeSec,
                    adParams.skipPreRoll
            );
        }

        // When updateAdPosition chose no group to wait for, content starts now; otherwise playback
        // waits for fetchAd to deliver that group.
        if(pendingAdGroupIndex < 0) {
            switchPlayers(false, adsInitialized);
        }
    }


    /**
     * Pending is cleared before playNextAd so another ready event cannot re-apply the same group;
     * playNextAd moves the fresh cursor from -1 to the first URL.
     */
    private void applyPendingAdIndexes() {
        if(pendingIndexes==null) return;
        adIndexes.setIndexes(
                pendingIndexes.time,
                pendingIndexes.adGroupIndex,
                pendingIndexes.adUrls
        );
        pendingIndexes=null;

        playNextAd();
    }

    /**
     * Reports the end of the break, using -2 when it has no time offset, then clears the break and
     * ad so the next startAdBreak looks up a fresh break.
     */
    private void endCurrentAdBreak(){
        if(adMonitorListener == null) return;
        if(currentAdBreak == null) return;
        adMonitorListener.onAdBreakEnd(
                currentAdBreak.breakId,
                currentAdBreak.timeOffset == null ? -2: currentAdBreak.timeOffset.getFloatOffset(),
                currentAdBreak.brakeTypeStr
        );
        currentAdBreak = null;
        currentAd = null;

    }

    /**
     * The lookup is skipped when a break is still held, for example when a second ad of the same
     * group pauses content.
     */
    private void startAdBreak(){
        if(currentAdBreak==null) {
            updateCurrentAdBreak();
        }
        if(adMonitorListener == null) return;
        if(currentAdBreak == null) return;
        adMonitorListener.onAdBreakStart(
                currentAdBreak.breakId,
                currentAdBreak.timeOffset == null ? -2 : currentAdBreak.timeOffset.getFloatOffset(),
                currentAdBreak.brakeTypeStr
        );
    }

    /**
     * The roll type comes from the break offset: a missing offset counts as 0 and gives PRE_ROLL,
     * -1 gives POST_ROLL, any other value such as 45.0 gives MID_ROLL. The ad built here is also
     * kept for error reports in popAdLoadException.
     */
    private void notifyAdFinished(){
        if(adMonitorListener == null) return;
        if(adsManager == null) return;
        if(currentAdBreak == null) return;
        float timeOffset = currentAdBreak.timeOffset == null ? 0 : currentAdBreak.timeOffset.getFloatOffset();
        STRAd.STRAdRoll adRoll = timeOffset == 0
                ? STRAd.STRAdRoll.PRE_ROLL
                : timeOffset == -1
                ? STRAd.STRAdRoll.POST_ROLL
                : STRAd.STRAdRoll.MID_ROLL;
        currentAd = STRAdUtil.createSTRAdFromImaAd(adsManager.getCurrentAd(), adRoll);
        if(currentAd == null) return;
        adMonitorListener.onAdStop(currentAd);
    }

    /**
     * Mirror of notifyAdFinished that reports the start of the current IMA ad, using the same roll
     * rule.
     */
    private void notifyAdStarted(){
        if(adMonitorListener == null) return;
        if(adsManager == null) return;
        if(currentAdBreak == null) return;
        float timeOffset = currentAdBreak.timeOffset == null ? 0 : currentAdBreak.timeOffset.getFloatOffset();
        STRAd.STRAdRoll adRoll = timeOffset == 0
                ? STRAd.STRAdRoll.PRE_ROLL
                : timeOffset == -1
                ? STRAd.STRAdRoll.POST_ROLL
                : STRAd.STRAdRoll.MID_ROLL;
        currentAd = STRAdUtil.createSTRAdFromImaAd(adsManager.getCurrentAd(), adRoll);
        if(currentAd == null) return;
        adMonitorListener.onAdStart(currentAd);
    }

    /**
     * Steps to the next URL of the active group. When none remains, the group is finished and the
     * cursor reset, so the caller sees isExhausted() and returns to content.
     */
    private void playNextAd() {
        adIndexes.advance();

        if (adIndexes.isExhausted()) {
            if (adPlayback != null) {
                adPlayback.finishAd(adIndexes.time);
            }
            handlePostRollEnd();
            adIndexes.reset();
            return;
        }
        // Only the first ad of a group asks shouldPlayAdAt. The time is in ms: -1 uses the content
        // duration, others cast to long before multiplying, so 30.5 becomes 30000. A refusal
        // finishes the group and returns to content.
        if (adIndexes.adIndex == 0) {
            final long adTimeMs = (adIndexes.time == -1) ? contentDurationMs : ((long)adIndexes.time * 1000);
            if (!shouldPlayAdAt(adTimeMs)) {
                if (adPlayback != null) {
                    adPlayback.finishAd(adIndexes.time);
                }
                handlePostRollEnd();
                adIndexes.reset();
                switchPlayers(false, true);
                return;
            }
        }

        String url = adIndexes.getCurrentUrl();
        if (url != null) {
            setAdState(adIndexes.time, url);
        }
        // Tells AdPlayback which group is in progress.
        adPlayback.setAdIndex(adIndexes.adGroupIndex);
    }


    /**
     * Only a post-roll (time -1) with resetAfterPostroll tears down the ads loader and display
     * container. Callers run this before adIndexes.reset(), which would set time to -2.
     */
    private void handlePostRollEnd() {
        if (adParams == null) {
            return;
        }

        if (adParams.resetAfterPostroll && adIndexes.time == -1) {
            releaseAdsLoader();
            releaseAdDisplayContainer();
        }
    }

    /**
     * 現在読み込んでいる広告の状態を初期化する。
     * IndexesとAdPlaybackの再生状態を初期化する。
     */
    private void clearAdState() {
        // Same order as in playNextAd: finishAd and handlePostRollEnd read adIndexes.time before
        // reset() clears it.
        if (adPlayback != null) {
            adPlayback.finishAd(adIndexes.time);
        }

        handlePostRollEnd();
        adIndexes.reset();
    }


    /**
     * 指定時間から再生が可能な広告GCがあるかを更新する
     */
    private void updateAdPosition() {
        // Nothing is computed until init has stored adParams and the VMAP state exists; the group
        // found at the content position decides which group AdPlayback waits for first.
        if(adParams == null) return;
        if (vmapAdPlaybackState == null) {
            return;
        }

        long[] adGroupTimesUs = vmapAdPlaybackState.d;
        final long positionMs = PlayerWrapper.getContentPeriodPositionMs(com.google.android.exoplayer2.util.a.a(videoPlayer), contentTimeline, period);
        int adGroupIndex = vmapAdPlaybackState.b(com.google.android.exoplayer2.e.a(positionMs), com.google.android.exoplayer2.e.a(contentDurationMs));
        // waitForPreloadAd is true when ads before the start position are wanted or the content
        // starts exactly on the group's time. A pre-roll at time 0 is waited for unless
        // skipPreRoll; a later start still waits for group 0 when a pre-roll exists and is not
        // skipped.
        if (adGroupIndex != -1) {
            // 再生位置からアイテムが見つかった時
            boolean waitForPreloadAd = adParams.playAdBeforeStartPosition
                    || (adGroupTimesUs[adGroupIndex] == com.google.android.exoplayer2.e.a(positionMs));


            if ((adGroupIndex == 0) && (adGroupTimesUs[0] == 0)) {
                // プリロールの時
                if (adParams.skipPreRoll) {
                    // 読み込み済のプリロールをスキップする設定の時
                    pendingAdGroupIndex = -1;
                } else {
                    pendingAdGroupIndex = adGroupIndex;
                }
            } else if ((adGroupTimesUs[0] == 0) && !adParams.skipPreRoll) {
                // 再生位置より前のプリロールをそのまま再生する設定の時
                pendingAdGroupIndex = 0;
            } else if (waitForPreloadAd) {
                pendingAdGroupIndex = adGroupIndex;
            } else {
                pendingAdGroupIndex = -1;
            }
            // When the found group is not waited for, the next one becomes the target for the
            // position computation.
            if (!waitForPreloadAd) {
                // 再生位置の広告GCを待たない時は、次のGCを対象にする
                adGroupIndex++;
            }

            if (adGroupIndex > 0) {
                // With REUSE_NEVER, a target past the last group stops here before
                // adGroupTimesUs[adGroupIndex] could be read out of range; otherwise the || below
                // avoids that read.
                if (adGroupIndex == adGroupTimesUs.length && (adParams.reuseMode == AdParams.REUSE_NEVER)) {
                    return;
                }

                final double currentAdGroupTimeSec;
                // Past the last group, or when the target time is Long.MIN_VALUE, the position is
                // one second after the previous group: 120000000 µs gives 121.0. Otherwise it is
                // the midpoint: 60000000 and 120000000 µs give 90.0.
                if (adGroupIndex == adGroupTimesUs.length || adGroupTimesUs[adGroupIndex] == Long.MIN_VALUE) {
                    currentAdGroupTimeSec = (double) adGroupTimesUs[adGroupIndex - 1] / 1000000 + 1.0;
                } else {
                    currentAdGroupTimeSec = (double) (adGroupTimesUs[adGroupIndex - 1] + adGroupTimesUs[adGroupIndex]) / 2.0 / 1000000;
                }
                if (currentAdGroupTimeSec != -1.0d) {
                    // Five seconds before the content position, clamped at 0: 90000 ms gives 85.0,
                    // 3000 ms gives 0.0.
                    final double resumeSec = (double) positionMs / 1000 - 5;
                    contentResumeSec = (resumeSec < 0.0d) ? 0.0d : resumeSec;
                }

                nextAdPositionSec = currentAdGroupTimeSec;
            }
        }
    }

    /**
     * Empty VAST and asset mismatch or unknown errors record a load error through setLoadError;
     * timeouts and other codes only clear the group. Any error that left nothing pending is
     * recorded from the IMA error, then reported and cleared through popAdLoadException.
     */
    @Override
    void handleAdError(AdErrorEvent adErrorEvent) {
        AdError error = adErrorEvent.getError();
        AdError.AdErrorCode code = error.getErrorCode();
        if (code == AdError.AdErrorCode.VAST_EMPTY_RESPONSE) {
            final int adGroup = adIndexes.adGroupIndex;
            final String errorMessage = "VASTが空で取得できない。 adGroupIndex:" + adGroup;
            final String errorMessageUser = "VASTが空で取得できませんでした。";

            setLoadError(error, errorMessageUser, adGroup);
        } else if (code == AdError.AdErrorCode.VAST_LOAD_TIMEOUT) {
            final int adGroup = adIndexes.adGroupIndex;
            final String errorMessage = "VAST取得にタイムアウトした。 adGroupIndex:" + adGroup;
            clearAdState();
        } else if (code == AdError.AdErrorCode.VAST_LINEAR_ASSET_MISMATCH || code == AdError.AdErrorCode.UNKNOWN_ERROR) {
            final int adGroup = adIndexes.adGroupIndex;

            setLoadError(error, null, adGroup);
        } else {
            final String errorMessage = "onAdError " + error.getErrorCode();
            clearAdState();
        }

        if (pendingAdLoadException == null) {
            pendingAdLoadException = AdLoadException.b(error);
        }
        popAdLoadException();
    }

    @Override
    void handleAdEvent(AdEvent event) {
        switch (event.getType()) {
            case AD_BREAK_FETCH_ERROR: {
                float breakTime = adIndexes.time;
                final int groupIndex = adIndexes.adGroupIndex;
                Exception reason;
                if (0.0f <= breakTime) {
                    reason = new RuntimeException(breakTime + "秒の広告取得に失敗しました。adGroupIndex:" + groupIndex);
                } else {
                    reason = new RuntimeException("広告取得に失敗しました。");
                }
                setLoadError(reason, null, groupIndex);
                if(pendingAdLoadException != null && streaksAdListener != null) {
                    streaksAdListener.onAdError(pendingAdLoadException);
                }
                break;
            }
            case CONTENT_PAUSE_REQUESTED: {
                // Content is being paused for an ad, so the break start is reported.
                adPlaybackState = 0;
                startAdBreak();
                break;
            }
            case STARTED:
            case RESUMED: {
                notifyAdStarted();
                break;
            }
            case COMPLETED:
            case PAUSED:{
                notifyAdFinished();
                break;
            }
            // playNextAd either requests the group's next URL or, when none remains, resets the
            // cursor; only in that case does control return to content.
            case ALL_ADS_COMPLETED:
                playNextAd();
                if(adIndexes.isExhausted()){
                    switchPlayers(false, true);
                }
                break;
            // Content resumes only if the group has no URLs left; the break end is reported in
            // both cases.
            case CONTENT_RESUME_REQUESTED:
                if (adIndexes.isExhausted()) {
                    switchPlayers(false, true);
                }
                endCurrentAdBreak();
                break;
            default:
                break;
        }
    }

    @Override
    void handleAdMedia(AdMediaInfo info) {
        if (adPlayback != null) {
            adPlayback.startAd(adIndexes.time);
        }
    }

    @Override
    void setContentTimeline(b0 newTimeline, int reason) {
        super.setContentTimeline(newTimeline, reason);

        maybeStartAds();
    }

    @Override
    void onPlaybackReady(boolean isAdPlaying) {
        if(isAdPlaying) {
            notifyAdChanged(true, adIndexes.adGroupIndex, adIndexes.adIndex);
        } else {
            notifyAdChanged(false, -1, -1);
        }
    }

    @Override
    AdLoadException popAdLoadException() {
        AdLoadException ex = super.popAdLoadException();
        if(ex == null){
            return ex;
        }
        if(adMonitorListener != null){
            String breakId = currentAdBreak == null ? null : currentAdBreak.breakId;
            String adId = currentAd == null ? null : currentAd.getAdId();
            adMonitorListener.onAdError(ex.getMessage(), breakId, adId);
        }
        return ex;
    }

    @Override
    void onContentComplete() {
        if (adPlayback != null) {
            adPlayback.onContentComplete();
        }
    }

    @Override
    void onProgressUpdate() {
        if(componentListener == null) return;
        final VideoProgressUpdate update = componentListener.getContentProgress();

        if (adPlayback != null && contentTimeline != null) {
            adPlayback.updateProgress(update.getCurrentTime(), update.getDuration());
        }
        restorePlayWhenReadyAfterTimeout();
    }

    /***************************************************************
     * 公開インターフェイス
     */
    @Override
    public Pair<long[], boolean[]> getAdPlayingStatus() {
        // Null when there is no AdPlayback or status. Break seconds become milliseconds: -1 maps
        // to the content duration, others cast before multiplying, so 12.8 gives 12000.
        if (adPlayback == null) return null;

        Pair<float[], boolean[]> playingStatus = adPlayback.getAdPlaybackStatus();
        if (playingStatus == null) return null;

        float[] adsGroupTime = playingStatus.first;
        if (adsGroupTime == null) return null;
        if (adsGroupTime.length == 0) return null;

        long[] adsGroupTimeMsec = new long[adsGroupTime.length];
        for (int i = 0; i < adsGroupTimeMsec.length; i++) {
            final float time = adsGroupTime[i];
            if (time == -1) {
                adsGroupTimeMsec[i] = contentDurationMs;
            } else {
                // ms単位にする
                adsGroupTimeMsec[i] = (long)time * 1000L;
            }
        }

        return Pair.create(adsGroupTimeMsec, playingStatus.second);
    }

    /**
     * Returns an empty array on every call; ad times are exposed through getAdPlayingStatus
     * instead.
     */
    @Override
    public long[][] getAdPositions() {
        return new long[0][];
    }


    /**
     * Without params, or with an empty ad URI, content starts without ads. Otherwise the VMAP is
     * loaded asynchronously and its result arrives in adsLoaderListener, which also sends the
     * matching loading-false notice. playWhenReady is kept in adsInitialized for use once ads are
     * ready.
     */
    public void init(AdParams params, boolean playWhenReady) {
        if (params == null) {
            switchPlayers(false, playWhenReady);
            return;
        }

        adsInitialized = playWhenReady;
        adParams = params;

        final String adUri = params.adUri;
        if (TextUtils.isEmpty(adUri)) {
            // 広告なしでスタートする
            switchPlayers(false, playWhenReady);
            return;
        }

        initialize();

        final String defaultUserAgent = STRUtil.getWebViewDefaultUserAgent(context.getApplicationContext());

        vmapDispatcher = new VmapDispatcher();
        vmapDispatcher.addListener(adsLoaderListener);
        progressTracker = vmapDispatcher.getProgressTracker();

        VmapLoader vmapLoader = new VmapLoader(defaultUserAgent);
        vmapLoader.setVmapUrl(adUri);
        // 広告の読み込み
        vmapDispatcher.startLoading(vmapLoader, this.componentListener);
        if(null != streaksAdListener){
            streaksAdListener.onAdLoadingChanged(true, 1);
        }

        startProgressUpdates();
    }

    /**
     * @return ポストロールがない場合は-1
     */
    @Override
    public int isPostRollFinished() {
        // Only the last entry is inspected: if its break time is -1, its status value is returned;
        // otherwise -1.
        if (adPlayback == null) return -1;

        Pair<float[], int[]> playingStatus = adPlayback.getPostRollStatus();
        if (playingStatus == null) return -1;

        float[] adsGroupTime = playingStatus.first;
        if (adsGroupTime == null) return -1;
        if (adsGroupTime.length == 0) return -1;

        if (adsGroupTime[adsGroupTime.length - 1] == -1) {
            return playingStatus.second[adsGroupTime.length - 1];
        }

        return -1;
    }

    @Override
    public void release() {
        super.release();
        this.videoPlayer.b(playerStateListener);
        this.adPlayer.b(adPlayerStateListener);
        if (null != vmapDispatcher) {
            vmapDispatcher.removeListener(adsLoaderListener);
            vmapDispatcher.clearProgressProvider();
            vmapDispatcher = null;
        }
        if (null != progressTracker) {
            progressTracker.release();
            progressTracker = null;
        }
        adPlaybackState = 0;
        if (null != adPlayback) {
            adPlayback.setListener(null);
            adPlayback.release();
            adPlayback = null;
        }
        adMonitorListener = null;
    }

    /**
     * Controllerからの再生・停止イベントをハンドリングする
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // adsInitialized follows the controller, so later fetches and the content start in
        // maybeStartAds honour the current play or pause choice.
        super.setPlayWhenReady(playWhenReady);

        adsInitialized = playWhenReady;
    }
}
