// Stand-in for the ExoPlayer 2.11.5 fork's HttpDataSource and DefaultHttpDataSource
// (`upstream.StreaksHttpDataSource`, made by `upstream.n`). It really reads over
// HttpURLConnection: GET, POST with a body, HEAD; the User-Agent and the properties set with
// `a(name, value)`; connect and read timeouts; redirects (same protocol through the platform, or,
// when cross-protocol redirects are allowed, up to 20 followed here). A response code outside
// 200-299 throws InvalidResponseCodeException (code in `c`); other I/O failures are wrapped in
// HttpDataSourceException with the original exception as cause.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Open, read and close notify no transfer listeners in this stub, unlike ExoPlayer's
 * DefaultHttpDataSource, which reports the start, the bytes and the end of each transfer.
 */
public class StreaksHttpDataSource implements f {

    /** Stands for HttpDataSource.Factory. */
    public interface b extends f.a {
        @Override
        StreaksHttpDataSource a();
    }

    /** Stands for HttpDataSource.HttpDataSourceException. */
    public static class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message, @Nullable IOException cause) {
            super(message, cause);
        }
    }

    /** Stands for HttpDataSource.InvalidResponseCodeException; `c` is the response code. */
    public static final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int c;

        public InvalidResponseCodeException(int responseCode, @Nullable String responseMessage) {
            super("Response code: " + responseCode + (responseMessage != null ? " " + responseMessage : ""), null);
            this.c = responseCode;
        }
    }

    private static final int MAX_REDIRECTS = 20;

    @Nullable
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> requestProperties = new HashMap<>();

    @Nullable
    private HttpURLConnection connection;
    @Nullable
    private InputStream inputStream;
    private long bytesToRead;
    private long bytesRead;

    StreaksHttpDataSource(@Nullable String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
                          boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /** Sets a request header sent with every request of this data source. */
    public void a(String name, String value) {
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
    }

    @Override
    public long open(h dataSpec) throws IOException {
        bytesRead = 0;
        HttpURLConnection conn;
        int responseCode;
        try {
            conn = connect(dataSpec);
            connection = conn;
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.a_4, e);
        }
        if (responseCode < 200 || responseCode > 299) {
            String message = null;
            try {
                message = conn.getResponseMessage();
            } catch (IOException ignored) {
                // the code alone is reported
            }
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, message);
        }
        try {
            inputStream = conn.getInputStream();
            // A server that ignores the Range header answers 200 with the whole body.
            if (responseCode == 200 && dataSpec.position != 0) {
                // The unrequested leading bytes are skipped here in open, whereas
                // DefaultHttpDataSource only records the count and skips them on the first read.
                long toSkip = dataSpec.position;
                while (toSkip > 0) {
                    long skipped = inputStream.skip(toSkip);
                    if (skipped <= 0) {
                        if (inputStream.read() == -1) {
                            throw new java.io.EOFException();
                        }
                        skipped = 1;
                    }
                    toSkip -= skipped;
                }
            }
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to read " + dataSpec.a_4, e);
        }
        if (dataSpec.length != -1) {
            bytesToRead = dataSpec.length;
        } else {
            boolean compressed = "gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"));
            // Only Content-Length is read here, unlike DefaultHttpDataSource, which also parses
            // Content-Range and takes the larger length when the two disagree.
            long contentLength = compressed ? -1 : conn.getContentLengthLong();
            bytesToRead = contentLength >= 0 ? contentLength : -1;
        }
        return bytesToRead;
    }

    private HttpURLConnection connect(h dataSpec) throws IOException {
        URL url = new URL(dataSpec.a_4.toString());
        int method = dataSpec.httpMethod;
        byte[] body = dataSpec.httpBody;
        if (!allowCrossProtocolRedirects) {
            return makeConnection(url, method, body, dataSpec, true);
        }
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection conn = makeConnection(url, method, body, dataSpec, false);
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            boolean redirect = code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            // A redirect code without a Location header returns that response here, so open then
            // throws InvalidResponseCodeException; DefaultHttpDataSource instead throws a
            // ProtocolException, which reaches the caller wrapped in HttpDataSourceException.
            if (!redirect || location == null) {
                return conn;
            }
            conn.disconnect();
            URL next = new URL(url, location);
            String protocol = next.getProtocol();
            if (!"https".equals(protocol) && !"http".equals(protocol)) {
                throw new IOException("Unsupported protocol redirect: " + protocol);
            }
            url = next;
            if (method == 2 && code != 307 && code != 308) {
                // 300-303 turn a POST into a GET without a body
                method = 1;
                body = null;
            }
        }
        // DefaultHttpDataSource throws NoRouteToHostException here. This stub throws a plain
        // IOException, and either one is wrapped by open as "Unable to connect".
        throw new IOException("Too many redirects: " + MAX_REDIRECTS);
    }

    private HttpURLConnection makeConnection(URL url, int method, @Nullable byte[] body, h dataSpec,
                                             boolean followRedirects) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeoutMillis);
        conn.setReadTimeout(readTimeoutMillis);
        synchronized (requestProperties) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                conn.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        if (dataSpec.position != 0 || dataSpec.length != -1) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != -1) {
                range += (dataSpec.position + dataSpec.length - 1);
            }
            conn.setRequestProperty("Range", range);
        }
        if (!TextUtils.isEmpty(userAgent)) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        if ((dataSpec.flags & 1) == 0) {
            conn.setRequestProperty("Accept-Encoding", "identity");
        }
        conn.setInstanceFollowRedirects(followRedirects);
        conn.setRequestMethod(method == 2 ? "POST" : method == 3 ? "HEAD" : "GET");
        if (method == 2 && body != null) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            conn.connect();
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        } else {
            conn.connect();
        }
        return conn;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != -1) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return -1;
            }
            readLength = (int) Math.min(readLength, remaining);
        }
        InputStream in = inputStream;
        if (in == null) {
            throw new IOException("not open");
        }
        int n;
        try {
            n = in.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read " + getUri(), e);
        }
        if (n == -1) {
            if (bytesToRead != -1) {
                throw new HttpDataSourceException("Unable to read " + getUri(), new java.io.EOFException());
            }
            return -1;
        }
        bytesRead += n;
        return n;
    }

    @Nullable
    @Override
    public Uri getUri() {
        HttpURLConnection conn = connection;
        return conn == null ? null : Uri.parse(conn.getURL().toString());
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to close " + getUri(), e);
                }
            }
        } finally {
            inputStream = null;
            closeConnection();
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
