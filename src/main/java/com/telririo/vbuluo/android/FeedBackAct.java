/*
 * Collects a feedback text and an optional phone number and posts them to the server's /feedback
 * endpoint. onCreate creates the progress dialog, network checker and HTTP client, then init looks
 * up the views and fixes the title bar height, and setlisten wires the send and back buttons. Send
 * checks connectivity and a non-empty feedback field before calling feedback, which signs the URL
 * and posts it. The request callbacks show and hide the progress dialog, and a success closes the
 * screen. Resume and pause are reported to MobclickAgent.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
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

public class FeedBackAct extends Activity {
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private EditText feedBackEditText = null, phoneEditText = null;
	private Button sendButton = null;
	private CheckNetwork online = null;
	private IProgressDialog progressDialog = null;
	private FinalHttp finalHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		progressDialog = new IProgressDialog(this);
		online = new CheckNetwork(this);
		finalHttp = new FinalHttp();
		init();
		setlisten();
	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The cast requires the title bar's parent to be a LinearLayout; any other parent type
		// throws ClassCastException here.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams(); // 取标题栏当前的布局参数
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);// 标题栏的高强制设成48dp

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		feedBackEditText = (EditText) findViewById(R.id.fbet);
		phoneEditText = (EditText) findViewById(R.id.phone);
		sendButton = (Button) findViewById(R.id.send_feedback);
	}

	private void setlisten() {
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (online.online()) {
					// The text is not trimmed, so a field holding only spaces passes this check
					// and gets sent.
					if (feedBackEditText.getText().toString().equals("")) {
						ShowToastMsgUtils.showTaskQueueMsg(FeedBackAct.this,
								Toast.LENGTH_SHORT, "请输入您的建议，我们会全力为您改进");
					} else
						feedback(feedBackEditText.getText().toString(),
								phoneEditText.getText().toString());
				} else {
					// When offline, no request is made; CustomDialog shows its network dialog
					// instead.
					CustomDialog.showSetNetWorksDialog(FeedBackAct.this);
				}
			}
		});
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedBackAct.this.finish();

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called in pairs so the analytics session matches
		// the screen's visible time.
		MobclickAgent.onResume(FeedBackAct.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(FeedBackAct.this);
	}

	private void feedback(String content, String pOrE) {
		String url = WebApi.DOMIAN + "/feedback";
		String finalUrlString = null;
		// If signing fails, a toast is shown and the method returns before any request starts, so
		// the progress dialog never appears.
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ShowToastMsgUtils.showTaskQueueMsg(FeedBackAct.this,
					Toast.LENGTH_SHORT, "发送失败");
			return;
		} catch (DecoderException e) {
			e.printStackTrace();
			ShowToastMsgUtils.showTaskQueueMsg(FeedBackAct.this,
					Toast.LENGTH_SHORT, "发送失败");
			return;
		}
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("content", content);
		// An empty phone field is left out of the request rather than sent as an empty value.
		if (!pOrE.equals("")) {
			ajaxParams.put("phone", pOrE);
		}
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				progressDialog.dismiss();
				ShowToastMsgUtils.showTaskQueueMsg(FeedBackAct.this,
						Toast.LENGTH_SHORT, "成功发送，我们将尽快为您改进");

				FeedBackAct.this.finish();
				super.onSuccess(t);
			}

			@Override
			public void onStart() {
				// The dialog opens when the request starts; onSuccess and onFailure each dismiss
				// it.
				progressDialog.show();
				super.onStart();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(FeedBackAct.this,
						Toast.LENGTH_SHORT, "发送失败");
				progressDialog.dismiss();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
