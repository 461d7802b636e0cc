package com.coder.mario.nested;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NestedWebLayoutTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A layout whose web view stands 300 high, as rendered content would, over a list of rows. */
    private NestedWebLayout show(int rows) {
        NestedWebLayout layout = new NestedWebLayout(activity);
        layout.getWebView().setMinimumHeight(300);
        Rows.fill(layout.getRecyclerView(), rows, RecyclerView.VERTICAL);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawing the window calls each view's computeScroll, which idling the looper alone does
        // not.
        draw();
        return layout;
    }

    private void draw() {
        activity.getWindow().getDecorView().draw(new Canvas());
    }

    /** Event time, kept rising from one gesture to the next as on a device. */
    private long time;

    /** A finger moved by dy in steps of 10 px every stepMillis, then lifted. */
    private void drag(View view, int y, int dy, int stepMillis) {
        // Keeps each gesture later than the last, even when earlier steps ran ahead of the clock.
        time = Math.max(time, SystemClock.uptimeMillis());
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        // dy must be a multiple of 10, or the loop never ends.
        for (int moved = 0; moved != dy; moved += Integer.signum(dy) * 10) {
            y += Integer.signum(dy) * 10;
            time += stepMillis;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // No pause before lifting, so the last moves still count toward the fling velocity.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void dragsAndFlingsMoveTheColumnInOrder() {
        NestedWebLayout layout = show(20);
        NestedRecyclerView list = layout.getRecyclerView();

        // Up on the list: the layout collapses by the web view's 300 first, then the list scrolls.
        drag(layout, 400, -400, 20);
        // The layout stops collapsing at the web view's height of 300.
        assertEquals(300, layout.getScrollY());
        int listOffset = list.computeVerticalScrollOffset();
        assertTrue(listOffset > 0);

        // Down on the web view: the layout moves back first; the list stays.
        drag(layout.getWebView(), 100, 200, 20);
        // 300 - 200 = 100; the whole drag went to the layout.
        assertEquals(100, layout.getScrollY());
        assertEquals(listOffset, list.computeVerticalScrollOffset());

        // A quick flick down on the list: its fling runs out at the list's top and goes on in the layout.
        drag(layout, 300, 60, 5);
        // Each frame advances 16 ms and draws; the layout may only move down, never back up.
        for (int frame = 0, last = layout.getScrollY(); frame < 100; frame++, last = layout.getScrollY()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            draw();
            assertTrue(layout.getScrollY() <= last);
        }
        assertEquals(0, list.computeVerticalScrollOffset());
        assertEquals(0, layout.getScrollY());
    }

    @Test
    public void listTakesAtLeastSixTenthsOfTheLayout() {
        NestedWebLayout layout = show(2);
        layout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();

        // Two rows leave the list far shorter, so the floor of 0.6 of the height, truncated to an
        // int, sets its height.
        assertEquals((int) (0.6F * layout.getHeight()), layout.getRecyclerView().getHeight());
    }

    @Test
    public void webViewScrollsWithinItsContentAndReturnsTheSignedRest() {
        // Content 1000 high in a view 300 high, as a renderer would report it.
        NestedWebView web = new NestedWebView(activity) {
            @Override
            protected int computeVerticalScrollRange() {
                return 1000;
            }

            @Override
            protected int computeVerticalScrollExtent() {
                return 300;
            }

            @Override
            protected int computeVerticalScrollOffset() {
                // The offset follows getScrollY, so scrollBy moves what the next call reads.
                return getScrollY();
            }
        };

        assertEquals(0, web.scrollYBy(10));
        // From 10, -30 scrolls only -10 and returns -20.
        assertEquals(-20, web.scrollYBy(-30));
        assertEquals(0, web.getScrollY());
        // From 0, 750 stops at 700 and returns 50.
        assertEquals(50, web.scrollYBy(750));
        assertEquals(700, web.getScrollY());
    }
}
