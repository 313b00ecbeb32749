/*
 * Translates between the track selector's state and the STR model types in both directions.
 * getSwitchableTrackGroups builds one STRSwitchableTrackGroup per renderer that has groups and a
 * type of 1, 2 or 3. Each entry holds the renderer's override, its disabled flag, its converted
 * track groups with per-group adaptive flags, and which tracks the player currently plays.
 * applyTrackGroups takes such objects back, writes each one's disable flag and override into a
 * single parameters builder, and hands that builder to the selector once at the end.
 */
package jp.melrovio.streaksplayer.trackselection;

import com.google.android.exoplayer2.i;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.trackselection.e;
import com.google.android.exoplayer2.trackselection.f;
import com.google.android.exoplayer2.trackselection.g;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRSelectionOverride;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.util.STRUtil;

public class TrackSelectionHelper {
    private final i player;
    private final c trackSelector;

    public TrackSelectionHelper(i player, c trackSelector) {
        this.player = player;
        this.trackSelector = trackSelector;
    }

    /**
     * Swaps 1 and 2, keeps 3 and maps anything else to -1. Example: a renderer of type 2 becomes
     * an STRSwitchableTrackGroup of type 1.
     */
    private static int mapTrackType(int rendererType) {
        if (rendererType == 1) {
            return 2;
        }
        if (rendererType != 2) {
            return rendererType != 3 ? -1 : 3;
        }
        return 1;
    }

    private static boolean isRendererSupported(e.a mappedTrackInfo, int rendererIndex) {
        if (mappedTrackInfo.b(rendererIndex).b == 0) {
            return false;
        }
        return isSupportedRendererType(mappedTrackInfo.a(rendererIndex));
    }

    private boolean isAdaptiveGroupSupported(e.a mappedTrackInfo, x trackGroups, int rendererIndex, int groupIndex) {
        // True only when the group's a_4 is above 1 and mappedTrackInfo.a(rendererIndex,
        // groupIndex, false) is non-zero; with a_4 of 1 the result is false whatever the second
        // check says.
        return trackGroups.a(groupIndex).a_4 > 1 && mappedTrackInfo.a(rendererIndex, groupIndex, false) != 0;
    }

    private static boolean isSupportedRendererType(int rendererType) {
        return rendererType == 1 || rendererType == 2 || rendererType == 3;
    }

    public void applyTrackGroups(STRSwitchableTrackGroup[] groups) {
        if (groups == null) {
            return;
        }
        e.a mappedTrackInfo = com.google.android.exoplayer2.util.a.a(this.trackSelector.c(), "Trackが使用可能になっていません。");
        c.e parametersBuilder = this.trackSelector.d();
        for (STRSwitchableTrackGroup group : groups) {
            if (group != null) {
                int rendererIndex = group.rendererIndex;
                // Every non-null group writes its disable flag, even when it carries no selection.
                parametersBuilder.a(rendererIndex).a(rendererIndex, group.disable);
                STRSelectionOverride selection = group.selection;
                // An override call is made only for a non-null selection with a positive length; a
                // null or empty selection leaves this renderer without one.
                if (selection != null && selection.length > 0) {
                    parametersBuilder.a(rendererIndex, mappedTrackInfo.b(rendererIndex), STRUtil.convertSelectionOverrideRev(group.selection));
                }
            }
        }
        // Nothing reaches the selector until this single call, so all groups are applied together.
        this.trackSelector.a(parametersBuilder);
    }

    public STRSwitchableTrackGroup[] getSwitchableTrackGroups() {
        e.a mappedTrackInfo = this.trackSelector.c();
        // Returns null when any of the mapped info, the parameters or the player is missing,
        // instead of returning a partial or empty array.
        if (mappedTrackInfo == null) {
            return null;
        }
        c.d parameters = this.trackSelector.e();
        if (parameters == null) {
            return null;
        }
        t currentPlayer = this.player;
        if (currentPlayer == null) {
            return null;
        }
        int rendererCount = mappedTrackInfo.a();
        g trackSelections = currentPlayer.j();
        ArrayList<STRSwitchableTrackGroup> switchableTrackGroups = new ArrayList<>();
        for (int i = 0; i < rendererCount; i++) {
            if (isRendererSupported(mappedTrackInfo, i)) {
                // Renderers are visited in ascending index order, so the result array follows that
                // order and skips unsupported renderers.
                STRSwitchableTrackGroup switchableTrackGroup = new STRSwitchableTrackGroup(i, mapTrackType(mappedTrackInfo.a(i)));
                switchableTrackGroup.selection = STRUtil.convertSelectionOverride(parameters.a(i, mappedTrackInfo.b(i)));
                f trackSelection = trackSelections.a(i);
                x trackGroups = mappedTrackInfo.b(i);
                int groupCount = trackGroups.b;
                STRTrackGroup[] strTrackGroups = new STRTrackGroup[groupCount];
                boolean[] adaptiveSupported = new boolean[groupCount];
                for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                    w trackGroup = trackGroups.a(groupIndex);
                    // The group is matched by instance identity, so only the group object the
                    // active selection points at counts as selected; when no group matches,
                    // currentSelectedTrackIndex and currentSelectedGroupIndex are left as the
                    // constructor set them.
                    if (trackSelection != null && trackSelection.getTrackGroup() == trackGroup) {
                        ArrayList<Integer> selectedTracks = new ArrayList<>();
                        for (int trackIndex = 0; trackIndex < trackGroup.a_4; trackIndex++) {
                            // Collects the indices that indexOf finds in the selection. Example:
                            // in a group of 4 tracks where tracks 1 and 3 are selected,
                            // currentSelectedTrackIndex becomes [1,3].
                            if (trackSelection.indexOf(trackIndex) != -1) {
                                selectedTracks.add(Integer.valueOf(trackIndex));
                            }
                        }
                        int[] selectedIndices = new int[selectedTracks.size()];
                        for (int k = 0; k < selectedTracks.size(); k++) {
                            selectedIndices[k] = selectedTracks.get(k).intValue();
                        }
                        switchableTrackGroup.currentSelectedTrackIndex = selectedIndices;
                        switchableTrackGroup.currentSelectedGroupIndex = groupIndex;
                    }
                    strTrackGroups[groupIndex] = STRUtil.convertTrackGroup(trackGroup);
                    adaptiveSupported[groupIndex] = isAdaptiveGroupSupported(mappedTrackInfo, trackGroups, i, groupIndex);
                }
                // strTrackGroups and adaptiveSupported share one index, so entry n of each
                // describes the same group.
                switchableTrackGroup.trackGroupArray = new STRTrackGroupArray(strTrackGroups, adaptiveSupported);
                switchableTrackGroup.disable = parameters.a(i);
                switchableTrackGroups.add(switchableTrackGroup);
            }
        }
        return switchableTrackGroups.toArray(new STRSwitchableTrackGroup[0]);
    }
}
