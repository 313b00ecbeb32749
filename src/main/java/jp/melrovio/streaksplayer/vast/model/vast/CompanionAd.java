/*
 * Builds a companion ad from its XML node. The base class reads tracking and AdParameters first.
 * Then come the size, the optional expanded size, the API framework, the static, iframe and HTML
 * resources, and the click-through URL.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class CompanionAd extends AbsCreativeAd {
	public static final long serialVersionUID = -7161081194103798263L;

	public String id;
	public int width;
	public int height;
	public int expandedWidth;
	public int expandedHeight;
	public String apiFramework;
	public StaticResource staticResource;
	public String iFrameResource;
	public String htmlResource;
	public String companionClickThrough;
	
	public CompanionAd(XMLObject xmlObject) throws XMLDomParseException{
		super(xmlObject);
		this.id = xmlObject.getStringOrDefault("id", null);
		// Unlike the expanded sizes, height and width have no fallback value; parse errors
		// propagate from this constructor as XMLDomParseException.
		this.height = xmlObject.getInt("height");
		this.width = xmlObject.getInt("width");
		// -1 marks an absent expanded size, distinguishing it from a real 0.
		this.expandedWidth = xmlObject.getIntOrDefault("expandedWidth", -1);
		this.expandedHeight = xmlObject.getIntOrDefault("expandedHeight", -1);
		this.apiFramework = xmlObject.getStringOrDefault("apiFramework", null);
		this.iFrameResource = xmlObject.getTextOrDefault("IFrameResource", null);
		this.htmlResource = xmlObject.getTextOrDefault("HTMLResource", null);
		XMLObject staticResourceNode = xmlObject.findObject("StaticResource");
		// staticResource stays null when no StaticResource child exists.
		if(staticResourceNode != null)
			this.staticResource = new StaticResource(staticResourceNode);
		this.companionClickThrough = xmlObject.getTextOrDefault("CompanionClickThrough", null);
	}
}
