/*
 * Screen where the user chooses which members follow a task card. On create it shows a progress
 * dialog and fetches the card's current subscribers into cardMembers. From inside that callback it
 * fetches either the community's or the board's members, marks those already subscribed, and shows
 * them in a grid. Tapping a grid item posts a subscribe or unsubscribe action for that user and
 * flips its flag locally. Leaving through the back key or back area refetches the subscriber list
 * and returns it as the activity result before finishing.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Member;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.AllMemberListAdapter;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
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

public class SettingTraceMemberAct extends Activity{
	/**
	 * Held as the activity itself and passed to the dialog, network checker, adapter, intent and
	 * toast.
	 */
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private Button back;
	private CheckNetwork online;
	private Task task;
	private GridView allMGridview;
	/**
	 * Message codes read by handler: one shows the progress dialog, the other dismisses it.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	private IProgressDialog proDialog;
	private FinalHttp finalHttp;
	/**
	 * List shown in the grid, filled by either the board or the community fetch; item clicks index
	 * into it by position, so it must stay in the same order as the adapter's data.
	 */
	private ArrayList<Member> boardMmbers;
	/**
	 * Current subscribers of the card; each fetch replaces the whole list, and the member fetches
	 * compare against it to mark entries.
	 */
	private ArrayList<Member> cardMembers=new ArrayList<Member>();
	private AllMemberListAdapter adapter;
	private Member member = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_task_member_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		proDialog.setMessage("加载中...");
		online = new CheckNetwork(context);
		// The launching intent must carry a Task under the key "task", or this line throws before
		// the UI is built.
		task =  (Task) getIntent().getExtras().get("task");
		initUi();
		setListeners();
		// The dialog is shown before the first request; the callback that ends the fetch chain
		// dismisses it.
		handler.sendEmptyMessage(SHOWDIALOG);
		getAllMember();
	}
	
    /**
     * Show and dismiss requests for the dialog are posted as messages and handled here on the
     * activity's main looper.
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

			default:
				break;
			}
		}
    };
	
	/**
	 * Lists the stored community's members with inactive=false and group=false, then marks
	 * subscribers the same way getBoardMember does.
	 */
	private void getCommunityMember(){
		String finalUrlString = null;
		try {
			// The request URL is signed with the stored access token and token secret.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/community/"
							+ SpUtils.getCummunityid()
							+ "/member?cid="
							+ SpUtils.getCummunityid()
							+ "&inactive=false&group=false");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				boardMmbers = JsonTools.gson.fromJson(t.toString(), 
						new TypeToken<List<Member>>() {}.getType());
				if (!boardMmbers.isEmpty()) {
					// For each listed member, sets its avatar from its user id and sets add=true
					// if any subscriber has the same user id; with members A, B, C and subscribers
					// [B], only B is marked.
					for (int i = 0; i < boardMmbers.size(); i++) {
						Member bM = boardMmbers.get(i);
						bM.setAvatar(Member.paresIcon(bM.getUserId()));
						for (int j = 0; j < cardMembers.size(); j++) {
							if (cardMembers.get(j).getUserId().equals(bM.getUserId())) {
								boardMmbers.get(i).setAdd(true);
							}
						} 
						// Removes and reinserts the same object at the same index, so the list
						// keeps its size and order.
						boardMmbers.remove(i);
						boardMmbers.add(i, bM);
					}
				}
				// A new adapter is built on every load rather than refreshing an existing one.
				adapter = new AllMemberListAdapter(context, boardMmbers);
				allMGridview.setAdapter(adapter);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	   /**
     * 获取卡片已经关注成员列表信息
     */
    private void getAllMember(){
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" +
							task.getCardId()
							+ "/subscribe/userlist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				if (!cardMembers.isEmpty()) {
					cardMembers.clear();
				}
				cardMembers = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<List<Member>>() {
				}.getType());
				// Card type 1 lists the community's members; any other type lists the board's
				// members. The second fetch starts inside this callback because its marking needs
				// cardMembers already filled.
				if (task.getCardType() != 1) {
					
					getBoardMember();
				}else {
					//查询小组下成员
					getCommunityMember();
					
				}
				
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failure here ends the chain, so the dialog is dismissed here; on success the
				// next fetch dismisses it.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
    
    /**
     * 获取卡片关注成员列表信息
     */
    private void getCardMember(){
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" +
							task.getCardId()
							+ "/subscribe/userlist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// The same subscriber request as getAllMember, but used on leaving to hand the
				// latest list back to the caller.
				if (!cardMembers.isEmpty()) {
					cardMembers.clear();
				}
				cardMembers = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<List<Member>>() {
				}.getType());
				// The result carries the freshly fetched subscribers under "cardMembers" with
				// result code Setting.SETTING_SUBSCRIBE_MEMBERRESULT.
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);
				intent.putExtra("cardMembers", cardMembers);
				setResult(Setting.SETTING_SUBSCRIBE_MEMBERRESULT, intent);
				finish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	/**
	 * Lists the members of the task's board and marks those found in cardMembers by user id.
	 */
	private void getBoardMember() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board/" + task.getBoardId()
							+ "/member");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				boardMmbers = JsonTools.gson.fromJson(t.toString(), 
						new TypeToken<List<Member>>() {}.getType());
				if (!boardMmbers.isEmpty()) {
					for (int i = 0; i < boardMmbers.size(); i++) {
						Member bM = boardMmbers.get(i);
						bM.setAvatar(Member.paresIcon(bM.getUserId()));
						for (int j = 0; j < cardMembers.size(); j++) {
							if (cardMembers.get(j).getUserId().equals(bM.getUserId())) {
								boardMmbers.get(i).setAdd(true);
							}
						} 
						boardMmbers.remove(i);
						boardMmbers.add(i, bM);
					}
				}
				adapter = new AllMemberListAdapter(context, boardMmbers);
				allMGridview.setAdapter(adapter);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	private void initUi(){
		topbarLayout = (RelativeLayout)findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		// The top bar height is set in dp and converted to pixels for this screen's density.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		
		backLin = (LinearLayout)findViewById(R.id.back_lin);
		
		allMGridview = (GridView)findViewById(R.id.all_member_gridview);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first key-down of Back is handled, and key repeats are ignored. The event is
        // consumed, so the activity finishes only after getCardMember succeeds; on failure it
        // stays open with the dialog dismissed.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
            (event.getAction() == KeyEvent.ACTION_DOWN) &&
            (event.getRepeatCount() == 0)) {
        	handler.sendEmptyMessage(SHOWDIALOG);
        	getCardMember();

            return true;
        }
        return super.dispatchKeyEvent(event);
	}
	
	
	private void setListeners(){
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the Back key path: show the dialog, then refetch subscribers and finish
				// on success.
				handler.sendEmptyMessage(SHOWDIALOG);
				getCardMember();
			}
		});
		allMGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The add flag is flipped right after the request is sent, without waiting for its
				// result; a failed request only shows a toast.
				member = boardMmbers.get(position);
				if (!member.isAdd()) {
					operateSubscribeMember("subscribe", String.valueOf(member.getUserId()));
					boardMmbers.get(position).setAdd(true);
					adapter.refresh(boardMmbers);
				}else {
					operateSubscribeMember("unsubscribe",  String.valueOf(member.getUserId()));
					boardMmbers.get(position).setAdd(false);
					adapter.refresh(boardMmbers);
				}
			}
		});
	}
	
	  /**
     * 关注\取消操作
     */
    private void operateSubscribeMember(String subscribe, String userId){
		// Posts to the card URL with action set to "subscribe" or "unsubscribe" and data set to
		// the user id as text.
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" +
							task.getCardId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", subscribe);
		params.put("data", userId);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The only visible reaction to a failed subscribe change is this toast; the grid
				// keeps its flipped state.
				ShowToastMsgUtils.showTaskQueueMsg(context, 
						1000,
						"网络异常！");		
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
