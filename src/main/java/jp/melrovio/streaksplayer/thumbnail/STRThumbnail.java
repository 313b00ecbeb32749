/*
 * Holds thumbnail cues with two time indexes. cueTimesUs keeps each cue's start and end in list
 * order for range queries. sortedCueTimesUs is a sorted copy of all those boundaries, used to step
 * from one event time to the next. getCues scans the cues linearly, and the event-time methods
 * read the sorted array. Neither array is changed after construction.
 */
package jp.melrovio.streaksplayer.thumbnail;

import com.google.android.exoplayer2.util.a;
import com.google.android.exoplayer2.util.c0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;

/**
 * サムネイルプレビューのクラスです。
 */
public final class STRThumbnail {

    /**
     * キュー。
     */
    private final List<STRThumbnailCue> cues;

    /**
     * キューの開始時間と終了時間
     */
    private final long[] cueTimesUs;

    /**
     * ソートされている cueTimesUs
     */
    private final long[] sortedCueTimesUs;

    /**
     * キューの数
     */
    private final int numCues;

    /**
     * 指定されたキューによってSTRThumbnailクラスを作成します。
     *
     * @param cues キュー
     */
    public STRThumbnail(List<STRThumbnailCue> cues) {
        this.cues = cues;
        numCues = cues.size();
        // Each cue takes two slots: cue i's start is at 2i and its end at 2i+1. For example, cues
        // [0,5] and [5,10] give {0,5,5,10}.
        cueTimesUs = new long[numCues * 2];
        for (int cueIndex = 0; cueIndex < numCues; cueIndex++) {
            STRThumbnailCue cue = cues.get(cueIndex);
            int arrayIndex = cueIndex * 2;
            cueTimesUs[arrayIndex] = cue.startTime;
            cueTimesUs[arrayIndex + 1] = cue.endTime;
        }
        // The sorted copy keeps duplicates, so a shared boundary such as 5 appears twice.
        // cueTimesUs stays in cue order so that slot i*2 still lines up with cues.get(i).
        sortedCueTimesUs = Arrays.copyOf(cueTimesUs, cueTimesUs.length);
        Arrays.sort(sortedCueTimesUs);
    }

    /**
     * キューのリストを返します。
     *
     * @return キューのリスト
     */
    public List<STRThumbnailCue> getAllCues() {
        return cues;
    }

    /**
     * 与えられた時間に対応するキューをすべて取得します。
     *
     * @param timeUs 時間
     * @return 与えられた時間に対応するキューのリスト
     */
    public List<STRThumbnailCue> getCues(long timeUs) {
        List<STRThumbnailCue> list = null;
        for (int i = 0; i < numCues; i++) {
            // The interval is half-open: at time 5 in the example above only the second cue
            // matches. Overlapping cues are all returned, in list order.
            if (cueTimesUs[i * 2] <= timeUs && timeUs < cueTimesUs[(i * 2) + 1]) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(cues.get(i));
            }
        }
        if (list != null) {
            return list;
        }
        // With no match, the shared immutable empty list is returned, so callers must not add to
        // the result.
        return Collections.emptyList();
    }

    /**
     * 与えられたインデックスに対応するイベントの時間を取得します。
     *
     * @param index イベントのインデックス
     * @return 与えられたインデックスに対応するイベントの時間
     */
    public long getEventTime(int index) {
        a.a(index >= 0);
        a.a(index < sortedCueTimesUs.length);
        return sortedCueTimesUs[index];
    }

    /**
     * イベントの時間の数を取得します。
     *
     * @return イベントの時間の数
     */
    public int getEventTimeCount() {
        return sortedCueTimesUs.length;
    }

    /**
     * 与えられた時間より後の最初のイベントの時間に対応するインデックスを取得します。
     *
     * @param timeUs 時間
     * @return 与えられた時間より後の最初のイベントの時間に対応するインデックス 指定された時間より後のイベントがない場合は -1
     */
    public int getNextEventTimeIndex(long timeUs) {
        int index = c0.a(sortedCueTimesUs, timeUs, false, false);
        // An index equal to the array length means there is no later event, and it is reported as
        // -1.
        return (index < sortedCueTimesUs.length) ? index : -1;
    }
}
