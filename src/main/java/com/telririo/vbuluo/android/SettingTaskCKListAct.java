/*
 * Shows and edits the checklists of one task card, talking to the server through HMAC-signed URLs.
 * onCreate reads the Task extra, builds the views and fetches the card detail; each returned
 * checklist becomes a view through addCKListView, whose rows are built by createCKLItems and
 * createTDLItem. Adding, checking, unchecking and deleting items also update the on-screen
 * "done/all" text from per-checklist counts kept in shared preferences under the checklist id. The
 * running totals itemTotal and itemCompleted are returned to TaskCardDetailAct as the result by
 * both the back link and the back key. The handler shows and dismisses the progress dialog on the
 * main thread.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.CheckList;
import com.telririo.vbuluo.model.CheckListItem;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.MyCustomTDLItemView;
import com.telririo.vbuluo.ui.view.MyCustomTDLView;
import com.telririo.vbuluo.utils.CustomDialog;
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
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

public class SettingTaskCKListAct extends Activity{
	/**
	 * The activity itself, used as the Context for dialogs, toasts, preferences and the views
	 * built here.
	 */
	private Context context = SettingTaskCKListAct.this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private Button back;
	private LinearLayout customTDLLinear;
	private Button addTDLViewBtn;
	private IProgressDialog proDialog;
	private FinalHttp finalHttp;
	private CheckNetwork online;
	public static final int NOTNETWORK = 1110;
	public static final int HASNEWVERSON = 1111;
	/**
	 * Codes for handler: SHOWDIALOG shows proDialog and REMOVEDIALOG dismisses it; the network
	 * requests below pair them around slow work.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	/**
	 * Item counts across all checklists of the task. createCKLItems adds to them as each list
	 * loads, the add, check, uncheck and delete handlers adjust them, getRemoveTaskData recounts
	 * them, and they are sent back as result extras.
	 */
	private int itemTotal = 0;
	private int itemCompleted = 0;
	
	private int proMax = 100;

	private int allckItemNum = 0;
	private int ckItemNum = 0;
	
	private  boolean isRemoveCK = false;
	/**
	 * Allows a single retry of getTaskData after a 401. It is cleared on success or after the
	 * second failure, so a later call can retry once again.
	 */
	private boolean taskRetried = false;
	private boolean removeTaskRetried = false;

	
	private Task task = null;
	private ArrayList<CheckList> cklists = null;
	/**
	 * Created while the activity is constructed on the main thread, so its messages and posted
	 * runnables run there.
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

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_task_cklist_layout);
		proDialog = new IProgressDialog(context);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(this.context);
		// The starting intent must carry a Task under "task". Only its card id is used before
		// getTaskData replaces it with the server's copy.
		task = (Task) getIntent().getExtras().get("task");
		initUi();
		setListeners();
		// Shows the dialog before the request; both getTaskData callbacks dismiss it.
		handler.sendEmptyMessage(SHOWDIALOG);
		getTaskData();
	}

	private void initUi() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// Sets the top bar height from Setting.TOPTABHEIGHT in dip, converted to pixels. The cast
		// requires the bar's parent to be a LinearLayout.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		customTDLLinear = (LinearLayout) findViewById(R.id.custom_TDL_linear);
		addTDLViewBtn = (Button) findViewById(R.id.add_tdl_btn);
	}

	private void setListeners() {
		// Touching the list area moves focus to the container, so an EditText being edited loses
		// focus and its focus listener sends the rename. Returning false lets the touch carry on
		// to other handlers.
		customTDLLinear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				customTDLLinear.setFocusable(true);
				customTDLLinear.setFocusableInTouchMode(true);
				customTDLLinear.requestFocus();
				return false;
			}
		});

		addTDLViewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (online.online()) {
					// Creates a new checklist on the server with a fixed default title; the user
					// can rename it afterwards.
					createCKList("子任务");
				} else {
					CustomDialog.showSetNetWorksDialog(context);
				}
			}
		});
		
		// Returns the current totals to the card detail screen, as dispatchKeyEvent does for the
		// back key.
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context,TaskCardDetailAct.class);
				intent.putExtra("itemTotal", itemTotal);
				intent.putExtra("itemCompleted", itemCompleted);
				setResult(Setting.SETTINGCKLISTRESULT, intent);
				finish();
			}
		});
	}
	
	/**
	 * Signed GET of the card detail with flag=UC. On success it replaces task with the server copy
	 * and adds one checklist view per list. getChecklists must not return null here.
	 */
	private void getTaskData(){
		String signedUrl = null;
		try {
			signedUrl = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + task.getCardId()+"/detail?flag=UC");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(signedUrl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				taskRetried = false;
				task = JsonTools.fromJson(t.toString(), Task.class);
				if(!task.getChecklists().isEmpty()){
					cklists = task.getChecklists();
					for(CheckList ck : cklists){
						addCKListView(ck);
					}
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Example: the first 401 sets taskRetried, refreshes the login through
				// LoginAct.getLoginInfo and reissues the request. If the retry also fails with
				// 401, the flag is reset and no third attempt is made.
				if(errorNo == 401 && !taskRetried){
					taskRetried = true;
					LoginAct.getLoginInfo(context);
					getTaskData();
				}else{
					taskRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
    /**
     * Fetches one checklist and rebuilds its item rows and "done/all" text. It works like
     * createCKLItems but leaves itemTotal and itemCompleted unchanged, and it dismisses the
     * progress dialog when done.
     */
    public void getCKList(final LinearLayout  itemLinear,final TextView tdlPercentTex , int checkId, final boolean isDelItem ){
    	String signedUrl = null;
		try {
			signedUrl = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/checklist/" + checkId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(signedUrl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				CheckList ck = JsonTools.fromJson(t.toString(), CheckList.class);
				if(ck != null){
					int allitemNum ;
					int completedNum ;
					itemLinear.removeAllViews();
					itemLinear.invalidate();
					allitemNum = ck.getItemList().size();
					completedNum = 0;
					final String shareKey = String.valueOf(ck.getCheckId());
					for(int i = 0; i < ck.getItemList().size(); i++){
						final CheckListItem ckItem = ck.getItemList().get(i);
						// getCompleted is an object compared with equals, so 1 means done; a null
						// value would throw here.
						if(ckItem.getCompleted().equals(1)){
							completedNum++;
						}
						
						createTDLItem(itemLinear, tdlPercentTex, ckItem, shareKey, isDelItem);
					}
					// Stores the list's counts under its id. Later handlers read and adjust these
					// values instead of counting rows again.
					SharedPreUtils.setSharePre(context, "CKitemcompletedNum", shareKey, completedNum);
					SharedPreUtils.setSharePre(context, "AllCKitemNum", shareKey, allitemNum);	
					tdlPercentTex.setText(completedNum + "/" + allitemNum);
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建CheckList失败！");
				super.onFailure(t, errorNo, strMsg);
			}

		});
    }
    
    
    /**
     * POSTs a CheckList holding the card id and the title, as JSON in "data". The server's reply,
     * which carries the new checklist id, becomes a view; if the reply cannot be parsed, a failure
     * toast is shown and no view is added.
     */
    public void createCKList(String content) {
		String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/checklist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		CheckList checkList = new CheckList();
		checkList.setCardId(task.getCardId());
		checkList.setCheckTitle(content);// 生成标题
		try {
			params.put("data", JsonTools.buildJsonStr(checkList));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		finalHttp.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				CheckList ck = JsonTools
						.fromJson(t.toString(), CheckList.class);
				if(ck == null){
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建CheckList失败！");
				}else{
					addCKListView(ck);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建CheckList失败！");
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
    
    /**
     * POSTs action=rename with the new title. The caller has already changed the local title, so a
     * failure only shows a toast and the screen keeps the new text.
     */
    public void renameCKList(int checkId , String content){
    	String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/checklist/" + checkId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "rename");
		params.put("data", content);
		
		finalHttp.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "修改CheckList成功！");
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "修改CheckList失败！");
				super.onFailure(t, errorNo, strMsg);
			}
		});
    }
    
    /**
     * Same rename request as renameCKList, but for a single item under /checkitem.
     */
    public void renameCKListItem(int itemId , String content){
    	String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/checkitem/" + itemId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "rename");
		params.put("data", content);
		
		finalHttp.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "修改成功！");
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "修改失败！");
				super.onFailure(t, errorNo, strMsg);
			}
		});
    }

	/**
	 * POSTs a new item as JSON. On success it adds a row with check images, raises the stored
	 * total for shareKey and raises itemTotal. The done count is unchanged because a new item
	 * starts unchecked. Example: 2/5 becomes 2/6.
	 */
	public void createCKListItem(int checkId, String content, final LinearLayout  itemLinear, final TextView tdlPercentTex , final String shareKey) {
		String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/checkitem");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		CheckListItem listItem = new CheckListItem();
		listItem.setCheckId(checkId);
		listItem.setItemName(content);
		try {
			params.put("data", JsonTools.buildJsonStr(listItem));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		finalHttp.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				CheckListItem ckItem = JsonTools
						.fromJson(t.toString(), CheckListItem.class);
				if(ckItem != null){
					createTDLItem(itemLinear, tdlPercentTex, ckItem, shareKey, false);
					// These preference values were written by createCKLItems when the list was
					// built.
					int allNum = SharedPreUtils.getIntSharePre(context , "AllCKitemNum" , shareKey);
					int cNum = SharedPreUtils.getIntSharePre(context , "CKitemcompletedNum" , shareKey);
					allNum++;
					SharedPreUtils.setSharePre(context, "AllCKitemNum", shareKey, allNum);
					tdlPercentTex.setText(cNum + "/" + allNum);
					itemTotal++;
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	/**
	 * Runs after a checklist is deleted. It fetches the card again and recounts itemTotal and
	 * itemCompleted from scratch, without changing any views. Example: lists holding [done, not
	 * done] and [done] give a total of 3 and 2 completed. It retries once on 401, like
	 * getTaskData.
	 */
	public void getRemoveTaskData(){
		String signedUrl = null;
		try {
			signedUrl = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + task.getCardId()+"/detail?flag=UC");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(signedUrl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				removeTaskRetried = false;
				itemTotal = 0;
				itemCompleted = 0;
				task = JsonTools.fromJson(t.toString(), Task.class);
				if(!task.getChecklists().isEmpty()){
					cklists = task.getChecklists();
					for(CheckList ck : cklists){
						for(int i = 0; i < ck.getItemList().size(); i++){
							itemTotal++;
							CheckListItem ckItem = ck.getItemList().get(i);
							if(ckItem.getCompleted().equals(1)){
								itemCompleted++;
							}
						}
					}
					
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if(errorNo == 401 && !removeTaskRetried){
					removeTaskRetried = true;
					LoginAct.getLoginInfo(context);
					getRemoveTaskData();
				}else{
					removeTaskRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	/**
	 * POSTs action=remove. On success it drops the list's view and calls getRemoveTaskData, whose
	 * callback dismisses the dialog shown by the delete click; on failure the dialog is dismissed
	 * here.
	 */
	public void removeCKList(final MyCustomTDLView tdlView, int ckId ){
    	String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/checklist/" + ckId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "remove");
		finalHttp.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				customTDLLinear.removeView(tdlView);
				customTDLLinear.invalidate();
				getRemoveTaskData();
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "删除CheckList失败！");
				super.onFailure(t, errorNo, strMsg);
			}
		});
    }
	
	/**
	 * The row is removed only after the server confirms. The counts were already lowered by the
	 * caller before the request was sent.
	 */
	public void removeCKItem(final LinearLayout itemLinear, final MyCustomTDLItemView tdlItemView, int ckItemId ){
    	String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/checkitem/" + ckItemId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "remove");
		finalHttp.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				itemLinear.removeView(tdlItemView);
				itemLinear.invalidate();
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "删除失败！");
				super.onFailure(t, errorNo, strMsg);
			}
		});
    }
	
	/**
	 * action is "check" or "uncheck". The reply is not used, because the callers update the images
	 * and counts straight away.
	 */
	public void ChekOrUnCheckItem(int itemId , String action){
    	String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/checkitem/" + itemId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", action);
		finalHttp.post(url, params, new AjaxCallBack<Object>() {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the Enter key, super.onKeyDown is skipped and the event is reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_ENTER) { //屏蔽回车键
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Clears itemLinear and adds one row per item, then writes the list's counts to preferences
	 * and shows them as "done/all". It is called once per list from addCKListView; running it
	 * again for the same list would add its items to the totals a second time.
	 */
	public void createCKLItems(LinearLayout  itemLinear, TextView tdlPercentTex , CheckList ck, final boolean isDelItem){
		int allitemNum ;
		int completedNum ;
					itemLinear.removeAllViews();
					itemLinear.invalidate();
					allitemNum = ck.getItemList().size();
					completedNum = 0;
					final String shareKey = String.valueOf(ck.getCheckId());
					for(int i = 0; i < ck.getItemList().size(); i++){
						// Example: a list with items completed 1, 0, 1 adds 3 to itemTotal and 2
						// to itemCompleted, and shows "2/3".
						itemTotal++;
						final CheckListItem ckItem = ck.getItemList().get(i);
						if(ckItem.getCompleted().equals(1)){
							completedNum++;
							itemCompleted++;
						}
						
						createTDLItem(itemLinear, tdlPercentTex, ckItem, shareKey, isDelItem);
					}
					SharedPreUtils.setSharePre(context, "CKitemcompletedNum", shareKey, completedNum);
					SharedPreUtils.setSharePre(context, "AllCKitemNum", shareKey, allitemNum);	
					tdlPercentTex.setText(completedNum + "/" + allitemNum);
    }
	
	/**
	 * One checklist (check_list_layout): its title, renamed when it loses focus; its items and
	 * "x/y"; a field that adds an item; the delete image removes the whole list.
	 */
	private void addCKListView(final CheckList ck) {
		final MyCustomTDLView tdlView = new MyCustomTDLView(context);
		final EditText titleEdit = (EditText) tdlView.findViewById(R.id.tdl_title_edit);
		final TextView percentTex = (TextView) tdlView.findViewById(R.id.tdl_percent_tex);
		final LinearLayout itemLinear = (LinearLayout) tdlView.findViewById(R.id.tdl_item_linear);
		final EditText addEdit = (EditText) tdlView.findViewById(R.id.tdl_item_add_edit);
		titleEdit.setText(ck.getCheckTitle());
		// isDelItem is false, so each row shows a check image and hides its delete button.
		createCKLItems(itemLinear, percentTex, ck, false);
		titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String title = titleEdit.getText().toString().trim();
				// Renames only when focus is lost and the trimmed title is non-empty and
				// different. ck is updated first, so a later focus loss with the same text sends
				// nothing.
				if (!hasFocus && !TextUtils.isEmpty(title) && !title.equals(ck.getCheckTitle())) {
					ck.setCheckTitle(title);
					renameCKList(ck.getCheckId(), title);
				}
			}
		});
		// Any editor action submits the trimmed text and empty text is ignored. The field is
		// cleared before the server replies, and returning true consumes the action.
		addEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String name = addEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(name)) {
					createCKListItem(ck.getCheckId(), name, itemLinear, percentTex, String.valueOf(ck.getCheckId()));
					addEdit.setText("");
				}
				return true;
			}
		});
		tdlView.findViewById(R.id.del_tdl_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown here and dismissed later by removeCKList's failure path or by
				// getRemoveTaskData.
				handler.sendEmptyMessage(SHOWDIALOG);
				removeCKList(tdlView, ck.getCheckId());
			}
		});
		customTDLLinear.addView(tdlView);
	}

	/**
	 * Builds one item row. With isDelItem true it shows only the delete button; otherwise it shows
	 * the finished or unfinished image based on completed being 1 or 0. Any other value leaves
	 * both images as the layout sets them.
	 */
	private void createTDLItem(final LinearLayout  itemLinear,final TextView tdlPercentTex, final CheckListItem ckItem, final String shareKey, final boolean isDelItem) {
		final MyCustomTDLItemView tdlItemView = new MyCustomTDLItemView(context);
		final EditText tdlItemEdit = (EditText) tdlItemView.findViewById(R.id.tdl_item_edit_1);
		final ImageView unfinishedImg = (ImageView) tdlItemView.findViewById(R.id.tdl_unfinished_img);
		final ImageView finishImg = (ImageView) tdlItemView.findViewById(R.id.tdl_finish_img);
		Button delTDLItemBtn = (Button) tdlItemView.findViewById(R.id.delTDLItemLayout);
		if(!isDelItem){
			delTDLItemBtn.setVisibility(View.GONE);
			if(ckItem.getCompleted().equals(0)){
				finishImg.setVisibility(View.GONE);
				unfinishedImg.setVisibility(View.VISIBLE);
				tdlItemEdit.setTextColor(context.getResources().getColor(R.color.cklDefcolor));
			}else if(ckItem.getCompleted().equals(1)){
				unfinishedImg.setVisibility(View.GONE);
				finishImg.setVisibility(View.VISIBLE);
				tdlItemEdit.setTextColor(context.getResources().getColor(R.color.cklSelcolor));
			}
		}else{
			finishImg.setVisibility(View.GONE);
			unfinishedImg.setVisibility(View.GONE);
			delTDLItemBtn.setVisibility(View.VISIBLE);
		}

		// Checking sends "check" and updates the screen without waiting for the reply. It raises
		// the stored done count and itemCompleted; example: 2/5 becomes 3/5.
		unfinishedImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChekOrUnCheckItem(ckItem.getItemId(),"check");
				unfinishedImg.setVisibility(View.GONE);
				finishImg.setVisibility(View.VISIBLE);
				ckItem.setCompleted(1);
				int allNum = SharedPreUtils.getIntSharePre(context , "AllCKitemNum" , shareKey);
				int cNum =SharedPreUtils.getIntSharePre(context , "CKitemcompletedNum" , shareKey);
				cNum++;
				SharedPreUtils.setSharePre(context, "CKitemcompletedNum", shareKey, cNum);	
				tdlItemEdit.setTextColor(context.getResources().getColor(R.color.cklSelcolor));
				tdlPercentTex.setText(cNum + "/" + allNum);
				itemCompleted++;
			}
		});
		// Unchecking is the reverse of the check handler: it sends "uncheck" and, for example, 3/5
		// becomes 2/5.
		finishImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChekOrUnCheckItem(ckItem.getItemId(),"uncheck");
				unfinishedImg.setVisibility(View.VISIBLE);
				finishImg.setVisibility(View.GONE);
				ckItem.setCompleted(0);
				int cNum =SharedPreUtils.getIntSharePre(context , "CKitemcompletedNum" , shareKey);
				int allNum = SharedPreUtils.getIntSharePre(context , "AllCKitemNum" , shareKey);
				cNum--;
				SharedPreUtils.setSharePre(context, "CKitemcompletedNum", shareKey, cNum);	
				tdlItemEdit.setTextColor(context.getResources().getColor(R.color.cklDefcolor));
				tdlPercentTex.setText(cNum + "/" + allNum);
				itemCompleted--;
			}
		});
		tdlItemEdit.setText(ckItem.getItemName());
		tdlItemEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
						String itemEditStr = tdlItemEdit.getText().toString().trim();
						String oldStr = ckItem.getItemName();
						// getItemName must not be null here. The local name is updated before the
						// request, so the same text is not sent again.
						if((!TextUtils.isEmpty(itemEditStr)) && (!oldStr.equals(itemEditStr))){
							ckItem.setItemName(itemEditStr);
							renameCKListItem(ckItem.getItemId(), itemEditStr);
						}
				}
			}
		});
		
		// Works only when online. The work runs on the main thread through handler.post: it sends
		// the remove request and adjusts the counts at once. Example: deleting a done item at 3/5
		// gives 2/4; deleting an undone item gives 3/4.
		delTDLItemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 删除checkItem;
				if (online.online()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
								removeCKItem(itemLinear,tdlItemView, ckItem.getItemId());//在此删除服务器上的数据
								itemTotal--;
								int allNum = SharedPreUtils.getIntSharePre(context , "AllCKitemNum" , shareKey);
								int cNum =SharedPreUtils.getIntSharePre(context , "CKitemcompletedNum" , shareKey);
								allNum--;
								if(ckItem.getCompleted().equals(1)){
									cNum--;
									itemCompleted--;
									SharedPreUtils.setSharePre(context, "CKitemcompletedNum", shareKey, cNum);	
									tdlPercentTex.setText(cNum + "/" + allNum);
								}else{
									tdlPercentTex.setText(cNum + "/" + allNum);
								}
								SharedPreUtils.setSharePre(context, "AllCKitemNum", shareKey, allNum);	
						}
					});
				} else {
					CustomDialog.showSetNetWorksDialog(context);
				}
			}
		});
		itemLinear.addView(tdlItemView);
		itemLinear.invalidate();
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
    	boolean flag=true;
    	// Acts only on the first down press of Back, not on repeats. It returns the totals,
    	// finishes the activity and consumes the event; every other key is dispatched as usual.
    	if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0){
			Intent intent = new Intent();
			intent.setClass(context,TaskCardDetailAct.class);
			intent.putExtra("itemTotal", itemTotal);
			intent.putExtra("itemCompleted", itemCompleted);
			setResult(Setting.SETTINGCKLISTRESULT, intent);
			finish();
    	}else
    	{
    		flag=super.dispatchKeyEvent(event);
    	}
    	return flag;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Reports the start of the analytics session to MobclickAgent; onPause reports its end.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
