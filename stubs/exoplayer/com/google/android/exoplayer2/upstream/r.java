// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's ParsingLoadable (`upstream.r`) and its
// Parser (`r.a`): on the loader's thread it opens the data source, hands the stream to the
// parser and keeps the result. Field names `a_4` (the DataSpec) and `b` (the data type) are the
// fork's.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.c0;

import java.io.IOException;
import java.io.InputStream;

public final class r<T> implements StreaksLoader.e {

    /** Stands for ParsingLoadable.Parser. */
    public interface a<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    /** The spec of the data to load. */
    public final h a_4;
    /** The data type, handed to the retry policies. */
    public final int b;

    private final s dataSource;
    private final a<? extends T> parser;
    @Nullable
    private volatile T result;

    /** Loads the URI with a GET that allows a compressed response. */
    public r(f dataSource, Uri uri, int type, a<? extends T> parser) {
        this(dataSource, new h(uri, null, 1, null, 0L, 0L, -1L, null, 1), type, parser);
    }

    public r(f dataSource, h dataSpec, int type, a<? extends T> parser) {
        this.dataSource = new s(dataSource);
        this.a_4 = dataSpec;
        this.b = type;
        this.parser = parser;
    }

    /** The parsed result, or null before a successful load. */
    @Nullable
    public final T c() {
        return result;
    }

    @Override
    public final void cancelLoad() {
        // Nothing to do: the load ends when the parser returns.
    }

    @Override
    public final void load() throws IOException {
        dataSource.f();
        g inputStream = new g(dataSource, a_4);
        try {
            inputStream.b();
            Uri uri = dataSource.getUri();
            result = parser.parse(uri != null ? uri : a_4.a_4, inputStream);
        } finally {
            c0.a(inputStream);
        }
    }
}
