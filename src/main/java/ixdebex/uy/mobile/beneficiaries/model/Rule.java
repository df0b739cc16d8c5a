/*
 * Holds one rule record that can be read from JSON and written back to JSON with the same keys.
 * Every key is optional on input, and a missing or null value leaves the field at 0 or null.
 * getRuleJSONObject rebuilds a JSON object from the current field values.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Rule
{
    private int uid;
    private String name;
    private int amount;
    private String productName;
    private String productImageURL;
    private int priority;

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

    public int getAmount()
    {
        return amount;
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    public String getProductName()
    {
        return productName;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public String getProductImageURL()
    {
        return productImageURL;
    }

    public void setProductImageURL(String productImageURL)
    {
        this.productImageURL = productImageURL;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public Rule(JSONObject jsonObject) throws JSONException
    {
        // The isNull check keeps an explicit JSON null from being read as a value, so such keys
        // behave as if they were missing.
        if (jsonObject.has("idRegla") && !jsonObject.isNull("idRegla")) uid = jsonObject.getInt("idRegla");
        if (jsonObject.has("nombre") && !jsonObject.isNull("nombre")) name = jsonObject.getString("nombre");
        if (jsonObject.has("monto") && !jsonObject.isNull("monto")) amount = jsonObject.getInt("monto");
        if (jsonObject.has("productoNombre") && !jsonObject.isNull("productoNombre")) productName = jsonObject.getString("productoNombre");
        if (jsonObject.has("urllogo") && !jsonObject.isNull("urllogo")) productImageURL = jsonObject.getString("urllogo");
        if (jsonObject.has("prioridad") && !jsonObject.isNull("prioridad")) priority = jsonObject.getInt("prioridad");
    }

    /**
     * Writes the fields back under the keys the constructor reads. JSONObject.put with a null
     * value removes the key, so a rule parsed without nombre produces output without nombre.
     * Absent ints come out as 0: a missing monto is written as monto 0.
     */
    public JSONObject getRuleJSONObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("idRegla", uid);
        jsonObject.put("nombre", name);
        jsonObject.put("monto", amount);
        jsonObject.put("productoNombre", productName);
        jsonObject.put("urllogo", productImageURL);
        jsonObject.put("prioridad", priority);
        return jsonObject;
    }
}
