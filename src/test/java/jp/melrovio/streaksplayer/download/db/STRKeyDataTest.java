/*
 * Stores a Widevine key map for a media's asset id through STRKeyData and reads it back, checking
 * the keys are kept per asset. It then lays out an offline download: a protected manifest under
 * STRMovieFileDir/<assetId> and a media row with an expiry one hour ahead. A controller playing
 * the media offline must become READY using only local data. Moving the expiry into the past and
 * preparing again must end in LICENSE_ERROR. The controller needs createPlayer, then setMedia,
 * then prepare.
 */
package jp.melrovio.streaksplayer.download.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.download.enums.LicenseType;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import testutil.LocalServer;

/** Offline licence keys: stored per asset, applied by a controller playing it offline while valid. */
@RunWith(RobolectricTestRunner.class)
public class STRKeyDataTest {
    /**
     * The ContentProtection element marks the video set as protected, so playback cannot proceed
     * without keys.
     */
    static final String PROTECTED_MPD = "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"><Period>"
            + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>"
            + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\"/></AdaptationSet></Period></MPD>";

    @Test
    public void keysAreReadBackPerAssetAppliedOfflineAndExpiredKeysEndInLicenseError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.start();
        // The manifest and licence URLs point at the local server, where nothing is put, so any
        // remote fetch would show up in server.requests.
        STRMedia media = new STRMedia(server.url("/movie.mpd"), DeliveryMethod.MPEG_DASH, server.url("/license"),
                DrmType.WIDE_VINE);
        // Offline play makes the controller take its manifest and keys from local storage instead
        // of these URLs.
        media.setIsOfflinePlay(true);
        String assetId = media.getAssetId();

        STRKeyData.getInstance().update(context, assetId, LicenseType.WIDEVINE, Map.of("kid1", new byte[] {1, 2}));
        Map<String, byte[]> keys = STRKeyData.getInstance().getOfflineLicenseKeys(context, assetId);
        assertEquals(1, keys.size());
        assertArrayEquals(new byte[] {1, 2}, keys.get("kid1"));
        // Keys stored under one asset id are not returned for another, which gives an empty map.
        assertTrue(STRKeyData.getInstance().getOfflineLicenseKeys(context, "another-asset").isEmpty());

        // The manifest is written where offline playback of this asset id is expected to find it,
        // as index.mpd inside the asset's own directory.
        File dir = new File(context.getFilesDir(), "STRMovieFileDir/" + assetId);
        dir.mkdirs();
        Files.write(new File(dir, "index.mpd").toPath(), PROTECTED_MPD.getBytes(StandardCharsets.UTF_8));
        ContentValues row = new ContentValues();
        row.put("download_asset_id", assetId);
        // An expiry 3,600,000 ms (one hour) ahead keeps the stored keys valid for the first
        // prepare.
        row.put("expired_at", System.currentTimeMillis() + 3600000L);
        STRDataDbHelper.getInstance(context).getWritableDatabase().insert("str_media_data", null, row);

        List<LifecycleEvent> events = new ArrayList<>();
        List<String> keysLoaded = new ArrayList<>();
        STRPlayBackController controller = new STRPlayBackController.Builder(context).build();
        controller.addPlayerListener(new STRPlayerListener() {
            @Override
            public void onReceiveLifecycleEvent(LifecycleEvent event) {
                events.add(event);
            }

            @Override
            public void onLoadSucceed(String url) {
                keysLoaded.add(url);
            }
        });
        // The player needs a surface before the media is set and prepared.
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)));
        controller.setMedia(media);
        controller.prepare();
        // Loaded: the manifest file, then the keys, from the store: no licence request reaches the server.
        LocalServer.await(() -> events.contains(LifecycleEvent.READY) && keysLoaded.size() == 2);
        // An empty request log shows that neither the manifest nor a licence was fetched from the
        // server.
        assertTrue(server.requests.isEmpty());

        // Reuses the same row values with the expiry 1 s in the past and matches the existing row
        // by asset id.
        row.put("expired_at", System.currentTimeMillis() - 1000);
        STRDataDbHelper.getInstance(context).getWritableDatabase()
                .update("str_media_data", row, "download_asset_id=?", new String[] {assetId});
        // Setting the same media and preparing again makes the controller check the expiry anew,
        // which now fails as a licence error.
        controller.setMedia(media);
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.LICENSE_ERROR));
        controller.release();
        server.stop();
    }
}
