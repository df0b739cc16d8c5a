/*
 * Shows a three-level location picker as horizontal lists of chips: states, then the cities of the
 * picked state, then the localities of the picked city. setupView builds the state list. A tap on
 * a chip toggles the selection for its level, rebinds that list to move the highlight, and
 * rebuilds the next level from the picked filter's subfilters, which clears every selection below
 * it. Each level keeps a selected index, -1 for none, and the selected filter object. The getters
 * return those objects, or null when nothing is chosen at that level.
 */
package ixdebex.uy.mobile.beneficiaries.ui.generic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.model.LocationFilter;

import java.util.ArrayList;
import java.util.List;

public class LocationFilterView extends LinearLayout {
    /**
     * One horizontal list per level; the city and locality lists are hidden while their level has
     * no options.
     */
    private RecyclerView mAffiliateStateRecyclerView;
    private RecyclerView mAffiliateCityRecyclerView;
    private RecyclerView mAffiliateLocalityRecyclerView;

    /**
     * -1 means nothing is selected; passed to an adapter it matches no position, so no chip is
     * highlighted.
     */
    private int mSelectedAffiliateStateFilterIndex = -1;
    private int mSelectedAffiliateCityFilterIndex = -1;
    private int mSelectedAffiliateLocalityFilterIndex = -1;

    /**
     * Kept alongside the index; the tap handlers compare it by reference to detect a second tap on
     * the same chip.
     */
    private LocationFilter mSelectedAffiliateStateFilter;
    private LocationFilter mSelectedAffiliateCityFilter;
    private LocationFilter mSelectedAffiliateLocalityFilter;

    private LocationFilterRecyclerViewAdapter mAffiliateStateViewAdapter;
    private LocationFilterRecyclerViewAdapter mAffiliateCityViewAdapter;
    private LocationFilterRecyclerViewAdapter mAffiliateLocalityViewAdapter;

    private List<LocationFilter> mStateFilters;

    public LocationFilterView(Context context) {
        this(context, null);
    }

