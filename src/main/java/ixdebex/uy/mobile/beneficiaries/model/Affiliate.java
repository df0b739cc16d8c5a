/*
 * Models a store branch parsed from a server JSON object. It holds the branch's address, map
 * position, location names, phones, opening times and accepted ticket types. The JSON constructor
 * reads required keys with getters that throw, and reads the optional list keys only when a has
 * check passes. Server type strings become enum values through getTypeFromServerType, and
 * getStringType turns them back into the same strings. The printable helpers and the marker code
 * use those strings as display and filter labels.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Affiliate {
    /**
     * Ticket kinds a branch accepts. Each one has a label in getStringType and a matching server
     * string in getTypeFromServerType.
     */
    public enum AcceptedProductType {
        FOOD,
        RESTAURANT,
        GAS_STATION,
        TRANSPORT,
        COMPLIMENTS
    }

    private String uid;
    private String name;
    private String address;
    private LatLng location;
    private double rating;
    private int branchNumber;
    private String state;
    private String city;
    private String locality;
    private List<String> phoneNumbers;
    private List<String> openingTimes;
    private List<AcceptedProductType> acceptedProductTypes;

    /**
     * Rebuilds uid on every call from the name with its spaces removed, followed by the branch
     * number. Any value passed to setUid is therefore overwritten at the next read, and name must
     * be non-null. Example: name "Super Centro" with branch 3 gives "SuperCentro3".
     */
    public String getUid() {
        uid = name.replace(" ", "") + branchNumber;
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public List<AcceptedProductType> getAcceptedProductTypes() {
        return acceptedProductTypes;
    }

    public void setAcceptedProductTypes(List<AcceptedProductType> acceptedProductTypes) {
        this.acceptedProductTypes = acceptedProductTypes;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<String> getOpeningTimes() {
        return openingTimes;
    }

    public void setOpeningTimes(List<String> openingTimes) {
        this.openingTimes = openingTimes;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public int getBranchNumber() {
        return branchNumber;
    }

    public void setBranchNumber(int branchNumber) {
        this.branchNumber = branchNumber;
    }

    /**
     * The labels are the exact strings getTypeFromServerType matches, so converting a type to a
     * label and back gives the same type. A null type throws NullPointerException at the switch.
     */
    public static String getStringType(AcceptedProductType type) {
        switch(type) {
            case FOOD:
                return "Ticket Alimentación";
            case RESTAURANT:
                return "Ticket Restaurant";
            case GAS_STATION:
                return "Ticket Combustible";
            case TRANSPORT:
                return "Ticket Transporte";
            case COMPLIMENTS:
                return "Compliments";
            default:
                return "";
        }
    }

    /**
     * A switch on a String compares with equals, so matching is exact and case-sensitive. A null
     * argument throws NullPointerException.
     */
    public static AcceptedProductType getTypeFromServerType(String type) {
        switch (type) {
            case "Ticket Alimentación":
                return AcceptedProductType.FOOD;
            case "Ticket Restaurant":
                return AcceptedProductType.RESTAURANT;
            case "Ticket Combustible":
                return AcceptedProductType.GAS_STATION;
            case "Ticket Transporte":
                return AcceptedProductType.TRANSPORT;
            case "Compliments":
                return AcceptedProductType.COMPLIMENTS;
            default:
                // Unknown server types fall back to FOOD
                return  AcceptedProductType.FOOD;
        }
    }

    /**
     * Puts " - " only between items. Example: [FOOD, TRANSPORT] gives "Ticket Alimentación -
     * Ticket Transporte". A null or empty list gives "".
     */
    public String printableAcceptedProductTypes() {
        String toReturn = "";
        if (acceptedProductTypes != null) {
            for (int index = 0; index < acceptedProductTypes.size(); index++) {
                if (index > 0) {
                    toReturn += " - ";
                }
                toReturn += getStringType(acceptedProductTypes.get(index));
            }
        }
        return toReturn;
    }

    /**
     * Joins the raw phone strings the same way printableAcceptedProductTypes joins labels. A null
     * or empty list gives "".
     */
    public String printablePhoneNumbers() {
        String toReturn = "";
        if (phoneNumbers != null) {
            for (int index = 0; index < phoneNumbers.size(); index++) {
                if (index > 0) {
                    toReturn += " - ";
                }
                toReturn += phoneNumbers.get(index);
            }
        }
        return toReturn;
    }

    public Affiliate() {
    }

    /**
     * Throws JSONException if direccion, latitud, longitud, departamento, ciudad, localidad or
     * sucursal is missing or cannot be converted. nombre and the three arrays are optional.
     */
    public Affiliate(JSONObject jsonObject) throws JSONException {
        address = jsonObject.getString("direccion");
        if (jsonObject.has("nombre")) {
            this.name = jsonObject.getString("nombre");
        }

        if (jsonObject.has("telefonos")) {
            JSONArray phonesJSONArray = jsonObject.getJSONArray("telefonos");
            List<String> phoneNumbers = new ArrayList<>();
            // An empty telefonos array leaves phoneNumbers null rather than setting an empty list.
            // optString does not throw, so every element is added as a string.
            if (phonesJSONArray != null && phonesJSONArray.length() > 0) {
                for (int i = 0; i < phonesJSONArray.length(); i++) {
                    phoneNumbers.add(phonesJSONArray.optString(i));
                }
                this.phoneNumbers = phoneNumbers;
            }
        }
        if (jsonObject.has("horarios")) {
            JSONArray openingTimesJSONArray = jsonObject.getJSONArray("horarios");
            List<String> openingTimes = new ArrayList<>();
            // As with phones, an empty horarios array leaves openingTimes null.
            if (openingTimesJSONArray != null && openingTimesJSONArray.length() > 0) {
                for (int i = 0; i < openingTimesJSONArray.length(); i++) {
                    openingTimes.add(openingTimesJSONArray.optString(i));
                }
                this.openingTimes = openingTimes;
            }
        }

        if (jsonObject.has("productosAceptados")) {
            JSONArray acceptedProductTypesJSONArray = jsonObject.getJSONArray("productosAceptados");
            List<AcceptedProductType> acceptedProductTypes = new ArrayList<>();
            if (acceptedProductTypesJSONArray != null && acceptedProductTypesJSONArray.length() > 0) {
                for (int i = 0; i < acceptedProductTypesJSONArray.length(); i++) {
                    // Each server string goes through getTypeFromServerType, so unrecognised
                    // entries become FOOD and duplicates are kept in order.
                    acceptedProductTypes.add(getTypeFromServerType(acceptedProductTypesJSONArray.optString(i)));
                }
            }

            // Unlike phones and opening times, an empty productosAceptados array still sets an
            // empty list here. The marker code treats an empty list and null the same way.
            this.acceptedProductTypes = acceptedProductTypes;
        }

        // Coordinates arrive as strings and are parsed here. A non-numeric value throws the
        // unchecked NumberFormatException rather than JSONException.
        String latitude = jsonObject.getString("latitud");
        String longitude = jsonObject.getString("longitud");
        location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        state = jsonObject.getString("departamento");
        city = jsonObject.getString("ciudad");
        locality = jsonObject.getString("localidad");

        // The branch number is the second half of the key that getUid builds.
        branchNumber = jsonObject.getInt("sucursal");
    }
}
