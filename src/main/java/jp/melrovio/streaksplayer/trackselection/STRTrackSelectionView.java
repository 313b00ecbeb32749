/*
 * Shows one renderer's track choices as a vertical list of CheckedTextViews, kept in step with a
 * disabled flag and a sparse map of overrides. init stores the track info, reads the renderer's
 * groups and seeds the map; updateViews then rebuilds every row from scratch. Each setter rebuilds
 * as well, so setters and init may be called in either order. Clicks on the None, Auto or track
 * rows edit the flag and the map, then changed redraws the checks and hands the listener a fresh
 * list of the overrides in key order.
 */
package jp.melrovio.streaksplayer.trackselection;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.trackselection.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRFormat;

/**
 * The tracks of one renderer as a checkable list: "None" (renderer disabled, if shown), "Auto" (no
 * override) and every track of every group. Tapping a track makes it the group's override; with
 * adaptive selections a group may hold several tracks, with multiple overrides several groups may
 * hold one.
 */
public class STRTrackSelectionView extends LinearLayout {

    /**
     * Told of every change.
     */
    public interface TrackSelectionListener {
        void onTrackSelectionChanged(boolean isDisabled, List<c.f> overrides);
    }

    /**
     * Display options; each setter rebuilds the rows, but nothing is drawn until init has supplied
     * track info.
     */
    private boolean showDisableOption;
    private boolean allowMultipleOverrides;
    private boolean allowAdaptiveSelections;

    private e.a mappedTrackInfo;
    private int rendererIndex;
    private x trackGroups;
    private boolean isDisabled;
    /** Override by group index. */
    private final SparseArray<c.f> overrides = new SparseArray<>();
    private TrackSelectionListener listener;

    private CheckedTextView disableView;
    private CheckedTextView defaultView;
    /**
     * Rows indexed first by group and then by track, the same indices that onTrackClicked
     * receives.
     */
    private CheckedTextView[][] trackViews = new CheckedTextView[0][];

    public STRTrackSelectionView(Context context) {
        this(context, null);
    }

    public STRTrackSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setShowDisableOption(boolean showDisableOption) {
        this.showDisableOption = showDisableOption;
        updateViews();
    }

    public void setAllowMultipleOverrides(boolean allowMultipleOverrides) {
        this.allowMultipleOverrides = allowMultipleOverrides;
        if (!allowMultipleOverrides && overrides.size() > 1) {
            // Keeps the first override only.
            c.f first = overrides.valueAt(0);
            overrides.clear();
            // valueAt(0) is the value with the smallest key, because a SparseArray keeps its keys
            // sorted. It is stored again under its own a field, the same key init uses.
            overrides.put(first.a, first);
        }
        updateViews();
    }

    public void setAllowAdaptiveSelections(boolean allowAdaptiveSelections) {
        this.allowAdaptiveSelections = allowAdaptiveSelections;
        updateViews();
    }

    /**
     * @param mappedTrackInfo the track selector's mapped track info
     * @param rendererIndex   the renderer whose tracks are listed
     * @param isDisabled      whether the renderer starts disabled
     * @param overrides       the starting overrides
     * @param listener        told of each change, may be null
     */
    public void init(e.a mappedTrackInfo, int rendererIndex, boolean isDisabled, List<c.f> overrides, TrackSelectionListener listener) {
        this.mappedTrackInfo = mappedTrackInfo;
        this.rendererIndex = rendererIndex;
        this.trackGroups = mappedTrackInfo.b(rendererIndex);
        this.isDisabled = isDisabled;
        this.listener = listener;
        this.overrides.clear();
        // Without multiple overrides only the first list entry is kept. An empty list gives count
        // 0 and an empty map, which checks the Auto row. Entries with the same a value overwrite
        // each other, so the later one wins.
        int count = allowMultipleOverrides ? overrides.size() : Math.min(overrides.size(), 1);
        for (int i = 0; i < count; i++) {
            c.f override = overrides.get(i);
            this.overrides.put(override.a, override);
        }
        updateViews();
    }

    /**
     * A readable name of a track: its label, or its size, channels, language and bitrate.
     */
    public static String getTrackName(Resources resources, STRFormat format) {
        // A non-empty label wins outright. Otherwise the parts are joined with commas: a 1280x720
        // track at 2500000 bps gives "1280x720, 2.50 Mbps".
        if (!TextUtils.isEmpty(format.label)) {
            return format.label;
        }
        List<String> parts = new ArrayList<>();
        if (format.width > 0 && format.height > 0) {
            parts.add(format.width + "x" + format.height);
        }
        if (format.channelCount > 0) {
            parts.add(format.channelCount + "ch");
        }
        // The und language code is left out, like an empty one.
        if (!TextUtils.isEmpty(format.language) && !"und".equals(format.language)) {
            parts.add(format.language);
        }
        if (format.bitrate > 0) {
            // Locale.US keeps the decimal point a dot whatever the device locale.
            parts.add(String.format(Locale.US, "%.2f Mbps", format.bitrate / 1000000f));
        }
        return parts.isEmpty() ? resources.getString(R.string.str_track_unknown) : TextUtils.join(", ", parts);
    }

