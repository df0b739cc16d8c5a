package ixdebex.uy.mobile.beneficiaries.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a product's transactions. The values are shown as the server sends them; missing or
 * null keys leave them null.
 */
public class ProductTransaction {
    private String amount;
    private String description;
    private String transactionDate;

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public ProductTransaction(JSONObject transaction) throws JSONException {
        if (transaction.has("monto") && !transaction.isNull("monto")) {
            this.amount = transaction.getString("monto");
        }
        if (transaction.has("descripcion") && !transaction.isNull("descripcion")) {
            this.description = transaction.getString("descripcion");
        }
        if (transaction.has("fecha") && !transaction.isNull("fecha")) {
            this.transactionDate = transaction.getString("fecha");
        }
    }
}
