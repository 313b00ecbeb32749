/*
 * Maps the event names used in tracking XML to enum constants, returning Unknown for null, empty
 * or unmatched names. Most names are lowerCamelCase and matched case-sensitively. Impression,
 * VideoClick and VideoCustomClick must be capitalized, and Error is the only name accepted in both
 * cases. Several constants come from differently named strings, e.g. VideoClick gives
 * LinearVideoClickTracking and breakStart gives AdBreakStart.
 */
package jp.melrovio.streaksplayer.vast.model;

import android.text.TextUtils;

public enum TrackingEvent {
	Unknown,

	CreativeView,
	Start,
	FirstQuartile,
	Midpoint,
	ThirdQuartile,
	Complete,
	Mute,
	Unmute,
	Pause,
	Rewind,
	Resume,
	Fullscreen,
	ExitFullscreen,
	Expand,
	Collapse,
	AcceptInvitation,
	AcceptInvitationLinear,
	Close,
	CloseLinear,
	Skip,
	Progress,
	Impression,
	Error,
	LinearVideoClickTracking, // VideoClick
	LinearVideoCustomClick, // VideoCustomClick
	
	AdBreakStart, // breakStart
	AdBreakEnd, // breakEnd
	;
	

	/**
	 * Checks run in order and stop at the first exact match. A new enum constant needs its own
	 * branch here, or its name will parse as Unknown.
	 */
	public static TrackingEvent fromString(String name) {
		if (TextUtils.isEmpty(name))
			return TrackingEvent.Unknown;
		if (name.equals("creativeView")) {
			return CreativeView;
		} else if (name.equals("start")) {
			return Start;
		} else if (name.equals("firstQuartile")) {
			return FirstQuartile;
		} else if (name.equals("midpoint")) {
			return Midpoint;
		} else if (name.equals("thirdQuartile")) {
			return ThirdQuartile;
		} else if (name.equals("complete")) {
			return Complete;
		} else if (name.equals("mute")) {
			return Mute;
		} else if (name.equals("unmute")) {
			return Unmute;
		} else if (name.equals("pause")) {
			return Pause;
		} else if (name.equals("rewind")) {
			return Rewind;
		} else if (name.equals("resume")) {
			return Resume;
		} else if (name.equals("fullscreen")) {
			return Fullscreen;
		} else if (name.equals("exitFullscreen")) {
			return ExitFullscreen;
		} else if (name.equals("expand")) {
			return Expand;
		} else if (name.equals("collapse")) {
			return Collapse;
		} else if (name.equals("acceptInvitation")) {
			return AcceptInvitation;
		} else if (name.equals("acceptInvitationLinear")) {
			return AcceptInvitationLinear;
		} else if (name.equals("close")) {
			return Close;
		} else if (name.equals("closeLinear")) {
			return CloseLinear;
		} else if (name.equals("skip")) {
			return Skip;
		} else if (name.equals("progress")) {
			return Progress;
		} else if (name.equals("Impression")) {
			return Impression;
		} else if (name.equals("Error") || name.equals("error")) {
			return Error;
		} else if (name.equals("VideoClick")) {
			return LinearVideoClickTracking;
		} else if (name.equals("VideoCustomClick")) {
			return LinearVideoCustomClick;
		} else if (name.equals("breakStart")){
			return AdBreakStart;
		} else if (name.equals("breakEnd")){
			return AdBreakEnd;
		}
		return Unknown;
	}
}
