// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's DefaultHttpDataSourceFactory
// (`upstream.n`): each `a()` makes a new StreaksHttpDataSource with the user agent, timeouts
// (8000 ms by default) and redirect rule given here. A null or empty user agent sends none.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

public class n implements StreaksHttpDataSource.b {

    private static final int DEFAULT_TIMEOUT_MILLIS = 8000;

    @Nullable
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public n(@Nullable String userAgent) {
        this(userAgent, DEFAULT_TIMEOUT_MILLIS, DEFAULT_TIMEOUT_MILLIS, false);
    }

    public n(@Nullable String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
             boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public StreaksHttpDataSource a() {
        return new StreaksHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis,
                allowCrossProtocolRedirects);
    }
}
