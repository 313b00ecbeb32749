/*
 * Implements the IMA CompanionAd interface with plain fields, so an SSAI companion can go wherever
 * the IMA type is expected. The four interface getters return what the matching setters stored.
 */
package jp.melrovio.streaksplayer.model;

import com.google.ads.interactivemedia.v3.api.CompanionAd;

/**
 * コンパニオン広告 (IMA の CompanionAd と同じ形で、SSAI の広告も表す)
 * Width and height stay 0 when unknown.
 */
public class STRCompanionAd implements CompanionAd {

    /**
     * Null until setResourceValue runs; getResourceValue then returns null.
     */
    private String resourceValue;
    private String apiFramework;
    private int width;
    private int height;
    /**
     * The click-through and static resource have setters only and are not reached through the
     * interface getters.
     */
    private String companionClickThrough;
    private String staticResource;

    public STRCompanionAd() {
    }

    @Override
    public String getResourceValue() {
        return resourceValue;
    }

    public void setResourceValue(String resourceValue) {
        this.resourceValue = resourceValue;
    }

    @Override
    public String getApiFramework() {
        return apiFramework;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCompanionClickThrough(String companionClickThrough) {
        this.companionClickThrough = companionClickThrough;
    }

    public void setStaticResource(String staticResource) {
        this.staticResource = staticResource;
    }
}
