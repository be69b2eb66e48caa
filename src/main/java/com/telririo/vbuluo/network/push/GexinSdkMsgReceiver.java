package com.telririo.vbuluo.network.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.telririo.vbuluo.android.LoginAct;
import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.TabMainAct;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;

public class GexinSdkMsgReceiver extends BroadcastReceiver {
	private NotificationManager notificationManager;
	Context context=null;
	
	private FinalHttp finalHttp=null;
	private boolean countRetried = false;
	private boolean bindRetried = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GexinSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		// Kept in a field because the HTTP callbacks and retries use it after onReceive returns.
		this.context=context;
        finalHttp=new FinalHttp(); 
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				String data = new String(payload);
				Log.d("GexinSdkDemo", "Got Payload:" + data);
				
				// Must be assigned before showNotify, which posts through this field.
				notificationManager = (NotificationManager) context
						.getSystemService(android.content.Context.NOTIFICATION_SERVICE); 
				
				// showNotify reads element 1, so the payload must contain at least one "#####"
				// separator.
				String pushContent[]=data.split("#####");
				showNotify(context,pushContent);
				 
				
			}
			break;

		case 10002:
			String cid = bundle.getString("clientid");
			// The client id is stored before binding, so it is kept even when bind fails.
			// Exceptions from bind are swallowed.
			SpUtils.setToken(cid);
			try{
				bind(cid);
			}catch (Exception e) { 
			}			
			
			break;

		case 10006:
			String appid = bundle.getString("appid");
			String taskid = bundle.getString("taskid");
			String actionid = bundle.getString("actionid");
			String result = bundle.getString("result");
			long timestamp = bundle.getLong("timestamp");

			Log.d("GexinSdkDemo", "appid:" + appid);
			Log.d("GexinSdkDemo", "taskid:" + taskid);
			Log.d("GexinSdkDemo", "actionid:" + actionid);
			Log.d("GexinSdkDemo", "result:" + result);
			Log.d("GexinSdkDemo", "timestamp:" + timestamp);
			break;

		default:
			break;
		}
	}

	private void showNotify(Context context,String pushContent[]) {
		
		// Records that the next tab screen launch comes from a push.
		SharedPreUtils.setBooleanSharePre(context, "toTabMessageAct", "isFromPush", true);
		Notification notification = new Notification(); 
		// 设置图标
		notification.icon = R.drawable.ic_launcher; 
		// 设置通知的默认参数
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		// 设置状态栏显示
		notification.tickerText = pushContent[1]; 
		
		Intent intent = new Intent();
	    intent.setClass(context, TabMainAct.class);
	    	
	    notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

	    String notifyContent = pushContent[1];
	    // The PendingIntent to launch our activity if the user selects this notification
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	            intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.setLatestEventInfo(context, "V\u90e8\u843d", notifyContent, contentIntent);
	    // Id 0 is fixed, so each push replaces the previous notification and only the latest stays
	    // visible.
	    notificationManager.notify(0, notification);

	}
	public void getAllCummunityCount() {
		// 拼接用户请求的url
		String finalurl = null;
		try {
			finalurl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN
							+ "/notification/count");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalurl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				countRetried = false;
				int count = 0;
				List<Map<String, Integer>> CummunityCounts = Utils
						.JSONToList(t.toString());
				// A null or empty result leaves both the stored flag and the badge as they were.
				if (CummunityCounts != null && !CummunityCounts.isEmpty()){
					for (Map<String, Integer> map : CummunityCounts) {
						for (Iterator<String> iter = map.keySet().iterator(); iter
								.hasNext();) {
							String key = iter.next();
							// Counts for the current community are left out. Only unread counts
							// from other communities are summed.
							if (!key.equals(SpUtils.getCummunityid()))
								count += map.get(key);
						}
					}
					boolean isHasC;
					if (count > 0)
						isHasC = true;
					else
						isHasC = false;
					// The flag is saved before the badge changes, so the saved value and the
					// visible badge agree.
					SharedPreUtils.setBooleanSharePre(context,
							"isHasCummunityCount",
							"isHasCumCount",
							isHasC);
					if (isHasC)
						TabMainAct.isHasComCount.setVisibility(View.VISIBLE);
					else
						TabMainAct.isHasComCount.setVisibility(View.GONE);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 refreshes login info and retries. Each further 401 triggers another
				// refresh and retry.
				if (errorNo == 401 && !countRetried) {
					countRetried = true;
					LoginAct.getLoginInfo(context);
					getAllCummunityCount();
				} else {
					countRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * Registers the push client id with the server as an Android token through a signed URL.
	 */
	private void bind(final String cid){
		final FinalHttp fh =new FinalHttp();
		String url =  WebApi.DOMIAN+"/user/token";
		String finalurl = null;
		try {
			finalurl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		
		 
        AjaxParams ajaxParams= new AjaxParams();
        ajaxParams.put("token",cid);
        ajaxParams.put("type","android");
		fh.post(finalurl, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				bindRetried = false;
				super.onSuccess(t);
			}
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) { 
				// A 401 means the stored token or secret is stale. They are reloaded and the bind
				// is repeated with the same client id.
				if(errorNo==401 && !bindRetried){
					bindRetried = true;
					//获取新的token 和secret
					LoginAct.getLoginInfo(context);
					bind(cid);
				}else{
					bindRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}	
	
}
