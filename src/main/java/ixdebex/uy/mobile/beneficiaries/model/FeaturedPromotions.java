/*
 * Builds a titled list of promotions from a JSON object, with Promotion parsing each element of
 * the array.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedPromotions {
    private String title;
    private List<Promotion> featuredPromotions;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public List<Promotion> getFeaturedPromotions() { return featuredPromotions; }

    public void setFeaturedPromotions(List<Promotion> featuredPromotions) {
        this.featuredPromotions = featuredPromotions;
    }

    /**
     * A null object leaves both the title and the list null. Otherwise nombre and ofertas are
     * required, and each element must be an object. A JSONException from any element stops the
     * whole construction, so no partial list is stored.
     */
    public FeaturedPromotions(JSONObject jsonFeaturedPromotion) throws JSONException {
        if (jsonFeaturedPromotion != null) {
            this.title = jsonFeaturedPromotion.getString("nombre");
            List<Promotion> promotions = new ArrayList<>();
            JSONArray promotionsJSONArray = jsonFeaturedPromotion.getJSONArray("ofertas");
            for (int i = 0; i < promotionsJSONArray.length(); i++) {
                Promotion promotion = new Promotion(promotionsJSONArray.getJSONObject(i));
                promotions.add(promotion);
            }
            this.featuredPromotions = promotions;
        }
    }
}
