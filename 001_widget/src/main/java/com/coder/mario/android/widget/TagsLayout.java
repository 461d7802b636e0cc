/*
 * A ViewGroup that places its visible children in rows, left to right, and starts a new row when
 * the next child would overflow the padded width. onMeasure and onLayout apply the same wrap test
 * and the same spacing getters, so the height reported in measuring matches where children are
 * placed. Children can also come from an Adapter: setAdapter clears the views and registers the
 * inner observer, and layoutAllChildren rebuilds them from the adapter. Each later
 * notifyDataSetChanged reaches that observer and rebuilds them again.
 */
package com.coder.mario.android.widget;

import android.content.Context;
import android.database.Observable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children left to right, wrapping onto a new row when a row is full.
 */
public class TagsLayout extends ViewGroup{
	/**
	 * These defaults are converted from dp at field initialisation, which runs after the super
	 * constructor, so getResources already has display metrics.
	 */
	private final int SPACING_ORIENTATION_H = dp2value(6.0F);
	private final int SPACING_ORIENTATION_V = dp2value(10.0F);
	
	/** 纵向间距 */
	private int mSpacingOrientationV = SPACING_ORIENTATION_V;
	/** 横向间距 */
	private int mSpacingOrientationH = SPACING_ORIENTATION_H;
	
	private Adapter mAdapter;
	
	private final TagsLayoutDataObserver mObserver = new TagsLayoutDataObserver();
	
