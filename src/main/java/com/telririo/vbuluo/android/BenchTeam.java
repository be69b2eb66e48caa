/*
 * Shows the current user's teams in a pull-to-refresh list and opens TeamBoardsAct for a tapped
 * team. Loading starts the first time onBenchPageSelected is called while online, and again on
 * each header pull. getMyTeam sends a signed GET, parses the JSON array into team, and posts
 * messages to hanler, which dismisses the progress dialog and builds a fresh MyTeamAdapter on the
 * activity's thread. The team field is shared by that adapter and the item click listener, so list
 * positions map straight to entries of team. Footer pulls only end the footer animation.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.MyListView;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.DecoderException;

public class BenchTeam extends Activity   implements PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener,BenchViewPagerAct.OnBenchPageSelectedListener{
	/**
	 * Guards onBenchPageSelected so its load happens once; it is set even when offline, so that
	 * method never loads after an offline first call.
	 */
	private boolean created = false;
	private Context context = this;
	private MyListView myTeamLv;
	private ArrayList<Team> team = null;
	private MyTeamAdapter adapter = null;
	private CheckNetwork online = null;
	private IProgressDialog proDialog;
	/**
	 * Message codes sent to hanler; only SHOWDIALOG, REMOVEDIALOG and SETADAPTER have cases there,
	 * and any other code falls to the default branch.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int REFREISHDATA = 1114;
	public static final int SETNAME = 1115;
	public static final int ISADMIN = 1115;
	public static final int NOTADMIN = 1116;
	public static final int SETADAPTER = 1117;
	private RelativeLayout topbar;
	/**
	 * Records which pull started the current refresh, so onrefreshFinish ends the matching
	 * animation; NORMAL ends none.
	 */
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	private int refreshType =  NORMAL;
	PullToRefreshView mPullToRefreshView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bench_team);
		finalHttp = new FinalHttp();
		// getParent() returns the activity that embeds this one, so the dialog is built on that
		// hosting activity.
		proDialog = new IProgressDialog(this.getParent());
		online = new CheckNetwork(context);
		init();
		setListener();
	}

	@Override
	public void onBenchPageSelected() {
		if (!created) {
			if (online.online()) {
				hanler.sendEmptyMessage(SHOWDIALOG);
				getMyTeam();
			}
			created = true;
		}
		
	}
	private void init() {
		topbar = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbar.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);// top bar height is fixed at 48dp
		myTeamLv = (MyListView)findViewById(R.id.myteamLv);	
		// Row entry animation: each row fades in over 50 ms while sliding down from one own-height
		// above its place over 200 ms.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		// Each row starts 0.5 of the set's 200 ms, so 100 ms, after the one before; the third row
		// begins 200 ms after the first.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		myTeamLv.setLayoutAnimation(controller);
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.myteamRefreshView);
	}
	FinalHttp finalHttp = null;
	private void setListener() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// The last-updated label is set once, to the time the listeners are installed.
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		mPullToRefreshView.addBottomWidget();
		myTeamLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes team directly because the adapter was built on this same list
				// object.
				Team temp = team.get(position);
				Intent intent = new Intent(context, TeamBoardsAct.class);
				intent.putExtra("team", temp);
				startActivity(intent);
			}
		});
	
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshType = HEADER;
		hanler.sendEmptyMessage(SHOWDIALOG);
		// The request is asynchronous, so the header animation ends before the data arrives; the
		// progress dialog covers the wait.
		getMyTeam();
		onrefreshFinish();
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshType = FOOTER;
		onrefreshFinish();
	}
	private void onrefreshFinish() {
		if (refreshType == HEADER) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
	/**
	 * Created while the activity is constructed, so its messages run on the main thread, where
	 * views may be touched.
	 */
	Handler hanler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case SETADAPTER:
				adapter = new MyTeamAdapter(context, team);
				myTeamLv.setAdapter(adapter);
				break;
			default:
				break;
			}
		}
	};
	private void getMyTeam() {
		String finalUrlString = null;
		try {
			// The path is /team/{community id}/{user id}/all, signed by HmacUtil with the stored
			// access token and secret; if either exception is thrown it is only printed and
			// finalUrlString stays null.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/team/"
					+ SpUtils.getCummunityid() 
					+ "/" + SpUtils.getUserId() + "/all");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// The TypeToken keeps the ArrayList<Team> element type that erasure would drop, so
				// Gson builds Team objects rather than maps.
				team = JsonTools.gson.fromJson(
						t.toString().trim(),
						new TypeToken<ArrayList<Team>>() {
						}.getType());
				// Dialog removal is queued before SETADAPTER, and hanler handles them in that
				// order.
				hanler.sendEmptyMessage(REMOVEDIALOG);
				hanler.sendEmptyMessage(SETADAPTER);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On failure only the dialog is dismissed; team and the shown list keep their
				// earlier contents.
				hanler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * Holds the list by reference, so it shows whatever team held when SETADAPTER ran.
	 */
	public class MyTeamAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<Team> teams;
		private LinearLayout.LayoutParams params;

		/**
		 * Holder of the row most recently bound; reassigned on every getView call.
		 */
		ViewHolder holder = null;
		public MyTeamAdapter(Context context, ArrayList<Team> team) {
			mContext = context;
			teams = team;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return teams.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated, and its TextView found and cached in the tag, only when no
			// recycled view is passed in; recycled rows reuse the tag and skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.bench_team_listview_item, null);
				// 找到所需的控件
				holder.tNameTex = (TextView) convertView
						.findViewById(R.id.myteam_item_name_tex);
				// 保存这个holder
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Team t = teams.get(position);
			holder.tNameTex.setText(t.getTeamName());
			/* 返回item条目视图 */
			return convertView;
		}

		private class ViewHolder {
			public TextView tNameTex;
		}
	}
}
