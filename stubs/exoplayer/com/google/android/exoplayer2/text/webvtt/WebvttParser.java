// Stand-in helper for the ExoPlayer fork's WebvttDecoder, as its HLS text renderer uses it: reads the
// cues of one WebVTT segment, each with its times (us) and its text as the fork's Cue (`text.b`), tags
// removed. Settings and X-TIMESTAMP-MAP are not read: cue times are taken as playback times.
package com.google.android.exoplayer2.text.webvtt;

import android.net.Uri;

import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.text.b;
import com.google.android.exoplayer2.util.q;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class WebvttParser implements com.google.android.exoplayer2.upstream.r.a<List<WebvttParser.TimedCue>> {

    /** A cue and the time it is shown, start inclusive, end exclusive. */
    public static final class TimedCue {
        public final long startUs;
        public final long endUs;
        public final b cue;

        TimedCue(long startUs, long endUs, b cue) {
            this.startUs = startUs;
            this.endUs = endUs;
            this.cue = cue;
        }
    }

    @Override
    public List<TimedCue> parse(Uri uri, InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        q data = new q();
        data.a(bytes.toByteArray(), bytes.size());
        h.c(data);
        List<TimedCue> cues = new ArrayList<>();
        String line;
        while ((line = data.j()) != null) {
            int arrow = line.indexOf("-->");
            if (arrow == -1) {
                continue;
            }
            long startUs;
            long endUs;
            try {
                startUs = h.b(line.substring(0, arrow).trim());
                endUs = h.b(line.substring(arrow + 3).trim().split("[ \t]")[0]);
            } catch (NumberFormatException e) {
                throw new StreaksParserException("Bad cue timing: " + line, e);
            }
            StringBuilder text = new StringBuilder();
            while ((line = data.j()) != null && !line.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(line.replaceAll("<[^>]*>", "")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
            cues.add(new TimedCue(startUs, endUs, new b(text.toString())));
        }
        return cues;
    }
}
