/*
 * Shows the notes linked to a task's card and hands the list back when the screen is left. It
 * takes the Task from the Intent, fetches the card's linked notes once and lists them; tapping a
 * row opens that note's detail. The add button passes the current list, the task and the team id
 * to LinkNoteAddListAct, and the list it returns in onActivityResult replaces the shown one. The
 * back button and the Back key both return the current list as the "notes" extra.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.AllCardLinkNoteListAdapter;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

/**
 * 已关联笔记列表
 */
public class LinkNoteListAct extends Activity {

    public static final int SHOWDIALOG = 1112;
    public static final int REMOVEDIALOG = 1113;
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private ListView listView = null;
	private  IProgressDialog proDialog;

	private CheckNetwork online;
	private Button addLinkNoteBtn = null;
	private int teamId = 0;
	private Task task = null;
	/**
	 * The shown list, replaced as a whole on each load or returned result. The field is read at
	 * click time, so the add screen and the caller get the latest list.
	 */
	private ArrayList<Note> notes = null;
	/**
	 * Allows one repeat of the load after a 401. It is cleared on success and after the repeat's
	 * outcome, so a later load gets its own retry.
	 */
	private boolean linkNotesRetried = false;
	/** 记笔记列表的适配器 */
	private AllCardLinkNoteListAdapter adapter;
	
	/** 自定义的网络框架 */
	private FinalHttp finalHttp; 
	Handler handler = new Handler(){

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_note_list_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		proDialog.setMessage("加载中...");
		online = new CheckNetwork(context);
		// The Intent must carry a "task" extra; teamId is read from it rather than from a separate
		// extra.
		task = (Task)getIntent().getExtras().get("task");
		teamId = task.getTeamId();
		initUi();
		setListeners();
		notes = new ArrayList<Note>();
		adapter = new AllCardLinkNoteListAdapter(context,notes);
		listView.setAdapter(adapter);
		// Offline, no request is made, the list stays empty and a network settings dialog is
		// shown.
		if(online.online()){
			handler.sendEmptyMessage(SHOWDIALOG);
			getCardLinkNotes();
		}else{
			CustomDialog.showSetNetWorksDialog(context);
		}
	}
	/**
	 * 初始化所用到控件
	 */
	private void initUi(){
		topbarLayout = (RelativeLayout)findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);

		backLin = (LinearLayout)findViewById(R.id.back_lin);
		addLinkNoteBtn = (Button)findViewById(R.id.add_card_note_btn);
		listView = (ListView)findViewById(R.id.all_link_note_listview);

		// 设置ListItem的动画效果
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);

	}
	/**
	 * 给控件添加点击事件
	 */
	private void setListeners(){
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);
				// Same result as the Back key. The class set on a result Intent does not affect
				// where it is delivered.
				intent.putExtra("notes", notes);
				setResult(Setting.SETTING_LINK_CARD_NOTE_RESULT, intent);
				finish();
			}
		});
		addLinkNoteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current list goes out as "linkNotes", and the other screen edits it and
				// returns it. Request code 0 is never checked, because onActivityResult switches
				// on the result code only.
				Intent intent = new Intent(context, LinkNoteAddListAct.class)
				.putExtra("linkNotes", notes).putExtra("task", task).putExtra("teamId", teamId);
				startActivityForResult(intent, 0);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Intent intent = new Intent(context, NoteDetailAct.class);
				// The id is stored as a String but passed on as an int. parseInt throws
				// NumberFormatException if it is not a decimal integer.
				intent.putExtra("noteId", Integer.parseInt(notes.get(arg2).getNoteId()));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if((event.getKeyCode()==KeyEvent.KEYCODE_BACK)
				&&(event.getAction()==KeyEvent.ACTION_DOWN)
				&&(event.getRepeatCount()==0)){
			Intent intent = new Intent();
			intent.setClass(context, TaskCardDetailAct.class);
			intent.putExtra("notes", notes);
			setResult(Setting.SETTING_LINK_CARD_NOTE_RESULT, intent);
			finish();
			result = true;
		}else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	/**
	 * 获取卡片的关联笔记
	 */
	private void getCardLinkNotes(){
		String finalUrlString = null;
		try {
			// If signing throws, the exception is only printed and the URL stays null when it is
			// passed to get.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), 
					WebApi.DOMIAN+ "/card/"+task.getCardId()+"/notelist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>(){
			
			@Override
			public void onSuccess(Object t) {
				linkNotesRetried = false;
				// Gson builds a new list, so notes now refers to a different object than the
				// adapter was built with. refresh hands the adapter the new one.
				notes = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<Note>>(){}.getType());
				adapter.refresh(notes);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if(errorNo == 401 && !linkNotesRetried){
					linkNotesRetried = true;
					LoginAct.getLoginInfo(context);
					getCardLinkNotes();
				}else{
					linkNotesRetried = false;
				}
				// The spinner is dismissed on every failure, including right after the repeat
				// request is started.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1008 replaces the list from the "linkNotes" extra, 1010 (what
		// LinkNoteAddListAct returns) from "notes". Any other code leaves it unchanged.
		switch (resultCode) {
		case Setting.SETTING_OPERT_LINK_NOTE_RESULT://更改
			// These branches read extras from data, so a result with either code must carry an
			// Intent holding that extra.
			notes = (ArrayList<Note>)data.getExtras().get("linkNotes");
			adapter.refresh(notes);
			break;
		case Setting.SETTING_LINK_CARD_NOTE_RESULT:// LinkNoteAddListAct returns the linked notes as "notes"
			notes = (ArrayList<Note>)data.getExtras().get("notes");
			adapter.refresh(notes);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reports page resume and pause to Umeng analytics, so these calls stay paired with those
		// in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
