/*
 * Shows the user's task cards in a pull-to-refresh list backed by a local FinalDb table of Task
 * rows, which is refilled from the server's card listing. At startup the local table is read on a
 * pool thread, and the server is asked only when that read is empty. Fetched JSON is parsed in
 * JsonRunnable, replaces the cached rows with the same checked state, and is re-queried and passed
 * to the adapter through the handler. The create buttons post a new task to the server and then,
 * by type, open its detail screen, take a photo, pick an image or record MP3 audio; the resulting
 * file is uploaded under a progress overlay. The handler is the main-thread hub for dialogs, list
 * refreshes, upload progress and the recording timer, while the filter state lives in the
 * "taskFile" shared preferences.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TaskListAdapter;
import com.telririo.vbuluo.ui.view.CreateTaskOperationPop;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.ui.view.SortTaskPop;
import com.telririo.vbuluo.ui.view.gif.TypegifView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.ThreadPoolUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.afinal.FinalDb;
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
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;

public class TabTaskAct extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * The activity itself, kept as a field so anonymous listeners and pool-thread runnables can
	 * reach dialogs, preferences and the network check without qualifying this.
	 */
	private Context context = this;
	private FinalHttp finalHttp = null;
	/**
	 * One flag per request kind: a 401 triggers one re-login and one retry, the flag is set before
	 * that retry, and it is cleared on success or on the second failure so a later call may retry
	 * again.
	 */
	private boolean unFinishedRetried = false;
	private boolean finishedRetried = false;
	private boolean createTaskRetried = false;
	private boolean archiveRetried = false;
	private boolean uploadRetried = false;
	private FinalDb db = null;
	
	/**
	 * While a recording started from the create-audio button runs, audioIngLayout replaces
	 * normalTopLayout in the top bar; createAudioIngBtn swaps them back.
	 */
	private LinearLayout audioIngLayout;
	private LinearLayout normalTopLayout;
	private Button createAudioIngBtn = null;
	private ProgressBar flashingImg;
	private TextView recordTimeTv;
	private RelativeLayout topbarLayout = null;
	PullToRefreshView mPullToRefreshView;
	private ListView taskLV;
	private Button sortBtn;
	
	private Button createBtn;
	private Button createOrdinaryBtn;
	private Button createCameraBtn;
	private Button createPhotoBtn;
	private Button createAudioBtn;
	private TaskListAdapter adapter = null;
	private Task task = null;
	/**
	 * The list the adapter shows; queries replace it wholesale on pool threads and the main
	 * thread, and the REFREISHDATE handler case passes whatever it holds to the adapter.
	 */
	private List<Task> tasks = null;
	private SortTaskPop sortTaskPop = null;
	private CreateTaskOperationPop createPop = null;
	
	private IProgressDialog proDialog;
	private CheckNetwork online = null;
	
	/**
	 * Message codes for the handler below; they only need to be distinct from each other and from
	 * TIMERTASK, UPFILEFAIL and UPFILESUCCESS.
	 */
	public static final int NOTFANDFILE = 1218;
	public static final int SHOWPROUPLOADPW = 1219;
	public static final int UPDATEPROGRESSNUM = 1220;
	public static final int NOTNETWORK = 1110;
	public static final int HASNEWVERSON = 1111;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int REFREISHDATE = 1114;
	public static final int NOTNETWORKDIALOG = 1115;
	public static final int FRISTSETDATE = 1116;

	/**
	 * Values of refreshType, set by the pull listeners and read by onrefreshFinish and buildurl.
	 */
	private final int NORMAL =0;
	private final int HEADER =1;
	private final int FOOTER =2;
	private int refreshType=0;
	private String topUtimeString=null;
	private String endUtimeString=null;
	/**
	 * tempAttachmentName and path are rebuilt for each photo or recording; path stays "" until
	 * startRecord runs, and the stop handlers use that to skip the upload.
	 */
	private String tempAttachmentName="";
	/**
	 * Card id of the task most recently created by createTaskData; uploads, archiving and new
	 * recording paths are all keyed by it.
	 */
	private int taskId=0; 
	private String path="";
	
	private MP3Recorder recorder=null;
	private PopupWindow popupWindow;
	
	private TextView mp3FilePathTex;
	private TextView recordTimerTex;
	private Button startButton;
	private Button stopButton;
	private TextView statusTextView;
	private Button cancelButton;
	private static final int TIMERTASK = 10001 ;
	/**
	 * Seconds since initMp3Recorder reset it, advanced once a second by runnable.
	 */
	private int recordSeconds = 0;
	
	/**
	 * popUploadView is the upload progress overlay added straight to the WindowManager, upBar is
	 * its bar, and isCreate mirrors the "isCreateView" preference that says whether the overlay is
	 * up.
	 */
	private View popUploadView = null;
	private ProgressBar upBar = null;
	private boolean isCreate = false;
	private WindowManager.LayoutParams params = null;
	private WindowManager wm;
	private LayoutInflater inflater = null;
	/**
	 * initUi must run before setListeners and SortTaskPop, because both use the views it looks up.
	 * The adapter starts on an empty list that InitDataRunnable fills later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_task_layout);
		TabUtil.addActivitys(this);
		finalHttp = new FinalHttp();
		db =  FinalDb.create(context, "vbuluo215", false);
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		Utils.setBaseInfo(this);
		initUi();
		setListeners();
		sortTaskPop = new SortTaskPop(context, sortBtn,handler);
		tasks = new ArrayList<Task>();
		adapter = new TaskListAdapter(context, tasks, handler);
		taskLV.setAdapter(adapter);
		// Both filters are reset to off and the overlay flag to not-shown on every launch, so the
		// first query uses the default view and the first SHOWPROUPLOADPW shows the overlay
		// instead of removing it.
		SharedPreUtils.setBooleanSharePre(context, "taskFile", "isDueYetChecked",false);
		SharedPreUtils.setBooleanSharePre(context, "taskFile", "isCBChecked", false);
		SharedPreUtils.setBooleanSharePre(context, "isCreateView", "isCreate", false);
		ThreadPoolUtils.execute(new  InitDataRunnable());
	}

	
	/**
	 * 根据时间来查询
	 */
	
	private List<Task> searchSortByDuetime(boolean isDueYetChecked,boolean isCBChecked) {
		// Builds the list from the local table for the two filters. With both off it concatenates
		// five buckets and then drops checked rows; with only the subscribe filter the same is
		// done limited to subscribe = 'true'. Turning the due filter on lists only checked=1 rows,
		// newest due first. With T from DateUtils.getTodayMillis, the buckets are 0 < dueTime <=
		// T, then (T, T+86400000], then (T+86400000, T+172800000], then later, and finally undated
		// rows ordered by updateTime. The local list shadows the tasks field.
		List<Task> tasks = new ArrayList<Task>();
		try {
			if (!isDueYetChecked&&!isCBChecked) {//待处理和关注的都为false
				List<Task> filtrateTasks = new ArrayList<Task>();
				long todayl=DateUtils.getTodayMillis();
				long tomorrowl=DateUtils.getTodayMillis()+86400000L;
				long lateronl=DateUtils.getTodayMillis()+172800000L;
				String dueBeforeTodayWhere=todayl+" >= dueTime and dueTime is not 0";
				String dueTodayWhere=todayl+" < dueTime and dueTime <="+tomorrowl;
				String dueTomorrowWhere=tomorrowl+" < dueTime and dueTime <="+lateronl;
				String dueLaterWhere=lateronl+" < dueTime";
				String noDueTimeWhere="dueTime = 0";
				tasks.addAll(db.findAllByWhere(Task.class, dueBeforeTodayWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, dueTodayWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, dueTomorrowWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, dueLaterWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, noDueTimeWhere, "updateTime desc"));
				filtrateTasks.addAll(tasks);
				// Iterates over a copy so the removals below do not change the list being walked;
				// remove(Object) deletes the first element equal to the row.
				for (Task task : filtrateTasks) {
					if (task.getChecked()==1) {//过滤
						tasks.remove(task);
					}
				}
				return tasks;
			}else if (!isDueYetChecked&&isCBChecked) {//待处理为false，关注为true
				List<Task> filtrateTasks = new ArrayList<Task>();
				long todayl=DateUtils.getTodayMillis();
				long tomorrowl=DateUtils.getTodayMillis()+86400000L;
				long lateronl=DateUtils.getTodayMillis()+172800000L;
				String dueBeforeTodayWhere=todayl+" >= dueTime and dueTime is not 0 and subscribe = 'true'";
				String dueTodayWhere=todayl+" < dueTime and dueTime <="+tomorrowl+" and subscribe = 'true'";
				String dueTomorrowWhere=tomorrowl+" < dueTime and dueTime <="+lateronl +" and subscribe = 'true'";
				String dueLaterWhere=lateronl+" < dueTime"+" and subscribe = 'true'";
				String noDueTimeWhere="0 = dueTime and subscribe = 'true'";
				tasks.addAll(db.findAllByWhere(Task.class, dueBeforeTodayWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, dueTodayWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, dueTomorrowWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, dueLaterWhere, "dueTime asc"));
				tasks.addAll(db.findAllByWhere(Task.class, noDueTimeWhere, "updateTime desc"));
				filtrateTasks.addAll(tasks);
				for (Task task : filtrateTasks) {
					if (task.getChecked()==1) {//过滤
						tasks.remove(task);
					}
				}
			}else if (isDueYetChecked&&isCBChecked) {
				// checked is compared as a number and subscribe as the text 'true', which is how
				// these columns are filtered throughout this method.
				String strWhere="checked=1"+" and subscribe = 'true'";
				tasks.addAll(db.findAllByWhere(Task.class, strWhere, "dueTime desc"));
			}else if (isDueYetChecked&&!isCBChecked) {
				String strWhere="checked=1";
				tasks.addAll(db.findAllByWhere(Task.class, strWhere, "dueTime desc"));
			} 
	    } catch (Exception e) {
			// Any database error is only printed, and the rows gathered before it are returned.
			e.printStackTrace();
		}
	    return tasks;

	}
	
	/**
	 * 根据名称来查询
	 */
	
	private List<Task> searchSortByBoardName(boolean isDueYetChecked,boolean isCBChecked) {
		 // With the due filter on, keeps rows due at or after T (T = DateUtils.getTodayMillis)
		 // plus undated rows; otherwise keeps all rows. Results are ordered by boardName
		 // descending, and when isCBChecked is true the checked rows are then dropped, using the
		 // same copy-and-remove pattern as above.
		 List<Task> filtrateTasks = new ArrayList<Task>();
		 long todayl=DateUtils.getTodayMillis();
		 String strWhere="1=1";
			if (isDueYetChecked) {
				strWhere=todayl+" <= dueTime or dueTime =0 ";
			}
			List<Task> tasks =  db.findAllByWhere(Task.class,strWhere, "boardName desc");
			filtrateTasks.addAll(tasks);
		    if (isCBChecked) {//关注为true
				for (Task task : filtrateTasks) {
					if (task.getChecked()==1) {//过滤
						tasks.remove(task);
					}
				}
			}
		return tasks;

	}
	
	/**
	 * Looks up every view the listeners use and sets up the list's entry animation.
	 */
	private void initUi() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		popLinear=(TextView) findViewById(R.id.popLinear);
		// The height is changed on the layout params object the top bar already holds, converting
		// Setting.TOPTABHEIGHT from dp to pixels.
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) topbarLayout.getLayoutParams(); 
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		taskLV = (ListView) findViewById(R.id.taskfeed_listview);
		audioIngLayout=(LinearLayout) findViewById(R.id.audioIng_layout);
		normalTopLayout=(LinearLayout) findViewById(R.id.normal_layout);
		recordTimeTv=  (TextView) findViewById(R.id.record_time_tv);
		flashingImg= (ProgressBar)findViewById(R.id.flashing_img);
		
		
		// Each row fades in over 50 ms while sliding down 200 ms from one row height above; the
		// 0.5f delay starts each row half the animation's duration after the previous one.
		AnimationSet set = new AnimationSet(true);
		  
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50 );
		set.addAnimation(animation);
		 
		animation = new TranslateAnimation(
		
		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		
		Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		 
		animation.setDuration(200 );
		set.addAnimation(animation);
		 
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f );
		
		taskLV.setLayoutAnimation(controller);
		
		
		sortBtn = (Button) findViewById(R.id.task_sort_btn);
		
		createOrdinaryBtn=(Button) findViewById(R.id.task_create_ordinary_btn);
		createCameraBtn=(Button) findViewById(R.id.task_create_camere_btn);
		createPhotoBtn=(Button) findViewById(R.id.task_create_photo_btn);
		createAudioBtn=(Button) findViewById(R.id.task_create_audio_btn);
		createAudioIngBtn=(Button) findViewById(R.id.create_audioIng_btn);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(TabTaskAct.this);
		mPullToRefreshView.setOnFooterRefreshListener(TabTaskAct.this);
		mPullToRefreshView.addBottomWidget();
	}

	/**
	 * Wires the list rows, the create buttons, the stop-recording button and the sort popup.
	 */
	private void setListeners() {
		taskLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row position is kept in index so onActivityResult can replace or remove this
				// row; the detail screen gets requestCode extra 0 here and 2 for freshly created
				// tasks.
				task = tasks.get(position);
				index =position;
				Intent intent = new Intent();
				intent.setClass(context, TaskCardDetailAct.class);
				intent.putExtra("cardId", task.getCardId());
				intent.putExtra("requestCode", 0);
				startActivityForResult(intent, 0);
			}
		});
		
		// Each create button checks connectivity first, shows the progress dialog and names the
		// task after the user; 150 is the attType that createTaskData's switch matches to open the
		// detail screen.
		createOrdinaryBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (online.online()) {
				handler.sendEmptyMessage(SHOWDIALOG);
				String cardTitleStr = SpUtils.getUserName()+"的快捷任务";
				createTaskData(cardTitleStr,150);	
				}else {
					handler.sendEmptyMessage(NOTNETWORKDIALOG);
				}
			}
		});
		
		createCameraBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (online.online()) {
				handler.sendEmptyMessage(SHOWDIALOG);
				String cardTitleStr = SpUtils.getUserName()+"-拍照任务-"+DateUtils.getNowStr();
				createTaskData(cardTitleStr,Setting.TYPE_CAMERE);	
				}else {
					handler.sendEmptyMessage(NOTNETWORKDIALOG);
				}
			}
		});
		createPhotoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (online.online()) {
				handler.sendEmptyMessage(SHOWDIALOG);
				String cardTitleStr = SpUtils.getUserName()+"-相册图片任务-"+DateUtils.getNowStr();
				createTaskData(cardTitleStr,Setting.TYPE_PHOTOS);	
				}else {
					handler.sendEmptyMessage(NOTNETWORKDIALOG);
				}
			}
		});
		
		createAudioBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (online.online()) {
				handler.sendEmptyMessage(SHOWDIALOG);
				String cardTitleStr = SpUtils.getUserName()+"-语音任务-"+DateUtils.getNowStr();
				createTaskData(cardTitleStr,Setting.TYPE_AUDIO);	
				 
				}else {
					handler.sendEmptyMessage(NOTNETWORKDIALOG);
				}
			}
			
		});
		
		// Stops the recorder, then a pool thread checks that a file path was produced, and the
		// upload is posted back to the handler so it starts on the main thread.
		createAudioIngBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isRecorder = false;
			  	stopRecord();
			  	class AddRunnable implements Runnable{
					@Override
					public void run() {
						if (!path.equals("")) {
							handler.sendEmptyMessage(SHOWPROUPLOADPW);
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									uploadAttach(path, taskId,true);
								}
							});
						}
					}
			  	}
			  	ThreadPoolUtils.execute(new AddRunnable());
				audioIngLayout.setVisibility(View.GONE);
				normalTopLayout.setVisibility(View.VISIBLE);
			}
		});
			
		sortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The checkbox listeners are attached again every time the popup opens, replacing
				 // the ones from the previous opening.
				 sortTaskPop.ShowWin();
				 boolean isDueYetChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isDueYetChecked");
				 boolean isCBChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isCBChecked");
				 sortTaskPop.sortByDueYetCB.setChecked(isDueYetChecked);
				 sortTaskPop.sortBySBCB.setChecked(isCBChecked);
				 sortTaskPop.sortByDueYetCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Reads the other filter from preferences, stores the new state, then
						// re-queries. If the local result is empty it fetches from the server,
						// finished cards when checked and unfinished otherwise, and that fetch's
						// REMOVEDIALOG closes the dialog.
						boolean isCBChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isCBChecked");
						handler.sendEmptyMessage(SHOWDIALOG);
						SharedPreUtils.setBooleanSharePre(context, "taskFile", "isDueYetChecked", isChecked);
						tasks = searchSortByDuetime(isChecked, isCBChecked);
						if(!tasks.isEmpty()){
							adapter.refresh(tasks);
							handler.sendEmptyMessage(REMOVEDIALOG);
							
						}else {
							handler.sendEmptyMessage(SHOWDIALOG);
							if (isChecked) {
								getFinishedData();
							}else {
								getUnFinishedData();
							}
						}
					}
				});
				 
				 
				 sortTaskPop.sortBySBCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The subscribe filter only re-queries the local table; an empty result is
						// shown as is, with no server fetch.
						boolean isDueYetChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isDueYetChecked");
						handler.sendEmptyMessage(SHOWDIALOG);
						SharedPreUtils.setBooleanSharePre(context, "taskFile", "isCBChecked", isChecked);
						tasks = searchSortByDuetime(isDueYetChecked, isChecked);
						adapter.refresh(tasks);
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				});
			}
		});
	}
	
	
	/**
	 * Fetches unfinished cards (finished=false) with tasks included; a successful response is
	 * parsed off the main thread with isChecked false, so only the cached checked=0 rows are
	 * replaced.
	 */
	private void getUnFinishedData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/card/all?"+ "communityId="
							+ SpUtils.getCummunityid() + "&userfull=true&containTask=true&finished=false");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				unFinishedRetried = false;
				String jsonStr = t.toString();
				ThreadPoolUtils.execute(new JsonRunnable(jsonStr, false));
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a first 401, LoginAct.getLoginInfo is called and the request is sent once
				// more; the dialog dismissal and list redraw below still run straight away,
				// showing the current tasks.
				if (errorNo == 401 && !unFinishedRetried) {
					unFinishedRetried = true;
					LoginAct.getLoginInfo(context);
					getUnFinishedData();
				} else {
					unFinishedRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				handler.sendEmptyMessage(REFREISHDATE);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Same flow as getUnFinishedData, but asks for finished=true and replaces only the cached
	 * checked=1 rows.
	 */
	private void getFinishedData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
							WebApi.DOMIAN + "/card/all?"+ "communityId=" + SpUtils.getCummunityid()
									+ "&userfull=true&containTask=true&finished=true");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				finishedRetried = false;
				String jsonStr = t.toString();
				ThreadPoolUtils.execute(new JsonRunnable(jsonStr, true));
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !finishedRetried) {
					finishedRetried = true;
					LoginAct.getLoginInfo(context);
					getFinishedData();
				} else {
					finishedRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				handler.sendEmptyMessage(REFREISHDATE);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	/**
	 * Runs on a pool thread: stores one server response in the local table, re-queries it with the
	 * saved filters and hands the result to the main thread.
	 */
	class JsonRunnable implements Runnable {
		private String jsonStr = "";
		private boolean isChecked = false;

		public JsonRunnable() {
			
		}

		public JsonRunnable(String jsonStr, boolean isChecked) {
			this.jsonStr = jsonStr;
			this.isChecked = isChecked;
		}

		@Override
		public void run() {
			// The response body is expected to be a JSON array of Task objects.
			List<Task> serverTasks = (List<Task>) JsonTools.gson.fromJson(
					jsonStr, new TypeToken<List<Task>>() {
					}.getType());
			try {
				int chedked = 0;
				if (isChecked == true) {
					chedked = 1;
				} else {
					chedked = 0;
				}
				// Deleting only the rows whose checked matches the fetched kind keeps the other
				// kind's cache; for example, a finished fetch (isChecked true) deletes checked=1
				// rows and leaves unfinished ones in place.
				String strWhere = " checked =" + chedked;
				db.deleteByWhere(Task.class, strWhere);
				for (Task task : serverTasks) {
					db.save(task);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The re-query uses the saved filters, not the kind that was fetched, so a fetch can
			// refresh rows that the current view hides.
			boolean isDueYetChecked = SharedPreUtils.getBooleanSharePre(context,
					"taskFile", "isDueYetChecked");
			boolean isCBChecked = SharedPreUtils.getBooleanSharePre(context,
					"taskFile", "isCBChecked");
			try {
			// The new list is handed to the tasks field on the main thread, ahead of the adapter
			// refresh through REFREISHDATE.
			final List<Task> loadedTasks = searchSortByDuetime(isDueYetChecked, isCBChecked);
			handler.post(new Runnable() {
				@Override
				public void run() {
					tasks = loadedTasks;
				}
			});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These messages go on the same queue as the post above and come after it, so tasks is
			// already assigned when REFREISHDATE hands it to the adapter.
			handler.sendEmptyMessage(REMOVEDIALOG);
			handler.sendEmptyMessage(REFREISHDATE);
		}

	}

	public int sortType = 0;
	/**
	 * -1 marks a detail screen opened for a newly created task, so a closed-task result for it
	 * removes no list row.
	 */
	public int index = -1;


	/**
	 * 创建任务
	 */
	public void createTaskData(final String cardTitleStr,final int attType) {
		// Posts the title to /task. On success, the returned Task's cardId is stored in taskId and
		// in the "taskFile" preference, and attType picks the next step on the main thread. For
		// example, the camera button's Setting.TYPE_CAMERE launches the camera with request code
		// TYPE_CAMERE, and onActivityResult then compresses and uploads the picture to this card.
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
							WebApi.DOMIAN + "/task");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("title", cardTitleStr);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The toast is shown on every failure, including one that is about to be retried
				// after a 401.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000,"网络异常！");
				if (errorNo == 401 && !createTaskRetried) {
					createTaskRetried = true;
					LoginAct.getLoginInfo(context);
					createTaskData(cardTitleStr,attType);
				} else {
					createTaskRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
			@Override
			public void onSuccess(final Object t) {
					createTaskRetried = false;
					final Task task = JsonTools.fromJson(t.toString(), Task.class);
					handler.sendEmptyMessage(REMOVEDIALOG);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (task != null) {
								taskId = task.getCardId();
								SharedPreUtils.setSharePre(context, "taskFile","taskId" , taskId);
								// This local taskId shadows the field and reads back the value
								// just stored; only the detail-screen case uses it.
								int taskId = SharedPreUtils.getIntSharePre(context, "taskFile", "taskId");
								switch (attType) {
								case Setting.TYPE_CAMERE://拍照
									// The camera writes to a fixed temp.jpg at the external
									// storage root, the same path CameraRunnable reads and
									// setPicToView deletes.
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
									intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(Environment  
											.getExternalStorageDirectory(), "temp.jpg")));
									startActivityForResult(intent, Setting.TYPE_CAMERE);
									break;
								case Setting.TYPE_PHOTOS://相册图片
									Intent intent2 = new Intent(Intent.ACTION_PICK,null);  
									intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,   "image/*");  
									startActivityForResult(intent2, Setting.TYPE_PHOTOS);
									break;
								case Setting.TYPE_AUDIO://语音
									// Recording starts at once into a path built from the new card
									// id, and the top bar shows the recording layout until
									// createAudioIngBtn is pressed.
									normalTopLayout.setVisibility(View.GONE);
									audioIngLayout.setVisibility(View.VISIBLE);
									startRecord();
									break;
								case 150://快捷任务
									Intent intent3 = new Intent();
									intent3.setClass(context, TaskCardDetailAct.class);
									intent3.putExtra("cardId",taskId);
									intent3.putExtra("requestCode", 2);
									index = -1;
									startActivityForResult(intent3, 0);
									break;
								default:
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
	 * 归档任务
	 */
	private void archiveCard(final int cid) {
		// Posts action=archive to /card/{cid}. It is used when no attachment file could be
		// written, when an upload fails, and when a recording is cancelled, with the same one-time
		// re-login retry on a 401.
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),WebApi.DOMIAN + "/card/"+cid);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "archive");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(final Object t) {
				archiveRetried = false;
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !archiveRetried) {
					archiveRetried = true;
					LoginAct.getLoginInfo(context);
					archiveCard(cid);
				} else {
					archiveRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Two separate switches: the first reacts to what the detail screen reports in resultCode, and
	 * the second to the camera or picker in requestCode; the second runs whichever first case
	 * matched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Setting.SETTINGTASKRESULT://任务已修改
			try {
				Task rtask = (Task) data.getExtras().get("task");
				if (rtask != null) {
					// A changed due time can move the task into another bucket, so the whole list
					// is re-queried; otherwise the returned task replaces the row at index in
					// place.
					if (tasks.get(index).getDueTime()!=rtask.getDueTime()) {
						handler.sendEmptyMessage(SHOWDIALOG);
						boolean isDueYetChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isDueYetChecked");
						boolean isCBChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isCBChecked");
						try {
							tasks = searchSortByDuetime(isDueYetChecked, isCBChecked);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(REMOVEDIALOG);
						handler.sendEmptyMessage(REFREISHDATE);
					}else {
						tasks.remove(index);
						tasks.add(index, rtask);
						handler.sendEmptyMessage(REFREISHDATE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Setting.SETTINGADDTASKRESULT://新建任务
			// A task created from the detail screen is saved and the list re-queried on a pool
			// thread, always with both filters off, whatever the saved preferences say.
			final Task addtask = (Task) data.getExtras().get("task");
			class AddTaskRunnable implements Runnable{
				@Override
				public void run() {
					handler.sendEmptyMessage(SHOWDIALOG);
					try {
						db.save(addtask);
						tasks = searchSortByDuetime(false, false);
						handler.sendEmptyMessage(REFREISHDATE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
			}
			ThreadPoolUtils.execute(new AddTaskRunnable());
			break;
		case Setting.SETTINGCLOSETASKRESULT://任务已删除
			// The bounds check covers index -1, set when the detail screen was opened for a new
			// task.
			if (index >= 0 && index < tasks.size()) {
				tasks.remove(index);
			}
			handler.sendEmptyMessage(REFREISHDATE);
			break;
		default:
			break;
		}
		switch (requestCode) {
		case Setting.TYPE_CAMERE:
			class CameraRunnable implements Runnable{

				@Override
				public void run() {
					try {
						// Reads the card id stored by createTaskData. If the camera was cancelled,
						// temp.jpg is absent and decodeFile returns null, but setPicToView still
						// creates an empty target file, so uploadAttach sees length 0 and reports
						// NOTFANDFILE.
						int taskId = SharedPreUtils.getIntSharePre(context,	"taskFile", "taskId");
						String filePath = Environment.getExternalStorageDirectory().getPath()+"/temp.jpg";
						tempAttachmentName = SpUtils.getUserName()+"-android-"+DateUtils.getNowStr()+".jpg";
						setPicToView(Setting.TYPE_CAMERE, taskId, filePath, tempAttachmentName);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			ThreadPoolUtils.execute(new CameraRunnable());
			break;
		case Setting.TYPE_PHOTOS:
			try {
				// Resolves the picked content URI to a file path through the media store DATA
				// column on the main thread, then compresses on a pool thread; if the picker
				// returned no data, getData throws and the catch skips the upload.
				Uri originalUri = data.getData();        //获得图片的uri 
				String[] proj = {MediaStore.Images.Media.DATA}; 
				//查询图片在媒体库中的文件路径
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);  
				//获得路径列的索引值
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				//将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();
				final int taskId = SharedPreUtils.getIntSharePre(context, "taskFile", "taskId");
				//最后根据索引值获取图片路径
				final String filePath = cursor.getString(column_index);
				class PhotoRunnable implements Runnable{
					@Override
					public void run() {
						tempAttachmentName = SpUtils.getUserName()+"-android-"+DateUtils.getNowStr()+".jpg";
						setPicToView(Setting.TYPE_PHOTOS,taskId, filePath, tempAttachmentName);
					}
				}
				ThreadPoolUtils.execute(new PhotoRunnable());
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
 * 要处理的图片路径
 * @param filePath
 * @return
 */
	public Bitmap decodeFile(String filePath)  
	{  
	   // Decodes with inPurgeable set, and sets inNativeAlloc by reflection when the platform has
	   // that public field; any reflection failure is printed and decoding goes on with the other
	   // options. A null path gives a null bitmap.
	   Bitmap b = null;  
	   BitmapFactory.Options options = new BitmapFactory.Options();  
	   Class<?> clazz = BitmapFactory.Options.class;
	    options.inPurgeable = true;
	    try {   
	     Field field = clazz.getField("inNativeAlloc");   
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
	   if(filePath != null)  
	     b = BitmapFactory.decodeFile(filePath, options);  
	 return b;  
	}
	
	/**
	 * Runs on a pool thread: re-encodes the source image as JPEG at quality 32 of 100 into the
	 * card's attachment path, deletes the camera temp file, then uploads if the target file
	 * exists, or archives the card if it could not even be created.
	 */
	private void setPicToView(int imgType,int taskId,String filePath,String tempAttachmentName) {
		final String path = Utils.generateAttachmentPath(taskId,tempAttachmentName);
		Bitmap photo = decodeFile(filePath);
		File imageFile = new File(path);
		try {
			// The file is created before decoding is checked, so a failed decode still leaves an
			// empty file that uploadAttach later treats as nothing to upload.
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (photo != null) {
			try {
			    final FileOutputStream fos = new FileOutputStream(imageFile);  
			    if (photo.compress(Bitmap.CompressFormat.JPEG, 32, fos)) {
			      fos.flush();  
			      fos.close();  
			     }  
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				// The bitmap's pixels are released whether or not writing succeeded.
				photo.recycle();
			}
		}
		System.gc(); 
		if (imgType == Setting.TYPE_CAMERE) {
			File tempf = new File(filePath);
			if (tempf.exists()) {
				tempf.delete();
			}
		}
		// The upload is posted to the handler, so the HTTP client is built on the main thread even
		// though this method runs on a pool thread.
		if (imageFile.exists()) {
			handler.sendEmptyMessage(SHOWPROUPLOADPW);
			handler.post(new Runnable() {
				@Override
				public void run() {
					uploadAttach(path, taskId,true);
				}
			});
		}else {
			archiveCard(taskId);
		}
	}
    /**
     * Uploads one file as the multipart field "upfile" for card taskId. Progress is sent as
     * UPDATEPROGRESSNUM with arg1 = bytes written and arg2 = total. Success removes the overlay
     * and, when isTurn is true, opens the card's detail screen 50 ms later. The recording timer
     * passes false so recording continues without leaving the list.
     */
    private void uploadAttach(final String path, final int taskId,final boolean isTurn) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
							WebApi.DOMIAN + "/res/upload?"+ "objectId="
									+ taskId + "&objectType=card&teamId=0"
									+ "&cookieValue=" + SpUtils.getaccesstoken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		File file = new File(path);
		// A missing or empty file is reported as NOTFANDFILE, which removes the overlay and shows
		// a cancel toast instead of sending anything.
		if (file.exists() && file.length() > 0) {
			AsyncHttpClient client = new AsyncHttpClient();
	        RequestParams params = new RequestParams();

	        try {
				params.put("upfile", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        client.post(finalUrlString, params, new AsyncHttpResponseHandler() {
	        	@Override
	        	public void onSuccess(int statusCode, Header[] headers,
	        			byte[] responseBody) {
	        		uploadRetried = false;
	        		handler.sendEmptyMessage(UPFILESUCCESS);
	        		if (isTurn) {
	        			handler.postDelayed(new Runnable() {
	        				@Override
	        				public void run() {
	        					Intent intent = new Intent();
	        					intent.setClass(context, TaskCardDetailAct.class);
	        					intent.putExtra("cardId",taskId);
	        					intent.putExtra("requestCode", 2);
	        					index = -1;
	        					startActivityForResult(intent, 0);
	        				}
	        			},50);
	        		}
	        	}
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					Message msg = handler.obtainMessage();
					msg.arg1=bytesWritten;
					msg.arg2=totalSize;
					msg.what=UPDATEPROGRESSNUM;
					handler.sendMessage(msg);
					super.onProgress(bytesWritten, totalSize);
				}
	        	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// The return stops UPFILEFAIL from being sent while the re-login retry is
					// pending; a final failure archives the card and shows the local path taken
					// from msg.obj.
					if (statusCode == 401 && !uploadRetried) {
						uploadRetried = true;
						LoginAct.getLoginInfo(context);
						uploadAttach(path,taskId,isTurn);
						return;
					} else {
						uploadRetried = false;
					}
					Log.e("TabTaskAct uploadAttach", "上传附件失败：statusCode=" + statusCode + "error: "+ error.toString());
					handler.obtainMessage(UPFILEFAIL, path).sendToTarget();
				}
				
			});
		} else {
			handler.sendEmptyMessage(NOTFANDFILE);
		}
	}
	
	public static final int UPFILEFAIL = 1214;
	public static final int UPFILESUCCESS = 1215;
	
	/**
	 * Toggles the overlay by the stored flag: when no overlay is recorded as shown it is added,
	 * otherwise the current one is removed.
	 */
	private void createUploadView(Context context) {
		this.isCreate = SharedPreUtils.getBooleanSharePre(context, "isCreateView", "isCreate");
		try {
			if (this.isCreate == false) {
				showUploadAttView(context);
			}else {
				removeUploadView(context);
			}
		}catch(Exception e ) {
			e.printStackTrace();
		}
    }
    /**
     * Does nothing before the first overlay was shown; a failed removal is printed and leaves the
     * stored flag set.
     */
    private void removeUploadView(Context context) {
    	if (this.wm!=null) {
    		try {
    			this.wm.removeView(this.popUploadView);
    			SharedPreUtils.setBooleanSharePre(context, "isCreateView", "isCreate", false);
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
		}
    }
    
    /**
     * Adds the progress layout as a full-screen window of type TYPE_PHONE that takes no focus and
     * does not make touches outside it modal. The flag is stored before the view is added.
     */
    private void showUploadAttView(Context context) {
    	 this.isCreate = true;
    	 SharedPreUtils.setBooleanSharePre(context, "isCreateView", "isCreate", isCreate);
    	 this.wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         this.params = new WindowManager.LayoutParams();  
        this. params.gravity = Gravity.CENTER;
        this.params.type = LayoutParams.TYPE_PHONE;
        this.params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;  
        this.params.format = 1; 
        this.params.height= ViewGroup.LayoutParams.FILL_PARENT;
        this.params.width= ViewGroup.LayoutParams.FILL_PARENT;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popUploadView = this.inflater.inflate(R.layout.progress_dialog_layout, null);
        this.upBar = (ProgressBar) this.popUploadView.findViewById(R.id.uploadbar);
        this.wm.addView(this.popUploadView,this.params);
	}
    
    /**
     * Closes the recording popup and the overlay window together with the activity, since the
     * overlay was added directly to the WindowManager.
     */
    @Override
    protected void onDestroy() {
    	dismiss();
    	removeUploadView(this.context);
    	super.onDestroy();
    }
	
	
    
    private TextView popLinear;
    private TypegifView gifView;
	private boolean isRecorder = false;
    /**
     * Builds the recording popup, shows it, starts recording and wires its buttons. Stop uploads
     * the file the same way createAudioIngBtn does; Cancel asks for confirmation, stops the
     * recorder and archives the card.
     */
    private void showWindow(View parent) {
        if (popupWindow != null && popupWindow.isShowing()) {
            dismiss();
        }
        View view = null;
		 if (popupWindow == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 引入窗口配置文件
            view = inflater.inflate(R.layout.recorder_layout, null);
            // Alpha 100 out of 255 makes the popup background partly transparent; the two buttons
            // get the same alpha below.
            view.getBackground().setAlpha(100);//设置0-255透明度
            // 创建PopupWindow对象
            popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            }
        // 不获取焦点
        popupWindow.setFocusable(false); 
        // 点击窗口外边窗口不消失
        popupWindow.setOutsideTouchable(false); 

         recordTimerTex = (TextView) view.findViewById(R.id.record_timer_tex);
         gifView = (TypegifView) view.findViewById(R.id.gifView1);
        stopButton = (Button) view.findViewById(R.id.StopButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        stopButton.getBackground().setAlpha(100);
        cancelButton.getBackground().setAlpha(100);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int xPos = windowManager.getDefaultDisplay().getWidth(); 
        Log.i("coder", "xPos:" + xPos);
        
        popupWindow.showAsDropDown(parent, xPos, 0);
        startRecord();
        stopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					dismiss();
					stopRecord();
					class AddRunnable implements Runnable{
						@Override
						public void run() {
							if (!path.equals("")) {
								handler.sendEmptyMessage(SHOWPROUPLOADPW);
								handler.post(new Runnable() {
									@Override
									public void run() {
										uploadAttach(path, taskId,true);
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
				AlertDialog.Builder ad=new AlertDialog.Builder(context);   
		        ad.setTitle("温馨提示");   
		        ad.setMessage("是否取消录音任务! ");   
		        ad.setIcon(android.R.drawable.ic_dialog_info);   
		        // On confirmation the card created for this recording is archived, whether or not
		        // the popup was still showing.
		        ad.setPositiveButton("确定", new DialogInterface.OnClickListener()   
		        {   
		             public void onClick(DialogInterface dialog, int i)   
		             {   
		            	if (popupWindow != null) {
		 					dismiss();
		 					stopRecord();
		 				}
		            	//取消录音时归档此任务
		            	archiveCard(taskId);
		             }   
		        });   
		        ad.setNegativeButton("取消", new DialogInterface.OnClickListener()   
		        {   
		             public void onClick(DialogInterface dialog, int i)   
		             {   
		                
		             }   
		        });
		        ad.create().show(); 
			}
		});
    }
    
    /**
     * Clearing popupWindow is how the timer runnable tells that no popup recording is active.
     */
    public void dismiss() {
        if (popupWindow != null) {
        	popupWindow.setFocusable(false);
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
	
    
	/**
	 * 开始录音
	 */
	private void startRecord() {
		// Each recording gets a fresh name and a path under the current taskId; path must be set
		// before initMp3Recorder because the recorder writes to it.
		tempAttachmentName = SpUtils.getUserName()+"-android-"+DateUtils.getNowStr()+".mp3";
		path = Utils.generateAttachmentPath(taskId,tempAttachmentName);
		initMp3Recorder();
		recorder.start();
	}
	
	/**
	 * 停止录音
	 */
	private void stopRecord() {
		// Also cancels the one-second ticker; if no recorder was ever created, the exception is
		// printed and ignored.
		try {
		    recorder.stop();
		    handler.removeCallbacks(runnable);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * 初始化录音机
	 */
	private void initMp3Recorder() {
		// Resets the counter and label, and schedules the first tick one second from now.
		recordSeconds = 0;
		recorder = new MP3Recorder(path, 8000);
		recorder.setHandle(handler);
		handler.postDelayed(runnable, 1000);
		recordTimeTv.setText( "00:00:00");
	}
    /**
     * Runs on the main thread. Background code only posts these codes, and every dialog, view and
     * adapter change happens here.
     */
    Handler handler = new Handler() {   //内部类   
        public void handleMessage(android.os.Message msg) {   
            switch (msg.what) {
            	// Code 11 is not one of the named constants in this class; it only shows a toast.
            	case 11:
            		ShowToastMsgUtils.showTaskQueueMsg(context, 1000,"您的手机没有软件可以打开此类型文件！");
            		break;
            	case SHOWDIALOG:
					proDialog.show();
					break;
				// Closing the dialog also completes the pull-to-refresh animation, so any request
				// that ends with REMOVEDIALOG ends the pull.
				case REMOVEDIALOG:
					proDialog.dismiss();
					onrefreshFinish();
					break;
				case REFREISHDATE:
					onrefreshFinish();
					boolean isDueYetChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isDueYetChecked");
					adapter.refresh(tasks);
					break;
				case NOTNETWORKDIALOG:
					CustomDialog.showSetNetWorksDialog(context);
					break;
				case FRISTSETDATE:
					adapter.refresh(tasks);
					break;
				// msg.obj carries the local file path from uploadAttach; the card archived is
				// whatever taskId holds now.
				case UPFILEFAIL:
					archiveCard(taskId);
					removeUploadView(context);
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000,"附件上传失败！");
					//本地存放点
					ShowToastMsgUtils.showTaskQueueMsg(context, 2000,"附件存放目录："+msg.obj);
					break;
				case UPFILESUCCESS:
					removeUploadView(context);
				break;
				case NOTFANDFILE:
					removeUploadView(context);
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000,"取消上传附件！");
					break;
				// Goes through the toggle, so this code removes the overlay when one is already
				// recorded as shown.
				case SHOWPROUPLOADPW:
					createUploadView(context);
				break;
				// Any failure here, such as no overlay having been inflated yet, is printed and
				// ignored.
				case UPDATEPROGRESSNUM:
					try {
						upBar.setMax(msg.arg2);
						upBar.setProgress(msg.arg1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
				// Formats recordSeconds as hours, minutes and seconds; for example, 3725 gives 5
				// seconds, 62 minutes, so 1 hour and 2 minutes, shown as 01:02:05.
				case TIMERTASK:
				{
					int time = recordSeconds;
					int seconds = time % 60;   
		            int minutes = time / 60;   
		            int hour = minutes/60;
		            minutes %= 60;  
		            recordTimerTex
		                    .setText(String.format("%02d:%02d:%02d", hour, minutes, seconds));
				}
				break;
            }   
        }   
    };
    
    /**
     * Timer tick: advances the count, updates the label and reschedules itself every second. When
     * the count reaches Setting.RECORDERTIME while the popup shows, it closes the popup, uploads
     * the finished file without opening the card, and starts a new recording.
     */
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // handler自带方法实现定时器
            recordSeconds++;
            int time = recordSeconds;
            int seconds = time % 60;   
            int minutes = time / 60; 
            int hour =  minutes/60;
            minutes %= 60;  
            recordTimeTv.setText(String.format("%02d:%02d:%02d", hour, minutes, seconds));
            handler.postDelayed(this, 1000);
            if (recordSeconds >= Setting.RECORDERTIME
            		) {
				if (popupWindow != null) {
					dismiss();
					// stopRecord removes the tick reposted above, so only the one scheduled by
					// startRecord's initMp3Recorder stays queued.
					stopRecord();
					if (!path.equals("")) {
						createUploadView(context);
						uploadAttach(path, taskId,false);
					}
					startRecord();
				}
			}
        }
    };


	/**
	 * Picks up a Task passed as the "tv1" extra, removing the extra so the same intent does not
	 * save it again, then saves it and rebuilds the list on a pool thread with both filters off.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Intent intent = getIntent();
		try {
			final Task task = (Task) intent.getExtras().get("tv1");
			if (task != null) {
				intent.removeExtra("tv1");
				class OnResumeRunnable implements Runnable{
					@Override
					public void run() {
						handler.sendEmptyMessage(SHOWDIALOG);
						db.save(task);
						tasks = searchSortByDuetime(false, false);
						handler.sendEmptyMessage(REFREISHDATE);
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				}
				ThreadPoolUtils.execute(new OnResumeRunnable());
			}
			// Then notifies the activity registered as "TabMainAct" with code 2 and a null "tv1".
			// With no extras, getExtras returns null and the catch skips this call too.
			map.put("tv1", null);
			TabUtil.getActivityByName("TabMainAct").onRefresh(2,map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so every instance of this activity shares the same map.
	 */
	private static HashMap<String, Object> map = new HashMap<String, Object>(); 
	@Override
	public void onPause() {
		super.onPause();
		// Closes any progress dialog left open when the activity goes to the background.
		handler.sendEmptyMessage(REMOVEDIALOG);
		MobclickAgent.onPause(this);
	
	}
	
	/**
	 * Builds the card listing URL for refreshType; HEADER and FOOTER add a utime parameter from
	 * topUtimeString or endUtimeString, and a build failure returns null.
	 */
	private String buildurl(){
	   String url = null;
	   switch (refreshType) {
	    case NORMAL:
		url = WebApi.DOMIAN + "/card/all?"+ "communityId="+ SpUtils.getCummunityid();
		break; 
	    case HEADER:
		url=WebApi.DOMIAN + "/card/all?"+ "communityId="+ SpUtils.getCummunityid()+"&utime="+topUtimeString;
		break;
	    case FOOTER:
		 url=WebApi.DOMIAN + "/card/all?"+ "communityId="+ SpUtils.getCummunityid()+"&utime="+endUtimeString;
		break;
	    }
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		return finalUrlString;
	}

	/**
	 * Pulling up loads nothing more; it only ends the footer animation.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshType=FOOTER;
		onrefreshFinish();
	}

	/**
	 * Pulling down re-fetches from the server for the saved due filter; the fetch's REMOVEDIALOG
	 * and REFREISHDATE end the animation through onrefreshFinish.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshType=HEADER;
		boolean isDueYetChecked = SharedPreUtils.getBooleanSharePre(context, "taskFile", "isDueYetChecked");
		if (isDueYetChecked) {
			getFinishedData();
		}else {
			getUnFinishedData();
		}
	}
	
	/**
	 * refreshType keeps the last pull's value, so later dialog dismissals also call the matching
	 * complete method; NORMAL calls nothing.
	 */
	private void onrefreshFinish(){
		if(refreshType == HEADER){
			
			mPullToRefreshView.onHeaderRefreshComplete();
		}else if(refreshType == FOOTER){
			
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
	
	
	/**
	 * Runs on a pool thread at startup: loads the cached list with both filters off and asks the
	 * server only if the cache is empty.
	 */
	class InitDataRunnable implements Runnable {
		@Override
		public void run() {
			handler.sendEmptyMessage(SHOWDIALOG);
			tasks = searchSortByDuetime(false, false);
			// An empty cache while offline shows the network dialog and leaves the list empty.
			if (tasks.isEmpty()) {
				if (online.online()) {
					getUnFinishedData();
				}else {
					handler.sendEmptyMessage(NOTNETWORKDIALOG);
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
			}else {
				handler.sendEmptyMessage(FRISTSETDATE);
				handler.sendEmptyMessage(REMOVEDIALOG);
			}
		}
	}
}
