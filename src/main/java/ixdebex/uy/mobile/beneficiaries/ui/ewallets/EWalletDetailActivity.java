/*
 * Shows one e-wallet passed in the launching intent, with a list of the signed-in user's products,
 * each row carrying an associate checkbox. onCreate reads the wallet, fills the title and starts
 * ProductsTask. The task fetches products off the main thread using the session's user id and
 * document type, and on success hands them to setupListView, which wraps them in ProductsAdapter.
 * A token-expired failure refreshes the token through TokenSessionManager and then reruns
 * loadProducts, while other failures hide the progress view and show the error. The
 * mGetProductsTask field is the shared guard that keeps one fetch in flight.
 */
package ixdebex.uy.mobile.beneficiaries.ui.ewallets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.Session;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.EWallet;
import ixdebex.uy.mobile.beneficiaries.model.Product;
import ixdebex.uy.mobile.beneficiaries.model.User;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EWalletDetailActivity extends AppCompatActivity {

    private static final String TAG = "EWalletDetailActivity";
    public static final String EWALLET_EXTRA = "EWALLET_EXTRA";

    private ProductsTask mGetProductsTask;
    private View mProgressView;
    private ListView mListView;
    private List<Product> mProducts;
    private ProductsAdapter mProductsAdapter;

    private EWallet mEWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewallet_detail);

        // The launching intent must carry extras with an EWallet under EWALLET_EXTRA; without
        // extras getExtras() returns null and this line throws. setupView reads mEWallet, so this
        // assignment has to come before it.
        mEWallet = (EWallet) getIntent().getExtras().get(EWALLET_EXTRA);

        setupView();
        loadProducts();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with CalligraphyContextWrapper lets the Calligraphy library
        // apply its fonts to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    /**
     * Looks up the progress and list views that showProgress and setupListView use later. It sets
     * the title to the string resource, then " a ", then the wallet name, so a prefix P and a
     * wallet named W give the title "P a W".
     */
    private void setupView(){
        mProgressView = findViewById(R.id.progress);
        mListView = (ListView)findViewById(R.id.products_listview);

        TextView title = (TextView)findViewById(R.id.ewallets_detail_title);
        String titlePrefix = getResources().getString(R.string.ewallets_detail_title);
        title.setText(titlePrefix +  " a " + mEWallet.getName());
    }

    /**
     * Returns early while a task is still held, so repeated calls do not start parallel fetches;
     * the field is cleared in onPostExecute and onCancelled. The session is read on each call, so
     * a retry after a token refresh uses the session as it is at that moment.
     */
    private void loadProducts() {
        if (mGetProductsTask != null) {
            return;
        }
        showProgress(true);
        Session session = SessionHelper.getSession(this);
        mGetProductsTask = new ProductsTask(session.getUserId(), session.getDocumentType());
        mGetProductsTask.execute((Void) null);
    }

    /**
     * Each call replaces both the stored list and the adapter, so a new result swaps in the new
     * rows in one step.
     */
    private void setupListView(List<Product> products){
        mProducts = products;
        mProductsAdapter = new ProductsAdapter(mProducts);

        // Set adapter
        mListView.setAdapter(mProductsAdapter);
        //Set item listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }


    /**
     * Adapter over the list reference given at construction. getCount and getView read that list
     * by position, a single view type is reported, and every row is enabled.
     */
    public class ProductsAdapter extends BaseAdapter{

        private List<Product> mProducts;

        public ProductsAdapter(List<Product> products){
            mProducts = products;
        }

        /**
         * Reuses the recycled row when the list offers one and inflates the product row layout
         * otherwise, then writes the product's number and name into it.
         */
        private View getProductView(Product product, View view, ViewGroup  parent) {
            if (view == null){
                LayoutInflater layoutInflater = LayoutInflater.from(EWalletDetailActivity.this);
                view = layoutInflater.inflate(R.layout.list_item_product_asociate, parent, false);
            }

            TextView number = (TextView)view.findViewById(R.id.product_number);
            number.setText(product.getNumber());

            TextView productTypeName = (TextView)view.findViewById(R.id.product_type_name);
            productTypeName.setText(product.getProductName());

            final CheckBox asociated = (CheckBox)view.findViewById(R.id.asociate_product_checkbox);
            // The listener only swaps the label between the associated and deassociated strings.
            // It is attached before the reset below, so unchecking a recycled, checked box updates
            // its label through this listener too.
            asociated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if(isChecked)
                        asociated.setText(getString(R.string.asociated));
                    else
                        asociated.setText(getString(R.string.deasociated));
                }
            });
            // Every bind resets the box to unchecked with the deassociated label, so the check
            // state is not carried over from whichever product the recycled view showed before.
            asociated.setText(getString(R.string.deasociated));
            asociated.setChecked(false);

            return view;
        }


        @Override
        public int getCount() {
            return mProducts.size();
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
        public int getViewTypeCount(){
            return 1;
        }

        @Override
        public boolean isEnabled(int position){
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup  parent) {
            if (isProduct(position)){
                Product product = mProducts.get(position);
                return getProductView(product, convertView, parent);
            }else{
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isProduct(position)) {
                return 0;
            }
            Log.e(TAG, "Unidentified item type");
            return -1;
        }

        /**
         * True for any non-null element. A null entry makes getView return null and makes
         * getItemViewType log and return -1.
         */
        private boolean isProduct(int position){
            Object obj = mProducts.get(position);
            return obj instanceof Product;
        }
    }

    /**
     * Hides the progress UI and shows the given error.
     */
    private void showError(String error) {
        showProgress(false);
        HudUtils.showError(this, error);
    }

    /**
     * Shows or hides the progress UI over the products list.
     */
    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, this, mListView, mProgressView);
    }


    /**
     * Loads the user's products from the server in the background.
     */
    private class ProductsTask extends AsyncTask<Void, Void, List<Product>> {

        private final ServerUtils serverUtils;
        private String userId;
        private User.DocumentType documentType;
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected List<Product> doInBackground(Void... params) {

            try {
                // The document type is sent as its enum ordinal plus one, so the first constant
                // goes as 1 and the second as 2. Any exception is kept in fields instead of
                // thrown, and onPostExecute reports it on the main thread.
                return serverUtils.getProducts(userId, documentType.ordinal() + 1);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            return null;
        }

        ProductsTask(String userId, User.DocumentType documentType) {
            serverUtils = new ServerUtils(EWalletDetailActivity.this);
            this.userId = userId;
            this.documentType = documentType;
        }

        @Override
        protected void onPostExecute(final List<Product> products) {
            // Cleared first so that loadProducts, including the retry after a token refresh, can
            // start a new task.
            mGetProductsTask = null;

            if (exception == null) {
                showProgress(false);

                // With no exception but a null result, the progress view is hidden and only a log
                // entry is made; the list keeps whatever adapter it had before.
                if (products != null) {
                    mProducts = products;
                    setupListView(mProducts);

                } else {
                    Log.e(TAG, "Error getting products");
                }

            } else {
                // Progress stays visible while the token is refreshed. tokenUpdated starts a fresh
                // fetch, and tokenUpdateFailed hides progress and shows the message.
                if (exception instanceof ServerUtils.TokenExpiredException) {

                    TokenSessionManager tokenSessionManager = new TokenSessionManager(EWalletDetailActivity.this);
                    tokenSessionManager.updateToken(EWalletDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadProducts();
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

                    Log.e(TAG, "GetProducts Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled. It frees the guard field
            // so a later load can start, and it shows the get_products_error message.
            showProgress(false);
            mGetProductsTask = null;
            showError(getResources().getString(R.string.get_products_error));
        }
    }
}
