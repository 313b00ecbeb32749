package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.a;

import java.util.Arrays;

/**
 * A group of one or more tracks described by their {@link STRFormat}s.
 */
public class STRTrackGroup implements Parcelable {

    /**
     * The group length.
     */
    public final int length;

    private final STRFormat[] formats;

    // Lazily initialized hashcode.
    private int hashCode;

    /**
     * @param formats The track formats.
     */
    public STRTrackGroup(STRFormat... formats) {
        a.b(formats.length > 0);
        // The varargs array is kept as given, so writes to the caller's array show up in this
        // group.
        this.formats = formats;
        this.length = formats.length;
    }

    /**
     * Reads the count, then that many formats, in the order writeToParcel writes them. A null
     * entry written there reads back as null.
     */
    STRTrackGroup(Parcel in) {
        length = in.readInt();
        formats = new STRFormat[length];
        for (int i = 0; i < length; i++) {
            formats[i] = in.readParcelable(STRFormat.class.getClassLoader());
        }
    }

    /**
     * Returns the format of the track at a given index in the group.
     *
     * @param index The index of the track in the group.
     * @return The track's format.
     */
    public STRFormat getFormat(int index) {
        return formats[index];
    }

    /**
     * Returns the index of a track's format in the group. The track's format is found by using
     * referential equality.
     *
     * @param format The format.
     * @return The index of the format in the group, or -1 if the format is not
     * in the group.
     */
    public int indexOf(STRFormat format) {
        // Matches by reference, so an equal but distinct format returns -1.
        for (int i = 0; i < formats.length; i++) {
            if (format == formats[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int hashCode() {
        // 0 means the hash has not been computed yet. If the sum ever comes out as exactly 0, it
        // is recomputed on every call.
        if (hashCode == 0) {
            hashCode = Arrays.hashCode(formats) + 527;
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        STRTrackGroup other = (STRTrackGroup) obj;
        // Compares formats with their own equals, unlike indexOf, which uses ==.
        return length == other.length && Arrays.equals(formats, other.formats);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "STRTrackGroup{" +
                "length=" + length +
                ", formats=" + Arrays.toString(formats) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count first, then each format. The Parcel constructor depends on this order.
        dest.writeInt(length);
        for (int i = 0; i < length; i++) {
            dest.writeParcelable(formats[i], 0);
        }
    }

    public static final Creator<STRTrackGroup> CREATOR =
            new Creator<STRTrackGroup>() {
                @Override
                public STRTrackGroup createFromParcel(Parcel in) {
                    return new STRTrackGroup(in);
                }

                @Override
                public STRTrackGroup[] newArray(int size) {
                    return new STRTrackGroup[size];
                }
            };
}
