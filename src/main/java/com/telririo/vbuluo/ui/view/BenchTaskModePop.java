/*
 * Offers a drop-down chooser of list, calendar and board modes anchored below a view, with each
 * mode exposed as a public TextView the caller can listen on once ShowWin has run. ShowWin starts
 * by closing any window it still holds, so repeated calls do not stack windows held by this
 * instance; it then inflates, shows and binds the entries. The public popIsShow field and
 * popIsShow() report whether the window is open.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;

public class BenchTaskModePop {
	private Context context;
	public TextView listModeTex,calendarModeTex,boardModeTex;	
	private PopupWindow mPopupWindow;
	public View view;
	public boolean popIsShow=false;
	private Handler handler;
	
	public BenchTaskModePop(Context context,View view,Handler handler) {
		this.context=context;
		this.mPopupWindow=null;
		this.view=view;
		this.handler=handler;
	}
	/**
	 * Returns at once when no window is held; otherwise it closes the window, clears the flag and
	 * forgets the window.
	 */
	public void dismiss() {
		if(mPopupWindow!=null){
			mPopupWindow.setFocusable(false);
			popIsShow=false;
			mPopupWindow.dismiss();
			mPopupWindow=null;
		}	
	}
	public void ShowWin() {
		dismiss();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View foot_popupwindwow = inflater.inflate(R.layout.bench_task_popwindow,
				 null);
		// Width and height -2 request wrap content.
		mPopupWindow=new PopupWindow(foot_popupwindwow,-2,-2);
		//使剩下的widget不可以被选择 
		mPopupWindow.setFocusable(true);
		//监听点击事件
		mPopupWindow.getContentView().setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch is consumed; the flag is cleared and the window closed.
				popIsShow=false;
				mPopupWindow.dismiss();
				return true;
			}
		});
		mPopupWindow.showAsDropDown(view);	
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();
		popIsShow=true;
		listModeTex=(TextView)foot_popupwindwow.findViewById(R.id.list_mode_tex);	
		calendarModeTex=(TextView)foot_popupwindwow.findViewById(R.id.calendar_mode_tex);	
		boardModeTex=(TextView)foot_popupwindwow.findViewById(R.id.board_mode_tex);	
		mPopupWindow.setOutsideTouchable(false); 
		// Focus on the content view routes key presses to the OnKeyListener installed below.
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
	
		mPopupWindow.getContentView().setFocusable(true);
		mPopupWindow.getContentView().requestFocus();  
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {  
		    @Override  
		    public boolean onKey(View v, int keyCode, KeyEvent event) {  
		     if(event.getAction() ==  KeyEvent.ACTION_DOWN){  
		      switch(keyCode){  
		   case KeyEvent.KEYCODE_BACK:  
		    popIsShow=false;
		    break;  
		      }  
		     } 
		     // Any key event closes the window and clears popIsShow.
		     popIsShow=false;
		     mPopupWindow.dismiss();
		     return false;  
		    }  
		   });  		
	}
	/**
	 * Reads the same flag as the public field.
	 */
	public boolean popIsShow(){
		return popIsShow;
	}
}
