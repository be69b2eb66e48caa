/*
 * Lets the user export the Task passed in the launching intent to the device calendar as one event
 * with one reminder. onCreate reads the task, binds the views and wires the listeners, then posts
 * message 0 so that setData fills the form on a later pass of the main loop. The dialogs and
 * SettingTaskTimeAct results update shared fields: the selection indexes, beginTime, endTime and
 * the task's due time. The sync button turns these fields into calendar provider rows. Start, end,
 * remind and priority persist in the "TempFile" preferences, keyed by a name plus the card id.
 * They are read in setData and written back only after both inserts succeed.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.CheckList;
import com.telririo.vbuluo.model.CheckListItem;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen state lives in instance fields and is not saved in a Bundle, so everything except the
 * persisted preferences is rebuilt from the intent and "TempFile" on each creation.
 */
public class SyncCalendarAct extends Activity {

	/** 上下文 */
	private Context context = this;

	/** 引入的外部框架 */
	private FinalHttp finalHttp = null;
	/** 标题栏相关UI */
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;

	/** 重复，开始时间，结束时间，提前提醒，优先级设定按钮 */
	private ImageButton settingRepeatBtn, settingClockbtn, settingEndClockbtn,
			settingRemindBtn, settingPriorityBtn;
	private Button syncCalendarBtn = null;

	/** 重复，提前提醒，开始时间，结束时间，优先级显示内容 */
	private TextView  clockRepeatTex, clockRemindTex,
			clockSettingTex, clockSettingEndTex;
	private TextView priorityTex = null;
	
	/** 任务名称，详细说明 */
	private EditText taskNameEdit;
	private EditText taskDetailEdit = null;

	/** 单选弹框 */
	private int repeatSeleted = 0, remindSeleted = 0, prioritySeleted = 0;
	private String repeats[] = { "无", "每天", "每周", "每两周", "每月", "每年" };
	/* 准时，提前15分钟，提前30分钟，提前1小时，提前3小时 */
	private String reminds[] = { "准时", "提前15分钟", "提前30分钟", "提前1小时", "提前3小时" };
	private String[] prioritys = { "无", "低", "中", "高" };
	/** 传入参数，结束时间和开始时间 */
	private Task task = null;
	/**
	 * Both are epoch milliseconds, and 0 means unset. beginTime only mirrors a chosen start for
	 * saving, while the sync reads the start from the task itself.
	 */
	private long endTime = 0, beginTime = 0;

	/** 日历URL */
	private static String calanderURL = "";
	/**
	 * The events and reminders URIs are the tables written by the sync button; calanderURL is only
	 * queried for a calendar id.
	 */
	private static String calanderEventURL = "";
	private static String calanderRemiderURL = "";
	static {
		// Build.VERSION.SDK is the API level as a string. Levels 8 and up use the
		// com.android.calendar authority, and older ones use the bare calendar authority.
		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			calanderURL = "content://com.android.calendar/calendars";
			calanderEventURL = "content://com.android.calendar/events";
			calanderRemiderURL = "content://com.android.calendar/reminders";
		} else {
			calanderURL = "content://calendar/calendars";
			calanderEventURL = "content://calendar/events";
			calanderRemiderURL = "content://calendar/reminders";
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_calendar_layout);
		finalHttp = new FinalHttp();

		// The task must be present, because every later step reads it without a null check.
		task = (Task) getIntent().getExtras().get("task");

