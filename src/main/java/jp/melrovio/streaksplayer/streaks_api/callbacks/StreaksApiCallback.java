package jp.melrovio.streaksplayer.streaks_api.callbacks;

import java.util.List;

import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.model.STRLiveInfo;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.ssai.api.session.SsaiSessionResponse;

/**
 * Results of the STREAKS APIs. Every fetcher reports a failure through the shared
 * onGetModelFailed; each API has its own sub-interface for its model.
 */
public interface StreaksApiCallback {
    void onGetModelFailed(Exception e);

    interface EPGCallback extends StreaksApiCallback {
        /**
         * The timeline changed; each callback gets its own copy.
         */
        void onModelUpdated(STREPG epg);

        /**
         * The current position moved into another program.
         */
        <T extends STREPGEvent> void onProgramChanged(T newEvent);

        /**
         * The current program's data changed in a newer EPG.
         */
        <T extends STREPGEvent> void onProgramUpdated(T event);
    }

    interface LiveInfoCallback extends StreaksApiCallback {
        void onGetInfo(STRLiveInfo info);
    }

    interface PlaybackApiCallback extends StreaksApiCallback {
        void onGetMedia(STRMedia media);
    }

    interface SsaiSessionCallback extends StreaksApiCallback {
        void onSessionsReceived(List<SsaiSessionResponse> sessions);
    }

    interface TracksCallback extends StreaksApiCallback {
        void onGetTracks(STRTracks tracks);
    }
}
