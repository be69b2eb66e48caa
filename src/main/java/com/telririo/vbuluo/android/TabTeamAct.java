/*
 * Shows the teams of the current community in a pull-to-refresh list, with an inline form in the
 * top bar for creating a team and a popup for reloading the list. Each server call goes through
 * FinalHttp with a URL signed by HmacUtil from the stored access token and secret, and the replies
 * arrive on AjaxCallBack callbacks. getData is the hub: onCreate, a header pull, a successful
 * create, the popup choices, a 401 retry and two broadcast actions all end in it. It parses the
 * reply on a worker thread, swaps the shared teamAll and teams fields through the handler, then
 * sends REFREISHDATA so the adapter redraws. The handler turns its message codes into UI changes:
 * the progress dialog, the adapter refresh and the sort button.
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
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.TeamAll;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TeamListAdapter;
import com.telririo.vbuluo.ui.view.MyListView;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.ui.view.TeamPop;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

public class TabTeamAct extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{

	protected static final String TAG = "TabTeamAct";
	/**
	 * Holds the activity itself so inner listeners and callbacks can pass it wherever a Context is
	 * needed.
	 */
	private Context context = TabTeamAct.this;
	private LinearLayout create = null;
	FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private Community community = null;
	private RelativeLayout topbarLayout = null;
	private TeamListAdapter adapter = null;
	private ArrayList<Team> teams = null;
	private IProgressDialog proDialog;
	TeamAll teamAll = null;
	// 刷新类型
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	/**
	 * Records which gesture started the current load so onrefreshFinish closes the matching
	 * indicator; with NORMAL it closes neither.
	 */
	private int refreshType = NORMAL;
	private String topUtimeString = null,endUtimeString = null;
	private int position;
	private TeamPop teamPop = null;
	private boolean isadmin = false,ismyteam = true;
	/**
	 * Guards the single repeat of getData after a 401; a success resets it, as does the failure
	 * that ends the repeat.
	 */
	private boolean retriedAfter401 = false;

	/**
	 * Message codes handled by handler: show or dismiss the progress dialog, push teamAll and
	 * teams into the adapter, or show or hide the sort button.
	 */
	public static final int SHOWDIALOG =1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int REFREISHDATA =1114;
	public static final int ISADMIN = 1115;
	public static final int NOTADMIN = 1116;
	
	/** UI组件声明 */
	private Button createboard,confirm,cancle,sortTeam,name;
		private LinearLayout backLin;
		private CheckBox privacy;
		private EditText et_name;
		private MyListView teamLV;
		PullToRefreshView mPullToRefreshView;
		/**
		 * onCreate初始化操作
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.all_team_list);
			finalHttp = new FinalHttp();
			proDialog= new IProgressDialog(context);
			online = new CheckNetwork(context);
			TabUtil.addActivitys(TabTeamAct.this);
			teams = new ArrayList<Team>();
			// Requires the starting intent to carry a Community extra under "community"; with no
			// extras at all, getExtras returns null and this line throws.
			community = (Community) this.getIntent().getExtras().get("community");
			initUi();
			setListeners();
			// At this point teamAll is still null and teams is empty; real data reaches the
			// adapter later through adapter.refresh.
			adapter = new TeamListAdapter(context,teamAll,teams);
			// Either action triggers a fresh getData; the receiver stays registered until
			// onDestroy.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.refreshteam");
			intentFilter.addAction("action.refreshteam1");
			TabTeamAct.this.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
			teamLV.setAdapter(adapter);
			
			// Without a connection nothing is requested and the list stays empty; CustomDialog's
			// network-settings dialog is shown instead.
			if (online.online()) {
				handler.sendEmptyMessage(SHOWDIALOG);
				getData();
			} else {
				CustomDialog.showSetNetWorksDialog(context);
			}
		}
		
		/**
		 * 判断用户是不是小区管理员
		 */
		private void setisadmin() {
			String finalUrlString = null ;
			try {
				finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN+"/user/info");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DecoderException e) {
				e.printStackTrace();
			}
			finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					try {
						JSONObject json = new JSONObject(t.toString());
						// A role of 0 marks a community admin, and ISADMIN makes the handler show
						// the sort button; any other role sends NOTADMIN, which hides it.
						if(json.getInt("role") ==0){
							isadmin = true;
							handler.sendEmptyMessage(ISADMIN);
						}else{
							isadmin = false;
							handler.sendEmptyMessage(NOTADMIN);
						}
					} catch (JSONException e) {
						e.printStackTrace();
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
		 * 从服务器获取指定小区的项目组列表
		 */
		private void getData() {
			
			String finalUrlString = null ;
			try {
				// Uses the community id stored in SpUtils, not the community field read from the
				// intent, and asks for teams without their member lists.
				finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),  WebApi.DOMIAN+"/team/list?communityId="+SpUtils.getCummunityid()+"&include_member=false");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DecoderException e) {
				e.printStackTrace();
			}
			finalHttp.get(finalUrlString,new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(final Object t) {
					retriedAfter401 = false;
					// Parsing runs off the UI thread. The new lists are posted back before
					// REFREISHDATA is queued on the same handler, so the swap runs first and the
					// adapter refresh sees the new data.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Times parsing and the message sends only for the console log.
							long start = System.currentTimeMillis();
							final TeamAll parsedAll = TeamAll.jsonToSingleTeamAll(t.toString());
							final ArrayList<Team> parsedTeams = parsedAll.getTeamList();
							handler.post(new Runnable() {
								@Override
								public void run() {
									teamAll = parsedAll;
									teams = parsedTeams;
								}
							});
							handler.sendEmptyMessage(REMOVEDIALOG);
							handler.sendEmptyMessage(REFREISHDATA);
							long end = System.currentTimeMillis();
							long res = end - start;
							System.out.println("网络处理团队资源时间差：" + String.valueOf(res));
							handler.sendEmptyMessage(REMOVEDIALOG);	
						}
					}).start();
					super.onSuccess(t);
					Log.i(TAG, teams.toString());
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// A 401 calls LoginAct.getLoginInfo and then issues the same request again once.
					// A further 401 on that repeat stops there. The refresh indicator and dialog are still
					// closed for the failed attempt.
					if (errorNo == 401 && !retriedAfter401) {
						retriedAfter401 = true;
						LoginAct.getLoginInfo(context);
						getData();
					} else {
						retriedAfter401 = false;
					}
					onrefreshFinish();
					handler.sendEmptyMessage(REMOVEDIALOG);
					super.onFailure(t, errorNo, strMsg);
				
				}
				
			});
		}

		/**
		 * Ui初始化
		 */
		private void initUi() {
			topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
					.getLayoutParams();
			// Converts the dp height in Setting to pixels for this screen's density; the cast
			// assumes the top bar sits inside a LinearLayout.
			linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
			teamLV = (MyListView) findViewById(R.id.teamfeed_listview);
			sortTeam = (Button) findViewById(R.id.sortteam);
			sortTeam.setVisibility(View.GONE);
			backLin =  (LinearLayout) findViewById(R.id.back_lin);
			create = (LinearLayout) findViewById(R.id.create);
			createboard = (Button) findViewById(R.id.createboard);
			cancle =  (Button) findViewById(R.id.cancle);
			confirm = (Button) findViewById(R.id.confirm);
			privacy = (CheckBox) findViewById(R.id.privacy);
			et_name = (EditText) findViewById(R.id.et_name);
			name = (Button) findViewById(R.id.name);
			
			// Each row fades in over 50 ms while sliding down from one row height above its slot
			// over 200 ms; the true argument makes both parts share one interpolator.
			AnimationSet set = new AnimationSet(true);
			
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(50);
			set.addAnimation(animation);
			
			animation = new TranslateAnimation(
											    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
											    Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
											    );
			animation.setDuration(200);
			set.addAnimation(animation);
			
			// The delay is a fraction of the set's 200 ms duration, so each row starts 100 ms
			// after the one before it.
			LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
			teamLV.setLayoutAnimation(controller);
			
			mPullToRefreshView = (PullToRefreshView) findViewById(R.id.team_refresh_view);
			mPullToRefreshView.setOnHeaderRefreshListener(this);
			mPullToRefreshView.setOnFooterRefreshListener(this);
			mPullToRefreshView.addBottomWidget();
			teamPop = new TeamPop(context, sortTeam,handler);
		}

		/**
		 * 设置监听器方法
		 */
		private void setListeners() {

			/**
			 * 返回按钮监听器
			 */
			backLin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// Opens the create form and clears any earlier name; cancle and a valid confirm hide
			// the same views again, so the three listeners must stay in step.
			createboard.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					create.setVisibility(View.VISIBLE);
					backLin.setVisibility(View.GONE);
					cancle.setVisibility(View.VISIBLE);
					confirm.setVisibility(View.VISIBLE);
					createboard.setVisibility(View.GONE);
					name.setVisibility(View.VISIBLE);
					et_name.requestFocus();
					et_name.setText("");
				}
			});

			cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					create.setVisibility(View.GONE);
					backLin.setVisibility(View.VISIBLE);
					confirm.setVisibility(View.GONE);
					createboard.setVisibility(View.VISIBLE);
					cancle.setVisibility(View.GONE);
					name.setVisibility(View.GONE);
				}
			});
			
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty name stops here and leaves the form open; a name made only of
					// spaces passes this check.
					if(et_name.getText().toString().equals("")){
						Toast.makeText(context, "项目组名称不能为空！", Toast.LENGTH_SHORT).show();
					}else{
						// A private team needs a nonzero combo id. So privacy 1 is sent only when
						// the box is checked and the combo id is nonzero; with the box unchecked,
						// privacy 0 is sent whatever the combo id.
						if(privacy.isChecked() && SpUtils.getComboId() == 0){
							Toast.makeText(context, "免费版V部落无法创建私密团队", Toast.LENGTH_SHORT).show();
						}else{
							if(privacy.isChecked() && SpUtils.getComboId() != 0){
								// The stored community id must be a decimal string, or
								// Integer.valueOf throws NumberFormatException.
								createboard(Integer.valueOf(SpUtils.getCummunityid()), 1, et_name.getText().toString());
							}else{
								createboard(Integer.valueOf(SpUtils.getCummunityid()), 0, et_name.getText().toString());
							}
							backLin.setVisibility(View.VISIBLE);
							createboard.setVisibility(View.VISIBLE);
							confirm.setVisibility(View.GONE);
							cancle.setVisibility(View.GONE);
							create.setVisibility(View.GONE);
							name.setVisibility(View.GONE);
							// This dialog is closed either by the reload that createboard starts
							// on success or by its failure callback.
							handler.sendEmptyMessage(SHOWDIALOG);
						}
					}
				}
			});
			
			sortTeam.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The all and my listeners are attached again on each opening. Both show the
					// dialog directly, not through the handler, and reload the list through
					// getData.
					teamPop.ShowWin();
					teamPop.all.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							proDialog.show();
							ismyteam = false;
							getData();
							teamPop.dismiss();
						}
					});
					
					teamPop.my.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							proDialog.show();
							ismyteam = true;
							getData();
							teamPop.dismiss();
						}
					});
				}
			});
			
			teamLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Remembers the tapped index and opens TeamBoardsAct with that Team as a
					// serializable extra.
					position = arg2;
					Team team = teams.get(arg2);
					Intent intent = new Intent(context, TeamBoardsAct.class);
					intent.putExtra("team", team);
					startActivity(intent);
				}
			});
		}

		/**
		 * 创建项目组
		 */
		private void createboard(int communityId, int privacy, String teamName) {

			String finalUrlString = null ;
			try {
				finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),  WebApi.DOMIAN+"/team/create");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DecoderException e) {
				e.printStackTrace();
			}
			AjaxParams params = new AjaxParams();
			params.put("communityId", communityId + "");
			params.put("privacy", privacy + "");
			params.put("teamName", teamName);
			// Creates the team without a board; on success the list reloads so the new team
			// appears, and that reload closes the dialog.
			params.put("createBoard", "false");
			finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					getData();
					super.onSuccess(t);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					handler.sendEmptyMessage(REMOVEDIALOG);
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			// Umeng session tracking needs onResume and onPause to be called in pairs for each
			// activity.
			MobclickAgent.onResume(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
		
		@Override
		public void onFooterRefresh(PullToRefreshView view) {
			// A footer pull fetches nothing more; it only closes the footer indicator right away.
			refreshType = FOOTER;
			onrefreshFinish();
		}

		@Override
		public void onHeaderRefresh(PullToRefreshView view) {
			// A header pull reloads the whole list; its indicator closes when REFREISHDATA is
			// handled or when the request fails.
			refreshType = HEADER;
			handler.sendEmptyMessage(SHOWDIALOG);
			getData();
		}

		/**
		 * 完成刷新
		 */
		private void onrefreshFinish() {
			// NORMAL matches neither branch, so the first load from onCreate leaves both
			// indicators alone.
			if (refreshType == HEADER) {
				mPullToRefreshView.onHeaderRefreshComplete();
			} else if (refreshType == FOOTER) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
		
		/**
		 * Created while the activity is built on the main thread, so its messages and posted
		 * runnables run on the UI thread; the worker thread in getData reaches the views only
		 * through it.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				long res;
				switch (msg.what) {
				case SHOWDIALOG:
					proDialog.show();
					res = System.currentTimeMillis();
					System.out.println("旋转动画开始时间：" + String.valueOf(res));
					break;
				case REMOVEDIALOG:
					proDialog.dismiss();
					res = System.currentTimeMillis();
					System.out.println("旋转动画结束时间：" + String.valueOf(res));
					break;
				case REFREISHDATA:
					long start = System.currentTimeMillis();
					// Passes the lists that the earlier post swapped in, then closes whichever
					// pull indicator started this load.
					adapter.refresh(teamAll,teams);
					onrefreshFinish();
					long end = System.currentTimeMillis();
					long resNew = end - start;
					System.out.println("网络处理团队资源时间差：" + String.valueOf(resNew));
					break;
				case ISADMIN:
					sortTeam.setVisibility(View.VISIBLE);
					break;
				case NOTADMIN:
					sortTeam.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				
			}
		};
		
		/**
		 * The two actions are handled the same way, and each reloads the full list.
		 */
		private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("action.refreshteam")) {
					System.out.println("refreshteam");
					getData();
				}else if (action.equals("action.refreshteam1")) {
					System.out.println("refreshteam1");
					getData();
				}
			}
		};
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Matches the registerReceiver call in onCreate, so the receiver is not kept after the
			// activity is destroyed.
			unregisterReceiver(mRefreshBroadcastReceiver);
		}
}
