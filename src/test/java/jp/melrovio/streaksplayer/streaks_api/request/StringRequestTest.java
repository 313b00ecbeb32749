/*
 * Runs StringRequest on the main looper against a LocalServer, and get stores the callback's
 * outcome in result or failure, waiting until one of them is set. One test checks the text
 * returned and the headers taken from StreaksApiSettings; the other checks that a 404 ends in
 * onFail after repeated attempts.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import testutil.LocalServer;

/** A StringRequest against a local server: the document, and a 404 after the policy's retries. */
@RunWith(RobolectricTestRunner.class)
public class StringRequestTest {
    private LocalServer server;
    private String result;
    private Exception failure;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void get(String path) throws InterruptedException {
        // The settings carry the URL, the value sent as User-Agent and the value sent as
        // X-Streaks-Client, as the first test checks.
        StreaksApiSettings settings = new StreaksApiSettings(server.url(path), "test-agent", "test-client");
        new StringRequest(Looper.getMainLooper()).getModel(settings, new ApiRequest.Callback<String>() {
            @Override
            public void onSuccess(String model) {
                result = model;
            }

            @Override
            public void onFail(Exception e) {
                failure = e;
            }
        });
        LocalServer.await(() -> result != null || failure != null);
    }

    @Test
    public void fetchesTheDocumentWithTheSettingsHeaders() throws Exception {
        server.put("/doc.txt", 200, "  first line \r\nsecond\n");

        get("/doc.txt");

        assertNull(failure);
        // Each line is trimmed, the CRLF becomes a plain newline and the trailing newline is
        // dropped.
        assertEquals("first line\nsecond", result);
        assertEquals("test-agent", server.lastHeaders.getFirst("User-Agent"));
        assertEquals("test-client", server.lastHeaders.getFirst("X-Streaks-Client"));
    }

    @Test
    public void notFoundEndsInOnFailAfterTwoRetries() throws Exception {
        get("/missing.json");

        assertNull(result);
        assertTrue(failure instanceof StreaksHttpDataSource.InvalidResponseCodeException);
        assertEquals(404, ((StreaksHttpDataSource.InvalidResponseCodeException) failure).c);
        // Three requests: the first attempt plus the two retries the test name counts.
        assertEquals(3, server.requests.size());
    }
}
