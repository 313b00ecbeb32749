package jp.melrovio.streaksplayer.download;

import android.content.Context;

import jp.melrovio.streaksplayer.download.db.STRMediaData;
import jp.melrovio.streaksplayer.model.STRDownloadStatus;

/**
 * The offline-download facade: where downloads go and how far each asset has come.
 */
public final class STROfflinePlaybackManager {

    private static STROfflinePlaybackManager singleton;

    /** The application context of the first call that passes one. */
    private Context context;

    public static synchronized STROfflinePlaybackManager getInstance() {
        if (singleton == null) {
            singleton = new STROfflinePlaybackManager();
        }
        return singleton;
    }

    private synchronized void keep(Context context) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * @return the root download folder (the app's files folder, as the player reads it), or null
     *     before any call has passed a Context
     */
    public synchronized String getPath() {
        return context == null ? null : String.valueOf(context.getFilesDir());
    }

    /**
     * @return the stored status of the asset, or null when it has not been downloaded
     */
    public STRDownloadStatus getDownloadStatus(Context context, String assetId) {
        keep(context);
        return STRMediaData.getInstance().getDownloadStatus(context, assetId);
    }
}
