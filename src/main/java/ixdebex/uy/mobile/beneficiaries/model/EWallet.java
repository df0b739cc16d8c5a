/*
 * A wallet that holds only a name, read from the nombre key of JSON and passed between Android
 * components as a Parcelable.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class EWallet implements Parcelable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EWallet() {
	}

    public EWallet(JSONObject eWallet) throws JSONException {
        this.name = eWallet.getString("nombre");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads back this same single string. Any field added later
        // must be written here and read there in the same order.
        dest.writeString(name);
    }

    /**
     * Android looks up this static CREATOR field by name when it rebuilds instances from a Parcel.
     */
    public static final Parcelable.Creator<EWallet> CREATOR
            = new Parcelable.Creator<EWallet>() {
        public EWallet createFromParcel(Parcel in) {
            return new EWallet(in);
        }

        public EWallet[] newArray(int size) {
            return new EWallet[size];
        }
    };

    private EWallet(Parcel in) {
        name = in.readString();
    }
}
