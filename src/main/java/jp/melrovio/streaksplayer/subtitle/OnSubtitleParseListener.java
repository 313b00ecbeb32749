package jp.melrovio.streaksplayer.subtitle;

/**
 * Hears the end of loading a subtitle's WebVTT files. Calls come on the main thread.
 */
public interface OnSubtitleParseListener {

    /** Every file is loaded or has failed; the cues of those that loaded are set. */
    void onParseFinished();

    /** A file could not be loaded or parsed; the second argument is its URL. */
    void onParseFailed(Exception e, String url);
}
