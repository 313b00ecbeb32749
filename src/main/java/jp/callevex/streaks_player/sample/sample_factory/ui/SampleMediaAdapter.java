/*
 * Turns a list of media groups into one flat RecyclerView list in which each group contributes a
 * header row holding its name, followed by one row per media. setItems fills three structures that
 * must stay in step: items holds the header string or SampleMedia for each position, strMedias
 * holds the converted SDK media at the same position with null for headers, and keys maps each SDK
 * assetId back to that position. onCreateViewHolder, getItemViewType and onBindViewHolder all read
 * items by position. Binding also reads strMedias to ask the offline playback manager for the
 * download state shown on each row, and taps are reported through the optional Callback.
 */
package jp.callevex.streaks_player.sample.sample_factory.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.download.STROfflinePlaybackManager;
import jp.melrovio.streaksplayer.model.STRDownloadStatus;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.callevex.streaks_player.sample.sample_factory.R;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMedia;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMediaGroup;

public class SampleMediaAdapter extends RecyclerView.Adapter {

    private static final String TAG = SampleMediaAdapter.class.getSimpleName();

    /**
     * View types returned by getItemViewType: any String in items is a header, and everything else
     * is treated as an item row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /** アイテム */
    private final List<Object> items = new ArrayList<>();
    /** SDKで使用するMediaリスト */
    private final List<STRMedia> strMedias = new ArrayList<>();
    /** キーと位置の対応関係(keyはstrMediaから取得したassetId) */
    private final Map<String, Integer> keys = new HashMap<>();

    /** Callback */
    private Callback callback;

    /** オフライン再生用 */
    private STROfflinePlaybackManager offlinePlaybackManager;

    /**
     * コンストラクター
     * @param mediaGroups メディアグループリスト
     * @param offlinePlaybackManager オフライン再生用
     */
    public SampleMediaAdapter(List<SampleMediaGroup> mediaGroups, STROfflinePlaybackManager offlinePlaybackManager) {
        // The manager may be null, in which case rows are bound without a download status.
        this.offlinePlaybackManager = offlinePlaybackManager;
        setItems(mediaGroups);
    }

    /**
     * コンストラクター
     * @param offlinePlaybackManager オフライン再生用
     */
    public SampleMediaAdapter(STROfflinePlaybackManager offlinePlaybackManager) {
        // Leaves all lists empty, so getItemCount returns 0 until setItems is called.
        this.offlinePlaybackManager = offlinePlaybackManager;
    }

    /**
     * アイテムのセット
     * @param mediaGroups メディアグループリスト
     */
    public void setItems(List<SampleMediaGroup> mediaGroups) {
        // リストの初期化
        items.clear();
        // All three collections are cleared together so that positions from a previous call never
        // remain in the new index.
        strMedias.clear();
        keys.clear();

        // A null group list yields an empty adapter rather than an error.
        if (mediaGroups != null) {
            // アイテムの作成
            for (SampleMediaGroup group : mediaGroups) {
                // アイテムの追加
                items.add(group.name);
                // The header and its medias go into items in the same order as the null
                // placeholder and the converted medias go into strMedias, so both lists keep the
                // same length. Example: group A with m1 and m2, then group B with m3, gives items
                // [A, m1, m2, B, m3] and strMedias [null, s1, s2, null, s3].
                items.addAll(group.medias);
                strMedias.add(null);
                strMedias.addAll(convertSTRMediaList(group.medias));
            }
        }

        // クリック用のポジションと対応したキーを取得
        // Keys are adapter positions, header rows included. In the example the three assetIds map
        // to 1, 2 and 4.
        for (int i = 0; i < strMedias.size(); i++) {
            STRMedia target = strMedias.get(i);
            if (target != null) {
                // If two medias share an assetId, the later position overwrites the earlier one in
                // the map.
                keys.put(target.getAssetId(), i);
            }
        }
    }

    /**
     * データの解放
     */
    public void release() {
        // 管理リストの解放
        items.clear();
        strMedias.clear();
        // Like setItems, this only changes the backing lists and makes no notify call, so the
        // RecyclerView keeps showing its old rows until the caller refreshes it.
        keys.clear();
    }

    /**
     * Callbackのセット
     * @param callback
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * STRMediaの取得 (Headerの背位置指定するとnullがかえってくる)
     * @param position 位置
     * @return STRMedia
     */
    public STRMedia getSTRMedia(int position) {
        // Out-of-range positions, including the -1 that getPosition returns for an unknown key,
        // give null instead of throwing; header positions give their stored null.
        if (0 <= position && strMedias.size() > position) {
            return strMedias.get(position);
        }
        return null;
    }

    /**
     * Mediaの取得 (Headerの背位置指定するとnullがかえってくる)
     * @param position 位置
     * @return SampleMedia
     */
    public SampleMedia getMedia(int position) {
        if (0 <= position && items.size() > position) {
            Object item = items.get(position);
            // Header positions hold a String, so this type check turns them into null.
            if (item instanceof SampleMedia) {
                return (SampleMedia) item;
            }
        }
        return null;
    }

