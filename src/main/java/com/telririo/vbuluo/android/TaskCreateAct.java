/*
 * Lets the user type a title and create a task with an HMAC-signed POST, then opens
 * TaskCardDetailAct for the new card. onCreate reads an optional TList extra. When it is present,
 * the create button posts a JSON Card with list and board ids to "/card"; otherwise it posts just
 * the title to "/task". The unsent title is saved per user in the "taskFile" preferences whenever
 * the screen is left by the back icon or back key, and initUi restores it. A 401 reply triggers
 * one re-login and one retry per button press, controlled by authRetried.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;

/**
 * 添加任务
 */
public class TaskCreateAct extends Activity {
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	
	private EditText cardNameTex;
	private Button createBtn;
	private String cardTlistStr = "";
	private Button back;
	
	private FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private TList tList = null;
	private Intent intent = null;
	/**
	 * Limits the 401 retry to one per button press: the create click handler clears it, and the
	 * failure callbacks set it before retrying, so a second 401 stops instead of looping.
	 */
	private boolean authRetried = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_create_layout);

		finalHttp = new FinalHttp();
		
		// Must exist before handler receives SHOWDIALOG or REMOVEDIALOG, since handleMessage calls
		// it without a null check.
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		try {
			// With no extras, or an extra of another type, the exception is caught and tList stays
			// null, which sends the create button down the "/task" path.
			tList = (TList) getIntent().getExtras().get("tList");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		initUi();
		setListeners();
	}

	/**
	 * desc: 初始化ui
	 */
	private void initUi() {
		//修改topbar
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// Setting.TOPTABHEIGHT is in dp and is converted to pixels; the cast assumes the top bar's
		// parent is a LinearLayout.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		cardNameTex = (EditText) findViewById(R.id.task_card_title_tex);
		
		// The draft is keyed by the current user name, so each user gets back only their own
		// unsent title.
		String str = SharedPreUtils.getStrSharePre(context, "taskFile", SpUtils.getUserName());
		cardNameTex.setText(str);
		createBtn = (Button) findViewById(R.id.task_create_done_btn);

	}

	/**
	 * desc: 监听器设置
	 */
	private void setListeners() {
		//左上角返回图标点击事件
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The draft is saved before finishing so the text reappears next time; the back
				// key handler does the same.
				SharedPreUtils.setSharePre(context, "taskFile", SpUtils.getUserName(), cardNameTex.getText().toString());
				finish();
			}
		});

		// 创建按钮被点击
		createBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 生成卡片
				cardTlistStr = cardNameTex.getText().toString();
				// An empty title only shows a toast; no request is sent.
				if (!TextUtils.isEmpty(cardTlistStr)) {
					authRetried = false;
					if( tList != null){
						createTaskData(tList.getTlistId(), tList.getBoardId(), cardTlistStr);
					} else {
						createTaskData(cardTlistStr);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "任务标题不能为空！");
				}
			}
		});
		
		//监听任务标题控制输入字数
		cardNameTex.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// At 300 or more characters this only shows a warning each time the text changes;
				// it neither trims nor blocks input.
				if(cardNameTex.getText().length() >= 300){
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, context.getResources().getString(R.string.eidt_exceed_astrict_str));
				}
			}
		});

	}
	
	@Override  
    public boolean dispatchKeyEvent(KeyEvent event)  
    {  
        // The first ACTION_DOWN of BACK is consumed (returns true) after saving the draft and
        // finishing; repeats, key-up and all other keys go to the default dispatch.
        boolean flag = true ;  
        // 按下的如果是BACK，同时没有重复  
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  
                && event.getAction() == KeyEvent.ACTION_DOWN  
                && event.getRepeatCount() == 0)  
        {  
			SharedPreUtils.setSharePre(context, "taskFile", SpUtils.getUserName(), cardNameTex.getText().toString());
			finish();
        }  
        else  
        {  
            // 其余的走默认方法处理  
            flag = super.dispatchKeyEvent(event);  
        }  
        return flag;  
    } 

	/**
	 * desc: 在任务里面的创建
	 * 
	 * @param cardTitleStr
	 */
	public void createTaskData(String cardTitleStr) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/task");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
			// Sent as a plain "title" form field, unlike the board path, which sends a JSON body.
			params.put("title", cardTitleStr);
			finalHttp.post(finalUrlString, params, new AjaxCallBack() {
				@Override
				public void onSuccess(Object t) {
					Task card = JsonTools.fromJson(t.toString(), Task.class);
					Intent intent = new Intent();
					intent.setClass(context, TaskCardDetailAct.class);
					intent.putExtra("cardId", card.getCardId());
					// Only this path adds requestCode 3; the board path starts the same screen
					// with just cardId.
					intent.putExtra("requestCode", 3);
					startActivity(intent);
					finish();
					super.onSuccess(t);
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！");
					// Puts the last submitted title back in the field, since cardTlistStr holds
					// what was sent.
					cardNameTex.setText(cardTlistStr);

					// The failure toast shows even when a retry follows. Setting the flag before
					// calling the method again means a second 401 ends here.
					if (errorNo == 401 && !authRetried) {
						authRetried = true;
						LoginAct.getLoginInfo(context);
						createTaskData(cardTitleStr);
					}
					
					super.onFailure(t, errorNo, strMsg);
				}
			});

	}

	/**
	 * desc: 在看板里面的创建
	 * 
	 * @param tid
	 *            list Id
	 * @param bid
	 *            看板ID
	 * @param cardTitleStr
	 */
	public void createTaskData(final int tid, final int bid, final String cardTitleStr) {

		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}

		// The list id, board id and title are serialized together into a single "data" form field.
		Card task = new Card();
		task.setTlistId(tid);
		task.setBoardId(bid);
		task.setCardTitle(cardTitleStr);

		String value;
		AjaxParams params = new AjaxParams();
		try {
			// If serialization throws, the request is still posted, but without a "data" field.
			value = JsonTools.buildJsonStr(task);
			params.put("data", value);
		} catch (IOException e) {
			e.printStackTrace();
		}

		finalHttp.post(finalUrlString, params, new AjaxCallBack() {
			@Override
			public void onSuccess(Object t) {
				Task card = JsonTools.fromJson(t.toString(), Task.class);
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);
				intent.putExtra("cardId", card.getCardId());
				startActivity(intent);
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！");

				// Same one-shot re-login and retry as the task path, reusing the captured final
				// arguments.
				if (errorNo == 401 && !authRetried) {
					authRetried = true;
					LoginAct.getLoginInfo(context);
					createTaskData(tid, bid, cardTitleStr);
				}
				
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private IProgressDialog proDialog;
	/**
	 * Message codes for handler: SHOWDIALOG shows proDialog and REMOVEDIALOG dismisses it; any
	 * other code is ignored.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Umeng session tracking; it is paired with MobclickAgent.onPause in onPause.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
