/*
 * Shows a team's notes in a pull-to-refresh list, loading drafts first and then notes from the
 * signed web API, with further note pages fetched on pull-up. Each full load clears the shared
 * teamNotes list and fetches page 1 of drafts; on success it appends them and chains into page 1
 * of notes, so drafts appear above notes. On the notes paths, responses are parsed on a worker
 * thread and handed back through the handler. The handler appends them on the UI thread before the
 * adapter refreshes. When the server answers 401, each request renews the login and is retried
 * once.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.ContainNote;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TeamNotesListAdapter;
import com.telririo.vbuluo.ui.view.BoardsOperationPop;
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

public class TeamNotesAct extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, ViewPagerActivity.OnPageSelectedListener {

	private Context context = this;
	private RelativeLayout sttopbarLayout = null;
	private LinearLayout backLin = null;
	private Button createNoteBtn = null;
	private FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private IProgressDialog proDialog = null;
	private TeamNotesListAdapter adapter = null;
	/**
	 * Backing list passed to the adapter and indexed by row position in the item click handler;
	 * loads append to it and full reloads clear it first.
	 */
	private ArrayList<ContainNote> teamNotes = new ArrayList<ContainNote>();
	private TextView teamNameTex;
	private ListView notesLV;
	private Team team = null;
	private Button opeartBtn;
	private GestureDetector mygesture;
	private BoardsOperationPop operationPop = null;
	private static final int FLING_MIN_DISTANCE = 60;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int REFREISHDATA = 1114;
	public static final int FOOTERREFRESH = 1115;
	private PullToRefreshView mPullToRefreshView = null;
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	/**
	 * Selects which PullToRefreshView completion onrefreshFinish signals; NORMAL signals none.
	 */
	private int refreshType = NORMAL;
	private String topUtimeString = null;
	private String endUtimeString = null;
	/**
	 * pageId is the page last requested by getStepNoteData; pageOffset counts the follow-up pages
	 * fetched after page 1; both are reset to 0 when drafts load.
	 */
	private int pageId = 0;
	private int pageOffset = 0;
	/**
	 * One flag per request kind, so a 401 triggers exactly one re-login and retry; the flag is
	 * cleared on success or on the next failure.
	 */
	private boolean notesRetried = false;
	private boolean draftsRetried = false;
	private boolean stepRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_notes_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		// initUi must run before setListeners, which attaches handlers to the views it looks up;
		// team must be read before onPageSelected uses it.
		initUi();
		setListeners();
		team = (Team) getIntent().getExtras().get("team");
		if (getParent() == null) onPageSelected(); // opened on its own, not as a page
	}

	/**
	 * Runs when the page is selected, or directly from onCreate; rebuilds the adapter over
	 * teamNotes, then, when online, shows the dialog, clears the list and starts the
	 * drafts-then-notes chain, otherwise offers network settings.
	 */
	@Override
	public void onPageSelected() {
		Log.v("teamNotes", "onpageSelected");
		teamNameTex.setText(team.getTeamName());
		adapter = new TeamNotesListAdapter(context, teamNotes);
		notesLV.setAdapter(adapter);
		if (online.online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			teamNotes.clear();
			getTeamDarftData();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}

	}

	private void initUi() {
		sttopbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		android.widget.LinearLayout.LayoutParams linearParams = (android.widget.LinearLayout.LayoutParams) sttopbarLayout
				.getLayoutParams();
		// The height is given in dp by Setting.TOPTABHEIGHT and converted to pixels for this
		// screen density.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		notesLV = (ListView) findViewById(R.id.noteslistView);
		// Each row fades in over 50 ms while sliding down from one row-height above its place over
		// 200 ms; the 0.5 delay staggers rows by half the animation duration.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		notesLV.setLayoutAnimation(controller);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		createNoteBtn = (Button) findViewById(R.id.create_note_btn);
		teamNameTex = (TextView) findViewById(R.id.teamNameTex);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.addBottomWidget();
		this.getWindowManager().getDefaultDisplay().getWidth();

	}

	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((Activity) context).finish();
			}
		});
		createNoteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CreateNoteAct.class);
				intent.putExtra("team", team);
				// Request code 1 is matched in onActivityResult to reload the list after a note is
				// created.
				startActivityForResult(intent, 1);
			}
		});
		notesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, NoteDetailAct.class);
				// The note id is held as a string and parsed here; a non-numeric id makes parseInt
				// throw NumberFormatException.
				intent.putExtra("noteId",
						Integer.parseInt(teamNotes.get(position).getNote().getNoteId()));
				intent.putExtra("team", team);
				startActivity(intent);
			}
		});

	}

	/**
	 * Fetches page 1 of type note and appends it after any drafts already in teamNotes; it is
	 * started from the drafts request's success callback.
	 */
	private void getTeamNotesData() {
		String url = WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4" + "/note/list?teamId="
				+ team.getTeamId() + "&" + "pageId=" + 1 + "&type=note";
		String finalUrlString = null;
		try {
			// The URL is signed with the stored access token and secret; on an encoding or
			// decoding error the trace is printed and finalUrlString stays null.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(final Object response) {
				notesRetried = false;
				// Parsing runs off the UI thread; the append is posted ahead of REFREISHDATA on
				// the same queue, so it runs first and the adapter refresh sees the new notes.
				new Thread(new Runnable() {

					@Override
					public void run() {
						final ArrayList<ContainNote> notes = JsonTools.gson.fromJson(
								response.toString(), new TypeToken<ArrayList<ContainNote>>() {
								}.getType());
						handler.post(new Runnable() {

							@Override
							public void run() {
								teamNotes.addAll(teamNotes.size(), notes);
							}
						});
						handler.sendEmptyMessage(REFREISHDATA);
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				}).start();
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On the first 401 the login info is renewed and the same request is reissued;
				// onrefreshFinish and the dismissal below still run for the failed attempt.
				if (errorNo == 401 && !notesRetried) {
					notesRetried = true;
					LoginAct.getLoginInfo(context);
					getTeamNotesData();
				} else {
					notesRetried = false;
				}
				onrefreshFinish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void getTeamDarftData() {
		String url = WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4" + "/note/list?teamId="
				+ team.getTeamId() + "&" + "pageId=" + 1 + "&type=darft";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object response) {
				draftsRetried = false;

				// Drafts are parsed on the callback's thread and appended directly, unlike the
				// notes paths.
				ArrayList<ContainNote> notes = JsonTools.gson.fromJson(response.toString(),
						new TypeToken<ArrayList<ContainNote>>() {
						}.getType());
				teamNotes.addAll(teamNotes.size(), notes);
				handler.sendEmptyMessage(REMOVEDIALOG);
				// Chaining here makes notes land after drafts; the paging counters restart because
				// page 1 has just been reloaded.
				getTeamNotesData();
				super.onSuccess(response);
				pageId = 0;
				pageOffset = 0;
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !draftsRetried) {
					draftsRetried = true;
					LoginAct.getLoginInfo(context);
					getTeamDarftData();
				} else {
					draftsRetried = false;
				}
				onrefreshFinish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Builds a signed note-list URL against WebApi.DOMIAN for the current pageId; every
	 * refreshType yields the same path, and an unmatched type leaves url null before signing.
	 */
	private String buildUrl() {
		String finalUrlString = null;
		String url = null;
		try {
			switch (refreshType) {
			case NORMAL:
				url = WebApi.DOMIAN + "/note/list?teamId=" + team.getTeamId() + "&" + "pageId="
						+ pageId + "&type=note";
				break;
			case HEADER:
				url = WebApi.DOMIAN + "/note/list?teamId=" + team.getTeamId() + "&" + "pageId="
						+ pageId + "&type=note";
				break;
			case FOOTER:
				url = WebApi.DOMIAN + "/note/list?teamId=" + team.getTeamId() + "&" + "pageId="
						+ pageId + "&type=note";
				break;
			default:
				break;
			}
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		return finalUrlString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A created note triggers a full reload marked as a header refresh, so the pull header is
		// completed when it finishes.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case Setting.SETTING_ADDNEWNOTE_RESULT:
				refreshType = HEADER;
				handler.sendEmptyMessage(SHOWDIALOG);
				teamNotes.clear();
				getTeamDarftData();
				break;
			default:
				break;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created on the main thread that constructs the activity, so its messages and posted
	 * runnables run on the UI thread; worker threads go through it to touch the list, adapter and
	 * dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case REFREISHDATA:
				adapter.refresh(teamNotes);
				onrefreshFinish();
				break;
			// The page fetch is deferred through the queue and starts after the dialog is shown.
			case FOOTERREFRESH:
				handler.sendEmptyMessage(SHOWDIALOG);
				getStepNoteData();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// Reports session resume and pause to the analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshType = FOOTER;
		handler.sendEmptyMessage(FOOTERREFRESH);
		// The footer is completed at once, before the queued page fetch runs.
		onrefreshFinish();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		handler.sendEmptyMessage(SHOWDIALOG);
		refreshType = HEADER;
		if (!teamNotes.isEmpty()) {
			teamNotes.clear();
		}
		getTeamDarftData();

	}

	private void onrefreshFinish() {
		if (refreshType == HEADER) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	private void getStepNoteData() {
		// page 1 is loaded with the initial request; pageOffset counts the pages loaded after it
		pageId = pageOffset + 2;
		String url = WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4" + "/note/list?teamId="
				+ team.getTeamId() + "&" + "pageId=" + pageId + "&type=note";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(final Object response) {
				stepRetried = false;

				new Thread(new Runnable() {

					@Override
					public void run() {
						final ArrayList<ContainNote> notes = JsonTools.gson.fromJson(
								response.toString(), new TypeToken<ArrayList<ContainNote>>() {
								}.getType());
						handler.post(new Runnable() {

							@Override
							public void run() {
								teamNotes.addAll(teamNotes.size(), notes);
							}
						});
						handler.sendEmptyMessage(REFREISHDATA);
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				}).start();
				// The offset advances as soon as the response arrives, before the worker thread
				// has parsed or appended the page.
				pageOffset += 1;
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Same single retry after re-login as the other requests.
				if (errorNo == 401 && !stepRetried) {
					stepRetried = true;
					LoginAct.getLoginInfo(context);
					getStepNoteData();
				} else {
					stepRetried = false;
				}
				onrefreshFinish();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
