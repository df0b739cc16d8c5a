/*
 * A profile is built either from the server's JSON by the parsing constructor or empty by the
 * no-argument one and then filled through setters. The JSON constructor never reads userId or
 * documentType, so only their setters set them. DocumentType ties the profile to Session and to
 * the server's numeric document code.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import ixdebex.uy.mobile.beneficiaries.helper.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile as the server sends it. Missing or null keys keep the defaults; the extra
 * menu items are never null.
 */
public class User {

    /**
     * The server's "tipoDocumento" is ordinal() + 1, and SessionHelper stores the ordinal, so the
     * order of the constants must not change.
     */
    public enum DocumentType {
        /**
         * Ordinal 0, so server code 1; FOREIGN is ordinal 1 and server code 2.
         */
        NATIONAL,
        FOREIGN
    }

    /**
     * Left null by the JSON constructor; only setUserId sets it.
     */
    private String userId;
    private DocumentType documentType;
    private String fullName;
    private String email;
    private String address;
    private String phoneNumber;
    /**
     * Midnight of the parsed day in the device's default time zone, since SimpleDateFormat parses
     * in that zone.
     */
    private Date birthDate;
    /**
     * 0 when the key is absent or null; there is no setter, so only the JSON constructor sets it.
     */
    private int unreadMessagesCount;
    /**
     * Created with the object, so getExtraMenuItems returns an empty list rather than null when
     * itemsMenu is missing.
     */
    private List<IxdebexMenuItem> extraMenuItems = new ArrayList<>();

    public User() {
    }

    /**
     * "fechaNacimiento" comes as "dd/MM/yyyy"; text that does not parse leaves the birth date null.
     */
    public User(JSONObject userJSONObject) throws JSONException {
        if (userJSONObject.has("nombreCompleto") && !userJSONObject.isNull("nombreCompleto")) {
            this.fullName = userJSONObject.getString("nombreCompleto");
        }
        if (userJSONObject.has("email") && !userJSONObject.isNull("email")) {
            this.email = userJSONObject.getString("email");
        }
        if (userJSONObject.has("direccion") && !userJSONObject.isNull("direccion")) {
            this.address = userJSONObject.getString("direccion");
        }
        if (userJSONObject.has("telefono") && !userJSONObject.isNull("telefono")) {
            this.phoneNumber = userJSONObject.getString("telefono");
        }
        if (userJSONObject.has("fechaNacimiento") && !userJSONObject.isNull("fechaNacimiento")) {
            // Unlike the other keys, a present but bad value gives null instead of throwing;
            // "31/02/1990" fails because DateHelper parses strictly.
            this.birthDate = DateHelper.dateFromString(userJSONObject.getString("fechaNacimiento"));
        }
        if (userJSONObject.has("cantMensajesNoLeidos") && !userJSONObject.isNull("cantMensajesNoLeidos")) {
            // getInt also accepts a numeric string such as "3"; any other text throws
            // JSONException out of the constructor.
            this.unreadMessagesCount = userJSONObject.getInt("cantMensajesNoLeidos");
        }
        if (userJSONObject.has("itemsMenu") && !userJSONObject.isNull("itemsMenu")) {
            // A value that is not an array, or an entry that is not an object, throws
            // JSONException out of the constructor.
            JSONArray menuItemsArray = userJSONObject.getJSONArray("itemsMenu");
            for (int i = 0; i < menuItemsArray.length(); i++) {
                // Kept in server order; each entry is parsed by the menu item's own JSON
                // constructor.
                extraMenuItems.add(new IxdebexMenuItem(menuItemsArray.getJSONObject(i)));
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    /**
     * Returns the live list, so a caller that changes it changes this user's items.
     */
    public List<IxdebexMenuItem> getExtraMenuItems() {
        return extraMenuItems;
    }
}
