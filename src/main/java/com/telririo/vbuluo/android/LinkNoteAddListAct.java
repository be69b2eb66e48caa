/*
 * Lets the user choose which team notes are linked to a task's card. It reads the card's Task, the
 * team id and the currently linked notes from the starting Intent. It then loads the team's notes
 * page by page and marks each one already in the linked list. Tapping a row flips its linked flag,
 * edits the local linked list at once and posts an add or remove request for the card without
 * waiting for the reply. Pull-down reloads from page 1, pull-up appends the next page, and leaving
 * the screen hands the linked list back as the "notes" extra.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.OperationLiknNoteAdapter;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

/**
 * 关联笔记列表
 */
public class LinkNoteAddListAct extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{

    /**
     * Message codes for the handler: SHOWDIALOG shows proDialog and REMOVEDIALOG dismisses it.
     * They use the same values as in LinkNoteListAct.
     */
    public static final int SHOWDIALOG = 1112;
    public static final int REMOVEDIALOG = 1113;
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private ListView listView = null;
	private  IProgressDialog proDialog;

	private int teamId = 0;
	/**
	 * Next page to request, counting from 1. It advances only after a page loads and is reset to 1
	 * by a pull-down, so after the first successful load it is 2 and a pull-up asks for page 2.
	 */
	private int pageId = 1;
	private int pageSize = 50;
	private CheckNetwork online;
	private Task task = null;
	/**
	 * Notes currently linked to the card, taken from the Intent and edited in place by row taps,
	 * then returned as the result. It must be non-null, since both the load and the tap handler
	 * iterate it.
	 */
	private ArrayList<Note> linkNotes = null;
	/**
	 * Rows shown in the list. The adapter is built on this same object, which is only appended to
	 * or cleared and never replaced.
	 */
	private List<Note> notes = null;
	/** 记笔记列表的适配器 */
	private OperationLiknNoteAdapter adapter;
	PullToRefreshView mPullToRefreshView;
    private final int NORMAL = 0; 
    private final int HEADER = 1; 
    private final int FOOTER = 2;
	/**
	 * Which pull gesture started the current load, so onrefreshFinish closes the matching
	 * indicator. It keeps its last value between loads.
	 */
	private int refreshType = NORMAL;
	/** Set while the page request is being repeated once after a 401. */
	private boolean notesRetried = false;
	
