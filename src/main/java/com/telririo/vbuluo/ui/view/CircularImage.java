/*
 * Clips an image view's drawing to a circle and can stroke a ring along its edge. The constructor
 * reads the ring width once, with a default of 0 meaning no ring, and the ring color, with a
 * default of opaque white. Every onDraw rebuilds the circle from the current size and padding,
 * draws the image inside it, then draws the ring.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telririo.vbuluo.android.R;

/**
 * An ImageView whose picture is clipped to the largest circle that fits its content area, with
 * an optional ring (CircleImageView attrs border_width, border_color) drawn inside the edge.
 */
public class CircularImage extends ImageView {

	private final Path clip = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth = 0;

	public CircularImage(Context context) {
		this(context, null);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, 0xFFFFFFFF));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
		// Example: a 100 by 60 content area gives a radius of 30 centred on that area, so the left
		// and right sides of the picture are cut off.
		float r = Math.min(w, h) / 2f;
		clip.reset();
		clip.addCircle(cx, cy, r, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		// The clip is undone here, so it does not carry over to the ring or any later drawing on
		// this canvas.
		canvas.restoreToCount(save);
		if (borderWidth > 0) {
			// The stroke is centred on its path, so the radius is pulled in by half the width.
			// Width 4 at radius 30 strokes radius 28, covering 26 to 30 and staying within the
			// circle.
			canvas.drawCircle(cx, cy, r - borderWidth / 2f, borderPaint);
		}
	}
}
