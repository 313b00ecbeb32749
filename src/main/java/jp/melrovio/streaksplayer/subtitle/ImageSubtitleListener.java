package jp.melrovio.streaksplayer.subtitle;

/**
 * Hears how the images of an image subtitle load. Calls come on the main thread.
 */
public interface ImageSubtitleListener {

    /** An image could not be loaded after its retries; its cue is not shown. */
    void imageLoadFail(String url, long timeUs);

    /** Images around the position start to load; userSeek is false for the first load. */
    void startBuffering(boolean userSeek);

    /** The images around the position are loaded. */
    void bufferingComplete();
}
