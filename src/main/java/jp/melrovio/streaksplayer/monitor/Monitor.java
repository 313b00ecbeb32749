package jp.melrovio.streaksplayer.monitor;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.b0;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRMetrics;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.PlayerWrapper;

/**
 * Base of the player monitors. It keeps the values of the beacons, the play state and the timers,
 * runs the session (start, pause, resume, playhead pings, end, ads) and sends each beacon through
 * MonitorRequester to the host of the source's metrics, else of the info adapter.
 * <p>
 * ExoPlayerMonitor and CompositeVideoPlayerMonitor were written against two versions of this class,
 * so some members have two names: the two fields of a pair (values/params, playState/state,
 * bufferingMonitor/waitingTracker) are one object, and each hook of the second version calls the
 * first version's name by default. This class calls only the second version's names, so an
 * override of either name takes effect.
 */
public abstract class Monitor<T extends PlayerWrapper> {

    private static final int DEFAULT_PING_SECONDS = 10;

    final Values values = new Values();
    final Values params = values;
    final PlayState playState = new PlayState();
    final PlayState state = playState;
    final Timer bufferingMonitor = new Timer("bufferingTime");
    final Timer waitingTracker = bufferingMonitor;
    final Timer contentTimer = new Timer("contentTime");
    final Timer adTimer = new Timer("adTime");
    final Timer playingTimer = new Timer("playingTime");
    final b0.b period = new b0.b();
    b0 timeline;
    /** The video rendition last reported, or null. */
    String rendition;
    /** Set while the session is in ad mode: content player events are then ignored. */
    boolean ignoreContentEvents;

    private final Context context;
    private final MonitorLoader.MonitorInfoAdapter infoAdapter;
    private final String userAgent;
    private final CopyOnWriteArrayList<MonitorLoader.MonitorEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler();
    private final Runnable ping = this::ping;
    private final VolumeChangeReceiver volumeReceiver;
    private int volume;
    private STRMetrics metrics;
    private StreaksFormat videoFormat;
    private StreaksFormat audioFormat;
    private StreaksExoPlaybackException lastError;
    private boolean pauseSent;

    Monitor(Context context, MonitorLoader.MonitorInfoAdapter infoAdapter, String userAgent) {
        this.context = context;
        this.infoAdapter = infoAdapter;
        this.userAgent = userAgent;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
        volumeReceiver = new VolumeChangeReceiver((before, after) -> volume = after);
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(volumeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(volumeReceiver, filter);
        }
    }

    // ---------------------------------------------------------------- API of MonitorDelegate

    /** Ends the current session with an "end" beacon; the next play starts a new session. */
    public void start() {
        fireEnd();
    }

    /** Ends the session and stops monitoring the player. */
    public void release() {
        fireEnd();
        attachListeners();
        context.unregisterReceiver(volumeReceiver);
    }

    /** Sends the current values now as a playhead beacon. */
    public void flush() {
        if (playState.isSessionStarted()) {
            send("playhead");
        }
    }

    abstract void setPlayer(T player);

