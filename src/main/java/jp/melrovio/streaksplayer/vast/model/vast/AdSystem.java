/*
 * Reads an ad system's name from the node text and its optional version value, which is null when
 * absent.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class AdSystem {
	public String name;
	public String version;
	public AdSystem(XMLObject xmlObject){
		this.name = xmlObject.getText();
		this.version = xmlObject.getStringOrDefault("version", null);
	}
}
