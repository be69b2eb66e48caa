/*
 * Lets the user edit an existing note. It loads the note's edit record and then its draft body
 * from the server, shows them, and lets the user append text, gallery or camera pictures, and MP3
 * recordings. On save, each queued attachment gets its own upload token and is uploaded. Its
 * markup tag is collected, and after the last upload the original content plus the new text and
 * tags is posted as a draft or as a note revision, as division selects. Background threads and
 * network callbacks reach the UI through the shared handler's message codes. flag blocks a second
 * save until a failure clears it or the screen finishes.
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
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.BenchContent;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.model.Resourse;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.qiniu.auth.JSONObjectRet;
import com.telririo.vbuluo.qiniu.io.IO;
import com.telririo.vbuluo.qiniu.io.PutExtra;
import com.telririo.vbuluo.qiniu.utils.QiniuException;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telririo.vbuluo.utils.mp3.MP3Recorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class BenchEditNoteAct extends Activity {
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout attachLin = null;
	private LinearLayout backLin;
	private Button saveNoteBtn;
	private Button saveToDraftBtn;
	private Button createAudioBtn;
	private Button createPhotoBtn;
	private Button createCamereBtn;
	private Button unLockNoteBtn = null;
	private EditText noteTtileEt;
	private EditText noteContentEt = null;
	private LinearLayout.LayoutParams customViewParams;
	/**
	 * Save-in-progress guard. Both save buttons set it, and every failure path of the save chain
	 * clears it. Success finishes the activity instead of clearing it.
	 */
	private boolean flag = false;
	/**
	 * Each flag allows exactly one retry of its request after a 401: the retry runs after
	 * LoginAct.getLoginInfo, and any later result resets the flag.
	 */
	private boolean editNoteRetried = false;
	private boolean noteDraftDetailRetried = false;
	private boolean noteDraftSaveRetried = false;
	private boolean revisionRetried = false;
	private boolean delAttachRetried = false;
	private FinalHttp finalHttp = null;
	private IProgressDialog proDialog = null;
	private int noteId = 0;
	private Team team = null;
	private CheckNetwork online = null;
	private Note noteDetail = null;
	private Note noteTitle = null;
	private String noteContent = "";
	private String noteEditStr;
	private final int ADD_TEXT = 1;
	private final int CHANGE_TEXT = 2;
	/**
	 * Set to ADD_TEXT or CHANGE_TEXT by setData and the add button; nothing shown here reads it
	 * back.
	 */
	private int richNoteState = 0;
	private Button addBtn;
	private LinearLayout chooseLl;
	/**
	 * Rebuilt on each camera shot, gallery pick and recording, so it only holds the most recent
	 * attachment's name.
	 */
	private String tempAttachmentName = "";
	/**
	 * Placeholder text that add2View covers with an image span. Its spaces matter, because
	 * doUpload strips it both with and without them.
	 */
	private String attachFile = " attachFile_Name ";
	/**
	 * Used both as the gallery request code in onActivityResult and as a handler message code that
	 * builds attachment tiles.
	 */
	public static final int CREATEATTACHVIEW = 120;
	public static final int SETDATA = 119;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int UPFILEFAIL = 1114;
	public static final int UPFILESUCCESS = 1115;
	public static final int UPLOADRESMESSAGE = 1116;
	public static final int UPLOADNOTEMESSAGE = 1117;
	public static final int STARTRECORD = 1118;
	public static final int SHOWDIALOG1 = 121;
	/**
	 * Attachments waiting for upload on the next save: file paths from the camera, gallery and
	 * recorder, later parsed with Uri.parse.
	 */
	private ArrayList<String> attachs = new ArrayList<String>();
	/**
	 * Server resources shown as tiles by the CREATEATTACHVIEW message. delAttach removes entries
	 * from it.
	 */
	private ArrayList<Resourse> attachRes = new ArrayList<Resourse>();
	private boolean isRecorder = false;
	private LayoutInflater inflater = null;
	private PopupWindow popupWindow;
	private TextView recordTimerTex;
	private TextView statusTextView;
	private Button startButton;
	private TextView mp3FilePathTex;
	/**
	 * File path of the current or last recording, set by startRecord and queued into attachs when
	 * recording stops.
	 */
	private String path = "";
	private MP3Recorder recorder = null;
	private Button stopButton;
	private TextView popLinear = null;
	private Button cancelButton = null;
	private Button lockNoteBtn;
	private TypegifView gifView = null;
	/**
	 * Seconds elapsed in the current recording. initMp3Recorder resets it and each runnable tick
	 * increments it.
	 */
	private int recordSeconds = 0;
	private static final int TIMERTASK = 10001;
	/**
	 * Host used to build fileUrl for an uploaded key in doUpload.
	 */
	public static String domain = "files-test.example";
	private String uptoken;
	private String key;
	private BenchContent content;
	private String back;
	private String tage;
	/**
	 * Full HTML body sent by the 3000 and 3001 handler cases. It must be assigned before either
	 * message is posted.
	 */
	private String noteContentStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_note_layout);
		proDialog = new IProgressDialog(context);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(context);
		// With no extra, noteId is 0 and all note URLs are built with 0.
		noteId = getIntent().getIntExtra("noteId", 0);
		// One random prefix per screen for the attachment keys, as in CreateBenchNoteAct.
		uuid = java.util.UUID.randomUUID().toString();
		initUi();
		setListeners();
		// Loading starts only when online. Otherwise a network-settings dialog is shown and the
		// fields stay empty until a save button triggers the load.
		if (online.online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getEditNoteData();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}

	}

	/**
	 * Requires noteTitle and noteDetail to be loaded. It runs on the main thread through the
	 * SETDATA message posted after the draft detail arrives.
	 */
	private void setData() {
		noteTtileEt.setText(noteTitle.getTitle());
		noteTtileEt.setSelection(noteTitle.getTitle().length());
		noteContent = noteDetail.getContent();
		// Content containing any html, body or img tag is treated as rich: the text box is hidden
		// and the add button's panel is shown, so the user appends rather than edits.
		if (noteContent.contains("<body") || noteContent.contains("</body>")
				|| noteContent.contains("<html") || noteContent.contains("</html>")
				|| noteContent.contains("<img") || noteContent.contains("</img>")
				) {
			chooseLl.setVisibility(View.VISIBLE);
			noteContentEt.setVisibility(View.GONE);
			richNoteState = ADD_TEXT;
		} else {
			richNoteState = CHANGE_TEXT;
			chooseLl.setVisibility(View.GONE);
			noteContentEt.setVisibility(View.VISIBLE);
			// Plain content is rendered through Html.fromHtml into the editable box.
			noteContentEt.setText(Html.fromHtml(noteContent));
		}
	}

	private void initUi() {
		popLinear = (TextView) findViewById(R.id.popLinear);
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		// Overrides the layout's top bar height with Setting.TOPTABHEIGHT converted from dip to
		// pixels.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) this.findViewById(R.id.back_lin);
		attachLin = (LinearLayout) findViewById(R.id.attach_linear);
		saveNoteBtn = (Button) findViewById(R.id.save_note_btn);
		saveToDraftBtn = (Button) findViewById(R.id.save_to_draft_btn);
		createAudioBtn = (Button) findViewById(R.id.create_audio_btn);
		createPhotoBtn = (Button) findViewById(R.id.create_photo_btn);
		createCamereBtn = (Button) findViewById(R.id.create_camere_btn);
		noteTtileEt = (EditText) findViewById(R.id.title_et);
		noteContentEt = (EditText) findViewById(R.id.content_et);
		addBtn = (Button) findViewById(R.id.rich_btn1);
		chooseLl = (LinearLayout) findViewById(R.id.editing_choose_ll);
	}

	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves at once only when not recording and the text box is empty. Any typed text
				// or an active recording asks for confirmation first.
				if(!isRecorder && noteContentEt.getText().toString().equals("")){
					stopRecord();
					finish();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  
			        builder.setTitle("温馨提示");  
			        builder.setMessage("您的文章还没有发布，取消会丢失文章，您确定要返回吗？");  
			        builder.setIcon(android.R.drawable.ic_dialog_info);  
			        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
			            
			            @Override  
			            public void onClick(DialogInterface dialog, int which) {  
			            	// The recorder popup is closed and recording stopped only if a popup
			            	// exists, so finishing never leaves it attached to a dead window.
			            	if (popupWindow != null){
								dismiss();
								stopRecord();
							}
			                finish();
			            }  
			        });  
			        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			              
			            @Override  
			            public void onClick(DialogInterface dialog, int which) {  
			                
			            }  
			        });  
			        builder.create().show();  
				}

			}
		});

		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps the rich-content panel for the text box and raises the soft keyboard so
				// new text can be appended after the existing content.
				chooseLl.setVisibility(View.GONE);
				noteContentEt.setVisibility(View.VISIBLE);
				richNoteState = ADD_TEXT;
				noteContentEt.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		createAudioBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The thread only posts STARTRECORD, so showWindow and the recorder start still
				// run on the handler's thread.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						handler.sendEmptyMessage(STARTRECORD);
					}
				});
				thread.start();
			}
		});

		createPhotoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting through the handler starts the picker after the click handling returns.
				// Its result arrives in onActivityResult under CREATEATTACHVIEW.
				handler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(intent, CREATEATTACHVIEW);
					}
				});

			}
		});
		createCamereBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes to temp.jpg in external storage, the same path the
						// TYPE_CAMERE case reads and then deletes.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
								new File(Environment
										.getExternalStorageDirectory(),
										"temp.jpg")));
						startActivityForResult(intent, Setting.TYPE_CAMERE);
					}
				});

			}
		});

		saveToDraftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap while a save is running only shows the in-progress toast.
				if (!flag) {
					flag = true;
					division = false;
					saveToDraftBtn.setTextColor(getResources().getColor(R.color.gray));
					// If the note has not been loaded yet, the load is retried instead of saving.
					// flag is cleared so the user can tap again once the data is shown.
					if (online.online() && (noteTitle == null || noteDetail == null)) {
						flag = false;
						handler.sendEmptyMessage(SHOWDIALOG);
						getEditNoteData();
					} else if (online.online()) {
						// disposeContentStr runs off the main thread and reaches the UI and
						// network only through handler messages.
						Thread thread = new Thread(
								new Runnable() {

									@Override
									public void run() {
										disposeContentStr();
									}
								});
						thread.start();
					} else {
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000,
							"文章发布中...");
				}
			}
		});

		saveNoteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!flag) {
					flag = true;
					// division true selects the revision save (message 3000). The draft button
					// sets it false (message 3001).
					division = true;
					saveNoteBtn.setTextColor(getResources().getColor(R.color.gray));
					if (online.online() && (noteTitle == null || noteDetail == null)) {
						flag = false;
						handler.sendEmptyMessage(SHOWDIALOG);
						getEditNoteData();
					} else if (online.online()) {
						Thread thread = new Thread(
								new Runnable() {

									@Override
									public void run() {
										disposeContentStr();
									}
								});
						thread.start();
					} else {
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000,
							"文章发布中...");
				}
			}
		});
	}

	/**
	 * First step of loading. The signed edit request returns the note record whose draftId drives
	 * the second request in getEditNoteDetailData.
	 */
	private void getEditNoteData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/" + noteId
							+ "/edit");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				editNoteRetried = false;

				noteTitle = JsonTools.fromJson(t.toString(), Note.class);
				// The draft detail is fetched only after this response, because its URL needs the
				// draft id.
				getEditNoteDetailData(noteTitle.getDraftId());

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 retries the request once after LoginAct.getLoginInfo. A second failure
				// resets the flag, so a later call may retry again.
				if (errorNo == 401 && !editNoteRetried) {
					editNoteRetried = true;
					LoginAct.getLoginInfo(context);
					getEditNoteData();
				} else {
					editNoteRetried = false;
				}
				// The progress dialog is dismissed on every failure, including when a retry has
				// just been started.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Second step of loading. It stores the draft body in noteDetail and fills the screen through
	 * SETDATA.
	 */
	private void getEditNoteDetailData(final String draftId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/draft/"
							+ draftId + "/detail");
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
				Log.v("content", noteDetail.getContent());
				// SETDATA is queued before REMOVEDIALOG, so the fields are filled before the
				// progress dialog closes.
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
	 * Builds the body to save from the box's current text, then either starts the attachment
	 * uploads or posts the save message directly.
	 */
	private void disposeContentStr() {
		noteEditStr = noteContentEt.getText().toString();
		// With attachments, the content string is built in doUpload's success callback once every
		// upload has succeeded, and one save message is posted. Without attachments, the save is
		// posted from here.
		if (!attachs.isEmpty()) {
			handler.sendEmptyMessage(UPLOADRESMESSAGE);
			handler.sendEmptyMessage(SHOWDIALOG);
			// Set before any upload starts. doUpload's success callback counts it down and only
			// the last success posts the save.
			pendingUploads = attachs.size();
			uploadTags = "";
			for (String attString : attachs) {
				Uri uri = Uri.parse(attString);
				// One token request and one upload per attachment. Uploads run concurrently, so
				// their tags are joined in completion order, not in list order.
				getUptoken(uri,noteId);
			}
		} else {
			handler.sendEmptyMessage(SHOWDIALOG);
			// With an empty box the original content is saved unchanged.
			if(noteEditStr.equals("")){
				noteContentStr = noteContent + noteEditStr;
				if (!division) {
					handler.sendEmptyMessage(3001);
				}else{
					handler.sendEmptyMessage(3000);
				}	
			}else{
				// Example: noteContent "<p>a</p>" and text "x\ny" give
				// "<p>a</p><p>x<p><br/></p>y</p>", with the new text appended after the old
				// content.
				noteContentStr = "<p>" + noteContentEt.getText().toString() + "</p>";
				noteContentStr = noteContentStr.replaceAll("\n", "<p><br/></p>");
				noteContentStr = noteContentStr.replaceAll("\r", "<p><br/></p>");
				noteContentStr = noteContent + noteContentStr;
				if (!division) {
					handler.sendEmptyMessage(3001);
				}else{
					handler.sendEmptyMessage(3000);
				}
			}
			System.out.println("noteContent--->>>"+noteContentStr);
		}
	}
	
	/**
	 * Gets an upload token tied to the note id, stores it in the shared uptoken field and
	 * immediately uploads the file with it. Any failure clears flag and closes the dialog, so the
	 * save can be retried.
	 */
	private void getUptoken(final Uri uri, final int noteId){
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/qiniu/uptoken?oid=" + 
							noteId + "&otype=NOTE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(t.toString());
							// cut the token value out of the serialized JSON wrapper
							uptoken = jsonObject.toString().substring(12, jsonObject.toString().length()-2);
							doUpload(uri,noteId);
						} catch (JSONException e) {
							e.printStackTrace();
							flag = false;
							handler.sendEmptyMessage(REMOVEDIALOG);
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						flag = false;
						handler.sendEmptyMessage(REMOVEDIALOG);
						
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	
	/**
	 * Sets uploading for the duration of the transfer. The key combines uuid with a random part
	 * and the uploaded file's own name.
	 */
	private void doUpload(Uri uri,int taskId) {
		uploading = true;
		key =  uuid + "/" + java.util.UUID.randomUUID().toString() + "-" + uri.getLastPathSegment();
		// Captured per call because key is a shared field that the next concurrent upload
		// overwrites before this callback runs.
		final String fileKey = key;
		PutExtra extra = new PutExtra();
		
		extra.params = new HashMap<String, String>();
		// Sends an empty custom parameter x:a with the upload. The response is parsed as
		// BenchContent, from which key, resource id, name and MIME type are read.
		extra.params.put("x:a", "");
		IO.putFile(this, uptoken, key, uri, extra, new JSONObjectRet() {

			@Override
			public void onProcess(long current, long total) {
				super.onProcess(current, total);
			}

			@Override
			public void onSuccess(JSONObject resp) {
				uploading = false;
				String hash = resp.optString("hash", "");
				String x_a = resp.optString("x:a", "");
				String fileUrl = "http://" + domain + "/" + fileKey;
				back = resp.toString();
				System.out.println("back--->>>"+back);
				content = JsonTools.gson.fromJson(back, BenchContent.class);

				tage = "";
				// Image uploads (MIME type containing jpeg or image) add an img tag carrying the
				// stored key, resource id and name.
				if (content.getMimeType().contains("jpeg") || content.getMimeType().contains("image")) {
					tage = "<p style=\"line-height: 16px;\"><img qiniu-key=\"" + content.getKey() + "\" class = \"hzresource qiniu\" rid =\""
							+ content.getResourceId() +"\" title=\""+ content.getName() + "\" " + "src=\"https://attachments.example/" + content.getKey() + "\""
						+ " ></p><p><br/></p>";
					uploadTags += tage;
					// Example: with two attachments the first success leaves 1 and returns; the
					// second reaches 0 and builds the body with both tags in uploadTags.
					if (--pendingUploads > 0) {
						return;
					}
					// From here on tage holds all collected tags, not just this upload's tag.
					tage = uploadTags;
					if(noteEditStr.equals("")){
						noteContentStr = noteContent + tage;
						if (division) {
							handler.sendEmptyMessage(3000);
						}else{
							handler.sendEmptyMessage(3001);
						}
					}else{
						// The text returned by getText() still holds the " attachFile_Name "
						// placeholder that add2View inserted under each image span. The
						// placeholder is removed and the user's own spaces are kept. Example:
						// "hi there attachFile_Name \nok" becomes
						// "<p>hi there<br/>ok</p>".
						noteEditStr = noteEditStr.replace(attachFile, "");
						noteEditStr = noteEditStr.replaceAll("\n", "<br/>");
						noteEditStr = noteEditStr.replace(attachFile.trim(), "");
						noteEditStr = "<p>" + noteEditStr + "</p>";
						noteContentStr = noteContent + noteEditStr + tage;
						if (division) {
							handler.sendEmptyMessage(3000);
						}else{
							handler.sendEmptyMessage(3001);
						}	
						Log.v("content", noteDetail.getContent());
						Log.v("noteEdit--->", noteEditStr);
						System.out.println("noteContentStrAasdw--->>>"+noteContentStr);
						}
				} else if (content.getMimeType().contains("audio") || content.getMimeType().contains("mpeg")) {
					tage = "<p style=\"line-height: 16px;\"><img qiniu-key=\"" + content.getKey() + "\" class = \"hzresource qiniu\" rid =\""
							+ content.getResourceId() +"\" title=\""+ content.getName() + "\" " + "src=\"https://attachments.example/" + content.getKey() + "\""
						+ " ></p><p><br/></p>";
					uploadTags += tage;
					if (--pendingUploads > 0) {
						return;
					}
					tage = uploadTags;
					if(noteEditStr.equals("")){
						noteContentStr = noteContent + tage;
						if (division) {
							handler.sendEmptyMessage(3000);
						}else{
							handler.sendEmptyMessage(3001);
						}
					}else{
						noteEditStr = noteEditStr.replace(attachFile, "");
						noteEditStr = noteEditStr.replaceAll("\n", "<br/>");
						noteEditStr = noteEditStr.replace(attachFile.trim(), "");
						noteEditStr = "<p>" + noteEditStr + "</p>";
						noteContentStr = noteContent + noteEditStr + tage;
						if (division) {
							handler.sendEmptyMessage(3000);
						}else{
							handler.sendEmptyMessage(3001);
						}	
						Log.v("noteEdit--->", noteEditStr);
						System.out.println("noteContentStrAasdw--->>>"+noteContentStr);
						}
				}
			}

			@Override
			public void onFailure(QiniuException ex) {
				// One failed upload clears flag and closes the dialog. Callbacks from other
				// uploads of the same save may still arrive.
				uploading = false;
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
				Toast.makeText(context, "错误: " + ex.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Handler message codes for the final save: SAVEASNOTE posts a revision, SAVEASDRAFT posts a
	 * draft.
	 */
	public final int SAVEASNOTE = 3000;
	public final int SAVEASDRAFT = 3001;
	/**
	 * Set while a transfer is running and cleared on success or failure; nothing shown here reads
	 * it.
	 */
	boolean uploading = false;
	boolean division = false;
	private int pendingUploads = 0;
	private String uploadTags = "";

	/**
	 * Posts title, body, note id and draft id to overwrite the note's draft. It requires noteTitle
	 * to be loaded, because the draft id comes from it.
	 */
	private void saveNoteDraftToNoteDraft(final String title,
			final String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/notedraft_as_notedraft");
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
		params.put("draftId", noteTitle.getDraftId());
		client.post(finalUrlString, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				noteDraftSaveRetried = false;
				// Leaving the screen on success ends the save, which is why flag is not cleared
				// here.
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// A 401 reposts once after LoginAct.getLoginInfo. flag is cleared and the dialog
				// closed immediately, even while that retry is running.
				if (statusCode == 401 && !noteDraftSaveRetried) {
					noteDraftSaveRetried = true;
					LoginAct.getLoginInfo(context);
					saveNoteDraftToNoteDraft(title,content);
				} else {
					noteDraftSaveRetried = false;
				}
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
			
		});
	}

	private String uuid;
	/**
	 * Builds a signed upload URL with the note id, team id and access token, then returns the
	 * response text from FileOperator.uploadFile, or an empty string if it throws a caught
	 * exception. It requires team to be set.
	 */
	private String uploadAttach(String filePath) {
		String finalUrlString = null;
		String json = "";
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/res/upload?objectId=" + noteId + "&objectType="
							+ "note" + "&teamId=" + team.getTeamId()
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
	
	/**
	 * Saves the draft as a new note revision. Besides title, body and ids, it sends the revision
	 * number from the loaded draft detail.
	 */
	private void saveNotedraftasNoteRevision(final String title, final String content) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/notedraft_as_note_revision");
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
		client.post(finalUrlString, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				revisionRetried = false;
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if (statusCode == 401 && !revisionRetried) {
					revisionRetried = true;
					LoginAct.getLoginInfo(context);
					saveNotedraftasNoteRevision(title, content);
				} else {
					revisionRetried = false;
				}
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
			
		});
	}

	/**
	 * Asks the server to delete a resource from the note. On success the resource and its tile are
	 * removed locally, and a 401 retries once.
	 */
	private void delAttach(final Resourse res, final TextView recordAttachTex) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/res/delete/" + res.getResourceId()
							+ "?objectId=" + noteId + "&objectType=" + "note");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				delAttachRetried = false;

				// The list and view changes are posted to the handler after 50 ms so they run on
				// its thread.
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

	/**
	 * Appends urlStr to the text box with an image span over its whole length. The picture shows
	 * in place of the text, but getText() still returns that text. Load or span errors are printed
	 * and nothing is appended.
	 */
	public void add2View(String fileStr, String urlStr) {
		try {
			Bitmap bitmap = ImageTools.getimage(fileStr);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			SpannableString spannableString = new SpannableString(urlStr);
			spannableString.setSpan(imageSpan, 0, urlStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			noteContentEt.append(spannableString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so every message
	 * handled here runs on the main thread.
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
			case UPFILEFAIL:
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件资源上传失败！");
				break;
			// Variant of SHOWDIALOG that first sets the uploading message.
			case SHOWDIALOG1:
				proDialog.setMessage("正在上传...");
				proDialog.show();
				break;
			case UPLOADNOTEMESSAGE:
				proDialog.setMessage("上传文章...");
				break;
			case UPLOADRESMESSAGE:
				proDialog.setMessage("上传附件资源...");
				break;
			case SETDATA:
				setData();
				break;
			case CREATEATTACHVIEW:
				customViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				customViewParams.gravity = Gravity.CENTER;
				customViewParams.setMargins(15, 10, 0, 10);
				// Adds one tappable tile per resource, labelled with its extension. A tap offers
				// deletion through delAttach.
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
					recordAttachTex
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(
											BenchEditNoteAct.this)
											.setTitle("附件操作")
											.setPositiveButton(
													"删除",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															delAttach(res,
																	recordAttachTex);
														}
													})
											.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).create().show();
								}
							});
				}
				attachLin.invalidate();
				break;
			case STARTRECORD:
				showWindow(popLinear);
				break;
			// Both save cases read the title from the field at the moment the message is handled.
			case 3000:
				System.out.println("disposeContentStr--->>"+noteContentStr);
				saveNotedraftasNoteRevision(noteTtileEt.getText().toString(),noteContentStr);
				break;
			case 3001:
				System.out.println("disposeContentStr--->>"+noteContentStr);
				saveNoteDraftToNoteDraft(noteTtileEt.getText().toString(),noteContentStr);
				break;
			// Formats recordSeconds as hh:mm:ss. Example: 3725 gives 1 hour, 62 % 60 = 2 minutes
			// and 5 seconds, so "01:02:05".
			case TIMERTASK:
				final int hour = recordSeconds / 60 / 60;
				final int minute = recordSeconds / 60 % 60;
				final int second = recordSeconds % 60;
				recordTimerTex.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Copies the camera shot into the note's attachment folder under a timestamped name,
		// inserts it inline, queues it for upload, then deletes temp.jpg. A cancelled shot adds
		// nothing.
		case Setting.TYPE_CAMERE:
			// A cancelled or failed capture returns early, so temp.jpg is neither copied nor
			// deleted.
			if (resultCode != RESULT_OK) {
				break;
			}
			try {
				handler.sendEmptyMessage(SHOWDIALOG);
				String strImgPath = Environment
						.getExternalStorageDirectory().getPath()
						+ "/temp.jpg";
				// tempAttachmentName names the copied file. The upload key in doUpload ends with
				// the file's own name.
				tempAttachmentName = "android-" + DateUtils.getNowStr()
						+ ".jpg";
				// Copies the shot into the note's attachment folder returned by
				// Utils.generateAttachmentPathFolder.
				String destPath = Utils.generateAttachmentPathFolder(noteId);

				File tempPhontFile = new File(strImgPath);

				FileOperator.copyFile(tempPhontFile, new File(destPath),
						tempAttachmentName);
				add2View(destPath + "/" + tempAttachmentName, attachFile);

				attachs.add(destPath + "/" + tempAttachmentName);
				if (tempPhontFile.exists()) {
					tempPhontFile.delete();
				}
				// If copying throws, the catch skips this line and the progress dialog stays open.
				handler.sendEmptyMessage(REMOVEDIALOG);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case CREATEATTACHVIEW:
			try {
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column. The file is queued by that path without being copied.
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String imagePath = cursor.getString(column_index);

				// This name is not used for the picked file: the queued path keeps the gallery
				// file's own name.
				tempAttachmentName = SpUtils.getUserName() + "-android-" + DateUtils.getNowStr() + ".jpg";
				add2View(imagePath, attachFile);
				attachs.add(imagePath);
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
	 * Shows the full-screen recorder popup and starts a new recording at once. Stop queues the MP3
	 * as an attachment with a tile offering play and delete, and cancel discards the recording.
	 */
	private void showWindow(View parent) {
		isRecorder = true;
		// dismiss sets popupWindow to null, so the next check inflates a fresh layout and popup.
		if (popupWindow != null && popupWindow.isShowing()) {
			dismiss();
		}
		View view = null;
		if (popupWindow == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.recorder_layout, null);
			view.getBackground().setAlpha(100);
			popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
		}

		recordTimerTex = (TextView) view.findViewById(R.id.record_timer_tex);
		gifView = (TypegifView) view.findViewById(R.id.gifView1);
		stopButton = (Button) view.findViewById(R.id.StopButton);
		cancelButton = (Button) view.findViewById(R.id.cancelButton);
		stopButton.getBackground().setAlpha(100);
		cancelButton.getBackground().setAlpha(100);

		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		// Setting a background drawable lets the popup be dismissed properly while focus and
		// outside touches stay disabled.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
		int xPos = manager.getDefaultDisplay().getWidth();
		Log.i("coder", "xPos:" + xPos);
		// The x offset equals the display width passed to showAsDropDown, measured from the
		// popLinear anchor.
		popupWindow.showAsDropDown(parent, xPos, 0);

		startRecord();

		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isRecorder = false;
				if (popupWindow != null) {
					dismiss();
					stopRecord();
					// The recording's path is queued before the tile exists, so it uploads with
					// the next save even if the tile is never tapped.
					attachs.add(path);
					final String mp3Path = path;
					final ImageView recordAttachImg = new ImageView(context);
					recordAttachImg.setImageResource(R.drawable.attach_mp3_img);
					customViewParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					customViewParams.gravity = Gravity.CENTER;
					customViewParams.setMargins(15, 10, 0, 10);
					attachLin.addView(recordAttachImg, customViewParams);
					attachLin.invalidate();
					recordAttachImg
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(
											BenchEditNoteAct.this)
											.setTitle("附件操作")
											.setPositiveButton(
													"播放",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															try {
																startActivity(getraidoFileIntent(mp3Path));
															} catch (Exception e) {
															}
														}
													})
											.setNeutralButton(
													"删除",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// The list and tile updates are posted with a 50 ms
															// delay so they run after the dialog's click
															// handling returns.
															handler.postDelayed(
																			new Runnable() {

																				@Override
																				public void run() {
																					// Removes entries equal to this recording's path so
																					// the deleted recording is not uploaded.
																					for (int i = 0; i < attachs
																							.size(); i++) {
																						if (attachs.get(i).equals(mp3Path)) {
																							attachs.remove(i);
																						}
																					}
																					attachLin.removeView(recordAttachImg);
																					attachLin.invalidate();
																				}
																			},
																			50);
														}
													})
											.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).create().show();
								}
							});
				}

			}
		});

		// Cancel stops and closes the recorder without queuing the file, so this recording is
		// never uploaded.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		        builder.setTitle("温馨提示");  
		        builder.setMessage("是否取消录音任务! ");  
		        builder.setIcon(android.R.drawable.ic_dialog_info);  
		        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		            
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {  
		            	if (popupWindow != null){
							dismiss();
							stopRecord();
						}
		            	isRecorder = false;
		            }  
		        });  
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		              
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {  
		                
		            }  
		        });  
		        builder.create().show(); 
			}
		});

	}

	/**
	 * Each recording gets a new timestamped .mp3 path in the note's attachment storage. The
	 * recorder must be built before start and before the gif animation runs.
	 */
	private void startRecord() {
		tempAttachmentName = "android-" + DateUtils.getNowStr() + ".mp3";
		path = Utils.generateAttachmentPath(noteId, tempAttachmentName);
		initMp3Recorder();
		recorder.start();
		gifView.setStart();
	}

	/**
	 * Stops the recorder, the tick runnable and the animation. Exceptions are caught and printed,
	 * including the one raised when no recorder has been created, so back and destroy can call it
	 * unconditionally.
	 */
	private void stopRecord() {
		try {
			recorder.stop();
			handler.removeCallbacks(runnable);
			gifView.setStop();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the counter, creates a recorder on path with 8000 and gives it the shared handler.
	 * The first timer tick is scheduled one second later.
	 */
	private void initMp3Recorder() {
		recordSeconds = 0;
		recorder = new MP3Recorder(path, 8000);
		recorder.setHandle(handler);
		handler.postDelayed(runnable, 1000);
		recordTimerTex.setText("00:00:00");
	}

	/**
	 * Ticks once a second while recording. When recordSeconds reaches Setting.RECORDERTIME, the
	 * current file is queued and a new recording starts in a fresh popup.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			recordSeconds++;
			final int hour = recordSeconds / 60 / 60;
			final int minute = recordSeconds / 60 % 60;
			final int second = recordSeconds % 60;
			recordTimerTex.setText(String.format("%02d:%02d:%02d", hour,
					minute, second));
			// The reschedule happens before the limit check. stopRecord then cancels it, and
			// showWindow schedules a fresh tick with the counter back at zero.
			handler.postDelayed(this, 1000);
			if (recordSeconds >= Setting.RECORDERTIME) {
				if (popupWindow != null) {
					dismiss();
					stopRecord();
					if (!path.equals("")) {
						attachs.add(path);
					}
					showWindow(popLinear);
				}
			}
		}
	};

	/**
	 * Closes the popup and drops the reference, so later checks and showWindow treat the recorder
	 * as closed.
	 */
	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.setFocusable(false);
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back key-down is handled, so auto-repeat events fall through to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if (isRecorder) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("温馨提示");
				builder.setMessage("您的文章还没有发布，取消会丢失文章，您确定要返回吗？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (popupWindow != null) {
									dismiss();
									stopRecord();
								}
								finish();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.create().show();
			} else {
				stopRecord();
				finish();
			}
			// Returning true consumes the back key, so the default back handling never runs on
			// this path.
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
		// Reports the page to the Umeng analytics agent. It pairs with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The popup is closed and any recording stopped before the activity is destroyed.
		dismiss();
		stopRecord();
		super.onDestroy();
	}

}
