/*
 * Shows image subtitles: each cue's text holds an image URL, and the decoded bitmaps are placed
 * over the video. setSubtitle indexes cues by second on a loader thread. Until that finishes,
 * cuesReady stays false and updatePosition starts no fetches. As playback moves, a window of
 * seconds ahead is downloaded: 60 s at first, then 120 s once initial buffering completes. Bitmaps
 * far behind or beyond the window are dropped. updateCues positions the loaded bitmaps as layout
 * fractions and posts them to the UI thread for drawing. Buffering and load-failure events reach
 * the ImageSubtitleListener on the UI thread, and fetchWindow and fetchEnd are shared between the
 * player and loader threads.
 */
package jp.melrovio.streaksplayer.subtitle.inner;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.melrovio.streaksplayer.model.STRCue;
import jp.melrovio.streaksplayer.subtitle.ImageSubtitleListener;
import jp.melrovio.streaksplayer.subtitle.STRWebvttSubtitle;
import jp.melrovio.streaksplayer.util.DownloadImageTask;

public class ImageSubtitle extends BaseSubtitle {

    // キューの位置指定の未設定値
    private static final float DIMENSION_UNSET = -Float.MAX_VALUE;
    /**
     * Any lineType other than this one is treated as a line number, measured in multiples of the
     * image height.
     */
    private static final int LINE_TYPE_FRACTION = 0;
    /**
     * The fit methods compare cue anchors against these values; any other anchor leaves the
     * computed x or y as the start edge.
     */
    private static final int ANCHOR_TYPE_MIDDLE = 1;
    private static final int ANCHOR_TYPE_END = 2;

    // スケールモード
    private int scaleMode = 0;
    /**
     * Receives buffering and failure callbacks; every call to it is posted through uiHandler.
     */
    private ImageSubtitleListener imageListener;

    // 先読み設定
    private AtomicInteger fetchWindow = new AtomicInteger(0);
    /**
     * fetchEnd is the exclusive end second of the last fetch window, and fetchWindow is that
     * window's length. The loader thread writes both and updatePosition reads them, hence the
     * atomics.
     */
    private AtomicInteger fetchEnd = new AtomicInteger(0);

    /**
     * A single reused instance: if it is posted twice before running, both runs draw whatever cues
     * were set last.
     */
    private CueRenderTask renderTask;

    // 動画のサイズ (スケールモード1用)
    private int sourceWidth;
    /**
     * Both stay 0 until setVideoSize gets non-zero values, and while 0, scale mode 1 falls back to
     * fitCueImage.
     */
    private int sourceHeight;

    // 画像キューのロードクラス
    private ImageCueLoader cueLoader;

    public ImageSubtitle(ViewGroup viewGroup, int scaleMode,
                         ImageSubtitleListener imageSubtitleListener) {
        super(viewGroup, scaleMode, imageSubtitleListener);
        this.scaleMode = scaleMode;
        this.imageListener = imageSubtitleListener;
        // The loader starts its own HandlerThread here, which destroy later stops through
        // cueLoader.shutdown.
        cueLoader = new ImageCueLoader();
    }

    @Override
    public void updatePosition(long currentPosition) {
        super.updatePosition(currentPosition);
        // Positions are ignored until indexCues has built the time index and set cuesReady.
        if (!cuesReady.get()) {
            return;
        }
        int positionSec = (int) Math.floor(currentPosition / 1000.0);
        // Refetch when within 30 s of the window's end or when behind its start. With fetchEnd 180
        // and window 120, second 151 triggers (151 > 150), and so does second 59 (59 < 60). After
        // reset sets fetchEnd to 0, any non-negative second triggers, because it exceeds -30.
        if (positionSec > fetchEnd.get() - 30 || positionSec < fetchEnd.get() - fetchWindow.get()) {
            cueLoader.requestFetch(currentPosition);
        }
    }

