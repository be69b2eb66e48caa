/*
 * Shows and edits one checklist item (sub-task) of a task card: the item is fetched by card id,
 * found by item id, and its name, due time, assignee, workload and completion are loaded into the
 * form. Edits stay in the views and fields until the commit button compares them with the loaded
 * item, copies the differences into it and sends one POST per changed field. Other controls turn
 * the item into a task, delete it, pick an assignee in another activity or pick a due time in a
 * wheel dialog. Every request URL is signed by HmacUtil with the stored access token and secret,
 * and the progress dialog is shown and dismissed only through one main-thread Handler. Successful
 * update, transfer and delete requests finish the activity with a result code telling the caller
 * what changed.
 */
package com.telririo.vbuluo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.CheckList;
import com.telririo.vbuluo.model.CheckListItem;
import com.telririo.vbuluo.model.Member;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.ui.view.wheelclock.DateWheelDialog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.ThreadPoolUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.DecoderException;

/**
 * Lint warnings for the locale-less SimpleDateFormat and the anonymous Handler subclass are
 * suppressed for the whole activity.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class SubMissionAct extends Activity {

	// Message codes for handler: show or dismiss the progress dialog, copy resultDueTime into the
	// due-time label, or reject a too-early time.
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int UPDATEDUETIMEDIALOG = 1114;
	public static final int TIMEUNDERFLOW = 1115;
	
	private TextView toMission;
	private LinearLayout backLin;
	private TextView deleteSubMission;
	private RelativeLayout assignmentBtn;
	private EditText missionTitle, workloadText;
	private Button commitBtn;
	private CircularImage icon1;
	private TextView  meanToComplete, assignmentHint;
	
	// Icon address of the chosen assignee, derived from userId by Member.paresIcon.
	private String iconUri;
	private IProgressDialog proDialog;
	// itemId and cardId come from the launching intent (0 if absent); userId is the assignee in
	// the form, with 0 meaning none; checked is 1 or 0 for the checkbox; boardId comes from the
	// fetched task and is passed to the member picker.
	private int itemId, cardId, userId, checked, boardId;
	private SimpleDateFormat formatter;
	private FinalHttp finalHttp;
	// Limits the 401 re-login in getItem to one retry per failure sequence.
	private boolean itemRetried = false;
	// The launching intent is reused as the result intent, so the extras the caller sent come back
	// with it.
	private Intent intent;
	// Formatted due time chosen in the wheel dialog; it is written on a pool thread and read on
	// the main thread when UPDATEDUETIMEDIALOG is handled. Empty means cleared.
	private String resultDueTime;
	// Set to 1 by the checkbox listener and reset to 0 after loading; when it is 1, commit sends
	// check or uncheck.
	private int checkChanged = 0;
	private CheckNetwork online = null;
	private CheckBox completeCheckBox;
	private Task task;
	// The item being edited, set when getItem's response arrives; commit changes it in place so it
	// holds the new values before the requests are sent.
	private CheckListItem ckItem;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_mission_layout);
		online = new CheckNetwork(this);
		// initUi must run before getItem: getItem uses finalHttp, and the handler shows proDialog,
		// both of which are created there.
		initUi();
		intent = getIntent();
		itemId = intent.getIntExtra("itemId", 0);
		cardId = intent.getIntExtra("cardId", 0);
		getItem();
		// Listeners are attached before the item has loaded; ckItem stays null until getItem's
		// success callback runs.
		setListener();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code, not the request code; only SETTING_ASSIGNMENT_UPDATE is
		// handled and other results are ignored.
		switch (resultCode) {
		case Setting.SETTING_ASSIGNMENT_UPDATE:
			// Only the form's userId changes here; commit compares it with ckItem to decide
			// whether to send ASSIGN. A value of 0 means unassigned, so the icon is cleared and
			// the hint is shown.
			userId = data.getIntExtra("userId", 0);
			if(userId != 0) {
				iconUri = Member.paresIcon(userId);
				VBuluoApp.getInstance().mPhotoBitmap.display(icon1,iconUri, VBuluoApp.getInstance().loadingBt,VBuluoApp.getInstance().loadingBt);
				assignmentHint.setVisibility(View.GONE);
			} else {
				icon1.setImageBitmap(null);
				assignmentHint.setVisibility(View.VISIBLE);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Created during field initialisation on the main thread, so every message is handled there;
	// this lets the thread-pool task in setDateTime update views by posting messages.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;

			case REMOVEDIALOG:
				proDialog.dismiss();
				break;

			case UPDATEDUETIMEDIALOG:
				meanToComplete.setText(resultDueTime);
				// The label is updated before the dismiss is queued, so the progress dialog stays
				// until the new text is set.
				handler.sendEmptyMessage(REMOVEDIALOG);
				break;

			case TIMEUNDERFLOW:
				handler.sendEmptyMessage(REMOVEDIALOG);
				// The shared alert builder may still hold the delete confirmation's message and
				// buttons, so both are reset before showing.
				alert.setMessage("请选择2010年1月1日0时0分以及之后的时间！").setPositiveButton("确认", null)
						.setNegativeButton(null, null);
				alert.show();
			default:
				break;
			}
		};
	};

	// One builder is shared by the time-range warning and the delete confirmation; each use
	// overwrites its message and buttons.
	private AlertDialog.Builder alert;

	// Loads the whole task with details and searches its checklists for itemId; the match fills
	// the form through updateUI.
	private void getItem() {
		handler.sendEmptyMessage(SHOWDIALOG);
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/task/" + cardId + "?detail=true&flag=ALL");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					// A success ends any retry sequence, so a later 401 may trigger a re-login
					// again.
					itemRetried = false;
					task = JsonTools.fromJson(t.toString(), Task.class);
					// Every checklist of the task is searched. If no item has this itemId, ckItem
					// stays null.
					for (CheckList checkList : task.getChecklists()) {
						for (CheckListItem ckItem : checkList.getItemList()) {
							if(ckItem.getItemId() == itemId) {
								SubMissionAct.this.ckItem = ckItem;
								break;
							}
						}
					}
					// Only boardId is kept; dropping task leaves ckItem as the only copy of the
					// loaded data.
					boardId = task.getBoardId();
					task = null;
					// If the item is not in the task, the activity closes without setting a
					// result.
					if (SubMissionAct.this.ckItem == null) {
						handler.sendEmptyMessage(REMOVEDIALOG);
						finish();
						return;
					}
					updateUI();
					handler.sendEmptyMessage(REMOVEDIALOG);
					super.onSuccess(t);
				}
	
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// On the first 401, LoginAct.getLoginInfo is called and the request is issued
					// once more; a second failure clears the flag so the next call may retry
					// again.
					if(errorNo == 401 && !itemRetried) {
						itemRetried = true;
						LoginAct.getLoginInfo(SubMissionAct.this);
						getItem();
					} else {
						itemRetried = false;
					}
					handler.sendEmptyMessage(REMOVEDIALOG);
					super.onFailure(t, errorNo, strMsg);
				}
		});
	}
	
	private void initUi() {
		 // The builder is kept, not the created dialog; each show() later builds a fresh dialog
		 // from whatever message and buttons were set last.
		 alert = new AlertDialog.Builder(this);
		 alert
				.setTitle("提示")
				.setMessage("请选择2010年1月1日0时0分以及之后的时间！")
				.setPositiveButton("确定", null).create();
		finalHttp = new FinalHttp();
		completeCheckBox = (CheckBox) findViewById(R.id.title_text);
		proDialog = new IProgressDialog(this);
		// Due times are shown and parsed with this pattern to minute precision, so seconds and
		// milliseconds are lost when commit parses the label back.
		formatter = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
		backLin = (LinearLayout) findViewById(R.id.submission_back_lin);
		commitBtn = (Button) findViewById(R.id.submission_commit_btn);
		missionTitle = (EditText) findViewById(R.id.mission_title_edit);
		missionTitle.clearFocus();
		workloadText = (EditText) findViewById(R.id.workload_edit);
		meanToComplete = (TextView) findViewById(R.id.schedule_view);
		toMission = (TextView) findViewById(R.id.turn_to_mission_btn);
		deleteSubMission = (TextView) findViewById(R.id.delete_submission_btn);
		assignmentBtn = (RelativeLayout) findViewById(R.id.task_assignment_field);
		icon1 = (CircularImage) findViewById(R.id.assignment_icon_1);
		assignmentHint = (TextView) findViewById(R.id.assignment_hint);
	}

	// Copies ckItem into the views and into the userId, checked and checkChanged fields, which
	// commit later compares against ckItem.
	private void updateUI() {
		missionTitle.setText(ckItem.getItemName());
		// A null due time leaves the label as laid out; commit reads an empty label as no due
		// time.
		if (ckItem.getDueTime() != null) {
			long dueTime = ckItem.getDueTime();
			Date DueTime = new Date(dueTime);
			meanToComplete.setText(formatter.format(DueTime));
		}
		
		if(ckItem.getUserId() != 0) {
			userId = ckItem.getUserId();
			iconUri = Member.paresIcon(userId);
			VBuluoApp.getInstance().mPhotoBitmap.display(icon1,iconUri, VBuluoApp.getInstance().loadingBt,VBuluoApp.getInstance().loadingBt);
			assignmentHint.setVisibility(View.GONE);
		} else {
			userId = 0;
			assignmentHint.setVisibility(View.VISIBLE);
		}
		
		double workload = ckItem.getWorkload();
		// A workload of 0 leaves the field empty; String.valueOf shows doubles with a fraction, so
		// 2 becomes "2.0".
		if(workload != 0) {
			workloadText.setText(String.valueOf(workload));
		}
		
		checked = ckItem.getCompleted();
		// Values other than 0 or 1 leave the checkbox untouched.
		if(checked == 1) {
			completeCheckBox.setChecked(true);
		}else if(checked == 0){
			completeCheckBox.setChecked(false);
		}
		// The listener is already attached when this runs, so setChecked above can mark a change;
		// resetting here stops the loaded state from counting as a user edit.
		checkChanged = 0;
	}
	
	// Sends the due time as whole seconds: 1500000000123 ms becomes "1500000000" by integer
	// division, and no due time is sent as "0".
	private void updateDueTime() {
		String dueTime = "0";
		if(ckItem.getDueTime() != null){
			dueTime = String.valueOf(ckItem.getDueTime()/1000);
		}
		int itemId = ckItem.getItemId();
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN +"/checklist/item/" + itemId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =  new AjaxParams();
		params.put("action", "setdue");
		params.put("data", dueTime);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// The updated item goes back to the caller under the ckItem extra.
				intent.putExtra("ckItem", ckItem);
				setResult(Setting.SETTING_SUBMISSION_UPDATE, intent);
				handler.sendEmptyMessage(REMOVEDIALOG);
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}
	
	// Posts a rename with the name that commit already stored in ckItem; unlike the other field
	// updates, it targets the /checkitem/ path and adds no ckItem extra to the result.
	private void updateTitle(){
		String missionTitle = ckItem.getItemName();
		int itemId = ckItem.getItemId();
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN +"/checkitem/" + itemId );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =  new AjaxParams();
		params.put("action", "rename");
		params.put("data",missionTitle);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				try {
					setResult(Setting.SETTING_SUBMISSION_UPDATE, intent);
					handler.sendEmptyMessage(REMOVEDIALOG);
					finish();
					super.onSuccess(t);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}
	
	// Posts ASSIGN with the assignee id as decimal text; "0" is sent when the form has no
	// assignee.
	private void updateAssignment() {
		String userId = String.valueOf(ckItem.getUserId());
		int itemId = ckItem.getItemId();
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),  WebApi.DOMIAN +"/checklist/item/"+ itemId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =  new AjaxParams();
		params.put("action", "ASSIGN");
		params.put("data", userId);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				intent.putExtra("ckItem", ckItem);
				setResult(Setting.SETTING_SUBMISSION_UPDATE, intent);
				handler.sendEmptyMessage(REMOVEDIALOG);
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}
	
	private void updateWorkLoad() {
		// The workload is sent as String.valueOf renders it, so 1.5 becomes "1.5" and 0 becomes
		// "0.0".
		String workload = String.valueOf(ckItem.getWorkload());
		if(workload.equals("")){
			workload = "0";
		}
		int itemId = ckItem.getItemId();
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),  WebApi.DOMIAN +"/checklist/item/"+ itemId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =  new AjaxParams();
		params.put("action", "SETWORKLOAD");
		params.put("data", workload);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				intent.putExtra("ckItem", ckItem);
				setResult(Setting.SETTING_SUBMISSION_UPDATE, intent);
				handler.sendEmptyMessage(REMOVEDIALOG);
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}
	
	// Opens a wheel picker whose choice reaches the form only through resultDueTime and the
	// due-time label, which commit parses later.
	private void setDateTime() {
		final DateWheelDialog dateWheelDialog = new DateWheelDialog(SubMissionAct.this, "确定",
				"清除");
		dateWheelDialog.show();

		// Window attributes are changed after show(), once the dialog has its window, to centre
		// it.
		WindowManager.LayoutParams lp = dateWheelDialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		dateWheelDialog.getWindow().setAttributes(lp);
		
		dateWheelDialog.buttonsure.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The wheel's text is turned into a Date by DateUtils.strToDate and then
				// re-formatted with this activity's pattern on a pool thread.
				final String duetimeStr = dateWheelDialog.wheelMain.getTime();
				final Date updateDueTime = DateUtils.strToDate(duetimeStr);
				// When offline, the network settings dialog is shown and the label keeps its old
				// value.
				if (online.online()) {
					ThreadPoolUtils.execute(new Runnable() {

						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							try {
								handler.sendEmptyMessage(SHOWDIALOG);
								resultDueTime = formatter.format(updateDueTime);
								// 2010-01-01 00:00 (UTC+8) is the earliest accepted due time
								if (updateDueTime.getTime() >= 1262275200000L) {
									handler.sendEmptyMessage(UPDATEDUETIMEDIALOG);
								} else {
									// A too-early time leaves the label unchanged and shows the
									// alert through the handler.
									dateWheelDialog.dismiss();
									handler.sendEmptyMessage(TIMEUNDERFLOW);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					CustomDialog.showSetNetWorksDialog(SubMissionAct.this);
				}
				// Runs right after the pool task is queued, so the picker closes whether or not
				// the time is accepted.
				dateWheelDialog.dismiss();
			}
		});

		dateWheelDialog.buttoncancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(SHOWDIALOG);
				// Clearing sets the label to empty, which commit turns into a null due time and a
				// "0" setdue request.
				resultDueTime = "";
				handler.sendEmptyMessage(UPDATEDUETIMEDIALOG);
				dateWheelDialog.dismiss();
			}
		});
	}
	
	// Converts the item into a task with the transfer action; the caller learns of it from
	// SETTING_TOMISSION.
	private void turnToMission() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),  WebApi.DOMIAN + "/checkitem/" + itemId);
			// The progress dialog is shown only when the signed URL was built.
			handler.sendEmptyMessage(SHOWDIALOG);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =  new AjaxParams();
		params.put("action", "transfer");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			
			@Override
			public void onSuccess(Object t) {
				setResult(Setting.SETTING_TOMISSION, intent);
				finish();
				super.onSuccess(t);
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	// Removes the item on the server once the user confirms; the caller receives
	// SETTING_MISSIONDELETED.
	private void deleteSubMission() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),  WebApi.DOMIAN + "/checkitem/" + itemId);
			handler.sendEmptyMessage(SHOWDIALOG);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =  new AjaxParams();
		params.put("action", "remove");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			
			@Override
			public void onSuccess(Object t) {
				setResult(Setting.SETTING_MISSIONDELETED, intent);
				handler.sendEmptyMessage(REMOVEDIALOG);
				finish();
				super.onSuccess(t);
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	// Maps checked to the action: 1 sends "check" and 0 sends "uncheck"; any other value leaves
	// the action empty.
	private void checkMission(int checked) {
		String finalUrlString = null;
		String action = "";
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),  WebApi.DOMIAN + "/checkitem/" + itemId);
			handler.sendEmptyMessage(SHOWDIALOG);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =  new AjaxParams();
		if(checked == 0) {
			action = "uncheck";
		} else if(checked == 1){
			action = "check";
		}
		params.put("action", action);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			
			@Override
			public void onSuccess(Object t) {
				setResult(Setting.SETTING_SUBMISSION_UPDATE, intent);
				handler.sendEmptyMessage(REMOVEDIALOG);
				finish();
				super.onSuccess(t);
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	// Wires every view; the commit, assignment and delete paths use ckItem, which exists only
	// after getItem's response.
	private void setListener() {
		
		backLin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		commitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares each form value with ckItem, writes the differences into ckItem, then
				// sends one request per changed field; each request finishes the activity from its
				// own success callback.
				try {
					handler.sendEmptyMessage(SHOWDIALOG);
					boolean titleupdate = false;
					boolean duetimeupdate = false;
					boolean userupdate = false;
					boolean workloadupdate = false;
					double workload = 0;
					// An empty workload field counts as 0; non-numeric text throws
					// NumberFormatException, which is handled below.
					if (!workloadText.getText().toString().trim().equals("") && workloadText.getText() != null) {
						workload = Double.parseDouble(workloadText.getText().toString().trim());
					}
					// The trimmed field text is compared with the stored name and, if it differs,
					// becomes the new name.
					if (!ckItem.getItemName().equals(missionTitle.getText().toString().trim())) {
						titleupdate = true;
						ckItem.setItemName(missionTitle.getText().toString().trim());
					}
					String dueTime = meanToComplete.getText().toString().trim();
					if (!dueTime.equals("")) {
						// The label is parsed back with the same pattern at minute precision, so a
						// stored due time with seconds or milliseconds compares unequal and is
						// sent again.
						Date date = formatter.parse(dueTime);
						long duetime = date.getTime();
						// The stored Long is compared by value here because duetime is a primitive
						// long.
						if (ckItem.getDueTime() == null || ckItem.getDueTime() != duetime) {
							duetimeupdate = true;
							ckItem.setDueTime(duetime);
						}
					} else {
						if (ckItem.getDueTime() != null) {
							duetimeupdate = true;
							ckItem.setDueTime(null);
						}
					}
					// userId holds the assignee from updateUI or from the member picker's result.
					if(userId != ckItem.getUserId()){
						userupdate = true;
						ckItem.setUserId(userId);
					}
					if (ckItem.getWorkload() != workload) {
						workloadupdate = true;
						ckItem.setWorkload(workload);
					}
					
					if (titleupdate) {
						updateTitle();
					}
					if(duetimeupdate){
						updateDueTime();
					}
					if(userupdate) {
						updateAssignment();
					}
					if(workloadupdate) {
						updateWorkLoad();
					}
					// A checkbox toggle sends check or uncheck regardless of the four field flags.
					if(checkChanged == 1){
						checkMission(checked);
					}
					// With no field changes, the activity finishes here with
					// SETTING_SUBMISSION_UPDATE, even when checkMission was just started.
					if(!titleupdate && !duetimeupdate && !userupdate && !workloadupdate){
						setResult(Setting.SETTING_SUBMISSION_UPDATE, intent);
						handler.sendEmptyMessage(REMOVEDIALOG);
						finish();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
			}
		});
		
		missionTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		meanToComplete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setDateTime();
			}
		});
		
		assignmentBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker gets the board, the current assignee and the item; onActivityResult
				// acts on its answer only when it returns SETTING_ASSIGNMENT_UPDATE.
				Intent intent = new Intent(getApplicationContext(),SettingSubMissionMemberAct.class);
				intent.putExtra("boardId", boardId);
				intent.putExtra("userId", userId);
				intent.putExtra("itemId", ckItem.getItemId());
				startActivityForResult(intent, 0);
			}
		});
		
		toMission.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToMission();
			}
		});
		
		deleteSubMission.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Overwrites the shared builder's message and both buttons; the positive button
				// keeps deleting until something resets it.
				alert.setMessage("确认删除此子任务吗？");
				alert.setNegativeButton("取消", null).setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteSubMission();
					}
				
				}).show();
			}
		});
		
		completeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Any toggle, even back to the loaded state, marks a change, so commit then sends
				// the current state.
				if(isChecked){
					checked = 1;
				} else {
					checked = 0;
				}
				checkChanged = 1;
			}
		});
	}
}
