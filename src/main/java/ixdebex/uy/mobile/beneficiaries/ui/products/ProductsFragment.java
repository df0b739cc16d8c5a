package ixdebex.uy.mobile.beneficiaries.ui.products;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.DateHelper;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.MyLocationManager;
import ixdebex.uy.mobile.beneficiaries.helper.NetworkHelper;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.Session;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.Product;
import ixdebex.uy.mobile.beneficiaries.model.PromotionCarouselItem;
import ixdebex.uy.mobile.beneficiaries.model.PromotionsCarousel;
import ixdebex.uy.mobile.beneficiaries.model.User;
import ixdebex.uy.mobile.beneficiaries.ui.generic.CustomMenuButton;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionDetailActivity;

import java.util.HashMap;
import java.util.List;

public class ProductsFragment extends Fragment {
    private static final String TAG = "ProductsFragment";
    private ListView mListView;
    private View mProgressView;
    private View mPlaceholderTextView;
    private ProductsTask mGetProductsTask;
    private GetPromotionsTask mGetPromotionsTask;
    private List<Product> mProducts;
    private ProductsAdapter mProductsAdapter;
    private View mContainerView;
    private View mAdsContainerView;
    private ViewPager mAdsViewPager;
    private TextView mAdsHeaderText;
    private TextView mLastUpdate;
    private Activity mActivity;
    private CustomMenuButton mCustomMenuButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyLocationManager mMyLocationManager;
    private MyLocationManager.MyLocationManagerListener mLocationListener;
    private LatLng mCurrentLocation;
    private CustomPagerAdapter mPromotionsAdapter;
    private boolean loadingMorePromotions = false;
    private boolean noMorePromotions = false;
    private int mOffset = 0;
    private int mPageSize = 10;
    private GetMessagesUnreadCountTask mGetMessagesUnreadCountTask;
    private List<PromotionCarouselItem> mPromotionsCarouselItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        mListView = (ListView) view.findViewById(R.id.products_listview);
        mCustomMenuButton = (CustomMenuButton) view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });
        mProgressView = view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.products_container);
        mPlaceholderTextView = view.findViewById(R.id.products_placeholder);
        mAdsContainerView = view.findViewById(R.id.ads_container);
        mAdsContainerView.setVisibility(View.GONE);
        mLastUpdate = (TextView) view.findViewById(R.id.products_last_update);
        TextView date = (TextView) view.findViewById(R.id.products_date);
        date.setText(DateHelper.fullActualDate());

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                        // The pull indicator is stopped at once because loadProducts shows its own
                        // progress view.
                        mSwipeRefreshLayout.setRefreshing(false);
                        loadProducts();
                    }
                }
        );

        // Retry button
        Button btn = (Button) view.findViewById(R.id.products_retry_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Retry");
                mPlaceholderTextView.setVisibility(View.GONE);
                loadProducts();
            }
        });


        mAdsViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Needed so the neighbouring pages can draw into the side padding set below and stay
        // visible at the edges.
        mAdsViewPager.setClipToPadding(false);
        // set padding manually, the more you set the padding the more you see of prev & next page
        mAdsViewPager.setPadding(50, 0, 50, 0);
        // sets a margin b/w individual pages to ensure that there is a gap b/w them
        mAdsViewPager.setPageMargin(10);
        mAdsViewPager.setVisibility(View.GONE);
        mAdsHeaderText = (TextView) view.findViewById(R.id.ads_header);
        mAdsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected: " + position);
                Utils.logFabricCustomEvent(mActivity.getString(R.string.use_tracking_promotion_carousel), null);

                if (mPromotionsCarouselItems != null && mPromotionsCarouselItems.size() > 0) {
                    // Selecting the last page of the carousel triggers the fetch of the next page;
                    // with a page size of 10, selecting position 9 of the first 10 items requests
                    // offset 10.
                    if (position == mPromotionsCarouselItems.size() - 1) {
                        // We are at the end of the Items
                        if (!loadingMorePromotions && !noMorePromotions) {
                            loadingMorePromotions = true;
                            Log.i(TAG, "Load more Promotions: offset:" + mPromotionsCarouselItems.size() + " -pageSize: " + mPageSize);
                            // mOffset advances before the request, so the task is built with the
                            // start of the next page: 0, then 10, then 20.
                            mOffset += mPageSize;
                            // Location is used only when a fix is already held; without one, the
                            // next page is fetched with no location rather than restarting
                            // location tracking.
                            loadPromotionsCarousel(mOffset, mPageSize, mCurrentLocation != null);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadProducts();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onPause() {
        // Only the references are dropped; running tasks are not cancelled and still deliver
        // onPostExecute. Clearing them lets the loadProducts call in onResume start a new task.
        if (mGetPromotionsTask != null) {
            mGetPromotionsTask = null;
        }
        if (mGetProductsTask != null) {
            mGetProductsTask = null;
        }


        super.onPause();
    }

    @Override
    public void onDestroy() {

        if (mGetPromotionsTask != null) {
            mGetPromotionsTask = null;
        }
        if (mGetProductsTask != null) {
            mGetProductsTask = null;
        }
        super.onDestroy();
    }

    private void setupLocationManager() {
        mMyLocationManager = MyLocationManager.getInstance(mActivity);
        mLocationListener = new MyLocationManager.MyLocationManagerListener() {
            @Override
            public void onLocationChanged(Location location) {
                mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                Log.i(TAG, "onLocationChanged: Lat=" + location.getLatitude() + "-Long:" + location.getLongitude());
                // Tracking stops after the first fix, so a stream of fixes does not trigger
                // repeated first-page loads.
                mMyLocationManager.stopTrackingLocation();
                // mCurrentLocation is set above, so this call passes the location check in
                // loadPromotionsCarousel and builds the task.
                loadPromotionsCarousel(0, mPageSize, true);
            }

            @Override
            public void onLocationFailed() {
                Log.i(TAG, "onLocationFailed");
                // A failure falls back to loading the first page without location, so the carousel
                // still appears.
                loadPromotionsCarousel(0, mPageSize, false);
            }

            @Override
            public void onLocationPermissionGranted() {
                Log.i(TAG, "onLocationPermissionGranted");
            }

            @Override
            public void onLocationPermissionDenied() {
                Log.w(TAG, "Location permission denied");
                loadPromotionsCarousel(0, mPageSize, false);
            }

            @Override
            public void onLocationPermissionNotRequested() {
                Log.i(TAG, "onLocationPermissionNotRequested");
                loadPromotionsCarousel(0, mPageSize, false);
            }

        };

        mMyLocationManager.requestLocationUpdatesIfPossible(mActivity, mLocationListener);
    }

    private void showPopupMenu(View v, final Product product) {
        // Display pop-up menu
        PopupMenu popupMenu = new PopupMenu(mActivity, v);

        popupMenu.getMenuInflater().inflate(R.menu.menu_product, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The item is matched by its title text against the edit_pin string, so the title
                // in the menu resource must equal that string.
                if (item.getTitle().equals(getString(R.string.edit_pin))) {
                    Intent intent = new Intent(mActivity, EditPINActivity.class);
                    intent.putExtra("PRODUCT_ID_EXTRA", product.getUid());
                    startActivity(intent);
                }
                return false;
            }
        });

        popupMenu.show();
    }

    private void loadProducts() {
        Session session = SessionHelper.getSession(mActivity);

        // Without a session nothing is loaded or shown; only a log entry is written.
        if (session != null) {
            // Show a progress spinner, and kick off a background task to fetch the products.
            showProgress(true);

            if (mActivity != null) {
                // The ads section stays hidden until a fresh first page with items calls
                // setupPromotionsViewPager.
                mAdsContainerView.setVisibility(View.GONE);
                mPlaceholderTextView.setVisibility(View.GONE);
                // Only one products task runs at a time. Later calls return here until
                // onPostExecute or onCancelled clears the field.
                if (mGetProductsTask != null) {
                    return;
                }

                mGetProductsTask = new ProductsTask(session.getUserId(), session.getDocumentType());
                mGetProductsTask.execute((Void) null);

            }
        } else {
            Log.e(TAG, "Session is null");
        }
    }

    private void loadPromotionsCarousel(int offset, int size, boolean useLocation) {
        Log.i(TAG, "loadPromotionsCarousel");
        if (mActivity != null) {
            // A request made while another promotions task is pending is dropped, not queued.
            if (mGetPromotionsTask != null) {
                return;
            }

            // A location-based request without a fix starts location tracking and returns. The
            // listener callbacks then request the first page again, with or without location.
            if (useLocation && mCurrentLocation == null) {
                setupLocationManager();
                return;
            }

            Log.i(TAG, "Loading Promotions carousel: offset=" + offset + " - size=" + size + " - Location: " + (mCurrentLocation != null ? mCurrentLocation.latitude : "0") + "," + (mCurrentLocation != null ? mCurrentLocation.longitude : "0"));

            mGetPromotionsTask = new GetPromotionsTask(offset, size, mCurrentLocation);
            mGetPromotionsTask.execute((Void) null);

        }
    }

    private void getMessagesUnreadCount() {
        Log.i(TAG, "getMessagesUnreadCount");
        if (mActivity != null) {

            if (mGetMessagesUnreadCountTask != null) {
                return;
            }

            mGetMessagesUnreadCountTask = new GetMessagesUnreadCountTask();
            mGetMessagesUnreadCountTask.execute((Void) null);

        }
    }

    private void updatePushToken() {
        if (mActivity != null) {
            Log.i(TAG, "Update push token");

            TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
            tokenSessionManager.updatePushToken(mActivity, new TokenSessionManager.UpdatePushTokenCallback() {
                @Override
                public void pushTokenUpdated() {
                    Log.i(TAG, "Push Token Updated");
                }

                @Override
                public void pushTokenUpdateFailed(String error) {
                    Log.e(TAG, "Error updating Push Token: " + error);
                }
            });
        }
    }

    /**
     * The adapter and mProducts share this list. Clicks look the product up by position in
     * mProducts, because the adapter's getItem returns null.
     */
    private void setupListView(final List<Product> products) {
        mProducts = products;

        mProductsAdapter = new ProductsAdapter(mActivity, products);

        mListView.setAdapter(mProductsAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(mActivity, ProductTransactionsActivity.class);
                // The product travels as an intent extra, so Product has to be one of the types
                // putExtra accepts, such as Serializable or Parcelable.
                intent.putExtra("PRODUCT_EXTRA", mProducts.get(position));
                startActivity(intent);
            }
        });
    }

    private void setupPromotionsViewPager(String headerAds) {
        // A null or empty list hides the whole ads section.
        if (mPromotionsCarouselItems != null && mPromotionsCarouselItems.size() > 0) {
            mAdsContainerView.setVisibility(View.VISIBLE);
            mAdsHeaderText.setText(headerAds);
            mAdsViewPager.setVisibility(View.VISIBLE);

            // A new adapter is built for each first page. It wraps the same list that later pages
            // are appended to.
            mPromotionsAdapter = new CustomPagerAdapter(mActivity, mPromotionsCarouselItems, new OnPromotionClickListener() {
                @Override
                public void onPromotionClickListener(final PromotionCarouselItem promotionCarouselItem) {
                    Log.i(TAG, "Promotion clicked: " + promotionCarouselItem.getUid());
                    // Items with a uid of 0 or less are logged but open nothing.
                    if (promotionCarouselItem.getUid() > 0) {
                        Utils.logFabricCustomEvent(
                                getString(R.string.use_tracking_promotion_detail_carousel),
                                new HashMap<String, String>() {{
                                    put("Id", "" + promotionCarouselItem.getUid());
                                    put("Titulo", promotionCarouselItem.getName());
                                    put("Linea1", promotionCarouselItem.getLine1());
                                    put("Linea2", promotionCarouselItem.getLine2());
                                }}
                        );
                        Intent intent = new Intent(mActivity, PromotionDetailActivity.class);
                        intent.putExtra("ARG_PROMOTION_ID", promotionCarouselItem.getUid());
                        startActivity(intent);
                    }
                }
            });
            mAdsViewPager.setAdapter(mPromotionsAdapter);
        } else {
            mAdsContainerView.setVisibility(View.GONE);
        }
    }

    private void showError(String error) {
        Log.i(TAG, "Show error: " + error);
        showProgress(false);
        mPlaceholderTextView.setVisibility(View.VISIBLE);
        HudUtils.showError(mActivity, error);
    }

    private void showProgress(boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    private class ProductsTask extends AsyncTask<Void, Void, List<Product>> {

        private String userId;
        private User.DocumentType documentType;
        private final ServerUtils serverUtils;
        private Exception exception;
        private String exceptionMessage;

        ProductsTask(String userId, User.DocumentType documentType) {
            this.userId = userId;
            this.documentType = documentType;
            serverUtils = new ServerUtils(mActivity);
        }

        @Override
        protected List<Product> doInBackground(Void... params) {
            try {
                // Converts the zero-based enum ordinal into the one-based code passed to
                // getProducts: the first DocumentType constant sends 1, so reordering the enum
                // changes the value sent.
                return serverUtils.getProducts(userId, documentType.ordinal() + 1);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<Product> products) {
            // Cleared before any branch so that loadProducts, called from the token-refresh
            // callback or the retry button, can start a new task.
            mGetProductsTask = null;
            if (exception == null) {
                showProgress(false);

                if (products != null) {
                    mProducts = products;
                    setupListView(mProducts);
                    // getString needs the fragment to be attached to its activity. The check
                    // avoids that exception when the result arrives after detaching.
                    if (isAdded()) {
                        mLastUpdate.setText(getString(R.string.last_update_date) + ": " + SessionHelper.getSession(mActivity).getLastUpdate());
                    }
                    // Every successful products load restarts the carousel at the first page and
                    // also refreshes the unread badge and the push token. Swipe, retry and
                    // onResume all redo this chain.
                    loadPromotionsCarousel(0, mPageSize, true);
                    getMessagesUnreadCount();
                    updatePushToken();
                } else {
                    Log.e(TAG, "Error getting products");
                }
            } else {
                // An expired token is refreshed and the whole products load runs again; only a
                // failed refresh reaches the user as an error.
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadProducts();
                        }

                        @Override
                        public void tokenUpdateFailed(String error) {
                            showError(error);
                        }
                    });
                } else if (exception instanceof ServerUtils.ServerConnectionException) {
                    // Connectivity decides the message: with a connection the server's error is
                    // shown, without one the offline error is shown.
                    NetworkHelper.getInstance().checkInternetConnection(new NetworkHelper.NetworkHelperCallback() {
                        @Override
                        public void networkChecked(boolean connected) {
                            if (connected) {
                                showError(exceptionMessage);
                                Log.e(TAG, "GetProducts Error: " + exceptionMessage);
                            } else {
                                showProgress(false);
                                mPlaceholderTextView.setVisibility(View.VISIBLE);
                                HudUtils.showOfflineError(mActivity);

                            }
                        }
                    });
                } else {

                    showError(exceptionMessage);
                    Log.e(TAG, "GetProducts Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetProductsTask = null;
            // A cancelled load is shown as the generic products error with the retry placeholder.
            showError(getResources().getString(R.string.get_products_error));
        }
    }

    private class GetPromotionsTask extends AsyncTask<Void, Void, PromotionsCarousel> {

        private int offset, size;
        private LatLng location;
        private final ServerUtils serverUtils;
        private Exception exception;
        private String exceptionMessage;

        GetPromotionsTask(int offset, int size, LatLng location) {
            this.offset = offset;
            this.size = size;
            this.location = location;
            serverUtils = new ServerUtils(mActivity);
        }

        @Override
        protected PromotionsCarousel doInBackground(Void... params) {
            try {
                return serverUtils.getPromosCarousel(offset, size, location);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final PromotionsCarousel promotionsCarousel) {
            // Cleared first so that the retry paths and later calls to loadPromotionsCarousel are
            // not stopped by the pending-task check.
            mGetPromotionsTask = null;
            if (exception == null) {
                if (promotionsCarousel != null) {
                    // Offset 0 means a fresh first page, which replaces the list and the adapter
                    // instead of appending to them.
                    if (offset == 0) {
                        // A fresh first page restarts the paging state
                        mOffset = 0;
                        noMorePromotions = false;
                        mPromotionsCarouselItems = promotionsCarousel.getPromotionCarouselItems();
                        setupPromotionsViewPager(promotionsCarousel.getTitle());
                    } else {
                        if (promotionsCarousel.getPromotionCarouselItems().size() > 0) {
                            // The adapter holds this same list object, so appending here and
                            // notifying it is enough for the new pages to appear.
                            mPromotionsCarouselItems.addAll(promotionsCarousel.getPromotionCarouselItems());
                            mPromotionsAdapter.notifyDataSetChanged();
                        }
                    }
                    // Cleared once a page arrives, which allows the next end-of-carousel selection
                    // to request more.
                    loadingMorePromotions = false;
                    // A page shorter than mPageSize marks the end. With size 10, a page of 4 items
                    // sets noMorePromotions, so a later selection of the last item fetches
                    // nothing. An empty page does the same.
                    if (promotionsCarousel.getPromotionCarouselItems().size() < mPageSize) {
                        noMorePromotions = true;
                    }
                } else {
                    Log.e(TAG, "Error getting Promotions");
                }
            } else {
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            // Retries the same offset and size after the token refresh. A non-null
                            // captured location makes the retry location-based, and
                            // loadPromotionsCarousel then uses mCurrentLocation.
                            loadPromotionsCarousel(offset, size, location != null);
                        }

                        @Override
                        public void tokenUpdateFailed(String error) {
                            mAdsViewPager.setVisibility(View.GONE);
                        }
                    });
                } else {
                    mAdsViewPager.setVisibility(View.GONE);
                    Log.e(TAG, "GetAds Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetPromotionsTask = null;
        }
    }

    private class GetMessagesUnreadCountTask extends AsyncTask<Void, Void, Integer> {

        private final ServerUtils serverUtils;
        private Exception exception;
        private String exceptionMessage;

        GetMessagesUnreadCountTask() {
            serverUtils = new ServerUtils(mActivity);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return serverUtils.getNotificationMessagesUnreadCount();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Integer messagesCount) {
            mGetMessagesUnreadCountTask = null;
            if (exception == null) {
                if (messagesCount != null) {
                    Log.i(TAG, "Unread Messages Count = " + messagesCount);
                    // The badge shows for any nonzero count and hides for zero.
                    mCustomMenuButton.setBadgeVisibility(messagesCount != 0);
                } else {
                    Log.e(TAG, "Error getting Messages unread count");
                }
            } else {
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            // After a token refresh the count is requested again; the pending-task
                            // check passes because the field was cleared above.
                            getMessagesUnreadCount();
                        }

                        @Override
                        public void tokenUpdateFailed(String error) {
                            Log.e(TAG, "GetMessagesUnreadCount Error: " + error);
                        }
                    });
                } else {
                    Log.e(TAG, "GetMessagesUnreadCount Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetMessagesUnreadCountTask = null;
        }
    }

    /**
     * List adapter with a single row type. It serves rows by position and does not expose items
     * through getItem or getItemId.
     */
    public class ProductsAdapter extends BaseAdapter {
        private Context context;
        private List<Product> mProducts;

        public ProductsAdapter(Context context, List<Product> products) {
            this.context = context;
            this.mProducts = products;
        }

        private View getProductView(final Product product, View convertView, ViewGroup parent) {
            // Rows are recycled, so the fields below are set again on each call, and visibility is
            // set in both branches.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.list_item_product, parent, false);
            }
            // Set data into the view.

            TextView textView = (TextView) convertView.findViewById(R.id.product_funds);
            textView.setText(product.getFunds());

            textView = (TextView) convertView.findViewById(R.id.product_card_number);
            textView.setText(product.getNumber());

            textView = (TextView) convertView.findViewById(R.id.product_name);
            textView.setText(product.getProductName());

            ImageButton button = (ImageButton) convertView.findViewById(R.id.product_menu_button);
            // The listener is rebound on every call so that a recycled row opens the menu for the
            // product it now shows.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view, product);
                }
            });
            button.setVisibility(product.isEditPINEnabled() ? View.VISIBLE : View.GONE);

            textView = (TextView) convertView.findViewById(R.id.product_additional);
            if (product.isAdditional()) {
                ImageView iconView = (ImageView) convertView.findViewById(R.id.product_icon);
                iconView.setImageResource(R.drawable.ic_card_membership_white_24dp);
                textView.setVisibility(View.VISIBLE);
            } else {
                ((ImageView) convertView.findViewById(R.id.product_icon)).setImageDrawable(null);
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) convertView.findViewById(R.id.product_subtitle);
            // A null or empty subtitle hides the line.
            if (product.getSubtitle() != null && !product.getSubtitle().equals("")) {
                textView.setText(product.getSubtitle());
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }


            return convertView;

        }


        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        @Override
        public int getViewTypeCount() {
            // return the total number of view types. this value should never change
            // at runtime
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            // return a value between 0 and (getViewTypeCount() - 1)

            if (isProduct(i)) {
                return 0;
            }


            Log.e(TAG, "Unidentified item type");
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // here view may be passed in for re-use, or we make a new one.

            if (isProduct(i)) {
                return getProductView(mProducts.get(i), convertView, viewGroup);
            }

            return null;

        }

        private boolean isProduct(int index) {
            // instanceof is false only for null here, since the list holds Products.
            return mProducts.get(index) instanceof Product;
        }

    }

    /**
     * Pager over the carousel items. It keeps the caller's list, so items the caller appends show
     * up after notifyDataSetChanged.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private List<PromotionCarouselItem> myPromotionCarouselItems;
        private OnPromotionClickListener mListener;

        public CustomPagerAdapter(Context context, List<PromotionCarouselItem> promotionCarouselItems, OnPromotionClickListener listener) {
            mContext = context;
            myPromotionCarouselItems = promotionCarouselItems;
            mListener = listener;
        }

        /**
         * Each page view is added to the container and returned as its own key. isViewFromObject
         * compares by identity, and destroyItem removes the same view.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.view_pager_item_ad, container, false);

            PromotionCarouselItem promotionCarouselItem = myPromotionCarouselItems.get(position);

            TextView textView = (TextView) layout.findViewById(R.id.promotion_carousel_item_line1);
            textView.setText(promotionCarouselItem.getLine1());

            textView = (TextView) layout.findViewById(R.id.promotion_carousel_item_line2);
            textView.setText(promotionCarouselItem.getLine2());

            textView = (TextView) layout.findViewById(R.id.promotion_carousel_item_line3);
            textView.setText(promotionCarouselItem.getName());

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is read from the list by position at click time.
                    mListener.onPromotionClickListener(myPromotionCarouselItems.get(position));
                }
            });

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Reads the live list size, so pages appended by the caller are counted once the pager
            // is notified.
            return myPromotionCarouselItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return myPromotionCarouselItems.get(position).getName();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    public interface OnPromotionClickListener {
        void onPromotionClickListener(PromotionCarouselItem promotionCarouselItem);
    }
}
