package jp.melrovio.streaksplayer.model;

/**
 * 時間指定メタデータ: one #EXT-X-DATERANGE that playback has reached.
 */
public class STRMeta {

    private final DateRangeParams dateRange;

    public STRMeta(DateRangeParams dateRange) {
        this.dateRange = dateRange;
    }

    public DateRangeParams getDateRange() {
        return dateRange;
    }
}
