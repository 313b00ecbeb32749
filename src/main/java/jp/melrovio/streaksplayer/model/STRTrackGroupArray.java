package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.a;

import java.util.Arrays;

/**
 * Represents an array of {@link STRTrackGroup}s.
 */
public class STRTrackGroupArray implements Parcelable {

  /** The length of this array. */
  public final int length;

  private final STRTrackGroup[] trackGroups;
  private final boolean[] enableAdaptiveSelections;

  // Lazily initialized hashcode.
  private int hashCode;

  /**
   * @param trackGroups The groups in this array.
   */
  public STRTrackGroupArray(STRTrackGroup... trackGroups) {
    this.trackGroups = trackGroups;
    this.length = trackGroups.length;
    // Every group starts with adaptive selection off.
    this.enableAdaptiveSelections = new boolean[length];
  }

  /**
   * The flags array is stored as given and must be the same length as trackGroups, one flag per
   * group.
   */
  public STRTrackGroupArray(STRTrackGroup[] trackGroups, boolean[] enableAdaptiveSelections) {
    a.b(trackGroups.length == enableAdaptiveSelections.length);
    this.trackGroups = trackGroups;
    this.length = trackGroups.length;
    this.enableAdaptiveSelections = enableAdaptiveSelections;
  }

  /* package */ STRTrackGroupArray(Parcel in) {
    // Each group is followed by its flag byte, interleaved the same way writeToParcel writes them.
    this.length = in.readInt();

    this.trackGroups = new STRTrackGroup[length];
    this.enableAdaptiveSelections = new boolean[length];
    for (int i = 0; i < length; i++) {
      trackGroups[i] = in.readParcelable(STRTrackGroup.class.getClassLoader());
      enableAdaptiveSelections[i] = in.readByte() != 0;
    }
  }

  /** Returns whether this track group array is empty. */
  public boolean isEmpty() {
    return length == 0;
  }

  /**
   * Returns the group at a given index.
   *
   * @param index The index of the group.
   * @return The group.
   */
  public STRTrackGroup get(int index) {
    return trackGroups[index];
  }

  public boolean getEnableAdaptiveSelections(int index) {
    return enableAdaptiveSelections[index];
  }

  /**
   * Returns the index of a group within the array. The group is found by reference equality (==)
   * not {@link #equals(Object)}).
   *
   * @param group The group.
   * @return The index of the group, or -1 if no such group exists.
   */
  public int indexOf(STRTrackGroup group) {
    for (int i = 0; i < length; i++) {
      if (trackGroups[i] == group) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int hashCode() {
    // Cached on first call. Only the groups are hashed, so arrays differing only in adaptive flags
    // share a hash, and equals still tells them apart.
    if (hashCode == 0) {
      hashCode = Arrays.hashCode(trackGroups);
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
    STRTrackGroupArray other = (STRTrackGroupArray) obj;
    return length == other.length && Arrays.equals(trackGroups, other.trackGroups)
            && Arrays.equals(enableAdaptiveSelections, other.enableAdaptiveSelections);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "STRTrackGroupArray{" +
            "length=" + length +
            ", trackGroups=" + Arrays.toString(trackGroups) +
            ", enableAdaptiveSelections=" + Arrays.toString(enableAdaptiveSelections) +
            '}';
  }

  // Parcelable implementation.

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(length);
    // Writes the group and then its flag for each index. The Parcel constructor depends on this
    // interleaving.
    for (int i = 0; i < length; i++) {
      dest.writeParcelable(trackGroups[i], 0);
      dest.writeByte((byte) (enableAdaptiveSelections[i] ? 1 : 0));
    }
  }

  public static final Creator<STRTrackGroupArray> CREATOR = new Creator<STRTrackGroupArray>() {

    @Override
    public STRTrackGroupArray createFromParcel(Parcel in) {
      return new STRTrackGroupArray(in);
    }

    @Override
    public STRTrackGroupArray[] newArray(int size) {
      return new STRTrackGroupArray[size];
    }

  };

}