    /**
     *=== 外部処理から参照 ===
     */

    public void setSubtitle(STRWebvttSubtitle subtitle, SetupListener listener) {
        // Indexing is posted to the loader thread, so it finishes after this returns.
        this.subtitle = subtitle;
        if (cueLoader != null) {
            cueLoader.indexCues(subtitle, listener);
        }
    }

    /**
     * =====  BaseSubtitleから参照されるメソッド =====
     */

    @Override
    public void onLayoutChanged(boolean changed,
                                int left,
                                int top,
                                int right,
                                int bottom) {
        // When layout sync is off, the subtitle layout keeps whatever size setLayoutSize last gave
        // it.
        if (!layoutSyncEnabled) {
            return;
        }
        // キャプションのレイアウトサイズ更新
        if (changed && subtitleLayout != null && videoView != null) {
            ViewGroup.LayoutParams layoutParams = subtitleLayout.getLayoutParams();
            if (layoutParams == null) {
                return;
            }
            String message = "[CAPTION] \u5b57\u5e55\u30ec\u30a4\u30a2\u30a6\u30c8\u66f4\u65b0 ["
                + layoutParams.width + ", " + layoutParams.height + "]" + " -> [" + videoView.getMeasuredWidth() + ":" + videoView.getMeasuredHeight() + "]";
            // Matches the subtitle layout to the video view's measured size; layoutChanged is
            // cleared again at the end of updateCues.
            layoutParams.width = videoView.getMeasuredWidth();
            layoutParams.height = videoView.getMeasuredHeight();
            subtitleLayout.setLayoutParams(layoutParams);
            layoutChanged = true;
        }
    }

    @Override
    public void clearCues() {
        super.clearCues();
        // Dropping every bitmap forces a fresh download, since fetchImagesAt only queues cues
        // whose bitmap is null.
        if (subtitle != null && subtitle.getAllCues() != null) {
            // The raw cast assumes every cue in the subtitle is a CueConverter.
            for (CueConverter cue : (List<CueConverter>) (List) subtitle.getAllCues()) {
                if (cue.bitmap != null) {
                    cue.bitmap = null;
                }
            }
        }
    }

    @Override
    public void setLayoutSize(int width, int height) {
        // Assumes subtitleLayout and its layout params already exist; there is no null guard here.
        ViewGroup.LayoutParams lp = subtitleLayout.getLayoutParams();
        lp.height = height;
        lp.width = width;
        subtitleLayout.setLayoutParams(lp);
    }

    @Override
    void updateCues(long position) {
        if (subtitle == null) {
            return;
        }
        String message = "[CAPTION] \u5b57\u5e55\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8 position:" + position;
        // The lookup is given position multiplied by 1000; for example, position 5000 becomes
        // 5000000.
        List<STRCue> allCues = subtitle.getCues(position * 1000);
        // キューごとの描画
        if (allCues != null) {
            List<STRCue> cuesList = new ArrayList<>();
            for (CueConverter cue : (List<CueConverter>) (List) allCues) {
                // All or nothing: if any active cue still lacks its bitmap, nothing is drawn. The
                // early return also leaves lastPosition and layoutChanged untouched.
                if (cue.bitmap == null) {
                    renderCues(null, position);
                    return;
                }
                // Each draw builds a new positioned CueConverter, and the indexed cue keeps only
                // its bitmap.
                cuesList.add(positionCueImage(cue, cue.bitmap));
            }
            renderCues(cuesList, position);
        } else {
            renderCues(null, position);
        }
        layoutChanged = false;
        lastPosition = position;
    }

    @Override
    void renderCues(List<STRCue> cues, long position) {
        // Without a UI handler nothing is drawn, because the task can only run on that thread.
        if (uiHandler == null) {
            return;
        }
        if (renderTask == null) {
            renderTask = new CueRenderTask();
        }
        // 描画処理
        renderTask.setCues(cues);
        renderTask.setTimeMs(position);
        uiHandler.post(renderTask);
    }

