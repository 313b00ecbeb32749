/*
 * Fetches EPG data and tracks which programme covers the current playback time. onSuccess rebuilds
 * parallel arrays of start times and events, adding "SPACE" filler entries where the schedule has
 * gaps. It notifies callbacks only when that schedule changed, and first re-points currentProgram
 * by unique id. Separately, pollCurrentProgram reruns every 500 ms on the handler. It asks the
 * position provider for UTC time, looks up the matching entry and reports onProgramChanged when
 * the unique id differs. The arrays are swapped and read under one static lock.
 */
package jp.melrovio.streaksplayer.streaks_api;

import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.EpgRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;

/**
 * An implementation of EPG checker.
 */
public class EPGFetcher extends BaseFetcher<EPGSettings, StreaksApiCallback.EPGCallback, STREPG>{
    public static final String TAG = "c";
    /**
     * Static, so every EPGFetcher instance uses this one monitor.
     */
    private static final Object LOCK = new Object();

    /**
     * Index-aligned with events: eventStartTimes[i] is the start in epoch milliseconds of
     * events[i], and filler entries are included in both arrays.
     */
    private Long[] eventStartTimes;
    private STREPGEvent[] events;
    private STREPGEvent currentProgram;

    /**
     * currentProgram が events 内で何番目のインデックスにあるか。
     * スレッドセーフ代入であることに注意。
     */
    private int currentIndex = -1;

    /**
     * EPG 内に <code>currentPositionUtc</code> が進んだ場合において、
     * STREPGEvent が切り替わったイベント EPG から何番目のインデックスなのかを求めるのに必要。
     */
    private EPGChecker.CurrentPositionProvider positionProvider;

    /**
     * updateEvents returning true means nothing changed, so callbacks are skipped. Otherwise
     * currentProgram is re-synced first and each callback gets its own model.copy() through the
     * handler.
     */
    private final ApiRequest.Callback<STREPG> responseCallback = new ApiRequest.Callback<STREPG>() {
        @Override
        public void onSuccess(STREPG model) {
            if (model == null) {
                notifyFailure(new IllegalStateException("取得結果が空です。"));
                return;
            }
            if (updateEvents(model)) return;
            updateCurrentProgram();
            for (StreaksApiCallback.EPGCallback callback : callbacks) {
                handler.post(() -> callback.onModelUpdated(model.copy()));
            }
        }

        @Override
        public void onFail(Exception e) {
            notifyFailure(e);
        }
    };

    private void notifyFailure(Exception e) {
        for (StreaksApiCallback.EPGCallback callback : callbacks) {
            handler.post(() -> callback.onGetModelFailed(e));
        }
    }

    @Override
    ApiRequest.Callback<STREPG> getRequestCallback() {
        return responseCallback;
    }

    @Override
    EpgRequest createRequest() {
        return new EpgRequest(handler.getLooper());
    }

    /**
     * Returns true when the stored schedule is left as it was, meaning no callback is needed. An
     * empty or missing list clears the arrays and counts as a change only if entries existed
     * before.
     */
    private boolean updateEvents(STREPG epg) {
        int previousCount = eventStartTimes == null ? 0 : eventStartTimes.length;
        if (epg == null || epg.getItems() == null || epg.getItems().isEmpty()) {
            boolean modelUpdated;
            synchronized (LOCK) {
                eventStartTimes = null;
                events = null;
                currentIndex = -1;
                modelUpdated = (previousCount != 0);
            }
            return ! modelUpdated;
        }
        final int itemCount = epg.getItems().size();
        final List<STREPGEvent> items = epg.getItems();
        String currentProgramId = currentProgram == null ? null :currentProgram.getUniqueProgramId();
        List<Long> newStartTimes = new ArrayList<>();
        List<STREPGEvent> newEvents = new ArrayList<>();
        int newIndex = -1;
        boolean needsToNotifyModelUpdated = false;
        for (int i = 0; i <itemCount; i ++) {
            STREPGEvent epgEvent = items.get(i);
            if (epgEvent == null) continue;
            long startTimeMs;
            try {
                // Entries whose start cannot be parsed, or parses to zero or less, are dropped.
                // The filler check and the change check never see them.
                startTimeMs = Util.parseXsDateTime(epgEvent.getStartAt());
            } catch (Exception e) {
                startTimeMs = 0;
            }
            if (startTimeMs <= 0) {
                continue;
            }
            newStartTimes.add(startTimeMs);
            newEvents.add(epgEvent);
            String uniqueProgramId = epgEvent.getUniqueProgramId();
            // Finds where the current programme sits in the new list by unique id; it stays -1 if
            // the programme is gone.
            if (currentProgramId != null && currentProgramId.equals(uniqueProgramId)) {
                newIndex = newStartTimes.size() -1;
            }

            // Example: a start of 10:00:00 with duration 1800 ends at 10:30:00. If the next entry
            // starts at 10:30:05, the gap is 5000 ms, which is over 1000, so a SPACE entry
            // starting at 10:30:00 is added. A next start at 10:30:00.5 leaves no filler. The last
            // item, or one followed by a null item, always gets a trailing filler.
            STREPGEvent next = itemCount == i + 1 ? null : items.get(i + 1);
            long endTimeMs = startTimeMs + (long) (1000 * epgEvent.getDuration());
            if (next == null || (endTimeMs < next.getStartAtMs() && 1000 < next.getStartAtMs() - endTimeMs)) {
                newStartTimes.add(endTimeMs);
                STREPGEvent spaceEvent = new STREPGEvent.STREPGSpaceEventBuilder()
                        .eventId(epgEvent.getProgramUniqueKey() + "_space")
                        .title("SPACE")
                        .build();
                newEvents.add(spaceEvent);
            }

            // Once a change is found, the remaining items are not compared. If several earlier
            // entries share this start time, the last one checked decides the result.
            if (previousCount != 0 && ! needsToNotifyModelUpdated) {
                // An event whose start matches no earlier entry is a change.
                needsToNotifyModelUpdated = true;
                for (int j = 0; j < previousCount; j ++) {
                    if (startTimeMs != eventStartTimes[j]) {
                        continue;
                    }
                    needsToNotifyModelUpdated = ! Util.areEqual(events[j], epgEvent);
                }
            }
        }
        // A different total count, fillers included, counts as a change even when every real event
        // matched.
        if (previousCount != newStartTimes.size()) {
            needsToNotifyModelUpdated = true;
        }
        if (needsToNotifyModelUpdated) {
            synchronized (LOCK) {
                eventStartTimes = newStartTimes.toArray(new Long[0]);
                events = newEvents.toArray(new STREPGEvent[0]);
                currentIndex = newIndex;
            }
        }
        return ! needsToNotifyModelUpdated;
    }

