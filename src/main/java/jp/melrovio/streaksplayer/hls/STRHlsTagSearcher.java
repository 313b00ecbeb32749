/*
 * Filters playlist lines by prefix and passes the matching ones to a listener in one batch per
 * search call, in playlist order. With newTagsOnly, each distinct line is reported once for the
 * searcher's whole life, because reportedTags is filled here and never emptied.
 */
package jp.melrovio.streaksplayer.hls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * HLS プレイリストのタグを検索するクラスです。<br>
 * HLS のメディアソースが読み込んだプレイリストの各行を受け取り、指定した接頭辞で始まる行を
 * リスナーへ通知します。
 */
public class STRHlsTagSearcher {

    /**
     * 見つかったタグを受け取るリスナーです。
     */
    public interface TagListener {
        /**
         * @param tags 見つかったタグの行（プレイリスト内の順）
         */
        void onTagsFound(List<String> tags);
    }

    private final String[] tagPrefixes;
    private final boolean newTagsOnly;
    private final TagListener listener;
    private final Set<String> reportedTags = new HashSet<>();

    /**
     * コンストラクタです。
     *
     * @param tagPrefixes 検索するタグの接頭辞（例: "#EXT-X-DATERANGE"）
     * @param newTagsOnly true の場合、以前のプレイリストで通知済みのタグは通知しません（ライブの再読み込み用）
     * @param listener 見つかったタグを受け取るリスナー
     */
    public STRHlsTagSearcher(String[] tagPrefixes, boolean newTagsOnly, TagListener listener) {
        // The prefixes are copied, and null becomes an empty array, which matches no line.
        this.tagPrefixes = tagPrefixes == null ? new String[0] : tagPrefixes.clone();
        this.newTagsOnly = newTagsOnly;
        this.listener = listener;
    }

    /**
     * プレイリストの行を検索します。該当するタグがあればリスナーへ通知します。
     *
     * @param playlistLines 読み込んだプレイリストの行
     */
    public void search(List<String> playlistLines) {
        if (playlistLines == null || listener == null) {
            return;
        }
        List<String> found = new ArrayList<>();
        synchronized (reportedTags) {
            for (String line : playlistLines) {
                if (line == null || !matches(line)) {
                    continue;
                }
                // With newTagsOnly, a tag already reported for an earlier playlist is skipped.
                if (newTagsOnly && !reportedTags.add(line)) {
                    continue;
                }
                found.add(line);
            }
        }
        if (!found.isEmpty()) {
            // Called outside the lock, and only when something matched.
            listener.onTagsFound(found);
        }
    }

    private boolean matches(String line) {
        for (String prefix : tagPrefixes) {
            // A case-sensitive startsWith: an empty prefix matches every line, and null prefixes
            // are skipped.
            if (prefix != null && line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
