/*
 * Carries the properties of one media track taken from the player's StreaksFormat, and can move
 * between Android components as a Parcelable. The first constructor copies the thirteen fields
 * from the format. writeToParcel and the Parcel constructor write and read those same fields in
 * the same order. All fields are final, so an instance cannot change after creation.
 */
package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.StreaksFormat;

/**
 * 音声/映像トラック
 */
@SuppressWarnings({"WeakerAccess"})
public class STRFormat implements Parcelable {

    /** The value for unknown fields. */
    public static final int NO_VALUE = -1;

    /**
     * 音声、字幕のラベル
     * （例）日本語（最高）、日本語（128kbps）
     */
    public final String label;

    /**
     * 言語
     * （例）ja
     */
    public final String language;

    /**
     * ビットレート
     */
    public final int bitrate;

    /**
     * コーデックの種類
     */
    public final String codecs;

    /**
     * 映像幅
     */
    public final int width;

    /**
     * 映像高さ
     */
    public final int height;

    /**
     * フレームレート
     */
    public final float frameRate;

    /**
     * 再生フラグ
     * (例）SELECTION_FLAG_AUTOSELECT: 自動選択, SELECTION_FLAG_FORCED: 強制再生, SELECTION_FLAG_DEFAULT: デフォルト, 0: 選択しない
     */
    public final int selectionFlags;

    /**
     * チャンネル数
     * (例）2: ステレオ
     */
    public final int channelCount;

    /**
     * サンプリングレート
     * (例）48000: 48kHz
     */
    public final int sampleRate;

    /**
     * mime type
     * (例）"video/avc": 映像, "audio/mp4": 音声
     */
    public final String sampleMimeType;

    /**
     * どのような目的で使用されるか
     */
    public final int roleFlags;

    /** A unique identifier for the track. May be null. */
    public final String id;

    // Copies each value one to one without checks; a null format makes this throw
    // NullPointerException.
    public STRFormat(StreaksFormat format) {
        this.id = format.id;
        this.label = format.label;
        this.selectionFlags = format.selectionFlags;
        this.roleFlags = format.roleFlags;
        this.codecs = format.codecs;
        this.bitrate = format.bitrate;
        this.sampleMimeType = format.sampleMimeType;
        this.language = format.language;
        this.width = format.width;
        this.height = format.height;
        this.frameRate = format.frameRate;
        this.channelCount = format.channelCount;
        this.sampleRate = format.sampleRate;
    }

    // Reads values in exactly the order writeToParcel writes them; adding, removing or reordering
    // a field in one method without the other shifts every later value into the wrong field.
    public STRFormat(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        this.selectionFlags = in.readInt();
        this.roleFlags = in.readInt();
        this.codecs = in.readString();
        this.bitrate = in.readInt();
        this.sampleMimeType = in.readString();
        this.language = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.frameRate = in.readFloat();
        this.channelCount = in.readInt();
        this.sampleRate = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which matches writeToParcel writing
        // only strings, ints and a float.
        return 0;
    }

    @Override
    public String toString() {
        return "STRFormat{" +
                "id='" + id + '\'' +
                ", label='" + label + '\'' +
                ", selectionFlags=" + selectionFlags +
                ", roleFlags=" + roleFlags +
                ", sampleMimeType='" + sampleMimeType + '\'' +
                ", codecs='" + codecs + '\'' +
                ", bitrate=" + bitrate +
                ", language='" + language + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", frameRate=" + frameRate +
                ", channelCount=" + channelCount +
                ", sampleRate=" + sampleRate +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, so a null id, label, codecs, mime type or language
        // comes back as null from readString.
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeInt(this.selectionFlags);
        dest.writeInt(this.roleFlags);
        dest.writeString(this.codecs);
        dest.writeInt(this.bitrate);
        dest.writeString(this.sampleMimeType);
        dest.writeString(this.language);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.frameRate);
        dest.writeInt(this.channelCount);
        dest.writeInt(this.sampleRate);
    }

    // Required by the Parcelable contract; Android looks up this static field to rebuild instances
    // and arrays from a Parcel.
    public static final Creator<STRFormat> CREATOR = new Creator<STRFormat>() {
        @Override
        public STRFormat createFromParcel(Parcel in) {
            return new STRFormat(in);
        }

        @Override
        public STRFormat[] newArray(int size) {
            return new STRFormat[size];
        }
    };
}
