/*
 * Horizontal strip of promotion category filters that the user switches on and off. setupView
 * sorts the filters, maps any preselected ones to their positions and builds an adapter that
 * colours selected positions. Each tap flips the filter in both the object list and the index
 * list, rebinds the rows and reports the whole selection to the caller's listener. The two lists
 * must stay in step: the adapter reads the indexes, and callers read the filters through
 * getSelectedPromotionFilters. Every constructor runs init, which inflates the layout and sets up
 * the RecyclerView that setupView needs.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.model.PromotionFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromotionCategoryFiltersView extends LinearLayout {
    /**
     * The selected filters as objects. When setupView is given a preselected list it takes over
     * that list itself, so toggles add to and remove from the caller's list.
     */
    private List<PromotionFilter> mSelectedPromotionFilters;
    /**
     * Positions of the selected filters in the sorted filter list; the adapter uses this same list
     * object to choose row colours.
     */
    private ArrayList<Integer> mSelectedPromotionFilterIndexes = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private PromotionFilterRecyclerViewAdapter mAdapter;

    public PromotionCategoryFiltersView(Context context) {
        this(context, null);
    }

    public PromotionCategoryFiltersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here; this and the API 21 constructor both call init.
     */
    public PromotionCategoryFiltersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Limited to API 21 because the four-argument LinearLayout constructor exists only from that
     * level.
     */
    @TargetApi(21)
    public PromotionCategoryFiltersView(Context context, AttributeSet attrs, int defStyleAttr,
                                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mSelectedPromotionFilters = new ArrayList<>();
        // Inflating with this view as root attaches the layout's contents to it.
        inflate(getContext(), R.layout.promotion_category_filters_view, this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Horizontal and not reversed, so filters appear left to right in sorted order.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    public void setupView(List<PromotionFilter> promotionFilters, List<PromotionFilter> preSelectedPromotionFilters, final OnPromotionFiltersUpdateListener onPromotionFiltersUpdateListener) {
        // A null or empty filter list leaves the strip without an adapter.
        if (promotionFilters != null && promotionFilters.size() > 0) {
            // Sort first so the selected indexes match the positions shown by the adapter
            Collections.sort(promotionFilters);
            if (preSelectedPromotionFilters != null) {
                mSelectedPromotionFilterIndexes.clear();
                // Matching uses contains, that is equals: sorted filters [A, B, C] with
                // preselected [C] give indexes [2].
                Collections.sort(preSelectedPromotionFilters);
                mSelectedPromotionFilters = preSelectedPromotionFilters;
                for (int i = 0; i < promotionFilters.size(); i++) {
                    if (preSelectedPromotionFilters.contains(promotionFilters.get(i))) {
                        mSelectedPromotionFilterIndexes.add(i);
                    }
                }
            }
            // The adapter gets the same index list, so changes made in the click handler are what
            // it reads on the next bind.
            mAdapter = new PromotionFilterRecyclerViewAdapter(getContext(), promotionFilters, mSelectedPromotionFilterIndexes, new OnPromotionFilterClickListener() {
                @Override
                public void onPromotionFilterClickListener(PromotionFilter promotionFilter, int position) {
                    // Whether a tap selects or deselects depends on the filter list, compared by
                    // equals.
                    if (mSelectedPromotionFilters.contains(promotionFilter)) {
                        // The cast makes remove take a value instead of a position: with indexes
                        // [2, 0], tapping position 0 leaves [2], whereas remove(0) would drop 2.
                        mSelectedPromotionFilterIndexes.remove((Integer) position);
                        mSelectedPromotionFilters.remove(promotionFilter);
                    } else {
                        mSelectedPromotionFilterIndexes.add(position);
                        mSelectedPromotionFilters.add(promotionFilter);
                    }
                    // The same list is passed again; notifyDataSetChanged rebinds every row so the
                    // colours follow.
                    mAdapter.updateSelectedItems(mSelectedPromotionFilterIndexes);
                    // The listener is optional and receives the live selection list, not a copy.
                    if (onPromotionFiltersUpdateListener != null) {
                        onPromotionFiltersUpdateListener.onPromotionFiltersUpdateListener(mSelectedPromotionFilters);
                    }
                }
            });
            mRecyclerView.setAdapter(mAdapter);

        }
    }

    /**
     * Returns the live selection list, which later taps keep changing.
     */
    public List<PromotionFilter> getSelectedPromotionFilters() {
        return mSelectedPromotionFilters;
    }

    private static class PromotionFilterRecyclerViewAdapter
            extends RecyclerView.Adapter<PromotionFilterRecyclerViewAdapter.CustomViewHolder> {
        private List<PromotionFilter> feedItemList;
        private Context mContext;
        private OnPromotionFilterClickListener mListener;
        private List<Integer> mSelectedIndexes;

        public PromotionFilterRecyclerViewAdapter(Context context, List<PromotionFilter> feedItemList,
                                                  List<Integer> selectedItems, OnPromotionFilterClickListener listener) {
            this.feedItemList = feedItemList;
            this.mContext = context;
            mListener = listener;
            mSelectedIndexes = selectedItems;
        }

        /**
         * Replaces the index list and rebinds all rows.
         */
        public void updateSelectedItems(List<Integer> selectedItems) {

            mSelectedIndexes = selectedItems;
            notifyDataSetChanged();
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_item_promotion_type_filter, null);

            CustomViewHolder viewHolder = new CustomViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CustomViewHolder customViewHolder, final int index) {
            // Both the filter and its bind-time position are final so the click listener below can
            // report them.
            final PromotionFilter feedItem = feedItemList.get(index);

            customViewHolder.filterName.setText(feedItem.getName());
            // The literal string "null" is treated as a missing logo, the same as null or empty. A
            // missing logo shows the placeholder icon in place of any logo a recycled row still
            // shows or loads.
            if (feedItem.getLogoURL() != null && !feedItem.getLogoURL().equals("") && !feedItem.getLogoURL().equals("null")) {
                Picasso.with(mContext).load(feedItem.getLogoURL()).into(customViewHolder.imageView);
            } else {
                Picasso.with(mContext).cancelRequest(customViewHolder.imageView);
                customViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iconos_promos));
            }
            // A selected row gets a dark blue circle, dark blue text and a white icon tint; an
            // unselected row swaps these colours.
            if (mSelectedIndexes.contains(index)) {
                customViewHolder.container.setBackgroundResource(R.drawable.circle_dark_blue);
                customViewHolder.filterName.setTextColor(mContext.getResources().getColor(R.color.colorIxdebexDarkBlue));
                customViewHolder.imageView.setColorFilter(
                        mContext.getResources().getColor(R.color.white)
                );
            } else {
                customViewHolder.container.setBackgroundResource(R.drawable.circle_white);
                customViewHolder.filterName.setTextColor(mContext.getResources().getColor(R.color.white));
                customViewHolder.imageView.setColorFilter(
                        mContext.getResources().getColor(R.color.colorIxdebexDarkBlue)
                );
            }
            // A new listener is set on each bind, so a recycled row reports its current filter and
            // position.
            customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onPromotionFilterClickListener(feedItem, index);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null filter list yields zero rows.
            return (null != feedItemList ? feedItemList.size() : 0);
        }

        /**
         * Holds the row's container, icon and name, found once when the row is created.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            protected View container;
            protected ImageView imageView;
            protected TextView filterName;

            public CustomViewHolder(View view) {
                super(view);
                this.container = view.findViewById(R.id.container);
                this.imageView = (ImageView) view.findViewById(R.id.filter_icon);
                this.filterName = (TextView) view.findViewById(R.id.filter_name);
            }
        }
    }

    /**
     * Lets a caller hear of each change, receiving the full selection after every toggle.
     */
    public interface OnPromotionFiltersUpdateListener {
        void onPromotionFiltersUpdateListener(List<PromotionFilter> promotionFilters);
    }

    /**
     * Internal callback from the adapter's rows to the enclosing view, carrying the filter and its
     * position.
     */
    private interface OnPromotionFilterClickListener {
        void onPromotionFilterClickListener(PromotionFilter promotionFilter, int position);
    }
}
