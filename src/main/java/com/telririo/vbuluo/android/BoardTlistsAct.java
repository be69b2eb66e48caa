/*
 * Shows the task lists of one board in a pull-to-refresh list and opens TlistTasksAct for a tapped
 * list. onCreate reads the board from the launching intent. Each later onPageSelected call
 * installs a fresh adapter and, when online, fetches /board/{id}/tlist with a signed GET; offline,
 * it shows the network settings dialog instead. The JSON reply is parsed on a worker thread and
 * handed back to handler, which swaps boardTlists, refreshes the adapter, ends any pull animation
 * and dismisses the progress dialog. An HTTP 401 leads to one new login and one repeat of the
 * request, tracked by authRetried.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.BoardTListsAdapter;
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

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

public class BoardTlistsAct extends Activity  implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener,ViewPagerActivity.OnPageSelectedListener{
	private RelativeLayout sttopbarLayout = null;
	private Context context = this;
	private LinearLayout backLin = null;
	private FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private ListView tlistsLV;
	private IProgressDialog proDialog = null;
	private BoardTListsAdapter adapter = null;
	/**
	 * Starts empty so the adapter built in onPageSelected has a list before the first reply; each
	 * parsed reply replaces it.
	 */
	private ArrayList<TList> boardTlists = new ArrayList<TList>();
	private Board board = null;
	private TextView boardNameTex;
	private PullToRefreshView mPullToRefreshView = null;
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	/**
	 * Set by header and footer pulls and by onActivityResult; onrefreshFinish reads it and does
	 * nothing while it is NORMAL.
	 */
	private int refreshType =  NORMAL;
	private String topUtimeString = null;
	private String endUtimeString = null;
	/**
	 * True only between a 401 that led to a re-login and the outcome of the repeated request.
	 */
	private boolean authRetried = false;
	/**
	 * Message codes for handler; REFREISHDATA carries the parsed list in msg.obj.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int REFREISHDATA = 1114;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_tlists_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		initUi();
		setListeners();
		// Read after the UI is set up; onPageSelected and getBoardTlistsData dereference board, so
		// they must run after onCreate.
		board = (Board)getIntent().getExtras().get("board");
	}
	@Override
	public void onPageSelected() {
		Log.v("boardTlists", "onpageSelected");
		boardNameTex.setText(board.getBoardTitle());
		// No first-time guard: every selection rebuilds the adapter on the current boardTlists and
		// reloads.
		adapter = new BoardTListsAdapter(context, boardTlists);
		tlistsLV.setAdapter(adapter);
		if (online.online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getBoardTlistsData();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
		
	}
	private void initUi() {
		sttopbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) sttopbarLayout.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);// top bar height is fixed at 48dp
		tlistsLV = (ListView)findViewById(R.id.tlistslist);
		
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		tlistsLV.setLayoutAnimation(controller);
		
		backLin  = (LinearLayout)findViewById(R.id.back_lin);
		boardNameTex = (TextView)findViewById(R.id.boardNameTex);
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.addBottomWidget();
	}
	
	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tlistsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(context, TlistTasksAct.class);
				// arg2 indexes boardTlists, which handler keeps equal to the list last given to
				// the adapter; the item goes out as a Serializable extra under "tList".
				intent.putExtra("tList", (Serializable) boardTlists.get(arg2));
				startActivity(intent);
			}
		});
	}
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
				// The field is replaced before the refresh so later item clicks index the same
				// list the adapter was given.
				boardTlists = (ArrayList<TList>) msg.obj;
				adapter.refresh(boardTlists);
				// For the first load refreshType is NORMAL and nothing is completed; after a
				// header pull it stays HEADER, so later loads end the header animation too.
				onrefreshFinish();
				break;
			default:
				break;
			}

		}
	};
	private void getBoardTlistsData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
							+ "/board/" 
							+ board.getBoardId() + "/tlist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString,new AjaxCallBack<Object>() {
		@Override
		public void onSuccess(Object t) {
			// Parsing runs on a new thread; its result reaches the views only through handler,
			// with REFREISHDATA queued before REMOVEDIALOG.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					ArrayList<TList> parsed = JsonTools.gson.fromJson(
							t.toString(),
							new TypeToken<ArrayList<TList>>() {
							}.getType());
					handler.obtainMessage(REFREISHDATA, parsed).sendToTarget();
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
			}).start();
			// A success clears the flag, so a later 401 may trigger another re-login.
			authRetried = false;
			super.onSuccess(t);
		}
		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			// On HTTP 401 it logs in again and repeats the request. A further 401 right after
			// that repeat is not repeated again.
			if (errorNo == 401 && !authRetried) {
				authRetried = true;
				// The repeated request starts as soon as getLoginInfo returns.
				LoginAct.getLoginInfo(context);
				getBoardTlistsData();
			} else {
				authRetried = false;
			}
			// The dialog is dismissed in both branches, including while the repeated request is
			// still pending.
			handler.sendEmptyMessage(REMOVEDIALOG);
			super.onFailure(t, errorNo, strMsg);
		}
	});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only for request code 1 with Setting.SETTINGTEAMRESULT; marking HEADER makes the
		// reply end the header animation.
		if (requestCode == 1) {
			switch (resultCode) {
			case Setting.SETTINGTEAMRESULT:
				refreshType = HEADER;
				getBoardTlistsData();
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
		// Reports this activity's resume and pause to the Umeng analytics agent, which tracks
		// sessions from these paired calls.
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
		// Footer pulls load nothing; the footer animation ends at once.
		onrefreshFinish();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The header animation is not ended here but when handler processes REFREISHDATA for this
		// request.
		handler.sendEmptyMessage(SHOWDIALOG);
		refreshType = HEADER;
		getBoardTlistsData();
	}
	private void onrefreshFinish() {
		if (refreshType == HEADER) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
}
