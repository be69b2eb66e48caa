/*
 * Wraps one inflated custom_link_attach_layout in a LinearLayout as a full-width, top-aligned
 * child with zero margins.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telririo.vbuluo.android.R;

public class MyCustomAttachView extends LinearLayout {

	// 存放布局的对象
	private LayoutInflater inflater;

	// 布局的参数
	private LayoutParams TDLItemViewParams;

	// 构造器,实例化这个自定义控件
	public MyCustomAttachView(Context context) {
		super(context);

		TDLItemViewParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		TDLItemViewParams.gravity = Gravity.TOP;
		// left top right bottom
		TDLItemViewParams.setMargins(0, 0, 0, 0);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root discards the layout's root layout attributes;
		// TDLItemViewParams takes their place when the child is added.
		View cardView = inflater.inflate(R.layout.custom_link_attach_layout,
				null);
		// 在此块布局上使用自定义的属性
		addView(cardView, TDLItemViewParams);

	}

	/**
	 * This constructor, used for XML inflation, adds no child view.
	 */
	public MyCustomAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
