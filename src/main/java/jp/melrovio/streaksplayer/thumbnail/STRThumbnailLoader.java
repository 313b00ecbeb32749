/*
 * Loads thumbnail WebVTT files from several URLs in parallel, with one STRThumbnailRequest per
 * non-null URL, and merges them into one STRThumbnail. Units are tracked in a map keyed by URL,
 * and unitCounter counts the units still outstanding. Each request's success or failure goes to
 * cleanUp, which records the result and decrements the counter; a failure is reported to listeners
 * right away for that URL. When the counter reaches zero, the cues of all units are sorted by
 * start time and delivered through onParseFinished. execute cancels the previous batch first, and
 * cancel drops the map so that later callbacks are ignored.
 */
package jp.melrovio.streaksplayer.thumbnail;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;
import jp.melrovio.streaksplayer.util.STRUtil;

public class STRThumbnailLoader {
    public static final String TAG = "jp.melrovio.streaksplayer.thumbnail.STRThumbnailLoader";
    
    /**
     * These are the values held in ParseUnit.status. A unit starts at PARSE_NOT_START, and cleanUp
     * stores the result it is given.
     */
    private final static int PARSE_NOT_START = 0;
    
    private final static int PARSE_START = 1;
    
    private final static int PARSE_SUCCESS = 2;
    
    private final static int PARSE_FAIL = 3;
    
    private final static int PARSE_CANCEL = 4;
    
    public interface STRThumbnailListener {
        void onParseFinished(STRThumbnail caption);
        
        void onParseFailed(Exception e, String url);
    }
    
    /**
     * The annotation has no members and source retention, so it only marks cleanUp's result
     * parameter; nothing is checked at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PARSE_RESULT {
        
    }
    
    /**
     * A failed unit keeps cues null, and the final merge skips it. mTask is cleared once the unit
     * reports.
     */
    class ParseUnit {
        int status = PARSE_NOT_START;
        
        String url;
        
        List<STRThumbnailCue> cues;
        
        STRThumbnailRequest mTask;
        
        ParseUnit(String url, STRThumbnailRequest task) {
            this.url = url;
            mTask = task;
        }
    }
    
    /**
     * Example: urls {a, null, b} set this to 2, and the merge happens after two cleanUp calls.
     */
    private int unitCounter;
    
    /**
     * null means no batch has run or the batch was cancelled. callParseAsyncTask and cleanUp both
     * do nothing while it is null.
     */
    private Map<String, ParseUnit> mParseTarget;
    
    private List<STRThumbnailListener> mListeners;
    
    /**
     * Guards the map lookup, the counter decrement and the unit update inside cleanUp.
     */
    private final Object lock = new Object();
    
    public STRThumbnailLoader() {
        mListeners = new ArrayList<>();
    }
    
    public void addListener(STRThumbnailListener listener) {
        if (listener == null) {
            return;
        }
        
        mListeners.add(listener);
    }
    
    public void removeListener(STRThumbnailListener listener) {
        if (listener == null) {
            return;
        }
        
        mListeners.remove(listener);
    }
    
    public void execute(String[] urls) {
        // Earlier requests are cancelled and their map is dropped before the new map exists. A
        // late callback from them therefore looks in the new map, not the old one.
        cancel();
        
        mParseTarget = new HashMap<>();
        
        unitCounter = urls.length;
        for (String url : urls) {
            if (url == null) {
                unitCounter--;
                continue;
            }
            
            callParseAsyncTask(url);
        }
    }
    
    public void cancel() {
        if (mParseTarget == null) {
            // 未実行、もしくはキャンセル済み
            return;
        }
        
        // Units that already reported have a null task and are skipped.
        for (ParseUnit unit : mParseTarget.values()) {
            STRThumbnailRequest task = unit.mTask;
            if (task != null) {
                task.cancel();
            }
        }
        
        mParseTarget = null;
    }
    
    private void callFail(Exception e, String url) {
        // Indexes of null listeners are collected and removed after the loop. Removing them inside
        // the loop would shift the indexes still to be visited.
        List<Integer> clearRequest = new ArrayList<>();
        for (int i = 0; i < mListeners.size(); i++) {
            STRThumbnailListener listener = mListeners.get(i);
            if (listener == null) {
                clearRequest.add(i);
                continue;
            }
            
            listener.onParseFailed(e, url);
        }
        
        STRUtil.clearListItem(clearRequest, mListeners);
    }
    
    private void callSuccess(STRThumbnail thumbnail) {
        List<Integer> clearRequest = new ArrayList<>();
        for (int i = 0; i < mListeners.size(); i++) {
            STRThumbnailListener listener = mListeners.get(i);
            if (listener == null) {
                clearRequest.add(i);
                continue;
            }
            
            listener.onParseFinished(thumbnail);
        }
        
        STRUtil.clearListItem(clearRequest, mListeners);
    }
    
    private void callParseAsyncTask(final String url) {
        // After cancel the map is null, so no request is started.
        if (mParseTarget == null) {
            return;
        }
        
        // STRThumbnailRequestの生成
        final STRThumbnailRequest req =
                new STRThumbnailRequest(
                        url,
                        STRUtil.getDefaultUserAgent(null),
                        new STRThumbnailRequest.OnThumbnailAsyncListener() {
                            @Override
                            public void onFail(Exception e) {
                                cleanUp(url, PARSE_FAIL, null, e);
                            }
                            
                            @Override
                            public void onSuccess(List<STRThumbnailCue> cues) {
                                cleanUp(url, PARSE_SUCCESS, cues, null);
                            }
                            
                            // Cancellation never calls cleanUp, so a cancelled URL does not
                            // decrement unitCounter.
                            @Override
                            public void onCancel() {
                            }
                        });
        
        // 実行と記録
        ParseUnit unit = new ParseUnit(url, req);
        // The unit is marked started before the request runs, and then it is recorded under its
        // URL.
        unit.status = PARSE_START;
        req.execute();
        mParseTarget.put(url, unit);
        
    }
    
    private void cleanUp(String url, @PARSE_RESULT int result, List<STRThumbnailCue> cues,
                         Exception e) {
        String message = "cleanUp url:" + url + ", result:" + result;
        
        synchronized (lock) {
            // Returns when the batch was cancelled, or when the URL is not in the current map, so
            // callbacks from an old batch change nothing.
            if (mParseTarget == null) {
                return;
            }
            
            ParseUnit unit = mParseTarget.get(url);
            if (unit == null) {
                return;
            }
            unitCounter--;
            
            unit.status = result;
            unit.cues = cues;
            unit.mTask = null;
            
            // The failure is reported immediately, and the unit still counts toward completion.
            if (e != null) {
                callFail(e, url);
            }
        }
        
        // The merge runs even when every URL failed, and listeners then get a thumbnail with zero
        // cues.
        if (unitCounter <= 0) {
            // 全ての解析が完了した場合の処理
            List<STRThumbnailCue> newCues = new ArrayList<>();
            for (ParseUnit unit : mParseTarget.values()) {
                if (unit.cues == null) {
                    continue;
                }
                
                newCues.addAll(unit.cues);
            }
            // スタートタイムでソート
            Collections.sort(newCues, new Comparator<STRThumbnailCue>() {
                @Override
                public int compare(STRThumbnailCue o1, STRThumbnailCue o2) {
                    return (Long.valueOf(o1.startTime).compareTo(Long.valueOf(o2.startTime)));
                }
            });
            
            STRThumbnail thumbnail = new STRThumbnail(newCues);
            callSuccess(thumbnail);
        }
    }
    
}
