package jp.melrovio.streaksplayer.model;

import java.util.Arrays;

/**
 * DASHのスキップ設定. When the last segment of a DASH stream fails with one of skipErrorCode's
 * HTTP codes and isSkipWhenLastFail is set, the segment counts as done instead of raising an error.
 */
public class DashSkipOption {

    public boolean isSkipWhenLastFail;

    public int[] skipErrorCode;

    public DashSkipOption() {
    }

    @Override
    public String toString() {
        return "DashSkipOption{" +
                "isSkipWhenLastFail=" + isSkipWhenLastFail +
                ", skipErrorCode=" + Arrays.toString(skipErrorCode) +
                '}';
    }
}
