/*
 * Reads a VAST VideoClicks element into its click-through text and two lists: click tracking and
 * custom clicks, each tagged with its own TrackingEvent.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import jp.melrovio.streaksplayer.vast.model.TrackingEvent;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class VideoClicks implements Serializable {

    public static final long serialVersionUID = 980480171390259432L;

    public String clickThrough;
    public ArrayList<Tracking> clickTrackings;
    public ArrayList<Tracking> customClicks;

    public VideoClicks(XMLObject xml) throws XMLDomParseException {
        // A missing ClickThrough child leaves this null and does not fail the parse.
        clickThrough = xml.getTextOrDefault("ClickThrough", null);

        clickTrackings = new ArrayList<>();

        clickTrackings = Tracking.createFromXML(xml, "ClickTracking", TrackingEvent.LinearVideoClickTracking);
        customClicks = Tracking.createFromXML(xml, "CustomClick", TrackingEvent.LinearVideoCustomClick);
    }

    /**
     * True only when clickThrough is non-null and non-empty, so an empty ClickThrough tag counts
     * as absent.
     */
    public boolean hasClickThrough() {
        return !TextUtils.isEmpty(clickThrough);
    }
}
