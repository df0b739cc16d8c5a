/*
 * Shows one promotion, fetched from the server by the int id the launching intent carries under
 * ARG_PROMOTION_ID. onCreate binds the views, then loadPromotionDetail starts a
 * GetPromotionDetailTask while the progress view covers the content. When the task succeeds,
 * onPostExecute stores the result in mPromotion and fills the views through loadPromoDetailInfo.
 * If the token has expired, the task asks TokenSessionManager to renew it and restarts the same
 * load; other errors end in an error HUD. The locations button reads the stored mPromotion, so it
 * acts only after a successful load of a promotion that has at least one affiliate.
 */
package ixdebex.uy.mobile.beneficiaries.ui.promos;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Promotion Detail Activity.
 * This activity contains the information of the promotion.
 */
public class PromotionDetailActivity extends AppCompatActivity {

    private static final String TAG = "PromotionDetailActivity";
    /**
     * Read back with getInt, so callers must put an int; any other type leaves the lookup
     * returning 0.
     */
    public static final String ARG_PROMOTION_ID = "ARG_PROMOTION_ID";

    private ImageView mHeaderImageView;
    private ImageView mLogoImageView;
    private TextView mPromoNameText;
    private TextView mDescriptionText;
    private TextView mExpirationDateText;
    private TextView mCategoryText;
    private Button mShowLocationsButton;

    /**
     * Assigned only after a fetch returns a non-null promotion; while it is null, clicks on the
     * locations button do nothing.
     */
    private Promotion mPromotion;

    private View mContainerView;
    private View mProgressView;
    private TextView mToolBarText;