    @Override
    public void reset() {
        if (cueLoader != null) {
            // Cancels at once, so a fetch under way stops, and again on the loader thread after it.
            cueLoader.cancelPendingLoadsAsync();
        }
        // fetchEnd 0 makes the next updatePosition fetch at once. Clearing initialBufferingDone
        // restores the 60 s window and makes startBuffering report false.
        fetchEnd.set(0);
        initialBufferingDone.set(false);
        super.reset();
    }

    // ビデオのサイズを設定
    public void setVideoSize(final int width, final int height){
        // A zero dimension is ignored and the previous size kept, which avoids dividing by zero in
        // fitCueImageToVideo.
        if (width == 0 || height == 0) {
            return;
        }
        sourceWidth = width;
        sourceHeight = height;
    }

    @Override
    public void destroy() {
        if (cueLoader != null) {
            // The loader is stopped before the base teardown runs.
            cueLoader.shutdown();
        }
        super.destroy();
    }

    // キュー設定通知リスナー
    public interface SetupListener {
        /**
         * Called on the loader thread, not posted to the UI thread, right after cuesReady is set.
         */
        void setupFinish();
    }

    /**
     * Loader state is touched on loaderThread through posted runnables, except that reset and
     * shutdown also clear pendingCues and cancel pendingFutures at once from the caller's thread,
     * so a fetch under way stops. Downloads use a pool of 3 threads, but the loader thread waits
     * on each future in turn, so images arrive one by one.
     */
    class ImageCueLoader {
        private HandlerThread loaderThread;
        private Handler loaderHandler;
        /**
         * Cues still waiting for a bitmap in the current window. The list is copy-on-write because
         * cancel clears it from other threads while the loader iterates.
         */
        private List<CueConverter> pendingCues;
        private final ExecutorService executor = Executors.newFixedThreadPool(3);
        /**
         * -1 means no fetch is in progress; otherwise it holds the position of the last accepted
         * request, and it returns to -1 when pendingCues empties.
         */
        private AtomicLong lastSeekMs = new AtomicLong(-1);
        private List<Future<Bitmap>> pendingFutures;
        /**
         * Maps each second to the cues that cover it. It is built and read only on the loader
         * thread.
         */
        private TreeMap<Integer, ArrayList<CueConverter>> cuesByTime;

        ImageCueLoader() {
            loaderThread = new HandlerThread("SubtitleImageLoadThread");
            loaderThread.start();
            loaderHandler = new Handler(loaderThread.getLooper());
            pendingCues = new CopyOnWriteArrayList<>();
            pendingFutures = new CopyOnWriteArrayList<>();
        }

        private int getFetchWindowSize() {
            // The first window after construction or reset is shorter, so initial buffering
            // finishes sooner.
            return initialBufferingDone.get() ? 120 : 60;
        }

