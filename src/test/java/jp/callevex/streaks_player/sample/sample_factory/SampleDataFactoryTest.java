package jp.callevex.streaks_player.sample.sample_factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMedia;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMediaGroup;
import jp.callevex.streaks_player.sample.sample_factory.entity.StreaksApiMedia;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;

/** The catalogues from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class SampleDataFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SampleDataFactory factory = new SampleDataFactory();

    @Test
    public void readsTheCataloguesAndGivesEmptyListsWithoutTheFiles() {
        List<SampleMediaGroup> groups = factory.createSampleMedias(context);
        assertEquals(2, groups.size());
        assertEquals("VOD", groups.get(0).name);
        SampleMedia dash = groups.get(0).medias.get(1);
        assertEquals(DeliveryMethod.MPEG_DASH, dash.deliveryMethod);
        assertEquals(DrmType.WIDE_VINE, dash.drmType);
        assertEquals("http://127.0.0.1:8080/license/widevine", dash.licenseUri);
        assertEquals(DeliveryMethod.HLS, groups.get(1).medias.get(0).deliveryMethod);
        assertFalse(factory.createBGSampleMedia(context).get(0).medias.get(0).isSeparatedMedia);
        assertEquals("http://127.0.0.1:8080/ads/preroll.xml", factory.createADSampleMedia(context).get(0).medias.get(0).adUri);
        assertEquals(List.of(new StreaksApiMedia("STREAKS VOD", "sample-api-key", "sample-project", "sample-vod")),
                factory.createStreaksApiMedias(context));

        // The framework's own assets hold none of the files.
        Context bare = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertTrue(factory.createSampleMedias(bare).isEmpty());
        assertTrue(factory.createStreaksApiMedias(bare).isEmpty());
    }
}
