// Stand-in for the ExoPlayer fork's MappingTrackSelector, with MappedTrackInfo (`e.a`): maps the
// source's track groups to the player's renderers by track type, then lets the subclass select.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;

import java.util.ArrayList;
import java.util.List;

public abstract class e {

    /** MappedTrackInfo. */
    public static final class a {
        /** Renderer count. */
        public final int a;
        private final int[] rendererTypes;
        private final x[] rendererTrackGroups;

        a(int[] rendererTypes, x[] rendererTrackGroups) {
            this.a = rendererTypes.length;
            this.rendererTypes = rendererTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        /** Renderer count. */
        public int a() {
            return a;
        }

        /** Renderer type (1 audio, 2 video, 3 text). */
        public int a(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        /** Track groups mapped to the renderer. */
        public x b(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** Adaptive support of a group: 16 (seamless) for audio and video groups of one MIME type, else 0. */
        public int a(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            w group = rendererTrackGroups[rendererIndex].a(groupIndex);
            if (rendererTypes[rendererIndex] == 3 || group.a < 2) {
                return 0;
            }
            String mime = group.a(0).sampleMimeType;
            for (int i = 1; i < group.a; i++) {
                String other = group.a(i).sampleMimeType;
                if (mime == null ? other != null : !mime.equals(other)) {
                    return 0;
                }
            }
            return 16;
        }
    }

    private a currentMappedTrackInfo;
    private Runnable invalidationListener;

    /** The player registers itself to re-select when the parameters change. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Current mapped track info, or null before the first selection. */
    public final a c() {
        return currentMappedTrackInfo;
    }

    protected final void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    /** Maps the groups to the renderers (by track type) and selects tracks for each renderer. */
    public final g selectTracks(int[] rendererTypes, x trackGroups) {
        x[] mapped = new x[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            List<w> groups = new ArrayList<>();
            for (int i = 0; i < trackGroups.b; i++) {
                if (trackGroups.a(i).trackType == rendererTypes[r]) {
                    groups.add(trackGroups.a(i));
                }
            }
            mapped[r] = groups.isEmpty() ? x.EMPTY : new x(groups.toArray(new w[0]));
        }
        currentMappedTrackInfo = new a(rendererTypes, mapped);
        f[] selections = new f[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            selections[r] = selectTracks(currentMappedTrackInfo, r);
        }
        return new g(selections);
    }

    /** Selection for one renderer, or null. */
    protected abstract f selectTracks(a mappedTrackInfo, int rendererIndex);
}
