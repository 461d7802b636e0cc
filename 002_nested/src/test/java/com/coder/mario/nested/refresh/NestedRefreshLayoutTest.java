/*
 * Robolectric tests of the pull-to-refresh NestedRefreshLayout wrapping a RecyclerView of three 50
 * px rows that fills the layout. The header records every state and the start listener counts
 * loads. Gestures are split into press, move and lift, which share the finger's time and y, so one
 * gesture can go down and then back up before release. Animations run only when the main looper is
 * idled.
 */
package com.coder.mario.nested.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.coder.mario.android.widget.refresh.INestedRefreshLoad;
import com.coder.mario.nested.Rows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NestedRefreshLayoutTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> states = new ArrayList<>();
    private int starts;

    /** Header with a trigger height of 100 and a scroll range of 300. */
    private final INestedRefreshLoad header = new INestedRefreshLoad() {
        private final View view = new View(activity);

        @Override
        public void onStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onOffsetChanged(int offsetY) {
        }

        @Override
        public int getTriggerCritical() {
            return 100;
        }

        @Override
        public int getScrollRange() {
            return 300;
        }

        @Override
        public View getView() {
            return view;
        }
    };

    /** A layout with the header around a list of three rows. */
    private NestedRefreshLayout show() {
        NestedRefreshLayout layout = new NestedRefreshLayout(activity);
        layout.setRefreshLoad(header);
        layout.setStartListener(new NestedRefreshLayout.LoadStartListener() {
            @Override
            public void onStart() {
                starts++;
            }
        });
        // MATCH_PARENT in both directions makes the list fill the layout.
        layout.addView(Rows.fill(new RecyclerView(activity), 3, RecyclerView.VERTICAL),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    /**
     * Time and y of the finger, set by press and advanced by each move and lift.
     */
    private long time;
    private int y;

    /** A finger on the list moved down by dy in steps of 10 px, then lifted. */
    private void drag(View view, int dy) {
        press(view);
        move(view, dy);
        lift(view);
    }

    private void press(View view) {
        time = SystemClock.uptimeMillis();
        y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
    }

    /** Moves the finger by dy, down when positive, in steps of at most 10 px. */
    private void move(View view, int dy) {
        for (int step; dy != 0; dy -= step) {
            // Steps are 10 px until the last, which takes the remainder: dy 25 moves 10, 10, then
            // 5, so any dy ends.
            step = Integer.signum(dy) * Math.min(10, Math.abs(dy));
            y += step;
            time += 20;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
    }

    private void lift(View view) {
        // Lifting 500 ms after the last move keeps the release slow rather than a flick.
        time += 500;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pullPastTriggerLoadsUntilCompleteLoad() {
        NestedRefreshLayout layout = show();
        // With 500, the header still shows 400 ms after completeLoad and is gone by 800 ms.
        layout.setDuration(500);

        drag(layout, 400);
        // Releasing past 100 settles at -100 within 300 ms, with states ending in loading and one
        // onStart.
        assertTrue(layout.getScrollY() < -100);
        idle(300);
        assertEquals(-100, layout.getScrollY());
        assertEquals(Arrays.asList(NestedRefreshLayout.STATE_RELEASE_NOTHING,
                NestedRefreshLayout.STATE_RELEASE_TO_LOADING, NestedRefreshLayout.STATE_CURRENT_LOADING), states);
        assertEquals(1, starts);

        layout.completeLoad();
        idle(400);
        assertEquals(-100, layout.getScrollY());
        idle(400);
        assertEquals(0, layout.getScrollY());
        // States after the first three, those of the pull, are complete then reset.
        assertEquals(Arrays.asList(NestedRefreshLayout.STATE_LOADING_COMPLETE, NestedRefreshLayout.STATE_CURRENT_RESET),
                states.subList(3, states.size()));
    }

    @Test
    public void releaseAtExactlyTheTriggerHeightLoads() {
        NestedRefreshLayout layout = show();

        press(layout);
        move(layout, 400);
        // Back up until the header shows exactly its trigger height of 100.
        move(layout, layout.getScrollY() + 100);
        // A worked case: a scrollY of -180 gives a move of -180 + 100 = -80, 80 px up.
        lift(layout);
        idle(300);

        // A release at exactly the trigger height counts as reaching it: the layout loads and
        // holds at -100.
        assertEquals(-100, layout.getScrollY());
        assertEquals(1, starts);
        assertEquals(Integer.valueOf(NestedRefreshLayout.STATE_CURRENT_LOADING), states.get(states.size() - 1));
    }

    @Test
    public void shortPullSpringsBackAndDisabledPullIsIgnored() {
        NestedRefreshLayout layout = show();

        drag(layout, 60);
        assertTrue(layout.getScrollY() < 0);
        idle(300);
        assertEquals(0, layout.getScrollY());
        // A pull of 60 stays under the trigger of 100, so it springs back without a load.
        assertEquals(0, starts);

        layout.setCanPullToRefresh(false);
        drag(layout, 400);
        // With pulling off, even a 400 px drag leaves scrollY at 0 and starts nothing.
        assertEquals(0, layout.getScrollY());
        idle(300);
        assertEquals(0, starts);
    }

    @Test
    public void startRefreshLoadsFromCode() {
        NestedRefreshLayout layout = show();

        // Without any touch, startRefresh brings the header to -100 within 400 ms and starts one
        // load.
        layout.startRefresh();
        idle(400);
        assertEquals(-100, layout.getScrollY());
        assertEquals(1, starts);
        assertEquals(Integer.valueOf(NestedRefreshLayout.STATE_CURRENT_LOADING), states.get(states.size() - 1));
    }

    @Test(expected = IllegalStateException.class)
    public void thirdDirectChildIsRefused() {
        // The header view and the list are already the two children, so a third throws.
        show().addView(new View(activity));
    }
}