    private void updateViews() {
        // Every call drops the old rows and their click listeners. Before init there is no track
        // info, so the list stays empty.
        removeAllViews();
        if (mappedTrackInfo == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        disableView = addItem(inflater, android.R.layout.simple_list_item_single_choice,
                getResources().getString(R.string.str_track_selection_none));
        // The None row is always created and only hidden, so disableView is never null when
        // updateChecks runs.
        disableView.setVisibility(showDisableOption ? VISIBLE : GONE);
        disableView.setOnClickListener(v -> onDisableClicked());
        defaultView = addItem(inflater, android.R.layout.simple_list_item_single_choice,
                getResources().getString(R.string.str_track_selection_auto));
        defaultView.setOnClickListener(v -> onDefaultClicked());
        trackViews = new CheckedTextView[trackGroups.b][];
        for (int g = 0; g < trackGroups.b; g++) {
            int length = trackGroups.a(g).a;
            trackViews[g] = new CheckedTextView[length];
            // Groups that can hold several checked tracks (adaptive, or multiple overrides
            // allowed) get multiple-choice rows; the rest get single-choice rows.
            int layout = isAdaptive(g) || allowMultipleOverrides
                    ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_single_choice;
            for (int t = 0; t < length; t++) {
                String name = getTrackName(getResources(), new STRFormat(trackGroups.a(g).a(t)));
                CheckedTextView view = addItem(inflater, layout, name);
                // Copies of the loop counters, so each lambda keeps its own indices.
                final int groupIndex = g;
                final int trackIndex = t;
                view.setOnClickListener(v -> onTrackClicked(groupIndex, trackIndex));
                trackViews[g][t] = view;
            }
        }
        updateChecks();
    }

    private CheckedTextView addItem(LayoutInflater inflater, int layout, String text) {
        // Inflated with this as parent for its layout params but attached by addView, so rows
        // appear in the order they are added.
        CheckedTextView view = (CheckedTextView) inflater.inflate(layout, this, false);
        view.setText(text);
        addView(view);
        return view;
    }

    private void updateChecks() {
        disableView.setChecked(isDisabled);
        // Auto is checked only when the renderer is enabled and the map is empty. A disabled
        // renderer unchecks every track row even if init left overrides in the map.
        defaultView.setChecked(!isDisabled && overrides.size() == 0);
        for (int g = 0; g < trackViews.length; g++) {
            // get looks up by key, so a group shows checks only when an override is stored under
            // its index.
            c.f override = overrides.get(g);
            for (int t = 0; t < trackViews[g].length; t++) {
                // A track row is checked when its index appears in the override's b array.
                trackViews[g][t].setChecked(!isDisabled && override != null && contains(override.b, t));
            }
        }
    }

    private void onDisableClicked() {
        isDisabled = true;
        overrides.clear();
        changed();
    }

    private void onDefaultClicked() {
        isDisabled = false;
        overrides.clear();
        changed();
    }

    private void onTrackClicked(int groupIndex, int trackIndex) {
        isDisabled = false;
        c.f override = overrides.get(groupIndex);
        // Unless multiple overrides are allowed, the first tap on a group drops the overrides of
        // all other groups.
        if (override == null) {
            if (!allowMultipleOverrides) {
                overrides.clear();
            }
            overrides.put(groupIndex, new c.f(groupIndex, trackIndex));
        } else if (contains(override.b, trackIndex)) {
            // Unchecks the track; a group left with no track loses its override.
            int[] tracks = new int[override.b.length - 1];
            int i = 0;
            for (int track : override.b) {
                if (track != trackIndex) {
                    tracks[i++] = track;
                }
            }
            // With tracks {2}, tapping 2 leaves an empty array and the group's entry is removed.
            // With {1,2}, tapping 2 leaves {1}.
            if (tracks.length == 0) {
                overrides.remove(groupIndex);
            } else {
                overrides.put(groupIndex, new c.f(groupIndex, tracks));
            }
        } else if (isAdaptive(groupIndex)) {
            // In an adaptive group a tapped track that is not yet in the override is appended, so
            // {1} plus a tap on 3 gives {1,3}.
            int[] tracks = Arrays.copyOf(override.b, override.b.length + 1);
            tracks[tracks.length - 1] = trackIndex;
            overrides.put(groupIndex, new c.f(groupIndex, tracks));
        } else {
            // In a non-adaptive group the tap replaces the whole array with the one track, so {1}
            // and a tap on 3 gives {3}.
            overrides.put(groupIndex, new c.f(groupIndex, trackIndex));
        }
        changed();
    }

    private void changed() {
        updateChecks();
        if (listener != null) {
            // A new list is built on each change, with values in ascending key order.
            List<c.f> list = new ArrayList<>();
            for (int i = 0; i < overrides.size(); i++) {
                list.add(overrides.valueAt(i));
            }
            listener.onTrackSelectionChanged(isDisabled, list);
        }
    }

    private boolean isAdaptive(int groupIndex) {
        // A group counts as adaptive only when adaptive selections are on, its track count (the
        // same value updateViews loops over) is above one, and the track info's a call for this
        // renderer and group returns non-zero.
        return allowAdaptiveSelections && trackGroups.a(groupIndex).a > 1
                && mappedTrackInfo.a(rendererIndex, groupIndex, false) != 0;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
