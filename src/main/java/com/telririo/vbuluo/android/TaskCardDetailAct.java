/*
 * Loads one task card and its comments over signed HTTP, draws every field into a list header, and
 * turns each tap into either a POST action on the card or a settings screen started for a result.
 * All requests go through request(), which shows a progress dialog, retries once after a 401
 * re-login and passes the body to a Done callback; most callbacks reload the card through
 * getCardData. The changed and deleted flags record what happened, and finishWithResult turns them
 * into the result the opener expects, after back() has saved edits to the title or description.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.telririo.vbuluo.model.Attachment;
import com.telririo.vbuluo.model.CheckList;
import com.telririo.vbuluo.model.CheckListItem;
import com.telririo.vbuluo.model.Comment;
import com.telririo.vbuluo.model.Evaluation;
import com.telririo.vbuluo.model.Member;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TaskCardFeedListAdapter;
import com.telririo.vbuluo.ui.view.MyCustomAttachView;
import com.telririo.vbuluo.ui.view.MyCustomLinkNoteView;
import com.telririo.vbuluo.ui.view.TaskCardOperationPop;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Util;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;


import java.util.ArrayList;
import java.util.Date;

/**
 * 任务卡片详情：标题、描述、时间、成员、子任务、附件、关联文章、评价和评论，以及卡片的各项操作。
 * Extras: cardId, requestCode (0 TabTaskAct, 1 list/feed screens, 2 a just-created task,
 * 1030/1031 bench and board screens). On leaving it returns what the opener waits for:
 * 0 → 1003 {task} changed / 1006 deleted; 1 → 1004; 2 → 1005 {task}; 1030/1031 → 1029 {Task} / 1006.
 * Attachments are listed, added and opened in LinkAttachListAct, as the rest of the app does.
 */
public class TaskCardDetailAct extends Activity implements View.OnClickListener {

	/**
	 * Request codes for the screens started here. Most answers are told apart by result code;
	 * REQ_COMMENT and REQ_ATTACH are handled by where they came from.
	 */
	private static final int REQ_SETTING = 1;
	private static final int REQ_DUE_TIME = 2;
	private static final int REQ_PLAN_TIME = 3;
	private static final int REQ_COMMENT = 4;
	private static final int REQ_ATTACH = 5;

	private Context context = this;
	private Handler handler = new Handler();
	private FinalHttp finalHttp;
	private CheckNetwork online;
	private IProgressDialog proDialog;
	private IWXAPI api;

	private int cardId;
	/**
	 * The opener's code, which selects the result that finishWithResult sends back; -1 when the
	 * extra is absent, and then no result is set.
	 */
	private int requestCode;
	/**
	 * Null until the first card load succeeds; most handlers return early while it is null.
	 */
	private Task task;
	/**
	 * Set by any change written to the server and read only when leaving.
	 */
	private boolean changed = false;
	private boolean deleted = false;

	private ImageView checkedImg, subscribeImg;
	private EditText nameEdit, detailEdit, addItemEdit;
	private TextView boardNameTex, startText, finishText, dueTex, planTex, remindTex, memberTex,
			traceMemberTex, labelTex, workloadTex, ckPercentTex, evaGradeTex, evaCommentTex, commentNumTex;
	private Button startBtn, operationBtn;
	private LinearLayout startedLayout, ckLinear, attachLinear, noteLinear, newEvaLayout, updateEvaLayout;
	private TaskCardOperationPop operationPop;
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private TaskCardFeedListAdapter adapter;

	/** Receives the body of a successful request. */
	private interface Done {
		void done(String body);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_card_detail_layout);
		cardId = getIntent().getIntExtra("cardId", 0);
		requestCode = getIntent().getIntExtra("requestCode", -1);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(context);
		proDialog = new IProgressDialog(context);
		// The app registers with the WeChat API up front so that shareToWeixin can send requests
		// later.
		api = WXAPIFactory.createWXAPI(this, Setting.APP_ID);
		api.registerApp(Setting.APP_ID);
		initUi();
		// The card and the comments load side by side; showTask uses the count of comments already
		// loaded as a lower bound.
		if (online.online()) {
			getCardData();
			getComments();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
	}

