package testutil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Serves what a test puts, on 127.0.0.1 and a free port; unknown paths answer 404. */
public final class LocalServer {
    private final HttpServer server;
    private final Map<String, Object[]> responses = new ConcurrentHashMap<>();
    /** "METHOD path body" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Path and query ("path?query") of every request, in order. */
    public final List<String> uris = new CopyOnWriteArrayList<>();
    /** Headers of the latest request. */
    public volatile Headers lastHeaders;

    private LocalServer(HttpServer server) {
        this.server = server;
    }

    public static LocalServer start() throws IOException {
        LocalServer s = new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        s.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            s.lastHeaders = exchange.getRequestHeaders();
            s.uris.add(exchange.getRequestURI().toString());
            s.requests.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
            Object[] response = s.responses.getOrDefault(path, new Object[] {404, "not found"});
            byte[] bytes = response[1] instanceof byte[] ? (byte[]) response[1] : ((String) response[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) response[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        s.server.start();
        return s;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void put(String path, int status, String body) {
        responses.put(path, new Object[] {status, body});
    }

    /** Serves bytes as they are (an image, for example). */
    public void put(String path, int status, byte[] body) {
        responses.put(path, new Object[] {status, body});
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper's clock ms forward, running what falls due. */
    public static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper until done holds, its clock going no faster than real time (so the code's own
     * timeouts do not run out while background loads are under way); fails after 20 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
