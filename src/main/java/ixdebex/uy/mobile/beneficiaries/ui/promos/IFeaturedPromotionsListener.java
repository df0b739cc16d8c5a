/*
 * Callback that receives the promotion whose featured page was tapped.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import ixdebex.uy.mobile.beneficiaries.model.Promotion;

public interface IFeaturedPromotionsListener {
    void onFeaturedPromoClickListener(Promotion promotion);
}
