/*
 * Describes one selectable filter entry with an id, name, logo URL and display order, parsed from
 * JSON and sent between components as a Parcelable. Sorting uses order, while equality and hashing
 * use only uid and name. Two filters can therefore be equal yet sort apart, or sort together yet
 * not be equal.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFilter implements Parcelable, Comparable<PromotionFilter>
{
    private int uid;
    private String name;
    private String logoURL;
    private int order;

    public PromotionFilter() {
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLogoURL()
    {
        return logoURL;
    }

    public void setLogoURL(String logoURL)
    {
        this.logoURL = logoURL;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * All four keys are required once the object is non-null; a null argument leaves the defaults,
     * uid 0, name and logoURL null, and order 0.
     */
    public PromotionFilter(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject != null)
        {
            uid = jsonObject.getInt("id");
            name = jsonObject.getString("nombre");
            logoURL = jsonObject.getString("urlLogo");
            order = jsonObject.getInt("orden");
        }
    }

    /**
     * Sorts ascending by order; for example, a filter with order 2 compared with one of order 5
     * returns -1.
     */
    @Override
    public int compareTo(@NonNull PromotionFilter other)
    {
        if (this.order>other.getOrder()) return 1;
        else if (this.order<other.getOrder()) return -1;
        else return 0;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal filters hash alike.
        return Objects.hash(uid, name);
    }

    /**
     * getClass is used rather than instanceof, so a subclass instance is never equal to a plain
     * PromotionFilter. logoURL and order are ignored, so filters with the same uid and name match
     * even when their logos differ.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (this == otherObj)
            return true;

        if ((otherObj == null) || (this.getClass() != otherObj.getClass()))
            return false;

        PromotionFilter promotionFilter = (PromotionFilter) otherObj;

        // Objects.equals lets two null names count as equal without a NullPointerException.
        return (this.uid == promotionFilter.getUid())
                && Objects.equals(this.name, promotionFilter.getName());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The field order must match PromotionFilter(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(uid);
        dest.writeString(name);
        dest.writeString(logoURL);
        dest.writeInt(order);
    }

    private PromotionFilter(Parcel parcel)
    {
        uid = parcel.readInt();
        name = parcel.readString();
        logoURL = parcel.readString();
        order = parcel.readInt();
    }

    public static final Parcelable.Creator<PromotionFilter> CREATOR = new Parcelable.Creator<PromotionFilter>()
    {
        @Override
        public PromotionFilter createFromParcel(Parcel in)
        {
            return new PromotionFilter(in);
        }

        @Override
        public PromotionFilter[] newArray(int size)
        {
            return new PromotionFilter[size];
        }
    };
}
