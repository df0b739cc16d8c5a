/*
 * Adapts a list of promotions to a ListView whose first row is a featured-promotions header and
 * whose remaining rows each show one promotion. getCount adds one row for the header.
 * getItemViewType separates the two row kinds so that recycled views are reused only with their
 * own layout. getView dispatches by position and offsets promotion rows by one. The header hosts a
 * ViewPager over the featured list and forwards its clicks to the IPromotionsListener given to the
 * constructor.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.CustomTypefaceSpan;
import ixdebex.uy.mobile.beneficiaries.model.Promotion;

import java.util.List;

public class PromotionsListViewAdapter extends BaseAdapter {

	private static final String TAG = "PromotionsListAdapter";

	/**
	 * activity supplies the layout inflater, while context supplies assets, strings and the
	 * Picasso instance.
	 */
	private Activity activity;
	private Context context;
	private List<Promotion> mPromotions;
	private String mFeaturedPromotionsTitle;
	private List<Promotion> mFeaturedPromotions;
	/**
	 * May be null, in which case taps on featured promotions are dropped.
	 */
	private IPromotionsListener mPromotionsListener;

	public PromotionsListViewAdapter(Context context,
							  Activity activity,
							  List<Promotion> promotions,
							  String featuredPromotionsTitle,
							  List<Promotion> featuredPromotions,
							  IPromotionsListener promotionsListener) {
		this.context = context;
		this.activity = activity;
		this.mPromotions = promotions;
		this.mFeaturedPromotionsTitle = featuredPromotionsTitle;
		this.mFeaturedPromotions = featuredPromotions;
		this.mPromotionsListener = promotionsListener;
	}

	@Override
	public int getViewTypeCount() {
		// Two row layouts: the featured header as type 0 and a promotion as type 1.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (isFeaturedPromotionsItem(position)) {
			return 0;
		} else if (isPromotionItem(position)) {
			return 1;
		}
		Log.e(TAG, "Unidentified item type");
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is clickable, the header row included.
		return true;
	}

	@Override
	public int getCount() {
		// One header row plus one row per promotion: a list of 5 gives 6 rows, with the header at
		// 0 and the promotions at 1 to 5.
		return mPromotions.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are served, so callers index their own promotion list by position
		// minus one.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isFeaturedPromotionsItem(position)) {
			return getFeaturedPromotionsView(mFeaturedPromotionsTitle, mFeaturedPromotions, convertView, parent);
		} else if (isPromotionItem(position)) {
			// Position 1 maps to index 0 because row 0 is the header.
			return getPromotionView(mPromotions.get(position - 1), convertView, parent);
		}

		return null;
	}

	private boolean isFeaturedPromotionsItem(int position) {
		return position == 0;
	}

	private boolean isPromotionItem(int position) {
		return position > 0;
	}

	private View getFeaturedPromotionsView(final String title, final List<Promotion> promotions, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(activity);
			convertView = mInflater.inflate(R.layout.list_item_featured_promotions, parent, false);
		}
		View featuredView = convertView.findViewById(R.id.promotions_featured_container);
		// A null or empty featured list collapses the header container; the row itself still
		// occupies position 0.
		if (promotions != null && promotions.size() > 0) {
			featuredView.setVisibility(View.VISIBLE);

			// A new pager adapter is built on every bind, so a recycled header always shows the
			// current featured list.
			FeaturedPromotionsViewPagerAdapter featuredPromotionsAdapter =
					new FeaturedPromotionsViewPagerAdapter(context, promotions, new IFeaturedPromotionsListener() {
						@Override
						public void onFeaturedPromoClickListener(Promotion promotion) {
							if (mPromotionsListener != null) {
								mPromotionsListener.onPromotionClicked(promotion);
							}
						}
					});

			ViewPager featuredViewPager = (ViewPager) convertView.findViewById(R.id.promotions_featured_viewpager);
			featuredViewPager.setAdapter(featuredPromotionsAdapter);

			TextView titleTV = (TextView) convertView.findViewById(R.id.promotions_featured_title);
			titleTV.setText(title);
		} else {
			featuredView.setVisibility(View.GONE);
		}

		return convertView;
	}

	private View getPromotionView(Promotion promotion, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(activity);
			convertView = mInflater.inflate(R.layout.list_item_promotion, parent, false);
		}

		TextView name = (TextView) convertView.findViewById(R.id.promotion_item_name);
		String promoText = promotion.getPromotionName() + " " + promotion.getLocationName();
		// Both fonts are loaded from assets on every bind, using font paths stored in string
		// resources.
		Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.app_font_bold));
		Typeface typefaceMedium = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.app_font_medium));
		// The bold span covers the promotion name, and the medium span covers the space and
		// location name after it. For name 2x1 and location Centro, the text 2x1 Centro is bold
		// over 0–3 and medium over 3–10.
		int promoNameLength = promotion.getPromotionName().length();
		int promoTextLength = promoText.length();
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(promoText);
		stringBuilder.setSpan(new CustomTypefaceSpan("", typefaceBold), 0, promoNameLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(new CustomTypefaceSpan("", typefaceMedium), promoNameLength, promoTextLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		name.setText(stringBuilder);

		TextView category = (TextView) convertView.findViewById(R.id.promotion_item_category);
		category.setText(promotion.getCategory());

		TextView expiration = (TextView) convertView.findViewById(R.id.promotion_item_expiration);
		expiration.setText(promotion.getExpirationDate());

		ImageView imageView = ((ImageView) convertView.findViewById(R.id.promotion_item_imageview));
		// Picasso loads the image asynchronously into the view; a recycled view gets the request
		// for its new row.
		Picasso.with(context).load(promotion.getImageURL()).into(imageView);

		return convertView;
	}
}
