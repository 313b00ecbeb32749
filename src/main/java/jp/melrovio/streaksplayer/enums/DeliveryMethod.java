package jp.melrovio.streaksplayer.enums;

/**
 * 配信方式
 */
public enum DeliveryMethod {
    HLS("application/x-mpegURL"),
    MPEG_DASH("application/dash+xml"),
    MP4("video/mp4"),
    SMOOTH_STREAMING("application/vnd.ms-sstr+xml");

    /**
     * The MIME type that the STREAKS API gives as a source's "type". STRSourceUtil matches it
     * exactly and case-sensitively.
     */
    private final String deliveryMethodName;

    DeliveryMethod(String deliveryMethodName) {
        this.deliveryMethodName = deliveryMethodName;
    }

    public String getDeliveryMethodName() {
        return deliveryMethodName;
    }
}
