/*
 * Shows a paged list of promotions with a featured block on top, category and location filters,
 * text search and pull-to-refresh. onCreateView shows the progress view and asks MyLocationManager
 * for a position. The first fix, failure or permission denial starts a chain:
 * GetPromotionFiltersTask, then GetFeaturedPromotionsTask, then GetPromotionsTask, each started
 * from the previous one's onPostExecute. Every loadPromotions call reads the shared location and
 * selected-filter fields, while mOffset, loadingMorePromotions and noMorePromotions drive paging.
 * Each task field is non-null only while its task runs, which blocks duplicate starts, and an
 * expired token makes a task refresh it and retry.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.MyLocationManager;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.FeaturedPromotions;
import ixdebex.uy.mobile.beneficiaries.model.LocationFilter;
import ixdebex.uy.mobile.beneficiaries.model.Promotion;
import ixdebex.uy.mobile.beneficiaries.model.PromotionFilter;
import ixdebex.uy.mobile.beneficiaries.model.PromotionFilters;
import ixdebex.uy.mobile.beneficiaries.ui.generic.CustomMenuButton;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ALL")
public class PromotionsFragment extends Fragment {

    private static final String TAG = "PromotionsFragment";
    /**
     * Request code sent with the filter screen intent and matched in onActivityResult to pick out
     * that screen's result.
     */
    private static final int REQUEST_PROMOTION_FILTERS = 10000;

    /**
     * Offset of the last list page requested, ignoring searches. The scroll listener moves it up
     * by mPageSize, and a refresh or filter change sets it back to 0. GetPromotionsTask compares
     * it with its own offset to spot a stale page.
     */
    private int mOffset = 0;
    /**
     * Sent as the count of every page request. A page shorter than this ends paging: asking for 20
     * and getting 13 sets noMorePromotions.
     */
    private int mPageSize = 20;

    private Activity mActivity;
    private View mContainerView;
    private View mProgressView;

    private CustomMenuButton mCustomMenuButton;

    private PromotionCategoryFiltersView mPromotionCategoryFiltersView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Rows behind the adapter. A page at offset 0 replaces it and later pages are appended to it.
     * It stays null until a non-empty first page arrives.
     */
    private List<Promotion> mPromotions;
    /**
     * Full category list from the server. It is passed to the category view and the filter screen.
     */
    private List<PromotionFilter> mPromotionFilters;
    /**
     * Categories sent with every promotions request. They come from the category view or from the
     * filter screen's result.
     */
    private List<PromotionFilter> mSelectedPromotionFilters;
    /**
     * Location choices passed to the filter screen. The filter button does nothing while this is
     * null.
     */
    private List<LocationFilter> mLocationFilters;

    /**
     * Featured rows and their heading, handed to the adapter when a first page is shown. Both keep
     * their old values, null at first, if the featured request returns nothing.
     */
    private List<Promotion> mFeaturedPromotions;
    private String mFeaturedPromotionsTitleText;

    /**
     * Null until a location fix arrives. It is passed unchanged to each promotions request, so
     * requests made before a fix carry no position.
     */
    private LatLng mCurrentLocation;

    /**
     * At most one state, one city and one locality are kept. Each is wrapped into a list of zero
     * or one element by locationFilterListWithElement.
     */
    private LocationFilter mSelectedStateFilter;
    private LocationFilter mSelectedCityFilter;
    private LocationFilter mSelectedLocalityFilter;

    /**
     * Set by the scroll listener before it asks for the next page, and cleared only when a list
     * page (not a search) comes back with a result.
     */
    private boolean loadingMorePromotions = false;
    /**
     * Stops scroll paging once a short page arrives. Only pull-to-refresh sets it back to false.
     */
    private boolean noMorePromotions = false;
    /**
     * Set when the filters request starts, so later location callbacks do not start the loading
     * chain again.
     */
    private boolean didLoadPromotionsOnce = false;

    private MyLocationManager mMyLocationManager;
    private MyLocationManager.MyLocationManagerListener mLocationListener;

    private ListView mPromotionsListView;
    private PromotionsListViewAdapter mPromotionsAdapter;
    private View mSearchViewOverlay;
    private SearchView mSearchView;

    /**
     * Each of these is non-null only while its task runs. Each task sets its own field back to
     * null first in onPostExecute and in onCancelled, and the load methods return early while it
     * is set.
     */
    private GetPromotionFiltersTask mGetPromotionFiltersTask;
    private GetPromotionsTask mGetPromotionsTask;
    private GetFeaturedPromotionsTask mGetFeaturedPromotionsTask;

    public PromotionsFragment() {
    }

    /**
     * Shows the progress view before any data is asked for. Loading starts from the location
     * listener, not from here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotions, container, false);

        setupView(rootView);

        showProgress(true);
        setupLocationManager();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The badge shows when any notification message is unread. It is checked again on each
        // resume, so counts changed on other screens are picked up.
        mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
    }

    /**
     * Every outcome except onLocationPermissionNotRequested ends in loadPromotionFilters, either
     * at once or after a fix. A granted permission first makes a new location request.
     */
    private void setupLocationManager() {
        mMyLocationManager = MyLocationManager.getInstance(getActivity());
        mLocationListener = new MyLocationManager.MyLocationManagerListener() {
            @Override
            public void onLocationChanged(Location location) {
                mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                Log.i(TAG, "onLocationChanged: Lat=" + location.getLatitude() + "-Long:" + location.getLongitude());
                // Only the first fix is needed, so tracking is stopped as soon as it is stored.
                mMyLocationManager.stopTrackingLocation();

                // Without this check, a callback arriving after the first load would start the
                // filters, featured and list requests again.
                if (!didLoadPromotionsOnce) {
                    loadPromotionFilters();
                }
            }

            @Override
            public void onLocationFailed() {
                // A failed lookup still starts loading, with mCurrentLocation left null.
                if (!didLoadPromotionsOnce) {
                    loadPromotionFilters();
                }
            }

            @Override
            public void onLocationPermissionGranted() {
                Log.i(TAG, "onLocationPermissionGranted");
                // Now that access is allowed, the request is made again, and its outcome comes
                // back through this same listener.
                mMyLocationManager.requestLocationUpdates(getActivity(), mLocationListener);
            }

            @Override
            public void onLocationPermissionDenied() {
                Log.w(TAG, "Location permission denied");
                if (!didLoadPromotionsOnce) {
                    loadPromotionFilters();
                }
            }

            @Override
            public void onLocationPermissionNotRequested() {
                // No load starts in this case.
                Log.i(TAG, "onLocationPermissionNotRequested");
            }

        };
        // First location request. The outcome is delivered to mLocationListener above.
        mMyLocationManager.requestLocationUpdates(getActivity(), mLocationListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        if (requestCode == REQUEST_PROMOTION_FILTERS) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // A missing category extra keeps the current categories. The location filters are
                // taken as they are: a missing one means none. data is assumed non-null whenever
                // the result is RESULT_OK.
                if (data.hasExtra("ARG_SELECTED_CATEGORY_FILTERS")) {
                    mSelectedPromotionFilters = data.getParcelableArrayListExtra("ARG_SELECTED_CATEGORY_FILTERS");
                }
                mSelectedStateFilter = data.getParcelableExtra("ARG_SELECTED_STATE_FILTER");
                mSelectedCityFilter = data.getParcelableExtra("ARG_SELECTED_CITY_FILTER");
                mSelectedLocalityFilter = data.getParcelableExtra("ARG_SELECTED_LOCALITY_FILTER");

                // The category view is redrawn with the returned selection before page 0 is
                // reloaded with no search term.
                setupPromotionCategoryFilters(mPromotionFilters, mSelectedPromotionFilters);

                loadPromotions(mPageSize, 0, "", mCurrentLocation, mSelectedPromotionFilters,
                        locationFilterListWithElement(mSelectedStateFilter),
                        locationFilterListWithElement(mSelectedCityFilter),
                        locationFilterListWithElement(mSelectedLocalityFilter));

            }
        }
    }

    /**
     * Finds the views and wires their listeners. Each listener that reloads data calls
     * loadPromotions with the current location and filter fields.
     */
    private void setupView(View rootView) {

        mContainerView = rootView.findViewById(R.id.promotions_container);
        mProgressView = rootView.findViewById(R.id.progress);

        mCustomMenuButton = (CustomMenuButton) rootView.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });

        mSearchViewOverlay = rootView.findViewById(R.id.promotions_search_overlay);
        // Tapping the dimmed overlay around the search field closes search without searching.
        mSearchViewOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisibility(false);
            }
        });
        mSearchView = (SearchView) rootView.findViewById(R.id.promotions_searchview);
        // Keeps the field expanded so it can be typed into as soon as it is shown.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        // On submit, search closes first. A non-empty query is logged as a tracking event and sent
        // as a page-0 request, and its results open on a separate screen.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                setSearchVisibility(false);
                Log.i(TAG, "onQueryTextSubmit:" + query);
                // A null or empty query only closes the search field.
                if (query != null && !query.equals("")) {
                    Utils.logFabricCustomEvent(getString(R.string.use_tracking_promotion_search), new HashMap<String, String>() {{
                        put(getString(R.string.use_tracking_promotion_search_text), query);
                    }});
                    loadPromotions(mPageSize, 0, query, mCurrentLocation, mSelectedPromotionFilters,
                            locationFilterListWithElement(mSelectedStateFilter), locationFilterListWithElement(mSelectedCityFilter),
                            locationFilterListWithElement(mSelectedLocalityFilter));
                }
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i(TAG, "onQueryTextChange:" + newText);
                if (newText.equals("")) {
                }
                return true;
            }
        });
        // When the query field takes focus, the soft keyboard is asked for the view that holds
        // focus inside it.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    showInputMethod(v.findFocus());
                }
            }
        });

        ImageButton searchButton = (ImageButton) rootView.findViewById(R.id.promotions_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the search field and overlay and gives the field focus.
                setSearchVisibility(true);
            }
        });
        mPromotionCategoryFiltersView = (PromotionCategoryFiltersView) rootView.findViewById(R.id.promotion_category_filters_view);

        mPromotionsListView = (ListView) rootView.findViewById(R.id.promotions_listview);
        // Paging is driven from scrolling: reaching the bottom of the list asks for the next page.
        mPromotionsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Skips the check while the list has no rows, for example before any adapter is
                // set.
                if (totalItemCount != 0) {
                    // totalItemCount includes the extra leading row, so this fires once the last
                    // row is on screen. While a request runs the offset is left alone, as
                    // loadPromotions would drop this one.
                    if (firstVisibleItem + visibleItemCount == totalItemCount &&
                            !loadingMorePromotions && !noMorePromotions && mGetPromotionsTask == null) {
                        // Set before the request, so further onScroll calls at the bottom do not
                        // ask for the same page again.
                        loadingMorePromotions = true;
                        Log.i(TAG, "Load more Promotions: " +
                                "offset:" + mPromotions.size() + " -pageSize: " + mPageSize);
                        // Worked example: offsets go 0, 20, 40 as each page of 20 is asked for.
                        mOffset += mPageSize;
                        loadPromotions(mPageSize, mOffset, "", mCurrentLocation,
                                mSelectedPromotionFilters, locationFilterListWithElement(mSelectedStateFilter),
                                locationFilterListWithElement(mSelectedCityFilter),
                                locationFilterListWithElement(mSelectedLocalityFilter));
                    }
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                // The swipe spinner is hidden at once. The reload runs without it and without the
                // progress view.
                mSwipeRefreshLayout.setRefreshing(false);
                // Cleared so paging can resume after the reload, even if an earlier short page had
                // ended it.
                noMorePromotions = false;

                loadPromotions(mPageSize, 0, "", mCurrentLocation,
                        mSelectedPromotionFilters, locationFilterListWithElement(mSelectedStateFilter),
                        locationFilterListWithElement(mSelectedCityFilter),
                        locationFilterListWithElement(mSelectedLocalityFilter));
            }
        });

        // Opens the filter screen only after both filter lists are loaded. It sends copies of the
        // lists, with the current selection read from the category view.
        rootView.findViewById(R.id.promotions_filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPromotionFilters != null && mLocationFilters != null) {
                    Intent filtersActivityIntent = new Intent(getActivity(), PromotionFiltersActivity.class);
                    filtersActivityIntent.putParcelableArrayListExtra("ARG_CATEGORY_FILTERS", new ArrayList<>(mPromotionFilters));
                    filtersActivityIntent.putParcelableArrayListExtra("ARG_SELECTED_CATEGORY_FILTERS", new ArrayList<>(mPromotionCategoryFiltersView.getSelectedPromotionFilters()));
                    filtersActivityIntent.putParcelableArrayListExtra("ARG_LOCATION_FILTERS", new ArrayList<>(mLocationFilters));
                    startActivityForResult(filtersActivityIntent, REQUEST_PROMOTION_FILTERS);
                } else {
                    Log.e(TAG, "Filters not loaded");
                }
            }
        });

    }

    /**
     * Showing puts up the field and overlay and focuses the field. Hiding clears focus before
     * hiding both and closing the keyboard.
     */
    private void setSearchVisibility(boolean visible) {
        Log.i(TAG, "setSearchVisibility: " + (visible ? "true" : "false"));
        if (visible) {
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.requestFocus();
            mSearchViewOverlay.setVisibility(View.VISIBLE);
        } else {
            mSearchView.clearFocus();
            mSearchView.setVisibility(View.GONE);
            mSearchViewOverlay.setVisibility(View.GONE);
            Utils.hideKeyboard(mActivity);
        }
    }

    /**
     * Asks the input method service to show the keyboard for the given view with no extra flags.
     * Nothing happens if the service is missing.
     */
    private void showInputMethod(View view)
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Turns an optional filter into the list shape the request expects. For example, null gives an
     * empty list and a chosen state gives a list holding just that state. A new list is built on
     * each call.
     */
    private List<LocationFilter> locationFilterListWithElement(LocationFilter element) {
        List<LocationFilter> elementList = new ArrayList<>();
        if (element != null) {
            elementList.add(element);
        }
        return elementList;
    }

    /**
     * Search results go to their own screen as an ArrayList extra. The fragment's list and adapter
     * are left as they are.
     */
    private void showSearchResults(List<Promotion> promotionsSearchResult) {
        Intent searchResultsActivityIntent = new Intent(getActivity(), PromotionSearchResultsActivity.class);
        searchResultsActivityIntent.putExtra("ARG_PROMOTIONS_SEARCH_RESULT", new ArrayList<>(promotionsSearchResult));
        startActivity(searchResultsActivityIntent);
    }

    /**
     * Hands the view the full and selected categories. Each change made in the view reloads page 0
     * from the fragment's current filter fields.
     */
    private void setupPromotionCategoryFilters(List<PromotionFilter> promotionFilters, List<PromotionFilter> selectedPromotionFilters) {
        mPromotionCategoryFiltersView.setupView(promotionFilters, selectedPromotionFilters,
                new PromotionCategoryFiltersView.OnPromotionFiltersUpdateListener() {
                    @Override
                    public void onPromotionFiltersUpdateListener(List<PromotionFilter> promotionFilters) {
                        Log.i(TAG, "Promotion filters updated");
                        loadPromotions(mPageSize, 0, "", mCurrentLocation,
                                mSelectedPromotionFilters, locationFilterListWithElement(mSelectedStateFilter),
                                locationFilterListWithElement(mSelectedCityFilter),
                                locationFilterListWithElement(mSelectedLocalityFilter));
                    }
                });
    }

    /**
     * A new adapter is built from the rows, the featured heading and the featured rows. A null or
     * empty list leaves the current adapter in place.
     */
    private void setupPromosListView(List<Promotion> promotions, String title, List<Promotion> featuredPromotions) {
        if (promotions != null && promotions.size() > 0) {

            mPromotionsAdapter = new PromotionsListViewAdapter(getActivity(), getActivity(), promotions, title, featuredPromotions, new IPromotionsListener() {
                @Override
                public void onPromotionClicked(final Promotion promotion) {
                    Utils.logFabricCustomEvent(getString(R.string.use_tracking_promotion_detail_featured), new HashMap<String, String>() {{
                        put(getString(R.string.use_tracking_promotion_id), "" + promotion.getUid());
                        put(getString(R.string.use_tracking_promotion_name), promotion.getPromotionName());
                        put(getString(R.string.use_tracking_promotion_location_name), promotion.getLocationName());
                        put(getString(R.string.use_tracking_promotion_category), promotion.getCategory());
                    }});
                    loadPromotionDetail(promotion.getUid());
                }
            });

            mPromotionsListView.setAdapter(mPromotionsAdapter);
            // Plain rows are logged under the ordinary detail event, which tells them apart from
            // featured taps.
            mPromotionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // list positions are shifted by one row
                    final Promotion selectedPromo = mPromotions.get(position - 1);
                    Utils.logFabricCustomEvent(getString(R.string.use_tracking_promotion_detail), new HashMap<String, String>() {{
                        put(getString(R.string.use_tracking_promotion_id), "" + selectedPromo.getUid());
                        put(getString(R.string.use_tracking_promotion_name), selectedPromo.getPromotionName());
                        put(getString(R.string.use_tracking_promotion_location_name), selectedPromo.getLocationName());
                        put(getString(R.string.use_tracking_promotion_category), selectedPromo.getCategory());
                    }});
                    loadPromotionDetail(selectedPromo.getUid());
                }
            });
        }
    }

    /**
     * Ids of 0 or below open nothing.
     */
    private void loadPromotionDetail(int promotionId) {
        if (promotionId > 0) {
            Intent promotionDetailActivityIntent = new Intent(getActivity(), PromotionDetailActivity.class);
            promotionDetailActivityIntent.putExtra("ARG_PROMOTION_ID", promotionId);
            startActivity(promotionDetailActivityIntent);
        }
    }

    private void loadPromotions(int pageSize, int offset, String searchTerm, LatLng location,
                                List<PromotionFilter> selectedFilters, List<LocationFilter> selectedStates,
                                List<LocationFilter> selectedCities, List<LocationFilter> selectedLocalities) {
        // mOffset is set before the guards below, so it holds the last requested list offset even
        // when no task starts. A search opens its own results screen and leaves the list's offset.
        if (searchTerm == null || searchTerm.equals("")) {
            this.mOffset = offset;
        }
        // The logged offset is mOffset, which for a search is the list offset, not the one sent.
        Log.i(TAG, "Loading promotions: offset=" + mOffset + " size=" + pageSize);

        // Before onAttach there is no activity for ServerUtils or the progress view, so nothing is
        // sent.
        if (mActivity == null) {
            return;
        }
        // Only one promotions request runs at a time. A call made while one is in flight returns
        // here and is not queued, so a search made during a page load has no effect. A refresh or
        // filter change made during a next-page load runs when that page comes back.
        if (mGetPromotionsTask != null) {
            return;
        }

        // The task keeps its own copy of the arguments, so its result can be matched against
        // mOffset and the same request can be sent again after a token refresh.
        mGetPromotionsTask = new GetPromotionsTask(pageSize, offset, searchTerm, location,
                selectedFilters, selectedStates, selectedCities, selectedLocalities);
        mGetPromotionsTask.execute((Void) null);
    }

    /**
     * First step of the loading chain. It shows progress and marks loading as started before the
     * request goes out.
     */
    private void loadPromotionFilters() {
        if (mActivity == null) {
            return;
        }
        if (mGetPromotionFiltersTask != null) {
            return;
        }

        showProgress(true);
        // Set even if the request later fails, so a failed chain is not restarted by location
        // callbacks.
        didLoadPromotionsOnce = true;
        mGetPromotionFiltersTask = new GetPromotionFiltersTask();
        mGetPromotionFiltersTask.execute((Void) null);
    }

    /**
     * Second step of the chain, guarded like the others against a second task in flight.
     */
    private void loadFeaturedPromotions() {
        if (mActivity == null) {
            return;
        }
        if (mGetFeaturedPromotionsTask != null) {
            return;
        }

        mGetFeaturedPromotionsTask = new GetFeaturedPromotionsTask();
        mGetFeaturedPromotionsTask.execute((Void) null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for ServerUtils, progress and error calls, which all take this activity.
        this.mActivity = activity;
    }

    /**
     * Hides the progress view before showing the message.
     */
    private void showError(final String message) {
        showProgress(false);
        HudUtils.showError(mActivity, message);
    }

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    /**
     * Only the location permission code is handled. Its arrays are passed on unchanged to the
     * location manager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case MyLocationManager.MY_PERMISSIONS_REQUEST_LOCATION: {
                mMyLocationManager.handleRequestPermissionsResult(getActivity(), permissions,
                        grantResults);
            }
        }
    }

    // Featured Promotions
    private class GetFeaturedPromotionsTask extends AsyncTask<Void, Void, FeaturedPromotions> {
        /**
         * Set on the background thread and read in onPostExecute. Null there means the call
         * returned normally.
         */
        private Exception exception;
        private String exceptionMessage;

        /**
         * Built when the task object is made, from mActivity at that moment.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);

        /**
         * Any exception is caught and stored, so onPostExecute decides between retry and error.
         */
        protected FeaturedPromotions doInBackground(Void... p) {
            FeaturedPromotions promotions;
            try {
                promotions = serverUtils.getFeaturedPromos();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
            return promotions;
        }

        @Override
        protected void onPostExecute(FeaturedPromotions promotions) {
            // Cleared first so a retry, or a later call, is not blocked by this finished task.
            mGetFeaturedPromotionsTask = null;
            if (exception == null) {
                // A null result without an exception still goes on to the list load, with the
                // featured fields unchanged.
                if (promotions != null) {
                    mFeaturedPromotions = promotions.getFeaturedPromotions();
                    mFeaturedPromotionsTitleText = promotions.getTitle();
                } else {
                    Log.e(TAG, "Error getting Featured Promotions");
                }

                // Uses mOffset, which is still 0 on the first run of the chain.
                loadPromotions(mPageSize, mOffset, "", mCurrentLocation,
                        mSelectedPromotionFilters, locationFilterListWithElement(mSelectedStateFilter),
                        locationFilterListWithElement(mSelectedCityFilter),
                        locationFilterListWithElement(mSelectedLocalityFilter));

            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // On an expired token, the token is refreshed and the whole featured step runs
                // again. If the refresh fails, the chain stops with an error.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadFeaturedPromotions();
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                // Any other failure stops the chain, so the list request is not sent.
                Log.e(TAG, "GetFeaturedPromotions Error: " + exceptionMessage);
                showProgress(false);
                showError(exceptionMessage);
            }
        }

        /**
         * Hides progress and frees the guard so the featured step can be started again.
         */
        @Override
        protected void onCancelled() {
            showProgress(false);
            mGetFeaturedPromotionsTask = null;
            Log.e(TAG, "Error: could not load Featured Promotions");
        }
    }


    // PromotionFilter
    private class GetPromotionFiltersTask extends AsyncTask<Void, Void, PromotionFilters> {

        /**
         * Holds the exception caught in doInBackground. Null in onPostExecute means success.
         */
        private Exception exception;
        private String exceptionMessage;

        private final ServerUtils serverUtils = new ServerUtils(mActivity);

        protected PromotionFilters doInBackground(Void... p) {
            PromotionFilters promotionFilters;
            try {
                promotionFilters = serverUtils.getPromoFilters();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
            return promotionFilters;
        }

        @Override
        protected void onPostExecute(PromotionFilters promotionFilters) {
            // Freed before anything else so the token retry below can start a new filters task.
            mGetPromotionFiltersTask = null;
            if (exception == null) {
                if (promotionFilters != null) {
                    // Categories are replaced only by a non-empty list, so an empty reply keeps
                    // the previous ones. The selection is read back from the category view.
                    if (promotionFilters.getCategoryFilters() != null && promotionFilters.getCategoryFilters().size() > 0) {
                        mPromotionFilters = promotionFilters.getCategoryFilters();
                        mSelectedPromotionFilters = mPromotionCategoryFiltersView.getSelectedPromotionFilters();
                        setupPromotionCategoryFilters(mPromotionFilters, mSelectedPromotionFilters);
                    }
                    // Replaced whatever the reply holds. A null here keeps the filter button from
                    // opening its screen.
                    mLocationFilters = promotionFilters.getLocationFilters();

                } else {
                    Log.e(TAG, "Error getting Promotion Filters");
                }

                // A filters reply, empty or not, moves the chain on to the featured promotions.
                loadFeaturedPromotions();

            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // On an expired token, the token is refreshed and the filters step is retried,
                // which then carries on down the chain.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadPromotionFilters();
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                // Other failures stop the chain before the featured and list requests.
                Log.e(TAG, "GetPromotionFilters Error: " + exceptionMessage);
                showProgress(false);
                showError(exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Frees the guard. Because didLoadPromotionsOnce stays set, the location listener does
            // not retry.
            showProgress(false);
            mGetPromotionFiltersTask = null;
            Log.e(TAG, "Error: could not load Promotion filters");
        }

    }

    /**
     * Sends one list page or one search request and applies the result. It keeps every argument so
     * it can detect a stale page or retry after a token refresh.
     */
    private class GetPromotionsTask extends AsyncTask<Void, Void, List<Promotion>> {

        private Exception exception;
        private String exceptionMessage;

        /**
         * Built from mActivity when loadPromotions creates the task.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        /**
         * Page size and offset for this request. offset is compared with mOffset when the result
         * arrives.
         */
        private int count;
        private int offset;
        /**
         * Empty or null for list pages. Any other value makes this a search, whose results open on
         * their own screen.
         */
        private String searchText;
        private LatLng location;
        private List<PromotionFilter> categoryFilters;
        private List<LocationFilter> stateFilters;
        private List<LocationFilter> cityFilters;
        private List<LocationFilter> localityFilters;

        @Override
        protected List<Promotion> doInBackground(Void... p) {
            List<Promotion> promos;
            try {
                promos = serverUtils.getPromos(offset, count, searchText, location, categoryFilters,
                        stateFilters, cityFilters, localityFilters);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
            return promos;
        }

        /**
         * count is the page size. The lists are kept as given, not copied.
         */
        GetPromotionsTask(int count, int offset, String searchText, LatLng location,
                          List<PromotionFilter> categoryFilters, List<LocationFilter> stateFilters,
                          List<LocationFilter> cityFilters, List<LocationFilter> localityFilters) {
            this.count = count;
            this.offset = offset;
            this.searchText = searchText;
            this.location = location;
            this.categoryFilters = categoryFilters;
            this.stateFilters = stateFilters;
            this.cityFilters = cityFilters;
            this.localityFilters = localityFilters;
        }

        @Override
        protected void onPostExecute(List<Promotion> promos) {
            // Cleared first so the stale-page reload and the token retry below can start a task.
            mGetPromotionsTask = null;
            // A refresh or filter change made while this page loaded was dropped and moved
            // mOffset back to 0: this page is stale, so that load runs now instead.
            if ((searchText == null || searchText.equals("")) && offset != mOffset) {
                loadPromotions(mPageSize, mOffset, "", mCurrentLocation, mSelectedPromotionFilters,
                        locationFilterListWithElement(mSelectedStateFilter), locationFilterListWithElement(mSelectedCityFilter),
                        locationFilterListWithElement(mSelectedLocalityFilter));
                return;
            }
            if (exception == null) {
                // Progress is hidden for any finished request, whether or not it returned rows.
                showProgress(false);
                if (promos != null) {
                    // A search result only opens the results screen. It leaves the list state,
                    // including loadingMorePromotions, as it was.
                    if (searchText != null && !searchText.equals("")) {
                        showSearchResults(promos);
                    } else {
                        // A first page replaces the rows and rebuilds the adapter. An empty first
                        // page keeps whatever list is already shown.
                        if (offset == 0) {
                            if (promos.size() == 0) {
                                Log.i(TAG, "No promotions");
                            } else {
                                mPromotions = promos;
                                setupPromosListView(mPromotions, mFeaturedPromotionsTitleText, mFeaturedPromotions);
                            }
                        } else {
                            // Later pages are appended to the same list the adapter holds, and the
                            // adapter is then told to redraw.
                            if (promos.size() > 0) {
                                mPromotions.addAll(promos);
                                mPromotionsAdapter.notifyDataSetChanged();
                            }
                        }

                        loadingMorePromotions = false;

                        // Approached to end of list
                        noMorePromotions = promos.size() < mPageSize;
                    }
                } else {
                    // No rows and no exception. Progress is already hidden, so only a log line
                    // marks it.
                    Log.e(TAG, "Error getting Promotions");
                }
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // After a token refresh the same request is sent again from offset 0. For example,
                // a page at offset 40 is retried as page 0, which resets mOffset and replaces the
                // list.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadPromotions(count, 0, searchText, location, categoryFilters, stateFilters,
                                cityFilters, localityFilters);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                // Other failures show the exception message and leave the list as it was.
                Log.e(TAG, "GetPromotions Error: " + exceptionMessage);
                showProgress(false);
                showError(exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Frees the guard and shows the generic promotions error string.
            showProgress(false);
            mGetPromotionsTask = null;
            showError(getResources().getString(R.string.get_promotions_error));
        }
    }

}
