/*
 * Downloads every segment of a DASH-style manifest as separate file tasks, running at most
 * LOAD_MAX at once. download fetches the manifest through getManifest and narrows it to the stream
 * keys when any were given. It then asks getSegments for the segment list and turns each distinct
 * segment URL into a MediaDownloadTask. Tasks wait in waitingTasks until loadDividedly starts them
 * and moves them to execTasks; each task's callback updates the shared counters, reports progress
 * to the listener and frees a slot so the next waiting task starts. Subclasses supply the
 * manifest, the segments, the last segment URLs and a skip option that lets chosen HTTP errors on
 * a last segment count as done.
 */
package jp.melrovio.streaksplayer.download;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.offline.b;
import com.google.android.exoplayer2.offline.c;
import com.google.android.exoplayer2.offline.d;
import com.google.android.exoplayer2.offline.f;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.k;
import com.google.android.exoplayer2.util.c0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.melrovio.streaksplayer.MediaDownloadTask;
import jp.melrovio.streaksplayer.download.enums.DownloadError;
import jp.melrovio.streaksplayer.download.interfaces.StreaksDownloadErrorListener;
import jp.melrovio.streaksplayer.model.DashSkipOption;

public abstract class STRDashSegmentDownloader<M extends d<M>> implements b {

    private static final String DOWNLOAD_TAG = "DOWNLOAD_TAG";
    private static final int BUFFER_SIZE_BYTES = 128 * 1024;
    /**
     * Upper bound on tasks running at the same time; loadDividedly never starts more than LOAD_MAX
     * minus loadingTaskCount new tasks.
     */
    private static final int LOAD_MAX = 4;

    private String TAG = STRDashSegmentDownloader.class.getSimpleName();


    /**
     * Turns byte deltas and finished segments into listener calls that carry a running byte total
     * and a percentage.
     */
    private static final class ProgressNotifier {

        private final long contentLength;
        private final int totalSegments;
        private final b.a progressListener;

        private long bytesDownloaded;
        private int segmentsDownloaded;

        public ProgressNotifier(
                b.a progressListener,
                long contentLength,
                int totalSegments,
                long bytesDownloaded,
                int segmentsDownloaded) {
            this.progressListener = progressListener;
            this.contentLength = contentLength;
            this.totalSegments = totalSegments;
            this.bytesDownloaded = bytesDownloaded;
            this.segmentsDownloaded = segmentsDownloaded;
        }

        public void onSegmentDownloaded() {
            segmentsDownloaded++;
            // The byte total is reported unchanged here; only the segment count moves, and it
            // affects the percentage only when no content length is known.
            progressListener.onProgress(
                    contentLength, bytesDownloaded, getPercentDownloaded());
        }

        /**
         * requestLength is ignored and newBytes is added to the running total, so callers must
         * pass the delta since the last call, not a cumulative count.
         */
        public void onProgress(long requestLength, long bytesDownloaded, long newBytes) {
            this.bytesDownloaded += newBytes;
            progressListener.onProgress(contentLength, this.bytesDownloaded, getPercentDownloaded());
        }

        private float getPercentDownloaded() {
            // A content length of -1 or 0 gives no byte ratio, so the segment ratio is used: 2 of
            // 5 segments gives 40. With no segments either, -1 is returned. Otherwise bytes
            // decide: 3,000 of 12,000 bytes gives 25.
            if (contentLength == -1L || contentLength == 0) {
                if (totalSegments != 0) {
                    return (segmentsDownloaded * 100f) / totalSegments;
                } else {
                    return -1f;
                }
            } else {
                return (bytesDownloaded * 100f) / contentLength;
            }
        }
    }

    /** A media segment. */
    protected static class Segment implements Comparable<Segment> {

        /** The start time of the segment in microseconds. */
        public final long startTimeUs;

        /** The {@link h} of the segment. */
        public final h dataSpec;

        public Segment(long startTimeUs, h dataSpec) {
            this.startTimeUs = startTimeUs;
            this.dataSpec = dataSpec;
        }

        @Override
        public int compareTo(Segment other) {
            return c0.b(startTimeUs, other.startTimeUs);
        }
    }

    private final com.google.android.exoplayer2.upstream.f dataSource;
    private final h manifestDataSpec;
    private final ArrayList<f> streamKeys;
    private final AtomicBoolean isCanceled;
    private String userAgent;

    /**
     * Starts at -1 from resetCounters, which getDownloadPercentage reads as unknown; download
     * replaces both counters with zeroed ones once the segment total is known.
     */
    private volatile AtomicInteger downloadedSegments;
    private volatile AtomicLong downloadedBytes;
    /**
     * Number of distinct segment URLs, not the size of the segment list.
     */
    private volatile int totalSegments;
    private ProgressNotifier progressNotifier;

    @Deprecated
    public STRDashSegmentDownloader(Uri manifestUri, List<f> streamKeys, c constructorHelper) {
        this(manifestUri, streamKeys, constructorHelper, "", null);
    }

