/*
 * Builds one media source from the chosen factory (none for progressive) and prepares it. From the
 * source's first refreshed timeline it fills per-period mappings and a default selection for each
 * renderer. Calls run in this order: factory, prepare, wait for onPrepared, optionally
 * clearTrackSelections and addTrackSelectionForSingleRenderer, then getSelectedTrackKeys, then
 * release. One shared track selector serves every selection, so each run sets its parameters just
 * before selecting.
 */
package jp.melrovio.streaksplayer.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.dash.c;
import com.google.android.exoplayer2.source.hls.j;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.n;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.a;
import com.google.android.exoplayer2.trackselection.e;
import com.google.android.exoplayer2.trackselection.f;
import com.google.android.exoplayer2.trackselection.g;
import com.google.android.exoplayer2.util.c0;
import com.google.android.exoplayer2.y;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prepares a manifest for download: loads it, maps its track groups to the video, audio and text
 * renderers and keeps the tracks selected per period and renderer.
 */
public final class STRDownloadHelper {

    /** Told on the looper prepare was called on. */
    public interface Callback {
        void onPrepared(STRDownloadHelper helper);

        void onPrepareError(STRDownloadHelper helper, IOException e);
    }

    /** The renderer types of the player: video, audio, text. */
    private static final int[] RENDERER_TYPES = {2, 1, 3};

    /** The default parameters: the highest bitrate of each video group. */
    public static com.google.android.exoplayer2.trackselection.c.d getDefaultTrackSelectorParameters(Context context) {
        // A separate selector is built just to read its parameters; it is not the one the helper
        // selects with.
        return newTrackSelector(context).d().c(true).a();
    }

    public static STRDownloadHelper forDash(Context context, Uri uri, com.google.android.exoplayer2.upstream.f.a dataSourceFactory, y renderersFactory) {
        return new STRDownloadHelper(context, new c.d(dataSourceFactory).createMediaSource(uri));
    }

    public static STRDownloadHelper forSmoothStreaming(Context context, Uri uri, com.google.android.exoplayer2.upstream.f.a dataSourceFactory, y renderersFactory) {
        return new STRDownloadHelper(context,
                new com.google.android.exoplayer2.source.smoothstreaming.d.b(dataSourceFactory).createMediaSource(uri));
    }

    public static STRDownloadHelper forHls(Context context, Uri uri, com.google.android.exoplayer2.upstream.f.a dataSourceFactory, y renderersFactory) {
        return new STRDownloadHelper(context, new j.b(dataSourceFactory).createMediaSource(uri));
    }

    /** A progressive file has no tracks to choose: it prepares with no periods. */
    public static STRDownloadHelper forProgressive(Context context, Uri uri) {
        // With a null source, prepare only posts onPrepared; trackSelections stays null, and
        // getPeriodCount's 0 keeps getSelectedTrackKeys from touching it.
        return new STRDownloadHelper(context, null);
    }

    private static com.google.android.exoplayer2.trackselection.c newTrackSelector(Context context) {
        return new com.google.android.exoplayer2.trackselection.c(context, new a.d());
    }

    private final m mediaSource;
    private final com.google.android.exoplayer2.trackselection.c trackSelector;
    private final com.google.android.exoplayer2.trackselection.c.d defaultParameters;
    private Handler handler;
    /**
     * Null until the first timeline arrives; once set, it makes later refreshes return early.
     */
    private x trackGroups;
    private int periodCount;
    private e.a[] mappedTrackInfos;
    /** [period][renderer]: the selections added for it. */
    private List<f>[][] trackSelections;

    private STRDownloadHelper(Context context, m mediaSource) {
        this.mediaSource = mediaSource;
        this.trackSelector = newTrackSelector(context);
        this.defaultParameters = getDefaultTrackSelectorParameters(context);
    }

