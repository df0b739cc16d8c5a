/*
 * Robolectric tests of the promotions screen: the category chip strip, the list with its featured
 * header, paging and refresh, search, the filters screen and its result, the detail screen, plus
 * two model checks. openPromotions logs in, opens promotions from the drawer, answers the location
 * permission request and waits for the list; it stores the MainActivity in main, which list()
 * reads. List position 0 is the featured header, so rows() starts at 1 and adapter counts are one
 * above the promotions shown: 21 for a first page of 20, 31 after a short second page of 10, 6 for
 * five supermarkets. Chips are read and tapped through their RecyclerView adapter and view
 * holders.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.content.Intent;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ixdebex.uy.mobile.beneficiaries.helper.MyLocationManager;
import ixdebex.uy.mobile.beneficiaries.model.LocationFilter;
import ixdebex.uy.mobile.beneficiaries.model.PromotionFilter;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionDetailActivity;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionCategoryFiltersView;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionFiltersActivity;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionSearchResultsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The promotions screen, its category strip, search, filters screen and detail. */
public class PromotionsTest extends AppTestCase {

    /**
     * Set by openPromotions, which every test calls before list() or any lookup on it.
     */
    private MainActivity main;

    @Test
    public void grantedPromptLoadsStripFeaturedListPagingAndRefresh() throws Exception {
        openPromotions(true);
        assertEquals(Arrays.asList("Gastronomía", "Supermercados", "Moda", "Entretenimiento",
                "Salud y belleza", "Viajes"), chipNames(main.findViewById(R.id.promotion_category_filters_view)));

        final ListView list = list();
        // getView(0) builds the header on its own, without a layout pass; its pager holds five
        // featured promotions.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Destacadas", text(header, R.id.promotions_featured_title));
        assertEquals(5, ((ViewPager) header.findViewById(R.id.promotions_featured_viewpager)).getAdapter().getCount());
        List<String> rows = rows(list);
        assertEquals(20, rows.size());
        assertEquals("2x1 en chivitos La Pasiva", rows.get(0));
        assertEquals("20% en pizzas Pizzería Trouville", rows.get(1));
        assertEquals("30% en pulseras Parque de diversiones", rows.get(19));

        // Position 20 is the last promotion of the first page, which requests page two: 31 is the
        // header plus 20 plus 10.
        list.setSelection(20);
        advance(100);
        waitFor("second page", () -> list.getAdapter().getCount() == 31);
        // Index 29 is the last of the 30 promotions, the end of the short second page.
        assertEquals("20% de lunes a jueves Posada Colonia", rows(list).get(29));

        pullToRefresh(main.findViewById(R.id.swiperefresh));
        // The refresh drops back to the header plus the first 20.
        waitFor("first page again", () -> list.getAdapter().getCount() == 21);
    }

    @Test
    public void aRefreshDuringAPageLoadAndAScrollDuringAReloadSkipNoPage() throws Exception {
        openPromotions(false);
        // Reaching the end starts page two, and the refresh issued during it must win, leaving the
        // header plus 20.
        reachEnd(list());
        pullToRefresh(main.findViewById(R.id.swiperefresh));
        finishBackgroundWork();
        assertEquals(21, list().getAdapter().getCount());
        reachEnd(list());
        waitFor("second page", () -> list().getAdapter().getCount() == 31);
        assertEquals("20% de lunes a jueves Posada Colonia", rows(list()).get(29));

        // A refresh followed straight away by a category tap: the scroll after them must load
        // nothing beyond the five supermarkets, 6 with the header.
        pullToRefresh(main.findViewById(R.id.swiperefresh));
        finishBackgroundWork();
        tapChip((RecyclerView) main.findViewById(R.id.recyclerview), 1, R.id.container);
        reachEnd(list());
        finishBackgroundWork();
        assertEquals(6, list().getAdapter().getCount());
    }