    public void addEventListener(MonitorLoader.MonitorEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeEventListener(MonitorLoader.MonitorEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param reportedBitrate true when an earlier source was monitored: the new source's rendition
     *                        is reported anew
     */
    public void setSource(STRSource source, boolean reportedBitrate) {
        metrics = source.getMetrics();
        values.put("src", source.getVideoUrl());
        if (reportedBitrate) {
            rendition = null;
        }
    }

    public void onSourceSet() {
        refreshState();
    }

    public void onPlayerError(StreaksExoPlaybackException error) {
        reportPlayerError(error);
    }

    public void onReceiveLifecycleEvent(LifecycleEvent event) {
        if (event == LifecycleEvent.PAUSE) {
            firePause();
        } else if (event == LifecycleEvent.END) {
            // Posted, so the monitors' own state listeners have stamped "ended" first.
            handler.post(this::fireEnd);
        }
    }

    public void onAdModeChanged(boolean inAdGroup, int groupIndex, int adIndex) {
        ignoreContentEvents = inAdGroup;
    }

    /** The user asked to play, at nowMillis. */
    public void onPlayhead(long nowMillis) {
        values.put("play", nowMillis);
    }

    /** The user asked to seek to positionMs, at nowMillis. */
    public void onRange(long positionMs, long nowMillis) {
        values.put("seekto", positionMs / 1000);
    }

    /** The user asked to pause, at nowMillis. */
    public void onTick(long nowMillis) {
        values.put("pause", nowMillis);
    }

    // Ad hooks, with the meanings that MonitorAdListener gives them.

    public void reportMetric(String breakId, float offset, String breakType) {
        adBreak("adbreakstart", breakId, offset, breakType);
    }

    public void reportValue(String breakId, float offset, String breakType) {
        adBreak("adbreakend", breakId, offset, breakType);
    }

    public void reportError(String timeOffset) {
        adBreak("adbreakstart", null, timeOffset, null);
    }

    public void reportTag(String timeOffset) {
        adBreak("adbreakend", null, timeOffset, null);
    }

    public void reportAd(STRAd ad) {
        if (ad != null) {
            values.put("adId", ad.getAdId());
        }
        playState.setAdPlaying(true);
        startTimer(adTimer);
        if (!playState.adSession.isStarted()) {
            playState.adSession.started = true;
            send("adstart");
        }
    }

    public void endAd(STRAd ad) {
        stopTimer(adTimer);
        playState.setAdPlaying(false);
        if (playState.adSession.isStarted()) {
            playState.adSession.started = false;
            send("adend");
        }
    }

    public void reportEvent(String message, String breakId, String adId) {
        values.put("adError", message);
        values.put("adBreakId", breakId);
        values.put("adId", adId);
        send("aderror");
    }

    // ---------------------------------------------------------------- hooks of the subclasses

    abstract boolean isLive();

    /** Removes the monitor's listeners from the player. */
    void attachListeners() {
        unregisterListener();
    }

    void unregisterListener() {
    }

    /** Puts playhead, adPlayhead and playheadAsUTC into the values. */
    void reportPlayhead() {
        updatePlayhead();
    }

    void updatePlayhead() {
    }

    /** Puts duration, live, playrate and volume into the values. */
    void reportDuration() {
        updateDuration();
    }

    void updateDuration() {
    }

    /** Brings the play state in line with the player's. */
    void refreshState() {
        syncPlaybackState();
    }

    void syncPlaybackState() {
    }

    boolean isPlaying() {
        return isPlaybackActive();
    }

    boolean isPlaybackActive() {
        return false;
    }

    boolean isAdPlaying() {
        return isPlayingAd2();
    }

    boolean isPlayingAd2() {
        return false;
    }

    // ---------------------------------------------------------------- helpers of the subclasses

    /** Keeps the format of track type 2 (video) or 1 (audio) for the next rendition report. */
    void updateFormat(int trackType, StreaksFormat format) {
        if (format == null) {
            return;
        }
        if (trackType == 2) {
            videoFormat = format;
        } else if (trackType == 1) {
            audioFormat = format;
        }
    }

    void reportRendition() {
        if (videoFormat != null) {
            rendition = videoFormat.width + "x" + videoFormat.height;
            values.put("rendition", rendition);
            values.put("bitrate", videoFormat.bitrate);
        }
        if (audioFormat != null) {
            values.put("audioBitrate", audioFormat.bitrate);
        }
    }

    void reportMediaInfo() {
        reportRendition();
    }

    void updatePlaybackParameters(PlaybackParameters parameters) {
        if (parameters != null) {
            values.put("playrate", parameters.b);
        }
    }

    void reportPlayerError(StreaksExoPlaybackException error) {
        // The player listener and the analytics listener both report the same error.
        if (error == null || error == lastError) {
            return;
        }
        lastError = error;
        values.put("error", error.a + ":" + error.getMessage());
        send("error");
    }

    void handlePlayerError(StreaksExoPlaybackException error) {
        reportPlayerError(error);
    }

    void handleSeekStarted() {
        values.put("seeking", System.currentTimeMillis());
    }

    void onSeekBegin() {
        handleSeekStarted();
    }

    void handleSeekProcessed() {
        values.put("seeked", System.currentTimeMillis());
    }

    void onSeekEnd() {
        handleSeekProcessed();
    }

    void finishBuffering() {
        if (playState.isBuffering()) {
            playState.setBuffering(false);
            stopTimer(bufferingMonitor);
        }
    }

    void onAdWaitingEnd() {
        finishBuffering();
    }

    void onContentWaitingEnd() {
        finishBuffering();
    }

    void startTimer(Timer timer) {
        timer.start();
    }

    void stopTimer(Timer timer) {
        timer.stop();
    }

    /** Music stream volume, kept up to date by a VolumeChangeReceiver; -1 if unknown. */
    int getVolume() {
        return volume;
    }

    /** Starts the ad session while an ad plays, else the content session once the player plays. */
    void firePlay() {
        if (isAdPlaying()) {
            reportAd(null);
            return;
        }
        if (!isPlaying()) {
            return;
        }
        if (playState.isSessionStarted()) {
            fireResume();
            return;
        }
        playState.sessionStarted = true;
        playState.setPausing(false);
        send("start");
        handler.postDelayed(ping, pingMs());
    }

    void startSession() {
        firePlay();
    }

    /** Sends "resume" when a paused session plays again. */
    void fireResume() {
        if (!playState.isSessionStarted()) {
            firePlay();
            return;
        }
        if (!pauseSent || !isPlaying()) {
            return;
        }
        pauseSent = false;
        playState.setPausing(false);
        send("resume");
    }

    void resumeSession() {
        fireResume();
    }

    // ---------------------------------------------------------------- session and beacons

    private void firePause() {
        if (!playState.isSessionStarted() || pauseSent) {
            return;
        }
        pauseSent = true;
        playState.setPausing(true);
        send("pause");
    }

    private void fireEnd() {
        handler.removeCallbacks(ping);
        if (!playState.isSessionStarted()) {
            return;
        }
        playState.sessionStarted = false;
        pauseSent = false;
        stopTimer(contentTimer);
        stopTimer(playingTimer);
        send("end");
    }

    private void ping() {
        send("playhead");
        handler.postDelayed(ping, pingMs());
    }

    private long pingMs() {
        int seconds = metrics != null ? metrics.getPingTime() : 0;
        return (seconds > 0 ? seconds : DEFAULT_PING_SECONDS) * 1000L;
    }

    private void adBreak(String event, String breakId, Object offset, String breakType) {
        values.put("adBreakId", breakId);
        values.put("adBreakOffset", offset);
        values.put("adBreakType", breakType);
        send(event);
    }

    /** Sends the adapter's info and the current values to path event, and tells the listeners. */
    private void send(String event) {
        String host = metrics != null && metrics.getHost() != null ? metrics.getHost()
                : infoAdapter != null ? infoAdapter.getHost() : null;
        if (host == null) {
            return;
        }
        reportPlayhead();
        for (Timer timer : new Timer[] {contentTimer, adTimer, playingTimer, bufferingMonitor}) {
            values.put(timer.name, timer.ms());
        }
        Map<String, Object> beacon = new LinkedHashMap<>();
        if (infoAdapter != null && infoAdapter.getInfo() != null) {
            beacon.putAll(infoAdapter.getInfo());
        }
        beacon.putAll(values);
        if (metrics != null) {
            beacon.put("session", metrics.getSession());
        }
        new MonitorRequester(host, userAgent).send(event, beacon, new MonitorRequester.RequestCallback() {
            @Override
            public void onSuccess() {
                tell(event, beacon, true);
            }

            @Override
            public void onFailure() {
                tell(event, beacon, false);
            }
        });
    }

    private void tell(String event, Map<String, Object> beacon, boolean succeeded) {
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            listener.onSend(event, beacon, succeeded);
        }
    }

    /** The values of the beacons. */
    static final class Values extends HashMap<String, Object> {
        /** Puts the value; true if it differs from the one stored. */
        boolean update(String key, Object value) {
            if (containsKey(key) && Objects.equals(get(key), value)) {
                return false;
            }
            put(key, value);
            return true;
        }

        boolean putIfChanged(String key, Object value) {
            return update(key, value);
        }
    }

    /** Play state of the session, under the names of both versions. */
    static final class PlayState {
        final AdSession adSession = new AdSession();
        final AdSession adState = adSession;
        boolean sessionStarted;
        private boolean adPlaying;
        private boolean buffering;
        private boolean ended;
        private boolean paused;
        private boolean waitingPlay;
        private boolean contentSuspended;
        private boolean contentPlaying;

        boolean isSessionStarted() {
            return sessionStarted;
        }

        boolean isAdPlaying() {
            return adPlaying;
        }

        void setAdPlaying(boolean adPlaying) {
            this.adPlaying = adPlaying;
        }

        void setPlayingAd(boolean playingAd) {
            setAdPlaying(playingAd);
        }

        boolean isBuffering() {
            return buffering;
        }

        void setBuffering(boolean buffering) {
            this.buffering = buffering;
        }

        boolean isWaiting() {
            return isBuffering();
        }

        void setWaiting(boolean waiting) {
            setBuffering(waiting);
        }

        void setEnded(boolean ended) {
            this.ended = ended;
        }

        boolean isPaused() {
            return paused;
        }

        void setPausing(boolean paused) {
            this.paused = paused;
        }

        boolean isWaitingPlay() {
            return waitingPlay;
        }

        void setWaitingPlay(boolean waitingPlay) {
            this.waitingPlay = waitingPlay;
        }

        boolean isContentSuspended() {
            return contentSuspended;
        }

        void setContentSuspended(boolean contentSuspended) {
            this.contentSuspended = contentSuspended;
        }

        void setContentPlaying(boolean contentPlaying) {
            this.contentPlaying = contentPlaying;
        }
    }

    static final class AdSession {
        boolean started;

        boolean isStarted() {
            return started;
        }
    }

    /** Adds up the time between start and stop. */
    static final class Timer {
        final String name;
        private long since = -1;
        private long totalMs;

        Timer(String name) {
            this.name = name;
        }

        void start() {
            if (since < 0) {
                since = SystemClock.elapsedRealtime();
            }
        }

        void onBufferingStarted() {
            start();
        }

        void stop() {
            if (since >= 0) {
                totalMs += SystemClock.elapsedRealtime() - since;
                since = -1;
            }
        }

        long ms() {
            return since < 0 ? totalMs : totalMs + SystemClock.elapsedRealtime() - since;
        }
    }
}
