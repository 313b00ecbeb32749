package jp.melrovio.streaksplayer.vast.model.vmap;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.vast.model.TimeOffset;
import jp.melrovio.streaksplayer.vast.xml.XMLArray;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

/**
 * A VMAP document: its ad breaks in document order.
 */
public class VMAP implements Serializable {
    public static final long serialVersionUID = 5339268154610390213L;

    public ArrayList<AdBreak> playlist = new ArrayList<>();

    /**
     * Takes the VMAP element. A break that fails to parse (e.g. without AdSource) is skipped.
     */
    public VMAP(XMLObject xml) {
        XMLArray adBreaks = xml.findArray("AdBreak");
        if (adBreaks == null) {
            return;
        }
        for (Object adBreak : adBreaks) {
            try {
                playlist.add(new AdBreak((XMLObject) adBreak));
            } catch (XMLDomParseException e) {
            }
        }
    }

    /**
     * A single linear pre-roll that plays adTagUrl, for a plain VAST response.
     */
    public VMAP(String adTagUrl) {
        AdBreak preroll = new AdBreak();
        preroll.breakType = AdBreak.BreakType.Linear;
        preroll.brakeTypeStr = "linear";
        preroll.timeOffset = new TimeOffset("start");
        preroll.adSource.adTagURI = adTagUrl;
        preroll.trackingEvents = new ArrayList<>();
        playlist.add(preroll);
    }

    /**
     * The breaks at offsetSecond (-1 for post-roll) that have an ad tag URI, in playlist order, so
     * an index into the result matches the index into VmapLoader's cue map list for that time.
     */
    public List<AdBreak> getAdBreaks(int offsetSecond) {
        List<AdBreak> adBreaks = new ArrayList<>();
        for (AdBreak adBreak : playlist) {
            if ((int) adBreak.timeOffset.getFloatOffset() == offsetSecond && !TextUtils.isEmpty(adBreak.adSource.adTagURI)) {
                adBreaks.add(adBreak);
            }
        }
        return adBreaks;
    }
}
