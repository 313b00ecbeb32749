/*
 * Downloads one URI into a local file on a StreaksLoader and reports the subclass's getResult
 * value, or an exception, through a Callback posted to a Handler. The constructor picks the target
 * file: either the one given, or the URI's path segments joined under the offline manager's
 * directory, kept only if its canonical path stays inside that directory. exec fails when no file
 * was found and reports success at once when the file already exists. Otherwise it posts the start
 * of the load to the handler; the loader then runs load to copy the stream and calls back
 * onLoadCompleted, onLoadCanceled or onLoadError.
 */
package jp.melrovio.streaksplayer.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.upstream.g;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.s;
import com.google.android.exoplayer2.util.c0;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import jp.melrovio.streaksplayer.streaks_api.LoadErrorHandlingPolicy;
import jp.melrovio.streaksplayer.util.STRUtil;

public abstract class STRDownloadTask<T> implements StreaksLoader.e, StreaksLoader.b<STRDownloadTask> {

    public static final String TAG = "STRDownloadTask";

    /**
     * Both methods are called through handler.post, on the looper given to the constructor, or the
     * main looper when that is null.
     */
    public static interface Callback<T> {
        public void onSuccess(T t);
        public void onFail(Exception exception);
    }

    protected final Uri uri;
    protected final Handler handler;
    protected LoadErrorHandlingPolicy errorHandlingPolicy;
    protected final s dataSource;
    protected final StreaksHttpDataSource httpDataSource;
    protected final h dataSpec;
    private Callback<T> callback;
    private final StreaksLoader loader;
    /**
     * Written by cancelLoad and exec, and read by load's copy loop and the delayed error check.
     */
    protected volatile boolean loadCanceled;

    /**
     * Stays null when no path inside the download directory could be derived, which makes exec
     * fail.
     */
    protected File downloadedFile;

    public STRDownloadTask(Looper looper, Uri uri, File file, String userAgent, Callback<T> callback) {
        this.uri = uri;
        handler = new Handler(looper == null ? Objects.requireNonNull( Looper.getMainLooper()) : looper);
        errorHandlingPolicy = new LoadErrorHandlingPolicy(5);
        this.callback = callback;

        httpDataSource = new n(userAgent, 10000, 10000, false).a();
        dataSource = new s(httpDataSource);
        dataSpec = new h(uri, null, 1, null, 0L, 0L, -1L, null, 0);
        loader = new StreaksLoader("Loader:" + dataSpec.a_4);

        // An explicit file is used as is, without the directory check.
        if(file!=null){
            downloadedFile = file;
            return;
        }
        List<String> parts = uri.getPathSegments();
        if(parts == null){
            return;
        }
        String downloadDir = STROfflinePlaybackManager.getInstance().getPath();
        File candidate = new File(downloadDir, STRUtil.join(parts));
        // new File(downloadDir, ".") resolves to the directory itself once made canonical; if a
        // segment such as ".." takes the candidate outside it, no file is set.
        if(isInsideDirectory(new File(downloadDir, "."), candidate)){
            downloadedFile = candidate;
        }
        return;
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/dl2/a from matching a base of
            // /data/dl.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so no file is set.
            return false;
        }
    }

    /**
     * Passed to onSuccess both after a fresh download and when the file was already on disk.
     */
    protected abstract T getResult();

    public void exec() {

        if(loader.d()) {
            return;
        }

        if(downloadedFile == null){
            postFail(new IllegalArgumentException("URLの形式からファイル名が得られません。uri:" + uri));
            return;
        }

        // An existing file is taken as complete and no request is made; onLoadError deletes
        // partial files for the same reason as onLoadCanceled.
        if(downloadedFile.exists()){
            postSuccess(getResult());
            return;
        }

        // Reset so a task cancelled earlier can load again.
        loadCanceled = false;
        handler.post(()->{
            loader.a(this, this, errorHandlingPolicy.getMinimumRetryCount(10001));
        });

    }

    public void cancel() {

        if(!loader.d()) {
            return;
        }
        loader.a();
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public void load() throws IOException {
        dataSource.f();
        g inputStream = new g(dataSource, dataSpec);
        DataOutputStream out = null;

        try{
            inputStream.b();

            // The file is opened only after inputStream.b() returns, so a failure there creates no
            // file.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(downloadedFile)));
            byte[] buffer = new byte[4096];
            int read;

            while (-1 != (read = inputStream.read(buffer))) {
                // Checked after each read; a cancel stops the copy and keeps the bytes written so
                // far in the file.
                if(loadCanceled){
                    return;
                }
                out.write(buffer, 0, read);
            }

        }finally{
            // Runs on every exit, including the early return on cancel and any exception from the
            // copy.
            c0.a(inputStream);
            c0.a(out);
        }
    }

    @Override
    public void onLoadCompleted(STRDownloadTask loadable, long elapsedRealtimeMs, long loadDurationMs) {
        postSuccess(getResult());
    }

    @Override
    public void onLoadCanceled(STRDownloadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        // A cancelled load may have left part of the file, which exec would take as finished.
        downloadedFile.delete();
    }

    @Override
    public StreaksLoader.c onLoadError(STRDownloadTask loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {

        // Deleted so exec does not take a partial file as finished.
        if(downloadedFile != null && downloadedFile.delete()){
            String deleteMessage = "Exception occurred, delete download file : " + downloadedFile.getPath();
        }

        final long retryDelayMs = errorHandlingPolicy.getRetryDelayMs(10001, loadDurationMs, error, errorCount);
        // A delay of NO_RETRY means the load must not be retried.
        final boolean retry = retryDelayMs != LoadErrorHandlingPolicy.NO_RETRY;

        // After 100 ms, unless cancelled, the loader is asked to rethrow its error; only when it
        // throws is loader.e() called and onFail posted.
        handler.postDelayed(()->{

            if(loadCanceled){
                return;
            }

            try {
                loader.maybeThrowError();
            } catch (Exception e) {
                String errorMessage = "エラー発見。コールバックを発行して終了する。" + e + ", loadCanceled:" + loadCanceled;

                loader.e();
                postFail(e);
            }
        }, 100);

        String failMessage = "通信失敗 uri:" + loadable.dataSpec.a_4 + ", errorCount:" + errorCount + ", retryDelayMs:" + retryDelayMs  + ", error:" + error;
        return retry ? StreaksLoader.a(false, retryDelayMs): StreaksLoader.d;
    }


    /**
     * Results reach the callback only through the handler and are dropped when no callback was
     * given.
     */
    private void postSuccess(final T v){
        if(handler == null || callback==null){
            return;
        }

        handler.post(()->{
            callback.onSuccess(v);
        });
    }

    private void postFail(final Exception e){
        if(handler == null || callback==null){
            return;
        }

        handler.post(()->{
            callback.onFail(e);
        });
    }

}
