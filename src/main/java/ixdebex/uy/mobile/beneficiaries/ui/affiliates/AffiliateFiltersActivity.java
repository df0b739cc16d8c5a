/*
 * Shows a screen where the user picks affiliate filters and returns the choices to the activity
 * that started it. A background task fetches the available filters from the server. Type filters
 * then appear as an icon list, category filters (sorted by their order) as a text list, and state
 * filters go into a location filter view. Each tap on a type or category toggles it in a pair of
 * lists kept in step: the chosen filters and their adapter positions. The activity shares the
 * position list with the matching adapter so it can highlight the choices. Pressing search turns
 * every selection into name lists, puts them into result extras and finishes; an expired token
 * triggers a token refresh and then a fresh load.
 */
package ixdebex.uy.mobile.beneficiaries.ui.affiliates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.Affiliate;
import ixdebex.uy.mobile.beneficiaries.model.AffiliateFilter;
import ixdebex.uy.mobile.beneficiaries.model.AffiliateFilters;
import ixdebex.uy.mobile.beneficiaries.model.LocationFilter;
import ixdebex.uy.mobile.beneficiaries.ui.generic.LocationFilterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds the selection state and the loading task; the nested adapters only render and report taps,
 * and all selection changes happen in the listeners defined here.
 */
public class AffiliateFiltersActivity extends AppCompatActivity {

    private static final String TAG = "FiltersActivity";

    /**
     * Intent extra keys: the types key is read from the incoming intent, and all five keys are
     * written to the result intent as string lists.
     */
    public static final String AFFILIATE_TYPES_FILTER_EXTRA = "AFFILIATE_TYPES_FILTER_EXTRA";
    public static final String AFFILIATE_STATE_FILTER_EXTRA = "AFFILIATE_STATE_FILTER_EXTRA";
    public static final String AFFILIATE_CITY_FILTER_EXTRA = "AFFILIATE_CITY_FILTER_EXTRA";
    public static final String AFFILIATE_LOCALITY_FILTER_EXTRA = "AFFILIATE_LOCALITY_FILTER_EXTRA";
    public static final String AFFILIATE_CATEGORIES_FILTER_EXTRA = "AFFILIATE_CATEGORIES_FILTER_EXTRA";

    /**
     * Non-null only while a load is running; loadFilters uses it to refuse a second concurrent
     * load, and the task clears it when it finishes or is cancelled.
     */
    private GetFiltersTask mGetFiltersTask;

    private View mProgressView;
    private View mContainerView;

    private RecyclerView mAffiliateTypeRecyclerView;
    private AffiliateImageFilterRecyclerViewAdapter mAffiliateTypeViewAdapter;
    /**
     * Selected type filters in tap order, which is also the order of the names in the result; kept
     * in step with the index list below by the type click listener.
     */
    private List<AffiliateFilter> mSelectedAffiliateTypeFilters;
    /**
     * Adapter positions of the selected types, handed to the type adapter by reference, so the
     * adapter reads the same list the listener edits.
     */
    private ArrayList<Integer> mSelectedAffiliateTypeFilterIndexes = new ArrayList<>();
    private List<String> mPreselectedTypeFilters;

    private RecyclerView mAffiliateCategoryRecyclerView;
    private AffiliateTextFilterRecyclerViewAdapter mAffiliateCategoryViewAdapter;
    private List<AffiliateFilter> mSelectedAffiliateCategoryFilters;
    /**
     * Adapter positions in the sorted category list, shared by reference with the category adapter
     * just like the type indexes.
     */
    private ArrayList<Integer> mSelectedAffiliateCategoryFilterIndexes = new ArrayList<>();

    private LocationFilterView mLocationFilterView;

    /**
     * State filters from the last successful load, kept so setLocationFiltersEnabled can pass them
     * to the location view again later.
     */
    private List<LocationFilter> mLocationFilters;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The views must be looked up before loadFilters runs, because loadFilters calls
        // showProgress(true) at once and that needs mContainerView and mProgressView.
        setContentView(R.layout.activity_affiliate_filters);

        //check if passed with extras
        Bundle extras = getIntent().getExtras();
        // Extras are optional; without the types key the preselected list stays null.
        if (extras != null) {
            if (extras.containsKey(AFFILIATE_TYPES_FILTER_EXTRA)) {
                mPreselectedTypeFilters = extras.getStringArrayList(AFFILIATE_TYPES_FILTER_EXTRA);
            }
        }

