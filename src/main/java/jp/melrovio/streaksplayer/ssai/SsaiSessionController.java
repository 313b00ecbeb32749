/*
 * Gets a server-side ad-insertion session for a media's current source and reports the outcome to
 * one SessionListener. prepare stores the request settings and then picks one of three paths. If
 * tracking is disabled or there is no source, it reports a null media plus an ad-info URL. If the
 * source URL already carries a session parameter, it reports the media plus an ad-info URL.
 * Otherwise fetchSession starts an SsaiSessionFetcher whose shared sessionCallback adds the
 * returned query to the source and reports the tracking URL and expiry. release detaches and
 * destroys the fetcher and drops the listener.
 */
package jp.melrovio.streaksplayer.ssai;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.ssai.api.session.SsaiSessionResponse;
import jp.melrovio.streaksplayer.streaks_api.SsaiSessionFetcher;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.SsaiSessionSettings;

public class SsaiSessionController {
    public static final String TAG = "a";
    /**
     * Receives every outcome from this controller. media is null when no session result is usable,
     * and expireSec is -1 unless the value came from a session response.
     */
    public interface SessionListener {
        void onSessionResult(STRMedia media, String trackingUrl, int expireSec);
    }

    private String baseUrl;
    private String userAgent;
    private String streaksClient;
    /**
     * Source picked by the latest fetchSession call; sessionCallback changes this object in place
     * by appending the session query to it.
     */
    private STRSource source;
    private STRMedia media;
    private SsaiSessionFetcher sessionApi;
    private SessionListener listener;

    /**
     * One callback instance is shared across fetchers, so removeCallback with this same object
     * detaches it from whichever fetcher is current.
     */
    private final StreaksApiCallback.SsaiSessionCallback sessionCallback = new StreaksApiCallback.SsaiSessionCallback() {
        @Override
        public void onSessionsReceived(List<SsaiSessionResponse> sessions) {
            if (!sessions.isEmpty() && source != null && media != null) {
                SsaiSessionResponse response = sessions.get(0);
                // Runs before notifyListener so the source's playback URL already holds the
                // session query when the listener acts on the result.
                source.appendQueryParameter(response.query);

                notifyListener(media, response.trackingUrl, response.expiresIn);
                sessionApi.removeCallback(this);
            }
            else {
                // An empty list, or a source or media still unset, is reported like a failure:
                // null media, null URL, -1.
                notifyListener(null, null, -1);
            }
        }

        @Override
        public void onGetModelFailed(Exception exception) {
            notifyListener(null,null, -1);
            sessionApi.removeCallback(this);
        }
    };

    /**
     * Reads the playback token from the source URL and starts a one-shot session request (interval
     * -1); the result comes later through sessionCallback.
     */
    private void fetchSession(STRMedia media) {
        STRSource currentSource = media.getCurrentSource();
        if (currentSource == null) {
            notifyListener(null, buildAdInfoUrl(media), -1);
            return;
        }
        source = currentSource;
        String token = "";
        if (!TextUtils.isEmpty(currentSource.getVideoUrl())) {
            // getQueryParameter yields null when the URL has no token parameter, so token can be
            // "" (empty URL) or null (parameter absent).
            token = Uri.parse(currentSource.getVideoUrl()).getQueryParameter("token");
        }
        // Removes the earlier fetcher first. Otherwise a late reply to a previous request could
        // still reach notifyListener through the shared callback.
        if (sessionApi != null) {
            sessionApi.removeCallback(sessionCallback);
            sessionApi.destroy();
        }
        sessionApi = new SsaiSessionFetcher();
        sessionApi.addCallback(sessionCallback);
        SsaiSessionSettings settings = new SsaiSessionSettings.Builder(null)
                .baseUrl(baseUrl)
                .streaksClient(streaksClient)
                .projectId(media.getProjectId())
                .mediaId(media.getId())
                .adFields(media.getAdFields())
                .sourceId(currentSource.getSourceId())
                .token(token)
                .userAgent(userAgent)
                .build();
        sessionApi.fetch(settings, -1);
    }

    /**
     * Results that arrive while no listener is set are dropped. prepare can report synchronously,
     * so setListener has to be called before prepare.
     */
    private void notifyListener(STRMedia media, String trackingUrl, int expire) {
        if (listener == null) return;
        listener.onSessionResult(media, trackingUrl, expire);
    }

    /**
     * Example: a video URL ending "?session=abc" returns false, while one ending "?token=t"
     * returns true. A null source or an empty URL also returns false.
     */
    public static boolean needsSession(STRSource source) {
        if (source == null) return false;
        String videoUrl = source.getVideoUrl();
        if (TextUtils.isEmpty(videoUrl)) return false;
        String sessionParam = Uri.parse(videoUrl)
                                        .getQueryParameter("session");
        return TextUtils.isEmpty(sessionParam);
    }

    /**
     * Example: project p and media m give base/projects/p/medias/m/ssai/ad_info, and the source
     * URL's encoded query is copied unchanged, so "?token=t" is carried over. A default base is
     * used only when baseUrl is null, not when it is empty.
     */
    private String buildAdInfoUrl(STRMedia media) {
        String base = baseUrl == null ? "https://ssai.api.player.example/v1" : baseUrl;
        Uri.Builder builder = Uri.parse(base)
                .buildUpon()
                .appendPath("projects")
                .appendPath(media.getProjectId())
                .appendPath("medias")
                .appendPath(media.getId())
                .appendPath("ssai")
                .appendPath("ad_info");
        STRSource currentSource = media.getCurrentSource();
        if (currentSource != null && currentSource.getVideoUrl() != null) {
            Uri sourceUri = Uri.parse(currentSource.getVideoUrl());
            builder.encodedQuery(sourceUri.getEncodedQuery());
        }
        return builder.toString();
    }

    /**
     * Also clears the listener, so any result produced after release goes nowhere; media and
     * source stay as they were.
     */
    public void release() {
        if (sessionApi != null) {
            sessionApi.removeCallback(sessionCallback);
            sessionApi.destroy();
            sessionApi = null;
        }
        listener = null;
    }

    /**
     * Throws through Assertions.checkNotNull when media is null. A source whose URL is empty
     * counts as needing no session and takes the ad-info path with the media.
     */
    public void prepare(STRMedia media, String userAgent, String baseUrl, String streaksClient) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(media);
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.streaksClient = streaksClient;
        this.media = media;
        STRSource currentSource = media.getCurrentSource();
        if (currentSource != null && currentSource.isSsaiTrackingEnabled()) {
            if (!needsSession(currentSource)) {
                notifyListener(media, buildAdInfoUrl(media), -1);
                return;
            }
            fetchSession(media);
            return;
        }
        notifyListener(null, buildAdInfoUrl(media), -1);
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }
}
