/*
 * Builds a non-linear ad from XML. The base class reads tracking and AdParameters first. Then come
 * the size, optional expanded size, scaling flags, minimum suggested duration, API framework,
 * static, iframe and HTML resources, and the click-through URL. Optional values fall back to null,
 * -1 or false, but width and height are read with getInt and have no fallback.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class NonLinearAd extends AbsCreativeAd {
	public static final long serialVersionUID = -5881186911372028541L;

	public String id;
	public int width;
	public int height;
	public int expandedWidth;
	public int expandedHeight;

	public boolean scalable;
	public boolean maintainAspectRatio;

	public String minSuggestedDuration;
	public String apiFramework;
	public StaticResource staticResource;
	public String iFrameResource;
	public String htmlResource;
	public String nonLinearClickThrough;

	public NonLinearAd(XMLObject xmlObject) throws XMLDomParseException {
		super(xmlObject);
		this.id = xmlObject.getStringOrDefault("id", null);
		this.height = xmlObject.getInt("height");
		this.width = xmlObject.getInt("width");
		// -1 marks an absent expanded size, distinguishing it from a real 0.
		this.expandedWidth = xmlObject.getIntOrDefault("expandedWidth", -1);
		this.expandedHeight = xmlObject.getIntOrDefault("expandedHeight", -1);
		// Both flags default to false when missing.
		this.scalable = xmlObject.getBooleanOrDefault("scalable", false);
		this.maintainAspectRatio = xmlObject.getBooleanOrDefault("maintainAspectRatio", false);
		// Kept as raw text; nothing here converts it to seconds.
		this.minSuggestedDuration = xmlObject.getStringOrDefault("minSuggestedDuration", null);
		this.apiFramework = xmlObject.getStringOrDefault("apiFramework", null);
		this.iFrameResource = xmlObject.getTextOrDefault("IFrameResource", null);
		this.htmlResource = xmlObject.getTextOrDefault("HTMLResource", null);
		
		XMLObject staticResourceNode = xmlObject.findObject("StaticResource");
		// staticResource stays null without a StaticResource child.
		if(staticResourceNode != null)
			this.staticResource = new StaticResource(staticResourceNode);

		this.nonLinearClickThrough = xmlObject.getTextOrDefault("NonLinearClickThrough", null);
	}
}
