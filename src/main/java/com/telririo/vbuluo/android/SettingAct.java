/*
 * Builds the settings screen. It shows the app version, a push toggle and buttons for changing the
 * password and logging out. The push toggle is saved in shared preferences and reported to the
 * server through cancelBind. Logout first asks for confirmation. It then opens the login screen
 * and turns push off when online. It also clears stored credentials and preferences, resets the
 * WebApi host fields and deletes local database rows on a worker thread. Finally it calls
 * TabUtil.finishActivity and closes this screen. onResume and onPause report the screen to the
 * analytics agent.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.NotificationMyItem;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.SlipButton;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;

/**
 * 设置界面
 */
public class SettingAct extends Activity{
	
	/**
	 * Refers to the activity itself, which the AlertDialog builder needs as its context.
	 */
	private Context context = this;
	
	private RelativeLayout topbarLayout =null;
	
	private Button changePassword = null;
	
	private LinearLayout backLin = null;
	
	private TextView versionTex;
	
	private String pastVersion = "";
	
	private Button logoutButton= null;
	
	private  SlipButton sb = null;
	
	IProgressDialog progressDialog = null;
	
	CheckNetwork online = null;
	
	private FinalDb db = null;
	
	private FinalHttp finalHttp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		progressDialog = new IProgressDialog(this);
		// Logout deletes the Task, NotificationMyItem and User rows through this handle.
		db = FinalDb.create(context, "vbuluo2", false);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(this);
		// init must run before setClick and sb.setCheck, because both use the views it looks up.
		init();
		setClick();
		boolean isOpen = SharedPreUtils.getBooleanSharePre(context, "PushFile", "isOpen");
		sb.setCheck(isOpen);
		try {
			// If the package lookup fails, pastVersion stays "" and the label shows only the
			// prefix.
			pastVersion = getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionTex.setText("V部落 " + pastVersion);
	}

	private void init(){
		topbarLayout = (RelativeLayout)findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams)topbarLayout.getLayoutParams();
		// The cast needs the top bar's parent to be a LinearLayout. The height is converted from
		// dp to pixels for the current screen density.
		linearParams.height=DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		logoutButton = (Button)findViewById(R.id.logout);
		changePassword = (Button)findViewById(R.id.changePassword);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		sb = (SlipButton)findViewById(R.id.swichPullslip);
		versionTex = (TextView) findViewById(R.id.version);
	}
	
	private void setClick(){
		sb.SetOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				// The server request is asynchronous, so the preference is saved whatever the
				// request's result.
				cancelBind(CheckState);
				SharedPreUtils.setBooleanSharePre(context, "PushFile", "isOpen", CheckState);
			}
		});
		
		backLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("温馨提示");
				builder.setMessage("确认退出当前帐号!");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The login screen is started before the session data is cleared
								// below.
								startActivity(new Intent(SettingAct.this , LoginAct.class));
								try {
									// Push is turned off on the server only when the device is
									// online. Any exception is swallowed so logout carries on.
									if(online.online())
										cancelBind(false);
								} catch (Exception e) {
								}
								VBuluoApp.mPhotoBitmap.clearCache();
								// Blanking the token, secret and password means later requests are
								// signed with empty credentials until the user logs in again.
								SpUtils.setaccesstoken("");
								SpUtils.setTokensecret("");
								SpUtils.setuserPwd("");
								SharedPreUtils.clearSharePre(context, "isHasCummunityCount");
								SharedPreUtils.clearSharePre(context, "tempCommentStr");
								SharedPreUtils.clearSharePre(context, "taskFile");
								// These host fields are static and may have been changed for the
								// session, so they are set back to fixed defaults along with the
								// saved URL.
								WebApi.VBULUO_DOMIAN = "https://www.taskboard.example";
								WebApi.NOTE_RES_VBULUO_DOMIAN = "https://www.taskboard.example";
								WebApi.NOTE_RES_DOMIAN = "https://www.taskboard.example/board-api";
								WebApi.WEBSOCKETURL = "ws://www.taskboard.example/tabula-router/servlet/routerWebSocketServlet";
								WebApi.DOMIAN = "https://www.taskboard.example/board-api";
								WebApi.DOMIAN_V4 = "https://www.taskboard.example/board-api-v4";
								WebApi.USER_ICON_HOST = "https://www.taskboard.example/avatar";
								WebApi.LOGINDOMIAN = "https://www.taskboard.example/uc2/api/login";
								WebApi.DOMIANUC = "https://www.taskboard.example/uc2";
								SpUtils.setUrl("");
								// The table deletes run on a worker thread, so the dialog click
								// handler returns at once. Errors are only printed.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											db.deleteAll(Task.class);
											db.deleteAll(NotificationMyItem.class);
											db.deleteAll(User.class);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
								TabUtil.finishActivity();
								finish();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// Does nothing, so the dialog just closes.
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingAct.this, ChangePasswordAct.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 设置设备的推送状态
	 * 
	 * @param isOpen 是否开启推送
	 */
	private void cancelBind(final boolean isOpen) {
		// Despite its name, this sends the device token together with open=true or open=false, so
		// it both enables and disables push. Both callbacks ignore the result.
		String url = WebApi.DOMIAN + "/device/push";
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
		ajaxParams.put("token", SpUtils.getToken());
		ajaxParams.put("open", String.valueOf(isOpen));
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent onResume and onPause calls are paired so the analytics agent can time
		// this screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
