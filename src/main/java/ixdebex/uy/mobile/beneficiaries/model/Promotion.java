/*
 * Models one promotion parsed from a JSON object, with its branch list built from
 * PromotionAffiliate entries and filtered to branches with non-zero coordinates. Promotions sort
 * by the integer order field through compareTo. They travel between components as a Parcelable
 * whose write and read order must stay aligned, including the nested affiliate list written with
 * writeList. A null JSON object yields a promotion with all fields at their defaults, the same as
 * the no-argument constructor.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements Parcelable, Comparable<Promotion>
{
    private int uid;
    private String imageURL;
    private String locationName;
    private String promotionName;
    private String promotionDescription;
    private String category;
    private String expirationDate;
    private List<PromotionAffiliate> promotionAffiliates;
    private int order;

    public Promotion() {
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    public String getImageURL()
    {
        return imageURL;
    }

    public void setImageURL(String imageURL)
    {
        this.imageURL = imageURL;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public void setLocationName(String locationName)
    {
        this.locationName = locationName;
    }

    public String getPromotionName()
    {
        return promotionName;
    }

    public void setPromotionName(String promotionName)
    {
        this.promotionName = promotionName;
    }

    public String getPromotionDescription()
    {
        return promotionDescription;
    }

    public void setPromotionDescription(String promotionDescription) {this.promotionDescription = promotionDescription;}

    public String getCategory() {return category;}

    public void setCategory(String category) {this.category = category;}

    public String getExpirationDate()
    {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public List<PromotionAffiliate> getPromotionAffiliates()
    {
        return promotionAffiliates;
    }

    public void setPromotionAffiliates(List<PromotionAffiliate> promotionAffiliates)
    {
        this.promotionAffiliates = promotionAffiliates;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public Promotion(JSONObject jsonObject) throws JSONException
    {
        // A null argument is accepted and leaves the object empty instead of throwing.
        if (jsonObject != null)
        {
            // id, urlImagen, nombreEstablecimiento, nombre, categoria and validez are required and
            // throw JSONException when missing; descripcionOferta, orden and sucursalesOferta are
            // optional.
            uid = jsonObject.getInt("id");
            imageURL = jsonObject.getString("urlImagen");
            locationName = jsonObject.getString("nombreEstablecimiento");
            promotionName = jsonObject.getString("nombre");

            if (jsonObject.has("descripcionOferta")) promotionDescription = jsonObject.getString("descripcionOferta");

            category = jsonObject.getString("categoria");
            expirationDate = jsonObject.getString("validez");

            // Without orden, order stays 0, so such promotions sort together with any that carry
            // an explicit 0.
            if (jsonObject.has("orden")) order = jsonObject.getInt("orden");

            // If sucursalesOferta is absent, promotionAffiliates stays null rather than empty; if
            // it is present but every branch is filtered out, the field becomes an empty list.
            if (jsonObject.has("sucursalesOferta"))
            {
                List<PromotionAffiliate> promotionAffiliates = new ArrayList<>();
                JSONArray array = jsonObject.getJSONArray("sucursalesOferta");

                // A branch is kept only when latitude and longitude are both non-zero: one at
                // latitude 0 and longitude 10 is dropped just as one at 0, 0.
                for (int i = 0; i < array.length(); i++)
                {
                    // Each element must be an object with the keys PromotionAffiliate requires,
                    // otherwise the whole Promotion constructor throws.
                    PromotionAffiliate promotionAffiliate = new PromotionAffiliate(array.getJSONObject(i));

                    //Se descartan las sucursales con coordenada 0
                    if (promotionAffiliate.getLocation().latitude != 0 && promotionAffiliate.getLocation().longitude != 0)
                        promotionAffiliates.add(promotionAffiliate);
                }

                this.promotionAffiliates = promotionAffiliates;
            }
        }
    }

    /**
     * Sorts ascending by order, so orders 3, 1, 2 come out as 1, 2, 3. Comparing instead of
     * subtracting means extreme values such as Integer.MIN_VALUE cannot overflow. Equal order
     * returns 0 even when every other field differs.
     */
    @Override
    public int compareTo(@NonNull Promotion other)
    {
        if (this.order > other.getOrder()) return 1;
        else if (this.order < other.getOrder()) return -1;
        else return 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Promotion(Parcel) reads the fields back in this order. writeList parcels each
     * PromotionAffiliate through its own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(uid);
        dest.writeString(imageURL);
        dest.writeString(locationName);
        dest.writeString(promotionName);
        dest.writeString(promotionDescription);
        dest.writeString(category);
        dest.writeString(expirationDate);
        dest.writeList(promotionAffiliates);
        dest.writeInt(order);
    }

    private Promotion(Parcel parcel)
    {
        uid = parcel.readInt();
        imageURL = parcel.readString();
        locationName = parcel.readString();
        promotionName = parcel.readString();
        promotionDescription = parcel.readString();
        category = parcel.readString();
        expirationDate = parcel.readString();
        // readArrayList needs a class loader that can find PromotionAffiliate so its CREATOR can
        // rebuild each element; a list written as null comes back null.
        promotionAffiliates = parcel.readArrayList(PromotionAffiliate.class.getClassLoader());
        order = parcel.readInt();
    }

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>()
    {
        @Override
        public Promotion createFromParcel(Parcel in)
        {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size)
        {
            return new Promotion[size];
        }
    };
}
