/*
 * A swipe-to-refresh layout that stops intercepting a gesture once it has moved sideways farther
 * than the system touch slop. Sideways drags then reach its children, while vertical pulls still
 * start a refresh.
 */
package ixdebex.uy.mobile.beneficiaries.ui.generic;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private int mTouchSlop;
    private float mStartX;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is the reference that later moves are measured against.
                mStartX = MotionEvent.obtain(event).getX();
                break;

            case MotionEvent.ACTION_MOVE:
                float eventX = event.getX();
                float xDiff = Math.abs(eventX - mStartX);

                // Horizontal drags go to the children instead of starting a refresh
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        // Down events, small moves and all other actions get the default handling.
        return super.onInterceptTouchEvent(event);
    }
}
