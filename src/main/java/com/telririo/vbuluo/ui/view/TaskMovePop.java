/*
 * Shows a popup below an anchor view with three group entries, and moves one task to the tapped
 * group through an HTTP POST. ShowWin records the task id, replaces any earlier window, and wires
 * the today, soon and future entries to dragTask with group numbers 1, 2 and 3. dragTask builds
 * the request URL from the stored access token, the token secret and the task's drag path, then
 * posts the destination group. It reports progress to the caller's Handler: SHOWDIALOG before the
 * request, then REFREISHDATE and REMOVEDIALOG on success, or REMOVEDIALOG alone on failure. The
 * Handler given to the constructor must be non-null, because dragTask sends to it without a check.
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.android.LoginAct;
import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;

public class TaskMovePop {
	private Context context;
	private PopupWindow mPopupWindow;
	public View view;
	public boolean popIsShow = false;
	public TextView taskToday, taskSoon, taskFuture;
	private int taskID;
	private Handler handler = null;
	/**
	 * These are sent to the Handler as message what values. dragTask uses SHOWDIALOG, REMOVEDIALOG
	 * and REFREISHDATE, so the caller's Handler must handle those three.
	 */
	public static final int NOTFANDFILE = 1218,// 没找到文件
			SHOWPROUPLOADPW = 1219, UPDATEPROGRESSNUM = 1220,
			UPFILEFAIL = 1214, UPFILESUCCESS = 1215, HASNEWVERSON = 1111,
			NOTNETWORK = 1110, SHOWDIALOG = 1112, REMOVEDIALOG = 1113,
			REFREISHDATE = 1114, NOTNETWORKDIALOG = 1115,
			FRISTSETDATE = 1116;

	public int sortType = 0;
	private FinalDb finalDb;

	public TaskMovePop(Context context, View view, Handler handler) {
		this.popIsShow = false;
		this.handler = handler;
		this.context = context;
		this.mPopupWindow = null;
		this.view = view;
		// One FinalHttp per popup, shared by every dragTask call.
		finalHttp = new FinalHttp();
		finalDb = FinalDb.create(context, "vbuluo2");

	}

	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.setFocusable(false);
			this.popIsShow = false;
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	public void ShowWin(int taskId) {
		// Stored before the window is rebuilt. dragTask reads this field when an entry is tapped,
		// so the request targets the id passed to the latest ShowWin.
		taskID = taskId;
		dismiss();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View foot_popupwindwow = inflater.inflate(R.layout.task_move_popwindow,
				null);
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
		 * 各个组别
		 */
		taskToday = (TextView) foot_popupwindwow
				.findViewById(R.id.task_to_today);
		taskSoon = (TextView) foot_popupwindwow.findViewById(R.id.task_to_soon);
		taskFuture = (TextView) foot_popupwindwow
				.findViewById(R.id.task_to_future);

		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		this.popIsShow = true;

		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key event closes the window and clears popIsShow.
				popIsShow = false;
				mPopupWindow.dismiss();
				return false;
			}
		});
		// 拖动过组
		taskToday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Destination group numbers are today 1, soon 2 and future 3, and each is sent as
				// the destGroup parameter.
				dragTask(1);
			}
		});
		// 拖动过组
		taskSoon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dragTask(2);
			}
		});
		// 拖动过组
		taskFuture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dragTask(3);
			}
		});
	}

	public void dragTask(int destGroup) {
		String finalUrlString = null;
		try {
			// For taskID 42 the path after WebApi.DOMIAN is "/task/42/drag". The token and secret
			// are read from SpUtils at each call.
			finalUrlString = HmacUtil
					.buildAccessRequestURL(
							SpUtils.getaccesstoken(),
							SpUtils.getTokensecret(),
							WebApi.DOMIAN + "/task/" + taskID + "/drag");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		// Values are sent as strings, so group 2 becomes "2". nextId is "0" on every call.
		params.put("destGroup", "" + destGroup);
		params.put("nextId", "0");
		// Sent before the post starts. Each callback then sends REMOVEDIALOG to pair with it.
		handler.sendEmptyMessage(SHOWDIALOG);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// REFREISHDATE is queued before REMOVEDIALOG, so the Handler processes the refresh
				// message first.
				handler.sendEmptyMessage(REFREISHDATE);
				handler.sendEmptyMessage(REMOVEDIALOG);
				Toast.makeText(context, "移动成功！", Toast.LENGTH_SHORT).show();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				// A 401 status also calls LoginAct.getLoginInfo with this context. Other error
				// codes only send REMOVEDIALOG.
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/**
	 * Created in the constructor and used only by dragTask.
	 */
	private FinalHttp finalHttp;

	public boolean popIsShow() {
		return this.popIsShow;
	}

}
