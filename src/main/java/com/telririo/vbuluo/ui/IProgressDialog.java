/*
 * Wraps a title-less Dialog that shows a loading message, a rotating image and a cancel button.
 * The back key cannot close it, so it ends through the cancel button, which calls dismiss, or
 * through an explicit dismiss call; show starts a fresh rotation each time the dialog appears.
 */
package com.telririo.vbuluo.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;

public class IProgressDialog {
	private Dialog lDialog = null;
	private TextView messageTv = null;
	private Button cancleBtn = null;
	private ImageView loadingProImg = null;

	public IProgressDialog(Context mContext) {
		lDialog = new Dialog(mContext, R.style.dialog);
		lDialog.setCancelable(false);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.progressdialog_layout);
		messageTv = (TextView) lDialog.findViewById(R.id.dialog_message);
		messageTv.setText("正在加载...");
		cancleBtn = (Button) lDialog.findViewById(R.id.cancle_loading_btn);
		loadingProImg = (ImageView) lDialog.findViewById(R.id.loading_pro_img);
		cancleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IProgressDialog.this.dismiss();
			}
		});

	}

	/**
	 * 显示dialog
	 */
	public void show() {
		// Both show and dismiss check isShowing, so repeated calls do nothing and no second
		// animation starts while the dialog is visible.
		if (lDialog != null && !lDialog.isShowing()) {
			lDialog.show();
			setAnim();

		}
	}

	/**
	 * 设置dialog文本
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		((TextView) lDialog.findViewById(R.id.dialog_message))
				.setText(message);
	}

	/**
	 * 关闭dialog
	 */
	public void dismiss() {
		if (lDialog != null && lDialog.isShowing()) {
			lDialog.dismiss();
		}
	}

	public void setAnim() {
		// Pivots at half the image's own width and height, so the spinner turns in place one full
		// circle per cycle.
		Animation animRoute = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		animRoute.setDuration(700); // 设置动画时长
		animRoute.setRepeatMode(Animation.RESTART);// 重新开始
		animRoute.setRepeatCount(Animation.INFINITE);// 重复播放
		LinearInterpolator lir = new LinearInterpolator();
		animRoute.setInterpolator(lir);
		loadingProImg.startAnimation(animRoute);
	}
}
