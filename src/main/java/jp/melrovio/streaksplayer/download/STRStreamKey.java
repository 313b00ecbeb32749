package jp.melrovio.streaksplayer.download;

import java.io.Serializable;

/**
 * ダウンロードするトラックを示すキーです（期間・トラックグループ・トラックのインデックス）。
 */
public final class STRStreamKey implements Comparable<STRStreamKey>, Serializable {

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        STRStreamKey other = (STRStreamKey) o;
        return periodIndex == other.periodIndex && groupIndex == other.groupIndex && trackIndex == other.trackIndex;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * periodIndex + groupIndex) + trackIndex;
    }

    /** 期間、グループ、トラックの順に比較します。 */
    @Override
    public int compareTo(STRStreamKey other) {
        int result = Integer.compare(periodIndex, other.periodIndex);
        if (result == 0) {
            result = Integer.compare(groupIndex, other.groupIndex);
        }
        if (result == 0) {
            result = Integer.compare(trackIndex, other.trackIndex);
        }
        return result;
    }

    @Override
    public String toString() {
        return periodIndex + "." + groupIndex + "." + trackIndex;
    }
}
