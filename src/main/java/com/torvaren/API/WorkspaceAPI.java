/*
 * Each measure pass forces every page to the container's own size, and layout lines the pages up
 * left to right; the visible page is chosen by scrolling the container to currentPage times its
 * width. Touch handling takes a gesture over once a horizontal move passes the touch slop, and on
 * release it steps currentPage by at most one and snaps to it. currentPage is the only lasting
 * state and survives relayouts.
 */
package com.torvaren.API;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The page container ViewMenu builds: its pages side by side, each at full width, one shown at a
 * time; a horizontal swipe of a quarter of the width moves to the next or the previous page.
 */
public class WorkspaceAPI extends ViewGroup {
	/**
	 * Index of the visible page, from 0 to the child count minus 1; only the touch release changes
	 * it.
	 */
	private int currentPage;
	/**
	 * Set on ACTION_DOWN by both touch methods, so the swipe distance is measured from the first
	 * touch even when a child received the down.
	 */
	private float downX;

	public WorkspaceAPI(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			page.layout(left, 0, left + page.getMeasuredWidth(), page.getMeasuredHeight());
			left += page.getMeasuredWidth();
		}
		// Reapplies the scroll so a size change keeps the same page in view. Example: page 2 at
		// width 480 scrolls to x 960.
		scrollTo(currentPage * getWidth(), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		}
		// Only a horizontal move beyond the slop is taken from the children; taps and mostly
		// vertical moves stay with the page's own views.
		return event.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float moved = event.getX() - downX;
			// The threshold uses integer division of the width: at width 800, a release 201 pixels
			// left of the down moves to the next page, while 200 stays on the same page.
			if (moved < -getWidth() / 4 && currentPage < getChildCount() - 1) {
				currentPage++;
			} else if (moved > getWidth() / 4 && currentPage > 0) {
				currentPage--;
			}
			// Scrolling happens only on release, so the page does not follow the finger during the
			// move.
			scrollTo(currentPage * getWidth(), 0);
		}
		// Returning true claims the whole gesture, so the up event arrives here.
		return true;
	}
}
