/*
 * Downloads several WebVTT files asynchronously and reports one merged subtitle. execute cancels
 * any earlier run and requests an STRSubtitleDownloadTask for each non-null URL, with callbacks on
 * the main looper; each request is tracked in a ParseUnit keyed by URL while a counter holds the
 * number still awaited. Each callback runs cleanUp, which records the cues or reports the failure
 * to listeners. When the counter reaches zero, cues from the successful units are merged, sorted
 * by start time and delivered through onParseFinished.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRWebvttCue;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * 非同期で引数サブタイトルをパースする。
 */
public class STRSubtitleLoader {
    public static final String TAG = "jp.melrovio.streaksplayer.subtitle.STRSubtitleLoader";

    @Retention(RetentionPolicy.SOURCE)
    public @interface PARSE_RESULT {
    }

    /**
     * In this class, cleanUp moves a unit from PARSE_START to PARSE_SUCCESS or PARSE_FAIL.
     */
    private static final int PARSE_NOT_START = 0;
    private static final int PARSE_START = 1;
    private static final int PARSE_SUCCESS = 2;
    private static final int PARSE_FAIL = 3;
    private static final int PARSE_CANCEL = 4;

    class ParseUnit {
        @PARSE_RESULT
        int status = PARSE_NOT_START;
        List<STRWebvttCue> cues;
        ApiRequest.LoadHandle mTask;
        String url;

        ParseUnit(String url, ApiRequest.LoadHandle task) {
            this.url = url;
            mTask = task;
        }
    }

    /**
     * Null before the first execute and after cancel; cleanUp ignores callbacks that arrive while
     * it is null.
     */
    private Map<String, ParseUnit> mParseTarget;
    private List<STRSubtitleListener> mListeners = new ArrayList<>();
    /**
     * Files still awaited: execute with {a, null, b} sets it to 3, then to 2 because of the null,
     * and the merged result goes out once both a and b have called back.
     */
    private int unitCounter;
    private final Object lock = new Object();

    public STRSubtitleLoader() {
    }

    public interface STRSubtitleListener {
        void onParseFailed(Exception exception, String url);

        void onParseFinished(STRWebvttSubtitle subtitles);
    }

    private void callFail(Exception e, String url) {
        List<Integer> deleteItemIndices = new ArrayList<>();
        // Null listeners are skipped and their indices collected, and STRUtil.clearListItem then
        // removes them from the list.
        for (int index = 0; index < mListeners.size(); index++) {
            STRSubtitleListener listener = mListeners.get(index);
            if (listener == null) {
                deleteItemIndices.add(index);
            } else {
                listener.onParseFailed(e, url);
            }
        }
        STRUtil.clearListItem(deleteItemIndices, mListeners);
    }

    private void callParseAsyncTask(final String url) {
        if (mParseTarget == null) {
            return;
        }
        STRSubtitleDownloadTask task = new STRSubtitleDownloadTask(Looper.getMainLooper());
        // Uses the three-argument settings, so each download has 10000 ms timeouts and no
        // redirects; STRUtil is called with a null context here.
        StreaksApiSettings model = new StreaksApiSettings(
                url,
                STRUtil.getDefaultUserAgent(null),
                STRUtil.getStreaksApiStreaksClient(null)
        );
        ApiRequest.LoadHandle loadHandle = task.getModel(model, new ApiRequest.Callback<List<STRWebvttCue>>() {
            @Override
            public void onFail(Exception exception) {
                cleanUp(url, PARSE_FAIL, null, exception);
            }

            @Override
            public void onSuccess(List<STRWebvttCue> result) {
                cleanUp(url, PARSE_SUCCESS, result, null);
            }
        });
        ParseUnit parseUnit = new ParseUnit(url, loadHandle);
        parseUnit.status = PARSE_START;
        // Keyed by URL, so a repeated URL replaces the earlier unit in the map.
        mParseTarget.put(url, parseUnit);
    }

    private void callSuccess(final STRWebvttSubtitle resultSubtitle) {
        List<Integer> deleteItemIndices = new ArrayList<>();
        for (int index = 0; index < mListeners.size(); index++) {
            STRSubtitleListener listener = mListeners.get(index);
            if (listener == null) {
                deleteItemIndices.add(index);
            } else {
                listener.onParseFinished(resultSubtitle);
            }
        }
        STRUtil.clearListItem(deleteItemIndices, mListeners);
    }

    private void cleanUp(String url, @PARSE_RESULT int resultStatus,
                         List<STRWebvttCue> results, Exception e) {
        String message = "cleanUp url:" + url + ", result:" + resultStatus;
        synchronized (lock) {
            if (mParseTarget == null) {
                return;
            }
            ParseUnit unit = mParseTarget.get(url);
            if (unit == null) {
                return;
            }
            unitCounter--;
            unit.status = resultStatus;
            unit.cues = results;
            // Clearing the handle keeps cancel from cancelling a download that has already
            // finished.
            unit.mTask = null;
            // A failed file is reported to listeners at once; its unit keeps null cues and is left
            // out of the merged result, which is still delivered.
            if (e != null) {
                callFail(e, url);
            }
        }
        // The last unit to finish, whether it succeeded or failed, triggers the result; if every
        // file failed, onParseFinished still gets a subtitle with no cues.
        if (unitCounter <= 0) {
            List<STRWebvttCue> allCues = new ArrayList<>();
            for (ParseUnit item : mParseTarget.values()) {
                if (item.cues == null) { // エラーの場合は値入っていない。
                    continue;
                }
                allCues.addAll(item.cues);
            }

            Collections.sort(allCues, new Comparator<STRWebvttCue>() {
                @Override
                public int compare(STRWebvttCue obj1, STRWebvttCue obj2) {
                    // Orders cues by start time only; Collections.sort is stable, so cues that
                    // start together keep the order in which the map yielded them.
                    return Long.valueOf(obj1.startTime).compareTo(Long.valueOf(obj2.startTime));
                }
            });

            callSuccess(new STRWebvttSubtitle(allCues));
        }
    }

    public void addListener(STRSubtitleListener listener) {
        if (listener == null) {
            return;
        }
        mListeners.add(listener);
    }

    public void cancel() {
        if (mParseTarget == null) {
            return;
        }
        for (ParseUnit parseUnit : mParseTarget.values()) {
            if (parseUnit.mTask != null) {
                parseUnit.mTask.cancel();
            }
        }
        mParseTarget = null;
    }

    public void execute(String[] vttfiles) {
        cancel();
        mParseTarget = new HashMap<>();
        // With an empty array the count starts at 0 and no task is requested, so cleanUp never
        // runs and no result is delivered.
        unitCounter = vttfiles.length;
        for (String item : vttfiles) {
            if (item == null) {
                unitCounter--;
            } else {
                callParseAsyncTask(item);
            }
        }
    }

    public void removeListener(STRSubtitleListener listener) {
        if (listener == null) {
            return;
        }
        mListeners.remove(listener);
    }
}
