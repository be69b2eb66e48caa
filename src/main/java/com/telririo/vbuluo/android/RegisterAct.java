/*
 * Registers a new account and then signs straight in with it. The register button checks the form
 * fields in a fixed order, stores the email and the MD5 of the password through SpUtils, and posts
 * the form. On a successful response, Login reads those stored values back, sends them to the
 * login endpoint, saves tokens, user data and the latest community id, and opens TabMainAct. The
 * shared FinalHttp client is created in onCreate before either request can run.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.MD5Util;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册 activity
 */
public class RegisterAct extends Activity {

	private String uuidString = null;

	private EditText emailEditText = null;
	private EditText passwordEditText = null;
	private EditText nameEditText = null;
	private EditText confirmPassword = null;
	private EditText cummunityEditText = null;
	private String nameString = null;
	private String password = null;
	private LayoutInflater inflater;
	private IProgressDialog proDialog;
	private CheckNetwork online = null;
	private TextView getpassword = null;

	private RelativeLayout edLayout = null;
	private boolean isAuto = false;
	private LinearLayout getpasswordView = null;
	private EditText getpasswordet = null;
	private AlertDialog aDialog = null;

	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;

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

	/**
	 * The topbar's parent must be a LinearLayout for the params cast; its height becomes
	 * Setting.TOPTABHEIGHT converted from dip to pixels.
	 */
	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		backLin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns to the login screen through an intent action string and closes this
				// screen.
				startActivity(new Intent("com.telririo.tribe.android.LOGIN"));
				finish();
			}
		});
		nameEditText = (EditText) findViewById(R.id.name);
		emailEditText = (EditText) findViewById(R.id.email);
		passwordEditText = (EditText) findViewById(R.id.password);
		confirmPassword = (EditText) findViewById(R.id.confirm_password);
		nameEditText = (EditText) findViewById(R.id.name);
		getpassword = (TextView) findViewById(R.id.forgetpasswordtv);
		inflater = LayoutInflater.from(this);
		proDialog = new IProgressDialog(this);
		online = new CheckNetwork(this);
		edLayout = (RelativeLayout) findViewById(R.id.edgroup);
		isAuto = false;
	}

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init();
		http = new FinalHttp();
		login();
	}

	/**
	 * Static, so one client is shared by all instances; onCreate replaces it each time an instance
	 * is created.
	 */
	private static FinalHttp http = null;

	/**
	 * 设定注册按钮事件
	 */
	private void login() {
		findViewById(R.id.login_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a connection nothing is validated; a dialog for network settings
						// is shown instead.
						if (online.online()) {
							// Checks run top to bottom and only the first failing one shows its
							// toast; a valid email with password "abc12" stops at the 6–16 length
							// check, since its length is 5.
							if (emailEditText.getText().toString().equals("")) {

								ShowToastMsgUtils.showTaskQueueMsg(
										RegisterAct.this, 0, "账号不能为空");
							} else if (!checkMail(emailEditText.getText()
									.toString())) {

								ShowToastMsgUtils.showTaskQueueMsg(
										RegisterAct.this, 0,
										"邮箱格式不正确");
							} else if (passwordEditText.getText().toString()
									.equals("")) {
								ShowToastMsgUtils.showTaskQueueMsg(
										RegisterAct.this, 0, "密码不能为空");

							} else if (!(passwordEditText.getText().toString()
									.length() >= 6 && passwordEditText
									.getText().toString().length() <= 16)) {
								ShowToastMsgUtils.showTaskQueueMsg(
										RegisterAct.this, 0,
										"密码长度为6-16位");

							} else if (confirmPassword.getText().toString()
									.equals("")) {
								ShowToastMsgUtils.showTaskQueueMsg(
										RegisterAct.this, 0, "密码不能为空");
							} else if (!confirmPassword.getText().toString()
									.equals(passwordEditText.getText().toString())) {
								ShowToastMsgUtils.showTaskQueueMsg(
										RegisterAct.this, 0,
										"两次密码输入不一致，请重新输入");
							} else if (nameEditText.getText().toString()
									.equals("")) {
								ShowToastMsgUtils.showTaskQueueMsg(
										RegisterAct.this, 0, "姓名不能为空");
							} else {
								// Saved before the request because Login, called after
								// registration succeeds, reads the login and hashed password back
								// from SpUtils.
								SpUtils.setuserLogin(emailEditText.getText()
										.toString());
								SpUtils.setuserPwd(MD5Util
										.encrypt(passwordEditText.getText()
												.toString()));
								proDialog.show();
								registerThread();
							}
						} else {
							CustomDialog.showSetNetWorksDialog(RegisterAct.this);
						}
					}
				});
	}

	public void registerThread() {

		// The password is posted as typed, together with its confirmation, unlike the hash kept
		// locally.
		String loginUrlString = WebApi.VBULUO_DOMIAN + "/uc2/register";
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("usr", emailEditText.getText().toString());
		ajaxParams.put("nick_name", nameEditText.getText().toString());
		ajaxParams.put("repwd", confirmPassword.getText().toString());
		ajaxParams.put("pwd",(passwordEditText.getText().toString()));
		http.post(loginUrlString, ajaxParams, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// The response body is not inspected; any success leads straight to login.
				Login();
				proDialog.dismiss();
				super.onSuccess(t);
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Every failure, whatever errorNo, is reported as the account already being in
				// use.
				proDialog.dismiss();
				ShowToastMsgUtils.showTaskQueueMsg(RegisterAct.this,
						0, "该账号已被使用");
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * 验证邮箱是否合法
	 * 
	 * @param mail
	 */
	public static boolean checkMail(String mail) {
		String regex = "^[a-z0-9A-Z]([-|\\._]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(mail);
		// With both anchors in the pattern, find succeeds only when the whole string matches.
		return m.find();
	}

	/**
	 * The login value is URL-encoded, while the stored password hash is appended as is.
	 */
	public void Login() {
		String loginUrlString = WebApi.LOGINDOMIAN + "?usr="
				+ Uri.encode(SpUtils.getUserLogin()) + "&pwd=" + SpUtils.getUserPwd();
		http.get(loginUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				try {
					// The response must carry access, secret, user and an integer
					// latestCommunityId; if a lookup fails, values saved before it stay, except
					// the tokens, which the catch clears.
					JSONObject jsonObject = new JSONObject(t.toString());
					SpUtils.setaccesstoken(jsonObject.getString("access"));
					SpUtils.setTokensecret(jsonObject.getString("secret"));
					User user = User.jsonToSingleUser(jsonObject
							.getString("user"));
					SpUtils.setuserId(user.getUserId());
					SpUtils.setUserNameData(user.getNickName());
					SpUtils.setAvatar(user.getAvatar());
					String latestcmid = String.valueOf(jsonObject
							.getInt("latestCommunityId"));
					SpUtils.setCummunityid(latestcmid);
					startActivity(new Intent(RegisterAct.this, TabMainAct.class));
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					SpUtils.setaccesstoken("");
					SpUtils.setTokensecret("");
					ShowToastMsgUtils.showTaskQueueMsg(RegisterAct.this, 0,
							"登录失败");
				}

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a failed login the stored tokens and password hash are cleared.
				TabUtil.finishActivity();
				SpUtils.setaccesstoken("");
				SpUtils.setTokensecret("");
				SpUtils.setuserPwd("");
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
