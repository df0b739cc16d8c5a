package ixdebex.uy.mobile.beneficiaries.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the promotions carousel. A null object, or missing or null keys, leave uid 0 and the
 * texts null; a uid of 0 opens nothing.
 */
public class PromotionCarouselItem {
    private int uid;
    private String name;
    private String line1;
    private String line2;

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public PromotionCarouselItem(JSONObject item) throws JSONException {
        if (item == null) {
            return;
        }
        if (item.has("id") && !item.isNull("id")) {
            this.uid = item.getInt("id");
        }
        if (item.has("nombre") && !item.isNull("nombre")) {
            this.name = item.getString("nombre");
        }
        if (item.has("linea1") && !item.isNull("linea1")) {
            this.line1 = item.getString("linea1");
        }
        if (item.has("linea2") && !item.isNull("linea2")) {
            this.line2 = item.getString("linea2");
        }
    }
}
