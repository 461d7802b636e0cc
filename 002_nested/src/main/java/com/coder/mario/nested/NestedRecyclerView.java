/*
 * Extends RecyclerView with a stored minimum height that onMeasure enforces, a smooth scroll that
 * takes a duration, and per-axis scroll methods that report how much of a request passed an edge.
 * smoothScrollBy reaches the base class's private layout manager, frozen flag and flinger through
 * reflection, and prints and swallows any reflection failure. scrollXBy and scrollYBy sample the
 * scroll metrics, scroll, and return the leftover so a caller can hand it on to another view.
 */
package com.coder.mario.nested;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NestedRecyclerView extends RecyclerView {

    /**
     * Size limits kept here rather than in View; each setter requests a layout so the new value is
     * applied at the next measure pass.
     */
    private int mMinWidth;
    private int mMinHeight;

    private int mMaxWidth;
    private int mMaxHeight;

    public NestedRecyclerView(Context context) {
        super(context);
        init();
    }

    public NestedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    public int getMinimumHeight() {
        return mMinHeight;
    }

    public void setMinimumHeight(int minHeight) {
        mMinHeight = minHeight;
        requestLayout();
    }

    public int getMinimumWidth() {
        return mMinWidth;
    }

    public void setMinimumWidth(int minWidth) {
        mMinWidth = minWidth;
        requestLayout();
    }

    public int getMaximumHeight() {
        return mMaxHeight;
    }

    public void setMaximumHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    public int getMaximumWidth() {
        return mMaxWidth;
    }

    public void setMaximumWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first. If its height falls below mMinHeight, the height is
        // forced up to exactly that value. The width keeps its measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int minHeight = getMinimumHeight();
        if (height < minHeight) {
            setMeasuredDimension(getMeasuredWidth(), minHeight);
        }
    }

    /**
     * Any reflection failure is printed and otherwise ignored, so a failed lookup leaves the view
     * where it was.
     */
    public void smoothScrollBy(int dx, int dy, int duration) {
        try {
            innerSmoothScrollBy(dx, dy, duration);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    private void innerSmoothScrollBy(int dx, int dy, int duration) throws InvocationTargetException, ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException {
        // The class is looked up by name rather than through getClass(), because getDeclaredField
        // on this subclass would not find the base class's private fields.
        Class<?> recyclerViewCls = Class.forName("android.support.v7.widget.RecyclerView");

        Field mLayoutField = recyclerViewCls.getDeclaredField("mLayout");
        mLayoutField.setAccessible(true);
        LayoutManager mLayoutManager = (LayoutManager) mLayoutField.get(this);
        // Without a layout manager there is nothing to scroll, so the request is dropped.
        if (null == mLayoutManager) {
            return;
        }

        Field mLayoutFrozenField = recyclerViewCls.getDeclaredField("mLayoutFrozen");
        mLayoutFrozenField.setAccessible(true);
        // A frozen layout ignores scroll requests, so none is started.
        if ((Boolean) mLayoutFrozenField.get(this)) {
            return;
        }

        // An axis the layout manager cannot scroll is zeroed; a vertical list asked for (40, 300)
        // scrolls by (0, 300).
        if (!mLayoutManager.canScrollHorizontally()) {
            dx = 0;
        }
        if (!mLayoutManager.canScrollVertically()) {
            dy = 0;
        }

        Field mViewFlingerField = recyclerViewCls.getDeclaredField("mViewFlinger");
        mViewFlingerField.setAccessible(true);
        // The flinger's class is taken from the field's type, and its smoothScrollBy(int, int,
        // int) is what applies the given duration.
        Class<?> mViewFlingerCls = Class.forName(mViewFlingerField.getType().getName());
        Method smoothScrollByMethod = mViewFlingerCls.getDeclaredMethod("smoothScrollBy", int.class, int.class, int.class);
        smoothScrollByMethod.setAccessible(true);

        // If both axes were zeroed, or were zero already, no animation is started.
        if (0 == dx && 0 == dy) {
            return;
        }

        //  Smooth scroll.
        smoothScrollByMethod.invoke(mViewFlingerField.get(this), dx, dy, duration);
    }

    /**
     * Scrolls by dx and returns the part that would pass an edge. Example: offset 30 and dx -50
     * return -20. Residue 40 and dx 100 return 60. Extent, offset and range are sampled before
     * scrolling so the result reflects the position before the move.
     */
    public int scrollXBy(int dx) {
        int extent = computeHorizontalScrollExtent();
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange();
        int residue = range - extent - offset;
        super.scrollBy(dx, 0);
        if (0 >= dx) {
            if (0 <= offset + dx) {
                return 0;
            }
            return offset + dx;
        }
        if (residue >= dx) {
            return 0;
        }
        return dx - residue;
    }

    /**
     * Same as scrollXBy on the vertical axis. Example: range 1000, extent 400 and offset 500 give
     * residue 100; dy 150 scrolls and returns 50, while dy -700 returns -200 since only 500 lies
     * above.
     */
    public int scrollYBy(int dy) {
        int extent = computeVerticalScrollExtent();
        int offset = computeVerticalScrollOffset();
        int range = computeVerticalScrollRange();
        // Distance left before the bottom edge, measured before the scroll moves the offset.
        int residue = range - extent - offset;
        super.scrollBy(0, dy);
        if (0 >= dy) {
            if (0 <= offset + dy) {
                return 0;
            }
            return offset + dy;
        }
        if (residue >= dy) {
            return 0;
        }
        return dy - residue;
    }
}
