/*
 * Stacks a web view (child 0) and a recycler view (child 1) in one frame and scrolls the frame
 * itself between them, so both read as one vertical column. As a nested scrolling parent for
 * vertical touch scrolls, it takes scroll from the recycler while moving down and from the web
 * view while moving up until its own range ends, and it also takes scroll a child leaves
 * unconsumed. dispatchTouchEvent records the release velocity before children see ACTION_UP,
 * onNestedPreFling turns it into an OverScroller fling, and computeScroll spends each frame's
 * distance across the web view, the frame and the recycler in turn. The frame's range,
 * mMaxScrollY, is refreshed on each draw.
 */
package com.coder.mario.nested;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.NestedScrollingParent2;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;

public class NestedWebLayout extends FrameLayout implements NestedScrollingParent2 {

    /**
     * mLastScrollY holds the scroller position from the last computeScroll frame, so each frame
     * moves only by the difference.
     */
    private int mLastScrollX;
    private int mLastScrollY;
    /**
     * Highest scrollY the frame may reach; set from the children's heights in onDraw and never
     * negative.
     */
    private int mMaxScrollY;
    /**
     * Velocity from the last ACTION_UP in pixels per second, sign flipped to match scroll
     * direction; cleared once a fling starts.
     */
    private float mLastVelocityX;
    private float mLastVelocityY;

    private VelocityTracker mVelocityTracker;
    private OverScroller mOverScroller;
    private NestedScrollingParentHelper mScrollingParentHelper;

    public NestedWebLayout(Context context) {
        super(context);
        init();
    }

