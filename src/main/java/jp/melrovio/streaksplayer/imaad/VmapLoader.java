/*
 * Downloads a VMAP or VAST document from a URL set beforehand and turns it into a sorted map from
 * ad break time in seconds to ad tag URIs. requestVmap fetches the text with a StringRequest bound
 * to the main looper and parses it into the vmap field. buildCueMap then reads that field and
 * groups the tag URIs by offset. Listeners get onLoaded with a non-empty map, or onError for an
 * empty URL, an empty response, a parse failure, no usable breaks or a network failure.
 */
package jp.melrovio.streaksplayer.imaad;

import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.vast.model.TimeOffset;
import jp.melrovio.streaksplayer.vast.model.vast.VAST;
import jp.melrovio.streaksplayer.vast.model.vmap.AdBreak;
import jp.melrovio.streaksplayer.vast.model.vmap.AdSource;
import jp.melrovio.streaksplayer.vast.model.vmap.VMAP;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.StringRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class VmapLoader {

    private final CopyOnWriteArrayList<VmapLoadListener> listeners = new CopyOnWriteArrayList<>();

    private String vmapUrl;
    /**
     * Set by each successful parse and read by buildCueMap, so a new request replaces the previous
     * document.
     */
    private VMAP vmap;
    private String userAgent;

    interface VmapLoadListener {
        void onError(Exception e) ;
        void onLoaded(VMAP vmap, SortedMap<Float, List<String>> cueMap);
    }

    public VmapLoader(String  userAgent) {
        this.userAgent = userAgent;
    }

    private void notifyError(Exception e) {
        for (VmapLoadListener l : listeners) {
            if (l == null) {
                continue;
            }
            l.onError(e);
       }
    }

    private void notifyLoaded(VMAP vmap, SortedMap<Float, List<String>> cueMap) {
        for (VmapLoadListener l : listeners) {
            if (l == null) {
                continue;
            }
            l.onLoaded(vmap, cueMap);
        }
    }

    private SortedMap<Float, List<String>> buildCueMap() {
        if (vmap == null || vmap.playlist == null) {
            return null;
        }
        // Sorts keys by ascending time, except that -1, the postroll key, sorts after everything
        // else; breaks at start, 00:10:00 and end give keys 0, 600 and -1 in that order.
        SortedMap<Float, List<String>> cueMap = new TreeMap<>((f0, f1) -> {
            if (f0.equals(f1)) {
                return 0;
            }
            if (f0.equals(-1.0f)) { // postroll
                return 1;
            }
            if (f1.equals(-1.0f)) {
                return -1;
            }
            return Float.compare(f0, f1);
        });
        for (AdBreak adBreak : vmap.playlist) {
            float key;
            TimeOffset offset = adBreak.timeOffset;
            if (offset.isEnd()) {
                key = -1;
            } else if (offset.isStart()) {
                key = 0;
            } else {
                key = offset.getSecond(-1);
                // Negative results are skipped because -1 is reserved for the postroll key and
                // would otherwise merge with it.
                if (key < 0) {
                    continue;
                }
            }
            AdSource adSource = adBreak.adSource;
            // A break without an ad tag URI adds nothing, so a VMAP whose breaks all lack one
            // produces an empty map and therefore an error.
            if (adSource == null || TextUtils.isEmpty(adSource.adTagURI)) {
                continue;
            }
            // Breaks at the same offset share one list, so two breaks at 00:05:00 give key 300
            // mapped to both URIs in playlist order.
            List<String> ads = cueMap.get(key);
            if (ads == null) {
                ads = new ArrayList<>();
                cueMap.put(key, ads);
            }
            ads.add(adBreak.adSource.adTagURI);
        }
        return cueMap;
    }

    void requestVmap() {
        // setVmapUrl must be called before this; otherwise listeners get an error and no request
        // is made.
        if (TextUtils.isEmpty(vmapUrl)) {
            notifyError(new IllegalStateException("対象のURLが空です"));
            return;
        }
        StringRequest loader = new StringRequest(Looper.getMainLooper());
        loader.getModel(new StreaksApiSettings(vmapUrl, userAgent, null),
                new ApiRequest.Callback<String>() {

                    @Override
                    public void onSuccess(String response) {
                        if (TextUtils.isEmpty(response)) {
                            notifyError(new IllegalStateException("VMAPファイルの取得に失敗しました"));
                            return;
                        }
                        try {
                            XMLObject vmapObj = new XMLObject(response, null);
                            // A VMAP root is parsed as it is; a VAST or VideoAdServingTemplate
                            // root is parsed as VAST but not kept, and the VMAP is built from the
                            // request URL instead.
                            if (vmapObj.hasChild("VMAP")) {
                                vmap = new VMAP(vmapObj.getChild("VMAP"));
                            } else if (vmapObj.hasChild("VAST")) {
                                new VAST(vmapObj.getChild("VAST"));
                                vmap = new VMAP(vmapUrl);
                            } else if (vmapObj.hasChild("VideoAdServingTemplate")) {
                                new VAST(vmapObj.getChild("VideoAdServingTemplate"));
                                vmap = new VMAP(vmapUrl);
                            }
                            else {
                                // Thrown inside the try so that, like any other parse or build
                                // failure, it reaches listeners through notifyError.
                                throw new XMLDomParseException(
                                        "no VAST/VMAP tag found. (" + response + ")");
                            }
                            SortedMap<Float, List<String>> cue = buildCueMap();
                            // A document that parsed but gave no usable breaks is reported as an
                            // error, so onLoaded always receives a non-empty map.
                            if (cue == null || cue.keySet().isEmpty()) {
                                notifyError(new IllegalStateException("VMAP解析は成功しましたが、その中に表示可能な広告定義がありません。"));
                                return;
                            }
                            notifyLoaded(vmap, cue);
                        } catch (Exception e) {
                            notifyError(e);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        notifyError(e);
                    }
                });
    }

    public void setVmapUrl(String vmapUrl) {
        this.vmapUrl = vmapUrl;
    }

    /**
     * Duplicates are ignored, and listeners stay registered across requests because this class
     * never removes one.
     */
    void addListener(VmapLoadListener listener) {
        listeners.addIfAbsent(listener);
    }
}
