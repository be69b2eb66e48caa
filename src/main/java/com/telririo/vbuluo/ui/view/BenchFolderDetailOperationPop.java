/*
 * Presents a drop-down menu below an anchor view with download and delete entries for one
 * BenchFile, trimming the entries to suit that file. ShowWin closes any window still held,
 * inflates and shows the layout, and binds the two public TextViews. It then applies the rules: a
 * NOTE object type hides delete, and a size under 2 MB after rounding hides download. popIsShow()
 * reports the flag that ShowWin sets and that every close route clears.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.BenchFile;

import java.math.BigDecimal;

public class BenchFolderDetailOperationPop {
	private Context context;
	public TextView  downloadPhotoTex, deletePhotoTex;
	private PopupWindow mPopupWindow;
	public View view;
	public boolean popIsShow = false;
	private Handler handler;
	private BenchFile file;

	public BenchFolderDetailOperationPop(Context context, View view, Handler handler,
			BenchFile file) {
		this.context = context;
		this.mPopupWindow = null;
		this.view = view;
		this.handler = handler;
		this.file=file;
	}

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
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View foot_popupwindwow = inflater.inflate(R.layout.bench_folder_detail_popwindow,
				null);
		mPopupWindow = new PopupWindow(foot_popupwindwow, -2, -2);
		// 使剩下的widget不可以被选择
		mPopupWindow.setFocusable(true);
		// 监听点击事件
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
		mPopupWindow.update();
		popIsShow = true;
		downloadPhotoTex = (TextView) foot_popupwindwow
				.findViewById(R.id.download_photo);
		deletePhotoTex = (TextView) foot_popupwindwow
				.findViewById(R.id.delete_photo);
		// A null file or null object type would throw here, so both must be set before ShowWin.
		if(file.getObjectTypeStr().equals("NOTE")){
			deletePhotoTex.setVisibility(View.GONE);
		}
		// The size is divided by 1,048,576 to get megabytes and rounded half-up to two decimals
		// before the 2.0 test, so values from about 1.995 MB count as 2.00. For example, 1,048,576
		// bytes gives 1.00 and hides download.
		double sizeM = file.getResourceSize() / (1024.00 * 1024.00);
		BigDecimal bg = new BigDecimal(sizeM);
		double sizeM2 = bg.setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		if (sizeM2 < 2.0) {
			downloadPhotoTex.setVisibility(View.GONE);
		}
		mPopupWindow.setOutsideTouchable(false);
		// The content view must be focusable and hold focus for its OnKeyListener to see key
		// events.
		mPopupWindow.getContentView().setFocusableInTouchMode(true);

		mPopupWindow.getContentView().setFocusable(true);
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						popIsShow = false;
						break;
					}
				}
				// Any key event closes the window and clears popIsShow.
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
