/*
 * Shows a note-actions menu as a focusable popup below an anchor view and tracks whether it is
 * open. ShowWin first closes any earlier window through dismiss, then inflates and shows a new
 * one. It then looks up the edit, lock and share TextViews into public fields for the caller to
 * wire up. A touch that no child view consumes, or any key event, closes the window and clears
 * popIsShow. Read the TextView fields only after ShowWin: they are null before the first call and
 * replaced on each call.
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

/**
 * @desc 笔记操作菜单
 */
public class NoteOperationPop {
	private Context context;
	private PopupWindow mPopupWindow;
	public View view;
	public boolean popIsShow = false;
	/**
	 * Each ShowWin points these at views in the newly inflated layout, so listeners set on an
	 * earlier window's views do not carry over.
	 */
	public TextView commentTex,editNoteTex,lockNoteTex,shareToWeiXinTex,shareFriendsTex;
	private Handler handler;

	public NoteOperationPop(Context context, View view, Handler handler) {
		this.popIsShow = false;
		this.context = context;
		this.mPopupWindow = null;
		this.view = view;
		this.handler = handler;
	}

	public void dismiss() {
		if (mPopupWindow != null) {
			// Focus is dropped before the window closes, and the field is nulled so a second
			// dismiss() does nothing.
			mPopupWindow.setFocusable(false);
			this.popIsShow = false;
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	public void ShowWin() {
		dismiss();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View foot_popupwindwow = inflater.inflate(R.layout.note_popwindow,
				null);
		mPopupWindow = new PopupWindow(foot_popupwindwow,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		// Runs only for touches the content view handles itself, not those a clickable child
		// consumes. The field keeps its reference here, so a later dismiss() still runs its
		// cleanup.
		mPopupWindow.getContentView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popIsShow = false;
				mPopupWindow.dismiss();
				return true;
			}
		});

		mPopupWindow.showAsDropDown(view);
		// The window is already showing, so the zero animation style takes effect only through the
		// update() call that follows.
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		this.popIsShow = true;
		editNoteTex = (TextView) foot_popupwindwow
				.findViewById(R.id.edit_note_tex);
		lockNoteTex = (TextView) foot_popupwindwow
				.findViewById(R.id.lock_tex);
		shareToWeiXinTex = (TextView) foot_popupwindwow
				.findViewById(R.id.share_toweixin_tex);
		shareFriendsTex = (TextView) foot_popupwindwow
				.findViewById(R.id.share_friends_tex);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		// The content view must hold focus for the key listener below to receive key events.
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
