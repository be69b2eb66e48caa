package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;

/**
 * The team list's filter menu, dropped below its anchor: "all teams" and "my teams". The screen
 * sets the two entries' listeners after each ShowWin, since every ShowWin inflates them anew.
 */
public class TeamPop {
	private Context context;
	private View anchor;
	private PopupWindow mPopupWindow;
	public TextView all, my;

	/** The handler is accepted for the screens' calls; the menu sends it nothing. */
	public TeamPop(Context context, View anchor, Handler handler) {
		this.context = context;
		this.anchor = anchor;
	}

	public void ShowWin() {
		dismiss();
		View content = LayoutInflater.from(context).inflate(R.layout.team_popwindow, null);
		all = (TextView) content.findViewById(R.id.allteam);
		my = (TextView) content.findViewById(R.id.myteam);
		mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside or the Back key close the menu.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
}
