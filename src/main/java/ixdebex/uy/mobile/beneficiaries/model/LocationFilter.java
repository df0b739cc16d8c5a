/*
 * Builds a location tree from JSON by calling this constructor recursively. A state with ciudades
 * holds CITY children, and a city with localidades holds LOCALITY children. The parent sets each
 * child's type after building it, because a child's own keys set its type only when it has
 * children of its own. Filters compare and hash by uid and name, and they travel through a Parcel
 * together with their children and type.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFilter implements Parcelable {
    // STATE -> Department in spanish country language
    public enum LocationFilterType {
        STATE,
        CITY,
        LOCALITY  // Locality lies inside of a city
    }
    private int uid;
    private String name;
    private List<LocationFilter> subfilters;
    private LocationFilterType filterType;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LocationFilter> getSubfilters() {
        return subfilters;
    }

    public void setSubfilters(List<LocationFilter> subfilters) {
        this.subfilters = subfilters;
    }

    /**
     * uid stays 0 when there is no id key. nombre is required for any non-null object.
     */
    public LocationFilter(JSONObject locationFilter) throws JSONException {
        if (locationFilter != null) {
            if (locationFilter.has("id")) {
                uid = locationFilter.getInt("id");
            }
            name = locationFilter.getString("nombre");
            if(locationFilter.has("ciudades")) {
                // A state holding its cities
                this.filterType = LocationFilterType.STATE;
                JSONArray subfiltersJSONArray = locationFilter.getJSONArray("ciudades");
                List<LocationFilter> subfilters = new ArrayList<>();
                for (int i = 0; i < subfiltersJSONArray.length(); i++) {
                    // A non-object element yields a filter with no name. Each element is a city,
                    // with or without a localidades key of its own.
                    LocationFilter filter = new LocationFilter(subfiltersJSONArray.optJSONObject(i));
                    filter.filterType = LocationFilterType.CITY;
                    subfilters.add(filter);
                }
                this.subfilters = subfilters;
            }
            // This block runs after the ciudades block, so an object with both keys ends up as
            // CITY, with its localities replacing its cities as subfilters.
            if(locationFilter.has("localidades")) {
                // A city holding its localities
                this.filterType = LocationFilterType.CITY;
                JSONArray subfiltersJSONArray = locationFilter.getJSONArray("localidades");
                List<LocationFilter> subfilters = new ArrayList<>();
                for (int i = 0; i < subfiltersJSONArray.length(); i++) {
                    LocationFilter filter = new LocationFilter(subfiltersJSONArray.optJSONObject(i));
                    // Localities carry no child key of their own, so the parent sets their type
                    // here, as a state does for its cities.
                    filter.filterType = LocationFilterType.LOCALITY;
                    subfilters.add(filter);
                }
                this.subfilters = subfilters;
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal filters get equal hashes. Both methods
        // ignore subfilters and filterType.
        return Objects.hash(uid, name);
    }

    // Two filters are equal by both fields
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        LocationFilter filter = (LocationFilter) o;
        // name must be non-null on this filter, because equals is called on it. Objects.hash in
        // hashCode accepts a null name.
        if (uid != filter.getUid() || !name.equals(filter.getName())) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes uid, name, children and type in the order the Parcel constructor reads them.
        // filterType must be set before writing, since name() is called on it.
        dest.writeInt(uid);
        dest.writeString(name);
        // writeList stores each child as a Parcelable, so the whole subtree is written recursively
        // through this same method.
        dest.writeList(subfilters);
        dest.writeString(filterType.name());
    }

    public static final Parcelable.Creator<LocationFilter> CREATOR
            = new Parcelable.Creator<LocationFilter>() {
        public LocationFilter createFromParcel(Parcel in) {
            return new LocationFilter(in);
        }

        public LocationFilter[] newArray(int size) {
            return new LocationFilter[size];
        }
    };

    private LocationFilter(Parcel in) {
        uid = in.readInt();
        name = in.readString();
        // The class loader lets readArrayList find this class's CREATOR when it rebuilds each
        // child.
        ClassLoader classLoader = LocationFilter.class.getClassLoader();
        subfilters = in.readArrayList(classLoader);
        // valueOf needs the exact enum name that writeToParcel wrote.
        filterType = LocationFilterType.valueOf(in.readString());
    }
}
