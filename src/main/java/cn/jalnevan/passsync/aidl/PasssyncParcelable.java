/*
 * Wraps a Bundle so it can cross a Binder call. Writing stores only the Bundle; reading, through
 * CREATOR, rebuilds it with this class's class loader. PasssyncParcelableImpl reads and writes the
 * keys inside it.
 */
package cn.jalnevan.passsync.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PasssyncParcelable implements Parcelable {
    public Bundle bundle;

    public PasssyncParcelable(Bundle bundle){
        this.bundle = bundle;
    }

    public PasssyncParcelable(Parcel src){
        readFromParcel(src);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeBundle(bundle);
    }

    public Bundle getBundle(){
        return bundle;
    }

    /**
     * Android uses CREATOR to rebuild instances on the receiving side. The Parcel constructor
     * delegates to readFromParcel, so both directions see the same single Bundle.
     */
    public static final Parcelable.Creator<PasssyncParcelable> CREATOR = new Parcelable.Creator<PasssyncParcelable>() {
        @Override
        public PasssyncParcelable createFromParcel(Parcel source) {
            return new PasssyncParcelable(source);
        }

        @Override
        public PasssyncParcelable[] newArray(int size) {
            return new PasssyncParcelable[size];
        }
    };

    public void readFromParcel(Parcel parcel) {
        // The class's own loader is given so the Bundle can unparcel any custom Parcelable values
        // it holds.
        bundle = parcel.readBundle(PasssyncParcelable.class.getClassLoader());
    }
}
