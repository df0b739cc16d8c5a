/*
 * Drives the affiliates screen of MainActivity under Robolectric, against the backend the base
 * class resets before each test. Every test first calls openAffiliates, which logs in, navigates
 * from the drawer and fills the main, root and map fields that the rest of the class reads. Map
 * tests then answer the fine-location prompt with answerPrompt and feed GPS positions with fix.
 * They poll through waitFor until the markers (read by pins and marker) or the camera (compared by
 * near) reach the expected state. Search and filter tests read the result ListView and the filters
 * screen's RecyclerViews by binding item views with resultNames, holder and names.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ixdebex.uy.mobile.beneficiaries.ui.affiliates.AffiliateFiltersActivity;
import ixdebex.uy.mobile.beneficiaries.ui.affiliates.AffiliatesFragment;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The affiliates map around the device, its quick type filters, marker panel and location
 * button, the text search and the filters screen.
 */
public class AffiliatesTest extends AppTestCase {

    /**
     * The only permission answerPrompt expects: it asserts that this is the first permission in
     * the screen's last request, and it grants or denies only this one.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    // Beside Súper Del Parque, Pizzería Trouville and Panadería La Espiga (Pocitos).
    private static final LatLng POCITOS = new LatLng(-34.9110, -56.1540);

    /**
     * Set again by each openAffiliates call: the activity hosting the screen, the fragment's root
     * view, and the map handed over by getMapAsync. map stays null until that callback runs, which
     * is why openAffiliates waits on it.
     */
    private MainActivity main;
    private View root;
    private GoogleMap map;

    @Test
    public void mapCentresOnTheFixWithTypedPinsAndReloadsClusteredWhenZoomedOut() throws Exception {
        openAffiliates();
        answerPrompt(true);
        // The first fix after the grant is what the assertions below tie to centring the camera at
        // DEFAULT_ZOOM_LEVEL and loading nearby shops. The load answers from the background, so
        // the test polls for a known pin instead of asserting at once.
        fix(POCITOS);
        waitFor("shops around the fix", () -> pins().containsKey("Pizzería Trouville"));
        assertNear(POCITOS, map.getCameraPosition().target);
        assertEquals(AffiliatesFragment.DEFAULT_ZOOM_LEVEL, map.getCameraPosition().zoom, 0);
        // One snapshot of title to icon resource, so the three checks below all see the same set
        // of markers even if a reload starts in between.
        Map<String, Integer> pins = pins();
        assertEquals(R.drawable.ic_restaurant_pin, (int) pins.get("Pizzería Trouville"));
        assertEquals(R.drawable.ic_store_pin, (int) pins.get("Súper Del Parque"));
        assertFalse(pins.containsKey("Supermercado El Dorado")); // 3 km away

        // A user gesture out to zoom 12 must make the screen reload for the wider area. The wait
        // tells cluster markers apart by their generated bitmap icon, not by a resource id.
        map.performCameraGesture(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(POCITOS).zoom(12).build()));
        waitFor("clusters of the wider area", () -> map.getMarkers().stream()
                .anyMatch(m -> m.getIcon() != null && m.getIcon().getBitmap() != null));

        // Leaving the screen stops its GPS updates.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Navigating to another drawer item replaces this fragment. The assertion after it
        // requires that no GPS listener is left registered.
        navigate(main, R.id.drawer_products);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void quickTypeFilterTogglesAndReloadsTheMarkersWithThatType() throws Exception {
        openAffiliates();
        answerPrompt(true);
        fix(new LatLng(-34.9185, -56.1565)); // by Estación Axion Cordón and Parrillada El Fogón
        waitFor("shops around the fix", () -> pins().containsKey("Parrillada El Fogón"));
        View gasStation = root.findViewById(R.id.affiliate_filter_gas_station);

        // The first click turns the gas-station filter on. The wait also needs a non-empty map,
        // because an empty map in the middle of a reload would already lack the grill.
        gasStation.performClick();
        waitFor("only gas stations", () -> !pins().isEmpty() && !pins().containsKey("Parrillada El Fogón"));
        assertTrue(pins().containsKey("Estación de servicio Axion Cordón"));
        // Every remaining single-shop pin must carry the gas-station icon, so no other type
        // slipped through the filtered reload.
        assertEquals(Collections.singleton(R.drawable.ic_gas_station_pin), new HashSet<>(pins().values()));

        // A second click on the same view turns the filter off, and the reload must bring the
        // other types back.
        gasStation.performClick();
        waitFor("every type again", () -> pins().containsKey("Parrillada El Fogón"));
    }

