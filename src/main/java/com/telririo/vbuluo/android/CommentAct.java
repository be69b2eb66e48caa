/*
 * Shows the comments of one note or one task card, lets the user post a new one, and offers
 * @-mention suggestions and voice input, all feeding the same text box. onCreate reads the target
 * from the intent and wires views and listeners, then loads the list through an HMAC-signed GET.
 * Sending uses a signed POST and, on success, puts a locally built Comment at the top of the list.
 * A TextWatcher on commentEditText drives the mention list from the local user table. The
 * recognizer callbacks collect text in resultText and append it in onEnd, and leaving the screen
 * saves the draft that init restores.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.yunzhisheng.common.USCError;
import cn.yunzhisheng.pro.USCRecognizer;
import cn.yunzhisheng.pro.USCRecognizerListener;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Comment;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.CommentAtListAdapter;
import com.telririo.vbuluo.ui.adapter.CommentListAdapter;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Pinyin4jUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.DecoderException;

/**
 * The activity is its own recognizer listener, so the speech callbacks below update its views
 * directly.
 */
public class CommentAct extends Activity implements USCRecognizerListener{
	private Context context = this;
	private RelativeLayout topbarLayout = null;;
	private LinearLayout backLin=null;
	private FinalHttp finalHttp = null;
	private int cardId;
	private CheckNetwork online = null;
	private ListView commentLV;// 笔记评论列表
	private CommentListAdapter commentListAdapter=null;
	private ListView contactLV; //@用户列表
	private CheckNetwork checkNetwork = null;

	/**
	 * This same list object is handed to commentListAdapter in onCreate, so loads and sends change
	 * it in place before calling refresh.
	 */
	private ArrayList<Comment> allComments = null;
	private IProgressDialog progressDialog=null;
	private InputMethodManager imm=null;
	private EditText commentEditText=null;
	private Button voiceBtn=null;
	private Button sendButton;
	private TextView nameTex;
	private Button checkNote;

	/**
	 * Collects recognizer fragments across onResult calls; it is emptied each time the voice panel
	 * opens and read once in onEnd.
	 */
	private StringBuilder resultText = new StringBuilder();
	/**
	 * True from a voice button press until stopRecord or a cancel; the back arrow and the back key
	 * use it to choose between closing the panel and leaving.
	 */
	private boolean isRecord = false;
	private String key="YOUR_USC_APP_KEY";

	private boolean insertingMention=false;
	private boolean contact=false;
	/**
	 * Last full text seen by the TextWatcher.
	 */
	private String countentString=null;
	/**
	 * Prefix that a contact tap keeps; the chosen nickname replaces whatever follows it.
	 */
	private String tempString=null;
	private CommentAtListAdapter commentAtListAdapter=null;
	/**
	 * Backs contactLV. Queries replace it with a new list, and a contact tap reads the user from
	 * whichever list was stored last.
	 */
	private List<User> users=new ArrayList<User>();
	private FinalDb db=null;
	private Team team=null;
	private Button atBtn;  // @按钮
	/**
	 * Message codes for handler: one shows the progress dialog, the other dismisses it.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	private RelativeLayout voiceRel;
	private Button beginInputBtn;
	private Button finishInputBtn;
	private LinearLayout linearLayoutWaitting;
	private TextView textViewTip;
	private TextView inputIngTex;
	private Button btnCancel;
	private Animation showVoiceViewAnim;
	private Animation hideVoiceViewAnim;
	private Button cancelInputBtn;


	private int flag;   //0代表笔记，1代表任务卡片
	private int noteId;

	/** 刷新开始默认值 */
	private final int NORMAL = 0;
	/** 下拉刷新 */
	private final int HEADER = 1;
	/** 上拉加载更多 */
	private final int FOOTER = 2;
	/** 刷新状态 */
	private int refreshType = NORMAL;
	private String topUtimeString = null;
	private String endUtimeString = null;
	private String noteIdStr="";

	PullToRefreshView mPullToRefreshView;