        /**
         * With time 125400 and a 120 s window: positionSec is 125, bitmaps in seconds 0–114 are
         * dropped, and seconds from 255 up to the old fetchEnd are dropped. fetchEnd becomes 245,
         * and any bitmap-less cue in seconds 125–244 is queued.
         */
        private void fetchImagesAt(final long time) {
            if (cuesByTime == null || pendingCues == null) {
                return;
            }
            // userSeek is false on the first fetch after construction or reset, true afterwards.
            notifyBufferingStart(initialBufferingDone.get());
            int positionSec = (int) Math.floor(time / 1000.0);
            // 過去のキュー画像を開放
            Map<Integer, ArrayList<CueConverter>> oldCues = cuesByTime.subMap(0, Math.max(0, positionSec - 10));
            for (ArrayList<CueConverter> cues : oldCues.values()) {
                for (CueConverter cue : cues) {
                    if (cue.bitmap != null) {
                        cue.bitmap = null;
                    }
                }
            }
            // 未来のキューを開放
            int futureStart = getFetchWindowSize() + positionSec + 10;
            // The range is empty unless an earlier, larger window reached past futureStart.
            Map<Integer, ArrayList<CueConverter>> futureCues = cuesByTime.subMap(futureStart,
                Math.max(futureStart, fetchEnd.get()));
            for (ArrayList<CueConverter> cues : futureCues.values()) {
                for (CueConverter cue : cues) {
                    if (cue.bitmap != null) {
                        cue.bitmap = null;
                    }
                }
            }
            // メモリ開放
            System.gc();
            fetchWindow.set(getFetchWindowSize());
            int end = positionSec + fetchWindow.get();
            fetchEnd.set(end);
            // Covers seconds positionSec to end - 1. A cue spanning several seconds sits in several lists,
            // so the contains check keeps each cue pending once.
            Map<Integer, ArrayList<CueConverter>> cuesToFetch = cuesByTime.subMap(positionSec, end);
            // キューリストを設定
            pendingCues.clear();
            String message = "[CAPTION] \u753b\u50cffetch\u958b\u59cb " + positionSec + " - " + end + " (\u79d2)";
            for (ArrayList<CueConverter> cues : cuesToFetch.values()) {
                if (cues == null) continue;
                for (CueConverter cue : cues) {
                    if (cue.bitmap != null) continue;
                    if (!pendingCues.contains(cue)) {
                        pendingCues.add(cue);
                    }
                }
            }
            // Nothing to download: buffering is reported complete at once and the throttle in
            // requestFetch is released.
            if (pendingCues.size() == 0) {
                lastSeekMs.set(-1);
                notifyBufferingComplete();
                initialBufferingDone.set(true);
                return;
            }
            String message2 = "[CAPTION] fetch\u5bfe\u8c61\u30ad\u30e5\u30fc\u6570:" + pendingCues.size();
            // キューを取得
            for (CueConverter cue : pendingCues.toArray(new CueConverter[0])) {
                downloadCueImage(cue, 3);
            }
        }

        /**
         * The last removal ends buffering: it lets requestFetch post again, reports completion,
         * and switches later windows to 120 s.
         */
        private void removePendingCue(CueConverter cue) {
            if (pendingCues == null) {
                return;
            }
            pendingCues.remove(cue);
            if (pendingCues.size() == 0) {
                lastSeekMs.set(-1);
                notifyBufferingComplete();
                initialBufferingDone.set(true);
            }
        }

        private void downloadCueImage(final CueConverter cue, final int retriesLeft) {
            // Cues removed by a cancel, or already loaded, are skipped, so a cancelled fetch stops
            // at its next cue.
            if (pendingCues == null || !pendingCues.contains(cue) || pendingFutures == null) {
                return;
            }
            Bitmap bitmap = null;
            Future<Bitmap> future = null;
            try {
                // The cue text is used as the image URL.
                String urlStr = cue.text.toString();
                future = new DownloadImageTask(executor).submit(urlStr);
                pendingFutures.add(future);
                bitmap = future.get();
                pendingFutures.remove(future);
                String message = "[CAPTION] \u753b\u50cf\u30ed\u30fc\u30c9\u5b8c\u4e86 " + urlStr;
            } catch (CancellationException e) {
                if (future != null) {
                    pendingFutures.remove(future);
                }
                return;
            } catch (Exception e) {
                if (future != null) {
                    pendingFutures.remove(future);
                }
                onCueImageFailed(cue, retriesLeft);
                return;
            }
            // A cue cleared from pendingCues during the wait has its bitmap discarded.
            if (pendingCues.contains(cue)) {
                // A null bitmap counts as a failure and goes through the retry path.
                if (bitmap == null) {
                    onCueImageFailed(cue, retriesLeft);
                    return;
                }
                cue.bitmap = bitmap;
                removePendingCue(cue);
            }
        }

