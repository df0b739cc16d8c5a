/*
 * A compound view that inflates a menu image button with a badge view beside it and forwards taps
 * on the button to one registered listener. Every constructor ends in init, so the child views and
 * the click handler exist before any setter runs.
 */
package ixdebex.uy.mobile.beneficiaries.ui.generic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ixdebex.uy.mobile.beneficiaries.R;

public class CustomMenuButton extends LinearLayout {

    private ImageButton mMenuButton;

    private View mBadge;

    private CustomMenuButtonListener mListener;

    public CustomMenuButton(Context context) {
        this(context, null);
    }

    public CustomMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomMenuButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // Attaches the inflated layout to this view, so the findViewById calls below search its
        // children.
        inflate(getContext(), R.layout.custom_menu_button, this);

        mMenuButton = (ImageButton) findViewById(R.id.menu_button);
        mBadge = findViewById(R.id.menu_badge);

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before setListener, or after a null listener is set, are ignored.
                if (mListener != null) {
                    mListener.onButtonClick();
                }
            }
        });
    }

    public void setListener(CustomMenuButtonListener listener) {
        mListener = listener;
    }

    public void setBadgeVisibility(boolean visible) {
        // INVISIBLE keeps the badge's space in the layout, so the button does not shift when the
        // badge is toggled.
        mBadge.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Receives taps on the menu button; there is one listener at a time.
     */
    public interface CustomMenuButtonListener {
        void onButtonClick();
    }
}
