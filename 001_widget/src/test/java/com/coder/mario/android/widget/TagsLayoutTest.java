/*
 * Robolectric tests of how TagsLayout places children in rows and how its Adapter fills it. show()
 * sets a layout 300 px wide and wrap-content high as the activity's content, tag() adds a plain
 * child of the given width and a height of 30, and assertFrame checks all four edges in one
 * comparison. Layout runs only after the main looper idles, so each test adds its children first
 * and idles before reading frames.
 */
package com.coder.mario.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsLayoutTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private TagsLayout show() {
        TagsLayout tags = new TagsLayout(activity);
        activity.setContentView(tags, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tags;
    }

    private static View tag(TagsLayout tags, int width) {
        View child = new View(tags.getContext());
        tags.addView(child, new ViewGroup.LayoutParams(width, 30));
        return child;
    }

    private static void assertFrame(View view, int left, int top, int right, int bottom) {
        // Comparing lists makes a failure print the whole frame, not just the first wrong edge.
        assertEquals(Arrays.asList(left, top, right, bottom),
                Arrays.asList(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Test
    public void childrenWrapWithinWidthLessPaddingWithBothSpacings() {
        TagsLayout tags = show();
        tags.setPadding(10, 5, 20, 5);
        View first = tag(tags, 140);
        View second = tag(tags, 140);
        View third = tag(tags, 100);
        View last = tag(tags, 100);
        shadowOf(Looper.getMainLooper()).idle();

        // 10 + 140 + 6 + 140 passes 300 - 20: the second child starts a row 10 below the first.
        assertFrame(first, 10, 5, 150, 35);
        assertFrame(second, 10, 45, 150, 75);
        // The gap between columns is 6: 150 + 6 = 156, and 156 + 100 = 256 still fits within 280.
        assertFrame(third, 156, 45, 256, 75);
        // 256 + 6 + 100 = 362 passes 280, so the last child opens a third row at 75 + 10 = 85.
        assertFrame(last, 10, 85, 110, 115);
        // The last row's bottom of 115 plus the bottom padding of 5.
        assertEquals(120, tags.getHeight());
    }

    @Test
    public void adapterFillsRebuildsAndClears() {
        TagsLayout tags = show();
        final List<View> views = new ArrayList<>();
        TextView shown = new TextView(activity);
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        views.addAll(Arrays.asList(shown, null, gone, new TextView(activity)));
        TagsLayout.Adapter adapter = new TagsLayout.Adapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public View getView(int position) {
                return views.get(position);
            }
        };

        tags.setAdapter(adapter);
        // Of four entries only two are added: the null entry and the GONE view are left out.
        assertEquals(2, tags.getChildCount());
        assertSame(shown, tags.getChildAt(0));

        views.remove(3);
        adapter.notifyDataSetChanged();
        // After the data shrinks, the rebuild leaves one child, so old children are removed before
        // the visible ones are added again.
        assertEquals(1, tags.getChildCount());
        assertSame(shown, tags.getChildAt(0));

        tags.setAdapter(null);
        // A null adapter empties the layout.
        assertEquals(0, tags.getChildCount());
    }
}
