package jp.melrovio.streaksplayer.vast.model.vast;

import java.io.Serializable;

import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

/**
 * A VAST response. Takes the VAST element (or VAST 1's VideoAdServingTemplate), or a node that
 * holds a VAST child, and keeps its first Ad.
 */
public class VAST implements Serializable {
    public static final long serialVersionUID = -6139725306422865917L;

    public Ad ad;

    /**
     * Throws when there is no Ad, so a broken document fails here.
     */
    public VAST(XMLObject xml) throws XMLDomParseException {
        if (xml.containsChild("VAST")) {
            xml = xml.getObject("VAST");
        }
        ad = new Ad(xml.getArray("Ad").getObject(0));
    }
}
