/*
 * Downloads one WebVTT file and decodes it into cues as an ApiRequest. getLoadable chooses the
 * data source from the base URL and returns it with the parsed URI. parse reads the whole stream
 * into memory and passes the bytes to STRWebvttDecoder. Decoder errors become IOException, so a
 * failure leaves parse as a rethrown exception and not as a null result.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.text.StreaksSubtitleDecoderException;
import com.google.android.exoplayer2.upstream.StreaksFileDataSource;
import com.google.android.exoplayer2.upstream.f;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.r;
import com.google.android.exoplayer2.util.c0;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRWebvttCue;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class STRSubtitleDownloadTask extends ApiRequest<StreaksApiSettings, List<STRWebvttCue>> {
    public STRSubtitleDownloadTask(Looper callBackLooper) {
        super(callBackLooper);
    }

    @Override
    public r<List<STRWebvttCue>> getLoadable(StreaksApiSettings settings) {
        f dataSource;
        // The prefix test is case-sensitive and also matches "https"; URLs starting with "http"
        // use a source built from the settings' user agent, and any other path or URI is read
        // through StreaksFileDataSource.
        if (settings.getBaseUrl().startsWith("http")) {
            dataSource = new n(settings.getUserAgent()).a();
        } else {
            dataSource = new StreaksFileDataSource();
        }
        return new r<>(dataSource, Uri.parse(settings.getBaseUrl()), 10001, this);
    }

    @Override
    public List<STRWebvttCue> parse(Uri uri, InputStream inputStream) {
        ByteArrayOutputStream outputStream;
        byte[] bytes;
        ByteBuffer inputBuffer;
        STRWebvttDecoder decoder;
        try {
            try {
                outputStream = new ByteArrayOutputStream();
                try {
                    // Reads 1024 bytes at a time until read returns -1, so the whole file is
                    // buffered before decoding starts.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    bytes = outputStream.toByteArray();
                    inputBuffer = ByteBuffer.wrap(bytes);

                    decoder = new STRWebvttDecoder();
                    // The whole array is decoded, because inputBuffer.limit() equals bytes.length
                    // here.
                    return decoder.decode(bytes, inputBuffer.limit(), true);
                } finally {
                    c0.a(inputStream);
                }
            } catch (IOException e) {
                throw e;
            } catch (StreaksSubtitleDecoderException e) {
                // Wraps decoder errors, so callers see an IOException for both read failures and
                // parse failures.
                throw new IOException("字幕vttファイルのパースに失敗しました。", e);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // 検査例外を宣言せずにそのまま再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
