/*
 * Logs a user into a server whose base URL they type in. The base URL is turned into a set of
 * endpoint addresses held in static WebApi fields, and a GET carrying the login and the MD5-hashed
 * password goes to the login endpoint. A JSON reply fills SpUtils with tokens and user data, and
 * then TabMainAct opens. Background HTTP work hands results back through the main-thread handler.
 * Two static re-login methods rebuild the endpoints and repeat the request from the stored URL and
 * credentials: one blocks the calling thread, the other uses an async callback.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudLoginAct extends Activity {
	/**
	 * Shown when the login button passes validation or on SHOWDIALOG, and dismissed on success, on
	 * REMOVEDIALOG or on a failed request.
	 */
	private IProgressDialog proDialog;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private EditText emailEditText = null, passwordEditText = null,
			urlEditText = null;

	private CheckNetwork online = null;

	SharedPreferences sharedPreferences = null;
	/**
	 * Message codes for the handler below, next to the 0x0001 code that means the login succeeded.
	 */
	public static final int SHOWDIALOG = 0x458;
	public static final int REMOVEDIALOG = 0x459;

	/**
	 * Static and shared by the instance and the static re-login methods; each request method
	 * assigns a new FinalHttp before using it.
	 */
	private static FinalHttp http = null;
	private String URL;
	private Context context = this;

	/**
	 * Order matters: the views must exist before the listeners and prefill, and the stored login
	 * and URL are shown before an automatic login that TabUtil.swichCommunity may trigger. That
	 * flag is cleared so the automatic login runs once per request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_cloud);
		init();
		setLisnter();
		http = new FinalHttp();
		login();
		emailEditText.setText(SpUtils.getUserLogin());
		urlEditText.setText(SpUtils.getUrl());
		if (TabUtil.swichCommunity) {
			swichloginThread();
			TabUtil.swichCommunity = false;
		}
	}

	private void init() {
		this.topbarLayout = (RelativeLayout) this
				.findViewById(R.id.topbarLinear);
		// The cast requires the top bar's parent to be a LinearLayout; the height is set in pixels
		// converted from Setting.TOPTABHEIGHT dip before the first layout pass.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		this.backLin = (LinearLayout) this.findViewById(R.id.back_lin);
		this.emailEditText = (EditText) this.findViewById(R.id.email);
		this.passwordEditText = (EditText) this.findViewById(R.id.password);
		this.urlEditText = (EditText) findViewById(R.id.cloud);
		http = new FinalHttp();
		proDialog = new IProgressDialog(this);
		proDialog.setMessage("正在登录...");
		online = new CheckNetwork(this);
		sharedPreferences = this.getSharedPreferences("login", MODE_PRIVATE);
	}

	private void setLisnter() {
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CloudLoginAct.this.finish();
			}
		});
		urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Fills in an https scheme when an empty URL field gains focus, so the user only
				// types the host part.
				if (hasFocus && CloudLoginAct.this.urlEditText.getText()
						.toString().equals("")) {
					CloudLoginAct.this.urlEditText.setText("https://");
				}
			}
		});
		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void login() {

		this.findViewById(R.id.login_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no network, the network settings dialog is shown and nothing is
						// stored or sent.
						if (online.online()) {

							// The endpoint fields are set from the URL field before the
							// empty-field checks, so they change even when validation then stops
							// the login.
							URL = urlEditText.getText().toString();
							SpUtils.setUrl(URL);
							WebApi.VBULUO_DOMIAN = URL;
							WebApi.NOTE_RES_VBULUO_DOMIAN = URL;
							WebApi.NOTE_RES_DOMIAN = URL + "/vbuluo-api";
							WebApi.WEBSOCKETURL = "ws://"
									+ URL.replaceFirst(".*://", "")
									+ "/tabula-router/servlet/routerWebSocketServlet";
							WebApi.DOMIAN = URL + "/vbuluo-api";
							WebApi.DOMIAN_V4 = URL + "/vbuluo-api-v4";
							WebApi.USER_ICON_HOST = URL + "/avatar";
							WebApi.LOGINDOMIAN = URL + "/uc2/api/login";
							WebApi.DOMIANUC = URL + "/uc2";

							// Checks run in order (account, password, then URL), and only the
							// first empty field is reported in a toast.
							if (emailEditText.getText().toString().equals("")) {
								ShowToastMsgUtils.showTaskQueueMsg(
										CloudLoginAct.this, 0,
										"账号不能为空");
							} else if (passwordEditText.getText().toString()
									.equals("")) {
								ShowToastMsgUtils.showTaskQueueMsg(
										CloudLoginAct.this, 0,
										"密码不能为空");
							} else if (urlEditText.getText().toString()
									.equals("")) {
								ShowToastMsgUtils.showTaskQueueMsg(
										CloudLoginAct.this, 0,
										"域名不能为空");
							} else {

								// The credentials must be stored first, because loginThread reads
								// the login and the hashed password back from SpUtils rather than
								// from the fields.
								SpUtils.setuserLogin(emailEditText.getText()
										.toString().trim());
								SpUtils.setuserPwd(MD5Util.encrypt(
										passwordEditText.getText().toString())
										.trim());
								proDialog.show();
								loginThread();
							}

						} else {
							CustomDialog.showSetNetWorksDialog(
									CloudLoginAct.this);
						}

					}
				});
	}

	/**
	 * Created during construction on the main thread, so messages posted from worker threads are
	 * handled on the UI thread where views and activities can be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: opens the main tab screen, closes this login screen and hides the progress
			// dialog.
			case 0x0001:
				CloudLoginAct.this.startActivity(new Intent(
						CloudLoginAct.this, TabMainAct.class));
				CloudLoginAct.this.finish();
				proDialog.dismiss();
				System.out.println("handler");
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

	public void loginThread() {
		// The login is URI-encoded into the query; the stored password value is appended as it is.
		String loginUrl = WebApi.LOGINDOMIAN + "?usr="
				+ Uri.encode(SpUtils.getUserLogin()) + "&pwd=" + SpUtils.getUserPwd();
		System.out.println("WebApi.LOGINDOMIAN   " + WebApi.LOGINDOMIAN);
		http = new FinalHttp();
		// The User-Agent is the app prefix, then the versionCode from the "TaskFile" preferences,
		// "Android", the OS release and the device model, separated by semicolons. For example,
		// versionCode 12, release 10 and model M give ".../12;Android;10;M".
		StringBuffer userAgent = new StringBuffer();
		userAgent.append("Android-VBuluo/");
		userAgent.append(SharedPreUtils.getIntSharePre(context,
				"TaskFile", "versionCode") + ";");
		userAgent.append("Android;");
		userAgent.append(android.os.Build.VERSION.RELEASE + ";");
		userAgent.append(android.os.Build.MODEL);
		http.addHeader("User-Agent", userAgent.toString());

		http.get(loginUrl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				// The JSON is parsed on a new thread, and the result goes back through the handler
				// instead of touching the UI here.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonObject = new JSONObject(t
									.toString());
							SpUtils.setaccesstoken(jsonObject
									.getString("access"));
							SpUtils.setTokensecret(jsonObject
									.getString("secret"));
							User user = User.jsonToSingleUser(jsonObject
									.getString("user"));
							SpUtils.setuserId(user.getUserId());
							SpUtils.setUserNameData(user.getNickName());
							SpUtils.setAvatar(user.getAvatar());
							SpUtils.setCummunityid(String.valueOf(jsonObject
									.getInt("latestCommunityId")));
							// Sent only after every field has been stored; a missing key throws
							// JSONException before this line.
							handler.sendEmptyMessage(0x0001);
						} catch (JSONException e) {
							e.printStackTrace();
							// On a malformed reply the dialog is removed, and the user stays on
							// this screen with no message.
							handler.sendEmptyMessage(REMOVEDIALOG);
						}
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				proDialog.dismiss();
				// Only HTTP 400 is reported as a wrong account or password; other failures just
				// close the dialog.
				if (errorNo == 400) {
					ShowToastMsgUtils.showTaskQueueMsg(CloudLoginAct.this,
							0, "帐号或密码错误");
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * 重登录
	 * 
	 * @param context
	 */
	public static void getLoginInfo(Context context) {
		// Rebuilds the same endpoint set as the login button does, but from the stored URL, so it
		// works without this activity's views.
		WebApi.VBULUO_DOMIAN = SpUtils.getUrl();
		WebApi.NOTE_RES_VBULUO_DOMIAN = SpUtils.getUrl();
		WebApi.NOTE_RES_DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
		WebApi.WEBSOCKETURL = "ws://"
				+ SpUtils.getUrl().replaceFirst(".*://", "")
				+ "/tabula-router/servlet/routerWebSocketServlet";
		WebApi.DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
		WebApi.DOMIAN_V4 = SpUtils.getUrl() + "/vbuluo-api-v4";
		WebApi.USER_ICON_HOST = SpUtils.getUrl() + "/avatar";
		WebApi.LOGINDOMIAN = SpUtils.getUrl() + "/uc2/api/login";
		WebApi.DOMIANUC = SpUtils.getUrl() + "/uc2";

		// Runs on the calling thread with DefaultHttpClient, so the caller waits for the whole
		// round trip.
		String url = WebApi.LOGINDOMIAN + "?usr=" + Uri.encode(SpUtils.getUserLogin())
				+ "&pwd=" + SpUtils.getUserPwd();
		try {
			StringBuilder builder = new StringBuilder();
			// 第一步，创建HttpClient对象
			HttpClient httpCient = new DefaultHttpClient();
			// 第二步，创建代表请求的对象,参数是访问的服务器地址
			HttpGet httpGet = new HttpGet(url);
			StringBuffer userAgent = new StringBuffer();
			userAgent.append("Android-VBuluo/");
			userAgent.append(SharedPreUtils.getIntSharePre(context,
					"TaskFile", "versionCode") + ";");
			userAgent.append("Android;");
			userAgent.append(android.os.Build.VERSION.RELEASE + ";");
			userAgent.append(android.os.Build.MODEL);
			httpGet.setHeader("User-Agent", userAgent.toString());
			// 第三步，执行请求，获取服务器发还的相应对象
			HttpResponse httpResponse = httpCient.execute(httpGet);
			// 第四步，检查请求状况，如果返回的状态码为200，表示一切正常。
			// 再从相应中取出数据
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// Status 200: the body is read line by line and joined without line breaks, which
				// does not change how the JSON parses.
				Log.i("longin", "请求服务器端成功");
				// 获取相应对象
				HttpEntity httpEntity = httpResponse.getEntity();
				// 获取相应的流
				InputStream is = httpEntity.getContent();
				// 读取
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String line = null;
				try {
					while ((line = br.readLine()) != null) {
						builder.append(line);
					}
				} finally {
					// Closing the reader and shutting down the connection manager in finally
					// releases the connection even when reading throws.
					br.close();
					httpCient.getConnectionManager().shutdown();
				}
				// A parse failure is only printed, so values stored by earlier successful steps in
				// this block stay in place.
				try {
					JSONObject jsonObject = new JSONObject(builder.toString());
					SpUtils.setaccesstoken(jsonObject.getString("access"));
					SpUtils.setTokensecret(jsonObject.getString("secret"));
					SpUtils.setCummunityid(String.valueOf(jsonObject
							.getInt("latestCommunityId")));
					User user = User.jsonToSingleUser(jsonObject
							.getString("user"));
					SpUtils.setuserId(user.getUserId());
					SpUtils.setUserNameData(user.getNickName());
					SpUtils.setAvatar(user.getAvatar());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Any non-200 status closes the activity that TabUtil tracks, warns the user and
				// clears the token, secret and stored password.
				TabUtil.finishActivity();
				ShowToastMsgUtils.showTaskQueueMsg(context, 0,
						"账号或密码错误,请重新登录");
				// Once these values are blank, a later re-login from stored credentials sends an
				// empty password.
				SpUtils.setaccesstoken("");
				SpUtils.setTokensecret("");
				SpUtils.setuserPwd("");
				Log.i("longin", "请求服务器端失败");
			}

		} catch (Exception e) {
			// Network and I/O errors end up here and are only logged, so the stored session is
			// left unchanged.
			e.printStackTrace();
			Log.i("error", e.getMessage());
		}

	}

	/**
	 * 重登录
	 * 
	 * @param context
	 */
	public static void getLoginInfos(final Context context) {
		// An asynchronous version of getLoginInfo that builds the same endpoints and login URL,
		// but uses FinalHttp and returns at once.
		WebApi.VBULUO_DOMIAN = SpUtils.getUrl();
		WebApi.NOTE_RES_VBULUO_DOMIAN = SpUtils.getUrl();
		WebApi.NOTE_RES_DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
		WebApi.WEBSOCKETURL = "ws://"
				+ SpUtils.getUrl().replaceFirst(".*://", "")
				+ "/tabula-router/servlet/routerWebSocketServlet";
		WebApi.DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
		WebApi.DOMIAN_V4 = SpUtils.getUrl() + "/vbuluo-api-v4";
		WebApi.USER_ICON_HOST = SpUtils.getUrl() + "/avatar";
		WebApi.LOGINDOMIAN = SpUtils.getUrl() + "/uc2/api/login";
		WebApi.DOMIANUC = SpUtils.getUrl() + "/uc2";

		String loginUrl = WebApi.LOGINDOMIAN + "?usr="
				+ Uri.encode(SpUtils.getUserLogin()) + "&pwd=" + SpUtils.getUserPwd();
		http = new FinalHttp();
		http.get(loginUrl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					SpUtils.setaccesstoken(jsonObject.getString("access"));
					SpUtils.setTokensecret(jsonObject.getString("secret"));
					User user = User.jsonToSingleUser(jsonObject
							.getString("user"));
					SpUtils.setuserId(user.getUserId());
					SpUtils.setUserNameData(user.getNickName());
					SpUtils.setAvatar(user.getAvatar());
					// Here the community id comes from the parsed User, while the other login
					// paths read the top-level latestCommunityId field.
					SpUtils.setCummunityid(String.valueOf(user
							.getLatestCommunityId()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Only a 400 reply logs the user out and clears the stored token, secret and
				// password; other failures leave the session as it is.
				if (errorNo == 400) {
					TabUtil.finishActivity();
					ShowToastMsgUtils.showTaskQueueMsg(context, 0,
							"账号或密码错误,请重新登录");
					SpUtils.setaccesstoken("");
					SpUtils.setTokensecret("");
					SpUtils.setuserPwd("");
				}
				super.onFailure(t, errorNo, strMsg);
			}

		});

	}

	/**
	 * Logs in again from stored values when onCreate finds the switch-community flag, and on
	 * success goes to the main tab screen without any user input.
	 */
	public void swichloginThread() {
		WebApi.VBULUO_DOMIAN = SpUtils.getUrl();
		WebApi.NOTE_RES_VBULUO_DOMIAN = SpUtils.getUrl();
		WebApi.NOTE_RES_DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
		WebApi.WEBSOCKETURL = "ws://"
				+ SpUtils.getUrl().replaceFirst(".*://", "")
				+ "/tabula-router/servlet/routerWebSocketServlet";
		WebApi.DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
		WebApi.DOMIAN_V4 = SpUtils.getUrl() + "/vbuluo-api-v4";
		WebApi.USER_ICON_HOST = SpUtils.getUrl() + "/avatar";
		WebApi.LOGINDOMIAN = SpUtils.getUrl() + "/uc2/api/login";
		WebApi.DOMIANUC = SpUtils.getUrl() + "/uc2";
		String loginUrl = WebApi.LOGINDOMIAN + "?usr="
				+ Uri.encode(SpUtils.getUserLogin()) + "&pwd=" + SpUtils.getUserPwd();
		http = new FinalHttp();
		http.get(loginUrl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				// The JSON is parsed off the callback thread, and navigation goes through the
				// handler as in loginThread; a parse failure here only prints the error.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonObject = new JSONObject(t
									.toString());
							SpUtils.setaccesstoken(jsonObject
									.getString("access"));
							SpUtils.setTokensecret(jsonObject
									.getString("secret"));
							SpUtils.setCummunityid(String.valueOf(jsonObject
									.getInt("latestCommunityId")));
							User user = User.jsonToSingleUser(jsonObject
									.getString("user"));
							SpUtils.setuserId(user.getUserId());
							SpUtils.setUserNameData(user.getNickName());
							SpUtils.setAvatar(user.getAvatar());
							handler.sendEmptyMessage(0x0001);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Any failure hides the dialog without a message, unlike loginThread, which
				// reports a 400.
				proDialog.dismiss();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
