/*
 * Shows the cards of one task list passed in the "tList" extra, loads them from the server through
 * HMAC-signed URLs, and lets the user pull to refresh, open a card's detail screen or create new
 * cards. For camera, gallery and audio cards, createTaskData first creates the card on the server
 * and stores its id. It then launches the camera, the picker or the recording popup.
 * onActivityResult or the stop button hands the file to setPicToView or uploadAttach, which
 * uploads it under that id; if the attachment is cancelled or fails, the card is archived. Network
 * callbacks and pool threads reach the UI only through the main-thread handler. Each request
 * retries once after a 401 by re-logging in, guarded by its own flag.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TListTasksAdapter;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.ui.view.gif.TypegifView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.ThreadPoolUtils;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;

public class TlistTasksAct extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{

	/**
	 * What-codes for messages sent to handler from callbacks and worker threads; handleMessage
	 * switches on them.
	 */
	public final static int HASNEWVERSON = 1111;
	public final static int NOTNETWORK = 1110;
	public final static int SHOWDIALOG = 1112; ;
	public final static int REMOVEDIALOG = 1113;
	public final static int REFREISHDATE = 1114; ;
	public final static int NOTNETWORKDIALOG = 1115; ;
	public final static int FRISTSETDATE = 1116;
	public final static int UPFILEFAIL = 1214;
	public final static int UPFILESUCCESS = 1215;
	public final static int NOTFANDFILE = 1218;
	public final static int SHOWPROUPLOADPW = 1219; 
	public final static int UPDATEPROGRESSNUM = 1220; 
	public final static int REFREISHDATA = 1221;
	private Context context = this;
	private RelativeLayout sttopbarLayout = null;
	private LinearLayout backLin = null;
	private Button createOrdinaryBtn = null,createCameraBtn = null,createPhotoBtn = null,createAudioBtn = null;
	private TextView tlistsNameTex;
	private FinalHttp finalHttp = null;
	/**
	 * Each retry flag allows one retry after a 401: it is set before re-login and the repeat call,
	 * and cleared on success or on the next failure, so a second 401 ends the loop.
	 */
	private boolean tlistTasksRetried = false;
	private boolean createTaskRetried = false;
	private boolean archiveRetried = false;
	private boolean uploadRetried = false;
	private CheckNetwork online = null;
	private IProgressDialog proDialog = null;
	private ListView tasksLV = null;
	private TListTasksAdapter adapter = null;
	/**
	 * Replaced as a whole by REFREISHDATA; the item click listener indexes it by row position.
	 */
	private ArrayList<Task> tlistTasks = new ArrayList<Task>();
	private TList tList= null;
	private TextView popLinear;
	/**
	 * Set when TaskCreateAct is opened so onResume reloads the list on return; cleared once a load
	 * succeeds or fails.
	 */
	private boolean isCreateOrdinary = false;
	private PullToRefreshView mPullToRefreshView = null;
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	/**
	 * Selects which pull indicator onrefreshFinish closes; it is never set back to NORMAL in this
	 * class, so after the first pull every later load also closes the indicator of the last pull
	 * type.
	 */
	private int refreshType = NORMAL;
	private String topUtimeString = null,endUtimeString = null;
	/**
	 * Attachment file name: user name, "-android-", current time string, then ".jpg" or ".mp3".
	 */
	private String tempAttachmentName = "";
	/**
	 * Id of the card most recently created by createTaskData, also written to shared preferences;
	 * the camera and gallery branches of onActivityResult read the stored copy.
	 */
	private int taskId = 0;
	/**
	 * Target file of the current MP3 recording, set by startRecord; the stop button and the timer
	 * upload only when it is not the empty string.
	 */
	private String path = "";
	private	MP3Recorder recorder = null;
	private Button startButton,stopButton,cancelButton;
	private TypegifView gifView;
	private TextView statusTextView;
	private TextView	recordTimerTex,mp3FilePathTex;
	private static final int TIMERTASK = 10001;  
	/**
	 * Window manager and layout params of the floating upload-progress overlay added by
	 * showUploadAttView.
	 */
	private WindowManager wm;
	private WindowManager.LayoutParams params = null;
	private LayoutInflater inflater = null;
	private PopupWindow popupWindow;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUi must run before setListeners because the listeners attach to the views it looks
		// up; getExtras() is null without extras, so the activity needs the "tList" extra.
		setContentView(R.layout.tlist_tasks_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		initUi();
		setListeners();
		tList = (TList) getIntent().getExtras().get("tList");
		tlistsNameTex.setText(tList.getTlistTitle());
		adapter = new TListTasksAdapter(context, tlistTasks);
		tasksLV.setAdapter(adapter);
		if(online.online()){
			// The progress dialog shown here is dismissed by the REMOVEDIALOG that
			// getTlistTaskData sends on success or failure.
			handler.sendEmptyMessage(SHOWDIALOG);
			getTlistTaskData();
		}else{
			CustomDialog.showSetNetWorksDialog(context);
		}
	}
	private void initUi() {
		sttopbarLayout = (RelativeLayout)findViewById(R.id.topbarLinear);
		popLinear = (TextView)findViewById(R.id.popLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) sttopbarLayout
				.getLayoutParams(); // 取顶栏当前的布局参数
		// Converts Setting.TOPTABHEIGHT from dip to pixels for the screen density and writes it
		// into the existing params object; the cast requires the top bar's parent to be a
		// LinearLayout.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		tasksLV = (ListView)findViewById(R.id.tlistslist);
		//listview列表div动画效果
		AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);
        // 添加动画效果
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,-1.0f, 
        		Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(200);
        set.addAnimation(animation);
        // Each row fades in over 50 ms while sliding down from one row height above over 200 ms;
        // the 0.5 delay starts each row half an animation duration after the previous one.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        tasksLV.setLayoutAnimation(controller);
		backLin = (LinearLayout)findViewById(R.id.back_lin);
		tlistsNameTex = (TextView)findViewById(R.id.TlistsNameTex);
		//上拉下拉刷新
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		// This activity is both header and footer listener; onHeaderRefresh reloads and
		// onFooterRefresh only closes the footer.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.addBottomWidget();
		createOrdinaryBtn = (Button)findViewById(R.id.task_create_ordinary_btn);
		createCameraBtn = (Button)findViewById(R.id.task_create_camere_btn);
		createPhotoBtn = (Button)findViewById(R.id.task_create_photo_btn);
		createAudioBtn = (Button)findViewById(R.id.task_create_audio_btn);
	}
	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TlistTasksAct.this.finish();
			}
		});
		tasksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the card of the tapped row with request code 1; a SETTINGTEAMRESULT coming
				// back reloads the list in onActivityResult.
				Intent intent = new Intent(context,
						TaskCardDetailAct.class);
				intent.putExtra("cardId", tlistTasks.get(position).getCardId());
				intent.putExtra("requestCode", 1);
				startActivityForResult(intent, 1);//1004
			}
		});
		createOrdinaryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No card is created here; TaskCreateAct does that, and the flag below makes
				// onResume reload the list afterwards.
				Intent intent = new Intent(context, TaskCreateAct.class);
				intent.putExtra("tList", tList);
				startActivity(intent);
				isCreateOrdinary  = true;
			}
		});
		//拍照
		createCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title combines user name, a type label and the current time; createTaskData
				// creates the card first, and its success callback then opens the camera. When
				// offline, the network settings dialog is shown through the handler instead.
				if(tList!=null){
					if(online.online()){
						handler.sendEmptyMessage(SHOWDIALOG);
						String cardTitleStr = SpUtils.getUserName()+"-拍照任务"+"-"+DateUtils.getNowStr();
						createTaskData(tList.getTlistId(), tList.getBoardId(), cardTitleStr,Setting.TYPE_CAMERE);
					}else{
						handler.sendEmptyMessage(NOTNETWORKDIALOG);
					}
				}
			}
		});
		//相册图片
		createPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the camera button, but the success callback opens the gallery
				// picker.
				if(tList!=null){
					if(online.online()){
						handler.sendEmptyMessage(SHOWDIALOG);
						String cardTitleStr = SpUtils.getUserName()+"-相册图片任务"+"-"+DateUtils.getNowStr();
						createTaskData(tList.getTlistId(), tList.getBoardId(), cardTitleStr,Setting.TYPE_PHOTOS);
					}else{
						handler.sendEmptyMessage(NOTNETWORKDIALOG);
					}
				}
			}
		});
		//语音
		createAudioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow again; the success callback opens the recording popup, which starts
				// recording at once.
				if(tList!=null){
					if(online.online()){
						handler.sendEmptyMessage(SHOWDIALOG);
						String cardTitleStr = SpUtils.getUserName()+"-语音任务"+"-"+DateUtils.getNowStr();
						createTaskData(tList.getTlistId(), tList.getBoardId(), cardTitleStr,Setting.TYPE_AUDIO);
					}else{
						handler.sendEmptyMessage(NOTNETWORKDIALOG);
					}
				}
				
			}
		});
	}
	
	private void getTlistTaskData() {
		String finalUrlString = null;
		try {
			// Signed request for the cards of this list; the access token and secret come from
			// SpUtils.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN+"/tlist/"+tList.getTlistId()+"/card");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>()
		{
			@Override
			public void onSuccess(final Object t) {
				tlistTasksRetried = false;
				// JSON parsing runs on a new thread; the parsed list reaches the adapter only
				// through the REFREISHDATA message.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// This builds a new list rather than filling the old one. REFREISHDATA stores
						// it on the main thread and passes it to the adapter so clicks and rows stay aligned.
						ArrayList<Task> list = JsonTools.gson.fromJson(t.toString(),
								new TypeToken<ArrayList<Task>>() {}.getType());
						handler.sendMessage(handler.obtainMessage(REFREISHDATA, list));
						handler.sendEmptyMessage(REMOVEDIALOG);
						isCreateOrdinary = false;
					}
				}).start();
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On the first 401 it re-logs in and repeats the load; on any other failure no
				// REFREISHDATA will arrive, so the pull indicator is closed here.
				if(errorNo == 401 && !tlistTasksRetried){
					tlistTasksRetried = true;
					LoginAct.getLoginInfo(context);
					getTlistTaskData();
				}else{
					tlistTasksRetried = false;
					onrefreshFinish();
				}
				// Sent in both branches, so the dialog is dismissed even while a retry is in
				// flight.
				handler.sendEmptyMessage(REMOVEDIALOG);
				isCreateOrdinary = false;
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * Posts a Card with list id, board id and title as JSON in the form field "data" to /card;
	 * attType decides which attachment flow starts once the server returns the created card.
	 */
	public void createTaskData(final int tid,final int bid,final String cardTitleStr,final int attType) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN+"/card");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		Card card = new Card();
		card.setTlistId(tid);
		card.setBoardId(bid);
		card.setCardTitle(cardTitleStr);
		AjaxParams params = new AjaxParams();
		String value;
		try {
			value = JsonTools.buildJsonStr(card);
			params.put("data", value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>()
		{
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The toast appears on every failure, including a 401 that is then retried.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "网络异常！");
				if(errorNo == 401 && !createTaskRetried){
					createTaskRetried = true;
					LoginAct.getLoginInfo(context);
					createTaskData(tid,bid,cardTitleStr,attType);
				}else{
					createTaskRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				 super.onFailure(t, errorNo, strMsg);
			}
			@Override
			public void onSuccess(Object t) {
				createTaskRetried = false;
				// Parsing happens on the callback; the rest is posted to handler so activities and
				// popups start from the main thread.
				final Task task = JsonTools.fromJson(t.toString(), Task.class);
				handler.sendEmptyMessage(REMOVEDIALOG);
				 handler.post(new Runnable() {
					 @Override
					 public void run() {
						 if(task!=null){
							 taskId = task.getCardId();
							 // Stored under file "taskFile", key "taskId"; the camera and gallery
							 // branches of onActivityResult read it back from there.
							 SharedPreUtils.setSharePre(context, "taskFile", "taskId", taskId);
							 SharedPreUtils.getIntSharePre(context, "taskFile", "taskId");
							 switch(attType){
							 case Setting.TYPE_CAMERE://insert camera
									Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
									// The camera writes its full image to temp.jpg in external
									// storage; CameraRunnable reads that same path and
									// setPicToView deletes it after re-encoding.
									intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp" + ".jpg")));
									startActivityForResult(intent, Setting.TYPE_CAMERE);
									break;
							 case Setting.TYPE_PHOTOS://insert photo
									// Picks any image from external media; onActivityResult
									// resolves the returned URI to a file path.
									Intent photoIntent = new Intent(Intent.ACTION_PICK, null);  
									photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
									startActivityForResult(photoIntent, Setting.TYPE_PHOTOS);
									break;
							 case Setting.TYPE_AUDIO://insert records
								 // popLinear is only the anchor view for the popup.
								 showWindow(popLinear);
									break;
							 }
						}
					}
				});
				 super.onSuccess(t);
			}
		});
	}
	/**
	 * Posts action=archive to /card/{cid}, used to discard a card whose attachment was cancelled
	 * or failed; the response body is ignored.
	 */
	private void archiveCard(final int cid){
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN+"/card/"+cid);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "archive");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				archiveRetried = false;
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if(errorNo == 401 && !archiveRetried){
					archiveRetried = true;
					LoginAct.getLoginInfo(context);
					archiveCard(cid);
				}else{
					archiveRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1004 from the card detail screen reloads the list as a header refresh. The second
		// switch is independent of this one; a cancelled camera or gallery result archives its card.
		switch (requestCode) {
		case 1:
			switch(resultCode){
			case Setting.SETTINGTEAMRESULT:
				refreshType = HEADER;
				getTlistTaskData();
				break;
			}
			break;
		}
		switch (requestCode) {
		case Setting.TYPE_CAMERE://相机
			// A cancelled capture archives the card created for it.
			if(resultCode != RESULT_OK){
				archiveCard(SharedPreUtils.getIntSharePre(context, "taskFile", "taskId"));
				break;
			}
			// Re-encoding and upload setup run on a pool thread; any exception is only printed, so
			// no upload starts and the card is left as it is.
			class CameraRunnable implements Runnable{
				@Override
				public void run() {
					try{
						int taskId = SharedPreUtils.getIntSharePre(context, "taskFile", "taskId");
						String filePath = Environment.getExternalStorageDirectory().getPath()+"/temp.jpg";
						tempAttachmentName = SpUtils.getUserName()+"-android-"+DateUtils.getNowStr()+".jpg";
						setPicToView(Setting.TYPE_CAMERE,taskId,filePath,tempAttachmentName);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			ThreadPoolUtils.execute(new CameraRunnable());
			break;
		case Setting.TYPE_PHOTOS://相册
			// A cancelled pick archives the card created for it.
			if(resultCode != RESULT_OK){
				archiveCard(SharedPreUtils.getIntSharePre(context, "taskFile", "taskId"));
				break;
			}
			try{
	            // Resolves the picked URI to a file path through the MediaStore DATA column; if
	            // data or the cursor is null, the exception is printed and no upload starts.
	            Uri originalUri = data.getData();  
	            String[] proj = {MediaStore.Images.Media.DATA};  
	            Cursor cursor = managedQuery(originalUri, proj, null, null, null);  
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
	            cursor.moveToFirst();
	            // Final copies so PhotoRunnable can capture them; the re-encoding then runs on a
	            // pool thread.
	            final int taskId = SharedPreUtils.getIntSharePre(context, "taskFile", "taskId");
	            final String filePath = cursor.getString(column_index);
	            class PhotoRunnable implements Runnable{
					@Override
					public void run() {
						tempAttachmentName = SpUtils.getUserName()+"-android-"+DateUtils.getNowStr()+".jpg";
						setPicToView(Setting.TYPE_PHOTOS,taskId,filePath,tempAttachmentName);
					}
				}
				ThreadPoolUtils.execute(new PhotoRunnable());
			}catch(Exception e){
			e.printStackTrace();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	//以可回收内存方式解码图片，避免oom异常
    public Bitmap decodeFile(String filePath) {  
    	Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
        // inNativeAlloc is set through reflection because it is not a public field; when it is
        // absent, the exception is printed and decoding continues with only the purgeable flag.
        // The result is null if filePath is null or the file cannot be decoded.
        options.inPurgeable = true;
		try {  
			Class <BitmapFactory.Options>cls = BitmapFactory.Options.class;
			Field field = cls.getField("inNativeAlloc"); 
			field.setBoolean(options, true);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace(); 
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}  
		if(filePath!=null){
			bitmap = BitmapFactory.decodeFile(filePath, options);
		}
    	return bitmap;  
    }
	/**
	 * Runs on a pool thread: it writes a recompressed JPEG to the attachment path for taskId, then
	 * posts the upload to the main thread or archives the card.
	 */
	private void setPicToView(final int imgType,int taskId,final String filePath,final String tempAttachmentName) {
    	final String path = Utils.generateAttachmentPath(taskId, tempAttachmentName);
    	Bitmap photo = decodeFile(filePath);
    	//保存图片
    	File imageFile = new File(path);
    	try { 
    		if(!imageFile.exists()) { 
    			// The file is created even when decoding fails, so an empty file can exist;
    			// uploadAttach then sends NOTFANDFILE because its length is 0.
    			imageFile.createNewFile();
    		}
    	} catch(IOException e) { 
    	    e.printStackTrace();
    	}
    	if(photo!=null){
    	try {
    		FileOutputStream fos = new FileOutputStream(imageFile);
			try {
			// Quality 32 out of 100 shrinks the upload; the stream is closed in any case, and the
			// outer finally recycles the bitmap even when writing fails.
			if(photo.compress(Bitmap.CompressFormat.JPEG, 32, fos)) {
				fos.flush(); 
			}
			} finally {
			    fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			photo.recycle();
		}
    	}
    	System.gc();
    	// Only the camera's temp.jpg is deleted; a gallery original is never touched.
    	if(imgType==Setting.TYPE_CAMERE){
			File tempf=new File(filePath);
			if(tempf.exists()){
				tempf.delete(); 
			}
    	}
    	if(imageFile.exists()){
			// Both the message and the runnable go to the same handler queue, so the overlay is
			// toggled before the upload starts.
			handler.sendEmptyMessage(SHOWPROUPLOADPW);
			//交给主线程上传
			final int temptaskId = taskId;
			 handler.post(new Runnable() {
				@Override
				public void run() {
					uploadAttach(path,temptaskId,true);
				}
			});
    	}else{
    		archiveCard(taskId);
    	}
    }
    private void uploadAttach(final String path,final int taskId,final boolean isTurn) {
		String finalUrlString = null;
		try {
			// Upload URL names the card as objectId with objectType=card and teamId=0, passes the
			// access token as cookieValue, and is signed like the other requests.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN+"/res/upload?objectId="+taskId+"&objectType=card&teamId=0&cookieValue="+SpUtils.getaccesstoken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		File file = new File(path);
		// A missing or empty file skips the request and sends NOTFANDFILE, which removes the
		// overlay and shows a cancel toast.
		if(file.exists()&&file.length()>0){
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams param = new RequestParams();
			try {
				param.put("upfile", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			client.post(finalUrlString, param, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					uploadRetried = false;
					handler.sendEmptyMessage(UPFILESUCCESS);
					// isTurn true opens the uploaded card's detail 50 ms after success; the
					// recording time-limit path passes false.
					if(isTurn){
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(context, TaskCardDetailAct.class);
								intent.putExtra("cardId", taskId);
								intent.putExtra("requestCode", 1);
								TlistTasksAct.this.startActivityForResult(intent, 1);//1004
							}
						}, 50);
					}
				}
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
				  // Bytes written go in arg1 and the total in arg2; UPDATEPROGRESSNUM sets them as
				  // progress and max on upBar.
				  Message msg =   handler.obtainMessage();
				  msg.arg1 = bytesWritten;
				  msg.arg2 = totalSize;
				  msg.what = UPDATEPROGRESSNUM;
				  handler.sendMessage(msg); 
					super.onProgress(bytesWritten, totalSize);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// The early return keeps the first 401 from also sending UPFILEFAIL while the
					// retry runs.
					if(statusCode == 401 && !uploadRetried){
						uploadRetried = true;
						LoginAct.getLoginInfo(context);
						uploadAttach(path,taskId,isTurn);
						return;
					}else{
						uploadRetried = false;
					}
					Log.e("TabTaskAct uploadAttach", "上传附件失败："+"statusCode="+statusCode+"error: "+error.toString());
					// UPFILEFAIL archives the card in the taskId field, removes the overlay and
					// shows where the attachment was stored.
					handler.sendEmptyMessage(UPFILEFAIL);
				}
			});
			}else {
				handler.sendEmptyMessage(NOTFANDFILE);
		}
	}
    private View popUploadView = null;
    private ProgressBar upBar = null;
    private boolean isCreate = false;
	/**
	 * Toggles the overlay by the "isCreate" flag in preferences "isCreateView": false shows it and
	 * sets true, true removes it and sets false. So a second SHOWPROUPLOADPW without a removal in
	 * between hides the overlay.
	 */
	private void createUploadView(Context context) {
		isCreate = SharedPreUtils.getBooleanSharePre(context, "isCreateView", "isCreate");
		try {
			if(!isCreate){
				showUploadAttView(context);
			}else{
				removeUploadView(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Works only after showUploadAttView set wm; the preference flag is cleared only when
	 * removeView does not throw.
	 */
	private void removeUploadView(Context context) {
		if(wm!=null){
			try {
				wm.removeView(popUploadView);
				SharedPreUtils.setBooleanSharePre(context, "isCreateView", "isCreate", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Adds a full-screen TYPE_PHONE window that neither takes focus nor blocks touches outside it;
	 * it holds the progress bar that upload progress messages update.
	 */
	private void showUploadAttView(Context context) {
		isCreate = true;
		SharedPreUtils.setBooleanSharePre(context, "isCreateView", "isCreate", isCreate);
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();  
		params.gravity = Gravity.CENTER;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; 
		params.format = 1;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popUploadView = inflater.inflate(R.layout.progress_dialog_layout, null);
		upBar = (ProgressBar)popUploadView.findViewById(R.id.uploadbar);
		wm.addView(popUploadView, params);
	}
	@Override
	protected void onDestroy() {
		// Closes the recording popup and the upload overlay so neither outlives the activity.
		dismiss();
		removeUploadView(context);
		super.onDestroy();
	}
	/**
	 * Built on the main thread when the activity is constructed, so handleMessage and posted
	 * runnables run on the UI thread; network callbacks and pool threads change the UI only
	 * through it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case SHOWDIALOG:
				proDialog.show();
				break;
			case NOTNETWORKDIALOG:
				CustomDialog.showSetNetWorksDialog(context);
				break;
			case UPFILEFAIL:
				archiveCard(taskId);
				removeUploadView(context);
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件上传失败！");
				ShowToastMsgUtils.showTaskQueueMsg(context, 2000, "附件存放目录："+path);
				break;
			case UPFILESUCCESS:
				removeUploadView(context);
				break;
			case 11:
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "您的手机没有软件可以打开此类型文件！");
				break;
			case NOTFANDFILE:
				removeUploadView(context);
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "取消上传附件！");
				break;
			case SHOWPROUPLOADPW:
				createUploadView(context);
				break;
			case UPDATEPROGRESSNUM:
				try {
					upBar.setMax(msg.arg2);
					upBar.setProgress(msg.arg1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REFREISHDATA:
				// msg.obj is the list parsed in getTlistTaskData; onrefreshFinish then closes
				// whichever pull indicator refreshType names.
				tlistTasks = (ArrayList<Task>) msg.obj;
				adapter.refresh(tlistTasks);
				onrefreshFinish();
				break;
			}
		 }
	};
	/**
	 * Any popup still showing is dismissed first, which nulls popupWindow, so the layout is
	 * inflated again and the view lookups below use the new view.
	 */
	private void showWindow(View parent) {
        if (popupWindow != null && popupWindow.isShowing())   
        	dismiss(); 
        View view = null;
        if (popupWindow == null) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.recorder_layout, null);  
            view.getBackground().setAlpha(100);// 透明度  
            // -1 for both sizes fills the parent; alpha 100 out of 255 makes the background and
            // buttons translucent.
            popupWindow = new PopupWindow(view, -1, -1);  
        }  
        recordTimerTex = (TextView)view.findViewById(R.id.record_timer_tex);
    	gifView = (TypegifView)view.findViewById(R.id.gifView1);
    	stopButton = (Button)view.findViewById(R.id.StopButton);
    	cancelButton = (Button)view.findViewById(R.id.cancelButton);
    	stopButton.getBackground().setAlpha(100);//动态设置背景透明度
    	cancelButton.getBackground().setAlpha(100);//动态设置背景透明度
        popupWindow.setFocusable(false);    
        popupWindow.setOutsideTouchable(false);  
        popupWindow.setBackgroundDrawable(new BitmapDrawable());  
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
        int xPos = display.getWidth();
        Log.i("coder", "xPos:" + xPos);
       popupWindow.showAsDropDown(parent, xPos, 0);//设置layout在PopupWindow中显示的位置
        // Recording starts as soon as the popup shows; taskId was already set by createTaskData,
        // so startRecord files the MP3 under that card.
        startRecord();
        stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops recording, then a pool thread queues the overlay and the upload with
				// isTurn true on the handler when a path exists.
				if(popupWindow!=null){
					dismiss();
					stopRecord();
					class AddRunnable implements Runnable{
						@Override
						public void run() {
							if(!path.equals("")){
								handler.sendEmptyMessage(SHOWPROUPLOADPW);
								handler.post(new Runnable() {
									@Override
									public void run() {
										uploadAttach(path,taskId,true);
									}
								});
							}
						}
					}
					ThreadPoolUtils.execute(new AddRunnable());
				}
			}
		});
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the positive button acts: it stops recording and archives the card, so no
				// attachment is uploaded.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);  
				builder.setTitle("温馨提示");  
				builder.setMessage("是否取消录音任务! ");  
				builder.setIcon(android.R.drawable.ic_dialog_info);  
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(popupWindow!=null){
								dismiss();
								stopRecord();
							}
							archiveCard(taskId);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//取消按钮
						}
					});
					builder.create().show();
			}
		});
	}
	/**
	 * Builds the MP3 path from taskId and a timestamped name; initMp3Recorder must run before
	 * start because it creates the recorder at that path.
	 */
	private void startRecord() {
		tempAttachmentName = SpUtils.getUserName()+"-android-"+DateUtils.getNowStr()+".mp3";
		path = Utils.generateAttachmentPath(taskId, tempAttachmentName);
		initMp3Recorder();
		recorder.start();
		gifView.setStart();
	}
	/**
	 * Removing the runnable stops the seconds counter and the timer label; exceptions are printed
	 * only.
	 */
	private void stopRecord() {
		try{
		recorder.stop();
		handler.removeCallbacks(runnable);
		gifView.setStop();
		}catch(Exception e){
			e.printStackTrace();
			}
	}

	private void initMp3Recorder() {
		recordSeconds = 0;
		// Resets the counter, creates the recorder at path, gives it the handler and schedules the
		// first timer tick one second later.
		recorder = new MP3Recorder(path, 8000);
		recorder.setHandle(handler);
		handler.postDelayed(runnable, 1000);
		recordTimerTex.setText("00:00:00");
	}
	private int   recordSeconds   = 0;

	
	private Runnable runnable  =   new  Runnable () {

		@Override
		public   void  run()   {

		// Ticks once a second and schedules itself again before the limit check.
		recordSeconds++;
	
		// recordSeconds counts seconds. For example, recordSeconds = 3725 gives 3725/60 = 62
		// minutes, so hour 1, minute 62 % 60 = 2 and second 3725 % 60 = 5, shown as 01:02:05.
		int   hour   =  (recordSeconds / 60 ) / 60 ;
	
		int   minute   =  (recordSeconds / 60 )  %   60 ;
	
		int   second   =  recordSeconds   %   60 ;

		recordTimerTex.setText(String.format("%02d:%02d:%02d" , hour,minute,second));

		handler.postDelayed( this , 1000 );
		//录音最长限制：6000S
		if(recordSeconds >= Setting.RECORDERTIME && popupWindow != null){
		dismiss();
		stopRecord();
		if(!path.equals("")){
		// Called directly since this runnable already runs on the main thread.
		createUploadView(context);
		uploadAttach(path,taskId,false);
		}
		showWindow(popLinear);
		}
		}
	};
    /**
     * Nulling popupWindow makes showWindow inflate a new layout, and the stop and cancel listeners
     * check it before acting.
     */
    public void dismiss() {    
        if (popupWindow != null) {    
            popupWindow.setFocusable(false);  
            popupWindow.dismiss();    
            popupWindow = null;    
        }    
    }    
    
	@Override
	public void onResume(){
		super.onResume();
		// Reloads after returning from TaskCreateAct; analytics resume and pause calls are paired
		// in onResume and onPause.
		if(isCreateOrdinary){
			getTlistTaskData();
		}
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Nothing more is loaded at the footer; the indicator is closed at once.
		refreshType = FOOTER;
		onrefreshFinish();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Reloads the list; REFREISHDATA or the final failure closes the header.
		refreshType  = HEADER;
		getTlistTaskData();
	}
	private void onrefreshFinish() {
		// With NORMAL neither indicator is closed.
		if(refreshType  == HEADER){
			mPullToRefreshView.onHeaderRefreshComplete();
		}else if(refreshType == FOOTER){
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
}
