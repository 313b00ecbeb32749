// Stand-in for the NPAW Youbora library (lib6): AdAdapter, the base of an ads adapter.
package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

public class AdAdapter<PlayerT> extends BaseAdapter<PlayerT> {
    public enum AdPosition { PRE, MID, POST, UNKNOWN }

    public AdAdapter(PlayerT player) {
        super(player);
    }

    public PlaybackFlags getAdFlags() {
        return getFlags();
    }

    /** From the content adapter's flags: PRE before it joined, POST after it ended, MID while it runs. */
    public AdPosition getPosition() {
        Plugin plugin = getPlugin();
        PlayerAdapter<?> content = plugin != null ? plugin.getAdapter() : null;
        if (content == null) {
            return AdPosition.UNKNOWN;
        }
        PlaybackFlags flags = content.getFlags();
        return flags.ended ? AdPosition.POST : flags.joined ? AdPosition.MID : AdPosition.PRE;
    }

    public Integer getExpectedBreaks() {
        return null;
    }

    public Boolean getIsAdSkippable() {
        return null;
    }

    /** @param quartile 1, 2 or 3 */
    public void fireQuartile(int quartile) {
        if (getFlags().started && quartile >= 1 && quartile <= 3) {
            Map<String, String> params = new HashMap<>();
            params.put("quartile", String.valueOf(quartile));
            report("quartile", params);
        }
    }
}
