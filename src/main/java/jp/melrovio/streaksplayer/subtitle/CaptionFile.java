/*
 * Describes the caption (WebVTT) file paths for one language and marks them as absolute or
 * relative URLs. getBaseURLStr derives a directory prefix from the first path, but only when the
 * type is not ABSOLUTE. The setters let each field be replaced after construction.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.text.TextUtils;

/**
 * 字幕vttファイルのurl(path)情報
 */
public class CaptionFile {

    public @interface URL_TYPE {
    }

    /**
     * These are the values urlType takes; the two-argument constructor and the field default both
     * use ABSOLUTE.
     */
    public static final int ABSOLUTE = 1;
    public static final int RELATIVE = 2;

    private String mLang;
    private String[] mPathArray;
    private int mUrlType = ABSOLUTE;

    public CaptionFile(String lang, String[] pathArray) {
        this(lang, pathArray, ABSOLUTE);
    }

    public CaptionFile(String lang, String[] pathArray, int urlType) {
        mLang = lang;
        mPathArray = pathArray;
        mUrlType = urlType;
    }

    /**
     * vttのベースURL
     * mUrlType:ABSOLUTEの場合は、空文字を返す
     * @return base url
     */
    public String getBaseURLStr() {
        if (mUrlType == ABSOLUTE) {
            return "";
        }
        if (mPathArray == null || mPathArray.length == 0) {
            return "";
        }
        String firstPath = mPathArray[0];
        if (TextUtils.isEmpty(firstPath)) {
            return "";
        }
        // Keeps everything up to and including the last slash, so "subs/ja/part1.vtt" gives
        // "subs/ja/"; a path with no slash gives "".
        int endIndex = firstPath.lastIndexOf("/");
        if (endIndex < 0) {
            return "";
        }
        return firstPath.substring(0, endIndex + 1);
    }

    /**
     * @return language
     */
    public String getLang() {
        return mLang;
    }

    /**
     * @return path array (url)
     */
    public String[] getPathArray() {
        return mPathArray;
    }

    /**
     * @return urlType
     * @see URL_TYPE
     */
    public int getUrlType() {
        return mUrlType;
    }

    public void setLang(String lang) {
        mLang = lang;
    }

    public void setPath(String[] pathArray) {
        mPathArray = pathArray;
    }

    public void setUrlType(@URL_TYPE int urlType) {
        mUrlType = urlType;
    }
}
