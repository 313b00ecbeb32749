package jp.melrovio.streaksplayer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateRangeParamsTest {

    @Test
    public void parsesAnAdBreakTagAndItsClosingTag() {
        DateRangeParams out = new DateRangeParams("#EXT-X-DATERANGE:ID=\"splice-6FFFFFF0\","
                + "CLASS=\"com.example.ad\",START-DATE=\"2026-12-17T10:00:00.000Z\",DURATION=30.5,"
                + "PLANNED-DURATION=30,X-AD-TITLE=\"Sale, today only\",X-COUNT=3,"
                + "SCTE35-OUT=0xFC002F0000000000FF0,END-ON-NEXT=YES");
        assertEquals("splice-6FFFFFF0", out.id);
        assertEquals("com.example.ad", out.classAttr);
        assertEquals("2026-12-17T10:00:00.000Z", out.startDate);
        assertEquals("30.5", out.duration);
        assertEquals("30", out.plannedDuration);
        assertEquals("0xFC002F0000000000FF0", out.scte35Out);
        assertTrue(out.endOnNext);
        assertEquals("Sale, today only", out.clientAttributes.get("X-AD-TITLE"));
        assertEquals("3", out.clientAttributes.get("X-COUNT"));
        assertEquals(2, out.clientAttributes.size());
        assertTrue(out.isAdInsertion());
        assertTrue(out.isStart());

        DateRangeParams in = new DateRangeParams("#EXT-X-DATERANGE:ID=\"splice-6FFFFFF0\","
                + "START-DATE=\"2026-12-17T10:00:00.000Z\",END-DATE=\"2026-12-17T10:00:30.500Z\","
                + "SCTE35-IN=0xFC002A0000000000FF0");
        assertEquals("2026-12-17T10:00:30.500Z", in.endDate);
        assertFalse(in.isAdInsertion());
        assertFalse(in.isStart());
        assertNull(in.plannedDuration);
        assertFalse(in.endOnNext);

        DateRangeParams plain = new DateRangeParams("#EXT-X-DATERANGE:START-DATE=\"2026-12-17T10:00:00Z\"");
        assertNull(plain.id);
        assertFalse(plain.isAdInsertion());
    }
}