    /**
     * Non-null while a fetch is running and used as the guard in loadPromotionDetail;
     * onPostExecute and onCancelled set it back to null.
     */
    private GetPromotionDetailTask mGetPromotionDetailTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_detail);

        setupView();

        // Without the id extra nothing is fetched, and the screen stays with its unfilled views;
        // the problem is only logged.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(ARG_PROMOTION_ID)) {
            loadPromotionDetail(this, b.getInt(ARG_PROMOTION_ID));
        } else {
            Log.e(TAG, "Missing promotion id");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupView() {
        mContainerView = findViewById(R.id.promotion_detail_container);
        mProgressView = findViewById(R.id.progress);
        mToolBarText = (TextView) findViewById(R.id.promotion_detail_title);
        mHeaderImageView = (ImageView) findViewById(R.id.promotion_detail_header_image);
        mLogoImageView = (ImageView) findViewById(R.id.promotion_detail_logo_image);
        mPromoNameText = (TextView) findViewById(R.id.promotion_detail_name);
        mDescriptionText = (TextView) findViewById(R.id.promotion_detail_description);
        mExpirationDateText = (TextView) findViewById(R.id.promotion_detail_expiration);
        mCategoryText = (TextView) findViewById(R.id.promotion_detail_category);
        mShowLocationsButton = (Button) findViewById(R.id.promotion_detail_show_map);
        mShowLocationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same three checks that decide the button's visibility in loadPromoDetailInfo, so
                // a click never opens an empty locations screen.
                if (mPromotion != null &&
                        mPromotion.getPromotionAffiliates() != null &&
                        mPromotion.getPromotionAffiliates().size() > 0) {
                    // Anonymous HashMap subclass filled by an instance initializer; the uid is
                    // turned into a String by concatenating it with "".
                    Map<String, String> paramsMap = new HashMap() {{
                        put(getString(R.string.use_tracking_promotion_id),  mPromotion.getUid() + "");
                        put(getString(R.string.use_tracking_promotion_name), mPromotion.getPromotionName() );
                        put(getString(R.string.use_tracking_promotion_location_name),  mPromotion.getLocationName());
                        put(getString(R.string.use_tracking_promotion_category),  mPromotion.getCategory());

                    }};
                    Utils.logFabricCustomEvent(getString(R.string.use_tracking_promotion_location), paramsMap);
                    Intent locationsIntent = new Intent(PromotionDetailActivity.this, PromotionLocationsActivity.class);
                    // Copying into an ArrayList makes the extra go through putExtra's Serializable
                    // overload, whatever list type getPromotionAffiliates returns.
                    locationsIntent.putExtra("ARG_PROMOTION_AFFILIATES", new ArrayList<>(mPromotion.getPromotionAffiliates()));
                    locationsIntent.putExtra("ARG_PROMOTION_STORE_NAME", mPromotion.getLocationName());
                    startActivity(locationsIntent);
                }

            }
        });
    }

    private void loadPromoDetailInfo(final Promotion promotion) {
        // Name and location are joined with one space, for example "2x1" and "Centro" become "2x1
        // Centro".
        mPromoNameText.setText(promotion.getPromotionName() + " " + promotion.getLocationName());
        mDescriptionText.setText(promotion.getPromotionDescription());
        mExpirationDateText.setText(promotion.getExpirationDate());
        mCategoryText.setText(promotion.getCategory());
        // Picasso loads the header image asynchronously, so the text may show before the image.
        Picasso.with(this).load(promotion.getImageURL()).into(mHeaderImageView);
        // Tests the field rather than the parameter; onPostExecute assigns mPromotion just before
        // this call, so both refer to the same object.
        if (mPromotion != null &&
                mPromotion.getPromotionAffiliates() != null &&
                mPromotion.getPromotionAffiliates().size() > 0) {
            mShowLocationsButton.setVisibility(View.VISIBLE);
        } else {
            mShowLocationsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Executes the get PromotionDetail background process, if there is
     * no other one being currently executed.
     * @param context Current context.
     * @param promoId Promotion identifier.
     */
    private void loadPromotionDetail(Context context, int promoId) {
        // A second request is dropped while one is in flight; the token-refresh retry gets through
        // only because onPostExecute clears the field first.
        if (mGetPromotionDetailTask != null) {
            return;
        }
        showProgress(true);
        mGetPromotionDetailTask = new PromotionDetailActivity.GetPromotionDetailTask(context, promoId);
        // The null Void argument is ignored, because doInBackground takes no input from params.
        mGetPromotionDetailTask.execute((Void) null);
    }

    private void showError(String errorMsg) {
        // Hides the progress view before showing the error, so callers need not do it themselves.
        showProgress(false);
        HudUtils.showError(this, errorMsg);
    }

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

    /**
     * Get promotion detail background process.
     */
    private class GetPromotionDetailTask extends AsyncTask<Void, Void, Promotion> {

        private final ServerUtils serverUtils;
        private Context context;
        /**
         * Written on the background thread and read in onPostExecute on the UI thread; a null
         * result together with a null exception means the server simply returned nothing.
         */
        private Exception exception;
        private String exceptionMessage;
        private int promoId;

        GetPromotionDetailTask(Context context, int promoId) {
            this.context = context;
            serverUtils = new ServerUtils(context);
            this.promoId = promoId;
        }

        @Override
        protected Promotion doInBackground(Void... params) {
            try {
                // Every exception is caught and kept instead of being thrown, so onPostExecute can
                // choose among the token, error and success paths.
                return serverUtils.getPromoDetail(promoId);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Promotion promotion) {
            // Cleared first so that the retry in tokenUpdated is not rejected by the in-flight
            // guard.
            mGetPromotionDetailTask = null;
            if (exception == null) {
                showProgress(false);
                if (promotion != null) {
                    mPromotion = promotion;
                    loadPromoDetailInfo(promotion);
                } else {
                    // An empty result without an exception only hides the progress and logs; no
                    // error is shown to the user.
                    Log.e(TAG, "Error getting Promotion detail");
                }
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                TokenSessionManager sessionManager = new TokenSessionManager(context);
                sessionManager.updateToken(PromotionDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {

                    @Override
                    public void tokenUpdated() {
                        loadPromotionDetail(context, promoId);
                    }

                    @Override
                    public void tokenUpdateFailed(String msg) {
                        showProgress(false);
                        showError(msg);
                    }
                });
            } else {
                Log.e(TAG, "GetPromotionDetail Error: " + exceptionMessage);
                showProgress(false);
                showError(exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation hides the progress, releases the guard so a new load can start, and
            // shows the generic products error text.
            showProgress(false);
            mGetPromotionDetailTask = null;
            showError(getResources().getString(R.string.get_products_error));
        }
    }
}
