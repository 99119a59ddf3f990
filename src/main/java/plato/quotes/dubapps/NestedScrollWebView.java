/*
 * Offers each vertical drag to a nested scrolling parent through a NestedScrollingChildHelper.
 * DOWN starts a nested scroll, and MOVE first lets the parent take part of the distance, then
 * reports how much the page would scroll and passes on the rest. UP or CANCEL ends it, and the
 * WebView still handles every event itself.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling: its vertical drags are offered to a nested
 * scrolling parent (such as a collapsing toolbar) before and after the page scrolls.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
	/**
	 * Reused on every move so that no arrays are allocated per event.
	 */
	private final int[] consumed = new int[2];
	private final int[] offsetInWindow = new int[2];
	private int lastY;

	public NestedScrollWebView(Context context) {
		super(context);
		// The helper starts disabled, and its startNestedScroll does nothing while it is.
		setNestedScrollingEnabled(true);
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up, the direction that scrolls the page down.
				int dy = lastY - y;
				if (dispatchNestedPreScroll(0, dy, consumed, offsetInWindow)) {
					dy -= consumed[1];
				}
				// Subtracting the view's shift in the window keeps the next delta from counting
				// the parent's movement as a drag.
				lastY = y - offsetInWindow[1];
				int before = getScrollY();
				// Only the top is clamped. At scrollY 30, dy -50 gives scrolled -30 and passes -20
				// to the parent, for example to expand a toolbar; dy 10 gives scrolled 10 with
				// nothing left over.
				int scrolled = Math.max(0, before + dy) - before;
				dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offsetInWindow);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}
}