    public STRDashSegmentDownloader(Uri manifestUri, List<f> streamKeys, c constructorHelper, String userAgent, Context context) {
        this.manifestDataSpec = getCompressibleDataSpec(manifestUri);
        // Copied so later changes to the caller's list do not alter which streams download keeps.
        this.streamKeys = new ArrayList<>(streamKeys);
        this.dataSource = new k(context, userAgent, true);
        this.isCanceled = new AtomicBoolean();
        this.userAgent = userAgent;
        // Leaves every counter at -1, so progress reads as NaN until download has counted the
        // segments.
        resetCounters();
    }

    public STRDashSegmentDownloader(Context context, String userAgent, Uri manifestUri, List<f> streamKeys) {
        // A null stream key list becomes empty, which download treats as keeping the whole
        // manifest; no constructor helper is passed on.
        this(manifestUri, streamKeys==null ? Collections.emptyList() : streamKeys,  null, userAgent, context);
    }

    @Override
    public final void download(b.a listener) throws IOException, InterruptedException {
        // Cancels and drops any tasks left from an earlier call, so two runs never share the
        // queues.
        clearTask();

        // Set before any task starts so the first callbacks can already report progress.
        mListener = listener;
        // Get the manifest and all of the segments.
        M manifest = getManifest(dataSource, manifestDataSpec);
        // An empty key list leaves the manifest exactly as getManifest returned it.
        if (!streamKeys.isEmpty()) {
            manifest = manifest.a(streamKeys);
        }
        List<Segment> segments = getSegments(dataSource, manifest, /* allowIncompleteList= */ false);
        // Collect the unique segment URLs.
        int segmentCount = segments.size();

        // The string form of each segment's a_4 field is the key, so several Segment entries with
        // the same URL produce one task: 6 segments over 2 URLs yield 2 tasks.
        Set<String> urlSet = new HashSet<>();
        for (int i = 0; i < segmentCount; i++) {
            urlSet.add(segments.get(i).dataSpec.a_4.toString());
        }

        // Zeroed counters make getDownloadPercentage defined from here on: with 8 URLs and none
        // finished it returns 0.
        totalSegments = urlSet.size();
        downloadedSegments = new AtomicInteger(0);
        downloadedBytes= new AtomicLong(0);

        List<MediaDownloadTask> tasks = new ArrayList<>();
        for(String url : urlSet){
            MediaDownloadTask task = makeTask(url);

            // makeTask returns null for an empty URL, and such a URL gets no task.
            if(task != null){
                tasks.add(task);
            }
        }


        // Locked because task callbacks reach loadDividedly, which removes from waitingTasks under
        // the same monitor.
        synchronized (this){
           waitingTasks.addAll(tasks);
        }

        // Starts only the first batch; the rest start from finishLoad as tasks end, so download
        // returns before the segments are on disk.
        loadDividedly();


        progressNotifier = null;
        if (listener != null) {
            // The notifier counts the full segment list with duplicates, unlike totalSegments.
            progressNotifier = new ProgressNotifier(listener, -1, segmentCount, 0 /* bytesDownloaded */, 0);
        }
    }

    public final void remove() {
        // Not supported
    }

    @Override
    public void cancel() {
        // Besides emptying both queues, the listener is dropped, so results that tasks post after
        // this point report no progress.
        isCanceled.set(true);
        clearTask();
        mListener = null;
    }

    protected abstract M getManifest(com.google.android.exoplayer2.upstream.f dataSource, h manifestDataSpec)
            throws IOException;

    protected abstract List<Segment> getSegments(
            com.google.android.exoplayer2.upstream.f dataSource, M manifest, boolean allowIncompleteList)
            throws InterruptedException, IOException;

    /**
     * Creates a DataSpec for the given URI that allows compressed responses.
     */
    protected static h getCompressibleDataSpec(Uri uri) {
        return new h(uri, 0L, -1L, null, 1);
    }

    protected abstract DashSkipOption getSkipOption();

    private void resetCounters() {
        totalSegments = -1;
        downloadedSegments = new AtomicInteger(-1);
        downloadedBytes = new AtomicLong(-1L);
    }

    /**
     * Returns the percentage of downloaded segments, or NaN if it is unknown.
     */
    private float getDownloadPercentage(){

        // Both fields are read once into locals so the check and the division see the same values.
        // Example: 3 of 8 gives 37.5, a total of 0 gives 100, and either counter at -1 gives NaN.
        int total = this.totalSegments;
        int downloads = this.downloadedSegments.get();

        if (total == -1 || downloads == -1) {
            return Float.NaN;
        }
        return total == 0 ? 100f : (downloads * 100.0f) / total;
    }

    /**
     * 同時読み込み数 最大4
     */
    private final List<STRDownloadTask<?>> waitingTasks = new ArrayList<>();
    private final List<STRDownloadTask<?>> execTasks = new ArrayList<>();
    boolean isManifestDownload = false;
    boolean isDownloading = false;
    /**
     * Tasks started and not yet reported back; raised in loadDividedly and lowered in finishLoad.
     */
    private volatile AtomicInteger loadingTaskCount = new AtomicInteger(0);

