// Stand-in for the ExoPlayer fork's DefaultDrmSessionManager and its Builder (`b`). Nothing is
// decrypted: it keeps what it is given and, when a protected source asks for keys, either uses the
// offline keys it holds or runs a key request through its callback, then tells its listeners on
// their handler; a failure also goes to the source's listener (the player).
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreaksDefaultDrmSessionManager<T> implements d<T> {

    /** Builder. */
    public static final class b {
        private UUID uuid = com.google.android.exoplayer2.e.d;
        private j.Provider provider = j.a_4;
        private boolean multiSession;

        public b() {}

        public b a(UUID uuid, j.Provider provider) {
            this.uuid = uuid;
            this.provider = provider;
            return this;
        }

        /** Multi-session (key rotation). */
        public b a(boolean multiSession) {
            this.multiSession = multiSession;
            return this;
        }

        public StreaksDefaultDrmSessionManager<g> a(MediaDrmCallback callback) {
            return new StreaksDefaultDrmSessionManager<>(uuid, provider, callback, multiSession);
        }
    }

    private static final class ListenerAndHandler {
        final Handler handler;
        final com.google.android.exoplayer2.drm.b listener;

        ListenerAndHandler(Handler handler, com.google.android.exoplayer2.drm.b listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    private final UUID uuid;
    private final j.Provider provider;
    private final MediaDrmCallback callback;
    private final boolean multiSession;
    private final CopyOnWriteArrayList<ListenerAndHandler> listeners = new CopyOnWriteArrayList<>();
    private int securityLevel;
    private int mode;
    private Map<?, ?> offlineKeys;

    StreaksDefaultDrmSessionManager(UUID uuid, j.Provider provider, MediaDrmCallback callback, boolean multiSession) {
        this.uuid = uuid;
        this.provider = provider;
        this.callback = callback;
        this.multiSession = multiSession;
    }

    /** Adds a listener called on the handler. */
    public void a(Handler handler, com.google.android.exoplayer2.drm.b listener) {
        listeners.add(new ListenerAndHandler(handler, listener));
    }

    /** Security level. */
    public void a(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    /** Mode (1 = playback with the given offline keys). */
    public void a(int mode, Map offlineKeys) {
        this.mode = mode;
        this.offlineKeys = offlineKeys;
    }

    @Override
    public void acquire(String contentUrl, Handler handler, com.google.android.exoplayer2.source.n listener) {
        if (mode == 1 && offlineKeys != null && !offlineKeys.isEmpty()) {
            notifyLoaded(contentUrl);
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                callback.executeKeyRequest(uuid, null, new byte[0]);
                notifyLoaded(contentUrl);
            } catch (Exception e) {
                for (ListenerAndHandler l : listeners) {
                    l.handler.post(() -> l.listener.onDrmKeyLoadFailed(contentUrl, e));
                }
                handler.post(() -> listener.onDrmError(e));
            }
        }, "DrmKeyRequest");
        thread.setDaemon(true);
        thread.start();
    }

    private void notifyLoaded(String contentUrl) {
        for (ListenerAndHandler l : listeners) {
            l.handler.post(() -> l.listener.onDrmKeysLoaded(contentUrl));
        }
    }
}