	private void initUi() {
		ListView listView = (ListView) findViewById(R.id.task_card_detail_listview);
		View head = LayoutInflater.from(context).inflate(R.layout.task_card_detail_head_layout, null);
		// The header is added before setAdapter and is not selectable as a row; its views get
		// their clicks through this activity.
		listView.addHeaderView(head, null, false);
		adapter = new TaskCardFeedListAdapter(context, comments);
		listView.setAdapter(adapter);

		operationBtn = (Button) findViewById(R.id.task_operation_btn);
		operationPop = new TaskCardOperationPop(context, operationBtn, handler);

		checkedImg = (ImageView) head.findViewById(R.id.checkbox_unfinished_img);
		subscribeImg = (ImageView) head.findViewById(R.id.task_subscribe_img);
		nameEdit = (EditText) head.findViewById(R.id.task_name_edit);
		detailEdit = (EditText) head.findViewById(R.id.task_detail_edit);
		addItemEdit = (EditText) head.findViewById(R.id.add_first_CK_edit);
		boardNameTex = (TextView) head.findViewById(R.id.board_name_tex);
		startBtn = (Button) head.findViewById(R.id.task_start);
		startedLayout = (LinearLayout) head.findViewById(R.id.task_started_layout);
		startText = (TextView) head.findViewById(R.id.task_start_text);
		finishText = (TextView) head.findViewById(R.id.task_finish_text);
		dueTex = (TextView) head.findViewById(R.id.clock_setting_tex);
		planTex = (TextView) head.findViewById(R.id.clock_start_setting_tex);
		remindTex = (TextView) head.findViewById(R.id.remind_clock_setting_tex);
		memberTex = (TextView) head.findViewById(R.id.member_tex);
		traceMemberTex = (TextView) head.findViewById(R.id.trace_member_tex);
		labelTex = (TextView) head.findViewById(R.id.card_color_btn);
		workloadTex = (TextView) head.findViewById(R.id.workload_field);
		ckPercentTex = (TextView) head.findViewById(R.id.tdl_percent_tex);
		ckLinear = (LinearLayout) head.findViewById(R.id.add_CK_linear);
		attachLinear = (LinearLayout) head.findViewById(R.id.add_card_attach_layout);
		noteLinear = (LinearLayout) head.findViewById(R.id.add_card_note_layout);
		newEvaLayout = (LinearLayout) head.findViewById(R.id.task_new_eva_layout);
		updateEvaLayout = (LinearLayout) head.findViewById(R.id.task_update_eva_layout);
		evaGradeTex = (TextView) head.findViewById(R.id.task_update_grade);
		evaCommentTex = (TextView) head.findViewById(R.id.task_eva_comment);
		commentNumTex = (TextView) head.findViewById(R.id.card_comment_num_tex);

		findViewById(R.id.back_lin).setOnClickListener(this);
		operationBtn.setOnClickListener(this);
		// Header views that all route to onClick; the items in the operation pop are wired
		// separately in showOperationPop.
		int[] ids = { R.id.checkbox_unfinished_img, R.id.task_start, R.id.board_and_tlists_layout,
				R.id.clock_setting_btn, R.id.clock_start_setting_btn, R.id.remind_clock_setting_btn,
				R.id.member_setting_btn, R.id.trace_member_setting_btn, R.id.card_color_layout,
				R.id.workload_field, R.id.tdl_percent_tex, R.id.set_card_attach_btn,
				R.id.set_card_linknote_btn, R.id.relative_mission_btn, R.id.task_new_eva_button,
				R.id.task_update_eva_layout, R.id.card_comment_tex };
		for (int id : ids) {
			head.findViewById(id).setOnClickListener(this);
		}
		addItemEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String name = addItemEdit.getText().toString().trim();
				// Blank input, or a card that has not loaded, is ignored; returning true consumes
				// the editor action either way.
				if (task != null && name.length() > 0) {
					addItemEdit.setText("");
					addCheckItem(name);
				}
				return true;
			}
		});
	}

	/** Draws the whole card from task. */
	private void showTask() {
		// Null lists from the server become empty ones, so the loops here and addCheckItem can
		// iterate them without checks.
		if (task.getChecklists() == null) {
			task.setChecklists(new ArrayList<CheckList>());
		}
		if (task.getFullUserList() == null) {
			task.setFullUserList(new ArrayList<User>());
		}
		if (task.getFollowerList() == null) {
			task.setFollowerList(new ArrayList<Member>());
		}
		nameEdit.setText(task.getCardTitle());
		detailEdit.setText(task.getCardContent());
		checkedImg.setImageResource(task.getChecked() == 1 ? R.drawable.finish_select : R.drawable.unfinished_select);
		subscribeImg.setVisibility("true".equals(task.getSubscribe()) ? View.VISIBLE : View.GONE);
		// "board > list" is shown only when a board name is present.
		boardNameTex.setText(notEmpty(task.getBoardName()) ? task.getBoardName() + " > " + task.getTlistName() : "");

		// A card counts as started once it has a start time; the start button is then replaced by
		// the started block.
		boolean started = notEmpty(task.getStartTime());
		startBtn.setVisibility(started ? View.GONE : View.VISIBLE);
		startedLayout.setVisibility(started ? View.VISIBLE : View.GONE);
		if (started) {
			startText.setText("开始于 " + timeText(task.getStartTime()));
			finishText.setVisibility(notEmpty(task.getFinishTime()) ? View.VISIBLE : View.GONE);
			if (notEmpty(task.getFinishTime())) {
				finishText.setText("完成于 " + timeText(task.getFinishTime()));
			}
		}
		// A zero due or plan time means it is not set.
		dueTex.setText(task.getDueTime() != 0 ? DateUtils.parseTimeToStr(task.getDueTime()) : "未设置");
		planTex.setText(task.getPlanTime() != 0 ? DateUtils.parseTimeToStr(task.getPlanTime()) : "未设置");
		// The alarm time is a string, and an empty value, "null" or "0" all show as not set.
		remindTex.setText(notEmpty(task.getAlarmTime()) && !"0".equals(task.getAlarmTime())
				? timeText(task.getAlarmTime()) : "未设置");

		StringBuilder names = new StringBuilder();
		for (User u : task.getFullUserList()) {
			// Names are joined with the ideographic comma, for example A、B、C; an empty list shows
			// as not set.
			names.append(names.length() > 0 ? "、" : "").append(u.getNickName());
		}
		memberTex.setText(names.length() > 0 ? names.toString() : "未设置");
		names.setLength(0);
		for (Member m : task.getFollowerList()) {
			names.append(names.length() > 0 ? "、" : "").append(m.getNickName());
		}
		traceMemberTex.setText(names.length() > 0 ? names.toString() : "未设置");
		labelTex.setText(notEmpty(task.getLabelName()) ? task.getLabelName() : "未设置");
		workloadTex.setText("工作量：" + task.getWorkload());

		showCheckLists();

		attachLinear.removeAllViews();
		if (task.getAttachList() != null) {
			for (Attachment a : task.getAttachList()) {
				MyCustomAttachView view = new MyCustomAttachView(context);
				((TextView) view.findViewById(R.id.download_name)).setText(a.getName());
				if (isAudio(a.getName())) {
					((ImageView) view.findViewById(R.id.download_icon)).setImageResource(R.drawable.luyin_icon_1);
				}
				// The tag lets onClick recognise attachment and note rows by their type instead of
				// by view id.
				view.setTag(a);
				view.setOnClickListener(this);
				attachLinear.addView(view);
			}
		}
		noteLinear.removeAllViews();
		if (task.getNoteList() != null) {
			for (Note n : task.getNoteList()) {
				MyCustomLinkNoteView view = new MyCustomLinkNoteView(context);
				((TextView) view.findViewById(R.id.note_title_tex)).setText(n.getTitle());
				view.setTag(n);
				view.setOnClickListener(this);
				noteLinear.addView(view);
			}
		}

		Evaluation eva = task.getEva();
		boolean canEva = "true".equals(task.getCanEvaluate());
		// The new-evaluation button shows only for a finished card that has no evaluation yet and
		// that the server marks as evaluable; an existing evaluation shows the update block
		// instead.
		newEvaLayout.setVisibility(eva == null && canEva && task.getChecked() == 1 ? View.VISIBLE : View.GONE);
		updateEvaLayout.setVisibility(eva != null ? View.VISIBLE : View.GONE);
		if (eva != null) {
			// A literal ".0" is appended after the score.
			evaGradeTex.setText("评分：" + eva.getScore() + ".0");
			evaCommentTex.setText(eva.getComment());
		}
		// Takes the larger of the server's count and the loaded comments, so whichever answer
		// arrives first does not lower the number.
		commentNumTex.setText(String.valueOf(Math.max(task.getCommentCount(), comments.size())));
	}

	/** Items of every checklist; each opens SubMissionAct. */
	private void showCheckLists() {
		ckLinear.removeAllViews();
		int total = 0, done = 0;
		ArrayList<CheckList> lists = task.getChecklists();
		for (int i = 0; i < lists.size(); i++) {
			CheckList ck = lists.get(i);
			// Checklist titles appear only when the card has more than one checklist.
			if (lists.size() > 1) {
				TextView title = new TextView(context);
				title.setText(ck.getCheckTitle());
				ckLinear.addView(title);
			}
			if (ck.getItemList() == null) {
				continue;
			}
			for (CheckListItem item : ck.getItemList()) {
				// A null completed flag counts as not done.
				boolean completed = item.getCompleted() != null && item.getCompleted() == 1;
				total++;
				if (completed) {
					done++;
				}
				TextView row = new TextView(context);
				row.setText((completed ? "✓ " : "○ ") + item.getItemName());
				row.setTextColor(getResources().getColor(completed ? R.color.cklSelcolor : R.color.cklDefcolor));
				row.setPadding(0, 12, 0, 12);
				row.setTag(item);
				row.setOnClickListener(this);
				ckLinear.addView(row);
			}
		}
		// Counts items across all checklists: 2 done out of 5 shows "子任务 2/5".
		ckPercentTex.setText("子任务 " + done + "/" + total);
	}

	@Override
	public void onClick(View v) {
		// Every click closes the operation pop first, including clicks on the pop's own items.
		operationPop.dismiss();
		Object tag = v.getTag();
		// Back works even before the card has loaded.
		if (v.getId() == R.id.back_lin) {
			back();
			return;
		}
		if (task == null) {
			return;
		}
		// Tagged rows are checked before the id switch because the generated rows have no ids of
		// their own.
		if (tag instanceof CheckListItem) {
			startActivityForResult(new Intent(context, SubMissionAct.class)
					.putExtra("itemId", ((CheckListItem) tag).getItemId()).putExtra("cardId", cardId), REQ_SETTING);
			return;
		} else if (tag instanceof Attachment) {
			startActivityForResult(new Intent(context, LinkAttachListAct.class).putExtra("cardId", cardId), REQ_ATTACH);
			return;
		} else if (tag instanceof Note) {
			startActivity(new Intent(context, NoteDetailAct.class)
					.putExtra("noteId", Integer.parseInt(((Note) tag).getNoteId())));
			return;
		}
		switch (v.getId()) {
		case R.id.task_operation_btn:
			showOperationPop();
			break;
		case R.id.checkbox_unfinished_img:
			// Toggles completion; the reload brings the check mark, times and evaluation block
			// back from the server.
			cardAction(task.getChecked() == 1 ? "uncheck" : "check", null, reload);
			break;
		case R.id.task_start:
		case R.id.task_start_tex:
			cardAction("start", null, reload);
			break;
		case R.id.subscribe_card_tex:
			cardAction("subscribe", null, reload);
			break;
		case R.id.unsubscribe_card_tex:
			cardAction("unsubscribe", null, reload);
			break;
		case R.id.close_card_tex:
			// Deleting archives the card and leaves at once with deleted set, so the opener
			// receives the close result.
			new AlertDialog.Builder(context).setTitle("提示").setMessage("确认删除此任务吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cardAction("archive", null, new Done() {
								@Override
								public void done(String body) {
									deleted = true;
									finishWithResult();
								}
							});
						}
					}).setNegativeButton("取消", null).show();
			break;
		case R.id.share_toweixin_tex:
			// 0 sends to a chat and 1 to the timeline, as shareToWeixin maps them.
			shareToWeixin(0);
			break;
		case R.id.share_friends_tex:
			shareToWeixin(1);
			break;
		case R.id.sync_to_calendar_tex:
			startActivity(new Intent(context, SyncCalendarAct.class).putExtra("task", task));
			break;
		case R.id.board_and_tlists_layout:
		case R.id.moveTaskPlaceTex:
			openWithTask(SettingTBTAct.class);
			break;
		case R.id.member_setting_btn:
		case R.id.addTaskMemberTex:
			openWithTask(SettingTaskMemberAct.class);
			break;
		case R.id.trace_member_setting_btn:
			openWithTask(SettingTraceMemberAct.class);
			break;
		case R.id.card_color_layout:
		case R.id.setTaskColorTex:
			openWithTask(LinkCardColorListAct.class);
			break;
		case R.id.tdl_percent_tex:
			openWithTask(SettingTaskCKListAct.class);
			break;
		case R.id.set_card_linknote_btn:
			openWithTask(LinkNoteListAct.class);
			break;
		case R.id.workload_field:
		case R.id.setTaskWorkloadTex:
			showWorkloadDialog();
			break;
		case R.id.clock_setting_btn:
			startActivityForResult(new Intent(context, SettingTaskTimeAct.class)
					.putExtra("task", task).putExtra("requestCode", 0), REQ_DUE_TIME);
			break;
		case R.id.clock_start_setting_btn:
			// The picker receives the text currently shown, which is "未设置" when no plan time is
			// set.
			startActivityForResult(new Intent(context, SettingPullTimeAct.class)
					.putExtra("str1", planTex.getText().toString()), REQ_PLAN_TIME);
			break;
		case R.id.remind_clock_setting_btn:
			startActivityForResult(new Intent(context, SettingRemindTimeAct.class), REQ_SETTING);
			break;
		case R.id.relative_mission_btn:
			startActivityForResult(new Intent(context, RelativeMissionAct.class)
					.putExtra("boardId", task.getBoardId()).putExtra("cardId", cardId), REQ_SETTING);
			break;
		case R.id.task_new_eva_button:
		case R.id.task_update_eva_layout:
			Evaluation eva = task.getEva();
			// Opens the editor for a new evaluation, or for an existing one only while the server
			// still allows evaluating; "created" tells the editor which case it is.
			if (eva == null || "true".equals(task.getCanEvaluate())) {
				Intent intent = new Intent(context, EvaluationAct.class).putExtra("task", task)
						.putExtra("created", eva == null ? 0 : 1);
				if (eva != null) {
					intent.putExtra("score", eva.getScore()).putExtra("comment", eva.getComment());
				}
				startActivityForResult(intent, REQ_SETTING);
			}
			break;
		case R.id.card_comment_tex:
			startActivityForResult(new Intent(context, CommentAct.class)
					.putExtra("cardId", cardId).putExtra("flag", 1), REQ_COMMENT);
			break;
		case R.id.set_card_attach_btn:
		case R.id.setTaskAttachTex:
			startActivityForResult(new Intent(context, LinkAttachListAct.class).putExtra("cardId", cardId), REQ_ATTACH);
			break;
		}
	}

	private void openWithTask(Class<?> screen) {
		startActivityForResult(new Intent(context, screen).putExtra("task", task), REQ_SETTING);
	}

	private void showOperationPop() {
		if (task == null) {
			return;
		}
		operationPop.started = notEmpty(task.getStartTime());
		operationPop.ShowWin();
		boolean subscribed = "true".equals(task.getSubscribe());
		operationPop.subCardTex.setVisibility(subscribed ? View.GONE : View.VISIBLE);
		operationPop.unSubCardTex.setVisibility(subscribed ? View.VISIBLE : View.GONE);
		TextView[] items = { operationPop.subCardTex, operationPop.unSubCardTex, operationPop.closeCardTex,
				operationPop.shareToWeiXinTex, operationPop.shareFriendsTex, operationPop.syncToCalendarTex,
				operationPop.moveTaskPlaceTex, operationPop.addTaskMemberTex, operationPop.taskStartTex,
				operationPop.setTaskAttachTex, operationPop.setTaskWorkloadTex, operationPop.setTaskColorTex };
		for (TextView item : items) {
			item.setOnClickListener(this);
		}
	}

	private void showWorkloadDialog() {
		final EditText edit = new EditText(context);
		// Decimals are allowed; empty or malformed text is still rejected below with a toast and
		// no request.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		edit.setText(String.valueOf(task.getWorkload()));
		new AlertDialog.Builder(context).setTitle("工作量").setView(edit)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final double workload;
						try {
							workload = Double.parseDouble(edit.getText().toString().trim());
						} catch (NumberFormatException e) {
							ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "请输入数字！");
							return;
						}
						// The value is sent as Double.toString, so "3" is posted as "3.0"; the
						// local card changes only after the server accepts it.
						cardAction("setworkload", String.valueOf(workload), new Done() {
							@Override
							public void done(String body) {
								task.setWorkload(workload);
								changed = true;
								showTask();
							}
						});
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Comment and attachment screens are matched by request code, before the null-task check,
		// whatever result they return.
		if (reqCode == REQ_COMMENT) {
			getComments();
			return;
		}
		if (reqCode == REQ_ATTACH) {
			// Any return from the attachment screen is treated as a change and reloads the card.
			changed = true;
			getCardData();
			return;
		}
		if (task == null) {
			return;
		}
		switch (resultCode) {
		case Setting.SETTINGCLOCKRESULT:
			if (reqCode == REQ_DUE_TIME) {
				// SettingTaskTimeAct has written the due time itself.
				long due = data.getLongExtra("duetimeL", task.getDueTime());
				if (due != task.getDueTime()) {
					task.setDueTime(due);
					changed = true;
					showTask();
				}
			} else if (reqCode == REQ_PLAN_TIME) {
				// The picker returns text; if strToDate gives null, nothing is posted.
				Date plan = DateUtils.strToDate(data.getStringExtra("str1"));
				if (plan != null) {
					setTime("setplan", plan.getTime());
				}
			}
			break;
		case Setting.SETTING_REMIND_CLOCK_RESULT:
			// 0 means no reminder was chosen, and nothing is posted.
			long remind = data.getLongExtra("duetimeL", 0);
			if (remind != 0) {
				setTime("setalarm", remind);
			}
			break;
		case Setting.SETTING_LINK_CARD_LEBAL_RESULT:
			// Only the local card is updated here; no request is sent from this screen.
			task.setLabelIndex(data.getIntExtra("labelIndex", task.getLabelIndex()));
			task.setLabelName(data.getStringExtra("labelName"));
			changed = true;
			showTask();
			break;
		case Setting.SETTING_TBT_RESULT:
			// Moving the card reloads it only when the move screen reports an update.
			if (data.getBooleanExtra("isUpdate", false)) {
				changed = true;
				getCardData();
			}
			break;
		case Setting.SETTINGMEMBERRESULT:
		case Setting.SETTINGCKLISTRESULT:
		case Setting.SETTING_LINK_CARD_NOTE_RESULT:
		case Setting.SETTING_SUBSCRIBE_MEMBERRESULT:
		case Setting.SETTING_EVALUATION_UPDATE:
		case Setting.SETTING_SUBMISSION_UPDATE:
		case Setting.SETTING_MISSIONDELETED:
		case Setting.SETTING_TOMISSION:
		case Setting.SETTING_RELATIVEMISSION:
			// For these results the other screen has changed the card, so the whole card is
			// fetched again.
			changed = true;
			getCardData();
			break;
		}
	}

	/** Posts a plan or reminder time (seconds) and shows it. */
	private void setTime(final String action, final long millis) {
		// Posted in seconds but kept locally in milliseconds: 90000 ms is sent as "90".
		cardAction(action, String.valueOf(millis / 1000), new Done() {
			@Override
			public void done(String body) {
				if ("setplan".equals(action)) {
					task.setPlanTime(millis);
				} else {
					task.setAlarmTime(String.valueOf(millis));
				}
				changed = true;
				showTask();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event is handled, so holding the key does not call back() again
		// and again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Saves an edited title or description first, then leaves with the caller's result. */
	private void back() {
		// When edits were posted, leaving waits for the callback of the last request; otherwise
		// the screen closes at once. If that request fails, the toast shows and the screen stays
		// open.
		if (!saveEdits(new Done() {
			@Override
			public void done(String body) {
				finishWithResult();
			}
		})) {
			finishWithResult();
		}
	}

	/**
	 * Posts the title (rename) and description (setcontent) when they differ from the card; the
	 * card takes the new text at once. Returns false when nothing was sent.
	 */
	private boolean saveEdits(Done after) {
		// After a delete nothing is posted, so the archived card is not written to.
		if (task == null || deleted) {
			return false;
		}
		String title = nameEdit.getText().toString().trim();
		String content = detailEdit.getText().toString().trim();
		// An empty title is never sent, and the old one is kept.
		boolean titleChanged = title.length() > 0 && !title.equals(task.getCardTitle());
		boolean contentChanged = !content.equals(task.getCardContent() == null ? "" : task.getCardContent());
		if (titleChanged) {
			task.setCardTitle(title);
			changed = true;
			// When both fields changed, only the second request carries the callback, so after
			// runs once; the two requests are independent, so it may run before the rename has
			// finished.
			cardAction("rename", title, contentChanged ? null : after);
		}
		if (contentChanged) {
			task.setCardContent(content);
			changed = true;
			cardAction("setcontent", content, after);
		}
		// The local card already holds both new values before either request returns.
		return titleChanged || contentChanged;
	}

	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("task", task);
		// The card is put under both "task" and "Task" because the openers read different keys.
		intent.putExtra("Task", task);
		switch (requestCode) {
		case 0:
			if (deleted) {
				setResult(Setting.SETTINGCLOSETASKRESULT);
			} else if (changed) {
				setResult(Setting.SETTINGTASKRESULT, intent);
			}
			break;
		case 1:
			if (deleted || changed) {
				// The list and feed screens only learn that something changed; no card data is
				// sent.
				setResult(Setting.SETTINGTEAMRESULT);
			}
			break;
		case 2:
			// A just-created task is returned even when nothing changed, unless it was deleted.
			if (!deleted && task != null) {
				setResult(Setting.SETTINGADDTASKRESULT, intent);
			}
			break;
		case Setting.SETTING_TABTASK_REQUEST:
		case Setting.SETTING_DAYEVENT_REQUEST:
			if (deleted) {
				setResult(Setting.SETTINGCLOSETASKRESULT);
			} else if (changed) {
				setResult(Setting.SETTING_BOARDANDTLIST_RESULT, intent);
			}
			break;
		}
		// When no case above set a result, the opener receives the default RESULT_CANCELED.
		finish();
	}

	/****************************** 网络请求 */

	private final Done reload = new Done() {
		@Override
		public void done(String body) {
			changed = true;
			getCardData();
		}
	};

	/**
	 * If signing throws, the unsigned URL is used as it is.
	 */
	private String sign(String url) {
		try {
			return HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}

	/** GET (params null) or POST to DOMIAN + path; a 401 logs in again and repeats once. */
	private void request(final String path, final AjaxParams params, final Done done, final boolean retry) {
		// Every request shows the same dialog, and whichever request finishes first dismisses it.
		proDialog.show();
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				proDialog.dismiss();
				if (done != null) {
					done.done(t == null ? "" : t.toString());
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				proDialog.dismiss();
				// retry is true on the first call and false on the repeat, so a second 401 ends
				// with the error toast.
				if (errorNo == 401 && retry) {
					LoginAct.getLoginInfo(context);
					request(path, params, done, false);
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "网络异常！");
				}
			}
		};
		// Null params mean GET; shareToWeixin passes empty params to force a POST.
		if (params == null) {
			finalHttp.get(sign(WebApi.DOMIAN + path), callBack);
		} else {
			finalHttp.post(sign(WebApi.DOMIAN + path), params, callBack);
		}
	}

	/** POST D/card/{cardId} {action, data}. */
	private void cardAction(String action, String data, Done done) {
		AjaxParams params = new AjaxParams();
		params.put("action", action);
		// data is left out for actions that carry no value, such as check or start.
		if (data != null) {
			params.put("data", data);
		}
		request("/card/" + cardId, params, done, true);
	}

	private void getCardData() {
		request("/task/" + cardId + "?detail=true&flag=ALL", null, new Done() {
			@Override
			public void done(String body) {
				try {
					Task loaded = JsonTools.fromJson(body, Task.class);
					if (loaded != null) {
						// Text typed since the last load survives a reload: showTask overwrites
						// both fields, and then any title or description that differed from the
						// old card is put back.
						Task old = task;
						String title = nameEdit.getText().toString();
						String content = detailEdit.getText().toString();
						task = loaded;
						showTask();
						if (old != null && !title.trim().equals(old.getCardTitle())) {
							nameEdit.setText(title);
						}
						if (old != null && !content.trim().equals(old.getCardContent() == null ? "" : old.getCardContent())) {
							detailEdit.setText(content);
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, true);
	}

	private void getComments() {
		request("/comment/card/" + cardId + "/list?source=web", null, new Done() {
			@Override
			public void done(String body) {
				ArrayList<Comment> list = null;
				try {
					list = JsonTools.gson.fromJson(body, new TypeToken<ArrayList<Comment>>() {
					}.getType());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				if (list != null) {
					comments.clear();
					for (Comment c : list) {
						// Line breaks sent as "<br />" become newlines; String.valueOf turns a
						// null content into "null".
						c.setContent(String.valueOf(c.getContent()).replaceAll("<br />", "\n"));
						comments.add(c);
					}
					adapter.refresh(comments);
					// Replaces the count that showTask chose with the size of the loaded list.
					commentNumTex.setText(String.valueOf(comments.size()));
				}
			}
		}, true);
	}

	/** Adds an item to the first checklist, creating the checklist "子任务" when the card has none. */
	private void addCheckItem(final String name) {
		// New items always go to the first checklist.
		if (!task.getChecklists().isEmpty()) {
			postCheckItem(task.getChecklists().get(0).getCheckId(), name);
			return;
		}
		CheckList checkList = new CheckList();
		checkList.setCardId(cardId);
		checkList.setCheckTitle("子任务");
		AjaxParams params = new AjaxParams();
		params.put("data", JsonTools.gson.toJson(checkList));
		request("/checklist", params, new Done() {
			@Override
			public void done(String body) {
				CheckList ck = JsonTools.fromJson(body, CheckList.class);
				if (ck != null) {
					// The new checklist is added locally, so an item entered before the next
					// reload goes into it instead of creating another checklist.
					task.getChecklists().add(ck);
					postCheckItem(ck.getCheckId(), name);
				}
			}
		}, true);
	}

	private void postCheckItem(int checkId, String name) {
		CheckListItem item = new CheckListItem();
		item.setCheckId(checkId);
		item.setItemName(name);
		AjaxParams params = new AjaxParams();
		params.put("data", JsonTools.gson.toJson(item));
		request("/checkitem", params, new Done() {
			@Override
			public void done(String body) {
				// Cleared again here, although the editor handler already cleared the field before
				// the request.
				addItemEdit.setText("");
				changed = true;
				getCardData();
			}
		}, true);
	}

	/** fh.post D/sharepublic/card/{cardId} → public URL → WeChat (1 timeline, 0 session). */
	private void shareToWeixin(final int which) {
		request("/sharepublic/card/" + cardId, new AjaxParams(), new Done() {
			@Override
			public void done(String body) {
				WXWebpageObject webpage = new WXWebpageObject();
				// The response body is used unchanged as the page URL.
				webpage.webpageUrl = body;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = task.getCardTitle();
				msg.description = task.getCardContent() == null ? task.getCardTitle() : task.getCardContent();
				Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				if (thumb != null) {
					msg.thumbData = Util.bmpToByteArray(thumb, true);
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// A time-based transaction string keeps each request distinct.
				req.transaction = "webpage" + System.currentTimeMillis();
				req.message = msg;
				req.scene = which == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			}
		}, true);
	}

	private static boolean notEmpty(String s) {
		// The server can send the literal text "null", which counts as empty as well.
		return s != null && s.length() > 0 && !"null".equals(s);
	}

	private static boolean isAudio(String name) {
		// The name is lower-cased first, so "A.MP3" counts as audio here.
		String n = String.valueOf(name).toLowerCase();
		return n.endsWith(".mp3") || n.endsWith(".amr") || n.endsWith(".wav") || n.endsWith(".m4a");
	}

	/** A time kept as a millisecond string, or the text itself when it is not a number. */
	private static String timeText(String time) {
		String s = DateUtils.parseTimeToStr(time);
		return s.length() > 0 ? s : time;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any time the screen is left, for example to open a settings screen, pending title and
		// description edits are posted without a callback.
		saveEdits(null);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
