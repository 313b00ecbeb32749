/*
 * Connects a VmapLoader to result listeners. startLoading gives the content progress provider to
 * its ContentProgressTracker, registers this dispatcher with the loader and starts the request. A
 * parsed cue map goes to the tracker first and is then wrapped in a VmapResult for each non-null
 * listener. A loader error becomes an AdLoadFailure that carries a LOAD / FAILED_TO_REQUEST_ADS
 * AdError and the cause.
 */
package jp.melrovio.streaksplayer.imaad;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.vast.model.vmap.VMAP;

public class VmapDispatcher implements VmapLoader.VmapLoadListener {

    /**
     * Copy-on-write lets a listener add or remove listeners from inside a callback without
     * breaking the loop, and addIfAbsent keeps each listener only once.
     */
    private final CopyOnWriteArrayList<AdResultListener> listeners = new CopyOnWriteArrayList<>();
    private final ContentProgressTracker progressTracker = new ContentProgressTracker();

    public static class VmapResult {
        int cueCount = -1;
        VMAP vmap;
        SortedMap<Float, List<String>> cueMap;
        /**
         * Keys are kept in the map's own order, so with the loader's comparator a postroll at -1
         * comes last; cueCount stays -1 when the map is null.
         */
        List<Float> cueTimes;

        public VmapResult(VMAP vmap, SortedMap<Float, List<String>> cueMap) {
            this.vmap = vmap;
            this.cueMap = cueMap;
            if (cueMap != null) {
                this.cueTimes = new ArrayList<>(cueMap.keySet());
                cueCount = cueMap.size();
            }
        }

        public SortedMap<Float, List<String>> getCueMap() {
            return cueMap;
        }

        public List<Float> getCueTimes() {
            return cueTimes;
        }

        public VMAP getVmap() {
            return vmap;
        }
    }

    public interface AdResultListener {
        void onFailure(AdLoadError failure);
        void onSucceed(VmapResult result);
    }


    @Override
    public void onError(Exception e) {
        AdError error = new AdError(AdError.AdErrorType.LOAD,
                AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
                "初期化失敗");
        AdLoadFailure failure = new AdLoadFailure(error, e);
        for (AdResultListener l : listeners) {
            l.onFailure(failure);
        }
    }

    public void addListener(AdResultListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void startLoading(VmapLoader loader, ContentProgressProvider contentProgressProvider) {
        progressTracker.setProgressProvider(contentProgressProvider);
        loader.addListener(this);
        loader.requestVmap();
    }

    @Override
    public void onLoaded(VMAP vmap, SortedMap<Float, List<String>> cueMap) {
        // The tracker receives the map before listeners are told, so a listener may call start on
        // the tracker from onSucceed, as long as the tracker has not been released.
        progressTracker.setCueMap(cueMap);
        VmapResult result = new VmapResult(vmap, cueMap);
        for (AdResultListener l : listeners) {
            if (l == null) {
                continue;
            }
            l.onSucceed(result);
        }
    }

    public ContentProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public void clearProgressProvider() {
        progressTracker.setProgressProvider(null);
    }

    public void removeListener(AdResultListener listener) {
        listeners.remove(listener);
    }
}
