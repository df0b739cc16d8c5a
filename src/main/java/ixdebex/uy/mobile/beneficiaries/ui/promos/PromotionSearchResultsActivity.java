/*
 * Lists promotions passed in the intent extras and opens the detail screen for a tapped one. The
 * list is shown through PromotionsListViewAdapter with an empty featured title, no featured
 * promotions and no listener. As a result, its header row at position 0 is hidden but still
 * counted. Each tap logs a tracking event through Utils before starting PromotionDetailActivity
 * with the promotion's uid.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.Promotion;

import java.util.HashMap;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PromotionSearchResultsActivity extends AppCompatActivity {

	private static final String TAG = "SearchResultsActivity";

	/**
	 * Extras key under which the caller puts the parcelable list of promotions.
	 */
	public static final String ARG_PROMOTIONS_SEARCH_RESULT = "ARG_PROMOTIONS_SEARCH_RESULT";

	private ListView mListView;
	private List<Promotion> mPromotions;
	private PromotionsListViewAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_promotion_searchresults);

		Bundle arguments = getIntent().getExtras();
		if (arguments != null && arguments.containsKey(ARG_PROMOTIONS_SEARCH_RESULT)) {
			mPromotions = arguments.getParcelableArrayList(ARG_PROMOTIONS_SEARCH_RESULT);
		}

		setupView();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void setupView() {
		mListView = (ListView) findViewById(R.id.promotion_search_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// The adapter puts the first promotion at position 1, so a tap at position 3 reads
				// mPromotions index 2.
				int itemRow = i - 1; // 0 for featured promotions header
				final Promotion promotion = mPromotions.get(itemRow);
				// Tracking keys come from string resources, and the event is logged before
				// navigation starts.
				Utils.logFabricCustomEvent(getString(R.string.use_tracking_promotion_detail_search),
						new HashMap<String, String>() {{
							put(getString(R.string.use_tracking_promotion_id), "" + promotion.getUid());
							put(getString(R.string.use_tracking_promotion_name), promotion.getPromotionName());
							put(getString(R.string.use_tracking_promotion_location_name), promotion.getLocationName());
							put(getString(R.string.use_tracking_promotion_category), promotion.getCategory());
						}});
				Intent promotionDetailIntent = new Intent(PromotionSearchResultsActivity.this, PromotionDetailActivity.class);
				// The detail screen receives only the promotion uid, under the ARG_PROMOTION_ID
				// key.
				promotionDetailIntent.putExtra("ARG_PROMOTION_ID", promotion.getUid());
				startActivity(promotionDetailIntent);
			}
		});
		// The adapter shares this same list, so its position-minus-one lookup matches the offset
		// used in the click handler above.
		mAdapter = new PromotionsListViewAdapter(this, this, mPromotions, "", null, null);
		mListView.setAdapter(mAdapter);
	}

}