        // Created before any adapter exists, so a tap can never hit a null list.
        mSelectedAffiliateCategoryFilters = new ArrayList<>();
        mSelectedAffiliateTypeFilters = new ArrayList<>();

        // Set up views
        mProgressView = findViewById(R.id.progress);
        mContainerView = findViewById(R.id.filters_container);

        //affiliate filter types
        final LinearLayoutManager mAffiliateTypeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mAffiliateTypeRecyclerView = (RecyclerView) findViewById(R.id.affiliate_type_recycler_view);
        mAffiliateTypeRecyclerView.setLayoutManager(mAffiliateTypeLayoutManager);

        //affiliate filter categories
        final LinearLayoutManager mAffiliateCategoryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mAffiliateCategoryRecyclerView = (RecyclerView) findViewById(R.id.affiliate_category_recycler_view);
        mAffiliateCategoryRecyclerView.setLayoutManager(mAffiliateCategoryLayoutManager);

        mLocationFilterView = (LocationFilterView) findViewById(R.id.location_filters_view);

        //load filters
        loadFilters();

        //setup search button
        Button searchButton = (Button) findViewById(R.id.search_button);
        // Builds five name lists and returns them; a list is empty when nothing of that kind is
        // chosen, so the caller always gets all five keys.
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                //parse category filters
                List<String> categoryFilters = new ArrayList<String>();
                if (mSelectedAffiliateCategoryFilters.size() > 0) {
                    for (int i=0; i<mSelectedAffiliateCategoryFilters.size(); i++) {
                        String categoryName = mSelectedAffiliateCategoryFilters.get(i).getName();
                        categoryFilters.add(categoryName);
                    }
                    Log.i(TAG,"CATEGORIES: " + categoryFilters.toString());
                }

                // The location view allows at most one state, one city and one locality, so each
                // of these lists holds zero or one name.
                final List<String> stateFilters = new ArrayList();
                final LocationFilter stateFilter = mLocationFilterView.getSelectedStateFilter();
                if(stateFilter != null){
                    stateFilters.add(stateFilter.getName());
                    Log.i(TAG, "STATE: " + stateFilter.getName());
                }

                final List<String> cityFilters = new ArrayList();
                final LocationFilter cityFilter = mLocationFilterView.getSelectedCityFilter();
                if(cityFilter != null){
                    cityFilters.add(cityFilter.getName());
                    Log.i(TAG, "CITY: " + cityFilter.getName());
                }

                final List<String> localityFilters = new ArrayList();
                final LocationFilter localityFilter = mLocationFilterView.getSelectedLocalityFilter();
                if(localityFilter != null){
                    localityFilters.add(localityFilter.getName());
                    Log.i(TAG, "LOCALITY: " + localityFilter.getName());
                }

                //parse type filters
                List<String> typeFilters = new ArrayList<String>();
                if (mSelectedAffiliateTypeFilters.size() > 0) {
                    for (int i=0; i<mSelectedAffiliateTypeFilters.size(); i++) {
                        String typeName = mSelectedAffiliateTypeFilters.get(i).getName();
                        typeFilters.add(typeName);
                    }
                    Log.i(TAG,"TYPES: " + typeFilters.toString());
                }

                //prepare intent
                Intent intent = new Intent();
                // The copies into new ArrayLists are needed because putStringArrayListExtra
                // accepts only an ArrayList.
                intent.putStringArrayListExtra(AFFILIATE_CATEGORIES_FILTER_EXTRA, new ArrayList(categoryFilters));
                intent.putStringArrayListExtra(AFFILIATE_TYPES_FILTER_EXTRA, new ArrayList(typeFilters));
                intent.putStringArrayListExtra(AFFILIATE_STATE_FILTER_EXTRA, new ArrayList(stateFilters));
                intent.putStringArrayListExtra(AFFILIATE_CITY_FILTER_EXTRA, new ArrayList(cityFilters));
                intent.putStringArrayListExtra(AFFILIATE_LOCALITY_FILTER_EXTRA, new ArrayList(localityFilters));

