/*
 * Builds XMLObject from VMAP text held in the test and a VMAP from its root, then inspects what
 * VMAP fills in: each AdBreak's id, type, time offset, tag URI and template type, its tracking
 * URLs, and the VAST ad carried inline or as custom ad data. getAdBreaks and isOvered are checked
 * with sample times. A third test expects the XMLObject constructor to throw XMLDomParseException
 * for null, truncated and DOCTYPE input.
 */
package jp.melrovio.streaksplayer.vast.model.vmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import jp.melrovio.streaksplayer.vast.model.TemplateType;
import jp.melrovio.streaksplayer.vast.model.TimeOffset;
import jp.melrovio.streaksplayer.vast.model.TrackingEvent;
import jp.melrovio.streaksplayer.vast.model.vast.Creative;
import jp.melrovio.streaksplayer.vast.model.vast.LinearAd;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;
import org.junit.Test;

/** Parses a VMAP document as VmapLoader does: XMLObject, then VMAP of its "VMAP" child. */
public class VmapParseTest {

    /**
     * Four breaks at start, 15 s, 1:30.500 and end. The preroll URI has surrounding whitespace and
     * an &amp; entity, the midroll URI sits in CDATA, and the third break carries its VAST ad
     * inline instead of a tag URI. Its media files are listed low bitrate first, the high one
     * padded with newlines inside CDATA.
     */
    private static final String VMAP_XML = "<?xml version=\"1.0\"?>\n"
            + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n"
            + " <vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"preroll\">\n"
            + "  <vmap:AdSource id=\"pre\"><vmap:AdTagURI templateType=\"vast3\">\n"
            + "   http://127.0.0.1/pre?a=1&amp;b=2\n"
            + "  </vmap:AdTagURI></vmap:AdSource>\n"
            + "  <vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">http://127.0.0.1/bs</vmap:Tracking></vmap:TrackingEvents>\n"
            + " </vmap:AdBreak>\n"
            + " <vmap:AdBreak timeOffset=\"00:00:15\" breakType=\"linear\" breakId=\"mid\">\n"
            + "  <vmap:AdSource><vmap:AdTagURI templateType=\"vast3\"><![CDATA[http://127.0.0.1/mid]]></vmap:AdTagURI></vmap:AdSource>\n"
            + " </vmap:AdBreak>\n"
            + " <vmap:AdBreak timeOffset=\"00:01:30.500\" breakType=\"linear\" breakId=\"inline\">\n"
            + "  <vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\"><Ad id=\"1\"><InLine>\n"
            + "   <Impression><![CDATA[ http://127.0.0.1/imp ]]></Impression>\n"
            + "   <Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:30</Duration>\n"
            + "    <TrackingEvents><Tracking event=\"start\">http://127.0.0.1/start</Tracking>"
            + "<Tracking event=\"complete\">http://127.0.0.1/complete</Tracking></TrackingEvents>\n"
            + "    <MediaFiles><MediaFile type=\"video/mp4\" bitrate=\"500\">http://127.0.0.1/low.mp4</MediaFile>\n"
            + "     <MediaFile type=\"video/mp4\" bitrate=\"2000\"><![CDATA[\n http://127.0.0.1/high.mp4 \n]]></MediaFile></MediaFiles>\n"
            + "   </Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>\n"
            + " </vmap:AdBreak>\n"
            + " <vmap:AdBreak timeOffset=\"end\" breakType=\"linear\" breakId=\"postroll\">\n"
            + "  <vmap:AdSource><vmap:AdTagURI templateType=\"vast3\">http://127.0.0.1/post</vmap:AdTagURI></vmap:AdSource>\n"
            + " </vmap:AdBreak>\n"
            + "</vmap:VMAP>";

