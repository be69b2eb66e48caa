/*
 * Shows a popup of four action rows at the bottom of the screen and records whether it is open.
 * Each ShowWin closes the earlier window, inflates member_popupwindow and shows it at the bottom.
 * It then binds setmanage, canclemanage, edit and cancle for the caller to wire up afterwards.
 * dismiss(), a touch the rows do not consume, or any key event closes the window, and every path
 * sets popIsShow to false.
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

public class MemberProfilePop {
	private Context context;
	public View view;
	public boolean popIsShow=false;
	private PopupWindow mPopupWindow;
	public TextView setmanage;
	public TextView canclemanage;
	public TextView edit;
	public TextView cancle;
	private Handler handler;
	
	public MemberProfilePop(Context contexts,View views,Handler handler) {
		
		this.context = contexts;
		mPopupWindow = null;
		this.view = views;
		this.handler = handler;
	
		
	}
	


	/**
	 * Focus is switched off before dismissal; nulling mPopupWindow makes a second call do nothing.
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
		final View foot_popupwindwow = layoutInflater.inflate(R.layout.member_popupwindow, null);
		mPopupWindow = new PopupWindow(foot_popupwindwow,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mPopupWindow.setFocusable(true);
		// Touches that reach the content view itself close the popup and are consumed by returning
		// true; mPopupWindow stays non-null on this path.
		mPopupWindow.getContentView().setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						popIsShow = false;
						mPopupWindow.dismiss();

						return true;
					}
				});
		// The anchor view only provides the window token; Gravity.BOTTOM with offsets 0, 0 places
		// the popup flush with the bottom of the screen.
		mPopupWindow
				.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		// Set after showing, so it turns true only once the window is on screen.
		popIsShow = true;
		
		setmanage = (TextView) foot_popupwindwow.findViewById(R.id.setmanage);
		canclemanage = (TextView) foot_popupwindwow.findViewById(R.id.canclemanage);
		edit = (TextView) foot_popupwindwow.findViewById(R.id.edit);
		cancle = (TextView) foot_popupwindwow.findViewById(R.id.cancle);
		
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {// 处理返回键
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Any key event reaching this view closes the window and clears popIsShow.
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
