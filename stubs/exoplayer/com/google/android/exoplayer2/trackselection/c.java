// Stand-in for the ExoPlayer fork's DefaultTrackSelector, with Parameters (`c.d`), ParametersBuilder
// (`c.e`) and SelectionOverride (`c.f`). It selects per renderer from the parameters: disabled
// renderers, overrides, size, viewport, bitrate and channel count limits, preferred languages.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c extends e {

    /** Parameters. */
    public static final class d {
        final int maxVideoWidth;
        final int maxVideoHeight;
        final int minVideoWidth;
        final int minVideoHeight;
        final int maxVideoBitrate;
        final int minVideoBitrate;
        final int viewportWidth;
        final int viewportHeight;
        final boolean viewportOrientationMayChange;
        final int maxAudioBitrate;
        final int maxAudioChannelCount;
        final int tunnelingAudioSessionId;
        final List<String> stringList;
        final String preferredAudioLanguage;
        final String preferredTextLanguage;
        final boolean forceHighestSupportedBitrate;
        final boolean forceLowestBitrate;
        final boolean allowNoTrack;
        final SparseBooleanArray rendererDisabledFlags;
        final SparseArray<Map<x, f>> selectionOverrides;

        d(e b) {
            maxVideoWidth = b.maxVideoWidth;
            maxVideoHeight = b.maxVideoHeight;
            minVideoWidth = b.minVideoWidth;
            minVideoHeight = b.minVideoHeight;
            maxVideoBitrate = b.maxVideoBitrate;
            minVideoBitrate = b.minVideoBitrate;
            viewportWidth = b.viewportWidth;
            viewportHeight = b.viewportHeight;
            viewportOrientationMayChange = b.viewportOrientationMayChange;
            maxAudioBitrate = b.maxAudioBitrate;
            maxAudioChannelCount = b.maxAudioChannelCount;
            tunnelingAudioSessionId = b.tunnelingAudioSessionId;
            stringList = b.stringList;
            preferredAudioLanguage = b.preferredAudioLanguage;
            preferredTextLanguage = b.preferredTextLanguage;
            forceHighestSupportedBitrate = b.forceHighestSupportedBitrate;
            forceLowestBitrate = b.forceLowestBitrate;
            allowNoTrack = b.allowNoTrack;
            rendererDisabledFlags = b.rendererDisabledFlags.clone();
            selectionOverrides = copy(b.selectionOverrides);
        }

        /** Whether the renderer is disabled. */
        public boolean a(int rendererIndex) {
            return rendererDisabledFlags.get(rendererIndex);
        }

        /** The override for the renderer and groups, or null. */
        public f a(int rendererIndex, x groups) {
            Map<x, f> overrides = selectionOverrides.get(rendererIndex);
            return overrides == null ? null : overrides.get(groups);
        }

        /** A builder starting from these parameters. */
        public e c() {
            return new e(this);
        }
    }

    /** ParametersBuilder. */
    public static final class e {
        int maxVideoWidth = Integer.MAX_VALUE;
        int maxVideoHeight = Integer.MAX_VALUE;
        int minVideoWidth;
        int minVideoHeight;
        int maxVideoBitrate = Integer.MAX_VALUE;
        int minVideoBitrate;
        int viewportWidth = Integer.MAX_VALUE;
        int viewportHeight = Integer.MAX_VALUE;
        boolean viewportOrientationMayChange = true;
        int maxAudioBitrate = Integer.MAX_VALUE;
        int maxAudioChannelCount = Integer.MAX_VALUE;
        int tunnelingAudioSessionId;
        List<String> stringList = Collections.emptyList();
        String preferredAudioLanguage;
        String preferredTextLanguage;
        boolean forceHighestSupportedBitrate;
        boolean forceLowestBitrate;
        boolean allowNoTrack;
        SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();
        SparseArray<Map<x, f>> selectionOverrides = new SparseArray<>();

        e() {}

        e(d p) {
            maxVideoWidth = p.maxVideoWidth;
            maxVideoHeight = p.maxVideoHeight;
            minVideoWidth = p.minVideoWidth;
            minVideoHeight = p.minVideoHeight;
            maxVideoBitrate = p.maxVideoBitrate;
            minVideoBitrate = p.minVideoBitrate;
            viewportWidth = p.viewportWidth;
            viewportHeight = p.viewportHeight;
            viewportOrientationMayChange = p.viewportOrientationMayChange;
            maxAudioBitrate = p.maxAudioBitrate;
            maxAudioChannelCount = p.maxAudioChannelCount;
            tunnelingAudioSessionId = p.tunnelingAudioSessionId;
            stringList = p.stringList;
            preferredAudioLanguage = p.preferredAudioLanguage;
            preferredTextLanguage = p.preferredTextLanguage;
            forceHighestSupportedBitrate = p.forceHighestSupportedBitrate;
            forceLowestBitrate = p.forceLowestBitrate;
            allowNoTrack = p.allowNoTrack;
            rendererDisabledFlags = p.rendererDisabledFlags.clone();
            selectionOverrides = copy(p.selectionOverrides);
        }

        /** Max video size. */
        public e a(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        /** Min video size. */
        public e b(int minVideoWidth, int minVideoHeight) {
            this.minVideoWidth = minVideoWidth;
            this.minVideoHeight = minVideoHeight;
            return this;
        }

        /** Viewport size. */
        public e a(int viewportWidth, int viewportHeight, boolean orientationMayChange) {
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
            this.viewportOrientationMayChange = orientationMayChange;
            return this;
        }

        /** Max audio bitrate. */
        public e b(int maxAudioBitrate) {
            this.maxAudioBitrate = maxAudioBitrate;
            return this;
        }

        /** Max audio channel count. */
        public e c(int maxAudioChannelCount) {
            this.maxAudioChannelCount = maxAudioChannelCount;
            return this;
        }

        /** Max video bitrate. */
        public e d(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        /** Min video bitrate. */
        public e e(int minVideoBitrate) {
            this.minVideoBitrate = minVideoBitrate;
            return this;
        }

        /** Tunneling audio session id. */
        public e f(int tunnelingAudioSessionId) {
            this.tunnelingAudioSessionId = tunnelingAudioSessionId;
            return this;
        }

        /** A list of strings (codecs or languages, as the caller means). */
        public e a(List<String> values) {
            this.stringList = values == null ? Collections.emptyList() : new ArrayList<>(values);
            return this;
        }

        /** Preferred audio language. */
        public e c(String language) {
            this.preferredAudioLanguage = language;
            return this;
        }

        /** Preferred text language. */
        public e d(String language) {
            this.preferredTextLanguage = language;
            return this;
        }

        /** Force the highest supported bitrate. */
        public e c(boolean force) {
            this.forceHighestSupportedBitrate = force;
            return this;
        }

        /** Force the lowest bitrate. */
        public e d(boolean force) {
            this.forceLowestBitrate = force;
            return this;
        }

        /** Allow no track. */
        public e b(boolean allow) {
            this.allowNoTrack = allow;
            return this;
        }

        /** Clears the renderer's overrides. */
        public e a(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        /** Disables or enables the renderer. */
        public e a(int rendererIndex, boolean disabled) {
            if (disabled) {
                rendererDisabledFlags.put(rendererIndex, true);
            } else {
                rendererDisabledFlags.delete(rendererIndex);
            }
            return this;
        }

        /** Sets the override for the renderer and groups. */
        public e a(int rendererIndex, x groups, f override) {
            Map<x, f> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        /** Builds the parameters. */
        public d a() {
            return new d(this);
        }
    }

    /** SelectionOverride. */
    public static final class f {
        public final int a;
        public final int[] b;
        public final int d;
        public final int e;

        public f(int groupIndex, int... tracks) {
            this(groupIndex, tracks, 2, 0);
        }

        public f(int groupIndex, int[] tracks, int reason, int data) {
            this.a = groupIndex;
            this.b = Arrays.copyOf(tracks, tracks.length);
            this.d = reason;
            this.e = data;
        }
    }

    private d parameters;

    /**
     * Both arguments are ignored, and the parameters start from the builder's defaults.
     */
    public c(Context context, com.google.android.exoplayer2.trackselection.a.d trackSelectionFactory) {
        this.parameters = new e().a();
    }

    /** A builder from the current parameters. */
    public e d() {
        return parameters.c();
    }

    /** Current parameters. */
    public d e() {
        return parameters;
    }

    /** Sets the parameters and re-selects. */
    public void a(e builder) {
        // This re-selects on every call, even when the new parameters equal the old ones, unlike
        // ExoPlayer's selector, which invalidates only when they change.
        parameters = builder.a();
        invalidate();
    }

    /** Disables or enables a renderer. */
    public void b(int rendererIndex, boolean disabled) {
        a(d().a(rendererIndex, disabled));
    }

    /** Clears a renderer's overrides. */
    public void a(int rendererIndex) {
        a(d().a(rendererIndex));
    }

    /**
     * Whether the renderer supports a format is never checked here, unlike ExoPlayer, which skips
     * tracks the renderer cannot play; the tunneling session id is stored but never used to
     * configure tunneling.
     */
    @Override
    protected com.google.android.exoplayer2.trackselection.f selectTracks(com.google.android.exoplayer2.trackselection.e.a info, int rendererIndex) {
        d p = parameters;
        x groups = info.b(rendererIndex);
        if (p.a(rendererIndex) || groups.b == 0) {
            return null;
        }
        f override = p.a(rendererIndex, groups);
        if (override != null) {
            return override.a < groups.b ? new Selection(groups.a(override.a), override.b) : null;
        }
        int type = info.a(rendererIndex);
        if (type == 2) {
            // Only the first group is considered for video, unlike ExoPlayer's selector, which
            // looks at every group.
            return selectVideo(p, groups.a(0));
        }
        if (type == 1) {
            List<w> fitting = new ArrayList<>();
            for (int i = 0; i < groups.b; i++) {
                if (audioTrack(p, groups.a(i)) >= 0) {
                    fitting.add(groups.a(i));
                }
            }
            w group = pickByLanguage(fitting.isEmpty() ? groups : new x(fitting.toArray(new w[0])),
                    p.preferredAudioLanguage, true);
            return new Selection(group, Math.max(0, audioTrack(p, group)));
        }
        // Every renderer type other than 1 and 2 is treated as text here, while ExoPlayer's
        // selector has its own rules for metadata and other types.
        w group = pickByLanguage(groups, p.preferredTextLanguage, false);
        return group == null ? null : new Selection(group, 0);
    }

    private static com.google.android.exoplayer2.trackselection.f selectVideo(d p, w group) {
        List<Integer> allowed = new ArrayList<>();
        for (int i = 0; i < group.a; i++) {
            StreaksFormat format = group.a(i);
            // Plain width and height limits stand in for ExoPlayer's viewport rule, which fits the
            // viewport to each format's aspect ratio and compares pixel counts.
            boolean sizeOk = (format.width <= 0 || (format.width <= p.maxVideoWidth && format.width >= p.minVideoWidth))
                    && (format.height <= 0 || (format.height <= p.maxVideoHeight && format.height >= p.minVideoHeight))
                    && ((format.width <= p.viewportWidth && format.height <= p.viewportHeight)
                            || (p.viewportOrientationMayChange && format.width <= p.viewportHeight
                                    && format.height <= p.viewportWidth));
            boolean bitrateOk = format.bitrate <= 0
                    || (format.bitrate <= p.maxVideoBitrate && format.bitrate >= p.minVideoBitrate);
            if (sizeOk && bitrateOk) {
                allowed.add(i);
            }
        }
        if (allowed.isEmpty()) {
            if (p.allowNoTrack) {
                return null; // no video fits: play the other tracks only
            }
            allowed.add(lowest(group, null));
        }
        if (p.forceLowestBitrate || p.forceHighestSupportedBitrate) {
            int chosen = p.forceLowestBitrate ? lowest(group, allowed) : highest(group, allowed);
            return new Selection(group, chosen);
        }
        int[] tracks = new int[allowed.size()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = allowed.get(i);
        }
        return new Selection(group, tracks);
    }

    /** The first track of the group within the audio bitrate and channel count limits, or -1. */
    private static int audioTrack(d p, w group) {
        for (int i = 0; i < group.a; i++) {
            StreaksFormat format = group.a(i);
            // Each group yields its first track within the limits, unlike ExoPlayer's selector,
            // which scores audio tracks by language, default flag, channel count, sample rate and
            // bitrate.
            if ((format.bitrate <= 0 || format.bitrate <= p.maxAudioBitrate)
                    && (format.channelCount <= 0 || format.channelCount <= p.maxAudioChannelCount)) {
                return i;
            }
        }
        return -1;
    }

    private static int lowest(w group, List<Integer> among) {
        int best = among == null ? 0 : among.get(0);
        for (int i = 0; i < group.a; i++) {
            if ((among == null || among.contains(i)) && group.a(i).bitrate < group.a(best).bitrate) {
                best = i;
            }
        }
        return best;
    }

    private static int highest(w group, List<Integer> among) {
        int best = among.get(0);
        for (int i : among) {
            if (group.a(i).bitrate > group.a(best).bitrate) {
                best = i;
            }
        }
        return best;
    }

    /**
     * The group whose first format has the preferred language, else one marked default (selection flag
     * 1); for audio the first group is the last resort, for text no group is chosen.
     */
    private static w pickByLanguage(x groups, String language, boolean fallbackToFirst) {
        if (language != null) {
            for (int i = 0; i < groups.b; i++) {
                // Only the first format's language is compared, as a whole string with case
                // ignored, unlike ExoPlayer, which normalizes language codes and also matches on
                // the primary language.
                if (language.equalsIgnoreCase(groups.a(i).a(0).language)) {
                    return groups.a(i);
                }
            }
        }
        for (int i = 0; i < groups.b; i++) {
            if ((groups.a(i).a(0).selectionFlags & 1) != 0) {
                return groups.a(i);
            }
        }
        return fallbackToFirst ? groups.a(0) : null;
    }

    private static SparseArray<Map<x, f>> copy(SparseArray<Map<x, f>> source) {
        SparseArray<Map<x, f>> copy = new SparseArray<>();
        for (int i = 0; i < source.size(); i++) {
            copy.put(source.keyAt(i), new HashMap<>(source.valueAt(i)));
        }
        return copy;
    }

    /** A fixed or adaptive selection of tracks of one group. */
    static final class Selection implements com.google.android.exoplayer2.trackselection.f {
        private final w group;
        private final int[] tracks;

        Selection(w group, int... tracks) {
            this.group = group;
            this.tracks = tracks;
        }

        @Override
        public w getTrackGroup() {
            return group;
        }

        @Override
        public int indexOf(int indexInTrackGroup) {
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i] == indexInTrackGroup) {
                    return i;
                }
            }
            return -1;
        }

        /** The format played: the highest bitrate among the selected tracks. */
        StreaksFormat playedFormat() {
            int best = tracks[0];
            for (int t : tracks) {
                if (group.a(t).bitrate > group.a(best).bitrate) {
                    best = t;
                }
            }
            return group.a(best);
        }
    }

    /** The format a selection plays, or null. */
    public static StreaksFormat playedFormat(com.google.android.exoplayer2.trackselection.f selection) {
        return selection instanceof Selection ? ((Selection) selection).playedFormat() : null;
    }
}
