/*
 * A single filter row for note priority: the one-argument constructor inflates
 * filter_board_priority_item_layout and adds it at full width with wrap-content height, top
 * gravity and no margins, while the AttributeSet constructor only calls super and adds no child.
 */
package com.telririo.vbuluo.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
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
		TDLItemViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TDLItemViewParams.gravity = Gravity.TOP;
		TDLItemViewParams.setMargins(0, 0, 0, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cardView = inflater.inflate(
				R.layout.filter_board_priority_item_layout, null);
		addView(cardView, TDLItemViewParams);
	}

	public PriorityItemView(Context context, AttributeSet attrset) {
		super(context, attrset);
	}
}
