/*
 * Builds and shows a title-less dialog with a message, an optional warning icon and one or two
 * buttons. The most recent dialog is kept in a field so dismissDialog can close it. Null or empty
 * confirm text hides the confirm button and its divider, and the cancel button, now the only
 * action, takes the accent color. Without a cancel listener, the cancel button just dismisses the
 * dialog.
 */
package ixdebex.uy.mobile.beneficiaries.ui.generic;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;

public class WarningAlert {
    /**
     * Null until showDialog runs, so dismissDialog needs a prior showDialog call.
     */
    private Dialog dialog = null;

    public void showDialog(Activity activity, boolean warning, String msg, String confirm, String cancel, View.OnClickListener confirmClickListener, View.OnClickListener cancelClickListener){
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.custom_dialog, null);

        // The local copy lets the default cancel below dismiss this dialog, not a later one.
        final Dialog dialog = this.dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        // Copying the window's current attributes keeps every setting but the size, which is then
        // set to wrap the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        ((TextView)dialog.findViewById(R.id.dialog_text)).setText(msg);
        ((ImageView)dialog.findViewById(R.id.warning_icon)).setVisibility(warning ? View.VISIBLE : View.GONE);

        Button cancelTxt = (Button)dialog.findViewById(R.id.cancel_button);
        // A caller's cancel listener replaces the default dismissal; the dialog then stays open
        // unless that listener or a back press closes it.
        if(cancelClickListener != null) {
            cancelTxt.setOnClickListener(cancelClickListener);
        } else {
            cancelTxt.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }
            );
        }

        // Null or empty labels keep the button text from the layout.
        if(cancel != null && !cancel.equals("")) {
            cancelTxt.setText(cancel);
        }
        Button confirmTxt = (Button)dialog.findViewById(R.id.confirm_button);
        if(confirm != null && !confirm.equals("")) {
            confirmTxt.setText(confirm);
            confirmTxt.setOnClickListener(confirmClickListener);
        } else {
            confirmTxt.setVisibility(View.GONE);
            dialog.findViewById(R.id.button_divider).setVisibility(View.GONE);
            cancelTxt.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        }

        try{
            dialog.show();
            // The size is applied after show. If showing or sizing throws, the error is logged and
            // the method returns without rethrowing.
            dialog.getWindow().setAttributes(lp);
        } catch (Exception e) {
            Log.e("WarningAlert", "Error: could not show dialog");
        }
    }

    public void dismissDialog(){
        dialog.dismiss();
    }
}
