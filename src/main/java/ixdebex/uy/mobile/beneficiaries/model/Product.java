/*
 * Holds one product record built from a server JSON object and passed between Android components
 * as a Parcelable. The JSON constructor requires id, nombreProducto and numeroTarjeta, and fills
 * the other fields only when their keys exist. writeToParcel and the private Parcel constructor
 * share one field order, and CREATOR relies on that order to rebuild the same values on the
 * receiving side.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Parcelable
{
    private int uid;
    //nombreProducto
    private String productName;
    //subtexto
    private String subtitle;
    //numeroTarjeta
    private String number;
    //saldo
    private String funds;
    //esAdicional
    private boolean isAdditional;
    //cambioPinHabilitado
    private boolean editPINEnabled;

    //bloqueada
    private boolean locked;
    //bloqueoDesbloqueoPermitido
    private boolean lockUnlockAllowed;

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    public String getProductName()
    {
        return productName;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getFunds()
    {
        return funds;
    }

    public void setFunds(String funds)
    {
        this.funds = funds;
    }

    public boolean isAdditional()
    {
        return isAdditional;
    }

    public void setAdditional(boolean additional)
    {
        isAdditional = additional;
    }

    public boolean isEditPINEnabled() {return editPINEnabled;}

    public void setEditPINEnabled(boolean editPINEnabled) {this.editPINEnabled = editPINEnabled;}

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLockUnlockAllowed() {return lockUnlockAllowed;}

    public void setLockUnlockAllowed(boolean lockUnlockAllowed) {this.lockUnlockAllowed = lockUnlockAllowed;}

    /**
     * getInt and getString throw JSONException when id, nombreProducto or numeroTarjeta is
     * missing, so a record without them cannot be built; the six optional keys are each guarded by
     * has().
     */
    public Product(JSONObject jsonObject) throws JSONException
    {
        uid = jsonObject.getInt("id");
        productName = jsonObject.getString("nombreProducto");
        number = jsonObject.getString("numeroTarjeta");

        // An absent optional key leaves the field at its Java default, null for strings and false
        // for booleans, and those defaults are what the parcel then carries.
        if (jsonObject.has("subtexto")) subtitle = jsonObject.getString("subtexto");

        if (jsonObject.has("saldo")) funds = jsonObject.getString("saldo");

        if (jsonObject.has("esAdicional")) isAdditional = jsonObject.getBoolean("esAdicional");

        if (jsonObject.has("cambioPinHabilitado")) editPINEnabled = jsonObject.getBoolean("cambioPinHabilitado");

        if (jsonObject.has("bloqueada")) locked = jsonObject.getBoolean("bloqueada");

        if (jsonObject.has("bloqueoDesbloqueoPermitido")) lockUnlockAllowed = jsonObject.getBoolean("bloqueoDesbloqueoPermitido");

    }

    /**
     * Returns 0 because none of the parceled fields is a file descriptor.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Write order must match the reads in Product(Parcel) exactly, because a Parcel stores values
     * by position, not by name; a new field has to be added at the same place on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(uid);
        dest.writeString(productName);
        dest.writeString(subtitle);
        dest.writeString(number);
        dest.writeString(funds);
        // Each boolean goes out as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (isAdditional ? 1 : 0));
        dest.writeByte((byte) (editPINEnabled ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (lockUnlockAllowed ? 1 : 0));
    }

    private Product(Parcel in) {
        uid = in.readInt();
        productName = in.readString();
        subtitle = in.readString();
        number = in.readString();
        funds = in.readString();
        isAdditional = in.readByte() != 0;
        editPINEnabled = in.readByte() != 0;
        locked = in.readByte() != 0;
        lockUnlockAllowed = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel a Product; newArray only
     * allocates an array of nulls.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
