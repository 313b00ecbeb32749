/*
 * Holds one creative parsed from XML: at most one linear ad, lists of non-linear and companion
 * ads, identifiers, a sequence number and a shown flag set by setAppeared. Each list is null when
 * its container element is absent but empty when the container has no children, so callers must
 * check both. createFromVideoLinearAd wraps an already built LinearAd in a creative with no other
 * content.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import java.io.Serializable;
import java.util.ArrayList;

import jp.melrovio.streaksplayer.vast.xml.XMLArray;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class Creative implements Serializable{
	public static final long serialVersionUID = 6824898756522599695L;
	
	public LinearAd linearAd;
	public ArrayList<NonLinearAd> nonLinearAds;
	public ArrayList<CompanionAd> companionAds;
	public String id;
	public int sequense;
	public String adId;
	
	public Creative() {}
	public Creative(XMLObject xmlObject) throws XMLDomParseException {
		this.id = xmlObject.getStringOrDefault("id", null);
		this.adId = xmlObject.getStringOrDefault("AdID", null);
		// A missing sequence defaults to 0.
		this.sequense = xmlObject.getIntOrDefault("sequence", 0);
		
		XMLObject linearAdNode = xmlObject.findObject("Linear");
		if (linearAdNode != null) {
			linearAd = new LinearAd(linearAdNode);
		}

		XMLObject nonLinearAdsNode = xmlObject.findObject("NonLinearAds");
		if (nonLinearAdsNode != null) {
			nonLinearAds = new ArrayList<NonLinearAd>();
			// If findArray returns null, the list stays empty but non-null.
			XMLArray nonLinearAdArray = nonLinearAdsNode
					.findArray("NonLinearAd");
			if (nonLinearAdArray != null) {
				for (Object xmlObj : nonLinearAdArray) {
					nonLinearAds.add(new NonLinearAd((XMLObject) xmlObj));
				}
			}
		}

		XMLObject companionAdsNode = xmlObject.findObject("CompanionAds");
		if (companionAdsNode != null) {
			companionAds = new ArrayList<CompanionAd>();
			XMLArray companionArray = companionAdsNode
					.findArray("CompanionAd");
			if (companionArray != null) {
				for (Object xmlObj : companionArray) {
					companionAds.add(new CompanionAd((XMLObject) xmlObj));
				}
			}
		}
	}
	
	/**
	 * false until setAppeared is called; nothing in this class resets it.
	 */
	public boolean isAppeared;
	
	/**
	 * Uses the empty constructor, so id and adId are null, sequense is 0 and both ad lists are
	 * null.
	 */
	public static final Creative createFromVideoLinearAd(LinearAd linearAd) {
		final Creative creative = new Creative();
		creative.linearAd = linearAd;
		
		return creative;
	}
	
	public boolean isAppeared() {
		return isAppeared;
	}
	
	public void setAppeared () {
		isAppeared = true;
	}
}
