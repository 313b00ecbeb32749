package jp.melrovio.streaksplayer.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 放送番組を表すモデルクラスです。<br /> このクラスのインスタンスはイミュータブルです。
 */
public class STREPGEvent extends STRApiObject implements Serializable {

	/**
	 * Shared by every parse call in this class, which holds its lock while parsing because a
	 * SimpleDateFormat is not thread-safe. The 'Z' is quoted, so it is matched as a literal
	 * letter and not read as a zone. A value must carry exactly this shape, with three millisecond
	 * digits after the seconds, or parsing fails.
	 */
	static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	static {
		// Because the trailing Z is only a literal, this zone is the only thing that makes the
		// parsed text count as UTC. Without it the device zone would shift every parsed
		// millisecond value.
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Instances written with Java serialization are read back only while this number stays the
	 * same. Changing it makes previously stored events fail to deserialize.
	 */
	private static final long serialVersionUID = 343219211907523433L;

	private final String title;

	private final CustomData custom_data;

	private final String updated_at;

	private final String created_at;

	private final String date;

	private final float duration;

	private final String event_id;

	private final String start_at;

	private final boolean suspend_flag;

	private final String unique_program_id;

	private final String ref_id;

	private final boolean catchup_flag;

	private final boolean startover_flag;

	private final boolean archive_allowed_flag;

	private final boolean web_delivery_allowed_flag;

	private final boolean early_terminated_flag;

	private final boolean no_regional_blackout_flag;

	private final String archived_media_id;

	private final String archived_media_start_date;

	private final String archived_media_end_date;

	private final long startAtMs;

	private final long archivedMediaStartDateMs;

	private final long archivedMediaEndDateMs;

	private final String programUniqueKey;

	/**
	 * コンストラクタ
	 * 
	 * @param title
	 *            title field
	 * @param custom_data
	 *            custom_data field
	 * @param updated_at
	 *            updated_at field
	 * @param created_at
	 *            created_at field
	 * @param date
	 *            date field
	 * @param duration
	 *            duration field
	 * @param event_id
	 *            event_id field
	 * @param start_at
	 *            start_at field
	 * @param suspend_flag
	 *            suspend_flag field
	 * @param unique_program_id
	 *            unique_program_id field
	 * @param ref_id
	 *            ref_id field
	 * @param catchup_flag
	 *            catchup_flag field
	 * @param startover_flag
	 *            startover_flag field
	 * @param archive_allowed_flag
	 *            archive_allowed_flag field
	 * @param web_delivery_allowed_flag
	 *            web_delivery_allowed_flag
	 * @param early_terminated_flag
	 *            early_terminated_flag
	 * @param no_regional_blackout_flag
	 *            no_regional_blackout_flag
	 * @param archived_media_id
	 *            archived_media_id
	 * @param archived_media_start_date
	 *            archived_media_start_date
	 * @param archived_media_end_date
	 *            archived_media_end_date
	 * @param startAtMs
	 *            startAtMs
	 * @param archivedMediaStartDateMs
	 *            archivedMediaStartDateMs
	 * @param archivedMediaEndDateMs
	 *            archivedMediaEndDateMs
	 */
	public STREPGEvent(String title, CustomData custom_data, String updated_at, String created_at, String date,
			float duration, String event_id, String start_at, boolean suspend_flag, String unique_program_id,
			String ref_id, boolean catchup_flag, boolean startover_flag, boolean archive_allowed_flag,
			boolean web_delivery_allowed_flag, boolean early_terminated_flag, boolean no_regional_blackout_flag,
			String archived_media_id, String archived_media_start_date, String archived_media_end_date, long startAtMs,
			long archivedMediaStartDateMs, long archivedMediaEndDateMs) {
		this.title = title;
		this.custom_data = custom_data;
		this.updated_at = updated_at;
		this.created_at = created_at;
		this.date = date;
		this.duration = duration;
		this.event_id = event_id;
		this.start_at = start_at;
		this.suspend_flag = suspend_flag;
		this.unique_program_id = unique_program_id;
		this.ref_id = ref_id;
		this.catchup_flag = catchup_flag;
		this.startover_flag = startover_flag;
		this.archive_allowed_flag = archive_allowed_flag;
		this.web_delivery_allowed_flag = web_delivery_allowed_flag;
		this.early_terminated_flag = early_terminated_flag;
		this.no_regional_blackout_flag = no_regional_blackout_flag;
		this.archived_media_id = archived_media_id;
		this.archived_media_start_date = archived_media_start_date;
		this.archived_media_end_date = archived_media_end_date;
		this.startAtMs = startAtMs;
		this.archivedMediaStartDateMs = archivedMediaStartDateMs;
		this.archivedMediaEndDateMs = archivedMediaEndDateMs;
		// This must stay the last assignment: the key is derived from date, unique_program_id,
		// ref_id, event_id and start_at, and it would see nulls if any of them were set after it.
		this.programUniqueKey = makeProgramUniqueKey();
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	/**
	 * Picks the event's key by priority. First comes "date:unique_program_id" when both are
	 * non-empty, then ref_id, then event_id, and finally "date start_at". For example, date "D"
	 * with unique_program_id "P" gives "D:P". With neither of those but ref_id "R" and event_id
	 * "E" it gives "R". With only start_at "S" and date "D" it gives "D S".
	 */
	private String makeProgramUniqueKey() {
		final StringBuilder sb = new StringBuilder();

		// ユニークキーの生成について
		// unique_program_id と date がどちらも存在するならば date:unique_program_id を使う
		// それ以外は ref_id -> event_id の順で使用し、どちらもなければ date と start_at から生成する

		if (!TextUtils.isEmpty(unique_program_id) && !TextUtils.isEmpty(date)) {
			// Both parts are non-empty here, so the colon always separates two real values.
			sb.append(date).append(":").append(unique_program_id);
		}
		else if (!TextUtils.isEmpty(ref_id)) {
			// ref_id is returned as is, with no date prefix, so two events sharing a ref_id get
			// the same key even on different dates.
			return ref_id;
		}
		else if (!TextUtils.isEmpty(event_id)) {
			return event_id;
		}
		else {
			// This last branch runs even when date or start_at is null. StringBuilder then writes
			// the text "null", so an event with no ids, no date and no start_at gets the key "null
			// null".
			sb.append(date).append(" ").append(start_at);
		}

		return sb.toString();
	}

	/**
	 * JsonElement からオブジェクトに変換します。
	 * 
	 * @param e
	 *            変換するデータ
	 * @return 変換されたデータ
	 */
	public static STREPGEvent parse(JsonElement e) {
		// Anything that is not a JSON object, including JsonNull and arrays, yields null and not
		// an empty event. Callers must handle the null.
		if (e == null || !e.isJsonObject())
			return null;

		// Keys that are absent or not primitives leave the builder defaults in place: null
		// strings, 0 numbers and false flags.
		STREPGEvent.Builder builder = new STREPGEvent.Builder();

		JsonObject o = e.getAsJsonObject();
		JsonElement v;

		// title
		v = o.get("title");
		// Every string field is trimmed. A JSON number or boolean here is taken in its string
		// form, because getAsString accepts any primitive.
		if (v != null && v.isJsonPrimitive())
			builder.title(v.getAsString().trim());

		// custom_data
		v = o.get("custom_data");
		// A custom_data that is not an object leaves the event's custom data null, not empty.
		if (v != null && v.isJsonObject())
			builder.customData(CustomData.parse(v));

		// updated_at
		v = o.get("updated_at");
		if (v != null && v.isJsonPrimitive())
			builder.updatedAt(v.getAsString().trim());

		// created_at
		v = o.get("created_at");
		if (v != null && v.isJsonPrimitive())
			builder.createdAt(v.getAsString().trim());

		// date
		v = o.get("date");
		if (v != null && v.isJsonPrimitive())
			builder.date(v.getAsString().trim());

		// duration
		v = o.get("duration");
		// getAsFloat accepts a numeric string, but a primitive that is not numeric throws
		// NumberFormatException. That exception is not caught here and leaves parse.
		if (v != null && v.isJsonPrimitive()) {
			builder.duration(v.getAsFloat());
		}

		// event_id
		v = o.get("event_id");
		if (v != null && v.isJsonPrimitive())
			builder.eventId(v.getAsString().trim());

		// start_at
		String start_at = "";
		// 0 stands both for a missing start_at and for one that could not be parsed, so a caller
		// cannot tell either case apart from the epoch itself.
		long startAtMs = 0L;
		v = o.get("start_at");
		if (v != null && v.isJsonPrimitive()) {
			start_at = v.getAsString().trim();
			builder.startAt(start_at);
			try {
				// A start_at with no millisecond part, or with a zone offset in place of Z, does
				// not match utcDateFormat and ends up as 0. The raw string is still kept through
				// startAt.
				synchronized (utcDateFormat) {
					startAtMs = utcDateFormat.parse(start_at).getTime();
				}
			}
			catch (Exception ex) {
				startAtMs = 0L;
			}
		}
		// Set on every path, so startAtMs is always either a parsed value or 0.
		builder.startAtMs(startAtMs);

		// suspend_flag
		v = o.get("suspend_flag");
		// Gson turns a boolean primitive into its value. A string becomes true only when it reads
		// "true" in any letter case, and a number such as 1 becomes false. The same holds for
		// every flag below.
		if (v != null && v.isJsonPrimitive())
			builder.suspendFlag(v.getAsBoolean());

		// unique_program_id
		v = o.get("unique_program_id");
		if (v != null && v.isJsonPrimitive())
			builder.uniqueProgramId(v.getAsString().trim());

		// ref_id
		v = o.get("ref_id");
		if (v != null && v.isJsonPrimitive())
			builder.refId(v.getAsString().trim());

		// catchup_flag
		v = o.get("catchup_flag");
		if (v != null && v.isJsonPrimitive())
			builder.catchupFlag(v.getAsBoolean());

		// startover_flag
		v = o.get("startover_flag");
		if (v != null && v.isJsonPrimitive())
			builder.startoverFlag(v.getAsBoolean());

		// archive_allowed_flag
		v = o.get("archive_allowed_flag");
		if (v != null && v.isJsonPrimitive())
			builder.archiveAllowedFlag(v.getAsBoolean());

		// web_delivery_allowed_flag
		v = o.get("web_delivery_allowed_flag");
		if (v != null && v.isJsonPrimitive())
			builder.webDeliveryAllowedFlag(v.getAsBoolean());

		// early_terminated_flag
		v = o.get("early_terminated_flag");
		if (v != null && v.isJsonPrimitive())
			builder.earlyTerminatedFlag(v.getAsBoolean());

		// no_regional_blackout_flag
		v = o.get("no_regional_blackout_flag");
		if (v != null && v.isJsonPrimitive())
			builder.noRegionalBlackoutFlag(v.getAsBoolean());

		// archived_media_id
		v = o.get("archived_media_id");
		if (v != null && v.isJsonPrimitive())
			builder.archivedMediaId(v.getAsString().trim());

		// archived_media_start_date
		String archived_media_start_date = "";
		// Same scheme as start_at. The string is stored only when present, and the millisecond
		// value is 0 when it is missing or does not match utcDateFormat.
		long archivedMediaStartDateMs = 0L;
		v = o.get("archived_media_start_date");
		if (v != null && v.isJsonPrimitive()) {
			archived_media_start_date = v.getAsString().trim();
			builder.archivedMediaStartDate(archived_media_start_date);
			try {
				synchronized (utcDateFormat) {
					archivedMediaStartDateMs = utcDateFormat.parse(archived_media_start_date).getTime();
				}
			}
			catch (Exception ex) {
				archivedMediaStartDateMs = 0L;
			}
		}
		builder.archivedMediaStartDateMs(archivedMediaStartDateMs);

		// archived_media_end_date
		String archived_media_end_date = "";
		// Same scheme as start_at. The string is stored only when present, and the millisecond
		// value is 0 when it is missing or does not match utcDateFormat.
		long archivedMediaEndDateMs = 0L;
		v = o.get("archived_media_end_date");
		if (v != null && v.isJsonPrimitive()) {
			archived_media_end_date = v.getAsString().trim();
			builder.archivedMediaEndDate(archived_media_end_date);
			try {
				synchronized (utcDateFormat) {
					archivedMediaEndDateMs = utcDateFormat.parse(archived_media_end_date).getTime();
				}
			}
			catch (Exception ex) {
				archivedMediaEndDateMs = 0L;
			}
		}
		builder.archivedMediaEndDateMs(archivedMediaEndDateMs);

		// Building here also derives programUniqueKey, so the key reflects the trimmed values set
		// above.
		return builder.build();
	}

	/**
	 * Returns a builder holding every field of this event, so a changed copy can be made while
	 * this instance stays as it is. The key is not carried over; build() derives it again from the
	 * copied fields.
	 */
	public Builder buildUpon() {
		final Builder builder = new Builder().title(title).updatedAt(updated_at).createdAt(created_at).date(date)
				.duration(duration).eventId(event_id).startAt(start_at).suspendFlag(suspend_flag).refId(ref_id)
				.uniqueProgramId(unique_program_id).catchupFlag(catchup_flag).startoverFlag(startover_flag)
				.archiveAllowedFlag(archive_allowed_flag).webDeliveryAllowedFlag(web_delivery_allowed_flag)
				.earlyTerminatedFlag(early_terminated_flag).noRegionalBlackoutFlag(no_regional_blackout_flag)
				.archivedMediaId(archived_media_id).archivedMediaStartDate(archived_media_start_date)
				.archivedMediaEndDate(archived_media_end_date).startAtMs(startAtMs)
				.archivedMediaStartDateMs(archivedMediaStartDateMs).archivedMediaEndDateMs(archivedMediaEndDateMs);

		// The copy gets its own CustomData built from the same values. A null custom_data stays
		// null in the builder.
		if (custom_data != null) {
			builder.customData(custom_data.buildUpon().build());
		}

		return builder;
	}

	@Override
	public boolean equals(Object o) {
		// Equality looks only at duration, the three millisecond times, title, event_id,
		// unique_program_id, ref_id and archived_media_id. Two events that differ only in flags,
		// raw date strings, date, start_at or custom data compare equal. programUniqueKey is not
		// compared directly.
		boolean ret = false;
		if (this == o)
			ret = true;
		else if (o == null || getClass() != o.getClass())
			ret = false;
		else {
			// The getClass check above means an STREPGSpaceEvent never equals a plain STREPGEvent,
			// even with identical fields.
			STREPGEvent obj = (STREPGEvent) o;
			// duration is compared with ==, so 0.0 and -0.0 count as equal here.
			if (obj.duration == duration &&
					startAtMs == obj.startAtMs &&
					archivedMediaStartDateMs == obj.archivedMediaStartDateMs &&
					archivedMediaEndDateMs == obj.archivedMediaEndDateMs &&
					(title != null ? title.equals(obj.title) : obj.title == null) &&
					(event_id != null ? event_id.equals(obj.event_id) : obj.event_id == null) &&
					(unique_program_id != null ? unique_program_id.equals(obj.unique_program_id) :
							obj.unique_program_id == null) &&
					(ref_id != null ? ref_id.equals(obj.ref_id) : obj.ref_id == null) &&
					(archived_media_id != null ? archived_media_id.equals(obj.archived_media_id) :
							obj.archived_media_id == null))
				ret = true;

		}
		return ret;
	}

	/**
	 * アーカイブ終了日時かを取得します。
	 * 
	 * @return アーカイブ終了日時
	 */
	public String getArchivedMediaEndDate() {
		return archived_media_end_date;
	}

	/**
	 * アーカイブ終了日時 (ミリ秒) を取得します。
	 * 
	 * @return アーカイブ終了日時 (ミリ秒)
	 */
	public long getArchivedMediaEndDateMs() {
		return archivedMediaEndDateMs;
	}

	/**
	 * アーカイブ ID を取得します。
	 * 
	 * @return アーカイブ ID
	 */
	public String getArchivedMediaId() {
		return archived_media_id;
	}

	/**
	 * アーカイブ開始日時を取得します。
	 * 
	 * @return アーカイブ開始日時
	 */
	public String getArchivedMediaStartDate() {
		return archived_media_start_date;
	}

	/**
	 * アーカイブ開始日時 (ミリ秒) を取得します。
	 * 
	 * @return アーカイブ開始日時 (ミリ秒)
	 */
	public long getArchivedMediaStartDateMs() {
		return archivedMediaStartDateMs;
	}

	/**
	 * 生成日時を取得します。
	 * 
	 * @return 生成日時
	 */
	public String getCreatedAt() {
		return created_at;
	}

	/**
	 * カスタムデータを取得します。
	 * 
	 * @return カスタムデータ
	 */
	public CustomData getCustomData() {
		return custom_data;
	}

	/**
	 * 日付を取得します。
	 * 
	 * @return 日付
	 */
	public String getDate() {
		return date;
	}

	/**
	 * 期間を取得します。
	 * 
	 * @return 期間
	 */
	public float getDuration() {
		return duration;
	}

	/**
	 * 番組 ID を取得します。
	 * 
	 * @return 番組 ID
	 */
	public String getEventId() {
		return event_id;
	}

	/**
	 * Builds one line for logs in the form "title:T, programUniqueKey:K, startAtMs:0,
	 * unique_program_id:U, archivedMediaStartDateMs:0, archivedMediaEndDateMs:0,
	 * archived_media_id:A". Null strings appear as "null".
	 */
	public String getMonitoredVariables() {
		final StringBuilder sb = new StringBuilder();
		sb.append("title:");
		sb.append(title);
		sb.append(", ");
		sb.append("programUniqueKey:");
		sb.append(programUniqueKey);
		sb.append(", ");
		sb.append("startAtMs:");
		sb.append(startAtMs);
		sb.append(", ");
		sb.append("unique_program_id:");
		sb.append(unique_program_id);
		sb.append(", ");
		sb.append("archivedMediaStartDateMs:");
		sb.append(archivedMediaStartDateMs);
		sb.append(", ");
		sb.append("archivedMediaEndDateMs:");
		sb.append(archivedMediaEndDateMs);
		sb.append(", ");
		sb.append("archived_media_id:");
		sb.append(archived_media_id);

		return sb.toString();
	}

	public String getProgramUniqueKey() {
		return programUniqueKey;
	}

	/**
	 * 参照 ID を取得します。
	 * 
	 * @return 参照 ID
	 */
	public String getRefId() {
		return ref_id;
	}

	/**
	 * 開始日時を取得します。
	 * 
	 * @return 開始日時
	 */
	public String getStartAt() {
		return start_at;
	}

	/**
	 * 開始日時 (ミリ秒) を取得します。
	 * 
	 * @return 開始日時 (ミリ秒)
	 */
	public long getStartAtMs() {
		return startAtMs;
	}

	/**
	 * 番組名を取得します。
	 * 
	 * @return 番組名
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * ユニークな番組 ID を取得します。
	 * 
	 * @return ユニークな番組 ID
	 */
	public String getUniqueProgramId() {
		return unique_program_id;
	}

	/**
	 * 更新日時を取得します。
	 * 
	 * @return 更新日時
	 */
	public String getUpdatedAt() {
		return updated_at;
	}

	/**
	 * Mixes the same nine fields that equals compares, so events that equal each other through
	 * those fields hash alike. Any field added to equals must be added here too.
	 */
	@Override
	public int hashCode() {
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (event_id != null ? event_id.hashCode() : 0);
		result = 31 * result + (unique_program_id != null ? unique_program_id.hashCode() : 0);
		result = 31 * result + (ref_id != null ? ref_id.hashCode() : 0);
		result = 31 * result + (archived_media_id != null ? archived_media_id.hashCode() : 0);
		result = 31 * result + Float.floatToIntBits(duration);
		// Each long is folded to an int by XOR of its high and low 32 bits, as Long.hashCode does.
		// A startAtMs of 0 adds nothing beyond the multiplication by 31.
		result = 31 * result + (int) (startAtMs ^ (startAtMs >>> 32));
		result = 31 * result + (int) (archivedMediaStartDateMs ^ (archivedMediaStartDateMs >>> 32));
		result = 31 * result + (int) (archivedMediaEndDateMs ^ (archivedMediaEndDateMs >>> 32));
		return result;
	}

	/**
	 * アーカイブが許可されているかを取得します。
	 * 
	 * @return アーカイブが許可されている場合は true
	 */
	public boolean isArchiveAllowedFlag() {
		return archive_allowed_flag;
	}

	/**
	 * キャッチアップが有効かを取得します。
	 * 
	 * @return キャッチアップが有効の場合は true
	 */
	public boolean isCatchupFlag() {
		return catchup_flag;
	}

	/**
	 * 途中で終了しているかを取得しています。
	 * 
	 * @return 途中で終了している場合は true
	 */
	public boolean isEarlyTerminatedFlag() {
		return early_terminated_flag;
	}

	/**
	 * 地域ブラックアウトフラグの有無を取得します。
	 * 
	 * @return 地域ブラックアウトフラグが有効な場合は true
	 */
	public boolean isNoRegionalBlackoutFlag() {
		return no_regional_blackout_flag;
	}

	/**
	 * スタートオーバーが許可されているかを取得します。
	 * 
	 * @return スタートオーバーが許可されている場合は true
	 */
	public boolean isStartoverFlag() {
		return startover_flag;
	}

	/**
	 * サスペンドされているかを取得します。
	 * 
	 * @return サスペンドされている場合は true
	 */
	public boolean isSuspendFlag() {
		return suspend_flag;
	}

	/**
	 * WEB 配信が許可されているかを取得します。
	 * 
	 * @return WEB 配信が許可されている場合は true
	 */
	public boolean isWebDeliveryAllowedFlag() {
		return web_delivery_allowed_flag;
	}

	/**
	 * 番組オブジェクトビルダです。
	 */
	public static class Builder {

		/**
		 * Fields are protected so that STREPGSpaceEventBuilder can pass them to its own build().
		 * Anything never set keeps the Java default: null, 0 or false.
		 */
		protected String title;

		protected CustomData custom_data;

		protected String updated_at;

		protected String created_at;

		protected String date;

		protected float duration;

		protected String event_id;

		protected String start_at;

		protected boolean suspend_flag;

		protected String unique_program_id;

		protected String ref_id;

		protected boolean catchup_flag;

		protected boolean startover_flag;

		protected boolean archive_allowed_flag;

		protected boolean web_delivery_allowed_flag;

		protected boolean early_terminated_flag;

		protected boolean no_regional_blackout_flag;

		protected String archived_media_id;

		protected String archived_media_start_date;

		protected String archived_media_end_date;

		protected long startAtMs;

		protected long archivedMediaStartDateMs;

		protected long archivedMediaEndDateMs;

		/**
		 * アーカイブが許可されているかを設定します。
		 * 
		 * @param var
		 *            アーカイブが許可されている場合は true
		 * @return このビルダー
		 */
		public Builder archiveAllowedFlag(boolean var) {
			archive_allowed_flag = var;
			return this;
		}

		/**
		 * アーカイブ終了日時を設定します。
		 * 
		 * @param var
		 *            アーカイブ終了日時
		 * @return このビルダー
		 */
		public Builder archivedMediaEndDate(String var) {
			archived_media_end_date = var;
			return this;
		}

		/**
		 * アーカイブ終了日時 (ミリ秒) を設定します。
		 * 
		 * @param var
		 *            アーカイブ終了日時 (ミリ秒)
		 * @return このビルダー
		 */
		public Builder archivedMediaEndDateMs(long var) {
			archivedMediaEndDateMs = var;
			return this;
		}

		/**
		 * アーカイブ ID を設定します。
		 * 
		 * @param var
		 *            アーカイブ ID
		 * @return このビルダー
		 */
		public Builder archivedMediaId(String var) {
			archived_media_id = var;
			return this;
		}

		/**
		 * アーカイブ開始日時を設定します。
		 * 
		 * @param var
		 *            アーカイブ開始日時
		 * @return このビルダー
		 */
		public Builder archivedMediaStartDate(String var) {
			archived_media_start_date = var;
			return this;
		}

		/**
		 * アーカイブ開始日時 (ミリ秒) を設定します。
		 * 
		 * @param var
		 *            アーカイブ開始日時 (ミリ秒)
		 * @return このビルダー
		 */
		public Builder archivedMediaStartDateMs(long var) {
			archivedMediaStartDateMs = var;
			return this;
		}

		/**
		 * Every call creates a new instance from the current builder state, so one builder can
		 * produce several events.
		 */
		public STREPGEvent build() {
			return new STREPGEvent(title, custom_data, updated_at, created_at, date, duration, event_id, start_at,
					suspend_flag, unique_program_id, ref_id, catchup_flag, startover_flag, archive_allowed_flag,
					web_delivery_allowed_flag, early_terminated_flag, no_regional_blackout_flag, archived_media_id,
					archived_media_start_date, archived_media_end_date, startAtMs, archivedMediaStartDateMs,
					archivedMediaEndDateMs);
		}

		/**
		 * キャッチアップの有効かを設定します。
		 * 
		 * @param var
		 *            キャッチアップが有効の場合は true
		 * @return このビルダー
		 */
		public Builder catchupFlag(boolean var) {
			catchup_flag = var;
			return this;
		}

		/**
		 * 生成日時を設定します。
		 * 
		 * @param var
		 *            生成日時
		 * @return このビルダー
		 */
		public Builder createdAt(String var) {
			created_at = var;
			return this;
		}

		/**
		 * カスタムデータを設定します。
		 * 
		 * @param var
		 *            カスタムデータ
		 * @return このビルダー
		 */
		public Builder customData(CustomData var) {
			custom_data = var;
			return this;
		}

		/**
		 * 日付を設定します。
		 * 
		 * @param var
		 *            日付
		 * @return このビルダー
		 */
		public Builder date(String var) {
			date = var;
			return this;
		}

		/**
		 * 期間を設定します。
		 * 
		 * @param var
		 *            期間
		 * @return このビルダー
		 */
		public Builder duration(float var) {
			duration = var;
			return this;
		}

		/**
		 * 途中で終了したかを設定します。
		 * 
		 * @param var
		 *            途中で終了した場合は true
		 * @return このビルダー
		 */
		public Builder earlyTerminatedFlag(boolean var) {
			early_terminated_flag = var;
			return this;
		}

		/**
		 * 番組 ID を設定します。
		 * 
		 * @param var
		 *            番組 ID
		 * @return このビルダー
		 */
		public Builder eventId(String var) {
			event_id = var;
			return this;
		}

		/**
		 * 地域ブラックアウトの有効かを設定します。
		 * 
		 * @param var
		 *            地域ブラックアウトが有効の場合は true
		 * @return このビルダー
		 */
		public Builder noRegionalBlackoutFlag(boolean var) {
			no_regional_blackout_flag = var;
			return this;
		}

		/**
		 * 参照 ID を設定します。
		 * 
		 * @param var
		 *            参照 ID
		 * @return このビルダー
		 */
		public Builder refId(String var) {
			ref_id = var;
			return this;
		}

		/**
		 * 開始日時を設定します。
		 * 
		 * @param var
		 *            開始日時
		 * @return このビルダー
		 */
		public Builder startAt(String var) {
			start_at = var;
			return this;
		}

		/**
		 * 開始日時 (ミリ秒) を設定する。
		 * 
		 * @param var
		 *            開始日時 (ミリ秒)
		 * @return このビルダー
		 */
		public Builder startAtMs(long var) {
			startAtMs = var;
			return this;
		}

		/**
		 * スタートオーバーの許可を設定します。
		 * 
		 * @param var
		 *            スタートオーバーが許可されている場合は true
		 * @return このビルダー
		 */
		public Builder startoverFlag(boolean var) {
			startover_flag = var;
			return this;
		}

		/**
		 * サスペンドの有効を設定します。
		 * 
		 * @param var
		 *            サスペンドが有効の場合は true
		 * @return このビルダー
		 */
		public Builder suspendFlag(boolean var) {
			suspend_flag = var;
			return this;
		}

		/**
		 * 番組名を設定します。
		 * 
		 * @param var
		 *            番組名
		 * @return このビルダー
		 */
		public Builder title(String var) {
			title = var;
			return this;
		}

		/**
		 * ユニークな番組 ID を設定します。
		 * 
		 * @param var
		 *            ユニークな番組 ID
		 * @return このビルダー
		 */
		public Builder uniqueProgramId(String var) {
			unique_program_id = var;
			return this;
		}

		/**
		 * 更新日時を設定します。
		 * 
		 * @param var
		 *            更新日時
		 * @return このビルダー
		 */
		public Builder updatedAt(String var) {
			updated_at = var;
			return this;
		}

		/**
		 * WEB 配信の許可を設定します。
		 * 
		 * @param var
		 *            WEB 配信が許可されている場合は true
		 * @return このビルダー
		 */
		public Builder webDeliveryAllowedFlag(boolean var) {
			web_delivery_allowed_flag = var;
			return this;
		}
	}

	/**
	 * SCTE-35 情報を表すモデルクラスです。<br /> このクラスのインスタンスはイミュータブルです。
	 */
	public static class Scte35Info implements Serializable {

		/**
		 * The whole SCTE-35 set is read only from JSON or from a builder. Missing numeric fields
		 * are 0 and missing strings are null.
		 */
		private final boolean web_delivery_allowed_flag;

		private final int segment_num;

		private final int segmentation_upid_type;

		private final boolean no_regional_blackout_flag;

		private final int segmentation_event_id;

		private final int device_group_restriction;

		private final String command_type;

		private final String segmentation_upid;

		private final boolean archive_allowed_flag;

		private final int segments_expected;

		private final int segmentation_type_id;

		/**
		 * コンストラクタ
		 * 
		 * @param web_delivery_allowed_flag
		 *            web_delivery_allowed_flag field
		 * @param segment_num
		 *            segment_num field
		 * @param segmentation_upid_type
		 *            segmentation_upid_type field
		 * @param no_regional_blackout_flag
		 *            no_regional_blackout_flag field
		 * @param segmentation_event_id
		 *            segmentation_event_id field
		 * @param device_group_restriction
		 *            device_group_restriction field
		 * @param command_type
		 *            command_type field
		 * @param segmentation_upid
		 *            segmentation_upid field
		 * @param archive_allowed_flag
		 *            archive_allowed_flag field
		 * @param segments_expected
		 *            segments_expected field
		 * @param segmentation_type_id
		 *            segmentation_type_id field
		 */
		public Scte35Info(boolean web_delivery_allowed_flag, int segment_num, int segmentation_upid_type,
				boolean no_regional_blackout_flag, int segmentation_event_id, int device_group_restriction,
				String command_type, String segmentation_upid, boolean archive_allowed_flag, int segments_expected,
				int segmentation_type_id) {

			this.web_delivery_allowed_flag = web_delivery_allowed_flag;
			this.segment_num = segment_num;
			this.segmentation_upid_type = segmentation_upid_type;
			this.no_regional_blackout_flag = no_regional_blackout_flag;
			this.segmentation_event_id = segmentation_event_id;
			this.device_group_restriction = device_group_restriction;
			this.command_type = command_type;
			this.segmentation_upid = segmentation_upid;
			this.archive_allowed_flag = archive_allowed_flag;
			this.segments_expected = segments_expected;
			this.segmentation_type_id = segmentation_type_id;
		}

		/**
		 * JsonElement からオブジェクトに変換します。
		 * 
		 * @param e
		 *            変換するデータ
		 * @return 変換されたデータ
		 */
		public static Scte35Info parse(JsonElement e) {
			// Like the event parse, anything other than a JSON object gives null.
			if (e == null || !e.isJsonObject())
				return null;

			JsonObject o = e.getAsJsonObject();
			JsonElement v;

			Scte35Info.Builder builder = new Builder();

			// web_delivery_allowed_flag
			v = o.get("web_delivery_allowed_flag");
			if (v != null && v.isJsonPrimitive())
				builder.webDeliveryAllowedFlag(v.getAsBoolean());

			// segment_num
			v = o.get("segment_num");
			// getAsInt throws NumberFormatException for a primitive that is not numeric, and parse
			// does not catch it. The same applies to every int field here.
			if (v != null && v.isJsonPrimitive())
				builder.segmentNum(v.getAsInt());

			// segmentation_upid_type
			v = o.get("segmentation_upid_type");
			if (v != null && v.isJsonPrimitive())
				builder.segmentationUpidType(v.getAsInt());

			// no_regional_blackout_flag
			v = o.get("no_regional_blackout_flag");
			if (v != null && v.isJsonPrimitive())
				builder.noRegionalBlackoutFlag(v.getAsBoolean());

			// segmentation_event_id
			v = o.get("segmentation_event_id");
			if (v != null && v.isJsonPrimitive())
				builder.segmentationEventId(v.getAsInt());

			// device_group_restriction
			v = o.get("device_group_restriction");
			if (v != null && v.isJsonPrimitive())
				builder.deviceGroupRestriction(v.getAsInt());

			// command_type
			v = o.get("command_type");
			if (v != null && v.isJsonPrimitive())
				builder.commandType(v.getAsString().trim());

			// segmentation_upid
			v = o.get("segmentation_upid");
			if (v != null && v.isJsonPrimitive())
				builder.segmentationUpid(v.getAsString().trim());

			// archive_allowed_flag
			v = o.get("archive_allowed_flag");
			if (v != null && v.isJsonPrimitive())
				builder.archiveAllowedFlag(v.getAsBoolean());

			// segments_expected
			v = o.get("segments_expected");
			if (v != null && v.isJsonPrimitive())
				builder.segmentsExpected(v.getAsInt());

			// segmentation_type_id
			v = o.get("segmentation_type_id");
			if (v != null && v.isJsonPrimitive())
				builder.segmentationTypeId(v.getAsInt());

			return builder.build();
		}

		/**
		 * A builder holding all eleven values, for making a changed copy.
		 */
		public Builder buildUpon() {
			return new Builder()
					.webDeliveryAllowedFlag(web_delivery_allowed_flag)
					.segmentNum(segment_num)
					.segmentationUpidType(segmentation_upid_type)
					.noRegionalBlackoutFlag(no_regional_blackout_flag)
					.segmentationEventId(segmentation_event_id)
					.deviceGroupRestriction(device_group_restriction)
					.commandType(command_type)
					.segmentationUpid(segmentation_upid)
					.archiveAllowedFlag(archive_allowed_flag)
					.segmentsExpected(segments_expected)
					.segmentationTypeId(segmentation_type_id);
		}

		public String getCommandType() {
			return command_type;
		}

		public int getDeviceGroupRestriction() {
			return device_group_restriction;
		}

		public int getSegmentNum() {
			return segment_num;
		}

		public int getSegmentationEventId() {
			return segmentation_event_id;
		}

		public int getSegmentationTypeId() {
			return segmentation_type_id;
		}

		public String getSegmentationUpid() {
			return segmentation_upid;
		}

		public int getSegmentationUpidType() {
			return segmentation_upid_type;
		}

		public int getSegmentsExpected() {
			return segments_expected;
		}

		public boolean isArchiveAllowedFlag() {
			return archive_allowed_flag;
		}

		public boolean isNoRegionalBlackoutFlag() {
			return no_regional_blackout_flag;
		}

		public boolean isWebDeliveryAllowedFlag() {
			return web_delivery_allowed_flag;
		}

		@Override
		public String toString() {
			return "Scte35Info{" +
					"web_delivery_allowed_flag=" + web_delivery_allowed_flag +
					", segment_num=" + segment_num +
					", segmentation_upid_type=" + segmentation_upid_type +
					", no_regional_blackout_flag=" + no_regional_blackout_flag +
					", segmentation_event_id=" + segmentation_event_id +
					", device_group_restriction=" + device_group_restriction +
					", command_type='" + command_type + '\'' +
					", segmentation_upid='" + segmentation_upid + '\'' +
					", archive_allowed_flag=" + archive_allowed_flag +
					", segments_expected=" + segments_expected +
					", segmentation_type_id=" + segmentation_type_id +
					'}';
		}

		/**
		 * SCTE-35 情報ビルダです。
		 */
		public static class Builder {

			private boolean web_delivery_allowed_flag;

			private int segment_num;

			private int segmentation_upid_type;

			private boolean no_regional_blackout_flag;

			private int segmentation_event_id;

			private int device_group_restriction;

			private String command_type;

			private String segmentation_upid;

			private boolean archive_allowed_flag;

			private int segments_expected;

			private int segmentation_type_id;

			/**
			 * アーカイブが許可されているかを設定します。
			 * 
			 * @param var
			 *            アーカイブが許可されている場合は true
			 * @return このビルダー
			 */
			public Builder archiveAllowedFlag(boolean var) {
				archive_allowed_flag = var;
				return this;
			}

			public Scte35Info build() {
				return new Scte35Info(web_delivery_allowed_flag, segment_num, segmentation_upid_type,
						no_regional_blackout_flag, segmentation_event_id, device_group_restriction, command_type,
						segmentation_upid, archive_allowed_flag, segments_expected, segmentation_type_id);
			}

			/**
			 * コマンドタイプを設定します。
			 * 
			 * @param var
			 *            コマンドタイプ
			 * @return このビルダー
			 */
			public Builder commandType(String var) {
				command_type = var;
				return this;
			}

			/**
			 * デバイスグループの制約を設定します。
			 * 
			 * @param var
			 *            デバイスグループの制約
			 * @return このビルダー
			 */
			public Builder deviceGroupRestriction(int var) {
				device_group_restriction = var;
				return this;
			}

			/**
			 * 地域ブラックアウトの有効かを設定します。
			 * 
			 * @param var
			 *            地域ブラックアウトが有効の場合は true
			 * @return このビルダー
			 */
			public Builder noRegionalBlackoutFlag(boolean var) {
				no_regional_blackout_flag = var;
				return this;
			}

			/**
			 * セグメント番号を設定します。
			 * 
			 * @param var
			 *            セグメント番号
			 * @return このビルダー
			 */
			public Builder segmentNum(int var) {
				segment_num = var;
				return this;
			}

			/**
			 * セグメンテーションイベント ID を設定します。
			 * 
			 * @param var
			 *            セグメンテーションイベント ID
			 * @return このビルダー
			 */
			public Builder segmentationEventId(int var) {
				segmentation_event_id = var;
				return this;
			}

			/**
			 * セグメンテーションタイプ ID を設定します。
			 * 
			 * @param var
			 *            セグメンテーションタイプ ID
			 * @return このビルダー
			 */
			public Builder segmentationTypeId(int var) {
				segmentation_type_id = var;
				return this;
			}

			/**
			 * セグメンテーション UPID を設定します。
			 * 
			 * @param var
			 *            セグメンテーション UPID
			 * @return このビルダー
			 */
			public Builder segmentationUpid(String var) {
				segmentation_upid = var;
				return this;
			}

			/**
			 * セグメンテーション UPID タイプを設定します。
			 * 
			 * @param var
			 *            セグメンテーション UPID タイプ
			 * @return このビルダー
			 */
			public Builder segmentationUpidType(int var) {
				segmentation_upid_type = var;
				return this;
			}

			/**
			 * セグメント数を設定します。
			 * 
			 * @param var
			 *            セグメント数
			 * @return このビルダー
			 */
			public Builder segmentsExpected(int var) {
				segments_expected = var;
				return this;
			}

			/**
			 * WEB 配信の許可を設定します。
			 * 
			 * @param var
			 *            WEB 配信が許可されている場合は true
			 * @return このビルダー
			 */
			public Builder webDeliveryAllowedFlag(boolean var) {
				web_delivery_allowed_flag = var;
				return this;
			}
		}
	}

	/**
	 * カスタムデータを表すモデルクラスです。<br /> このクラスのインスタンスはイミュータブルです。
	 */
	public static class CustomData implements Serializable {

		/**
		 * Every field is an optional string. A field that is absent or not a primitive in the JSON
		 * stays null.
		 */
		private final String youtube;

		private final String note;

		private final String b_text;

		private final String outgoing;

		private final String b_title;

		private final String ep_director;

		private final String smp_epg_url;

		private final String long_text;

		private final String original_end_time;

		private final String program_code;

		private final String pc_epg_url;

		private final String original_onair_date;

		private final String original_start_time;

		private final String official_url;

		private final String program_title;

		private final String ep_staff;

		/**
		 * コンストラクタ
		 * 
		 * @param youtube
		 *            youtube field
		 * @param note
		 *            note field
		 * @param b_text
		 *            b_text field
		 * @param outgoing
		 *            outgoing field
		 * @param b_title
		 *            b_title field
		 * @param ep_director
		 *            ep_director field
		 * @param smp_epg_url
		 *            smp_epg_url field
		 * @param long_text
		 *            long_text field
		 * @param original_end_time
		 *            original_end_time field
		 * @param program_code
		 *            program_code field
		 * @param pc_epg_url
		 *            pc_epg_url field
		 * @param original_onair_date
		 *            original_onair_date field
		 * @param original_start_time
		 *            original_start_time field
		 * @param official_url
		 *            official_url field
		 * @param program_title
		 *            program_title field
		 * @param ep_staff
		 *            ep_staff field
		 */
		public CustomData(String youtube, String note, String b_text, String outgoing, String b_title,
				String ep_director, String smp_epg_url, String long_text, String original_end_time,
				String program_code, String pc_epg_url, String original_onair_date, String original_start_time,
				String official_url, String program_title, String ep_staff) {

			this.youtube = youtube;
			this.note = note;
			this.b_text = b_text;
			this.outgoing = outgoing;
			this.b_title = b_title;
			this.ep_director = ep_director;
			this.smp_epg_url = smp_epg_url;
			this.long_text = long_text;
			this.original_end_time = original_end_time;
			this.program_code = program_code;
			this.pc_epg_url = pc_epg_url;
			this.original_onair_date = original_onair_date;
			this.original_start_time = original_start_time;
			this.official_url = official_url;
			this.program_title = program_title;
			this.ep_staff = ep_staff;
		}

		/**
		 * JsonElement からオブジェクトに変換します。
		 * 
		 * @param e
		 *            変換するデータ
		 * @return 変換されたデータ
		 */
		public static CustomData parse(JsonElement e) {
			// A value that is not a JSON object gives null. STREPGEvent.parse then stores null as
			// the event's custom data.
			if (e == null || !e.isJsonObject())
				return null;

			JsonObject o = e.getAsJsonObject();
			JsonElement v;

			CustomData.Builder builder = new Builder();

			// youtube
			v = o.get("youtube");
			// Strings are trimmed like the event's own fields. A number here is kept in its string
			// form.
			if (v != null && v.isJsonPrimitive())
				builder.youtube(v.getAsString().trim());

			// note
			v = o.get("note");
			if (v != null && v.isJsonPrimitive())
				builder.note(v.getAsString().trim());

			// b_text
			v = o.get("b_text");
			if (v != null && v.isJsonPrimitive())
				builder.bText(v.getAsString().trim());

			// outgoing
			v = o.get("outgoing");
			// The setter for outgoing is spelled outGoing, while the getter is getOutgoing.
			if (v != null && v.isJsonPrimitive())
				builder.outGoing(v.getAsString().trim());

			// b_title
			v = o.get("b_title");
			if (v != null && v.isJsonPrimitive())
				builder.bTitle(v.getAsString().trim());

			// ep_director
			v = o.get("ep_director");
			if (v != null && v.isJsonPrimitive())
				builder.epDirector(v.getAsString().trim());

			// smp_epg_url
			v = o.get("smp_epg_url");
			if (v != null && v.isJsonPrimitive())
				builder.smpEpgUrl(v.getAsString().trim());

			// long_text
			v = o.get("long_text");
			if (v != null && v.isJsonPrimitive())
				builder.longText(v.getAsString().trim());

			// original_end_time
			v = o.get("original_end_time");
			if (v != null && v.isJsonPrimitive())
				builder.originalEndTime(v.getAsString().trim());

			// program_code
			v = o.get("program_code");
			if (v != null && v.isJsonPrimitive())
				builder.programCode(v.getAsString().trim());

			// pc_epg_url
			v = o.get("pc_epg_url");
			if (v != null && v.isJsonPrimitive())
				builder.pcEpgUrl(v.getAsString().trim());

			// original_onair_date
			v = o.get("original_onair_date");
			if (v != null && v.isJsonPrimitive())
				builder.originalOnairDate(v.getAsString().trim());

			// original_start_time
			v = o.get("original_start_time");
			if (v != null && v.isJsonPrimitive())
				builder.originalStartTime(v.getAsString().trim());

			// official_url
			v = o.get("official_url");
			if (v != null && v.isJsonPrimitive())
				builder.officialUrl(v.getAsString().trim());

			// program_title
			v = o.get("program_title");
			if (v != null && v.isJsonPrimitive())
				builder.programTitle(v.getAsString().trim());

			// ep_staff
			v = o.get("ep_staff");
			if (v != null && v.isJsonPrimitive())
				builder.epStaff(v.getAsString().trim());

			return builder.build();
		}

		/**
		 * Used by STREPGEvent.buildUpon to give a copied event its own CustomData with the same
		 * sixteen values.
		 */
		public Builder buildUpon() {
			return new Builder()
					.youtube(youtube)
					.note(note)
					.bText(b_text)
					.outGoing(outgoing)
					.bTitle(b_title)
					.epDirector(ep_director)
					.smpEpgUrl(smp_epg_url)
					.longText(long_text)
					.originalEndTime(original_end_time)
					.programCode(program_code)
					.pcEpgUrl(pc_epg_url)
					.originalOnairDate(original_onair_date)
					.originalStartTime(original_start_time)
					.officialUrl(official_url)
					.programTitle(program_title)
					.epStaff(ep_staff);
		}

		public String getBText() {
			return b_text;
		}

		public String getBTitle() {
			return b_title;
		}

		public String getEpDirector() {
			return ep_director;
		}

		public String getEpStaff() {
			return ep_staff;
		}

		public String getLongText() {
			return long_text;
		}

		public String getNote() {
			return note;
		}

		public String getOfficialUrl() {
			return official_url;
		}

		public String getOriginalEndTime() {
			return original_end_time;
		}

		public String getOriginalOnairDate() {
			return original_onair_date;
		}

		public String getOriginalStartTime() {
			return original_start_time;
		}

		public String getOutgoing() {
			return outgoing;
		}

		public String getPcEpgUrl() {
			return pc_epg_url;
		}

		public String getProgramCode() {
			return program_code;
		}

		public String getProgramTitle() {
			return program_title;
		}

		public String getSmpEpgUrl() {
			return smp_epg_url;
		}

		public String getYoutube() {
			return youtube;
		}

		@Override
		public String toString() {
			return "CustomData{" +
					"youtube='" + youtube + '\'' +
					", note='" + note + '\'' +
					", b_text='" + b_text + '\'' +
					", outgoing='" + outgoing + '\'' +
					", b_title='" + b_title + '\'' +
					", ep_director='" + ep_director + '\'' +
					", smp_epg_url='" + smp_epg_url + '\'' +
					", long_text='" + long_text + '\'' +
					", original_end_time='" + original_end_time + '\'' +
					", program_code='" + program_code + '\'' +
					", pc_epg_url='" + pc_epg_url + '\'' +
					", original_onair_date='" + original_onair_date + '\'' +
					", original_start_time='" + original_start_time + '\'' +
					", official_url='" + official_url + '\'' +
					", program_title='" + program_title + '\'' +
					", ep_staff='" + ep_staff + '\'' +
					'}';
		}

		/**
		 * カスタムデータビルダです。
		 */
		public static class Builder {

			private String youtube;

			private String note;

			private String b_text;

			private String outgoing;

			private String b_title;

			private String ep_director;

			private String smp_epg_url;

			private String long_text;

			private String original_end_time;

			private String program_code;

			private String pc_epg_url;

			private String original_onair_date;

			private String original_start_time;

			private String official_url;

			private String program_title;

			private String ep_staff;

			/**
			 * 本文を設定します。
			 * 
			 * @param var
			 *            本文
			 * @return このビルダー
			 */
			public Builder bText(String var) {
				b_text = var;
				return this;
			}

			/**
			 * タイトルを設定します。
			 * 
			 * @param var
			 *            タイトル
			 * @return このビルダー
			 */
			public Builder bTitle(String var) {
				b_title = var;
				return this;
			}

			public CustomData build() {
				return new CustomData(youtube, note, b_text, outgoing, b_title, ep_director, smp_epg_url, long_text,
						original_end_time, program_code, pc_epg_url, original_onair_date, original_start_time,
						official_url, program_title, ep_staff);
			}

			/**
			 * 監督を設定します。
			 * 
			 * @param var
			 *            監督
			 * @return このビルダー
			 */
			public Builder epDirector(String var) {
				ep_director = var;
				return this;
			}

			/**
			 * スタッフを設定します。
			 * 
			 * @param var
			 *            スタッフ
			 * @return このビルダー
			 */
			public Builder epStaff(String var) {
				ep_staff = var;
				return this;
			}

			/**
			 * 長文 EPG を設定します。
			 * 
			 * @param var
			 *            長文 EPG
			 * @return このビルダー
			 */
			public Builder longText(String var) {
				long_text = var;
				return this;
			}

			/**
			 * 備考を設定します。
			 * 
			 * @param var
			 *            備考
			 * @return このビルダー
			 */
			public Builder note(String var) {
				note = var;
				return this;
			}

			/**
			 * 番組 URL を設定します。
			 * 
			 * @param var
			 *            番組 URL
			 * @return このビルダー
			 */
			public Builder officialUrl(String var) {
				official_url = var;
				return this;
			}

			/**
			 * 元の終了時間を設定します。
			 * 
			 * @param var
			 *            元の終了時間
			 * @return このビルダー
			 */
			public Builder originalEndTime(String var) {
				original_end_time = var;
				return this;
			}

			/**
			 * 元の放送日を設定します。
			 * 
			 * @param var
			 *            元の放送日
			 * @return このビルダー
			 */
			public Builder originalOnairDate(String var) {
				original_onair_date = var;
				return this;
			}

			/**
			 * 元の開始時間を設定します。
			 * 
			 * @param var
			 *            元の開始時間
			 * @return このビルダー
			 */
			public Builder originalStartTime(String var) {
				original_start_time = var;
				return this;
			}

			/**
			 * outgoing を設定します。
			 * 
			 * @param var
			 *            outgoing
			 * @return このビルダー
			 */
			public Builder outGoing(String var) {
				outgoing = var;
				return this;
			}

			/**
			 * pc_epg_url を設定します。
			 * 
			 * @param var
			 *            pc_epg_url
			 * @return このビルダー
			 */
			public Builder pcEpgUrl(String var) {
				pc_epg_url = var;
				return this;
			}

			/**
			 * 番組コードを設定します。
			 * 
			 * @param var
			 *            番組コード
			 * @return このビルダー
			 */
			public Builder programCode(String var) {
				program_code = var;
				return this;
			}

			/**
			 * 番組タイトルを設定します。
			 * 
			 * @param var
			 *            番組タイトル
			 * @return このビルダー
			 */
			public Builder programTitle(String var) {
				program_title = var;
				return this;
			}

			/**
			 * smp_epg_url を設定します。
			 * 
			 * @param var
			 *            smp_epg_url
			 * @return このビルダー
			 */
			public Builder smpEpgUrl(String var) {
				smp_epg_url = var;
				return this;
			}

			/**
			 * YouTube 情報を設定します。
			 * 
			 * @param var
			 *            YouTube 情報
			 * @return このビルダー
			 */
			public Builder youtube(String var) {
				youtube = var;
				return this;
			}
		}
	}

	/**
	 * 放送番組のためのビルダです。
	 */
	public static final class STREPGSpaceEventBuilder extends Builder {

		/**
		 * These two fields hide the inherited title and event_id. The overridden setters below
		 * write only these, and build() reads only these. The inherited title and event_id fields
		 * of Builder stay null for this builder.
		 */
		private String title;

		private String event_id;

		/**
		 * This builder still produces an STREPGSpaceEvent after a chain through an inherited
		 * setter whose return type is Builder, because build() is virtual. Every other field is
		 * taken from the inherited Builder state.
		 */
		@Override
		public STREPGSpaceEvent build() {
			return new STREPGSpaceEvent(title, custom_data, updated_at, created_at, date, duration, event_id, start_at,
					suspend_flag, unique_program_id, ref_id, catchup_flag, startover_flag, archive_allowed_flag,
					web_delivery_allowed_flag, early_terminated_flag, no_regional_blackout_flag, archived_media_id,
					archived_media_start_date, archived_media_end_date, startAtMs, archivedMediaStartDateMs,
					archivedMediaEndDateMs);
		}

		/**
		 * 番組 ID を設定します。
		 * 
		 * @param var
		 *            番組 ID
		 * @return このビルダー
		 */
		@Override
		public STREPGSpaceEventBuilder eventId(String var) {
			// Returns the narrower builder type so that a chain of title and eventId keeps this
			// builder's type.
			event_id = var;
			return this;
		}

		/**
		 * 番組名を設定します。
		 *
		 * @param var
		 *            番組名
		 * @return このビルダー
		 */
		@Override
		public STREPGSpaceEventBuilder title(String var) {
			title = var;
			return this;
		}
	}

	/**
	 * 放送番組を表すモデルクラスです。<br /> このクラスのプロパティはすべて省略されて、 title と event_id のみを有効としています。<br />
	 * このクラスのインスタンスはイミュータブルです。
	 */
	public static final class STREPGSpaceEvent extends STREPGEvent {

		/**
		 * コンストラクタ
		 * 
		 * @param title
		 *            title field
		 * @param custom_data
		 *            custom_data field
		 * @param updated_at
		 *            updated_at field
		 * @param created_at
		 *            created_at field
		 * @param date
		 *            date field
		 * @param duration
		 *            duration field
		 * @param event_id
		 *            event_id field
		 * @param start_at
		 *            start_at field
		 * @param suspend_flag
		 *            suspend_flag field
		 * @param unique_program_id
		 *            unique_program_id field
		 * @param ref_id
		 *            ref_id field
		 * @param catchup_flag
		 *            catchup_flag field
		 * @param startover_flag
		 *            startover_flag field
		 * @param archive_allowed_flag
		 *            archive_allowed_flag field
		 * @param web_delivery_allowed_flag
		 *            web_delivery_allowed_flag
		 * @param early_terminated_flag
		 *            early_terminated_flag
		 * @param no_regional_blackout_flag
		 *            no_regional_blackout_flag
		 * @param archived_media_id
		 *            archived_media_id
		 * @param archived_media_start_date
		 *            archived_media_start_date
		 * @param archived_media_end_date
		 *            archived_media_end_date
		 * @param startAtMs
		 *            startAtMs
		 * @param archivedMediaStartDateMs
		 *            archivedMediaStartDateMs
		 * @param archivedMediaEndDateMs
		 *            archivedMediaEndDateMs
		 */
		public STREPGSpaceEvent(String title, CustomData custom_data, String updated_at, String created_at, String date,
				float duration, String event_id, String start_at, boolean suspend_flag, String unique_program_id,
				String ref_id, boolean catchup_flag, boolean startover_flag, boolean archive_allowed_flag,
				boolean web_delivery_allowed_flag, boolean early_terminated_flag, boolean no_regional_blackout_flag,
				String archived_media_id, String archived_media_start_date, String archived_media_end_date,
				long startAtMs, long archivedMediaStartDateMs, long archivedMediaEndDateMs) {

			// The parent constructor also derives programUniqueKey. When only title and event_id
			// are set, the key is event_id. If event_id is empty too, the key is "null null".
			super(title, custom_data, updated_at, created_at, date, duration, event_id, start_at, suspend_flag,
					unique_program_id, ref_id, catchup_flag, startover_flag, archive_allowed_flag,
					web_delivery_allowed_flag, early_terminated_flag, no_regional_blackout_flag, archived_media_id,
					archived_media_start_date, archived_media_end_date, startAtMs, archivedMediaStartDateMs,
					archivedMediaEndDateMs);
		}

		/**
		 * title と event_id のみを引き継いだビルダーを生成します。
		 * 
		 * @return title と event_id を設定したビルダー
		 */
		@Override
		public STREPGSpaceEventBuilder buildUpon() {
			// Only title and event_id are carried over. Custom data, flags, dates and the
			// millisecond times go back to their defaults, unlike STREPGEvent.buildUpon.
			return new STREPGSpaceEventBuilder().title(getTitle()).eventId(getEventId());
		}
	}
}
