/*
 * Lets the user pick a due date and time on a wheel picker and returns it to the calling screen as
 * milliseconds under the extra "duetimeL". The caller's "requestCode" extra (0, 1 or 2) chooses
 * the result code and target class of the reply, and only code 0 also posts the change to the
 * server through setDueTime. The back key and the back bar return the time that confirm parsed
 * into duetimeL, or the task's stored due time if confirm never ran. Confirm reads the wheel, and
 * cancel waits 500 ms before replying. The handlers share the duetimeStr and duetimeL fields.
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

import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.view.wheelclock.WheelMain;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.codec.DecoderException;

public class SettingTaskTimeAct extends Activity{
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	
	public View timePicker1;
	public WheelMain wheelMain;
	
	public Button buttonsure;
	public Button buttoncancle;
	private TextView taskTimeTex;
	
	/**
	 * Filled from the "task" extra; initUi and the back handlers dereference it, so the caller
	 * must always supply it.
	 */
	private Task task = null;
	/**
	 * Defaults to 0 when the extra is absent, which selects the TaskCardDetailAct reply path.
	 */
	private int requestCode = 0;
	
	private FinalHttp finalHttp;
	private CheckNetwork online;
	
	/**
	 * Millisecond due time put into every reply; it is updated only when duetimeStr parses to a
	 * non-null Date.
	 */
	private long duetimeL;
	
	/**
	 * Stays empty until confirm is pressed; empty tells the back handlers to fall back to the
	 * task's stored due time.
	 */
	String duetimeStr = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_task_time_layout);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(context);
		
		requestCode = this.getIntent().getIntExtra("requestCode", 0);	
		task = (Task) getIntent().getExtras().get("task");
		
		initUi();
		setListeners();
	}

	private void initUi(){	
		
		timePicker1 = findViewById(R.id.timePicker1);
		wheelMain = new WheelMain(timePicker1);
		// Sets up the wheels; it runs before any handler calls wheelMain.getTime().
		wheelMain.initDateTimePicker();
		
		buttonsure = (Button) findViewById(R.id.buttonsure);
		buttoncancle = (Button) findViewById(R.id.buttoncancle);
		
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The cast assumes the top bar's parent is a LinearLayout; its height is the dp constant
		// converted to pixels for this screen.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		
		taskTimeTex = (TextView)findViewById(R.id.task_time_tex);
		String s="";
		// A due time of 0 means none is set, so the not-set label is shown instead of a formatted
		// time.
		if(task.getDueTime()!=0){
			 s = DateUtils.parseTimeToStr(task.getDueTime()); 
		}else{
		   s = "未设置"; 
		}
		taskTimeTex.setText(s);
		
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacts only to the first down event of the back key, so key repeats and the up event
		// cannot trigger a second finish.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK  
				&& event.getAction() == KeyEvent.ACTION_DOWN  
				&& event.getRepeatCount() == 0){
			// strToDate can return null, and then duetimeL keeps its previous value.
			Date nowd = DateUtils.strToDate(duetimeStr);
		    if(nowd!=null)duetimeL = nowd.getTime();
		    Intent intent = new Intent();
		    // For example, with no confirm beforehand duetimeStr is "" and the task's own due time
		    // is returned unchanged.
		    duetimeL = (duetimeStr.equals(""))?task.getDueTime():duetimeL;
		    // A requestCode outside 0 to 2 sets no result, and the activity just finishes.
		    if(requestCode == 0){
		    	intent.setClass(context, TaskCardDetailAct.class);
			    Bundle bundle = new Bundle();
			    bundle.putLong("duetimeL", duetimeL);
			    intent.putExtras(bundle);
			    setResult(Setting.SETTINGCLOCKRESULT, intent);
		    }else if(requestCode == 1){
		    	intent.setClass(context, SyncCalendarAct.class);
			    Bundle bundle = new Bundle();
			    bundle.putLong("duetimeL", duetimeL);
			    intent.putExtras(bundle);
			    setResult(Setting.SETTINGCALENDARCLOCKRESULT, intent);
		    }else if(requestCode == 2){
		    	intent.setClass(context, SyncCalendarAct.class);
			    Bundle bundle = new Bundle();
			    bundle.putLong("duetimeL", duetimeL);
			    intent.putExtras(bundle);
			    setResult(Setting.SETTING_CALENDAR_END_CLOCK_RESULT, intent);
		    }
		    finish();
		    // Returning true consumes the event, so the default back handling does not run as
		    // well.
		    return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void setListeners(){
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same resolution as the back key path, triggered by the top bar's back area.
				Date nowd = DateUtils.strToDate(duetimeStr);
			    if(nowd!=null)duetimeL = nowd.getTime();
			    Intent intent = new Intent();
			    duetimeL = (duetimeStr.equals(""))?task.getDueTime():duetimeL;
			    if(requestCode == 0){
			    	intent.setClass(context, TaskCardDetailAct.class);
				    Bundle bundle = new Bundle();
				    bundle.putLong("duetimeL", duetimeL);
				    intent.putExtras(bundle);
				    setResult(Setting.SETTINGCLOCKRESULT, intent);
			    }else if(requestCode == 1){
			    	intent.setClass(context, SyncCalendarAct.class);
				    Bundle bundle = new Bundle();
				    bundle.putLong("duetimeL", duetimeL);
				    intent.putExtras(bundle);
				    setResult(Setting.SETTINGCALENDARCLOCKRESULT, intent);
			    }else if(requestCode == 2){
			    	intent.setClass(context, SyncCalendarAct.class);
				    Bundle bundle = new Bundle();
				    bundle.putLong("duetimeL", duetimeL);
				    intent.putExtras(bundle);
				    setResult(Setting.SETTING_CALENDAR_END_CLOCK_RESULT, intent);
				}
			    finish();
			}
			
		});
		
		buttonsure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The wheel's text is kept in duetimeStr, so a later back press would reuse it.
				duetimeStr = wheelMain.getTime();
				Date nowd = DateUtils.strToDate(duetimeStr);
				taskTimeTex.setText(DateUtils.formatter(nowd));
				Date nowd1 = DateUtils.strToDate(duetimeStr);
				if(nowd1!=null)duetimeL = nowd1.getTime();
				Intent intent = new Intent();
				if(requestCode == 0){
					// The server value is in seconds, for example 1700000000123 ms becomes
					// "1700000000".
					setDueTime(String.valueOf(nowd.getTime()/1000));
					intent.setClass(context, TaskCardDetailAct.class);
				    Bundle bundle = new Bundle();
				    bundle.putLong("duetimeL", duetimeL);
				    intent.putExtras(bundle);
				    setResult(Setting.SETTINGCLOCKRESULT, intent);
			    }else if(requestCode == 1){
			    	intent.setClass(context, SyncCalendarAct.class);
				    Bundle bundle = new Bundle();
				    bundle.putLong("duetimeL", duetimeL);
				    intent.putExtras(bundle);
				    setResult(Setting.SETTINGCALENDARCLOCKRESULT, intent);
			    }else if(requestCode == 2){
			    	intent.setClass(context, SyncCalendarAct.class);
				    Bundle bundle = new Bundle();
				    bundle.putLong("duetimeL", duetimeL);
				    intent.putExtras(bundle);
				    setResult(Setting.SETTING_CALENDAR_END_CLOCK_RESULT, intent);
				}
				finish();
			
			}
			
		});
		
		buttoncancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label change stays visible for 500 ms before the reply is set and the
				// activity finishes.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						taskTimeTex.setText("设置时间");
						Intent intent = new Intent();
						if(requestCode == 0){
							// Sends "0" as the card's due value for callers using code 0.
							setDueTime(String.valueOf(0));
							intent.setClass(context, TaskCardDetailAct.class);
						    Bundle bundle = new Bundle();
						    // duetimeL is sent as currently held; this handler does not reset it.
						    bundle.putLong("duetimeL", duetimeL);
						    intent.putExtras(bundle);
						    setResult(Setting.SETTINGCLOCKRESULT, intent);
					    }else if(requestCode == 1){
					    	intent.setClass(context, SyncCalendarAct.class);
						    Bundle bundle = new Bundle();
						    bundle.putLong("duetimeL", duetimeL);
						    intent.putExtras(bundle);
						    setResult(Setting.SETTINGCALENDARCLOCKRESULT, intent);
					    }else if(requestCode == 2){
					    	intent.setClass(context, SyncCalendarAct.class);
						    Bundle bundle = new Bundle();
						    bundle.putLong("duetimeL", duetimeL);
						    intent.putExtras(bundle);
						    setResult(Setting.SETTING_CALENDAR_END_CLOCK_RESULT, intent);
						}
						finish();
					}
				},500);
			}			
		});
	
	}
	
	
	/**
	 * 设置卡片到期时间
	 */
	public void setDueTime(String duetime){
		String finalUrlString = null;
		// The request URL is signed with the stored access token and token secret for this card's
		// path; on an encoding or decoding exception the trace is printed and finalUrlString stays
		// null.
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN+"/card/"+task.getCardId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		// The body carries the action name and the due value as a string of seconds.
		params.put("action", "setdue");
		params.put("data", duetime);
		// Both callbacks only call super, so the response is not read and the activity may finish
		// before it arrives.
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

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
	
	/**
	 * Created while the activity is constructed on the main thread, so the delayed cancel runnable
	 * runs there; handleMessage acts on no message types.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			default:
				break;
			}
			
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the Umeng analytics session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