    private MediaDownloadTask makeTask(final String url) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }

        // Callbacks update the shared counters, report progress and then free a slot; both
        // outcomes end in finishLoad, so one failing segment does not stall the queue.
        return new MediaDownloadTask(Looper.getMainLooper(), Uri.parse(url), null, userAgent, new STRDownloadTask.Callback<Long>() {
            @Override
            public void onSuccess(Long bytes) {
                // Bytes and the segment count are updated before notifying, so the progress call
                // already includes this segment.
                downloadedBytes.addAndGet(bytes);
                downloadedSegments.incrementAndGet();
                notifyListener();
                finishLoad();
            }

            @Override
            public void onFail(Exception e) {
                // A skipped failure raises the segment count but adds no bytes. Example: with skip
                // codes {404}, a 404 on a last segment URL is counted and the run goes on, while a
                // 500 goes to the error listener.
                if (e instanceof StreaksHttpDataSource.InvalidResponseCodeException && checkSkipOption(url, ((StreaksHttpDataSource.InvalidResponseCodeException) e).c)) {
                    // 最終セグメントが失敗したときは、オプションで指定されたエラーコードだった時はエラーリスナーを呼ばずに正常終了させる
                    String message = "最終セグメントが指定されたエラーコードで終了したので、スキップする。responseCode:" + ((StreaksHttpDataSource.InvalidResponseCodeException) e).c + ", url:" + url;
                    downloadedSegments.incrementAndGet();
                    notifyListener();
                }
                else {
                    notifyExceptionListener(new STRDownloadException(DownloadError.ERROR_DOWNLOAD_FAILURE, e.toString(), ""));
                }
                // Runs on both branches so the slot is freed and the queue keeps moving after an
                // error.
                finishLoad();
            }
        });

    }

    private void finishLoad() {
        // Decremented first so loadDividedly sees the freed slot.
        loadingTaskCount.decrementAndGet();
        loadDividedly();
    }

    private void loadDividedly() {

        // Early exit without the lock when every slot is taken; the count is read again under the
        // lock before any task starts.
        int currentTaskNum = loadingTaskCount.get();
        if(LOAD_MAX <= currentTaskNum) {
            return;
        }

        synchronized (this) {
            // Example: 10 waiting and 1 loading starts 3; 2 waiting and 0 loading starts 2.
            int nums = Math.min(waitingTasks.size(), LOAD_MAX - loadingTaskCount.get());

            for (int i = 0; i < nums; i++) {
                STRDownloadTask<?> task = waitingTasks.remove(0);
                if (task == null) {
                    continue;
                }
                // Counted before exec so the finishLoad from this task always finds it counted.
                loadingTaskCount.incrementAndGet();
                task.exec();
                execTasks.add(task);
            }
        }
    }

    private b.a mListener;

    private void notifyListener(){
        // Read once into a local so removeListener or cancel clearing the field between the check
        // and the call cannot cause a null dereference; content length is passed as -1.
        b.a listener = mListener;
        if(listener != null){
            listener.onProgress(-1, downloadedBytes.get(), getDownloadPercentage());
        }
    }

    private boolean checkSkipOption(String url, int responseCode) {

        if(url == null){
            return false;
        }

        DashSkipOption option  =  getSkipOption();

        // 最終ファイルで且つ最終失敗したセグメントURLがあるならば、エラーリスナーを呼ばない
        if(option == null || !option.isSkipWhenLastFail || option.skipErrorCode == null || !getLastSegmentUrls().contains(url)){
            return false;
        }

        // Example: codes {403, 404} with responseCode 404 returns true; 500 returns false.
        for(int skipErrorCode : option.skipErrorCode){
            if(skipErrorCode == responseCode){
                return true;
            }
        }
        return false;
    }


    private StreaksDownloadErrorListener mDownloadErrorListener;

    @Override
    public void setDownloadErrorListener(StreaksDownloadErrorListener listener) {
        mDownloadErrorListener = listener;
    }

    @Override
    public void removeErrorListener(){
        mDownloadErrorListener = null;
    }

    protected void notifyExceptionListener(final Exception exception){
        // Local copy for the same reason as in notifyListener.
        StreaksDownloadErrorListener listener = mDownloadErrorListener;
        if (listener != null) {
            listener.onError(exception);
        }
    }

    protected abstract List<String> getLastSegmentUrls();

    @Override
    public void removeListener() {
        mListener = null;
    }

    /**
     * ダウンロードタスクの清掃
     */
    private void clearTask(){

        synchronized (this) {
            // Nothing to cancel on a first download or right after an earlier clear.
            if (waitingTasks.isEmpty() && execTasks.isEmpty()) {
                return;
            }

            for (STRDownloadTask<?> task : waitingTasks) {
                if (task == null) {
                    continue;
                }
                task.cancel();
            }
            waitingTasks.clear();

            for (STRDownloadTask<?> task : execTasks) {
                if (task == null) {
                    continue;
                }
                task.cancel();
            }
            // Both lists end empty, so a later loadDividedly cannot start a task from an old run.
            execTasks.clear();
        }
    }
}
