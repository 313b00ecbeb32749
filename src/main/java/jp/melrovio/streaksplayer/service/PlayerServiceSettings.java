package jp.melrovio.streaksplayer.service;

import androidx.annotation.DrawableRes;

import java.io.Serializable;

/**
 * What PlayerService reads for background playback: the notification channel and look, which
 * actions the notification offers, its texts, and the bitrate, size and speed of the player. It
 * travels to the service as an intent extra. -1 in a bitrate means unset.
 */
public class PlayerServiceSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String channelId;
    private final String channelName;
    private final int notificationId;
    @DrawableRes
    private final int smallIconRes;

    private String channelDescription;
    private boolean seekable = true;
    private boolean hasNext = false;
    private boolean hasPrevious = false;
    private boolean stoppable = false;
    private long incrementMs = 10000;
    private int color = 0;
    private boolean useChronometer = true;
    private boolean enableBackgroundPlaying = true;
    private String contentTitle;
    private String subText;
    private String contentText;
    private String largeIconUriStr;
    private boolean separatedMedia = false;
    private int bgBitrateIfNotSeparatedMedia = -1;
    private int bitrate = -1;
    private int[] maxVideoSize;
    private float speed = 1f;

    /**
     * The channel, notification id and small icon are fixed for the life of the notification.
     */
    public PlayerServiceSettings(String channelId, String channelName, int notificationId,
                                 @DrawableRes int smallIconRes) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.notificationId = notificationId;
        this.smallIconRes = smallIconRes;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getNotificationId() {
        return notificationId;
    }

    @DrawableRes
    public int getSmallIconRes() {
        return smallIconRes;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public PlayerServiceSettings setChannelDescription(String channelDescription) {
        this.channelDescription = channelDescription;
        return this;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public PlayerServiceSettings setSeekable(boolean seekable) {
        this.seekable = seekable;
        return this;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public PlayerServiceSettings setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
        return this;
    }

    public boolean hasPrevious() {
        return hasPrevious;
    }

    public PlayerServiceSettings setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
        return this;
    }

    public boolean isStoppable() {
        return stoppable;
    }

    public PlayerServiceSettings setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
        return this;
    }

    /** Fast-forward and rewind step, in ms. */
    public long getIncrementMs() {
        return incrementMs;
    }

    public PlayerServiceSettings setIncrementMs(long incrementMs) {
        this.incrementMs = incrementMs;
        return this;
    }

    public int getColor() {
        return color;
    }

    public PlayerServiceSettings setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isUseChronometer() {
        return useChronometer;
    }

    public PlayerServiceSettings setUseChronometer(boolean useChronometer) {
        this.useChronometer = useChronometer;
        return this;
    }

    /** When false, the player pauses as the app leaves the foreground. */
    public boolean isEnableBackgroundPlaying() {
        return enableBackgroundPlaying;
    }

    public PlayerServiceSettings setEnableBackgroundPlaying(boolean enableBackgroundPlaying) {
        this.enableBackgroundPlaying = enableBackgroundPlaying;
        return this;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public PlayerServiceSettings setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }

    public String getSubText() {
        return subText;
    }

    public PlayerServiceSettings setSubText(String subText) {
        this.subText = subText;
        return this;
    }

    public String getContentText() {
        return contentText;
    }

    public PlayerServiceSettings setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    /** URL of the notification's large icon, or null for none. */
    public String getLargeIconUriStr() {
        return largeIconUriStr;
    }

    public PlayerServiceSettings setLargeIconUriStr(String largeIconUriStr) {
        this.largeIconUriStr = largeIconUriStr;
        return this;
    }

    /** Whether audio and video are separate tracks, so the background can play audio alone. */
    public boolean isSeparatedMedia() {
        return separatedMedia;
    }

    public PlayerServiceSettings setSeparatedMedia(boolean separatedMedia) {
        this.separatedMedia = separatedMedia;
        return this;
    }

    /** Bitrate cap in the background when the media is not separated; -1 keeps the current cap. */
    public int getBgBitrateIfNotSeparatedMedia() {
        return bgBitrateIfNotSeparatedMedia;
    }

    public PlayerServiceSettings setBgBitrateIfNotSeparatedMedia(int bgBitrateIfNotSeparatedMedia) {
        this.bgBitrateIfNotSeparatedMedia = bgBitrateIfNotSeparatedMedia;
        return this;
    }

    /** Bitrate cap in the foreground; -1 is unset. */
    public int getBitrate() {
        return bitrate;
    }

    public PlayerServiceSettings setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    /** {width, height}, or null for no limit. */
    public int[] getMaxVideoSize() {
        return maxVideoSize;
    }

    public PlayerServiceSettings setMaxVideoSize(int[] maxVideoSize) {
        this.maxVideoSize = maxVideoSize;
        return this;
    }

    public float getSpeed() {
        return speed;
    }

    public PlayerServiceSettings setSpeed(float speed) {
        this.speed = speed;
        return this;
    }
}
