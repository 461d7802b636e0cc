/*
 * Turns a vertical pull at the top of one nested-scrolling child into a pull-to-refresh gesture by
 * scrolling this layout to negative Y, which reveals a header placed above its top edge. Nested
 * scroll callbacks hand unconsumed downward drag to the current strategy object (IdleState or
 * WorkState). That object grows a shared virtual drag distance, maps it through a resistance curve
 * to a scroll position, and updates an integer phase as the position passes the load view's
 * trigger height. Releasing the finger snaps the header to the trigger height or back to zero with
 * a shared ValueAnimator. Reaching the trigger height switches to WorkState and fires the start
 * listener, and completeLoad later schedules the collapse that returns everything to IdleState.
 */
package com.coder.mario.nested.refresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.coder.mario.android.widget.refresh.INestedRefreshLoad;
import com.coder.mario.android.widget.refresh.INestedRefreshState;
import com.coder.mario.nested.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class NestedRefreshLayout extends ViewGroup implements NestedScrollingParent, NestedScrollingChild {

    /**
     * 以下是关于刷新状态的描述:
     * <p>
     * 当处于滑动范围的顶部时,表示处于默认状态.
     * 当释放范围小于一定范围时,认为不加载.
     * 当释放的范围大于一定范围时,认为加载中.
     * 当关闭对应的更新状态时.表示已加载完成.
     */

    //表示未到达解锁界限.
    public static final int STATE_RELEASE_NOTHING = 2;
    //表示已经到达解锁界限
    public static final int STATE_RELEASE_TO_LOADING = 4;
    //表示正在处于加载中.
    public static final int STATE_CURRENT_LOADING = 1;
    //表示加载完成.
    public static final int STATE_LOADING_COMPLETE = 3;
    //表示无任何强制有状态
    public static final int STATE_CURRENT_RESET = 0;

    /**
     * Limits annotated ints to the five phase constants above; with source retention it is only a
     * lint check and has no runtime effect.
     */
    @IntDef({STATE_CURRENT_RESET, STATE_CURRENT_LOADING, STATE_RELEASE_NOTHING, STATE_LOADING_COMPLETE, STATE_RELEASE_TO_LOADING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    /**
     * Current refresh phase; it is changed only through setState, which notifies the current
     * strategy and may switch strategies.
     */
    private int mState = STATE_CURRENT_RESET;

    private NestedScrollingParentHelper mParentHelper;
    private NestedScrollingChildHelper mChildHelper;
    private ValueAnimator mBackAnimator;
    /**
     * Virtual drag distance before resistance, zero or negative while pulling down; parse2ScrollY
     * turns it into a scroll position, and it is resynced from getScrollY whenever the position
     * changes by other means.
     */
    private float dyHolder;

    /**
     * Largest header reveal in pixels, replaced by the load view's scroll range in setRefreshLoad;
     * together with mResistance it sets the drag distance needed to reach it (520 / 0.08 = 6500).
     */
    private int Range_Max = 520;
    //拖动阻尼系数
    private float mResistance = 0.08F;
    /**
     * Container for the load view, laid out above the top edge so it only shows when scrollY is
     * negative.
     */
    private FrameLayout mHeadLayoutHolder;
    private INestedRefreshLoad mINestedRefreshLoad;
    private LoadStartListener mStartListener;

    /**
     * Strategy receiving nested scroll, scroll-change, release and animation-end events: IdleState
     * before loading starts, WorkState from STATE_CURRENT_LOADING until the reset after
     * completion.
     */
    private INestedRefreshState mRefreshState;
    private IdleState mIdleState;
    private WorkState mWorkState;


    /**
     * Delay in milliseconds between completeLoad and the automatic collapse of the header.
     */
    private long mDuration = 1600L;

    private DurationHandler mDurationHandler;
    private List<ScrollChangeListener> mScrollChangeListenerSet;

    public NestedRefreshLayout(Context context) {
        super(context);
        init();
    }

    public NestedRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Starts in IdleState and adds the header holder as child 0 through the guarded addView, so
     * only one more child fits after it.
     */
    private void init() {
        setRefreshState(getIdleState());
        mHeadLayoutHolder = new FrameLayout(getContext());
        mHeadLayoutHolder.setId(R.id.coder_mario_id_head);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mHeadLayoutHolder, layoutParams);
    }


    /**
     * The layout takes its own size from the default measure and then measures both children with
     * the same specs, without margins or padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Children are centered horizontally; the header sits from minus its height to 0, so it is
     * fully visible at scrollY equal to minus its height, and the content child starts at 0.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            View childView = getChildAt(i);
            if (null == childView || View.GONE == childView.getVisibility()) {
                continue;
            }
            int measuredWidth = childView.getMeasuredWidth();
            int measuredHeight = childView.getMeasuredHeight();
            if (childView.getId() == R.id.coder_mario_id_head) {
                childView.layout((getMeasuredWidth() - measuredWidth) / 2, 0 - measuredHeight, (getMeasuredWidth() + measuredWidth) / 2, 0);
            } else {
                childView.layout((getMeasuredWidth() - measuredWidth) / 2, 0, (getMeasuredWidth() + measuredWidth) / 2, measuredHeight);
            }
        }
    }

    /**
     * Animates to minus the trigger height over 240 ms; IdleState.onScrollChanged moves the phase
     * along the way, and IdleState.onAnimatorEnd sets STATE_CURRENT_LOADING when the animation
     * lands exactly on that height.
     */
    public void startRefresh() {
        INestedRefreshState refreshState = getRefreshState();
        if (null == refreshState || !(refreshState instanceof IdleState)) {
            return;
        }
        int state = getState();
        // A programmatic refresh is refused unless the header is at rest and no gesture is in
        // progress; mActionHolder starts as ACTION_CANCEL, so it passes before any touch.
        if (STATE_CURRENT_RESET != state || (MotionEvent.ACTION_UP != mActionHolder && MotionEvent.ACTION_CANCEL != mActionHolder)) {
            return;
        }
        INestedRefreshLoad nestedRefreshLoad = getINestedRefreshLoad();
        if (null == nestedRefreshLoad) {
            return;
        }
        smoothScrollTo(0 - nestedRefreshLoad.getTriggerCritical(), 240L);
    }

    private INestedRefreshLoad getINestedRefreshLoad() {
        return mINestedRefreshLoad;
    }

    private IdleState getIdleState() {
        if (null == mIdleState) {
            mIdleState = new IdleState();
        }
        return mIdleState;
    }

    private WorkState getWorkState() {
        if (null == mWorkState) {
            mWorkState = new WorkState();
        }
        return mWorkState;
    }

    private boolean mCanPullToRefresh = true;

    public void setCanPullToRefresh(boolean canPullToRefresh) {
        mCanPullToRefresh = canPullToRefresh;
    }

    public boolean canPullToRefresh() {
        return mCanPullToRefresh;
    }

    @State
    private int getState() {
        return mState;
    }

    /**
     * A repeated value is ignored, so listeners see each phase once per change.
     */
    private void setState(@State int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        onStateChanged(state);
    }

    /**
     * Last raw action seen by dispatchTouchEvent (-1 for a null event); several paths act only
     * when it is ACTION_UP or ACTION_CANCEL, meaning no finger is down.
     */
    private int mActionHolder = MotionEvent.ACTION_CANCEL;

    private void updateActionHolder(int action) {
        if (action == mActionHolder) {
            return;
        }
        mActionHolder = action;
    }

    private int getActionHolder() {
        return mActionHolder;
    }

    /**
     * The previous load view is always removed; a null load leaves the header empty and Range_Max
     * unchanged. The new view gets the trigger height as its own height, so a full reveal to the
     * trigger shows exactly this view.
     */
    public void setRefreshLoad(INestedRefreshLoad refreshLoad) {
        mINestedRefreshLoad = refreshLoad;
        mHeadLayoutHolder.removeAllViews();

        FrameLayout headHolder = findViewById(R.id.coder_mario_id_head);
        if (null == refreshLoad || null == headHolder) {
            return;
        }
        int critical = refreshLoad.getTriggerCritical();
        FrameLayout.LayoutParams loadParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, critical);
        headHolder.addView(refreshLoad.getView(), loadParams);

        int scrollRange = refreshLoad.getScrollRange();
        Range_Max = scrollRange;
    }

    /**
     * Each overload allows an add while at most one child exists, and the header holder is already
     * one, so a second content child throws; the same guard repeats in all five overloads.
     */
    @Override
    public final void addView(View child) {
        if (null == child) {
            throw new NullPointerException("the direct child couldn't be null");
        }

        if (getChildCount() > 1) {
            throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
        }
        super.addView(child);
    }

    @Override
    public final void addView(View child, int index) {
        if (null == child) {
            throw new NullPointerException("the direct child couldn't been null");
        }
        if (getChildCount() > 1) {
            throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
        }
        super.addView(child, index);
    }

    @Override
    public final void addView(View child, LayoutParams params) {
        if (null == child) {
            throw new NullPointerException("the direct child couldn't been null");
        }
        if (getChildCount() > 1) {
            throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
        }
        super.addView(child, params);
    }

    @Override
    public final void addView(View child, int width, int height) {
        if (null == child) {
            throw new NullPointerException("the direct child couldn't been null");
        }
        if (getChildCount() > 1) {
            throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
        }
        super.addView(child, width, height);
    }

    @Override
    public final void addView(View child, int index, LayoutParams params) {
        if (null == child) {
            throw new NullPointerException("the direct child couldn't been null");
        }
        if (getChildCount() > 1) {
            throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
        }
        super.addView(child, index, params);
    }

    /**
     * A new touch stops any snap animation first; ValueAnimator.cancel also delivers
     * onAnimationEnd, so the strategy's onAnimatorEnd runs at the position reached. The action is
     * recorded before children get the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = null == event ? -1 : event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            ValueAnimator animator = getBackAnimatorWithoutInit();
            if (null != animator && animator.isRunning()) {
                animator.cancel();
            }
        }
        updateActionHolder(action);
        return super.dispatchTouchEvent(event);
    }

    private NestedScrollingParentHelper getParentHelper() {
        if (null == mParentHelper) {
            mParentHelper = new NestedScrollingParentHelper(this);
        }
        return mParentHelper;
    }

    private NestedScrollingChildHelper getChildHelper() {
        if (null == mChildHelper) {
            mChildHelper = new NestedScrollingChildHelper(this);
        }
        return mChildHelper;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        getParentHelper()
                .onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return true;
    }

    /**
     * A new nested scroll drops any pending auto-collapse, so dragging while a load completes
     * keeps the header until the next release.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Only the pure vertical axis value is accepted; a combined horizontal and vertical mask
        // is refused.
        getDurationHandler().remove();
        //仅仅处理垂直方向滑动.
        if (ViewCompat.SCROLL_AXIS_VERTICAL == nestedScrollAxes) {
            return getRefreshState().onStartNestedScroll(child, target);
        }
        return false;
    }

    /**
     * Acts only when the finger pushes content up (dy > 0) while the header is showing (scrollY <
     * 0), so the header closes before the child scrolls.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int scrollY = getScrollY();
        if (0 >= dy || 0 <= scrollY) {
            return;
        }
        getRefreshState().onNestedPreScroll(target, dx, dy, consumed);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (!canPullToRefresh()) {
            return;
        }
        //仅处理Y轴方向的嵌套滚动.此时的Y轴仅仅处理未滚动位置.
        int scrollY = getScrollY();
        // Only unconsumed drag while the header is open or at rest reaches the strategy; drag the
        // child used up is ignored.
        if (0 < scrollY || 0 == Math.abs(dyUnconsumed)) {
            return;
        }
        getRefreshState().onNestedScroll(target, dxUnconsumed, dyUnconsumed);
    }

    /**
     * Gestures are settled only once the finger is up; a stop reported while a finger is still
     * down does nothing.
     */
    @Override
    public void onStopNestedScroll(View child) {
        int action = getActionHolder();
        if (MotionEvent.ACTION_UP != action && MotionEvent.ACTION_CANCEL != action) {
            return;
        }

        int scrollY = getScrollY();
        int state = getState();

        // A completed load released at rest needs no animation, so it returns straight to
        // IdleState and STATE_CURRENT_RESET.
        if (0 <= scrollY && STATE_LOADING_COMPLETE == state) {
            setRefreshState(getIdleState());
            setState(STATE_CURRENT_RESET);
            return;
        }

        // Past this check scrollY is negative, which keeps the strategies' sign division from
        // dividing by zero.
        if (0 <= scrollY) {
            return;
        }

        INestedRefreshState refreshState = getRefreshState();

        if (null == refreshState) {
            return;
        }
        INestedRefreshLoad refreshLoad = getINestedRefreshLoad();
        if (null == refreshLoad) {
            // Without a load view no height can be reached, so the strategy always snaps back to
            // zero.
            refreshState.onStopNestedScroll(child, Integer.MAX_VALUE, scrollY);
        } else {
            int critical = refreshLoad.getTriggerCritical();
            refreshState.onStopNestedScroll(child, critical, scrollY);
        }
    }

    /**
     * A fling is taken from the child when it has no vertical speed, when the header is open, or
     * when this layout itself can scroll in the fling's direction (dir is +1 or -1).
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (0.0f == velocityY) {
            return true;
        }
        int dir = (int) (velocityY / Math.abs(velocityY));
        return (0 > getScrollY()) || canScrollVertically(dir);
    }

    /**
     * Leftover fling after the child is never consumed here.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * On a switch, dyHolder is rebuilt from the current position with the new strategy's curve, so
     * a drag continues smoothly across the change.
     */
    private void setRefreshState(INestedRefreshState state) {
        if (null == state || state == mRefreshState) {
            return;
        }
        mRefreshState = state;
        dyHolder = state.parse2Offset(getScrollY());
    }

    private INestedRefreshState getRefreshState() {
        return mRefreshState;
    }

    /**
     * Every scroll path, including scrollBy and animator frames, ends here; the load view gets the
     * reveal depth as a positive number, and the strategy may update the phase.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        int scrollY = getScrollY();

        INestedRefreshLoad refreshLoad = getINestedRefreshLoad();
        if (null != refreshLoad) {
            refreshLoad.onOffsetChanged(Math.abs(scrollY));
        }

        INestedRefreshState refreshState = getRefreshState();
        if (null != refreshState) {
            refreshState.onScrollChanged(scrollY);
        }

        List<ScrollChangeListener> set = getScrollChangeListenerSet();
        if (null == set) {
            return;
        }
        for (ScrollChangeListener listener : set) {
            if (null == listener) {
                continue;
            }
            // Listeners get the requested y rather than the value read back from getScrollY.
            listener.onScrollChanged(y);
        }
    }

    /**
     * The current strategy is told first, so the switch to WorkState below happens after IdleState
     * has forwarded STATE_CURRENT_LOADING to the load view.
     */
    private void onStateChanged(@State int state) {
        INestedRefreshState refreshState = getRefreshState();
        if (null != refreshState) {
            refreshState.onStateChanged(state);
        }
        //进入加载中时切换为工作状态
        if (STATE_CURRENT_LOADING == state) {
            setRefreshState(getWorkState());
            if (null != mStartListener) {
                mStartListener.onStart();
            }
        }
    }


    /**
     * Routes strategy scrolling to the layout on the vertical axis only, so both paths reach the
     * overridden scrollTo.
     */
    private abstract class BaseState implements INestedRefreshState {

        @Override
        public void scrollBy(int y) {
            NestedRefreshLayout.this.scrollBy(0, y);
        }

        @Override
        public void scrollTo(int y) {
            NestedRefreshLayout.this.scrollTo(0, y);
        }
    }

    /**
     * Handles dragging before loading starts; its scroll changes move the phase between reset,
     * release-nothing and release-to-loading.
     */
    private class IdleState extends BaseState {
        @Override
        public void onAnimatorEnd() {
            int scrollY = getScrollY();

            dyHolder = parse2Offset(scrollY);
            INestedRefreshLoad refreshLoad = getINestedRefreshLoad();
            if (null == refreshLoad) {
                return;
            }
            int critical = refreshLoad.getTriggerCritical();

            if (0 == scrollY) {
                setState(STATE_CURRENT_RESET);
            } else if (0 >= scrollY && critical == Math.abs(scrollY)) {
                setState(STATE_CURRENT_LOADING);
            }
        }

        /**
         * Example with Range_Max 520: offset -650 gives value 650 / 6500 = 0.1, rate 1 - 0.9^4 =
         * 0.3439, scrollY int(178.8) = 178, returned as -178. Offsets beyond 6500 are capped at
         * 520.
         */
        @Override
        public int parse2ScrollY(float offset) {
            if (0.0f == offset) {
                return 0;
            }

            int dir = (int) (Math.abs(offset) / offset);

            offset = Math.abs(offset);

            float dyMax = Range_Max / mResistance;

            float value = 1.0f * Math.min(offset, dyMax) / dyMax;

            float rate = (float) (1.0 - Math.pow(1.0f - value, 4));

            int scrollY = (int) (rate * Range_Max);

            return dir * scrollY;
        }

        /**
         * Inverse of parse2ScrollY: 178 gives value 1 - 178 / 520 ≈ 0.658, fourth root ≈ 0.9005,
         * rate ≈ 0.0995, offset ≈ 646. Integer truncation makes the round trip land a few pixels
         * short of 650.
         */
        @Override
        public int parse2Offset(float scrollY) {
            if (0.0f == scrollY) {
                return 0;
            }

            int dir = (int) (Math.abs(scrollY) / scrollY);

            scrollY = Math.abs(scrollY);

            float value = 1.0f - 1.0f * scrollY / Range_Max;
            float rate = (float) (1.0 - Math.sqrt(Math.sqrt(value)));

            int offset = (int) (rate * (Range_Max / mResistance));

            return dir * offset;
        }

        @Override
        public void onStateChanged(int state) {
            INestedRefreshLoad nestedRefreshLoad = getINestedRefreshLoad();
            if (null == nestedRefreshLoad) {
                return;
            }
            nestedRefreshLoad.onStateChanged(getState());
        }

        /**
         * Phases by reveal depth with critical 100: 0 is reset, 60 is release-nothing, 100 or more
         * is release-to-loading.
         */
        @Override
        public void onScrollChanged(int scrollY) {
            INestedRefreshLoad nestedRefreshLoad = getINestedRefreshLoad();
            if (null == nestedRefreshLoad) {
                return;
            }
            int critical = nestedRefreshLoad.getTriggerCritical();
            //此时此刻不满足触发加载的条件
            if (0 == scrollY) {
                setState(STATE_CURRENT_RESET);
            } else if (0 >= scrollY && critical > Math.abs(scrollY)) {
                setState(STATE_RELEASE_NOTHING);
            } else if (0 >= scrollY && critical <= Math.abs(scrollY)) {
                setState(STATE_RELEASE_TO_LOADING);
            }
        }

        /**
         * height is the trigger height, or Integer.MAX_VALUE without a load view; at least that
         * much reveal snaps to exactly minus height, which onAnimatorEnd turns into loading, and
         * less snaps closed.
         */
        @Override
        public void onStopNestedScroll(View child, int height, int scrollY) {
            int dir = scrollY / Math.abs(scrollY);

            if (height <= Math.abs(scrollY)) {
                smoothScrollTo(dir * height);
            } else {
                smoothScrollTo(0);
            }
        }

        @Override
        public void onNestedScroll(View target, int dx, int dy) {
            // Downward drag arrives as negative dy and deepens the pull; upward drag is clamped at
            // zero, which closes the header.
            dyHolder = Math.min(0, dyHolder + dy);
            if (0 <= dyHolder) {
                scrollTo(0);
                return;
            }

            int scrollY = parse2ScrollY(dyHolder);
            scrollTo(scrollY);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target) {
            return true;
        }

        /**
         * Consumes exactly enough to reach zero when dy would overshoot, otherwise all of dy; e.g.
         * scrollY -30 with dy 50 consumes 30 and leaves 20 for the child.
         */
        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            int scrollY = getScrollY();
            if (scrollY + dy >= 0) {
                consumed[1] = 0 - scrollY;
                scrollTo(0);
            } else {
                consumed[1] = dy;
                scrollBy(consumed[1]);
            }

            dyHolder = parse2Offset(getScrollY());
        }
    }


    /**
     * Handles dragging while loading runs; it uses the same curve as IdleState but leaves the
     * phase alone while scrolling, so the load keeps running however the header is moved.
     */
    private class WorkState extends BaseState {
        /**
         * A load that has finished and has been scrolled fully closed returns to IdleState;
         * closing before completion keeps WorkState and the loading phase.
         */
        @Override
        public void onAnimatorEnd() {
            dyHolder = parse2Offset(getScrollY());
            int scrollY = getScrollY();

            if (0 == scrollY && STATE_LOADING_COMPLETE == getState()) {
                setRefreshState(getIdleState());
                setState(STATE_CURRENT_RESET);
            }
        }

        @Override
        public int parse2ScrollY(float offset) {
            if (0.0f == offset) {
                return 0;
            }

            int dir = (int) (Math.abs(offset) / offset);

            offset = Math.abs(offset);

            float dyMax = Range_Max / mResistance;

            float value = 1.0f * Math.min(offset, dyMax) / dyMax;

            float rate = (float) (1.0 - Math.pow(1.0f - value, 4));

            int scrollY = (int) (rate * Range_Max);

            return dir * scrollY;
        }

        @Override
        public int parse2Offset(float scrollY) {
            if (0.0f == scrollY) {
                return 0;
            }

            int dir = (int) (Math.abs(scrollY) / scrollY);

            scrollY = Math.abs(scrollY);

            float value = 1.0f - 1.0f * scrollY / Range_Max;
            float rate = (float) (1.0 - Math.sqrt(Math.sqrt(value)));

            int offset = (int) (rate * (Range_Max / mResistance));

            return dir * offset;
        }


        /**
         * Only completion and reset reach the load view from here; other phases during loading are
         * not forwarded.
         */
        @Override
        public void onStateChanged(int state) {
            if (STATE_LOADING_COMPLETE != state && STATE_CURRENT_RESET != state) {
                return;
            }

            INestedRefreshLoad nestedRefreshLoad = getINestedRefreshLoad();
            if (null != nestedRefreshLoad) {
                nestedRefreshLoad.onStateChanged(getState());
            }
        }

        /**
         * Empty on purpose of the shown logic: scrolling during a load leaves the phase as it is.
         */
        @Override
        public void onScrollChanged(int scrollY) {

        }

        /**
         * After completion or an upward position the header closes; otherwise a pull past the
         * trigger height holds it open at exactly that height, and a shorter pull closes it while
         * the load goes on.
         */
        @Override
        public void onStopNestedScroll(View child, int critical, int scrollY) {
            int dir = scrollY / Math.abs(scrollY);

            int state = getState();
            if (STATE_LOADING_COMPLETE == state) {
                smoothScrollTo(0);
                return;
            }


            INestedRefreshLoad refreshLoad = getINestedRefreshLoad();
            if (null == refreshLoad || 0 < scrollY) {
                smoothScrollTo(0);
                return;
            }


            if (critical <= Math.abs(scrollY)) {
                critical = refreshLoad.getTriggerCritical();
                smoothScrollTo(dir * critical);
            } else {
                smoothScrollTo(0);
            }
        }

        @Override
        public void onNestedScroll(View target, int dx, int dy) {
            dyHolder = Math.min(0, dyHolder + dy);
            if (0 <= dyHolder) {
                scrollTo(0);
                return;
            }

            int scrollY = parse2ScrollY(dyHolder);
            scrollTo(scrollY);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target) {
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            int scrollY = getScrollY();
            if (scrollY + dy >= 0) {
                consumed[1] = 0 - scrollY;
                scrollTo(0);
            } else {
                consumed[1] = dy;
                scrollBy(consumed[1]);
            }

            dyHolder = parse2Offset(getScrollY());
        }
    }


    /**
     * Created on first use, so the null check in scrollTo never returns early.
     */
    private List<ScrollChangeListener> getScrollChangeListenerSet() {
        if (null == mScrollChangeListenerSet) {
            mScrollChangeListenerSet = new ArrayList<>();
        }
        return mScrollChangeListenerSet;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is called once per scroll.
     */
    public void addScrollChangeListener(ScrollChangeListener listener) {
        if (null == listener || getScrollChangeListenerSet().contains(listener)) {
            return;
        }
        getScrollChangeListenerSet().add(listener);
    }

    public void removeScrollChangeListener(ScrollChangeListener listener) {
        if (null == listener || !getScrollChangeListenerSet().contains(listener)) {
            return;
        }
        getScrollChangeListenerSet().remove(listener);
    }

    public interface ScrollChangeListener {
        /**
         * scrollTo(x, y) 中的 Y 值
         *
         * @param y
         */
        void onScrollChanged(int y);
    }


    public interface LoadStartListener {
        void onStart();
    }

    public void setStartListener(LoadStartListener listener) {
        mStartListener = listener;
    }

    /**
     * Returns null until the first snap, so a touch does not create an animator.
     */
    private ValueAnimator getBackAnimatorWithoutInit() {
        return mBackAnimator;
    }

    private void smoothScrollTo(int target) {
        smoothScrollTo(target, 160L);
    }

    /**
     * Every snap shares one animator; starting it again restarts it from the current position, so
     * a new snap replaces the one in progress.
     */
    private void smoothScrollTo(int target, long duration) {
        int scrollY = getScrollY();
        if (scrollY == target) {
            // Already there: no animation runs, so its end is reported at once.
            getRefreshState().onAnimatorEnd();
            return;
        }
        ValueAnimator animator = getBackAnimator();
        animator.setIntValues(scrollY, target);
        animator.setDuration(duration);
        animator.start();
    }

    private ValueAnimator getBackAnimator() {
        if (null == mBackAnimator) {
            mBackAnimator = new ValueAnimator();
            mBackAnimator.addListener(new InnerSmoothScrollListener());
            mBackAnimator.addUpdateListener(new InnerUpdateListener());
        }
        return mBackAnimator;
    }

    /**
     * Each animated value goes through scrollTo, so animated motion updates the load view, phases
     * and listeners the same way a drag does.
     */
    private class InnerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int value = (int) animation.getAnimatedValue();
            scrollTo(0, value);
        }
    }

    /**
     * Hands the end of every snap, finished or cancelled, to whichever strategy is current at that
     * moment.
     */
    private class InnerSmoothScrollListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            INestedRefreshState refreshState = getRefreshState();
            refreshState.onAnimatorEnd();
        }
    }

    /**
     * Ignored unless a load is running. With the finger up, the collapse is delayed by mDuration;
     * with it down, the release path in WorkState closes the header.
     */
    public void completeLoad() {
        INestedRefreshState refreshState = getRefreshState();

        if (!(refreshState instanceof WorkState)) {
            return;
        }
        setState(STATE_LOADING_COMPLETE);


        int action = getActionHolder();
        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            getDurationHandler().send();
        }
    }



    private DurationHandler getDurationHandler() {
        if (null == mDurationHandler) {
            mDurationHandler = new DurationHandler();
        }
        return mDurationHandler;
    }


    /**
     * Delayed collapse on the thread that created it, using one message code so at most one
     * collapse is pending.
     */
    private class DurationHandler extends Handler {
        /**
         * Any pending collapse is removed first, so repeated calls restart the delay.
         */
        public void send() {
            removeMessages(0x264);
            sendEmptyMessageDelayed(0x264, mDuration);
        }

        public void remove() {
            removeMessages(0x264);
        }

        /**
         * A collapse that comes due while a finger is down is dropped; the next release settles
         * the header instead.
         */
        @Override
        public void handleMessage(Message msg) {
            int action = getActionHolder();
            if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
                smoothScrollTo(0);
            }
        }
    }
}
