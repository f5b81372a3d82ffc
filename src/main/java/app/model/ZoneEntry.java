/*
 * Pairs a Stop with an index and orders entries by their Stop.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ZoneEntry implements Comparable<ZoneEntry>, Parcelable {
    public Stop position;
    public int index;

    public ZoneEntry() {}

    @Override
    public int compareTo(ZoneEntry o) {
        // Ordering is the Stop's own ordering, and the index takes no part in it. A null position
        // on this entry, or a null o, throws NullPointerException.
        return position.compareTo(o.position);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // position is written with its class so it can be rebuilt with Stop's class loader; the
        // order must match the Parcel constructor.
        dest.writeParcelable(position, flags);
        dest.writeInt(index);
    }

    protected ZoneEntry(Parcel in) {
        position = in.readParcelable(Stop.class.getClassLoader());
        index = in.readInt();
    }

    public static final Creator<ZoneEntry> CREATOR = new Creator<ZoneEntry>() {
        @Override
        public ZoneEntry createFromParcel(Parcel in) {
            return new ZoneEntry(in);
        }

        @Override
        public ZoneEntry[] newArray(int size) {
            return new ZoneEntry[size];
        }
    };
}
