/*
 * Robolectric tests of the promotion map screen: a pin per branch, fitting the camera, the info
 * panel for a tapped pin, the intent for a maps app, and the cases of one branch and none.
 * openLocations walks from login through the promotions screen, with location denied, into a
 * promotion's detail and its map button. It then captures the GoogleMap through getMapAsync into
 * the map field that the tests and pinAt read. That field is written by the callback, so each path
 * waits for it to be non-null before use.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ixdebex.uy.mobile.beneficiaries.helper.MyLocationManager;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionDetailActivity;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionLocationsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A promotion's branches on a map, from the promotion's detail. */
public class PromotionLocationsTest extends AppTestCase {

    /**
     * Set by the getMapAsync callback, and null until that callback runs.
     */
    private GoogleMap map;

    @Test
    public void pinPerBranchFittedPanelOnTapMapsIntentAndMapTapHides() throws Exception {
        Activity locations = openLocations(2);   // 20% en pizzas, 3 branches
        waitFor("pins", () -> map.getMarkers().size() == 3);
        // The short advance lets the camera move queued after the pins run before its position is
        // read.
        advance(10);
        // A zoom above 12 together with every pin inside the visible bounds shows the camera was
        // fitted to the pins.
        assertTrue("camera not fitted to the pins", map.getCameraPosition().zoom > 12);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker pin : map.getMarkers()) {
            assertTrue("pin off screen: " + pin.getPosition(), visible.contains(pin.getPosition()));
        }
        View panel = locations.findViewById(R.id.selected_marker_info_container);
        assertEquals(View.GONE, panel.getVisibility());

        // pinAt matches by exact LatLng equality, so these coordinates must equal the backend's
        // values to the last digit.
        Marker pin = pinAt(new LatLng(-34.917717, -56.147491));
        map.performMarkerClick(pin);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Pizzería Trouville", text(panel, R.id.selected_marker_title));
        assertEquals("Gaboto 404", text(panel, R.id.selected_marker_address));
        assertEquals("Horarios: Lunes a viernes de 8:00 a 20:00 - Sábados de 9:00 a 13:00",
                text(panel, R.id.selected_marker_opening_times));
        assertEquals("Tel.: 2462 0200", text(panel, R.id.selected_marker_phones));

        // The geo URI repeats the coordinates, with the branch name in parentheses as a label in
        // the q parameter.
        locations.findViewById(R.id.selected_marker_google_map_button).performClick();
        Intent geo = shadowOf(locations).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:-34.917717,-56.147491?q=(Pizzería Trouville)@-34.917717,-56.147491", geo.getData().toString());

        // A tap on the map away from any pin hides the panel again.
        map.performMapClick(new LatLng(-34.95, -56.10));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void singleBranchIsSelectedAndCentred() throws Exception {
        Activity locations = openLocations(3);   // Café Brasilero, one branch
        waitFor("pin", () -> map.getMarkers().size() == 1);
        advance(10);
        // With one branch the panel shows without a tap and the camera centres on it at the
        // default zoom, within 0.01, instead of fitting bounds.
        assertEquals(View.VISIBLE, locations.findViewById(R.id.selected_marker_info_container).getVisibility());
        assertEquals("Colonia 2765", text(locations.getWindow().getDecorView(), R.id.selected_marker_address));
        assertEquals(new LatLng(-34.916203, -56.202821), map.getCameraPosition().target);
        assertEquals(PromotionLocationsActivity.DEFAULT_ZOOM_LEVEL, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void withoutBranchesTheMapOpensWithoutPins() throws Exception {
        // Built with no intent extras, so there is no promotion and no branch to draw.
        PromotionLocationsActivity locations = Robolectric.buildActivity(PromotionLocationsActivity.class).setup().get();
        ((MapView) locations.findViewById(R.id.map_view)).getMapAsync(googleMap -> map = googleMap);
        waitFor("map", () -> map != null);
        // Lets any pin drawing run before the empty-markers check.
        advance(100);
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(View.GONE, locations.findViewById(R.id.selected_marker_info_container).getVisibility());
    }

    /** From the app's start: Promotions (location denied), the promotion at row, its map button. */
    private Activity openLocations(int row) throws Exception {
        final MainActivity main = startLoggedIn("maria.fernandez@correo.com.uy", "Clave1234");
        navigate(main, R.id.drawer_promotions);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The permission is denied through the shadow and the result is handed to the activity
        // directly, so the promotions load runs without a location.
        shadowOf(app).denyPermissions(fine);
        main.onRequestPermissionsResult(MyLocationManager.MY_PERMISSIONS_REQUEST_LOCATION, fine, new int[]{PackageManager.PERMISSION_DENIED});
        final ListView list = (ListView) main.findViewById(R.id.promotions_listview);
        waitFor("promotions list", () -> list.getAdapter() != null);

        // Position 0 of the promotions list is the featured header, so row counts promotions from
        // 1.
        shadowOf(list).performItemClick(row);
        final PromotionDetailActivity detail = follow(main, PromotionDetailActivity.class);
        // The map button is hidden until the detail has loaded with branches, so the click has to
        // wait for it.
        waitFor("detail", () -> detail.findViewById(R.id.promotion_detail_show_map).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.promotion_detail_show_map).performClick();
        PromotionLocationsActivity locations = follow(detail, PromotionLocationsActivity.class);
        ((MapView) locations.findViewById(R.id.map_view)).getMapAsync(googleMap -> map = googleMap);
        waitFor("map", () -> map != null);
        return locations;
    }

    private Marker pinAt(LatLng position) {
        // Throws AssertionError if no pin has exactly the given position.
        List<Marker> pins = map.getMarkers();
        for (Marker pin : pins) {
            if (pin.getPosition().equals(position)) return pin;
        }
        throw new AssertionError("no pin at " + position);
    }
}
