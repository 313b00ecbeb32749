/*
 * Holds a VMAP break's ad content, which is inline VAST, custom VAST data or a URI to fetch VAST
 * from, and resolves it into an inline ad on demand. pullAd reports success at once when the
 * stored ad is already inline. Otherwise it downloads from adTagURI, merges the result into the
 * stored ad and hands the listener on to the ad's pullInLine. Results decided here reach the
 * listener through postAd on the main thread.
 */
package jp.melrovio.streaksplayer.vast.model.vmap;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import lib.player.core.util.HttpUtil;

import java.io.IOException;
import java.io.Serializable;

import jp.melrovio.streaksplayer.vast.model.TemplateType;
import jp.melrovio.streaksplayer.vast.model.vast.Ad;
import jp.melrovio.streaksplayer.vast.model.vast.VAST;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AdSource implements Serializable {
    public static final String TAG = AdSource.class.getSimpleName();

    public static final long serialVersionUID = -2301452849326230418L;

    public TemplateType customAdDataTempleteType;
    public String id;
    public boolean allowMultipleAds;
    public boolean followRedirects;
    public TemplateType adTagURITempleteType;

    /**
     * Null when VASTAdData is absent or fails to parse; pullAd may later fill or replace it.
     */
    public VAST vastAdData;
    public VAST customAdData;
    public String adTagURI;

    public AdSource() {
    }

    public AdSource(XMLObject xml) {
        id = xml.getStringOrDefault("id", null);
        allowMultipleAds = xml.getBooleanOrDefault("allowMultipleAds", false);
        followRedirects = xml.getBooleanOrDefault("followRedirects", false);

        // A missing VASTAdData, or one whose VAST fails to parse, leaves vastAdData null instead
        // of failing the whole break. Its VAST is read as the element's child, as VMAP writes it.
        try {
            XMLObject xmlVastAdData = xml.getObject("VASTAdData");
            vastAdData = new VAST(xmlVastAdData);
        } catch (XMLDomParseException e) {
        }

        try {
            // CustomAdData is optional, and the element itself is passed to VAST. If that parse
            // throws, the template type may already be set while customAdData stays null.
            XMLObject xmlCustomAdData = xml.findObject("CustomAdData");
            if (xmlCustomAdData != null) {
                customAdDataTempleteType = TemplateType.fromString(xmlCustomAdData.getStringOrDefault("templateType", null));
                customAdData = new VAST(xmlCustomAdData);
            }
        } catch (XMLDomParseException e) {
        }

        XMLObject xmlAdTagURI = xml.findObject("AdTagURI");
        if (xmlAdTagURI != null) {
            adTagURI = xmlAdTagURI.getText();
            adTagURITempleteType = TemplateType.fromString(xmlAdTagURI.getStringOrDefault("templateType", null));
        }
    }

    /**
     * Null whenever no VAST has been parsed or pulled.
     */
    public Ad getAd() {
        if (vastAdData != null) {
            return vastAdData.ad;
        }
        return null;
    }

    /**
     * Does nothing without a listener. The Runnable calls getAd when it runs on the main thread,
     * so it reports whatever vastAdData holds at that moment, not what it held at post time.
     */
    private void postAd(final Ad.OnAdPullListener listener, final boolean succeed) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (listener != null)
                    listener.onAdPulled(getAd(), succeed);
            }
        });
    }

    /**
     * Has three outcomes. An ad that is already inline posts success. A non-empty adTagURI starts
     * an asynchronous request and returns. Anything else, such as a wrapper ad with no URI, posts
     * failure.
     */
    public void pullAd(final Ad.OnAdPullListener listener) {
        Ad ad = getAd();
        boolean ret = false;
        if (ad != null && ad.hasInLine()) {
            ret = true;
        } else if (!TextUtils.isEmpty(adTagURI)) {
            // OkHttp runs these callbacks on its own thread, which is why every result here goes
            // through postAd.
            HttpUtil.request(adTagURI, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postAd(listener, false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    boolean ret = false;
                    try {
                        // A non-successful status or a missing body closes the response and
                        // reports failure.
                        if (!response.isSuccessful() || response.body() == null) {
                            response.close();
                            postAd(listener, false);
                            return;
                        }

                        XMLObject xml = new XMLObject(response.body().string(), null);

                        // The downloaded document must have a VAST root child. Otherwise getObject
                        // throws and failure is posted below.
                        VAST pulledVast = new VAST(xml.getObject("VAST"));
                        // Merging keeps the existing ad and folds the pulled one into it. Any
                        // exception from merge falls back to replacing it with the pulled VAST.
                        if (vastAdData != null) {
                            try {
                                vastAdData.ad.merge(pulledVast.ad);
                            } catch (Exception e) {
                                // Merging failed, use the newly pulled VAST instead
                                vastAdData = pulledVast;
                            }
                        } else {
                            vastAdData = pulledVast;
                        }
                        // On this path, reporting is left to pullInLine, so nothing is posted
                        // here.
                        vastAdData.ad.pullInLine(listener);
                        ret = true;
                    } catch (XMLDomParseException | IOException e) {
                        ret = false;

                    }
                    // Reached with ret false only after a parse or body-read error.
                    if (!ret) {
                        postAd(listener, false);
                    }
                }
            });
            return;
        }

        postAd(listener, ret);
    }
}
