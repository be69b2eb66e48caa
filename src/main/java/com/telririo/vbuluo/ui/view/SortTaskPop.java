/*
 * Shows a task sort-and-filter menu as a popup below an anchor view. One layout holds three
 * panels: a top panel, a filter sub-panel and a sort sub-panel. ShowWin closes any earlier window,
 * inflates and shows a fresh one, and resets it to the top panel. It then wires click listeners
 * that change which panel is visible; a back row appears only while a sub-panel is open. Finally
 * it looks up the checkboxes and checks one sort box according to sortType. As with the other
 * menus, a touch that no child consumes or any key event closes the window and clears popIsShow.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.telririo.vbuluo.android.R;

/**
 * @desc 排序过滤菜单
 */
public class SortTaskPop {
	private Context context;
	private PopupWindow mPopupWindow;
	public View view;
	/**
	 * True from the end of ShowWin until dismiss or one of the two listeners closes the window.
	 */
	public boolean popIsShow = false;
	/**
	 * 三个界面的布局切换
	 */
	public LinearLayout topLayout, subFiltrateLayout, subSortLayout,
			backToTopLayout, taskFiltrateLayout, taskSortLayout;
	/**
	 * Assigned from the new layout on each ShowWin. The caller reads their checked state and
	 * attaches listeners only after that call.
	 */
	public CheckBox sortBySBCB, sortByDueYetCB, sortByTimePosCB,
			sortByTimeNegCB, sortByProjectCB, sortByTaskNameCB;
	/**
	 * 筛选项
	 */
	public CheckBox sortByBoardCB, sortByCheckedCB;

	/**
	 * 排序项
	 */
	public int sortType = 0;

	private Handler handler;

	public SortTaskPop(Context context, View view, Handler handler) {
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
		View foot_popupwindwow = inflater.inflate(
				R.layout.sort_task_popwindow, null);
		mPopupWindow = new PopupWindow(foot_popupwindwow,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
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

		/*
		 * 几个界面的布局切换
		 */
		topLayout = (LinearLayout) foot_popupwindwow
				.findViewById(R.id.sort_task_parent_lin);
		subFiltrateLayout = (LinearLayout) foot_popupwindwow
				.findViewById(R.id.task_filtrate_sub_lin);
		subSortLayout = (LinearLayout) foot_popupwindwow
				.findViewById(R.id.task_sort_sub_lin);
		backToTopLayout = (LinearLayout) foot_popupwindwow
				.findViewById(R.id.back_to_top_lin);
		// Every new window starts on the top panel with the back row hidden, whichever panel was
		// open when the previous window closed.
		topLayout.setVisibility(View.VISIBLE);
		subFiltrateLayout.setVisibility(View.GONE);
		subSortLayout.setVisibility(View.GONE);
		backToTopLayout.setVisibility(View.GONE);

		/**
		 * 详细添加设置
		 */
		taskFiltrateLayout = (LinearLayout) foot_popupwindwow
				.findViewById(R.id.task_filtrate_lin);
		taskSortLayout = (LinearLayout) foot_popupwindwow
				.findViewById(R.id.task_sort_lin);
		// The filter row and its button set the same state, so a tap on either opens the filter
		// sub-panel and the back row.
		taskFiltrateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 筛选事件
				topLayout.setVisibility(View.GONE);
				subFiltrateLayout.setVisibility(View.VISIBLE);
				subSortLayout.setVisibility(View.GONE);
				backToTopLayout.setVisibility(View.VISIBLE);
			}
		});
		foot_popupwindwow.findViewById(R.id.task_filtrate_btn)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 筛选事件
						topLayout.setVisibility(View.GONE);
						subFiltrateLayout.setVisibility(View.VISIBLE);
						subSortLayout.setVisibility(View.GONE);
						backToTopLayout.setVisibility(View.VISIBLE);
					}
				});
		// This mirrors the filter listeners for the sort sub-panel. At any time at most one of the
		// two sub-panels is visible.
		taskSortLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 排序事件
				topLayout.setVisibility(View.GONE);
				subFiltrateLayout.setVisibility(View.GONE);
				subSortLayout.setVisibility(View.VISIBLE);
				backToTopLayout.setVisibility(View.VISIBLE);
			}
		});
		foot_popupwindwow.findViewById(R.id.task_sort_btn)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 排序事件
						topLayout.setVisibility(View.GONE);
						subFiltrateLayout.setVisibility(View.GONE);
						subSortLayout.setVisibility(View.VISIBLE);
						backToTopLayout.setVisibility(View.VISIBLE);
					}
				});
		// The back row and its button both restore the top-panel state set right after inflation.
		backToTopLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				topLayout.setVisibility(View.VISIBLE);
				subFiltrateLayout.setVisibility(View.GONE);
				subSortLayout.setVisibility(View.GONE);
				backToTopLayout.setVisibility(View.GONE);
			}
		});
		foot_popupwindwow.findViewById(R.id.back_to_top_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						topLayout.setVisibility(View.VISIBLE);
						subFiltrateLayout.setVisibility(View.GONE);
						subSortLayout.setVisibility(View.GONE);
						backToTopLayout.setVisibility(View.GONE);
					}
				});
		// Applies the zero animation style to the window that was already shown above.
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		this.popIsShow = true;
		/*
		 * 筛选项
		 */
		sortBySBCB = (CheckBox) foot_popupwindwow
				.findViewById(R.id.sort_by_subscribe_cb);
		sortByDueYetCB = (CheckBox) foot_popupwindwow
				.findViewById(R.id.sort_by_due_yet_cb);
		/*
		 * 排序项
		 */
		sortByTimePosCB = (CheckBox) foot_popupwindwow
				.findViewById(R.id.sort_by_time_pos_checkbox);
		sortByTimeNegCB = (CheckBox) foot_popupwindwow
				.findViewById(R.id.sort_by_time_neg_checkbox);
		sortByProjectCB = (CheckBox) foot_popupwindwow
				.findViewById(R.id.sort_by_project_checkbox);
		sortByTaskNameCB = (CheckBox) foot_popupwindwow
				.findViewById(R.id.sort_by_task_name_checkbox);
		// Only one box is set here; the others keep whatever checked state the layout inflates
		// with, and this code does not clear them.
		switch (sortType) {
		case 1:
			sortByTimePosCB.setChecked(true);
			break;
		case 2:
			sortByTimeNegCB.setChecked(true);
			break;
		case 3:
			sortByProjectCB.setChecked(true);
			break;
		case 4:
			sortByTaskNameCB.setChecked(true);
			break;
		}

		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		mPopupWindow.getContentView().requestFocus();
		// Focus was requested just above so this listener receives key events.
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key event closes the window and clears popIsShow.
				// Returning false passes the event on.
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
