/*
 * Carries one error message string, read from the "message" field of a JSON object or restored
 * from a Parcel so it can be passed between Android components. writeToParcel writes only that
 * string, and the Parcel constructor reads it back, so the two must stay in step if fields are
 * added.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessage implements Parcelable {

    private String message;

    public ErrorMessage() {
    }

    /**
     * Throws JSONException when the object has no "message" key, so callers must handle a missing
     * field.
     */
    public ErrorMessage(JSONObject errorJSONObject) throws JSONException {

        String message = errorJSONObject.getString("message");

        this.setMessage(message);
    }

    // PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getMessage());
    }

    public static final Parcelable.Creator<ErrorMessage> CREATOR = new Parcelable.Creator<ErrorMessage>() {
        public ErrorMessage createFromParcel(Parcel in) {
            return new ErrorMessage(in);
        }

        public ErrorMessage[] newArray(int size) {
            return new ErrorMessage[size];
        }
    };


    protected ErrorMessage(Parcel in) {
        this.setMessage(in.readString());
    }


    // GETTERS AND SETTERS

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
