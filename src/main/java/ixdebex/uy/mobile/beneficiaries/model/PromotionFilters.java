/*
 * Parses a JSON object into two lists: PromotionFilter entries from categorias and LocationFilter
 * entries from departamentos. Both arrays are required, and a missing array or an element that
 * fails to parse makes the constructor throw JSONException. A null argument leaves both lists
 * null.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFilters
{
    private List<PromotionFilter> categoryFilters;
    private List<LocationFilter> locationFilters;

    public List<PromotionFilter> getCategoryFilters()
    {
        return categoryFilters;
    }

    public void setCategoryFilters(List<PromotionFilter> categoryFilters)
    {
        this.categoryFilters = categoryFilters;
    }

    public List<LocationFilter> getLocationFilters()
    {
        return locationFilters;
    }

    public void setLocationFilters(List<LocationFilter> locationFilters)
    {
        this.locationFilters = locationFilters;
    }

    public PromotionFilters(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject != null)
        {
            // Entries keep their JSON array order; nothing here sorts them by PromotionFilter
            // order.
            JSONArray categoryArray = jsonObject.getJSONArray("categorias");
            List<PromotionFilter> categoryFilters = new ArrayList<>();

            for (int i = 0; i < categoryArray.length(); i++)
            {
                PromotionFilter promotionFilter = new PromotionFilter(categoryArray.getJSONObject(i));
                categoryFilters.add(promotionFilter);
            }

            this.categoryFilters = categoryFilters;

            //departamentos
            JSONArray departmentArray = jsonObject.getJSONArray("departamentos");
            List<LocationFilter> locationFilters = new ArrayList<>();

            for (int i = 0; i < departmentArray.length(); i++)
            {
                LocationFilter locationFilter = new LocationFilter(departmentArray.getJSONObject(i));
                locationFilters.add(locationFilter);
            }

            this.locationFilters = locationFilters;
        }
    }
}
