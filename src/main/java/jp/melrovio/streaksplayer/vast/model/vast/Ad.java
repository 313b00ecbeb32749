package jp.melrovio.streaksplayer.vast.model.vast;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import jp.melrovio.streaksplayer.vast.model.TrackingEvent;
import jp.melrovio.streaksplayer.vast.xml.XMLArray;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;
import lib.player.core.util.HttpUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * One VAST Ad: an InLine ad that can be played, or a Wrapper pointing at another VAST.
 */
public class Ad implements Serializable {
    public static final long serialVersionUID = -1794256281377408437L;

    /** Wrapper chains longer than this are reported as failed. */
    private static final int MAX_WRAPPER_DEPTH = 5;

    public interface OnAdPullListener {
        void onAdPulled(Ad ad, boolean succeed);
    }

    public static class InLine implements Serializable {
        public static final long serialVersionUID = 2603948510837201164L;

        public ArrayList<Tracking> impressions;
        public ArrayList<Creative> creatives = new ArrayList<>();

        public InLine(XMLObject xml) throws XMLDomParseException {
            impressions = Tracking.createFromXML(xml, "Impression", TrackingEvent.Impression);
            // VAST 1 holds its linear ad in a Video element.
            XMLObject video = xml.findObject("Video");
            if (video != null) {
                creatives.add(Creative.createFromVideoLinearAd(LinearAd.createFromVAST1Video(video)));
            }
            XMLObject creativesNode = xml.findObject("Creatives");
            XMLArray creativeArray = creativesNode == null ? null : creativesNode.findArray("Creative");
            if (creativeArray != null) {
                for (Object creative : creativeArray) {
                    creatives.add(new Creative((XMLObject) creative));
                }
            }
        }

        /**
         * The first linear creative not yet shown, or null.
         */
        public Creative getNextLinearCreative() {
            for (Creative creative : creatives) {
                if (creative.linearAd != null && !creative.isAppeared()) {
                    return creative;
                }
            }
            return null;
        }
    }

    /**
     * Its impressions and creatives hold only tracking, merged into the ad it leads to.
     */
    public static class Wrapper extends InLine {
        public static final long serialVersionUID = 8166340627950263340L;

        public String vastAdTagUri;

        public Wrapper(XMLObject xml) throws XMLDomParseException {
            super(xml);
            vastAdTagUri = xml.getTextOrDefault("VASTAdTagURI", null);
        }
    }

    public InLine inline;
    public Wrapper wrapper;

    public Ad(XMLObject xml) throws XMLDomParseException {
        XMLObject inlineNode = xml.findObject("InLine");
        if (inlineNode != null) {
            inline = new InLine(inlineNode);
        }
        XMLObject wrapperNode = xml.findObject("Wrapper");
        if (wrapperNode != null) {
            wrapper = new Wrapper(wrapperNode);
        }
    }

    public boolean hasInLine() {
        return inline != null;
    }

    public boolean hasWrapper() {
        return wrapper != null;
    }

    /**
     * This ad takes the content of other, and its own impressions and linear tracking are added
     * to other's, so they are sent as well. Throws (NullPointerException) when either ad has
     * neither InLine nor Wrapper, leaving this ad unchanged.
     */
    public void merge(Ad other) {
        InLine from = hasInLine() ? inline : wrapper;
        InLine to = other.hasInLine() ? other.inline : other.wrapper;
        to.impressions.addAll(from.impressions);
        Creative linear = to.getNextLinearCreative();
        if (linear != null) {
            for (Creative creative : from.creatives) {
                if (creative.linearAd != null) {
                    linear.linearAd.trackingEvents.addAll(creative.linearAd.trackingEvents);
                }
            }
        }
        inline = other.inline;
        wrapper = other.wrapper;
    }

    /**
     * Follows the wrapper's VAST tag URI until an InLine ad is found, then reports on the main
     * thread whether one was found.
     */
    public void pullInLine(final OnAdPullListener listener) {
        pullInLine(listener, 0);
    }

    private void pullInLine(final OnAdPullListener listener, final int depth) {
        if (hasInLine() || !hasWrapper() || TextUtils.isEmpty(wrapper.vastAdTagUri) || depth >= MAX_WRAPPER_DEPTH) {
            postAd(listener, hasInLine());
            return;
        }
        HttpUtil.request(wrapper.vastAdTagUri, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postAd(listener, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        postAd(listener, false);
                        return;
                    }
                    merge(new VAST(new XMLObject(r.body().string(), null).getObject("VAST")).ad);
                } catch (Exception e) {
                    postAd(listener, false);
                    return;
                }
                pullInLine(listener, depth + 1);
            }
        });
    }

    private void postAd(final OnAdPullListener listener, final boolean succeed) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdPulled(Ad.this, succeed));
    }
}
