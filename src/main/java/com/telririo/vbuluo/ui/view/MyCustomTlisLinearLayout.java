/*
 * Wraps one inflated custom_tlist_view in a LinearLayout. It is added with top gravity, a width of
 * 300 passed through DensityUtil.dip2px, and margins of 15, 30, 15 and 50 px.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.utils.DensityUtil;

public class MyCustomTlisLinearLayout extends LinearLayout {

	// 存放布局的对象
	private LayoutInflater inflater;

	// 布局的参数
	private LayoutParams cardListparams;

	// 构造器,实例化这个自定义控件
	public MyCustomTlisLinearLayout(Context context) {
		super(context);

		cardListparams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		cardListparams.gravity = Gravity.TOP;
		cardListparams.width = DensityUtil.dip2px(context, 300);
		// left top right bottom
		cardListparams.setMargins(15, 30, 15, 50);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, cardListparams alone fixes the child's width and margins.
		View myView = inflater.inflate(R.layout.custom_tlist_view, null);
		// 在此块布局上使用自定义的属性
		addView(myView, cardListparams);

	}

	/**
	 * An instance created from XML gets no custom_tlist_view child.
	 */
	public MyCustomTlisLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
