/*
 * Pairs one renderer's index and type with its track groups, a selection override, a disabled flag
 * and the currently selected group and track indices, and lets the whole set travel through an
 * Android Parcel. writeToParcel and the Parcel constructor must handle the fields in the same
 * order, rendererType first and rendererIndex second, so a new field has to be added at the same
 * place in both. Only rendererIndex and rendererType are final; every other field is public and
 * can change after construction.
 */
package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * TrackGroupとTrackSelectionIndexをParcelableで1セットにしたもの
 */
public class STRSwitchableTrackGroup implements Parcelable {

    public final int rendererIndex;
    public boolean disable;
    public STRTrackGroupArray trackGroupArray;
    public STRSelectionOverride selection;


    /**
     * Starts at -1 and is written and read as a plain int, so the -1 survives a Parcel round trip
     * unchanged.
     */
    public int currentSelectedGroupIndex = -1;
    /**
     * May stay null; Parcel.writeIntArray records a null array and createIntArray restores it as
     * null.
     */
    public int[] currentSelectedTrackIndex;

    public final int rendererType;

    public STRSwitchableTrackGroup(int rendererIndex, int rendererType) {
        this.rendererIndex = rendererIndex;
        this.rendererType = rendererType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reading rendererIndex before
     * rendererType would silently swap the two values.
     */
    STRSwitchableTrackGroup(Parcel parcel) {
        rendererType = parcel.readInt();
        rendererIndex = parcel.readInt();
        disable = parcel.readByte() != 0;
        // The class loader lets the nested Parcelable be rebuilt; a null written by
        // writeParcelable comes back as null.
        trackGroupArray = parcel.readParcelable(STRTrackGroupArray.class.getClassLoader());
        selection = parcel.readParcelable(STRSelectionOverride.class.getClassLoader());
        currentSelectedGroupIndex = parcel.readInt();
        currentSelectedTrackIndex = parcel.createIntArray();
    }

    public static final Creator<STRSwitchableTrackGroup> CREATOR =
            new Creator<STRSwitchableTrackGroup>() {
                @Override
                public STRSwitchableTrackGroup createFromParcel(Parcel in) {
                    return new STRSwitchableTrackGroup(in);
                }

                @Override
                public STRSwitchableTrackGroup[] newArray(int size) {
                    return new STRSwitchableTrackGroup[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "STRSwitchableTrackGroup{" +
                "rendererType=" + rendererType +
                ", rendererIndex=" + rendererIndex +
                ", disable=" + disable +
                ", trackGroupArray=" + trackGroupArray +
                ", selection=" + selection +
                ", currentSelectedGroupIndex=" + currentSelectedGroupIndex +
                ", currentSelectedTrackIndex=" + Arrays.toString(currentSelectedTrackIndex) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rendererType);
        dest.writeInt(rendererIndex);
        dest.writeByte((byte) (disable ? 1 : 0));
        dest.writeParcelable(trackGroupArray, 0);
        dest.writeParcelable(selection, 0);
        dest.writeInt(currentSelectedGroupIndex);
        dest.writeIntArray(currentSelectedTrackIndex);
    }

    /**
     * An empty annotation with no members; the TRACK_TYPE_ constants below are plain ints and are
     * not tied to it.
     */
    public @interface TrackType {
    }

    /**
     * A type constant for video tracks.
     */
    public static final int TRACK_TYPE_VIDEO = 1;

    /**
     * A type constant for audio tracks.
     */
    public static final int TRACK_TYPE_AUDIO = 2;

    /**
     * A type constant for text tracks.
     */
    public static final int TRACK_TYPE_TEXT = 3;

}
