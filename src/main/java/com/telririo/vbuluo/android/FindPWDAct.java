/*
 * Asks the server to send a password-reset email for an address the user types. The button checks
 * that the trimmed address is non-empty and passes Utils.checkMail, shows the progress dialog
 * through the handler, and posts the address as "input" to the password/forget endpoint. Success
 * shows a toast and closes the screen; failure dismisses the dialog, and a 401 first triggers a
 * login and one retry. Resume and pause are reported to MobclickAgent.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

public class FindPWDAct extends Activity {
	
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	private Context context = this;

	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private EditText emailText;
	public Button findpwdBtn;
	private IProgressDialog proDialog;
	private CheckNetwork online = null;
	/**
	 * Static, so one client is shared by all instances and replaced by each onCreate.
	 */
	private static FinalHttp http = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.findpwd_layout);
		proDialog = new IProgressDialog(this);
		online = new CheckNetwork(this);
		http = new FinalHttp();
		init();
		setlisten();
	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (android.widget.LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// Sets the top bar height to the Setting.TOPTABHEIGHT dip value converted to pixels for
		// this screen's density.
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		emailText = (EditText) findViewById(R.id.email_editext);
		findpwdBtn = (Button) findViewById(R.id.findpwd_btn);
	}

	private void setlisten() {
		backLin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findpwdBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed first, so input of only spaces counts as empty and gets the
				// empty-address toast.
				String email = emailText.getText().toString().trim();
				if (!TextUtils.isEmpty(email)) {
					if (Utils.checkMail(email)) {
						handler.sendEmptyMessage(SHOWDIALOG);
						findPwd(email);
					} else {
						ShowToastMsgUtils.showTaskQueueMsg(context,
								0, "请输入正确的邮箱地址！");
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context,
							0, "邮箱不能为空！");
				}
			}
		});
	}

	/**
	 * Starts with retried false so that a 401 may cause one retry.
	 */
	public void findPwd(final String email) {
		findPwd(email, false);
	}

	private void findPwd(final String email, final boolean retried) {
		String finalUrlString = WebApi.DOMIANUC + "/password/forget";
		AjaxParams params = new AjaxParams();
		params.put("input", email);
		http.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				ShowToastMsgUtils.showTaskQueueMsg(context,
						1, "邮件发送成功，请登录邮箱查看");
				handler.sendEmptyMessage(REMOVEDIALOG);
				FindPWDAct.this.finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// on an expired login, log in again and retry
				if (errorNo == 401 && !retried) {
					LoginAct.getLoginInfo(context);
					findPwd(email, true);
				}
				// Runs on every failure, including the one that has just started a retry.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
