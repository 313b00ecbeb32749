/*
 * Renders one settings page from the Bundle arguments written by Builder.build. onCreate reads
 * those arguments and seeds one track choice per renderer from each group's disable flag and
 * selection override. onCreateView builds the title, a list of rows for the page type and a submit
 * button; clicks on rows change selectIndex or trackChoices. getResult packs that state into a
 * Settings, building new track groups rather than changing the given ones. Menu rows and the
 * submit button look up the parent fragment's Callback at click time, and do nothing if the parent
 * does not implement it. Arguments must be set before onCreate, because requireArguments throws
 * without them.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRSelectionOverride;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroup;
import jp.melrovio.streaksplayer.trackselection.STRTrackSelectionView;

/**
 * One page of the settings screens. Types: 0 menu (tracks, speed, pitch), 1 track groups, 2 speed,
 * 3 pitch. The menu reports the chosen entry through {@link Callback#onFinishSelectMenu}; a detail
 * page reports its {@link Settings} through {@link Callback#onSubmitClicked} (its OK button, or
 * Close on the menu). On TV there is no button: the host reads {@link #getResult()} on back.
 * The Callback is the parent fragment.
 */
public class STRSamplePlayerSettingDetailFragment extends Fragment {

    /**
     * These keys are shared by Builder.build and onCreate.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_FOR_TV = "forTV";
    private static final String KEY_TRACK_GROUP = "trackGroup";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_SELECT_INDEX = "selectIndex";

    /** Track page choices per renderer: disabled, or auto (no override). */
    private static final int CHOICE_DISABLE = -2;
    /**
     * Both are negative, so they cannot clash with packed track choices, which are non-negative
     * for group indices below 32768.
     */
    private static final int CHOICE_AUTO = -1;

    /**
     * Defaults to 0 (the menu). In onCreateView, any type other than 0, 1 and 2 is shown as the
     * pitch page.
     */
    private int type;
    private boolean forTV;
    private STRSwitchableTrackGroup[] trackGroupArray;
    private String[] items;
    /** Speed and pitch pages: the chosen index. */
    private int selectIndex = -1;
    /**
     * Track page: per renderer, CHOICE_DISABLE, CHOICE_AUTO, or the chosen track as
     * groupIndex << 16 | trackIndex.
     */
    private int[] trackChoices;

    /**
     * What a page reports.
     */
    public static class Settings {
        /**
         * Only the field matching type is filled; the rest stay null or -1.
         */
        public int type;
        public STRSwitchableTrackGroup[] trackGroupArray;
        public int speedSelectIndex = -1;
        public int pitchSelectIndex = -1;
    }

    /**
     * Told by the pages; implemented by the host fragment.
     */
    public interface Callback {
        /**
         * Receives 1, 2 or 3, the type of the page the menu row stands for.
         */
        void onFinishSelectMenu(int type);

        void onSubmitClicked(Settings settings);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        type = args.getInt(KEY_TYPE);
        forTV = args.getBoolean(KEY_FOR_TV);
        Parcelable[] groups = args.getParcelableArray(KEY_TRACK_GROUP);
        if (groups != null) {
            // The copy yields a typed array whether the bundle returns a Parcelable[] or the
            // original array.
            trackGroupArray = Arrays.copyOf(groups, groups.length, STRSwitchableTrackGroup[].class);
        }
        items = args.getStringArray(KEY_ITEMS);
        // -1 when absent, so no row starts checked.
        selectIndex = args.getInt(KEY_SELECT_INDEX, -1);
        if (trackGroupArray != null) {
            trackChoices = new int[trackGroupArray.length];
            for (int i = 0; i < trackGroupArray.length; i++) {
                STRSwitchableTrackGroup group = trackGroupArray[i];
                STRSelectionOverride selection = group.selection;
                // Disable takes priority over an override, and only an override's first track is
                // kept; e.g. groupIndex 1 with tracks[0] 3 gives 65539.
                trackChoices[i] = group.disable ? CHOICE_DISABLE
                        : selection != null && selection.length > 0 ? choice(selection.groupIndex, selection.tracks[0])
                        : CHOICE_AUTO;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.str_sample_player_setting_detail, container, false);
        TextView title = view.findViewById(R.id.str_setting_title);
        LinearLayout list = view.findViewById(R.id.str_setting_list);
        Button submit = view.findViewById(R.id.str_setting_submit);
        switch (type) {
            case 0:
                title.setText(R.string.str_setting_menu);
                addMenuItem(inflater, list, R.string.str_setting_tracks, 1);
                addMenuItem(inflater, list, R.string.str_setting_speed, 2);
                addMenuItem(inflater, list, R.string.str_setting_pitch, 3);
                submit.setText(R.string.str_setting_close);
                break;
            case 1:
                title.setText(R.string.str_setting_tracks);
                addTrackItems(inflater, list);
                submit.setText(R.string.str_setting_submit);
                break;
            default:
                title.setText(type == 2 ? R.string.str_setting_speed : R.string.str_setting_pitch);
                addValueItems(inflater, list);
                submit.setText(R.string.str_setting_submit);
                break;
        }
        // On TV the button is hidden, and the host reads getResult itself.
        submit.setVisibility(forTV ? View.GONE : View.VISIBLE);
        submit.setOnClickListener(v -> {
            // Looked up at click time, so the page still works if it is attached to a different
            // parent.
            Callback callback = getCallback();
            if (callback != null) {
                callback.onSubmitClicked(getResult());
            }
        });
        return view;
    }

