/*
 * Collects DATERANGE lines through its own tag searcher and queues each one that has a START-DATE
 * under its ID. Once attachPlayer supplies a player, checkPosition runs every 500 ms on a handler
 * built from player.g(). It turns the playback position into UTC and passes each queued entry
 * whose start has been reached to the listener, once per key. pendingDateRanges and reportedIds
 * are shared between the searcher's caller and the handler's thread, so both are touched only
 * under the lock on pendingDateRanges.
 */
package jp.melrovio.streaksplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.melrovio.streaksplayer.model.DateRangeParams;
import jp.melrovio.streaksplayer.model.STRMeta;

/**
 * HLS の #EXT-X-DATERANGE タグを扱うセッションです。<br>
 * タグ検索で集めた DATERANGE を、再生位置（ウィンドウ開始時刻からの UTC）が START-DATE に達した時点で
 * 1 回だけリスナーへ通知します。
 */
public class HlsTagSession {

    /**
     * DATERANGE の検出を受け取るリスナーです。
     */
    public interface HlsTagListener {
        void onDateRangeDetect(STRMeta metadata);
    }

    /** 再生位置を確認する間隔（ms）. */
    private static final long CHECK_INTERVAL_MS = 500L;

    private final HlsTagListener listener;
    private final STRHlsTagSearcher tagSearcher;
    /** 未通知の DATERANGE（ID ごと、読み込み順）. */
    private final Map<String, DateRangeParams> pendingDateRanges = new LinkedHashMap<>();
    /** 通知済みの DATERANGE の ID. */
    private final Set<String> reportedIds = new HashSet<>();
    private final b0.c window = new b0.c();
    private final Runnable checkTask = this::checkPosition;
    private a0 player;
    private Handler handler;

    public HlsTagSession(HlsTagListener listener) {
        this.listener = listener;
        // newTagsOnly is true, so a live reload that repeats a line does not queue it again.
        this.tagSearcher = new STRHlsTagSearcher(new String[]{"#EXT-X-DATERANGE"}, true, this::onTagsFound);
    }

    /**
     * プレイヤーを関連付け、再生位置の確認を開始します。
     */
    public void attachPlayer(a0 player) {
        // A check already posted for an earlier player is removed first, so the old loop does not
        // keep running beside the new one.
        if (handler != null) {
            handler.removeCallbacks(checkTask);
        }
        this.player = player;
        // Passing null stops the loop; entries already queued stay queued.
        if (player == null) {
            handler = null;
            return;
        }
        handler = new Handler(player.g());
        handler.post(checkTask);
    }

    public STRHlsTagSearcher getTagSearcher() {
        return tagSearcher;
    }

    /**
     * プレイヤーとの関連付けを解除し、状態を消去します。
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacks(checkTask);
            handler = null;
        }
        player = null;
        synchronized (pendingDateRanges) {
            pendingDateRanges.clear();
            reportedIds.clear();
        }
    }

    private void onTagsFound(List<String> tags) {
        synchronized (pendingDateRanges) {
            for (String tag : tags) {
                DateRangeParams params = new DateRangeParams(tag);
                // A tag without ID is keyed by its whole line.
                String key = params.id != null ? params.id : tag;
                // Entries that were already reported or lack a START-DATE are not queued. A
                // repeated key that is still pending replaces the stored params but keeps its
                // place in the order.
                if (!reportedIds.contains(key) && params.startDate != null) {
                    pendingDateRanges.put(key, params);
                }
            }
        }
    }

    private void checkPosition() {
        // player is read once into a local, so a release during this run does not change which
        // player is queried.
        a0 currentPlayer = player;
        if (currentPlayer == null || handler == null) {
            return;
        }
        long positionUtcMs = currentPositionAsUtc(currentPlayer);
        // With no known window start, nothing is reported this round, but the check is still
        // rescheduled below.
        if (positionUtcMs != -1L) {
            for (DateRangeParams params : takeReached(positionUtcMs)) {
                // The listener is called outside the lock, on the handler's thread, after
                // takeReached has already recorded the keys as reported.
                listener.onDateRangeDetect(new STRMeta(params));
            }
        }
        handler.postDelayed(checkTask, CHECK_INTERVAL_MS);
    }

    /** 再生位置の UTC（ms）. ウィンドウ開始時刻が不明の場合は -1. */
    private long currentPositionAsUtc(a0 currentPlayer) {
        b0 timeline = currentPlayer.e();
        if (timeline.c()) {
            return -1L;
        }
        timeline.a(currentPlayer.i(), window);
        if (window.f == C.TIME_UNSET) {
            return -1L;
        }
        // Example: a window f of 10,000 and a position of 2,500 give 12,500.
        return window.f + currentPlayer.getCurrentPosition();
    }

    private List<DateRangeParams> takeReached(long positionUtcMs) {
        List<DateRangeParams> reached = new ArrayList<>();
        synchronized (pendingDateRanges) {
            Iterator<Map.Entry<String, DateRangeParams>> iterator = pendingDateRanges.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DateRangeParams> entry = iterator.next();
                long startMs;
                try {
                    startMs = Util.parseXsDateTime(entry.getValue().startDate);
                } catch (Exception e) {
                    // An unreadable START-DATE is dropped.
                    iterator.remove();
                    continue;
                }
                // With a position of 12,500, a start of 12,000 is taken now and a start of 13,000
                // stays queued.
                if (startMs <= positionUtcMs) {
                    reached.add(entry.getValue());
                    // Recording the key here stops onTagsFound from queuing a later tag with the
                    // same ID.
                    reportedIds.add(entry.getKey());
                    iterator.remove();
                }
            }
        }
        return reached;
    }
}
