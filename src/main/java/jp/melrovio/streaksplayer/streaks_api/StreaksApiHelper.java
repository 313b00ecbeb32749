/*
 * Static factories that hand out a new API caller on every call, with no caching or sharing. Each
 * caller owns its own fetcher, so the code that asks for one is responsible for calling destroy on
 * it.
 */
package jp.melrovio.streaksplayer.streaks_api;

/**
 * Helper for retrieving StreaksApiChecker.
 */
public class StreaksApiHelper {
    public static LiveInfoApiCaller getLiveInfoApiCaller() {
        return new LiveInfoCheckerImpl();
    }

    public static PlaybackApiCaller getPlaybackApiCaller() {
        return new PlaybackCheckerImpl();
    }

    public static EPGChecker getEPGChecker() {
        return new EPGCheckerImpl();
    }

    public static TracksChecker getTracksChecker() {
        return new TracksCheckerImpl();
    }

}