                //return
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated for this activity get the
        // library's custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Hides the spinner first so the error is not shown over a progress view that is still
     * visible.
     */
    private void showError(String message) {
        showProgress(false);
        HudUtils.showError(this,message);
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // The shared helper switches between the filter container and the progress view.
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

    /**
     * Does nothing for a null or empty list, so the category row keeps whatever visibility the
     * layout gives it; otherwise it shows the row and attaches an adapter whose click listener
     * toggles the tapped category.
     */
    private void setupAffiliateCategoryFilters(List<AffiliateFilter> filters) {

        if(filters != null && filters.size() > 0){
            mAffiliateCategoryRecyclerView.setVisibility(View.VISIBLE);
            mAffiliateCategoryViewAdapter = new AffiliateTextFilterRecyclerViewAdapter(
                    this,
                    filters,
                    mSelectedAffiliateCategoryFilterIndexes,
                    new OnAffiliateFilterClickListener() {
                        @Override
                        public void onFilterClickListener(AffiliateFilter filter, int position) {
                            // List.contains and remove use AffiliateFilter equality, so a second
                            // tap on the same filter deselects it.
                            if (mSelectedAffiliateCategoryFilters.contains(filter)) {
                                // The cast to Integer makes this remove the value equal to
                                // position, not the element at that index; with indexes [4, 1], a
                                // tap on position 1 leaves [4], while remove(1) would have dropped
                                // 4 instead.
                                mSelectedAffiliateCategoryFilterIndexes.remove((Integer) position);
                                mSelectedAffiliateCategoryFilters.remove(filter);

                                // Choosing this exact category name hides the location filters,
                                // and removing it shows them again; any other name leaves the
                                // location view as it is.
                                if (filter.getName().equals("Estación de servicio")) {
                                    setLocationFiltersEnabled(true);
                                }

                            } else {
                                mSelectedAffiliateCategoryFilterIndexes.add(position);
                                mSelectedAffiliateCategoryFilters.add(filter);

                                if (filter.getName().equals("Estación de servicio")) {
                                    setLocationFiltersEnabled(false);
                                }
                            }

                            // Passes the same shared list back; the adapter then calls
                            // notifyDataSetChanged, which redraws every row so the highlights
                            // match the new selection.
                            mAffiliateCategoryViewAdapter.updateSelectedItems(mSelectedAffiliateCategoryFilterIndexes);
                        }
                    });
            mAffiliateCategoryRecyclerView.setAdapter(mAffiliateCategoryViewAdapter);
        }
    }

    /**
     * Same toggle logic as the categories, without the location side effect; type filters are
     * shown in server order, unsorted.
     */
    private void setupAffiliateTypeFilters(List<AffiliateFilter> filters) {

        if(filters != null && filters.size() > 0){
            mAffiliateTypeRecyclerView.setVisibility(View.VISIBLE);
            mAffiliateTypeViewAdapter = new AffiliateImageFilterRecyclerViewAdapter(
                    AffiliateFiltersActivity.this,
                    filters,
                    mSelectedAffiliateTypeFilterIndexes,
                    new OnAffiliateFilterClickListener() {
                        @Override
                        public void onFilterClickListener(AffiliateFilter filter, int position) {
                            if (mSelectedAffiliateTypeFilters.contains(filter)) {
                                mSelectedAffiliateTypeFilterIndexes.remove((Integer) position);
                                mSelectedAffiliateTypeFilters.remove(filter);
                            } else {
                                mSelectedAffiliateTypeFilterIndexes.add(position);
                                mSelectedAffiliateTypeFilters.add(filter);
                            }

                            mAffiliateTypeViewAdapter.updateSelectedItems(mSelectedAffiliateTypeFilterIndexes);
                        }
                    });
            mAffiliateTypeRecyclerView.setAdapter(mAffiliateTypeViewAdapter);
        }
    }

    /**
     * Showing only changes visibility; hiding also calls setupView again with the stored state
     * filters before the view disappears.
     */
    private void setLocationFiltersEnabled(boolean enabled) {
        if (enabled) {
            mLocationFilterView.setVisibility(View.VISIBLE);
        } else {
            mLocationFilterView.setVisibility(View.GONE);
            mLocationFilterView.setupView(mLocationFilters);
        }
    }

    /**
     * Returns at once if a load is already running; otherwise shows the spinner and starts the
     * task, which clears mGetFiltersTask when it finishes so a later load can start.
     */
    private void loadFilters() {
        if (mGetFiltersTask != null) {
            return;
        }
        showProgress(true);

        mGetFiltersTask = new GetFiltersTask();
        mGetFiltersTask.execute((Void) null);
    }

    /**
     * Fetches the filters off the UI thread; any failure is stored in fields and handled in
     * onPostExecute, which runs on the UI thread.
     */
    private class GetFiltersTask extends AsyncTask<Void, Void, AffiliateFilters> {

        /**
         * Created when the task is constructed, on the UI thread inside loadFilters, with the
         * activity as its context.
         */
        private final ServerUtils serverUtils = new ServerUtils(AffiliateFiltersActivity.this);
        private Exception exception;
        private String exceptionMessage;

        GetFiltersTask() {}

        @Override
        protected final AffiliateFilters doInBackground(Void... params) {

            // Every exception, including token expiry, is caught here and turned into a null
            // result plus the saved exception, so nothing is thrown out of the background thread.
            try {
                return serverUtils.getAffiliateFilters();
            } catch (Exception e) {
                this.exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final AffiliateFilters filters) {

            // Cleared first so the token-refresh callback below can call loadFilters again without
            // being blocked by the guard.
            mGetFiltersTask = null;

            // no errors, proceed
            if(exception == null) {

                if (filters != null) {

                    showProgress(false);

                    // Collections.sort reorders the list returned by the model in place; it is
                    // stable, so ties keep server order, and orders 3, 1, 2 become 1, 2, 3. The
                    // category index list then refers to positions in this sorted order.
                    final List<AffiliateFilter> categoryFilters = filters.getCategoryFilters();

                    // Sort categories by their order
                    Collections.sort(categoryFilters, new Comparator<AffiliateFilter>() {
                        @Override
                        public int compare(AffiliateFilter lhs, AffiliateFilter rhs) {
                            return Integer.valueOf(lhs.getOrder()).compareTo(Integer.valueOf(rhs.getOrder()));
                        }
                    });

                    // Set up with a non-null result only; after a null result with no exception,
                    // only a log line is written.
                    setupAffiliateTypeFilters(filters.getTypeFilters());
                    setupAffiliateCategoryFilters(categoryFilters);

                    // The same state list is kept for later and given to the location view now.
                    mLocationFilters = filters.getStateFilters();
                    mLocationFilterView.setupView(filters.getStateFilters());

                } else {
                    Log.e(TAG, "Error getting filters");
                }

                //token expired
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // On expiry the spinner stays up while the token is renewed; on success
                // loadFilters shows it again and repeats the request, and on failure the spinner
                // is hidden and the callback's message is shown.
                final TokenSessionManager mTokenSessionManager = new TokenSessionManager(AffiliateFiltersActivity.this);
                mTokenSessionManager.updateToken(AffiliateFiltersActivity.this,new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        Log.i(TAG, "Token updated: load filters again");
                        loadFilters();
                    }
                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        Log.e(TAG, "Error updating token");
                        showProgress(false);
                        showError(errorMessage);
                    }
                });

            } else {
                // Any other failure shows the exception's message, which may be null if the
                // exception had none.
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "GetFilters Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mGetFiltersTask = null;
            showProgress(false);
            showError(getResources().getString(R.string.get_filters_error));
        }
    }
    /**
     * Called by both adapters with the tapped filter and its adapter position; the activity's
     * implementations toggle the selection and refresh the adapter.
     */
    public static interface OnAffiliateFilterClickListener {
        void onFilterClickListener(AffiliateFilter filter, int position );
    }

