/*
 * Classifies a MIME type string into a MimeTypes constant and keeps the raw string beside it. For
 * video/mp4 only, the media URL is also read to tell plain MP4 from RTMP-delivered MP4. The
 * constructor sets both fields once, and a null, empty or unlisted type yields UNKNOWN.
 */
package jp.melrovio.streaksplayer.vast.model;

import android.text.TextUtils;

/**
 * MIME type
 */
public class MimeType {
	public enum MimeTypes {
		TEXT,
		FLASH, 
		AVI, 
		MP4, 
		MP4_RTMP, 
		OGG,
		WEB_M,
		QUICK_TIME, 
		_3GPP,
		FLASH_VIDEO,  
		WMV, 
		UNKNOWN, 
		;
		public String type;
		public String getTypeStr(){
			return type;
		}
	};

	public MimeTypes type;
	public String typeStr;
	
	/**
	 * Matching is exact and case-sensitive, so Video/MP4 is UNKNOWN. Example: video/mp4 with a url
	 * starting rtmp gives MP4_RTMP, while an http url gives MP4.
	 */
	public MimeType(String url, String mimeType) {
		typeStr = mimeType;
		if(TextUtils.isEmpty(typeStr)) {
			type = MimeTypes.UNKNOWN;
			return;
		}
		
		if(mimeType.equals("application/x-shockwave-flash")) {
			type = MimeTypes.FLASH;
		} else if(mimeType.equals("video/avi")) {
			type = MimeTypes.AVI;
		} else if(mimeType.equals("video/mp4")) {
			// url is only read in this branch, so it must be non-null when mimeType is video/mp4.
			if(url.startsWith("rtmp")) {
				type = MimeTypes.MP4_RTMP;
			} else {
				type = MimeTypes.MP4;
			}
		} else if(mimeType.equals("video/ogg")) {
			type = MimeTypes.OGG;
		} else if(mimeType.equals("video/webm")) {
			type = MimeTypes.WEB_M;
		} else if(mimeType.equals("video/quicktime")) {
			type = MimeTypes.QUICK_TIME;
		} else if(mimeType.equals("video/flv") || mimeType.equals("video/x-flv")) {
			type = MimeTypes.FLASH_VIDEO;
		} else if(mimeType.equals("video/3gpp")) {
			type = MimeTypes._3GPP;
		} else if(mimeType.equals("video/x-ms-wmv")) {
			type = MimeTypes.WMV;
		} else {
			type = MimeTypes.UNKNOWN;
		}
	}
	
	public MimeTypes getType() {
		return type;
	}
	
	public String getTypeStr() {
		return typeStr;
	}
}
