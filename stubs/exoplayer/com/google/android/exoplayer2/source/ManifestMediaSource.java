// Stand-in helper for the ExoPlayer fork's media sources: loads documents through the part-1 data
// sources and loader on the player's looper, and reports timelines, load events and errors to the
// player. A manifest that cannot be loaded or parsed ends in a source error.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.drm.d;
import com.google.android.exoplayer2.text.webvtt.WebvttParser;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.upstream.f;
import com.google.android.exoplayer2.upstream.r;

import java.io.IOException;
import java.util.List;

public abstract class ManifestMediaSource implements m {

    /** What to do with a loaded and parsed document (on the player's looper). */
    protected interface ResultHandler<T> {
        void onResult(T result) throws IOException;
    }

    protected final Uri uri;
    protected final f.a dataSourceFactory;
    protected final d<?> drmSessionManager;
    protected Handler handler;
    private n listener;
    private StreaksLoader loader;
    private boolean released = true;
    private boolean drmAcquired;

    protected ManifestMediaSource(Uri uri, f.a dataSourceFactory, d<?> drmSessionManager) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager != null ? drmSessionManager : d.a();
    }

    @Override
    public final void prepareSource(Handler handler, n listener) {
        this.handler = handler;
        this.listener = listener;
        this.released = false;
        this.drmAcquired = false;
        handler.post(() -> {
            if (!released) {
                loader = new StreaksLoader("Loader:" + getClass().getName());
                startLoading();
            }
        });
    }

    /** Starts loading the manifest; called on the player's looper. */
    protected abstract void startLoading();

    /** Called when the source is released. */
    protected void onReleased() {}

    /** Loads and parses a document; the result goes to the handler, a failure to the player as a source error. */
    protected final <T> void load(final Uri documentUri, r.a<T> parser, final ResultHandler<T> resultHandler) {
        if (released) {
            return;
        }
        r<T> loadable = new r<>(dataSourceFactory.a(), documentUri, 4, parser);
        loader.a(loadable, new StreaksLoader.b<r<T>>() {
            @Override
            public void onLoadCompleted(r<T> loadable, long elapsedRealtimeMs, long loadDurationMs) {
                if (released) {
                    return;
                }
                listener.onLoadCompleted(new n.b(documentUri), new n.c());
                try {
                    T result = loadable.c();
                    if (result == null) {
                        throw new IOException("Empty document: " + documentUri);
                    }
                    resultHandler.onResult(result);
                } catch (IOException e) {
                    fail(e);
                }
            }

            @Override
            public void onLoadCanceled(r<T> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
            }

            @Override
            public StreaksLoader.c onLoadError(r<T> loadable, long elapsedRealtimeMs, long loadDurationMs,
                    IOException error, int errorCount) {
                if (!released) {
                    listener.onLoadError(new n.b(documentUri), new n.c(), error, false);
                    fail(error);
                }
                return StreaksLoader.d;
            }
        }, 0);
    }

    /** Reports a new timeline and track groups. */
    protected final void publish(b0 timeline, x trackGroups, boolean isProtected) {
        if (released) {
            return;
        }
        if (isProtected && !drmAcquired) {
            drmAcquired = true;
            drmSessionManager.acquire(uri.toString(), handler, listener);
        }
        listener.onSourceInfoRefreshed(timeline, trackGroups);
    }

    /** Reports the cues of a text track. */
    protected final void publishTextCues(String formatId, List<WebvttParser.TimedCue> cues) {
        if (!released) {
            listener.onTextCues(formatId, cues);
        }
    }

    /** Reports a source error and stops. */
    protected final void fail(IOException error) {
        if (released) {
            return;
        }
        n l = listener;
        releaseSource();
        l.onSourceError(error);
    }

    protected final boolean isReleased() {
        return released;
    }

    @Override
    public final void releaseSource() {
        if (released) {
            return;
        }
        released = true;
        if (loader != null) {
            loader.e();
            loader = null;
        }
        onReleased();
    }
}
