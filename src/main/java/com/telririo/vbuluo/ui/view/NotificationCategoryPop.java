/*
 * Shows a notification-category chooser as a focusable popup below an anchor view. ShowWin closes
 * any earlier window, then inflates and shows a new one. It then looks up six category TextViews
 * that the caller wires to its own handlers. The window closes on a touch that no child consumes
 * or on any key event, and popIsShow is cleared each time.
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
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;

public class NotificationCategoryPop {
	private Context context;
	private PopupWindow mPopupWindow;
	public View view;
	public boolean popIsShow = false;
	/**
	 * Null until ShowWin runs. Each call replaces them with views from the newly inflated layout,
	 * so the caller must attach listeners again after every ShowWin.
	 */
	public TextView systen, team, assing, board, at,all;
	/**
	 * These are ordinary mutable instance fields with fixed starting values 0 to 4, not static
	 * constants.
	 */
	public int SYSTENCODE = 0, TEAMCODE = 1, ATCODE = 2, ASSINGCODE = 3,
			BOARDCODA = 4;

	private Handler handler;

	public NotificationCategoryPop(Context context, View view, Handler handler) {
		this.popIsShow = false;
		this.context = context;
		this.mPopupWindow = null;
		this.view = view;
		this.handler = handler;
	}

	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.setFocusable(false);
			this.popIsShow = false;
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	public void ShowWin() {
		// Closing first means this object keeps at most one window on screen, and the old window
		// is not left showing when the field is reassigned.
		dismiss();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View foot_popupwindwow = inflater.inflate(
				R.layout.notification_category_popwindow, null);
		mPopupWindow = new PopupWindow(foot_popupwindwow,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The window is focusable so it receives key events, which the key listener below turns
		// into a close.
		mPopupWindow.setFocusable(true);
		mPopupWindow.getContentView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popIsShow = false;
				mPopupWindow.dismiss();
				return true;
			}
		});

		mPopupWindow.showAsDropDown(view);
		mPopupWindow.setAnimationStyle(0);
		// Applies the zero animation style set just above to the window that is already showing.
		mPopupWindow.update();
		this.popIsShow = true;
		systen = (TextView) foot_popupwindwow.findViewById(R.id.system);
		team = (TextView) foot_popupwindwow.findViewById(R.id.team);
		assing = (TextView) foot_popupwindwow.findViewById(R.id.assing);
		board = (TextView) foot_popupwindwow.findViewById(R.id.board);
		at = (TextView) foot_popupwindwow.findViewById(R.id.at);
		all = (TextView) foot_popupwindwow.findViewById(R.id.all);

		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		// The content view must hold focus for its key listener to fire.
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key event closes the window and clears popIsShow.
				// Returning false lets the event continue on.
				popIsShow = false;
				mPopupWindow.dismiss();
				return false;
			}
		});

	}

	public boolean popIsShow() {
		return this.popIsShow;
	}

}
