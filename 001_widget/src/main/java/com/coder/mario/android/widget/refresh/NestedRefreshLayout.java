/*
 * Adds pull-down-to-refresh to one scrolling child. As its nested-scrolling parent, the layout
 * turns the child's unconsumed downward scroll into a negative scrollY, which reveals a header
 * placed above the content by a negative top margin. The accumulated finger distance is kept in
 * dyHolder and mapped through an easing curve by the current state object, IdleState before
 * loading and WorkState after it. mState moves from RESET through RELEASE_NOTHING or
 * RELEASE_TO_LOADING to LOADING once a release animation settles at the trigger height. The host
 * must then call completeLoad, which marks LOADING_COMPLETE and, after mDuration, animates back to
 * 0 and returns to IdleState. The last touch action seen by dispatchTouchEvent decides whether
 * these release steps may run yet.
 */
package com.coder.mario.android.widget.refresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class NestedRefreshLayout extends LinearLayout
    implements NestedScrollingParent, NestedScrollingChild {

  /**
   * Values of mState; IdleState forwards them unchanged to INestedRefreshLoad.onStateChanged, and
   * WorkState forwards only LOADING_COMPLETE and RESET.
   */
  public static final int STATE_CURRENT_RESET = 0;
  /**
   * 正在进行刷新
   */
  public static final int STATE_CURRENT_LOADING = 1;
  public static final int STATE_RELEASE_NOTHING = 2;
  public static final int STATE_LOADING_COMPLETE = 3;
  public static final int STATE_RELEASE_TO_LOADING = 4;

  /**
   * Assigned only in setState, which drops repeats.
   */
  private int mState = STATE_CURRENT_RESET;

  /**
   * IdleState until loading starts, then WorkState until a completed load has settled at scrollY
   * 0.
   */
  private INestedRefreshState mRefreshState;

  private INestedRefreshLoad mINestedRefreshLoad;

  @IntDef({STATE_CURRENT_RESET, STATE_CURRENT_LOADING, STATE_RELEASE_NOTHING, STATE_LOADING_COMPLETE,
      STATE_RELEASE_TO_LOADING})
  @Retention(RetentionPolicy.SOURCE)
  public @interface State {
  }

  //释放的最大距离
  private int Range_Max = 520;

  /**
   * Always child 0; it holds the header view and is shifted up by the trigger height, so only
   * negative scrollY brings it into view.
   */
  private FrameLayout mHeadHolder;

  /**
   * IdleState is installed before the holder exists; setRefreshState reads only getScrollY, which
   * is 0 here, so dyHolder starts at 0. The holder passes the overridden addView check because the
   * child count is still 0.
   */
  private void init() {
    setRefreshState(getIdleState());
    setOrientation(LinearLayout.VERTICAL);
    mHeadHolder = new FrameLayout(getContext());
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    addView(mHeadHolder, layoutParams);
  }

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

  private INestedRefreshLoad getINestedRefreshLoad() {
    return mINestedRefreshLoad;
  }

  private IdleState mIdleState;

  private IdleState getIdleState() {
    if (null == mIdleState) {
      mIdleState = new IdleState();
    }
    return mIdleState;
  }

  private WorkState mWorkState;

  private WorkState getWorkState() {
    if (null == mWorkState) {
      mWorkState = new WorkState();
    }
    return mWorkState;
  }

  /**
   * Handles gestures before loading: it derives mState from the pull distance and starts loading
   * when a release animation lands exactly at the trigger height.
   */
  private class IdleState extends BaseState {

    @Override
    public void onAnimatorEnd() {
      // Resynchronises dyHolder with wherever the animation stopped, including a cancel on
      // ACTION_DOWN, so the next drag continues from there.
      int scrollY = getScrollY();
      dyHolder = parse2Offset(scrollY);

      INestedRefreshLoad refreshLoad = getINestedRefreshLoad();
      if (null == refreshLoad) {
        return;
      }
      int critical = refreshLoad.getTriggerCritical();
      // A landing at 0 means the header is hidden. A landing at exactly -critical is produced by
      // the snap in onStopNestedScroll, e.g. -200 for a trigger height of 200, and starts loading.
      // Any other resting point leaves mState as it is.
      if (0 == scrollY) {
        setState(STATE_CURRENT_RESET);
      } else if (0 >= scrollY && critical == Math.abs(scrollY)) {
        setState(STATE_CURRENT_LOADING);
      }
    }

    /**
     * Maps accumulated finger offset to scrollY with an ease-out curve that saturates at
     * Range_Max. With Range_Max 520 and resistance 0.12, dyMax is about 4333; offset -433 gives
     * value 0.1 and rate 1-0.9^4 ≈ 0.344, so the result is -178. Any offset beyond -4333 gives
     * -520.
     */
    @Override
    public int parse2ScrollY(float offset) {
      if (0.0F == offset) {
        return 0;
      }

      int dir = (int) (Math.abs(offset) / offset);
      offset = Math.abs(offset);
      float dyMax = Range_Max / mResistance;
      float value = 1.0F * Math.min(offset, dyMax) / dyMax;
      float rate = (float) (1 - Math.pow((1 - value), 4));
      int scrollY = (int) (rate * Range_Max);
      return dir * scrollY;
    }

    /**
     * Inverse of parse2ScrollY, meaningful for |scrollY| up to Range_Max. For -178, value ≈ 0.658,
     * its fourth root ≈ 0.9005 and rate ≈ 0.0995, giving -430; truncation makes the round trip
     * from -433 lose a few units.
     */
    @Override
    public int parse2Offset(float scrollY) {
      if (0.0F == scrollY) {
        return 0;
      }
      int dir = (int) (Math.abs(scrollY) / scrollY);
      scrollY = Math.abs(scrollY);
      float value = 1.0F - (scrollY * 1.0F / Range_Max);
      float rate = (float) (1 - Math.sqrt(Math.sqrt(value)));
      int offset = (int) (rate * (Range_Max / mResistance));
      return dir * offset;
    }

    @Override
    public void onStateChanged(int state) {
      INestedRefreshLoad nestedRefreshLoad = getINestedRefreshLoad();
      if (null != nestedRefreshLoad) {
        // getState() already holds the new value, because setState assigns before notifying.
        nestedRefreshLoad.onStateChanged(getState());
      }
    }

    @Override
    public void onScrollChanged(int scrollY) {
      INestedRefreshLoad nestedRefreshLoad = getINestedRefreshLoad();
      if (null == nestedRefreshLoad) {
        return;
      }
      // Positive scrollY matches none of the branches below and leaves mState unchanged.
      int critical = nestedRefreshLoad.getTriggerCritical();
      // Back at 0 reports RESET; any pull short of the trigger height reports RELEASE_NOTHING;
      // reaching it reports RELEASE_TO_LOADING.
      if (0 == scrollY) {
        setState(STATE_CURRENT_RESET);
      } else if (0 >= scrollY && critical > Math.abs(scrollY)) {
        setState(STATE_RELEASE_NOTHING);
      } else if (0 >= scrollY && critical <= Math.abs(scrollY)) {
        setState(STATE_RELEASE_TO_LOADING);
      }
    }

    @Override
    public void onStopNestedScroll(View child, int height, int scrollY) {
      // The layout calls this only with negative scrollY, so dir is -1 and the division never sees
      // zero.
      int dir = scrollY / Math.abs(scrollY);
      // With a height of 200, a release at -260 animates to -200 and onAnimatorEnd then starts
      // loading, while a release at -150 animates to 0. Without a header the height is
      // Integer.MAX_VALUE, so every release returns to 0.
      if (height <= Math.abs(scrollY)) {
        smoothScrollTo(dir * height);
      } else {
        smoothScrollTo(0);
      }
    }

    @Override
    public void onNestedScroll(View target, int dx, int dy) {
      // Only downward overscroll accumulates, and the clamp stops dyHolder from going positive.
      // From -400, dy -50 gives -450, but dy +500 gives 0 and hides the header.
      dyHolder = Math.min(0, dyHolder + dy);
      if (0.0F == dyHolder) {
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
      // Runs only while the header shows and the finger moves up. The header collapses first: at
      // scrollY -30 with dy 50 it consumes 30, snaps to 0 and leaves 20 for the child; at -100
      // with dy 40 it consumes all 40 and moves to -60.
      int scrollY = getScrollY();
      if ((scrollY + dy) >= 0) {
        consumed[1] = 0 - scrollY;
        scrollTo(0);
      } else {
        consumed[1] = dy;
        scrollBy(consumed[1]);
      }

      // This path moves scrollY one to one rather than through the curve, so dyHolder has to be
      // recomputed from the result.
      dyHolder = parse2Offset(getScrollY());
    }
  }

  /**
   * Handles gestures after loading has started: scrolling no longer changes mState, releases keep
   * the header open while loading, and after completion a settle at 0 hands control back to
   * IdleState.
   */
  private class WorkState extends BaseState {

    @Override
    public void onAnimatorEnd() {
      dyHolder = parse2Offset(getScrollY());

      int scrollY = getScrollY();
      // setRefreshState runs before setState, so the RESET notification is delivered through
      // IdleState.
      if (0 == scrollY && STATE_LOADING_COMPLETE == getState()) {
        setRefreshState(getIdleState());
        setState(STATE_CURRENT_RESET);
      }
    }

    /**
     * Same curve as IdleState, so recomputing dyHolder when states switch does not move the
     * content.
     */
    @Override
    public int parse2ScrollY(float offset) {
      if (0.0F == offset) {
        return 0;
      }

      int dir = (int) (Math.abs(offset) / offset);
      offset = Math.abs(offset);
      float dyMax = Range_Max / mResistance;
      float value = 1.0F * Math.min(offset, dyMax) / dyMax;
      float rate = (float) (1 - Math.pow((1 - value), 4));
      int scrollY = (int) (rate * Range_Max);
      return dir * scrollY;
    }

    @Override
    public int parse2Offset(float scrollY) {
      if (0.0F == scrollY) {
        return 0;
      }
      int dir = (int) (Math.abs(scrollY) / scrollY);
      scrollY = Math.abs(scrollY);
      float value = 1.0F - (scrollY * 1.0F / Range_Max);
      float rate = (float) (1 - Math.sqrt(Math.sqrt(value)));
      int offset = (int) (rate * (Range_Max / mResistance));
      return dir * offset;
    }

    @Override
    public void onStateChanged(int state) {
      // Only completion and reset reach the header from this state.
      if (STATE_LOADING_COMPLETE != state && STATE_CURRENT_RESET != state) {
        return;
      }

      INestedRefreshLoad nestedRefreshLoad = getINestedRefreshLoad();
      if (null != nestedRefreshLoad) {
        nestedRefreshLoad.onStateChanged(getState());
      }
    }

    /**
     * Left empty, so scrolling during a load never rewrites LOADING or LOADING_COMPLETE.
     */
    @Override
    public void onScrollChanged(int scrollY) {

    }

    @Override
    public void onStopNestedScroll(View child, int critical, int scrollY) {
      int dir = scrollY / Math.abs(scrollY);
      int state = getState();
      // A finished load always springs back to 0, and onAnimatorEnd then restores IdleState.
      if (STATE_LOADING_COMPLETE == state) {
        smoothScrollTo(0);
        return;
      }

      INestedRefreshLoad refreshLoad = getINestedRefreshLoad();
      if (null == refreshLoad || 0 < scrollY) {
        smoothScrollTo(0);
      } else {
        // A pull at least as far as the trigger height parks the header fully open while loading
        // continues; a shorter pull hides it without ending the load.
        if (critical <= Math.abs(scrollY)) {
          critical = refreshLoad.getTriggerCritical();
          smoothScrollTo(dir * critical);
        } else {
          smoothScrollTo(0);
        }
      }
    }

    @Override
    public void onNestedScroll(View target, int dx, int dy) {
      // Same accumulation and clamp as IdleState.onNestedScroll.
      dyHolder = Math.min(0, dyHolder + dy);
      if (0.0F == dyHolder) {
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
      // Same collapse-before-child rule as IdleState.onNestedPreScroll.
      int scrollY = getScrollY();
      if ((scrollY + dy) >= 0) {
        consumed[1] = 0 - scrollY;
        scrollTo(0);
      } else {
        consumed[1] = dy;
        scrollBy(consumed[1]);
      }

      dyHolder = parse2Offset(getScrollY());
    }
  }

  private int getState() {
    return mState;
  }

  /**
   * Dropping repeats means state callbacks and the start listener fire once per change.
   */
  private void setState(int state) {
    if (mState == state) {
      return;
    }

    mState = state;
    onStateChanged(mState);
  }

  /**
   * Starts as ACTION_CANCEL, so the finger counts as lifted before any touch. The raw getAction
   * value is stored, so multi-pointer actions carry index bits and match neither UP nor CANCEL.
   */
  private int mActionHolder = MotionEvent.ACTION_CANCEL;

  private void updateActionHolder(int action) {
    if (action == mActionHolder) {
      return;
    } else {
      mActionHolder = action;
    }
  }

  private int getActionHolder() {
    return mActionHolder;
  }

  /**
   * Replaces the header; a null load restores the holder to an empty wrap-content box with no
   * margin.
   */
  public void setRefreshLoad(INestedRefreshLoad refreshLoad) {
    mINestedRefreshLoad = refreshLoad;
    mHeadHolder.removeAllViews();

    if (null == refreshLoad) {
      mHeadHolder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      return;
    }

    int critical = refreshLoad.getTriggerCritical();
    FrameLayout.LayoutParams headParams = new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, critical);
    mHeadHolder.addView(refreshLoad.getView(), headParams);

    LinearLayout.LayoutParams holderParams
        = (LinearLayout.LayoutParams) mHeadHolder.getLayoutParams();
    // The negative margin equal to the header height hides it above the top edge until scrollY
    // goes negative.
    holderParams.setMargins(0, 0 - critical, 0, 0);
    mHeadHolder.setLayoutParams(holderParams);
    int scrollRange = refreshLoad.getScrollRange();
    // Drag scroll is capped at Range_Max, so a scroll range smaller than the trigger height would
    // keep a pull from ever reaching the loading position.
    Range_Max = scrollRange;
  }

  /**
   * Child 0 is the header holder, so the check admits exactly one content view and throws on a
   * third child.
   */
  @Override
  public final void addView(View child) {
    if (null == child) {
      throw new NullPointerException("the direct child couldn't be null");
    } else if (1 < getChildCount()) {
      throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
    }

    super.addView(child);
  }

  @Override
  public final void addView(View child, int index) {
    if (null == child) {
      throw new NullPointerException("the direct child couldn't been null");
    } else if (1 < getChildCount()) {
      throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
    }

    super.addView(child, index);
  }

  @Override
  public final void addView(View child, @NonNull ViewGroup.LayoutParams params) {
    if (null == child) {
      throw new NullPointerException("the direct child couldn't been null");
    } else if (1 < getChildCount()) {
      throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
    }

    super.addView(child, params);
  }

  @Override
  public final void addView(View child, int width, int height) {
    if (null == child) {
      throw new NullPointerException("the direct child couldn't been null");
    } else if (1 < getChildCount()) {
      throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
    }

    super.addView(child, width, height);
  }

  @Override
  public final void addView(View child, int index, @NonNull ViewGroup.LayoutParams params) {
    if (null == child) {
      throw new NullPointerException("the direct child couldn't been null");
    } else if (1 < getChildCount()) {
      throw new IllegalStateException("NestedRefreshLayout can host only one direct child");
    }

    super.addView(child, index, params);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = null == event ? -1 : event.getAction();
    // Touching down stops a running spring-back. Animator.cancel also fires onAnimationEnd, so the
    // state object resynchronises dyHolder at the caught position.
    if (MotionEvent.ACTION_DOWN == action) {
      ValueAnimator animator = getBackAnimatorWithoutInit();
      if (null != animator && animator.isRunning()) {
        animator.cancel();
      }
    }
    // The action is recorded before the event goes to the children, so a child that stops nested
    // scrolling while handling ACTION_UP is already seen as released.
    updateActionHolder(action);
    return super.dispatchTouchEvent(event);
  }

  private NestedScrollingParentHelper mParentHelper;

  private NestedScrollingParentHelper getParentHelper() {
    if (null == mParentHelper) {
      mParentHelper = new NestedScrollingParentHelper(this);
    }
    return mParentHelper;
  }

  private NestedScrollingChildHelper mChildHelper;

  private NestedScrollingChildHelper getChildHelper() {
    if (null == mChildHelper) {
      mChildHelper = new NestedScrollingChildHelper(this);
    }
    return mChildHelper;
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return true;
  }

  @Override
  public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
    // A new gesture drops any pending delayed return after completeLoad.
    getDurationHandler().remove();
    // Only a pure vertical axis value is accepted; a combined horizontal-and-vertical value is
    // refused.
    if (SCROLL_AXIS_VERTICAL == nestedScrollAxes) {
      return getRefreshState().onStartNestedScroll(child, target);
    }
    return false;
  }

  @Override
  public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
    int scrollY = getScrollY();
    // Forwarded only when the header is showing and the finger moves up.
    if (0 < dy && 0 > scrollY) {
      getRefreshState().onNestedPreScroll(target, dx, dy, consumed);
    }
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
      int dyUnconsumed) {
    // Only scroll the child could not use reaches the state object.
    if (0 != Math.abs(dyUnconsumed)) {
      getRefreshState().onNestedScroll(target, dxUnconsumed, dyUnconsumed);
    }
  }

  @Override
  public void onStopNestedScroll(View child) {
    int action = getActionHolder();
    // Settling waits until the finger is lifted.
    if (MotionEvent.ACTION_UP != action && MotionEvent.ACTION_CANCEL != action) {
      return;
    }

    int scrollY = getScrollY();
    int state = getState();
    // With the header hidden, a load still in COMPLETE goes straight to IdleState and RESET. This
    // happens when the finger was down as completeLoad ran or as the delayed return fired.
    if (0 <= scrollY && STATE_LOADING_COMPLETE == state) {
      setRefreshState(getIdleState());
      setState(STATE_CURRENT_RESET);
      return;
    } else if (0 <= scrollY) {
      return;
    }

    INestedRefreshState refreshState = getRefreshState();
    if (null == refreshState) {
      return;
    }
    INestedRefreshLoad refreshLoad = getINestedRefreshLoad();
    if (null == refreshLoad) {
      // Integer.MAX_VALUE as the trigger height makes any release return to 0.
      refreshState.onStopNestedScroll(child, Integer.MAX_VALUE, scrollY);
    } else {
      int critical = refreshLoad.getTriggerCritical();
      refreshState.onStopNestedScroll(child, critical, scrollY);
    }
  }

  @Override
  public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
    // The fling is consumed, and the child does not fling, while the header shows or the layout
    // itself can scroll in the fling direction.
    if (0.0F == velocityY) {
      return true;
    }
    int dir = (int) (velocityY / Math.abs(velocityY));
    return 0 > getScrollY() || canScrollVertically(dir);
  }

  /**
   * 加载完成后延迟回弹的时间
   */
  private long mDuration = 1600;

  /**
   * Delay in milliseconds between completeLoad and the automatic return; it applies from the next
   * send.
   */
  public void setDuration(long duration) {
    mDuration = duration;
  }

  /**
   * Created on the thread that first calls getDurationHandler and bound to that thread's looper;
   * it carries one message code for the delayed return.
   */
  private class DurationHandler extends Handler {
    public void send() {
      // Removing first keeps at most one return pending.
      removeMessages(0x264);
      sendEmptyMessageDelayed(0x264, mDuration);
    }

    public void remove() {
      removeMessages(0x264);
    }

    public void handleMessage(Message msg) {
      int action = getActionHolder();
      // With the finger down nothing happens; the release path in onStopNestedScroll finishes the
      // load instead.
      if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
        smoothScrollTo(0);
      }
    }
  }

  private DurationHandler mDurationHandler;

  private DurationHandler getDurationHandler() {
    if (null == mDurationHandler) {
      mDurationHandler = new DurationHandler();
    }
    return mDurationHandler;
  }

  /**
   * Accumulated finger offset behind the current scrollY, at most 0. Each change of state object
   * or animation end recomputes it with parse2Offset, so it stays consistent with scrollY.
   */
  private float dyHolder = 0.0F;

  /**
   * Switching recomputes dyHolder through the new state's curve, and reinstalling the same object
   * changes nothing.
   */
  private void setRefreshState(@NonNull INestedRefreshState state) {
    if (null == state) {
      return;
    } else if (state == mRefreshState) {
      return;
    }

    mRefreshState = state;
    dyHolder = mRefreshState.parse2Offset(getScrollY());
  }

  private INestedRefreshState getRefreshState() {
    return mRefreshState;
  }

  /**
   * Every scroll passes through here, including View.scrollBy, animation frames and state-object
   * calls. The header gets the reveal distance as a positive number, the state object may change
   * mState, and the listeners get y.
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
    if (null != set) {
      for (ScrollChangeListener listener : set) {
        if (null == listener) {
          continue;
        }

        listener.onScrollChanged(y);
      }
    }
  }

  /**
   * The outgoing state object is told first, so IdleState forwards LOADING to the header before
   * WorkState takes over and the start listener runs.
   */
  private void onStateChanged(int state) {
    INestedRefreshState refreshState = getRefreshState();
    if (null != refreshState) {
      refreshState.onStateChanged(state);
    }

    if (STATE_CURRENT_LOADING == state) {
      setRefreshState(getWorkState());
      if (null != mStartListener) {
        mStartListener.onStart();
      }
    }
  }

  /**
   * Routes scrolling through the layout's scrollTo so that every move triggers the notifications.
   */
  private abstract class BaseState implements INestedRefreshState {

    @Override
    public void scrollBy(int scrollY) {
      NestedRefreshLayout.this.scrollBy(0, scrollY);
    }

    @Override
    public void scrollTo(int scrollY) {
      NestedRefreshLayout.this.scrollTo(0, scrollY);
    }
  }

  private List<ScrollChangeListener> mScrollChangeListenerSet;

  private List<ScrollChangeListener> getScrollChangeListenerSet() {
    if (null == mScrollChangeListenerSet) {
      mScrollChangeListenerSet = new ArrayList<>();
    }

    return mScrollChangeListenerSet;
  }

  /**
   * Null and duplicate listeners are ignored.
   */
  public void addScrollChangeListener(ScrollChangeListener scrollChangeListener) {
    if (null == scrollChangeListener
        || getScrollChangeListenerSet().contains(scrollChangeListener)) {
      return;
    }
    getScrollChangeListenerSet().add(scrollChangeListener);
  }

  public void removeScrollChangeListener(ScrollChangeListener scrollChangeListener) {
    if (null == scrollChangeListener
        || !getScrollChangeListenerSet().contains(scrollChangeListener)) {
      return;
    }
    getScrollChangeListenerSet().remove(scrollChangeListener);
  }

  /**
   * Receives every y passed to scrollTo, including each animation frame.
   */
  public interface ScrollChangeListener {
    void onScrollChanged(int y);
  }

  private LoadStartListener mStartListener;

  public void setStartListener(LoadStartListener listener) {
    mStartListener = listener;
  }

  /**
   * Called once per load, after mState becomes LOADING and WorkState is installed.
   */
  public interface LoadStartListener {
    void onStart();
  }

  /**
   * Smaller values need more finger travel: a full Range_Max of scroll takes Range_Max/0.12, about
   * 8.3 times as much accumulated offset.
   */
  private float mResistance = 0.12F;

  private ValueAnimator mBackAnimator;

  /**
   * Does not create the animator, so a touch before any animation leaves mBackAnimator null.
   */
  private ValueAnimator getBackAnimatorWithoutInit() {
    return mBackAnimator;
  }

  /**
   * One shared animator runs 160 ms from the current scrollY to target; each frame goes through
   * scrollTo, and the end goes to the current state's onAnimatorEnd.
   */
  private void smoothScrollTo(int target) {
    int scrollY = getScrollY();
    ValueAnimator animator = getBackAnimator();
    animator.setIntValues(scrollY, target);
    animator.setDuration(160L);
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

  private class InnerSmoothScrollListener extends AnimatorListenerAdapter {

    public void onAnimationEnd(Animator animation) {
      INestedRefreshState refreshState = getRefreshState();
      refreshState.onAnimatorEnd();
    }
  }

  private class InnerUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public void onAnimationUpdate(ValueAnimator animation) {
      int value = (Integer) animation.getAnimatedValue();
      scrollTo(0, value);
    }
  }

  /**
   * Ignored unless loading has started. If the finger is up, the header springs back after
   * mDuration; otherwise the release in onStopNestedScroll handles it.
   */
  public void completeLoad() {
    final INestedRefreshState refreshState = getRefreshState();
    if (!(refreshState instanceof WorkState)) {
      return;
    }
    setState(STATE_LOADING_COMPLETE);

    int action = getActionHolder();
    if (MotionEvent.ACTION_UP == action ||
        MotionEvent.ACTION_CANCEL == action) {
      getDurationHandler().send();
    }
  }
}
