/*
 * Static helpers for the player. They build device and user-agent strings, probe DRM security,
 * check network state, decide whether a playback error may be retried, and convert between
 * player-library types and the SDK's own model types. They also delete file trees and compute MD5
 * hashes. The three DRM probes each obtain a session from j.c(e.d), pass one or two property names
 * to session.a and release the session in finally, turning any failure into null or false.
 * getWebViewDefaultUserAgent keeps its result in a static field shared across calls.
 */
package jp.melrovio.streaksplayer.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.drm.j;
import com.google.android.exoplayer2.e;
import com.google.android.exoplayer2.offline.f;
import com.google.android.exoplayer2.source.StreaksUnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.upstream.StreaksFileDataSource;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.download.STRStreamKey;
import jp.melrovio.streaksplayer.model.STRFormat;
import jp.melrovio.streaksplayer.model.STRSelectionOverride;
import jp.melrovio.streaksplayer.model.STRTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;

public class STRUtil implements Serializable {

    public static final String TAG = "DeviceTypeRuntimeCheck";
    private static String webViewUserAgent;

    /**
     * A build reporting API 25 with a codename starting with 'O' is counted as O (26); every other
     * build keeps its reported level.
     */
    public static final int SDK_INT = (Build.VERSION.SDK_INT == 25 && Build.VERSION.CODENAME.charAt(0) == 'O'
            ? Build.VERSION_CODES.O : Build.VERSION.SDK_INT);

    public static boolean areEqual(Object o1, Object o2) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null.
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * removeIndices must be ascending. Each removal shifts later items left, so the number already
     * removed is subtracted. Example: indices [0, 2] on [a, b, c, d] remove a, then position 1
     * (c), leaving [b, d]. The loop stops at the first index whose shifted position is past the
     * list's end.
     */
    public static void clearListItem(List<Integer> removeIndices, List removeDatas) {
        int removedCount = 0;
        for (Integer removeIndex : removeIndices) {
            if (removeDatas.size() > removeIndex - removedCount) {
                // The int expression selects List.remove(int index) rather than remove(Object), so
                // the element is removed by position.
                removeDatas.remove(removeIndex - removedCount);
                removedCount++;
            }
            else {
                break;
            }
        }
    }