	public TagsLayout(Context context) {
		super(context);
		init();
	}
	public TagsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public TagsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
	}
	
	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		// Incoming params become MarginLayoutParams, but the row arithmetic below reads only
		// measured sizes, padding and spacing.
		return new MarginLayoutParams(p);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measurement supplies the measured width used as the row limit; only the
		// height may be replaced below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int spacingOrientationV = getSpacingOrientationV();
		final int spacingOrientationH = getSpacingOrientationH();
		int totalHeight = getPaddingTop();
		int maxWidth = getMeasuredWidth();
		maxWidth -= (getPaddingLeft() + getPaddingRight());
		int rowHeight = 0;
		int rowWidth = 0;
		
		final int size = getChildCount();
		for (int index = 0; index < size; ++index) {
			final View child = getChildAt(index);
			if (null == child || View.GONE == child.getVisibility()) {
				continue;
			}

			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			
			// 获得子视图的宽高
			final int childHeight = child.getMeasuredHeight();
			final int childWidth = child.getMeasuredWidth();
			
			// rowWidth already includes the horizontal gap after the previous child. For example,
			// with maxWidth 100, gap 6 and widths 40, 40, 30: rowWidth goes 46, then 92, and
			// 92+30=122 > 100 wraps the third child with rowWidth 36.
			if ((rowWidth + childWidth) > maxWidth) {
				// No vertical gap is added before the first row at index 0, since there is no
				// earlier row above it.
				totalHeight += rowHeight + (0 == index ? 0 : spacingOrientationV);
				rowHeight = childHeight;
				rowWidth = childWidth + spacingOrientationH;
			} else {
				rowHeight = Math.max(rowHeight, childHeight);
				rowWidth += (childWidth + spacingOrientationH);
			}
		}
		// The last row is only added here, after the loop; with no visible children the height is
		// just the top and bottom padding.
		totalHeight += rowHeight + getPaddingBottom();
		
		// An exact height from the parent is kept, and the width is always the one from
		// super.onMeasure.
		if (MeasureSpec.EXACTLY != MeasureSpec.getMode(heightMeasureSpec)) {
			setMeasuredDimension(getMeasuredWidth(), totalHeight);
		}
		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int spacingOrientationV = getSpacingOrientationV();
		final int spacingOrientationH = getSpacingOrientationH();
		int totalHeight = getPaddingTop();
		final int maxWidth = getMeasuredWidth() - getPaddingRight();
		int left = 0;
		int top = getPaddingTop();
		int right = 0;
		int bottom = 0;
		
		int lineWidth = getPaddingLeft();
		int lineHeight = 0;
		final int size = getChildCount();
		for (int index = 0; index < size; ++index) {
			final View child = getChildAt(index);
			if (null == child || View.GONE == child.getVisibility()) {
				continue;
			}
			final int childH = child.getMeasuredHeight();
			final int childW = child.getMeasuredWidth();
			
			// This must wrap on the same rule as onMeasure, or children would be placed on rows
			// the measured height did not allow for. lineWidth starts at the left padding, so
			// maxWidth here is the width less the right padding.
			if (lineWidth + childW > maxWidth) {
				left = getPaddingLeft();
				right = getPaddingLeft() + childW;
				totalHeight += lineHeight + (0 == index ? 0 : spacingOrientationV);
				lineHeight = childH;
				lineWidth = getPaddingLeft() + childW + spacingOrientationH;
				
				// A new row starts at the running height, which already includes the previous
				// row's tallest child and the vertical gap.
				top = totalHeight;
				bottom = top + childH;
			} else {
				lineHeight = Math.max(lineHeight, childH);
				
				left = lineWidth;
				right = left + childW;
				top = totalHeight;
				bottom = top + childH;
				
				lineWidth += (childW + spacingOrientationH);
			}
			child.layout(left, top, right, bottom);
		}
	}
	
	/**
	 * 设置纵向间距
	 */
	public void setSpacingOrientationV(int spacing) {
		this.mSpacingOrientationV = spacing;
		// requestLayout re-runs measure and layout so the new gap takes effect in both passes.
		requestLayout();
	}
	
	/**
	 * 返回纵向间距
	 */
	public int getSpacingOrientationV() {
		return mSpacingOrientationV;
	}
	
	/**
	 * 设置横向间距
	 */
	public void setSpacingOrientationH(int spacing) {
		this.mSpacingOrientationH = spacing;
		requestLayout();
	}
	
	/**
	 * 返回横向间距
	 */
	public int getSpacingOrientationH() {
		return mSpacingOrientationH;
	}
	
	/**
	 * dp值转为px值
	 */
	private int dp2value(float dpValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
	}
	
	/**
	 * 为TagsLayout提供子视图的Adapter
	 */
	public static abstract class Adapter {
		/**
		 * android.database.Observable throws when the same observer is registered twice or when a
		 * null observer is registered.
		 */
		private final AdapterDataObservable mObservable = new AdapterDataObservable();
		
		public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
			mObservable.unregisterObserver(observer);
		}
		
		public void registerAdapterDataObserver(AdapterDataObserver observer) {
			mObservable.registerObserver(observer);
		}
		
		public final void notifyDataSetChanged() {
			mObservable.notifyChanged();
		}
		
		public abstract int getCount();
		
		public abstract View getView(int position);
	}
	
	private static class AdapterDataObservable extends Observable<AdapterDataObserver> {
		
		public void notifyChanged() {
			// mObservers is the list of registered observers held by the Observable base class.
			for (AdapterDataObserver observer : mObservers) {
				if (null == observer) {
					continue;
				}
				observer.onChanged();
			}
		}
		
	}
	
	private abstract class AdapterDataObserver {
		public abstract void onChanged();
	}
	
	public void setAdapter(Adapter adapter) {
		removeAllViews();
		if (null == adapter) {
			postInvalidate();
			return;
		}
		setAdapterInner(adapter);
	}
	
	public Adapter getAdapter() {
		return mAdapter;
	}
	
	private void setAdapterInner(Adapter adapter) {
		// The old adapter must drop the shared observer, or its notifications would keep
		// rebuilding this layout.
		if (null != mAdapter) {
			mAdapter.unregisterAdapterDataObserver(mObserver);
		}
		
		if (null != adapter) {
			mAdapter = adapter;
			adapter.registerAdapterDataObserver(mObserver);
		}
		
		layoutAllChildren();
	}
	
	private class TagsLayoutDataObserver extends AdapterDataObserver {
		@Override
		public void onChanged() {
			layoutAllChildren();
		}
	}
	
	/**
	 * 装载所有子视图。
	 */
	private void layoutAllChildren() {
		final Adapter adapter = getAdapter();
		if (null == adapter) {
			return;
		}
		
		// Existing children are removed first so that a rebuild replaces them rather than adding
		// more.
		removeAllViews();
		
		final int size = adapter.getCount();
		for (int index = 0; index < size; ++index) {
			final View view = adapter.getView(index);
			// Views that the adapter returns as GONE are never added, so adapter positions and
			// child indices can differ.
			if (null == view || View.GONE == view.getVisibility()) {
				continue;
			}
			
			// Each child gets wrap_content params, so measureChild sizes it to its content.
			final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(view, layoutParams);
		}
	}
	
}