	/** 自定义的网络框架 */
	private FinalHttp finalHttp; 
	/**
	 * Callers send SHOWDIALOG or REMOVEDIALOG here instead of touching proDialog directly.
	 */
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
		setContentView(R.layout.link_note_oper_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		proDialog.setMessage("加载中...");
		online = new CheckNetwork(context);
		
		initUi();
		setListeners();
		// The Intent must carry the "task" and "linkNotes" extras, since getExtras() and the casts
		// are used without checks. teamId falls back to 0.
		teamId = getIntent().getIntExtra("teamId", 0);
		task = (Task)getIntent().getExtras().get("task");
		linkNotes = (ArrayList<Note>)getIntent().getExtras().get("linkNotes");
		notes = new ArrayList<Note>();
		adapter = new OperationLiknNoteAdapter(context,notes);
		listView.setAdapter(adapter);
		// Offline, no request is made, the list stays empty and a network settings dialog is
		// shown.
		if(online.online())
		{
			handler.sendEmptyMessage(SHOWDIALOG);
			getAllTeamNotes();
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
		// Converts the dp constant to pixels so the top bar has the same physical height on any
		// screen density.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);

		backLin = (LinearLayout)findViewById(R.id.back_lin);
		listView = (ListView)findViewById(R.id.all_team_note_listview);

		// 设置ListItem的动画效果
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		// Each row slides down from one row-height above its place while fading in over the first
		// 50 ms.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		// A delay of 0.5 staggers the rows, so each starts half an animation length after the one
		// above it.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
    	mPullToRefreshView.setOnFooterRefreshListener(this);
    	mPullToRefreshView.addBottomWidget();

	}
	/**
	 * 给控件添加点击事件
	 */
	private void setListeners(){
		backLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, LinkNoteListAct.class);
				// The result goes to the Activity that started this one; the class set on the
				// Intent does not route it.
				intent.putExtra("notes", linkNotes);
				setResult(Setting.SETTING_LINK_CARD_NOTE_RESULT, intent);
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the row position, and it indexes notes directly because the adapter was
				// built on this list.
				Note note = notes.get(arg2);
				if(notes.get(arg2).isLink()){//说明是已经关联的笔记所以再点关联笔记就取消关联操作
					// The request is sent, but the local flag and linkNotes change at once and are
					// not rolled back if it fails.
					operCard(note.getNoteId(),false);
					notes.get(arg2).setLink(false);
					// Loops over a copy so removing from linkNotes inside the loop does not throw
					// ConcurrentModificationException. Every entry with the same noteId is
					// removed, duplicates included.
					ArrayList<Note> tempNotes = new ArrayList<Note>();
					tempNotes.addAll(linkNotes);
					for(Note n : tempNotes){
						if(note.getNoteId().equals(n.getNoteId())){
							linkNotes.remove(n);
						}
					}
					
				}else { //关联笔记的操作
					operCard(note.getNoteId(),true);
					notes.get(arg2).setLink(true);
					linkNotes.add(note);
				}
				adapter.refresh(notes);
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Only the first ACTION_DOWN of Back is consumed and returns the same result as the back
		// button. Key repeats and other keys get the default handling.
		if((event.getKeyCode()==KeyEvent.KEYCODE_BACK)
				&&(event.getAction()==KeyEvent.ACTION_DOWN)
				&&(event.getRepeatCount()==0)){
			Intent intent = new Intent();
			intent.setClass(context, TaskCardDetailAct.class);
			intent.putExtra("notes", linkNotes);
			setResult(Setting.SETTING_LINK_CARD_NOTE_RESULT, intent);
			finish();
			result = true;
		}else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	/**
	 * 获取所有的团队笔记
	 */
	private void getAllTeamNotes(){
		String finalUrlString = null;
		try {
			// If signing throws, the exception is only printed and finalUrlString stays null when
			// it is passed to get.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), 
					WebApi.DOMIAN + "/note/list_forcard?teamId="+teamId+"&pageId="+pageId+"&pageSize="+pageSize);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>(){

			@Override
			public void onSuccess(Object t) {
				List<Note> allTNotes = JsonTools.gson.fromJson(t.toString(), 
						new TypeToken<ArrayList<Note>>(){}.getType());
				// Sets the flag on every fetched note whose id matches a linked note, so tapping
				// it will unlink. The cost is fetched × linked comparisons, for example 50 × 3 =
				// 150.
				for(int i = 0 ; i<allTNotes.size();i++)	{
					for(Note note : linkNotes){
						if(allTNotes.get(i).getNoteId().equals(note.getNoteId())){
							allTNotes.get(i).setLink(true);
						}
					}
				}
				
				// Appends after the existing rows. A pull-down has already cleared notes, so page
				// 1 lands on an empty list.
				notes.addAll(notes.size(),allTNotes);
				adapter.refresh(notes);
				notesRetried = false;
				// Only a successful load moves to the next page, so a failed pull-up asks for the
				// same page again.
				pageId++;
				onrefreshFinish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On 401 the login info is refreshed and the same page is requested again once. The
				// spinner is dismissed either way.
				if(errorNo == 401 && !notesRetried){
					// The flag is set before the repeat, so a second 401 ends in the else branch
					// instead of looping.
					notesRetried = true;
					LoginAct.getLoginInfo(context);
					getAllTeamNotes();
				}else{
					notesRetried = false;
				}
				onrefreshFinish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}
	/**
	 * 关联或者取消关联操作
	 * @param noteId 笔记id
	 * @param operation 操作类型 true为关联 false为取消关联
	 */
	private void operCard(final String noteId,final boolean operation){
		operCard(noteId, operation, false);
	}

	/**
	 * retried is passed as an argument rather than kept in a field. Each tap's request therefore
	 * gets its own single retry, and overlapping taps do not share one.
	 */
	private void operCard(final String noteId,final boolean operation,final boolean retried){
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), 
					WebApi.DOMIAN + "/card/"+task.getCardId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		// Example: operation true and noteId "42" post action=addnote and data=42 to /card/
		// followed by the card id.
		params.put("action", operation?"addnote":"removenote");
		params.put("data", noteId);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// The reply is ignored because the linked state was already changed locally when
				// the row was tapped.
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On 401 the login info is refreshed, then the same operation is retried once with the
				// same arguments.
				if(errorNo==401 && !retried){
					LoginAct.getLoginInfo(context);
					operCard(noteId,operation,true);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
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
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Requests page pageId, which the last successful load already advanced, and appends it.
		refreshType = FOOTER;
		getAllTeamNotes();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshType = HEADER;
		pageId = 1;
		// Clears the rows before reloading so page 1 is not appended below the old rows.
		if(!notes.isEmpty()){
			notes.clear();
			adapter.refresh(notes);
		}
		getAllTeamNotes();
	}
	
    /*
     * 刷新完成后的操作
     * */
    private void onrefreshFinish(){
    	// The first load from onCreate leaves refreshType NORMAL, so no indicator is closed.
    	if(refreshType == HEADER){
    		mPullToRefreshView.onHeaderRefreshComplete();
    	}else if(refreshType == FOOTER){
    		mPullToRefreshView.onFooterRefreshComplete();
    	}
    }
}
