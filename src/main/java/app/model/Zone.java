/*
 * Holds a named zone with a coordinate and its list of entries, and sends it between components as
 * a Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Zone implements Parcelable {
    public List<ZoneEntry> entries;
    public String name;
    public double latitude;
    public double longitude;

    public Zone() {}

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // Field order must match the Parcel constructor. writeList tags each entry with its class,
        // so reading needs a class loader that can find ZoneEntry.
        dest.writeList(entries);
    }

    protected Zone(Parcel in) {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // readList appends into the list it is given, so a fresh ArrayList is created first.
        entries = new ArrayList<>();
        in.readList(entries, ZoneEntry.class.getClassLoader());
    }

    public static final Creator<Zone> CREATOR = new Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };
}
