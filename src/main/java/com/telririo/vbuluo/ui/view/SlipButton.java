/*
 * Draws its own switch and toggles in performClick, so any click, by touch or by a direct
 * performClick call, changes the state and notifies the listener.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round knob at its left (off) or right (on) end. A tap
 * flips it and tells the listener; setCheck only sets the state.
 */
public class SlipButton extends View {

	public interface OnChangedListener {
		public void OnChanged(boolean CheckState);
	}

	private static final int ON_COLOR = 0xFF2B7BD6, OFF_COLOR = 0xFFCCCCCC;

	private boolean checked = false;
	private OnChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void SetOnChangedListener(OnChangedListener l) {
		listener = l;
	}

	public void setCheck(boolean isChecked) {
		checked = isChecked;
		invalidate();
	}

	/**
	 * The state flips before the listener and any OnClickListener (run by super.performClick) are
	 * called, so both see the new value.
	 */
	@Override
	public boolean performClick() {
		checked = !checked;
		invalidate();
		if (listener != null) {
			listener.OnChanged(checked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 52x32 dp, which is 104x64 px at density 2; an exact size from the parent wins
		// through resolveSize.
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec),
				resolveSize((int) (32 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), r = h / 2f;
		track.set(0, 0, getWidth(), h);
		paint.setColor(checked ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(0xFFFFFFFF);
		// The knob is as tall as the track less a 3px inset and sits at one rounded end: its
		// centre is r from the left when off and r from the right when on.
		canvas.drawCircle(checked ? getWidth() - r : r, r, r - 3, paint);
	}
}