        /**
         * retriesLeft counts down from 3, so a cue gets four attempts (3, 2, 1, 0). After the
         * fourth failure it is reported and removed, letting buffering still complete.
         */
        private void onCueImageFailed(final CueConverter cue, final int retriesLeft) {
            if (pendingCues == null || !pendingCues.contains(cue)) {
                return;
            }
            if (retriesLeft == 0) {
                String message = "[CAPTION] \u753b\u50cf\u30ed\u30fc\u30c9\u5931\u6557 starttime:" + cue.startTime + ", path:" + cue.text;
                notifyImageLoadFail(cue.text.toString(), cue.startTime);
                removePendingCue(cue);
            } else {
                String message = "[CAPTION] \u753b\u50cf\u30ed\u30fc\u30c9\u5931\u6557 starttime:" + cue.startTime + " \u30ea\u30c8\u30e9\u30a4";
                downloadCueImage(cue, retriesLeft - 1);
            }
        }

        // すべてのロード処理をキャンセル
        private void cancelPendingLoads() {
            if (pendingCues != null) {
                pendingCues.clear();
            }
            if (pendingFutures != null && !pendingFutures.isEmpty()) {
                for (Future<Bitmap> future : pendingFutures) {
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
        }

        void indexCues(final STRWebvttSubtitle subtitle, final SetupListener setupListener) {
            if (loaderHandler == null) {
                return;
            }
            // ローダースレッド側で実行
            loaderHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The index is rebuilt from scratch on each call. A cue whose time range spans
                    // several seconds is added to each of those seconds' lists.
                    cuesByTime = new TreeMap<>();
                    // キューを検索して取得
                    for (final CueConverter cue : (List<CueConverter>) (List) subtitle.getAllCues()) {
                        for (final Integer second : cue.getTimeRange()) {
                            if (!cuesByTime.containsKey(second)) {
                                cuesByTime.put(second, new ArrayList<CueConverter>());
                            }
                            final ArrayList<CueConverter> cues = cuesByTime.get(second);
                            if (cues != null) {
                                cues.add(cue);
                            }
                        }
                    }
                    // キュー設定完了通知
                    cuesReady.set(true);
                    if (setupListener != null) {
                        setupListener.setupFinish();
                    }
                }
            });
        }

