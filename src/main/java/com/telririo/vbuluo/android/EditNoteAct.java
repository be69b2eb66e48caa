/*
 * Activity for editing a note or draft that lives on a server: it loads the note's metadata, body
 * and existing attachments, lets the user edit title and body, add camera photos, gallery images
 * and MP3 recordings, then saves a draft or publishes. Every request uses a URL signed by HmacUtil
 * from the stored access token and secret; on a 401, most requests call LoginAct.getLoginInfo and
 * repeat once, guarded by their own boolean. Network callbacks and worker threads hand UI work to
 * the main thread through handler message codes. Before a save, disposeContentStr uploads each
 * local file in attachs one at a time and swaps the inline marker text for server image tags. The
 * body is built from either the editor alone or the original HTML plus appended text, chosen by
 * richNoteState, and the flag field keeps a second save from starting while one is running.
 */
package com.telririo.vbuluo.android;

import android.annotation.SuppressLint;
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
import android.text.Html;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Note;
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

/**
 * The lint suppression covers the anonymous Handler subclass stored in handler, which holds a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class EditNoteAct extends Activity {
	/**
	 * Message codes read by handler.handleMessage; it switches on msg.what alone, so each value
	 * must stay distinct.
	 */
	public static final int SHOWDIALOG1 = 121;
	private static final int TIMERTASK = 10001;
	public static final int CREATEATTACHVIEW = 120;
	public static final int SETDATA = 119;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int UPFILEFAIL = 1114;
	public static final int UPFILESUCCESS = 1115;
	public static final int UPLOADRESMESSAGE = 1116;
	public static final int UPLOADNOTEMESSAGE = 1117;
	public static final int STARTRECORD = 1118;
	/**
	 * Kept for building dialogs, intents and toasts inside anonymous listeners, where a bare this
	 * would mean the listener.
	 */
	private Context context = this;
	private FinalHttp finalHttp = null;
	private IProgressDialog proDialog = null;
	private CheckNetwork online = null;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private LinearLayout attachLin = null;
	private Button saveNoteBtn = null;
	private Button saveToDraftBtn = null;
	private Button createAudioBtn = null;
	private Button createPhotoBtn = null;
	private Button createCamereBtn = null;
	private Button lockNoteBtn = null;
	private LinearLayout.LayoutParams customViewParams = null;
	private Button unLockNoteBtn = null;
	private EditText noteTtileEt = null;
	private EditText noteContentEt = null;
	/**
	 * True from the moment a save or publish starts; every failure path and the "no" answer to the
	 * overwrite prompt set it back to false so the user can try again.
	 */
	private boolean flag = false;
	/**
	 * One retry guard per endpoint: the first 401 sets it and repeats the request, a second 401
	 * clears it and gives up, and success also clears it.
	 */
	private boolean editNoteRetried = false;
	private boolean noteDraftDetailRetried = false;
	private boolean noteDetailRetried = false;
	private boolean noteDraftSaveRetried = false;
	private boolean draftSaveRetried = false;
	private boolean uploadDraftRetried = false;
	private boolean opeartRetried = false;
	private boolean noteResRetried = false;
	private boolean revisionRetried = false;
	private boolean firstNoteRetried = false;
	private boolean delAttachRetried = false;
	/**
	 * Read from the "noteId" extra, defaulting to 0; used in request URLs, in the attachment
	 * folder path and as the extra handed to NoteDetailAct.
	 */
	private int noteId = 0;
	private Team team = null;
	/**
	 * Full note from a detail endpoint; setData reads its content and the publish step reads its
	 * revision, so both need this fetch to have finished.
	 */
	private Note noteDetail = null;
	/**
	 * Starts as the "note" extra and may be replaced by the edit-endpoint response; its type (1 or
	 * otherwise) decides which load, save and publish endpoints are used.
	 */
	private Note noteTitle = null;
	/**
	 * Original HTML body as loaded; when richNoteState is 1, the save appends the editor's plain
	 * text to it instead of re-serialising the editor.
	 */
	private String noteContent = "";
	private final int ADD_TEXT = 1;
	private final int CHANGE_TEXT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_note_layout);
		proDialog = new IProgressDialog(context);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(context);
		// The team comes from the extras; when it is null, onCreate loads nothing and the form
		// stays empty.
		team = (Team) getIntent().getExtras().get("team");
		noteId = getIntent().getIntExtra("noteId", 0);
		noteTitle = (Note) getIntent().getExtras().get("note");
		initUi();
		setListeners();

		if (team != null) {
			if (online.online()) {
				// The progress dialog opened here is closed by the REMOVEDIALOG that either detail
				// callback sends.
				handler.sendEmptyMessage(SHOWDIALOG);
				// Type 1 goes straight to the note detail endpoint; any other type first asks the
				// edit endpoint, whose callback then picks the detail request.
				if (noteTitle.getType() == 1) {
					getEditDraftDetailData(noteTitle.getNoteId());
				} else {
					getEditNoteData();
				}
				// Runs alongside the body fetch; the two do not depend on each other and build
				// different parts of the screen.
				getNoteRes();
			} else {
				CustomDialog.showSetNetWorksDialog(context);
			}
		}
	}

	/**
	 * Timestamp-based file name shared by the camera copy and by each new MP3 recording.
	 */
	private String tempAttachmentName = "";
	/**
	 * Marker text placed in the editor for each inline photo; disposeContentStr later replaces the
	 * markers one at a time, in order, with uploaded image tags.
	 */
	private String attachFile = " attachFile_Name ";
	/**
	 * Local paths awaiting upload, in the order they were added; images must line up with their
	 * markers, while MP3 paths have no marker.
	 */
	private ArrayList<String> attachs = new ArrayList<String>();
	/**
	 * Resources already stored on the server for this note, replaced wholesale by getNoteRes and
	 * shown as tiles in attachLin.
	 */
	private ArrayList<Resourse> attachRes = new ArrayList<Resourse>();
	private PopupWindow popupWindow;
	/**
	 * True while the recorder popup has been opened and not stopped or cancelled; the hardware
	 * back key asks for confirmation only in that state.
	 */
	private boolean isRecorder = false;
	private LinearLayout chooseLl;
	private LayoutInflater inflater = null;
	/**
	 * Output file of the current recording, set by startRecord and added to attachs when recording
	 * stops.
	 */
	private String path = "";
	private MP3Recorder recorder = null;

	/**
	 * Runs on the main thread via SETDATA. Bodies containing body, html or img tags stay as raw
	 * HTML with the editor hidden behind chooseLl, so "<p>hi</p>" goes into the editor but "<img
	 * src='x'>" does not.
	 */
	private void setData() {
		noteTtileEt.setText(noteTitle.getTitle());
		// Places the cursor after the loaded title.
		noteTtileEt.setSelection(noteTitle.getTitle().length());
		noteContent = noteDetail.getContent();
		if ((noteContent.contains("<body") || noteContent.contains("</body>"))
				|| (noteContent.contains("<html") || noteContent
						.contains("</html>"))
				|| (noteContent.contains("<img") || noteContent
						.contains("</img>"))) {
			chooseLl.setVisibility(View.VISIBLE);
			noteContentEt.setVisibility(View.GONE);
			// Mode 1: the loaded HTML is never placed in the editor, so any text typed later is
			// only appended to it on save.
			richNoteState = 1;
		} else {
			richNoteState = 2;
			chooseLl.setVisibility(View.GONE);
			noteContentEt.setVisibility(View.VISIBLE);
			// Mode 2: the body is rendered into the editor and converted back with Html.toHtml on
			// save.
			noteContentEt.setText(Html.fromHtml(noteContent));
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or gallery screen returns a non-OK result, and nothing is attached.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		try {
			switch (requestCode) {
			// The camera wrote its image to temp.jpg, the EXTRA_OUTPUT set in the camera listener.
			// The image is copied into the note's attachment folder under a new timestamped name,
			// shown inline and queued for upload.
			case Setting.TYPE_CAMERE: // 拍照上传
			{
				handler.sendEmptyMessage(SHOWDIALOG);
				String filePath = Environment.getExternalStorageDirectory()
						.getPath() + "/temp.jpg";
				tempAttachmentName = "android-" + DateUtils.getNowStr()+ ".jpg";
				String destPath = Utils.generateAttachmentPathFolder(noteId);
				File tempPhontFile = new File(filePath);
				FileOperator.copyFile(tempPhontFile, new File(destPath),tempAttachmentName);
				add2View(destPath + "/" + tempAttachmentName,attachFile);
				attachs.add(destPath + "/" + tempAttachmentName);
				if (tempPhontFile.exists()) {
					// The temporary capture is removed once copied; the next capture writes it
					// again.
					tempPhontFile.delete();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
				break;

			// The picked content URI is resolved to a file path through the DATA column, and that
			// file is used in place, without a copy; managedQuery ties the cursor to the
			// activity's lifecycle.
			case Setting.TYPE_PHOTOS: {// 图库选图上传
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String filePath = cursor.getString(column_index);
				add2View(filePath, attachFile);
				attachs.add(filePath);
			}
				break;
			}
		} catch (Exception e) {
			// Failures while attaching, such as a missing file or column, are only printed;
			// nothing is added to attachs.
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initUi() {
		// popLinear is the anchor view for the recorder popup in showWindow.
		popLinear = (TextView) findViewById(R.id.popLinear);
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		// Changes the top bar's existing layout params in place, converting the
		// Setting.TOPTABHEIGHT dp value to pixels.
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
		addBtn = (Button) findViewById(R.id.rich_btn1);
		chooseLl = (LinearLayout) findViewById(R.id.editing_choose_ll);
	}

	/**
	 * 0 until setData runs, then 1 for raw-HTML append mode or 2 for editor round-trip mode.
	 */
	private int richNoteState = 0;
	private Button addBtn;

	private void setListeners() {
		backLin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top-bar back asks for confirmation when a recording was started or the
				// editor has text; otherwise it leaves at once.
				if (isRecorder ||!noteContentEt.getText().toString().equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("温馨提示");
					builder.setMessage("您的文章还没有发布，取消会丢失文章，您确定要返回吗？");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// popupWindow is non-null only while the recorder popup is open, so
							// the recorder is stopped together with it.
							if (popupWindow != null) {
								dismiss();
								stopRecord();
							}
							finish();
						}
					});
					builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
						}
					});
					builder.create().show();
				} else {
					// stopRecord catches its own exceptions, so it is called even when nothing was
					// ever recorded.
					stopRecord();
					finish();
				}
			}
		});

		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the editor for an HTML body; richNoteState stays 1, so typed text is
				// appended after the original HTML on save.
				chooseLl.setVisibility(View.GONE);
				noteContentEt.setVisibility(View.VISIBLE);
				richNoteState = 1;
				noteContentEt.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// The soft keyboard is toggled only when the input method manager reports it is
				// active.
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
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
				// The worker thread only posts STARTRECORD; showWindow then runs on the main
				// thread through handler.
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
				// Posting delays the picker launch to the next main-loop turn; the result returns
				// through onActivityResult with TYPE_PHOTOS.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
						EditNoteAct.this.startActivityForResult(intent, Setting.TYPE_PHOTOS);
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
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						// The camera stores the full image at this fixed path, and the TYPE_CAMERE
						// branch reads it back.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,	Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
						EditNoteAct.this.startActivityForResult(intent, Setting.TYPE_CAMERE);
					}
				});
			}
		});
		saveToDraftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap takes the flag; taps while it is held only show a toast. When
				// offline, the flag is given back right away.
				if (!flag) {
					flag = true;
					saveToDraftBtn.setTextColor(getResources().getColor(R.color.gray));
					if (online.online()) {
						// Runs on a worker thread because disposeContentStr uploads files
						// synchronously before the save request is sent.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Drafts (type 1) are saved draft-to-draft; other notes save their
								// note draft.
								if (noteTitle.getType() == 1) {
									saveDraftToDraft(noteTtileEt.getText().toString(),disposeContentStr());
								} else {
									saveNoteDraftToNoteDraft(noteTtileEt.getText().toString(),disposeContentStr());
								}
							}
						}).start();
					} else {
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000,"文章发布中...");
				}
			}
		});
		saveNoteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!flag) {
					flag = true;
					saveNoteBtn.setTextColor(getResources().getColor(R.color.gray));
					if (online.online()) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Publishing a draft creates a new note; publishing a note first
								// checks its revision, and that check decides whether to upload.
								if (noteTitle.getType() == 1) {
									saveDraftasFirstNote(noteTtileEt.getText().toString(),disposeContentStr());
								} else {
									// Puts the upload text in the dialog before checkRevision's
									// request goes out.
									handler.sendEmptyMessage(SHOWDIALOG1);
									checkRevision(noteTitle.getNoteId(),noteTitle.getDraftId());
								}
							}
						}).start();
					} else {
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000,"文章发布中...");
				}
			}
		});
	}

	private void getEditNoteData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil
					.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils
							.getTokensecret(), WebApi.DOMIAN + "/note/"
							+ noteId + "/edit?noteId=" + noteId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				editNoteRetried = false;
				// The response replaces noteTitle; type 1 then loads the note detail by noteId,
				// and other types load the draft detail by draftId. Both end in SETDATA.
				noteTitle = JsonTools.fromJson(t.toString(), Note.class);
				if (noteTitle.getType() == 1) {
					getEditDraftDetailData(noteTitle.getNoteId());
				} else {
					getEditNoteDetailData(noteTitle.getDraftId());
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A first 401 refreshes the login and repeats the call; a second 401 only clears
				// the guard.
				if (errorNo == 401 && !editNoteRetried) {
					editNoteRetried = true;
					LoginAct.getLoginInfo(context);
					getEditNoteData();
				} else {
					editNoteRetried = false;
				}
				// The dialog is closed on every failure, whether or not a retry was started.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void getEditNoteDetailData(final String draftId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/draft/" + draftId + "/detail?draftId=" + draftId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				noteDraftDetailRetried = false;
				noteDetail = JsonTools.fromJson(t.toString(), Note.class);
				// SETDATA is queued before REMOVEDIALOG, so the handler fills the form before it
				// closes the dialog.
				handler.sendEmptyMessage(SETDATA);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !noteDraftDetailRetried) {
					noteDraftDetailRetried = true;
					LoginAct.getLoginInfo(context);
					getEditNoteDetailData(draftId);
				} else {
					noteDraftDetailRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * The parameter named noteId hides the field; the URL uses the id passed in, which is
	 * noteTitle's note id.
	 */
	private void getEditDraftDetailData(final String noteId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/" + noteId + "/detail?noteId=" + noteId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				noteDetailRetried = false;
				noteDetail = JsonTools.fromJson(t.toString(), Note.class);
				handler.sendEmptyMessage(SETDATA);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !noteDetailRetried) {
					noteDetailRetried = true;
					LoginAct.getLoginInfo(context);
					getEditDraftDetailData(noteId);
				} else {
					noteDetailRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void checkRevision(String noteId,String draftId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil
					.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils
							.getTokensecret(), WebApi.DOMIAN + "/note/"
							+ noteId + "/check_revision?noteId=" + noteId
							+ "&draftId=" + draftId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// The server's reply is compared as a string; only the exact body "true" uploads
				// at once. Any other reply asks whether to overwrite.
				if (t.toString().equals("true")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs on a new thread because disposeContentStr uploads attachments
							// synchronously.
							uploadDraft(noteTtileEt.getText().toString(),disposeContentStr());
						}
					}).start();
				} else {
					// The dialog is closed before asking; if the user says yes, disposeContentStr
					// opens it again.
					handler.sendEmptyMessage(REMOVEDIALOG);
					AlertDialog.Builder builder = new AlertDialog.Builder(EditNoteAct.this);
					builder.setTitle("温馨提示")
							.setMessage("当前文章已被编辑是否覆盖！")
							.setPositiveButton("是",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											uploadDraft(noteTtileEt.getText().toString(), disposeContentStr());
										}
									}).start();
								}
							})
							.setNegativeButton("否",new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Declining the overwrite releases the save flag so the
									// buttons work again.
									flag = false;
								}
							}).create().show();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// This check only refreshes the login on a 401 and does not repeat; the flag is
				// released either way.
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private String disposeContentStr() {
		// Called on a worker thread, so progress updates go out as handler messages; with
		// attachments, the dialog first shows the resource-upload text.
		if (!attachs.isEmpty()) {
			handler.sendEmptyMessage(UPLOADRESMESSAGE);
			handler.sendEmptyMessage(SHOWDIALOG);
		} else {
			handler.sendEmptyMessage(SHOWDIALOG);
		}
		String noteContentStr = "";
		if (richNoteState == 2) {
			// Html.toHtml writes each inline ImageSpan as an img element whose src is the span
			// source, which add2View sets to attachFile; this replace turns each such element back
			// into the bare marker text.
			noteContentStr = Html.toHtml(noteContentEt.getText()).replace("<img src=\"" + attachFile + "\">", attachFile);
		} else {
			// Mode 1 keeps the original HTML untouched and appends the editor's plain text.
			noteContentStr = noteContent + noteContentEt.getText().toString();
		}
		try {
			for (String attString : attachs) {
				// Uploads run one after another, in list order, on the calling thread.
				String json = uploadAttach(attString);
				Resourse res = JsonTools.fromJson(json, Resourse.class);
				// A null result counts as a failed upload. For a non-MP3 file its marker is
				// dropped, so later images still meet their own markers; MP3 files never had a
				// marker.
				if (res == null) {
					handler.sendEmptyMessage(UPFILEFAIL);
					if (!attString.endsWith(".mp3")) {
						noteContentStr = noteContentStr.replaceFirst(attachFile, "");
					}
					continue;
				}
				// Example with attachs [a.jpg, b.mp3, c.jpg] and two markers: a replaces the first
				// marker, b appends its tag at the end, and c replaces the remaining marker. File
				// types other than jpg and mp3 leave the content as it is.
				if (res.getFileType().equals("jpg")) {
					String tage = "<img class='hzresource image' src='"
							+ WebApi.VBULUO_DOMIAN + "/resource/"
							+ res.getId() + "' _src='"
							+ WebApi.VBULUO_DOMIAN + "/resource/"
							+ res.getId() + "'><br />";
					noteContentStr = noteContentStr
							.replaceFirst(attachFile, tage);
				} else if(res.getFileType().equals("mp3")){
					String tage = "<img class='hzresource attach' rid='"+res.getId()+"' src='"
							+ WebApi.VBULUO_DOMIAN + "/resource/"
							+ res.getId() + "' _src='" + WebApi.VBULUO_DOMIAN
							+ "/resource/" + res.getId() + "'><br />";
					// Recordings have no position in the text, so their tags are appended to the
					// end of the body.
					noteContentStr = noteContentStr + tage ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(UPLOADNOTEMESSAGE);
		// Every closing paragraph tag is stripped from the returned body.
		return noteContentStr.replaceAll("</p>", "");
	}

	private void saveNoteDraftToNoteDraft(final String title,final String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/notedraft_as_notedraft");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		// The form carries the edited title and body, the note id and the draft id from noteTitle;
		// success opens the note's detail screen and closes this one.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("title", title);
		params.put("content", content);
		params.put("noteId", String.valueOf(noteId));
		params.put("draftId", noteTitle.getDraftId());
		client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						noteDraftSaveRetried = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
						Intent intent = new Intent(context, NoteDetailAct.class);
					    intent.putExtra("noteId", noteId);
					    intent.putExtra("team", team);
					    startActivity(intent);
						finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
						if (statusCode == 401 && !noteDraftSaveRetried) {
							noteDraftSaveRetried = true;
							LoginAct.getLoginInfo(context);
							saveNoteDraftToNoteDraft(title,content);
						} else {
							noteDraftSaveRetried = false;
						}
						// Every failure, including the one that starts a retry, releases the save
						// flag and closes the dialog.
						flag = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				});
	}

	private void saveDraftToDraft(final String title,final String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/draft_as_draft");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("title", title);
		params.put("content", content);
		// Unlike the note-draft save, noteId here is noteTitle's note id, not the noteId field.
		params.put("noteId", noteTitle.getNoteId());
		client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						draftSaveRetried = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
						Intent intent = new Intent(context, NoteDetailAct.class);
					    intent.putExtra("noteId", noteId);
					    intent.putExtra("team", team);
					    startActivity(intent);
						finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
						if (statusCode == 401 && !draftSaveRetried) {
							draftSaveRetried = true;
							LoginAct.getLoginInfo(context);
							saveDraftToDraft(title,content);
						} else {
							draftSaveRetried = false;
						}
						flag = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				});
	}

	/**
	 * First publish step: the draft is saved with the same content, then its success calls
	 * saveNotedraftasNoteRevision with that content, so attachments are not uploaded twice.
	 */
	private void uploadDraft(final String title,final String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/notedraft_as_notedraft");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("title", title);
		params.put("content", content);
		params.put("noteId", String.valueOf(noteId));
		params.put("draftId",noteTitle.getDraftId());
		client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						uploadDraftRetried = false;
						saveNotedraftasNoteRevision(title,content);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
						if (statusCode == 401 && !uploadDraftRetried) {
							uploadDraftRetried = true;
							LoginAct.getLoginInfo(context);
							uploadDraft(title,content);
						} else {
							uploadDraftRetried = false;
						}
						flag = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				});
	}

	/**
	 * Blocking multipart upload through FileOperator.uploadFile, tagged with this note's id, the
	 * object type "note" and the team id. It returns the response body, or "" when the upload
	 * throws.
	 */
	private String uploadAttach(String filePath) {
		String finalUrlString = null;
		String json = "";
		try {
			finalUrlString = HmacUtil
					.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils
							.getTokensecret(), WebApi.DOMIAN
							+ "/res/upload?objectId=" + noteId
							+ "&objectType=note&teamId=" + team.getTeamId()
							+ "&cookieValue=" + SpUtils.getaccesstoken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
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

	private void opeartNote(final boolean isLock) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/" + noteId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		// One endpoint serves both actions; the form field "action" chooses lock or unlock.
		ajaxParams.put("action", isLock ? "lock" : "unlock");
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				opeartRetried = false;
				// On success only the button for the opposite action stays visible.
				if (isLock) {
					lockNoteBtn.setVisibility(View.GONE);
					unLockNoteBtn.setVisibility(View.VISIBLE);
				} else {
					lockNoteBtn.setVisibility(View.VISIBLE);
					unLockNoteBtn.setVisibility(View.GONE);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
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
	 * Views inside the recorder popup, looked up again each time showWindow inflates it.
	 */
	private TextView recordTimerTex;
	private TextView statusTextView;
	private Button startButton;
	private Button stopButton;
	private TextView mp3FilePathTex;
	private TextView popLinear;
	private Button cancelButton;
	private TypegifView gifView;
	/**
	 * Seconds elapsed in the current recording; initMp3Recorder resets it and runnable adds one
	 * per tick.
	 */
	private int recordSeconds = 0;

	@SuppressWarnings("unchecked")
	private void getNoteRes() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/" + noteId + "/res");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(final Object t) {
				// Parsing with Gson runs on a new thread; CREATEATTACHVIEW then builds the tiles
				// on the main thread from the new attachRes.
				noteResRetried = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						attachRes = (ArrayList<Resourse>) JsonTools.gson
								.fromJson(t.toString(),
										new TypeToken<ArrayList<Resourse>>() {
										}.getType());
						handler.sendEmptyMessage(CREATEATTACHVIEW);
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A first 401 refreshes the login and repeats; otherwise the guard is cleared and
				// no tiles are built.
				if (errorNo == 401 && !noteResRetried) {
					noteResRetried = true;
					LoginAct.getLoginInfo(context);
					getNoteRes();
				} else {
					noteResRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void checkRevision() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/" + noteId + "check_revision?noteId=" + noteId
					+ "&draftId=" + noteTitle.getDraftId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	// 文章发布
	private void saveNotedraftasNoteRevision(final String title, final String content) {
		// Last publish step: turns the note draft into a note revision, sending the revision from
		// noteDetail, so the detail fetch must have finished.
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN+ "/note/notedraft_as_note_revision");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("title", title);
		params.put("content", content);
		params.put("noteId", String.valueOf(noteId));
		params.put("draftId", String.valueOf(noteTitle.getDraftId()));
		params.put("revision", String.valueOf(noteDetail.getRevision()));
		client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						revisionRetried = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
						Intent intent = new Intent(context, NoteDetailAct.class);
					    intent.putExtra("noteId", noteId);
					    intent.putExtra("team", team);
					    startActivity(intent);
						finish();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
						if (statusCode == 401 && !revisionRetried) {
							revisionRetried = true;
							LoginAct.getLoginInfo(context);
							saveNotedraftasNoteRevision(title,content);
						} else {
							revisionRetried = false;
						}
						// Failure after the draft was already saved still releases the save flag,
						// so publishing can be retried.
						flag = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				});
	}

	/**
	 * Publishes a draft (type 1) as a new note; unlike the other saves, the form also carries the
	 * team id.
	 */
	private void saveDraftasFirstNote(final String title, final String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/note/draft_as_new_note");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("teamId", String.valueOf(team.getTeamId()));
		params.put("title", title);
		params.put("content", content);
		params.put("noteId", String.valueOf(noteId));
		client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				firstNoteRetried = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
				Intent intent = new Intent(context, NoteDetailAct.class);
			    intent.putExtra("noteId", noteId);
			    intent.putExtra("team", team);
			    startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				if (statusCode == 401 && !firstNoteRetried) {
					firstNoteRetried = true;
					LoginAct.getLoginInfo(context);
					saveDraftasFirstNote(title, content);
				} else {
					firstNoteRetried = false;
				}
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
		});
	}

	private void delAttach(final Resourse res, final TextView recordAttachTex) {
		String finalUrlString = null;
		try {
			// The resource's own resource id goes into the delete path, with this note as the
			// owning object.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/res/delete/" + res.getResourceId() + "?objectId="
					+ noteId + "&objectType=note");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				delAttachRetried = false;
				// After a 50 ms delay the resource and its tile are removed together, keeping
				// attachRes and attachLin in step.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						attachRes.remove(res);
						attachLin.removeView(recordAttachTex);
						attachLin.invalidate();
					}
				}, 50);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Same single-retry rule as the loaders; after a second failure the tile stays.
				if (errorNo == 401 && !delAttachRetried) {
					delAttachRetried = true;
					LoginAct.getLoginInfo(context);
					delAttach(res, recordAttachTex);
				} else {
					delAttachRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	public void add2View(String fileStr, String urlStr) {
		try {
			// The image is scaled by ImageTools and wrapped in an ImageSpan whose source string is
			// urlStr, covering the whole marker text, so the editor shows a picture while the text
			// still holds the marker.
			Bitmap bitmap = ImageTools.getimage(fileStr);
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			// An ImageSpan draws its drawable only within its bounds, so they are set to the
			// bitmap's own size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(drawable, urlStr);
			SpannableString spannableString = new SpannableString(urlStr);
			spannableString.setSpan(imageSpan, 0, urlStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Each image goes on a new line at the end of the editor, whatever the cursor
			// position.
			noteContentEt.append("\n");
			noteContentEt.append(spannableString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 录音
	 * 
	 */
	@SuppressLint({ "InflateParams", "HandlerLeak" })
	private void showWindow(View parent) {
		// Opening the recorder counts as recording at once. dismiss() also sets popupWindow to
		// null, so after a dismiss the layout is inflated into a fresh full-screen popup.
		isRecorder = true;
		if (popupWindow != null && popupWindow.isShowing()) {
			dismiss();
		}
		View view = null;
		if (popupWindow == null) {

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.recorder_layout, null);
			// Alpha 100 of 255 makes the popup background partly transparent; the two buttons
			// below get the same value.
			view.getBackground().setAlpha(100);
			popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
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
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The screen width in pixels is used as the horizontal offset for showAsDropDown, anchored
		// at popLinear.
		int xPos = windowManager.getDefaultDisplay().getWidth();
		Log.i("coder", "xPos:" + xPos);
		popupWindow.showAsDropDown(parent, xPos, 0);
		// Recording starts as soon as the popup is shown; there is no separate start tap.
		startRecord();// 自动开始录音
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop closes the popup, ends the recording and queues the file for upload, then
				// adds an MP3 icon to the attachment row.
				isRecorder = false;
				if (popupWindow != null) {
					dismiss();
					stopRecord();
					attachs.add(path);
					// Each icon keeps its own final copy of the path, because path is overwritten
					// by the next recording.
					final String mp3Path = path;
					final ImageView recordAttachImg = new ImageView(context);
					recordAttachImg.setImageResource(R.drawable.attach_mp3_img);
					customViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					customViewParams.gravity = Gravity.CENTER;
					customViewParams.setMargins(15, 10, 0, 10);
					attachLin.addView(recordAttachImg, customViewParams);
					attachLin.invalidate();
					recordAttachImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(context).setTitle("附件操作")
							.setPositiveButton("播放",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									try {
										// Plays through an ACTION_VIEW intent for audio; if no app
										// accepts it, startActivity throws and a toast is shown.
										EditNoteAct.this.startActivity(getraidoFileIntent(mp3Path));
									} catch (Exception e) {
										ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "无法播放该录音！");
									}
								}
							})
							.setNeutralButton("删除",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// Deleting removes the list entry and the icon only; the
									// recorded file stays on disk.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											for (int i = 0; i < attachs.size(); i++) {
												if (attachs.get(i).equals(mp3Path))
													attachs.remove(i);
											}
											attachLin.removeView(recordAttachImg);
											attachLin.invalidate();
										}
									}, 50);
								}
							})
							.setNegativeButton("取消",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
								}
							}).create().show();
						}
					});
				}
			}
		});
		// Cancelling after confirmation stops the recorder without adding path to attachs, so that
		// recording is never uploaded.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("温馨提示");
				builder.setMessage("是否取消录音任务! ");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								if (popupWindow != null) {
									dismiss();
									stopRecord();
								}
								isRecorder = false;
							}
						});
				builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
							}
						});
				builder.create().show();
			}
		});
	}

	// 开始录音
	private void startRecord() {
		// Each recording gets a new timestamped file in this note's attachment folder.
		tempAttachmentName = "android-" + DateUtils.getNowStr() + ".mp3";
		path = Utils.generateAttachmentPath(noteId, tempAttachmentName);
		initMp3Recorder();
		recorder.start();
		gifView.setStart();
	}
	
	private void stopRecord() {
		try {
			// Stops the recorder, cancels the pending timer tick and stops the animation.
			// Exceptions, for example when no recorder was ever created, are printed and ignored.
			recorder.stop();
			handler.removeCallbacks(runnable);
			gifView.setStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initMp3Recorder() {
		recordSeconds = 0;
		// A new recorder is built for every file and is given handler so it can post messages. The
		// first timer tick is scheduled one second later.
		recorder = new MP3Recorder(path, 8000);
		recorder.setHandle(handler);
		handler.postDelayed(runnable, 1000);
		recordTimerTex.setText("00:00:00");
	}

	public void dismiss() {
		// Setting the field to null is how other code tells whether the recorder popup is open.
		if (popupWindow != null) {
			popupWindow.setFocusable(false);
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back-key down event is handled and consumed; repeats and key-up events
		// take the default path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// Unlike the top-bar back button, only an active recording triggers the prompt here;
			// editor text alone does not.
			if (isRecorder) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("温馨提示");
				builder.setMessage("您的文章还没有发布，取消会丢失文章，您确定要返回吗？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (popupWindow != null) {
							dismiss();
							stopRecord();
						}
						finish();
					}
				});
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			} else {
				stopRecord();
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	// 获取音频文件Intent
	public static Intent getraidoFileIntent(String filePath) {
		// Builds a view intent for the local file with an audio MIME type so an installed player
		// can open it.
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri, "audio/*");
		return intent;
	}
	
	/**
	 * Created during field initialisation on the main thread, so its messages run on the main
	 * looper; worker threads and callbacks use it to reach the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case SHOWDIALOG1:
				// Sets the upload text before showing, so the dialog opens with it.
				proDialog.setMessage("正在上传...");
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case CREATEATTACHVIEW:
				// Builds one tile per server resource, labelled with its extension and sharing one
				// set of layout params; tapping a tile offers delAttach.
				customViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				customViewParams.gravity = Gravity.CENTER;
				customViewParams.setMargins(15, 10, 0, 10);
				for (final Resourse res : attachRes) {
					final TextView recordAttachTex = new TextView(context);
					recordAttachTex.setBackgroundColor(getResources().getColor(R.color.little_blue));
					recordAttachTex.setText(res.getExtension());
					recordAttachTex.setTextColor(getResources().getColor(R.color.white));
					recordAttachTex.setTextSize(16);
					recordAttachTex.setGravity(Gravity.CENTER);
					recordAttachTex.setWidth(DensityUtil.dip2px(context, 50));
					recordAttachTex.setHeight(DensityUtil.dip2px(context, 35));
					attachLin.addView(recordAttachTex, customViewParams);
					recordAttachTex.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(EditNoteAct.this)
									.setTitle("附件操作")
									.setPositiveButton("删除",new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int which) {
													delAttach(res, recordAttachTex);
												}
											})
									.setNegativeButton("取消",new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int which) {
												}
											}).create().show();
						}
					});
				}
				attachLin.invalidate();
				break;
			case SETDATA:
				setData();
				break;
			case UPFILEFAIL:
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件资源上传失败！");
				break;
			case UPLOADRESMESSAGE:
				// Only changes the dialog text; disposeContentStr sends SHOWDIALOG right after it.
				proDialog.setMessage("上传附件资源...");
				break;
			case UPLOADNOTEMESSAGE:
				proDialog.setMessage("上传文章...");
				break;
			case STARTRECORD:
				showWindow(popLinear);
				break;
			case TIMERTASK:
				// Splits seconds into h:m:s the same way runnable does; for example 3725 seconds
				// gives mins 62, hours 1, min 2 and second 5, shown as "01:02:05".
				int mins = recordSeconds / 60;
				int hours = mins / 60;
				int second =  recordSeconds % 60;
				int min = mins % 60;
				recordTimerTex.setText(String.format("%02d:%02d:%02d", hours,min,second));
				break;
			default:
				break;
			}

		};
	};
	
	/**
	 * 录音控制
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Each tick counts one second, refreshes the timer text and schedules the next tick
			// one second later.
			recordSeconds++;
			int mins = recordSeconds / 60;
			int hours = mins / 60;
			int second =  recordSeconds % 60;
			int min = mins % 60;
			recordTimerTex.setText(String.format("%02d:%02d:%02d", hours,min,second));
			handler.postDelayed(this, 1000);
			// At the Setting.RECORDERTIME limit, the current file is closed and queued, and the
			// popup reopens with a new file. The tick posted just above is removed by stopRecord,
			// and initMp3Recorder posts a fresh one.
			if (recordSeconds >= Setting.RECORDERTIME) {
				if (popupWindow != null) {
					dismiss();
					stopRecord();
					if(!path.equals("")){
						attachs.add(path);
					}
					showWindow(popLinear);
				}
			}
		}
	};

	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics session tracking; the onPause call below pairs with this one.
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Closes the popup and stops the recorder so no timer tick or recording outlives the
		// activity.
		dismiss();
		stopRecord();
		super.onDestroy();
	}
}
