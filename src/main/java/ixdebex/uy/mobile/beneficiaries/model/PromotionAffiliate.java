/*
 * Represents one branch of a promotion: an address, optional phone and opening-time lists, and a
 * map coordinate held as a Google Maps LatLng. The JSON constructor parses the two lists and
 * converts the coordinate strings to doubles. printablePhones and printableOpeningTimes turn the
 * lists into single display strings. Parcel writing and reading follow one shared field order,
 * with the LatLng parceled as a nested Parcelable.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionAffiliate implements Parcelable
{
    private int uid;
    private String address;
    private List<String> openingTimes;
    private List<String> phoneNumbers;
    private LatLng location;

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public List<String> getPhoneNumbers()
    {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers)
    {
        this.phoneNumbers = phoneNumbers;
    }

    public List<String> getOpeningTimes()
    {
        return openingTimes;
    }

    public void setOpeningTimes(List<String> openingTimes)
    {
        this.openingTimes = openingTimes;
    }

    public LatLng getLocation()
    {
        return location;
    }

    public void setLocation(LatLng location)
    {
        this.location = location;
    }

    public PromotionAffiliate(JSONObject jsonObject) throws JSONException
    {
        // id and direccion are required and throw JSONException when absent.
        uid = jsonObject.getInt("id");
        address = jsonObject.getString("direccion");

        // phoneNumbers is assigned only when telefonos holds at least one element, so an empty
        // array leaves it null just like a missing key.
        if (jsonObject.has("telefonos"))
        {
            JSONArray phoneArray = jsonObject.getJSONArray("telefonos");
            List<String> phones = new ArrayList<>();

            if (phoneArray != null && phoneArray.length() > 0)
            {
                for (int i = 0; i < phoneArray.length(); i++)
                {
                    // optString converts each element to text, so a numeric entry becomes its
                    // string form instead of failing.
                    phones.add(phoneArray.optString(i));
                }

                phoneNumbers = phones;
            }
        }

        // horarios follows the same rule: an empty array leaves openingTimes null.
        if (jsonObject.has("horarios"))
        {
            JSONArray timeArray = jsonObject.getJSONArray("horarios");
            List<String> times = new ArrayList<>();

            if (timeArray != null && timeArray.length() > 0)
            {
                for (int i = 0; i < timeArray.length(); i++)
                {
                    times.add(timeArray.optString(i));
                }

                openingTimes = times;
            }
        }

        // latitud and longitud are required and read as strings before parsing; a value that is
        // not a number makes Double.parseDouble throw NumberFormatException, which is not a
        // JSONException.
        String latitude = jsonObject.getString("latitud");
        String longitude = jsonObject.getString("longitud");

        location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /**
     * Joins the entries with " - ", putting the separator after every entry but the last, so ["A",
     * "B", "C"] gives "A - B - C". A null or empty list gives an empty string.
     */
    public String printableOpeningTimes()
    {
        String times = "";
        if (openingTimes != null)
        {
            for (int i = 0; i < openingTimes.size(); i++)
            {
                String separator = i == openingTimes.size() - 1 ? "" : " - ";
                times += openingTimes.get(i) + separator;

            }
        }
        return times;
    }

    /**
     * Uses the same joining as printableOpeningTimes, applied to phoneNumbers.
     */
    public String printablePhones()
    {
        String phones = "";
        if (phoneNumbers != null)
        {
            for (int i = 0; i < phoneNumbers.size(); i++)
            {
                String separator = i == phoneNumbers.size() - 1 ? "" : " - ";
                phones += phoneNumbers.get(i) + separator;
            }
        }

        return phones;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The order must match PromotionAffiliate(Parcel). Phones are written before opening times,
     * and swapping either side would silently exchange the two lists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(uid);
        dest.writeString(address);
        dest.writeList(phoneNumbers);
        dest.writeList(openingTimes);
        dest.writeParcelable(location, flags);
    }

    private PromotionAffiliate(Parcel parcel)
    {
        uid = parcel.readInt();
        address = parcel.readString();
        phoneNumbers = parcel.readArrayList(String.class.getClassLoader());
        openingTimes = parcel.readArrayList(String.class.getClassLoader());
        // LatLng is itself Parcelable, so readParcelable needs a class loader that can reach
        // LatLng's CREATOR.
        location = parcel.readParcelable(LatLng.class.getClassLoader());
    }

    public static final Creator<PromotionAffiliate> CREATOR = new Creator<PromotionAffiliate>()
    {
        @Override
        public PromotionAffiliate createFromParcel(Parcel in)
        {
            return new PromotionAffiliate(in);
        }

        @Override
        public PromotionAffiliate[] newArray(int size)
        {
            return new PromotionAffiliate[size];
        }
    };
}