        // キューのロード処理をキャンセル: at once, and again on the loader thread for what it queued meanwhile
        void cancelPendingLoadsAsync() {
            if (loaderHandler == null) {
                return;
            }
            cancelPendingLoads();
            // Runs after any fetch already queued on the loader thread, so cues that fetch queued
            // after the first clear are dropped too.
            loaderHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelPendingLoads();
                }
            });
        }

        /**
         * 画像キューの取得を非同期で要求
         * @param position 再生位置(ミリ秒)
         */
        void requestFetch(final long position) {
            if (loaderHandler == null) {
                return;
            }
            long lastSeek = lastSeekMs.get();
            // バッファリング中スキップ処理
            if (lastSeek != -1 && position - lastSeek < 1000) {
                return;
            }
            lastSeekMs.set(position);
            loaderHandler.post(new Runnable() {
                @Override
                public void run() {
                    fetchImagesAt(position);
                }
            });
        }

        /**
         * プレイヤーの破棄時のリソース開放
         */
        public void shutdown() {
            // Clears pending work at once so a fetch under way stops at its next cue; the thread
            // itself is stopped on its own queue.
            cancelPendingLoads();
            if (loaderHandler != null) {
                // 非同期で実行
                loaderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelPendingLoads();
                        // ハンドルの削除
                        if (loaderThread != null) {
                            // quitSafely, available from API 18, lets messages that are already
                            // due finish; older releases use quit.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                loaderThread.quitSafely();
                            } else {
                                loaderThread.quit();
                            }
                            loaderThread = null;
                        }
                        // With the handler null, later indexCues, requestFetch and cancel calls
                        // return early.
                        loaderHandler = null;
                    }
                });
            }
            executor.shutdown();
        }
    }

    private void notifyImageLoadFail(final String url, final long time) {
        // Like the two notifiers below, this drops the event when there is no UI handler, and it
        // reads imageListener on the UI thread when the post runs.
        if (uiHandler == null) {
            return;
        }
        // UIスレッドで実行
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageListener != null) {
                    imageListener.imageLoadFail(url, time);
                }
            }
        });
    }

    private void notifyBufferingStart(final boolean userSeek) {
        if (uiHandler == null) {
            return;
        }
        // UIスレッドで実行
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageListener != null) {
                    imageListener.startBuffering(userSeek);
                }
            }
        });
    }

    private void notifyBufferingComplete() {
        if (uiHandler == null) {
            return;
        }
        // UIスレッドで実行
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageListener != null) {
                    imageListener.bufferingComplete();
                }
            }
        });
    }

    // 字幕のスケール化
    private CueConverter fitCueImage(CueConverter cue, Bitmap bitmap) {
        // Without a layout, the unpositioned source cue is returned as is.
        if (subtitleLayout == null) {
            return cue;
        }

        int cueWidth = bitmap.getWidth();
        int cueHeight = bitmap.getHeight();

        final int parentHeight = subtitleLayout.getLayoutParams().height;
        final int parentWidth = subtitleLayout.getLayoutParams().width;

        // ロードされた画像の最大サイズを設定
        if (parentWidth < cueWidth || parentHeight < cueHeight) {
            final float videoAspectRatio = parentWidth / (float) parentHeight;
            final float imageAspectRatio = cueWidth / (float) cueHeight;

            if (imageAspectRatio < videoAspectRatio) {
                cueWidth = cueWidth * parentHeight / cueHeight;
                cueHeight = parentHeight;
            } else {
                cueHeight = cueHeight * parentWidth / cueWidth;
                cueWidth = parentWidth;
            }
        }
        int xPixel = (parentWidth - cueWidth) / 2;
        int yPixel = 0;

        // 横幅位置の設定
        if (cue.position != DIMENSION_UNSET) {
            // Position is a fraction of the layout width. A middle anchor gives x − width/2 in
            // integer arithmetic; an end anchor puts the right edge at x.
            xPixel = Math.round(parentWidth * cue.position);
            if (cue.positionAnchor == ANCHOR_TYPE_END) {
                xPixel -= cueWidth;
            } else if (cue.positionAnchor == ANCHOR_TYPE_MIDDLE) {
                xPixel = (2 * xPixel - cueWidth) / 2;
            }
            xPixel = Math.max(xPixel, 0);
        }

        // 動画の横幅位置を超えないように設定
        if (xPixel + cueWidth > parentWidth) {
            xPixel = parentWidth - cueWidth;
        }

        // 縦幅位置の設定
        if (cue.line != DIMENSION_UNSET) {
            if (cue.lineType == LINE_TYPE_FRACTION) {
                yPixel = Math.round(parentHeight * cue.line);
            } else {
                if (cue.line >= 0) {
                    yPixel = Math.round(cue.line * cueHeight);
                } else {
                    yPixel = Math.round((1 + cue.line) * cueHeight) + parentHeight;
                }
            }
            if (cue.lineAnchor == ANCHOR_TYPE_END) {
                yPixel -= cueHeight;
            } else if (cue.lineAnchor == ANCHOR_TYPE_MIDDLE) {
                yPixel = (2 * yPixel - cueHeight) / 2;
            }

            if (yPixel + cueHeight > parentHeight) {
                // 親ビューの縦幅を超えないように設定
                yPixel = parentHeight - cueHeight;
            } else if (yPixel < 0) {
                yPixel = 0;
            }
        } else {
            yPixel = parentHeight - cueHeight;
        }

        // コントローラのYPIXELが超える場合の処理
        if (this.controllerHeight < yPixel) {
            yPixel -= this.controllerHeight;
        }

        float xFraction = xPixel / (float) parentWidth;
        float yFraction = yPixel / (float) parentHeight;
        final float cueWidthFraction = cueWidth / (float) parentWidth;
        final float cueHeightFraction = cueHeight / (float) parentHeight;

        // Position and size are returned as fractions of the layout; the indexed cue is not
        // modified.
        return new CueConverter(cue.startTime, cue.endTime, bitmap, xFraction, 0, yFraction, 0, cueWidthFraction, cueHeightFraction, -1);
    }

    private CueConverter fitCueImageToVideo(CueConverter cue, Bitmap bitmap) {
        if (subtitleLayout == null) {
            return cue;
        }
        int cueWidth = bitmap.getWidth();
        int cueHeight = bitmap.getHeight();

        final int parentHeight = subtitleLayout.getLayoutParams().height;
        final int parentWidth = subtitleLayout.getLayoutParams().width;
        final float videoAspectRatio = sourceWidth / (float) sourceHeight;
        final float inverseVideoAspectRatio = sourceHeight / (float) sourceWidth;

        int previewWidth;
        int previewHeight;
        // Works out the letterboxed video area inside the layout. Example: layout 1280x720 and a
        // 1440x1080 source give an aspect ratio of 1.333, which is below 1.778, so the area is
        // 960x720.
        if (videoAspectRatio < parentWidth / (float) parentHeight) {
            previewWidth = (int) (videoAspectRatio * parentHeight);
            previewHeight = parentHeight;
        } else {
            previewHeight = (int) (parentWidth * inverseVideoAspectRatio);
            previewWidth = parentWidth;
        }

        // 画像の縦横比に合わせて表示サイズを設定
        if (cueWidth < cueHeight) {
            previewWidth = cueWidth * previewHeight / cueHeight;
        } else {
            previewHeight = cueHeight * previewWidth / cueWidth;
        }

        int xPos = 0;
        int yPos = 0;

        // 横幅位置の設定
        if (previewWidth < previewHeight) {
            if (cue.position != DIMENSION_UNSET) {
                xPos = Math.round(parentWidth * cue.position);
                if (cue.positionAnchor == ANCHOR_TYPE_END) {
                    xPos -= previewWidth;
                } else if (cue.positionAnchor == ANCHOR_TYPE_MIDDLE) {
                    xPos = (2 * xPos - previewWidth) / 2;
                }
                xPos = Math.max(xPos, 0);
            }
        } else {
            xPos = (parentWidth - previewWidth) / 2;
        }
        // 動画の横幅位置を超えないように設定
        if (xPos + previewWidth > parentWidth) {
            xPos = parentWidth - previewWidth;
        }

        // 縦幅位置の設定
        if (previewHeight < previewWidth) {
            if (cue.line != DIMENSION_UNSET) {
                if (cue.lineType == LINE_TYPE_FRACTION) {
                    yPos = Math.round(parentHeight * cue.line);
                } else {
                    if (cue.line >= 0) {
                        yPos = Math.round(previewHeight * cue.line);
                    } else {
                        yPos = Math.round((1 + cue.line) * previewHeight) + parentHeight;
                    }
                }
                if (cue.lineAnchor == ANCHOR_TYPE_END) {
                    yPos -= previewHeight;
                } else if (cue.lineAnchor == ANCHOR_TYPE_MIDDLE) {
                    yPos = (2 * yPos - previewHeight) / 2;
                }

                if (yPos + previewHeight > parentHeight) {
                    // 親ビューの縦幅を超えないように設定
                    yPos = parentHeight - previewHeight;
                } else if (yPos < 0) {
                    yPos = 0;
                }
            } else {
                yPos = parentHeight - previewHeight;
            }
        }
        // コントローラの高さ分を設定
        if (this.controllerHeight < yPos) {
            yPos -= this.controllerHeight;
        }
        final float xFraction = xPos / (float) parentWidth;
        final float yFraction = yPos / (float) parentHeight;
        final float preWidthFrac = previewWidth / (float) parentWidth;
        final float preHeightFrac = previewHeight / (float) parentHeight;
        return new CueConverter(cue.startTime, cue.endTime, bitmap, xFraction, 0, yFraction, 0, preWidthFrac, preHeightFrac, -1);
    }

    // ポジション調整およびスケール化
    private CueConverter positionCueImage(CueConverter cue, Bitmap bitmap) {
        // スケールモード1で動画サイズが設定済みの場合は動画の表示領域に合わせる
        if (scaleMode == 1
            && sourceWidth > 0 && sourceHeight > 0) {
            return fitCueImageToVideo(cue, bitmap);
        }
        // デフォルトはフィットする動作でリサイズ
        return fitCueImage(cue, bitmap);
    }

    /**
     * Runs on the UI thread. It recenters the subtitle layout inside the parent's drawing rect
     * only when the parent's drawing-rect size or the layout size has changed, then hands the cues
     * to cueView.
     */
    private class CueRenderTask implements Runnable {
        private int lastParentDrawHeight;
        private int lastParentDrawWidth;
        private int lastViewHeight;
        private int lastViewWidth;
        private List<STRCue> cues;
        private long timeMs;
        private Rect drawingRect;

        public void setTimeMs(final long timeMs) {
            this.timeMs = timeMs;
        }

        public void setCues(List<STRCue> list) {
            this.cues = list;
        }

        @Override
        public void run() {
            // If any view is missing, the posted cues are not drawn.
            if (cueView == null || parentView == null || subtitleLayout == null) {
                return;
            }
            if (drawingRect == null) {
                drawingRect = new Rect();
            }
            parentView.getDrawingRect(drawingRect);
            final int viewHeight = subtitleLayout.getLayoutParams().height;
            final int viewWidth = subtitleLayout.getLayoutParams().width;
            final int parentDrawWidth = drawingRect.right - drawingRect.left;
            final int parentDrawHeight = drawingRect.bottom - drawingRect.top;
            // 親ビューのサイズに変更があった場合の処理
            if (lastViewHeight != viewHeight || lastViewWidth != viewWidth ||
                lastParentDrawWidth != parentDrawWidth || lastParentDrawHeight != parentDrawHeight) {
                // 字幕ビューの位置移動
                String message = "[CAPTION] \u5b57\u5e55\u9818\u57df\u30b5\u30a4\u30ba\u5909\u66f4 ["
                    + lastViewWidth + ":" + lastViewHeight + "]"
                    + " -> [" + viewWidth + ":" + viewHeight + "]"
                    + " parent:" + "[" + lastParentDrawWidth + ":" + lastParentDrawHeight + "]"
                    + " -> [" + parentDrawWidth + ":" + parentDrawHeight + "]";
                lastViewHeight = viewHeight;
                lastViewWidth = viewWidth;
                lastParentDrawWidth = parentDrawWidth;
                lastParentDrawHeight = parentDrawHeight;
                // テキストビュー位置をビデオ表示領域の中央に合わせる
                final int leftMargin = (parentDrawWidth - viewWidth) / 2;
                final int topMargin = (parentDrawHeight - viewHeight) / 2;
                String message2 = "[CAPTION] \u5b57\u5e55\u9818\u57df\u5ea7\u6a19\u79fb\u52d5 left:" + leftMargin + ", top:" + topMargin;
                // The cast assumes the subtitle layout sits in a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subtitleLayout.getLayoutParams();
                layoutParams.leftMargin = leftMargin;
                layoutParams.topMargin = topMargin;
                subtitleLayout.requestLayout();
            }
            // キュー描画
            cueView.setCues(cues);
        }
    }
}
