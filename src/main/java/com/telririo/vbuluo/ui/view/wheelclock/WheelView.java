/*
 * Keeps a current item index plus a pixel offset. Drags, flings and the settling scroll all feed
 * scrollBy, which turns whole rows of offset into index steps and keeps the remainder. A Scroller
 * drives flings and the settle animation and is advanced frame by frame in computeScroll. Once it
 * ends with no finger down, settle() scrolls to the nearest row and clears the scrolling state.
 * Item changes reach the changing listeners from setCurrentItem.
 */
package com.telririo.vbuluo.ui.view.wheelclock;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A vertical wheel of the adapter's items: the current item sits between two lines in the middle,
 * its neighbours above and below. Dragging or flinging turns it; when it stops it settles on the
 * nearest item. A cyclic wheel runs round from the last item to the first.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int SETTLE_MS = 200;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private String label;
	private float itemHeight;
	/** How far, in pixels, the wheel is turned past the current item (positive: towards the next). */
	private float offset = 0;
	/**
	 * True from a touch until settle() finds the wheel aligned; computeScroll does nothing while
	 * it is false.
	 */
	private boolean scrolling = false;
	private boolean touching = false;
	/**
	 * The Scroller's y at the previous frame, so that scrollBy gets only the difference.
	 */
	private int lastScrollerY;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector gestures;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				scrolling = true;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is positive when the finger moves up, which brings the next items to the
				// centre.
				scrollBy(dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastScrollerY = 0;
				// The velocity is negated to match onScroll's sign; the bounds are left open
				// because scrollBy stops the wheel at its ends.
				scroller.fling(0, 0, 0, (int) -vy, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				invalidate();
				return true;
			}
		});
		// Holding the wheel still before dragging must not stop the drag.
		gestures.setIsLongpressEnabled(false);
		setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		linePaint.setColor(0xFF2B7BD6);
		linePaint.setStrokeWidth(2);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Keeps the index in range for a shorter adapter: index 30 with a 28-item adapter becomes
		// 27. Listeners are not told.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** A word drawn right of the current item, e.g. a unit. */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setTextSize(float px) {
		textPaint.setTextSize(px);
		// Each row is twice the text size: 18sp at scaled density 2 is 36px text in 72px rows.
		itemHeight = px * 2;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to the item at once (out-of-range indexes wrap on a cyclic wheel, else are ignored). */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Wraps both ways: with 12 items, -1 becomes 11 and 13 becomes 1.
			index = ((index % count) + count) % count;
		}
		// The offset is cleared here; scrollBy restores the leftover afterwards.
		offset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener l) {
		changingListeners.add(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recorded for every event, even one that is otherwise ignored, so that computeScroll
		// knows when the finger is up.
		touching = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
		if (!isEnabled() || adapter == null) {
			return true;
		}
		// An UP that the detector does not consume (no fling) settles at once; after a fling,
		// computeScroll settles when the fling ends.
		if (!gestures.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			settle();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (!scrolling) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			// Scroller positions count from 0 at the start of the scroll, so only this frame's
			// change is passed on.
			scrollBy(y - lastScrollerY);
			lastScrollerY = y;
			invalidate();
		} else if (!touching) {
			settle();
		}
	}

	/** Turns the wheel to the nearest item, then stops scrolling. */
	private void settle() {
		// While a fling or settle scroll runs, it waits; computeScroll calls it again once the
		// scroll has ended.
		if (!scroller.isFinished()) {
			return;
		}
		int d = Math.round(offset);
		// Goes to whichever row is nearer. With 72px rows, offset 50 gives d = -22, a scroll of
		// +22 onto the next item; offset 20 scrolls back by 20.
		if (d > itemHeight / 2) {
			d -= (int) itemHeight;
		} else if (d < -itemHeight / 2) {
			d += (int) itemHeight;
		}
		// Within a pixel the wheel snaps and stops scrolling, which ends computeScroll's loop.
		if (Math.abs(d) > 1) {
			lastScrollerY = 0;
			scroller.startScroll(0, 0, 0, -d, SETTLE_MS);
			invalidate();
			return;
		}
		offset = 0;
		invalidate();
		scrolling = false;
	}

	private void scrollBy(float delta) {
		scrolling = true;
		offset += delta;
		if (!cyclic) {
			// At either end the wheel goes no further.
			float min = -currentItem * itemHeight;
			float max = (adapter.getItemsCount() - 1 - currentItem) * itemHeight;
			if (offset < min || offset > max) {
				offset = Math.max(min, Math.min(max, offset));
				scroller.forceFinished(true);
			}
		}
		// Truncation keeps the remainder's sign and keeps it under one row: with 72px rows, 170px
		// is 2 steps with 26 left, and -100 is -1 step with -28 left.
		int steps = (int) (offset / itemHeight);
		float rest = offset - steps * itemHeight;
		setCurrentItem(currentItem + steps);
		offset = rest;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Leaves room for the widest item plus two digit widths, and for the label at 1.2 times
		// its width; the height fits five rows.
		int chars = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 1);
		float w = textPaint.measureText("0") * (chars + 2);
		if (label != null) {
			w += textPaint.measureText(label) * 1.2f;
		}
		setMeasuredDimension(resolveSize((int) w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// The shift that centres the text vertically on a row's y.
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Three rows on each side, one more than the five visible, so a row that slides in during
		// a turn is already drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * itemHeight - offset;
			// Rows fade with distance from the centre: alpha 255 at the centre, down to 76 at
			// three or more rows away.
			float distance = Math.min(Math.abs(y - centerY) / (itemHeight * half), 1f);
			textPaint.setColor(i == 0 ? 0xFF000000 : 0xFF666666);
			textPaint.setAlpha((int) (255 * (1 - 0.7f * distance)));
			canvas.drawText(adapter.getItem(index), centerX, y + baseline, textPaint);
		}
		if (label != null) {
			textPaint.setColor(0xFF2B7BD6);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(label, getWidth() - getPaddingRight(), centerY + baseline, textPaint);
		}
	}
}
