/*
 * Shows the user's bench notes in a pull-to-refresh list inside a tabbed parent activity, loading
 * drafts first and then all notes. Loading is chained: getMyDraftNotes always calls getMyNotes, on
 * success or failure, and getMyNotes posts handler messages that dismiss the dialog, push the
 * shared benchNote list to the adapter and end any pull gesture. Both requests append to the same
 * benchNote list, so draft entries come before notes. A header pull or a create/delete result
 * clears the list before reloading. Detail and create screens are started through getParent().
 */
package com.telririo.vbuluo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.ContainBenchNote;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.MyListView;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.BenchAppManager;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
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

/**
 * 板凳便签：
 * 先获取草稿再获取全部便签，
 * 如果有草稿则在标题后标注
 */
public class BenchNotes extends FragmentActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, BenchViewPagerAct.OnTabActivityResultListener, BenchViewPagerAct.OnBenchPageSelectedListener {

	private Context context;
	/**
	 * Message codes handled by handler; the network callbacks post them instead of touching the
	 * dialog or list directly.
	 */
	public static final int SHOWDIALOG = 0x458;
	public static final int REMOVEDIALOG = 0x459;
	public static final int REFREISHDATA = 0x45a;// 刷新数据

	/**
	 * Guards onBenchPageSelected so the adapter is built and the first load is started once.
	 */
	private boolean created = false;
	/**
	 * One list shared with the adapter, which keeps the same reference, and read by the item click
	 * listener, so row positions match list indexes.
	 */
	private ArrayList<ContainBenchNote> benchNote = new ArrayList<ContainBenchNote>();
	private MyListView notesLV;
	private PullToRefreshView mpullToRefreshView;

	/**
	 * refreshType records which pull gesture started the current load so onrefreshFinish can
	 * complete that one; NORMAL completes neither.
	 */
	private final int NORMAL = 0x00;// 无刷新
	private final int HEADER = 0x01;// 只刷新首部
	private final int FOOTER = 0x02;// 只刷新脚部
	private int refreshType = NORMAL;

	private RelativeLayout topBar;
	private BenchNotesAdapter adapter;
	private Button createNote;
	private Note note;

	private FinalHttp finalHttp;
	private CheckNetwork online;
	private IProgressDialog proDialog;
	
