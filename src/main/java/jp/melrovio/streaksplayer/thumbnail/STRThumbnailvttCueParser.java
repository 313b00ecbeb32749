/*
 * Parses thumbnail cues from WebVTT text. parseCue reads a "start --> end" header line, or an ID
 * line followed by that header, and converts both times. It then joins the following non-empty
 * lines into the cue text, stopping at a blank line or the end of the data. parseCueText splits
 * that text at the first '#' into a file name and the value of the first key=value argument, which
 * is stored as crwhi. Calls on one instance share mStringBuilder, so they must not overlap.
 */
package jp.melrovio.streaksplayer.thumbnail;

import android.text.TextUtils;

import com.google.android.exoplayer2.text.webvtt.h;
import com.google.android.exoplayer2.util.q;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;

/**
 * webvttから STRThumnbnailCueを生成します。
 * <p>
 * サムネイルのようなファイル名を持つ画像のよみこみに利用します。
 */
public final class STRThumbnailvttCueParser {
    private static final String TAG = STRThumbnailvttCueParser.class.getName();
    
    private static final char CHAR_HASH = '#';
    
    /**
     * Example: "00:00.000 --> 00:05.000 line:90%" gives the start in group 1, the end in group 2
     * and the rest in group 3. Group 3 is not read here.
     */
    public static final Pattern CUE_HEADER_PATTERN =
            Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");
    
    /**
     * The reluctant key stops at the first '=': "xywh=0,0,160,90" gives the key "xywh" and the
     * value "0,0,160,90".
     */
    public static final Pattern ARGUMENT_PATTERN =
            Pattern.compile("(\\S+?)=(\\S+)");

    private final StringBuilder mStringBuilder;
    
    public STRThumbnailvttCueParser() {
        mStringBuilder = new StringBuilder();
    }
    
    /**
     * サムネイルキューの解析。
     *
     * @param webvttData 対象となるストリーム
     * @param builder    生成するためのビルダー
     * @return 解析に成功して、キューの終了ラインまでパースし終わった場合はtrue それ以外は false
     */
    public boolean parseCue(q webvttData, STRThumbnailCue.Builder builder) {
        // まず一行取得
        String line = webvttData.j();
        // A null line means the data has ended, and the caller stops reading cues.
        if (line == null) {
            return false;
        }
        
        Matcher cueHeaderMatcher = CUE_HEADER_PATTERN.matcher(line);
        if (cueHeaderMatcher.matches()) {
            // 一行目に時間が出現している場合そのままキューのパース
            return parseCue(null, cueHeaderMatcher, webvttData, builder, mStringBuilder);
        } else {
            // 一行目がIDだとみなしてもう一行進める。そこで時間が出現

            // まず一行取得
            String headerLine = webvttData.j();
            // An ID line with no following line fails, and that line is already consumed.
            if (headerLine == null) {
                return false;
            }
            
            cueHeaderMatcher = CUE_HEADER_PATTERN.matcher(headerLine);
            if (cueHeaderMatcher.matches()) {
                // 二行目に時間の行が出現しているのでキューのパース
                return parseCue(line.trim(), cueHeaderMatcher, webvttData, builder, mStringBuilder);
            } else {
                // 二行目にも時間の行がない場合は解析失敗
                return false;
            }
        }
    }
    
    private static boolean parseCue(
            String id,
            Matcher cueHeaderMatcher,
            q webvttData,
            STRThumbnailCue.Builder builder,
            StringBuilder textBuilder) {
        // A time that cannot be converted rejects the cue. Its text lines stay unread, so the next
        // parseCue call starts on them.
        try {
            builder.setFileName(h.b(cueHeaderMatcher.group(1)))
                    .setEndTime(h.b(cueHeaderMatcher.group(2)));
        } catch (NumberFormatException e) {
            String skippingCue = "Skipping cue with bad header: " + cueHeaderMatcher.group();
            return false;
        }
        
        // The shared builder still holds the previous cue's text, so it must be emptied first.
        textBuilder.setLength(0);
        String line;
        while (true) {
            line = webvttData.j();
            // Both null (end of data) and an empty line end the cue. Each line is trimmed, and
            // lines are joined with "\n".
            if (TextUtils.isEmpty(line)) {
                // ヌル、もしくは空の場合は終了
                break;
            }
            
            if (textBuilder.length() > 0) {
                // 2行目以降
                textBuilder.append("\n");
            }
            textBuilder.append(line.trim());
        }
        
        // 実際のuri解析はこのメソッドに持たせる
        STRThumbnailvttCueParser.parseCueText(textBuilder.toString(), builder);
        return true;
    }
    
    /**
     * cue のtextに入っている情報を解析してファイル名とcrwhiを設定します。
     *
     * @param cueText 解析対象文字列
     * @param builder 生成するためのビルダー
     */
    static void parseCueText(String cueText, STRThumbnailCue.Builder builder) {
        int length = cueText.length();
        
        // Example: "sprite.jpg#xywh=0,0,160,90" gives the file name "sprite.jpg" and crwhi
        // "0,0,160,90". The search covers the whole joined text, including every line.
        int startTag = cueText.indexOf(CHAR_HASH);
        if (startTag < 0) {
            // '#'を含まない場合 URI の全てがファイル名になる
            builder.setFileName(cueText);
        } else {
            // '#' を含むのでそれ以前がファイル名となる
            String fileName = cueText.substring(0, startTag);
            
            builder.setFileName(fileName);
            
            // The pre-decrement turns length into the last index. For "a.jpg#", length 6 becomes
            // 5, which equals the '#' position, so there are no arguments.
            if (startTag == --length) {
                // 文字列の最後が指定されているので、何も無い
                return;
            }
            
            // '#'以降は arguments
            String arguments = cueText.substring(startTag + 1);
            
            Matcher argumentMatcher = ARGUMENT_PATTERN.matcher(arguments);
            // Only the first key=value pair is used, and its key is ignored. Text such as "#foo"
            // has no '=', so no crwhi is set.
            if (argumentMatcher.find()) {
                String crwhi = argumentMatcher.group(2);
                
                builder.setCrwhi(crwhi);
            }
        }
    }
}