    /**
     * Draws category filters as text items: selected positions get white text on a filled
     * background, others get gray text and a bordered background.
     */
    private static class AffiliateTextFilterRecyclerViewAdapter extends RecyclerView.Adapter<AffiliateTextFilterRecyclerViewAdapter.CustomViewHolder> {
        private List<AffiliateFilter> feedItemList;

        private List<Integer> mSelectedIndexes;
        private Context mContext;
        private OnAffiliateFilterClickListener mListener;

        public AffiliateTextFilterRecyclerViewAdapter(Context context, List<AffiliateFilter> feedItemList, List<Integer> selected, OnAffiliateFilterClickListener listener) {
            this.feedItemList = feedItemList;
            this.mSelectedIndexes = selected;
            this.mContext = context;
            this.mListener = listener;
        }

        /**
         * Swapping in the list and calling notifyDataSetChanged rebinds every visible row, because
         * a tap can change highlights anywhere in the row.
         */
        public void updateSelectedItems(List<Integer> selectedIndexes) {
            this.mSelectedIndexes = selectedIndexes;
            this.notifyDataSetChanged();
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_affiliate_filter, null);
            CustomViewHolder viewHolder = new CustomViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
            final AffiliateFilter feedItem = feedItemList.get(position);

            //Render text
            customViewHolder.textView.setText(feedItem.getName());
            // Selection is checked by position, so the index list must refer to this adapter's
            // list order, here the sorted categories.
            if (mSelectedIndexes.contains(position)) {
                customViewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.white));
                customViewHolder.container.setBackgroundResource(R.drawable.circle_sides_gray_h40);
            } else {
                customViewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.colorIxdebexGray3));
                customViewHolder.container.setBackgroundResource(R.drawable.circle_sides_gray_border_h40);
            }

            //click listener
            customViewHolder.container.setOnClickListener(new OnClickListener(){

                // The position is captured when the row is bound; this works because the filter
                // list is never changed after the adapter is created.
                @Override
                public void onClick(View view) {
                    mListener.onFilterClickListener(feedItem, position);
                }

            });
        }

        @Override
        public int getItemCount() {
            // A null filter list gives zero items instead of throwing.
            return (null != feedItemList ? feedItemList.size() : 0);
        }

        /**
         * Holds the clickable container and the label of one category item, looked up once per
         * inflated view.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            protected TextView textView;
            protected View container;

            public CustomViewHolder(View view) {
                super(view);

                this.container = view.findViewById(R.id.element_container);
                this.textView = (TextView) view.findViewById(R.id.filter_item_textview);
            }
        }
    }

    /**
     * Draws type filters as an icon with a name, with a white rounded border around selected
     * positions.
     */
    public static class AffiliateImageFilterRecyclerViewAdapter extends RecyclerView.Adapter<AffiliateImageFilterRecyclerViewAdapter.CustomViewHolder> {

        private List<AffiliateFilter> feedItemList;
        private List<Integer> mSelectedIndexes;

        private Context mContext;
        private OnAffiliateFilterClickListener mListener;

        public AffiliateImageFilterRecyclerViewAdapter(Context context, List<AffiliateFilter> feedItemList, List<Integer> selectedFilterIndexes, OnAffiliateFilterClickListener listener) {
            this.feedItemList = feedItemList;
            mContext = context;
            mSelectedIndexes = selectedFilterIndexes;
            mListener = listener;
        }

        public void updateSelectedItems(List<Integer> selectedIndexes) {
            this.mSelectedIndexes = selectedIndexes;
            this.notifyDataSetChanged();
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_affiliate_type_filter, null);
            CustomViewHolder viewHolder = new CustomViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {

            final AffiliateFilter feedItem = feedItemList.get(position);

            //Render text
            customViewHolder.filterName.setText(feedItem.getName());

            //render icon
            Affiliate.AcceptedProductType type = Affiliate.getTypeFromServerType(feedItem.getName());
            // The name is mapped to a product type, and then to an icon.
            int iconResourceId = affiliateTypeIcon(type);
            customViewHolder.imageView.setImageResource(iconResourceId);

            //selected state
            if (mSelectedIndexes.contains(position)) {
                customViewHolder.container.setBackgroundResource(R.drawable.rounded_white_border);
            } else {
                // Resource id 0 removes the background, clearing a border left by an earlier
                // binding of a reused view.
                customViewHolder.container.setBackgroundResource(0);
            }

            //click listener
            customViewHolder.container.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View view) {
                    mListener.onFilterClickListener(feedItem, position);
                }
            });
        }



        @Override
        public int getItemCount() {
            return (null != feedItemList ? feedItemList.size() : 0);
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            protected ImageView imageView;
            protected TextView filterName;
            protected View container;

            public CustomViewHolder(View view) {
                super(view);

                this.container = view.findViewById(R.id.container);
                this.imageView = (ImageView) view.findViewById(R.id.filter_icon);
                this.filterName = (TextView) view.findViewById(R.id.filter_name);
            }
        }

        /**
         * Maps each known product type to its drawable; any other type falls back to the store
         * icon, the same one FOOD uses. The type must be non-null, since a switch on a null enum
         * throws NullPointerException.
         */
        private int affiliateTypeIcon(Affiliate.AcceptedProductType type) {
            int iconId;

            switch (type) {
                case FOOD:
                    iconId = R.drawable.ic_store_white_36dp;
                    break;
                case RESTAURANT:
                    iconId = R.drawable.ic_restaurant_white_36dp;
                    break;
                case GAS_STATION:
                    iconId = R.drawable.ic_local_gas_station_white_36dp;
                    break;
                case TRANSPORT:
                    iconId = R.drawable.ic_directions_bus_white_36dp;
                    break;
                case COMPLIMENTS:
                    iconId = R.drawable.compliments_36;
                    break;
                default:
                    iconId = R.drawable.ic_store_white_36dp;
                    break;
            }
            return iconId;
        }
    }
}
