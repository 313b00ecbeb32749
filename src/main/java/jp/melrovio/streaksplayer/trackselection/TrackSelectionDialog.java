/*
 * Dialog fragment that shows one tab per renderer that has track groups and a type of 1, 2 or 3,
 * titled with the audio, video or text string. newInstance builds a TrackSelectionFragment for
 * each such renderer and seeds it from the current parameters. Each fragment holds its renderer's
 * disabled flag and override list, and the STRTrackSelectionView in its page updates them through
 * onTrackSelectionChanged. Callers read the results with isDisabled and getOverrides, typically
 * inside the OK click listener. Both listeners are called without null checks, so newInstance
 * needs non-null ones.
 */
package jp.melrovio.streaksplayer.trackselection;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.trackselection.e;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.R;

public final class TrackSelectionDialog extends DialogFragment {
    public static final String TAG = TrackSelectionDialog.class.getSimpleName();
    private int titleRes;
    private DialogInterface.OnClickListener onClickListener;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Keyed by renderer index, not tab position. SparseArray keeps its keys sorted and
     * initializeTabs fills both collections in ascending renderer order, so valueAt(position) and
     * rendererTypes.get(position) line up. Example: renderer 0 has type 2, renderer 1 has no
     * groups and renderer 2 has type 3; the keys are {0,2} and rendererTypes is [2,3], so tab 1
     * shows renderer 2 under the text title.
     */
    private final SparseArray<TrackSelectionFragment> tabFragments;
    private final ArrayList<Integer> rendererTypes;

    public TrackSelectionDialog() {
        this.tabFragments = new SparseArray<>();
        this.rendererTypes = new ArrayList<>();
        // The tabs and listeners are held only in fields, not in a Bundle, so retaining the
        // instance is what keeps them across configuration changes.
        setRetainInstance(true);
    }

    public static TrackSelectionDialog newInstance(int titleRes, e.a mappedTrackInfo, c.d parameters, boolean allowAdaptiveSelections, boolean allowMultipleOverrides, DialogInterface.OnClickListener onClickListener, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
        trackSelectionDialog.initializeTabs(titleRes, mappedTrackInfo, parameters, allowAdaptiveSelections, allowMultipleOverrides, onClickListener, onDismissListener);
        return trackSelectionDialog;
    }

