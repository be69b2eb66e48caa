package com.telririo.vbuluo.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/***
 * 
 * 文章重要程度筛选条件
 * 
 * 
 */

class PriorityItemView extends LinearLayout {

	private LinearLayout.LayoutParams TDLItemViewParams;
	private LayoutInflater inflater;

	public PriorityItemView(Context context) {
		super(context);
		TDLItemViewParams = new LinearLayout.LayoutParams(-1, -2);
		TDLItemViewParams.gravity = 48;
		TDLItemViewParams.setMargins(0, 0, 0, 0);
		inflater = (LayoutInflater) context
				.getSystemService("layout_inflater");
		View cardView = inflater.inflate(
				R.layout.filter_board_priority_item_layout, null);
		addView(cardView, TDLItemViewParams);
	}

	public PriorityItemView(Context context, AttributeSet attrset) {
		super(context, attrset);
	}
}
