/*
 * Holds a named filter option built from JSON, with an optional order and an optional list of
 * sub-filters. A filter is marked CATEGORY only when orden is present in the JSON; otherwise
 * filterType stays null. PRODUCT and sub-filters can be given only through the setters.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AffiliateFilter {
    public enum AffiliateFilterType {
        PRODUCT,
        CATEGORY
    }
    private String name;
    private List<AffiliateFilter> subFilters;
    private int order;
    private AffiliateFilterType filterType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AffiliateFilter> getSubFilters() {
        return subFilters;
    }

    public void setSubFilters(List<AffiliateFilter> subFilters) {
        this.subFilters = subFilters;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public AffiliateFilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(AffiliateFilterType filterType) {
        this.filterType = filterType;
    }

    /**
     * A null object leaves every field at its default. Otherwise nombre is required, and getString
     * throws JSONException without it.
     */
    public AffiliateFilter(JSONObject affiliateFilter) throws JSONException {
        if (affiliateFilter != null) {
            if (affiliateFilter.has("orden")) {
                this.order = affiliateFilter.getInt("orden");
                this.filterType = AffiliateFilterType.CATEGORY;
            }
            this.name = affiliateFilter.getString("nombre");
        }
    }

    public AffiliateFilter() {
    }
}
