/*
 * Shows a local attachment whose file path comes in the "path" extra. Image extensions are wrapped
 * in an img tag that points at a file URL and loaded as HTML, while any other file is loaded
 * through a content URL. The top bar height is set from dp, and the back area finishes the
 * activity.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.umeng.analytics.MobclickAgent;

public class AttachmentDetialAct extends Activity {
	private WebView webView = null;
	private String path = null;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking is paired in onResume and onPause.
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
		setContentView(R.layout.attachmentdetial);
		path = this.getIntent().getStringExtra("path");
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams LinearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// Converts Setting.TOPTABHEIGHT from dp to pixels so the bar keeps the same size across
		// screen densities.
		LinearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		webView = (WebView) findViewById(R.id.webview);
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachmentDetialAct.this.finish();
			}
		});
		if (path != null) {
			// endsWith is case-sensitive, so "photo.JPG" takes the content URL branch.
			if (path.endsWith("jpg") || path.endsWith("jpeg")
					|| path.endsWith("png") || path.endsWith("bmp")
					|| path.endsWith("gif")) {
				String html = "<html> <img src = \"file://" + path
						+ "\"/> </html>";

				String mimeType = "text/html"; // 设置数据类型
				String encoding = "utf-8"; // 设置编码的格式

				// '#' and '%' are stripped from the whole HTML, path included; for example
				// "/sdcard/a#1.png" becomes "/sdcard/a1.png".
				webView.loadDataWithBaseURL(null, html.replace("#", "").replace(
						"%", ""), mimeType, encoding, null);
			} else {
				webView.loadUrl("content://com.android.htmlfileprovider/" + path);
			}
		}
	}
}
