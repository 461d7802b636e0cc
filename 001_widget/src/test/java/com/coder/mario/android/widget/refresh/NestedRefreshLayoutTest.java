/*
 * Robolectric tests of the pull-to-refresh NestedRefreshLayout, with a header and a
 * nested-scrolling ScrollView whose 150 px content leaves it nothing to scroll, so a pull down
 * reaches the header. The header records each state it is given, and the layout's listeners count
 * load starts and record every reported offset. Pulling down shows the header by making the
 * layout's scrollY negative, and what happens after a release runs only as the main looper is
 * idled for a set time.
 */
package com.coder.mario.android.widget.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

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
    /**
     * Every state handed to the header, in order.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Every y reported to the scroll listeners; the tests match it against scrollY.
     */
    private final List<Integer> offsets = new ArrayList<>();
    /**
     * Count of onStart calls, one per load that begins.
     */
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
            // A release past 100 loads, and the layout then holds at scrollY -100.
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

    /** A layout with the header around a scroll view whose content is shorter than itself. */
    private NestedRefreshLayout show() {
        NestedRefreshLayout layout = new NestedRefreshLayout(activity);
        layout.setRefreshLoad(header);
        layout.setStartListener(new NestedRefreshLayout.LoadStartListener() {
            @Override
            public void onStart() {
                starts++;
            }
        });
        layout.addScrollChangeListener(new NestedRefreshLayout.ScrollChangeListener() {
            @Override
            public void onScrollChanged(int y) {
                offsets.add(y);
            }
        });
        ScrollView list = new ScrollView(activity);
        list.setNestedScrollingEnabled(true);
        View content = new View(activity);
        // Content of 150 px, shorter than the list, leaves the list nothing to scroll.
        content.setMinimumHeight(150);
        list.addView(content);
        layout.addView(list);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    /** A finger on the list moved by dy in steps of 10 px, then lifted. */
    private static void drag(View view, int dy) {
        long time = SystemClock.uptimeMillis();
        int y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        // dy must be a multiple of 10, or moved never equals dy and the loop does not end.
        for (int moved = 0; moved != dy; moved += Integer.signum(dy) * 10) {
            y += Integer.signum(dy) * 10;
            time += 20;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The lift comes 500 ms after the last move, so the release is slow rather than a flick.
        time += 500;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pullPastTriggerLoadsUntilCompleteLoad() {
        NestedRefreshLayout layout = show();
        // With 500, the header still shows 400 ms after completeLoad and is gone by 800 ms, as the
        // asserts below check.
        layout.setDuration(500);

        drag(layout, 400);
        assertTrue(layout.getScrollY() < -100);
        // The listener saw the current offset, so offsets follow scrollY as it moves.
        assertTrue(offsets.contains(layout.getScrollY()));
        idle(300);
        assertEquals(-100, layout.getScrollY());
        // Passing the trigger while dragging, then releasing, gives these three states in order,
        // and onStart runs once.
        assertEquals(Arrays.asList(NestedRefreshLayout.STATE_RELEASE_NOTHING,
                NestedRefreshLayout.STATE_RELEASE_TO_LOADING, NestedRefreshLayout.STATE_CURRENT_LOADING), states);
        assertEquals(1, starts);

        layout.completeLoad();
        idle(400);
        assertEquals(-100, layout.getScrollY());
        idle(400);
        assertEquals(0, layout.getScrollY());
        // The last reported offset is the final 0 after the header hides.
        assertEquals(Integer.valueOf(0), offsets.get(offsets.size() - 1));
        assertEquals(Arrays.asList(NestedRefreshLayout.STATE_LOADING_COMPLETE, NestedRefreshLayout.STATE_CURRENT_RESET),
                states.subList(3, states.size()));
    }

    @Test
    public void shortPullSpringsBackAndDragUpLeavesLayoutInPlace() {
        NestedRefreshLayout layout = show();

        drag(layout, 60);
        assertTrue(layout.getScrollY() < 0);
        idle(300);
        assertEquals(0, layout.getScrollY());
        assertEquals(0, starts);
        assertEquals(Integer.valueOf(NestedRefreshLayout.STATE_CURRENT_RESET), states.get(states.size() - 1));

        // A drag up leaves the layout at 0, even after 2 s of animation time.
        drag(layout, -150);
        idle(2000);
        assertEquals(0, layout.getScrollY());
    }

    @Test(expected = IllegalStateException.class)
    public void thirdDirectChildIsRefused() {
        // The layout already holds the header view and the list, so a third child throws.
        show().addView(new View(activity));
    }
}
