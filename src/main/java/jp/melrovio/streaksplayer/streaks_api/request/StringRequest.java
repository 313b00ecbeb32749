/*
 * Fetches the raw text at the URL given as the settings' base URL with a GET and returns it with
 * each line trimmed and the lines joined with "\n".
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.r;
import com.google.android.exoplayer2.util.c0;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class StringRequest extends ApiRequest<StreaksApiSettings, String> {

    public StringRequest(Looper looper) {
        super(looper);
    }

    @Override
    public String parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder content = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                if (content.length() != 0) {
                    content.append("\n");
                }
                content.append(line.trim());
            }
        } catch (Exception e) {
            throw new IOException("結果のパースに失敗しました。", e);
        } finally {
            // Runs in finally, so the reader is handled the same way whether reading ends normally
            // or throws.
            c0.a(reader);
        }
        return content.toString();
    }

    @Override
    public r<String> getLoadable(StreaksApiSettings settings) {
        return makeGetLoadable(settings.getBaseUrl(), settings);
    }
}