    /**
     * キーに対応した位置を取得する (無ければ -1が返ってくる)
     * @param key assetId
     * @return 位置
     */
    public int getPosition(String key) {
        Integer position = keys.get(key);
        // An unknown key gives -1, which getSTRMedia and getMedia both answer with null.
        return position == null ? -1 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because of the default branch, any unexpected view type inflates an item row.
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_item_header, parent, false));
            case TYPE_ITEM:
            default:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_item_list, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Contextの取得
        Context context = holder.itemView.getContext();
        if (context == null) {
            return;
        }

        // ViewHolderがHeaderViewHolderの場合はタイトルをセット
        Object item = items.get(position);
        // The holder type comes from getItemViewType, so a header holder normally receives a
        // String. If the two ever disagree, the else branches hide the row and drop its listener,
        // so a recycled view never keeps a stale click target.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            if (item instanceof String) {
                headerViewHolder.containerLayout.setVisibility(View.VISIBLE);
                headerViewHolder.titleView.setText((String) item);
                // The listener captures the item and the position as they are at this bind.
                headerViewHolder.containerLayout.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.onHeaderSelected((String) item, position);
                    }
                });
            }
            else {
                headerViewHolder.containerLayout.setVisibility(View.GONE);
                headerViewHolder.containerLayout.setOnClickListener(null);
            }
        }
        else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            if (item instanceof SampleMedia) {
                SampleMedia media = (SampleMedia) item;
                itemViewHolder.nameView.setText(media.name);
                // An empty or null description collapses the view so the row does not reserve
                // blank space.
                if (TextUtils.isEmpty(media.description)) {
                    itemViewHolder.descriptionView.setVisibility(View.GONE);
                }
                else {
                    itemViewHolder.descriptionView.setText(media.description);
                    itemViewHolder.descriptionView.setVisibility(View.VISIBLE);
                }
                // SDKで利用するパラメータのセット
                STRMedia strMedia = strMedias.get(position);
                // A status is shown only when an SDK media exists for this row and a manager was
                // supplied. The status is queried on every bind, so it reflects the state as of
                // the last rebind.
                if (strMedia != null && offlinePlaybackManager != null) {
                    // ダウンロードのSTATUSをチェックする
                    STRDownloadStatus downloadStatus = offlinePlaybackManager.getDownloadStatus(context, strMedia.getAssetId());
                    itemViewHolder.statusView.setText(getDownloadMessage(downloadStatus));
                    itemViewHolder.statusView.setVisibility(View.VISIBLE);
                }
                else {
                    itemViewHolder.statusView.setVisibility(View.GONE);
                }
                // Visibility is reset explicitly because a recycled holder may have been hidden by
                // an earlier bind.
                itemViewHolder.containerLayout.setVisibility(View.VISIBLE);
                itemViewHolder.containerLayout.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.onItemSelected(media, strMedia, position);
                    }
                });
            }
            else {
                itemViewHolder.containerLayout.setVisibility(View.GONE);
                itemViewHolder.containerLayout.setOnClickListener(null);
            }
        }
        else {
            Log.e(TAG, "想定外のViewHolder");
        }
    }

    @Override
    public int getItemCount() {
        // Headers count as rows, so in the two-group example this returns 5.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof String) {
            // String型の場合はヘッダータイトル
            return TYPE_HEADER;
        }
        else {
            return TYPE_ITEM;
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private LinearLayout containerLayout;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            containerLayout = itemView.findViewById(R.id.container);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView descriptionView;
        private TextView statusView;
        private LinearLayout containerLayout;

        ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            descriptionView = itemView.findViewById(R.id.description);
            statusView = itemView.findViewById(R.id.status);
            containerLayout = itemView.findViewById(R.id.container);
        }
    }

    public interface Callback {

        /**
         * Headerが選択された
         * @param header header
         * @param position 位置
         */
        void onHeaderSelected(String header, int position);

        /**
         * ItemのViewHolderが選択された
         * @param media SampleMedia
         * @param strMedia STRMedia
         * @param position 位置
         */
        void onItemSelected(SampleMedia media, STRMedia strMedia, int position);
    }

    /**
     * STRMediaのリストへの変換
     * @param targets sampleMedia
     * @return 変換したSTRMediaリスト
     */
    private List<STRMedia> convertSTRMediaList(List<SampleMedia> targets) {
        // Produces one SDK media per SampleMedia in the same order, which the position alignment
        // in setItems depends on.
        List<STRMedia> strMedias = new ArrayList<>();
        for (SampleMedia target : targets) {
            strMedias.add(convertSTRMedia(target));
        }
        return strMedias;
    }

    /**
     * STRMediaへの変換
     * @param target sampleMedia
     * @return 変換したSTRMedia
     */
    STRMedia convertSTRMedia(SampleMedia target) {
        // Only the uri, delivery method, license URI and DRM type are carried over; name and
        // description stay on the SampleMedia.
        return new STRMedia(target.uri, target.deliveryMethod, target.licenseUri, target.drmType);
    }

    /**
     * ダウンロードメッセージ生成
     * @param downloadStatus ステータス
     * @return メッセージ
     */
    private String getDownloadMessage(STRDownloadStatus downloadStatus) {
        // A null status and a null state both mean that nothing has been downloaded.
        if (downloadStatus == null) {
            // ダウンロードしていない
            return "未ダウンロード";
        }
        if (downloadStatus.getDownloadState() == null) {
            return "未ダウンロード";
        }
        switch (downloadStatus.getDownloadState()) {
            case STATUS_REQUESTED:
                return "ダウンロード待機中";
            case STATUS_LICENSE_REQUESTED:
                return "ライセンス要求実行中";
            case STATUS_LICENSE_COMPLETE:
                return "ライセンス更新完了";
            case STATUS_LICENSE_ERROR:
                return "ライセンスエラー";
            case STATUS_DOWNLOADING:
                // Math.floor returns a double, so a progress of 42.7 is shown as ダウンロード中  42.0%.
                return "ダウンロード中  " + Math.floor(downloadStatus.getDownloadPercent()) + "%";
            case STATUS_SUSPEND:
                return "待機中";
            case STATUS_CANCEL:
                return "ダウンロードキャンセル";
            case STATUS_COMPLETE:
                return "ダウンロード済み";
            case STATUS_ERROR:
                return "エラー";
        }
        // Any state not listed above yields an empty status text.
        return "";
    }
}
