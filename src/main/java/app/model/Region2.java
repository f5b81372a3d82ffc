/*
 * Holds a named region with a coordinate and its zones, and passes it between Android components
 * as a Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Region2 implements Parcelable {
    public List<Zone> zones;
    public String name;
    public double latitude;
    public double longitude;

    /**
     * Leaves every field unset; callers fill the public fields directly.
     */
    public Region2() {}

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of name, latitude, longitude and zones must match the Parcel
        // constructor; zones are read back as a typed list through Zone.CREATOR.
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeTypedList(zones);
    }

    protected Region2(Parcel in) {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        zones = in.createTypedArrayList(Zone.CREATOR);
    }

    public static final Creator<Region2> CREATOR = new Creator<Region2>() {
        @Override
        public Region2 createFromParcel(Parcel in) { return new Region2(in); }

        @Override
        public Region2[] newArray(int size) { return new Region2[size]; }
    };
}
