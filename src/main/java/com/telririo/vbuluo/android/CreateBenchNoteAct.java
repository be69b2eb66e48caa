/*
 * Lets the user write an article with a title, body text and attachments (gallery images, camera
 * photos and MP3 recordings), then sends it to the server as a draft or as a published note.
 * onCreate first asks the server to create an empty draft and keeps the returned noteId, which
 * attachment folders and later requests use. A save runs disposeContentStr on a worker thread.
 * With attachments, it fetches an upload token per attachment, doUpload sends each file to Qiniu
 * storage, and once every slot in change is set it builds HTML tags and posts SAVEASNOTE or
 * SAVEASDRAFT to handler. handler runs on the main thread and shows the progress dialog, updates
 * the recording timer and issues the final save request; flag blocks a second save while one is
 * running.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.text.TextUtils;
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.BenchContent;
import com.telririo.vbuluo.model.ContainBenchNote;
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
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telririo.vbuluo.utils.mp3.MP3Recorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  编辑文章（视频、图片）
 */
public class CreateBenchNoteAct extends Activity {

	/**
	 * The activity itself, used as the context for dialogs, toasts, views and the network helper.
	 */
	private Context context = this;
	private FinalHttp finalHttp = null;
	/**
	 * Shown and dismissed only through the SHOWDIALOG and REMOVEDIALOG messages, so worker threads
	 * and network callbacks never touch it directly.
	 */
	private IProgressDialog proDialog = null;
	private CheckNetwork online = null;
	private RelativeLayout topbarLayout = null;
	private LinearLayout attachLin = null;
	private LinearLayout.LayoutParams customViewParams;
	
	/**
	 * The launching intent, handed back unchanged with setResult when a save succeeds.
	 */
	private Intent intent;
	
	/**
	 * what codes of the messages handled by handler; SAVEASNOTE and SAVEASDRAFT are declared
	 * further down as instance constants.
	 */
	private static final int TIMERTASK = 10001;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int UPFILEFAIL = 1114;
	public static final int UPFILESUCCESS = 1115;
	public static final int UPLOADRESMESSAGE = 1116;
	public static final int UPLOADNOTEMESSAGE = 1117;
	public static final int STARTRECORD = 1118;
	private LinearLayout backLin;
	private EditText noteTtileEt;
	private Button saveNoteBtn;
	private Button saveToDraftBtn;
	private Button createAudioBtn;
	private Button createPhotoBtn;
	private Button createCamereBtn;
	private EditText noteContentEt = null;
	/**
	 * True while a save is in progress. Both save buttons check it before starting. It is cleared
	 * when the device is offline, when an uptoken request or upload fails, or when a save request
	 * fails, so the user can press save again.
	 */
	private boolean flag = false;
	/**
	 * Each of these three allows a single re-login and retry after a 401 for its own request kind.
	 * It is set before the retry and cleared on success or on the next failure, so a second 401 in
	 * a row stops the loop.
	 */
	private boolean createRetried = false;
	private boolean draftSaveRetried = false;
	private boolean newNoteRetried = false;
	public static String domain = "uploads.example";
	//文章ID
	private int noteId = 0;
	// 临时存储附件名称
	private String tempAttachmentName = "";
	// 格式化过滤图片
	private String attachFile = " attachFile_Name ";
	// 所有上传附件的路径
	private ArrayList<String> attachs = new ArrayList<String>();
	// 文章容器
	private StringBuilder contentStr = new StringBuilder();
	// 录音控件相关属性
	private boolean isRecorder = false;
	private LayoutInflater inflater = null;
	/**
	 * File path of the current MP3 recording. startRecord sets it, and it is added to attachs when
	 * a recording is stopped or rolled over.
	 */
	private String path = "";
	private MP3Recorder recorder = null;
	private PopupWindow popupWindow;
	private TextView popLinear = null;
	private TextView recordTimerTex;
	private Button stopButton;
	private Button cancelButton;
	private TypegifView gifView = null;
	/**
	 * Elapsed seconds of the current recording. initMp3Recorder sets it to 0 and runnable adds one
	 * per tick.
	 */
	private int recordSeconds=0;
	private Button startButton;
	private TextView statusTextView;
	private TextView mp3FilePathTex;