    public void prepare(Callback callback) {
        // Created before either branch, so the null-source post and prepareSource both get this
        // same handler.
        handler = new Handler(c0.b());
        if (mediaSource == null) {
            // Posted rather than called, so onPrepared does not run before prepare returns.
            handler.post(() -> callback.onPrepared(this));
            return;
        }
        mediaSource.prepareSource(handler, new n() {
            @Override
            public void onSourceInfoRefreshed(b0 timeline, x groups) {
                // A live source refreshes; only its first timeline is used.
                if (trackGroups != null) {
                    return;
                }
                // onTimeline must finish before onPrepared, because the callback reads the state
                // it fills.
                onTimeline(timeline, groups);
                callback.onPrepared(STRDownloadHelper.this);
            }

            @Override
            public void onSourceError(IOException error) {
                callback.onPrepareError(STRDownloadHelper.this, error);
            }

            @Override
            public void onLoadCompleted(n.b loadEventInfo, n.c mediaLoadData) {
            }

            @Override
            public void onLoadError(n.b loadEventInfo, n.c mediaLoadData, IOException error, boolean wasCanceled) {
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void onTimeline(b0 timeline, x groups) {
        // The one set of track groups is used for every period.
        trackGroups = groups;
        // periodCount comes from timeline.a(); with 2 periods, the loops below fill 2 rows of 3
        // empty lists, and each row gets one default selection.
        periodCount = timeline.a();
        mappedTrackInfos = new e.a[periodCount];
        trackSelections = new List[periodCount][RENDERER_TYPES.length];
        for (int i = 0; i < periodCount; i++) {
            for (int r = 0; r < RENDERER_TYPES.length; r++) {
                trackSelections[i][r] = new ArrayList<>();
            }
            addTrackSelection(i, defaultParameters);
            // Read after the period's default selection, so it reflects the selector once that
            // selection has run.
            mappedTrackInfos[i] = trackSelector.c();
        }
    }

    public int getPeriodCount() {
        return mediaSource == null ? 0 : periodCount;
    }

    /**
     * Valid only after onPrepared and with periodIndex below getPeriodCount(); before that the
     * array is null.
     */
    public e.a getMappedTrackInfo(int periodIndex) {
        return mappedTrackInfos[periodIndex];
    }

    public void clearTrackSelections(int periodIndex) {
        for (List<f> selections : trackSelections[periodIndex]) {
            selections.clear();
        }
    }

    /** Selects with the parameters for the one renderer, once per override (or once with none). */
    public void addTrackSelectionForSingleRenderer(int periodIndex, int rendererIndex,
            com.google.android.exoplayer2.trackselection.c.d parameters,
            List<com.google.android.exoplayer2.trackselection.c.f> overrides) {
        com.google.android.exoplayer2.trackselection.c.e builder = parameters.c();
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            // Every index except rendererIndex gets true: with rendererIndex 1, indexes 0 and 2
            // get true and 1 gets false.
            builder.a(r, r != rendererIndex);
        }
        // An empty override list gives exactly one selection; a null list fails here.
        if (overrides.isEmpty()) {
            addTrackSelection(periodIndex, builder.a());
            return;
        }
        x rendererGroups = mappedTrackInfos[periodIndex].b(rendererIndex);
        // The same builder is reused: each override is applied to it for rendererIndex and then
        // built, so two overrides add two selections to the period.
        for (com.google.android.exoplayer2.trackselection.c.f override : overrides) {
            builder.a(rendererIndex, rendererGroups, override);
            addTrackSelection(periodIndex, builder.a());
        }
    }

    private void addTrackSelection(int periodIndex, com.google.android.exoplayer2.trackselection.c.d parameters) {
        // The shared selector takes these parameters first, so the selectTracks below runs with
        // them.
        trackSelector.a(parameters.c());
        g result = trackSelector.selectTracks(RENDERER_TYPES, trackGroups);
        // Non-null results are appended and never replace earlier ones; only clearTrackSelections
        // drops them.
        for (int r = 0; r < result.a; r++) {
            if (result.a(r) != null) {
                trackSelections[periodIndex][r].add(result.a(r));
            }
        }
    }

    /** One key per selected track: period, index of its group in the period, index in the group. */
    public List<com.google.android.exoplayer2.offline.f> getSelectedTrackKeys() {
        // Walks period, renderer list, selection and track in that order, and a track picked by
        // several selections yields one key. Example: two selections in period 0 that both hold
        // track 0 of group 1 give the single key (0, 1, 0).
        List<com.google.android.exoplayer2.offline.f> keys = new ArrayList<>();
        for (int i = 0; i < getPeriodCount(); i++) {
            for (List<f> selections : trackSelections[i]) {
                for (f selection : selections) {
                    w group = selection.getTrackGroup();
                    // groupIndex is -1 when the group is not found among trackGroups by reference.
                    int groupIndex = indexOf(group);
                    for (int t = 0; t < group.a; t++) {
                        if (selection.indexOf(t) >= 0 && !contains(keys, i, groupIndex, t)) {
                            keys.add(new com.google.android.exoplayer2.offline.f(i, groupIndex, t));
                        }
                    }
                }
            }
        }
        return keys;
    }

    private int indexOf(w group) {
        // Matches by reference (==), not by equality, against trackGroups.a(i) for i below
        // trackGroups.b.
        for (int i = 0; i < trackGroups.b; i++) {
            if (trackGroups.a(i) == group) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A linear scan over the keys built so far, comparing their fields a, b and c with period,
     * group and track.
     */
    private static boolean contains(List<com.google.android.exoplayer2.offline.f> keys, int period, int group, int track) {
        for (com.google.android.exoplayer2.offline.f k : keys) {
            if (k.a == period && k.b == group && k.c == track) {
                return true;
            }
        }
        return false;
    }

    public void release() {
        if (mediaSource != null) {
            mediaSource.releaseSource();
        }
    }
}
