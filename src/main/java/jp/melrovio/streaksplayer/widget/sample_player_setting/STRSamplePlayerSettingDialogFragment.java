/*
 * Shows a dialog of player settings pages: a menu page first, then a page for track groups, speed
 * or pitch. The Builder packs the choices into arguments, onCreate unpacks them into fields, and
 * onFinishSelectMenu opens a detail page built from those fields in a child fragment container.
 * When a page submits, onSubmitClicked checks the result, stores it in the same fields, reports it
 * to the host's setting callback and returns to the menu. The back key pops pages until only the
 * menu is left, and the dialog's width follows the screen's short side.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Arrays;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;

/**
 * 設定ダイアログ クラス.
 */
public class STRSamplePlayerSettingDialogFragment extends DialogFragment implements
        STRSamplePlayerSettingDetailFragment.Callback {

    /**
     * このフラグメントを表すタグ文字列.
     */
    public static final String TAG = STRSamplePlayerSettingDialogFragment.class.getSimpleName();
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
     * 外画面の横幅の割合.
     */
    private static final float OUT_WIDTH_RATIO = 0.9f;

    /**
     * ディムの割合.
     */
    private static final float DIM_RATIO = 0.9f;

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
     * 設定のコールバックリスナー.
     */
    private STRSamplePlayerSettingCallback settingCallback;

    /**
     * ダイアログ用のコールバックリスナー.
     */
    private DialogCallback dialogCallback;

    /**
     * スピード選択インデックス.
     */
    private int speedSelectIndex = -1;

    /**
     * ピッチ選択インデックス.
     */
    private int pitchSelectIndex = -1;

    /**
     * 画面の短辺のサイズを取得.
     */
    private static int getShortSideSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == windowManager) {
            return -1;
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The smaller side does not change with orientation: a 1080 x 1920 display gives 1080 in
        // portrait and in landscape.
        return Math.min(size.x, size.y);
    }

    /**
     * 詳細フラグメントに移動.
     *
     * @param fragment 表示するフラグメント
     */
    private void moveToDetail(STRSamplePlayerSettingDetailFragment fragment) {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first page, the menu, goes in without a back-stack entry, so popping can never empty
        // the container; each later page is recorded, so popping it brings the menu back.
        if (!fragmentManager.getFragments().isEmpty()) {
            fragmentTransaction.addToBackStack(null);
        }
        // replace swaps whatever page is in next_page_area, and commit is asynchronous, so the new
        // page appears once the transaction runs rather than on return.
        fragmentTransaction.replace(R.id.next_page_area, fragment).commit();
    }

    /**
     * リサイズ.
     */
    private void resize() {
        Window window = this.getDialog().getWindow();
        if (null == window) {
            return;
        }
        this.getDialog().setCancelable(true);
        // The layout is first set to match the parent, then the width is overwritten below with a
        // fixed pixel value.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The width is 90% of the short side: 1080 px gives (int) (1080 * 0.9) = 972 px, the same
        // in portrait and landscape.
        attributes.width = (int) (STRSamplePlayerSettingDialogFragment.getShortSideSize(this.getContext()) * OUT_WIDTH_RATIO);
        // dimAmount 0.9 darkens what lies behind the dialog almost fully.
        attributes.dimAmount = DIM_RATIO;
        window.setAttributes(attributes);
    }

    //region lifecycle

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point the dialog and its window exist, so the size is applied before the dialog
        // first shows.
        this.resize();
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

        // The parent fragment is preferred over the activity, and each of the two callbacks is
        // looked up on its own, so either may stay null; every use checks for null.
        if (parentFragment instanceof STRSamplePlayerSettingCallback) {
            this.settingCallback = (STRSamplePlayerSettingCallback) parentFragment;
        } else if (fragmentActivity instanceof STRSamplePlayerSettingCallback) {
            this.settingCallback = (STRSamplePlayerSettingCallback) fragmentActivity;
        }

        if (parentFragment instanceof DialogCallback) {
            this.dialogCallback = (DialogCallback) parentFragment;
        } else if (fragmentActivity instanceof DialogCallback) {
            this.dialogCallback = (DialogCallback) fragmentActivity;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The window attributes are applied again after a configuration change such as rotation,
        // keeping the width at 90% of the short side.
        this.resize();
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
        // Without arguments every field keeps its default: null arrays and -1 indexes.
        if (null == args) {
            return;
        }
        // A Builder always writes every key, so these checks pass for its fragments even when the
        // stored array is null; the index read is the Builder's value, -1 if never set, and the 0
        // default applies only when the key is absent.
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
     * ダイアログ生成
     *
     * @param savedInstanceState インスタンスの状態が保存されている場合はそれ
     * @return このフラグメントが表示するダイアログ
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the release of the back key is handled: with a detail page on the back stack it
        // pops back to the menu and consumes the key; otherwise false lets the dialog's default
        // back handling cancel it.
        dialog.setOnKeyListener((dlg, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                FragmentManager fragmentManager = STRSamplePlayerSettingDialogFragment.this.getChildFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                    return true;
                }
            }
            return false;
        });
        return dialog;
    }

    /**
     * ビュー生成
     *
     * @param inflater           フラグメントのUIを記述するLayoutInflater
     * @param container          フラグメントのビューの親
     * @param savedInstanceState 保存されているのであれば、フラグメントがリロードされる状態
     * @return フラグメントのメインビュー
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.str_sample_player_setting_dialog, container, false);
        // 0: メニュー画面. Pages the fragment manager kept or restored are shown as they are.
        if (this.getChildFragmentManager().getFragments().isEmpty()) {
            this.moveToDetail(new STRSamplePlayerSettingDetailFragment.Builder()
                    .type(0)
                    .build());
        }
        return view;
    }

    /**
     * デタッチ
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no host is referenced after detaching; onDismiss and onSubmitClicked then
        // skip their callbacks.
        this.settingCallback = null;
        this.dialogCallback = null;
    }

    /**
     * 閉じる
     *
     * @param dialog 対象ダイアログ
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, whether from dismiss() on the menu page or from the dialog
        // being cancelled.
        if (this.dialogCallback != null) {
            this.dialogCallback.onDismiss();
        }
    }

    //endregion

    //region STRSamplePlayerSettingDetailFragment.Callback

    @Override
    public void onFinishSelectMenu(int type) {
        // Types 1 to 3 open the matching page seeded with the current fields, so a page shows the
        // last value submitted; any other type, including 0, opens nothing.
        STRSamplePlayerSettingDetailFragment.Builder builder;
        // 1: トラックグループ, 2: スピード, 3: ピッチ
        switch (type) {
            case 1:
                builder = new STRSamplePlayerSettingDetailFragment.Builder().trackGroups(this.trackGroupArray);
                break;
            case 2:
                builder = new STRSamplePlayerSettingDetailFragment.Builder().speed(this.speedArray, this.speedSelectIndex);
                break;
            case 3:
                builder = new STRSamplePlayerSettingDetailFragment.Builder().pitch(this.pitchArray, this.pitchSelectIndex);
                break;
            default:
                return;
        }
        // moveToDetail records every page after the menu on the back stack, so submit or back
        // returns to the menu.
        this.moveToDetail(builder.build());
    }

    @Override
    public void onSubmitClicked(STRSamplePlayerSettingDetailFragment.Settings settings) {
        // A null result is ignored and the current page stays open.
        if (null == settings) {
            return;
        }

        switch (settings.type) {
            case 1:
                // A null or empty track selection returns without popping, so the page stays open.
                if (settings.trackGroupArray != null && settings.trackGroupArray.length > 0) {
                    // Kept so that the track page opened next starts from this selection.
                    this.trackGroupArray = settings.trackGroupArray;
                    if (this.settingCallback != null) {
                        this.settingCallback.onFinishTrackSettings(settings.trackGroupArray);
                    }
                } else {
                    return;
                }
                break;
            case 2:
                // The index is accepted only when the array exists and the index is below its
                // length, e.g. index 3 with four speeds; otherwise the page stays open.
                if (null != this.speedArray && this.speedArray.length > settings.speedSelectIndex) {
                    this.speedSelectIndex = settings.speedSelectIndex;
                    if (this.settingCallback != null) {
                        this.settingCallback.onFinishSpeedSettings(settings.speedSelectIndex);
                    }
                } else {
                    return;
                }
                break;
            case 3:
                if (null != this.pitchArray && this.pitchArray.length > settings.pitchSelectIndex) {
                    this.pitchSelectIndex = settings.pitchSelectIndex;
                    if (this.settingCallback != null) {
                        this.settingCallback.onFinishPitchSettings(settings.pitchSelectIndex);
                    }
                } else {
                    return;
                }
                break;
            // Submitting from the menu page closes the whole dialog instead of popping.
            case 0:
                this.dismiss();
                return;
            default:
                return;
        }

        // Reached only after a change was stored and reported; leaves the detail page for the
        // menu.
        this.getChildFragmentManager().popBackStack();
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
     * ダイアログ用コールバックインターフェース.
     */
    public interface DialogCallback {

        /**
         * ダイアログが閉じたときの通知.
         */
        void onDismiss();
    }

    /**
     * ビルダークラス.
     */
    public static class Builder {
        /**
         * Fields left unset are written by build() as null arrays and -1 indexes.
         */
        STRSwitchableTrackGroup[] trackGroupArray = null;
        String[] speedArray;
        int speedSelectIndex = -1;
        String[] pitchArray;
        int pitchSelectIndex = -1;

        /**
         * All five keys are always put, so onCreate finds every key present.
         */
        public STRSamplePlayerSettingDialogFragment build() {
            STRSamplePlayerSettingDialogFragment fragment = new STRSamplePlayerSettingDialogFragment();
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
            // Assertions.checkArgument throws IllegalArgumentException when its condition is
            // false, so bad input fails here before any fragment exists: with three pitches,
            // select 3 throws and 2 passes.
            Assertions.checkArgument(pitchArray != null && pitchArray.length > 0,
                    "ピッチ配列が空です。");
            Assertions.checkArgument(select < pitchArray.length,
                    "ピッチの選択状態は、配列より小さい必要があります。" + select);

            this.pitchArray = pitchArray;
            this.pitchSelectIndex = select;
            return this;
        }

        public Builder speed(String[] speedArray, int select) {
            // A null or empty speed array, or an index not below its length, throws the same way.
            Assertions.checkArgument(speedArray != null && speedArray.length > 0,
                    "スピード配列が空です。");
            Assertions.checkArgument(select < speedArray.length,
                    "スピードの選択状態は、配列より小さい必要があります。" + select);

            this.speedArray = speedArray;
            this.speedSelectIndex = select;
            return this;
        }

        public Builder trackGroup(@Nullable STRSwitchableTrackGroup[] trackGroupArray) {
            // A null or empty array throws, so the arguments hold either no track groups or at
            // least one.
            Assertions.checkArgument(trackGroupArray != null && trackGroupArray.length > 0,
                    "トラックグループが空です。");

            this.trackGroupArray = trackGroupArray;
            return this;
        }


    }
}
