/*
 * Lets the user move a task's card to another team, board and list, then returns to the caller
 * with a flag saying whether anything changed. onCreate shows a progress dialog and fires three
 * signed GET requests: the user's teams, the boards of the task's team, and the lists of the
 * task's board. Each response rebuilds a title list that mirrors its model list, rebinds a spinner
 * and selects the entry matching the task. Selections cascade: picking a team reloads boards,
 * picking a board reloads lists, and picking a list records its id for the save button's move
 * request. A 401 response triggers one login refresh and retry per request kind, guarded by the
 * retried flags.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

/**
 * 任务所属团队、面板、列表设置界面
 * 
 */
public class SettingTBTAct extends Activity {

	/**
	 * The activity itself, used for adapters, the progress dialog, toasts and the login refresh.
	 */
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private Spinner teamsp, boardsp, tlistsp;
	private Button saveBtn = null;
	private CheckNetwork online = null;
	private FinalHttp finalHttp = null;
	/**
	 * Read from the starting intent's "task" extra; its team, board, list and card ids drive the
	 * initial selections and the move request.
	 */
	private Task task = null;
	/**
	 * Set true only by a successful move and handed back to the caller as the "isUpdate" extra.
	 */
	private boolean isUpdate = false;
	/**
	 * Title lists kept in the same order as the matching model lists, so a spinner position also
	 * indexes the model list.
	 */
	private List<String> blist = new ArrayList<String>();
	private List<String> tlist = new ArrayList<String>();;
	private List<String> teamlist = new ArrayList<String>();;
	private ArrayList<Team> teams = null;
	private ArrayList<Board> boards = null;
	private ArrayList<TList> tlists = null;

	private ArrayAdapter<String> boardAdapter;
	private ArrayAdapter<String> teamAdapter;
	private ArrayAdapter<String> tlistAdapter = null;
	private IProgressDialog proDialog;

	/**
	 * List id chosen in the list spinner; it stays 0 until a list is selected, and the save button
	 * does nothing while it is 0.
	 */
	private int tId = 0;
	/**
	 * Each flag allows one re-login retry after a 401 for its request kind.
	 */
	private boolean teamsRetried = false;
	private boolean boardsRetried = false;
	private boolean tlistsRetried = false;
	private boolean moveRetried = false;
	private String tListName = "";
	private int bId;
	private int teamId;
	private String boardName;
	private String teamName;

