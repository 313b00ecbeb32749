// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

/** Only stores what it is given; the stand-in shows no companions. */
public class CompanionAdSlot {
    private ViewGroup container;
    private int width;
    private int height;

    CompanionAdSlot() {
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
