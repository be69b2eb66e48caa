package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A round image, as CircularImage draws it. The filter screen shows a label's colour through it
 * (setImageResource with a colour fills the circle).
 */
public class RoundImageView extends CircularImage {

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
