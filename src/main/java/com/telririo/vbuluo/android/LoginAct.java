/*
 * Signs a user in through one of three routes: the account and password form, Weibo single
 * sign-on, or QQ login. onCreate must run init first, because init looks up the views, wires most
 * listeners and creates the Tencent instance and progress dialog; after that onCreate fills the
 * form from SpUtils, opens the FinalDb database, checks for a stored QQ token and calls login() to
 * wire the login buttons. Each successful server login parses the JSON reply on a worker thread,
 * stores access, secret, community id and user fields through SpUtils, and posts message 1 to
 * handler. The handler then opens TabMainAct on the main thread. The static getLoginInfo and
 * getLoginInfos repeat the password login from stored credentials without this screen.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telririo.vbuluo.model.CallBackInfo;
import com.telririo.vbuluo.model.CallBackTable;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.MD5Util;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.weibo.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:用户登录
 */
@SuppressWarnings({"static-access","resource","unused"})
public class LoginAct extends Activity {
	// Maps the QQ login reply JSON onto CallBackInfo in clickQQLoginBtn.
	private Gson gson = new Gson();

	// Handler message codes for showing and dismissing the progress dialog; they are distinct from
	// 1, which the login callbacks send on success.
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	private Button cloudlogin;
	private CallBackInfo callBackInfo;
	private Context context = this;
	private String uuidString = null;
	private Button login_button_default;
	private EditText emailEditText = null;
	private EditText passwordEditText = null;
	private String nameString = null;
	private String password = null;
	private CheckNetwork online = null;
	SharedPreferences sharedPreferences = null;
	private TextView getpassword = null;
	private RelativeLayout edLayout = null;
	private boolean isAuto = false;
	private LinearLayout getpasswordView = null;
	private EditText getpasswordet = null;
	private AlertDialog aDialog = null;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private IProgressDialog proDialog;
	private LayoutInflater inflater;
	private String openid;
	private long nowTime;
	private long retireTime;
	private Button QQLoginBtn, QQLogoutBtn;
	private TextView text;
	// Static, so every instance and the static methods share one client; swichloginThread,
	// loginThread and getLoginInfos replace it, while swichWeiboLoginThread and AuthListener reuse
	// whatever instance is current.
	private static FinalHttp http = null;
	private Oauth2AccessToken mAccessToken;
	// Static copy of the last QQ login reply, kept as raw JSON before Gson maps it.
	private static String jStr;
	private TextView findPWDTex;
	private String access_token;
	private FinalDb db;
	private Tencent mTencent;
	private WeiboAuth mWeiboAuth;
	// Assigned only after the user confirms the Weibo notice dialog, so onActivityResult must
	// null-check it.
	private SsoHandler mSsoHandler;

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking; each onResume call is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The cast only works while the top bar's parent in the login layout is a LinearLayout;
		// any other parent throws ClassCastException here.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams(); // 取顶栏当前的布局参数
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);// 顶栏高度设为48dp
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		login_button_default = (Button) findViewById(R.id.login_button_default);
		login_button_default.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Weibo button shows a notice first, and SSO only starts from the dialog's
				// button; mWeiboAuth is assigned later in onCreate but before any click can
				// happen.
				AlertDialog alert = new AlertDialog.Builder(LoginAct.this).create();
				alert.setTitle("提示");
				alert.setMessage("请先到V部落网页版上绑定您的微博帐号进行登陆一次，才能使用手机端的微博登陆功能。");
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mSsoHandler=new SsoHandler(LoginAct.this, mWeiboAuth);
						mSsoHandler.authorize(new AuthListener());
					}
				});
				alert.show();
			}
		});

		cloudlogin = (Button) findViewById(R.id.cloudlogin);

		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				
				// Opens whatever activity answers this action string, then finishes this one so it
				// is not left on the back stack.
				Intent intent = new Intent("com.telririo.tribe.android.LOGIN");
				startActivity(intent);
				finish();
			}
		});
		getpassword = (TextView) findViewById(R.id.forgetpasswordtv);
		// setFlags replaces the paint's whole flag set with just the underline flag rather than
		// adding to it.
		getpassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		getpassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FindPWDAct.class);
				startActivity(intent);
			}
		});
		emailEditText = (EditText) findViewById(R.id.email);
		emailEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		passwordEditText = (EditText) findViewById(R.id.password);
		passwordEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		//忘记密码
		getpassword = (TextView)findViewById(R.id.forgetpasswordtv);
		
		inflater = LayoutInflater.from(this);
		// clickQQLoginBtn relies on this instance, so init must run before the QQ button can be
		// clicked.
		mTencent = Tencent.createInstance(APP_ID, getApplicationContext());
		QQLoginBtn = (Button) findViewById(R.id.qq_login_btn);
		text = (TextView) findViewById(R.id.textview1);
		// Shown when the form login starts; the handler's case 1 or a failure callback dismisses
		// it.
		proDialog = new IProgressDialog(this);
		proDialog.setMessage("正在登录...");
		online = new CheckNetwork(this);
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		edLayout = (RelativeLayout)findViewById(R.id.edgroup);
		isAuto = false;
		cloudlogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginAct.this, CloudLoginAct.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set before init, because init resolves every view by id.
		this.setContentView(R.layout.login);
		init();
		// Gives http an instance before swichWeiboLoginThread, which does not create its own.
		http=new FinalHttp();
		emailEditText.setText(SpUtils.getUserLogin());
		// The stored value is the hashed password, and the login click compares the field with it
		// to avoid hashing it a second time.
		passwordEditText.setText(SpUtils.getUserPwd());
		// When the community-switch flag is set, a password login and a Weibo login are both sent
		// straight away; clearing the flag keeps a later onCreate from sending them again.
		if(TabUtil.swichCommunity){
			swichloginThread();
			swichWeiboLoginThread();
			TabUtil.swichCommunity =false;
		}
		
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://www.sample-community.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// 先申请数据库
		db = FinalDb.create(getApplicationContext(), "vbuluo2", false);
		// 清空任务表
		db.deleteAll(Task.class);
		// 查询表内是否存在信息
		List<CallBackTable> list = db.findAll(CallBackTable.class);
		// Only the first row is read; clickQQLoginBtn deletes rows with a nonzero retireTime
		// before saving, so that row is normally the latest token.
		if (!list.isEmpty()) {
			// 若存在，判断是否过期
			retireTime = list.get(0).getRetireTime();
			nowTime = System.currentTimeMillis();
			// 若不过期，显示已有的登录信息
			if (nowTime <= retireTime) {
				QQLoginBtn.setVisibility(View.GONE);
				openid = list.get(0).getOpenid();
				access_token = list.get(0).getAccess_token();
				text.setText("Logged In!" + "\r\n" + "Already Existing!"
						+ "Can be used!" + "\r\n" + "openid:" + "\"" + openid
						+ "\"" + "\r\n" + "accesstoken:" + "\"" + access_token
						+ "\"" + "\r\n" + "Listsize:" + list.size());
			}
			// Both branches call login(), so the buttons are wired whether or not a QQ token is
			// stored.
			login();
			} 
		// 若数据库为空，设置登录按钮
		else {
			login();
		}
		
	}

	// Only attaches click listeners; no request goes out until the user taps a button.
	private void login() { // 原登陆

		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked before the fields; when offline, a dialog offering
				// network settings is shown instead.
				if (online.online()) {
					if (emailEditText.getText().toString().equals("")) {
						ShowToastMsgUtils.showTaskQueueMsg(LoginAct.this, 0,
								"账号不能为空");

					} else if (passwordEditText.getText().toString().equals("")) {
						ShowToastMsgUtils.showTaskQueueMsg(LoginAct.this, 0,
								"密码不能为空");

					} else {
						SpUtils.setuserLogin(emailEditText.getText().toString()
								.trim());
						// Hashes only when the field differs from the stored hash. The form is
						// prefilled with that hash, so an unchanged field is reused as is, while a
						// newly typed "abc" is stored as MD5 of "abc", trimmed.
						if (!passwordEditText.getText().toString().equals(SpUtils.getUserPwd())) {
							SpUtils.setuserPwd(MD5Util
									.encrypt(passwordEditText.getText().toString())
									.trim());
						}
						proDialog.show();
						// The request reads account and password back from SpUtils, so they must
						// be stored before this call.
						loginThread();
					}
				} else {
					CustomDialog.showSetNetWorksDialog(LoginAct.this);
				}
			}
		});

		QQLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickQQLoginBtn();
			}
		});

	}
	
    /**
	 * 切换社区自动登录
	 */
	public void swichloginThread() {
		// The account is URI-encoded, but the stored password hash is appended as is.
		String loginUrlString =WebApi.LOGINDOMIAN + "?usr=" + Uri.encode(SpUtils.getUserLogin()) + "&pwd="
				+ SpUtils.getUserPwd();
		http = new FinalHttp();
		http.get(loginUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(final Object t) {
				// Parsing and SpUtils writes run on a worker thread, and only the handler message
				// returns to the main thread. On a JSONException nothing is sent, so the screen
				// stays where it is.
				new Thread(new Runnable() {
					public void run() {
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							SpUtils.setaccesstoken(jsonObject.getString("access"));
							SpUtils.setTokensecret(jsonObject.getString("secret"));
							// latestCommunityId is read as an int and stored as its decimal
							// string.
							SpUtils.setCummunityid(String.valueOf(jsonObject.getInt("latestCommunityId")));
							User user = User.jsonToSingleUser(jsonObject.getString("user"));
							SpUtils.setuserId(user.getUserId());
							SpUtils.setUserNameData(user.getNickName());
							SpUtils.setAvatar(user.getAvatar());
							handler.sendEmptyMessage(1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) { 
				// Dismisses the progress dialog so the form can be used again; nothing is posted
				// to the handler.
				proDialog.dismiss();
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}
	
	/**
	 * 切换社区时用已保存的微博帐号登录
	 */
	public void swichWeiboLoginThread(){
		 AccessTokenKeeper.readAccessToken(this);
         // The uid comes from the token that AuthListener saved during an earlier Weibo
         // authorization.
         String uid = AccessTokenKeeper.readAccessToken(context).getUid();  
         String loginUrlString = "http://www.sample-community.example/uc2/api/login/platform?pid="+uid+"&ptype=weibo";
         // Uses the client that swichloginThread installed just before this in onCreate.
         http.get(loginUrlString, new AjaxCallBack<Object>() {
 			
 			@Override
 			public void onSuccess(final Object t) {
 				new Thread(new Runnable() {
 					public void run() {
 						try {
 							JSONObject jsonObject = new JSONObject(t.toString());
 							SpUtils.setaccesstoken(jsonObject.getString("access"));
 							SpUtils.setTokensecret(jsonObject.getString("secret"));
 							User user = User.jsonToSingleUser(jsonObject.getString("user"));
 							SpUtils.setuserId(user.getUserId());
 							SpUtils.setUserNameData(user.getNickName());
 							SpUtils.setAvatar(user.getAvatar());
 							SpUtils.setCummunityid(String.valueOf(jsonObject.getInt("latestCommunityId")));
 							handler.sendEmptyMessage(1);
 						} catch (JSONException e) {
 							e.printStackTrace();
 						}
 					}
 				}).start(); 
 				super.onSuccess(t);
 			}
 			
 			@Override
 			public void onFailure(Throwable t, int errorNo, String strMsg) { 
 				// A failure does nothing beyond the superclass, so this route fails without any
 				// message.
 				super.onFailure(t, errorNo, strMsg);
 			}
 		});
         System.out.println(uid);
	}

	/**
	 * 账号密码登录
	 */
	public void loginThread() { 
		String loginUrlString =WebApi.LOGINDOMIAN + "?usr=" + Uri.encode(SpUtils.getUserLogin()) + "&pwd="
				+ SpUtils.getUserPwd();
		http = new FinalHttp();
		// 给header添加UA信息
		StringBuffer userAgentString = new StringBuffer();
		userAgentString.append("Android-VBuluo/");
		// versionCode is read as an int from the "TaskFile" preferences through SharedPreUtils.
		userAgentString.append(SharedPreUtils.getIntSharePre(context,
				"TaskFile", "versionCode") + ";");
		userAgentString.append("Android;");
		userAgentString.append(Build.VERSION.RELEASE + ";");
		userAgentString.append(Build.MODEL);
		http.addHeader("User-Agent", userAgentString.toString());
		http.get(loginUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				new Thread(new Runnable() {
					public void run() {
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							SpUtils.setaccesstoken(jsonObject.getString("access"));
							SpUtils.setTokensecret(jsonObject.getString("secret"));
							User user = User.jsonToSingleUser(jsonObject.getString("user"));
							SpUtils.setuserId(user.getUserId());
							SpUtils.setUserNameData(user.getNickName());
							SpUtils.setAvatar(user.getAvatar());
							SpUtils.setCummunityid(String.valueOf(jsonObject.getInt("latestCommunityId")));
							handler.sendEmptyMessage(1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) { 
				proDialog.dismiss();
				// Only HTTP 400 is treated as bad credentials; any other failure just closes the
				// dialog.
				if(errorNo==400){
					ShowToastMsgUtils.showTaskQueueMsg(LoginAct.this, 0,"帐号或密码错误");
				}
				
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/**
	 * 获得用户信息 了解登录状态
	 */
	public static void getLoginInfo(Context context) {
		// Runs a blocking HTTP request on the calling thread, so it must be called off the main
		// thread.
		String loginUrlString =WebApi.LOGINDOMIAN + "?usr=" + Uri.encode(SpUtils.getUserLogin()) + "&pwd="
				+ SpUtils.getUserPwd();
		try {
			StringBuilder builder = new StringBuilder();
			HttpClient getClient = new DefaultHttpClient();
			HttpGet httGet = new HttpGet(loginUrlString);
			// 给header添加UA信息
			StringBuffer userAgentString = new StringBuffer();
			userAgentString.append("Android-VBuluo/");
			userAgentString.append(SharedPreUtils.getIntSharePre(context,
					"TaskFile", "versionCode") + ";");
			userAgentString.append("Android;");
			userAgentString.append(Build.VERSION.RELEASE + ";");
			userAgentString.append(Build.MODEL);
			httGet.setHeader("User-Agent", userAgentString.toString());
			HttpResponse response = getClient.execute(httGet);
			// Only status 200 is parsed. Any other status clears the stored token, secret and
			// password and finishes an activity through TabUtil, which forces a fresh login.
			if (response.getStatusLine().getStatusCode() == 200) { // 200表示http请求正常返回结果
				Log.i("longin", "请求服务器端成功");
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String line = null;
				// The lines are joined without separators, which is harmless for a JSON body.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				try {
					JSONObject jsonObject = new JSONObject(builder.toString());
					SpUtils.setaccesstoken(jsonObject.getString("access"));
					SpUtils.setTokensecret(jsonObject.getString("secret"));
					SpUtils.setCummunityid(String.valueOf(jsonObject
									.getInt("latestCommunityId")));
					User user = User.jsonToSingleUser(jsonObject.getString("user"));
					SpUtils.setuserId(user.getUserId());
					SpUtils.setUserNameData(user.getNickName());
					SpUtils.setAvatar(user.getAvatar());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				TabUtil.finishActivity();
				ShowToastMsgUtils.showTaskQueueMsg(context, 0, "账号或密码错误,请重新登录");
				SpUtils.setaccesstoken("");
				SpUtils.setTokensecret("");
				SpUtils.setuserPwd("");
				Log.i("longin", "请求服务器端失败");
			}
			// Releases the client's connections after either status branch.
			getClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得用户信息 了解登录状态
	 */
	public static void getLoginInfos(final Context context) {
		// The asynchronous form of getLoginInfo; it replaces the shared static client.
		String loginUrlString = WebApi.LOGINDOMIAN + "?usr=" + Uri.encode(SpUtils.getUserLogin()) + "&pwd="
				+ SpUtils.getUserPwd();
		http = new FinalHttp();
		http.get(loginUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					SpUtils.setaccesstoken(jsonObject.getString("access"));
					SpUtils.setTokensecret(jsonObject.getString("secret"));
					User user = User.jsonToSingleUser(jsonObject.getString("user"));
					SpUtils.setuserId(user.getUserId());
					SpUtils.setUserNameData(user.getNickName());
					SpUtils.setAvatar(user.getAvatar());
					// Here the community id comes from the parsed User instead of the reply's
					// top-level latestCommunityId field used by the other routes.
					SpUtils.setCummunityid(String.valueOf(user.getLatestCommunityId()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Credentials are cleared only on 400, so network failures keep them, unlike
				// getLoginInfo, which clears them on any status other than 200.
				if (errorNo == 400) {
					TabUtil.finishActivity();
					ShowToastMsgUtils.showTaskQueueMsg(context, 0, "账号或密码错误,请重新登录");
					SpUtils.setaccesstoken("");
					SpUtils.setTokensecret("");
					SpUtils.setuserPwd("");
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/***
	 * 设置网络
	 */
	private void setNetworks() {

	}

	// Created while the activity is constructed on the main thread, so it runs there; the worker
	// threads post message 1 to it after a login.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Opens the main tabs, finishes this screen and closes the progress dialog.
				startActivity(new Intent(
						LoginAct.this,
						TabMainAct.class));
				LoginAct.this.finish();
				proDialog.dismiss();
				break;
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			}
		}
	};

	// Passed to Tencent.createInstance in init.
	private static final String APP_ID = "222222";

    private void clickQQLoginBtn() {
        // With a valid session the click logs out instead, so the button toggles between login and
        // logout.
        if (!mTencent.isSessionValid()) {
            IUiListener listener = new BaseUiListener() {
                @Override
                public void onComplete(JSONObject arg0) {
                    jStr = arg0.toString();
                    Log.w("openId", mTencent.getOpenId());

                    callBackInfo = gson.fromJson(jStr, CallBackInfo.class);

                    CallBackTable cbt = new CallBackTable();

                    cbt.setOpenid(callBackInfo.getOpenid());
                    cbt.setAccess_token(callBackInfo.getAccess_token());
                    // expires_in is in seconds; the 1000L factor makes the product a long, so an
                    // expires_in of 7776000 gives 7,776,000,000 ms, which is past the int range.
                    long retireTime = System.currentTimeMillis()
                            + callBackInfo.getExpires_in() * 1000L;
                    cbt.setRetireTime(retireTime);

                    // Removes earlier tokens before saving, so the next onCreate finds this one at
                    // index 0.
                    db.deleteByWhere(CallBackTable.class, "retireTime <> 0");
                    db.save(cbt);

                    openid = callBackInfo.getOpenid();
                    access_token = callBackInfo.getAccess_token();

                    QQLoginBtn.setVisibility(View.GONE);

                    // Reread only to show the row count in the label.
                    List<CallBackTable> list = db
                            .findAll(CallBackTable.class);

                    text.setText("Logged In!" + "\r\n" + "openid:" + "\""
                            + openid + "\"" + "\r\n" + "accesstoken:" + "\""
                            + access_token + "\"" + "\r\n" + "Listsize:"
                            + list.size());
                }
            };
            mTencent.login(this, "get_user_info,get_simple_userinfo", listener);

        } else {
            mTencent.logout(this);
        }

    }

    // Removes stored QQ tokens, resets the label and ends the Tencent session.
    private void clickQQLogoutBtn() {

        db.deleteByWhere(CallBackTable.class, "retireTime <> 0");
        text.setText("Logged out");

        mTencent.logout(this);
        String d = "fa";
        new StringBuilder(d).append("ffa").toString();
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO 授权回调
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result to the SSO handler, which delivers it to AuthListener; without this
		// call, authorization never completes.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
    
    // Receives the Weibo SSO outcome and, on a valid token, sends the same platform login that
    // swichWeiboLoginThread sends.
    class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is saved through AccessTokenKeeper first, which is where
			// swichWeiboLoginThread later reads the uid from.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(LoginAct.this, mAccessToken);
		        String uid = mAccessToken.getUid();  
		        String loginUrlString = "http://www.sample-community.example/uc2/api/login/platform?pid="+uid+"&ptype=weibo";
		        // The reply is handled like the password login: parsed off the main thread, stored
		        // in SpUtils, then message 1.
		        http.get(loginUrlString, new AjaxCallBack<Object>() {
					
					@Override
					public void onSuccess(final Object t) {
						new Thread(new Runnable() {
							public void run() {
								try {
									JSONObject jsonObject = new JSONObject(t.toString());
		 							SpUtils.setaccesstoken(jsonObject.getString("access"));
		 							SpUtils.setTokensecret(jsonObject.getString("secret"));
		 							User user = User.jsonToSingleUser(jsonObject.getString("user"));
		 							SpUtils.setuserId(user.getUserId());
		 							SpUtils.setUserNameData(user.getNickName());
		 							SpUtils.setAvatar(user.getAvatar());
		 							SpUtils.setCummunityid(String.valueOf(jsonObject.getInt("latestCommunityId")));
		 							handler.sendEmptyMessage(1);
		 						} catch (JSONException e) {
		 							e.printStackTrace();
		 						}
							}
						}).start(); 
						super.onSuccess(t);
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) { 
						super.onFailure(t, errorNo, strMsg);
					}
				});
				
		        System.out.println(uid);  
			} else {
				// An invalid token shows the failure text, with the returned code appended when
				// there is one.
				String code = values.getString("code");
				String message = LoginAct.this.getString(R.string.weibosdk_demo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(LoginAct.this, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			// The user backed out of authorization; only a toast is shown.
			Toast.makeText(LoginAct.this, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// Shows the SDK's exception message; no login request is sent.
			Toast.makeText(LoginAct.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
    
}
