// Stand-in for the NPAW Youbora library (lib6): what PlayerAdapter and AdAdapter share. The fire* calls
// change the flags and have the plugin report the event; the no-argument ones hand on to the map ones.
package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

public class BaseAdapter<PlayerT> {
    private final PlayerT player;
    private final PlaybackFlags flags = new PlaybackFlags();
    private Plugin plugin;

    /** Only keeps the player: the subclasses register their listeners themselves. */
    public BaseAdapter(PlayerT player) {
        this.player = player;
    }

    public PlayerT getPlayer() {
        return player;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    public PlaybackFlags getFlags() {
        return flags;
    }

    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    // What the plugin reads on each event; null is "unknown".

    public Double getPlayhead() {
        return null;
    }

    public Double getDuration() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getResource() {
        return null;
    }

    public String getPlayerName() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    // Events

    public void fireStart() {
        fireStart(new HashMap<>());
    }

    public void fireStart(Map<String, String> params) {
        if (!flags.started) {
            flags.started = true;
            flags.ended = false;
            report("start", params);
        }
    }

    public void fireJoin() {
        fireJoin(new HashMap<>());
    }

    public void fireJoin(Map<String, String> params) {
        if (flags.started && !flags.joined) {
            flags.joined = true;
            report("joinTime", params);
        }
    }

    public void firePause() {
        if (flags.joined && !flags.paused) {
            flags.paused = true;
            report("pause", new HashMap<>());
        }
    }

    public void fireResume() {
        if (flags.paused) {
            flags.paused = false;
            report("resume", new HashMap<>());
        }
    }

    public void fireBufferBegin() {
        if (flags.joined && !flags.buffering) {
            flags.buffering = true;
        }
    }

    /** Reported when the buffering ends. */
    public void fireBufferEnd() {
        fireBufferEnd(new HashMap<>());
    }

    public void fireBufferEnd(Map<String, String> params) {
        if (flags.buffering) {
            flags.buffering = false;
            report("bufferUnderrun", params);
        }
    }

    /** @param convertFromBuffer a running buffering is taken as part of the seek */
    public void fireSeekBegin(boolean convertFromBuffer) {
        if (flags.joined && !flags.seeking) {
            flags.seeking = true;
            if (convertFromBuffer) {
                flags.buffering = false;
            }
        }
    }

    /** Reported when the seek ends. */
    public void fireSeekEnd() {
        if (flags.seeking) {
            flags.seeking = false;
            report("seek", new HashMap<>());
        }
    }

    public void fireStop() {
        fireStop(new HashMap<>());
    }

    public void fireStop(Map<String, String> params) {
        if (flags.started) {
            report("stop", params);
            flags.reset();
            flags.ended = true;
        }
    }

    /** Reports the error, then stops the view. */
    public void fireFatalError(String code, String message) {
        Map<String, String> params = new HashMap<>();
        params.put("errorCode", code);
        params.put("errorMsg", message);
        report("error", params);
        fireStop();
    }

    void report(String event, Map<String, String> params) {
        if (plugin != null) {
            plugin.report(this, event, params);
        }
    }
}
