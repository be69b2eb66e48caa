/*
 * Shows the feed of one team, passed in the launching intent, in a list that can be pulled to
 * refresh at the top and at the bottom. Each load goes through buildUrl, which picks a signed
 * query from refreshType and the stored update-time cursors, and then through getData. The
 * callback in getData merges the parsed items into teamFeeds on the main thread and then messages
 * the handler to redraw the list and close the spinner and dialog. After the first load,
 * refreshType is in header mode; pulls at the top or bottom set header or footer mode before
 * loading. A 401 reply triggers one login refresh and retry.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.TeamFeed;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.SomeTeamListAdapter;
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
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

public class SomeTeamAct extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private Context context = SomeTeamAct.this;
	private ListView steamLV = null;
	private RelativeLayout sttopbarLayout = null;
	private LinearLayout backLin = null;
	FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private IProgressDialog proDialog = null;
	private SomeTeamListAdapter adapter = null;
	/**
	 * Backing list handed to the adapter; merges in getData change it in place, and REFREISHDATA
	 * pushes it to the adapter again.
	 */
	private ArrayList<TeamFeed> teamFeeds = new ArrayList<TeamFeed>();
	private TeamFeed teamFeed = null;
	private Team team = null;
	
	public static final int REMOVEDIALOG = 1113;
	public static final int SHOWDIALOG = 1112;
	public static final int REFREISHDATA = 1114;
	
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	/**
	 * Request mode read by buildUrl and getData: 0 (NORMAL) for the first load, HEADER for a top
	 * pull, FOOTER for a bottom pull; the first successful load switches it to HEADER.
	 */
	private int refreshType = 0;
	/**
	 * Set once a 401 has been answered with a login refresh, so a second 401 in a row gives up
	 * instead of retrying again; a success or any other failure clears it.
	 */
	private boolean authRetried = false;

	private TextView teamNameTex;
	private int index;

	// 下拉刷新控件
	PullToRefreshView mPullToRefreshView;

	/**
	 * Update times of the first and last rows, sent as utime by header and footer requests; they
	 * stay null until a load returns at least one row.
	 */
	private String topUtimeString = null;
	private String endUtimeString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.some_team_layout);

		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);

		initUi();
		setListeners();

		// Expects a Team extra under "team"; its name fills the title bar.
		team = (Team) getIntent().getExtras().get("team");
		teamNameTex.setText(team.getTeamName());
		adapter = new SomeTeamListAdapter(context, teamFeeds);
		steamLV.setAdapter(adapter);

		// When offline, no request is made and a dialog offers the network settings; when online,
		// the progress dialog opens and the first load runs in mode 0.
		if (online.online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getData(buildUrl());
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
	}

	private void getData(String finalUrlString) {
		// Captures the mode at send time, so the merge uses the mode the URL was built for even if
		// a pull changes refreshType before the reply arrives.
		final int requestType = refreshType;
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(final Object t) {
				authRetried = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Parsing and merging run on the main thread through the handler, in the
						// mode the request was made in.
						ArrayList<TeamFeed> tFeeds = JsonTools.gson.fromJson(t
								.toString(),
								new TypeToken<ArrayList<TeamFeed>>() {
								}.getType());
						switch (requestType) {
						case 0:
							// First load appends the rows and sets both cursors from the two ends;
							// rows timed t1..t5 give top t1 and end t5.
							teamFeeds.addAll(tFeeds);
							if (!teamFeeds.isEmpty()) {
								topUtimeString = teamFeeds.get(0).getObject()
										.getUpdateTime();
								endUtimeString = teamFeeds
										.get(teamFeeds.size() - 1).getObject()
										.getUpdateTime();
							}
							// Later loads on this screen default to header mode.
							refreshType = HEADER;
							break;
						case 1:
							// An empty reply leaves the list and the top cursor unchanged.
							if (!tFeeds.isEmpty()) {
								ArrayList<TeamFeed> allTFeeds = new ArrayList<TeamFeed>();
								allTFeeds.addAll(teamFeeds);
								// Rows whose card and note ids match a returned item's are dropped before
								// the new items go in front, so a changed card shows once, at the
								// top. For example, [A, B] plus a reply [B'] gives [B', A]. The
								// loop walks a copy because teamFeeds shrinks inside it.
								for (TeamFeed allFeed : allTFeeds) {
									for (TeamFeed newFeeds : tFeeds) {
										if (newFeeds.getObject().getCardId() == allFeed
												.getObject().getCardId() && newFeeds.getObject().getNoteId() == allFeed.getObject().getNoteId())
											teamFeeds.remove(allFeed);
									}
								}
								// Only the top cursor moves, following the new first row.
								teamFeeds.addAll(0, tFeeds);
								if (!teamFeeds.isEmpty()) {
									topUtimeString = teamFeeds.get(0)
											.getObject().getUpdateTime();
								}
							}

							break;
						case 2:
							if (!tFeeds.isEmpty()) {
								// Footer mode appends at the end and moves only the end cursor; no
								// rows are removed as duplicates here.
								teamFeeds.addAll(teamFeeds.size(), tFeeds);
								if (!teamFeeds.isEmpty()) {
									endUtimeString = teamFeeds
											.get(teamFeeds.size() - 1)
											.getObject().getUpdateTime();
								}
							}
							break;
						default:
							break;
						}
						// Closing the dialog and redrawing both go through the handler queue,
						// after the merge has finished.
						handler.sendEmptyMessage(REMOVEDIALOG);
						handler.sendEmptyMessage(REFREISHDATA);
					}

				});

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				/**
				 * 
				 * 这是出错处理
				 */
				if (errorNo == 401 && !authRetried) {
					// On a first 401 the login info is refreshed and a request in the same mode is
					// sent again with a freshly signed URL.
					authRetried = true;
					LoginAct.getLoginInfo(context);
					getData(buildUrl());
				} else {
					authRetried = false;
				}
				// Runs on both branches, so the spinner and dialog close even while a retry is in
				// flight; the retry's own callback closes them again.
				onrefreshFinish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	/**
	 * Builds the list URL for the current refreshType and signs it with the stored access token
	 * and secret through HmacUtil. Header mode adds dir=true with the top cursor, footer mode adds
	 * dir=false with the end cursor, and mode 0 sends neither. If signing throws an encoding or
	 * decoder exception, the trace is printed and null is returned.
	 */
	private String buildUrl() {

		String url = null;
		String finalUrlString = null;
		try {
			switch (refreshType) {
			case 0:
				url = WebApi.DOMIAN + "/teamfeed/" + team.getTeamId()
						+ "/list?communityId=" + SpUtils.getCummunityid()
						+ "&userfull=true";
				break;
			case 1:
				url = WebApi.DOMIAN + "/teamfeed/" + team.getTeamId()
						+ "/list?communityId=" + SpUtils.getCummunityid()
						+ "&userfull=true&dir=true&utime=" + topUtimeString;
				break;
			case 2:
				url = WebApi.DOMIAN + "/teamfeed/" + team.getTeamId()
						+ "/list?communityId=" + SpUtils.getCummunityid()
						+ "&userfull=true&dir=false&utime=" + endUtimeString;
				break;

			default:
				break;
			}
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		return finalUrlString;
	}

	private void initUi() {
		sttopbarLayout = (RelativeLayout) this
				.findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) sttopbarLayout
				.getLayoutParams();
		// The top bar height is given in dp by Setting.TOPTABHEIGHT and converted to pixels for
		// this screen's density.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		
		steamLV = (ListView) findViewById(R.id.someteamfeed_listview);

		// Each row fades in over 50 ms while sliding down from one row height above over 200 ms;
		// the 0.5 delay starts each row half an animation length after the one before it.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		steamLV.setLayoutAnimation(controller);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		teamNameTex = (TextView) findViewById(R.id.teamNameTex);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.addBottomWidget();

	}

	private void setListeners() {
		steamLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				index = position;
				teamFeed = teamFeeds.get(position);
				// A "NOTE" row opens the note detail; a "CARD" row opens the card detail for a
				// result under request code 1, which onActivityResult watches; any other type does
				// nothing.
				String type = teamFeed.getType();
				if (type.equals("NOTE")) {
					Intent intent = new Intent(context, NoteDetailAct.class);
					intent.putExtra("noteId", teamFeed.getObject().getNoteId());
					startActivity(intent);
				} else if (type.equals("CARD")) {
					Intent intent = new Intent(context,
							TaskCardDetailAct.class);
					intent.putExtra("cardId", teamFeed.getObject().getCardId());
					intent.putExtra("requestCode", 1);
					startActivityForResult(intent, 1);
				}
			}
		});

		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SomeTeamAct.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the card detail's SETTINGTEAMRESULT reloads; the reload uses header mode, so
		// changed cards move to the top, and no progress dialog is shown.
		if (requestCode == 1) {
			switch (resultCode) {
			case Setting.SETTINGTEAMRESULT:

				refreshType = HEADER;
				getData(buildUrl());

				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session start and end are paired in onResume and onPause.
		MobclickAgent.onResume(SomeTeamAct.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SomeTeamAct.this);
	}

	/**
	 * Main-thread handler: SHOWDIALOG and REMOVEDIALOG open and close the progress dialog, and
	 * REFREISHDATA hands teamFeeds to the adapter and ends the pull gesture.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REFREISHDATA:
				adapter.refresh(teamFeeds);
				onrefreshFinish();
				break;
			}
		}
	};

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		handler.sendEmptyMessage(SHOWDIALOG);
		// The mode is set before buildUrl, so the URL carries the end cursor.
		refreshType = FOOTER;
		getData(buildUrl());
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		handler.sendEmptyMessage(SHOWDIALOG);
		// The mode is set before buildUrl, so the URL carries the top cursor and dir=true.
		refreshType = HEADER;
		getData(buildUrl());
	}

	/**
	 * Ends the spinner for the current mode; in mode 0 no pull is running, so nothing is closed.
	 */
	private void onrefreshFinish() {
		if (refreshType == HEADER) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
}