    @Test
    public void markerTapShowsTheShopPanel() throws Exception {
        openAffiliates();
        answerPrompt(true);
        fix(POCITOS);
        waitFor("shops around the fix", () -> pins().containsKey("Pizzería Trouville"));

        // Tapping a marker fills the info panel from that shop's data: the title, the accepted
        // products joined with " - ", and the address and phone on one line.
        map.performMarkerClick(marker("Pizzería Trouville"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.pin_location_info_container).getVisibility());
        assertEquals("Pizzería Trouville", text(root, R.id.selected_marker_title));
        assertEquals("Ticket Restaurant - Ticket Alimentación", text(root, R.id.selected_marker_accepted_products));
        assertEquals("21 de Setiembre 3516 - Tel. 2934 0205", text(root, R.id.selected_marker_address));
        // The icon swap to the selected-marker drawable is polled rather than asserted right after
        // the click.
        waitFor("selected pin", () -> marker("Pizzería Trouville").getIcon().getResourceId() == R.drawable.ic_selected_marker);
    }

    @Test
    public void currentLocationButtonMovesTheCameraToTheDevice() throws Exception {
        openAffiliates();
        answerPrompt(true);
        fix(POCITOS);
        waitFor("shops around the fix", () -> pins().containsKey("Pizzería Trouville"));
        // Moves the camera away with a user gesture, to a different target at zoom 15.
        map.performCameraGesture(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(-34.88, -56.20)).zoom(15).build()));
        LatLng moved = new LatLng(-34.9060, -56.1750);
        // A later fix updates the device position, but the assertion on the next line requires
        // that the camera stays where the user left it.
        fix(moved);
        assertNear(new LatLng(-34.88, -56.20), map.getCameraPosition().target); // later fixes leave the camera

        // The button must centre on the latest fix (moved), not the first one, and restore
        // DEFAULT_ZOOM_LEVEL after the zoom-15 gesture.
        root.findViewById(R.id.current_location_button).performClick();
        waitFor("camera on the device", () -> near(moved, map.getCameraPosition().target));
        assertEquals(AffiliatesFragment.DEFAULT_ZOOM_LEVEL, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void deniedPromptLeavesTheMapAloneAndTheButtonAsksAgain() throws Exception {
        openAffiliates();
        answerPrompt(false);
        // With the prompt denied, a fix plus a second of main-looper time must leave the camera at
        // the map's initial (0, 0) target, with no markers loaded.
        fix(POCITOS);
        advance(1000);
        assertNear(new LatLng(0, 0), map.getCameraPosition().target);
        assertTrue(map.getMarkers().isEmpty());

        // Kept so that the request made by the button can be told apart by identity, which proves
        // a new prompt was raised and not the old one still standing.
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        root.findViewById(R.id.current_location_button).performClick();
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        assertEquals(FINE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void searchListsMatchingShopsAndATapMovesTheMapThere() throws Exception {
        openAffiliates();
        // No location prompt is answered in this test, so the results depend on the typed query
        // alone.
        root.findViewById(R.id.search_button).performClick();
        SearchView search = root.findViewById(R.id.affiliates_searchview);
        ListView list = root.findViewById(R.id.search_result_list);

        search.setQuery("farmacia", true);
        waitFor("results", () -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.search_result_container).getVisibility());
        // The rows are compared in the order the adapter holds them, so this assertion also fixes
        // the order of the search results.
        assertEquals(Arrays.asList("Farmacia San Roque", "Farmacia Nueva", "Farmacia El Tunel", "Farmacia Pasteur",
                "Farmacia Rodó", "Farmacia Salto Centro"), resultNames(list));
        // A search without results leaves the earlier rows on screen, and they can still be tapped.
        search.setQuery("zzz", true);
        waitFor("no results", () -> "No hubo resultados".equals(latestToast()));

        // Taps position 3, the fourth name in the list above, with a freshly bound row view. The
        // camera must reach that shop's coordinates within 1e-6 degrees, and the result container
        // must close.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
        waitFor("camera on Farmacia Pasteur", () -> near(new LatLng(-34.91404, -56.166386), map.getCameraPosition().target));
        assertEquals(View.GONE, root.findViewById(R.id.search_result_container).getVisibility());
    }

    @Test
    public void filtersScreenLoadsItsOptionsAndItsSearchListsTheMatchingShops() throws Exception {
        openAffiliates();
        root.findViewById(R.id.filters_button).performClick();
        // The filters screen is only requested here. The test builds it from the captured intent,
        // so the request can later be answered through receiveResult.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(AffiliateFiltersActivity.class.getName(), request.getComponent().getClassName());
        Activity filters = Robolectric.buildActivity(AffiliateFiltersActivity.class, request).setup().get();
        RecyclerView categories = filters.findViewById(R.id.affiliate_category_recycler_view);
        waitFor("filters", () -> categories.getAdapter() != null);

        assertEquals(Arrays.asList("Restaurante", "Supermercado", "Estación de servicio", "Farmacia", "Almacén",
                "Panadería", "Transporte"), names(categories, R.id.filter_item_textview));
        assertEquals(Arrays.asList("Ticket Alimentación", "Ticket Restaurant", "Ticket Combustible",
                "Ticket Transporte", "Compliments"),
                names(filters.findViewById(R.id.affiliate_type_recycler_view), R.id.filter_name));
        assertEquals(Arrays.asList("Montevideo", "Canelones", "Maldonado", "Colonia", "Salto"),
                names(filters.findViewById(R.id.state_recycler_view), R.id.filter_item_textview));

        // Picks the third category, index 2, which is the gas-station entry in the list checked
        // above. After this, the location filters section must be hidden.
        holder(categories, 2).findViewById(R.id.element_container).performClick();
        assertEquals(View.GONE, filters.findViewById(R.id.location_filters_view).getVisibility());
        // The search button must finish the filters screen. Its result code and intent are then
        // handed to MainActivity with receiveResult, as the host would deliver them.
        filters.findViewById(R.id.search_button).performClick();
        assertTrue(filters.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());

        ListView list = root.findViewById(R.id.search_result_list);
        waitFor("results", () -> list.getAdapter() != null);
        List<String> names = resultNames(list);
        // Six results, every one a gas station, show that the chosen category reached the search.
        assertEquals(6, names.size());
        assertTrue(names.toString(), names.stream().allMatch(n -> n.startsWith("Estación de servicio")));
    }

    @Test
    public void searchRefreshesAnExpiredToken() throws Exception {
        openAffiliates();
        // Expiring the tokens before the query means the search only returns its six rows if the
        // app obtains a new token on the way.
        backend.expireAccessTokens();
        SearchView search = root.findViewById(R.id.affiliates_searchview);
        ListView list = root.findViewById(R.id.search_result_list);
        search.setQuery("farmacia", true);
        waitFor("results after the refresh", () -> list.getAdapter() != null);
        assertEquals(6, list.getAdapter().getCount());
    }

    /**
     * Binds a fresh row view for each adapter position and reads its name. Positions that are not
     * on screen are read the same way.
     */
    private static List<String> resultNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.search_result_name));
        }
        return names;
    }

    /** The item view the list's adapter binds for position. */
    @SuppressWarnings("unchecked")
    private static View holder(RecyclerView list, int position) {
        // Creates and binds a holder outside the RecyclerView's own layout, so any position can be
        // read. The raw adapter type is what the unchecked suppression covers.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Reads one TextView per position through holder. textId differs per list: categories and
     * states use filter_item_textview, affiliate types use filter_name.
     */
    private static List<String> names(RecyclerView list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) holder(list, i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    /** Opens the affiliates screen from the drawer and waits for its map. */
    private void openAffiliates() throws Exception {
        // Starts from the splash screen with a stored session each time. A second call would
        // replace main, root and map.
        main = startLoggedIn("maria.fernandez@correo.com.uy", "Clave1234");
        navigate(main, R.id.drawer_affiliates);
        // The fragment is only in content_frame after navigate's delayed switch has run, so it is
        // polled before the root view is taken.
        waitFor("affiliates screen", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AffiliatesFragment);
        root = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((MapView) root.findViewById(R.id.map_view)).getMapAsync(m -> map = m);
        waitFor("map", () -> map != null);
    }

    /** The user answers the location prompt the screen showed, and MainActivity gets the result. */
    private void answerPrompt(boolean grant) {
        // Takes the request the screen made when it opened. This fails if the screen asked for
        // anything but fine location first.
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        assertEquals(FINE, prompt.requestedPermissions[0]);
        if (grant) {
            shadowOf(app).grantPermissions(FINE);
            // Granting also enables the GPS provider on the shadow LocationManager, ahead of the
            // simulated fixes that follow.
            shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        } else {
            shadowOf(app).denyPermissions(FINE);
        }
        // Answers with the prompt's own request code and permission list, so the result matches
        // the request that was pending.
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{grant ? PERMISSION_GRANTED : PERMISSION_DENIED});
    }

    /**
     * Builds a GPS Location stamped with the current time and hands it to the shadow manager's
     * listeners. It then idles the main looper, so work they posted runs before fix returns.
     */
    private void fix(LatLng where) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(where.latitude);
        location.setLongitude(where.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** Single-shop markers now on the map: title to icon resource. */
    private Map<String, Integer> pins() {
        // Markers without a title or icon are skipped. A later marker with a title already seen
        // overwrites the earlier entry.
        Map<String, Integer> pins = new HashMap<>();
        for (Marker m : map.getMarkers()) {
            if (m.getTitle() != null && m.getIcon() != null) pins.put(m.getTitle(), m.getIcon().getResourceId());
        }
        return pins;
    }

    private Marker marker(String title) {
        // get() throws NoSuchElementException when no marker has that title, which fails the
        // calling test.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private static boolean near(LatLng expected, LatLng actual) {
        // Allows 1e-6 degrees on each axis, about a tenth of a metre. For example, -34.9110
        // against -34.9110005 differs by 5e-7 and passes, while a difference of 2e-6 fails.
        return Math.abs(expected.latitude - actual.latitude) < 1e-6 && Math.abs(expected.longitude - actual.longitude) < 1e-6;
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        assertTrue(expected + " != " + actual, near(expected, actual));
    }
}
