/*
 * Callback that receives the promotion tapped in a promotions list.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import ixdebex.uy.mobile.beneficiaries.model.Promotion;

public interface IPromotionsListener {
    void onPromotionClicked(Promotion promotion);
}