	private String back;
	/**
	 * One completion flag per attachment, indexed like attachs; slot i becomes 1 once upload i
	 * succeeds, and joinedTags waits until all slots are 1.
	 */
	private int[] change; 
	/**
	 * Raw JSON response of each upload, by attachment index.
	 */
	private String[] attach;
	/**
	 * HTML fragment for each uploaded attachment, by index; a slot stays null when the response's
	 * mime type is neither image nor audio.
	 */
	private String[] tags;
	/**
	 * Random for each activity instance and used as the prefix of every storage key, so all
	 * attachments from one editing session share it.
	 */
	private String uuid;
	/**
	 * The last upload callback's tag and parsed response, overwritten by each callback in turn.
	 */
	private String tage;
	private BenchContent content;
	// 上传附件到七牛前向服务器请求得到的 uptoken
	private String uptoken;
	// 附件在七牛上的存储 key
	private String key;
	
	/**
	 * Views and listeners are set up before the draft request, because the create callback writes
	 * to noteTtileEt. The draft is created at once so noteId exists before any attachment is
	 * stored under it or uploaded against it. Offline, only the network-settings dialog is shown
	 * and noteId stays 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.create_note_layout);
		proDialog = new IProgressDialog(context);
		finalHttp = new FinalHttp();
		online = new CheckNetwork(context);
		// Fixed for this activity's lifetime, so retries and later uploads reuse the same key
		// prefix.
		uuid = java.util.UUID.randomUUID().toString();
		intent = getIntent();
		initUi();
		setListeners();
		if (online.online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			createNote("draft","【未命名文章】","");
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
	}

	private void initUi() {
		popLinear = (TextView) findViewById(R.id.popLinear);
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The cast requires the top bar's parent to be a LinearLayout. The height is converted
		// from dip to pixels for the current screen density.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = (DensityUtil.dip2px(context, Setting.TOPTABHEIGHT));
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		attachLin = (LinearLayout) findViewById(R.id.attach_linear);
		saveNoteBtn = (Button) findViewById(R.id.save_note_btn);
		saveToDraftBtn = (Button) findViewById(R.id.save_to_draft_btn);
		createAudioBtn = (Button) findViewById(R.id.create_audio_btn);
		createPhotoBtn = (Button) findViewById(R.id.create_photo_btn);
		createCamereBtn = (Button) findViewById(R.id.create_camere_btn);
		noteTtileEt = (EditText) findViewById(R.id.title_et);
		noteContentEt = (EditText) findViewById(R.id.content_et);
	}

	private void setListeners() {
		// The back control asks for confirmation first. On confirm, an open recording popup is
		// closed and the recorder stopped before finish(), so the recording is not left running.
		backLin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new Builder(context);
				builder.setTitle("温馨提示");
				builder.setMessage("您的文章还没有发布，取消会丢失文章，您确定要返回吗？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (popupWindow != null) {
									CreateBenchNoteAct.this.dismiss();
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
		});

		createAudioBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The thread only posts STARTRECORD, so showWindow still runs on the main thread
				// through handler.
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
			public void onClick(View view) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The picked image comes back in onActivityResult under
						// Setting.TYPE_PHOTOS as a content URI.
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
			public void onClick(View view) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full-size image to temp.jpg on external storage;
						// onActivityResult reads and then deletes that same file.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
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
			public void onClick(View view) {
				// The same guard as the publish button: division false makes the save message
				// SAVEASDRAFT. flag is set before the network check and reset if offline.
				if (!flag) {
					flag = true;
					division = false;
					saveToDraftBtn.setTextColor(getResources().getColor(R.color.gray));
					if(online.online()){
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Runs off the main thread; the actual request is started later
								// from handler on the main thread.
								disposeContentStr();
							}
						}).start();
						
					}else{
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context,
							1000, "文章发布中...");
				}
			}
		});

		saveNoteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!flag) {
					flag = true;
					// division true makes disposeContentStr and doUpload send SAVEASNOTE, which
					// publishes the note instead of keeping a draft.
					division = true;
					saveNoteBtn.setTextColor(getResources().getColor(R.color.gray));
					if(online.online()){
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								disposeContentStr();
							}
						}).start();
						
					}else{
						flag = false;
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "文章发布中...");
				}
			}
		});
	}
	
	//文章内容
	private String noteEditStr ;
	/**
	 * The HTML body sent to the server. It is written by disposeContentStr or doUpload and read by
	 * handler for SAVEASNOTE and SAVEASDRAFT.
	 */
	private String noteContentStr ;
	
