/*
 * Loads one thumbnail WebVTT file, either over HTTP(S) or from a local file, through a
 * StreaksLoader and turns it into a list of STRThumbnailCue. execute chooses the data source from
 * the URL prefix and starts the load, and parse turns the downloaded stream into cues with
 * STRThumbnailvttDecoder. Success, failure and cancel reach the OnThumbnailAsyncListener through a
 * handler bound to the looper of the thread that built the request. On a load error,
 * LoadErrorPolicy supplies a retry delay, and a delayed check stops the loader and reports failure
 * if the loader holds an error. cancel stops a running load and posts onCancel.
 */
package jp.melrovio.streaksplayer.thumbnail;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.StreaksFileDataSource;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.upstream.f;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.r;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;
import jp.melrovio.streaksplayer.streaks_api.LoadErrorHandlingPolicy;
import jp.melrovio.streaksplayer.streaks_api.LoadErrorPolicy;

/**
 * サムネイルプレビューをロードするクラスです。
 */
public class STRThumbnailRequest implements r.a<List<STRThumbnailCue>> {
    public static final String TAG = "STRThumbnailRequest";

    /**
     * ユーザーエージェント。
     */
    private final String userAgent;

    /**
     * ロード先のURL。
     */
    private final String url;

    /**
     * ロードに失敗した場合のポリシー。
     */
    private LoadErrorPolicy errorHandlingPolicy;

    /**
     * ロードが終了した際に通知するリスナ。
     */
    private OnThumbnailAsyncListener listener;

    /**
     * ロードの統括。
     */
    private StreaksLoader loader;

