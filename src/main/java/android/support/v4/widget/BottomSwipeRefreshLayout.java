/*
 * Watches every touch before the children get it. A down records its y. A move then starts a
 * refresh when the content child can't scroll further down and the finger has risen more than four
 * touch slops. This fires once per gesture. setRefreshing is the only place refreshing changes, so
 * whoever handles the listener must call setRefreshing(false) when loading ends. Events always go
 * on to the children, so the list still scrolls.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The app's pull-up-to-load-more container: when its list cannot scroll further down and the user
 * drags up, it shows a spinner at the bottom and calls the listener.
 */
public class BottomSwipeRefreshLayout extends FrameLayout {

    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /**
     * The spinner is a child, so target() must skip it when finding the scrolled content.
     */
    private final ProgressBar progress;
    private final int touchSlop;
    private OnBottomRefreshListener listener;
    private boolean refreshing;
    /**
     * -1 means no gesture is armed. It is set on down and reset after a refresh starts or on any
     * action other than down and move.
     */
    private float downY = -1;

    public BottomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        // 40 dp in pixels; at density 2.0 this gives an 80 px spinner with a 20 px bottom margin.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = size / 4;
        progress.setVisibility(View.GONE);
        addView(progress, params);
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        // Keeps the spinner drawn above a content child that was added after it.
        progress.bringToFront();
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != progress) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View target = target();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // With a touch slop of 8 px, the finger must rise more than 32 px from the down
                // point while canScrollVertically(1) is false, that is, while the list is at its
                // end.
                if (!refreshing && listener != null && downY >= 0 && target != null && !target.canScrollVertically(1)
                        && downY - event.getY() > touchSlop * 4) {
                    // Disarming here stops later moves of the same gesture from calling the
                    // listener again.
                    downY = -1;
                    setRefreshing(true);
                    listener.onBottomRefresh();
                }
                break;
            default:
                downY = -1;
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
