/*
 * Maps a lowercase template name such as vast2 to a VAST version constant; null, empty or
 * unrecognized names give UNKNOWN.
 */
package jp.melrovio.streaksplayer.vast.model;

import android.text.TextUtils;

public enum TemplateType {
	UNKNOWN,
	VAST,
	VAST_1,
	VAST_2,
	VAST_3,
	;
	
	public static final String XML_PARSE_OPTION_KEY_TMEPLETE_TYPE = "vast_templete_type";
	
	/**
	 * Matching is exact, so VAST2 or "vast 2" fall through to UNKNOWN.
	 */
	public static TemplateType fromString(String name) {
		if(TextUtils.isEmpty(name)) return TemplateType.UNKNOWN;
		if (name.equals("vast")) {
			return VAST;
		} else if(name.equals("vast1")) {
			return VAST_1;
		} else if(name.equals("vast2")) {
			return VAST_2;
		} else if(name.equals("vast3")) {
			return VAST_3;
		}
			
		return UNKNOWN;
	}
}
