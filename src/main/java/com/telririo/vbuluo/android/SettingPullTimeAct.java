/*
 * Lets the user pick a date and time on a wheel picker and hands the chosen text back to the
 * caller. onCreate shows the incoming "str1" text as the current label, then builds the wheel,
 * sizes the top bar and wires the buttons. Confirm copies the wheel's time into duetimeStr and
 * updates the label half a second later, and cancel resets the label the same way. The back button
 * and the hardware back key both return duetimeStr under "str1" with the SETTINGCLOCKRESULT code
 * and close the screen.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.ui.view.wheelclock.WheelMain;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.umeng.analytics.MobclickAgent;

public class SettingPullTimeAct extends Activity
{
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private Button back;
	/**
	 * Text passed in by the caller under "str1". It stays on taskTimeTex until the user confirms
	 * or cancels.
	 */
	String msg = "";
	/**
	 * Last time confirmed on the wheel. It stays empty until confirm is pressed, so leaving
	 * without confirming returns an empty string.
	 */
	String duetimeStr = "";
	private TextView taskTimeTex;
	private long duetimeL;
	
	public Button buttonsure, buttoncancle;
	public View timePicker1;
	public WheelMain wheelMain;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_pull_time_layout);
		// getExtras() must return a bundle here, so the caller has to start this screen with
		// extras.
		msg = this.getIntent().getExtras().getString("str1");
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
		// The cast requires the top bar's parent to be a LinearLayout. Its height is set to the
		// fixed top-tab height, converted from dip to pixels.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		int height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		linearParams.height = height;
		back = (Button) findViewById(R.id.back_btn);
		
		taskTimeTex = (TextView) findViewById(R.id.task_time_tex);
		taskTimeTex.setText(msg);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the first key-down of a back press is handled, so key repeats from holding the key
		// do not set the result again.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(context, TaskCardDetailAct.class);

			Bundle bundle = new Bundle();
			bundle.putString("str1", duetimeStr);
			intent.putExtras(bundle);
			setResult(Setting.SETTINGCLOCKRESULT, intent);
			this.finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	private void setListeners() {
		
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);

				Bundle bundle = new Bundle();
				bundle.putString("str1", duetimeStr);
				intent.putExtras(bundle);
				setResult(Setting.SETTINGCLOCKRESULT, intent);
				SettingPullTimeAct.this.finish();
				
			}
		});
		buttonsure.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Cancel does not clear this value, so a time confirmed earlier is still returned
				// on back.
				duetimeStr = wheelMain.getTime();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run()
					{
						taskTimeTex.setText(duetimeStr);
					}
				},500);
				
			}
		});
		buttoncancle.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run()
					{
						taskTimeTex.setText("设置时间");
						
					}
				},500);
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
