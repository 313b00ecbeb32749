package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Parcelable track selection within one group. Tracks are held as a sorted copy, so the caller's
 * array order and any later changes to that array have no effect.
 */
public class STRSelectionOverride implements Parcelable {

  /**
   * The index of the overridden group.
   */
  public final int groupIndex;
  /**
   * The indices of the overriding tracks within the group.
   */
  public final int[] tracks;
  /**
   * The number of tracks.
   */
  public final int length;
  /**
   * The selections reason.
   */
  public final int reason;
  /**
   * The associated data.
   */
  public final int data;

  /**
   * @param groupIndex The index of the overriding group.
   * @param tracks The indices of the overriding tracks within the group.
   */
  public STRSelectionOverride(int groupIndex, int... tracks) {
    // Defaults to reason 2 and data 0.
    this(groupIndex, tracks, 2, 0);
  }

  /**
   * @param groupIndex The index of the overriding group.
   * @param tracks The indices of the overriding tracks within the group.
   * @param reason The selections reason.
   * @param data Optional data associated with this selection of tracks.
   */
  public STRSelectionOverride(int groupIndex, int[] tracks, int reason, int data) {
    this.groupIndex = groupIndex;
    this.tracks = Arrays.copyOf(tracks, tracks.length);
    this.length = tracks.length;
    this.reason = reason;
    this.data = data;
    // Sorting means the same tracks passed in any order end up in the same array.
    Arrays.sort(this.tracks);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(groupIndex);
    dest.writeInt(tracks.length);
    dest.writeIntArray(tracks);
    dest.writeInt(reason);
    dest.writeInt(data);
  }

  /**
   * Fields must be read in exactly the order writeToParcel writes them; a change to either method
   * must be mirrored in the other.
   */
  STRSelectionOverride(Parcel in) {
    groupIndex = in.readInt();
    length = in.readInt();
    tracks = new int[length];
    in.readIntArray(tracks);
    reason = in.readInt();
    data = in.readInt();
  }

  public static final Creator<STRSelectionOverride> CREATOR =
      new Creator<STRSelectionOverride>() {
        @Override
        public STRSelectionOverride createFromParcel(Parcel in) {
          return new STRSelectionOverride(in);
        }

        @Override
        public STRSelectionOverride[] newArray(int size) {
          return new STRSelectionOverride[size];
        }
      };
}
