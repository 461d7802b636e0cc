/*
 * Strategy contract through which NestedRefreshLayout hands nested scroll, scroll, state and
 * animation-end events to its current state object, which also converts between finger offset and
 * scrollY.
 */
package com.coder.mario.android.widget.refresh;

import android.view.View;

public interface INestedRefreshState {
  void onAnimatorEnd();

  void scrollTo(int scrollY);

  void scrollBy(int scrollY);

  int parse2ScrollY(float offset);

  int parse2Offset(float scrolly);

  void onStateChanged(int state);

  void onScrollChanged(int scrollY);

  void onNestedScroll(View target, int dxUnconsumed, int dyUnconsumed);

  boolean onStartNestedScroll(View child, View target);

  void onStopNestedScroll(View child, int criticalY, int scrollY);

  void onNestedPreScroll(View target, int dx, int dy, int[] consumed);
}
