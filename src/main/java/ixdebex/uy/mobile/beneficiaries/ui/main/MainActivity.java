/*
 * Hosts the main screen: a navigation drawer whose items swap fragments in content_frame, or open
 * help or the logout dialog. The products fragment is the base screen and is committed without a
 * back stack entry; every other screen replaces it and is pushed after popping the previous entry,
 * so the stack stays one entry deep over products. Each fragment is committed with a tag, and
 * getCurrentFragmentId maps that tag back to its menu id, which navigate uses to skip reselection
 * and onBackStackChanged uses to re-check the drawer item. Opening the drawer starts GetUserTask,
 * which fills the header, the notifications badge and the optional rules item, refreshing the
 * token and retrying when it has expired.
 */
package ixdebex.uy.mobile.beneficiaries.ui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.IxdebexMenuItem;
import ixdebex.uy.mobile.beneficiaries.model.User;
import ixdebex.uy.mobile.beneficiaries.ui.account.AccountFragment;
import ixdebex.uy.mobile.beneficiaries.ui.affiliates.AffiliatesFragment;
import ixdebex.uy.mobile.beneficiaries.ui.ewallets.EWalletsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.generic.WarningAlert;
import ixdebex.uy.mobile.beneficiaries.ui.help.HelpActivity;
import ixdebex.uy.mobile.beneficiaries.ui.notifications.NotificationsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.products.LockProductsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.products.ProductsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.rules.RulesFragment;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener{
    private static final String TAG = "MainActivity";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    private Toolbar mToolbar;
    private TextView mNameTextView;
    private TextView mEmailTextView;

    /**
     * Points at the last ProductsFragment created here; after a recreation it stays null because
     * onCreate returns before assigning it.
     */
    private ProductsFragment mProductFragment;

    /**
     * Posts navigation after a delay so the drawer can finish closing first.
     */
    private final Handler mDrawerActionHandler = new Handler();

    public final static String NOTIFICATION_ID_EXTRA = "NOTIFICATION_ID_EXTRA";

    /**
     * Starts true and is set to false by GetUserTask once a user has been loaded.
     */
    public boolean userInfoNeedsRefresh = true;

    /**
     * Non-null while a user request is running; repeated drawer openings reuse it instead of
     * starting more requests.
     */
    private GetUserTask mGetUserTask;

    /**
     * These tags double as back stack names and as the keys getCurrentFragmentId switches on, so a
     * new screen needs a tag here and a case there.
     */
    private final static String kProductsFragmentTag = "products_tag";
    private final static String kProductsLockFragmentTag = "products_lock_tag";
    private final static String kAffiliatesFragmentTag = "affiliates_tag";
    private final static String kPromotionsFragmentTag = "promotions_tag";
    private final static String kNotificationsTag = "notifications_tag";
    private final static String kAccountFragmentTag = "account_tag";
    private final static String kRulesFragmentTag = "rules_tag";
    private final static String kEWalletsFragmentTag = "ewallets_tag";
    private final static String kExitFragmentTag = "exit_tag";

    /**
     * Action id sent by the server on the extra menu item that configures the rules entry.
     */
    final private static int kActionIdRules = 1;

    /**
     * Title taken from the server's rules menu item and handed to RulesFragment; it is null until
     * a user load has set it.
     */
    private String mRulesScreenTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Navigation listener
        getFragmentManager().addOnBackStackChangedListener(this);

        mNavigationView = findViewById(R.id.navigation);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Name and email views live in the first header of the navigation view and are filled by
        // GetUserTask.
        mNameTextView = mNavigationView.getHeaderView(0).findViewById(R.id.menu_name);
        mEmailTextView = mNavigationView.getHeaderView(0).findViewById(R.id.menu_email);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Every opening of the drawer asks for a fresh user; loadUserFromServer drops the
                // request if one is already running.
                loadUserFromServer();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Syncs the toolbar's drawer indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // Products is marked as checked on every create, including a recreation.
        mNavigationView.getMenu().findItem(R.id.drawer_products).setChecked(true);

        // A recreated activity gets its screens and back stack back from the saved state, and its
        // notification has already been opened.
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mProductFragment = new ProductsFragment();
        // Replaced without addToBackStack, so products is the base screen that popping the back
        // stack returns to.
        fragmentTransaction.replace(R.id.content_frame, mProductFragment, kProductsFragmentTag);
        fragmentTransaction.commit();

        // Check for notification id
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Logs every extra; Bundle.getString yields null for values that are not strings, such
            // as the int notification id.
            for (String key : getIntent().getExtras().keySet()) {
                Log.d(TAG, "Key: " + key + " Value: " + getIntent().getExtras().getString(key));
            }

            if (bundle.containsKey(NOTIFICATION_ID_EXTRA)) {
                // getInt returns 0 when the value is absent or not an int.
                int notificationId = bundle.getInt(NOTIFICATION_ID_EXTRA);

                // On a fresh activity there is nothing to pop; the call keeps the same
                // pop-then-push pattern as navigate.
                fragmentManager.popBackStack();
                Fragment notificationsFragment = NotificationsFragment.newInstance(notificationId);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, notificationsFragment, kNotificationsTag);
                // The notifications screen is pushed over products, so back from it shows
                // products.
                fragmentTransaction.addToBackStack(kNotificationsTag);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The fragments request location through ActivityCompat with this activity, so the result
     * arrives here and is passed on to the fragment in content_frame.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer toggle must see configuration changes to keep its indicator in step.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home) {
            // Only the home item goes to the drawer toggle; other items fall through to the
            // default handling.
            return mDrawerToggle.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // The item is checked immediately, although the screen changes only after the delay below.
        menuItem.setChecked(true);

        final int navItemId = menuItem.getItemId();

        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Waits 350 ms so the close animation runs before the fragment transaction; navItemId is
        // captured as final for the Runnable.
        mDrawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigate(navItemId);
            }
        }, 350L);

        return true;
    }

    private void navigate(int navId) {
        // Selecting the screen already shown does nothing; the comparison goes through the tag of
        // the fragment in content_frame.
        if (getCurrentFragmentId() == navId) return;

        Log.i(TAG, "Navigate to: " +navId);

        Fragment targetFragment = null;
        // Help and Exit create no fragment, so their tags are never committed.
        String tag = "";

        switch (navId){
            case R.id.drawer_products:
                mProductFragment = new ProductsFragment();
                targetFragment = mProductFragment;
                tag = kProductsFragmentTag;
                break;

            case R.id.drawer_products_lock:
                targetFragment = new LockProductsFragment();
                tag = kProductsLockFragmentTag;
                break;

            case R.id.drawer_affiliates:
                targetFragment = new AffiliatesFragment();
                tag = kAffiliatesFragmentTag;
                break;

            case R.id.drawer_promotions:
                targetFragment = new PromotionsFragment();
                tag = kPromotionsFragmentTag;
                break;

            case R.id.drawer_notifications:
                targetFragment = new NotificationsFragment();
                tag = kNotificationsTag;
                break;

            case R.id.drawer_account:
                targetFragment = new AccountFragment();
                tag = kAccountFragmentTag;
                break;

            case R.id.drawer_rules:
                // The title is whatever the last user load set, or null if none has finished yet.
                targetFragment = RulesFragment.newInstance(mRulesScreenTitle);
                tag = kRulesFragmentTag;
                break;

            case R.id.drawer_ewallets:
                targetFragment = new EWalletsFragment();
                tag = kEWalletsFragmentTag;
                break;

            case R.id.drawer_help:
                // Help opens its own activity and, as Exit, creates no fragment.
                startActivity(new Intent(this, HelpActivity.class));
                break;

            case R.id.drawer_exit:
                // Exit only opens the confirmation dialog; with no target fragment the transaction
                // block below is skipped.
                showLogoutConfirmation();
                tag = kExitFragmentTag;
                break;
        }

        if (targetFragment != null) {
            FragmentManager fragmentManager = this.getFragmentManager();
            // Pops the current entry before pushing the new one so only one screen sits above
            // products; both operations are queued on the FragmentManager and run in order.
            fragmentManager.popBackStack();

            // Products is not added again: popping the single entry reveals the products fragment
            // committed in onCreate.
            if (navId != R.id.drawer_products) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, targetFragment, tag);

                fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.commit();
            }
        }
    }

    private  int getCurrentFragmentId(){
        FragmentManager fragmentManager = this.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

        // Maps the shown fragment's tag back to its drawer item, e.g. products_lock_tag gives
        // R.id.drawer_products_lock; an unknown tag gives 0.
        switch (fragment.getTag()) {
            case kProductsFragmentTag: return R.id.drawer_products;
            case kProductsLockFragmentTag: return R.id.drawer_products_lock;
            case kAffiliatesFragmentTag: return R.id.drawer_affiliates;
            case kPromotionsFragmentTag: return R.id.drawer_promotions;
            case kNotificationsTag: return R.id.drawer_notifications;
            case kAccountFragmentTag: return R.id.drawer_account;
            case kRulesFragmentTag: return R.id.drawer_rules;
            case kEWalletsFragmentTag: return R.id.drawer_ewallets;
            case kExitFragmentTag: return R.id.drawer_exit;
            default:return 0;
        }
    }

    @Override
    public void onBackStackChanged() {
        // Keeps the drawer selection in step with the screen: after back from rules, products is
        // on top again and its item is re-checked.
        int fragmentId = getCurrentFragmentId();
        mNavigationView.getMenu().findItem(fragmentId).setChecked(true);
    }

    private void showLogoutConfirmation() {
        final WarningAlert warningAlert = new WarningAlert();
        // Only the supplied click listener acts: it dismisses the alert and logs the user out
        // through SessionHelper.
        warningAlert.showDialog(this, true, getString(R.string.logout_message), getString(R.string.drawer_exit), "", new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        warningAlert.dismissDialog();

                        Log.i(TAG, "Logout");
                        SessionHelper.logoutUser(MainActivity.this);
                    }
                },
                null);
    }

    public void openSlidingMenu() {
        // Opening the drawer this way also triggers onDrawerOpened and so a user reload.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    private void updateNotificationsBadge(int unreadCount){
        TextView badgeTextView = (TextView)mNavigationView.getMenu().findItem(R.id.drawer_notifications).getActionView();
        // The count is concatenated into a String because setText(int) would treat the number as a
        // resource id.
        badgeTextView.setText("" +unreadCount);

        // INVISIBLE rather than GONE, so a zero count hides the badge but keeps its space in the
        // menu row.
        badgeTextView.setVisibility(unreadCount == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateMenuOptionalItems(List<IxdebexMenuItem> extraMenuItems) {
        // Only items with the rules action id are used; each one overwrites title, enabled state
        // and mRulesScreenTitle, so the last match wins, and the rules section is shown but never
        // hidden here.
        for (int i=0; i<extraMenuItems.size(); i++){
            IxdebexMenuItem item = extraMenuItems.get(i);
            if (item.getActionId() == kActionIdRules){
                MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.drawer_rules);
                menuItem.setTitle(item.getName());
                mRulesScreenTitle = item.getName();
                menuItem.setEnabled(item.isEnabled());

                mNavigationView.getMenu().setGroupVisible(R.id.menu_rules_section, true);
            }
        }
    }

    private void loadUserFromServer() {
        // Drops the call while a request is already running.
        if (mGetUserTask != null) return;

        mGetUserTask = new GetUserTask();
        mGetUserTask.execute((Void) null);
    }

    private class GetUserTask extends AsyncTask<Void, Void, User> {
        /**
         * Uses the application context so the task holds no direct reference to the activity for
         * its network helper.
         */
        private final ServerUtils serverUtils = new ServerUtils(MainActivity.this.getApplicationContext());
        private Exception exception;
        private String exceptionMessage;

        GetUserTask() {
        }

        @Override
        protected User doInBackground(Void... params) {
            try {
                return serverUtils.getUser();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final User user) {
            // Cleared first so that the retry in tokenUpdated can start a new task.
            mGetUserTask = null;

            if (exception == null){
                if (user != null) {
                    userInfoNeedsRefresh = false;

                    mNameTextView.setText(user.getFullName());
                    mEmailTextView.setText(user.getEmail());

                    updateNotificationsBadge(user.getUnreadMessagesCount());

                    Log.i(TAG, "Update unread: " +user.getUnreadMessagesCount());

                    // The unread count is also stored in the session, not only shown on the badge.
                    SessionHelper.updateNotificationMessagesUnreadCount(MainActivity.this, user.getUnreadMessagesCount());

                    updateMenuOptionalItems(user.getExtraMenuItems());
                }
                else {
                    Log.e(TAG, "Error getting user");
                }
            }
            else if (exception instanceof ServerUtils.TokenExpiredException){
                // Update token and retry
                TokenSessionManager tokenSessionManager = new TokenSessionManager(MainActivity.this);
                // After the token is refreshed the user load is started again from scratch.
                tokenSessionManager.updateToken(MainActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadUserFromServer();
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        // A failed token refresh is only logged; the header and badge keep their
                        // previous values.
                        Log.e(TAG, "Error updating token");
                    }
                });
            }
            else{
                Log.e(TAG, "GetUser Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field on cancel lets the next drawer opening start a new request.
            mGetUserTask = null;
        }
    }
}