		initUi();
		setListeners();
		// Sending rather than calling defers setData until onCreate has returned and the views are
		// bound.
		handler.sendEmptyMessage(0);
	}
	

	/**
	 * Created in a field initializer on the main thread, so it posts to the main looper. Only what
	 * == 0 does anything.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setData();
				break;

			default:
				break;
			}
		}
	};


	private void setData() {
		taskNameEdit.setText(task.getCardTitle());
		taskDetailEdit.setText(task.getCardContent());

		try {
			String beginTimeStr = SharedPreUtils.getStrSharePre(context,
					"TempFile", "beginTime" + task.getCardId());

			String endTimeStr = SharedPreUtils.getStrSharePre(context, "TempFile", "endTime"
					+ task.getCardId());
			// Together with the check below, an empty saved value becomes "0", so parseLong yields
			// 0, meaning unset, instead of throwing.
			if(beginTimeStr.equals("")){
				beginTimeStr = "0";
			}
			if(endTimeStr == null || endTimeStr.equals("")){
				endTimeStr = "0";
			}
			beginTime = Long.parseLong(beginTimeStr);
			endTime = Long.parseLong(endTimeStr);
			// A saved start overrides the task's own due time, because the sync button takes its
			// start from the task.
			if (beginTime != 0) {
				task.setDueTime(beginTime);
			}

			remindSeleted = SharedPreUtils.getIntSharePre(context, "TempFile",
					"remindMe" + task.getCardId());
			prioritySeleted = SharedPreUtils.getIntSharePre(context,
					"TempFile", "priority" + task.getCardId());

			if (remindSeleted != 0) {
				clockRemindTex.setTextColor(Color.BLACK);
			}
			if (prioritySeleted != 0) {
				priorityTex.setTextColor(Color.BLACK);
			}

			// The stored ints are used directly as indexes. An out-of-range value throws, and the
			// catch below stops the remaining labels from being set.
			clockRemindTex.setText(reminds[remindSeleted]);
			priorityTex.setText(prioritys[prioritySeleted]);

			clockSettingTex.setTextColor(Color.BLACK);
			clockSettingEndTex.setTextColor(Color.BLACK);

			// With no saved start, the label falls back to the task's own due time, or to "未设置"
			// when that is 0 too.
			if (beginTime != 0) {
				clockSettingTex.setText(DateUtils.parseTimeToStr(beginTime));
			} else {
				clockSettingTex.setText(DateUtils.parseTimeToStr(task
						.getDueTime()));
				if (task.getDueTime() != 0) {
					clockSettingTex.setText(DateUtils.parseTimeToStr(task
							.getDueTime()));
				} else {
					clockSettingTex.setText("未设置");
				}
			}

			// The end has no fallback: without a saved end time the label reads "未设置", and the
			// sync will default to one hour.
			if (endTime != 0) {
				clockSettingEndTex.setText(DateUtils.parseTimeToStr(endTime));
			} else {
				clockSettingEndTex.setText("未设置");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void initUi() {
		/** 标题栏相关UI */
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The params get a height in pixels converted from Setting.TOPTABHEIGHT dips.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);

		taskNameEdit = (EditText) findViewById(R.id.task_name_edit);
		taskDetailEdit = (EditText) findViewById(R.id.task_detail_edit);

		clockRepeatTex = (TextView) findViewById(R.id.clock_Repeat_tex);
		clockSettingTex = (TextView) findViewById(R.id.clock_setting_tex);
		clockSettingEndTex = (TextView) findViewById(R.id.clock_setting_end_tex);
		clockRemindTex = (TextView) findViewById(R.id.clock_remind_tex);
		priorityTex = (TextView) findViewById(R.id.priority_tex);

		settingRepeatBtn = (ImageButton) findViewById(R.id.setting_Repeat_btn);
		settingClockbtn = (ImageButton) findViewById(R.id.clock_setting_btn);
		settingEndClockbtn = (ImageButton) findViewById(R.id.clock_setting_end_btn);
		settingRemindBtn = (ImageButton) findViewById(R.id.setting_remind_btn);
		settingPriorityBtn = (ImageButton) findViewById(R.id.setting_priority_btn);

		syncCalendarBtn = (Button) findViewById(R.id.sync_to_calendar_btn);
	}

	@SuppressWarnings("deprecation")
	private void setListeners() {

		// Leaving by this path discards any unsynced choices, since preferences are only written
		// after a successful sync.
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		syncCalendarBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The event start always comes from the task due time. setData and onActivityResult
				// copy a saved or picked start time into both beginTime and the task, so the two stay equal.
				if (task.getDueTime() != 0) {
					try {
						// The start is split into calendar fields and rebuilt at the mCalendar.set
						// call below in the default time zone, which also carries over the
						// milliseconds of the current time.
						long duet = task.getDueTime();
						Date dueD = new Date(duet);
						Calendar cal = Calendar.getInstance();
						cal.setTime(dueD);
						int day = cal.get(Calendar.DAY_OF_MONTH);
						int mon = cal.get(Calendar.MONTH);
						int year = cal.get(Calendar.YEAR);
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						int minute = cal.get(Calendar.MINUTE);
						int second = cal.get(Calendar.SECOND);

						// With endTime 0 this yields fields of the epoch, but that branch ignores
						// them and derives the end from the start.
						Date endDueD = new Date(endTime);
						Calendar endCal = Calendar.getInstance();
						endCal.setTime(endDueD);
						int eday = endCal.get(Calendar.DAY_OF_MONTH);
						int emon = endCal.get(Calendar.MONTH);
						int eyear = endCal.get(Calendar.YEAR);
						int ehour = endCal.get(Calendar.HOUR_OF_DAY);
						int eminute = endCal.get(Calendar.MINUTE);
						int esecond = endCal.get(Calendar.SECOND);

						// 获取日历ID
						String calId = "";
						// Only the first calendar row returned is used. With no rows calId stays
						// "" and is still written as calendar_id.
						Cursor userCursor = getContentResolver().query(
								Uri.parse(calanderURL), null, null, null, null);
						if (userCursor.getCount() > 0) {
							userCursor.moveToFirst();
							calId = userCursor.getString(userCursor
									.getColumnIndex(BaseColumns._ID));
						}
						userCursor.close();

						// 设置子任务
						StringBuilder checkListstr = new StringBuilder();
						// The items of every checklist (a task may have none). Each item name ends
						// with ";", for example "A;B;".
						for (CheckList ck : task.getChecklists()) {
							for (CheckListItem item : ck.getItemList()) {
								checkListstr.append(item.getItemName() + ";");
							}
						}

						ContentValues event = new ContentValues();
						event.put("title", taskNameEdit.getText().toString());
						// Example: detail "notes", items A and B, priority index 3 gives
						// "任务描述：notes;子任务：A;B;优先级：高".
						event.put("description", "任务描述："
								+ taskDetailEdit.getText().toString() + ";"
								+ "子任务：" + checkListstr.toString() + "优先级："
								+ prioritys[prioritySeleted]);
						// 插入查询到的日历ID
						event.put("calendar_id", calId);

						Calendar mCalendar = Calendar.getInstance();
						boolean isbegin = true;
						mCalendar.set(year, mon, day, hour, minute, second);
						long start = mCalendar.getTime().getTime();
						long end = 0;
						// No end set means a one-hour event: a start of 10:30 gives an end of
						// 11:30. Calendar is lenient, so hour 23 + 1 rolls to 00:00 on the next
						// day.
						if (endTime == 0) {
							mCalendar.set(year, mon, day, hour + 1, minute,
									second);
							end = mCalendar.getTime().getTime();
						} else if (duet > endTime) {

							// An end before the start blocks the insert. An end equal to the start
							// is not greater and passes to the branch below.
							isbegin = false;
						} else {
							mCalendar.set(eyear, emon, eday, ehour, eminute,
									esecond);
							end = mCalendar.getTime().getTime();
						}

						event.put("dtstart", start);
						event.put("dtend", end);
						// Every event is flagged as having an alarm, matching the reminder row
						// that is always inserted with it.
						event.put("hasAlarm", 1);

						event.put("eventTimezone",
								Time.getCurrentTimezone());

						// Index 3, "每两周", maps to a weekly rule with INTERVAL=2. Index 0 writes no
						// rrule, so the event happens once.
						switch (repeatSeleted) {
						case 0:

							break;
						case 1:
							event.put("rrule", "FREQ=DAILY;INTERVAL=1");

							break;
						case 2:
							event.put("rrule", "FREQ=WEEKLY;INTERVAL=1");

							break;
						case 3:
							event.put("rrule", "FREQ=WEEKLY;INTERVAL=2");

							break;
						case 4:
							event.put("rrule", "FREQ=MONTHLY;INTERVAL=1");

							break;
						case 5:
							event.put("rrule", "FREQ=YEARLY;INTERVAL=1");

							break;

						default:
							break;
						}

						Uri uri = Uri.parse(calanderEventURL);
						// The provider returns the new row's URI, and its last path segment is the
						// event id used to link the reminder. When the times are rejected, nothing
						// is inserted and id stays 0.
						long id = isbegin ? Long.parseLong(getContentResolver()
								.insert(uri, event).getLastPathSegment()) : 0;

						ContentValues values = new ContentValues();
						values.put("event_id", id);

						// remindSeleted indexes reminds. 1 to 4 map to 15, 30, 60 and 180 minutes
						// before the start. Case 0 writes 0 minutes, reminding at the start.
						switch (remindSeleted) {
						case 0:
							values.put("minutes", 0);
							break;
						case 1:
							values.put("minutes", 15);
							break;
						case 2:
							values.put("minutes", 30);
							break;
						case 3:
							values.put("minutes", 60);
							break;
						case 4:
							values.put("minutes", 180);
							break;
						default:
							break;
						}

						// 设置提醒
						if (isbegin) {
							// The reminder is inserted only after its event exists, so event_id
							// always refers to a real row.
							getContentResolver().insert(
									Uri.parse(calanderRemiderURL), values);
							Toast.makeText(context, "同步到日历成功！",
									Toast.LENGTH_LONG).show();
							// 将设定的时间、提醒和优先级保存在本地
							
							SharedPreUtils.setSharePre(context, "TempFile",
									"beginTime" + task.getCardId(), String.valueOf(beginTime));

							// Times are stored as strings and indexes as ints, matching how
							// setData reads them back. beginTime is still 0 here when the start
							// came only from the task.
							SharedPreUtils.setSharePre(context, "TempFile",
									"endTime" + task.getCardId(), String.valueOf(endTime));

							SharedPreUtils.setSharePre(context, "TempFile",
									"remindMe" + task.getCardId(), remindSeleted);
							
							SharedPreUtils.setSharePre(context, "TempFile",
									"priority" + task.getCardId(), prioritySeleted);

							// Closing here keeps a second tap from inserting a duplicate event.
							finish();
						} else {
							
							ShowToastMsgUtils.showTaskQueueMsg(context, 2000,
									"结束时间不能早于开始时间！");
						}

					} catch (Exception e) {
						// Any exception in the block lands here, including a failed query or
						// insert, after which no preferences have been saved.
						Toast.makeText(context, "同步到日历失败！", Toast.LENGTH_LONG)
								.show();

						e.printStackTrace();
					}

				} else {
					// Without a due time on the task there is no start to build, so nothing is
					// queried or inserted.
					Toast.makeText(context, "请设置截止时间！", Toast.LENGTH_LONG)
							.show();
				}

			}
		});

		// Picking an item stores the index, updates the label and closes the dialog. "取消" leaves
		// the previous index in place.
		settingRepeatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog radDia = new AlertDialog.Builder(context)
						.setIcon(R.drawable.ic_launcher).setTitle("请选择")
						.setSingleChoiceItems(repeats, repeatSeleted,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dia,
											int which) {
										repeatSeleted = which;
										dia.dismiss();
										clockRepeatTex.setText(repeats[which]);
										ShowToastMsgUtils.showTaskQueueMsg(context, 1000, repeats[which]);
									}
								}).setNegativeButton("取消", null).create();
				radDia.show();
			}
		});

		// The task is passed so the picker can show its current time. The result is matched in
		// onActivityResult by result code, not by the request code 1.
		settingClockbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, SettingTaskTimeAct.class);
				intent.putExtra("task", task);
				intent.putExtra("requestCode", 1);
				startActivityForResult(intent, 1);
			}
		});

		// This opens the same picker as the start button, told apart only by request code 2 and
		// the result code it sends back.
		settingEndClockbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, SettingTaskTimeAct.class);
				intent.putExtra("task", task);
				intent.putExtra("requestCode", 2);
				startActivityForResult(intent, 2);
			}
		});

		// This works like the repeat dialog. The chosen index decides the reminder minutes written
		// at sync time.
		settingRemindBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog radDia = new AlertDialog.Builder(context)
						.setIcon(R.drawable.ic_launcher).setTitle("请选择")
						.setSingleChoiceItems(reminds, remindSeleted,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dia,
											int which) {
										remindSeleted = which;
										dia.dismiss();
										clockRemindTex.setText(reminds[which]);
										ShowToastMsgUtils.showTaskQueueMsg(context, 1000, reminds[which]);
									}
								}).setNegativeButton("取消", null).create();
				radDia.show();
			}
		});

		// The priority index only goes into the event description text and the saved preferences.
		// It does not change any calendar column.
		settingPriorityBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Dialog radDia = new AlertDialog.Builder(context)
						.setIcon(R.drawable.ic_launcher).setTitle("请选择")
						.setSingleChoiceItems(prioritys, prioritySeleted,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dia,
											int which) {
										prioritySeleted = which;
										dia.dismiss();
										priorityTex.setText(prioritys[which]);
										ShowToastMsgUtils.showTaskQueueMsg(context, 1000,
												prioritys[which]);
									}
								}).setNegativeButton("取消", null).create();
				radDia.show();
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A return with data is read as carrying extras with "duetimeL", in milliseconds, where 0
		// means unset.
		long dueTime = data != null ? data.getExtras().getLong("duetimeL") : 0;

		// The Setting result constants identify which picker returned. Any other result code, such
		// as a cancel, changes nothing.
		switch (resultCode) {
		case Setting.SETTINGCALENDARCLOCKRESULT:
			try {
				clockSettingTex.setTextColor(Color.BLACK);
				// A nonzero time sets both beginTime and the task due time. Zero clears only the
				// label and the task due time, which is enough to make the sync refuse to run.
				if (dueTime != 0) {
					beginTime = dueTime;
					clockSettingTex.setText(DateUtils.parseTimeToStr(dueTime));
					// 设置任务对象的时间
					task.setDueTime(dueTime);

				} else {
					clockSettingTex.setText("未设置");
					task.setDueTime(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Setting.SETTING_CALENDAR_END_CLOCK_RESULT:
			try {
				clockSettingEndTex.setTextColor(Color.BLACK);
				// The end is replaced even with 0, which sends the sync back to its one-hour
				// default.
				endTime = dueTime;
				if (dueTime != 0) {
					clockSettingEndTex.setText(DateUtils.parseTimeToStr(dueTime));

				} else {
					clockSettingEndTex.setText("未设置");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Umeng analytics session tracking, paired with the onPause call below.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
