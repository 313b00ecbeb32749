// Stand-in for the ExoPlayer fork's SimpleExoPlayer and its Builder (`a0.b`). It decodes and shows
// nothing; it models what callers rely on: states 1 idle, 2 buffering, 3 ready, 4 ended; the timeline
// and track groups its media source reports; track selection through the track selector; a position
// that advances in real time times the speed while playing and stops at the end of a non-live window;
// seeks with a discontinuity; speed and volume; source errors. Every listener is called on the
// builder's looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.n;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.g;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class a0 extends c implements i {

    /** Builder. */
    public static final class b {
        private final Context context;
        private com.google.android.exoplayer2.trackselection.c trackSelector;
        private com.google.android.exoplayer2.upstream.j bandwidthMeter;
        private f loadControl;
        private Looper looper;

        public b(Context context) {
            this.context = context;
            Looper myLooper = Looper.myLooper();
            this.looper = myLooper != null ? myLooper : Looper.getMainLooper();
        }

        public b a(com.google.android.exoplayer2.trackselection.c trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public b a(com.google.android.exoplayer2.upstream.j bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
            return this;
        }

        public b a(f loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public b a(Looper looper) {
            this.looper = looper;
            return this;
        }

        public a0 a() {
            com.google.android.exoplayer2.trackselection.c selector = trackSelector != null ? trackSelector
                    : new com.google.android.exoplayer2.trackselection.c(context,
                            new com.google.android.exoplayer2.trackselection.a.d());
            return new a0(selector, looper);
        }
    }

    /** Renderers: video, audio, text. */
    private static final int[] RENDERER_TYPES = {2, 1, 3};

    private final com.google.android.exoplayer2.trackselection.c trackSelector;
    private final Looper looper;
    private final Handler handler;
    private final CopyOnWriteArrayList<t.b> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<com.google.android.exoplayer2.analytics.b> analyticsListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AnalyticsListener> unobfuscatedAnalyticsListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<com.google.android.exoplayer2.video.j> videoListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<com.google.android.exoplayer2.text.j> textOutputs = new CopyOnWriteArrayList<>();
    private final Runnable endOfWindowTask = this::onEndOfWindow;
    private final Runnable seekDoneTask = this::onSeekDone;

    private m mediaSource;
    private int state = 1;
    private boolean playWhenReady;
    private b0 timeline = b0.a_4;
    private final b0.c window = new b0.c();
    private x trackGroups = x.EMPTY;
    private g trackSelections = new g(new com.google.android.exoplayer2.trackselection.f[RENDERER_TYPES.length]);
    private StreaksFormat videoFormat;
    private StreaksFormat audioFormat;
    private s playbackParameters = new s(1f, 1f);
    private float volume = 1f;
    private Object videoOutput;
    private boolean firstFrameRendered;
    private boolean released;

    /** Position at the last clock sync, ms. */
    private long positionMs;
    /** SystemClock.elapsedRealtime() at the last clock sync. */
    private long positionSyncRealtimeMs;
    private boolean clockRunning;

    a0(com.google.android.exoplayer2.trackselection.c trackSelector, Looper looper) {
        this.trackSelector = trackSelector;
        this.looper = looper;
        this.handler = new Handler(looper);
        trackSelector.init(this::onTrackSelectionsInvalidated);
    }

    // ---------------------------------------------------------------- listeners

    @Override
    public void a(t.b listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void b(t.b listener) {
        listeners.remove(listener);
    }

    public void a(com.google.android.exoplayer2.analytics.b listener) {
        analyticsListeners.addIfAbsent(listener);
    }

    public void b(com.google.android.exoplayer2.analytics.b listener) {
        analyticsListeners.remove(listener);
    }

    public void a(AnalyticsListener listener) {
        unobfuscatedAnalyticsListeners.addIfAbsent(listener);
    }

    public void b(AnalyticsListener listener) {
        unobfuscatedAnalyticsListeners.remove(listener);
    }

    public void a(com.google.android.exoplayer2.video.j listener) {
        videoListeners.addIfAbsent(listener);
    }

    public void b(com.google.android.exoplayer2.video.j listener) {
        videoListeners.remove(listener);
    }

    public void a(com.google.android.exoplayer2.text.j output) {
        textOutputs.addIfAbsent(output);
    }

    public void b(com.google.android.exoplayer2.text.j output) {
        textOutputs.remove(output);
    }

    private com.google.android.exoplayer2.analytics.b.a eventTime() {
        return new com.google.android.exoplayer2.analytics.b.a(SystemClock.elapsedRealtime());
    }

    // ---------------------------------------------------------------- preparation

    /** Prepares the media source: buffering until it reports its timeline, then ready. */
    public void a(m source) {
        if (released) {
            return;
        }
        if (mediaSource != null) {
            mediaSource.releaseSource();
        }
        handler.removeCallbacks(seekDoneTask);
        mediaSource = source;
        syncClock();
        positionMs = 0;
        firstFrameRendered = false;
        if (!timeline.c()) {
            timeline = b0.a_4;
            notifyTimelineChanged(2);
        }
        setState(2);
        for (t.b listener : listeners) {
            listener.onLoadingChanged(true);
        }
        final m preparing = source;
        source.prepareSource(handler, new n() {
            @Override
            public void onSourceInfoRefreshed(b0 newTimeline, x groups) {
                if (mediaSource == preparing && !released) {
                    handleSourceInfo(newTimeline, groups);
                }
            }

            @Override
            public void onSourceError(IOException error) {
                if (mediaSource == preparing && !released) {
                    handleSourceError(error);
                }
            }

            @Override
            public void onLoadCompleted(n.b loadEventInfo, n.c mediaLoadData) {
                if (mediaSource != preparing || released) {
                    return;
                }
                com.google.android.exoplayer2.analytics.b.a time = eventTime();
                for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
                    listener.onLoadCompleted(time, loadEventInfo, mediaLoadData);
                }
            }

            @Override
            public void onLoadError(n.b loadEventInfo, n.c mediaLoadData, IOException error, boolean wasCanceled) {
                if (mediaSource != preparing || released) {
                    return;
                }
                com.google.android.exoplayer2.analytics.b.a time = eventTime();
                for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
                    listener.onLoadError(time, loadEventInfo, mediaLoadData, error, wasCanceled);
                }
                for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
                    listener.onLoadError(time, loadEventInfo, mediaLoadData, error, wasCanceled);
                }
            }
        });
    }

    private void handleSourceInfo(b0 newTimeline, x groups) {
        boolean first = timeline.c();
        syncClock();
        timeline = newTimeline;
        if (!newTimeline.c()) {
            newTimeline.a(0, window);
        }
        if (first) {
            positionMs = window.isDynamic ? e.b(window.defaultPositionUs) : Math.min(positionMs, Math.max(0, durationMs()));
        } else if (!window.isDynamic && durationMs() != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs());
        }
        notifyTimelineChanged(first ? 0 : 1);
        if (first || groups != trackGroups) {
            trackGroups = groups;
            selectTracks();
        }
        if (state == 2) {
            for (t.b listener : listeners) {
                listener.onLoadingChanged(false);
            }
            setState(3);
        }
        restartClock();
        maybeRenderFirstFrame();
    }

    private void handleSourceError(IOException error) {
        StreaksExoPlaybackException exception = StreaksExoPlaybackException.createForSource(error);
        syncClock();
        handler.removeCallbacks(seekDoneTask);
        if (mediaSource != null) {
            mediaSource.releaseSource();
        }
        for (t.b listener : listeners) {
            listener.onPlayerError(exception);
        }
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onPlayerError(time, exception);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onPlayerError(time, exception);
        }
        setState(1);
        restartClock();
    }

    private void notifyTimelineChanged(int reason) {
        for (t.b listener : listeners) {
            listener.onTimelineChanged(timeline, reason);
        }
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onTimelineChanged(time, reason);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onTimelineChanged(time, reason);
        }
    }

    private void onTrackSelectionsInvalidated() {
        if (!released && state != 1 && !timeline.c()) {
            handler.post(() -> {
                if (!released && state != 1) {
                    selectTracks();
                }
            });
        }
    }

    private void selectTracks() {
        trackSelections = trackSelector.selectTracks(RENDERER_TYPES, trackGroups);
        for (t.b listener : listeners) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
        StreaksFormat newVideo = null;
        StreaksFormat newAudio = null;
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            StreaksFormat format = com.google.android.exoplayer2.trackselection.c.playedFormat(trackSelections.a(r));
            if (RENDERER_TYPES[r] == 2 && newVideo == null) {
                newVideo = format;
            } else if (RENDERER_TYPES[r] == 1 && newAudio == null) {
                newAudio = format;
            }
        }
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        if (newVideo != null && newVideo != videoFormat) {
            for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
                listener.onDecoderInputFormatChanged(time, 2, newVideo);
            }
            for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
                listener.onDecoderInputFormatChanged(time, 2, newVideo);
            }
        }
        if (newAudio != null && newAudio != audioFormat) {
            for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
                listener.onDecoderInputFormatChanged(time, 1, newAudio);
            }
            for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
                listener.onDecoderInputFormatChanged(time, 1, newAudio);
            }
        }
        videoFormat = newVideo;
        audioFormat = newAudio;
    }

    private void maybeRenderFirstFrame() {
        if (firstFrameRendered || videoOutput == null || state != 3 || videoFormat == null) {
            return;
        }
        firstFrameRendered = true;
        int width = Math.max(videoFormat.width, 0);
        int height = Math.max(videoFormat.height, 0);
        for (com.google.android.exoplayer2.video.j listener : videoListeners) {
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
        for (com.google.android.exoplayer2.video.j listener : videoListeners) {
            listener.onSurfaceSizeChanged(width, height);
        }
        for (com.google.android.exoplayer2.video.j listener : videoListeners) {
            listener.onRenderedFirstFrame();
        }
    }

    // ---------------------------------------------------------------- state and clock

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        notifyPlayerStateChanged();
    }

    private void notifyPlayerStateChanged() {
        for (t.b listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onPlayerStateChanged(time, playWhenReady, state);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onPlayerStateChanged(time, playWhenReady, state);
        }
    }

    private long durationMs() {
        return timeline.c() ? C.TIME_UNSET : window.c();
    }

    private boolean isLiveWindow() {
        return !timeline.c() && window.isDynamic;
    }

    /** Freezes the position at now and stops the clock. */
    private void syncClock() {
        positionMs = getCurrentPosition();
        positionSyncRealtimeMs = SystemClock.elapsedRealtime();
        clockRunning = false;
        handler.removeCallbacks(endOfWindowTask);
    }

    /** Runs the clock if playing, and schedules the end of a non-live window. */
    private void restartClock() {
        positionSyncRealtimeMs = SystemClock.elapsedRealtime();
        clockRunning = playWhenReady && state == 3 && !released;
        handler.removeCallbacks(endOfWindowTask);
        long durationMs = durationMs();
        if (clockRunning && !isLiveWindow() && durationMs != C.TIME_UNSET) {
            long remainingMs = Math.max(0, durationMs - positionMs);
            handler.postDelayed(endOfWindowTask, (long) Math.ceil(remainingMs / playbackParameters.b));
        }
    }

    private void onEndOfWindow() {
        syncClock();
        positionMs = durationMs();
        setState(4);
        restartClock();
    }

    // ---------------------------------------------------------------- controls

    /** setPlayWhenReady. */
    public void a(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        syncClock();
        this.playWhenReady = playWhenReady;
        restartClock();
        notifyPlayerStateChanged();
    }

    @Override
    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onSeekStarted(time);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onSeekStarted(time);
        }
        syncClock();
        long target = Math.max(0, positionMs);
        long durationMs = durationMs();
        if (!isLiveWindow() && durationMs != C.TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        for (t.b listener : listeners) {
            listener.onPositionDiscontinuity(1);
        }
        time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onPositionDiscontinuity(time, 1);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onPositionDiscontinuity(time, 1);
        }
        if (state == 3 || state == 4) {
            setState(2);
        }
        restartClock();
        handler.removeCallbacks(seekDoneTask);
        handler.post(seekDoneTask);
    }

    private void onSeekDone() {
        if (released) {
            return;
        }
        if (state == 2 && !timeline.c()) {
            syncClock();
            setState(3);
            restartClock();
        }
        for (t.b listener : listeners) {
            listener.onSeekProcessed();
        }
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onSeekProcessed(time);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onSeekProcessed(time);
        }
    }

    /** seekToDefaultPosition: the live edge for live windows, else 0. */
    public void o() {
        seekTo(isLiveWindow() ? e.b(window.defaultPositionUs) : 0);
    }

    /** setVolume. */
    public void a(float volume) {
        this.volume = volume;
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onVolumeChanged(time, volume);
        }
    }

    /** setPlaybackParameters. */
    public void a(s parameters) {
        syncClock();
        this.playbackParameters = parameters != null ? parameters : new s(1f, 1f);
        restartClock();
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onPlaybackParametersChanged(time, playbackParameters);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onPlaybackParametersChanged(time, playbackParameters);
        }
    }

    /** getPlaybackParameters. */
    public s u() {
        return playbackParameters;
    }

    /** setAudioAttributes. */
    public void a(com.google.android.exoplayer2.audio.c audioAttributes) {
    }

    public void a(SurfaceView surfaceView) {
        setVideoOutput(surfaceView);
    }

    public void a(TextureView textureView) {
        setVideoOutput(textureView);
    }

    public void a(Surface surface) {
        setVideoOutput(surface);
    }

    /** clearVideoSurface. */
    public void q() {
        setVideoOutput(null);
    }

    private void setVideoOutput(Object output) {
        if (output == videoOutput) {
            return;
        }
        videoOutput = output;
        firstFrameRendered = false;
        maybeRenderFirstFrame();
    }

    /** release. */
    public void w() {
        if (released) {
            return;
        }
        syncClock();
        released = true;
        if (mediaSource != null) {
            mediaSource.releaseSource();
            mediaSource = null;
        }
        handler.removeCallbacksAndMessages(null);
        state = 1;
        trackSelector.init(null);
    }

    // ---------------------------------------------------------------- getters

    @Override
    public long getCurrentPosition() {
        if (!clockRunning) {
            return positionMs;
        }
        long elapsedMs = SystemClock.elapsedRealtime() - positionSyncRealtimeMs;
        long position = positionMs + (long) (elapsedMs * playbackParameters.b);
        long durationMs = durationMs();
        if (!isLiveWindow() && durationMs != C.TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        return position;
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return durationMs();
    }

    /** getContentDuration. */
    public long m() {
        return durationMs();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public int getRendererType(int rendererIndex) {
        return RENDERER_TYPES[rendererIndex];
    }

    @Override
    public int a() {
        return -1;
    }

    @Override
    public int l() {
        return -1;
    }

    @Override
    public boolean c() {
        return isLiveWindow();
    }

    @Override
    public b0 e() {
        return timeline;
    }

    @Override
    public Looper g() {
        return looper;
    }

    @Override
    public int h() {
        return RENDERER_TYPES.length;
    }

    @Override
    public g j() {
        return trackSelections;
    }

    @Override
    public t.a k() {
        return () -> volume;
    }

    /** getPlaybackState. */
    public int f() {
        return state;
    }

    /** getCurrentWindowIndex. */
    public int i() {
        return 0;
    }

    /** getCurrentPeriodIndex. */
    public int s() {
        return 0;
    }

    /** isPlaying. */
    public boolean n() {
        return playWhenReady && state == 3;
    }

    /** getCurrentTrackGroups. */
    public x t() {
        return trackGroups;
    }

    /** getVideoFormat. */
    public StreaksFormat v() {
        return videoFormat;
    }

    /** getAudioFormat. */
    public StreaksFormat r() {
        return audioFormat;
    }
}
