/*
 * Routes monitoring calls to one Monitor chosen by player type, and stores event listeners until
 * that monitor exists. attachPlayer creates an ExoPlayerMonitor for a SinglePlayer or a
 * CompositeVideoPlayerMonitor for a CompositeVideoPlayer, gives it the player and adds every
 * stored listener. The forwarding methods do nothing while no monitor is attached.
 * onCurrentMediaSet and onFallBackExecuted share currentVideoUrl and fallbackUrl to decide when a
 * new source is passed on, and release drops the monitor, the listeners and the adapter.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.StreaksExoPlaybackException;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.CompositeVideoPlayer;
import jp.melrovio.streaksplayer.player.PlayerWrapper;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.player.SinglePlayer;

/**
 * {@link Monitor}への処理委託を行います。
 */
public class MonitorDelegate<T extends PlayerWrapper> implements MonitorLoader, STRPlayerListener, AdEventMonitor, ProgressListener {

    /**
     * Listeners added before a monitor exists are kept here, one entry per listener through
     * addIfAbsent. The list is not emptied by attachPlayer, so each later attachPlayer adds them
     * to the monitor again.
     */
    private final CopyOnWriteArrayList<MonitorEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final String userAgent;
    private final Context context;
    private MonitorInfoAdapter infoAdapter;
    private Monitor<T> monitor;
    /**
     * URL of the last source passed to the monitor; it stays null until the first one, which is
     * why that source is sent with reportedBitrate false.
     */
    private String currentVideoUrl;
    /**
     * Next URL from the latest fallback; it is cleared whenever a source is applied.
     */
    private String fallbackUrl;

    public MonitorDelegate(Context context, MonitorInfoAdapter adapter, String userAgent) {
        this.context = context;
        this.infoAdapter = adapter;
        this.userAgent = userAgent;
    }

    public void start() {
        if (this.monitor != null) {
            this.monitor.start();
        }
    }

    @Override
    public void onPlayhead(long nowMillis) {
        if (this.monitor != null) {
            this.monitor.onPlayhead(nowMillis);
        }
    }

    @Override
    public void onRange(long positionMs, long nowMillis) {
        if (this.monitor != null) {
            this.monitor.onRange(positionMs, nowMillis);
        }
    }

    @Override
    public void reportError(String timeOffset) {
        if (this.monitor != null) {
            this.monitor.reportError(timeOffset);
        }
    }

    @Override
    public void reportMetric(String breakId, float offset, String breakType) {
        if (this.monitor != null) {
            this.monitor.reportMetric(breakId, offset, breakType);
        }
    }

    @Override
    public void reportEvent(String message, String breakId, String adId) {
        if (this.monitor != null) {
            this.monitor.reportEvent(message, breakId, adId);
        }
    }

    @Override
    public void reportAd(STRAd strAd) {
        if (this.monitor != null) {
            this.monitor.reportAd(strAd);
        }
    }

    public void attachPlayer(T player) {
        if (this.monitor == null) {
            // The monitor is created only on the first call, and later calls reuse it through the
            // unchecked cast; a player of neither type leaves it null, so nothing is attached.
            if (player instanceof SinglePlayer) {
                this.monitor = (Monitor<T>) new ExoPlayerMonitor(context, infoAdapter, userAgent);
            } else if (player instanceof CompositeVideoPlayer) {
                this.monitor = (Monitor<T>) new CompositeVideoPlayerMonitor(context, infoAdapter, userAgent);
            }
        }
        if (this.monitor != null) {
            this.monitor.setPlayer(player);
            // Stored listeners are added on every call, not only when the monitor is first
            // created.
            for (MonitorEventListener listener : eventListeners) {
                this.monitor.addEventListener(listener);
            }
        }
    }

    @Override
    public void addEventListener(MonitorEventListener listener) {
        if (this.monitor != null) {
            // Once a monitor exists, new listeners go only to it and are not kept in
            // eventListeners.
            this.monitor.addEventListener(listener);
        } else {
            this.eventListeners.addIfAbsent(listener);
        }
    }

    public void release() {
        if (this.monitor != null) {
            this.monitor.release();
            this.monitor = null;
        }
        // The stored listeners are cleared even when no monitor was attached.
        this.eventListeners.clear();
        this.infoAdapter = null;
    }

    @Override
    public void onTick(long nowMillis) {
        if (this.monitor != null) {
            this.monitor.onTick(nowMillis);
        }
    }

    @Override
    public void reportTag(String timeOffset) {
        if (this.monitor != null) {
            this.monitor.reportTag(timeOffset);
        }
    }

    @Override
    public void reportValue(String breakId, float offset, String breakType) {
        if (this.monitor != null) {
            this.monitor.reportValue(breakId, offset, breakType);
        }
    }

    @Override
    public void endAd(STRAd strAd) {
        if (this.monitor != null) {
            this.monitor.endAd(strAd);
        }
    }

    public void flush() {
        if (this.monitor != null) {
            this.monitor.flush();
        }
    }

    @Override
    public void onAdModeChanged(boolean inAdGroup, int groupIndex, int adIndex) {
        if (this.monitor != null) {
            this.monitor.onAdModeChanged(inAdGroup, groupIndex, adIndex);
        }
    }

    @Override
    public void onCurrentMediaSet(STRSource source) {
        // A source that arrives before attachPlayer is dropped and leaves currentVideoUrl null.
        if (source == null || this.monitor == null) {
            return;
        }
        String videoUrl = source.getVideoUrl();
        boolean reportedBitrate;
        // The first source is applied with reportedBitrate false. A later one is applied only when
        // the URL differs, or when the stored fallback URL equals the new URL. An identical URL
        // is ignored.
        if (this.currentVideoUrl == null) {
            reportedBitrate = false;
        } else if ((this.fallbackUrl != null && this.fallbackUrl.equals(videoUrl)) || !this.currentVideoUrl.equals(videoUrl)) {
            reportedBitrate = true;
        } else {
            return;
        }
        this.monitor.setSource(source, reportedBitrate);
        this.currentVideoUrl = source.getVideoUrl();
        // Clearing the fallback once any source is applied means one fallback allows only one
        // repeat of the same URL.
        this.fallbackUrl = null;

        this.monitor.onSourceSet();
    }

    @Override
    public void onFallBackExecuted(String failedUrl, String nextUrl) {
        // Only the next URL is kept, and the failedUrl argument is unused.
        this.fallbackUrl = nextUrl;
    }

    @Override
    public void onPlayerError(StreaksExoPlaybackException error) {
        if (this.monitor != null) {
            this.monitor.onPlayerError(error);
        }
    }

    @Override
    public void onReceiveLifecycleEvent(LifecycleEvent lifecycleEvent) {
        if (this.monitor != null) {
            this.monitor.onReceiveLifecycleEvent(lifecycleEvent);
        }
    }

    @Override
    public void removeEventListener(MonitorEventListener listener) {
        if (this.monitor != null) {
            this.monitor.removeEventListener(listener);
        }
        // The listener is removed from both the monitor and the stored list, so a later
        // attachPlayer does not add it back.
        this.eventListeners.remove(listener);
    }
}
