/*
 * Lets the user pick promotion categories and a state, city and locality location filter, then
 * returns the choices to the calling activity as its result. onCreate reads the available
 * categories, the already selected categories and the location options from the intent extras, and
 * setupView passes them to PromotionCategoryFiltersView and LocationFilterView. Cancel closes
 * without setting a result. Done reads the current selections from both views and packs them into
 * a RESULT_OK intent under the same ARG_ keys.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.model.LocationFilter;
import ixdebex.uy.mobile.beneficiaries.model.PromotionFilter;
import ixdebex.uy.mobile.beneficiaries.ui.generic.LocationFilterView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Filters dialog for Promotion Search
 */
public class PromotionFiltersActivity extends AppCompatActivity {

    private static final String TAG = "PromoFiltersActivity";
    //The keys for passing arguments to a promotion filters activity
    public static final String ARG_CATEGORY_FILTERS = "ARG_CATEGORY_FILTERS";
    /**
     * Used in both directions: it carries the current selection in the launching intent and the
     * new selection in the result intent.
     */
    public static final String ARG_SELECTED_CATEGORY_FILTERS = "ARG_SELECTED_CATEGORY_FILTERS";
    public static final String ARG_LOCATION_FILTERS = "ARG_LOCATION_FILTERS";
    /**
     * These three keys only appear in the result intent and are never read from the launching
     * extras.
     */
    public static final String ARG_SELECTED_STATE_FILTER = "ARG_SELECTED_STATE_FILTER";
    public static final String ARG_SELECTED_CITY_FILTER = "ARG_SELECTED_CITY_FILTER";
    public static final String ARG_SELECTED_LOCALITY_FILTER = "ARG_SELECTED_LOCALITY_FILTER";

    /**
     * Each of these lists stays null when its key is missing from the extras.
     */
    private List<PromotionFilter> mPromotionFilters;
    private List<PromotionFilter> mPromotionSelectedFilters;
    private List<LocationFilter> mLocationFilters;

    //Promotions filter views.
    private PromotionCategoryFiltersView mPromotionCategoryFiltersView;
    private LocationFilterView mLocationFilterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_filters);

        Bundle b = getIntent().getExtras();
        if (b.containsKey(ARG_CATEGORY_FILTERS)) {
            mPromotionFilters = b.getParcelableArrayList(ARG_CATEGORY_FILTERS);
        }
        if (b.containsKey(ARG_SELECTED_CATEGORY_FILTERS)) {
            mPromotionSelectedFilters = b.getParcelableArrayList(ARG_SELECTED_CATEGORY_FILTERS);
        }
        if (b.containsKey(ARG_LOCATION_FILTERS)) {
            mLocationFilters = b.getParcelableArrayList(ARG_LOCATION_FILTERS);
        }
        setupView();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupView() {
        //Promotion category filters
        mPromotionCategoryFiltersView = (PromotionCategoryFiltersView) findViewById(R.id.promotion_category_filters_view);
        // Receives the lists exactly as read from the extras, so either one may be null here.
        setupPromotionCategoryFilters(mPromotionFilters, mPromotionSelectedFilters);

        //Location filters
        mLocationFilterView = (LocationFilterView) findViewById(R.id.promotion_location_filters_view);
        // The location view is configured only when location options were passed; otherwise its
        // selections are read from it untouched.
        if (mLocationFilters != null) {
            mLocationFilterView.setupView(mLocationFilters);
        }

        //Cancel button
        ImageButton cancelButton = (ImageButton) findViewById(R.id.promotion_filters_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });

        ImageButton doneButton = (ImageButton) findViewById(R.id.promotion_filters_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selections are read at the moment of the click rather than tracked as they
                // change.
                LocationFilter stateFilter = mLocationFilterView.getSelectedStateFilter();
                LocationFilter cityFilter = mLocationFilterView.getSelectedCityFilter();
                LocationFilter localityFilter = mLocationFilterView.getSelectedLocalityFilter();

                Intent data = new Intent();
                // The category list is always included, even when empty, copied into an ArrayList
                // because putParcelableArrayListExtra accepts only that type.
                data.putParcelableArrayListExtra(ARG_SELECTED_CATEGORY_FILTERS, new ArrayList<Parcelable>(mPromotionCategoryFiltersView.getSelectedPromotionFilters()));
                // Unselected location levels are left out of the result, so the caller must check
                // for each key rather than expect a null value.
                if (stateFilter != null) {
                    data.putExtra(ARG_SELECTED_STATE_FILTER, stateFilter);
                }
                if (cityFilter != null) {
                    data.putExtra(ARG_SELECTED_CITY_FILTER, cityFilter);
                }
                if (localityFilter != null) {
                    data.putExtra(ARG_SELECTED_LOCALITY_FILTER, localityFilter);
                }

                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Setup Promotion categories view. Display a list of promotion categories.
     * Selected categories will be marked.
     * @param list Promotion categories list.
     * @param selectedList Selected Promotion categories.
     */
    private void setupPromotionCategoryFilters(List<PromotionFilter> list, List<PromotionFilter> selectedList) {
        // The update listener only logs; the selected categories are read from the view when done
        // is pressed.
        mPromotionCategoryFiltersView.setupView(list, selectedList, new PromotionCategoryFiltersView.OnPromotionFiltersUpdateListener() {
            @Override
            public void onPromotionFiltersUpdateListener(List<PromotionFilter> list) {
                Log.i(TAG, "Promotion filters updated");
            }
        });
    }
}
