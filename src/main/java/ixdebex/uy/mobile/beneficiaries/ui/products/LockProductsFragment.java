/*
 * Lists the user's products, each with a switch that locks or unlocks the card. loadProducts,
 * called when the view is created and on pull-to-refresh, fetches the list with
 * GetLockProductsTask using the session's user and document type; setupListView then binds the
 * list to a new ProductsAdapter. Flipping a switch calls setProductLock, which logs a tracking
 * event and runs SetProductLockTask. A non-null result reloads the whole list; a failure rebinds
 * the last loaded list, which puts the switches back to the state last loaded. At most one task of
 * each kind runs at a time. An expired token leads to a token refresh followed by a reload.
 */
package ixdebex.uy.mobile.beneficiaries.ui.products;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.Session;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.Product;
import ixdebex.uy.mobile.beneficiaries.model.User;
import ixdebex.uy.mobile.beneficiaries.ui.generic.CustomMenuButton;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class LockProductsFragment extends Fragment {

    private static final String TAG = "LockProductsFragment";

    private ListView mListView;
    private CustomMenuButton mCustomMenuButton;
    private View mProgressView;
    private View mContainerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProductsAdapter mProductsAdapter;

    /**
     * Last list loaded from the server. Item clicks read it by position, and failed lock requests
     * rebind it to undo the user's toggle.
     */
    private List<Product> mProducts;

    /**
     * Each task field is non-null only while its task runs. loadProducts and setProductLock return
     * early while their field is set.
     */
    private GetLockProductsTask mGetLockProductsTask;
    private SetProductLockTask mSetProductLockTask;

    /**
     * Set in onAttach and used as the context for the tasks, session lookups, inflation and HUD
     * calls. Both loaders return early while it is null.
     */
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock_products, container, false);
        // setupView must run before loadProducts, because loadProducts shows progress with the
        // views found here.
        setupView(view);
        loadProducts();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu badge shows whenever the unread notification count is not zero.
        mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
    }


    private void setupView(final View view) {
        mListView = (ListView) view.findViewById(R.id.lock_products_listview);
        mCustomMenuButton = (CustomMenuButton) view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });
        mProgressView = view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.lock_products_container);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            public void onRefresh(){
                // The swipe spinner is stopped at once, and the fragment's own progress view shows
                // the load instead. If a load is already running, loadProducts returns and no
                // second request starts.
                mSwipeRefreshLayout.setRefreshing(false);
                loadProducts();
            }
        });

    }

    private void loadProducts() {

        if (mActivity == null) {
            return;
        }

        if (mGetLockProductsTask != null) {
            return;
        }

        // Without a session nothing is fetched, progress is not shown, and the failure is only
        // logged.
        Session session = SessionHelper.getSession(mActivity);
        if (session != null) {
            showProgress(true);
            mGetLockProductsTask = new GetLockProductsTask(session.getUserId(), session.getDocumentType());
            mGetLockProductsTask.execute((Void) null);
        } else {
            Log.e(TAG, "Session is null");
        }
    }

    private void setProductLock(int productId, boolean locked) {
        if (mActivity == null) {
            return;
        }

        // If a lock request is already running, this toggle is dropped. The progress shown by the
        // switch listener then stays up until the running task finishes.
        if (mSetProductLockTask != null) {
            return;
        }

        Session session = SessionHelper.getSession(mActivity);
        if (session != null) {
            showProgress(true);
            // The tracking event is logged before the request is sent, so it records the attempt
            // whatever the outcome.
            final String lockStrType = getString(locked ? R.string.use_tracking_lock_product_lock : R.string.use_tracking_lock_product_unlock);
            Utils.logFabricCustomEvent(getString(R.string.use_tracking_lock_product), new HashMap<String, String>(){{
                put(getString(R.string.use_tracking_lock_product_type), lockStrType);
            }});
            mSetProductLockTask = new SetProductLockTask(productId, locked);
            mSetProductLockTask.execute((Void) null);
        } else {
            Log.e(TAG, "Session is null");
        }
    }

    private class GetLockProductsTask extends AsyncTask<Void, Void, List<Product>> {

        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private String userId;
        private ServerUtils.TokenExpiredException tokenExpiredException;
        private User.DocumentType documentType;
        private Exception exception;
        private String exceptionMessage;

        GetLockProductsTask(String userId, User.DocumentType documentType) {

            this.userId = userId;
            this.documentType = documentType;
        }

        @Override
        protected List<Product> doInBackground(Void... params) {
            try {
                // The server takes the document type as its 1-based position in User.DocumentType,
                // so the first constant is sent as 1, the second as 2.
                return serverUtils.getProductsWithLock(userId, documentType.ordinal()+1);
            } catch (ServerUtils.TokenExpiredException receivedException) {
                tokenExpiredException = receivedException;
            } catch (ServerUtils.InternalException | ServerUtils.ServerConnectionException | ServerUtils.ServerException | JSONException receivedException) {
                exception = receivedException;
                exceptionMessage = receivedException.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final List<Product> products) {
            // Cleared first, so the loadProducts call in the token callback is not blocked by the
            // guard.
            mGetLockProductsTask = null;

            if (exception == null && tokenExpiredException == null) {
                showProgress(false);
                if (products != null) {
                    mProducts = products;
                    setupListView(mProducts);
                } else {
                    // A null list without an exception is only logged. Progress is hidden and the
                    // list on screen is left as it was.
                    Log.e(TAG, "Error getting products");
                }
            } else {
                // After a successful refresh the whole load starts again. If the refresh fails,
                // its own error message is shown.
                if (tokenExpiredException != null) {
                    TokenSessionManager tokenManager = new TokenSessionManager(mActivity);
                    tokenManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadProducts();
                        }

                        @Override
                        public void tokenUpdateFailed(String errorMessage) {
                            showProgress(false);
                            showError(errorMessage);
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
            showProgress(false);
            // A cancelled load clears the guard so a later refresh or toggle can load again.
            mGetLockProductsTask = null;
            showError(getResources().getString(R.string.get_products_error));
        }
    }

    private class SetProductLockTask extends AsyncTask<Void, Void, Boolean> {

        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private int productId;
        private boolean locked;
        private Exception exception;
        private String exceptionMessage;

        SetProductLockTask(int productId, boolean locked) {

            this.productId = productId;
            this.locked = locked;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception, token expiry included, is stored in the same field. onPostExecute
                // tells them apart with instanceof.
                return serverUtils.setProductLocked(productId, locked);
            } catch (Exception receivedException) {
                exception = receivedException;
                exceptionMessage = receivedException.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mSetProductLockTask = null;

            if (exception == null) {
                // Any non-null result, false included, counts as done and triggers a reload. The
                // progress stays visible because loadProducts shows it again.
                if (success != null) {
                    Log.i(TAG,"Product lock state updated!");
                    loadProducts();
                } else {
                    showProgress(false);
                    Log.e(TAG, "SetProductLock Error");
                    // Rebinding mProducts gives every switch its last loaded state again, which
                    // undoes the toggle that failed.
                    setupListView(mProducts);
                }
            } else {
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenManager = new TokenSessionManager(mActivity);
                    tokenManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            // After a token refresh the list is reloaded and the lock request is
                            // not repeated, so the user has to toggle again.
                            loadProducts();
                        }

                        @Override
                        public void tokenUpdateFailed(String errorMessage) {
                            showProgress(false);
                            showError(errorMessage);
                        }
                    });
                } else {
                    // On any other failure the error is shown and the last loaded list is rebound,
                    // which resets the switch the user flipped.
                    showProgress(false);
                    showError(exceptionMessage);
                    Log.e(TAG, "SetProductLock Error: " + exceptionMessage);
                    setupListView(mProducts);
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            mSetProductLockTask = null;
            // A cancelled lock request clears its guard and reuses the generic products error
            // message.
            showError(getResources().getString(R.string.get_products_error));
        }
    }

    /**
     * A new adapter is built on every call. The click listener reads mProducts when the click
     * happens and passes the product at that position to the transactions screen.
     */
    private void setupListView(List<Product> products) {

        mProducts = products;
        mProductsAdapter = new ProductsAdapter(products);
        mListView.setAdapter(mProductsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mActivity, ProductTransactionsActivity.class);
                intent.putExtra("PRODUCT_EXTRA", mProducts.get(position));
                startActivity(intent);
            }
        });
    }

    private void showError(String errorMessage) {
        showProgress(false);
        HudUtils.showError(mActivity, errorMessage);
    }

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    /**
     * Builds one switch row per product from its own reference to the list. There is a single view
     * type, so any recycled view can be reused for any row.
     */
    public class ProductsAdapter extends BaseAdapter {

        private List<Product> mProducts;

        public ProductsAdapter(List<Product> products) {

            mProducts = products;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and every id is 0. Clicks therefore read the fragment's list
            // directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because the list holds Product, isProduct is false only for a null element, and then
            // no view is returned.
            if (isProduct(position)) {
                return getProductView(mProducts.get(position), convertView, parent);
            }
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {

            if (isProduct(position)) {
                return 0;
            } else {
                Log.e(TAG, "Unidentified item type");
                return -1;
            }
        }

        private boolean isProduct(int position) {
            return mProducts.get(position) instanceof Product;
        }

        private View getProductView(final Product product, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled view is reused without checks, since every row uses the same layout.
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_product_lock, parent, false);
            }

            TextView txtProductName = (TextView) view.findViewById(R.id.product_name);
            txtProductName.setText(product.getProductName());
            TextView txtCardNumber = (TextView) view.findViewById(R.id.product_card_number);
            txtCardNumber.setText(product.getNumber());
            TextView additionalTextView = (TextView) view.findViewById(R.id.product_additional);

            if (product.isAdditional()) {
                // Only additional cards show an icon. Other cards clear it, because a recycled view
                // may still show it.
                ImageView productImg = (ImageView) view.findViewById(R.id.product_icon);
                productImg.setImageResource(R.drawable.ic_card_membership_white_24dp);
                additionalTextView.setVisibility(View.VISIBLE);
            } else {
                ((ImageView) view.findViewById(R.id.product_icon)).setImageDrawable(null);
                additionalTextView.setVisibility(View.GONE);
            }

            final Switch switchLock = (Switch) view.findViewById(R.id.product_lock_switch);
            // A checked switch means the card is unlocked. Turning the switch off asks for a lock:
            // unchecked gives locked = true. The recycled view's listener is removed first, so
            // showing this product's state sends no request for the product the view showed before.
            switchLock.setOnCheckedChangeListener(null);
            switchLock.setChecked(!product.isLocked());
            switchLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showProgress(true);
                    // Reads the switch's new state. Unchecked means unlocked is false, so locked =
                    // true is sent, and the reverse for checked.
                    setProductLock(product.getUid(), !switchLock.isChecked());
                }
            });

            // Products that do not allow locking show a disabled switch, which the user cannot
            // flip.
            if (product.isLockUnlockAllowed()) {
                switchLock.setEnabled(true);
            } else {
                switchLock.setEnabled(false);
            }

            TextView txtLockState = (TextView) view.findViewById(R.id.product_lock_state);
            // The label follows the product data, not the switch. After a toggle it keeps the old
            // state until the list is reloaded or rebound.
            txtLockState.setText(product.isLocked() ? getString(R.string.lock_product_state_locked) : getString(R.string.lock_product_state_unlocked));

            return view;
        }
    }
}
