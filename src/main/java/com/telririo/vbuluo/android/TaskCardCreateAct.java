/*
 * A screen for creating a task card. It loads the user's boards into one spinner, and picking a
 * board loads that board's lists into a second spinner, which sets the chosen list id. Tapping
 * create posts the card, subscribes the user to the new card, then opens the card detail screen
 * and closes this one. The selected ids, the parsed boards and lists, and the detail intent are
 * shared fields that later callbacks read. The unsent title is saved per user when leaving by back
 * and restored on the next open.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Board;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

public class TaskCardCreateAct extends Activity {

	/**
	 * The activity itself, used as the context for the dialog, adapters, toasts and preferences.
	 */
	private Context context = TaskCardCreateAct.this ;

	private  RelativeLayout topbarLayout = null ; 

	private LinearLayout  backLin = null ;  

	private EditText cardNameTex ;

	private  Button back , createBtn ;

	private  ImageButton settingTlistBtn ,  settingBoardBtn ;

	/**
	 * The title read at the last create tap; the create and subscribe failure callbacks write it
	 * back into the text field.
	 */
	private String cardTlistStr = "" ;

	private CheckNetwork online = null ;

	private FinalHttp finalHttp = null ;

	private IProgressDialog proDialog ;

	/**
	 * What the handler receives to show the progress dialog; REMOVEDIALOG dismisses it.
	 */
	public static final int SHOWDIALOG = 1112 ;

	public static final int REMOVEDIALOG = 1113 ; 

	private Spinner boardsp , tlistsp ;

	private Intent intent = null ;

	/**
	 * Spinner titles kept in the same index order as boards and tlists, so a spinner position maps
	 * straight to a model object.
	 */
	private List<String> blist = new ArrayList<String>() ;

	private List<String> tlist = new ArrayList<String>() ;

	private ArrayAdapter<String> boardAdapter , tlistAdapter ;

	private ArrayList<Board> boards = null ;

	private ArrayList<TList> tlists = null  ;

	/**
	 * Both start at 0 as field defaults; a tid of 0 means no list is chosen yet, and the create
	 * button refuses to post while it stays 0.
	 */
	private int bid , tid = 0 ;

	/**
	 * Each flag allows one reload-and-retry per 401. boardsRetried is never reset, tlistsRetried
	 * is reset on success or a final failure, and createRetried is reset on each create tap.
	 */
	private boolean boardsRetried = false ;

	private boolean createRetried = false ;

	private boolean tlistsRetried = false ;

	/**
	 * Created during field setup on the UI thread, so it shows and dismisses the dialog on that
	 * thread's looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SHOWDIALOG :
				proDialog.show();
				break ;
			case REMOVEDIALOG :
				proDialog.dismiss();
				break ;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_card_create_layout);
		finalHttp = new FinalHttp() ;
		proDialog = new IProgressDialog(context) ;
		online  = new CheckNetwork(context) ;
		initUi() ;
		setListeners() ;
		// The dialog stays up until the board request's callback dismisses it.
		handler.sendEmptyMessage(SHOWDIALOG) ;
		getBoardsData() ;
	}


	private void getBoardsData() {
		String finalUrlString = null ;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(), WebApi.DOMIAN + "/board/list") ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// The response text is parsed as a JSON array of boards, and each title is
				// appended to blist in the same order.
				boards = JsonTools.gson.fromJson(t.toString(),new TypeToken<ArrayList<Board>>(){}.getType());
				for (Board board : boards) {
					blist.add(board.getBoardTitle()) ;
				}
				boardAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, blist);
				boardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// With a fresh adapter, the spinner normally selects position 0 and fires
				// onItemSelected, which starts the list load for the first board.
				boardsp.setAdapter(boardAdapter);
				handler.sendEmptyMessage(REMOVEDIALOG) ;
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 reloads the login info and repeats the same request once. The dismiss message
				// below is still sent for this failed attempt.
				if (errorNo == 401 && !boardsRetried) {
					boardsRetried = true ;
					LoginAct.getLoginInfo(context) ; 
					getBoardsData() ; 
				}
				handler.sendEmptyMessage(REMOVEDIALOG) ;
				super.onFailure(t, errorNo, strMsg);
			}
		});  
	} 
	
	/* 
	 * 查看board下的全部tlist
	 */
	private void getTlistsData(int bid) {
		String finalUrlString = null ;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(), WebApi.DOMIAN + "/board/" + bid + "/tlist") ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// A success ends any retry, so a later 401 on another board gets its own retry.
				tlistsRetried = false ;
				tlists = JsonTools.gson.fromJson(t.toString(),new TypeToken<ArrayList<TList>>(){}.getType()); 
				// Resets the old board's list id, so a create tap before the new list spinner
				// reports a selection is refused instead of posting the previous board's list.
				tid = 0 ;
				// Unlike blist, this is cleared because it is refilled on each board change.
				tlist.clear() ; 
				for (TList tlist2 : tlists) {
					tlist.add(tlist2.getTlistTitle()) ;
				}
				tlistAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, tlist);
				tlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				tlistsp.setAdapter(tlistAdapter) ; 
				handler.sendEmptyMessage(REMOVEDIALOG) ;
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Same one-time retry as for boards, but a final failure clears the flag here.
				if (errorNo == 401 && !tlistsRetried) {
					tlistsRetried = true ;
					LoginAct.getLoginInfo(context) ; 
					getTlistsData(bid) ;
				} else {
					tlistsRetried = false ;
				}
				handler.sendEmptyMessage(REMOVEDIALOG) ;
				super.onFailure(t, errorNo, strMsg);
			}
		}); 
	}

	/*
	 * initUI
	 */
	private void initUi() {
		// The top bar height is set from a dip constant converted to pixels for the screen
		// density, by changing its existing layout params in place.
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear) ;    //适配系统
		LinearLayout.LayoutParams params_topbar = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		params_topbar.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT) ;
		backLin = (LinearLayout) findViewById(R.id.back_lin) ;
		cardNameTex = (EditText) findViewById(R.id.task_card_title_tex) ;
		// Restores the draft title saved under the "taskFile" preferences, keyed by the current
		// user name.
		String fileNmame = SharedPreUtils.getStrSharePre(context, "taskFile", SpUtils.getUserName()) ; 
		cardNameTex.setText(fileNmame);
		boardsp = (Spinner) findViewById(R.id.boards_spinner) ; 
		tlistsp = (Spinner) findViewById(R.id.tlists_spinner) ;
		createBtn = (Button) findViewById(R.id.task_create_done_btn) ;
	}



	private void setListeners() {

		//返回键设置
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the current text as the draft before closing, matching the hardware back
				// path in dispatchKeyEvent.
				SharedPreUtils.setSharePre(context, "taskFile", SpUtils.getUserName(), cardNameTex.getText().toString()) ;
				finish() ;
			}
		}) ;
		
		//board AdapterView
		boardsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				handler.sendEmptyMessage(SHOWDIALOG) ;
				// The spinner position indexes straight into boards because blist was filled in
				// the same order. The dialog shown above is dismissed by the list request's
				// callback.
				bid = boards.get(position).getBoardId() ;
				getTlistsData(bid) ;
				// Keeps the spinner visible after each selection event.
				parent.setVisibility(View.VISIBLE) ; 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE) ; 
			}
		}); 

		tlistsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps the position to a list id through tlists; the create button checks this id.
				tid = tlists.get(position).getTlistId() ;
				parent.setVisibility(View.VISIBLE) ; 
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE) ; 
			}
		});

		//task done
		createBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty title shows a toast. A title with tid still 0, for example right after
				// a board change, shows the no-list toast. Only a title with a non-zero tid posts.
				cardTlistStr = cardNameTex.getText().toString() ;
				if(!TextUtils.isEmpty(cardTlistStr)) {
					// Clearing the flag here gives each tap its own single 401 retry.
					if (tid != 0) {   //tid 不为0 才有效
						createRetried = false ;
						createCardData(bid, tid, cardTlistStr) ;
					}else{
						ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "没有选择清单，无法创建！") ;
					}
				}else{
					 ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "任务不能为空！") ;
				}
			}
		}) ;
		
		//监听输入框的输入字数大小
		cardNameTex.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Only warns once the text reaches 300 characters; nothing here cuts the text.
				if (cardNameTex.getText().length() >= 300) {
					 ShowToastMsgUtils.showTaskQueueMsg(context, 1000, context.getResources().getString(R.string.eidt_exceed_astrict_str)) ;
				}
			}
		}) ;

	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// Only the first down event of a back press with no repeats is handled. It saves the
		// draft, finishes and consumes the event. Every other key goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			SharedPreUtils.setSharePre(context, "taskFile", SpUtils.getUserName(), cardNameTex.getText().toString()) ;
			TaskCardCreateAct.this.finish() ; 
			return true;
		}
		result = super.dispatchKeyEvent(event);
		return result;
	} 

	
	/*
	 * 创建卡片 
	 */
	private void createCardData(int bid , int tid , String cardTitleStr) {
		String finalUrlString = null ;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(), WebApi.DOMIAN + "/card") ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		} 
		// The card carries the chosen board, list and title with no user list, and is sent as JSON
		// in the "data" form field.
		Card card =new Card() ; 
		card.setTlistId(tid) ;
		card.setBoardId(bid) ;
		card.setCardTitle(cardTitleStr) ;
		card.setUserList(null) ;
		AjaxParams params = new AjaxParams() ; 
		try {
			String jsonData = JsonTools.buildJsonStr(card) ;
			params.put("data", jsonData) ;
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, params,new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// The reply is read as a Task. Only its card id is used, to build the detail
				// intent, which is started later by subscribeCard's callback.
				Task task = JsonTools.fromJson(t.toString(), Task.class) ; //返回 创建成功的对象 
				intent = new Intent() ;
				intent.setClass(context, TaskCardDetailAct.class) ;
				intent.putExtra("cardId", task.getCardId()) ;
				// The fixed value 2 is passed as an extra named requestCode to the detail screen.
				intent.putExtra("requestCode", 2) ;
				subscribeCard(task.getCardId(), true) ;
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
			// Puts the tapped title back into the field.
			cardNameTex.setText(cardTlistStr) ;
				// On a 401 the create request is repeated once with the same board, list and title
				// after the login info is reloaded. The failure toast below still shows for this
				// attempt.
				if (errorNo == 401 && !createRetried) {
					createRetried = true ;
					LoginAct.getLoginInfo(context) ; 
					createCardData(bid, tid, cardTitleStr) ;
				}
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！") ;
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	
	/*
	 * 添加一个成员
	 */
	@SuppressWarnings("unused")
	private void addCardMember(String mid , int cardId) {
		String finalUrlString = null ;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(), WebApi.DOMIAN + "/card/" + cardId) ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams() ; 
		params.put("action", "assign") ;
		params.put("data", mid) ;
		finalHttp.post(finalUrlString, params,new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				startActivity(intent) ; 
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建成功！") ; 
				finish() ;
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "网络异常！") ; 
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}
	
	
	/*
	 * subscribeCard
	 */
	private void subscribeCard(int cid , boolean isSub) {
		// Posts either a subscribe or an unsubscribe action to the card's URL; the create flow
		// always passes true.
		String finalUrlString = null ;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(), WebApi.DOMIAN + "/card/" + cid) ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		} 
		AjaxParams params = new AjaxParams() ; 
		params.put("action", (isSub == true) ? "subscribe" : "unsubscribe") ;
		finalHttp.post(finalUrlString, params,new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// Both outcomes open the detail screen built in createCardData and close this one,
				// so a failed subscribe still shows the new card. Success clears the title, and
				// failure restores the tapped title.
				startActivity(intent) ; 
				finish() ;
				cardNameTex.setText("") ;
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 here only reloads the login info; the subscribe is not retried.
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context) ; 
				}
				startActivity(intent) ; 
				finish() ;
				cardNameTex.setText(cardTlistStr) ; 
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	public void onResume() {
		super.onResume() ;
		//友盟统计 
		MobclickAgent.onResume(this) ;
	}

	public void onPause() {
		super.onPause() ; 
		//友盟统计 
		MobclickAgent.onPause(this) ;
	} 

}
