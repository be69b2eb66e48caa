/*
 * Lets the user assign and unassign members of one task card. On creation it shows a progress
 * dialog, loads the card's current members, then loads candidates from the card's board or from
 * the community depending on the card type, marks the candidates already on the card and shows
 * them in a grid. Tapping a grid item flips its mark at once and posts an assign or unassign
 * action, and a failed post rolls the mark back. A successful post, the back button and the back
 * key all refetch the card's members and return them to the caller before finishing. Every request
 * uses a URL signed with the stored access token and token secret.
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

/**
 * 任务卡添加、删除 成员
 */
public class SettingTaskMemberAct extends Activity {
	/**
	 * Set when the activity object is built, so it refers to this activity; used for the dialog,
	 * the adapter, the network check and toasts.
	 */
	private Context context = SettingTaskMemberAct.this;
	private FinalHttp finalHttp = null;
	// 顶部栏
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private IProgressDialog proDialog = null;
	private CheckNetwork online = null;
	private AllMemberListAdapter adapter = null;
	// 获得任务卡的Member
	private ArrayList<Member> cardMembers = new ArrayList<Member>();
	/**
	 * The grid item tapped most recently.
	 */
	private Member member = null;
	// 获得所有Member
	private ArrayList<Member> boardMmbers = null;
	private Button back = null;
	private GridView allMGridview = null;
	/**
	 * Read from the launch intent's extras under the key "task"; it supplies the card id, board id
	 * and card type used by every request.
	 */
	private Task task = null;