    @Test
    public void parsesVmapIntoBreaksOffsetsTagsAndInlineLinearAd() throws Exception {
        XMLObject document = new XMLObject(VMAP_XML, null);
        // The root element is written vmap:VMAP, yet hasChild("VMAP") finds it, so lookups match
        // the name without its namespace prefix.
        assertTrue(document.hasChild("VMAP"));
        VMAP vmap = new VMAP(document.getChild("VMAP"));

        assertEquals(4, vmap.playlist.size());
        AdBreak pre = vmap.playlist.get(0);
        AdBreak mid = vmap.playlist.get(1);
        AdBreak inline = vmap.playlist.get(2);
        AdBreak post = vmap.playlist.get(3);

        assertEquals("preroll", pre.breakId);
        assertEquals("linear", pre.brakeTypeStr);
        assertTrue(pre.isLinear());
        // The offset "start" reads as 0.
        assertEquals(0f, pre.timeOffset.getFloatOffset(), 0f);
        // Whitespace around the tag URI is trimmed and &amp; is decoded to &.
        assertEquals("http://127.0.0.1/pre?a=1&b=2", pre.adSource.adTagURI);
        assertEquals(TemplateType.VAST_3, pre.adSource.adTagURITempleteType);
        // The VMAP event name breakStart maps to TrackingEvent.AdBreakStart.
        assertEquals("http://127.0.0.1/bs", pre.getTracking(TrackingEvent.AdBreakStart).get(0).url);

        assertEquals(15f, mid.timeOffset.getFloatOffset(), 0f);
        assertEquals("http://127.0.0.1/mid", mid.adSource.adTagURI);
        // Example: 00:01:30.500 gives 90; the .500 does not appear in getFloatOffset.
        assertEquals(90f, inline.timeOffset.getFloatOffset(), 0f);
        // A break whose source is VASTAdData has no tag URI.
        assertNull(inline.adSource.adTagURI);
        assertTrue(post.timeOffset.isEnd());
        // "end" is flagged by isEnd and reads as -1, the value getAdBreaks is queried with below.
        assertEquals(-1f, post.timeOffset.getFloatOffset(), 0f);

        // Lookups by cue time keep only breaks with a tag URI, as VmapLoader's cue map does.
        assertEquals(Collections.singletonList(pre), vmap.getAdBreaks(0));
        assertEquals(Collections.singletonList(mid), vmap.getAdBreaks(15));
        // 90 matches the inline break's offset, yet the list stays empty.
        assertEquals(Collections.emptyList(), vmap.getAdBreaks(90));
        assertEquals(Collections.singletonList(post), vmap.getAdBreaks(-1));

        assertTrue(inline.adSource.getAd().hasInLine());
        // The spaces inside the impression's CDATA are trimmed from the URL.
        assertEquals("http://127.0.0.1/imp", inline.adSource.getAd().inline.impressions.get(0).url);
        Creative creative = inline.adSource.getAd().inline.getNextLinearCreative();
        LinearAd linear = creative.linearAd;
        assertEquals("00:00:30", linear.duration);
        // The skipoffset attribute on Linear makes the ad skippable.
        assertTrue(linear.isSkippable());
        assertEquals("http://127.0.0.1/high.mp4", linear.mediaFiles.get(0).uri);
        // The media files come back highest bitrate first, the reverse of document order, and the
        // newlines and spaces in the CDATA are trimmed from the high one's URI.
        assertEquals(Arrays.asList(2000, 500),
                Arrays.asList(linear.mediaFiles.get(0).bitrate, linear.mediaFiles.get(1).bitrate));
        assertEquals("http://127.0.0.1/start", linear.getTracking(TrackingEvent.Start).get(0).url);
        assertEquals("http://127.0.0.1/complete", linear.getTracking(TrackingEvent.Complete).get(0).url);
    }

    @Test
    public void customAdDataKeepsItsVastAndAZeroOffsetCountsAsReached() throws Exception {
        // A 0% offset, and CustomAdData in place of a tag URI or VASTAdData.
        XMLObject document = new XMLObject("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"0%\" breakType=\"linear\" breakId=\"zero\"><vmap:AdSource>"
                + "<vmap:CustomAdData templateType=\"vast3\"><VAST version=\"3.0\"><Ad id=\"c1\"><InLine>"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration></Linear></Creative></Creatives>"
                + "</InLine></Ad></VAST></vmap:CustomAdData></vmap:AdSource></vmap:AdBreak></vmap:VMAP>", null);
        AdBreak zero = new VMAP(document.getChild("VMAP")).playlist.get(0);

        // CustomAdData's templateType is kept in its own field, apart from the one for tag URIs.
        assertEquals(TemplateType.VAST_3, zero.adSource.customAdDataTempleteType);
        assertTrue(zero.adSource.customAdData.ad.hasInLine());
        // With the arguments 0 and 60, a 0% offset counts as reached, and so does a 00:00:00
        // offset built directly.
        assertTrue(zero.isOvered(0, 60));
        assertTrue(new TimeOffset("00:00:00").isOvered(0, 60));
    }

    @Test
    public void badXmlThrowsXmlDomParseException() {
        // A DOCTYPE declaring an external entity that the root element references; the constructor
        // must throw for it rather than return an XMLObject.
        String doctype = "<!DOCTYPE VMAP [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><VMAP>&x;</VMAP>";
        // Null input, an element left unclosed and the DOCTYPE case must all end in the same
        // exception type.
        for (String bad : new String[] {null, "<vmap:VMAP><AdBreak>", doctype}) {
            assertThrows(XMLDomParseException.class, () -> new XMLObject(bad, null));
        }
    }
}
