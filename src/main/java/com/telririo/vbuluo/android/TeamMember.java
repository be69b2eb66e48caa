/*
 * An activity that lists the members of the Team passed in the "team" extra and lets the user open
 * a member's profile or move on to adding members. Loading starts in onPageSelected, which binds
 * the views and, on a worker thread after a network check, sends two signed requests: one for the
 * member list and one for the current user's role in the team. The member response fills teamusers
 * and searchUserList, which backs the adapter, saves the members to the local database and works
 * out managerCount and managerId for later screens. The role response posts SETVIEW so the handler
 * can decide whether the add button shows. A header pull and the "action.torefresh" broadcast both
 * clear the lists and stored TeamUser rows, then reload.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.TeamContact;
import com.telririo.vbuluo.model.TeamUser;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TeamMemberAdapter;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

public class TeamMember extends Activity  implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, ViewPagerActivity.OnPageSelectedListener {
	private Context context = this;
	private RelativeLayout sttopbarLayout = null;
	private LinearLayout backLin = null;
	private TextView teamNameTex = null;
	private ListView memberLV;
	private Button addmember = null;

	private static final int FLING_MIN_DISTANCE = 120;
	private ArrayList<TeamContact> contacts;
	private GestureDetector mygesture;
	private FinalHttp finalHttp;
	/**
	 * Values of Message.what that the handler below acts on.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int SETADAPTER = 1114;
	public static final int REFREISHDATA = 1115;
	public static final int SETVIEW = 1116;
	private IProgressDialog proDialog;
	/**
	 * Number of members whose role is greater than 3, recomputed on each member load and sent to
	 * the profile and add-member screens as "count".
	 */
	private int managerCount;
	/**
	 * Set only when managerCount is 1, and sent to the next screens under the "name" extra.
	 */
	private int managerId;
	/**
	 * Set to true when the user taps their own row and their role is not 3.
	 */
	private Boolean selfClicked;
	private PullToRefreshView mPullToRefreshView;
	@SuppressWarnings("unused")
	private int index;
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	/**
	 * Records which pull gesture started the current refresh, so onrefreshFinish completes the
	 * matching one.
	 */
	private int refreshType = NORMAL;
	@SuppressWarnings("unused")
	private String topUtimeString = null;
	@SuppressWarnings("unused")
	private String endUtimeString = null;
	private TeamMemberAdapter adapter = null;
	/**
	 * The list the adapter shows; it is refilled from teamusers after every successful member
	 * load.
	 */
	private List<TeamUser> searchUserList = new ArrayList<TeamUser>();
	private Team team = null;
	/**
	 * Holds only the current user's team role from getUserRole, not a row of the member list.
	 */
	private TeamUser teamuser;
	/**
	 * Every member across all contact groups; passed whole to AddMember as "users".
	 */
	private ArrayList<TeamUser> teamusers = new ArrayList<TeamUser>();
	private FinalDb db = null;
	private Community community;
	private CheckNetwork online = null;
	private int extraCount;
	/**
	 * onPageSelected can run many times, so this flag keeps the receiver from being registered
	 * twice and tells onDestroy whether to unregister.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Allows one re-login and retry per run of 401 failures on the member request; a success or a
	 * second failure clears it.
	 */
	private boolean retried401 = false;

	public TeamMember() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_member);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(this);
		online = new CheckNetwork(this);
		// Opens the local "vbuluo2" database where loaded members are stored.
		db = FinalDb.create(this, "vbuluo2", false);
		// The intent must carry a Team under "team"; every request URL is built from its id.
		team = (Team) getIntent().getExtras().get("team");
		community = new Community();
		teamuser = new TeamUser(); // 作为自己的标志
		// When this runs inside a host activity, nothing loads until onPageSelected is called.
		if (getParent() == null) onPageSelected(); // opened on its own, not as a page
	}

	@Override
	public void onPageSelected() {	
		// Registers the refresh receiver once and builds the views each time the page is selected.
		// onDestroy unregisters it.
		Log.v("teamMember", "onpageSelected");
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.torefresh");
			registerReceiver(mRefreshBroadcastReceiver, intentFilter); // 注册广播接收器
			receiverRegistered = true;
		}
		// Views are looked up and listeners set again on every selection, which replaces the
		// earlier listeners.
		init();
		setListeners();
		// The network check and both requests start off the UI thread; the no-network dialog is
		// sent back with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (online.online()) {
					getAllMemberData();
					getUserRole();
				}else{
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
				finish();
			}
		});
		memberLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes searchUserList, the same list the adapter was built on, so the
				// tapped row and the entry match.
				if (searchUserList.get(position).getUserId().equals(SpUtils.getUserId())) { // 点击的是自己
					if(searchUserList.get(position).getRole()!=3){// 并且角色不是3
						selfClicked = true;
					}
				}

				Intent intent = new Intent();
				intent.setClass(TeamMember.this, MemberProfileAct.class);
				// TeamUser is cast to Serializable so it can travel as an intent extra.
				intent.putExtra("user", (Serializable) searchUserList.get(position));
				intent.putExtra("team", team);
				intent.putExtra("count", managerCount);
				intent.putExtra("name", managerId);
				startActivity(intent);
			}
		});
		// 添加团队成员
		addmember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TeamMember.this, AddMember.class);
				intent.putExtra("users", teamusers);
				intent.putExtra("team", team);
				intent.putExtra("count", managerCount);
				intent.putExtra("aaaa", extraCount);
				intent.putExtra("name", managerId);
				startActivity(intent);
			}
		});
	}

	private void init() {
		sttopbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		memberLV = (ListView) findViewById(R.id.teammemberlist);
		teamNameTex = (TextView) findViewById(R.id.teamNameTex);
		teamNameTex.setText("项目组成员");
		addmember = (Button) findViewById(R.id.addmember);
		// Rows fade in over 50 ms while sliding down from one row height above over 200 ms; the
		// 0.5 delay starts each row half an animation after the one before.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		memberLV.setLayoutAnimation(controller);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.addBottomWidget();
	}

	private void getAllMemberData() {
		String finalUrlString = null;
		try {
			// The URL is signed with the stored access token and token secret.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + team.getTeamId() + "/member");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				retried401 = false;
				// The body is a JSON array of contact groups, each holding its own user list.
				contacts = (ArrayList<TeamContact>) JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<TeamContact>>() {
						}.getType());
				try {
					// teamusers is cleared, then members from every contact group are
					// appended.
					teamusers.clear();
					for (TeamContact contact : contacts) {
						teamusers.addAll(contact.getUserList());
						System.out.println("contacts--->>" + contact.getUserList().toString());
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Emptied before refilling so a repeat load does not show rows twice.
				if (!searchUserList.isEmpty()) {
					searchUserList.clear();
				}
				try {
					// The worker saves from a copy, so later clears of teamusers do not affect the
					// loop it runs.
					final List<TeamUser> toSave = new ArrayList<TeamUser>(teamusers);
					new Thread(new Runnable(){

						@Override
						public void run() {
							for (TeamUser u : toSave) {
								// Each stored row is tagged with the logged-in user's id before it
								// is saved.
								u.setLoginUId(SpUtils.getUserId()); //设置登陆帐号的标识
								db.save(u);
							}
							
						}
						
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 统计管理员个数
				int x = 0;
				for (int i = 0; i < teamusers.size(); i++) {
					int j = teamusers.get(i).getRole();
					if (j > 3) {
						x++;
					}
					managerCount = x;
				}
				System.out.println("管理员个数  " + managerCount);
				// With one manager, managerId becomes the id of the last member whose role is not
				// 3: for ids 7 and 8 with roles 3 and 4, it is 8.
				if (managerCount == 1) {
					for (int i = 0; i < teamusers.size(); i++) {
						if(teamusers.get(i).getRole()!=3){
							int j = teamusers.get(i).getUserId();
							managerId = j;
						}
					}
				}
				searchUserList.addAll(teamusers);
				// A new adapter is built over searchUserList on each load; REMOVEDIALOG dismisses
				// the dialog that a header refresh shows.
				adapter = new TeamMemberAdapter(TeamMember.this, searchUserList);
				memberLV.setAdapter(adapter);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On 401 the login info is refreshed and the same request is issued again once. The
				// dialog is dismissed either way.
				if (errorNo == 401 && !retried401) {
					retried401 = true;
					LoginAct.getLoginInfo(TeamMember.this);
					// The retry runs through this same callback, so a second 401 clears the flag
					// and stops.
					getAllMemberData();
				} else {
					retried401 = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/*
	 * 获取自己的组管理身份
	 */
	private void getUserRole() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + team.getTeamId() + "/role?teamId=" + team.getTeamId() + "");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				// The role is parsed on a separate thread, and the view changes are posted to the
				// handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The response body must be the role as plain integer text; anything else
						// throws NumberFormatException on that thread.
						teamuser.setRole(Integer.parseInt(String.valueOf(t)));
						handler.sendEmptyMessage(SETVIEW);
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				}).start();

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 here only shows a toast; unlike the member request, nothing is retried.
				if (errorNo == 401) {
					Toast.makeText(TeamMember.this, "网络状况不好，请稍后再尝试刷新", Toast.LENGTH_SHORT).show();
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Built while the activity is constructed, so it runs messages on the main thread and worker
	 * threads can change views through it.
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
			case SETADAPTER:
				adapter = new TeamMemberAdapter(TeamMember.this, searchUserList);
				memberLV.setAdapter(adapter);
				break;
			case REFREISHDATA:
				adapter.refresh(searchUserList);
				adapter.notifyDataSetChanged();
				onrefreshFinish();
				break;
			case SETVIEW:
				// 根据社区类型和角色决定是否显示添加成员按钮
				if (SpUtils.getCtype() == 1 && teamuser.getRole() == 3 && SpUtils.getRole() == 1) {
					addmember.setVisibility(View.GONE);
					System.out.println("ctype社区类型--->>>" + SpUtils.getCtype());
				} else if (SpUtils.getCtype() == 1 && SpUtils.getRole() == 1 && teamuser.getRole() != 3) {
					addmember.setVisibility(View.VISIBLE);
				} else if (SpUtils.getCtype() == 1 && SpUtils.getRole() == 0 && teamuser.getRole() == 3) {
					addmember.setVisibility(View.VISIBLE);
				} else if (SpUtils.getCtype() == 1 && SpUtils.getRole() == 0 && teamuser.getRole() != 3) {
					addmember.setVisibility(View.VISIBLE);
				} else if (SpUtils.getCtype() == 1 && SpUtils.getRole() == 0) {
					addmember.setVisibility(View.VISIBLE);
				} else if (SpUtils.getCtype() == 1 && teamuser.getRole() != 3) {
					addmember.setVisibility(View.VISIBLE);
				} else if (SpUtils.getCtype() == 0) {
					addmember.setVisibility(View.VISIBLE);
				}
				break;
			}
		};
	};

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The footer pull loads nothing more; it only closes the footer at once.
		refreshType = FOOTER;
		onrefreshFinish();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshType = HEADER;
		// Memory lists and every stored TeamUser row are cleared before reloading. onrefreshFinish
		// runs right after the request is sent, not when the data arrives.
		handler.sendEmptyMessage(SHOWDIALOG);
		teamusers.clear();
		searchUserList.clear();
		db.deleteAll(TeamUser.class);
		getAllMemberData();
		onrefreshFinish();
	}

	/**
	 * Completes only the header or footer named by refreshType; NORMAL does nothing.
	 */
	private void onrefreshFinish() {
		if (refreshType == HEADER) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
	/**
	 * Does the same clear and reload as a header pull, but without the progress dialog or the pull
	 * completion.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.torefresh")) {
				System.out.println("torefresh");
				db.deleteAll(TeamUser.class);
				teamusers.clear();
				searchUserList.clear();
				getAllMemberData();
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which happens if the page was never selected.
		if (receiverRegistered) {
			unregisterReceiver(mRefreshBroadcastReceiver);
			receiverRegistered = false;
		}
	}
}