    /**
     * True when at least one renderer would get a tab; callers can check this before showing the
     * dialog, which would otherwise have no pages.
     */
    public static boolean hasSupportedTracks(e.a mappedTrackInfo) {
        for (int i = 0; i < mappedTrackInfo.a(); i++) {
            if (isRendererSupported(mappedTrackInfo, i)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRendererSupported(e.a mappedTrackInfo, int rendererIndex) {
        // A renderer whose b(rendererIndex).b is zero gets no tab, whatever its type.
        if (mappedTrackInfo.b(rendererIndex).b == 0) {
            return false;
        }
        return isSupportedType(mappedTrackInfo.a(rendererIndex));
    }

    private static String getTrackTypeString(Resources resources, int trackType) {
        int titleResId;
        if (trackType != 1) {
            if (trackType != 2) {
                if (trackType == 3) {
                    titleResId = R.string.str_track_selection_title_text;
                } else {
                    // Not reached from getPageTitle, because rendererTypes only holds types that
                    // passed isSupportedType.
                    throw new IllegalArgumentException();
                }
            } else {
                titleResId = R.string.str_track_selection_title_video;
            }
        } else {
            titleResId = R.string.str_track_selection_title_audio;
        }
        return resources.getString(titleResId);
    }

    private void initializeTabs(int titleRes, e.a mappedTrackInfo, c.d parameters, boolean allowAdaptiveSelections, boolean allowMultipleOverrides, DialogInterface.OnClickListener onClickListener, DialogInterface.OnDismissListener onDismissListener) {
        this.titleRes = titleRes;
        this.onClickListener = onClickListener;
        this.onDismissListener = onDismissListener;
        for (int i = 0; i < mappedTrackInfo.a(); i++) {
            if (isRendererSupported(mappedTrackInfo, i)) {
                int rendererType = mappedTrackInfo.a(i);
                x trackGroups = mappedTrackInfo.b(i);
                TrackSelectionFragment trackSelectionFragment = new TrackSelectionFragment();
                // The fragment is seeded from parameters: a(i) becomes its initial isDisabled
                // flag, and a(i, trackGroups), which may be null, becomes its single override.
                trackSelectionFragment.configure(mappedTrackInfo, i, parameters.a(i), parameters.a(i, trackGroups), allowAdaptiveSelections, allowMultipleOverrides);
                this.tabFragments.put(i, trackSelectionFragment);
                this.rendererTypes.add(Integer.valueOf(rendererType));
            }
        }
    }

    private static boolean isSupportedType(int trackType) {
        return trackType == 1 || trackType == 2 || trackType == 3;
    }

    public boolean isDisabled(int rendererIndex) {
        TrackSelectionFragment trackSelectionFragment = this.tabFragments.get(rendererIndex);
        // A renderer without a tab reports false.
        return trackSelectionFragment != null && trackSelectionFragment.isDisabled;
    }

    public List<c.f> getOverrides(int rendererIndex) {
        TrackSelectionFragment trackSelectionFragment = this.tabFragments.get(rendererIndex);
        // Returns the fragment's own field, so it reflects the latest onTrackSelectionChanged; a
        // renderer without a tab gets an empty list.
        return trackSelectionFragment == null ? Collections.emptyList() : trackSelectionFragment.overrides;
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        AppCompatDialog appCompatDialog = new AppCompatDialog(getActivity(), R.style.STRTrackSelectionDialogThemeOverlay);
        appCompatDialog.setTitle(this.titleRes);
        return appCompatDialog;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.str_track_selection_dialog, viewGroup, false);
        TabLayout tabLayout = view.findViewById(R.id.track_selection_dialog_tab_layout);
        ViewPager viewPager = view.findViewById(R.id.track_selection_dialog_view_pager);
        Button cancelButton = view.findViewById(R.id.track_selection_dialog_cancel_button);
        Button okButton = view.findViewById(R.id.track_selection_dialog_ok_button);
        viewPager.setAdapter(new TrackPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // With a single tab the strip is hidden and only the page shows.
        tabLayout.setVisibility(this.tabFragments.size() <= 1 ? View.GONE : View.VISIBLE);
        // Cancel dismisses without calling onClickListener, so no selection is reported, but
        // onDismiss still runs.
        cancelButton.setOnClickListener(v -> dismiss());
        okButton.setOnClickListener(v -> {
            // The listener runs before dismiss, so it can still read the tab selections.
            this.onClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
        return view;
    }

    @Override // androidx.fragment.app.DialogFragment, android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs on both OK and Cancel; on OK it comes after the click listener.
        this.onDismissListener.onDismiss(dialogInterface);
    }

    private final class TrackPagerAdapter extends FragmentPagerAdapter {
        public TrackPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public int getCount() {
            return TrackSelectionDialog.this.tabFragments.size();
        }

        @Override // androidx.fragment.app.FragmentPagerAdapter
        public Fragment getItem(int position) {
            return TrackSelectionDialog.this.tabFragments.valueAt(position);
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public CharSequence getPageTitle(int position) {
            return TrackSelectionDialog.getTrackTypeString(TrackSelectionDialog.this.getResources(), TrackSelectionDialog.this.rendererTypes.get(position).intValue());
        }
    }

    /**
     * Holds the selection state of one renderer. isDisabled and overrides are package-private so
     * the dialog can read them directly, and retaining the fragment keeps them across recreation.
     */
    public static final class TrackSelectionFragment extends Fragment implements STRTrackSelectionView.TrackSelectionListener {
        private e.a mappedTrackInfo;
        private int rendererIndex;
        private boolean allowAdaptiveSelections;
        private boolean allowMultipleOverrides;
        boolean isDisabled;
        List<c.f> overrides;

        public TrackSelectionFragment() {
            setRetainInstance(true);
        }

        public void configure(e.a mappedTrackInfo, int rendererIndex, boolean isDisabled, c.f override, boolean allowAdaptiveSelections, boolean allowMultipleOverrides) {
            this.mappedTrackInfo = mappedTrackInfo;
            this.rendererIndex = rendererIndex;
            this.isDisabled = isDisabled;
            // At most one override is known when the fragment is configured; the view may later
            // report several if multiple overrides are allowed.
            this.overrides = override == null ? Collections.emptyList() : Collections.singletonList(override);
            this.allowAdaptiveSelections = allowAdaptiveSelections;
            this.allowMultipleOverrides = allowMultipleOverrides;
        }

        @Override // jp.melrovio.streaksplayer.trackselection.STRTrackSelectionView.TrackSelectionListener
        public void onTrackSelectionChanged(boolean isDisabled, List<c.f> overrides) {
            this.isDisabled = isDisabled;
            this.overrides = overrides;
        }

        @Override // androidx.fragment.app.Fragment
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            View view = layoutInflater.inflate(R.layout.str_track_selection_dialog_view, viewGroup, false);
            STRTrackSelectionView trackSelectionView = view.findViewById(R.id.exo_track_selection_view);
            // The disable option is always offered; turning it on comes back as isDisabled through
            // the callback.
            trackSelectionView.setShowDisableOption(true);
            trackSelectionView.setAllowMultipleOverrides(this.allowMultipleOverrides);
            trackSelectionView.setAllowAdaptiveSelections(this.allowAdaptiveSelections);
            // The view starts from the fragment's current state and reports back to this fragment,
            // so a recreated page shows the user's last choice.
            trackSelectionView.init(this.mappedTrackInfo, this.rendererIndex, this.isDisabled, this.overrides, this);
            return view;
        }
    }
}