	private USCRecognizer recognizer ;
	/**
	 * loadRetried is shared by note and task loads and is never reset, so only the first 401 in
	 * the screen's life retries a load. sendRetried is reset on each send press.
	 */
	private boolean loadRetried = false;
	private boolean sendRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		checkNetwork = new CheckNetwork(this);
		online = new CheckNetwork(context);
		progressDialog=new IProgressDialog(this);
		// Local database whose User table, filtered by the logged-in user id, supplies the
		// @-mention candidates.
		db = FinalDb.create(context, "vbuluo2",false);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both animations are loaded once and reused each time the voice panel opens or closes.
		showVoiceViewAnim = AnimationUtils.loadAnimation(this, R.anim.voice_view_anim_enter);
		hideVoiceViewAnim = AnimationUtils.loadAnimation(this, R.anim.voice_view_anim_exit);

		recognizer = new USCRecognizer(CommentAct.this,key);
		recognizer.setEngine("general");
		// 设置回调接口
		recognizer.setListener(this);
		// 开启获取语音数据功能
		recognizer.setRecordingDataEnable(true);
		// The "flag" extra picks 0 note comments or 1 task-card comments; NoteDetailAct sends none,
		// which means a note. A "team" extra is passed on when opening a note.
		flag = this.getIntent().getIntExtra("flag", 0);
		// Both ids default to 0 when the extra is absent.
		noteId = this.getIntent().getIntExtra("noteId", 0);
		cardId = this.getIntent().getIntExtra("cardId", 0);
		team = (Team) this.getIntent().getExtras().get("team");
		// Drafts are stored under this key: the note id, or "card" plus the card id for task cards.
		this.noteIdStr=flag == 1 ? "card" + cardId : String.valueOf(noteId);
		// Created before the adapter is built so the adapter and this activity share one list.
		allComments = new ArrayList<Comment>();
		// init must run before setlistener and the loads because it assigns finalHttp and every
		// view field they use.
		init();
		setlistener();
		// users is still empty here; the TextWatcher fills the list later with refresh.
		commentAtListAdapter=new CommentAtListAdapter(context,users);
		contactLV.setAdapter(commentAtListAdapter);
		commentListAdapter=new CommentListAdapter(context, allComments);
		commentLV.setAdapter(commentListAdapter);

