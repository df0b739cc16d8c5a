/*
 * Shows the affiliate locations of one promotion as pins on an embedded map, with a detail panel
 * for the pin the user selects. onCreate reads the affiliates and the store name from the intent
 * extras and wires the panel views. It then sets up the MapView, whose lifecycle calls are
 * forwarded by hand from the activity callbacks. Once the map is ready, click and camera listeners
 * are attached. Once the map has loaded, each affiliate gets a marker, stored in allMarkersMap so
 * a tapped marker can be traced back to its affiliate. The selected affiliate is filled by marker
 * taps, cleared by map taps or gestures, and read by the button that opens it in an external maps
 * app.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.MyLocationManager;
import ixdebex.uy.mobile.beneficiaries.model.PromotionAffiliate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PromotionLocationsActivity extends AppCompatActivity {

	private static final String TAG = "PromoLocationsActivity";
	public static final String ARG_PROMOTION_AFFILIATES = "ARG_PROMOTION_AFFILIATES";
	public static final String ARG_PROMOTION_STORE_NAME = "ARG_PROMOTION_STORE_NAME";

	/**
	 * Minimum zoom used when centering on a selected pin; if the current zoom is already closer,
	 * the current zoom is kept instead.
	 */
	public static final int DEFAULT_ZOOM_LEVEL = 17;
	private GoogleMap mGoogleMap;
	/**
	 * Last zoom reported by the camera change listener; it stays 0 until the first report, so the
	 * first selection always zooms to DEFAULT_ZOOM_LEVEL.
	 */
	private float mCurrentZoom;
	private MapView mMapView;
	private boolean mUserMovedMap = false;
	private String mStoreName;

	// Detail Views
	private View mSelectedMarkerInfoView;
	private TextView mSelectedMarkerTitle;
	private TextView mSelectedMarkerAddress;
	private TextView mSelectedMarkerPhones;
	private TextView mSelectedMarkerOpeningTimes;

	// Location
	private MyLocationManager.MyLocationManagerListener mLocationListener;
	private MyLocationManager mMyLocationManager;
	private Location mCurrentLocation;

	// Promotion
	private List<PromotionAffiliate> promotionAffiliates = new ArrayList<>();
	/**
	 * Keyed by the Marker object the map returns in addPromotionAffiliateToMap, which is the same
	 * object handed back to the marker click listener.
	 */
	private Map<Marker, PromotionAffiliate> allMarkersMap = new HashMap<>();
	/**
	 * Affiliate whose details the panel shows; null after cleanMapView, in which case the maps
	 * button does nothing.
	 */
	private PromotionAffiliate mSelectedPromotionAffiliate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_promotion_locations);

		Bundle arguments = getIntent().getExtras();
		// The store name is read only when the affiliates list is present. Without affiliates the
		// views are still built, the map shows no pins and the error is only logged.
		if (arguments != null && arguments.containsKey(ARG_PROMOTION_AFFILIATES)) {
			promotionAffiliates = arguments.getParcelableArrayList(ARG_PROMOTION_AFFILIATES);
			if (arguments.containsKey(ARG_PROMOTION_STORE_NAME)) {
				mStoreName = arguments.getString(ARG_PROMOTION_STORE_NAME);
			}
		} else {
			Log.e(TAG, "Missing Promotion Affiliates");
		}

		mSelectedMarkerInfoView = findViewById(R.id.selected_marker_info_container);
		mSelectedMarkerTitle = (TextView) findViewById(R.id.selected_marker_title);
		// The title is set once here because every pin belongs to the same store; cleanMapView
		// clears the other panel fields but not this one.
		mSelectedMarkerTitle.setText(mStoreName);
		mSelectedMarkerAddress = (TextView) findViewById(R.id.selected_marker_address);
		mSelectedMarkerPhones = (TextView) findViewById(R.id.selected_marker_phones);
		mSelectedMarkerOpeningTimes = (TextView) findViewById(R.id.selected_marker_opening_times);
		ImageButton mapsButton = (ImageButton) findViewById(R.id.selected_marker_google_map_button);
		mapsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedPromotionAffiliate != null) {
					double latitude = mSelectedPromotionAffiliate.getLocation().latitude;
					double longitude = mSelectedPromotionAffiliate.getLocation().longitude;
					// Opens the selected location in an external maps app
					String uri = "geo:"+latitude+","+longitude+"?q=("+mStoreName+")@"+latitude+","+longitude;
					// For latitude 10.5, longitude 20.25 and store name Shop, the string is
					// geo:10.5,20.25?q=(Shop)@10.5,20.25, which places a labelled point at those
					// coordinates.
					Uri gmMapURL = Uri.parse(uri);
					Log.i(TAG, "String: " + uri);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmMapURL);
					startActivity(mapIntent);
				}
			}
		});

		setupGoogleMap(savedInstanceState);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded so the map resumes rendering whenever the activity returns to the foreground.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map view is torn down before the activity's own onDestroy runs.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	private void setupGoogleMap(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.map_view);
		// MapView needs its lifecycle calls forwarded by hand. onCreate must come before
		// getMapAsync, and onResume is sent right away so the map starts rendering, and again
		// from onResume.
		mMapView.onCreate(savedInstanceState);
		mMapView.onResume();
		try {
			// A failure here is only logged, and setup continues on to getMapAsync.
			MapsInitializer.initialize(this);
		} catch (Exception e) {
			Log.e(TAG, "Map initialization failed: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mGoogleMap = googleMap;
				Log.i(TAG, "onMapReady");

				// Called here because setMyLocationEnabled needs a map instance, which only exists
				// once this callback runs.
				enableMapUserLocation();

				mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						moveToPromotionAffiliateAndShowDetail(marker);
						// Returning true consumes the tap, so the map's default info window and
						// recentering are skipped in favour of the custom panel.
						return true;
					}
				});

				mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						// Tapping empty map hides the panel and drops the selection.
						cleanMapView();
					}
				});
				mGoogleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
					@Override
					public void onCameraMoveStarted(int code) {
						// Only user gestures clear the panel. The camera animations started by
						// moveToPromotionAffiliateAndShowDetail report a different reason, so they
						// leave the newly shown details in place.
						if (code == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
							Log.i("OnCameraMoveStarted", "The user gestured on the map.");

							mUserMovedMap = true;
							cleanMapView();
						} else if (code == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
							Log.i("OnCameraMoveStarted", "The user tapped something on the map.");
						} else if (code == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
							Log.i("OnCameraMoveStarted", "The app moved the camera.");
						}
					}
				});

				mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
					@Override
					public void onCameraIdle() {

					}
				});
				mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						// Keeps the zoom current so that selecting a pin does not zoom back out
						// past the user's level.
						mCurrentZoom = cameraPosition.zoom;
					}
				});

				mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						// Markers are added only after the map has loaded, because the
						// bounds-based camera update in showAllPromotionsOnMap needs the map laid
						// out.
						addPromotionAffiliatesToMap(promotionAffiliates);

						// With several affiliates, the camera frames them all. With exactly one,
						// its only marker is selected, which centers on it and opens its panel.
						// With none, the map keeps its default camera.
						if (promotionAffiliates.size() > 1) {
							showAllPromotionsOnMap();
						} else if (!allMarkersMap.isEmpty()) {
							Marker marker = allMarkersMap.keySet().iterator().next();
							moveToPromotionAffiliateAndShowDetail(marker);
						}
					}
				});
			}
		});
	}

	/**
	 * Shows the panel, centers on the marker, and fills the panel from the affiliate mapped to
	 * that marker. The zoom is the larger of DEFAULT_ZOOM_LEVEL and the current zoom: at 12 the
	 * camera goes to 17, and at 19 it stays at 19.
	 */
	private void moveToPromotionAffiliateAndShowDetail(Marker marker) {
		mSelectedMarkerInfoView.setVisibility(View.VISIBLE);

		// The marker position is wrapped in a Location only because moveToLocation takes one; the
		// provider name is never read.
		Location markerLocation = new Location("");
		markerLocation.setLatitude(marker.getPosition().latitude);
		markerLocation.setLongitude(marker.getPosition().longitude);

		mUserMovedMap = true;
		moveToLocation(markerLocation,
				mCurrentZoom <= DEFAULT_ZOOM_LEVEL ? DEFAULT_ZOOM_LEVEL : mCurrentZoom,
				true);
		PromotionAffiliate promotionAffiliate = allMarkersMap.get(marker);
		mSelectedMarkerAddress.setText(promotionAffiliate.getAddress());
		mSelectedMarkerOpeningTimes.setText("Horarios: " + promotionAffiliate.printableOpeningTimes());
		mSelectedMarkerPhones.setText("Tel.: " + promotionAffiliate.printablePhones());
		mSelectedPromotionAffiliate = promotionAffiliate;
	}

	/**
	 * Registers a listener with the shared MyLocationManager. The listener requests updates again
	 * once permission is granted and stores each new fix in mCurrentLocation.
	 */
	private void setupLocationManager() {
		mMyLocationManager = MyLocationManager.getInstance(this);
		mLocationListener = new MyLocationManager.MyLocationManagerListener() {

			@Override
			public void onLocationPermissionGranted() {
				Log.i(TAG, "onLocationPermissionGranted");
				mMyLocationManager.requestLocationUpdates(PromotionLocationsActivity.this, mLocationListener);
			}

			@Override
			public void onLocationPermissionDenied() {

			}

			@Override
			public void onLocationPermissionNotRequested() {

			}

			@Override
			public void onLocationChanged(Location location) {
				Log.i(TAG, "onLocationChanged");
				mCurrentLocation = location;
			}

			@Override
			public void onLocationFailed() {

			}
		};
		mMyLocationManager.requestLocationUpdates(PromotionLocationsActivity.this, mLocationListener);
	}

	private void enableMapUserLocation() {
		// setMyLocationEnabled requires the fine location permission, so the user's location dot
		// is shown only if that permission was already granted.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mGoogleMap.setMyLocationEnabled(true);
			// The location dot stays visible, but the map's built-in recenter button is hidden.
			mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
		} else {
			Log.e(TAG, "Location permission not granted");
		}
	}

	/**
	 * Hides and empties the detail fields and clears the selection, so the maps button becomes
	 * inactive until another pin is tapped.
	 */
	private void cleanMapView() {
		Log.i(TAG, "Clean MapView");
		mSelectedMarkerInfoView.setVisibility(View.GONE);
		mSelectedMarkerAddress.setText("");
		mSelectedMarkerOpeningTimes.setText("");
		mSelectedMarkerPhones.setText("");
		mSelectedPromotionAffiliate = null;
	}

	/**
	 * Fits the camera to the bounding box of all markers, with 80 pixels of padding. It is only
	 * called after markers were added for more than one affiliate, so the builder always has
	 * points to include.
	 */
	private void showAllPromotionsOnMap() {
		mSelectedMarkerInfoView.setVisibility(View.GONE);

		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for (Marker marker : allMarkersMap.keySet()) {
			boundsBuilder.include(marker.getPosition());
		}
		LatLngBounds bounds = boundsBuilder.build();
		int padding = 80;
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		mGoogleMap.animateCamera(cameraUpdate);
	}

	/**
	 * A null location is ignored. The animated flag chooses a smooth animateCamera over an
	 * immediate moveCamera.
	 */
	private void moveToLocation(Location location, float zoomLevel, boolean animated) {
		if (location != null) {

			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(latLng)
					.zoom(zoomLevel)
					.build();
			if (animated) {
				mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			} else {
				mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}

	private void addPromotionAffiliatesToMap(List<PromotionAffiliate> promotionAffiliates) {
		for (int i = 0; i < promotionAffiliates.size(); i++) {
			addPromotionAffiliateToMap(promotionAffiliates.get(i));
		}
	}

	/**
	 * Every pin uses the store name as its title and the same promo icon. The returned Marker
	 * becomes the key that later finds this affiliate.
	 */
	private void addPromotionAffiliateToMap(PromotionAffiliate promotionAffiliate) {
		Marker marker = mGoogleMap.addMarker(new MarkerOptions()
				.position(promotionAffiliate.getLocation())
				.title(mStoreName)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_promo_pin)));
		allMarkersMap.put(marker, promotionAffiliate);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult");
		// Only the location permission request code is passed on to MyLocationManager, which
		// reports the outcome through its listener.
		if (requestCode == MyLocationManager.MY_PERMISSIONS_REQUEST_LOCATION) {
			mMyLocationManager.handleRequestPermissionsResult(this, permissions, grantResults);
		}
	}

}
