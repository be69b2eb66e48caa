/*
 * Decodes the GIF into a Movie and animates it by redrawing itself. Each onDraw picks the frame
 * from the time elapsed since playback started and, while not stopped, schedules the next draw
 * delay ms later. startTime and frameTime carry the play position between draws; setStop ends the
 * redraw loop, leaving the last frame on screen.
 */
package com.telririo.vbuluo.ui.view.gif;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.telririo.vbuluo.android.R;

/**
 * Plays an animated GIF (gifView attrs: src, a raw GIF resource; delay, ms between redraws;
 * stop, start paused). setStart plays it from its first frame, setStop freezes the current frame.
 */
public class TypegifView extends View {

	private Movie movie;
	private int delay;
	private boolean stopped;
	private long startTime;
	/**
	 * Position in ms of the frame drawn last; it is kept so a stopped view keeps showing that
	 * frame.
	 */
	private int frameTime;

	public TypegifView(Context context) {
		this(context, null);
	}

	public TypegifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.gifView);
		int src = a.getResourceId(R.styleable.gifView_src, 0);
		delay = a.getInt(R.styleable.gifView_delay, 100);
		stopped = a.getBoolean(R.styleable.gifView_stop, false);
		a.recycle();
		// Movie draws only on a software canvas.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		if (src != 0) {
			setSrc(src);
		}
	}

	public void setSrc(int resId) {
		InputStream in = getResources().openRawResource(resId);
		try {
			movie = Movie.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
		requestLayout();
		invalidate();
	}

	public void setStart() {
		stopped = false;
		// Zero tells onDraw to take the time of the next draw as the start.
		startTime = 0;
		invalidate();
	}

	public void setStop() {
		stopped = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = movie == null ? 0 : movie.width(), h = movie == null ? 0 : movie.height();
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		if (!stopped) {
			long now = SystemClock.uptimeMillis();
			if (startTime == 0) {
				startTime = now;
			}
			// A Movie that reports no duration is played over 1000 ms. With a duration of 800, a
			// draw 2100 ms after the start shows frame 500.
			int duration = movie.duration() > 0 ? movie.duration() : 1000;
			frameTime = (int) ((now - startTime) % duration);
			postInvalidateDelayed(delay);
		}
		movie.setTime(frameTime);
		// Centred in the whole view; padding only adds to the measured size.
		movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
	}
}
