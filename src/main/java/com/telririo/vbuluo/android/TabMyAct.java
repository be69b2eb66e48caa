/*
 * Shows the signed-in user's own tab, with a profile header and buttons that open other screens.
 * On create, a worker thread looks the user up in the local database. If no row is found and the
 * device is online, it makes a signed request to the user-info endpoint instead. Results and
 * progress-dialog changes go through the handler, so view updates run from its message handling.
 * The profile screen is started for a result, so a user returned from it refreshes the header.
 * init must run before setlistener, because the listeners attach to views that init looks up.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.codec.DecoderException;

/***
 * 我 tab
 */
public class TabMyAct extends Activity {

	/**
	 * The activity is its own context, used for the dialog, the network check, the database and
	 * the intents.
	 */
	private Context context = this;

	private RelativeLayout topbarLayout = null;
	private Button settingButton = null;
	private Button aboutUsButton = null;
	private Button contactsBtn = null;
	private Button countinfo = null;
	private Button switchBtn = null;// 切换社区按钮
	private RelativeLayout profile = null;
	public ImageView isHasComCount = null;
	private User user = null;
	private TextView nameTextView = null; // 昵称
	private TextView loginnameTextView = null; // 邮箱
	private CircularImage avatar = null;

	private FinalHttp finalHttp = null;
	private FinalDb db = null;
	private CheckNetwork online = null;
	private IProgressDialog proDialog;

	private Community community;

	/**
	 * These are message codes for the handler below: SHOWDIALOG shows the progress dialog,
	 * REMOVEDIALOG dismisses it, and SETDATA fills the header from the user field.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int SETDATA = 1114;
	private static final int VIEW = 1115;

	private SimpleDateFormat formatter;

	private ImageView detial;

	private ImageView usaboutline0;

	private String resultDueTime;

	/**
	 * Once set, this stays true for the life of the activity, so only the first 401 triggers a
	 * re-login and retry.
	 */
	private boolean tokenRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_my_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		db = FinalDb.create(context, "vbuluo2", false);
		community = new Community();

		TabUtil.addActivitys(TabMyAct.this);
		init();
		setlistener();

		// 如果数据库有数据就显示，如果没有就联网获取
		new Thread(new Runnable() {
			public void run() {
				try {
					// The first matching row is used. Any exception is printed and treated like no
					// row, which leads to the network path.
					List<User> users = db.findAllByWhere(User.class,
							" userId = " + SpUtils.getUserId());
					if (!users.isEmpty())
						user = users.get(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (user != null)
					handler.sendEmptyMessage(SETDATA);
				else {
					if (online.online()) {
						handler.sendEmptyMessage(SHOWDIALOG);
						getUserInfo();
					}
				}
			}
		}).start();
	}

	private void init() {

		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The top bar's parent is a LinearLayout, so its params are cast to that type. The height
		// is changed on the existing params object.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams(); // 取顶栏当前的布局参数
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);// 顶栏高度 48dp
		// 个人资料
		profile = (RelativeLayout) findViewById(R.id.profile);
		isHasComCount = (ImageView) findViewById(R.id.community_count_dot_img);
		// The red dot is shown only when the stored flag under that preference name and key is
		// true. Otherwise it is hidden.
		boolean ishasc = SharedPreUtils.getBooleanSharePre(this,
				"isHasCummunityCount", "isHasCumCount");
		if (ishasc) {
			isHasComCount.setVisibility(View.VISIBLE);

		}else{
			isHasComCount.setVisibility(View.GONE);
		}
		avatar = (CircularImage) findViewById(R.id.avatar);
		// 全局设置
		settingButton = (Button) findViewById(R.id.setting);
		// 关于我们
		aboutUsButton = (Button) findViewById(R.id.aboutus);
		nameTextView = (TextView) findViewById(R.id.name);
		loginnameTextView = (TextView) findViewById(R.id.loginname);
		countinfo = (Button) findViewById(R.id.countinfo);
		detial = (ImageView) findViewById(R.id.detial);
		usaboutline0 = (ImageView) findViewById(R.id.usaboutline0);
		// Role 0 reveals the count-info button, its arrow and its divider line. For other roles
		// these keep the visibility set in the layout.
		if(SpUtils.getRole()==0){
			countinfo.setVisibility(View.VISIBLE);
			detial.setVisibility(View.VISIBLE);
			usaboutline0.setVisibility(View.VISIBLE);
		}
		// 通讯录
		contactsBtn = (Button) findViewById(R.id.contacts_btn);
		switchBtn = (Button) findViewById(R.id.swich);
	}

	// 根据id获取user信息
	private void getUserInfo() {

		String finalUrlString = null;
		try {
			// The request path is /userInfo/<userId>, signed with the stored access token and
			// token secret.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/userInfo/" + SpUtils.getUserId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		// On success, the response text is parsed into a User and the header is filled. The dialog
		// is then dismissed through the handler.
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				user = JsonTools.fromJson(t.toString(), User.class);
				setData();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 means the stored token is no longer accepted. Login info is refreshed,
				// then the same request is made once more.
				if (errorNo == 401 && !tokenRetried) {
					tokenRetried = true;
					LoginAct.getLoginInfo(context);
					// 重新获取 token 和 secret之后，再次 递归调用本方法。
					getUserInfo();
				} else {
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void setData() {
		nameTextView.setText(user.getNickName());
		loginnameTextView.setText(user.getEmail());
		// The avatar URL is the icon host prefix joined with the user's avatar path. The same
		// loading bitmap is passed for both trailing arguments.
		String uri = WebApi.USER_ICON_HOST + user.getAvatar();
		VBuluoApp.mPhotoBitmap.display(avatar, uri, VBuluoApp.loadingBt,
				VBuluoApp.loadingBt);
	}

	private void setlistener() {

		// 转换社区
		switchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(TabMyAct.this, SwichCommunityAct.class);
				startActivity(i);
			}
		});

		// 通讯录
		contactsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(TabMyAct.this, ContactsAct.class);
				startActivity(i);
			}
		});

		// 个人资料按钮
		profile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, MyProfileAct.class);
				// 当前页面的状态，1是我
				int status = 1;
				intent.putExtra("status", status);

				intent.putExtra("user", user);
				startActivityForResult(intent, 0);
			}
		});

		countinfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(TabMyAct.this, CountInfo.class);
				startActivity(i);
			}
		});

		// 全局设置按钮
		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabMyAct.this, SettingAct.class);
				startActivity(intent);
			}
		});

		// 关于我们按钮
		aboutUsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabMyAct.this, ContactUsAct.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * The handler is created as a field initializer while the activity is built on the main
	 * thread, so its messages run there. That makes it safe for the worker thread and the HTTP
	 * callbacks to send it view and dialog work.
	 */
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

			case SETDATA:
				setData();
				break;

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this result code is acted on, and the request code is not checked. The returned
		// user replaces the field, and the header refreshes only when that user is not null.
		switch (resultCode) {

		case Setting.SETTING_MY_PROFILE_TO_TABMY:
			user =  (User) data.getExtras().get("user");
			if (user != null) {
				setData();
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking is paired here and in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