	/**
	 * 显示圈圈的Msg
	 */
	public static final int SHOWDIALOG = 1112;
	/**
	 * Counterpart of SHOWDIALOG that dismisses the progress dialog.
	 */
	public static final int REMOVEDIALOG = 1113;
	/**
	 * Created while the activity is being built, so messages run on the main thread; network
	 * callbacks post here to show or hide the dialog.
	 */
	Handler handler = new Handler() {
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
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_task_member_layout);

		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		proDialog.setMessage("加载中...");
		online = new CheckNetwork(context);
		// getExtras() is used without a check, so the activity must be started with extras that
		// hold a "task" entry.
		task = (Task) this.getIntent().getExtras().get("task");
		initUi();
		setListeners();
		// The dialog stays up across the two chained requests in getAllMember and is dismissed by
		// whichever callback ends the chain.
		handler.sendEmptyMessage(SHOWDIALOG);
		getAllMember();
	}

	/**
	 * 获得所有群组的Member
	 */
	private void getCommunityMember() {
		String finalUrlString = null;
		try {
			// If signing throws, the stack trace is printed and the get call below runs with the
			// URL still null.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/community/" + SpUtils.getCummunityid()
							+ "/member" + "?cid=" + SpUtils.getCummunityid()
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
						new TypeToken<List<Member>>() {
						}.getType());

				// 标记已添加到任务卡中的成员
				if (!boardMmbers.isEmpty()) {
					// Example: candidate user ids 5, 7 and 9 with card member 7 give only the
					// entry for 7 an add mark, while all three get an avatar from
					// Member.paresIcon.
					for (int i = 0; i < boardMmbers.size(); i++) {
						Member bM = boardMmbers.get(i);
						bM.setAvatar(Member.paresIcon(bM.getUserId()));
						for (int j = 0; j < cardMembers.size(); j++) {
							if (cardMembers.get(j).getUserId()
									.equals(bM.getUserId())) {
								boardMmbers.get(i).setAdd(true);
							}
						}
						// Removing and reinserting the same object at index i keeps the size and
						// order unchanged, so the index loop stays aligned.
						boardMmbers.remove(i);
						boardMmbers.add(i, bM);
					}
				}
				// A new adapter is built on every load, and later clicks index boardMmbers by the
				// same positions.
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
	 * 获得任务卡所添加的Member，再获得可选的所有Member
	 */
	private void getAllMember() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + task.getCardId() + "/member");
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
				// The parsed response replaces the list; the candidate request starts only after
				// this assignment so the marking step sees the current card members.
				cardMembers = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<List<Member>>() {
						}.getType());

				// A card type of 1 takes candidates from the community; any other value takes them
				// from the card's board.
				if (task.getCardType() != 1) {
					getBoardMember();
				} else {
					getCommunityMember();
				}
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failure here ends the chain, so no candidate list is loaded and the grid stays
				// empty.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * 获得Member(获得任务卡所添加的Member)
	 */
	private void getCardMember() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + task.getCardId() + "/member");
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
				// The refreshed list goes back to the caller under "cardMembers" with result code
				// Setting.SETTINGMEMBERRESULT, and the activity finishes; this runs on back
				// navigation and after each successful assign or unassign.
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);
				intent.putExtra("cardMembers", cardMembers);
				setResult(Setting.SETTINGMEMBERRESULT, intent);
				finish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On failure the dialog is dismissed and the activity stays open, so the user can
				// retry leaving.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * 获得所有的Member
	 */
	private void getBoardMember() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board/" + task.getBoardId() + "/member");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// Board candidates go through the same marking, avatar and adapter steps as the
				// community path.
				boardMmbers = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<List<Member>>() {
						}.getType());

				// 标记已添加到任务卡中的成员
				if (!boardMmbers.isEmpty()) {
					for (int i = 0; i < boardMmbers.size(); i++) {
						Member bM = boardMmbers.get(i);
						bM.setAvatar(Member.paresIcon(bM.getUserId()));
						for (int j = 0; j < cardMembers.size(); j++) {
							if (cardMembers.get(j).getUserId()
									.equals(bM.getUserId())) {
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

	/**
	 * 初始化UI
	 */
	private void initUi() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (android.widget.LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams(); // 取顶部栏当前的布局参数
		// Setting.TOPTABHEIGHT is converted from dp to pixels; the cast requires the top bar's
		// parent to be a LinearLayout.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);// 顶部栏的高强制设成48dp
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		allMGridview = (GridView) findViewById(R.id.all_member_gridview);
	}

	/**
	 * 对Key事件进行监听
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Only the first key-down of the back key is taken, so a held key does not start repeated
		// fetches; returning true stops the default back handling from finishing the activity
		// before the result is set.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getCardMember();
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * 对UI组件进行监听
	 */
	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(SHOWDIALOG);
				getCardMember();
			}
		});

		allMGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes boardMmbers directly, the same list the adapter was built
				// from.
				member = boardMmbers.get(position);
				// The mark flips and the grid refreshes before the server replies; the failure
				// callbacks reverse it through setMemberAdd.
				if (!member.isAdd()) {
					handler.sendEmptyMessage(SHOWDIALOG);
					addCardMember(member.getUserId() + "");
					boardMmbers.get(position).setAdd(true);
					adapter.refresh(boardMmbers);
				} else {
					// Unassigning shows no progress dialog, unlike assigning.
					removeCardMember(member.getUserId() + "");
					boardMmbers.get(position).setAdd(false);
					adapter.refresh(boardMmbers);
				}
			}
		});
	}

	/**
	 * 删除任务的Member
	 * 
	 * @param mid
	 */
	private void removeCardMember(final String mid) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + task.getCardId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		// The card URL receives action=unassign and the user id as data; addCardMember posts to
		// the same URL with action=assign.
		AjaxParams params = new AjaxParams();
		params.put("action", "unassign");
		params.put("data", mid);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				getCardMember();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// 显示网络异常
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "网络异常！");
				// Restores the add mark on a failed unassign so the grid matches the server again.
				setMemberAdd(mid, true);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Matches on the string form of the user id, the same form sent as data, and updates every
	 * matching entry before the grid refreshes.
	 */
	private void setMemberAdd(String mid, boolean add) {
		for (Member m : boardMmbers) {
			if ((m.getUserId() + "").equals(mid)) {
				m.setAdd(add);
			}
		}
		adapter.refresh(boardMmbers);
	}

	/**
	 * 添加任务Member
	 * 
	 * @param mid
	 */
	private void addCardMember(final String mid) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + task.getCardId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "assign");
		params.put("data", mid);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				getCardMember();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// 显示网络异常
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "网络异常！");
				// Clears the mark on a failed assign and hides the dialog that the click showed.
				setMemberAdd(mid, false);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking is paired in onResume and onPause so each visible period is
		// counted.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
