/*
 * Lets a user change their password. The click handler checks the network, then validates the
 * three fields in a fixed order, and only then posts MD5 hashes of the current password, the new
 * password and the repeat to a signed /user/password URL. On success it saves the new hash through
 * SpUtils and closes the screen. On failure it shows a toast and leaves the screen open. The
 * resume and pause hooks report the screen to an analytics agent.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.MD5Util;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;

public class ChangePasswordAct extends Activity {
	/**
	 * topbarLayout 头部layout
	 */
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private EditText olepwdEditText = null;
	private EditText newpwd = null;
	private EditText renewpwd = null;
	private Button changeButton = null;
	/**
	 * online 检查网络
	 * */
	private CheckNetwork online = null;
	private IProgressDialog progressDialog = null;
	private FinalHttp finalHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
		progressDialog = new IProgressDialog(this);
		online = new CheckNetwork(ChangePasswordAct.this);
		finalHttp = new FinalHttp();
		init();
		setlisten();
	}

	// 初始化
	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// Changes the height field of the top bar's existing layout params in place, converting
		// Setting.TOPTABHEIGHT from dip to pixels for the current screen density.
		linearParams.height = DensityUtil.dip2px(ChangePasswordAct.this, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		olepwdEditText = (EditText) findViewById(R.id.oldpw);
		newpwd = (EditText) findViewById(R.id.newpw);
		renewpwd = (EditText) findViewById(R.id.renewpw);
		changeButton = (Button) findViewById(R.id.changepassword);
	}

	// 监听
	private void setlisten() {
		changeButton.setOnClickListener(new OnClickListener() {

			// 修改
			public void onClick(View v) {
				// When offline, a dialog about network settings is shown instead, and no field is
				// checked.
				if (online.online()) {
					// Checks run in this order: current password empty, new password empty, repeat
					// empty, new and repeat different. The first failing check shows its toast and
					// stops, e.g. a new password of "abc" with a repeat of "abd" gives only the
					// mismatch toast.
					if (olepwdEditText.getText().toString().equals("")) {
						ShowToastMsgUtils.showTaskQueueMsg(
								ChangePasswordAct.this, 0, "请输入当前密码");
					} else if (newpwd.getText().toString().equals("")) {
						ShowToastMsgUtils.showTaskQueueMsg(
								ChangePasswordAct.this, 0, "请输入新密码");
					} else if (renewpwd.getText().toString().equals("")) {
						ShowToastMsgUtils.showTaskQueueMsg(
								ChangePasswordAct.this, 0, "请再次输入新密码");
					} else if (!newpwd.getText().toString()
							.equals(renewpwd.getText().toString())) {
						ShowToastMsgUtils.showTaskQueueMsg(
								ChangePasswordAct.this, 0, "两次输入的新密码不一致");
					} else {
						// The dialog is opened before the request, and both the success and
						// failure callbacks dismiss it.
						progressDialog.show();
						changePwd(olepwdEditText.getText().toString(), newpwd
								.getText().toString(), renewpwd.getText()
								.toString());
					}
				} else {
					CustomDialog.showSetNetWorksDialog(ChangePasswordAct.this);
				}
			}
		});

		backLin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void changePwd(String oldpwd, String newpwd, String renewpwd) {
		// Uses the DOMIAN base, and the URL is then signed with the stored access token and token
		// secret.
		String url = WebApi.DOMIAN + "/user/password";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		// Each password is passed through MD5Util.encrypt, so the raw text of the fields is not
		// put into the request parameters.
		ajaxParams.put("opwd", MD5Util.encrypt(oldpwd));
		ajaxParams.put("pwd", MD5Util.encrypt(newpwd));
		ajaxParams.put("repwd", MD5Util.encrypt(renewpwd));
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				progressDialog.dismiss();
				ShowToastMsgUtils.showTaskQueueMsg(ChangePasswordAct.this, 0,
						"修改密码成功");
				// newpwd here is the method's String parameter, which hides the EditText field of
				// the same name, so the hash of the submitted new password is what gets saved.
				SpUtils.setuserPwd(MD5Util.encrypt(newpwd));
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(ChangePasswordAct.this, 0,
						"修改密码失败");
				progressDialog.dismiss();
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics agent records the time this screen
		// is in the foreground.
		MobclickAgent.onResume(this); // 友盟
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟
	}
}
