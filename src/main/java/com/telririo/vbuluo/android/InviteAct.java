/*
 * Lets the user type an email address and asks the community's invite endpoint to invite that
 * address. The send button trims and validates the input, shows the progress dialog through the
 * handler, then calls sendEmail. sendEmail signs the invite URL with the stored access token and
 * secret and posts the address asynchronously. Success toasts, hides the dialog and closes the
 * screen. Failure hides the dialog and toasts the server text, and a first 401 also refreshes the
 * login and resends. The inviteRetried flag is shared by these callbacks so that a run of 401s
 * gets only one resend.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;

/**
 * 
 * InviteAct
 * 
 * 作用:通过邮件邀请好友
 */
public class InviteAct extends Activity {

	private Context context = this;

	private RelativeLayout topbarLayout = null;// 标题模块
	private LinearLayout backLin = null; // 返回键层
	private EditText emailText; // 邮箱输入框
	public Button sendBtn; // 发送邮件按钮
	private CheckNetwork online = null;
	/**
	 * Set just before the 401 resend and cleared by any success or any later failure, so a second
	 * 401 in a row falls through without another resend.
	 */
	private boolean inviteRetried = false; // 401后是否已重发

	private static FinalHttp http = null; // 网络请求

	private IProgressDialog proDialog;
	/**
	 * Message codes that the handler below switches on: SHOWDIALOG shows the progress dialog and
	 * REMOVEDIALOG dismisses it.
	 */
	public final static int SHOWDIALOG = 1112;
	public final static int REMOVEDIALOG = 1113;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.invite_layout);

		proDialog = new IProgressDialog(this);
		online = new CheckNetwork(this);
		http = new FinalHttp();

		init();
		setlisten();
	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams(); // 取标题栏当前的布局参数
		// The params object from getLayoutParams is changed in place before the first layout pass,
		// and the dip constant is converted to pixels for this screen's density.
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		emailText = (EditText) findViewById(R.id.email_editext);
		sendBtn = (Button) findViewById(R.id.send_btn);

	}

	private void setlisten() {
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = emailText.getText().toString().trim();

				// Emptiness is checked before format, so blank input gets its own toast; because
				// of the trim, an entry of only spaces counts as empty.
				if (!TextUtils.isEmpty(email)) {
					if (Utils.checkMail(email)) {
						// The dialog is shown only once validation passes, so a rejected address
						// never leaves a dialog on screen.
						handler.sendEmptyMessage(SHOWDIALOG);
						sendEmail(email);
					} else {
						ShowToastMsgUtils.showTaskQueueMsg(context, 0,
								"请输入正确的邮箱地址！");
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 0, "邮件不能为空");
				}
			}
		});
	}

	public void sendEmail(final String email) {
		String url = null;
		try {
			// The path is the domain, then /community/, the stored community id and /invite,
			// signed with the token and secret from SpUtils.
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/community/"
							+ SpUtils.getCummunityid() + "/invite"); // V部落邀请接口
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The server reads the address from the "input" form field.
		params.put("input", email);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Clearing the flag on success lets a later 401 in a new attempt earn its own
				// resend.
				inviteRetried = false;
				ShowToastMsgUtils.showTaskQueueMsg(context, 1, "发送邮件成功！");
				handler.sendEmptyMessage(REMOVEDIALOG);
				// The screen closes only after success; on failure the user stays here to edit the
				// address.
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error,
					String content) {
				// A first 401 refreshes the login and resends once with the same address. This
				// attempt still hides the dialog and toasts the server message.
				if (statusCode == 401 && !inviteRetried) {
					inviteRetried = true;
					LoginAct.getLoginInfo(context);
					// The resend builds and signs the URL again from whatever SpUtils returns at
					// that moment.
					sendEmail(email);
				} else {
					// Reached on any non-401 error or on a 401 that follows a resend, which ends
					// the chain.
					inviteRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				ShowToastMsgUtils.showTaskQueueMsg(context, 0, content);
				super.onFailure(statusCode, headers, error, content);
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

	/**
	 * The no-argument Handler binds to the thread that builds this activity, so the dialog show
	 * and dismiss calls run on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			}
		};
	};

}
