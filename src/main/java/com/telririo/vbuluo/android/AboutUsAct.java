/*
 * Shows the app's name and the installed version name under a top bar whose height is set in code,
 * with a back control that closes the screen; the analytics session follows onResume and onPause.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们: shows the application name and the installed version name.
 */
public class AboutUsAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		RelativeLayout topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// The layout params are changed in place rather than set back, and the bar picks them up
		// at its first layout; sizing from Setting.TOPTABHEIGHT in dip keeps the bar the same
		// physical height on every screen density.
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Stays empty when the package lookup fails, so the version line then shows only its
		// label.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.title)).setText(getString(R.string.app_name));
		((TextView) findViewById(R.id.version)).setText("版本  " + (versionName == null ? "" : versionName));
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent pairs each onResume with the onPause below to time the visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
