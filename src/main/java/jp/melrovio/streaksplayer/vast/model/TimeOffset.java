/*
 * Parses a time offset text (start, end, a percentage, or a clock time) into seconds and
 * percentage fields, then answers whether playback has reached that point. Sentinel values encode
 * the form: timeSecond -2 means unset and -1 means end, while percentage -1 means unset.
 */
package jp.melrovio.streaksplayer.vast.model;

import android.text.TextUtils;

import media.player.common.util.TimeUtil;

import java.io.Serializable;

public class TimeOffset implements Serializable{
	public static final long serialVersionUID = -4035015721055328054L;
	public static final String TAG = TimeOffset.class.getSimpleName();
	
	public int timeSecond;
	public int percentage;
	public boolean isStart;
	public boolean isEnd;
	public String rawTimeText;
	
	public TimeOffset(String timeOffsetValue) {
		// Empty input returns early with every field left at zero or false, which isStart then
		// reports as a start offset.
		if (TextUtils.isEmpty(timeOffsetValue)) return;
		rawTimeText = timeOffsetValue;
		timeSecond = -2;
		this.percentage = -1;
		if (timeOffsetValue.equals("start")) {
			isStart = true;
			this.timeSecond = 0;
			this.percentage = 0;
		} else if (timeOffsetValue.equals("end")) {
			isEnd = true;
			this.percentage = 100;
			this.timeSecond = -1;
		} else if (timeOffsetValue.endsWith("%")) {
			// Example: 150% clamps to 100, which isEnd treats as end; a non-numeric prefix such as
			// abc% throws NumberFormatException.
			percentage = Integer.parseInt(timeOffsetValue.substring(0,
					timeOffsetValue.length() - 1));
			if (percentage < 0)
				percentage = 0;
			if (percentage > 100)
				percentage = 100;
		} else if (timeOffsetValue.split(":").length > 0) {
			timeSecond = TimeUtil.toSecond(timeOffsetValue);
		}
	}
	
	/**
	 * Explicit seconds win over percentage. Example: 25% with maxTimeSecond 120 gives 30; end
	 * (seconds -1, percent 100) gives maxTimeSecond; start gives 0.
	 */
	public int getSecond(int maxTimeSecond) {
		if(timeSecond > 0) {
			return timeSecond;
		} else if (percentage > 0) {
			return (int)(maxTimeSecond * percentage / 100f);
		} else {
			return 0;
		}
	}
	
	/**
	 * The cue time in seconds: -1 for end, 0 for start, else getSecond(-1).
	 */
	public float getFloatOffset() {
		return isEnd() ? -1f : isStart() ? 0f : (float) getSecond(-1);
	}

	public boolean isEnd() {
		// A percentage of 100 counts as end even when it was written as 100% rather than end.
		if(isEnd || timeSecond == -1 || percentage == 100) return true;
		return false;
	}
	
	/**
	 * 再生済みかどうかの判別
	 * @param currentSecond
	 * @param maxSecond 再生に使っている動画の再生時間
	 * @return true 再生済み 再生中 false
	 */
	public boolean isOvered(int currentSecond, int maxSecond) {
		// Start offsets count as reached; percentages compare against the playback ratio, e.g. 45
		// of 90 seconds is 50%, which reaches a 50% offset.
		if(isStart()) return true;
		// Checks the field, not isEnd(), so 100% is not caught here and is reached once
		// currentSecond >= maxSecond.
		if(isEnd) return false;
		if(percentage > 0) {
			float per = (currentSecond * 100F) / (float)maxSecond;
			return per >= percentage;
		}
		
		if(timeSecond > 0) {
			if(currentSecond >= timeSecond) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 再生開始かの判別
	 * @return　true 開始の場合 false
	 */
	public boolean isStart() {
		// timeSecond 0 or percentage 0 also counts, so 0%, a clock time of zero and a negative
		// percentage clamped to 0 are all starts.
		if(isStart || timeSecond == 0 || percentage == 0) return true;
		
		return false;
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
	
		buf.append(rawTimeText);
		buf.append(" ");
		buf.append("{");
		buf.append("second:");
		buf.append(timeSecond);
		buf.append(" ");
		buf.append("percent:");
		buf.append(percentage);
		buf.append("}");
		return buf.toString();
	}
}
