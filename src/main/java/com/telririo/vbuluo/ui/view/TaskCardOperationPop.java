/*
 * Shows a task-card actions menu as a focusable popup below an anchor view. ShowWin closes any
 * earlier window, inflates and shows a new one, and looks up the action TextViews into public
 * fields for the caller to wire. It shows or hides the start entry from the started flag. Set
 * started before calling ShowWin, and read the TextView fields only after it, because ShowWin
 * reads the flag once and replaces the fields each time. A touch that no child consumes or any key
 * event closes the window and clears popIsShow.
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
 * @desc 卡片操作菜单
 */
public class TaskCardOperationPop {
	private Context context;
	private PopupWindow mPopupWindow;
	public View view;
	public boolean popIsShow = false;
	/**
	 * Null until the first ShowWin and replaced on each call, so listeners attached to an earlier
	 * window's views do not carry over.
	 */
	public TextView subCardTex, unSubCardTex, closeCardTex, shareToWeiXinTex,
			shareFriendsTex, syncToCalendarTex,
			moveTaskPlaceTex, addTaskMemberTex, taskStartTex, setTaskAttachTex,
			setTaskWorkloadTex, setTaskColorTex;
	private Handler handler;
	/**
	 * Read only in ShowWin. False shows the start entry; true hides it with GONE so it takes no
	 * space. Changing it while the window is open has no effect until the next ShowWin.
	 */
	public boolean started=false;
	public TaskCardOperationPop(Context context, View view, Handler handler) {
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
		// Closing first keeps at most one window per object on screen before the field is
		// reassigned.
		dismiss();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View foot_popupwindwow = inflater.inflate(R.layout.task_card_popwindow,
				null);
		mPopupWindow = new PopupWindow(foot_popupwindwow,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		// Runs only for touches the content view handles itself, so taps consumed by clickable
		// action entries do not close the window here.
		mPopupWindow.getContentView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popIsShow = false;
				mPopupWindow.dismiss();
				return true;
			}
		});

		mPopupWindow.showAsDropDown(view);
		// The window is already showing, so the zero animation style applies only through the
		// update() call below.
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		this.popIsShow = true;
		subCardTex = (TextView) foot_popupwindwow
				.findViewById(R.id.subscribe_card_tex);
		unSubCardTex = (TextView) foot_popupwindwow
				.findViewById(R.id.unsubscribe_card_tex);
		closeCardTex = (TextView) foot_popupwindwow
				.findViewById(R.id.close_card_tex);
		// 分享
		shareToWeiXinTex = (TextView) foot_popupwindwow
				.findViewById(R.id.share_toweixin_tex);
		shareFriendsTex = (TextView) foot_popupwindwow
				.findViewById(R.id.share_friends_tex);
		// 同步日历
		syncToCalendarTex = (TextView) foot_popupwindwow
				.findViewById(R.id.sync_to_calendar_tex);
		// 移动
		moveTaskPlaceTex = (TextView) foot_popupwindwow
				.findViewById(R.id.moveTaskPlaceTex);
		// 添加成员
		addTaskMemberTex = (TextView) foot_popupwindwow
				.findViewById(R.id.addTaskMemberTex);
		// 设置卡片工作量
		setTaskWorkloadTex = (TextView) foot_popupwindwow
				.findViewById(R.id.setTaskWorkloadTex);
		// 设置卡片标签颜色
		setTaskColorTex = (TextView) foot_popupwindwow.findViewById(R.id.setTaskColorTex);
		// 添加附件
		setTaskAttachTex = (TextView) foot_popupwindwow.findViewById(R.id.setTaskAttachTex);
		// 开始
		taskStartTex = (TextView) foot_popupwindwow
				.findViewById(R.id.task_start_tex);
		// Both branches set visibility explicitly, so the entry reflects the current flag whatever
		// the layout's default is.
		if(!started){
			taskStartTex.setVisibility(View.VISIBLE);
		}else{
			taskStartTex.setVisibility(View.GONE);
		}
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
