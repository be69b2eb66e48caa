/*
 * Lets the user write a note for a team and save it as a draft or publish it, with photo, camera
 * and recorded MP3 attachments. On start it posts a placeholder draft to get a server noteId,
 * which the attachment folder, upload, save and lock URLs then use. Attachment paths collect in
 * attachs, and picked images appear in the content field as image spans over the attachFile marker
 * text. On save, disposeContentStr uploads each path in order on a worker thread and turns each
 * response into an HTML tag. Most requests sign their URL with HmacUtil and retry once after a 401
 * by calling LoginAct.getLoginInfo, each guarded by its own retried flag. The handler carries
 * dialog, toast and popup updates posted from worker threads.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.Resourse;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.gif.TypegifView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.FileOperator;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.ImageTools;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telririo.vbuluo.utils.mp3.MP3Recorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CreateNoteAct extends Activity {
	/**
	 * Message code handled below by redrawing the recording clock from recordSeconds; unlike the
	 * public codes, it is private to this class.
	 */
	private static final int TIMERTASK = 10001;
	private Context context = this;
	private EditText noteTtileEt;
	private EditText noteContentEt;

	private LinearLayout backLin;
	private FinalHttp finalHttp = null;
	private IProgressDialog proDialog = null;
	private CheckNetwork online = null;
	private Button saveToDraftBtn;
	private Button saveNoteBtn;
	private Button createAudioBtn;
	private Button createPhotoBtn;
	private Button createCamereBtn;
	private Button lockNoteBtn;
	private Button unLockNoteBtn=null;
	private RelativeLayout topbarLayout = null;
	private LinearLayout attachLin = null;

	/**
	 * Save guard shared by both save buttons. It is set before a save starts and cleared when the
	 * device is offline or a request fails, so a second tap during a save only shows a toast.
	 */
	private boolean flag = false;
	/**
	 * Each retried flag lets its request repeat once after a 401. It is set before the retry and
	 * cleared on success or on the next failure, so a second 401 ends the attempt.
	 */
	private boolean createRetried = false;
	private boolean draftSaveRetried = false;
	private boolean newNoteRetried = false;
	private boolean opeartRetried = false;
	/**
	 * Stays 0 until createNote succeeds; it is then parsed from the create response body.
	 */
	private int noteId = 0;
	private Team team = null;

	/**
	 * Timestamped file name of the latest camera copy or recording, built as "android-" +
	 * DateUtils.getNowStr() + ".jpg" or ".mp3".
	 */
	private String tempAttachmentName = "";
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int UPFILEFAIL = 1114;
	public static final int UPFILESUCCESS = 1115;
	public static final int UPLOADRESMESSAGE = 1116;
	public static final int UPLOADNOTEMESSAGE = 1117;
	public static final int STARTRECORD = 1118;
	/**
	 * Marker text that add2View puts into the content field for each image. disposeContentStr
	 * replaces the earliest remaining marker once per uploaded jpg; replaceFirst reads it as a
	 * regex, but it holds no special characters, so it matches literally.
	 */
	private String attachFile = " attachFile_Name ";
	/**
	 * Local files to upload on save, in the order they were added: camera copies, gallery paths
	 * and finished recordings.
	 */
	private ArrayList<String> attachs = new ArrayList<String>();
	private StringBuilder contentStr = new StringBuilder();
	/**
	 * Set true when the recording popup opens and false on stop or cancel.
	 */
	private boolean isRecorder = false;
	private LayoutInflater inflater = null;
	/**
	 * Output file of the current recording, set by startRecord before the recorder is built.
	 */
	private String path = "";
	private MP3Recorder recorder = null;
	private TextView popLinear = null;
	private Button stopButton;
	private Button cancelButton;
	private TypegifView gifView = null;
	/**
	 * Seconds elapsed in the current recording; initMp3Recorder resets it to 0 and runnable adds 1
	 * per tick.
	 */
	private int recordSeconds = 0;
	/**
	 * Created during activity construction, so it is bound to the main looper; worker threads send
	 * it message codes instead of touching views directly.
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
			// disposeContentStr sends this before uploading attachments, and UPLOADNOTEMESSAGE
			// once the uploads are done.
			case UPLOADRESMESSAGE:
				proDialog.setMessage("\u4e0a\u4f20\u9644\u4ef6\u8d44\u6e90...");
				break;
			case UPLOADNOTEMESSAGE:
				proDialog.setMessage("\u4e0a\u4f20\u6587\u7ae0...");
				break;
			case UPFILESUCCESS:
				break;
			case UPFILEFAIL:
				// Sent once for each attachment whose upload response did not parse into a
				// Resourse.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "\u9644\u4ef6\u8d44\u6e90\u4e0a\u4f20\u5931\u8d25\uff01");
				break;
			case STARTRECORD:
				// The audio button reaches this through a background thread, so showWindow still
				// runs on the handler's thread, anchored to popLinear.
				showWindow(popLinear);
				break;
			case TIMERTASK:
				// Splits the elapsed seconds in recordSeconds into a clock. For example,
				// recordSeconds = 3725 gives hour 1, minute 62 % 60 = 2, second 5, shown as
				// "01:02:05".
				int minute = recordSeconds / 60;
				int hour = minute / 60;
				int second = recordSeconds % 60;
				minute %= 60;
				recordTimerTex.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Rebuilt for each attachment thumbnail added to attachLin: full width, centred, with 15 px
	 * left and 10 px vertical margins.
	 */
	private LayoutParams customViewParams;
	private TextView recordTimerTex;
	/**
	 * Advances the recording timer once per second and restarts the
	 * recording after 100 minutes.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			recordSeconds++;
			int minute = recordSeconds / 60;
			int hour = minute / 60;
			int second = recordSeconds % 60;
			minute %= 60;
			recordTimerTex.setText(String.format("%02d:%02d:%02d", hour,
					minute, second));
			// Reschedules itself before the limit check; stopRecord's removeCallbacks clears this
			// pending tick when the recording ends.
			handler.postDelayed(this, 1000);
			// At the limit, the current file is closed and kept in attachs, and showWindow starts
			// a fresh recording. stopRecord has removed the tick posted just above, and
			// initMp3Recorder resets recordSeconds and posts one new tick.
			if (recordSeconds >= Setting.RECORDERTIME && popupWindow != null) {
				dismiss();
				stopRecord();
				// path is "" only before any recording has started.
				if (!path.equals("")) {
					attachs.add(path);
				}
				showWindow(popLinear);
			}
		}
	};
	/**
	 * Null whenever no recording popup exists, because dismiss() sets it so. Back handling and
	 * onDestroy test it to decide whether a recording must be stopped.
	 */
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_note_layout);
		proDialog = new IProgressDialog(context);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(context);
		// Needs the launching intent to carry extras; team is read from the "team" entry.
		team = (Team) getIntent().getExtras().get("team");

		initUi();
		setListeners();
		// The placeholder draft is created at once so noteId exists before any attachment is
		// copied or uploaded. When offline, a network-settings dialog is shown instead and noteId
		// stays 0.
		if (team != null) {
			if (online.online()) {
				handler.sendEmptyMessage(SHOWDIALOG);
				createNote(String.valueOf(team.getTeamId()), "draft",
						"\u3010\u672a\u547d\u540d\u6587\u7ae0\u3011", "");
			} else {
				CustomDialog.showSetNetWorksDialog(context);
			}
		}

	}

	private void initUi() {
		popLinear = (TextView) findViewById(R.id.popLinear);

		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The cast assumes the top bar's parent is a LinearLayout. Setting.TOPTABHEIGHT is in dp
		// and is converted to pixels for the current screen density.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		attachLin = (LinearLayout) findViewById(R.id.attach_linear);
		saveNoteBtn = (Button) findViewById(R.id.save_note_btn);
		saveToDraftBtn = (Button) findViewById(R.id.save_to_draft_btn);
		createAudioBtn = (Button) findViewById(R.id.create_audio_btn);
		createPhotoBtn = (Button) findViewById(R.id.create_photo_btn);
		createCamereBtn = (Button) findViewById(R.id.create_camere_btn);

		lockNoteBtn = (Button) findViewById(R.id.lock_note_btn);
		unLockNoteBtn = (Button) findViewById(R.id.unLock_note_btn);

		noteTtileEt = (EditText) findViewById(R.id.title_et);
		noteContentEt = (EditText) findViewById(R.id.content_et);
	}

	private void setListeners() {
		backLin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Asks for confirmation before leaving. On confirm, any open recording popup is
				// closed and the recorder stopped before finish(), so recording does not outlive
				// the screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("\u6e29\u99a8\u63d0\u793a");
				builder.setMessage("\u60a8\u7684\u6587\u7ae0\u8fd8\u6ca1\u6709\u53d1\u5e03\uff0c\u53d6\u6d88\u4f1a\u4e22\u5931\u6587\u7ae0\uff0c\u60a8\u786e\u5b9a\u8981\u8fd4\u56de\u5417\uff1f");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("\u786e\u5b9a",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								if (popupWindow != null) {
									dismiss();
									stopRecord();
								}
								finish();
							}
						});
				builder.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});
				builder.create().show();
			}
		});
		// Lock and unlock share opeartNote; on success it hides the pressed button and shows the
		// other one.
		lockNoteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				opeartNote(true);
			}
		});
		unLockNoteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				opeartNote(false);
			}
		});

		createAudioBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The thread only posts STARTRECORD, so the popup and recorder are still created
				// through the handler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						handler.sendEmptyMessage(STARTRECORD);
					}
				}).start();
			}
		});
		createPhotoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the image picker; the chosen image comes back in onActivityResult under
				// Setting.TYPE_PHOTOS.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(intent, Setting.TYPE_PHOTOS);
					}
				});
			}
		});

		createCamereBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The camera writes the full image to temp.jpg at the external storage
						// root. onActivityResult copies that file into the note's attachment
						// folder and then deletes it.
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										"temp.jpg")));
						startActivityForResult(intent, Setting.TYPE_CAMERE);
					}
				});
			}
		});

		saveToDraftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check-and-set on the UI thread so one tap starts at most one save. The text
				// turns gray to show a save in progress.
				if (!flag) {
					flag = true;
					saveToDraftBtn.setTextColor(getResources().getColor(
							R.color.gray));
					if (online.online()) {
						// A worker thread is used because disposeContentStr uploads every
						// attachment synchronously before the save request is posted.
						new Thread(new Runnable() {
							public void run() {
								saveDraftToDraftNote(String.valueOf(team
										.getTeamId()), "draft", noteTtileEt
										.getText().toString(),
										disposeContentStr());
							}
						}).start();
					} else {
						// Cleared again so the user can retry once a network is available.
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "\u6587\u7ae0\u53d1\u5e03\u4e2d...");
				}
			}
		});

		// Same guard as the draft button, but the content goes to the draft_as_new_note endpoint.
		saveNoteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!flag) {
					flag = true;
					saveNoteBtn.setTextColor(getResources().getColor(
							R.color.gray));
					if (online.online()) {
						new Thread(new Runnable() {
							public void run() {
								saveDraftToNewNote(String.valueOf(team
										.getTeamId()), "note", noteTtileEt
										.getText().toString(),
										disposeContentStr());
							}
						}).start();
					} else {
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "\u6587\u7ae0\u53d1\u5e03\u4e2d...");
				}
			}
		});
	}

	/**
	 * Returns the note body as HTML. Example: content "Hi\n attachFile_Name " with attachs [a.jpg,
	 * b.mp3], where the server answers id 7 type jpg, then id 9 type mp3. The marker becomes an
	 * image tag for VBULUO_DOMIAN/resource/7, an attach tag for 9 is appended at the end, and the
	 * newline becomes "<br />".
	 */
	private String disposeContentStr() {
		String noteContentStr = noteContentEt.getText().toString();
		// Both branches show the progress dialog; with attachments, its message is switched first.
		if (!attachs.isEmpty()) {
			handler.sendEmptyMessage(UPLOADRESMESSAGE);
			handler.sendEmptyMessage(SHOWDIALOG);
		} else {
			handler.sendEmptyMessage(SHOWDIALOG);
		}
		for (String attString : attachs) {
			String json = uploadAttach(attString);
			Resourse res = JsonTools.fromJson(json, Resourse.class);
			// A failed upload shows a toast and is skipped, so its marker stays in the text. File
			// types other than jpg and mp3 add no tag.
			if (res == null) {
				handler.sendEmptyMessage(UPFILEFAIL);
				continue;
			}
			String tage = "";
			if (res.getFileType().equals("jpg")) {
				tage = "<img class='hzresource image' src='"
						+ WebApi.VBULUO_DOMIAN + "/resource/" + res.getId()
						+ "' _src='" + WebApi.VBULUO_DOMIAN + "/resource/"
						+ res.getId() + "'><br />";
				// Each jpg consumes the earliest remaining marker, so the nth jpg in attachs pairs
				// with the nth marker only while both keep the same order.
				noteContentStr = noteContentStr.replaceFirst(attachFile, tage);
			} else if (res.getFileType().equals("mp3")) {
				tage = "<img class='hzresource attach' rid='" + res.getId()
						+ "' src='" + WebApi.VBULUO_DOMIAN + "/resource/"
						+ res.getId() + "' _src='" + WebApi.VBULUO_DOMIAN
						+ "/resource/" + res.getId() + "'><br />";
				// Recordings put no marker in the text, so their tag goes at the end.
				noteContentStr = noteContentStr + tage;
			}
		}
		handler.sendEmptyMessage(UPLOADNOTEMESSAGE);
		// Converts plain newlines to HTML line breaks after all tags are placed.
		return noteContentStr.replaceAll("\n", "<br />");
	}

	/**
	 * Posts the placeholder note to /note/create with the team id, title, content and createType.
	 */
	private void createNote(String teamId, String createType, String title,
			String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/note/create");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("teamId", teamId);
		ajaxParams.put("title", title);
		ajaxParams.put("content", content);
		ajaxParams.put("createType", createType);
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				createRetried = false;
				// The response body must be a plain integer; for example, "123" sets noteId to
				// 123, while anything else makes parseInt throw.
				noteId = Integer.parseInt(t.toString());
				noteTtileEt.setText("\u3010\u672a\u547d\u540d\u6587\u7ae0\u3011");
				noteTtileEt.setSelection(noteTtileEt.getText().length());
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On the first 401, calls LoginAct.getLoginInfo and repeats the same request.
				// REMOVEDIALOG below is still sent, so the dialog closes while the retry is
				// pending.
				if (errorNo == 401 && !createRetried) {
					createRetried = true;
					LoginAct.getLoginInfo(context);
					createNote(teamId, createType, title, content);
				} else {
					createRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Sends title, content and noteId to /note/draft_as_draft through AsyncHttpClient. On success
	 * it returns Setting.SETTING_ADDNEWNOTE_RESULT to the caller and closes.
	 */
	private void saveDraftToDraftNote(String teamId, String createType,
			String title, String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/note/draft_as_draft");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("teamId", teamId);
		params.put("title", title);
		params.put("content", content);
		params.put("noteId", String.valueOf(noteId));
		client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode,
					Header[] headers,
					byte[] responseBody) {
				draftSaveRetried = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
				Intent intent = new Intent();
				intent.setClass(context, TeamNotesAct.class);
				setResult(Setting.SETTING_ADDNEWNOTE_RESULT, intent);
				finish();
			}

			public void onFailure(int statusCode,
					Header[] headers,
					byte[] responseBody,
					Throwable error) {
				// Retries once after a 401, as in createNote.
				if (statusCode == 401 && !draftSaveRetried) {
					draftSaveRetried = true;
					LoginAct.getLoginInfo(context);
					saveDraftToDraftNote(teamId, createType, title, content);
				} else {
					draftSaveRetried = false;
				}
				// Cleared on each failure, including the 401 that starts the retry, so the buttons
				// accept taps again.
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
		});
	}

	/**
	 * Same request shape as saveDraftToDraftNote, posted to /note/draft_as_new_note.
	 */
	private void saveDraftToNewNote(String teamId, String createType,
			String title, String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/note/draft_as_new_note");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("teamId", teamId);
		params.put("title", title);
		params.put("content", content);
		params.put("noteId", String.valueOf(noteId));
		client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode,
					Header[] headers,
					byte[] responseBody) {
				newNoteRetried = false;
				// Kept true so the buttons stay locked while the activity finishes.
				flag = true;
				handler.sendEmptyMessage(REMOVEDIALOG);
				Intent intent = new Intent();
				intent.setClass(context, TeamNotesAct.class);
				setResult(Setting.SETTING_ADDNEWNOTE_RESULT, intent);
				finish();
			}

			public void onFailure(int statusCode,
					Header[] headers,
					byte[] responseBody,
					Throwable error) {
				if (statusCode == 401 && !newNoteRetried) {
					newNoteRetried = true;
					LoginAct.getLoginInfo(context);
					saveDraftToNewNote(teamId, createType, title, content);
				} else {
					newNoteRetried = false;
				}
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
		});
	}

	/**
	 * Blocks until FileOperator.uploadFile returns, which is why it runs only inside
	 * disposeContentStr on a worker thread. The query ties the file to this note and team and
	 * passes the access token as cookieValue. If one of the caught exceptions occurs, json keeps
	 * its initial value and that is returned.
	 */
	private String uploadAttach(String filePath) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/res/upload?objectId=" + noteId
							+ "&objectType=note&teamId=" + team.getTeamId()
							+ "&cookieValue=" + SpUtils.getaccesstoken());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		String json = "";
		try {
			json = FileOperator.uploadFile(filePath, finalUrlString);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * Posts action "lock" or "unlock" to /note/{noteId}, retrying once after a 401 as the other
	 * requests do.
	 */
	private void opeartNote(final boolean isLock){
		String finalUrlString=null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/note/"+noteId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("action",isLock?"lock":"unlock");
		finalHttp.post(finalUrlString, ajaxParams,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						opeartRetried = false;
						// Shows whichever button performs the opposite action to the one that just
						// succeeded.
						if(isLock){
							lockNoteBtn.setVisibility(View.GONE);
							unLockNoteBtn.setVisibility(View.VISIBLE);
						}else{
							lockNoteBtn.setVisibility(View.VISIBLE);
							unLockNoteBtn.setVisibility(View.GONE);
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						if (errorNo == 401 && !opeartRetried) {
							opeartRetried = true;
							LoginAct.getLoginInfo(context);
							opeartNote(isLock);
						} else {
							opeartRetried = false;
						}
						super.onFailure(t, errorNo, strMsg);
					}

				});
	}

	/**
	 * Adds a thumbnail of an image file to attachLin. Its delete option removes the matching path
	 * from attachs and drops the thumbnail, run on the handler 50 ms later.
	 */
	public void addPhotoView(final String fileStr) {
		final ImageView recordAttachImg = new ImageView(context);
		try {
			Bitmap bitmap = ImageTools.getimage(fileStr);
			recordAttachImg.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		customViewParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		customViewParams.gravity = Gravity.CENTER;
		customViewParams.setMargins(15, 10, 0, 10);
		attachLin.addView(recordAttachImg, customViewParams);
		attachLin.invalidate();
		recordAttachImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("\u9644\u4ef6\u64cd\u4f5c");
				builder.setPositiveButton("\u67e5\u770b",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});

				builder.setNeutralButton("\u5220\u9664",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {

										for (int i = 0; i < attachs.size(); i++) {
											if (attachs.get(i)
													.equals(fileStr)) {
												attachs.remove(i);
											}
										}

										attachLin.removeView(recordAttachImg);
										attachLin.invalidate();
									}

								}, 50);

							}
						});
				builder.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * Appends a newline and then urlStr, with an ImageSpan covering all of urlStr. The field shows
	 * the bitmap while its text is still the marker, which disposeContentStr later replaces.
	 */
	public void add2View(String fileStr, String urlStr) {
		try {
			Bitmap bitmap = ImageTools.getimage(fileStr);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			SpannableString spannableString = new SpannableString(urlStr);
			spannableString.setSpan(imageSpan, 0, urlStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			noteContentEt.append("\n");
			noteContentEt.append(spannableString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Copies temp.jpg into Utils.generateAttachmentPathFolder(noteId) under a timestamped
		// name, shows it inline, adds the copy to attachs and deletes the temporary file.
		case Setting.TYPE_CAMERE:
			if (resultCode != RESULT_OK) {
				break;
			}
			try {
				handler.sendEmptyMessage(SHOWDIALOG);
				String filePath = Environment.getExternalStorageDirectory()
						.getPath() + "/temp.jpg";
				tempAttachmentName = "android-" + DateUtils.getNowStr()
						+ ".jpg";
				
				String destPath = Utils.generateAttachmentPathFolder(noteId);
				
				File tempPhontFile = new File(filePath);
				FileOperator
						.copyFile(tempPhontFile, new File(destPath), tempAttachmentName);
				add2View(destPath + "/" + tempAttachmentName, attachFile);
				attachs.add(destPath + "/" + tempAttachmentName);

				if (tempPhontFile.exists()) {
					tempPhontFile.delete();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Resolves the picked content URI to a file path through the MediaStore DATA column. A
		// cancelled pick gives null data; the resulting exception is caught and nothing is added.
		case Setting.TYPE_PHOTOS:
			try {
				Uri originalUri = data.getData(); // 获得图片的uri
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String filePath = cursor.getString(column_index);
				add2View(filePath, attachFile);
				attachs.add(filePath);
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
	 * Opens the full-screen recording popup (-1 is MATCH_PARENT for both sizes) and starts a new
	 * recording. The view lookups need the newly inflated view, so popupWindow must be null on
	 * entry, or showing so that the check below dismisses it.
	 */
	private void showWindow(View parent) {
		isRecorder = true;
		if (popupWindow != null && popupWindow.isShowing()) {
			dismiss();
		}
		View view = null;
		if (popupWindow == null) {
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.recorder_layout, null);
			view.getBackground().setAlpha(100); // 透明度100
			popupWindow = new PopupWindow(view, -1, -1);
		}

		recordTimerTex = (TextView) view.findViewById(R.id.record_timer_tex);
		gifView = (TypegifView) view.findViewById(R.id.gifView1);
		stopButton = (Button) view.findViewById(R.id.StopButton);
		cancelButton = (Button) view.findViewById(R.id.cancelButton);
		stopButton.getBackground().setAlpha(100);
		cancelButton.getBackground().setAlpha(100);
		
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display width in pixels is passed as the popup's x offset; a 1080 px wide screen
		// gives an offset of 1080.
		int xPos = wm.getDefaultDisplay().getWidth() ;
		Log.i("coder", "xPos:" + xPos);
		popupWindow.showAsDropDown(parent,xPos, 0);
		// Called after the lookups above because startRecord and initMp3Recorder use gifView and
		// recordTimerTex.
		startRecord();
		// Stop keeps the recording: its path joins attachs and an MP3 icon is added to attachLin.
		// It puts no text marker in the content, so disposeContentStr appends its tag at the end.
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isRecorder = false;
				if (popupWindow != null) {
					dismiss();
					stopRecord();
					attachs.add(path);
					final String mp3Path = path;
					final ImageView recordAttachImg = new ImageView(context);
					recordAttachImg.setImageResource(R.drawable.attach_mp3_img);
					customViewParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					customViewParams.gravity = Gravity.CENTER;
					customViewParams.setMargins(15, 10, 0, 10);
					attachLin.addView(recordAttachImg, customViewParams);
					attachLin.invalidate();
					recordAttachImg.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle("\u9644\u4ef6\u64cd\u4f5c");
							builder.setPositiveButton("\u64ad\u653e",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												// getraidoFileIntent asks another app to play the
												// local MP3 file.
												startActivity(getraidoFileIntent(mp3Path));
											} catch (Exception e) {
												// no player available; ignore
											}
										}
									});

							builder.setNeutralButton("\u5220\u9664",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Deletion is posted 50 ms later, then removes the
											// matching path from attachs and the icon from
											// attachLin.
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {

													for (int i = 0; i < attachs
															.size(); i++) {
														if (attachs.get(i)
																.equals(mp3Path)) {
															attachs.remove(i);
														}
													}

													attachLin
															.removeView(recordAttachImg);
													attachLin
															.invalidate();
												}

											}, 50);

										}
									});
							builder.setNegativeButton("\u53d6\u6d88",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											return;
										}
									});
							builder.create().show();
						}
					});

				}

			}
		});
		// After confirmation, cancel stops the recorder without adding path to attachs, so this
		// recording is not uploaded.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("\u6e29\u99a8\u63d0\u793a");
				builder.setMessage("\u662f\u5426\u53d6\u6d88\u5f55\u97f3\u4efb\u52a1! ");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("\u786e\u5b9a",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								if (popupWindow != null) {
									dismiss();
									stopRecord();
								}
								isRecorder = false;
							}
						});
				builder.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * path must be set before initMp3Recorder, because the recorder is built with it.
	 */
	private void startRecord() {
		tempAttachmentName = "android-" + DateUtils.getNowStr() + ".mp3";
		path = Utils.generateAttachmentPath(noteId,tempAttachmentName);
		initMp3Recorder();
		recorder.start();
		gifView.setStart();
	}

	private void stopRecord() {
		// onDestroy and the back handlers can call this before any recording exists; an exception
		// from a null recorder or gifView is caught here.
		try {
			recorder.stop();
			// Clears pending timer ticks so the clock stops with the recorder.
			handler.removeCallbacks(runnable);
			gifView.setStop();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resets the clock, builds the recorder on path, passes it the handler and schedules the first
	 * tick one second later.
	 */
	private void initMp3Recorder() {
		this.recordSeconds = 0;
		recorder = new MP3Recorder(path, 8000);
		recorder.setHandle(handler);
		handler.postDelayed(runnable, 1000);
		recordTimerTex.setText("00:00:00");
	}


	/**
	 * 关闭popupWindow
	 */
	public void dismiss() {
		// Nulling the field is what tells the other code that no recording popup is open.
		if (popupWindow != null) {
			popupWindow.setFocusable(false);
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back key-down is handled, so auto-repeat does not open several dialogs.
		// Returning true consumes the key, so the activity stays until the user confirms.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("\u6e29\u99a8\u63d0\u793a");
			builder.setMessage("\u60a8\u7684\u6587\u7ae0\u8fd8\u6ca1\u6709\u53d1\u5e03\uff0c\u53d6\u6d88\u4f1a\u4e22\u5931\u6587\u7ae0\uff0c\u60a8\u786e\u5b9a\u8981\u8fd4\u56de\u5417\uff1f");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("\u786e\u5b9a",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (popupWindow != null) {
								dismiss();
								stopRecord();
							}
							finish();
						}
					});
			builder.setNegativeButton("\u53d6\u6d88",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
			builder.create().show();
			return true;
		}

		return super.dispatchKeyEvent(event);

	}

	public static Intent getraidoFileIntent(String param) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		Uri uri = Uri.fromFile(new File(param));
		intent.setDataAndType(uri, "audio/*");
		return intent;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // （统计时长）
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // （统计时长）
	}

	@Override
	protected void onDestroy() {
		// Closes the popup and stops the recorder and timer so none of them outlive the activity.
		dismiss();
		stopRecord();
		super.onDestroy();
	}
}
