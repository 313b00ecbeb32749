/*
 * Builds an AdStatus from a player: the time of each ad group, plus a flag per group saying
 * whether it has been played. updateAdStatus picks where the data comes from. A
 * CompositeVideoPlayer reports its own pair of arrays. Any other PlayerWrapper has its timeline
 * walked window by window and period by period. The caller supplies the window and period objects,
 * and this code reuses them for every index instead of allocating new ones. isLive is a separate
 * check that never throws.
 */
package jp.melrovio.streaksplayer.util;

import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.e;
import com.google.android.exoplayer2.t;

import java.util.Arrays;

import jp.melrovio.streaksplayer.player.CompositeVideoPlayer;
import jp.melrovio.streaksplayer.player.PlayerWrapper;

public class STRPlayerUtil {

    public static final String TAG = "STRPlayerUtil";

    // 再生中のコンテンツがライブかを判定
    public static boolean isLive(t player){
        if (player == null) {
            return false;
        }

        boolean ret;

        try {
            ret = player.c() || player.getDuration() == C.TIME_UNSET;
        } catch (Exception unused) {
            ret = false;
        }

        return ret;
    }

    /**
     * Only the single-player branch reads window and nextPeriod; the composite branch ignores
     * them.
     */
    public static AdStatus updateAdStatus(PlayerWrapper player, b0.c window, b0.b nextPeriod) {
        if (player instanceof CompositeVideoPlayer) {
            return updateAdStatusForCompositePlayer(((CompositeVideoPlayer) player));
        } else {
            return updateAdStatusForSinglePlayer(player, window, nextPeriod);
        }
    }

    /**
     * Returns null when the player gives no pair or an empty first array. The count is taken from
     * the first array's length, and the second array is passed through as is.
     */
    public static AdStatus updateAdStatusForCompositePlayer(CompositeVideoPlayer player) {
        Pair<long[], boolean[]> adExistsInfo = player.getAdPlayingStatus();
        if (adExistsInfo != null && adExistsInfo.first.length > 0) {
            return new AdStatus(adExistsInfo.first, adExistsInfo.second, adExistsInfo.first.length);
        } else {
            return null;
        }
    }

    /**
     * Parallel arrays: index i of playedAdGroups belongs to index i of adGroupTimesMs. Only the
     * first adGroupCount entries are meaningful, because the arrays can be longer than the count.
     */
    public static final class AdStatus {
        public long[] adGroupTimesMs = null;
        public boolean[] playedAdGroups = null;
        public int adGroupCount = 0;
        public AdStatus(
                long[] adGroupTimesMs,
                boolean[] playedAdGroups,
                int adGroupCount
        ) {
            this.adGroupTimesMs = adGroupTimesMs;
            this.playedAdGroups = playedAdGroups;
            this.adGroupCount = adGroupCount;
        }
    }

    /**
     * Returns null only for a null wrapper or a null video player. Otherwise it always returns an
     * AdStatus, with count 0 and empty arrays when no group lands inside a window.
     */
    public static AdStatus updateAdStatusForSinglePlayer(PlayerWrapper playerWrapper, b0.c window, b0.b nextPeriod) {
        if (playerWrapper == null) {
            return null;
        }

        t player = playerWrapper.getVideoPlayer();
        if (player == null) {
            return null;
        }

        long[] adGroupTimesMs = new long[0];
        boolean[] playedAdGroups = new boolean[0];
        int adGroupCount = 0;

        b0 timeline = player.e();
        if (!timeline.c()) {
            adGroupCount = 0;
            int windowCount = timeline.b();
            // Sum of window.m over the windows already visited, added to each group time so
            // positions in later windows follow on from earlier ones. Example: a first window with
            // m = 10,000,000 and a group at 2,000,000 in the second window stores e.b(12,000,000).
            long runningDurationUs = 0;
            for (int windowIndex = 0; windowIndex < windowCount; windowIndex++) {
                timeline.a(windowIndex, window);
                if (window.m == C.TIME_UNSET) {
                    // Window duration is unknown, so later ad cue points cannot be placed.
                    break;
                }

                int periodIndex = window.j;
                // Covers periods window.j through window.k, both inclusive.
                while (periodIndex <= window.k) {
                    timeline.a(periodIndex, nextPeriod);
                    int adGroupCountInPeriod = nextPeriod.a();

                    for (int groupIndex = 0; groupIndex < adGroupCountInPeriod; groupIndex++) {
                        long adGroupTimeUs = nextPeriod.b(groupIndex);
                        // A group time of Long.MIN_VALUE falls back to the period's d field. A
                        // group with neither value is skipped rather than placed.
                        if (adGroupTimeUs == Long.MIN_VALUE) {
                            adGroupTimeUs = nextPeriod.d;
                            if (adGroupTimeUs == C.TIME_UNSET) {
                                continue;
                            }
                        }
                        // The bound check below runs after nextPeriod.f() is added, so it tests
                        // the shifted time, and both ends of the range are inclusive.
                        adGroupTimeUs += nextPeriod.f();
                        // Groups outside the window are dropped.
                        if (adGroupTimeUs >= 0 && adGroupTimeUs <= window.m) {
                            // Both arrays grow together by doubling, 0 → 1 → 2 → 4, so three
                            // groups leave arrays of length 4 with adGroupCount 3.
                            if (adGroupCount == adGroupTimesMs.length) {
                                int newLength = adGroupTimesMs.length == 0 ? 1 : adGroupTimesMs.length * 2;
                                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, newLength);
                                playedAdGroups = Arrays.copyOf(playedAdGroups, newLength);
                            }
                            adGroupTimesMs[adGroupCount] =
                                    e.b(runningDurationUs + adGroupTimeUs);
                            playedAdGroups[adGroupCount] = nextPeriod.d(groupIndex);
                            adGroupCount++;
                        }
                    }
                    periodIndex++;
                }

                runningDurationUs += window.m;
            }
        }
        if (adGroupCount > adGroupTimesMs.length) {
            adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, adGroupCount);
            playedAdGroups = Arrays.copyOf(playedAdGroups, adGroupCount);
        }

        return new AdStatus(adGroupTimesMs, playedAdGroups, adGroupCount);
    }
}
