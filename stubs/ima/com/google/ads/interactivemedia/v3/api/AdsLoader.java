// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers each AdsRequest on the main looper, never inside requestAds. The VAST is the request's
 * ads response, or else the body of a plain GET of its ad tag URL. Its first linear ad (MediaFile
 * URL, Duration and skipoffset) gives an AdsManager; an unreadable tag, or one without a linear
 * ad, gives an AdErrorEvent (LOAD, VAST_EMPTY_RESPONSE).
 */
public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private static final int DEFAULT_VAST_LOAD_TIMEOUT_MS = 8000;

    private final AdDisplayContainer adDisplayContainer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    AdsLoader(AdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.remove(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }

    /** Drops every listener, so requests still under way answer no one. */
    public void release() {
        loadedListeners.clear();
        errorListeners.clear();
    }

    public void contentComplete() {
        // Nothing to do: the stand-in schedules no post-roll of its own.
    }

    /** The request's fields are read now, since callers reuse one request for every roll. */
    public void requestAds(AdsRequest request) {
        final String adTagUrl = request.adTagUrl;
        final String adsResponse = request.adsResponse;
        final Object userRequestContext = request.userRequestContext;
        final int timeoutMs = request.vastLoadTimeoutMs > 0
                ? (int) request.vastLoadTimeoutMs : DEFAULT_VAST_LOAD_TIMEOUT_MS;
        new Thread(() -> {
            LinearAd linearAd;
            try {
                // A Wrapper ad's redirect is not followed here, unlike the real SDK, which fetches
                // the wrapped VAST; a wrapper without its own MediaFile ends as an error.
                String vast = adsResponse != null ? adsResponse : get(adTagUrl, timeoutMs);
                linearAd = readFirstLinearAd(vast);
            } catch (Exception e) {
                // Every failure (HTTP status, timeout, bad XML, bad time format) ends as the same
                // VAST_EMPTY_RESPONSE error, whereas the real SDK reports distinct codes such as a
                // load timeout.
                linearAd = null;
            }
            final LinearAd result = linearAd;
            mainHandler.post(() -> answer(result, userRequestContext));
        }, "ima-stand-in-request").start();
    }

    private void answer(LinearAd linearAd, Object userRequestContext) {
        if (linearAd == null) {
            AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.LOAD,
                    AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No linear ad in the VAST response"));
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(event);
            }
            return;
        }
        // One request gives exactly one ad played at once; VMAP ad breaks and pods of several ads,
        // which the real SDK schedules, are not supported.
        AdsManager adsManager = new AdsManager(adDisplayContainer.player, linearAd.ad,
                new AdMediaInfo(linearAd.mediaUrl));
        AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(adsManager, userRequestContext);
        for (AdsLoadedListener listener : loadedListeners) {
            listener.onAdsManagerLoaded(event);
        }
    }

    private static String get(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static final class LinearAd {
        final Ad ad;
        final String mediaUrl;

        LinearAd(Ad ad, String mediaUrl) {
            this.ad = ad;
            this.mediaUrl = mediaUrl;
        }
    }

    /** Null when the first Ad element that has a Linear creative lacks a MediaFile or Duration. */
    private static LinearAd readFirstLinearAd(String vast) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(vast.getBytes(StandardCharsets.UTF_8)));
        NodeList ads = document.getElementsByTagName("Ad");
        for (int i = 0; i < ads.getLength(); i++) {
            Element adElement = (Element) ads.item(i);
            NodeList linears = adElement.getElementsByTagName("Linear");
            if (linears.getLength() == 0) {
                continue;
            }
            Element linear = (Element) linears.item(0);
            // Takes the first MediaFile whatever its type or bitrate, whereas the real SDK chooses
            // among them using the rendering settings' MIME types and bitrate.
            String mediaUrl = text(linear, "MediaFile");
            String duration = text(linear, "Duration");
            if (mediaUrl == null || duration == null) {
                return null;
            }
            Element creative = (Element) linear.getParentNode();
            double durationSec = toSeconds(duration);
            String skipOffset = linear.getAttribute("skipoffset");
            double skipOffsetSec = skipOffset.isEmpty() ? -1 : skipOffset.endsWith("%")
                    ? durationSec * Double.parseDouble(skipOffset.substring(0, skipOffset.length() - 1)) / 100
                    : toSeconds(skipOffset);
            Ad ad = new Ad(adElement.getAttribute("id"), text(adElement, "AdSystem"),
                    text(adElement, "AdTitle"), text(adElement, "Description"),
                    creative.getAttribute("id"), durationSec, skipOffsetSec);
            return new LinearAd(ad, mediaUrl);
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        String text = nodes.item(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" to seconds. */
    private static double toSeconds(String duration) {
        String[] parts = duration.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                + Double.parseDouble(parts[2]);
    }
}
