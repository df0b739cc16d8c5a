/*
 * Groups the three filter lists offered for affiliates. Category and type filters are
 * AffiliateFilter lists, while state filters are LocationFilter trees. The constructor stores the
 * list references it is given and the getters return those same references, so a caller's later
 * changes to a list show through this object.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import java.util.List;

public class AffiliateFilters {
    private List<AffiliateFilter> categoryFilters;
    private List<LocationFilter> stateFilters;
    private List<AffiliateFilter> typeFilters;

    public List<AffiliateFilter> getCategoryFilters() {
        return categoryFilters;
    }

    public void setCategoryFilters(List<AffiliateFilter> categoryFilters) {
        this.categoryFilters = categoryFilters;
    }

    public List<LocationFilter> getStateFilters() {
        return stateFilters;
    }

    public void setStateFilters(List<LocationFilter> stateFilters) {
        this.stateFilters = stateFilters;
    }

    public List<AffiliateFilter> getTypeFilters() {
        return typeFilters;
    }

    public void setTypeFilters(List<AffiliateFilter> typeFilters) {
        this.typeFilters = typeFilters;
    }

    public AffiliateFilters(List<AffiliateFilter> categoryFilters, List<LocationFilter> stateFilters, List<AffiliateFilter> typeFilters) {
        this.categoryFilters = categoryFilters;
        this.stateFilters = stateFilters;
        this.typeFilters = typeFilters;
    }
}