	/**
	 * Holds the activityList size read before addActivity, and is later passed to removeActivity
	 * in onDestroy.
	 */
	int activityPosition = 0;
	private BenchAppManager app;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bench_notes);
		context = BenchNotes.this;
		app = BenchAppManager.getInstance();
		// Read before addActivity, so the value is the count before this activity is added.
		activityPosition = BenchAppManager.activityList.size();
		app.addActivity(this);
		app.addName("BenchNotes");
		finalHttp = new FinalHttp();
		// The dialog is built on the parent activity that hosts this one as a tab.
		proDialog = new IProgressDialog(this.getParent());
		online = new CheckNetwork(context);

		// init must run first, since setListener uses the views it looks up.
		init();
		setListener();
	}

	@Override
	public void onBenchPageSelected() {
		// Loading waits until the page is first shown. Offline, only the network settings dialog
		// appears, yet created still becomes true, so a later selection does not retry; a header
		// pull or a tab result is then the only way to load.
		if (!created) {
			adapter = new BenchNotesAdapter(context, benchNote);
			notesLV.setAdapter(adapter);
			if (online.online()) {
				handler.sendEmptyMessage(SHOWDIALOG);
				getMyDraftNotes();
			} else {
				CustomDialog.showSetNetWorksDialog(context);
			}
			created = true;
		}
	}

	private void init() {
		topBar = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topBar
				.getLayoutParams(); // 取控件当前的布局参数
		// Setting.TOPTABHEIGHT is given in dp and dip2px turns it into pixels for this screen's
		// density.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT); // 控件的高强制设成48

		notesLV = (MyListView) findViewById(R.id.benchNotesLv);
		createNote = (Button) findViewById(R.id.create_note_btn);
		mpullToRefreshView = (PullToRefreshView) findViewById(R.id.benchTeamRefreshView);

		// Each row fades in over 50 ms while sliding into place over 200 ms. The set lasts 200 ms,
		// so a delay of 0.5 starts each row 0.5 × 200 = 100 ms after the one before.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		// A start Y of -1.0 relative to self means each row begins one full row height above its
		// final spot.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		notesLV.setLayoutAnimation(controller);
	}

	/**
	 * 添加监听器，按钮和刷新监听等等
	 */
	private void setListener() {
		mpullToRefreshView.setOnHeaderRefreshListener(this);
		mpullToRefreshView.setOnFooterRefreshListener(this);
		mpullToRefreshView.addBottomWidget();
		mpullToRefreshView.setLastUpdated(new Date().toLocaleString());

		createNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BenchNotes.this, CreateBenchNoteAct.class);
				// Started from the parent, so the result goes to the parent; this class handles
				// results in onTabActivityResult.
				BenchNotes.this.getParent().startActivityForResult(intent,
						Setting.SETTING_BENCHNOTES_REQUEST);
			}
		});
		notesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(BenchNotes.this, BenchNoteDetailAct.class);
				// The note id is a string in the model and is parsed to int here; a non-numeric id
				// throws NumberFormatException.
				intent.putExtra("noteId", Integer.parseInt(benchNote.get(position)
						.getNote().getNoteId()));
				BenchNotes.this.getParent().startActivityForResult(intent,
						Setting.SETTING_BENCHNOTES_REQUEST);
			}
		});
	}

	/**
	 * 加载更多监听方法
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// No further page is fetched; the footer spinner is simply completed.
		refreshType = FOOTER;
		onrefreshFinish();
	}

	/**
	 * 刷新监听方法
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshType = HEADER;
		// Clearing first stops the reloaded results from being appended after the old rows;
		// adapter is still null if the page was never selected.
		if (!benchNote.isEmpty()) {
			benchNote.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		getMyDraftNotes();
	}

	/**
	 * Created with the activity on the main thread, so messages are handled on the UI thread where
	 * the dialog and list may be changed.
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
				adapter.refresh(benchNote);
				onrefreshFinish();
				break;
			}
		}

	};

	/**
	 * 刷新方法结束
	 */
	private void onrefreshFinish() {
		// NORMAL completes neither gesture.
		if (refreshType == HEADER) {
			mpullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			mpullToRefreshView.onFooterRefreshComplete();
		}
	}

	/**
	 * Fetches page 1 of type note with a signed URL. Success and failure both post REMOVEDIALOG
	 * then REFREISHDATA, in that queue order, so the dialog closes and the list is redrawn either
	 * way. If signing throws, the error is only printed and finalUrlString stays null.
	 */
	private void getMyNotes() {
		String finalUrlString = null;
		try {
			String beforUrl = new StringBuilder()
			.append(WebApi.VBULUO_DOMIAN)
			.append("/vbuluo-api-v4/note/list?pageId=1&type=note")
			.toString();
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),beforUrl);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString,new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {

				// The TypeToken keeps the generic element type, so Gson builds ContainBenchNote
				// objects rather than untyped maps.
				ArrayList<ContainBenchNote> whoseWork = JsonTools.gson.fromJson(
						t.toString(),
						new TypeToken<ArrayList<ContainBenchNote>>() {
						}.getType());

				// Inserting at size() appends, so notes land after the drafts that are already in
				// the list.
				benchNote.addAll(benchNote.size(), whoseWork);
				handler.sendEmptyMessage(REMOVEDIALOG);
				handler.sendEmptyMessage(REFREISHDATA);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				handler.sendEmptyMessage(REFREISHDATA);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/***
	 * 获取草稿，先草稿再获取全部
	 */
	private void getMyDraftNotes() {

		// Same signing as getMyNotes, but for type draft; only page 1 of each type is ever
		// requested.
		String finalUrlString = null;
		try {
			String beforUrl = new StringBuilder()
			.append(WebApi.VBULUO_DOMIAN)
			.append("/vbuluo-api-v4/note/list?pageId=1&type=draft")
			.toString();
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),beforUrl);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString,new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				ArrayList<ContainBenchNote> whoseWork = JsonTools.gson.fromJson(t.toString(), new TypeToken<ArrayList<ContainBenchNote>>() {
						}.getType());
				benchNote.addAll(benchNote.size(), whoseWork);
				// The notes request starts inside this callback, so drafts are always in the list
				// before notes are appended.
				getMyNotes();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failed draft request still loads the notes, so the list and dialog are not
				// left waiting.
				getMyNotes();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Adapter over the list passed in; getView reads rows straight from that list by position.
	 */
	public class BenchNotesAdapter extends BaseAdapter {

		/**
		 * Reused across getView calls; it only holds the current row's views during one call.
		 */
		ViewHolder holder = null;
		private ArrayList<ContainBenchNote> benchNotes;
		private Context mContext;
		protected LayoutInflater mInflater;

		public BenchNotesAdapter(Context context,
				ArrayList<ContainBenchNote> benchNotes) {
			this.benchNotes = benchNotes;
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return benchNotes.size();
		}

		/**
		 * Item clicks read benchNote directly, so getItem and getItemId are not relied on.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.bench_note_item_layout, null);
				holder.topTex = (TextView) convertView
						.findViewById(R.id.item_top_tex);
				holder.noteNameTex = (TextView) convertView
						.findViewById(R.id.note_name_tex);
				holder.lastEditorTex = (TextView) convertView
						.findViewById(R.id.lastEditorTex);
				holder.lastEditTimeTex = (TextView) convertView
						.findViewById(R.id.lastEditTimeTex);
				holder.isLocked = (ImageView) convertView
						.findViewById(R.id.noteIsLockedImg);
				holder.attachCountTex = (TextView) convertView
						.findViewById(R.id.attachCountTex);
				holder.commentCountTex = (TextView) convertView
						.findViewById(R.id.commentCountTex);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContainBenchNote note = benchNotes.get(position);
			// topTex appears on the first row only, acting as a header above the list.
			if (position == 0) {
				holder.topTex.setVisibility(View.VISIBLE);
			} else {
				holder.topTex.setVisibility(View.GONE);
			}

			// Notes the server flags as having a draft get a marker after the title.
			if (note.isHasDraft()) {
				holder.noteNameTex.setText(note.getNote().getTitle() + "(有草稿)");
			} else {
				holder.noteNameTex.setText(note.getNote().getTitle());
			}

			holder.lastEditTimeTex.setText(DateUtils.parseTimeToStr(note
					.getNote().getUpdateTime()));
			holder.lastEditorTex.setText(note.getLastEditor() + "  编辑于");
			// A locked value of 1 shows the lock icon; any other value hides it.
			if (note.getNote().getLocked() == 1) {
				holder.isLocked.setVisibility(View.VISIBLE);
			} else {
				holder.isLocked.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Replaces the list reference and redraws; the handler passes benchNote, which is the list
		 * this adapter already holds.
		 */
		public void refresh(ArrayList<ContainBenchNote> benchNotes) {
			this.benchNotes = benchNotes;
			if (note != null) {
				benchNotes.remove(note);
			}
			notifyDataSetChanged();
		}

		private class ViewHolder {
			public TextView topTex, noteNameTex, lastEditorTex,
					lastEditTimeTex;
			public ImageView isLocked = null;
			public TextView attachCountTex = null;
			public TextView commentCountTex = null;
		}
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch uses resultCode, not requestCode. A delete or create result clears the list and
		// reloads from drafts; no dialog is shown and refreshType is left unchanged. Other results
		// are ignored.
		switch (resultCode) {
		case Setting.SETTING_DELETE_NOTE_RESULT:
			benchNote.clear();
			getMyDraftNotes();
			break;
		case Setting.SETTING_CREATE_NOTE_RESULT:
			benchNote.clear();
			getMyDraftNotes();
			break;
		}
	}

	/** 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes by the position recorded in onCreate.
		app.removeActivity(activityPosition);
	}
}
