/*
 * Adds client-side ad scheduling for HLS content that may be live or seekable: segments whose
 * DateRangeParams mark an ad insertion become break windows, and a per-tick state machine in
 * DVRAdPositionChecker decides when to fetch, play, skip or cancel the pre-, mid- and post-roll.
 * setContentTimeline rebuilds the break table through refreshAdPositions, and onProgressUpdate
 * feeds content progress into the checker's task. The checker answers through its Callback, whose
 * implementation stages a LoadingAdInfo in pendingAd. activatePendingAd moves that into loadingAd,
 * may pause content, and requests the ad. IMA ad events then mark the roll ready, done or failed
 * in the checker and seek content past the break. init must supply AdParams before any of this
 * runs, and release detaches the checker so a later init starts over.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.hls.g;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.util.a;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import jp.melrovio.streaksplayer.imaad.AdEventListener;
import jp.melrovio.streaksplayer.model.DateRangeParams;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.monitor.AdEventMonitor;
import jp.melrovio.streaksplayer.util.STRAdUtil;

public class CompositeDVRVideoPlayer extends CompositeVideoPlayer {

    /**
     * Describes one ad request. It is used both for the ad bound to the ads manager (loadingAd)
     * and for one staged but not yet started (pendingAd). activatePendingAd compares startMs to
     * tell whether a staged ad belongs to a different break; pre- and post-rolls and a cleared
     * slot all use -1.
     */
    private static final class LoadingAdInfo {
        STRCSAIAd ad;
        /** コンテンツの再生時間基準でのOffset位置 (ms) */
        long startMs = -1;
        /**
         * Break end on the same scale as startMs. seekToAdOffset seeks here after the ad; -1 means
         * no seek, except for a non-live post-roll, which seeks from the current content position
         * instead.
         */
        long endMs = -1;
        /** Ad再生位置までのSeekを実施したかどうか。 */
        boolean seekIssued = false;
        /** IMAからAdの詳細を取得したかどうか。 */
        boolean mediaInfoReceived = false;

        LoadingAdInfo() {}

        public void clear() {
            this.ad = null;
            this.startMs = -1;
            this.endMs = -1;
            this.seekIssued = false;
            this.mediaInfoReceived = false;
        }

        /**
         * Builds the suffix for ad-load error messages. For example, a mid-roll at 60000 to 90000
         * gives "position:[60000-90000], " followed by its time offset, while a cleared slot gives
         * "position:[-1--1], event:unknown".
         */
        public String getOffsetInfo() {
            StringBuilder sb = new StringBuilder();
            sb.append("position:[").append(startMs).append("-").append(endMs).append("], ");
            sb.append("event:").append(ad == null ? "unknown" : ad.getTimeOffset());
            return sb.toString();
        }

        /**
         * Offset types are coded the same way throughout: 0 is pre-roll, 1 is mid-roll and -1 is
         * post-roll. A null ad makes all three predicates false.
         */
        public boolean isMidRoll() {
            return ad != null && ad.getOffsetType() == 1;
        }

        public boolean isPostRoll() {
            return ad != null && ad.getOffsetType() == -1;
        }

        public boolean isPreRoll() {
            return ad != null && ad.getOffsetType() == 0;
        }

        /**
         * Both flags are reset, so a reused slot seeks and reports readiness again for the new ad.
         */
        public void setup(STRCSAIAd ad, long startMs, long endMs) {
            this.ad = ad;
            this.startMs = startMs;
            this.endMs = endMs;
            this.seekIssued = false;
            this.mediaInfoReceived = false;
        }
    }

    /**
     * Maps break windows and per-roll states to callback requests. One ad is kept per roll type,
     * and every mid-roll break reuses the same mid-roll ad, bound to one break at a time through
     * currentPosition. The break maps and playedStarts are read and written under a lock shared by
     * all instances.
     */
    private static class DVRAdPositionChecker {
        public static final String TAG = "DVRAdPositionChecker";

        /**
         * A break window in ms, relative to the period. played copies whether startMs was in
         * playedStarts at lookup time, and it is set again when the mid-roll ends.
         */
        private static final class NextAdPosition {
            long startMs;
            long endMs;
            e.a adEntry;
            boolean played = false;

            public NextAdPosition(long startMs, long endMs, e.a adEntry) {
                this.startMs = startMs;
                this.endMs = endMs;
                this.adEntry = adEntry;
            }

            /**
             * A failed lookup returns a position with -1 bounds and a null entry, so this is the
             * test that a break was found. A break starting at exactly 0, or one without
             * DateRangeParams, also fails it.
             */
            boolean isValid() {
                return 0 < startMs && 0 < endMs && adEntry != null && adEntry.n != null;
            }
        }

        /**
         * Implemented by the player's checkerCallback. The helper methods drop a null ad before
         * calling any of these, so no callback method receives a null ad from the helpers.
         */
        interface Callback {
            void cancelAd(STRCSAIAd ad, long startMs);

            void fetchAd(STRCSAIAd ad, long startMs, long endMs);

            void noAdAtPositionDiscontinuity();

            void onDisableAd(STRCSAIAd ad, long startMs, long endMs);

            void playAd(STRCSAIAd ad, long startMs, long endMs);
        }

        /**
         * Set by the constructor; any of the three may be null, and each request path checks for
         * null before using it.
         */
        private STRCSAIAd preRollAd;
        private STRCSAIAd midRollAd;
        private STRCSAIAd postRollAd;

        /** 0:PreRoll, 1:MidRoll, 2:PostRoll */
        // States: 0 inactive, 1 fetching, 2 ready, 3 disabled, 4 done, 5 complete
        private final int[] adStates = new int[]{0, 0, 0};
        /**
         * The break the mid-roll is bound to. When it is null or invalid, task looks one up again.
         * It is dropped when the break is passed, when the mid-roll completes, or on reset.
         */
        private DVRAdPositionChecker.NextAdPosition currentPosition;
        /**
         * Keyed by start ms relative to the period; adEndsByStart uses the same keys and holds
         * each break's end, so lookups read both maps under the lock.
         */
        private final TreeMap<Long, e.a> adPositionsByStart = new TreeMap<>();
        private final TreeMap<Long, Long> adEndsByStart = new TreeMap<>();
        /**
         * Starts of breaks already played, or already behind the captured start position. A later
         * visit to such a break seeks past it instead of playing it.
         */
        private final Set<Long> playedStarts = new HashSet<>();
        private DVRAdPositionChecker.Callback callback;
        /**
         * Rows of {g/1000, clipped end, planned duration}, in the order of the list given to
         * updateAdPositions; a row whose g is negative stays null.
         */
        private long[][] positionTable = null;
        /**
         * When set, a break that ends beyond totalMs gets no prefetch lookahead, so it is fetched
         * only once progress reaches its start.
         */
        private boolean ignoreLiveEdgeCue;
        /**
         * Static, so every checker instance locks on the same monitor.
         */
        private static final Object lock = new Object();
        private boolean firstTask = true; // 初回のtask()呼び出しフラグ
        private long lastTaskPositionMs = -1; // 前回のtask()呼び出し時のコンテンツの再生位置(ms)
        private long prefetchMs = 4000; // 現在の再生位置よりどの程度先のAdPositionに対するプリフェッチを実行するか(ms)

        /**
         * -2 means no roll is waiting. Otherwise it holds the offset type (0, 1 or -1) of a roll
         * fetched when it was already due, and task plays or disables that roll as soon as it
         * resolves. Any other value makes task return early.
         */
        private int pendingOffsetType;

        /**
         * Sorts the ads by offset type. A later ad of the same type replaces an earlier one, and
         * any type other than 0 or -1 counts as mid-roll. A null or empty list leaves all three
         * fields null.
         */
        public DVRAdPositionChecker(List<STRCSAIAd> adList) {
            pendingOffsetType = -2;
            if (adList != null && !adList.isEmpty()) {
                for (int len = adList.size(), i = 0; i < len; i++) {
                    STRCSAIAd ad = adList.get(i);
                    if (ad.getOffsetType() == 0) {
                        this.preRollAd = ad;
                    } else if (ad.getOffsetType() == -1) {
                        this.postRollAd = ad;
                    } else {
                        this.midRollAd = ad;
                    }
                }
            }
        }

        /**
         * In ms: "30.5" yields 30500. A non-numeric plannedDuration throws.
         */
        private long parsePlannedDurationMs(e.a adEntry) {
            if (adEntry == null || adEntry.n == null) {
                return -1;
            }
            // The cast truncates fractions of a millisecond, so "0.0005" gives 0.
            return (long) (Double.parseDouble(adEntry.n.plannedDuration) * 1000L);
        }

        /**
         * Returns the first break whose start is not before positionMs, in ascending key order. If there is
         * none, all fields are -1 or null, which isValid rejects.
         */
        private NextAdPosition findNextPositionAfter(float positionMs) {
            long startMs = -1L;
            long endMs = -1L;
            e.a adEntry = null;
            // Keys iterate in ascending order. For example, with breaks at 30000 and 90000 and
            // positionMs 45000, the 90000 break is returned, and positionMs 90000 also returns it.
            synchronized(lock){
                for (Long key : adPositionsByStart.keySet()) {
                    if (!(key < positionMs)) {
                        startMs = key;
                        adEntry = adPositionsByStart.get(key);
                        endMs = adEndsByStart.get(key);
                        break;
                    }
                }
            }
            DVRAdPositionChecker.NextAdPosition nap = new DVRAdPositionChecker.NextAdPosition(startMs, endMs, adEntry);
            if (playedStarts.contains(startMs)) {
                nap.played = true;
            }
            return nap;
        }

        /**
         * Finds the break touched by a jump from one position to another. A forward jump from a
         * non-negative position skips breaks starting before it and matches a break lying wholly
         * inside the jumped span. In any direction, a break that contains the landing point with
         * more than 2000 ms left also matches. Later matches overwrite earlier ones, so the last
         * match in key order wins.
         */
        private NextAdPosition findPositionBetween(float from, float to) {
            long foundStartMs = -1;
            long foundEndMs = -1;
            e.a adEntry = null;
            // A backward jump, or the first tick's from of -1, turns off the span test, so only a
            // break containing the landing point can match.
            boolean fromTo = to > from && from >= 0;
            synchronized(lock){
                for (Long key : adPositionsByStart.keySet()) {
                    if (fromTo && key < from) {
                        continue;
                    }
                    if (to < key) {
                        break;
                    }
                    final long endMs = adEndsByStart.get(key);
                    // Example: a forward jump from 10000 to 100000, with breaks [30000,60000] and
                    // [95000,120000]. The first break matches as fully skipped. The second matches
                    // because it starts by 100000 and ends after 102000, so the second is
                    // returned.
                    if ((fromTo && from < key && (endMs < to) ||
                            (key <= to && (to + 2 * 1000f) < endMs))) {
                        foundStartMs = key;
                        foundEndMs = endMs;
                        adEntry = adPositionsByStart.get(key);
                    }
                }
            }
            DVRAdPositionChecker.NextAdPosition nap = new DVRAdPositionChecker.NextAdPosition(foundStartMs, foundEndMs, adEntry);
            if (playedStarts.contains(foundStartMs)) {
                nap.played = true;
            }
            return nap;
        }

        /**
         * Marks the mid-roll as fetching, copies the current break's SCTE-35 out value onto the
         * shared mid-roll ad, and requests it with the current break bounds. Without a valid
         * currentPosition, those bounds are -1.
         */
        private void prepareMidRoll() {
            this.adStates[1] = 1;
            applyScte35Out(midRollAd);
            fetchAdAt(midRollAd, getCurrentStartMs(), getCurrentEndMs());
        }

        /**
         * index is the adStates slot (0 pre, 1 mid, 2 post), not the offset type. The slot moves
         * to done (4) only when a play or disable request was actually issued.
         */
        private void playOrDisableAd(final int index, final STRCSAIAd ad, final long startMs, final long endMs) {
            if (this.adStates[index] == 2) {
                playAdAt(ad, startMs, endMs);
                adStates[index] = 4;
            } else if (this.adStates[index] == 3) {
                disableAd(ad, startMs, endMs);
                adStates[index] = 4;
            }
        }

        /**
         * Maps the offset type to a slot: 0 to slot 0, 1 to slot 1 and -1 to slot 2. Any other
         * type leaves every slot unchanged.
         */
        private void setAdState(STRCSAIAd ad, int newState) {
            if (ad == null) {
                return;
            }
            switch (ad.getOffsetType()) {
                case -1:
                    this.adStates[2] = newState;
                    break;
                case 0:
                    this.adStates[0] = newState;
                    break;
                case 1:
                    this.adStates[1] = newState;
                    break;
            }
        }

        private void cancelAdAt(STRCSAIAd ad, long startMs) {
            if (ad == null) {
                return;
            }
            callback.cancelAd(ad, startMs);
        }

        private void disableAd(STRCSAIAd ad, long startMs, long endMs) {
            if (ad == null) {
                return;
            }
            callback.onDisableAd(ad, startMs, endMs);
        }

        /**
         * True once progress is more than 250 ms past the break end. For example, an end of 60000
         * needs now above 60250, and task then forgets the break so the next one can be looked up.
         */
        private boolean isPositionPassed(long now) {
            return (this.currentPosition != null && this.currentPosition.isValid() &&
                this.currentPosition.endMs + 250 < now);
        }

        /**
         * True from the first fetch until completion, that is, states 1 to 4. task uses it on the
         * pre-roll so that a jump during the pre-roll leaves mid- and post-roll state alone.
         */
        private boolean isAdActive(STRCSAIAd ad) {
            if (ad == null) {
                return false;
            }
            switch (ad.getOffsetType()) {
                case 0:
                    return this.adStates[0] != 0 && this.adStates[0] != 5;
                case 1:
                    return this.adStates[1] != 0 && this.adStates[1] != 5;
                case -1:
                    return this.adStates[2] != 0 && this.adStates[2] != 5;
                default:
                    return false;
            }
        }

        /**
         * The end is exclusive, so progress equal to endMs counts as outside.
         */
        private boolean isInsidePosition(NextAdPosition pos, float now) {
            return pos != null && pos.isValid() && pos.startMs <= now && now < pos.endMs;
        }

        private long getCurrentEndMs() {
            return this.currentPosition != null && this.currentPosition.isValid() ?
                this.currentPosition.endMs : -1;
        }

        /**
         * True for a roll that has been requested but is not yet played, skipped or complete. When
         * a jump leaves the break of such a mid-roll, task cancels the mid-roll.
         */
        private boolean isAdQueued(STRCSAIAd ad) {
            if (ad == null) {
                return false;
            }
            switch (ad.getOffsetType()) {
                case 0:
                    return this.adStates[0] == 1 ||
                        this.adStates[0] == 2 ||
                        this.adStates[0] == 3;
                case 1:
                    return this.adStates[1] == 1 ||
                        this.adStates[1] == 2 ||
                        this.adStates[1] == 3;
                case -1:
                    return this.adStates[2] == 1 ||
                        this.adStates[2] == 2 ||
                        this.adStates[2] == 3;
                default:
                    return false;
            }
        }

        private void fetchAdAt(STRCSAIAd ad, long startMs, long endMs) {
            if (ad == null) {
                return;
            }
            callback.fetchAd(ad, startMs, endMs);
        }

        /**
         * The break counts as reached when progress is inside it, past its end, or within 250 ms
         * of its start on either side; for a break at 60000 that begins at 59751. Because past the
         * end also counts, a mid-roll that resolves late is still played or skipped.
         */
        private boolean isWithinCurrentAd(long now) {
            if (this.currentPosition != null && this.currentPosition.isValid()) {
                if ((this.currentPosition.startMs <= now && now < this.currentPosition.endMs) ||
                        this.currentPosition.endMs <= now ||
                        Math.abs(this.currentPosition.startMs - now) < 250) {
                    return true;
                }
            }
            return false;
        }

        private long getCurrentStartMs() {
            return this.currentPosition != null && this.currentPosition.isValid() ?
                this.currentPosition.startMs : -1;
        }

        private void playAdAt(STRCSAIAd ad, long startMs, long endMs) {
            if (ad == null) {
                return;
            }
            callback.playAd(ad, startMs, endMs);
        }

        private void notifyNoAdAtDiscontinuity() {
            if (callback != null) {
                callback.noAdAtPositionDiscontinuity();
            }
        }

        /**
         * isValid guarantees that adEntry.n is non-null. An empty value is stored as null, so a
         * value from an earlier break does not carry over to this request.
         */
        private void applyScte35Out(STRCSAIAd midRollAd) {
            if (midRollAd == null) {
                return;
            }
            String scte35 = (this.currentPosition != null && this.currentPosition.isValid()) ?
                this.currentPosition.adEntry.n.scte35Out : null;
            if (TextUtils.isEmpty(scte35)) {
                midRollAd.setScte35(null);
            } else {
                midRollAd.setScte35(scte35);
            }
        }

        /**
         * Called when a loaded ad ends or fails. A mid-roll marks its break start as played. A
         * non-post roll still fetching (1) becomes 3 and keeps pendingOffsetType, so the next tick
         * disables it. Everything else becomes 5 and clears pendingOffsetType.
         */
        void updateAdStateOnPlay(STRCSAIAd ad) {
            if (ad == null) {
                return;
            }
            int state;
            switch (ad.getOffsetType()) {
                case 0:
                    state = this.adStates[0];
                    break;
                case 1:
                    // The break is marked played before its state is examined. Because of that, a
                    // mid-roll that fails while still fetching is skipped, not fetched again, when
                    // the break is visited later.
                    if (this.currentPosition != null && 0 < this.currentPosition.startMs) {
                        synchronized (lock) {
                            playedStarts.add(this.currentPosition.startMs);
                            this.currentPosition.played = true;
                        }
                    }
                    state = this.adStates[1];
                    break;
                case -1:
                    state = this.adStates[2];
                    break;
                default:
                    state = -1;
                    break;
            }
            if ((state == 1 && ad.getOffsetType() != -1)) {
                setAdState(ad, 3);
                return;
            }
            setAdState(ad, 5);
            pendingOffsetType = -2;
        }

        /**
         * Sets complete (5), not done (4). For the mid-roll, the next task tick then drops
         * currentPosition, and getAdFinishStatus reports the roll as 3.
         */
        void markAdDone(STRCSAIAd ad) {
            setAdState(ad, 5);
            pendingOffsetType = -2;
        }

        /**
         * Called through handleAdMedia on the first media info of each loaded ad.
         */
        void markAdReady(STRCSAIAd ad) {
            setAdState(ad, 2);
        }

        /**
         * Runs on content completion. A ready post-roll plays at once. A post-roll never fetched
         * or already complete is fetched again and resolved through pendingOffsetType. Fetching, disabled
         * or done states are left alone.
         */
        public void execPostRoll() {
            if (this.postRollAd == null) {
                return;
            }
            switch (this.adStates[2]) {
                case 2:
                    this.adStates[2] = 4;
                    // The -1 bounds match loadingAd.startMs of a post-roll fetched with -1, which
                    // is what lets playAd switch players.
                    playAdAt(this.postRollAd, -1, -1);
                    return;
                case 0:
                case 5:
                    // pendingOffsetType becomes -1, so the next task tick plays the post-roll once
                    // handleAdMedia marks it ready.
                    this.pendingOffsetType = this.postRollAd.getOffsetType();
                    this.adStates[2] = 1;
                    this.fetchAdAt(this.postRollAd, -1, -1);
                    return;
                default:
                    return;
            }
        }

        /** -1: no ad, 1: not finished, 2: done, 3: skipped */
        public int[] getAdFinishStatus() {
            int[] status = new int[3];
            if(this.preRollAd == null) {
                status[0] = -1;
            } else {
                // Done (4) reports 2, complete (5) reports 3, and any other state, including 0
                // before any fetch, reports 1. For example, adStates {4,0,5} with all three ads
                // present gives {2,1,3}.
                status[0] = this.adStates[0] == 4 ? 2 :
                    this.adStates[0] == 5 ? 3 : 1;
            }
            if(this.midRollAd == null) {
                status[1] = -1;
            } else {
                status[1] = this.adStates[1] == 4 ? 2 :
                    this.adStates[1] == 5 ? 3 : 1;
            }
            if(this.postRollAd == null) {
                status[2] = -1;
            } else {
                status[2] = this.adStates[2] == 4 ? 2 :
                    this.adStates[2] == 5 ? 3 : 1;
            }
            return status;
        }

        public long[][] getAdPositions() {
            // Returns the field itself, or an empty array before updateAdPositions has run or
            // after reset.
            return this.positionTable == null ? new long[0][] : this.positionTable;
        }

        /**
         * Scans every break, with the start inclusive and the end exclusive. With [30000,60000],
         * both 30000 and 59999 are inside but 60000 is not; a negative position is never inside.
         */
        public boolean isInAdRange(long contentPositionMs) {
            if(contentPositionMs < 0) {
                return false;
            }
            boolean result = false;
            synchronized (lock) {
                // adPositionsByStart: key:開始時間(ms), value:広告適用先メディアセグメントタグ
                Set<Long> keys = this.adPositionsByStart.keySet();
                for (Long key : keys) {
                    if (key <= contentPositionMs && contentPositionMs < adEndsByStart.get(key)) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        public void removeCallback() {
            callback = null;
        }

        /**
         * Clears the break data and the mid-roll state so a new timeline starts fresh. Pre- and
         * post-roll states and lastTaskPositionMs are kept, so a pre-roll that already ran is not
         * fetched again.
         */
        public void reset() {
            pendingOffsetType = -2;
            this.currentPosition = null;
            this.adStates[1] = 0;
            synchronized (lock) {
                this.adPositionsByStart.clear();
                this.playedStarts.clear();
                this.adEndsByStart.clear();
            }
            this.positionTable = null;
            this.firstTask = true;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void setIgnoreLiveEdgeCue(boolean ignoreLiveEdgeCue) {
            this.ignoreLiveEdgeCue = ignoreLiveEdgeCue;
        }

        public void setPrefetchMs(long prefetchMs) {
        }

        /**
         * Runs once per progress tick. It finds jumps, resolves a roll waiting in pendingOffsetType, then
         * handles the pre-roll, then mid-rolls. Every branch that starts, plays or disables
         * something returns, so each tick takes at most one such action. The first positive tick
         * above 999 ms counts as a jump because lastTaskPositionMs starts at -1.
         */
        public void task(long progressMs, long totalMs) {
            if (callback == null) {
                return;
            }
            boolean forward = false;
            // A jump is a change of more than 1000 ms since the last tick. For example, ticks at
            // 5000 then 6000 are normal, but 5000 then 65000 is a jump. Progress of 0 or less
            // never counts as one.
            if (0 < progressMs && 1000 < Math.abs(this.lastTaskPositionMs - progressMs)) {
                // While the pre-roll is active, only the landing break is looked up; mid- and
                // post-roll state and the played marks are kept.
                if (isAdActive(this.preRollAd)) {
                    this.currentPosition = findPositionBetween(lastTaskPositionMs, progressMs);
                } else {
                    boolean insideQueuedAd = false;
                    // A requested mid-roll survives the jump only if progress landed inside its
                    // own break; otherwise its request is cancelled.
                    if (isAdQueued(midRollAd) && this.currentPosition != null && this.currentPosition.isValid()) {
                        if (isInsidePosition(this.currentPosition, progressMs)) {
                            insideQueuedAd = true;
                        } else {
                            cancelAdAt(midRollAd, getCurrentStartMs());
                        }
                    }
                    // Outside a queued break, the jump forgets mid- and post-roll progress. The
                    // played marks are dropped as well, except on the first jump, where they come
                    // from updateAdPositions and the captured start position.
                    if (!insideQueuedAd) {
                        this.adStates[1] = 0;
                        this.adStates[2] = 0;
                        this.pendingOffsetType = -2;
                        if (!firstTask) {
                            synchronized (lock) {
                                playedStarts.clear();
                            }
                        }
                        this.currentPosition = findPositionBetween(lastTaskPositionMs, progressMs);
                        firstTask = false;
                    }
                }
                forward = true;
            }
            // Updated on every tick that gets this far, so the next jump is measured from this
            // tick.
            this.lastTaskPositionMs = progressMs;
            STRCSAIAd ad = null;
            int adType = -1;
            long start = -1, end = -1;
            // Picks the roll that is waiting to resolve. For the post-roll the slot differs from
            // the offset type: offset -1 maps to slot 2.
            switch (this.pendingOffsetType) {
                case -2:
                    break;
                case -1:
                    adType = 2;
                    ad = this.postRollAd;
                    start = -1;
                    end = -1;
                    break;
                case 0:
                    adType = 0;
                    ad = this.preRollAd;
                    start = -1;
                    end = -1;
                    break;
                case 1:
                    adType = 1;
                    ad = this.midRollAd;
                    start = getCurrentStartMs();
                    end = getCurrentEndMs();
                    break;
                default:
                    return;
            }
            // A roll whose fetch began with pendingOffsetType set is resolved here. State 2 plays, 3
            // disables, and 1 (still fetching) does nothing, so it is retried on the next tick.
            if (-2 != this.pendingOffsetType) {
                this.playOrDisableAd(adType, ad, start, end);
                return;
            }
            // While any roll waits in pendingOffsetType, each tick returns above, so mid-roll
            // handling is held until that roll is marked done or complete.
            if (0 == this.adStates[0] && this.preRollAd != null) {
                this.pendingOffsetType = this.preRollAd.getOffsetType();
                this.adStates[0] = 1;
                this.fetchAdAt(this.preRollAd, -1, -1);
                return;
            }
            // Mid-roll handling needs both a mid-roll ad and a positive totalMs.
            if (this.midRollAd == null || 0 >= totalMs) {
                return;
            }
            // After a jump that lands on a break, an already played break is disabled, which seeks
            // past its end. An unplayed break is fetched with pendingOffsetType set, so it plays as soon
            // as it is ready.
            if (forward && this.currentPosition.isValid() && this.adStates[1] == 0) {
                if (this.currentPosition.played) {
                    disableAd(this.midRollAd, getCurrentStartMs(), getCurrentEndMs());
                    this.adStates[1] = 4;
                } else {
                    this.pendingOffsetType = this.midRollAd.getOffsetType();
                    this.prepareMidRoll();
                }
                return;
            }
            // A completed mid-roll releases its break so that the next break can be looked up
            // below.
            if (this.adStates[1] == 5) {
                this.currentPosition = null;
                this.adStates[1] = 0;
            }
            if (this.currentPosition == null || !this.currentPosition.isValid()) {
                // If no break lies ahead, currentPosition holds an invalid placeholder and the
                // lookup repeats on the next tick.
                this.currentPosition = findNextPositionAfter(progressMs);
            }
            // Example with the default 4000 ms: progress 56500 and a break at 60000 give a
            // lookahead of 60500, so the fetch starts about 3.5 s early. With ignoreLiveEdgeCue
            // set and a break ending beyond totalMs, the lookahead is 56500 and nothing happens
            // until progress reaches 60000.
            long lookaheadMs = (!this.ignoreLiveEdgeCue || totalMs >= this.currentPosition.endMs) ?
                (progressMs + this.prefetchMs) : progressMs;
            if (this.currentPosition.isValid() && (this.currentPosition.startMs < lookaheadMs &&
                0 == this.adStates[1])) {
                // If the break is already reached, pendingOffsetType is set so the roll plays on
                // readiness. Otherwise this is only a prefetch, and the block below plays it when
                // progress gets there.
                if (isWithinCurrentAd(progressMs)) {
                    if (this.currentPosition.played) {
                        disableAd(this.midRollAd, getCurrentStartMs(), getCurrentEndMs());
                        this.adStates[1] = 4;
                        return;
                    }
                    this.pendingOffsetType =  this.midRollAd.getOffsetType();
                }
                this.prepareMidRoll();
                return;
            }
            // Once progress reaches the break, a ready or disabled mid-roll is resolved, and the
            // break's played flag chooses between skipping and playing it. A still-fetching
            // mid-roll keeps waiting.
            if ((2 == this.adStates[1] || 3 == this.adStates[1]) && isWithinCurrentAd(progressMs)) {
                long endMs = getCurrentEndMs();
                long startMs = getCurrentStartMs();
                if (this.currentPosition.played) {
                    disableAd(this.midRollAd, startMs, endMs);
                } else {
                    playAdAt(this.midRollAd, startMs, endMs);
                }
                this.adStates[1] = 4;
            }
            // A jump that left the mid-roll idle involves no break, so content paused for the ad
            // check is resumed.
            if (forward && 0 == this.adStates[1]) {
                notifyNoAdAtDiscontinuity();
            }
            // Forgetting a passed break also resets the mid-roll to inactive, so the shared
            // mid-roll ad can serve the next break.
            if (isPositionPassed(progressMs)) {
                this.currentPosition = null;
                this.adStates[1] = 0;
            }
        }

        /**
         * Rebuilds the break table from ad-insertion segments in playlist order. A break that
         * overlaps the next entry is clipped 500 below that entry's g/1000. A break that ends
         * before a positive progressMs is marked played.
         */
        public void updateAdPositions(List<e.a> mediaSegments, long periodOffset, boolean commercialPlaying, long progressMs) {
            synchronized (lock) {
                this.adPositionsByStart.clear();
                int len = mediaSegments.size();
                final long[][] positionTable = new long[len][];
                this.positionTable = positionTable;
                for (int i = 0; i < len; i++) {
                    e.a adEntry = mediaSegments.get(i);
                    final long aeStart = adEntry.g;
                    if (0 <= aeStart) {
                        // Example with periodOffset 1000000: g of 1060000000 gives a start of
                        // 1060000 - 1000000 = 60000. A plannedDuration of "30" gives 30000, so the
                        // end is 1090000 - 1000000 = 90000. If the next entry's g/1000 is 1080000,
                        // the end is clipped to 1079500 - 1000000 = 79500.
                        final long startMs = (aeStart / 1000) - periodOffset;
                        long duration = parsePlannedDurationMs(adEntry);
                        final long startSec = aeStart / 1000;
                        long incomingAdEntryStart = startSec + duration;
                        if (i + 1 < len) { // clip to the start of the next ad entry
                            e.a nextEntry = mediaSegments.get((i + 1));
                            final long nextStartSec = nextEntry.g / 1000;
                            if (nextStartSec < incomingAdEntryStart) {
                                incomingAdEntryStart = nextStartSec - 500;
                            }
                        }
                        final long endMs = incomingAdEntryStart - periodOffset;
                        // A break wholly behind the captured start position counts as played, so
                        // task seeks past it instead of playing it. With progressMs 0, nothing is
                        // marked.
                        if (0 < progressMs && endMs < progressMs) {
                            playedStarts.add(startMs);
                        }
                        this.adPositionsByStart.put(startMs, adEntry);
                        this.adEndsByStart.put(startMs, endMs);
                        positionTable[i] = new long[]{startSec, incomingAdEntryStart, duration};
                    }
                }
            }
        }
    }

    /**
     * Collects the six required collaborators in its constructor and the optional view, surface,
     * listeners and IMA settings through setters. build passes null for any optional value that
     * was not set.
     */
    public static final class Builder {

        private final Context context;
        private final a0 player;
        private final c trackSelector;
        private final PlayerDataSourceProvider dataSourceProvider;
        private final a0 adPlayer;
        private final c adTrackSelector;

        private View videoView;
        private Surface surface;
        private AdEventListener strAdListener;
        private AdEventMonitor monitorAdListener;
        private ImaSdkSettings imaSdkSettings;

        public Builder(Context context,
                       a0 player, c trackSelector, PlayerDataSourceProvider dataSourceProvider,
                       a0 adPlayer, c adTrackSelector) {
            a.a(context);
            a.a(player);
            a.a(trackSelector);
            a.a(dataSourceProvider);
            a.a(adPlayer);
            a.a(adTrackSelector);
            this.context = context;
            this.player = player;
            this.trackSelector = trackSelector;
            this.dataSourceProvider = dataSourceProvider;
            this.adPlayer = adPlayer;
            this.adTrackSelector = adTrackSelector;
        }

        public CompositeDVRVideoPlayer build() {
            return new CompositeDVRVideoPlayer(
                context, videoView, surface,
                player, trackSelector, dataSourceProvider,
                adPlayer, adTrackSelector,
                strAdListener, monitorAdListener, imaSdkSettings);
        }

        public Builder setVideoView(View videoView) {
            this.videoView = videoView;
            return this;
        }

        public Builder setSurface(Surface surface) {
            this.surface = surface;
            return this;
        }

        public Builder setStrAdListener(AdEventListener listener) {
            this.strAdListener = listener;
            return this;
        }

        public Builder setMonitorAdListener(AdEventMonitor listener) {
            this.monitorAdListener = listener;
            return this;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

    }

    public static final String TAG = CompositeDVRVideoPlayer.class.getSimpleName();

    /**
     * Created only when AdParams holds CSAI ads. While it is null, no client-side ad logic runs,
     * and each use checks for null.
     */
    private DVRAdPositionChecker adChecker;
    /**
     * The ad bound to the ads manager. The field is final, so the slot is cleared and set up in
     * place rather than replaced.
     */
    private final CompositeDVRVideoPlayer.LoadingAdInfo loadingAd = new LoadingAdInfo();
    /**
     * An ad the checker asked for that has not started yet. fetchAd sets it and activatePendingAd
     * consumes it, either at once or later from a player state change.
     */
    private LoadingAdInfo pendingAd;

    /**
     * Captured once from the first timeline when playAdBeforeStartPosition is false, and used to mark breaks
     * behind it as played. A jump of more than 5 s sets it back to 0.
     */
    private long capturedProgressMs = 0;
    /**
     * Lets captureContentProgress run once; release sets it back so that a later init captures the
     * position again.
     */
    private boolean awaitingContentProgress = true;

    /**
     * The last state sent to onAdChanged, kept so that repeats can be dropped.
     */
    private AdEventListener.AdChangeState lastAdChange;
    private AdEventMonitor adMonitorListener;
    private STRAd currentStrAd;

    /**
     * Retries activatePendingAd for an ad staged while it could not start, and drops a pending
     * seek report when playWhenReady turns off.
     */
    private final t.b dvrPlayerListener = new t.b() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 3: ready, 4: ended
            if (playWhenReady && (playbackState == 3 ||
                playbackState == 4)) {
                activatePendingAd();
            }
            if (!playWhenReady) {
                clearSeekRequest();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // For discontinuity reason 1 while no ad is playing and videoPlayer.n() holds, content
            // is paused until a progress tick checks the landing position for a break. A move of
            // more than 5 s also drops the captured start position.
            if (reason == 1 &&
                !adPlaying &&
                videoPlayer.n() &&
                componentListener != null) {
                pauseForAdCheck();
                VideoProgressUpdate progress = componentListener.getContentProgress();
                clearSeekIfMoved((long) progress.getCurrentTime() * 1000);
            }
        }
    };

    /**
     * On the ad player, playbackState 1 with playWhenReady also activates a staged ad.
     */
    private final t.b dvrAdPlayerListener = new t.b() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playWhenReady && playbackState == 1) {
                activatePendingAd();
            }
        }
    };

    /**
     * Monotonic ms at which content was paused for an ad check, or -1 when it is not paused.
     * resumeIfAdStalled resumes content 4000 ms later, and playAd uses this value to choose which
     * playWhenReady to apply.
     */
    private long adCheckPausedAtMs = -1;
    /**
     * The playWhenReady saved at the first pause and kept across repeated pauses, then restored
     * when content resumes.
     */
    private boolean playWhenReadyBeforeAd = false;
    /**
     * Monotonic ms at which playback became ready inside a break window, or -1. flushPendingSeek
     * reports that no ad is playing if it is still set 500 ms later.
     */
    private long seekRequestedAtMs = -1;
    /**
     * fetchAd only stages the ad; the actual request happens in activatePendingAd, either now or
     * on a later player state change.
     */
    private final DVRAdPositionChecker.Callback checkerCallback = new DVRAdPositionChecker.Callback() {

        @Override
        public void cancelAd(STRCSAIAd ad, long startMs) {
            CompositeDVRVideoPlayer.this.loadingAd.clear();
            releaseAdsManager();
        }

        @Override
        public void fetchAd(STRCSAIAd ad, long startMs, long endMs) {
            // A pre-roll waits until ads are initialized. Other rolls wait unless videoPlayer.n()
            // holds or content is paused for the ad check. While waiting, pendingAd stays set for
            // a listener to activate.
            pendingAd = new LoadingAdInfo();
            pendingAd.setup(ad, startMs, endMs);
            if (ad.getOffsetType() == 0) {
                if (!adsInitialized) {
                    return;
                }
            } else if (!videoPlayer.n() && adCheckPausedAtMs == -1) {
                return;
            }
            activatePendingAd();
        }

        @Override
        public void noAdAtPositionDiscontinuity() {
            resumeContentAfterAd();
        }

        // Marks the roll as 5 (skipped) and seeks past the break end endMs.
        @Override
        public void onDisableAd(STRCSAIAd ad, long startMs, long endMs) {
            if (adChecker != null) {
                adChecker.markAdDone(ad);
            }
            seekPastAd(endMs);
            CompositeDVRVideoPlayer.this.loadingAd.clear();
            releaseAdsManager();
        }

        // Switches players only when loadingAd still belongs to this break, matched by startMs.
        // Pre- and post-rolls always play. A mid-roll reuses the playWhenReady saved when content
        // was paused for the check, and otherwise follows videoPlayer.n().
        @Override
        public void playAd(STRCSAIAd ad, final long startMs, long endMs) {
            if (ad == null) {
                return;
            }
            long start = adCheckPausedAtMs;
            if (CompositeDVRVideoPlayer.this.loadingAd.startMs == startMs) {
                boolean playWhenReady = (ad.getOffsetType() != 1) ||
                    ((start != -1) ? playWhenReadyBeforeAd : videoPlayer.n());
                CompositeDVRVideoPlayer.this.switchPlayers(true, playWhenReady);
            }
            adCheckPausedAtMs = -1;
        }
    };

    /**
     * Registers the DVR listeners on both players, clears adPlaying and calls switchPlayers(true,
     * false) before any ad parameters exist.
     */
    public CompositeDVRVideoPlayer(Context context, View videoView, Surface surface,
            a0 videoPlayer, c videoTrackSelector,
            PlayerDataSourceProvider dataSourceProvider,
            a0 adPlayer, c adTrackSelector,
            AdEventListener adListener,
            AdEventMonitor monitorAdEventListener,
            ImaSdkSettings imaSdkSettings) {
        super(context,
            videoPlayer, videoTrackSelector,
            adPlayer, adTrackSelector,
            dataSourceProvider,
            videoView, surface,
            adListener,
            imaSdkSettings);
        this.adMonitorListener = monitorAdEventListener;

        videoPlayer.a(dvrPlayerListener);
        adPlayer.a(dvrAdPlayerListener);

        this.adPlaying = false;
        switchPlayers(true, false);
    }

    /**
     * Reports that no ad is playing once 500 ms have passed since playback became ready inside a
     * break. For example, with a request at 10000, a tick at 10300 waits and a tick at 10600
     * notifies.
     */
    private void flushPendingSeek() {
        if (seekRequestedAtMs == -1) {
            return;
        }
        // Converted from nanoseconds to ms. nanoTime is monotonic, so wall-clock changes do not
        // distort the interval.
        long now = System.nanoTime() / 1000 / 1000;
        if (500 > (now - seekRequestedAtMs)) {
            return;
        }
        clearSeekRequest();
        notifyAdChanged(false);
    }

    /**
     * Passes the checker every segment whose DateRangeParams has a non-empty id and marks an ad
     * insertion, together with the period offset and the captured start position. Runs on each
     * timeline change and after init resets the checker.
     */
    private void refreshAdPositions() {
        if (contentTimeline == null || contentTimeline.c()) {
            return;
        }
        if (this.adChecker == null) {
            return;
        }
        contentTimeline.a(videoPlayer.i(), window);
        contentTimeline.a(videoPlayer.s(), period);
        videoPlayer.getCurrentPosition();
        long periodOffset = getPeriodOffsetMs();
        e hlsPlaylist = ((g) window.d).b;
        List<e.a> segments = hlsPlaylist.o;
        List<e.a> adEntries = new ArrayList<>();
        int len = segments.size();
        for (int i = 0; i < len; i++) {
            e.a segment = segments.get(i);
            final DateRangeParams drp = segment.n;
            if (drp == null || TextUtils.isEmpty(drp.id)) {
                continue;
            }
            if (!drp.isAdInsertion()) {
                continue;
            }
            adEntries.add(segment);
        }
        this.adChecker.updateAdPositions(
            adEntries, periodOffset, hlsPlaylist.l, this.capturedProgressMs);
    }

    /**
     * Pauses content and stamps the time. If content is already paused for a check, the earlier
     * saved playWhenReady is kept, so a second pause cannot save false and leave content paused
     * when it resumes.
     */
    private void pauseForAdCheck() {
        if(adChecker == null) {
            return;
        }
        boolean savedPlayWhenReady = adCheckPausedAtMs == -1 ? videoPlayer.getPlayWhenReady() : this.playWhenReadyBeforeAd;

        this.adCheckPausedAtMs = System.nanoTime() / 1000 / 1000;
        this.playWhenReadyBeforeAd = savedPlayWhenReady;
        videoPlayer.a(false);
    }

    private void markSeekRequested() {
        seekRequestedAtMs = System.nanoTime() / 1000 / 1000;
    }

    /**
     * Only the first load error is kept. The ad is then treated as finished: if an ad was playing,
     * content seeks past the break and takes over; otherwise content paused for the check resumes.
     */
    private void handleAdLoadError(Exception exception, String offsetInfo) {
        if (pendingAdLoadException == null) {
            pendingAdLoadException = (offsetInfo == null ?
                StreaksAdsMediaSource.AdLoadException.b(exception) :
                StreaksAdsMediaSource.AdLoadException.a(exception, offsetInfo));
        }
        finishCurrentAd();
        if (adPlaying) {
            seekToAdOffset();
            switchPlayers(false, true);
        } else {
            resumeContentAfterAd();
        }
    }

    /**
     * Requests the ad's source for its offset type; nothing is requested before init has set
     * adParams.
     */
    private void startAdMedia(STRCSAIAd ad) {
        if (adParams == null || ad == null) {
            return;
        }
        super.requestAds(ad.getOffsetType(), ad.getSrc());
    }

    /**
     * Seeks only forward, so an end behind the current content position is ignored. The period
     * offset is added back, so an end of 90000 with offset 1000000 seeks to 1090000. On a live
     * stream whose end reaches getDuration minus the offset, it seeks to the default position
     * instead.
     */
    private void seekPastAd(long endMs) {
        long periodOffset = getPeriodOffsetMs();
        long margin = videoPlayer.getDuration() - periodOffset;
        if (endMs < PlayerWrapper.getContentPeriodPositionMs(videoPlayer, contentTimeline, period)) {
            return;
        } else {
            if (isLive() && margin <= endMs) {
                seekToDefaultPosition();
            } else {
                seekTo(endMs + periodOffset);
            }
        }
    }

    /**
     * Calls onAdChanged only when the state differs from the last one sent, as decided by
     * AdChangeState.equals; both numbers are always -1.
     */
    private void notifyAdChanged(boolean adPlaying) {
        if (streaksAdListener == null) {
            return;
        }
        AdEventListener.AdChangeState state = new AdEventListener.AdChangeState(adPlaying, -1, -1);
        if (state.equals(lastAdChange)) {
            return;
        }
        lastAdChange = state;
        streaksAdListener.onAdChanged(adPlaying, -1, -1);
    }

    /**
     * Drops the captured start position after a move of more than 5000 ms from it, for example
     * captured 120000 and new 126000. After that, updateAdPositions no longer marks earlier breaks
     * as played.
     */
    private void clearSeekIfMoved(long newPositionMs) {
        if (0 >= this.capturedProgressMs) {
            return;
        }
        if (0 <= newPositionMs && 5000 < Math.abs(newPositionMs - this.capturedProgressMs)) {
            this.capturedProgressMs = 0;
        }
    }

    /**
     * With resetAfterPostroll set, finishing a post-roll stops progress updates and releases the
     * ads loader.
     */
    private void handlePostRoll() {
        if (adParams != null && adParams.resetAfterPostroll && loadingAd.isPostRoll()) {
            pauseProgressUpdates();
            releaseAdsLoader();
        }
    }

    /**
     * Builds the checker once from adParams. Mid-rolls are always kept, other rolls only when
     * enabled, and the pre-roll is dropped when skipPreRoll is set. Without a pre-roll,
     * switchPlayers(false, adsInitialized) is called at once.
     */
    private void createAdChecker() {
        if (adParams == null || adParams.csaiAds == null || adParams.csaiAds.isEmpty()) {
            return;
        }
        if (this.adChecker != null) {
            return;
        }
        List<STRCSAIAd> csaiAds = new ArrayList<>();
        for (Iterator<STRCSAIAd> iterator = adParams.csaiAds.iterator(); iterator.hasNext(); ) {
            STRCSAIAd ad = iterator.next();
            if (ad == null) {
                continue;
            }
            if (ad.getOffsetType() == 0 && adParams.skipPreRoll) {
                continue;
            }
            if(ad.getOffsetType() == 1 ||
                ad.isEnable()) {
                csaiAds.add(ad);
            }
        }
        this.adChecker = new DVRAdPositionChecker(csaiAds);
        this.adChecker.setCallback(checkerCallback);
        this.adChecker.setPrefetchMs(adParams.prefetchMillis);
        this.adChecker.setIgnoreLiveEdgeCue(adParams.ignoreLiveEdgeCue);

        boolean hasPreRoll = false;
        int len = csaiAds.size();
        for (int i = 0; i < len; i++) {
            final STRCSAIAd ad = csaiAds.get(i);
            if (ad.getOffsetType() == 0) {
                hasPreRoll = true;
                break;
            }
        }
        if (!hasPreRoll) {
            switchPlayers(false, adsInitialized);
        }
    }

    /**
     * Returns 0 without a usable timeline. Otherwise it returns e() of period 0, which break
     * positions subtract and seekPastAd adds back.
     */
    private long getPeriodOffsetMs() {
        return contentTimeline == null || contentTimeline.c() ? 0 :
            contentTimeline.a(0, period).e();
    }

    /**
     * Moves pendingAd into loadingAd. A different start means a different break, so the old
     * manager is released; the same start keeps it. If shouldPlayAdAt rejects the start, the ad is
     * finished and content goes on. Content is paused first for a pre-roll or for a break starting
     * behind the current position, unless it is already paused.
     */
    private void activatePendingAd() {
        if (pendingAd == null) {
            return;
        }
        if (loadingAd.startMs != pendingAd.startMs) {
            loadingAd.clear();
            releaseAdsManager();
        }
        loadingAd.setup(pendingAd.ad, pendingAd.startMs, pendingAd.endMs);
        pendingAd = null;

        final boolean inRange = shouldPlayAdAt(loadingAd.startMs);
        if (!inRange) {
            finishCurrentAd();
            switchPlayers(false, true);
            notifyAdChanged(false);
            return;
        }

        if (adCheckPausedAtMs == -1 && videoPlayer.n()) {
            boolean shouldPause = loadingAd.isPreRoll();
            if (!shouldPause && contentTimeline != null) {
                long contentPos = PlayerWrapper.getContentPeriodPositionMs(videoPlayer, contentTimeline, period);
                shouldPause = loadingAd.startMs < contentPos;
            }
            if (shouldPause) {
                pauseForAdCheck();
            }
        }
        startAdMedia(loadingAd.ad);
    }

    /**
     * Seeks past the break after the ad; seekIssued stops a second seek for the same ad. A
     * pre-roll, a live post-roll, or any ad whose end is -1 causes no seek.
     */
    private void seekToAdOffset() {
        long seekPosition = loadingAd.endMs;
        if (loadingAd.isPostRoll() && !isLive()) {
            // POSTロールは現在のコンテンツ位置を少し超えた位置にseekする
            seekPosition = PlayerWrapper.getContentPeriodPositionMs(
                    videoPlayer, contentTimeline, period) + 100;
        }

        if (0 <= seekPosition) {
            if (!loadingAd.seekIssued) {
                loadingAd.seekIssued = true;
                seekPastAd(seekPosition);
            }
        }
    }

    private void notifyMonitorAdBreakEnd() {
        if (adMonitorListener != null && loadingAd.ad != null) {
            adMonitorListener.onAdBreakEnd(loadingAd.ad.getTimeOffset());
        }
    }

    private void notifyMonitorAdBreakStart() {
        if (adMonitorListener != null && loadingAd.ad != null) {
            adMonitorListener.onAdBreakStart(loadingAd.ad.getTimeOffset());
        }
    }

    /**
     * PAUSED and COMPLETED both report onAdStop for the ads manager's current ad, tagged with
     * loadingAd's roll. Anything that is neither pre- nor mid-roll, including a cleared slot, is
     * tagged as post-roll.
     */
    private void notifyMonitorAdComplete() {
        if (adMonitorListener == null || adsManager == null) {
            return;
        }
        STRAd.STRAdRoll roll = loadingAd.isPreRoll() ? STRAd.STRAdRoll.PRE_ROLL :
                (loadingAd.isMidRoll() ? STRAd.STRAdRoll.MID_ROLL : STRAd.STRAdRoll.POST_ROLL);
        currentStrAd = STRAdUtil.createSTRAdFromImaAd(adsManager.getCurrentAd(), roll);
        if (currentStrAd == null) {
            return;
        }
        adMonitorListener.onAdStop(currentStrAd);
    }

    private void notifyMonitorAdStart() {
        if (adMonitorListener == null || adsManager == null) {
            return;
        }
        STRAd.STRAdRoll roll = loadingAd.isPreRoll() ? STRAd.STRAdRoll.PRE_ROLL :
                (loadingAd.isMidRoll() ? STRAd.STRAdRoll.MID_ROLL : STRAd.STRAdRoll.POST_ROLL);
        currentStrAd = STRAdUtil.createSTRAdFromImaAd(adsManager.getCurrentAd(), roll);
        if (currentStrAd == null) {
            return;
        }
        adMonitorListener.onAdPlay(currentStrAd);
    }

    /**
     * Used on load errors and on ad errors not handled otherwise. The checker marks the roll
     * played, disabled or complete, and then the post-roll reset may run.
     */
    private void finishCurrentAd() {
        if(adChecker != null) {
            adChecker.updateAdStateOnPlay(loadingAd.ad);
        }
        handlePostRoll();
    }

    /**
     * On the first timeline after init or release, records the content position when ads before
     * the start position are not wanted. The cast comes before the multiply, so 600.4 s becomes
     * 600000, and breaks ending before that are marked played.
     */
    private void captureContentProgress() {
        if (adParams != null && !adParams.playAdBeforeStartPosition && awaitingContentProgress) {
            if (componentListener != null) {
                awaitingContentProgress = false;
                VideoProgressUpdate progress = componentListener.getContentProgress();
                capturedProgressMs = (long) progress.getCurrentTime() * 1000;
            }
        }
    }

    /**
     * Restores playWhenReady only if content was paused for the ad check; otherwise it does
     * nothing.
     */
    private void resumeContentAfterAd() {
        if (adCheckPausedAtMs == -1) {
            return;
        }
        adCheckPausedAtMs = -1;
        videoPlayer.a(playWhenReadyBeforeAd);
    }

    /**
     * Resumes content that has stayed paused for an ad check for 4000 ms or more. For example,
     * content paused at 20000 stays paused at 23900 and resumes on a tick at 24000 or later.
     */
    private void resumeIfAdStalled() {
        if (adCheckPausedAtMs == -1) {
            return;
        }
        final long minElapsed = 4000;
        long now = System.nanoTime() / 1000 / 1000;
        if (minElapsed > (now - adCheckPausedAtMs)) {
            return;
        }
        adCheckPausedAtMs = -1;
        videoPlayer.a(playWhenReadyBeforeAd);
    }

    private void clearSeekRequest() {
        if (seekRequestedAtMs == -1) {
            return;
        }
        seekRequestedAtMs = -1;
    }

    @Override
    long getContentDurationMs(b0 timeline) {
        if (timeline == null || timeline.c()) {
            return -1;
        }
        // The period offset is subtracted so that the result is on the same period-relative scale
        // as the break table.
        long startMs = com.google.android.exoplayer2.e.b(timeline.a(videoPlayer.i(), window).m);
        long periodOffset = getPeriodOffsetMs();
        return startMs - periodOffset;
    }

    @Override
    void handleAdError(AdErrorEvent adErrorEvent) {
        // Empty VAST, VAST timeout and ad request failures get a message that includes the loading
        // ad's window. Asset mismatch and unknown errors use the error alone, and other codes only
        // finish the ad. If no error was recorded yet, the IMA error is recorded, and
        // popAdLoadException then reports the pending one to the monitor.
        AdError error = adErrorEvent.getError();
        if (error.getErrorCode() == AdError.AdErrorCode.VAST_EMPTY_RESPONSE) {
            final String offsetInfo = loadingAd.getOffsetInfo();
            handleAdLoadError(error, "VASTが空で取得できませんでした。" + offsetInfo);
        } else if (error.getErrorCode() == AdError.AdErrorCode.VAST_LOAD_TIMEOUT){
            final String offsetInfo = loadingAd.getOffsetInfo();
            handleAdLoadError(error, "VAST取得にタイムアウトしました。" + offsetInfo);
        } else if (error.getErrorCode() == AdError.AdErrorCode.VAST_LINEAR_ASSET_MISMATCH ||
            error.getErrorCode() == AdError.AdErrorCode.UNKNOWN_ERROR) {
            handleAdLoadError(error, null);
        } else if (error.getErrorCode() == AdError.AdErrorCode.FAILED_TO_REQUEST_ADS) {
            final String offsetInfo = loadingAd.getOffsetInfo();
            handleAdLoadError(error, "広告リクエストに失敗しました。" + offsetInfo);
        } else {
            finishCurrentAd();
        }
        if(pendingAdLoadException == null) {
            pendingAdLoadException = StreaksAdsMediaSource.AdLoadException.b(error);
        }
        popAdLoadException();
    }

    @Override
    void handleAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            // A failed break fetch takes the same path as a load error and is also passed straight
            // to the app's listener.
            case AD_BREAK_FETCH_ERROR:
                final String offsetInfo = loadingAd.getOffsetInfo();
                handleAdLoadError(new RuntimeException("AdBreakの取得に失敗しました。" + offsetInfo), offsetInfo);
                if (pendingAdLoadException != null && streaksAdListener != null) {
                    streaksAdListener.onAdError(pendingAdLoadException);
                }
                break;
            case CONTENT_PAUSE_REQUESTED: {
                this.adPlaybackState = 0;
                notifyMonitorAdBreakStart();
                break;
            }
            case STARTED:
            case RESUMED:
                notifyMonitorAdStart();
                break;
            case PAUSED:
            case COMPLETED:
                notifyMonitorAdComplete();
                break;
            // Marks the roll complete (5) once all of the manager's ads finish, which frees the
            // mid-roll for the next break and clears pendingOffsetType.
            case ALL_ADS_COMPLETED: {
                handlePostRoll();
                if(adChecker != null) {
                    adChecker.markAdDone(loadingAd.ad);
                }
                break;
            }
            case CONTENT_RESUME_REQUESTED: {
                // Content is moved past the break before the players switch back, and only
                // forward.
                seekToAdOffset();
                switchPlayers(false, true);
                notifyMonitorAdBreakEnd();
                break;
            }
            default:
                break;
        }
    }

    @Override
    void handleAdMedia(AdMediaInfo adMediaInfo) {
        // Only the first media info of each loaded ad marks the roll ready; setup resets the flag
        // for the next ad.
        if (!loadingAd.mediaInfoReceived) {
            loadingAd.mediaInfoReceived = true;
            if (adChecker != null) {
                adChecker.markAdReady(loadingAd.ad);
            }
        }
    }

    @Override
    void setContentTimeline(b0 timeline, int reason) {
        super.setContentTimeline(timeline, reason);
        // Capture runs before refresh, so the first break table already marks breaks behind the
        // start position as played.
        captureContentProgress();
        refreshAdPositions();
    }

    @Override
    void onPlaybackReady(boolean inAd) {
        // Becoming ready outside an ad but inside a break window does not report "no ad" at once.
        // The time is recorded, and flushPendingSeek reports it if 500 ms pass. Here the multiply
        // comes before the cast, so fractional seconds are kept.
        if (!inAd && componentListener != null && adChecker != null) {
            VideoProgressUpdate progress = componentListener.getContentProgress();
            if (adChecker.isInAdRange((long) (progress.getCurrentTime() * 1000))) {
                markSeekRequested();
                return;
            }
        }
        notifyAdChanged(inAd);
    }

    @Override
    StreaksAdsMediaSource.AdLoadException popAdLoadException() {
        // Forwards each popped exception to the monitor with the loading ad's time offset and the
        // last reported ad id; either of these may be null.
        StreaksAdsMediaSource.AdLoadException e = super.popAdLoadException();
        if (e == null) {
            return null;
        }
        if (adMonitorListener != null) {
            String msg = e.getMessage();
            final String event = loadingAd.ad == null ? null : loadingAd.ad.getTimeOffset();
            final String adId = currentStrAd == null ? null : currentStrAd.getAdId();
            adMonitorListener.onAdError(msg, event, adId);
        }
        return e;
    }

    @Override
    void onContentComplete() {
        // Of the calls shown, only this one starts the post-roll, when content completes.
        if(adChecker != null) {
            adChecker.execPostRoll();
        }
    }

    @Override
    void onProgressUpdate() {
        if (componentListener == null) {
            return;
        }
        VideoProgressUpdate progress = componentListener.getContentProgress();
        if (adChecker != null) {
            // The cast comes before the multiply, so task sees whole seconds in ms. For example,
            // 12.7 s becomes 12000, and ticks one second apart differ by exactly 1000, which is
            // not a jump.
            adChecker.task((long) progress.getCurrentTime() * 1000, (long) progress.getDuration() * 1000);
        }
        resumeIfAdStalled();
        flushPendingSeek();
    }

    @Override
    public Pair<long[], boolean[]> getAdPlayingStatus() {
        return null; // not available
    }

    @Override
    public long[][] getAdPositions() {
        // Null before init creates a checker, and an empty array before the first break table.
        return this.adChecker == null ? null : this.adChecker.getAdPositions();
    }

    @Override
    public long getContentPosition() {
        b0 timeline = videoPlayer.e();
        if (timeline == null || timeline.c()) {
            return -1;
        }
        return PlayerWrapper.getContentPeriodPositionMs(videoPlayer, timeline, period);
    }

    /**
     * Sets adsInitialized and adParams and starts ad scheduling. Without params or CSAI ads, only
     * switchPlayers(false, adEnable) runs. A later init that finds a checker keeps it and its ads,
     * releasing the manager, resetting the checker and rebuilding breaks. Progress updates start
     * only when a checker exists.
     */
    public void init(final AdParams params, final boolean adEnable) {
        if(params == null) {
            switchPlayers(false, adEnable);
            return;
        }
        adsInitialized = adEnable;
        adParams = params;
        if (adParams.csaiAds == null || adParams.csaiAds.isEmpty()) {
            switchPlayers(false, adEnable);
            return;
        }
        initialize();

        if(adChecker != null) {
            releaseAdsManager();
            adChecker.reset();
            refreshAdPositions();
        } else {
            createAdChecker();
        }
        if(adChecker != null) {
            startProgressUpdates();
        }
    }

    @Override
    public boolean isContentComplete(b0 timeline, b0.b period) {
        // 4: ended
        return videoPlayer.f() == 4;
    }

    @Override
    public int isPostRollFinished() {
        // Returns the post-roll entry of getAdFinishStatus, and -1 when no checker exists.
        if(adChecker == null) {
            return -1;
        }
        return adChecker.getAdFinishStatus()[2];
    }

    /**
     * Clears the checker callback so task returns at once, drops the checker so a later init
     * builds a new one, and re-arms the start-position capture.
     */
    @Override
    public void release() {
        super.release();
        videoPlayer.b(dvrPlayerListener);

        adPlayer.b(dvrAdPlayerListener);
        if(adChecker != null) {
            adChecker.removeCallback();
            adChecker.reset();
            adChecker = null;
        }
        loadingAd.clear();

        awaitingContentProgress = true;
        adMonitorListener = null;
    }

}