    public static String join(List<String> keys) {
        // Joins with "_" and leaves no trailing separator: ["a", "b", "c"] gives "a_b_c", and an
        // empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            sb.append(keys.get(i));
            if (!(i == keys.size() - 1)) {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    public static String getPlayerUserAgent(Context context) {
        String osVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String build = Build.ID;
        // Result format: "(Linux; Android <release>; <model> Build/<id>) <device type>
        // StreaksPlayerSDK/<version>".
        String ua = "(Linux; Android "+osVersion+"; "+model+" Build/"+build+")";

        String deviceType = "";
        // isAndroidTv already returns false on devices with the fire_tv feature, so at most one of
        // these two branches can apply.
        if (isAndroidTv(context)) {
            deviceType = "AndroidTV";
        } else if (isFireTv(context)) {
            deviceType = "FireTV";
            // String.matches needs the whole model to match, so "AFTM" does not catch "AFTMM". A
            // model not listed keeps the generic "FireTV".
            if(model.matches("AFTMM")){
                deviceType = "FireTV Stick 4K";
            }
            else if(model.matches("AFTN")){
                deviceType = "FireTV Gen3";
            }
            else if(model.matches("AFTS")){
                deviceType = "FireTV Gen2";
            }
            else if(model.matches("AFTT")){
                deviceType = "FireTVStick Gen2";
            }
            else if(model.matches("AFTB")){
                deviceType = "FireTV Gen1";
            }
            else if(model.matches("AFTM")){
                deviceType = "FireTVStick Gen1";
            }
        }
        else {
            deviceType = "Android";
        }

        ua = ua + " " + deviceType;

        // append SDK version.
        ua = ua + " " + "StreaksPlayerSDK/3.3.7.32";
        return ua;
    }

    public static String getDefaultUserAgent(Context context) {
        // The player user agent with " StreaksPlayer-Android" appended.
        return getPlayerUserAgent(context) + " StreaksPlayer-Android";
    }

    /**
     * Uses the same device classification as getPlayerUserAgent but without the model-specific
     * names, in the form "Android <release>; <model> Build/<id>; <device type>;
     * StreaksPlayer/<version>".
     */
    public static String getStreaksApiStreaksClient(Context context) {
        String osVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String build = Build.ID;
        String deviceType = "";
        if (isAndroidTv(context)) {
            deviceType = "AndroidTV";
        } else if (isFireTv(context)) {
            deviceType = "FireTV";
        } else {
            deviceType = "Android";
        }

        return "Android " + osVersion + "; " + model + " Build/" + build + "; " + deviceType + "; StreaksPlayer/" + "3.3.7.32";
    }

    /**
     * A null context gives false.
     */
    public static boolean isAndroidTv(Context context) {
        if (context == null) {
            return false;
        }
        if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            return false; // Fire TV is not treated as Android TV.
        }
        // Any UI mode type other than television gives false.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isFireTv(Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Returns session.a("maxHdcpLevel"), or null when j.c(e.d) or that call throws. Once obtained,
     * the session is released in finally whether or not the read succeeded.
     */
    public static String getHdcpLevel() {
        j session = null;
        String ret = null;
        try {
            session = j.c(e.d);
            ret = session.a("maxHdcpLevel");
        } catch(Exception exception) {
            // no-op
        } finally {
            if (null != session) {
                session.release();
            }
        }
        return ret;
    }

    public static String getWebViewDefaultUserAgent(Context context) {
        // The result is cached in a static field. While the cache is null or empty, each call
        // builds a new WebView from the given context until a non-empty string is read.
        if (TextUtils.isEmpty(webViewUserAgent)) {
            // Getting the default User-Agent
            WebView webView = new WebView(context);
            webViewUserAgent = webView.getSettings().getUserAgentString();
        }
        return webViewUserAgent;
    }

    public static String convertByte2String(byte[] stream) {
        String result = null;
        if (stream != null) {
            // Base64.DEFAULT wraps long output and ends with a newline, so the result is not a
            // single line. A null array returns null.
            result = Base64.encodeToString(stream, Base64.DEFAULT);
        }
        return result;
    }

    public static boolean isRetryableError(StreaksExoPlaybackException error) {
        // Retryable cases are an unrecognized input format, or a file or HTTP data source error
        // whose nested cause has a missing message or one not starting with "Cleartext HTTP
        // traffic". A data source error with no nested cause, and any other error, is not retried.
        // Example: an HTTP source error caused by a timeout is retried, but one caused by a
        // blocked cleartext request is not.
        Throwable cause = error.getCause();
        if (cause != null) {
            if (cause instanceof StreaksUnrecognizedInputFormatException) {
                // StreaksUnrecognizedInputFormatException
                return true;
            } else if (cause instanceof StreaksFileDataSource.FileDataSourceException || cause instanceof StreaksHttpDataSource.HttpDataSourceException) {
                // StreaksFileDataSourceException || StreaksHttpDataSourceException
                if (cause.getCause() != null) {
                    String message = cause.getCause().getMessage();
                    if (message == null || !message.startsWith("Cleartext HTTP traffic")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same pattern as getHdcpLevel but for "securityLevel", giving null on any failure.
     */
    public static String getWidevineSecurityLevel() {
        j session = null;
        String ret = null;
        try {
            session = j.c(e.d);
            ret = session.a("securityLevel");
        } catch(Exception exception) {
            // no-op
        } finally {
            if (null != session) {
                session.release();
            }
        }
        return ret;
    }

    public static boolean isSecureCheck() {
        // From Lollipop on, the check needs both L1 and an HDCP level other than "Unprotected";
        // older versions only need "L1". Any exception gives false.
        boolean ret = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret = STRUtil.isSecurityLevel1AndHdcpProtected();
            } else {
                ret = TextUtils.equals("L1", getWidevineSecurityLevel());
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * If the "securityLevel" call throws, "maxHdcpLevel" is never read and the result is false. An
     * L1 device with a null HDCP value passes, because only the exact string "Unprotected" fails.
     */
    private static boolean isSecurityLevel1AndHdcpProtected() {
        // Secure when the security level is L1 and the HDCP level is not reported as unprotected.
        j session = null;
        String securityLevelProperty = null;
        String hdcpLevel = null;

        try {
            session = j.c(e.d);
            securityLevelProperty = session.a("securityLevel");
            hdcpLevel = session.a("maxHdcpLevel");
        } catch(Exception exception) {
            // no-op
        } finally {
            if (null != session) {
                session.release();
            }
        }
        return TextUtils.equals(securityLevelProperty, "L1") && !TextUtils.equals(hdcpLevel, "Unprotected");
    }

    /**
     * True only when there is an active network that is connected and of TYPE_WIFI; a null context
     * gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean ret = false;
        if (context == null) {
            return ret;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null
                && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            ret = true;
        }
        return ret;
    }

    /**
     * Null input gives null; groups are converted in index order through convertTrackGroup.
     */
    public static STRTrackGroupArray convertTrackGroupArray(x trackGroupArray) {
        if (trackGroupArray == null) {
            return null;
        }

        List<STRTrackGroup> trackGroups = new ArrayList<>();

        for (int i = 0; i < trackGroupArray.b; i++) {
            trackGroups.add(convertTrackGroup(trackGroupArray.a(i)));
        }

        return new STRTrackGroupArray(trackGroups.toArray(new STRTrackGroup[0]));
    }

    /**
     * Wraps each StreaksFormat in an STRFormat, keeping index order; unlike the array conversion
     * it has no null check on its argument.
     */
    public static STRTrackGroup convertTrackGroup(w trackGroup) {
        List<STRFormat> formats = new ArrayList<>();

        for (int i = 0; i < trackGroup.a_4; i++) {
            StreaksFormat format = trackGroup.a(i);
            formats.add(new STRFormat(format));
        }

        return new STRTrackGroup(formats.toArray(new STRFormat[0]));
    }

    /**
     * Null maps to null, and the four values are passed in order to the STRSelectionOverride
     * constructor; convertSelectionOverrideRev does the same in the other direction.
     */
    public static STRSelectionOverride convertSelectionOverride(c.f selectionOverride) {
        if (selectionOverride == null) {
            return null;
        }
        return new STRSelectionOverride(selectionOverride.a,
                selectionOverride.b,
                selectionOverride.d,
                selectionOverride.e);
    }

    public static c.f convertSelectionOverrideRev(STRSelectionOverride strSelectionOverride) {
        if (strSelectionOverride == null) {
            return null;
        }
        return new c.f(strSelectionOverride.groupIndex,
                strSelectionOverride.tracks,
                strSelectionOverride.reason,
                strSelectionOverride.data);
    }

    /**
     * Null maps to null, order is kept, and the output list is presized to the input size;
     * convertStreamKeysRev mirrors this.
     */
    public static List<STRStreamKey> convertStreamKeys(List<f> streamKeys) {
        if (streamKeys == null) {
            return null;
        }

        List<STRStreamKey> ret = new ArrayList<>(streamKeys.size());
        for (f streamKey : streamKeys) {
            ret.add(new STRStreamKey(streamKey.a, streamKey.b, streamKey.c));
        }
        return ret;
    }

    public static List<f> convertStreamKeysRev(List<STRStreamKey> streamKeys) {
        if (streamKeys == null) {
            return null;
        }

        List<f> ret = new ArrayList<>(streamKeys.size());
        for (STRStreamKey streamKey : streamKeys) {
            ret.add(new f(streamKey.periodIndex, streamKey.groupIndex, streamKey.trackIndex));
        }
        return ret;
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * directory that still has entries. A path that does not exist returns at once.
     */
    public static void recursiveDeleteFile(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (children != null) {
                for (File child : children) {
                    recursiveDeleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters, or null if MD5
     * or UTF-8 is unavailable.
     */
    public static String makeMD5Hash(String string) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes("UTF-8"));
            byte[] digest = md5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255. One-digit results are
                // padded, so 0x0a becomes "0a" rather than "a", keeping exactly two characters per
                // byte.
                String hex = Integer.toHexString(0xFF & digest[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
