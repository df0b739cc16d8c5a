/*
 * Wraps an Affiliate as a map cluster item, taking its position and title from that affiliate. It
 * picks a pin icon once, at construction, from whichever of the affiliate's accepted types appear
 * among the selected filter labels. When the selection changes, the marker must be rebuilt or
 * setIconResourceId called again.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import ixdebex.uy.mobile.beneficiaries.R;

import java.util.List;

public class AffiliateMarker implements ClusterItem {
    private Affiliate affiliate;

    public Affiliate getAffiliate() {
        return affiliate;
    }

    public void setAffiliate(Affiliate affiliate) {
        this.affiliate = affiliate;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    // The icon is taken from the first accepted product type that is among the user selected filters
    public void setIconResourceId(List<String> productTypesSelected) {
        // FOOD is the starting choice, so an affiliate with no accepted types gets the store pin.
        // Selected entries are compared with getStringType labels such as "Ticket Restaurant", not
        // with enum names.
        Affiliate.AcceptedProductType acceptedTypeSelected = Affiliate.AcceptedProductType.FOOD;
        if (affiliate.getAcceptedProductTypes() != null && affiliate.getAcceptedProductTypes().size() > 0) {
            acceptedTypeSelected = affiliate.getAcceptedProductTypes().get(0);
            // An empty selection keeps the first accepted type. Example: accepted [FOOD,
            // RESTAURANT] with selection ["Ticket Restaurant"] skips FOOD, moves to index 1 and
            // stops on RESTAURANT, which gives the restaurant pin.
            if (productTypesSelected.size() > 0) {
                boolean found = false;
                int acceptedProductTypeIndex = 0;
                while (!found) {
                    // If we don't find the accepted product type in the list of the user selected filters, just try with the next one
                    if (!productTypesSelected.contains(Affiliate.getStringType(acceptedTypeSelected))) {
                        if (acceptedProductTypeIndex < affiliate.getAcceptedProductTypes().size() - 1) {
                            acceptedProductTypeIndex++;
                            acceptedTypeSelected = affiliate.getAcceptedProductTypes().get(acceptedProductTypeIndex);
                            continue;
                        } else {
                            // No accepted type matches the filters, fall back to the first one
                            Log.e("AffiliateMarker", "Error: could not found proper icon to display");
                            acceptedTypeSelected = affiliate.getAcceptedProductTypes().get(0);
                        }
                    }
                    // Reached either on a match or after the fallback, so the loop runs at most
                    // once per accepted type.
                    found = true;
                }
            }
        }
        int resourceId = R.drawable.ic_store_pin;
        switch(acceptedTypeSelected) {
            case FOOD:
                resourceId = R.drawable.ic_store_pin;
                break;
            case RESTAURANT:
                resourceId = R.drawable.ic_restaurant_pin;
                break;
            case GAS_STATION:
                resourceId = R.drawable.ic_gas_station_pin;
                break;
            case TRANSPORT:
                resourceId = R.drawable.ic_bus_pin;
                break;
            case COMPLIMENTS:
                resourceId = R.drawable.ic_compliments_pin;
                break;
        }
        iconResourceId = resourceId;
    }

    /**
     * Set only by setIconResourceId, which the constructor calls after storing the affiliate that
     * the method reads.
     */
    private int iconResourceId;

    /**
     * affiliate must be non-null. productTypesSelected is read only when the affiliate has
     * accepted types, and in that case it must be non-null.
     */
    public AffiliateMarker(final Affiliate affiliate, List<String> productTypesSelected) {
        this.affiliate = affiliate;
        setIconResourceId(productTypesSelected);
    }

    @Override
    public LatLng getPosition() {
        return affiliate.getLocation();
    }

    @Override
    public String getTitle() {
        return affiliate.getName();
    }

    @Override
    public String getSnippet() {
        // No snippet is offered, so the clustering library receives null for it.
        return null;
    }
}
