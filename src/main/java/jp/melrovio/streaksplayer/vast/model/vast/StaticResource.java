/*
 * Holds a static creative's MIME type, classified from the creativeType value, and its URI taken
 * from the node text.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import java.io.Serializable;

import jp.melrovio.streaksplayer.vast.model.MimeType;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class StaticResource implements Serializable{
	public static final long serialVersionUID = -3201566958436056542L;
	public MimeType creativeType;
	public String resourceUri;

	public StaticResource(XMLObject xmlObject) throws XMLDomParseException {
		// An empty URL is passed because MimeType only reads it for video/mp4, where "" yields
		// MP4. creativeType has no fallback, so parse errors propagate.
		this.creativeType = new MimeType("", xmlObject.getString("creativeType"));
		this.resourceUri = xmlObject.getText();
	}
}