	/**
	 * Message codes handled by the handler below: show dialog, dismiss dialog, and finish with a
	 * result.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int SETTINGBACKRESULT = 1114;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_tbt_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		// The starting intent must carry a Task under "task"; the code reads it without a null
		// check.
		task = (Task) getIntent().getExtras().get("task");
		initUi();
		setListeners();
		// One dialog is shown for three requests; each response sends REMOVEDIALOG, so the first
		// to return dismisses it.
		handler.sendEmptyMessage(SHOWDIALOG);
		// The three requests are independent and may finish in any order; each callback touches
		// only its own list, adapter and spinner.
		getTeamsData();
		getBoardsData(task.getTeamId());
		getTlistsData(task.getBoardId());
	}

	private void getTeamsData() {
		String finalUrlString = null;
		try {
			// The path is /team/{community id}/{user id}/all, signed with the stored access token
			// and secret; an encoding or decoding error is only printed, leaving the URL null.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + SpUtils.getCummunityid() + "/"
							+ SpUtils.getUserId() + "/all");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				teams = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<Team>>() {
						}.getType());
				// Defaults to 0, so the first team is selected when none matches; for team ids [3,
				// 7] and a task in team 7, index ends as 1.
				int index = 0;
				teamlist.clear();
				for (int i = 0; i < teams.size(); i++) {
					Team team = teams.get(i);
					teamlist.add(team.getTeamName());
					// getTeamId yields a boxed value here, so equals compares by value rather than
					// by reference.
					if (team.getTeamId().equals(task.getTeamId())) {
						index = i;
					}
				}
				teamAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, teamlist);
				teamAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				teamsp.setAdapter(teamAdapter);
				// Selecting a team fires the team spinner's listener, which reloads the boards for
				// that team.
				teamsp.setSelection(index);
				teamAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a 401, refresh login and reissue the request; REMOVEDIALOG is still sent, so
				// the dialog closes before the retry returns.
				if (errorNo == 401 && !teamsRetried) {
					teamsRetried = true;
					LoginAct.getLoginInfo(context);
					getTeamsData();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Takes the team id as a parameter so that selecting another team can load its boards.
	 */
	private void getBoardsData(final int teamId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + teamId + "/board/list");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// Cleared on success so a later 401 can again trigger a retry.
				boardsRetried = false;
				boards = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<Board>>() {
						}.getType());
				// Stays -1 when the task's board is not in this team; then no explicit selection
				// is made.
				int index = -1;
				blist.clear();
				for (int i = 0; i < boards.size(); i++) {
					Board b = boards.get(i);
					blist.add(b.getBoardTitle());
					if (b.getBoardId() == task.getBoardId()) {
						index = i;
					}
				}
				boardAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, blist);
				boardAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// A new adapter makes the spinner report a selection, whose listener loads the
				// lists of the selected board.
				boardsp.setAdapter(boardAdapter);
				if (index != -1) {
					boardsp.setSelection(index);
					boardAdapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Same one-retry pattern as teams; the flag is cleared when the retry is not
				// taken.
				if (errorNo == 401 && !boardsRetried) {
					boardsRetried = true;
					LoginAct.getLoginInfo(context);
					getBoardsData(teamId);
				} else {
					boardsRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void getTlistsData(final int bid) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board/" + bid + "/tlist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				tlistsRetried = false;
				// List JSON is parsed by TList's own helper instead of Gson.
				tlists = TList.getTListArray(t.toString());
				int index = -1;
				tlist.clear();
				for (int i = 0; i < tlists.size(); i++) {
					TList tl = tlists.get(i);
					tlist.add(tl.getTlistTitle());
					// For list ids [10, 12, 15] and a task in list 12, index becomes 1 and that
					// list is preselected.
					if (tl.getTlistId() == task.getTlistId())
						index = i;
				}
				tlistAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, tlist);
				tlistAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				tlistsp.setAdapter(tlistAdapter);
				if (index != -1) {
					tlistsp.setSelection(index);
					tlistAdapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !tlistsRetried) {
					tlistsRetried = true;
					LoginAct.getLoginInfo(context);
					getTlistsData(bid);
				} else {
					tlistsRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			};
		});
	}

	private void initUi() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// Top bar height is Setting.TOPTABHEIGHT in dips, converted to pixels; the cast requires a
		// LinearLayout parent.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		teamsp = (Spinner) findViewById(R.id.teams_spinner);
		boardsp = (Spinner) findViewById(R.id.boards_spinner);
		tlistsp = (Spinner) findViewById(R.id.tlists_spinner);
		saveBtn = (Button) findViewById(R.id.save_done_btn);

	}

	private void setListeners() {
		// The back arrow finishes through the same result message as the hardware back key.
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendEmptyMessage(SETTINGBACKRESULT);
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Moves only when a list was picked and differs from the task's current list; tId
				// 0 or the same list sends no request and gives no feedback.
				if (tId != 0 && tId != task.getTlistId()) {
					// A new card id of 0 is sent in the move body.
					moveCard(task.getCardId(), tId, 0);
				}
			}
		});
		teamsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismissed by the board request's callback once the boards for this team arrive.
				handler.sendEmptyMessage(SHOWDIALOG);
				// position indexes teams directly, which works because teamlist was built from
				// teams in the same order.
				teamId = teams.get(position).getTeamId();
				teamName = teams.get(position).getTeamName();
				getBoardsData(teamId);
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});
		boardsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// With an empty board list no list reload happens, and the list spinner keeps its
				// previous entries and tId.
				if (!boards.isEmpty()) {
					bId = boards.get(position).getBoardId();
					boardName = boards.get(position).getBoardTitle();
					handler.sendEmptyMessage(SHOWDIALOG);
					getTlistsData(bId);

					parent.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});
		tlistsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Updated on every list selection, including the one reported after the list
				// adapter is rebuilt for a new board.
				tId = tlists.get(position).getTlistId();
				tListName = tlists.get(position).getTlistTitle();
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);

			}
		});
	}

	/**
	 * POSTs to /card/{oldCid} with action "move" and data holding a Card JSON with only the list
	 * id and card id set.
	 */
	private void moveCard(final int oldCid, final int tid, final int newcid) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + oldCid);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		Card card = new Card();
		card.setTlistId(tid);
		card.setCardId(newcid);
		AjaxParams params = new AjaxParams();
		params.put("action", "move");
		try {
			params.put("data", JsonTools.buildJsonStr(card));
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// On success, the update flag is set before SETTINGBACKRESULT so the returned
				// intent carries true.
				moveRetried = false;
				isUpdate = true;
				handler.sendEmptyMessage(SETTINGBACKRESULT);
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "移动任务成功！");
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The failure toast appears before the retry, so a 401 that succeeds on retry
				// shows both messages.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "移动任务失败！");
				if (errorNo == 401 && !moveRetried) {
					moveRetried = true;
					LoginAct.getLoginInfo(context);
					moveCard(oldCid, tid, newcid);
				} else {
					moveRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Created during construction, so messages are handled on the main thread where dialog and
	 * activity calls belong.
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

			// Returns Setting.SETTING_TBT_RESULT with the isUpdate extra, then closes this screen.
			case SETTINGBACKRESULT:
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);
				intent.putExtra("isUpdate", isUpdate);
				setResult(Setting.SETTING_TBT_RESULT, intent);
				finish();
				break;
			}
		}
	};
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back key-down is taken, routing back through SETTINGBACKRESULT so the
		// caller still gets isUpdate; repeats and other keys pass on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			handler.sendEmptyMessage(SETTINGBACKRESULT);
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
