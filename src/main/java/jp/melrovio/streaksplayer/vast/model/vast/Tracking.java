package jp.melrovio.streaksplayer.vast.model.vast;

import java.io.Serializable;
import java.util.ArrayList;

import jp.melrovio.streaksplayer.vast.model.TrackingEvent;
import jp.melrovio.streaksplayer.vast.xml.XMLArray;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

/**
 * One tracking URL and the event it is sent for.
 */
public class Tracking implements Serializable {
    public static final long serialVersionUID = 3127435096327481553L;

    public TrackingEvent event;
    public String url;

    /**
     * fixedEvent, when non-null, replaces the event attribute; the url is the element's text.
     */
    public Tracking(XMLObject xml, TrackingEvent fixedEvent) {
        event = fixedEvent != null ? fixedEvent : TrackingEvent.fromString(xml.getStringOrDefault("event", null));
        url = xml.getText();
    }

    /**
     * One Tracking per childTag element of parent, in document order; empty, never null.
     */
    public static ArrayList<Tracking> createFromXML(XMLObject parent, String childTag, TrackingEvent fixedEvent) throws XMLDomParseException {
        ArrayList<Tracking> trackings = new ArrayList<>();
        XMLArray array = parent.findArray(childTag);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                trackings.add(new Tracking(array.getObject(i), fixedEvent));
            }
        }
        return trackings;
    }
}
