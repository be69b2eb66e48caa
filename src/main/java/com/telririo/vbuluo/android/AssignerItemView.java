/*
 * A LinearLayout that, when built in code, inflates the assigner item layout and adds it as its
 * only full-width, content-height child aligned to the top. The XML constructor inflates nothing,
 * so it yields an empty container.
 */
package com.telririo.vbuluo.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

class AssignerItemView extends LinearLayout {
	private LinearLayout.LayoutParams TDLItemViewParams;
	private LayoutInflater inflater;
	public AssignerItemView(Context context) {
		super(context);
		TDLItemViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		TDLItemViewParams.gravity = Gravity.TOP;
		//显示的位置 还有离左右两边的距离
		TDLItemViewParams.setMargins(0, 0, 0, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cardView = inflater.inflate(
				R.layout.filter_board_assigner_item_layout, null);
		addView(cardView, TDLItemViewParams);
	}

	public AssignerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
}