	/**
	 * Runs on a worker thread, so it touches the UI only through handler messages. With
	 * attachments, the save is sent from doUpload after all uploads succeed. Without them, it is
	 * sent from here.
	 */
	private void disposeContentStr() {
		// The editor text holds the attachFile marker wherever add2View inserted a picture, so the
		// text alone shows whether images are inline.
		noteEditStr = noteContentEt.getText().toString();
		if (!attachs.isEmpty()) {
			// With attachments, noteContentStr set here is only a placeholder: doUpload builds the
			// final body and sends the save message once every upload has finished.
			handler.sendEmptyMessage(UPLOADRESMESSAGE);
			handler.sendEmptyMessage(SHOWDIALOG);

			if (noteEditStr.contains("attachFile_Name")) {
				noteContentStr = "";
			} else {
				noteContentStr = "<p>"+ TextUtils.htmlEncode(noteContentEt.getText().toString()) + "<br/></p>";
			}
			
			// counter is the index of each attachment in attachs. It becomes imgIndex in doUpload,
			// so results land in matching slots even if uploads finish out of order.
			int counter = 0;
			// These arrays have one slot per attachment. doUpload fills slot imgIndex, which is the
			// counter passed below, so the order matches attachs.
			change = new int[attachs.size()];
			attach = new String[attachs.size()];
			tags = new String[attachs.size()];
			
			// One uptoken request per attachment. The requests run concurrently and their
			// callbacks may arrive in any order.
			for (String attString : attachs) {
				// attachs holds plain file paths, so the parsed Uri has no scheme, and its last
				// path segment is the file name used in the storage key.
				Uri uri = Uri.parse(attString);
				
				getUptoken(uri, noteId, counter);
				
				counter++;
			}

		} else {
			// Without attachments, the save message is sent from here. Empty text is sent as an
			// empty body; otherwise the text is HTML-encoded and wrapped, so "a<b" becomes
			// "<p>a&lt;b</p>".
			handler.sendEmptyMessage(SHOWDIALOG);
			if (noteEditStr.equals("")) {
				noteContentStr = noteEditStr;
				if (!division) {
					handler.sendEmptyMessage(SAVEASDRAFT);
				} else{
					handler.sendEmptyMessage(SAVEASNOTE);
				}
			} else {
				noteContentStr = "<p>"+ TextUtils.htmlEncode(noteContentEt.getText().toString()) + "</p>";
				if (!division) {
					handler.sendEmptyMessage(SAVEASDRAFT);
				} else{
					handler.sendEmptyMessage(SAVEASNOTE);
				}
			}
			System.out.println("noteContent--->>>" + noteContentStr);
		}

	}
	
	
	/**
	 * Creates the article on the server with the given type, title and content, then stores the
	 * new id in noteId, which uptoken requests, attachment paths and both save requests use. The
	 * request URL is signed with the stored access token and secret.
	 */
	private void createNote(String createType,String title,String content){
		String finalUrlString = null;
        try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(), WebApi.VBULUO_DOMIAN +
			        "/vbuluo-api-v4/note/create");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("title", title);
        ajaxParams.put("content", content);
        ajaxParams.put("createType", createType);
        finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>(){
        	@Override
        	public void onSuccess(Object t) {
        		createRetried = false;
        		// The response is parsed as ContainBenchNote; the note id arrives as a string, and
        		// parseInt throws if it is not numeric.
        		ContainBenchNote cnote = JsonTools.gson.fromJson(t.toString(), new TypeToken<ContainBenchNote>(){}.getType());
                noteId = Integer.parseInt(cnote.getNote().getNoteId());
                
                // The title field is filled with the default title and the cursor put at its end,
                // ready for editing.
                noteTtileEt.setText("【未命名文章】");
                noteTtileEt.setSelection(noteTtileEt.getText().length());
                
                handler.sendEmptyMessage(REMOVEDIALOG);
        		super.onSuccess(t);
        	}
        	@Override
        	public void onFailure(Throwable t, int errorNo, String strMsg) {
        		// On the first 401, LoginAct.getLoginInfo is called and the same request is sent
        		// again. Any other failure, or a second 401, clears createRetried and gives up.
        		if(errorNo == 401 && !createRetried){
        			createRetried = true;
        			LoginAct.getLoginInfo(context);
        			createNote(createType, title, content);
        		}else{
        			createRetried = false;
        		}
        		// The dialog is removed even when a retry has been sent; the retry does not show
        		// it again.
        		handler.sendEmptyMessage(REMOVEDIALOG);
        		super.onFailure(t, errorNo, strMsg);
        	}
		});
	}
	
	
	/**
	 * Message codes for the final save, chosen by division: SAVEASNOTE publishes, SAVEASDRAFT
	 * keeps the draft.
	 */
	public final int SAVEASNOTE = 3000;
	public final int SAVEASDRAFT = 3001;
	/**
	 * Updates the draft created in onCreate, identified by noteId, with the given title and
	 * content. On success it returns SETTING_CREATE_NOTE_RESULT to the caller and closes the
	 * activity.
	 */
	private void saveDraftToDraftNote(final String createType,final String title,final String content){
		String finalUrlString = null;
        try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(),WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/draft_as_draft");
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
        
        client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				draftSaveRetried = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
				CreateBenchNoteAct.this.setResult(Setting.SETTING_CREATE_NOTE_RESULT, intent);
				finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Same single retry after a 401 as createNote. flag is cleared on every failure so
				// save can be pressed again.
				if(statusCode == 401 && !draftSaveRetried){
					draftSaveRetried = true;
					LoginAct.getLoginInfo(context);
					saveDraftToDraftNote(createType, title, content);
				}else{
					draftSaveRetried = false;
				}
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
		});
	}
	
	/**
	 * Turns the draft identified by noteId into a published note with the given title and content,
	 * then returns SETTING_CREATE_NOTE_RESULT and closes the activity.
	 */
	private void saveDraftToNewNote(final String createType,final String title,final String content){
		String finalUrlString = null;
        try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(),WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/draft_as_new_note");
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
        
        client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				newNoteRetried = false;
				// flag stays true on success because the activity is finishing and no further save
				// should start.
				flag = true;
				handler.sendEmptyMessage(REMOVEDIALOG);
				CreateBenchNoteAct.this.setResult(Setting.SETTING_CREATE_NOTE_RESULT, intent);
				finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(statusCode == 401 && !newNoteRetried){
					newNoteRetried = true;
					LoginAct.getLoginInfo(context);
					saveDraftToNewNote(createType, title, content);
				}else{
					newNoteRetried = false;
				}
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
		});
	}
	
	
	/**
	 * Asks the server for an upload token tied to this note (otype NOTE), stores it in the shared
	 * uptoken field and starts doUpload for the same attachment index right away.
	 */
	private void getUptoken(final Uri uri,final int noteId,final int counter) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),SpUtils.getTokensecret(), WebApi.VBULUO_DOMIAN + 
					"/vbuluo-api-v4/qiniu/uptoken?oid="+ noteId + "&otype=NOTE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					uptoken = jsonObject.toString().substring(12,jsonObject.toString().length() - 2);
					doUpload(uri,noteId,counter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println("upload--->>> uptoken received");
				super.onSuccess(t);
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Only the dialog and the save guard are reset here. Other attachments' token
				// requests keep running, and the change slot for this one stays 0, so joinedTags
				// never completes for this save.
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	//上传图片显示
	public void addPhotoView(final String fileStr){
		// Adds a thumbnail for fileStr to attachLin. If loading the bitmap fails, the error is
		// printed and an empty ImageView is still added.
		ImageView recordAttachImg = new ImageView(context);
		Bitmap bitmap;		
		try {
			bitmap = ImageTools.getimage(fileStr);
			recordAttachImg.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The margins are in pixels.
		customViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		customViewParams.gravity = Gravity.CENTER;
		customViewParams.setMargins(15, 10, 0, 10);
		
		attachLin.addView(recordAttachImg, customViewParams);
		attachLin.invalidate();
		
		// Tapping the thumbnail offers view, delete or cancel. Delete removes the matching path
		// from attachs and the thumbnail from attachLin after 50 ms.
		recordAttachImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Builder(context)
				.setTitle("附件操作")
				.setPositiveButton("查看", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).setNeutralButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
							
								for (int i = 0; i < attachs.size(); i++) {
									if(attachs.get(i).equals(fileStr)){
										attachs.remove(i);
									}
								}
								attachLin.removeView(recordAttachImg);
								attachLin.invalidate();
							}
						}, 50);
						
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create().show();
			}
		});
	}
	
	/**
	 * Shows a picture inline in the editor. urlStr, which callers pass as the attachFile marker,
	 * is appended on a new line and covered by an ImageSpan. The editor text therefore contains
	 * the marker where the picture appears, and disposeContentStr and doUpload later strip it.
	 */
	public void add2View(String fileStr,String urlStr){
		Bitmap bitmap;
		try {
			bitmap = ImageTools.getimage(fileStr);
			ImageSpan imageSpan = new ImageSpan(this,bitmap);  
			String content = urlStr;  
			SpannableString spannableString = new SpannableString(content);  
			spannableString.setSpan(imageSpan, 0, content.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			noteContentEt.append("\n");
			noteContentEt.append(spannableString); 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Camera result: the photo is copied from temp.jpg into the note's attachment folder under
		// a timestamped name, shown inline, added to attachs by its copied path, and the temp file
		// is deleted.
		case Setting.TYPE_CAMERE:
			if (resultCode != RESULT_OK) {
				break;
			}
			try {
				handler.sendEmptyMessage(SHOWDIALOG);

				// Must match the EXTRA_OUTPUT path set when the camera intent was built.
				String filePath = Environment.getExternalStorageDirectory()
						.getPath() + "/temp.jpg";
				tempAttachmentName = "android-" + DateUtils.getNowStr()	+ ".jpg";
				
				String destPath = Utils.generateAttachmentPathFolder(noteId);				
				File tempPhontFile = new File(filePath);
				
				FileOperator.copyFile(tempPhontFile, new File(destPath), tempAttachmentName);
				add2View(destPath+"/"+tempAttachmentName, attachFile);
				
				attachs.add(destPath+"/"+tempAttachmentName);
				if (tempPhontFile.exists()) {
					tempPhontFile.delete();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		// Gallery result: the content URI is resolved to a file path through the MediaStore DATA
		// column. If the pick was cancelled, data is null; the exception is caught and printed,
		// and nothing is added.
		case Setting.TYPE_PHOTOS:

			try {
				// 获取所选图片的URI
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				// 获得用户选择的图片路径所在列的索引值
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径
				String path = cursor.getString(column_index);
				// The gallery file is uploaded from its own path, without being copied. The upload
				// key ends with that file's own name.
				tempAttachmentName = SpUtils.getUserName() + "-android-" + DateUtils.getNowStr() + ".jpg";
				add2View(path, attachFile);
				attachs.add(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 显示录音控件的示意图
	private void showWindow(View parent) {
		// isRecorder is set here and cleared by the stop and cancel buttons.
		isRecorder = true;
		// dismiss() sets popupWindow to null, so an open popup is replaced by a newly inflated one
		// below.
		if (popupWindow != null && popupWindow.isShowing()) {
			dismiss();
		}
		View view = null;
		if (popupWindow == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.recorder_layout,null);
			view.getBackground().setAlpha(100);
			// -1 for both width and height is MATCH_PARENT, so the popup covers the whole window.
			popupWindow = new PopupWindow(view, -1, -1);
		}
		
		// These views are looked up in the view inflated just above, which exists only when a new
		// popup was created.
		recordTimerTex = (TextView)view.findViewById(R.id.record_timer_tex);
		gifView = (TypegifView) view.findViewById(R.id.gifView1);
		stopButton = (Button) view.findViewById(R.id.StopButton);
		cancelButton = (Button) view.findViewById(R.id.cancelButton);
		stopButton.getBackground().setAlpha(100);
		cancelButton.getBackground().setAlpha(100);

		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int xPos = windowManager.getDefaultDisplay().getWidth(); //获取屏幕宽
		Log.i("coder", "xPos:" + xPos);
		// The popup is anchored below parent, offset horizontally by the screen width in pixels.
		popupWindow.showAsDropDown(parent, xPos, 0);
		
		// Recording starts as soon as the popup is shown; gifView and recordTimerTex have just
		// been bound, which startRecord and initMp3Recorder use.
		startRecord();
		stopButton.setOnClickListener(new Button.OnClickListener() {
			// Stop keeps the recording: it closes the popup, stops the recorder, adds path to
			// attachs and shows an MP3 icon in attachLin with play and delete options.
			public void onClick(View v) {
				isRecorder = false;
				if (popupWindow != null) {
					dismiss();
					stopRecord();
					attachs.add(path);
					// path is copied because the next recording replaces it; the icon's play and
					// delete actions keep pointing at this file.
					final String mp3Path = path;
					ImageView recordAttachImg = new ImageView(context);
					recordAttachImg.setImageResource(R.drawable.attach_mp3_img);
					customViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					customViewParams.gravity = Gravity.CENTER;
					customViewParams.setMargins(15, 10, 0, 10);
					attachLin.addView(recordAttachImg, customViewParams);
					attachLin.invalidate();
					
					recordAttachImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Builder(context)
							.setTitle("附件操作")
							.setPositiveButton("播放", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// Opens the file with an app that can play audio; any
										// exception, such as no matching app, is ignored.
										startActivity(getraidoFileIntent(mp3Path));
									} catch (Exception e) {}
								}
							}).setNeutralButton("删除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
										
											for (int i = 0; i < attachs.size(); i++) {
												if(attachs.get(i).equals(mp3Path)){
													attachs.remove(i);
												}
											}
											attachLin.removeView(recordAttachImg);
											attachLin.invalidate();
										}
									}, 50);
									
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).create().show();
						}
					});
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			// Cancel stops recording after confirmation, but unlike Stop it does not add the file
			// to attachs, so the recording is not uploaded.
			public void onClick(View view) {
				AlertDialog.Builder builder = new Builder(context);
				builder.setTitle("温馨提示");
				builder.setMessage("是否取消录音任务! ");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (popupWindow != null) {
									CreateBenchNoteAct.this.dismiss();
									stopRecord();
								}
								isRecorder = false;
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.create().show();
			}
		});
	}

	// 开始录音 1/2 
	private void startRecord() {
		// Each recording gets a new timestamped file name under this note's attachment path. path
		// must be set before initMp3Recorder, which builds the recorder on it.
		tempAttachmentName = "android-" + DateUtils.getNowStr() + ".mp3";
		path = Utils.generateAttachmentPath(noteId, tempAttachmentName);
		// 开始录制
		initMp3Recorder();
		recorder.start();
		gifView.setStart();
	}

	// 停止录音 2/2 
	private void stopRecord() {
		// Exceptions are caught, so this can run when nothing is recording, for example from
		// onDestroy before any recording has started.
		try {
			// 停止录制
			recorder.stop();
			// Removes the pending timer tick so the elapsed-time display stops.
			handler.removeCallbacks(runnable);
			gifView.setStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化mp3 转换器
	private void initMp3Recorder() {
		// Resets the count and schedules the first tick one second from now; each tick schedules
		// the next.
		recordSeconds = 0;
		recorder = new MP3Recorder(path, 8000);
		recorder.setHandle(handler);
		// 定义录音时间转换器
		handler.postDelayed(runnable, 1000);
		
		recordTimerTex.setText("00:00:00");
	}

	// 界面消息处理
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case UPFILEFAIL:
				ShowToastMsgUtils.showTaskQueueMsg(context,1000, "附件资源上传失败！");
				break;
			case UPLOADRESMESSAGE:
				proDialog.setMessage("上传附件资源...");
				break;

			case UPLOADNOTEMESSAGE:
				proDialog.setMessage("上传文章...");
				break;
			case STARTRECORD:
				// Opens the recording popup anchored at popLinear and starts recording.
				showWindow(popLinear);
				break;
			case TIMERTASK:
				// Formats elapsed seconds as hh:mm:ss. For example, recordSeconds = 3725 shows
				// 01:02:05.
				int hour = (recordSeconds) / 60 / 60;
				int minute = (recordSeconds) / 60 % 60;
				int second = (recordSeconds) % 60;
				recordTimerTex.setText(String.format("%02d:%02d:%02d",hour,minute,second));
				break;
			case SAVEASNOTE:
				// With more than one attachment, blank paragraphs after closing tags are removed
				// and a single one is appended at the end. For example "<p>a</p><p><br/></p>"
				// becomes "<p>a</p><p><br/></p>".
				if (attachs.size() > 1) {
					noteContentStr = noteContentStr.replaceAll("</p><p><br/></p>", "</p>");
					noteContentStr = noteContentStr + "<p><br/></p>";
				}
				System.out.println("disposeContentStr--->>"+noteContentStr);
				// The title is read from the field now, on the main thread, when the request is
				// sent.
				saveDraftToNewNote("note",noteTtileEt.getText().toString(), noteContentStr);
				break;
			case SAVEASDRAFT:
				System.out.println("disposeContentStr--->>"+noteContentStr);
				saveDraftToDraftNote("draft",noteTtileEt.getText().toString(), noteContentStr);
				break;
			default:
				break;
			}

		};
	};
	
	/**
	 * uploading is set when an upload starts and cleared when it succeeds or fails; division
	 * selects publish (true) or draft (false) for the final save.
	 */
	boolean uploading = false;
	boolean division = false;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// This local flag hides the save-guard field of the same name; it only carries the return
		// value.
		boolean flag = true;
		// Only the first down event of the back key is taken over. It shows the same confirmation
		// as the back control and returns true, so the default back handling does not finish the
		// activity. All other events go to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new Builder(context);
			builder.setTitle("温馨提示");
			builder.setMessage("您的文章还没有发布，取消会丢失文章，您确定要返回吗？");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if (popupWindow != null) {
								CreateBenchNoteAct.this.dismiss();
								stopRecord();
							}
							finish();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();

		}else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
	//录音时间的转换器
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			recordSeconds++;
			int hour = (recordSeconds) / 60 / 60;
			int minute = (recordSeconds) / 60 % 60;
			int second = (recordSeconds) % 60;
			recordTimerTex.setText(String.format("%02d:%02d:%02d",hour,minute,second));
			handler.postDelayed(this, 1000);
			// recordSeconds counts seconds, so 6000 is 1:40:00. At that point the current file is
			// stopped and kept as an attachment, and a new recording starts at once. stopRecord
			// removes the tick posted just above, and initMp3Recorder resets recordSeconds and
			// posts a fresh one.
			if (recordSeconds >= Setting.RECORDERTIME && popupWindow != null) {
				CreateBenchNoteAct.this.dismiss();
				stopRecord();
				// path is empty only before the first recording; otherwise the finished file is
				// kept as an attachment before the next recording starts.
				if (!path.equals("")) {
					attachs.add(path);
				}
				showWindow(popLinear);
			}
		}
	};

	// 关闭录音弹窗
	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.setFocusable(false);
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
	
	//录音文件打开
	public static Intent getraidoFileIntent(String param) {  
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        intent.putExtra("oneshot", 0);  
        intent.putExtra("configchange", 0);  
        Uri uri = Uri.fromFile(new File(param));  
        intent.setDataAndType(uri, "audio/*");  
        return intent;  
	} 
	
	
	/**
	 * synchronized because several uptoken callbacks can start uploads. uptoken is a shared
	 * field read at call time.
	 */
	private synchronized void doUpload(Uri uri,int taskId,int imgIndex) {
		uploading = true;
		// The storage key is built per attachment from its index and file name, so the uploads of
		// one note do not share a key.
		key = uuid + "/" + imgIndex + "-" + uri.getLastPathSegment();
		// The extra holds one custom parameter, x:a, sent with an empty value.
		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();
		extra.params.put("x:a", "");

		// Example: uuid u, index 1 and path /sdcard/a.jpg give key u/1-a.jpg. uptoken is read when
		// this call is made, so it is the value getUptoken stored last.
		IO.putFile(this,uptoken, key, uri, extra,new JSONObjectRet() {
			@Override
			public void onProcess(long current, long total) {
				super.onProcess(current, total);
			}

			@Override
			public void onSuccess(JSONObject resp) {
				// Each success marks its slot in change, keeps the raw response, parses it as
				// BenchContent and builds an HTML tag from the returned key, resource id and name.
				// A response whose mime type matches neither branch below marks its slot but sends
				// no save.
				uploading = false;
				String hash = resp.optString("hash", "");
				String filekey = resp.optString("x:a", "");
				
				String fileUrl = "http://" + domain + "/" + uuid + "/"+ tempAttachmentName;
				
				back = resp.toString();
				System.out.println("back--->>>" + back);
				// Must be set before joinedTags runs, so this upload counts as finished.
				change[imgIndex] = 1;
				Log.v("counter", String.valueOf(imgIndex));
				attach[imgIndex] = back;
				Log.v("attach", attach[imgIndex]);
				content = JsonTools.gson.fromJson(back, BenchContent.class);

				tage = "";
				// hzimg标签
				if (content.getMimeType().contains("jpeg")|| content.getMimeType().contains("image")) {
					// The name is HTML-encoded before it goes into the title attribute. The
					// trailing empty paragraph separates this attachment from the next one.
					tage = "<p style=\"line-height: 16px;\"><img "
							+ "qiniu-key=\""+ content.getKey()
							+ "\" class = \"hzresource qiniu\" "
							+ "rid =\""+ content.getResourceId()
							+ "\" title=\""+ TextUtils.htmlEncode(String.valueOf(content.getName()))
							+ "\" src=\"https://storage.example/"
							+ content.getKey() + "\" ></p><p><br/></p>";
					tags[imgIndex] = tage;
					// Callbacks that finish while other uploads are pending return here; only one
					// that finds every slot set goes on to build the body and send the save.
					String allTags = joinedTags();
					if (allTags == null) {
						return;
					}

					if (noteEditStr.contains("attachFile_Name") && noteEditStr.equals("")) {
						noteContentStr = allTags;
						if (!division) {
							handler.sendEmptyMessage(SAVEASDRAFT);
						} else{
							handler.sendEmptyMessage(SAVEASNOTE);
						}
						Log.v("noteContentStr", noteContentStr);
					} else {
						// Turns the raw editor text into one paragraph. It HTML-encodes, removes
						// each marker and turns newlines into <br/>. Example: "hi\n
						// attachFile_Name " becomes "<p>hi<br/></p>".
						String text = TextUtils.htmlEncode(noteEditStr);
						text = text.replace(attachFile, "");
						text = text.replaceAll("\n", "<br/>");
						text = text.replace(attachFile.trim(), "");
						text = "<p>" + text + "</p>";
						// Body text paragraph first, then all attachment tags in attachment order,
						// not in finish order.
						noteContentStr = text + allTags;
						if (!division) {
							handler.sendEmptyMessage(SAVEASDRAFT);
						} else{
							handler.sendEmptyMessage(SAVEASNOTE);
						}
						Log.v("noteEdit--->", noteEditStr);
						System.out.println("noteContentStrAasdw--->>>" + noteContentStr);
					}
					
				// hzaudio标签
				} else if (content.getMimeType().contains("audio")||content.getMimeType().contains("mpeg")) {
					// Audio uploads get the same tag markup as images, with the same key, id and
					// title attributes.
					tage = "<p style=\"line-height: 16px;\"><img "
							+ "qiniu-key=\""+ content.getKey()
							+ "\" class = \"hzresource qiniu\" "
							+ "rid =\""+ content.getResourceId()
							+ "\" title=\""+ TextUtils.htmlEncode(String.valueOf(content.getName()))
							+ "\" src=\"https://storage.example/"
							+ content.getKey() + "\" ></p><p><br/></p>";
					tags[imgIndex] = tage;
					String allTags = joinedTags();
					if (allTags == null) {
						return;
					}
					// With no editor text, the body is just the joined tags.
					if (noteEditStr.equals("")) {
						noteContentStr = allTags;
						if (!division) {
							handler.sendEmptyMessage(SAVEASDRAFT);
						} else{
							handler.sendEmptyMessage(SAVEASNOTE);
						}
					} else {
						String text = TextUtils.htmlEncode(noteEditStr);
						text = text.replace(attachFile, "");
						text = text.replaceAll("\n", "<br/>");
						text = text.replace(attachFile.trim(), "");
						text = "<p>" + text + "</p>";
						noteContentStr = text + allTags;
						if (!division) {
							handler.sendEmptyMessage(SAVEASDRAFT);
						} else{
							handler.sendEmptyMessage(SAVEASNOTE);
						}
						Log.v("noteEdit--->", noteEditStr);
						System.out.println("noteContentStrAasdw--->>>"
								+ noteContentStr);
					}
				}
			}

			@Override
			public void onFailure(QiniuException ex) {
				// Failure clears the save guard and the dialog and shows the error message, so the
				// user can press save again.
				uploading = false;
				flag = false;
				handler.sendEmptyMessage(REMOVEDIALOG);
				Toast.makeText(context, "错误: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	// Joins the tags of all uploads in attachment order, or returns null while any is unfinished.
	private String joinedTags() {
		StringBuilder all = new StringBuilder();
		// Example: change {1,0} returns null; change {1,1} with tags {"A", null} returns "A",
		// skipping the slot that has no tag.
		for (int n = 0; n < change.length; n++) {
			if (change[n] != 1) {
				return null;
			}
			if (tags[n] != null) {
				all.append(tags[n]);
			}
		}
		return all.toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the page resume and pause to the analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Closes any recording popup and stops the recorder before the activity goes away;
		// stopRecord copes with no recorder having been created.
		dismiss();
		stopRecord();
		super.onDestroy();
	}

}
