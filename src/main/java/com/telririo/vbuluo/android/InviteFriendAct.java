/*
 * Gives four ways to invite people: contacts, email, QR code and WeChat. Email opens InviteAct
 * directly. The other three check connectivity, show progress and call getInviteUrl with a code of
 * 10, 1119 or 1. getInviteUrl fetches a signed community invite link, stores it in inviteUrl and
 * posts the same code to the handler. The handler then dismisses progress and opens
 * ContactInviteAct or QrCodeAct with the link, or shares it to WeChat. inviteUrl is written by the
 * network callback and read by those handler branches, so each branch relies on a fetch that has
 * already finished.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendAct extends Activity {

	private Context context = this;

	private RelativeLayout topbarLayout = null;// 标题模块
	private LinearLayout backLin = null; // 返回键层
	private FinalHttp finalHttp = null;
	private IProgressDialog progressDialog = null;
	private CheckNetwork online = null;
	private String inviteUrl = null;
	/**
	 * Limits a 401 to one re-login and refetch, and is cleared by any success or later failure.
	 */
	private boolean urlRetried = false;

	private String typeString = null;

	private Button okbuttonButton = null;

	private IWXAPI api;
	private static final int THUMB_SIZE = 100;
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.invitefriend);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(this);
		// The WeChat API object is created and registered with the app id once here, before any
		// sendReq call.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		typeString = getIntent().getStringExtra("type");

		progressDialog = new IProgressDialog(this);
		progressDialog.setMessage("加载中，请稍后...");
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams(); // 取标题栏当前的布局参数
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);

		findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.contact_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (online.online()) {
							progressDialog.show();
							// The code 10 is passed on to the handler, where it selects the
							// ContactInviteAct branch.
							getInviteUrl(10);
						} else {
							// Message 0 opens the network settings dialog.
							handler.sendEmptyMessage(0);
						}

					}
				});
		findViewById(R.id.email_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(context, InviteAct.class));
					}
				});
		findViewById(R.id.qrcode_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (online.online()) {
							progressDialog.show();
							// The code 1119 later opens QrCodeAct with the fetched link.
							getInviteUrl(1119);
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				});
		findViewById(R.id.weixin_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (online.online()) {
							progressDialog.show();
							// The code 1 later runs the WeChat share branch.
							getInviteUrl(1);
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				});
	}

	private void getInviteUrl(int i) {
		// Kept final so the anonymous callback can post it as the message code and pass it to the
		// 401 retry.
		final int type = i;
		String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/community/"
							+ SpUtils.getCummunityid() + "/get_invite_url"); // V部落获取邀请链接接口
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				urlRetried = false;
				try {
					// The body must be a JSON object with a "url" string; bad JSON or a missing
					// key posts 4, which toasts "邀请失败".
					JSONObject o = new JSONObject(t.toString());
					inviteUrl = o.getString("url");
					// The request code becomes the message code, so for example getInviteUrl(1119)
					// ends in handler case 1119.
					handler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On 401 the login is refreshed and the same request type is fetched again once.
				if (errorNo == 401 && !urlRetried) {
					urlRetried = true;
					LoginAct.getLoginInfo(context);
					getInviteUrl(type);
				} else {
					urlRetried = false;
				}
				// This runs on every failure, including the one that starts a retry, so progress
				// disappears while the refetch is still in flight.
				progressDialog.dismiss();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				setNetworks();
				break;
			case 1:
				progressDialog.dismiss();
				// Connectivity is checked again at share time, and offline falls back to the
				// settings dialog.
				if (online.online()) {
					// When WeChat is missing, a dialog offers to open the WeChat site in a
					// browser, and its cancel button just closes the dialog.
					if (Utils.checkwx(InviteFriendAct.this)) {
						sendToWeixin(0);
					} else {
						new AlertDialog.Builder(InviteFriendAct.this)
								.setTitle("该设备还没有安装微信")
								.setMessage("您还没有安装微信，无法使用此功能。现在就去安装微信，把您喜欢的作品分享给好友。")
								.setPositiveButton("下载",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent webintentIntent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("http://weixin.qq.com/"));
												startActivity(webintentIntent);
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create().show();
					}
				} else {
					setNetworks();
				}
				break;
			case 2:
				progressDialog.dismiss();
				break;
			case 3:
				progressDialog.dismiss();
				displayToast("邀请发送成功！");
				finish();
				break;
			case 4:
				progressDialog.dismiss();
				displayToast("邀请失败");
				break;
			case 1119:
				progressDialog.dismiss();
				startActivity(new Intent(InviteFriendAct.this,
						QrCodeAct.class).putExtra("invite_url", inviteUrl));
				break;
			case 10:
				progressDialog.dismiss();
				startActivity(new Intent(InviteFriendAct.this,
						ContactInviteAct.class).putExtra("url", inviteUrl));
				break;
			}
		};
	};

	/**
	 * Builds a WeChat web-page message from inviteUrl, a fixed title, a description that includes
	 * the current user's name, and the launcher icon as thumbnail.
	 */
	private void sendToWeixin(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = inviteUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "邀请加入V部落";
		msg.description = "Hi，"
				+ SpUtils.getUserName()
				+ "邀请你加入V部落，可以在这里进行团队任务管理，交流协作...";
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes the icon at half width and height, so a 96×96 resource
		// becomes 48×48, a quarter of the pixels.
		options.inSampleSize = 2;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher, options);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "webpage" followed by the current millisecond clock value.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneSession sends the message to a chat rather than the timeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// A null type gives just the millisecond value as a string.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void setNetworks() {
		CustomDialog.showSetNetWorksDialog(InviteFriendAct.this);
	}

	public void displayToast(String message) {
		Toast toast = Toast.makeText(InviteFriendAct.this, message,
				1000);
		toast.show();
	}
}
