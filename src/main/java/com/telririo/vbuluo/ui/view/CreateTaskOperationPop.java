/*
 * Drops a menu of four action rows below the anchor view and records whether it is shown. ShowWin
 * closes any earlier window, inflates create_task_oper_popwindow and shows it. It then binds
 * taskTex, photographTex, fromPhotoTex and recordingTex, which stay null until that first call. A
 * touch the rows leave unconsumed, any key event, or dismiss() closes the window, and each resets
 * popIsShow.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.os.Handler;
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

public class CreateTaskOperationPop {
	private Context context;
	public View view;
	public boolean popIsShow=false;
	private PopupWindow mPopupWindow;
	public TextView taskTex;
	public TextView photographTex;
	public TextView fromPhotoTex;
	public TextView recordingTex;
	private Handler handler;
	
	public CreateTaskOperationPop(Context contexts,View views,Handler handler) {
		this.context = contexts;
		mPopupWindow = null;
		this.view = views;
		this.handler = handler;
	}
	

	/**
	 * Without a window this does nothing; clearing the reference afterwards records that nothing
	 * is open for the next ShowWin.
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
		// Closes the window from any earlier call before a new one is built.
		dismiss();
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View foot_popupwindwow = layoutInflater.inflate(
				R.layout.create_task_oper_popwindow, null);
		mPopupWindow = new PopupWindow(foot_popupwindwow,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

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
		// Anchors the popup's top-left corner to the bottom-left corner of view.
		mPopupWindow
				.showAsDropDown(view);
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		popIsShow = true;
		taskTex = (TextView) foot_popupwindwow.findViewById(R.id.taskTex);
		photographTex = (TextView) foot_popupwindwow.findViewById(R.id.photographTex);
		fromPhotoTex = (TextView) foot_popupwindwow.findViewById(R.id.fromPhotoTex);
		recordingTex = (TextView) foot_popupwindwow.findViewById(R.id.recordingTex);
		
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		// Holding focus on the content view is what delivers key events to the listener below.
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