    private void updateCurrentProgram() {
        // Checking currentIndex before events.length matters: after an empty EPG, events is null,
        // and currentIndex is -1 at that point.
        if (currentProgram == null || currentIndex < 0 || events.length <= currentIndex) return;
        STREPGEvent newCurrent = events[currentIndex];
        if ( ! Util.areEqual(currentProgram, newCurrent)) {
            currentProgram = newCurrent;
            for (StreaksApiCallback.EPGCallback callback : callbacks) {
                handler.post(() -> callback.onProgramUpdated(newCurrent));
            }
        }
    }

    private final Runnable watchRunnable = this::pollCurrentProgram;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    /**
     * Reschedules itself every 500 ms while settings ask for change watching. If there is no
     * provider, or the position is not positive, or there is no schedule yet, it just waits for
     * the next tick.
     */
    private void pollCurrentProgram() {
        // Clears any pending tick first, so calling this again from fetch does not leave two
        // polling loops running.
        handler.removeCallbacks(watchRunnable);
        EPGSettings settings = this.settings;
        if (settings == null || ! settings.isNeedWatchEventChange()) {
            return;
        }
        if (positionProvider == null) {
            handler.postDelayed(watchRunnable, 500);
            return;
        }
        long position = positionProvider.getCurrentPositionAsUtc();
        if (position <= 0 || eventStartTimes == null) {
            handler.postDelayed(watchRunnable, 500);
            return;
        }
        int length = eventStartTimes.length;
        STREPGEvent event = null;
        synchronized (LOCK) {
            // Scans from the end for the last start strictly before position. Example: starts
            // [1000, 2000, 3000] with position 2500 pick index 1. Position 1000 picks nothing
            // because the comparison is strict.
            for (int i = length - 1; i >= 0; i--) {
                if (eventStartTimes[i] < position) {
                    event = events[i];
                    break;
                }
            }
        }

        // Only a different unique id triggers a report; a SPACE entry counts as a programme here
        // too.
        if (event != null && (currentProgram == null
                || ! Util.areEqual(currentProgram.getUniqueProgramId(), event.getUniqueProgramId()))) {
            currentProgram = event;
            handler.post(() -> {
                for (StreaksApiCallback.EPGCallback callback : callbacks) {
                    // Reads currentProgram when the posted task runs, not when it was queued, and
                    // gives each callback a fresh build of it.
                    callback.onProgramChanged(currentProgram.buildUpon().build());
                }
            });
        }
        handler.postDelayed(watchRunnable, 500);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Stops the polling loop as well; without this line the handler would keep rescheduling
        // watchRunnable.
        handler.removeCallbacks(watchRunnable);
    }

    public void setPositionProvider(EPGChecker.CurrentPositionProvider provider) {
        this.positionProvider = provider;
    }

    @Override
    public void fetch(EPGSettings epgSettings, long interval) {
        super.fetch(epgSettings, interval);
        // Starts or restarts change watching right after the request is set up.
        pollCurrentProgram();
    }
}