    /**
     * コンストラクター。
     *
     * @param url       ロード先のURL
     * @param userAgent User-Agent
     * @param listener  ロード終了時のリスナ
     */
    public STRThumbnailRequest(String url, String userAgent, OnThumbnailAsyncListener listener) {
        this.url = url;
        this.userAgent = userAgent;
        this.listener = listener;
        // A thread with no looper gets its callbacks delivered on the main looper.
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * ストリームからbyte配列を取得します。
     *
     * @param in ストリーム
     * @return ストリームから読み込んだbyte配列
     */
    private byte[] readAllByte(InputStream in) throws IOException {
        // Reads in 1024-byte chunks until read returns -1, so the whole file is held in memory.
        // The catch rethrows the exception unchanged, and try-with-resources closes the output
        // stream.
        try (ByteArrayOutputStream writer = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            int size;
            while ((size = in.read(buf)) >= 0) {
                writer.write(buf, 0, size);
            }
            return writer.toByteArray();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * リクエストをキャンセルします。
     */
    public void cancel() {
        // Before the first execute, loader is null and nothing happens. onCancel is posted rather
        // than called, so it arrives on the handler's looper after cancel returns.
        if (loader != null) {
            if (loader.d()) {
                loader.e();
                final OnThumbnailAsyncListener fListener = listener;
                if (handler != null) {
                    handler.post(() -> {
                        if (fListener != null) {
                            fListener.onCancel();
                        }
                    });
                }
            }
        }
    }

    /**
     * リスナへの通知を行うハンドラー。
     */
    final private Handler handler;

    /**
     * リクエストを実行します。
     */
    public void execute() {
        // An empty URL fails through a posted onFail, so the caller gets the callback after
        // execute returns. No loader is created in that case.
        if (url == null || TextUtils.isEmpty(url)) {
            if (handler != null && listener != null) {
                handler.post(
                        () -> {
                            if (listener != null) {
                                listener.onFail(new IllegalStateException("URLが指定されていません"));
                            }
                        }
                );
            }
            return;
        }

        // 前回の破棄
        cancel();

        loader = new StreaksLoader("Loader:ThumbnailRequest");
        errorHandlingPolicy = new LoadErrorPolicy();
        f dataSource;
        // The "http" prefix also covers https. Any other string is treated as a local file.
        if (url.startsWith("http")) {
            n dataSourceFactory = new n(userAgent);
            dataSource = dataSourceFactory.a();
        } else {
            dataSource = new StreaksFileDataSource();
        }

        r<List<STRThumbnailCue>> loadable =
                new r<>(dataSource, Uri.parse(url), 10001, this);
        try {
            loader.a(loadable,
                    new StreaksLoader.b<r<List<STRThumbnailCue>>>() {
                        @Override
                        public void onLoadCompleted(
                                r<List<STRThumbnailCue>> loadable, long elapsedRealtimeMs,
                                long loadDurationMs) {

                            String message = "ロード成功 " + url;

                            // The loader is stopped before success is posted, and the parsed
                            // result is read inside the posted runnable.
                            loader.e();
                            handler.post(
                                    () -> {
                                        if (listener != null) {
                                            listener.onSuccess(loadable.c());
                                        }
                                    }
                            );
                        }

                        @Override
                        public StreaksLoader.c onLoadError(
                                r<List<STRThumbnailCue>> loadable, long elapsedRealtimeMs,
                                long loadDurationMs, IOException error, int errorCount) {

                            // errorCount is passed to the policy, so the delay can change from one
                            // attempt to the next.
                            long retryDelay =
                                    errorHandlingPolicy.b(loadable.b, loadDurationMs,
                                            error,
                                            errorCount);
                            // A delay of NO_RETRY ends the load with StreaksLoader.d. Any
                            // other value retries after retryDelay ms.
                            boolean noRetry =
                                    retryDelay == LoadErrorHandlingPolicy.NO_RETRY;

                            // 100ms後に Loader のエラーを確認し、エラーがあれば終了してリスナに通知します
                            handler.postDelayed(
                                    () -> {
                                        try {
                                            // Each load error schedules its own check. Any check
                                            // that finds an error stops the loader and posts
                                            // onFail.
                                            loader.maybeThrowError();
                                        } catch (Exception e) {
                                            String errorMessage = "エラー発見。コールバックを発行して終了する。" + e;
                                            loader.e();
                                            handler.post(() -> {
                                                if (listener != null) {
                                                    listener.onFail(e);
                                                }
                                            });
                                        }
                                    },
                                    100);

                            String message = "送信失敗"
                                    + " uri:" + url
                                    + ", errorCount:" + errorCount
                                    + ", retryDelayMs:" + retryDelay;
                            return noRetry ? StreaksLoader.d
                                    : StreaksLoader.a(false,
                                            retryDelay);
                        }

                        @Override
                        public void onLoadCanceled(r<List<STRThumbnailCue>> loadable,
                                                   long elapsedRealtimeMs,
                                                   long loadDurationMs, boolean released) {
                        }
                    }, errorHandlingPolicy.a(10001));
        } catch (Exception e) {
            // If starting the load throws, the loader is stopped and the failure is posted just
            // like a load error.
            loader.e();
            handler.post(() -> {
                if (listener != null) {
                    listener.onFail(e);
                }
            });
        }
    }

    @Override
    public List<STRThumbnailCue> parse(
            Uri uri, InputStream inputStream) throws IOException {
        try {
            // Any failure while reading or decoding is wrapped in an IOException, so it reaches
            // the loader as a load error. buffer.limit() equals data.length because the buffer
            // wraps the whole array.
            byte[] data = readAllByte(inputStream);

            // ここでwebvttをデコードする。
            ByteBuffer buffer = ByteBuffer.wrap(data);

            STRThumbnailvttDecoder decoder = new STRThumbnailvttDecoder();

            return decoder.decode(
                    data,
                    buffer.limit(),
                    true,
                    url);
        } catch (Exception e) {
            throw new IOException("STRThumbnailCueのパースに失敗しました。", e);
        }
    }

    /**
     * ロードが終了した際に通知するリスナ。
     */
    public interface OnThumbnailAsyncListener {
        /**
         * リクエストが失敗した際に呼び出されます。 仕様エラーやロードエラー 設定ミスなどのエラーが返却されます。
         *
         * @param e 発生した例外。
         */
        void onFail(Exception e);

        /**
         * リクエストが成功した際に呼び出されます。
         *
         * @param cues キュー
         */
        void onSuccess(List<STRThumbnailCue> cues);

        /**
         * リクエストがキャンセルされた際に呼び出されます。
         */
        void onCancel();
    }
}