		// With no network only the settings dialog is shown and the list stays empty. A flag other
		// than 0 or 1 loads nothing.
		if(checkNetwork.online()){
		if(flag==0){
			getNoteComment();
		}else if(flag == 1){
			// 任务卡片
			getTaskComment();
			// Only card mode changes these labels; note mode keeps the layout's text.
			nameTex.setText("任务评论");
			checkNote.setText("查看任务");
		}
		}else{
			CustomDialog.showSetNetWorksDialog(this);
		}
	}


	/**
	 * Signs the list URL with the stored access token and secret, then fetches it asynchronously;
	 * the result replaces allComments in the callback.
	 */
	private void getNoteComment() {
		String url = WebApi.DOMIAN + "/comment/note/" + noteId + "/list";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object t) {
				// The body is parsed as a JSON array of Comment. An empty array leaves the current
				// list and adapter untouched rather than clearing them.
				ArrayList<Comment> coms = JsonTools.gson.fromJson(
						t.toString(), new TypeToken<List<Comment>>() {
						}.getType());
				if(!coms.isEmpty()){
					allComments.clear();
					for (int i = 0,comsSize = coms.size(); i < comsSize; i++) {
						Comment comment = coms.get(i);
						// Turns the server's line-break tags into newlines; for example "a<br />b"
						// becomes "a" and "b" on two lines.
						comment.setContent(comment.getContent().replaceAll("<br />", "\n"));
						allComments.add(comment);
				}
				commentListAdapter.refresh(allComments);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On 401 the app refreshes the login and repeats the request once.
				if (errorNo==401 && !loadRetried) {
					// Set before the retry so a second 401 falls through instead of retrying
					// again.
					loadRetried = true;
				    LoginAct.getLoginInfo(context);
					getNoteComment();
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Same flow as getNoteComment, with the card path and an extra source=web query parameter.
	 */
	private void getTaskComment() {
		String url = WebApi.DOMIAN + "/comment/card/" + cardId + "/list?source=web";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object t) {
				ArrayList<Comment> coms = JsonTools.gson.fromJson(
						t.toString(), new TypeToken<List<Comment>>() {
						}.getType());

				if(!coms.isEmpty()){
					allComments.clear();
					for (int i = 0,comsSize = coms.size(); i < comsSize; i++) {
					Comment comment = coms.get(i);
					comment.setContent(comment.getContent().replaceAll("<br />", "\n"));
					allComments.add(comment);
			   }
				commentListAdapter.refresh(allComments);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Uses the same loadRetried flag as note loads.
				if (errorNo==401 && !loadRetried) {
					loadRetried = true;
				    LoginAct.getLoginInfo(context);
					getTaskComment();
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void init() {
		topbarLayout = (RelativeLayout)this.findViewById(R.id.topbarLinear);	
		// The params object is changed in place before the first layout pass, so the top bar takes
		// a height of Setting.TOPTABHEIGHT dp converted to pixels without another setLayoutParams
		// call.
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) topbarLayout.getLayoutParams(); //取控件当前的布局参数 
		linearParams.height = DensityUtil.dip2px(this,Setting.TOPTABHEIGHT);// 控件更改
		backLin = (LinearLayout)this.findViewById(R.id.back_lin);
		// The shared HTTP client used by both loads and both sends.
		finalHttp = new FinalHttp();
		commentLV=(ListView) findViewById(R.id.comment_listview);
		contactLV=(ListView) findViewById(R.id.contactLV);
		commentEditText = (EditText) findViewById(R.id.sendmsget);
		sendButton = (Button) findViewById(R.id.sendButton);
		atBtn=(Button) findViewById(R.id.comment_at_btn);
		nameTex=(TextView) findViewById(R.id.taskNameTex);
		// Restores the draft saved under noteIdStr when the screen was last left, and puts the
		// cursor at its end.
		String commentStr= SharedPreUtils.getStrSharePre(context,"tempCommentStr", noteIdStr);
		commentEditText.setText(commentStr);
		commentEditText.setSelection(commentStr.length());
		voiceBtn=(Button) findViewById(R.id.comment_voice_btn);

		voiceRel = (RelativeLayout) findViewById(R.id.voice_input_rel);
		beginInputBtn = (Button) findViewById(R.id.voice_inpute_begin);
		finishInputBtn = (Button) findViewById(R.id.voice_inpute_end);
		linearLayoutWaitting = (LinearLayout) findViewById(R.id.linearLayoutWaitting);
		textViewTip = (TextView) findViewById(R.id.textViewTip);
		inputIngTex = (TextView) findViewById(R.id.input_ing);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		checkNote = (Button) findViewById(R.id.checkNote);
	}

	private void setlistener() {
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While recording, the first press only closes the voice panel and cancels
				// recognition. Otherwise the draft is saved before finishing, and an empty
				// field clears any earlier saved draft.
				if (isRecord) {//判断语音输入是否正在工作,如果在则关闭语音对话框
					voiceRel.setVisibility(View.GONE);
					voiceRel.startAnimation(hideVoiceViewAnim);
					recognizer.cancel();
					isRecord = false;
					closeWaitting();
				}else {
					String s = commentEditText.getText().toString();
					if(!s.equals("")){
						SharedPreUtils.setSharePre(context, "tempCommentStr",noteIdStr, s);
					}else{
						SharedPreUtils.setSharePre(context, "tempCommentStr",noteIdStr, "");
					}
					CommentAct.this.finish();
				}
			}
		});
        
		// Note mode opens the note detail with team and noteId; card mode opens the card detail
		// with cardId only.
		checkNote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(flag==0){
					startActivity(new Intent(context,NoteDetailAct.class).putExtra("team", team).putExtra("noteId", noteId));
				}else if(flag==1){
					startActivity(new Intent(context,TaskCardDetailAct.class).putExtra("cardId", cardId));	
				}
				
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The button stays disabled until a response callback or a validation branch
				// re-enables it, so one press sends at most one request.
				sendButton.setClickable(false);
				// Each press starts with a fresh allowance of one re-login retry.
				sendRetried = false;
				// 关闭软键盘
				if (getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (checkNetwork.online()) {
					if (flag == 0) {
						// Only an exactly empty string is rejected; text made only of spaces is
						// sent.
						if (!commentEditText.getText().toString().equals("")) {
							sendComment(commentEditText.getText().toString());
						} else {
							ShowToastMsgUtils.showTaskQueueMsg(CommentAct.this, 0,
									"评论内容不能为空");
							sendButton.setClickable(true);
						}
					}else if(flag == 1){
						if (!commentEditText.getText().toString().equals("")) {
							sendTaskComment(commentEditText.getText().toString());
						}else{
							ShowToastMsgUtils.showTaskQueueMsg(CommentAct.this, 0,
									"评论内容不能为空");
							sendButton.setClickable(true);
						}	
					}
				} else {
					CustomDialog.showSetNetWorksDialog(CommentAct.this);
					sendButton.setClickable(true);
				}

			}
		});

		commentLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					// position indexes allComments directly because the adapter shows that list.
					Comment feed = allComments.get(position);
					String nameString=feed.getUsername();
				    if(!commentEditText.getText().toString().trim().contains(nameString)){
				    // While insertingMention is true, the TextWatcher ignores this programmatic
				    // setText. The name is appended only if it does not already appear anywhere in
				    // the text. Example: "hi" becomes "hi @" plus the name and a space.
				    insertingMention=true;
				    commentEditText.setText(commentEditText.getText().toString()+" "+"@"+nameString+" ");
				    Editable etext = commentEditText.getText();
				    Selection.setSelection(etext, etext.length());
				    insertingMention=false;
				    }
				}
			});
		 
		// The send button image swaps 100 ms after focus changes, posted on handler. handler is a
		// field initializer, so it already exists when this runs.
		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							sendButton.setBackgroundResource(R.drawable.card_detail_send_comment_img1);
						}
					}, 100);
					
				}else{
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							sendButton.setBackgroundResource(R.drawable.card_detail_send_comment_img2);
						}
					}, 100);
					
				}
				
			}
		});
		 
		atBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This local variable hides the field of the same name. Setting text ending in "@"
				// makes the TextWatcher open the full contact list. Example: "hi" becomes "hi@"
				// with the cursor at 3.
				String countentString=commentEditText.getText().toString();
				commentEditText.setText(countentString+"@");
				commentEditText.setSelection(countentString.length()+1);

			}
		});
		
		
	beginInputBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

	    }
	});

	// Asks the recognizer to stop listening; the text then arrives through onResult and onEnd.
	finishInputBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	        stopRecord();
	    }
	});

	// Same steps as the back actions take while recording: hide the panel, drop recognition and
	// clear the waiting view.
	btnCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            voiceRel.setVisibility(View.GONE);
            voiceRel.startAnimation(hideVoiceViewAnim);
            recognizer.cancel();
            isRecord = false;
            closeWaitting();
        }
    });
	
	// Clears the previous result before starting so onEnd only sees this session's text. The
	// waiting tip stays until onRecognizerStart closes it.
	voiceBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	        voiceRel.setVisibility(View.VISIBLE);
	        voiceRel.startAnimation(showVoiceViewAnim);
	        resultText.delete(0, resultText.length());
	        showWaitting("正在打开录音设备。。。");
	        recognizer.start();
	        isRecord = true;
	    }
	});
	
	commentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// The @-suggestion logic is skipped while insertingMention is true, so text
				// inserted from the code does not reopen the list. tempString keeps the text up to
				// and including the last "@", and a contact tap replaces everything after it.
				// Example: "hi @zh" gives tempString "hi @".
				if(!insertingMention){
				// Shown first, then hidden below when neither the trailing "@" nor a name fragment
				// finds users.
				contactLV.setVisibility(View.VISIBLE);
				countentString = commentEditText.getText().toString();
				if(countentString.contains("@")){
				tempString=commentEditText.getText().toString().substring(0,(countentString.lastIndexOf("@")+1));
				}else{
				tempString=countentString;	
				}
				if(countentString.length()>0){
					int start=countentString.length()-1;
					int end=countentString.length();
					CharSequence charSequence=countentString.subSequence(start, end);
					String lastString=charSequence.toString();
					// A trailing "@" lists every stored user of the current login, sorted by
					// pinyin.
					if(lastString.equals("@")){
						users = db.findAllByWhere(User.class, "loginUId ="+ SpUtils.getUserId(),"pinyin");
						commentAtListAdapter.refresh(users);
						contactLV.setVisibility(View.VISIBLE);
						contact=true;
						
					}else{
						contactLV.setVisibility(View.GONE);
						contact=false;
						
					}
					//获取最后一个@之后的字符串
					CharSequence currentSubString=countentString.subSequence(countentString.lastIndexOf("@")+1, end);
					String currentSubstringly= currentSubString.toString();  
					// Searches only for a fragment of 1 to 14 characters after the last "@" that
					// does not end in a space. Example: "hi @zh" gives "zh" and a pinyin prefix
					// search. "hi @zh " ends in a space, so the list stays hidden by the branch
					// above.
					if(currentSubstringly.length()<15&&currentSubstringly.length()>0&&countentString.contains("@")&&!currentSubstringly.substring(currentSubstringly.length()-1,currentSubstringly.length()).equals(" ")){
						
						List<User> list=new ArrayList<User>();
						// The fragment is turned into lower-case pinyin so Chinese input matches
						// the stored pinyin column.
						String pinyin = Pinyin4jUtil.getPinYin(currentSubstringly).toLowerCase();
						// 转义单引号，避免输入内容破坏查询语句
						String escapedPinyin = pinyin.replace("'", "''");
					    list=db.findAllByWhere(User.class, " pinyin like '" + escapedPinyin + "%' and loginUId =" + SpUtils.getUserId(),"pinyin");
					     // A match replaces users and refreshes the list. No match hides it and
					     // keeps the old users.
					     if(!list.isEmpty()){
						     users = list;
						     commentAtListAdapter.refresh(users);
						     contactLV.setVisibility(View.VISIBLE);
						     contact=true;
					     }else{
					        contactLV.setVisibility(View.GONE);
					        contact=false;
					    }
					}
				}else{
					contactLV.setVisibility(View.GONE);
					contact=false;
				}
				}
				
			}
		});

		contactLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// The row id is cast and used as an index into users. Example: tempString "hi @"
				// and nickname "Zhang" give "hi @Zhang ". The trailing space makes the watcher
				// hide the list, and it is hidden again below.
				commentEditText.setText(tempString+users.get((int)id).getNickName()+" ");
					Editable etext = commentEditText.getText();
	                Selection.setSelection(etext, etext.length());
	                contactLV.setVisibility(View.GONE);
	                contact=false;
			}
			
		});
	}	
	
	/**
	 * Posts the text as the "content" form field to the signed note comment URL.
	 */
	private void sendComment(final String comment) {
		String url = WebApi.DOMIAN + "/comment/note/" + noteId;
		String finalUrlString = null;
		try {
		finalUrlString = HmacUtil.buildAccessRequestURL(
				SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		} catch (DecoderException e) {
		e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("content", comment);
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {
		@Override
		public void onSuccess(Object t) {
		// The response body is not read. The new row is built from the current user's id and name,
		// the sent text and the local time, then put at index 0 so it shows first.
		Comment cc = new Comment(SpUtils.getUserId().intValue(),
				comment, SpUtils.getUserName(),
				new Date().getTime());
		allComments.add(0, cc);
		commentListAdapter.refresh(allComments);
		// Clearing the field fires the watcher with empty text, which hides the contact list.
		commentEditText.setText("");
		ShowToastMsgUtils.showTaskQueueMsg(context, 1000,
				"发送评论成功！");
		sendButton.setClickable(true);
		super.onSuccess(t);
		}
		//请求失败，401时重新登录后重试
		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
		super.onFailure(t, errorNo, strMsg);
		// On the first 401 the app logs in again and re-posts the same text once. The failure
		// toast and re-enable then wait for that attempt.
		if (errorNo==401 && !sendRetried) {
		sendRetried = true;
		LoginAct.getLoginInfo(context);
		sendComment(comment);
		return;
		}
		ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "发送评论失败！");
		sendButton.setClickable(true);
		}
		});
	}
	
	
	/**
	 * Same flow as sendComment, posted to the card comment URL.
	 */
	private void sendTaskComment(final String comment) {
		String url = WebApi.DOMIAN+ "/comment/card/" + cardId;
		String finalUrlString = null;
		try {
		finalUrlString = HmacUtil.buildAccessRequestURL(
				SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		} catch (DecoderException e) {
		e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("content", comment);
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {
		@Override
		public void onSuccess(Object t) {
		// As in sendComment, the row is built locally and put first.
		Comment cc = new Comment(SpUtils.getUserId().intValue(),
				comment, SpUtils.getUserName(),
				new Date().getTime());
		allComments.add(0, cc);
		commentListAdapter.refresh(allComments);
		commentEditText.setText("");
		ShowToastMsgUtils.showTaskQueueMsg(context, 1000,
				"发送评论成功！");
		sendButton.setClickable(true);
		super.onSuccess(t);
		}
		//请求失败，401时重新登录后重试
		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
		super.onFailure(t, errorNo, strMsg);
		// Uses the same one-retry rule as sendComment.
		if (errorNo==401 && !sendRetried) {
		sendRetried = true;
		LoginAct.getLoginInfo(context);
		sendTaskComment(comment);
		return;
		}
		ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "发送评论失败！");
		sendButton.setClickable(true);
		}
		});
	}
	
	
	/**
	 * Created on the main thread during construction. Besides the two dialog codes, it runs the
	 * delayed send-button image swaps.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SHOWDIALOG:
				progressDialog.show();
				break;
			case REMOVEDIALOG:
				progressDialog.dismiss();
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics session is resumed and paused in step with the activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops recognizer callbacks from reaching views after the activity is
		// gone.
		recognizer.cancel();
		super.onDestroy();
	}

	@Override
	public void onRecognizerStart() {
		beginInputBtn.setVisibility(View.GONE);
        finishInputBtn.setVisibility(View.VISIBLE);
        inputIngTex.setVisibility(View.VISIBLE);
        inputIngTex.setText("点击麦克风图标\t,停止语音输入");
        closeWaitting();
	}


	@Override
	public void onResult(String result, boolean isLast) {
		// Fragments are only collected here; the last one closes the panel, and the text reaches
		// the field in onEnd.
		resultText.append(result);
        if (isLast) {
            voiceRel.setVisibility(View.GONE);
            voiceRel.startAnimation(hideVoiceViewAnim);
        }
	}


	@Override
	public void onUpdateVolume(int volume) {
	}
	
	@Override
	public void onVADTimeout() {
	    stopRecord();
	}
	
	@Override
	public void onEnd(USCError error) {
		beginInputBtn.setVisibility(View.VISIBLE);
        finishInputBtn.setVisibility(View.GONE);
        closeWaitting();
        if (error != null) {
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();

        } else if ("".equals(resultText.toString())) {
            Toast.makeText(this, "没有听到声音", Toast.LENGTH_LONG).show();
        } else {
            String countentString = commentEditText.getText().toString();
            // 在这里使用语音识别结果，resultText的内容就是识别结果
            commentEditText.setText(countentString + resultText);

            commentEditText.setSelection(commentEditText.getText().length()); //设置光标所在的位置
        }
	}


	@Override
	public void onRecordingStop(List<byte[]> data) {
	}
	
	@Override
    public void onUploadUserData(USCError error) {
        if (error == null) {
            Toast.makeText(this, "个性化信息上传成功", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
        }
    };
    
    /**
     * Hides both buttons and shows the recognizing tip until onEnd restores the begin button.
     * Clearing isRecord means the next back press leaves the screen.
     */
    public void stopRecord() {
        beginInputBtn.setVisibility(View.GONE);
        finishInputBtn.setVisibility(View.GONE);
        inputIngTex.setVisibility(View.GONE);
        showWaitting("正在识别...");
        recognizer.stop();
        isRecord = false;
    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of the back key is handled, with the same two branches as the
		// back arrow. Repeats and the key-up go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
		    if (isRecord) {
                voiceRel.setVisibility(View.GONE);
                voiceRel.startAnimation(hideVoiceViewAnim);
                recognizer.cancel();
                isRecord = false;
                closeWaitting();
            }else {
				String s = commentEditText.getText().toString();
				if(!s.equals("")){
					SharedPreUtils.setSharePre(context, "tempCommentStr",noteIdStr, s);
				}else{
					SharedPreUtils.setSharePre(context, "tempCommentStr",noteIdStr, "");
				}
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Acts only when the panel is INVISIBLE, the state closeWaitting leaves it in. A GONE panel
	 * stays hidden and keeps its old tip.
	 */
	private void showWaitting(String message) {
        if (linearLayoutWaitting.getVisibility() == View.INVISIBLE) {
            textViewTip.setText(message);
            linearLayoutWaitting.setVisibility(View.VISIBLE);
        }
    }

    private void closeWaitting() {
        if (linearLayoutWaitting.getVisibility() == View.VISIBLE) {
            linearLayoutWaitting.setVisibility(View.INVISIBLE);
        }
    }
}
