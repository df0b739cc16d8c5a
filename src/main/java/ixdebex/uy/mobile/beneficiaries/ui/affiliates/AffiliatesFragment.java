/*
 * Shows affiliate locations on a map, with markers fetched from the server for the visible area,
 * plus a text search and a filter screen whose results appear in a list. onCreateView wires the
 * views and starts the map. Once the map is ready, its camera and click callbacks drive marker
 * reloads through updateMapMarkers and loadAffiliates, which runs at most one GetAffiliatesTask at
 * a time. The task sends its result to the map when it was asked for a radius, and to the search
 * list when the radius is zero. The quick filter set, the selected affiliate and the last loaded
 * bounds are shared state. The camera-idle handler uses them to decide when to reload, and
 * CustomRenderer uses them to decide which icon to draw.
 */
package ixdebex.uy.mobile.beneficiaries.ui.affiliates;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.Affiliate;
import ixdebex.uy.mobile.beneficiaries.model.AffiliateMarker;
import ixdebex.uy.mobile.beneficiaries.ui.generic.CustomMenuButton;
import ixdebex.uy.mobile.beneficiaries.ui.generic.WarningAlert;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment itself is the click listener for the five quick filter buttons; every other view
 * gets its own anonymous listener in onCreateView.
 */
public class AffiliatesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "AffiliatesFragment";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code for the filter screen, matched in onActivityResult to read its answer.
     */
    private static final int FILTER_AFFILIATES_REQUEST = 100;
    /**
     * Zoom used when centering on a fix, marker or search result, and the clustering threshold:
     * markers may only group while the camera zoom is below it.
     */
    public static final int DEFAULT_ZOOM_LEVEL = 17;

    private Activity mActivity;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private ClusterManager<AffiliateMarker> mClusterManager;
    /**
     * Written by the camera change listener and read by CustomRenderer at the next clustering
     * pass; true while zoom is below DEFAULT_ZOOM_LEVEL.
     */
    private boolean shouldCluster;
    /**
     * Last non-null list returned by a zero-radius request; the list's click handler reads its own
     * captured list instead.
     */
    private List<Affiliate> mSearchResults;
    private SearchView mSearchView;
    private View mSearchResultContainer;
    private ListView mSearchResultsListView;
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Product type strings toggled by the quick filter buttons. They are sent with every map
     * reload, given to each AffiliateMarker and handed to the filter screen as its preselection.
     */
    private List<String> mFastFilters = new ArrayList<>();
    /**
     * Non-null while a request is in flight; loadAffiliates returns early while it is set, and
     * onPostExecute or onCancelled clears it.
     */
    private GetAffiliatesTask mGetAffiliatesTask;
    private Button mFiltersButton;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Latest GPS fix, null until the first onLocationChanged; used as the origin for searches and
     * by the current location button.
     */
    private Location mCurrentLocation;
    private ImageButton mCurrentLocationButton;
    /**
     * Visible bounds at the moment the last map reload began; the idle handler measures how far
     * the camera center has moved away from its center.
     */
    private LatLngBounds mCurrentMapBounds;
    private ProgressBar mProgressBar;
    /**
     * Set after the first fix, so only that fix moves the camera automatically.
     */
    private boolean mGoToCurrentLocationOnce;
    private View mSelectedMarkerInfoView;
    /**
     * Zoom recorded at the last user-driven idle, starting at 0. A different zoom at the next such
     * idle triggers a reload, and marker or result taps zoom to at least DEFAULT_ZOOM_LEVEL.
     */
    private float mCurrentZoom;
    private TextView mSelectedMarkerTitle;
    private TextView mSelectedMarkerProductTypes;
    private TextView mSelectedMarkerAddress;
    private CustomRenderer mCustomClusterItemRender;
    private CustomMenuButton mCustomMenuButton;
    /**
     * Marker icons keyed by drawable resource id, so each descriptor is built once and then
     * shared.
     */
    private LruCache<Integer, BitmapDescriptor> cache;
    /**
     * Affiliate whose info panel is shown; its marker gets the selected icon. Tapping empty map
     * sets it back to null.
     */
    private Affiliate mSelectedAffiliate;

    // Main View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View rootView = inflater.inflate(R.layout.fragment_affiliates, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.map_progressBar);

        mCustomMenuButton = (CustomMenuButton) rootView.findViewById(R.id.custom_menu_button);
        // The cast requires the host activity to be MainActivity, whose sliding menu this button
        // opens.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });

        // Metodos de caching de markers
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // LruCache without a sizeOf override counts each entry as 1, so cacheSize is a number of
        // icons: a 256 MB heap gives 262144 KB / 8 = 32768 entries.
        int cacheSize = memClass / 8;
        cache = new LruCache<Integer, BitmapDescriptor>(cacheSize);

        mSearchResultContainer = rootView.findViewById(R.id.search_result_container);

        mSearchView = (SearchView) rootView.findViewById(R.id.affiliates_searchview);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Anonymous HashMap subclass filled in its initializer, mapping the tracking key
                // resource to the submitted query.
                HashMap map = new HashMap<String, String>(){{
                    put(getString(R.string.use_tracking_affiliate_search_text), query);
                }};
                Utils.logFabricCustomEvent(getString(R.string.use_tracking_affiliate_search), map);
                // A radius of 0 marks this as a text search, so onPostExecute shows the results in
                // the list instead of on the map. Only the text and the current location are sent;
                // every filter list is null.
                loadAffiliates(
                        query,
                        Utils.getSimpleLocation(mCurrentLocation),
                        0,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                // Dropping focus and the keyboard leaves the result list visible once it arrives.
                mSearchView.clearFocus();
                Utils.hideKeyboard(mActivity);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clearing the text has an effect: it hides the keyboard and the result list
                // and brings the filter and location buttons back. Typing alone never starts a
                // search.
                if(newText.equals("")) {
                    Utils.hideKeyboard(mActivity);
                    mSearchView.clearFocus();
                    setSearchResultContainerVisibility(false);
                }
                return true;
            }
        });

        // Requesting focus from the search button does not by itself open the keyboard, so it is
        // opened here whenever the field gains focus.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showInputMethod(view.findFocus());
                }
            }
        });

        ImageButton searchButton = (ImageButton) rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cleanMapView hides the search field; this brings it back and focuses it, which
                // the focus listener turns into an open keyboard.
                mSearchView.setVisibility(View.VISIBLE);
                mSearchView.requestFocus();
            }
        });

        mSearchResultsListView = (ListView) rootView.findViewById(R.id.search_result_list);

        mFiltersButton = (Button) rootView.findViewById(R.id.filters_button);
        mFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, AffiliateFiltersActivity.class);
                // A copy of the quick filters is sent so the filter screen can preselect them;
                // mFastFilters itself is not changed by the result.
                intent.putStringArrayListExtra("AFFILIATE_TYPES_FILTER_EXTRA", new ArrayList<>(mFastFilters));
                startActivityForResult(intent, FILTER_AFFILIATES_REQUEST);
            }
        });

        ImageButton foodButton = (ImageButton) rootView.findViewById(R.id.affiliate_filter_food);
        foodButton.setOnClickListener(this);

        ImageButton restaurantButton = (ImageButton) rootView.findViewById(R.id.affiliate_filter_restaurant);
        restaurantButton.setOnClickListener(this);

        ImageButton gasStationButton = (ImageButton) rootView.findViewById(R.id.affiliate_filter_gas_station);
        gasStationButton.setOnClickListener(this);

        ImageButton transportButton = (ImageButton) rootView.findViewById(R.id.affiliate_filter_transport);
        transportButton.setOnClickListener(this);

        ImageButton complimentsButton = (ImageButton) rootView.findViewById(R.id.affiliate_filter_compliments);
        complimentsButton.setOnClickListener(this);

        mCurrentLocationButton = (ImageButton) rootView.findViewById(R.id.current_location_button);
        mCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkLocationPermission may start a permission request or warn that GPS is off.
                // The camera moves only when it returns true, and moveToLocation just logs when no
                // fix has arrived yet.
                if (checkLocationPermission()) {
                    moveToLocation(mCurrentLocation, DEFAULT_ZOOM_LEVEL, true);
                }
            }
        });

        mSelectedMarkerInfoView = rootView.findViewById(R.id.pin_location_info_container);
        mSelectedMarkerInfoView.setVisibility(View.GONE);
        mSelectedMarkerTitle = (TextView) rootView.findViewById(R.id.selected_marker_title);
        mSelectedMarkerProductTypes = (TextView) rootView.findViewById(R.id.selected_marker_accepted_products);
        mSelectedMarkerAddress = (TextView) rootView.findViewById(R.id.selected_marker_address);

        ImageButton callButton = (ImageButton) rootView.findViewById(R.id.selected_marker_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only logs the numbers of the selected affiliate; no call is started.
                if (mSelectedAffiliate != null && mSelectedAffiliate.getPhoneNumbers() != null) {
                    Log.i(TAG, "Call: " + mSelectedAffiliate.getPhoneNumbers().toString());
                }
            }
        });

        // The map is set up last because onMapReady's callbacks use the views looked up above.
        setupGoogleMap(rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for system services, dialogs, toasts, permissions and the task's
        // ServerUtils.
        mActivity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // Only a RESULT_OK answer from the filter screen is handled; a cancelled screen leaves the
        // map unchanged.
        if (requestCode == FILTER_AFFILIATES_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Each list starts empty so a missing extra means no filter.
                // getStringArrayListExtra can still return null, which is why the check below
                // tests for null too.
                List<String> categoryFilters = new ArrayList<>();
                List<String> typeFilters = new ArrayList<>();
                List<String> stateFilters = new ArrayList<>();
                List<String> cityFilters = new ArrayList<>();
                List<String> localityFilters = new ArrayList<>();

                if (data.hasExtra("AFFILIATE_CATEGORIES_FILTER_EXTRA")) {
                    categoryFilters = data.getStringArrayListExtra("AFFILIATE_CATEGORIES_FILTER_EXTRA");
                }
                if (data.hasExtra("AFFILIATE_TYPES_FILTER_EXTRA")) {
                    typeFilters = data.getStringArrayListExtra("AFFILIATE_TYPES_FILTER_EXTRA");
                }
                if (data.hasExtra("AFFILIATE_STATE_FILTER_EXTRA")) {
                    stateFilters = data.getStringArrayListExtra("AFFILIATE_STATE_FILTER_EXTRA");
                }
                if (data.hasExtra("AFFILIATE_CITY_FILTER_EXTRA")) {
                    cityFilters = data.getStringArrayListExtra("AFFILIATE_CITY_FILTER_EXTRA");
                }
                if (data.hasExtra("AFFILIATE_LOCALITY_FILTER_EXTRA")) {
                    localityFilters = data.getStringArrayListExtra("AFFILIATE_LOCALITY_FILTER_EXTRA");
                }

                // A request is made only if at least one list has an entry: for example, a single
                // chosen city loads results, while five empty lists only log.
                if ((categoryFilters != null && categoryFilters.size() > 0) ||
                        (typeFilters != null && typeFilters.size() > 0) ||
                        (stateFilters != null && stateFilters.size() > 0) ||
                        (cityFilters != null && cityFilters.size() > 0) ||
                        (localityFilters != null && localityFilters.size() > 0)) {
                    Log.i(TAG, "Load Affiliates using filters");
                    // Empty text and a zero radius send the answer to the search list, as a text
                    // search does. Quick filters are not added; the type list comes from the
                    // filter screen.
                    loadAffiliates(
                            "",
                            Utils.getSimpleLocation(mCurrentLocation),
                            0,
                            typeFilters,
                            stateFilters,
                            cityFilters,
                            localityFilters,
                            categoryFilters
                    );
                } else {
                    Log.i(TAG, "No filters to apply");
                }
            }
        }
    }

    /**
     * Looks the resource id up in the cache; on a miss it builds the descriptor from the drawable
     * and stores it, so later calls with the same id return the same object.
     */
    private BitmapDescriptor getBitmapDescriptor(int id){
        BitmapDescriptor bmp = cache.get(id);
        if (bmp == null){
            bmp = BitmapDescriptorFactory.fromResource(id);
            cache.put(id, bmp);
        }
        return bmp;
    }

    @Override
    public void onClick(View view) {
        // Stays null for an unrecognised view id, which skips both the styling and the reload
        // below.
        View filterBackground = null;
        boolean isSet = false;

        // Each case toggles one product type: it is removed if already present, otherwise added,
        // and isSet is true only when it was added. For example, the first tap on food adds its
        // type and highlights the button; a second tap removes it.
        switch (view.getId()) {
            case R.id.affiliate_filter_food:
                // The highlight background is a separate view found in the activity's hierarchy,
                // not inside the button.
                filterBackground = mActivity.findViewById(R.id.affiliate_filter_food_bg);
                if (mFastFilters.contains(Affiliate.getStringType(Affiliate.AcceptedProductType.FOOD))) {
                    mFastFilters.remove(Affiliate.getStringType(Affiliate.AcceptedProductType.FOOD));
                } else {
                    mFastFilters.add(Affiliate.getStringType(Affiliate.AcceptedProductType.FOOD));
                    isSet = true;
                }
                break;
            case R.id.affiliate_filter_restaurant:
                filterBackground = mActivity.findViewById(R.id.affiliate_filter_restaurant_bg);
                if (mFastFilters.contains(Affiliate.getStringType(Affiliate.AcceptedProductType.RESTAURANT))) {
                    mFastFilters.remove(Affiliate.getStringType(Affiliate.AcceptedProductType.RESTAURANT));
                } else {
                    mFastFilters.add(Affiliate.getStringType(Affiliate.AcceptedProductType.RESTAURANT));
                    isSet = true;
                }
                break;
            case R.id.affiliate_filter_gas_station:
                filterBackground = mActivity.findViewById(R.id.affiliate_filter_gas_station_bg);
                if (mFastFilters.contains(Affiliate.getStringType(Affiliate.AcceptedProductType.GAS_STATION))) {
                    mFastFilters.remove(Affiliate.getStringType(Affiliate.AcceptedProductType.GAS_STATION));
                } else {
                    mFastFilters.add(Affiliate.getStringType(Affiliate.AcceptedProductType.GAS_STATION));
                    isSet = true;
                }
                break;
            case R.id.affiliate_filter_transport:
                filterBackground = mActivity.findViewById(R.id.affiliate_filter_transport_bg);
                if (mFastFilters.contains(Affiliate.getStringType(Affiliate.AcceptedProductType.TRANSPORT))) {
                    mFastFilters.remove(Affiliate.getStringType(Affiliate.AcceptedProductType.TRANSPORT));
                } else {
                    mFastFilters.add(Affiliate.getStringType(Affiliate.AcceptedProductType.TRANSPORT));
                    isSet = true;
                }
                break;
            case R.id.affiliate_filter_compliments:
                filterBackground = mActivity.findViewById(R.id.affiliate_filter_compliments_bg);
                if (mFastFilters.contains(Affiliate.getStringType(Affiliate.AcceptedProductType.COMPLIMENTS))) {
                    mFastFilters.remove(Affiliate.getStringType(Affiliate.AcceptedProductType.COMPLIMENTS));
                } else {
                    mFastFilters.add(Affiliate.getStringType(Affiliate.AcceptedProductType.COMPLIMENTS));
                    isSet = true;
                }
                break;
        }

        // Selected buttons get a rounded white background and a primary-colour tint; deselected
        // ones lose the background and get a white tint. The markers are then reloaded with the
        // new filter set.
        if (filterBackground != null) {
            if (isSet) {
                filterBackground.setBackground(getResources().getDrawable(R.drawable.rounded_white));
                ((ImageButton)view).setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
            } else {
                filterBackground.setBackground(null);
                ((ImageButton)view).setColorFilter(ContextCompat.getColor(mActivity, R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
            updateMapMarkers();
        }
        Log.i(TAG, "FastFilters: " + mFastFilters.toString());
    }

    private void showInputMethod(View view) {
        // getSystemService may return null, so the keyboard is shown only when a manager exists.
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    private void setupLocationManager() {
        // Definir location manager y location listener
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i(TAG, "OnLocationChanged");
                // Only the first fix animates the camera to DEFAULT_ZOOM_LEVEL and records that
                // zoom in mCurrentZoom. Every fix, including the first, replaces mCurrentLocation.
                if (!mGoToCurrentLocationOnce) {
                    Log.i(TAG, "Go to current location");
                    mCurrentZoom = DEFAULT_ZOOM_LEVEL;
                    moveToLocation(location, DEFAULT_ZOOM_LEVEL, true);
                    mGoToCurrentLocationOnce = true;
                }
                mCurrentLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i(TAG, "onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.i(TAG, "onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.i(TAG, "onProviderDisabled");
                // The progress bar is hidden because no fix will arrive from a disabled provider;
                // the toast tells the user location is unavailable.
                showProgress(false);
                Log.i(TAG, "Provider disabled: " + provider);
                Toast.makeText(mActivity, "Ubicaci\u00f3n no disponible", Toast.LENGTH_LONG).show();
            }
        };

        // Updates are registered only when checkLocationPermission returns true; a minimum time
        // and distance of 0 deliver every GPS fix.
        if (checkLocationPermission()) {
            Log.i(TAG, "Request location updates");
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
    }

    private void setupGoogleMap(View rootView, final Bundle savedInstanceState) {
        mMapView = (MapView) rootView.findViewById(R.id.map_view);
        // MapView needs the host's lifecycle calls forwarded. onCreate receives the saved state,
        // and onResume is called at once so the map starts drawing; later resumes come from this
        // fragment's onResume.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        // A failure to initialise is only printed; map setup continues regardless.
        try {
            MapsInitializer.initialize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;

                Log.i(TAG, "onMapReady");

                // The my-location layer is turned on first, and only if the permission is already
                // held.
                enableMapUserLocation();

                // The ClusterManager owns the affiliate markers; clicks on single items arrive in
                // the listener below.
                mClusterManager = new ClusterManager<>(mActivity, mGoogleMap);
                mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<AffiliateMarker>() {
                    @Override
                    public boolean onClusterItemClick(AffiliateMarker affiliateMarker) {
                        final Affiliate affiliate = affiliateMarker.getAffiliate();
                        mSelectedMarkerInfoView.setVisibility(View.VISIBLE);
                        Location markerLocation = new Location("");
                        markerLocation.setLatitude(affiliateMarker.getPosition().latitude);
                        markerLocation.setLongitude(affiliateMarker.getPosition().longitude);

                        // Marking this as a user move makes the idle after the animation compare
                        // zoom and distance instead of always reloading. The target zoom is at
                        // least DEFAULT_ZOOM_LEVEL: a current zoom of 15 becomes 17, while 19
                        // stays 19.
                        mUserMovedMap = true;
                        moveToLocation(markerLocation, (mCurrentZoom <= DEFAULT_ZOOM_LEVEL) ? DEFAULT_ZOOM_LEVEL : mCurrentZoom, true);
                        selectedAffiliate(affiliate, affiliateMarker.getIconResourceId());
                        HashMap map = new HashMap<String, String>(){{
                            put(getString(R.string.use_tracking_affiliate_detail_location_name), affiliate.getName());
                            put(getString(R.string.use_tracking_state), affiliate.getState());
                            put(getString(R.string.use_tracking_city), affiliate.getCity());
                            put(getString(R.string.use_tracking_locality), affiliate.getLocality());
                        }};
                        Utils.logFabricCustomEvent(getString(R.string.use_tracking_affiliate_detail), map);
                        // Returning true consumes the click, so the map's default marker handling
                        // does not run on top of this one.
                        return true;
                    }
                });
                mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        Log.i(TAG, "OnMapClick");
                        // The selection is cleared before reloadSelectedMarker so every marker
                        // goes back to its normal icon.
                        mSelectedAffiliate = null;
                        reloadSelectedMarker();
                        cleanMapView();
                    }
                });

                mGoogleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        // Only gestures count as user moves and close the panels; moves started by
                        // animations are just logged.
                        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                            Log.i("OnCameraMoveStarted", "The user gestured on the map.");
                            mUserMovedMap = true;
                            cleanMapView();
                        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                            Log.i("OnCameraMoveStarted", "The user tapped something on the map.");
                        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                            Log.i("OnCameraMoveStarted", "The app moved the camera.");
                        }
                    }
                });

                mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        Log.i(TAG, "Zoom level: " + cameraPosition.zoom);
                        // Recomputed on every camera change and read by CustomRenderer at the next
                        // clustering pass; zoom 16.5 gives true, while 17 gives false.
                        shouldCluster = cameraPosition.zoom < DEFAULT_ZOOM_LEVEL;
                    }
                });

                // The map accepts a single idle listener, so this object forwards each idle event
                // to several listeners.
                MultiOnCameraIdleListener aggregatedListener = new MultiOnCameraIdleListener();

                // The ClusterManager is registered first, so it reclusters before the reload logic
                // below runs.
                aggregatedListener.registerListener(mClusterManager);

                aggregatedListener.registerListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // After a user move, a zoom change reloads. Otherwise a reload happens
                        // only when the center has moved farther than the radius of the last
                        // loaded area, and if not, the icons are just restored. With a radius of
                        // 800 m, a 500 m pan only restores icons and a 900 m pan reloads. Idle
                        // without a user move, such as after the first-fix animation, always
                        // reloads.
                        if (mUserMovedMap) {
                            if (mGoogleMap.getCameraPosition().zoom != mCurrentZoom) {
                                mCurrentZoom = mGoogleMap.getCameraPosition().zoom;
                                updateMapMarkers();
                            } else {
                                VisibleRegion visibleRegion = mGoogleMap.getProjection().getVisibleRegion();
                                LatLngBounds latLngBounds = visibleRegion.latLngBounds;
                                if (mCurrentMapBounds == null ||
                                        distanceBetween(latLngBounds.getCenter(), mCurrentMapBounds.getCenter()) > distanceFromCenter(mCurrentMapBounds)) {
                                    Log.i(TAG, "User moved from initial area, refresh affiliates");
                                    updateMapMarkers();
                                } else {
                                    reloadSelectedMarker();
                                }
                            }
                            // Reset so that the next idle not caused by a gesture or marker tap
                            // reloads the markers.
                            mUserMovedMap = false;
                        } else {
                            updateMapMarkers();
                        }
                    }
                });

                mGoogleMap.setOnCameraIdleListener(aggregatedListener);

                mCustomClusterItemRender = new CustomRenderer(mActivity, mGoogleMap, mClusterManager);
                mClusterManager.setRenderer(mCustomClusterItemRender);

                // Marker clicks must go through the ClusterManager for its cluster item click
                // listener to fire.
                mGoogleMap.setOnMarkerClickListener(mClusterManager);

                // The location manager is created only after the map is ready, because its
                // listener moves the camera. Until then mLocationManager is null and onResume
                // skips registering updates.
                setupLocationManager();
            }
        });
    }

    /**
     * Walks every marker drawn by the ClusterManager. A marker whose title equals the selected
     * affiliate's name gets the selected icon; the others get their own icon back through the
     * renderer. The match is by name, so any marker sharing that name is highlighted too.
     */
    public void reloadSelectedMarker(){
        for(Marker m : mClusterManager.getMarkerCollection().getMarkers()){
            if (mSelectedAffiliate != null && m.getTitle().equals(mSelectedAffiliate.getName())){
                m.setIcon(getBitmapDescriptor(R.drawable.ic_selected_marker));
            } else {
                AffiliateMarker affiliateMarker = mCustomClusterItemRender.getClusterItem(m);
                try {
                    m.setIcon(getBitmapDescriptor(affiliateMarker.getIconResourceId()));
                } catch (IllegalArgumentException e){
                    // If setting the icon throws IllegalArgumentException, the method falls back
                    // to a full marker reload.
                    updateMapMarkers();
                }
            }
        }
    }

    /**
     * Fills the info panel and records the selection; the filters button stays hidden while the
     * panel is shown.
     */
    private void selectedAffiliate(Affiliate affiliate, int affiliateIcon) {
        mFiltersButton.setVisibility(View.GONE);
        mSelectedMarkerTitle.setText(affiliate.getName());
        mSelectedMarkerProductTypes.setText(affiliate.printableAcceptedProductTypes());
        // The address and the printable phone numbers share one line.
        mSelectedMarkerAddress.setText(affiliate.getAddress() + " - Tel. " + affiliate.printablePhoneNumbers());

        mSelectedAffiliate = affiliate;
    }

    private void enableMapUserLocation() {
        // Enable my location layer if the location permission was granted.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
            // The built-in my-location button is turned off; the fragment's own current location
            // button takes its place.
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        } else {
            Log.e(TAG, "Location permission not granted");
        }
    }

    private void updateMapMarkers() {
        Log.i(TAG, "Update Map Markers");
        if (mGoogleMap != null) {
            // Removes all cluster items and everything drawn on the map before the request; the
            // new markers arrive through addAffiliatesToMap.
            mClusterManager.clearItems();
            mGoogleMap.clear();
            // The bounds recorded here become the reference area for the idle handler's distance
            // check.
            mCurrentMapBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            // A copy, as the quick filter buttons change mFastFilters while the request runs.
            loadAffiliates(
                    "",
                    mGoogleMap.getCameraPosition().target,
                    distanceFromCenter(mCurrentMapBounds),
                    new ArrayList<>(mFastFilters),
                    null,
                    null,
                    null,
                    null
            );
        } else {
            Log.e(TAG, "Map is not loaded yet");
        }
    }

    /**
     * Returns the half-diagonal of the bounds: meters from the center to the north-east corner,
     * rounded. A visible area of 1.2 km by 0.9 km has a 1.5 km diagonal and gives 750.
     * Location.distanceBetween writes the distance into results[0]; further slots only receive
     * bearings.
     */
    private int distanceFromCenter(LatLngBounds mapBounds) {
        float[] distance = new float[10];
        Location.distanceBetween(
                mapBounds.getCenter().latitude,
                mapBounds.getCenter().longitude,
                mapBounds.northeast.latitude,
                mapBounds.northeast.longitude,
                distance
        );
        return Math.round(distance[0]);
    }

    /**
     * Straight-line meters between the two points, rounded to an int.
     */
    private int distanceBetween(LatLng point1, LatLng point2) {
        float[] distance = new float[10];
        Location.distanceBetween(
                point1.latitude,
                point1.longitude,
                point2.latitude,
                point2.longitude,
                distance
        );
        return Math.round(distance[0]);
    }

    /**
     * True while the current camera move came from a gesture or a marker tap; the idle handler
     * reads it and resets it.
     */
    private boolean mUserMovedMap = false;

    /**
     * Hides the info panel, the result list and the search field. mSelectedAffiliate is kept, so
     * the highlighted icon survives a pan.
     */
    private void cleanMapView() {
        mSelectedMarkerInfoView.setVisibility(View.GONE);
        setSearchResultContainerVisibility(false);
        mSearchView.setVisibility(View.GONE);
        mSearchView.clearFocus();
        mSelectedMarkerTitle.setText("");
    }

    /**
     * Builds a camera position from the location and zoom, then animates or jumps to it; a null
     * location is only logged.
     */
    private void moveToLocation(Location location, float zoom, boolean animate) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(zoom)
                    .build();

            if (animate) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } else {
            Log.e(TAG, "Location null");
        }
    }

    /**
     * Each affiliate is wrapped with the current quick filter list and added as a cluster item.
     * cluster() at the end is what actually draws them on the map.
     */
    private void addAffiliatesToMap(List<Affiliate> affiliates) {
        Log.i(TAG, "Adding " + affiliates.size() + " markers to map");
        for (int index = 0; index < affiliates.size(); index++) {
            Affiliate affiliate = affiliates.get(index);
            AffiliateMarker affiliateMarker = new AffiliateMarker(affiliate, mFastFilters);
            mClusterManager.addItem(affiliateMarker);
        }

        // Dibujar markers mediante mClusterManager
        mClusterManager.cluster();
    }

    /**
     * Returns false when the permission is missing, after asking for it, with a rationale dialog
     * first if the system says one should be shown; the answer comes later in
     * onRequestPermissionsResult. Returns true when the permission is granted, even if GPS is off,
     * in which case a yes/no dialog offers the location settings.
     */
    public boolean checkLocationPermission() {
        Log.i(TAG, "Check permission");
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission not granted");

            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i(TAG, "Should ask for permission");

                new AlertDialog.Builder(mActivity)
                        .setTitle("Permiso de ubicaci\u00f3n")
                        .setMessage("Es necesario dar permiso para utilizar su ubicaci\u00f3n actual")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();

            } else {
                // No explanation needed, we can request the permission.
                Log.i(TAG, "Should not ask for permission");

                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }

            // false tells every caller not to touch location yet; requesting updates without the
            // permission would not work.
            return false;
        } else {
            Log.i(TAG, "Permission granted");

            try {
                // Check if location is enabled
                boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // With the permission granted and GPS off, every call, such as the one in each
                // onResume, shows this dialog again.
                if (!gpsEnabled) {
                    final WarningAlert gpsDisabledAlert = new WarningAlert();
                    gpsDisabledAlert.showDialog(mActivity, true,
                            getString(R.string.gps_disabled),
                            getString(R.string.yes),
                            getString(R.string.no),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gpsDisabledAlert.dismissDialog();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gpsDisabledAlert.dismissDialog();
                                }
                            }
                    );
                }
            } catch (Exception ex) {
                Log.e(TAG, "Could not check gps: " + ex.getMessage());
            }
        }
        // Reached only in the granted branch, whether GPS is on, off or could not be checked.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A granted result is checked again, and checkLocationPermission also warns if
                    // GPS is off. Only then are the my-location layer enabled and GPS updates
                    // registered.
                    if (ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && checkLocationPermission()) {
                        Log.i(TAG, "Request location updates");
                        enableMapUserLocation();
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                    }

                } else {
                    Log.i(TAG, "Permission denied");
                }
                return;
            }
        }
    }

    /**
     * Starts a GetAffiliatesTask unless one is already running, in which case the call is dropped
     * rather than queued. The progress bar stays visible until the task's result has been handled.
     */
    private void loadAffiliates(String searchText, LatLng location, int distanceFromCenter, List<String> acceptedTypes, List<String> stateFilters, List<String> cityFilters, List<String> localityFilters, List<String> categoryFilters) {
        Log.i(TAG, "Load Affiliates: distance from center" + distanceFromCenter);
        if (mGetAffiliatesTask != null) {
            return;
        }

        showProgress(true);
        mGetAffiliatesTask = new GetAffiliatesTask(
                searchText,
                location,
                distanceFromCenter,
                acceptedTypes,
                stateFilters,
                cityFilters,
                localityFilters,
                categoryFilters
        );
        // Runs on the AsyncTask executor; the result is delivered to onPostExecute on the UI
        // thread.
        mGetAffiliatesTask.execute((Void) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        // Registers again the GPS updates removed in onPause. mLocationManager is null until the
        // map is ready, so the first resume skips this.
        if (mLocationManager != null && checkLocationPermission()) {
            Log.i(TAG, "Request location updates");
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }

        if (mActivity != null) {
            // The menu badge is shown whenever the unread notification count is non-zero.
            mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(mActivity) != 0);
        }
    }

    /**
     * GPS updates stop while the screen is not shown; onResume registers them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The MapView gets every lifecycle call forwarded.
        mMapView.onPause();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed before the fragment's own teardown.
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the map.
        mMapView.onLowMemory();
    }

    /**
     * Runs one affiliate request off the UI thread. All parameters are kept so an expired token
     * can be refreshed and the same request repeated.
     */
    private class GetAffiliatesTask extends AsyncTask<Void, Void, List<Affiliate>> {

        private final ServerUtils serverUtils;
        private String exceptionMessage;
        /**
         * doInBackground cannot throw to the UI thread, so the exception is stored and
         * onPostExecute branches on it.
         */
        private Exception exception;
        private String searchText;
        private LatLng location;
        private int distanceFromCenter;
        private List<String> typeFilters;
        private List<String> stateFilters;
        private List<String> cityFilters;
        private List<String> localityFilters;
        private List<String> categoryFilters;

        GetAffiliatesTask(String text, LatLng location, int distanceFromCenter, List<String> typeFilters, List<String> stateFilters, List<String> cityFilters, List<String> localityFilters, List<String> categoryFilters) {
            // ServerUtils is built when the task is constructed, on the calling thread.
            serverUtils = new ServerUtils(mActivity);
            this.location = location;
            this.distanceFromCenter = distanceFromCenter;
            this.searchText = text;
            this.categoryFilters = categoryFilters;
            this.stateFilters = stateFilters;
            this.cityFilters = cityFilters;
            this.localityFilters = localityFilters;
            this.typeFilters = typeFilters;

        }

        @Override
        protected List<Affiliate> doInBackground(Void... params) {
            try {
                // getAffiliates takes the category filters fourth and the type filters last, a
                // different order from this constructor's parameters.
                return serverUtils.getAffiliates(searchText, location, distanceFromCenter, categoryFilters, stateFilters, cityFilters, localityFilters, typeFilters);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Affiliate> affiliates) {
            // Cleared first, so the retry after a token refresh, or any later request, is not
            // dropped by loadAffiliates.
            mGetAffiliatesTask = null;
            if (exception == null) {
                showProgress(false);
                if (affiliates != null) {
                    // A zero radius, from a text search or the filter screen, sends results to the
                    // list, and an empty list only shows a toast. Any other radius adds the
                    // results to the map; an empty map result adds nothing.
                    if (distanceFromCenter == 0) {
                        mSearchResults = affiliates;
                        if(affiliates.size() > 0) {
                            setupSearchResultsListView(mSearchResults);
                            mSearchResultContainer.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(mActivity, "No hubo resultados", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        addAffiliatesToMap(affiliates);
                    }
                } else {
                    // A null result without an exception is only logged; the progress bar is
                    // already hidden.
                    Log.e(TAG, "Error getting affiliates");
                }
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // An expired token is refreshed and the same request repeated. The progress bar
                // stays up during the refresh; if the refresh fails, it is hidden and the error
                // shown.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        Log.i(TAG, "Token updated: load Affiliates again");
                        loadAffiliates(
                                searchText,
                                location,
                                distanceFromCenter,
                                typeFilters,
                                stateFilters,
                                cityFilters,
                                localityFilters,
                                categoryFilters
                        );
                    }

                    @Override
                    public void tokenUpdateFailed(String message) {
                        showProgress(false);
                        showError(message);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "GetAffiliates Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task is reported as a generic load error and frees the slot for the next
            // request.
            showProgress(false);
            mGetAffiliatesTask = null;
            showError(getResources().getString(R.string.get_affiliates_error));
        }
    }

    /**
     * Fills the list with the given results. The click handler reads the captured list by
     * position, then selects the affiliate, passing 0 as its icon.
     */
    private void setupSearchResultsListView(final List<Affiliate> affiliates) {
        setSearchResultContainerVisibility(true);
        mSearchResultAdapter = new SearchResultAdapter(affiliates);
        mSearchResultsListView.setAdapter(mSearchResultAdapter);
        mSearchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Search result clicked");
                setSearchResultContainerVisibility(false);
                // The rows shown are this list's, even after a later search without results.
                selectedAffiliate(affiliates.get(position), 0);
                // Reads the selection that selectedAffiliate has just stored.
                LatLng affiliateLocation = mSelectedAffiliate.getLocation();
                Location markerLoc = new Location("");
                markerLoc.setLatitude(affiliateLocation.latitude);
                markerLoc.setLongitude(affiliateLocation.longitude);
                // Uses the same zoom rule as a marker tap: at least DEFAULT_ZOOM_LEVEL, or the
                // current zoom if it is higher.
                moveToLocation(markerLoc, (mCurrentZoom <= DEFAULT_ZOOM_LEVEL) ? DEFAULT_ZOOM_LEVEL : mCurrentZoom, true);
                mSearchView.clearFocus();
                Utils.hideKeyboard(mActivity);
            }
        });
    }

    /**
     * The result list and the filters and location buttons are never shown together.
     */
    private void setSearchResultContainerVisibility(boolean visible) {
        if(visible) {
            mSearchResultContainer.setVisibility(View.VISIBLE);
            mFiltersButton.setVisibility(View.GONE);
            mCurrentLocationButton.setVisibility(View.GONE);
        } else {
            mSearchResultContainer.setVisibility(View.GONE);
            mFiltersButton.setVisibility(View.VISIBLE);
            mCurrentLocationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the progress bar before the error HUD is shown.
     */
    private void showError(String errorMsg) {
        showProgress(false);
        HudUtils.showError(mActivity, errorMsg);
    }

    private void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Forwards each idle event to every registered listener, in registration order.
     */
    public class MultiOnCameraIdleListener implements GoogleMap.OnCameraIdleListener {
        private List<GoogleMap.OnCameraIdleListener> mListeners = new ArrayList<>();

        public void registerListener(final GoogleMap.OnCameraIdleListener listener) {
            mListeners.add(listener);
        }

        @Override
        public void onCameraIdle() {
            // A listener registered twice is called twice.
            for (GoogleMap.OnCameraIdleListener l : mListeners) {
                l.onCameraIdle();
            }
        }
    }

    /**
     * List adapter over the search results, with one row layout for all items.
     */
    public class SearchResultAdapter extends BaseAdapter {
        private List<Affiliate> mAffiliates;

        public SearchResultAdapter(List<Affiliate> affiliates) {
            mAffiliates = affiliates;
        }

        @Override
        public int getCount() {
            return mAffiliates.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem returns null, so the click handler reads the list given to this adapter by
            // position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0; the click handler relies on the position instead.
            return 0;
        }

        /**
         * Reuses convertView when given, otherwise inflates a new row, then fills in the name,
         * product types, address and phones.
         */
        private View getSearchResultView(Affiliate affiliate, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if(view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_search_result, viewGroup, false);
            }

            TextView nameTextView = (TextView) view.findViewById(R.id.search_result_name);
            nameTextView.setText(affiliate.getName());

            TextView subtitle1TextView = (TextView) view.findViewById(R.id.search_result_subtitle1);
            subtitle1TextView.setText(affiliate.printableAcceptedProductTypes());

            TextView subtitle2TextView = (TextView) view.findViewById(R.id.search_result_subtitle2);
            subtitle2TextView.setText(affiliate.getAddress());

            TextView phoneTextView = (TextView) view.findViewById(R.id.search_result_phone);
            phoneTextView.setText(affiliate.printablePhoneNumbers());

            ImageView phoneIcon = (ImageView) view.findViewById(R.id.phone_icon);
            // The phone icon is hidden when the printable phone text is empty.
            phoneIcon.setVisibility(phoneTextView.getText().toString().equals("") ? View.GONE : View.VISIBLE);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            return getSearchResultView(mAffiliates.get(position), convertView, viewGroup);
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type means any recycled row already has this layout.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Decides when items are grouped and which icon each single marker gets.
     */
    public class CustomRenderer extends DefaultClusterRenderer<AffiliateMarker> {

        /**
         * The comparison below is strict, so a cluster needs 11 or more items.
         */
        private static final int MIN_CLUSTER_SIZE = 10;

        public CustomRenderer(Context context, GoogleMap map, ClusterManager<AffiliateMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<AffiliateMarker> cluster) {
            // At zoom 15, a group of 12 is drawn as a cluster while a group of 10 is drawn as
            // separate markers; at zoom 17 or more nothing clusters.
            return shouldCluster && cluster.getSize() > MIN_CLUSTER_SIZE;
        }

        @Override
        protected void onBeforeClusterItemRendered(AffiliateMarker item, MarkerOptions markerOptions){
            // With no activity attached, the icon is left unset and the default marker image is
            // used.
            if (mActivity != null) {
                Affiliate affiliate = item.getAffiliate();
                String affiliateId = affiliate.getUid();
                int iconResourceId = item.getIconResourceId();

                // Matched by uid here, while reloadSelectedMarker matches by marker title.
                if (mSelectedAffiliate != null && affiliateId.equals(mSelectedAffiliate.getUid())){
                    iconResourceId = R.drawable.ic_selected_marker;
                }

                // Icons come from the shared cache, so marker re-renders reuse the existing
                // descriptors.
                markerOptions.icon(getBitmapDescriptor(iconResourceId));
            }
        }
    }

}
