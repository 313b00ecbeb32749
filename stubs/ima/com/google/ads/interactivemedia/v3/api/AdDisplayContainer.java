// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Keeps the project's VideoAdPlayer, through which the AdsManager plays the ad. */
public class AdDisplayContainer {
    VideoAdPlayer player;
    private ViewGroup adContainer;
    private Collection<CompanionAdSlot> companionSlots;
    private final List<View> overlays = new ArrayList<>();

    AdDisplayContainer() {
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
        this.companionSlots = companionSlots;
    }

    public void registerVideoControlsOverlay(View view) {
        overlays.add(view);
    }

    public void unregisterAllVideoControlsOverlays() {
        overlays.clear();
    }

    public void unregisterAllFriendlyObstructions() {
        overlays.clear();
    }
}
