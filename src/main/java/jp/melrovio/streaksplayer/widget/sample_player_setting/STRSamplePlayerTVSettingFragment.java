/*
 * Shows the same settings pages for TV as a full fragment: a menu page, then a track, speed or
 * pitch page, in a child container with slide animations. The Builder packs the choices into
 * arguments, onCreate unpacks them into fields, and onFinishSelectMenu opens a page built from
 * those fields with forTV(true). Results are not taken on submit. When the host routes a back
 * press to handleBackPressed, the page on screen is asked for its result, postCallback forwards it
 * to the host's setting callback, and the page is popped back to the menu.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Arrays;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;

/**
 * TV 設定画面用のフラグメント.
 */
public class STRSamplePlayerTVSettingFragment extends Fragment
        implements STRHandleBackPressedDispatcher, STRSamplePlayerSettingDetailFragment.Callback {

    /**
     * このフラグメントを表すタグ文字列.
     */
    public static final String TAG = STRSamplePlayerTVSettingFragment.class.getSimpleName();

    /**
     * トラックグループのキー.
     */
    private static final String KEY_TRACK_GROUP = "trackGroup";

    /**
     * スピード配列のキー.
     */
    private static final String KEY_SPEED_ARRAY = "speedArray";

    /**
     * スピード選択インデックスのキー.
     */
    private static final String KEY_SPEED_SELECT_INDEX = "speedSelectIndex";

    /**
     * ピッチ配列のキー.
     */
    private static final String KEY_PITCH_ARRAY = "pitchArray";

    /**
     * ピッチ選択インデックスのキー.
     */
    private static final String KEY_PITCH_SELECT_INDEX = "pitchSelectIndex";

    /**
     * トラックグループの参照.
     */
    private STRSwitchableTrackGroup[] trackGroupArray = null;

    /**
     * スピード配列の参照.
     */
    private String[] speedArray;

    /**
     * ピッチ配列の参照
     */
    private String[] pitchArray;

    /**
     * コールバックリスナー.
     */
    private STRSamplePlayerSettingCallback callback;

    /**
     * スピード選択インデックス.
     */
    private int speedSelectIndex = -1;

    /**
     * ピッチ選択インデックス.
     */
    private int pitchSelectIndex = -1;

    /**
     * 詳細フラグメントを表示.
     *
     * @param fragment 表示するフラグメント
     */
    private void moveToDetail(STRSamplePlayerSettingDetailFragment fragment) {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        // The four animations are enter, exit, pop enter and pop exit: opening a page slides it in
        // from the right while the old one leaves to the left, and popping runs the reverse.
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
        // The menu is added without a back-stack entry, so it stays as the base page that popping
        // returns to.
        if (!fragmentManager.getFragments().isEmpty()) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.replace(R.id.next_page_area, fragment).commit();
    }

    /**
     * コールバック用.
     *
     * @param settings 値
     */
    private void postCallback(STRSamplePlayerSettingDetailFragment.Settings settings) {
        // Receives whatever the page on screen returns; null means there is nothing to report.
        if (null == settings) {
            return;
        }

        // 0: メニュー画面, 1: トラックグループ, 2: スピード, 3: ピッチ
        switch (settings.type) {
            // Types 1 to 3 each forward one value when a callback is attached; type 0, the menu,
            // reports nothing.
            case 1:
                if (this.callback != null) {
                    this.callback.onFinishTrackSettings(settings.trackGroupArray);
                }
                break;
            case 2:
                if (this.callback != null) {
                    this.callback.onFinishSpeedSettings(settings.speedSelectIndex);
                }
                break;
            case 3:
                if (this.callback != null) {
                    this.callback.onFinishPitchSettings(settings.pitchSelectIndex);
                }
            // Case 3 runs on into the break under default, so it ends like the other cases.
            default:
            case 0:
                break;
        }
    }

    //region lifecycle

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.str_sample_player_tv_setting_fragment, container, false);
        // Type 0 is the menu page. forTV(true) is passed on every page this fragment opens. Pages
        // the fragment manager kept or restored are shown as they are.
        if (this.getChildFragmentManager().getFragments().isEmpty()) {
            this.moveToDetail(new STRSamplePlayerSettingDetailFragment.Builder()
                    .type(0)
                    .forTV(true)
                    .build());
        }
        return view;
    }

    /**
     * アタッチメント.
     *
     * @param context このフラグメントが関連付けられているコンテキスト
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Fragment parentFragment = this.getParentFragment();
        FragmentActivity fragmentActivity = this.getActivity();

        // The parent fragment wins over the activity; if neither implements the callback it stays
        // null and postCallback reports nothing.
        if (parentFragment instanceof STRSamplePlayerSettingCallback) {
            this.callback = (STRSamplePlayerSettingCallback) parentFragment;
        } else if (fragmentActivity instanceof STRSamplePlayerSettingCallback) {
            this.callback = (STRSamplePlayerSettingCallback) fragmentActivity;
        }
    }

    /**
     * 生成.
     *
     * @param bundle インスタンスの状態が保存されている場合はそれ
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = this.getArguments();
        // Without arguments the arrays stay null and the indexes stay -1.
        if (null == args) {
            return;
        }
        // Builder-made arguments always contain every key, so the arrays read may be null and the
        // indexes are the stored ones, -1 if never set.
        if (args.containsKey(KEY_TRACK_GROUP)) {
            // トラックグループ配列取得
            // A Bundle read back from a Parcel holds a Parcelable[], so the array is copied, not cast.
            Parcelable[] trackGroups = args.getParcelableArray(KEY_TRACK_GROUP);
            this.trackGroupArray = trackGroups == null ? null
                    : Arrays.copyOf(trackGroups, trackGroups.length, STRSwitchableTrackGroup[].class);
        }
        if (args.containsKey(KEY_SPEED_ARRAY)) {
            // スピード配列取得.
            this.speedArray = args.getStringArray(KEY_SPEED_ARRAY);
            this.speedSelectIndex = args.getInt(KEY_SPEED_SELECT_INDEX, 0);
        }
        if (args.containsKey(KEY_PITCH_ARRAY)) {
            // ピッチ配列取得.
            this.pitchArray = args.getStringArray(KEY_PITCH_ARRAY);
            this.pitchSelectIndex = args.getInt(KEY_PITCH_SELECT_INDEX, 0);
        }
    }

    /**
     * デタッチ.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no host reference; postCallback then drops results.
        this.callback = null;
    }

    //endregion

    //region STRSamplePlayerSettingDetailFragment.Callback

    @Override
    public void onFinishSelectMenu(int type) {
        STRSamplePlayerSettingDetailFragment.Builder builder;
        // Only types 1 to 3 open a page, each seeded from the fields read in onCreate or set by
        // updateTrackGroups.
        switch (type) {
            case 1:
                builder = new STRSamplePlayerSettingDetailFragment.Builder()
                        .trackGroups(this.trackGroupArray);
                break;
            case 2:
                builder = new STRSamplePlayerSettingDetailFragment.Builder()
                        .speed(this.speedArray, this.speedSelectIndex);
                break;
            case 3:
                builder = new STRSamplePlayerSettingDetailFragment.Builder()
                        .pitch(this.pitchArray, this.pitchSelectIndex);
                break;
            default:
                return;
        }
        // forTV(true) is set on every detail page as well as on the menu.
        this.moveToDetail(builder.forTV(true).build());
    }

    /**
     * TV では戻る操作で結果を通知するため何もしない.
     */
    @Override
    public void onSubmitClicked(STRSamplePlayerSettingDetailFragment.Settings settings) {
    }
    //endregion

    //region STRHandleBackPressedDispatcher

    @Override
    public boolean handleBackPressed() {
        // While hidden, returning false leaves the press to the host.
        if (!this.isVisible()) {
            return false;
        }
        FragmentManager fragmentManager = this.getChildFragmentManager();
        Fragment detailFragment = fragmentManager.findFragmentById(R.id.next_page_area);
        // If the page on screen is a detail page, its result is sent before popping, so leaving a
        // page with back commits its value.
        if (detailFragment instanceof STRSamplePlayerSettingDetailFragment) {
            this.postCallback(((STRSamplePlayerSettingDetailFragment) detailFragment).getResult());
        }
        // From a detail page the pop returns to the menu and consumes the press; on the menu
        // nothing is left to pop, and false hands the press to the host.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        } else {
            return false;
        }
    }
    //endregion

    /**
     * トラックグループの更新.
     *
     * @param trackGroupArray 現在利用中のトラックグループ
     */
    public void updateTrackGroups(@NonNull STRSwitchableTrackGroup[] trackGroupArray) {
        // Replaces the array that the track page is seeded with the next time it opens.
        this.trackGroupArray = trackGroupArray;
    }

    /**
     * ビルダークラス.
     */
    public static class Builder {
        STRSwitchableTrackGroup[] trackGroupArray = null;
        String[] speedArray;
        int speedSelectIndex = -1;
        String[] pitchArray;
        int pitchSelectIndex = -1;

        /**
         * Every key is written, even null arrays and -1 indexes, so onCreate finds all of them.
         */
        public STRSamplePlayerTVSettingFragment build() {
            STRSamplePlayerTVSettingFragment fragment = new STRSamplePlayerTVSettingFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArray(KEY_TRACK_GROUP, trackGroupArray);
            bundle.putStringArray(KEY_SPEED_ARRAY, speedArray);
            bundle.putInt(KEY_SPEED_SELECT_INDEX, speedSelectIndex);
            bundle.putStringArray(KEY_PITCH_ARRAY, pitchArray);
            bundle.putInt(KEY_PITCH_SELECT_INDEX, pitchSelectIndex);
            fragment.setArguments(bundle);
            return fragment;
        }

        public Builder pitch(String[] pitchArray, int select) {
            Assertions.checkArgument(pitchArray != null && pitchArray.length > 0,
                    "ピッチ配列が空です。");
            // checkArgument throws IllegalArgumentException when false: with two pitches, select 2
            // throws and 1 passes.
            Assertions.checkArgument(select < pitchArray.length,
                    "ピッチの選択状態は、配列より小さい必要があります。" + select);

            this.pitchArray = pitchArray;
            this.pitchSelectIndex = select;
            return this;
        }

        public Builder speed(String[] speedArray, int select) {
            // A null or empty speed array, or an index not below its length, throws before the
            // fragment is built.
            Assertions.checkArgument(speedArray != null && speedArray.length > 0,
                    "スピード配列が空です。");
            Assertions.checkArgument(select < speedArray.length,
                    "スピードの選択状態は、配列より小さい必要があります。" + select);

            this.speedArray = speedArray;
            this.speedSelectIndex = select;
            return this;
        }

        public Builder trackGroup(STRSwitchableTrackGroup[] trackGroupArray) {
            // A null or empty array throws, so the arguments hold either no track groups or at
            // least one.
            Assertions.checkArgument(trackGroupArray != null && trackGroupArray.length > 0,
                    "トラックグループが空です。");

            this.trackGroupArray = trackGroupArray;
            return this;
        }


    }
}
