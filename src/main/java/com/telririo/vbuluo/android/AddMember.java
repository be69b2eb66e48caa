/*
 * Shows the community's users as a checklist with current team members ticked, and turns each tick
 * into a team invite request and each untick into a removal request. onCreate reads the team, its
 * current users, member count, admin id and role from the intent extras, then a background thread
 * checks the network and calls getAddMemberData. That load flattens the fetched contacts into
 * allUsers, caches them in FinalDb, copies them into searchUserList and collects the ids of rows
 * already in the team into checkinfo. The handler drives the progress dialog and the adapter
 * refresh. invite and remove both act on the row stored in position, so the click listener sets it
 * before calling them.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Contact;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.AddTeamMemberAdapter;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

/**
 * 从联系人添加用户作为团队成员
 */
public class AddMember extends Activity {
	/**
	 * Message codes the handler switches on, so background code can drive the dialog and the
	 * adapter through messages.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	private FinalHttp finalHttp;
	/**
	 * Set when a 401 starts one reload of the member list, and cleared on success or on a second
	 * failure so that a later load may retry again.
	 */
	private boolean memberRetried = false;
	private ArrayList<Contact> contacts;
	private IProgressDialog proDialog;
	private Context context = this;
	private RelativeLayout sttopbarLayout = null;
	private LinearLayout backLin = null;
	private TextView teamNameTex = null;
	public static final int SETADAPTER = 1114;
	private String nickName;
	private final int NORMAL = 0, HEADER = 1, FOOTER = 2;
	private int refreshType = NORMAL;
	private ImageView editDel;
	private String topUtimeString = null, endUtimeString = null;
	private EditText searchUserEdit;
	private ListView memberLV;
	private AddTeamMemberAdapter adapter = null;
	public static final int REFREISHDATA = 0x45b;
	/**
	 * Backs the adapter and is the list that row indexes, invite and remove all read from; it is
	 * refilled with a copy of allUsers after each load.
	 */
	private List<User> searchUserList = new ArrayList<User>();
	private Team team = null;
	/**
	 * Current team members from the "users" extra; rows are matched to them by nickname, not by
	 * user id.
	 */
	private ArrayList<User> existingUsers = null;
	private List<User> allUsers = new ArrayList<User>();
	private FinalDb db = null;
	private CheckNetwork online = null;
	/**
	 * User ids of rows already in the team, which the adapter uses for the initial tick state; it
	 * is rebuilt on each successful load.
	 */
	private ArrayList<Integer> checkinfo;
	private PullToRefreshView mPullToRefreshView;
	AddTeamMemberAdapter.ViewHolder holder = null;
	/**
	 * A value of 3 blocks removal in the click handler.
	 */
	private int role ;
	private CheckBox checkstatus;
	/**
	 * Together with memberCount, this stops the last admin from being removed.
	 */
	private int adminId;
	private int memberCount;
	/**
	 * Set to 1 after a tick and 0 after an untick; it is only printed.
	 */
	private int checkNum;
	/**
	 * Index of the last clicked row, which invite and remove read.
	 */
	private int position;
	Handler handler = new Handler() {// 用来更新界面

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			// Passes allUsers and checkinfo to the adapter; posting a message lets the load result
			// reach the adapter on the handler's thread.
			case SETADAPTER:
				adapter.refresh(allUsers, checkinfo);
			case REFREISHDATA:
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_member);
		// init must run first because setListeners attaches to the views it finds, and the adapter
		// below is built with the checkinfo it creates.
		init();
		setListeners();
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		// Local database that getAddMemberData saves every fetched user into.
		db = FinalDb.create(context, "vbuluo2", false);
		existingUsers = (ArrayList<User>) getIntent().getExtras().get("users");
		adapter = new AddTeamMemberAdapter(context, searchUserList, checkinfo);
		memberLV.setAdapter(adapter);
		team = (Team) getIntent().getExtras().get("team");
		memberCount = getIntent().getExtras().getInt("count");
		adminId = getIntent().getExtras().getInt("name");
		role = getIntent().getExtras().getInt("aaaa");
		// The network check and the first load run off the UI thread, so the offline dialog has to
		// go through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (online.online()) {
					handler.sendEmptyMessage(SHOWDIALOG);
					getAddMemberData();
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							CustomDialog.showSetNetWorksDialog(context);
						}
					});
				}
			}
		}).start();
	}

	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the "action.torefresh" broadcast before finishing, so a receiver
				// registered for that action can reload.
				Intent intent = new Intent();
				intent.setAction("action.torefresh");
				sendBroadcast(intent);
				finish();
			}
		});
		memberLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int index,
					long id) {
				// Marks the row selected in the adapter's shared static map when its nickname
				// matches an existing member; the put after the toggle then replaces that entry
				// with the checkbox's new state.
				position = index;
				for (User u : existingUsers) {
					if (searchUserList.get(index).getNickName().equals(u.getNickName())) {
						position = index;
						AddTeamMemberAdapter.getIsSelected().put(position, true);
						break;
					}
				}
				// The adapter keeps each row's ViewHolder as the view tag, so toggling here flips
				// the visible checkbox directly.
				AddTeamMemberAdapter.ViewHolder vHollder = (AddTeamMemberAdapter.ViewHolder) view.getTag();
				vHollder.checkstatus.toggle();// 反转
				AddTeamMemberAdapter.getIsSelected().put(position, vHollder.checkstatus.isChecked());
				if (vHollder.checkstatus.isChecked()) {
					// 选中后向该用户发送团队邀请
					checkNum = 1;
					invite();
				} else {
					// 如果checkbox再次被点击，则变为非选中状态，并且将其从被选中的数据中移除
					checkNum = 0;
					// Role 3 may not remove members; the toggle at the end puts the tick back so
					// the box still shows membership.
					if(role == 3){//权限判断，如果是管理员可以移除成员
						AlertDialog alert = new AlertDialog.Builder(AddMember.this).create();
						alert.setTitle("警告");
						alert.setMessage("您没有权限移除成员");
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, "知道了", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
						vHollder.checkstatus.toggle();
					}else if (allUsers.get(index).getUserId().equals(adminId) && memberCount == 1 ) {
						AlertDialog alert = new AlertDialog.Builder(AddMember.this).create();
						alert.setTitle("警告");
						alert.setMessage("不能移除最后一位管理员！");
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, "知道了", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
						vHollder.checkstatus.toggle();
					}else {
						remove();
					}
				}
				System.out.println("checkNum " + checkNum);
			}
		});
	}

	/**
	 * Each row fades in over 50 ms while sliding down from one row-height above over 200 ms, and
	 * each row starts after a delay of half the animation's duration.
	 */
	private void init() {
		checkinfo = new ArrayList<Integer>();
		sttopbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		memberLV = (ListView) findViewById(R.id.addmemberlist);
		teamNameTex = (TextView) findViewById(R.id.teamNameTex);
		teamNameTex.setText("用户列表");
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		memberLV.setLayoutAnimation(controller);
	}

	/**
	 * Loads the community's members, signs the URL with the stored token and secret, and fills
	 * allUsers, searchUserList and checkinfo.
	 */
	private void getAddMemberData() {
		// Stays null if signing throws.
		String curl = null;
		try {
			curl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/community/"
							+ SpUtils.getCummunityid()+ "/member");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(curl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
					memberRetried = false;
					contacts = JsonTools.gson.fromJson(t.toString(),
							new TypeToken<ArrayList<Contact>>() {
							}.getType());
					try {
						// Each contact adds its whole user list; an exception here is printed and
						// the remaining contacts are skipped.
						for (Contact c : contacts) {
							allUsers.addAll(c.getUserList());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				// Cleared before the refill so repeated loads don't add the same rows twice.
				if (!searchUserList.isEmpty()) {
					searchUserList.clear();
				}
				try {
					// Saves run on their own thread, and each user is stamped with the logged-in
					// user's id before saving.
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (User user : allUsers) {
								user.setLoginUId(SpUtils.getUserId());
								db.save(user);
							}

						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				searchUserList.addAll(allUsers);
				handler.sendEmptyMessage(REMOVEDIALOG);
				// Example: with rows A, B, C and existing member B, matched by nickname with the
				// first match winning, checkinfo becomes [B's id]. The new list reaches the
				// adapter through SETADAPTER.
				checkinfo = new ArrayList<Integer>();
				for(User searchuser:searchUserList){
					for(User u : existingUsers){
						if(searchuser.getNickName().equals(u.getNickName())){
							System.out.println("test " +searchuser.getNickName());
							System.out.println(" UserId " + searchuser.getUserId());
							checkinfo.add(searchuser.getUserId());
							break;
						}
				}
				}

				handler.sendEmptyMessage(SETADAPTER);
				super.onSuccess(t);
			}

			// 出错的时候会执行
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 refreshes login and loads again once; a second 401 in a row ends there.
				if (errorNo == 401 && !memberRetried) {
					// Set before the nested call, so a second 401 from that call takes the else
					// branch.
					memberRetried = true;
					LoginAct.getLoginInfo(context);
					getAddMemberData();

				} else {
					memberRetried = false;
				}
				// Runs on every failure, including the one that starts a retry; the retry does not
				// show the dialog again.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	
	/**
	 * 向团队发送邀请
	 */
	private void invite(){
		// Invites the user at position by email through /team/<teamId>/invite?input=<email>; the
		// success response is ignored.
		String curl = null;
		try {
			curl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/team/"
							+ team.getTeamId()
							+ "/invite?"
							+ "input=" + searchUserList.get(position).getEmail());
			System.out.println("invite " + curl);
			System.out.println("email  " + searchUserList.get(position).getEmail());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(curl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			// 出错的时候会执行
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 only refreshes the login; the invite is not resent, unlike the member
				// load.
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * 通过团队Id从团队中移除用户
	 */
	private void remove(){
		// Removes the user at position by user id through /team/<teamId>/member/remove?uids=<id>;
		// a 401 only refreshes the login.
		String curl = null;
		try {
			curl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/team/"
							+ team.getTeamId()
							+ "/member/remove?"
							+ "uids=" + searchUserList.get(position).getUserId());
			System.out.println("remove " + curl);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(curl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			// 出错的时候会执行
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

}
