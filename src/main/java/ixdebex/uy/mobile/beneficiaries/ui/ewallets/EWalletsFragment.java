/*
 * Lists the available e-wallets in a swipe-to-refresh list and opens EWalletDetailActivity with
 * the tapped wallet. A load starts when the view is created and on each swipe. GetEWalletsTask
 * fetches the wallets off the main thread, and onPostExecute passes them to setupListView, which
 * builds EWalletAdapter over the same list the click listener indexes. A token-expired error
 * triggers a token refresh through TokenSessionManager followed by another load, while other
 * errors hide the progress view and show the message. The mGetEWalletsTask field is the guard
 * shared by loads and their callbacks.
 */
package ixdebex.uy.mobile.beneficiaries.ui.ewallets;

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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.EWallet;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import java.util.List;

public class EWalletsFragment extends Fragment {

    private static final String TAG = "EWalletsFragment";

    private GetEWalletsTask mGetEWalletsTask;
    private View mProgressView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private List<EWallet> mEWallets;
    private EWalletAdapter mEWalletAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ewallets, container, false);

        setupView(rootView);
        // Runs on every onCreateView, so the wallets are fetched again whenever the fragment's
        // view is recreated.
        loadEWallets();

        return rootView;
    }

    private void setupView(View rootView){
        mListView = (ListView)rootView.findViewById(R.id.ewallets_listview);

        ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
        // The hosting activity must be a MainActivity; with any other host this cast throws when
        // the button is tapped.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).openSlidingMenu();
            }
        });

        mProgressView = rootView.findViewById(R.id.progress);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is stopped at once, and the fragment's own progress view
                // shows the load instead.
                mSwipeRefreshLayout.setRefreshing(false);
                loadEWallets();
            }
        });
    }

    private void loadEWallets() {
        // Only one fetch runs at a time. The field is cleared in onPostExecute or onCancelled.
        if (mGetEWalletsTask != null) {
            return;
        }
        // Progress is hidden again in every completion path except the token-refresh branch. There
        // it stays up until the refresh fails, or until the next load shows it again and finishes.
        showProgress(true);
        mGetEWalletsTask = new GetEWalletsTask();
        mGetEWalletsTask.execute((Void) null);
    }

    /**
     * Each call replaces both the stored list and the adapter, so a refresh swaps in the new data
     * in one step.
     */
    private void setupListView(List<EWallet> eWallets){
        mEWallets = eWallets;
        mEWalletAdapter = new EWalletAdapter(mEWallets);

        // Set adapter
        mListView.setAdapter(mEWalletAdapter);
        //Set item listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Open EWallet detail");

                Intent i = new Intent(getActivity(), EWalletDetailActivity.class);
                // position indexes mEWallets, the same list the adapter shows, so the tapped row
                // and the extra match.
                i.putExtra(EWalletDetailActivity.EWALLET_EXTRA, mEWallets.get(position));
                startActivity(i);
            }
        });
    }


    /**
     * Adapter over the list reference given at construction. It reports one view type and every
     * row as enabled, and it reads the list by position in getCount and getView.
     */
    public class EWalletAdapter extends BaseAdapter{

        private List<EWallet> mEWallets;

        public EWalletAdapter(List<EWallet> eWallets){
            mEWallets = eWallets;
        }

        /**
         * Reuses the recycled row when there is one and inflates the wallet row layout otherwise.
         * Only the wallet name is written, so nothing else in a reused row needs resetting.
         */
        private View getEWalletView(EWallet eWallet, View view, ViewGroup  parent) {
            if (view == null){
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                view = layoutInflater.inflate(R.layout.list_item_ewallet, parent, false);
            }

            TextView title = (TextView)view.findViewById(R.id.ewallet_title);
            title.setText(eWallet.getName());

            return view;
        }


        @Override
        public int getCount() {
            return mEWallets.size();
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
            if (isEWallet(position)){
                EWallet eWallet = mEWallets.get(position);
                return getEWalletView(eWallet, convertView, parent);
            }else{
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isEWallet(position)) {
                return 0;
            }
            Log.e(TAG, "Unidentified item type");
            return -1;
        }

        /**
         * True for any non-null element. A null entry makes getView return null and makes
         * getItemViewType log and return -1.
         */
        private boolean isEWallet(int position){
            Object obj = mEWallets.get(position);
            return obj instanceof EWallet;
        }
    }



    /**
     * Hides the progress UI and shows the given error.
     */
    private void showError(String error) {
        showProgress(false);
        HudUtils.showError(getActivity(), error);
    }

    /**
     * Shows or hides the progress UI over the wallets list.
     */
    private void showProgress(final boolean show) {
        // Uses the application context taken from getActivity(), so the fragment must still be
        // attached when a task completes or this call throws.
        HudUtils.showProgress(show, getActivity().getApplicationContext(), mSwipeRefreshLayout, mProgressView);
    }

    /**
     * Loads the eWallets from the server in the background.
     */
    private class GetEWalletsTask extends AsyncTask<Void, Void, List<EWallet>> {

        private final ServerUtils serverUtils;
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected List<EWallet> doInBackground(Void... params) {

            try {
                // Any exception is stored rather than thrown, and onPostExecute reports it on the
                // main thread.
                return serverUtils.getEWallets();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            return null;
        }

        GetEWalletsTask() {
            // The server helper is built once per task from the application context, so the
            // fragment must be attached when loadEWallets creates the task.
            serverUtils = new ServerUtils(getActivity().getApplicationContext());
        }

        @Override
        protected void onPostExecute(final List<EWallet> eWallets) {
            // Cleared first so that loadEWallets, including the retry after a token refresh, can
            // start a new task.
            mGetEWalletsTask = null;

            if (exception == null) {
                showProgress(false);

                // With no exception but a null result, progress is hidden and only a log entry is
                // made; the list keeps its previous adapter.
                if (eWallets != null) {

                    setupListView(eWallets);
                } else {
                    Log.e(TAG, "Error getting eWallets");
                }

            } else {
                // tokenUpdated starts a fresh load through loadEWallets, and tokenUpdateFailed
                // hides progress and shows the failure message.
                if (exception instanceof ServerUtils.TokenExpiredException) {

                    TokenSessionManager tokenSessionManager = new TokenSessionManager(getActivity());
                    tokenSessionManager.updateToken(getActivity(), new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadEWallets();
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

                    Log.e(TAG, "GetEWallets Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled. It frees the guard so a
            // swipe can start a new load, and it shows the get_products_error string.
            showProgress(false);
            mGetEWalletsTask = null;
            showError(getResources().getString(R.string.get_products_error));
        }
    }
}