    /**
     * The page's current choice. The menu gives type 0.
     */
    public Settings getResult() {
        Settings settings = new Settings();
        settings.type = type;
        // Each group is rebuilt with the given renderer fields and current indices, then disable
        // and selection are set from the choice; e.g. 65539 decodes to group 1, track 3, while
        // CHOICE_AUTO gives selection null and disable false.
        if (type == 1 && trackGroupArray != null) {
            settings.trackGroupArray = new STRSwitchableTrackGroup[trackGroupArray.length];
            for (int i = 0; i < trackGroupArray.length; i++) {
                STRSwitchableTrackGroup given = trackGroupArray[i];
                STRSwitchableTrackGroup group = new STRSwitchableTrackGroup(given.rendererIndex, given.rendererType);
                group.trackGroupArray = given.trackGroupArray;
                group.currentSelectedGroupIndex = given.currentSelectedGroupIndex;
                group.currentSelectedTrackIndex = given.currentSelectedTrackIndex;
                group.disable = trackChoices[i] == CHOICE_DISABLE;
                group.selection = trackChoices[i] >= 0
                        ? new STRSelectionOverride(trackChoices[i] >> 16, trackChoices[i] & 0xFFFF) : null;
                settings.trackGroupArray[i] = group;
            }
        } else if (type == 2) {
            settings.speedSelectIndex = selectIndex;
        } else if (type == 3) {
            settings.pitchSelectIndex = selectIndex;
        }
        return settings;
    }

    @Nullable
    private Callback getCallback() {
        // Only the parent fragment is consulted, so a page added straight to an activity reports
        // nothing.
        Fragment parent = getParentFragment();
        return parent instanceof Callback ? (Callback) parent : null;
    }

    private void addMenuItem(LayoutInflater inflater, LinearLayout list, int textRes, int menuType) {
        TextView item = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, list, false);
        item.setText(textRes);
        item.setOnClickListener(v -> {
            Callback callback = getCallback();
            if (callback != null) {
                callback.onFinishSelectMenu(menuType);
            }
        });
        list.addView(item);
    }

