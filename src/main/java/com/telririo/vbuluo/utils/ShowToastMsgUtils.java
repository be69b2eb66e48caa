/*
 * Shows short on-screen messages. showCustomMsg inflates a custom layout and shows it through one
 * static Toast that is reused across calls, while showTaskQueueMsg shows a standard Toast.
 */
package com.telririo.vbuluo.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.android.R;

public class ShowToastMsgUtils {
	
	private static Toast mToast = null;
	private static View layout = null;
	private static TextView text1=null;
	private static LayoutInflater inflater = null;
	private  Context mContext;
	
	public ShowToastMsgUtils(Context mContext) {
		this.mContext = mContext;
		}
	
	/**
	 * A fresh layout is inflated on each call and set on the shared Toast, so only the newest text
	 * shows. length goes straight to setDuration, so pass Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public static  void showCustomMsg(Context mContext,int length,String msg){
        // The application context is used for inflating and for the Toast, so the static fields do
        // not hold the calling activity.
        inflater = LayoutInflater.from(mContext.getApplicationContext());
        layout =inflater.inflate(R.layout.custom_toast, null);
		text1 = (TextView) layout.findViewById(R.id.tvTextToast);
		text1.setText(msg);

		// Gravity and the 50dp top offset are set only when the Toast is first created; later
		// calls reuse it and change just the view and the duration.
		if(mToast==null){
          mToast =new Toast(mContext.getApplicationContext());
          mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,DensityUtil.dip2px(mContext, 50.0f));
          mToast.setDuration(length);

          mToast.setView(layout);
		}else{
			mToast.setView(layout);
			mToast.setDuration(length);
		}
		mToast.show();

         
        }
	
	/**普通Toast提示*/
	public  static  void showTaskQueueMsg(Context context,int duration,String msg){
		Toast.makeText(context, msg, duration).show();
	}
}
