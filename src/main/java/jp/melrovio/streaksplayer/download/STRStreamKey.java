/*
 * Holds the three indexes, period, track group and track, that name one track to download. The
 * fields are final and set only in the constructor, and since equals is not overridden, two keys
 * with equal indexes are still distinct objects.
 */
package jp.melrovio.streaksplayer.download;

import java.io.Serializable;

/**
 * ダウンロードするトラックを示すキーです（期間・トラックグループ・トラックのインデックス）。
 */
public final class STRStreamKey implements Serializable {

    /** 期間のインデックス. */
    public final int periodIndex;
    /** トラックグループのインデックス. */
    public final int groupIndex;
    /** トラックのインデックス. */
    public final int trackIndex;

    public STRStreamKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
