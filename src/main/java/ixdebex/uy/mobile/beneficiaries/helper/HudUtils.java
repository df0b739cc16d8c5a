/*
 * Static helpers for screen feedback: showProgress swaps a content view and a progress view with a
 * short fade, and the other methods open a WarningAlert with a single working button. Each method
 * returns quietly on a null context or activity, except showOfflineError, which reads resources
 * from the activity before delegating.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.ui.generic.WarningAlert;

public class HudUtils {

    public static void showProgress(final boolean show, Context context, final View containerView, final View progressView)
    {
        if (context == null) {
            return;
        }

        int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        if (containerView != null) {
            // Visibility is set before the fade starts and again in onAnimationEnd, so each view
            // ends in the requested state once the alpha change finishes; the two views always
            // move in opposite directions.
            containerView.setVisibility(show ? View.GONE : View.VISIBLE);
            containerView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            containerView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    }
            );
        }

        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);

            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    public static void showError(Activity activity, String message) {
        if (activity == null) {
            return;
        }

        final WarningAlert wa = new WarningAlert();

        // The empty label and null listener fill the first button slot; only the accept button
        // gets a handler, and it just dismisses the dialog. showMessage passes false instead of
        // true and is otherwise the same.
        wa.showDialog(activity, true, message, "", activity.getResources().getString(R.string.accept), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wa.dismissDialog();
            }
        });
    }

    public static void showMessage(Activity activity, String message) {
        if (activity == null) {
            return;
        }

        final WarningAlert wa = new WarningAlert();

        wa.showDialog(activity, false, message, "", activity.getResources().getString(R.string.accept), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wa.dismissDialog();
            }
        });
    }

    /**
     * Requires a non-null activity, because its resources are read here before showError's null
     * check can run.
     */
    public static void showOfflineError(Activity activity) {
        HudUtils.showError(activity, activity.getResources().getString(R.string.offline_message));
    }
}