    private void addValueItems(LayoutInflater inflater, LinearLayout list) {
        if (items == null) {
            return;
        }
        // Every listener captures the whole array, so a click can uncheck all the other rows,
        // giving single-choice behaviour.
        CheckedTextView[] views = new CheckedTextView[items.length];
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            // If selectIndex is -1 or out of range, no row is checked.
            views[i] = addChoice(inflater, list, items[i], index == selectIndex);
            views[i].setOnClickListener(v -> {
                selectIndex = index;
                for (int k = 0; k < views.length; k++) {
                    views[k].setChecked(k == index);
                }
            });
        }
    }

    private void addTrackItems(LayoutInflater inflater, LinearLayout list) {
        if (trackGroupArray == null) {
            return;
        }
        for (int i = 0; i < trackGroupArray.length; i++) {
            STRSwitchableTrackGroup group = trackGroupArray[i];
            TextView header = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, list, false);
            // Any renderer type other than video or audio gets the text heading.
            header.setText(group.rendererType == STRSwitchableTrackGroup.TRACK_TYPE_VIDEO ? R.string.str_track_selection_title_video
                    : group.rendererType == STRSwitchableTrackGroup.TRACK_TYPE_AUDIO ? R.string.str_track_selection_title_audio
                    : R.string.str_track_selection_title_text);
            list.addView(header);
            // One choice per renderer: none, auto, or one track.
            List<CheckedTextView> views = new ArrayList<>();
            List<Integer> values = new ArrayList<>();
            // "None" and "auto" come first; then there is one row per track, across all groups of
            // the renderer.
            views.add(addChoice(inflater, list, getString(R.string.str_track_selection_none), false));
            values.add(CHOICE_DISABLE);
            views.add(addChoice(inflater, list, getString(R.string.str_track_selection_auto), false));
            values.add(CHOICE_AUTO);
            // A renderer with null groups offers only none and auto.
            for (int g = 0; group.trackGroupArray != null && g < group.trackGroupArray.length; g++) {
                STRTrackGroup trackGroup = group.trackGroupArray.get(g);
                for (int t = 0; t < trackGroup.length; t++) {
                    views.add(addChoice(inflater, list, STRTrackSelectionView.getTrackName(getResources(), trackGroup.getFormat(t)), false));
                    values.add(choice(g, t));
                }
            }
            final int renderer = i;
            for (int k = 0; k < views.size(); k++) {
                final int value = values.get(k);
                // If the seeded choice matches no row, no row starts checked.
                views.get(k).setChecked(value == trackChoices[renderer]);
                views.get(k).setOnClickListener(v -> {
                    // Stored per renderer, where getResult reads it.
                    trackChoices[renderer] = value;
                    for (int m = 0; m < views.size(); m++) {
                        // Here value is an int, so each Integer is unboxed and compared by value,
                        // not by reference.
                        views.get(m).setChecked(values.get(m) == value);
                    }
                });
            }
        }
    }

    private static CheckedTextView addChoice(LayoutInflater inflater, LinearLayout list, String text, boolean checked) {
        CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, list, false);
        view.setText(text);
        view.setChecked(checked);
        list.addView(view);
        return view;
    }

    private static int choice(int groupIndex, int trackIndex) {
        // Packs the group into the high 16 bits and the track into the low 16, e.g. choice(1, 3) =
        // 65536 + 3 = 65539; getResult decodes it with >> 16 and & 0xFFFF.
        return groupIndex << 16 | trackIndex;
    }

    /**
     * Builds a page. trackGroups, speed and pitch set the type too; their arrays may be null.
     */
    public static class Builder {
        private int type;
        private boolean forTV;
        private STRSwitchableTrackGroup[] trackGroupArray;
        private String[] items;
        private int selectIndex = -1;

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder forTV(boolean forTV) {
            this.forTV = forTV;
            return this;
        }

        public Builder trackGroups(@Nullable STRSwitchableTrackGroup[] trackGroupArray) {
            // trackGroups, speed and pitch each set type, so the last of them (or type) called
            // decides the page.
            this.type = 1;
            this.trackGroupArray = trackGroupArray;
            return this;
        }

        public Builder speed(@Nullable String[] speedArray, int selectIndex) {
            this.type = 2;
            // Speed and pitch share items and selectIndex, so calling both keeps only the later
            // call's values.
            this.items = speedArray;
            this.selectIndex = selectIndex;
            return this;
        }

        public Builder pitch(@Nullable String[] pitchArray, int selectIndex) {
            this.type = 3;
            this.items = pitchArray;
            this.selectIndex = selectIndex;
            return this;
        }

        public STRSamplePlayerSettingDetailFragment build() {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_TYPE, type);
            bundle.putBoolean(KEY_FOR_TV, forTV);
            // Null arrays are stored as null and read back as null by onCreate, which then skips
            // the track and value rows.
            bundle.putParcelableArray(KEY_TRACK_GROUP, trackGroupArray);
            bundle.putStringArray(KEY_ITEMS, items);
            bundle.putInt(KEY_SELECT_INDEX, selectIndex);
            STRSamplePlayerSettingDetailFragment fragment = new STRSamplePlayerSettingDetailFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
