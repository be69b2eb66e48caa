/*
 * Wraps one inflated custom_card_view in a full-width LinearLayout, with margins of 10 px left and
 * right and 5 px top and bottom.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telririo.vbuluo.android.R;

public class MyCustomCardView extends LinearLayout {

	// 存放布局的对象
	private LayoutInflater inflater;

	// 布局的参数
	private LayoutParams cardViewParams;

	// 构造器,实例化这个自定义控件
	public MyCustomCardView(Context context) {
		super(context);

		cardViewParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		cardViewParams.gravity = Gravity.TOP;
		// left top right bottom
		cardViewParams.setMargins(10, 5, 10, 5);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because the root is null, cardViewParams sizes the card, not the layout's own root
		// attributes.
		View cardView = inflater.inflate(R.layout.custom_card_view, null);
		// 在此块布局上使用自定义的属性
		addView(cardView, cardViewParams);

	}

	/**
	 * No card is added here, so instances declared in XML start empty.
	 */
	public MyCustomCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
