/*
 * Models one VMAP ad break, holding its type, id, time offset, ad source and tracking events. It
 * is built either from an AdBreak XML element or, through createStartBreak, from an already loaded
 * VAST. The XML constructor parses the AdSource child eagerly, while TrackingEvents is optional.
 * Playback code reads the break through isOvered, isLinear and getTracking, and marks it shown
 * with setAppeared and resetAppeared.
 */
package jp.melrovio.streaksplayer.vast.model.vmap;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.vast.model.TimeOffset;
import jp.melrovio.streaksplayer.vast.model.TrackingEvent;
import jp.melrovio.streaksplayer.vast.model.vast.Creative;
import jp.melrovio.streaksplayer.vast.model.vast.Tracking;
import jp.melrovio.streaksplayer.vast.model.vast.VAST;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class AdBreak implements Serializable {

    public static final long serialVersionUID = 7494334079495239728L;

    public enum BreakType {
        None,
        Linear,
        NonLinear,
        Companion,
        ;

        /**
         * Matches the attribute text exactly and case-sensitively: "linear" gives Linear,
         * "nonlinear" gives NonLinear and "display" gives Companion. Null, empty or anything else,
         * such as "Linear", gives None.
         */
        static public final BreakType fromString(String value) {
            if (TextUtils.isEmpty(value))
                return BreakType.None;

            if (value.equals("linear")) {
                return BreakType.Linear;
            } else if (value.equals("nonlinear")) {
                return BreakType.NonLinear;
            } else if (value.equals("display")) {
                return BreakType.Companion;
            }
            return BreakType.None;
        }
    }

    public String breakId;
    public TimeOffset timeOffset;
    public BreakType breakType;
    /** The raw breakType attribute, e.g. "linear". */
    public String brakeTypeStr;
    public AdSource adSource;
    public ArrayList<Tracking> trackingEvents;

    /**
     * Starts false, and only setAppeared and resetAppeared change it.
     */
    public boolean isAppeared;

    /**
     * Used by createStartBreak. It leaves trackingEvents and breakId null and gives the offset an
     * empty text.
     */
    public AdBreak() {
        adSource = new AdSource();
        timeOffset = new TimeOffset("");
        breakType = BreakType.None;
    }

    public AdBreak(XMLObject xml) throws XMLDomParseException {
        brakeTypeStr = xml.getStringOrDefault("breakType", null);
        breakType = BreakType.fromString(brakeTypeStr);
        breakId = xml.getStringOrDefault("breakId", null);
        // A missing timeOffset attribute becomes an empty offset text rather than null.
        timeOffset = new TimeOffset(xml.getStringOrDefault("timeOffset", ""));
        // getObject throws when AdSource is absent, so that case fails the whole break.
        adSource = new AdSource(xml.getObject("AdSource"));

        trackingEvents = new ArrayList<>();

        if (xml.findObject("TrackingEvents") != null) {
            trackingEvents = Tracking.createFromXML(xml.findObject("TrackingEvents"), "Tracking", null);
        }
    }

    /**
     * Builds a linear break from a loaded VAST, which must be non-null. A wrapper ad copies its ad
     * tag URI so that AdSource.pullAd fetches the rest. An inline ad collects its impressions plus
     * the next linear creative's tracking events. Any other ad leaves the list empty.
     */
    public static final AdBreak createStartBreak(VAST vastAdData) {
        AdBreak adBreak = new AdBreak();
        adBreak.breakType = BreakType.Linear;
        adBreak.brakeTypeStr = "linear";
        adBreak.adSource.vastAdData = vastAdData;

        adBreak.trackingEvents = new ArrayList<>();
        if (vastAdData.ad.hasWrapper()) {
            adBreak.adSource.adTagURI = vastAdData.ad.wrapper.vastAdTagUri;
        } else if (vastAdData.ad.hasInLine()) {
            adBreak.trackingEvents.addAll(vastAdData.ad.inline.impressions);

            Creative currentCreative = vastAdData.ad.inline.getNextLinearCreative();
            if (currentCreative != null) {
                adBreak.trackingEvents.addAll(currentCreative.linearAd.trackingEvents);
            }
        }
        return adBreak;
    }

    /**
     * Returns a new list of the entries whose event equals the given one, in stored order, and an
     * empty list when none match. trackingEvents must already be set.
     */
    public List<Tracking> getTracking(TrackingEvent event) {
        List<Tracking> items = new ArrayList<>();
        for (Tracking tracking : trackingEvents) {
            if (tracking.event.equals(event)) {
                items.add(tracking);
            }
        }
        return items;
    }

    public boolean isAppeared() {
        return isAppeared;
    }

    public boolean isLinear() {
        return breakType == BreakType.Linear;
    }

    public boolean isOvered(int time, int totalTime) {
        return timeOffset.isOvered(time, totalTime);
    }

    public void resetAppeared() {
        isAppeared = false;
    }

    public void setAppeared() {
        isAppeared = true;
    }
}
