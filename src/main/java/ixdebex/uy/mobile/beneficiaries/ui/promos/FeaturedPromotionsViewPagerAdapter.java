/*
 * Pager adapter that shows each featured promotion as one page. instantiateItem inflates a page,
 * fills its category, place, name and expiry, loads the image with Picasso and wires a tap that
 * passes the promotion to the listener. It then adds the view to the container and returns it.
 * Because that view is also the page's key, isViewFromObject compares identity and destroyItem
 * removes the same view. The page count and titles come from the list given to the constructor.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.model.Promotion;

import java.util.List;

public class FeaturedPromotionsViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<Promotion> mPromotions;
    private IFeaturedPromotionsListener mListener;

    public FeaturedPromotionsViewPagerAdapter(Context context, List<Promotion> promotions, IFeaturedPromotionsListener listener) {
        mPromotions = promotions;
        mContext = context;
        mListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated without attaching, because a pager adapter must add the page to the container
        // itself, which the addView call below does.
        ViewGroup rowView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.view_pager_item_featured_promo, container, false);
        // Final so that the click listener below can capture this page's promotion.
        final Promotion promo = mPromotions.get(position);

        ((TextView) rowView.findViewById(R.id.featured_promo_category)).setText(promo.getCategory());
        ((TextView) rowView.findViewById(R.id.featured_promo_location_name)).setText(promo.getLocationName());
        ((TextView) rowView.findViewById(R.id.featured_promo_name)).setText(promo.getPromotionName());
        ((TextView) rowView.findViewById(R.id.featured_promo_expiration)).setText(promo.getExpirationDate());
        ImageView imageView = (ImageView) rowView.findViewById(R.id.featured_promo_imageview);
        Picasso.with(mContext).load(promo.getImageURL()).into(imageView);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be non-null, since every tap calls it directly.
                mListener.onFeaturedPromoClickListener(promo);
            }
        });
        // Add the view to the ViewPager
        container.addView(rowView);

        // The returned view is the key that isViewFromObject and destroyItem receive later.
        return rowView;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Each page's title is its promotion's name.
        return mPromotions.get(position).getPromotionName();
    }

    @Override
    public int getCount() {
        return mPromotions.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so a view matches only the object instantiateItem
        // returned for it.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that served as the key.
        container.removeView((View) object);
    }

}