    public LocationFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LocationFilterView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.location_filters_view, this);

        // Each list gets its own layout manager because a LayoutManager can be attached to only
        // one RecyclerView at a time.
        final LinearLayoutManager stateLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mAffiliateStateRecyclerView = (RecyclerView) findViewById(R.id.state_recycler_view);
        mAffiliateStateRecyclerView.setLayoutManager(stateLayoutManager);

        final LinearLayoutManager cityLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mAffiliateCityRecyclerView = (RecyclerView) findViewById(R.id.city_recycler_view);
        mAffiliateCityRecyclerView.setLayoutManager(cityLayoutManager);

        final LinearLayoutManager localityLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mAffiliateLocalityRecyclerView = (RecyclerView) findViewById(R.id.locality_recycler_view);
        mAffiliateLocalityRecyclerView.setLayoutManager(localityLayoutManager);
    }

    /**
     * Only the state level is built here; the city and locality lists appear after a state is
     * tapped. Null or empty input leaves the state list unchanged.
     */
    public void setupView(List<LocationFilter> stateFilters) {
        mStateFilters = stateFilters;
        setupAffiliateStateFilters(stateFilters);
    }

    public LocationFilter getSelectedStateFilter() {
        return mSelectedAffiliateStateFilter;
    }

    public LocationFilter getSelectedCityFilter() {
        return mSelectedAffiliateCityFilter;
    }

    public LocationFilter getSelectedLocalityFilter() {
        return mSelectedAffiliateLocalityFilter;
    }

    private void setupAffiliateStateFilters(final List<LocationFilter> stateFilters) {
        // The adapter is seeded with the current state index, which stays -1 until a state has
        // been tapped.
        if (stateFilters != null && stateFilters.size() > 0) {
            final List<Integer> selectedIndexes = new ArrayList<>();
            selectedIndexes.add(mSelectedAffiliateStateFilterIndex);
            mAffiliateStateViewAdapter = new LocationFilterRecyclerViewAdapter(getContext(), stateFilters, selectedIndexes, new OnAffiliateFilterClickListener() {
                @Override
                public void onFilterClickListener(LocationFilter filter, int index) {
                    // A tap on the state that is already selected (the same object) deselects it;
                    // any other tap selects the tapped one. Example: tapping index 2 sets the
                    // index to 2, and tapping it again resets it to -1 and the filter to null.
                    if (mSelectedAffiliateStateFilter != null && mSelectedAffiliateStateFilter == filter) {
                        mSelectedAffiliateStateFilterIndex = -1;
                        mSelectedAffiliateStateFilter = null;
                    } else {
                        mSelectedAffiliateStateFilterIndex = index;
                        mSelectedAffiliateStateFilter = filter;
                    }

                    // A fresh one-element list replaces the adapter's selection, and the adapter
                    // rebinds every chip.
                    final List<Integer> selectedIndexes = new ArrayList<>();
                    selectedIndexes.add(mSelectedAffiliateStateFilterIndex);
                    mAffiliateStateViewAdapter.updateSelectedItems(selectedIndexes);

                    // With a state picked, its subfilters become the city options; with none, null
                    // is passed and hides the city row. Example: index 2 loads
                    // stateFilters.get(2).getSubfilters().
                    final List<LocationFilter> cityFilters = mSelectedAffiliateStateFilterIndex >= 0
                            ? stateFilters.get(mSelectedAffiliateStateFilterIndex).getSubfilters()
                            : null;
                    setupAffiliateCityFilters(cityFilters);
                }
            });
            mAffiliateStateRecyclerView.setAdapter(mAffiliateStateViewAdapter);
        }
    }

    private void setupAffiliateCityFilters(final List<LocationFilter> cityFilters) {
        // Any change at the state level invalidates the city and locality picks, so both are
        // cleared before the new city list is built. The locality row stays hidden until a city is
        // tapped.
        mSelectedAffiliateCityFilter = null;
        mSelectedAffiliateCityFilterIndex = -1;

        mSelectedAffiliateLocalityFilter = null;
        mSelectedAffiliateLocalityFilterIndex = -1;

        mAffiliateLocalityRecyclerView.setVisibility(View.GONE);

        // Null or empty city options hide the city row instead of showing an empty list.
        if (cityFilters != null && cityFilters.size() > 0) {
            mAffiliateCityRecyclerView.setVisibility(View.VISIBLE);

            final List<Integer> selectedIndexes = new ArrayList<>();
            selectedIndexes.add(mSelectedAffiliateCityFilterIndex);
            mAffiliateCityViewAdapter = new LocationFilterRecyclerViewAdapter(getContext(), cityFilters, selectedIndexes, new OnAffiliateFilterClickListener() {
                @Override
                public void onFilterClickListener(LocationFilter filter, int index) {
                    // Same toggle as at the state level: tapping the selected city clears it, and
                    // any other tap selects the tapped city.
                    if (mSelectedAffiliateCityFilter != null && mSelectedAffiliateCityFilter == filter) {
                        mSelectedAffiliateCityFilterIndex = -1;
                        mSelectedAffiliateCityFilter = null;
                    } else {
                        mSelectedAffiliateCityFilterIndex = index;
                        mSelectedAffiliateCityFilter = filter;
                    }

                    final List<Integer> selectedIndexes = new ArrayList<>();
                    selectedIndexes.add(mSelectedAffiliateCityFilterIndex);
                    mAffiliateCityViewAdapter.updateSelectedItems(selectedIndexes);

                    // The picked city's subfilters feed the locality row; deselecting passes null,
                    // which clears and hides that row.
                    final List<LocationFilter> localityFilters = mSelectedAffiliateCityFilterIndex >= 0
                            ? cityFilters.get(mSelectedAffiliateCityFilterIndex).getSubfilters()
                            : null;
                    setupAffiliateLocalityFilters(localityFilters);
                }
            });
            mAffiliateCityRecyclerView.setAdapter(mAffiliateCityViewAdapter);
        } else {
            mAffiliateCityRecyclerView.setVisibility(View.GONE);
        }
    }

    private void setupAffiliateLocalityFilters(final List<LocationFilter> localityFilters) {
        // Only the locality pick is reset here; the state and city picks stay as they are.
        mSelectedAffiliateLocalityFilter = null;
        mSelectedAffiliateLocalityFilterIndex = -1;

        if (localityFilters != null && localityFilters.size() > 0) {
            mAffiliateLocalityRecyclerView.setVisibility(View.VISIBLE);

            final List<Integer> selectedIndexes = new ArrayList<>();
            selectedIndexes.add(mSelectedAffiliateLocalityFilterIndex);
            mAffiliateLocalityViewAdapter = new LocationFilterRecyclerViewAdapter(getContext(), localityFilters, selectedIndexes, new OnAffiliateFilterClickListener() {
                @Override
                public void onFilterClickListener(LocationFilter filter, int index) {
                    // Locality is the last level, so a tap only toggles the pick and redraws the
                    // highlight; nothing further is rebuilt.
                    if (mSelectedAffiliateLocalityFilter != null && mSelectedAffiliateLocalityFilter == filter) {
                        mSelectedAffiliateLocalityFilterIndex = -1;
                        mSelectedAffiliateLocalityFilter = null;
                    } else {
                        mSelectedAffiliateLocalityFilterIndex = index;
                        mSelectedAffiliateLocalityFilter = filter;
                    }

                    final List<Integer> selectedIndexes = new ArrayList<>();
                    selectedIndexes.add(mSelectedAffiliateLocalityFilterIndex);
                    mAffiliateLocalityViewAdapter.updateSelectedItems(selectedIndexes);
                }
            });
            mAffiliateLocalityRecyclerView.setAdapter(mAffiliateLocalityViewAdapter);
        } else {
            mAffiliateLocalityRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a list of filters to chip views and styles a chip as selected when its position is in
     * the selected index list. Taps go to the listener with the filter and its position.
     */
    private static class LocationFilterRecyclerViewAdapter extends RecyclerView.Adapter<LocationFilterRecyclerViewAdapter.CustomViewHolder> {

        private List<LocationFilter> feedItemList;
        private List<Integer> mSelectedIndexes;

        private Context mContext;

        private OnAffiliateFilterClickListener mListener;

        public LocationFilterRecyclerViewAdapter(Context context, List<LocationFilter> feedItemList, List<Integer> selectedIndexes, OnAffiliateFilterClickListener listener) {
            this.feedItemList = feedItemList;
            this.mSelectedIndexes = selectedIndexes;
            this.mContext = context;
            this.mListener = listener;
        }

        /**
         * Replaces the whole selection list; every visible chip is rebound, so the old highlight
         * is removed and the new one applied.
         */
        public void updateSelectedItems(List<Integer> selectedIndexes) {
            this.mSelectedIndexes = selectedIndexes;
            notifyDataSetChanged();
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_affiliate_filter, null);
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CustomViewHolder customViewHolder, final int index) {
            // The item and position are captured here so the click handler reports the filter
            // shown in this chip.
            final LocationFilter feedItem = feedItemList.get(index);

            customViewHolder.textView.setText(feedItem.getName());
            // The list holds Integer values, so contains compares the boxed position by value; -1
            // never matches.
            if (mSelectedIndexes.contains(index)) {
                customViewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.white));
                customViewHolder.container.setBackgroundResource(R.drawable.circle_sides_gray_h40);
            } else {
                customViewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.colorIxdebexGray3));
                customViewHolder.container.setBackgroundResource(R.drawable.circle_sides_gray_border_h40);
            }

            // A new click listener is set on each bind, replacing the one from the view's previous
            // position.
            customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onFilterClickListener(feedItem, index);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows no items.
            return (null != feedItemList ? feedItemList.size() : 0);
        }

        /**
         * Holds the chip's container, which takes taps and the selected or unselected background,
         * and its label.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            protected View container;
            protected TextView textView;

            public CustomViewHolder(View view) {
                super(view);

                container = view.findViewById(R.id.element_container);
                textView = (TextView) view.findViewById(R.id.filter_item_textview);
            }
        }
    }

    /**
     * Called with the tapped filter and its position in the list that level shows.
     */
    public interface OnAffiliateFilterClickListener {
        void onFilterClickListener(LocationFilter filter, int index);
    }
}
