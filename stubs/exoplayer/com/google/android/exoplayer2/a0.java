// Stand-in for the ExoPlayer fork's SimpleExoPlayer and its Builder (`a0.b`). It decodes and shows
// nothing; it models what callers rely on: states 1 idle, 2 buffering, 3 ready, 4 ended; the timeline
// and track groups its media source reports; track selection through the track selector; a position
// that advances in real time times the speed while playing and stops at the end of a non-live window;
// seeks with a discontinuity; speed and volume; source errors; the ad groups of the timeline's ad
// playback state, each played at its time before the content (see the ads section); the cues of the
// selected text track, handed to the text outputs at their times (see the text section). Every listener
// is called on the builder's looper.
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
import com.google.android.exoplayer2.text.webvtt.WebvttParser;
import com.google.android.exoplayer2.trackselection.g;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

        /**
         * The bandwidth meter and load control set above are never read here, while the builder of
         * ExoPlayer's SimpleExoPlayer hands both to the player it builds.
         */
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

    // Ads: while one plays, the clock above runs the ad and contentPositionMs holds the content.
    private final b0.b period = new b0.b();
    private final Runnable adTimeTask = this::onAdTime;
    /** The ad playing (group and index in it), or -1 in content. */
    private int adGroupIndex = -1;
    private int adIndexInAdGroup = -1;
    private long adDurationMs = C.TIME_UNSET;
    private long contentPositionMs;
    /** The content has reached an ad group whose next ad is not available yet: buffering. */
    private boolean awaitingAd;
    /** The awaited ad's index when it is a pre-roll's (the player is in it already, as the fork's is), else -1. */
    private int awaitedPreRollAdIndex = -1;
    /** The ad last played to its end, until the ads loader marks it played. */
    private int endedAdGroupIndex = -1;
    private int endedAdIndexInAdGroup = -1;

    // Text: the cues of each text track (by format id) as its source loaded them, and those shown now.
    private final Map<String, List<WebvttParser.TimedCue>> textCues = new HashMap<>();
    private List<com.google.android.exoplayer2.text.b> shownCues = Collections.emptyList();
    private final Runnable cueTask = this::updateCues;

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
        adGroupIndex = -1;
        adIndexInAdGroup = -1;
        awaitingAd = false;
        endedAdGroupIndex = -1;
        firstFrameRendered = false;
        textCues.clear();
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
                    handleSourceError(StreaksExoPlaybackException.createForSource(error));
                }
            }

            @Override
            public void onDrmError(Exception error) {
                if (mediaSource == preparing && !released) {
                    handleSourceError(StreaksExoPlaybackException.createForDrm(error));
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

            @Override
            public void onTextCues(String formatId, List<WebvttParser.TimedCue> cues) {
                if (mediaSource == preparing && !released) {
                    textCues.put(formatId, cues);
                    updateCues();
                }
            }
        });
    }

    private void handleSourceInfo(b0 newTimeline, x groups) {
        boolean first = timeline.c();
        long windowStartMs = window.f;
        syncClock();
        timeline = newTimeline;
        if (!newTimeline.c()) {
            newTimeline.a(0, window);
        }
        if (first) {
            positionMs = window.isDynamic ? e.b(window.defaultPositionUs) : Math.min(positionMs, Math.max(0, durationMs()));
        } else if (!window.isDynamic && durationMs() != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs());
        } else if (window.f != C.TIME_UNSET && windowStartMs != C.TIME_UNSET) {
            // The live window slid: the same media time is that much nearer its start.
            if (adGroupIndex == -1) {
                positionMs -= window.f - windowStartMs;
            } else {
                contentPositionMs -= window.f - windowStartMs;
            }
        }
        // The listeners see the timeline with the player already in or out of the ad it brings.
        boolean adChanged = updateAdPlayback();
        notifyTimelineChanged(first ? 0 : 1);
        if (first || groups != trackGroups) {
            trackGroups = groups;
            selectTracks();
        }
        if (adChanged) {
            notifyPositionDiscontinuity(3);
        }
        if (state == 2 && !awaitingAd) {
            for (t.b listener : listeners) {
                listener.onLoadingChanged(false);
            }
            setState(3);
        }
        restartClock();
        maybeRenderFirstFrame();
    }

    private void handleSourceError(StreaksExoPlaybackException exception) {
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
        updateCues();
    }

    private void maybeRenderFirstFrame() {
        if (firstFrameRendered || videoOutput == null || state != 3 || videoFormat == null) {
            return;
        }
        firstFrameRendered = true;
        int width = Math.max(videoFormat.width, 0);
        int height = Math.max(videoFormat.height, 0);
        for (com.google.android.exoplayer2.video.j listener : videoListeners) {
            // Unapplied rotation is always 0 and the pixel aspect ratio always 1 here, whatever
            // the format, where SimpleExoPlayer reports the values of the video actually decoded.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
        for (com.google.android.exoplayer2.video.j listener : videoListeners) {
            // Reports the video's size as the surface size, while SimpleExoPlayer reports the size
            // of the output itself.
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

    /** The duration of what plays: the ad, or else the content. */
    private long durationMs() {
        return adGroupIndex != -1 ? adDurationMs : contentDurationMs();
    }

    private long contentDurationMs() {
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
        handler.removeCallbacks(adTimeTask);
    }

    /** Runs the clock if playing, and schedules the end of a non-live window. */
    private void restartClock() {
        positionSyncRealtimeMs = SystemClock.elapsedRealtime();
        clockRunning = playWhenReady && state == 3 && !released;
        handler.removeCallbacks(endOfWindowTask);
        long durationMs = durationMs();
        if (clockRunning && (adGroupIndex != -1 || !isLiveWindow()) && durationMs != C.TIME_UNSET) {
            long remainingMs = Math.max(0, durationMs - positionMs);
            handler.postDelayed(endOfWindowTask, (long) Math.ceil(remainingMs / playbackParameters.b));
        }
        handler.removeCallbacks(adTimeTask);
        if (clockRunning && adGroupIndex == -1 && !timeline.c()) {
            timeline.a(0, period);
            com.google.android.exoplayer2.source.ads.a ads = period.adPlaybackState;
            int next = ads.a(e.a(positionMs), period.d);
            if (next != -1 && ads.d[next] != Long.MIN_VALUE) {
                long untilAdMs = Math.max(0, (ads.d[next] + 999) / 1000 - positionMs);
                handler.postDelayed(adTimeTask, (long) Math.ceil(untilAdMs / playbackParameters.b));
            }
        }
        updateCues();
    }

    private void onEndOfWindow() {
        syncClock();
        positionMs = durationMs();
        if (adGroupIndex != -1) {
            // The ad ended: the group's next ad, or back to the content.
            leaveAd(true);
            maybeStartAd();
            notifyPositionDiscontinuity(3);
            restartClock();
            return;
        }
        if (maybeStartAd()) {
            // A post-roll.
            notifyPositionDiscontinuity(3);
        }
        if (adGroupIndex != -1 || awaitingAd) {
            restartClock();
            return;
        }
        setState(4);
        restartClock();
    }

    // ---------------------------------------------------------------- text

    /**
     * Hands the cues of the selected text track at the content position to the text outputs when they
     * differ from those shown (none during an ad), and while the clock runs, comes back at the next
     * cue start or end.
     */
    private void updateCues() {
        handler.removeCallbacks(cueTask);
        List<WebvttParser.TimedCue> cues = Collections.emptyList();
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            StreaksFormat format = com.google.android.exoplayer2.trackselection.c.playedFormat(trackSelections.a(r));
            if (RENDERER_TYPES[r] == 3 && format != null && textCues.containsKey(format.id)) {
                cues = textCues.get(format.id);
            }
        }
        if (adGroupIndex != -1 || released) {
            cues = Collections.emptyList();
        }
        long positionUs = e.a(getCurrentPosition());
        List<com.google.android.exoplayer2.text.b> active = new ArrayList<>();
        long nextChangeUs = Long.MAX_VALUE;
        for (WebvttParser.TimedCue cue : cues) {
            if (cue.startUs <= positionUs && positionUs < cue.endUs) {
                active.add(cue.cue);
            }
            if (cue.startUs > positionUs) {
                nextChangeUs = Math.min(nextChangeUs, cue.startUs);
            }
            if (cue.endUs > positionUs) {
                nextChangeUs = Math.min(nextChangeUs, cue.endUs);
            }
        }
        if (!active.equals(shownCues)) {
            shownCues = active;
            for (com.google.android.exoplayer2.text.j output : textOutputs) {
                output.onCues(active);
            }
        }
        if (clockRunning && nextChangeUs != Long.MAX_VALUE) {
            long untilMs = (nextChangeUs - positionUs + 999) / 1000;
            handler.postDelayed(cueTask, (long) Math.ceil(untilMs / playbackParameters.b));
        }
    }

    // ---------------------------------------------------------------- ads

    /**
     * After a new timeline: leaves an ad the ads loader has ended (played, skipped, failed), and starts
     * or awaits the ad that the content has reached. True when the player went into or out of an ad.
     */
    private boolean updateAdPlayback() {
        if (timeline.c()) {
            return false;
        }
        timeline.a(0, period);
        com.google.android.exoplayer2.source.ads.a ads = period.adPlaybackState;
        if (endedAdGroupIndex != -1 && !isAdToPlay(ads, endedAdGroupIndex, endedAdIndexInAdGroup)) {
            endedAdGroupIndex = -1;
            endedAdIndexInAdGroup = -1;
        }
        if (adGroupIndex == -1) {
            return maybeStartAd();
        }
        if (isAdToPlay(ads, adGroupIndex, adIndexInAdGroup)) {
            return false;
        }
        leaveAd(false);
        maybeStartAd();
        return true;
    }

    private static boolean isAdToPlay(com.google.android.exoplayer2.source.ads.a ads, int group, int index) {
        return group < ads.c && index < ads.e[group].c.length && ads.e[group].c[index] == 1;
    }

    /**
     * In content: starts the next ad of the group at or before the content position that has ads to
     * play, or waits for it (buffering) while it is not available. True when an ad started.
     */
    private boolean maybeStartAd() {
        if (adGroupIndex != -1 || timeline.c()) {
            return false;
        }
        timeline.a(0, period);
        com.google.android.exoplayer2.source.ads.a ads = period.adPlaybackState;
        long contentDurationMs = contentDurationMs();
        long positionUs = contentDurationMs != C.TIME_UNSET && positionMs >= contentDurationMs && period.d != C.TIME_UNSET
                ? period.d : e.a(positionMs);
        int group = ads.b(positionUs, period.d);
        int index = group == -1 ? -1 : nextAdToPlay(ads.e[group], group);
        if (index == -1) {
            awaitingAd = false;
            return false;
        }
        com.google.android.exoplayer2.source.ads.a.a_2 adGroup = ads.e[group];
        if (index >= adGroup.c.length || adGroup.c[index] != 1) {
            awaitingAd = true;
            awaitedPreRollAdIndex = ads.d[group] == 0 ? index : -1;
            if (state == 3) {
                setState(2);
            }
            return false;
        }
        awaitingAd = false;
        contentPositionMs = positionMs;
        adGroupIndex = group;
        adIndexInAdGroup = index;
        adDurationMs = e.b(adGroup.d[index]);
        positionMs = 0;
        return true;
    }

    /** The first ad of the group still to play (not the one that just ended), its count if unknown yet, or -1. */
    private int nextAdToPlay(com.google.android.exoplayer2.source.ads.a.a_2 adGroup, int group) {
        for (int i = 0; i < adGroup.c.length; i++) {
            boolean ended = group == endedAdGroupIndex && i == endedAdIndexInAdGroup;
            if ((adGroup.c[i] == 0 || adGroup.c[i] == 1) && !ended) {
                return i;
            }
        }
        return adGroup.a_4 == -1 ? adGroup.c.length : -1;
    }

    /** Back to the content where it stopped; an ad that ended is kept from playing again. */
    private void leaveAd(boolean ended) {
        if (ended) {
            endedAdGroupIndex = adGroupIndex;
            endedAdIndexInAdGroup = adIndexInAdGroup;
        }
        adGroupIndex = -1;
        adIndexInAdGroup = -1;
        adDurationMs = C.TIME_UNSET;
        positionMs = contentPositionMs;
    }

    /** The content has reached the time of an ad group. */
    private void onAdTime() {
        syncClock();
        if (maybeStartAd()) {
            notifyPositionDiscontinuity(3);
        }
        restartClock();
    }

    /** Reason 3: an ad starts or ends. */
    private void notifyPositionDiscontinuity(int reason) {
        for (t.b listener : listeners) {
            listener.onPositionDiscontinuity(reason);
        }
        com.google.android.exoplayer2.analytics.b.a time = eventTime();
        for (com.google.android.exoplayer2.analytics.b listener : analyticsListeners) {
            listener.onPositionDiscontinuity(time, reason);
        }
        for (AnalyticsListener listener : unobfuscatedAnalyticsListeners) {
            listener.onPositionDiscontinuity(time, reason);
        }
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
        // SimpleExoPlayer ignores a seek while an ad plays and only reports the seek as processed;
        // this stub instead ends the ad and seeks in the content.
        if (adGroupIndex != -1) {
            // A seek in an ad ends the ad and seeks in the content.
            leaveAd(true);
        }
        long target = Math.max(0, positionMs);
        long durationMs = durationMs();
        if (!isLiveWindow() && durationMs != C.TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        awaitingAd = false;
        maybeStartAd();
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
        if (state == 2 && !timeline.c() && !awaitingAd) {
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
        // A non-live window goes to 0 here even if it has another default position, which
        // SimpleExoPlayer's seekToDefaultPosition would use.
        seekTo(isLiveWindow() ? e.b(window.defaultPositionUs) : 0);
    }

    /** setVolume. */
    public void a(float volume) {
        // Stored unclamped and reported even when unchanged, unlike SimpleExoPlayer, which clamps
        // the volume to 0..1 and ignores a value equal to the current one.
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
        // An equal value is reported again and the player listeners are not told, while ExoPlayer
        // skips parameters equal to the current ones and tells its event listeners too.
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
        // Tells the video listeners nothing, where SimpleExoPlayer reports a surface size of 0 by
        // 0 when the surface is cleared.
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
        if ((adGroupIndex != -1 || !isLiveWindow()) && durationMs != C.TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        return position;
    }

    @Override
    public long getContentPosition() {
        return adGroupIndex != -1 ? contentPositionMs : getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return durationMs();
    }

    /** getContentDuration. */
    public long m() {
        return contentDurationMs();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlayingAd() {
        return adGroupIndex != -1 || awaitingPreRoll();
    }

    /** Awaiting a pre-roll: in its ad (group 0), buffering. */
    private boolean awaitingPreRoll() {
        return awaitingAd && awaitedPreRollAdIndex != -1;
    }

    @Override
    public int getRendererType(int rendererIndex) {
        return RENDERER_TYPES[rendererIndex];
    }

    @Override
    public int a() {
        return awaitingPreRoll() ? awaitedPreRollAdIndex : adIndexInAdGroup;
    }

    @Override
    public int l() {
        return awaitingPreRoll() ? 0 : adGroupIndex;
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
        // Always 3, where a SimpleExoPlayer built with its default renderers also has metadata and
        // camera-motion renderers, so renderer counts and indices differ.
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
        // Always 0, as is the period index below: the stub plays only window and period 0 of the
        // timeline, where SimpleExoPlayer reports the one actually playing.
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
