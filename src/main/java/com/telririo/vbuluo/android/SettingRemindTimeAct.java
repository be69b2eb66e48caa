/*
 * Lets the user pick a reminder date and time on a wheel picker and returns it to the caller as
 * epoch milliseconds. initUi builds the wheel and sizes the top bar, and then setListeners wires
 * the controls. Confirm parses the wheel's text into a Date, puts its millisecond value under
 * "duetimeL" and finishes with the SETTING_REMIND_CLOCK_RESULT code. Back and cancel finish
 * without setting a result.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.ui.view.wheelclock.WheelMain;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class SettingRemindTimeAct extends Activity
{
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	String duetimeStr = "";
	/**
	 * Confirmed time in milliseconds since the epoch. It starts at 0.
	 */
	private long duetimeL;
	
	public Button buttonsure, buttoncancle;
	public View timePicker1;
	public WheelMain wheelMain;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_remind_time_layout);
		initUi();
		setListeners();
		
	}
	
	private void initUi() 
	{
		timePicker1 = findViewById(R.id.timePicker1);
		wheelMain = new WheelMain(timePicker1);
		wheelMain.initDateTimePicker();
		
		buttonsure = (Button) findViewById(R.id.buttonsure);
		buttoncancle = (Button) findViewById(R.id.buttoncancle);
		
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The cast requires the top bar's parent to be a LinearLayout. Its height is forced to the
		// top-tab height in pixels.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		int height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		linearParams.height = height;
		backLin = (LinearLayout) findViewById(R.id.back_lin);
	}
	private void setListeners() {
		
		backLin.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				// Finishing without setResult leaves the caller with the default canceled result
				// and no data.
				SettingRemindTimeAct.this.finish();
			}
		});
		buttonsure.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				duetimeStr = wheelMain.getTime();
				// If strToDate returns null, duetimeL keeps its earlier value, which is 0 if
				// nothing was parsed before. That value is still returned.
				Date nowd = DateUtils.strToDate(duetimeStr);
				if (nowd != null)
				{
					duetimeL = nowd.getTime();
				}
				
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);

				Bundle bundle = new Bundle();
				bundle.putLong("duetimeL", duetimeL);
				intent.putExtras(bundle);
				SettingRemindTimeAct.this.setResult(Setting.SETTING_REMIND_CLOCK_RESULT, intent);
				SettingRemindTimeAct.this.finish();
			}
		});
		buttoncancle.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				SettingRemindTimeAct.this.finish();
			}
		});
	}
	
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			
			}
		}
	};
	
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
}
