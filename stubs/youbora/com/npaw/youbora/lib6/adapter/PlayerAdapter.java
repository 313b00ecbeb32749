// Stand-in for the NPAW Youbora library (lib6): PlayerAdapter, the base of a content adapter.
package com.npaw.youbora.lib6.adapter;

public class PlayerAdapter<PlayerT> extends BaseAdapter<PlayerT> {

    public PlayerAdapter(PlayerT player) {
        super(player);
    }

    public Boolean getIsLive() {
        return null;
    }

    /** Never null: 1.0 unless the adapter knows better. */
    public Double getPlayrate() {
        return 1.0;
    }

    public Long getBitrate() {
        return null;
    }

    public String getRendition() {
        return null;
    }

    public Double getFramesPerSecond() {
        return null;
    }

    public String getVideoCodec() {
        return null;
    }

    public String getAudioCodec() {
        return null;
    }

    public String getUrlToParse() {
        return null;
    }
}
