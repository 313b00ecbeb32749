// Stand-in for the NPAW Youbora library (lib6): Plugin. It holds the options and the adapters, and on each
// event an adapter fires it reads the adapter's getters and logs what it would report through YouboraLog,
// e.g. "/start playhead=0.0 duration=60.0 resource=http://...". It sends nothing anywhere.
package com.npaw.youbora.lib6.plugin;

import android.app.Activity;
import android.content.Context;

import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.adapter.AdAdapter;
import com.npaw.youbora.lib6.adapter.BaseAdapter;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class Plugin {
    private final Options options;
    private final Context context;
    private Activity activity;
    private PlayerAdapter<?> adapter;
    private AdAdapter<?> adsAdapter;

    public Plugin(Options options, Context context) {
        this.options = options;
        this.context = context;
    }

    public Options getOptions() {
        return options;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public PlayerAdapter<?> getAdapter() {
        return adapter;
    }

    /** Takes the content adapter; a replaced one stops listening. */
    public void setAdapter(PlayerAdapter<?> adapter) {
        if (this.adapter != null && this.adapter != adapter) {
            this.adapter.unregisterListeners();
            this.adapter.setPlugin(null);
        }
        this.adapter = adapter;
        adapter.setPlugin(this);
    }

    public AdAdapter<?> getAdsAdapter() {
        return adsAdapter;
    }

    /** Takes the ads adapter; a replaced one stops listening. */
    public void setAdsAdapter(AdAdapter<?> adsAdapter) {
        if (this.adsAdapter != null && this.adsAdapter != adsAdapter) {
            this.adsAdapter.unregisterListeners();
            this.adsAdapter.setPlugin(null);
        }
        this.adsAdapter = adsAdapter;
        adsAdapter.setPlugin(this);
    }

    /** Called by the adapters on each event; logs the event with the adapter's values (unknown ones left out). */
    public void report(BaseAdapter<?> source, String event, Map<String, String> params) {
        boolean error = event.equals("error");
        Map<String, Object> values = new LinkedHashMap<>();
        if (source instanceof AdAdapter) {
            AdAdapter<?> ad = (AdAdapter<?>) source;
            event = "ad" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
            values.put("position", ad.getPosition().name().toLowerCase());
            values.put("breaks", ad.getExpectedBreaks());
            values.put("skippable", ad.getIsAdSkippable());
        }
        values.put("playhead", source.getPlayhead());
        values.put("duration", source.getDuration());
        values.put("title", source.getTitle());
        values.put("resource", source.getResource());
        if (source instanceof PlayerAdapter) {
            PlayerAdapter<?> content = (PlayerAdapter<?>) source;
            values.put("live", content.getIsLive());
            values.put("playrate", content.getPlayrate());
            values.put("bitrate", content.getBitrate());
            values.put("rendition", content.getRendition());
            values.put("fps", content.getFramesPerSecond());
            values.put("videoCodec", content.getVideoCodec());
            values.put("audioCodec", content.getAudioCodec());
            values.put("parsedResource", content.getUrlToParse());
            values.put("contentLanguage", options.getContentLanguage());
        }
        values.put("player", source.getPlayerName());
        values.put("version", source.getVersion());
        values.put("accountCode", options.getAccountCode());
        values.putAll(params);

        StringBuilder line = new StringBuilder("/").append(event);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() != null) {
                line.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        if (error) {
            YouboraLog.error(line.toString());
        } else {
            YouboraLog.notice(line.toString());
        }
    }
}
