/*
 * Shows the user's team tab as one scrolling page with three sections. Two signed HTTP requests
 * fill them: /boards/map returns recently viewed and favorite boards, and the team endpoint
 * returns the teams the user joined. onCreate inflates the page and wires the pull view; when
 * online, it shows a progress dialog and starts both loaders. Each loader appends one row per item
 * to its LinearLayout and posts REMOVEDIALOG to the main-thread handler. A header pull clears all
 * three sections and reloads both, while the refresh broadcast clears and reloads only the board
 * sections. Each loader numbers its requests so that stale answers are dropped, and it retries
 * once on a 401.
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
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.BoardFavoriteAll;
import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.FrequentlyBoard;
import com.telririo.vbuluo.model.LatestBoardList;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.FavoriteListAdapter;
import com.telririo.vbuluo.ui.view.MyListView;
import com.telririo.vbuluo.ui.view.PullToRefreshHeader;
import com.telririo.vbuluo.ui.view.TeamPop;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

/**
 * Implements both pull listeners so that the pull view found in init, which registers this
 * activity for each end, calls back here.
 */
public class TeamAct extends Activity implements
		PullToRefreshHeader.OnHeaderRefreshListener,
		PullToRefreshHeader.OnFooterRefreshListener{
	/**
	 * The activity itself, used as the context for the progress dialog, the network check and the
	 * row click intents.
	 */
	private Context context = TeamAct.this;
	private RelativeLayout topbarLayout = null;
	private TextView favorite = null;
	private FinalHttp finalHttp = null;
	private Button allteam = null;
	private Button swichButton = null;
	private Button contactsBtn = null;
	private TextView info = null;
	public ImageView isHasComCount = null;
	BoardFavoriteAll boardfavoriteAll = null;
	private FavoriteListAdapter adapter = null;
	private ArrayList<Board> boards = null;
	private ArrayList<Team> teams = null;
	private TeamPop teamPop = null;
	/**
	 * Message codes for handler; only SHOWDIALOG, REMOVEDIALOG, REFREISHDATA and SETADAPTER have
	 * cases, so ISADMIN, NOTADMIN and SETNAME reach default and do nothing.
	 */
	public static final int SHOWDIALOG = 0X458;
	public static final int REMOVEDIALOG = 0X459;
	public static final int REFREISHDATA = 0X45A;
	public static final int ISADMIN = 0X45B;
	public static final int NOTADMIN = 0X45C;
	public static final int SETNAME = 0X45B;
	public static final int SETADAPTER = 0X45D;
	/**
	 * Static, so one Community is shared by every instance of this activity; init and then
	 * onCreate each replace it with a new one, and the all-teams button passes the current one to
	 * TabTeamAct.
	 */
	private static Community community = null;
	private boolean isadmin = false;
	private boolean ismyteam = true;
	private CheckNetwork online = null;
	private LinearLayout favoriteLin;
	private LinearLayout lastestLin;
	private LinearLayout joinLin;
	private LinearLayout informationLin;
	private IProgressDialog proDialog;
	private MyListView favorite_listview;
	private FrequentlyBoard frequentlyBoard;
	private LatestBoardList latestBoardList;
	/**
	 * Request numbers: each call to getLastestBoard or getjoinedTeam increments its counter and
	 * keeps the new value, and a callback whose value no longer matches returns at once. Example:
	 * two header pulls start board loads 1 and 2; if load 1 answers after load 2 began, 1 != 2, so
	 * its rows are not added.
	 */
	private int boardsLoad = 0;
	private int teamsLoad = 0;
	/**
	 * Set once a 401 has caused a retry for that loader, and cleared on success or on the final
	 * failure so that the next trigger may retry again.
	 */
	private boolean boardsRetried = false;
	private boolean teamsRetried = false;

	 /**
	  * Value before any pull gesture; onrefreshFinish does nothing for it.
	  */
	 private final int NORMAL = 0;
	 /**
	  * 下拉刷新
	  */
	 private final int HEADER = 1;
	 /**
	  * 上拉加载
	  */
	 private final int FOOTER = 2;
	 /**
	  * Which pull end is active, set by the two listeners and read by onrefreshFinish; no shown
	  * code sets it back to NORMAL.
	  */
	 private int refreshType = NORMAL;
	 private String topUtimeString = null;
	 private String endUtimeString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_team_layout);
		TabUtil.addActivitys(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshteamboards");
		// Registered before the first load and unregistered in onDestroy.
		this.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		// init must run before setlistener, because setlistener attaches to the button that init
		// finds.
		init();
		setlistener();
		// Created before the loaders below, which both send their requests through it.
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		boards = new ArrayList<Board>();
		community = new Community();
		// The loaders run only when online; offline, the sections stay empty and a dialog offering
		// network settings is shown instead.
		if (online.online()) {
			// One SHOWDIALOG covers both loaders, and each of them posts REMOVEDIALOG when it
			// ends, so the dialog goes away when the first of the two finishes.
			handler.sendEmptyMessage(SHOWDIALOG);
			getComponentName();
			getLastestBoard();
			getjoinedTeam();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
	}

	private void setlistener() {
		allteam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TeamAct.this, TabTeamAct.class);
				intent.putExtra("community", community);
				startActivity(intent);
			}
		});
	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// Sets the top bar height from a dp constant converted to pixels for this screen, by
		// editing the params in place before the first layout.
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);

		// The three sections and the all-teams button live in a layout inflated into the
		// ScrollView, so they are looked up on handView rather than on the activity.
		scView = (ScrollView) findViewById(R.id.tab_team_list);
		handView = LayoutInflater.from(this).inflate(
				R.layout.tab_team_item_layout, null);
		scView.addView(handView);
		scView.invalidate();
		favoriteLin = (LinearLayout) handView
				.findViewById(R.id.favorite_linear);
		lastestLin = (LinearLayout) handView.findViewById(R.id.lastest_linear);
		joinLin = (LinearLayout) handView.findViewById(R.id.join_linear);
		informationLin = (LinearLayout) handView
				.findViewById(R.id.information_linear);
		allteam = (Button) handView.findViewById(R.id.all_team_list_btn);
		info = (TextView) handView.findViewById(R.id.info);
		community = new Community();
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set,
				0.5f);
		// The pull view belongs to the activity layout itself, and both of its ends report back to
		// this activity.
		mPullToRefreshView = (PullToRefreshHeader) findViewById(R.id.tab_team_pull_refresh_view);
	    mPullToRefreshView.setOnHeaderRefreshListener(this);
	    mPullToRefreshView.setOnFooterRefreshListener(this);
	    mPullToRefreshView.addBottomWidget();
		// The community name comes from SpUtils, not from the just-created community field.
		info.setText(SpUtils.getCummunityName());

	}

	PullToRefreshHeader mPullToRefreshView;
	private ScrollView scView ;
	
	private View handView ;
	/**
	 * Appends one row for a joined team to the joined section; tapping it opens TeamBoardsAct with
	 * the team as an extra. Rows are only ever appended, so callers clear joinLin before a reload.
	 */
	private void createJoinedItem(Team team,int position) {
			// The one-argument FavoriteItemView constructor inflates the row layout, which is why
			// favorite_info_text can be found inside it.
			FavoriteItemView lItemView = new FavoriteItemView(
					getApplicationContext());
			TextView favoriteText = (TextView) lItemView
					.findViewById(R.id.favorite_info_text);
			TextView view = (TextView) lItemView.findViewById(R.id.cut_line);

			favoriteText.setText(team.getTeamName());
			favoriteText.setTextColor(getResources().getColor(R.color.black));
			favoriteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TeamBoardsAct.class);	
					intent.putExtra("team", team);
					startActivity(intent);
				}
			});
			joinLin.addView(lItemView);
			joinLin.invalidate();
		
	}

	/**
	 * Same row as createJoinedItem, added to the latest section; a tap opens ViewPagerActivity and
	 * passes only the board id.
	 */
	private void createLastestItem(Board latest,int position) {
			FavoriteItemView lItemView = new FavoriteItemView(
					getApplicationContext());
			TextView favoriteText = (TextView) lItemView
					.findViewById(R.id.favorite_info_text);
			TextView view = (TextView) lItemView.findViewById(R.id.cut_line);

			favoriteText.setText(latest.getBoardTitle());
			favoriteText.setTextColor(getResources().getColor(R.color.black));
			favoriteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ViewPagerActivity.class);
					intent.putExtra("boardId",latest.getBoardId());
					startActivity(intent);
				}
			});
			lastestLin.addView(lItemView);
			lastestLin.invalidate();
	}


	/**
	 * As createLastestItem, but the row goes into the favorite section.
	 */
	private void createFavoriteItem(Board favoriteAll,int position) {
		FavoriteItemView fItemView = new FavoriteItemView(
				getApplicationContext());
		TextView favoriteText = (TextView) fItemView
				.findViewById(R.id.favorite_info_text);
		TextView view = (TextView) fItemView.findViewById(R.id.cut_line);
		favoriteText.setText(favoriteAll.getBoardTitle());
		favoriteText.setTextColor(getResources().getColor(R.color.black));
		favoriteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ViewPagerActivity.class);
				intent.putExtra("boardId",favoriteAll.getBoardId());
				startActivity(intent);
			}
		});
		favoriteLin.addView(fItemView);
		favoriteLin.invalidate();
	}

	/**
	 * Row wrapper. The one-argument constructor inflates tab_team_favorite_item_layout and adds it
	 * filling the wrapper; the AttributeSet constructor adds nothing, so lookups on a row made
	 * that way find no text view.
	 */
	class FavoriteItemView extends LinearLayout {
		private LinearLayout.LayoutParams TDLItemViewParams;
		private LayoutInflater inflater;

		public FavoriteItemView(Context context) {
			super(context);
			TDLItemViewParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			TDLItemViewParams.gravity = Gravity.TOP;
			TDLItemViewParams.setMargins(0, 0, 0, 0); // 设置布局
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cardView = inflater.inflate(
					R.layout.tab_team_favorite_item_layout, null);
			addView(cardView, TDLItemViewParams);
		}

		public FavoriteItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}

	/**
	 * This handler is created with the activity on the main thread, so its cases may touch views.
	 * Cases SHOWDIALOG and REMOVEDIALOG show and dismiss the progress dialog and log the time of each.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			long res = 0;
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
			// Pushes boardfavoriteAll and boards into the adapter and completes whichever pull end
			// is active. It then prints the elapsed time, hides the favorite label when the
			// adapter has no rows, and otherwise shows the label with its title.
			case REFREISHDATA:
				res = System.currentTimeMillis();
				adapter.refresh(boardfavoriteAll, boards);
				adapter.notifyDataSetChanged();
				 onrefreshFinish();
				res = System.currentTimeMillis() - res;
				System.out.println("网络处理团队资源时间差：" + String.valueOf(res));
				if (adapter.getCount() == 0) {
					favorite.setTextColor(0xFFFFFF);
					favorite.setVisibility(View.INVISIBLE);
				} else {
					favorite.setVisibility(View.VISIBLE);
					favorite.setText("常用项目");
				}
				break;
			// Refreshes the adapter data only, without notifying it or touching the pull view.
			case SETADAPTER:
				adapter.refresh(boardfavoriteAll, boards);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 获得用户最近浏览面板和收藏的面板
	 */
	private void getLastestBoard() {
		// Takes a new request number before sending; both callbacks compare it with boardsLoad, so
		// a superseded request changes nothing.
		final int load = ++boardsLoad;
		String finalUrlString = null;
		try {
			// The URL is signed by HmacUtil with the access token and secret that SpUtils holds;
			// signing exceptions are only printed.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + ("/boards/map"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				if (load != boardsLoad) {
					return;
				}
				boardsRetried = false;
				// The body is parsed as one FrequentlyBoard holding both lists; latest rows are
				// appended first, then favorite rows, each in response order.
				frequentlyBoard = JsonTools.gson.fromJson(
						t.toString(), FrequentlyBoard.class);
				for(int i=0;i<frequentlyBoard.getLatestBoardList().size();i++){
					createLastestItem(frequentlyBoard.getLatestBoardList().get(i),i);
				}
				for(int i=0;i<frequentlyBoard.getFavoriteList().size();i++){
					createFavoriteItem(frequentlyBoard.getFavoriteList().get(i),i);
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (load != boardsLoad) {
					return;
				}
				// A 401 re-runs the whole request once. The URL is rebuilt from whatever access token
				// and secret SpUtils holds at that moment.
				if (errorNo == 401 && !boardsRetried) {
					// Example: the first 401 sets the flag and calls again, which takes a new
					// number, so this request is ignored from then on. If the retry also gets a
					// 401, the flag is already set, so it is cleared and the dialog removed, which
					// makes at most two requests per trigger.
					boardsRetried = true;
					getLastestBoard();
				} else {
					// Any other error, or a second 401, ends the load without adding rows.
					boardsRetried = false;
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * 获得用户在当前社区下加入的团队
	 */
	private void getjoinedTeam() {
		// Same numbering as getLastestBoard, kept in teamsLoad.
		final int load = ++teamsLoad;
		String finalUrlString = null;
		try {
			// The path embeds the community id and user id held by SpUtils at call time, so the
			// list follows whichever community is stored then.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + ("/team/") + SpUtils.getCummunityid()
							+ ("/") + SpUtils.getUserId() + ("/all"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				if (load != teamsLoad) {
					return;
				}
				teamsRetried = false;
				// The trimmed body is parsed as a JSON array of Team through a TypeToken, since a
				// generic list type cannot be given as a plain class.
				List<Team> teamJoin = JsonTools.gson.fromJson(t.toString()
						.trim(), new TypeToken<ArrayList<Team>>() {
				}.getType());
				for (int i = 0; i < teamJoin.size(); i++) {
					createJoinedItem(teamJoin.get(i),i);
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (load != teamsLoad) {
					return;
				}
				// Same single retry on a 401 as getLastestBoard, tracked by teamsRetried.
				if (errorNo == 401 && !teamsRetried) {
					teamsRetried = true;
					getjoinedTeam();
				} else {
					teamsRetried = false;
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent can measure the time spent on this
		// page.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only the board sections; the joined teams stay as they are, because
			// getjoinedTeam is not called here.
			if (intent.getAction().equals("action.refreshteamboards")) {
				handler.sendEmptyMessage(SHOWDIALOG);
				favoriteLin.removeAllViews(); // the loader appends, as in onHeaderRefresh
				lastestLin.removeAllViews();
				getLastestBoard();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
	
	   @Override
	    public void onFooterRefresh(PullToRefreshHeader view) {
	        // Nothing is loaded on a footer pull; the footer is completed at once.
	        refreshType = FOOTER;
	        onrefreshFinish();
	    }

	    @Override
	    public void onHeaderRefresh(PullToRefreshHeader view) {
	        refreshType = HEADER;
	        // All three sections are cleared first because the loaders only append.
	        favoriteLin.removeAllViews();
			lastestLin.removeAllViews();
			joinLin.removeAllViews();
			handler.sendEmptyMessage(SHOWDIALOG);
			getLastestBoard();
			getjoinedTeam();
			// Completes the header right after starting the loaders, not when they answer; their
			// callbacks never call onrefreshFinish.
			onrefreshFinish();
	    }
	    /**
	     * Completes only the end of the pull view that matches refreshType.
	     */
	    private void onrefreshFinish(){
	        if(refreshType ==HEADER){
	            mPullToRefreshView.onHeaderRefreshComplete();
	        }else if(refreshType ==FOOTER){
	            mPullToRefreshView.onFooterRefreshComplete();
	        }
	    }
}
