/*
 * Builds a carousel from JSON: an optional cabecera title and an optional ofertas array whose
 * elements each become a PromotionCarouselItem, kept in array order. Either field stays null when
 * its key is missing.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsCarousel
{
    private String title;
    private List<PromotionCarouselItem> promotionCarouselItems;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public List<PromotionCarouselItem> getPromotionCarouselItems()
    {
        return promotionCarouselItems;
    }

    public void setPromotionCarouselItems(List<PromotionCarouselItem> promotionCarouselItems)
    {
        this.promotionCarouselItems = promotionCarouselItems;
    }

    public PromotionsCarousel(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject.has("cabecera"))
            title = jsonObject.getString("cabecera");

        if (jsonObject.has("ofertas"))
        {
            JSONArray promotionsArray = jsonObject.getJSONArray("ofertas");
            List<PromotionCarouselItem> promotionsList = new ArrayList<>();

            for (int i = 0; i < promotionsArray.length(); i++)
            {
                // optJSONObject returns null for an element that is not a JSON object instead of
                // throwing, and that null is passed straight to the PromotionCarouselItem
                // constructor.
                promotionsList.add(new PromotionCarouselItem(promotionsArray.optJSONObject(i)));
            }

            promotionCarouselItems = promotionsList;
        }
    }
}
