package com.coder.mario.nested;

import android.content.Context;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * WebView that is the nested-scrolling child of NestedWebLayout: a vertical drag is offered to the
 * parent first, then scrolls its own content, and the rest is handed back to the parent.
 */
public class NestedWebView extends WebView {

    private int mLastY;
    private int mTouchSlop;
    private boolean mDragging;
    private NestedScrollingChildHelper mChildHelper;

    public NestedWebView(Context context) {
        super(context);
        init();
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Moves within the touch slop stay taps and go to the WebView unchanged.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mChildHelper = new NestedScrollingChildHelper(this);
        mChildHelper.setNestedScrollingEnabled(true);
    }

    /**
     * Scrolls the content by dy within its range and returns the part past the edge, with dy's
     * sign. Example: offset 10 and dy -30 scroll -10 and return -20.
     */
    public int scrollYBy(int dy) {
        int offset = computeVerticalScrollOffset();
        // Clamped at 0 so content shorter than the view never scrolls.
        int maxY = Math.max(0, computeVerticalScrollRange() - computeVerticalScrollExtent());
        // The target offset is kept within 0 to maxY, and scrolled is its distance from the
        // current offset.
        int scrolled = Math.max(0, Math.min(maxY, offset + dy)) - offset;
        scrollBy(0, scrolled);
        return dy - scrolled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Raw y, since the parent moves this view while it scrolls.
        int y = (int) event.getRawY();
        if (MotionEvent.ACTION_DOWN == action) {
            mLastY = y;
            mDragging = false;
            // Started on DOWN so the parent can take part of every move before this view scrolls.
            mChildHelper.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        } else if (MotionEvent.ACTION_MOVE == action) {
            // Positive when the finger moves up, which scrolls the content toward its end.
            int dy = mLastY - y;
            // Once past the slop the gesture stays a drag until the next DOWN.
            mDragging = mDragging || Math.abs(dy) > mTouchSlop;
            if (mDragging) {
                // mLastY only moves while dragging, so the first drag step also covers the
                // distance travelled inside the slop.
                mLastY = y;
                int[] consumed = new int[2];
                if (mChildHelper.dispatchNestedPreScroll(0, dy, consumed, null, ViewCompat.TYPE_TOUCH)) {
                    dy -= consumed[1];
                }
                int rest = scrollYBy(dy);
                // What the content took is reported as consumed; the rest past its edge goes back
                // to the parent.
                mChildHelper.dispatchNestedScroll(0, dy - rest, 0, rest, null, ViewCompat.TYPE_TOUCH);
                return true;
            }
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            if (mDragging && MotionEvent.ACTION_UP == action) {
                // The parent flings the whole column with the velocity it tracked itself.
                mChildHelper.dispatchNestedPreFling(0.0F, 0.0F);
            }
            // Stopped on UP and CANCEL alike, whether or not a drag happened.
            mChildHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
            if (mDragging) {
                // A drag is no tap: the WebView hears it as cancelled.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        // Taps and moves within the slop reach the WebView as usual.
        return super.onTouchEvent(event);
    }
}
