/*
 * Robolectric tests of NestedRecyclerView's signed scroll helpers and of its minimum height under
 * wrap_content. Lists are filled by Rows with 50 x 50 items, and a vertical list 200 high sits
 * above a horizontal row 200 wide so both lay out in one pass.
 */
package com.coder.mario.nested;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NestedRecyclerViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void smoothScrollByScrollsAndScrollByReturnsTheSignedRest() {
        NestedRecyclerView list = Rows.fill(new NestedRecyclerView(activity), 20, RecyclerView.VERTICAL);
        NestedRecyclerView row = Rows.fill(new NestedRecyclerView(activity), 20, RecyclerView.HORIZONTAL);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(list, new LinearLayout.LayoutParams(200, 200));
        column.addView(row, new LinearLayout.LayoutParams(200, 50));
        activity.setContentView(column);
        shadowOf(Looper.getMainLooper()).idle();

        // A smooth scroll of 120 over 100 ms; idling 500 ms lets it finish before the offset is
        // read.
        list.smoothScrollBy(0, 120, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(120, list.computeVerticalScrollOffset());

        // 20 rows of 50 in 200: the offset runs from 0 to 800.
        assertEquals(-80, list.scrollYBy(-200));
        // From 120, -200 scrolls -120 to the top and returns the -80 left over; +900 then stops at
        // 800 and returns 100.
        assertEquals(0, list.computeVerticalScrollOffset());
        assertEquals(100, list.scrollYBy(900));
        assertEquals(800, list.computeVerticalScrollOffset());

        // The row also ranges from 0 to 800: +30 fits and returns 0, then -50 scrolls back only 30
        // and returns -20.
        assertEquals(0, row.scrollXBy(30));
        assertEquals(-20, row.scrollXBy(-50));
        assertEquals(0, row.computeHorizontalScrollOffset());
    }

    @Test
    public void minimumHeightHoldsForShortContent() {
        NestedRecyclerView list = Rows.fill(new NestedRecyclerView(activity), 2, RecyclerView.VERTICAL);
        list.setMinimumHeight(300);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();

        // Two rows give 100 px of content, so the 300 minimum decides the height.
        assertEquals(300, list.getHeight());
    }
}
