/*
 * Lists and changes the text-track choice for one renderer index through a track selector supplied
 * at construction. getTextTracks builds one label array per track group, and each label joins
 * language, bitrate, id and MIME type. clearTextSelection, setTextRendererDisable and
 * setTextSelectionOverride all go through applyTextSelection. Negative indices only set the
 * renderer's disabled flag and drop its override, while non-negative indices enable the renderer
 * and install a (group, track) override.
 */
package jp.melrovio.streaksplayer.player;

import android.text.TextUtils;

import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.trackselection.e;
import com.google.android.exoplayer2.util.n;

import java.util.Locale;

public class SubtitleHelper {
    private c trackSelector;

    public SubtitleHelper(c trackSelector) {
        super();

        this.trackSelector = trackSelector;
    }

    private static String formatBitrate(StreaksFormat format) {
        int bitrate = format.bitrate;
        // -1 means no bitrate and gives an empty label. Otherwise, for example, 2500000 gives
        // "2.50Mbit"; Locale.US keeps the decimal point a dot.
        return bitrate == -1 ? "" : String.format(Locale.US, "%.2fMbit", bitrate / 1000000f);
    }

    /**
     * Joins with ", " and skips empty parts. For example, ("en", "") gives "en" and ("", "id:1")
     * gives "id:1".
     */
    private static String joinLabels(String label1, String label2) {
        if (label1.length() == 0) {
            label1 = label2;
        } else if (label2.length() != 0) {
            label1 += ", " + label2;
        }
        return label1;
    }

    /**
     * 字幕設定を適用します。
     *
     * @param renderer 変更するレンダラーのインデックス
     * @param disabled レンダラーを無効にするかどうか.falseの場合は有効になる
     * @param trackGroupIndex 変更するトラックグループのインデックス
     * @param trackIndex 選択するトラックのインデックス
     */
    private void applyTextSelection(int renderer, boolean disabled, int trackGroupIndex, int trackIndex) {
        // Returns with nothing changed when no mapped track info exists yet.
        e.a mappedTrackInfo = trackSelector.c();

        if (mappedTrackInfo == null) {
            return;
        }

        if (trackGroupIndex < 0 || trackIndex < 0) {
            // レンダラーの有効/無効を設定し、選択のオーバーライドを解除する
            trackSelector.b(renderer, disabled);
            trackSelector.a(renderer);
            return;
        }

        // Clears any disabled flag that setTextRendererDisable set, so the override below can take
        // effect.
        trackSelector.b(renderer, false);

        // Copies the current parameters, adds an override keyed by the renderer and its track
        // groups, and applies the result back.
        c.e parametersBuilder = trackSelector.e().c();
        parametersBuilder.a(renderer,
                mappedTrackInfo.b(renderer),
                new c.f(trackGroupIndex, trackIndex));
        trackSelector.a(parametersBuilder);
    }

    private static String getLanguage(StreaksFormat format) {
        // "und" is treated as no language, so it adds nothing to the label.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
    }

    private static String getSampleMimeType(StreaksFormat format) {
        return format.sampleMimeType == null ? "" : format.sampleMimeType;
    }

    private static String getFormatId(StreaksFormat format) {
        return format.id == null ? "" : ("id:" + format.id);
    }

    private static String describeFormat(StreaksFormat format) {
        String result = "";
        // Only formats that fail both MIME checks get a detailed label. For example, "en", -1, id
        // "1", "text/vtt" gives "en, id:1, text/vtt". Every other format, or an empty result, is
        // labelled "unknown".
        if (!n.m(format.sampleMimeType) && !n.k(format.sampleMimeType)) {
            result = getLanguage(format);
            result = joinLabels(result, formatBitrate(format));
            result = joinLabels(result, getFormatId(format));
            result = joinLabels(result, getSampleMimeType(format));
        }
        return result.length() == 0 ? "unknown" : result;
    }

    public void clearTextSelection(int renderer) {
        applyTextSelection(renderer, false, -1, -1);
    }

    /**
     * Returns null when the selector or mapped info is missing, or when the renderer index is
     * negative. Otherwise it returns [group][track] labels in track-group order.
     */
    public String[][] getTextTracks(int renderer) {
        // 字幕選択の状態確認
        if (trackSelector == null) {
            return null;
        }
        e.a mappedTrackInfo = trackSelector.c();
        if (mappedTrackInfo == null) {
            return null;
        }

        if (renderer < 0) {
            return null;
        }
        x trackGroups = mappedTrackInfo.b(renderer);

        String[][] groupsList = new String[trackGroups.b][];

        for (int i = 0; i < trackGroups.b; i++) {
            w trackGroup = trackGroups.a(i);

            groupsList[i] = new String[trackGroup.a];
            for (int j = 0; j < trackGroup.a; j++) {
                groupsList[i][j] = describeFormat(trackGroup.a(j));
            }
        }

        return groupsList;
    }

    public void setTextRendererDisable(int renderer) {
        applyTextSelection(renderer, true, -1, -1);
    }

    public void setTextSelectionOverride(int renderer, int trackGroupIndex, int trackIndex) {
        applyTextSelection(renderer, false, trackGroupIndex, trackIndex);
    }
}