    public NestedWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedWebLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setVerticalScrollBarEnabled(true);
        setVerticalFadingEdgeEnabled(true);
    }

    private void init() {
        // Without this the frame would skip onDraw, and onDraw is where mMaxScrollY is refreshed.
        setWillNotDraw(false);

        NestedWebView webView = new NestedWebView(getContext());
        LayoutParams paramsWebView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        webView.setOverScrollMode(OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        // Other methods rely on the web view staying at index 0 and the recycler at index 1.
        super.addView(webView, paramsWebView);

        NestedRecyclerView recyclerView = new NestedRecyclerView(getContext());
        LayoutParams paramsRecyclerView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        recyclerView.setVerticalScrollBarEnabled(false);
        super.addView(recyclerView, paramsRecyclerView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = 0;
        int size = getChildCount();
        if (0 >= size) {
            return;
        }
        //  vertical. 将子控件平铺至布局中.
        for (int i = 0; i < size; ++i) {
            View child = getChildAt(i);
            if (null == child || View.GONE == child.getVisibility()) {
                //  没布局或布局不可见
                continue;
            }
            // Each visible child sits below the previous one from x 0; heights 3000 and 1200 put
            // the recycler at top 3000, which the frame reaches through its own scrollY.
            child.layout(0, height, child.getMeasuredWidth(), height + child.getMeasuredHeight());
            height += child.getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //  注意这里是RecyclerView作比较对象!!
        if ((0.60F * getMeasuredHeight()) > getRecyclerView().getMeasuredHeight()) {
            //  至少占每屏幕高度的 0.60 的高度.
            getRecyclerView().setMinimumHeight((int) (0.60F * getMeasuredHeight()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int webViewHeight = getChildAt(0).getMeasuredHeight();
        int recyclerViewHeight = getChildAt(1).getMeasuredHeight();
        int scrollYRange = webViewHeight + recyclerViewHeight;
        // Range is stacked height minus visible height: web 3000 plus recycler 1200 in a 1920
        // frame gives 2280; content shorter than the frame clamps to 0.
        setMaxScrollY(scrollYRange - getMeasuredHeight()); //  设置布局最大可滚动范围.
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // For a View this offset is its scrollY. Downward the offset must stay below max - 1, so
        // with max 2280 an offset of 2279 already reports false.
        int offset = computeVerticalScrollOffset();
        int range = getMaxScrollY();
        if (0 > direction) {
            return 0 < offset;
        }
        return offset < range - 1;
    }

    private int getMaxScrollY() {
        return mMaxScrollY;
    }

    private void setMaxScrollY(int y) {
        y = Math.max(0, y);
        mMaxScrollY = y;
    }

    private int getMinScrollY() {
        return 0;
    }

    private NestedScrollingParentHelper getScrollingParentHelper() {
        if (null == mScrollingParentHelper) {
            mScrollingParentHelper = new NestedScrollingParentHelper(this);
        }
        return mScrollingParentHelper;
    }

    private OverScroller getOverScroller() {
        if (null == mOverScroller) {
            mOverScroller = new OverScroller(getContext());
        }
        return mOverScroller;
    }

    private void abortAnimation() {
        getOverScroller().forceFinished(true);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Created lazily and released on ACTION_UP or ACTION_CANCEL, so each gesture starts with a
        // fresh tracker.
        if (null == mVelocityTracker) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        int action = event.getActionMasked();
        if (MotionEvent.ACTION_UP == action) {
            mVelocityTracker.addMovement(event);
            // Pixels per second, capped at 10000; negating makes an upward finger swipe positive,
            // the direction in which scrollY grows.
            mVelocityTracker.computeCurrentVelocity(1000, 10000);
            //  Get the velocity of the finger scrolling on the screen when it is released.
            float velocityX = 0.0F - mVelocityTracker.getXVelocity();
            float velocityY = 0.0F - mVelocityTracker.getYVelocity();
            //  Accepted the velocity then use it to fling at onNestedPreFling(View target, float velocityX, float velocityY)
            mLastVelocityX = velocityX;
            mLastVelocityY = velocityY;
            // The velocity is saved before super hands ACTION_UP to the child, whose fling then
            // reaches onNestedPreFling; with the tracker released, the addMovement below is
            // skipped for this event.
            releaseVelocityTracker();
        }
        if (MotionEvent.ACTION_CANCEL == action) {
            releaseVelocityTracker();
        }
        // A new touch halts a running fling so the finger takes over from the current position.
        if (MotionEvent.ACTION_DOWN == action && !getOverScroller().isFinished()) {
            //  Stop scroller.
            abortAnimation();
        }
        // A second finger going down is not passed to the children.
        if (MotionEvent.ACTION_POINTER_DOWN == action) {
            return false;
        }
        if (null != mVelocityTracker) {
            mVelocityTracker.addMovement(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Release velocity tracker.
     */
    private void releaseVelocityTracker() {
        if (null != mVelocityTracker) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        getScrollingParentHelper().onStopNestedScroll(target, type);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes, int type) {
        getScrollingParentHelper().onNestedScrollAccepted(child, target, nestedScrollAxes, type);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // The fling starts from the frame's own position with the velocity recorded in
        // dispatchTouchEvent, not the velocityX/velocityY passed in; bounds are left open because
        // computeScroll clamps each step.
        mLastScrollY = getScrollY();
        mLastScrollX = getScrollX();
        //  fling 自己.
        getOverScroller().fling(mLastScrollX, mLastScrollY, (int) mLastVelocityX, (int) mLastVelocityY,
                Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
        // Cleared so a later pre-fling without a new release does not reuse the old speed.
        mLastVelocityX = 0.0F;
        mLastVelocityY = 0.0F;
        invalidate();
        // Returning true tells the child the fling is handled, so it does not fling on its own.
        return true;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return true;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        //  只接受触摸引起的竖直嵌套滑动.
        return (ViewCompat.TYPE_TOUCH == type) && (ViewCompat.SCROLL_AXIS_VERTICAL == axes);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // No scroll is taken when the frame is already at its end in that direction.
        if (null == target || 0 == dy || !canScrollVertically(dy)) {
            return;
        }
        // Downward drags on the recycler first scroll the frame to its bottom; scrollY 2200, max
        // 2280 and dy 120 consume 80 and leave 40 for the recycler.
        if (0 < dy && target == getChildAt(1) && canScrollVertically(dy)) {
            //  group view scroll
            //  parent 消费的是 offset.  target.scroll 消费的是 distance
            int offset = getScrollY();
            int maxY = getMaxScrollY();
            if (maxY > (offset + dy)) {
                consumed[1] = dy;
                scrollBy(0, consumed[1]);
            } else {
                consumed[1] = maxY - offset;
                scrollBy(0, consumed[1]);
            }
        } else if (0 > dy && target == getChildAt(0) && canScrollVertically(dy)) {
            //  group view scroll
            int offset = getScrollY();
            // Upward drags on the web view first scroll the frame back toward 0; scrollY 50 with
            // dy -80 consumes -50 and leaves -30 for the web view.
            int minY = getMinScrollY();
            if (minY < (offset + dy)) {
                consumed[1] = dy;
                scrollBy(0, consumed[1]);
            } else {
                consumed[1] = minY - offset;
                scrollBy(0, consumed[1]);
            }
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Takes what the child left over after its own scroll, such as the recycler hitting its
        // top; the frame moves by it within 0..mMaxScrollY and any remainder is dropped.
        int dy = dyUnconsumed;
        if (0 == dy || !canScrollVertically(dy)) {
            return;
        }
        if (0 < dy && canScrollVertically(dy)) {
            //  group view scroll
            int offset = getScrollY();
            int maxY = getMaxScrollY();
            if (maxY > (offset + dy)) {
                scrollBy(0, dy);
            } else {
                dy = maxY - offset;
                scrollBy(0, dy);
            }
        } else if (0 > dy && canScrollVertically(dy)) {
            //  group view scroll
            int offset = getScrollY();
            int minY = getMinScrollY();
            if (minY < (offset + dy)) {
                scrollBy(0, dy);
            } else {
                dy = minY - offset;
                scrollBy(0, dy);
            }
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset advances the fling; false means none is running.
        if (!getOverScroller().computeScrollOffset()) {
            //  没有动画,直接退出
            return;
        }
        //  absolute scroll value
        int currY = getOverScroller().getCurrY();
        //  relative scroll value
        int dy = currY - mLastScrollY;
        mLastScrollY = currY;
        // A zero step requests another frame so the fling keeps being polled.
        if (0 == dy) {
            invalidate();
        }
        if (0 < dy) {
            //  fling ${dy} offset.
            //  WebView -> GroupLayout -> Recycler
            dy = scrollWebView(dy);
            // Each helper returns the part it could not consume, which becomes the next one's
            // input.
            dy = scrollWebLayout(dy);
            dy = scrollRecyclerView(dy);
            if (0 < dy) {
                //  当没消费完成,证明已经滑动到底.
                abortAnimation();
            }
            invalidate();
        }
        if (0 > dy) {
            //  fling ${dy} offset.
            //  Recycler -> GroupLayout -> WebView
            dy = scrollRecyclerView(dy);
            dy = scrollWebLayout(dy);
            dy = scrollWebView(dy);
            if (0 > dy) {
                //  当没消费完成,证明已经滑动到顶.
                abortAnimation();
            }
            invalidate();
        }
    }

    /**
     * Moves the frame within 0..mMaxScrollY and returns the part beyond that edge: scrollY 2260,
     * max 2280 and dy 50 scroll 20 and return 30; scrollY 10 with dy -30 scrolls -10 and returns
     * -20.
     */
    private int scrollWebLayout(int dy) {
        // At its end in that direction the frame passes the whole step on.
        if (0 == dy || !canScrollVertically(dy)) {
            return dy;
        }
        //  group view scroll
        if (0 > dy) {
            //  is scrolling negative value
            int offset = getScrollY();
            int minY = getMinScrollY();
            if (minY < (offset + dy)) {
                scrollBy(0, dy);
                return 0;
            } else {
                scrollBy(0, (minY - offset));
                return dy - (minY - offset);
            }
        } else if (0 < dy) {
            //  is scrolling positive value
            int offset = getScrollY();
            int maxY = getMaxScrollY();
            if (maxY > (offset + dy)) {
                scrollBy(0, dy);
                return 0;
            } else {
                scrollBy(0, (maxY - offset));
                return dy - (maxY - offset);
            }
        }
        return 0;
    }

    private int scrollRecyclerView(int dy) {
        // A recycler that cannot move that way returns the whole step; otherwise its scrollYBy
        // scrolls and reports the overflow.
        if (getChildAt(1).canScrollVertically(dy)) {
            NestedRecyclerView view = (NestedRecyclerView) getChildAt(1);
            return view.scrollYBy(dy);
        } else {
            return dy;
        }
    }

    private int scrollWebView(int dy) {
        // Passes the step to the web view's scrollYBy only when it can move that way, else returns
        // it unchanged.
        if (getChildAt(0).canScrollVertically(dy)) {
            NestedWebView view = (NestedWebView) getChildAt(0);
            return view.scrollYBy(dy);
        } else {
            return dy;
        }
    }

    /**
     * The casts rely on the child order set in init.
     */
    public NestedRecyclerView getRecyclerView() {
        return (NestedRecyclerView) getChildAt(1);
    }

    public NestedWebView getWebView() {
        return (NestedWebView) getChildAt(0);
    }
}
