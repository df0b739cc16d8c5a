/*
 * Shows one product's transactions, taken from the launching intent, in a list that the server
 * fills one page at a time. onCreate fills the header from the product and starts the first load.
 * Reaching the bottom of the list and swiping to refresh both go through loadTransactions, which
 * runs at most one GetTransactionsTask at a time. mOffset, mTransactions and the two paging flags
 * are shared by the scroll listener, the refresh listener and the task's onPostExecute, all on the
 * main thread. A non-empty page at offset 0 builds a new adapter, a later page is appended to the
 * same list, and an expired token leads to a token update followed by a reload from offset 0.
 */
package ixdebex.uy.mobile.beneficiaries.ui.products;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.DateHelper;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.Product;
import ixdebex.uy.mobile.beneficiaries.model.ProductTransaction;
import ixdebex.uy.mobile.beneficiaries.model.ProductTransactions;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProductTransactionsActivity extends AppCompatActivity {

    /**
     * Extra key under which the caller must put a Product; onCreate casts it and dereferences it
     * at once, so launching without it fails.
     */
    public static final String PRODUCT_EXTRA = "PRODUCT_EXTRA";
    private static final String TAG = "ProductTransactionsAct";
    private ListView mListView;
    private View mProgressView;
    private ProductTransactionsAdapter mProductTransactionsAdapter;
    private ImageView mProductLogo;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private List<ProductTransaction> mTransactions;
    private GetTransactionsTask mGetTransactionsTask;
    private Product mProduct;
    /**
     * Set when a scroll starts the next page and cleared when a non-null page arrives, so the
     * bottom is not requested twice.
     */
    private boolean loadingMoreTransactions = false;
    /**
     * Set once a page comes back shorter than mPageSize; only a swipe refresh clears it.
     */
    private boolean noMoreTransactions = false;
    /**
     * Server offset of the newest requested page, moving 0, 20, 40 with a page size of 20;
     * onPostExecute compares it with the finished task's offset.
     */
    private int mOffset = 0;
    private int mPageSize = 20;
    private TextView mNoTransactionsMessage, mLastUpdate, mLastTransaction, mFundsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_product_transactions);
        mListView = (ListView) findViewById(R.id.product_transactions_list);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires many times while the last row is on screen, so the two flags keep
                // one arrival at the bottom to a single request. totalItemCount != 0 skips the
                // calls made before any row exists. While a load runs the offset is left alone, as
                // loadTransactions would drop the request.
                if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loadingMoreTransactions && !noMoreTransactions && mGetTransactionsTask == null) {
                    loadingMoreTransactions = true;
                    Log.i(TAG, "Load more Transactions: offset:" + mTransactions.size() + " -pageSize: " + mPageSize);
                    // The offset moves before the request, e.g. from 20 to 40 for the third page,
                    // so the finished task's offset matches mOffset.
                    mOffset = mOffset + mPageSize;
                    loadTransactions(mProduct.getUid(), mOffset, mPageSize);
                }
            }

        });
        mProgressView = findViewById(R.id.progress);
        mNoTransactionsMessage = (TextView) findViewById(R.id.no_transactions_msg);
        mProductLogo = (ImageView) findViewById(R.id.products_transactions_logo);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");

                        // The swipe spinner is hidden at once; showProgress shows the load
                        // instead.
                        mSwipeRefreshLayout.setRefreshing(false);

                        // Resetting to offset 0 and clearing the end flag lets scrolling page
                        // again after the reload.
                        mOffset = 0;
                        noMoreTransactions = false;
                        loadTransactions(mProduct.getUid(), mOffset, mPageSize);
                    }
                }
        );

        // getExtras() gives null for an intent without extras, so this line needs the extra to be
        // present.
        mProduct = (Product) getIntent().getExtras().get(PRODUCT_EXTRA);

        TextView transactionsUpdated = (TextView) findViewById(R.id.products_transactions_date);
        // The header date is the device's current date at creation, not a server value.
        transactionsUpdated.setText(DateHelper.fullActualDate());

        mLastUpdate = (TextView) findViewById(R.id.products_transactions_last_update);
        mLastTransaction = (TextView) findViewById(R.id.products_transactions_last_acreditation);
        mFundsText = (TextView) findViewById(R.id.funds);
        // The product's funds show until the first page arrives; every successful page then
        // replaces them.
        mFundsText.setText(mProduct.getFunds());

        final TextView productNumber = ((TextView) findViewById(R.id.product_number));
        productNumber.setText(mProduct.getNumber());


        // Additional products get a different card icon; all others keep the layout's icon.
        if (mProduct.isAdditional()) {
            ImageView icon = (ImageView) findViewById(R.id.product_icon);
            icon.setImageResource(R.drawable.ic_card_membership_white_24dp);
        }
        // The first page starts at offset 0 with 20 rows.
        loadTransactions(mProduct.getUid(), mOffset, mPageSize);

        //Check if Review Dialog should be displayed
        SessionHelper.checkAndAskForReview(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Only one task runs at a time. A call made while one is in flight returns without loading,
     * although the empty-list message is still hidden first. A refresh dropped here runs when the
     * task in flight ends.
     */
    private void loadTransactions(int productId, int offset, int limit) {
        mNoTransactionsMessage.setVisibility(View.GONE);
        if (mGetTransactionsTask != null) {
            return;
        }

        // The progress shown here is hidden again in onPostExecute, in onCancelled or through
        // showError.
        showProgress(true);
        mGetTransactionsTask = new GetTransactionsTask(productId, offset, limit);
        mGetTransactionsTask.execute((Void) null);
    }

    /**
     * Called only for a non-empty first page. The adapter keeps the same list object, so later
     * pages added to mTransactions appear after notifyDataSetChanged.
     */
    private void setupListView() {
        mProductTransactionsAdapter = new ProductTransactionsAdapter(mTransactions);
        mListView.setAdapter(mProductTransactionsAdapter);

        // A tap on a row only logs it.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Item clicked");
            }
        });
    }

    /**
     * Hides the progress before showing the error through HudUtils.
     */
    private void showError(String error) {
        showProgress(false);
        HudUtils.showError(ProductTransactionsActivity.this, error);

    }

    private void showProgress(boolean show) {
        HudUtils.showProgress(show, ProductTransactionsActivity.this, null, mProgressView);

    }

    /**
     * Adapter over the activity's transaction list; every row uses the single transaction layout.
     */
    public class ProductTransactionsAdapter extends BaseAdapter {

        private List<ProductTransaction> mTransactions;

        public ProductTransactionsAdapter(List<ProductTransaction> transactions) {
            mTransactions = transactions;
        }


        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * A recycled row is reused as given and only a new row is inflated; either way the amount,
         * description and date are rewritten.
         */
        private View getTransactionView(ProductTransaction transaction, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ProductTransactionsActivity.this).inflate(R.layout.list_item_product_transaction, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.transaction_ammount)).setText(transaction.getAmount());
            ((TextView) convertView.findViewById(R.id.transaction_description)).setText(transaction.getDescription());
            ((TextView) convertView.findViewById(R.id.transaction_date)).setText(transaction.getTransactionDate());
            return convertView;
        }

        @Override
        public int getCount() {
            return mTransactions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (isProductTransaction(position)) {
                v = getTransactionView(mTransactions.get(position), convertView, parent);
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            // One view type: transaction rows report type 0.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (isProductTransaction(position)) {
                return 0;
            }
            Log.e(TAG, "Unidentified item type");
            return -1;
        }

        private boolean isProductTransaction(int position) {
            return mTransactions.get(position) instanceof ProductTransaction;
        }
    }

    /**
     * Fetches one page in the background. It keeps its own offset so that onPostExecute can tell
     * whether the page is still the one wanted.
     */
    private class GetTransactionsTask extends AsyncTask<Void, Void, ProductTransactions> {

        private final ServerUtils serverUtils;
        private int productId;
        private int limit;
        private int offset;
        private Exception exception;
        private String exceptionMessage;

        GetTransactionsTask(int productId, int offset, int limit) {
            // ServerUtils is built with the activity as its context.
            serverUtils = new ServerUtils(ProductTransactionsActivity.this);
            this.productId = productId;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected ProductTransactions doInBackground(Void... params) {
            // Any exception is stored instead of thrown, so onPostExecute decides on the main
            // thread how to report it.
            try {
                return serverUtils.getTransactions(productId, offset, limit);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ProductTransactions productTransactions) {
            // Cleared first so that the loadTransactions calls made from this method are not
            // dropped by the one-task guard.
            mGetTransactionsTask = null;
            // A refresh made while this page loaded was dropped by that guard and moved mOffset
            // back to 0: this page is stale, so the refresh's load runs now instead.
            if (offset != mOffset) {
                loadTransactions(productId, mOffset, mPageSize);
                return;
            }

            // A null result without an exception only logs; the progress is already hidden.
            if (exception == null) {
                showProgress(false);
                if (productTransactions != null) {

                    // Offset 0 means the first load, a refresh or a reload after a token update.
                    if (offset == 0) {
                        // An empty first page shows the no-transactions message instead of
                        // building an adapter.
                        if (productTransactions.getTransactions().size() == 0) {
                            mNoTransactionsMessage.setVisibility(View.VISIBLE);
                        } else {
                            mNoTransactionsMessage.setVisibility(View.GONE);
                            mTransactions = productTransactions.getTransactions();
                            setupListView();
                        }
                        // The product logo is loaded only with the first page, and only when the
                        // URL is non-empty.
                        if (productTransactions.getLogoURL() != null && !productTransactions.getLogoURL().equals("")) {
                            Picasso.with(ProductTransactionsActivity.this).load(productTransactions.getLogoURL()).into(mProductLogo);
                        }
                    } else {
                        // Later pages are appended to the list the adapter shares, then the list
                        // view is told to redraw.
                        if (productTransactions.getTransactions().size() > 0) {
                            mTransactions.addAll(productTransactions.getTransactions());
                            mProductTransactionsAdapter.notifyDataSetChanged();
                        }
                    }
                    // Cleared so the next arrival at the bottom can request another page.
                    loadingMoreTransactions = false;
                    // A short page ends paging: at offset 40, a page of 7 rows (fewer than 20)
                    // stops further requests until a refresh.
                    if (productTransactions.getTransactions().size() < mPageSize) {
                        noMoreTransactions = true;
                    }

                    // Every successful page refreshes the header's last update, last transaction
                    // and funds.
                    mLastUpdate.setText(productTransactions.getLastUpdateDate());
                    mLastTransaction.setText(productTransactions.getLastTransactionDate());
                    mFundsText.setText(productTransactions.getFunds());

                } else {
                    Log.e(TAG, "Error getting transactions");
                }
            } else {
                // An expired token is renewed first and the load restarts from offset 0; the
                // progress stays up while the token updates.
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    new TokenSessionManager(ProductTransactionsActivity.this).updateToken(ProductTransactionsActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            // Offset 0 so that the reload rebuilds the list from its first page.
                            mOffset = 0;
                            loadTransactions(mProduct.getUid(), mOffset, mPageSize);
                        }

                        @Override
                        public void tokenUpdateFailed(String message) {
                            showProgress(false);
                            showError(message);
                        }
                    });
                } else {
                    // Any other failure shows the generic error text with the exception message
                    // appended.
                    showProgress(false);
                    showError(getString(R.string.get_transactions_error) + ":\n" + exceptionMessage);
                    Log.e(TAG, "GetTransactions Error: " + exceptionMessage);
                }

            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            mGetTransactionsTask = null;
            showError(getResources().getString(R.string.get_transactions_error));
        }
    }
}