    @Test
    public void aCategoryWithoutLogoShowsThePlaceholderIconEvenInAReusedChip() throws Exception {
        openPromotions(false);
        PromotionCategoryFiltersView strip = main.findViewById(R.id.promotion_category_filters_view);
        // urlLogo is JSON null, so this category has no logo URL.
        PromotionFilter noLogo = new PromotionFilter(new JSONObject("{\"id\":7,\"nombre\":\"Hogar\",\"urlLogo\":null,\"orden\":7}"));
        List<PromotionFilter> filters = new ArrayList<>(strip.getSelectedPromotionFilters());
        // setupView replaces the strip's categories with one that has a logo and one that doesn't,
        // keeping the current selection and a callback that does nothing.
        strip.setupView(Arrays.asList(new PromotionFilter(new JSONObject(
                "{\"id\":1,\"nombre\":\"Gastronomía\",\"urlLogo\":\"" + backend.baseUrl() + "/img/categoria/1.png\",\"orden\":1}")), noLogo),
                filters, promotionFilters -> { });
        RecyclerView chips = strip.findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = chips.getAdapter();
        // One holder is bound first to the category with a logo and then to the one without, as a
        // RecyclerView reuses a chip; the 100 ms advance gives any image load from the first bind
        // time to finish, so a late logo over the placeholder would fail the check.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(chips, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        advance(100);
        ImageView icon = holder.itemView.findViewById(R.id.filter_icon);
        assertNotNull(icon.getDrawable());
        // getCreatedFromResId names the resource the drawable was loaded from.
        assertEquals(R.drawable.ic_iconos_promos, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aCityWithoutLocalitiesStillTravelsInAParcel() throws Exception {
        // A state whose only city has no localities array.
        LocationFilter state = new LocationFilter(new JSONObject(
                "{\"id\":9,\"nombre\":\"Rocha\",\"ciudades\":[{\"id\":90,\"nombre\":\"Chuy\"}]}"));
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start, since reading from the position left by writing would find no
        // data.
        parcel.setDataPosition(0);
        assertEquals(state.getSubfilters(), LocationFilter.CREATOR.createFromParcel(parcel).getSubfilters());
    }

    @Test
    public void deniedPromptStillLoads() throws Exception {
        openPromotions(false);
        assertEquals(20, rows(list()).size());
        assertEquals(6, chipNames(main.findViewById(R.id.promotion_category_filters_view)).size());
    }

    @Test
    public void categoryChipReloadsListWithThatCategory() throws Exception {
        openPromotions(false);
        // Chip 1 is Supermercados, which holds five promotions.
        tapChip((RecyclerView) main.findViewById(R.id.recyclerview), 1, R.id.container);
        waitFor("supermarkets", () -> list().getAdapter().getCount() == 6);
        assertEquals(Arrays.asList("10% en carnicería Supermercado El Dorado", "15% los martes Supermercado La Colonial",
                "20% en frutas y verduras Súper Del Parque", "2x1 en lácteos Autoservice San Martín",
                "10% en bebidas Supermercado Los Andes"), rows(list()));

        // The chip off: the full list pages on although the last page was short.
        tapChip((RecyclerView) main.findViewById(R.id.recyclerview), 1, R.id.container);
        // 21 is the header plus a fresh first page of all promotions.
        waitFor("all promotions", () -> list().getAdapter().getCount() == 21);
        list().setSelection(20);
        advance(100);
        waitFor("second page", () -> list().getAdapter().getCount() == 31);
    }

    @Test
    public void expiredAccessTokenIsRenewedAndTheReloadRetried() throws Exception {
        openPromotions(false);
        // Every access token the backend issued is now invalid; the list still loading the Viajes
        // chip (position 5) shows the token was renewed and the request repeated.
        backend.expireAccessTokens();
        tapChip((RecyclerView) main.findViewById(R.id.recyclerview), 5, R.id.container);
        waitFor("travel", () -> list().getAdapter().getCount() == 5);
        assertEquals("10% en pasajes Buquebus", rows(list()).get(0));
    }

    @Test
    public void searchOpensResultsAndResultOpensDetail() throws Exception {
        openPromotions(false);
        main.findViewById(R.id.promotions_search_button).performClick();
        ((SearchView) main.findViewById(R.id.promotions_searchview)).setQuery("pizz", true);
        // Started intents with no component are dropped from the queue until the next one names an
        // activity, which is the results screen.
        waitFor("results screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        PromotionSearchResultsActivity results = follow(main, PromotionSearchResultsActivity.class);

        ListView resultList = (ListView) results.findViewById(R.id.promotion_search_listview);
        assertEquals(Collections.singletonList("20% en pizzas Pizzería Trouville"), rows(resultList));
        // Position 1 because rows() treats position 0 of this list as a header too.
        shadowOf(resultList).performItemClick(1);
        final PromotionDetailActivity detail = follow(results, PromotionDetailActivity.class);
        waitFor("detail", () -> !text(detail.getWindow().getDecorView(), R.id.promotion_detail_name).isEmpty());
        assertEquals("20% en pizzas Pizzería Trouville", text(detail.getWindow().getDecorView(), R.id.promotion_detail_name));
    }

    @Test
    public void filtersScreenReturnsChoiceAndListReloadsFiltered() throws Exception {
        openPromotions(false);
        main.findViewById(R.id.promotions_filter_button).performClick();
        PromotionFiltersActivity filters = follow(main, PromotionFiltersActivity.class);
        assertEquals(6, chipNames(filters.findViewById(R.id.promotion_category_filters_view)).size());

        tapChip((RecyclerView) filters.findViewById(R.id.recyclerview), 2, R.id.container);                 // Moda
        tapChip((RecyclerView) filters.findViewById(R.id.state_recycler_view), 0, R.id.element_container);    // Montevideo
        tapChip((RecyclerView) filters.findViewById(R.id.city_recycler_view), 0, R.id.element_container);     // Montevideo
        tapChip((RecyclerView) filters.findViewById(R.id.locality_recycler_view), 2, R.id.element_container); // Pocitos
        // Done sets RESULT_OK with the chosen filters; Robolectric doesn't deliver it to the
        // caller, so receiveResult hands it to main.
        filters.findViewById(R.id.promotion_filters_done_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
        shadowOf(main).receiveResult(filters.getIntent(), Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        // 2 is the header plus the one Moda promotion in Pocitos.
        waitFor("filtered list", () -> list().getAdapter().getCount() == 2);
        assertEquals(Collections.singletonList("15% en camisetas Deportes Centenario"), rows(list()));

        // Only a state this time: the earlier city and locality no longer apply.
        main.findViewById(R.id.promotions_filter_button).performClick();
        PromotionFiltersActivity again = follow(main, PromotionFiltersActivity.class);
        tapChip((RecyclerView) again.findViewById(R.id.state_recycler_view), 4, R.id.element_container);      // Salto
        again.findViewById(R.id.promotion_filters_done_button).performClick();
        shadowOf(main).receiveResult(again.getIntent(), Activity.RESULT_OK, shadowOf(again).getResultIntent());
        // Comparing the whole list checks both that the Salto filter applies and that the earlier
        // city and locality are gone.
        waitFor("Salto's list", () -> rows(list()).equals(Collections.singletonList("25% en jeans Moda Joven")));
    }

    @Test
    public void detailShowsPromotionAndMapButtonOnlyWithBranches() throws Exception {
        openPromotions(false);
        View detail = openDetail(1).getWindow().getDecorView();
        assertEquals("2x1 en chivitos La Pasiva", text(detail, R.id.promotion_detail_name));
        assertEquals("2x1 en chivitos en La Pasiva. Presentá tu tarjeta al pagar. No acumulable con otras promociones.",
                text(detail, R.id.promotion_detail_description));
        assertEquals("Válido hasta el 02/12/2026", text(detail, R.id.promotion_detail_expiration));
        assertEquals("Gastronomía", text(detail, R.id.promotion_detail_category));
        // The map button shows because this promotion has branches, and it is gone for the
        // branchless one below.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.promotion_detail_show_map).getVisibility());

        View withoutBranches = openDetail(6).getWindow().getDecorView();
        assertEquals("25% en combinados Sushi Go", text(withoutBranches, R.id.promotion_detail_name));
        assertEquals(View.GONE, withoutBranches.findViewById(R.id.promotion_detail_show_map).getVisibility());
    }

    private PromotionDetailActivity openDetail(int row) {
        shadowOf(list()).performItemClick(row);
        final PromotionDetailActivity detail = follow(main, PromotionDetailActivity.class);
        // The name is empty until the detail's data arrives, so a non-empty name marks the load as
        // done.
        waitFor("detail", () -> !text(detail.getWindow().getDecorView(), R.id.promotion_detail_name).isEmpty());
        return detail;
    }

    private void openPromotions(boolean grant) throws Exception {
        main = startLoggedIn("maria.fernandez@correo.com.uy", "Clave1234");
        navigate(main, R.id.drawer_promotions);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Opening promotions must have asked for fine location first; the test then answers that
        // request itself.
        assertEquals(fine[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) {
            // On the granted path both providers are enabled and a network fix near the given
            // coordinates is simulated for location-based loading.
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(app).grantPermissions(fine);
            main.onRequestPermissionsResult(MyLocationManager.MY_PERMISSIONS_REQUEST_LOCATION, fine, new int[]{PackageManager.PERMISSION_GRANTED});
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(-34.90);
            fix.setLongitude(-56.16);
            shadowOf(locationManager).simulateLocation(fix);
        } else {
            shadowOf(app).denyPermissions(fine);
            main.onRequestPermissionsResult(MyLocationManager.MY_PERMISSIONS_REQUEST_LOCATION, fine, new int[]{PackageManager.PERMISSION_DENIED});
        }
        waitFor("promotions list", () -> list().getAdapter() != null);
    }

    private static void tapChip(RecyclerView chips, int position, int containerId) {
        // Scrolls first because findViewHolderForAdapterPosition returns null for positions not
        // laid out; containerId picks the clickable view, which differs between category chips and
        // location elements.
        chips.scrollToPosition(position);
        advance(50);
        chips.findViewHolderForAdapterPosition(position).itemView.findViewById(containerId).performClick();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.promotions_listview);
    }

    private static List<String> chipNames(View strip) {
        RecyclerView chips = (RecyclerView) strip.findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = chips.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each position, so names of chips outside the visible
            // area are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(chips, 0);
            adapter.bindViewHolder(holder, i);
            names.add(text(holder.itemView, R.id.filter_name));
        }
        return names;
    }

    /** The promotion rows' texts (row 0 is the featured header). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getView with a null convertView inflates each row anew, so rows off screen are read as
        // well.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.promotion_item_name));
        }
        return rows;
    }
}
