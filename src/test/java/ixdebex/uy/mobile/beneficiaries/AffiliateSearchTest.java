package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixdebex.uy.mobile.beneficiaries.ui.affiliates.AffiliateFiltersActivity;
import ixdebex.uy.mobile.beneficiaries.ui.affiliates.AffiliatesFragment;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 and J26: the affiliates text search and the filters screen, both listing shops. */
public class AffiliateSearchTest extends AppTestCase {

    private MainActivity main;
    private View root;
    private GoogleMap map;

    @Test
    public void searchListsMatchingShopsAndATapMovesTheMapThere() throws Exception {
        openAffiliates();
        root.findViewById(R.id.search_button).performClick();
        SearchView search = root.findViewById(R.id.affiliates_searchview);
        ListView list = root.findViewById(R.id.search_result_list);

        search.setQuery("zzz", true);
        waitFor("no results", () -> "No hubo resultados".equals(latestToast()));
        search.setQuery("farmacia", true);
        waitFor("results", () -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.search_result_container).getVisibility());
        assertEquals(Arrays.asList("Farmacia San Roque", "Farmacia Nueva", "Farmacia El Tunel", "Farmacia Pasteur",
                "Farmacia Rodó", "Farmacia Salto Centro"), resultNames(list));

        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
        waitFor("camera on Farmacia Pasteur", () -> near(new LatLng(-34.91404, -56.166386), map.getCameraPosition().target));
        assertEquals(View.GONE, root.findViewById(R.id.search_result_container).getVisibility());
    }

    @Test
    public void filtersScreenLoadsItsOptionsAndItsSearchListsTheMatchingShops() throws Exception {
        openAffiliates();
        root.findViewById(R.id.filters_button).performClick();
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

        holder(categories, 2).findViewById(R.id.element_container).performClick();
        assertEquals(View.GONE, filters.findViewById(R.id.location_filters_view).getVisibility());
        filters.findViewById(R.id.search_button).performClick();
        assertTrue(filters.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());

        ListView list = root.findViewById(R.id.search_result_list);
        waitFor("results", () -> list.getAdapter() != null);
        List<String> names = resultNames(list);
        assertEquals(6, names.size());
        assertTrue(names.toString(), names.stream().allMatch(n -> n.startsWith("Estación de servicio")));
    }

    @Test
    public void searchRefreshesAnExpiredToken() throws Exception {
        openAffiliates();
        backend.expireAccessTokens();
        SearchView search = root.findViewById(R.id.affiliates_searchview);
        ListView list = root.findViewById(R.id.search_result_list);
        search.setQuery("farmacia", true);
        waitFor("results after the refresh", () -> list.getAdapter() != null);
        assertEquals(6, list.getAdapter().getCount());
    }

    /** Opens Afiliados from the drawer and waits for its map. */
    private void openAffiliates() throws Exception {
        main = startLoggedIn("maria.fernandez@correo.com.uy", "Clave1234");
        NavigationView navigation = main.findViewById(R.id.navigation);
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.drawer_affiliates));
        advance(350);
        waitFor("affiliates screen", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AffiliatesFragment);
        root = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((MapView) root.findViewById(R.id.map_view)).getMapAsync(m -> map = m);
        waitFor("map", () -> map != null);
    }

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
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> names(RecyclerView list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) holder(list, i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    private static boolean near(LatLng expected, LatLng actual) {
        return Math.abs(expected.latitude - actual.latitude) < 1e-6 && Math.abs(expected.longitude - actual.longitude) < 1e-6;
    }
}
