/*
 * Shows a popup of eight selectable rows at the bottom of the screen and records whether it is
 * open. ShowWin first closes any previous window, inflates team_boards_popwindow and shows it. It
 * then binds moren through cancle, so callers attach click listeners after each call. dismiss(), a
 * touch no row consumes, or any key event closes the window, and each of these clears popIsShow.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;

public class ChooseModelPop {
	private Context context;
	public View view;
	public boolean popIsShow=false;
	private PopupWindow mPopupWindow;
	public TextView moren;
	public TextView minjie;
	public TextView lihui;
	public TextView kefu;
	public TextView wenti;
	public TextView bianji;
	public TextView anpai;
	public TextView cancle;
	private Handler handler;
	
	public ChooseModelPop(Context contexts,View views,Handler handler) {
		this.context = contexts;
		mPopupWindow = null;
		this.view = views;
		this.handler = handler;
	}
	


	/**
	 * Focus is turned off before dismissing so the closing window stops taking key input; once the
	 * reference is null, repeated calls do nothing.
	 */
	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.setFocusable(false);
			popIsShow = false;

				mPopupWindow.dismiss();
				mPopupWindow = null;
		}
	}	
	

	public void ShowWin() {
		dismiss();
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View foot_popupwindwow = layoutInflater.inflate(
				R.layout.team_boards_popwindow, null);
		mPopupWindow = new PopupWindow(foot_popupwindwow,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// A focusable window receives key events, and the OnKeyListener registered below relies on
		// that.
		mPopupWindow.setFocusable(true);
		mPopupWindow.getContentView().setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						popIsShow = false;
						mPopupWindow.dismiss();

						return true;
					}
				});
		mPopupWindow
				.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		// 0 disables window animations; update() applies the change to the popup already on
		// screen.
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		popIsShow = true;
		// Before the first ShowWin these eight fields are null. Each call rebinds them to views
		// from a new inflation, so listeners set on earlier views do not carry over.
		moren = (TextView) foot_popupwindwow.findViewById(R.id.moren);
		minjie = (TextView) foot_popupwindwow.findViewById(R.id.minjie);
		lihui = (TextView) foot_popupwindwow.findViewById(R.id.lihui);
		kefu = (TextView) foot_popupwindwow.findViewById(R.id.kefu);
		wenti = (TextView) foot_popupwindwow.findViewById(R.id.wenti);
		bianji = (TextView) foot_popupwindwow.findViewById(R.id.bianji);
		anpai = (TextView) foot_popupwindwow.findViewById(R.id.anpai);
		cancle = (TextView) foot_popupwindwow.findViewById(R.id.cancle);
		
		
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		// The content view needs focus in touch mode for key events, including back, to reach its
		// listener.
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {// 处理返回键
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Any key event reaching this view closes the window and clears popIsShow.
						// Returning false lets the event continue.
						popIsShow = false;
						mPopupWindow.dismiss();
						return false;
					}
				});
	}


	public boolean popIsShow() {

		return popIsShow;
	}
	


}
