/*
 * Shows a flat list of STREAKS API media entries, with one row per entry showing its API key,
 * project ID and media ID. setItems copies the given entries into the adapter's own list, and
 * onBindViewHolder reads that list by position. Taps on a row go to the optional Callback together
 * with the entry and its position.
 */
package jp.callevex.streaks_player.sample.sample_factory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.callevex.streaks_player.sample.sample_factory.R;
import jp.callevex.streaks_player.sample.sample_factory.entity.StreaksApiMedia;

public class StreaksApiMediaAdapter extends RecyclerView.Adapter<StreaksApiMediaAdapter.ItemViewHolder> {

    public static final String TAG = StreaksApiMediaAdapter.class.getSimpleName();

    /** アイテム */
    private final List<StreaksApiMedia> items = new ArrayList<>();

    /** Callback */
    private Callback callback;

    /**
     * アイテムのセット
     * @param items StreaksApiMediaリスト
     */
    public void setItems(List<StreaksApiMedia> items) {
        // リストの初期化
        this.items.clear();

        // A null argument leaves the adapter empty. The entries are copied into the adapter's own
        // list, so later additions to or removals from the caller's list do not change the rows.
        // No notify call is made here.
        if (items != null) {
            // アイテムの作成
            this.items.addAll(items);
        }
    }

    /**
     * データの解放
     */
    public void release() {
        // 管理リストの解放
        items.clear();
    }

    /**
     * Callbackのセット
     * @param callback
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * StreaksApiMediaの取得
     * @param position 位置
     * @return StreaksApiMedia
     */
    public StreaksApiMedia getMedia(int position) {
        // Out-of-range positions, including negative ones, return null rather than throwing.
        if (0 <= position && items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is ignored.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_streaks_api_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // Contextの取得
        Context context = holder.itemView.getContext();
        if (context == null) {
            return;
        }

        StreaksApiMedia item = items.get(position);
        holder.apiKeyView.setText(item.apiKey);
        holder.projectIdView.setText(item.projectId);
        holder.mediaIdView.setText(item.mediaId);
        // The handler captures the item and position from this bind; while no callback is set,
        // taps are ignored.
        holder.containerLayout.setOnClickListener(v -> {
            if (callback != null) {
                callback.onItemSelected(item, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView apiKeyView;
        private TextView projectIdView;
        private TextView mediaIdView;
        private LinearLayout containerLayout;
        ItemViewHolder(View itemView) {
            super(itemView);
            apiKeyView = itemView.findViewById(R.id.apiKeyView);
            projectIdView = itemView.findViewById(R.id.projectIdView);
            mediaIdView = itemView.findViewById(R.id.mediaIdView);
            containerLayout = itemView.findViewById(R.id.container);
        }
    }

    public interface Callback {

        /**
         * ItemのViewHolderが選択された
         * @param media StreaksApiMedia
         * @param position 位置
         */
        void onItemSelected(StreaksApiMedia media, int position);
    }
}
