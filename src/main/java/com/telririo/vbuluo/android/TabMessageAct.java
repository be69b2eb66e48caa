/*
 * Shows a community's notifications as one list, with unread groups first and read ones after,
 * built from a local SQLite table named notification that is filled from the server. onCreate
 * starts the websocket service, registers a broadcast receiver and posts GETDATA. getdata queries
 * the table for the current filter (toMe keeps action types 22 and 7, otherwise all other types);
 * when nothing matches, it fetches the list over HTTP, stores it and posts GETDATA again.
 * Background threads reach the views only through messages on the shared handler. Tapping a row
 * opens its target screen and, half a second later, marks it read locally and on the server; the
 * unread badge on the main tab is computed from the same table.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.CheckList;
import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.Message;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.model.NotificationMyItem;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.WSMessage;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.service.WebSocketService;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.MessageAdapter;
import com.telririo.vbuluo.ui.view.NotificationCategoryPop;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知应用
 * 
 */
public class TabMessageAct extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Holds the activity itself, so the anonymous callbacks below can pass a Context without
	 * qualifying this.
	 */
	private Context context = TabMessageAct.this;
	private ListView listView;
	private MessageAdapter adapter;
	private DataReceiver dataReceiver;
	// 筛选pop
	private NotificationCategoryPop notificationCategoryPop;
	private Button sortNotificationButton;
	private TextView commentsToMe;
	private TextView commentsOther;
	// 未读信息提示点
	private TextView haveUnRead;
	private List<NotificationMyItem> dbitems = new ArrayList<NotificationMyItem>();
	private List<NotificationMyItem> dbitemsReaded = new ArrayList<NotificationMyItem>();
	private List<NotificationMyItem> dbitemsUnReaded = new ArrayList<NotificationMyItem>();
	/**
	 * Holds the notifications outside types 22 and 7, set by onResume and by the receiver;
	 * clicking the other-comments tab writes them into the table before reloading.
	 */
	private List<NotificationMyItem> otherMessage = new ArrayList<NotificationMyItem>();
	/**
	 * Holds exactly what the adapter shows: itemsUnReaded followed by itemsReaded, rebuilt in that
	 * order after each change so readedPoiton stays the first read index.
	 */
	private List<Message> items = new ArrayList<Message>();
	private List<Message> itemsReaded = new ArrayList<Message>();
	private List<Message> itemsUnReaded = new ArrayList<Message>();
	private FinalHttp finalHttp;
	private int unReadNum = 0;
	private Community community; 

	private RelativeLayout topbarLayout = null;
	private TextView actionBarTex = null;
	
	/**
	 * Codes for the shared handler; they must stay distinct from the private codes 774 to 778 and
	 * from the literal 777.
	 */
	public final static int SHOWDIALOG = 1112;
	public final static int REMOVEDIALOG = 1113;
	public final static int REFREISHDATA = 1114;
	public final static int GETDATA = 1115;
	public final static int SETDATA = 1116;
	public final static int ONREFRESHFINISH = 1117;
	
	public final static int SETNETWORK = 1118;
	//设置消息筛选标题
	public final static int SETSELECTMESTYPE = 1119;
	
	/**
	 * Index in items where the read rows begin, which always equals itemsUnReaded.size() after
	 * each rebuild; being public and static, it is shared by every instance.
	 */
	public static int readedPoiton;
	private IProgressDialog proDialog;
	private FinalDb db=null;

	/**
	 * Both turn counters are reset to 0 whenever getdata finds stored rows for the matching
	 * filter.
	 */
	private int toMeLoadTurn = 0;
	private int toAllLoadTurn = 0;
	/**
	 * Allows one 401 retry per failure chain in getdataFromServer; a success or a second failure
	 * clears it.
	 */
	private boolean listRetried = false;
	
	private CheckNetwork online = null;
	
	private String[] readMessage = { "设为未读" };
	private String[] unReadMessage = { "设为已读" };
	private static final int REGISTERRECEIVER = 774;
	private static final int UNREGISTERRECEIVER = 775;
	private static final int STARTSERVICE = 776;
	private static final int SETHAVEUNREAD = 778;
	/**
	 * Selects the action-bar title in SETSELECTMESTYPE; only values 0 to 5 change the text.
	 */
	private int messageType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order matters: allItems must be non-null before any server reply is parsed, and
		// init must bind the views before setclick and the colour calls use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_message_layout);
		TabUtil.addActivitys(this);
		finalHttp = new FinalHttp();
		// The progress dialog is attached to the parent activity, the one getParent returns when
		// this screen is embedded in another activity.
		proDialog = new IProgressDialog(this.getParent());
		online = new CheckNetwork(context);
		db = FinalDb.create(context,"vbuluo2",false);
		community = new Community();	
		allItems = new ArrayList<NotificationMyItem>();
		init();
		setclick();
		// toMe starts true, so the "to me" tab is highlighted red on first display.
		if (toMe) {
			commentsToMe.setTextColor(Color.RED);
			commentsOther.setTextColor(Color.BLACK);
		} else {
			commentsOther.setTextColor(Color.RED);
			commentsToMe.setTextColor(Color.BLACK);
		}
		//获取社区等级
		getCommunityInfo();
		// The first load is handed to the main thread through GETDATA. Its results reach the
		// views only through handler messages (SETDATA, REMOVEDIALOG).
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The thread only posts GETDATA, so getdata itself runs on the main thread, after
				// onCreate has returned.
				handler.sendEmptyMessage(GETDATA);
			}
		}).start();
		// The service start and the receiver registration go through the same handler queue, so
		// they also run after onCreate returns.
		handler.sendEmptyMessage(STARTSERVICE);
		handler.sendEmptyMessage(REGISTERRECEIVER);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Sets the SQL fragment that getdata and the receiver splice into their queries; call it
	 * whenever toMe may have changed. With toMe false, the fragment is "(actionType<>22 and
	 * actionType<>7)", the complement of the "to me" set.
	 */
	private void getTypeString(){
		if (toMe) {
			toMeString = "(actionType=22 or actionType=7)";
		} else {
			toMeString = "(actionType<>22 and actionType<>7)";
		}			
	}
	
	/**
	 * Binds the views, sizes the top bar, sets the list's entry animation and makes this activity
	 * the pull-to-refresh listener for both ends.
	 */
	private void init() {		
		topbarLayout = (RelativeLayout)findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		// The view's own params object is changed in place, so no setLayoutParams call follows;
		// the height is the dp value in Setting.TOPTABHEIGHT converted to pixels.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		
		sortNotificationButton = (Button) findViewById(R.id.sortnotification);
		actionBarTex = (TextView)findViewById(R.id.actionBarTex);
		listView = (ListView) findViewById(R.id.list);
		commentsToMe = (TextView) findViewById(R.id.comments_to_me);
		commentsOther = (TextView) findViewById(R.id.other_comments);
		haveUnRead = (TextView) findViewById(R.id.unread_message_dot);
		// 动画
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		// A delay of 0.5 starts each row half an animation duration after the one before it.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		listView.setLayoutAnimation(controller);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
	    mPullToRefreshView.setOnFooterRefreshListener(this);
	    mPullToRefreshView.addBottomWidget();
	}

	private void setclick() {
		// A row flagged isSetAllReaded acts as a "mark all read" command; any other row opens its
		// target screen and is then marked read.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				String sql;
				if (items.get(arg2).isSetAllReaded()) {
					// Needs the network because the server is told afterwards; offline, only the
					// network settings dialog appears and nothing changes.
					if (online.online()) {
						handler.sendEmptyMessage(SHOWDIALOG);						
						// Walks from the end, so removing the current element does not shift the
						// elements still to visit; adding each one at index 0 while going
						// backwards keeps their order at the head of itemsReaded.
						for (int i = itemsUnReaded.size()-1; i > 0; i--) {
							itemsUnReaded.get(i).setRead(true);
							itemsUnReaded.get(i).setMarkread(1);
							itemsUnReaded.get(i).setCounts(0);
							Message myItem = itemsUnReaded.get(i);
							itemsReaded.add(0, myItem);
							itemsUnReaded.remove(myItem);
						}						
						// One statement marks every stored notification of the community as read,
						// whichever filter is showing.
						sql = "update notification set markread = 1 where communityId="
									+ SpUtils.getCummunityid();
						db.update(sql);
						items.clear();
						items.addAll(itemsUnReaded);
						items.addAll(itemsReaded);
						adapter = new MessageAdapter(context, items);
						listView.setAdapter(adapter);
						// Every row moved above counts as read now, so the read section starts at
						// the size of what is left unread.
						readedPoiton = itemsUnReaded.size();
						TabMainAct.unreadNum.setVisibility(View.GONE);
						// setAllread posts to the server, and both of its callbacks dismiss the
						// dialog shown above.
						setAllread();
						
					} else {
						CustomDialog.showSetNetWorksDialog(context);
					}
				} else {
					// The objectId is narrowed to int and passed as "noteId" or "cardId",
					// depending on the branch.
					int iid = (int) items.get(arg2).getObjectId();
					// Routing by type: objectType 9 with actionType 22 opens the note's comments
					// with flag 0; other type 9 rows open the note detail; types 3 and 12 open
					// card comments with flag 1; type 7 opens the team's boards. Any other type
					// opens nothing but is still marked read below.
					if ((items.get(arg2).getObjectType() == 9)
							&& (items.get(arg2).getActionType() == 22)) {
						long teamId = items.get(arg2).getTeamId();
						Team team = new Team();
						team.setTeamId(Integer.parseInt(String.valueOf(teamId)));
						startActivity(new Intent(context, CommentAct.class)
								.putExtra("noteId", iid).putExtra("team", team).putExtra("flag", 0));
					} else if ((items.get(arg2).getObjectType() == 9)) {
						long teamId = items.get(arg2).getTeamId();
						Team team = new Team();
						team.setTeamId(Integer.parseInt(String.valueOf(teamId)));
						startActivity(new Intent(context, NoteDetailAct.class)
								.putExtra("team", team).putExtra("noteId", iid));
					} else if ((items.get(arg2).getObjectType() == 3)
							|| (items.get(arg2).getObjectType() == 12)) {
						startActivity(new Intent(context, CommentAct.class).putExtra("cardId", iid)
								.putExtra("flag", 1));
					} else if ((items.get(arg2).getObjectType() == 7)) {
						Team team = new Team();
						long teamId = items.get(arg2).getTeamId();
						String teamName = items.get(arg2).getTeamName();
						team.setTeamId(Integer.parseInt(String.valueOf(teamId)));
						team.setTeamName(teamName);
						Intent intent = new Intent(context, TeamBoardsAct.class);
						intent.putExtra("team", team);
						startActivity(intent);
					}
					// Marking read waits 500 ms so the detail screen starts first. The row is
					// taken at click time, so the tapped row is the one marked.
					final Message clickedItem = items.get(arg2);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// Rows that are already read are left alone. An unread row moves to
							// the head of the read part, the list is rebuilt, and the table, the
							// server, the badge and the adapter are updated in turn.
							if (clickedItem.getMarkread() != 1) {
								clickedItem.setRead(true);
								clickedItem.setMarkread(1);
								clickedItem.setCounts(0);
								itemsReaded.add(0, clickedItem);
								itemsUnReaded.remove(clickedItem);
								Message notificationMyItem = clickedItem;
								items.clear();
								items.addAll(itemsUnReaded);
								items.addAll(itemsReaded);
								readedPoiton = itemsUnReaded.size();
								// Matches on objectId only, so every stored notification about
								// that object is marked read, not just the tapped one.
								String sql = "update notification set markread = 1 where communityId="
										+ SpUtils.getCummunityid() + " and objectId="
										+ notificationMyItem.getObjectId();
								db.update(sql);
								setRead(notificationMyItem);
								setUnReadMessageDot();
								// Reuses the current adapter here, whereas the mark-all path
								// builds a new one.
								adapter.refresh(items);
								listView.invalidate();
							}
						}
					}, 500);
				}
			}
		});

		// 评论我的
		commentsToMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// toMe is set before posting, so the runnable, getTypeString and the SQL all see
				// the new filter.
				toMe = true;
				handler.sendEmptyMessage(SHOWDIALOG);
				// SHOWDIALOG was queued first, so the dialog is shown before the colour change and
				// the reload run.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (toMe) {
							commentsToMe.setTextColor(Color.RED);
							commentsOther.setTextColor(Color.BLACK);
						} else {
							commentsOther.setTextColor(Color.RED);
							commentsToMe.setTextColor(Color.BLACK);
						}
						getdata();
					}
				});
			}
		});
		// 其他评论
		commentsOther.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				toMe = false;
				handler.sendEmptyMessage(SHOWDIALOG);
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (toMe) {
							commentsToMe.setTextColor(Color.RED);
							commentsOther.setTextColor(Color.BLACK);
						} else {
							commentsOther.setTextColor(Color.RED);
							commentsToMe.setTextColor(Color.BLACK);
						}
						
						// Loads the stored "other" rows so that each element of otherMessage can
						// be matched by notificationId.
						List<NotificationMyItem> myitems = null;
						myitems = db
								.findAllByWhere(
										NotificationMyItem.class,
										"communityId = "
												+ SpUtils.getCummunityid()
												+ " and actionType<>22 and actionType<>7");
						// 777 hides the unread dot, because the user is now looking at the other
						// tab.
						handler.sendEmptyMessage(777);
						// Updates by notificationId: an element already in the table is updated, a
						// new one is saved. For example, with otherMessage ids {5, 6} and stored
						// {5}, id 5 is updated and id 6 is saved.
						for (NotificationMyItem n1 : otherMessage) {
							boolean ishas = false;
							for (NotificationMyItem n2 : myitems) {
								if (n1.getNotificationId() == n2
										.getNotificationId()) {
									ishas = true;
								}
							}

							// 判断是否存在若存在则修改不存在则保存
							if (ishas == false) {
								// Every stored row gets its detail rebuilt by messageText with
								// "<br />" removed, the same as on every other save path.
								n1.setDetail(messageText(n1).replaceAll("<br />", ""));
								db.save(n1);
							} else {
								n1.setDetail(messageText(n1)
										.replaceAll("<br />", ""));
								db.update(n1,
										"notificationId = "
												+ n1.getNotificationId());
							}
						}
						// Reloads only after the writes above, so the freshly stored rows appear
						// in the list.
						getdata();
					}
				});

			}
		});
		
	}

	/**
	 * Chooses the list URL from refreshType and toMe, then signs it with the stored token and
	 * secret; if signing throws, the result is null.
	 */
	private String buildurl() {
		String url = null;
		String finalUrlString = null;
		switch (refreshType) {
		// NORMAL asks for the first 50 rows from offset 0: notifType "at%2Ccomment" (a URL-encoded
		// comma) for the "to me" filter, "other" otherwise.
		case NORMAL:
			if (toMe) {
				url = WebApi.DOMIAN
						+ "/notification/list?cid=" + SpUtils.getCummunityid()
						+ "&detail=true&dir=true&source=web&offset=0&psize=50&notifType=at%2Ccomment&includeCount=true";
			} else {
				url = WebApi.DOMIAN
						+ "/notification/list?cid=" + SpUtils.getCummunityid()
						+ "&detail=true&dir=true&source=web&offset=0&psize=50&notifType=other&includeCount=true";
			}
			break;
		case HEADER:
		case FOOTER:
				// A header refresh asks for the first page of the current filter, the same query
				// as NORMAL.
				if (refreshType == HEADER) {
					url = WebApi.DOMIAN
							+ "/notification/list?psize=50&utime="
							+ topUtimeString
							+ "&dir=true&detail=true&cid="
							+ SpUtils.getCummunityid();
					if (toMe) {
						url = WebApi.DOMIAN
								+ "/notification/list?cid="
								+ SpUtils.getCummunityid()
								+ "&detail=true&dir=true&source=web&offset=0&psize=50&notifType=at%2Ccomment&includeCount=true";
					} else {
						url = WebApi.DOMIAN
								+ "/notification/list?cid="
								+ SpUtils.getCummunityid()
								+ "&detail=true&dir=true&source=web&offset=0&psize=50&notifType=other&includeCount=true";
					}
				} else if (refreshType == FOOTER) {
					url = WebApi.DOMIAN + "/notification/list?psize=50&utime="
							+ endUtimeString + "&dir=false&detail=true&cid="
							+ SpUtils.getCummunityid();
				}
			break;
		default:
			break;
		}
		finalUrlString = null;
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
	 * GETs the list, then parses it and writes the table on a worker thread; a non-empty reply
	 * posts GETDATA so the list is read back from the table on the main thread. Offline, it only
	 * clears the dialog and refresh state and shows the network dialog.
	 */
	private void getdataFromServer(final String finalUrlString) {
		if (online.online()) {
			finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					listRetried = false;
					final String jsonStr = t.toString();
					// Parsing and database writes happen off the main thread; this callback
					// returns at once, so ONREFRESHFINISH below is sent before they finish.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
							
								List<NotificationMyItem> items = JsonTools.gson
										.fromJson(jsonStr, Notifications.class)
										.getNotifiList();
								// Only a non-empty reply posts GETDATA. Because getdata fetches
								// again whenever its query finds nothing, posting after an empty
								// reply would repeat the request.
								if (!items.isEmpty()) {
									// allItems holds every stored row of the community from the
									// last getdata, and is used to choose between save and update
									// by notificationId.
									if (!allItems.isEmpty()) {
										for (NotificationMyItem n1 : items) {
											boolean ishas = false;
											for (NotificationMyItem n2 : allItems) {
												if (n1.getNotificationId() == n2
														.getNotificationId()) {
													ishas = true;
												}
											}

											// 判断是否存在若存在则修改不存在则保存
											if (ishas == false) {
												n1.setDetail(messageText(n1).replaceAll(
														"<br />", ""));
												db.save(n1);
											} else {
												n1.setDetail(messageText(n1)
														.replaceAll("<br />",
																""));
												db.update(
														n1,
														"notificationId = "
																+ n1.getNotificationId());
											}
										}
									} else {
										// Nothing was known locally, so every row is saved without
										// a lookup.
										for (NotificationMyItem n1 : items) {
											n1.setDetail(messageText(n1)
													.replaceAll("<br />", ""));
											db.save(n1);
										}
									}									
									handler.sendEmptyMessage(GETDATA);									
								} 
								//去除加载对话框
								handler.sendEmptyMessage(REMOVEDIALOG);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(REMOVEDIALOG);
							}
							
						}
					}).start();

					handler.sendEmptyMessage(ONREFRESHFINISH);
					super.onSuccess(t);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					handler.sendEmptyMessage(ONREFRESHFINISH);
					// A 401 triggers a fresh login and one retry with a newly signed URL.
					if (errorNo == 401 && !listRetried) {
						// The flag is set before the retry, so a second 401 takes the else branch
						// instead of retrying again.
						listRetried = true;
						LoginAct.getLoginInfo(context);
						getdataFromServer(buildurl());
					} else {
						// Clearing the flag lets the next independent request use its own single
						// retry.
						listRetried = false;
					}
					//去除加载对话框
					handler.sendEmptyMessage(REMOVEDIALOG);
					super.onFailure(t, errorNo, strMsg);
				}
			});
		} else {
			handler.sendEmptyMessage(REMOVEDIALOG);
			handler.sendEmptyMessage(ONREFRESHFINISH);
			handler.sendEmptyMessage(SETNETWORK);
		}

	}

	 /**
	  * Fetches the community's basic info and copies each field into the community object and
	  * SpUtils. Each 401 calls LoginAct.getLoginInfo and repeats the request.
	  */
	 private void getCommunityInfo() {
			String finalUrlString = null;
			try {
				finalUrlString = HmacUtil.buildAccessRequestURL(
						SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
						WebApi.DOMIAN + "/community/basicinfo");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DecoderException e) {
				e.printStackTrace();
			}

			finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					try {
						// A missing key throws JSONException: fields set before it keep their new
						// values, and those after it, including the dialog removal, are skipped.
						JSONObject jsonObject = new JSONObject(t.toString());
						community.setComboId(jsonObject
								.getInt("comboId"));
						SpUtils.setComboId(jsonObject
								.getInt("comboId"));
						community.setCreateTime(jsonObject
								.getString("createTime"));
						SpUtils.setCreateTime(jsonObject
								.getString("createTime"));
						community.setMemberCount(jsonObject
								.getInt("memberCount"));
						SpUtils.setMemberCount(jsonObject
								.getInt("memberCount"));
						community.setTeamCount(jsonObject.getInt("teamCount"));
						SpUtils.setTeamCount(jsonObject.getInt("teamCount"));
						community.setRemainingSum(jsonObject
								.getInt("remainingSum"));
						SpUtils.setRemainingSum(jsonObject
								.getInt("remainingSum"));
						SpUtils.setCtype(jsonObject.getInt("ctype"));
						SpUtils.setRole(jsonObject.getInt("role"));
						SpUtils.setCummunityName(jsonObject.getString("name"));
						//设置上传图片的类型
						SpUtils.setUploadType(jsonObject.getInt("uploadType"));
						// expiration is read only when comboId is nonzero.
						if (community.getComboId() != 0) {
							SpUtils.setExpiration(jsonObject
									.getString("expiration"));
						}
						handler.sendEmptyMessage(REMOVEDIALOG);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					if (errorNo == 401) {
						LoginAct.getLoginInfo(context);
						getCommunityInfo();
					}
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}
	 
	/**
	 * Builds two UNION queries over the table, one of unread groups with counts and one of read
	 * groups, and stores their results in itemsUnReaded and itemsReaded. If either has rows, it
	 * posts SETDATA; otherwise it fetches from the server.
	 */
	private void getdata() {
		// Must come first, so toMeString matches the current toMe.
		getTypeString();
		handler.sendEmptyMessage(SHOWDIALOG);
		// For object types 1, 3, 7, 9 and 12, unread rows are grouped per objectId, with count(*)
		// as counts, giving one row per object. For example, three unread notifications about card
		// 42 become one row with counts 3.
		String boardUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ " and objectType == 1 and markread==0 and "
				+ toMeString + " order by createTime)  group by objectId union ";
		String cardUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ "  and objectType == 3 and markread==0 and "
				+ toMeString + " order by createTime) group by objectId union ";
		String teamUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ "  and objectType == 7 and markread==0 and "
				+ toMeString + " order by createTime) group by objectId union ";
		String noteUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ "  and objectType == 9 and markread==0 and "
				+ toMeString + " order by createTime) group by objectId union ";
		String type12UnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ "  and objectType == 12 and markread==0 and "
				+ toMeString + " order by createTime) group by objectId union ";
		// All other object types are grouped per objectType instead. The trailing ORDER BY
		// createTime DESC applies to the whole compound query.
		String otherTypesUnreadSql = "select count(*) as counts , * from (select * from notification where markRead=0 and communityId = "
				+ SpUtils.getCummunityid()
				+ " order by createTime) where objectType !=1 AND objectType != 3 AND objectType != 7  AND objectType != 9 AND objectType != 12 and markread==0 and "
				+ toMeString + " group by  objectType  order by createTime DESC";

		// Same grouping as the unread query; HAVING markRead=1 keeps a group only when its
		// returned row is read.
		StringBuilder strReadSQL = new StringBuilder();
		strReadSQL.append("select * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ " order by createTime) "
				+ "where objectType == 1 and "
				+ toMeString
				+ " group by objectId having markRead=1 union ");
		strReadSQL.append("select * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ " order by createTime) "
				+ "where objectType == 3 and "
				+ toMeString
				+ " group by objectId having markRead=1 union ");
		strReadSQL.append("select * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ " order by createTime) "
				+ "where objectType == 7 and "
				+ toMeString
				+ " group by objectId having markRead=1 union ");
		strReadSQL.append("select * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ " order by createTime) "
				+ "where objectType == 9 and "
				+ toMeString
				+ " group by objectId having markRead=1 union ");
		strReadSQL.append("select * from (select * from notification where communityId = "
				+ SpUtils.getCummunityid()
				+ " order by createTime) "
				+ "where objectType == 12 and "
				+ toMeString
				+ " group by objectId having markRead=1 union ");
		strReadSQL.append("select * from (select * from notification where markRead=1 and communityId = "
				+ SpUtils.getCummunityid()
				+ " order by createTime) "
				+ "where objectType !=1 AND objectType != 3 AND objectType != 7  AND objectType != 9 AND objectType != 12 and "
				+ toMeString
				+ " group by  objectType  order by createTime DESC");
		// Every part but the last ends in " union ", so otherTypesUnreadSql, which carries the
		// ORDER BY, must stay last in this concatenation.
		String unreadSql = boardUnreadSql + cardUnreadSql + teamUnreadSql + noteUnreadSql + type12UnreadSql + otherTypesUnreadSql;
		itemsUnReaded = db.findAllBySql("itemsUnReaded", unreadSql);
		itemsReaded = db.findAllBySql("itemsReaded", strReadSQL.toString());
		unReadNum = getUnreadMessage();
		// The exception is swallowed, so if this query fails, allItems keeps its previous list.
		try{
		allItems = db.findAllByWhere(NotificationMyItem.class, "communityId = "
				+ SpUtils.getCummunityid(), "updateTime desc");
		}catch(Exception e){}
		if ((itemsReaded != null && itemsReaded.size() != 0)
				|| (itemsUnReaded != null && itemsUnReaded.size() != 0)) {
			// The group counts are kept per filter, so switching tabs does not overwrite the other
			// tab's numbers.
			if (toMe) {
				toMeReadedCount = itemsReaded.size();
				toMeUnReadedCount = itemsUnReaded.size();
				toMeTotalCount = toMeReadedCount + toMeUnReadedCount;
				toMeLoadTurn = 0;
			} else {
				toAllReadedCount = itemsReaded.size();
				toAllUnReadedCount = itemsUnReaded.size();
				toAllTotalCount = toAllReadedCount + toAllUnReadedCount;
				toAllLoadTurn = 0;
			}
			// SETDATA is queued before REMOVEDIALOG, so the list is populated before the dialog
			// closes.
			handler.sendEmptyMessage(SETDATA);
			handler.sendEmptyMessage(REMOVEDIALOG);
		} else {
			handler.sendEmptyMessage(SHOWDIALOG);
			getdataFromServer(buildurl());
		}
	}

	/**
	 * Puts the unread groups first, then the read ones, updates the badge, attaches a fresh
	 * adapter and ends any pull-to-refresh in progress.
	 */
	private void setdata(){
		readedPoiton = itemsUnReaded.size();
		items.clear();
		items.addAll(itemsUnReaded);
		items.addAll(itemsReaded);
		setUnReadMessageDot();
		adapter = new MessageAdapter(TabMessageAct.this, items);
		listView.setAdapter(adapter);
		handler.sendEmptyMessage(ONREFRESHFINISH);
	}
	
	// 设为已读或未读
	private void setreadORUnread(boolean isRead, long id) {
		// POSTs read=true or read=false for one notification id; the callbacks only call through
		// to the base class, so the result does not change local state.
		String url = WebApi.DOMIAN + "/notification/" + String.valueOf(id);
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		String read = isRead ? "true" : "false";
		ajaxParams.put("read", read);
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onStart() {
				super.onStart();

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	/**
	 * Tells the server that everything about one object is read, for example data
	 * "{'objectId':42,'objectType':3}" with action marksubject. Local state is already updated
	 * before this call, and a failure does not undo it.
	 */
	private void setRead(Message message) {
		String url = WebApi.DOMIAN + "/notification";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		String action = "marksubject";
		ajaxParams.put("action", action);
		String key = "{'objectId':" + message.getObjectId() + ",'objectType':"
				+ message.getObjectType() + "}";
		ajaxParams.put("data", key);
		finalHttp.post(finalUrlString, ajaxParams, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onStart() {
				super.onStart();

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	// 一键已读
	private void setAllread() {
		// POSTs to the notification endpoint with no parameters; both callbacks only dismiss the
		// progress dialog.
		String url = WebApi.DOMIAN + "/notification";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	// 下拉刷新和加载更多view
	private PullToRefreshView mPullToRefreshView;

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 500);
	}

	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		// After 500 ms, sets HEADER so that buildurl and onrefreshFinish take the header paths;
		// refreshType stays HEADER for later requests.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				refreshType = HEADER;
				getdataFromServer(buildurl());
			}
		}, 500);

	}

	/**
	 * Under NORMAL, no refresh indicator was started, so nothing is completed.
	 */
	private void onrefreshFinish() {
		if (refreshType == HEADER) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	// list数据
	Handler handler = new Handler() {
		// Created while the activity is constructed on the main thread, so every message below
		// runs on the main looper; this is what lets worker threads update the views.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REGISTERRECEIVER:
				dataReceiver = new DataReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.telririo.vbuluo.TabMessageAct.tabMessageAction");
				registerReceiver(dataReceiver, filter);
				break;
			case UNREGISTERRECEIVER:
				unregisterReceiver(dataReceiver);
				break;
			case STARTSERVICE:
				Intent websocketintent = new Intent(context,
						WebSocketService.class);
				startService(websocketintent);
				break;
			// SETHAVEUNREAD shows the dot and then falls through to SHOWDIALOG.
			case SETHAVEUNREAD:
				haveUnRead.setVisibility(View.VISIBLE);
				// 不 break，接着显示加载对话框
			case SHOWDIALOG:
				// Skips showing the dialog when the activity is already finishing.
				if (!isFinishing()) {
					proDialog.show();
				}
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case SETNETWORK:
				CustomDialog.showSetNetWorksDialog(context);
				break;
			case REFREISHDATA:
				adapter.refresh(items);
				break;
			case GETDATA:
				getdata();
				break;
			case SETDATA:
				setdata();
				break;
			case ONREFRESHFINISH:
				onrefreshFinish();
				break;
			case SETSELECTMESTYPE:
				// Maps messageType 0 to 5 to a title; other values leave the text unchanged.
				switch (messageType) {
				case 0:
					actionBarTex.setText("消息");
					break;
				case 1:				
					actionBarTex.setText("@我的消息");
					break;
				case 2:
					actionBarTex.setText("系统消息");
					break;
				case 3:
					actionBarTex.setText("团队消息");
					break;
				case 4:
					actionBarTex.setText("指派任务消息");
					break;
				case 5:
					actionBarTex.setText("看板消息");
					break;
				default:
					break;
				}
				break;
			// 777 hides the unread dot; it is sent as a bare literal, so no named code may use
			// 777.
			case 777:
				haveUnRead.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onResume() {
		// Fetches up to 200 "other" notifications and compares their number with the stored rows
		// outside types 22 and 7, to decide whether the other tab has news.
		super.onResume();

		String finalUrlString = null;
		String url = "";
		try {
			url = WebApi.DOMIAN
					+ "/notification/list?cid="
					+ SpUtils.getCummunityid()
					+ "&detail=true&dir=true&source=web&offset=0&psize=200&notifType=other&includeCount=true";
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				final String jsonStr = t.toString();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Notifications notification = JsonTools.gson
									.fromJson(jsonStr, Notifications.class);
							List<NotificationMyItem> myitems = null;
							myitems = db
									.findAllByWhere(
											NotificationMyItem.class,
											"communityId = "
													+ SpUtils.getCummunityid()
													+ " and actionType<>22 and actionType<>7");
							List<NotificationMyItem> apiitems = JsonTools.gson
									.fromJson(jsonStr, Notifications.class)
									.getNotifiList();
							notification.getCountList();
							int apiCount = apiitems.size();
							int localCount = myitems.size();
							// If the server has more, for example 12 against 10 stored, the dot is
							// shown and otherMessage becomes the server list, which the other-tab
							// click then stores. Otherwise otherMessage is the stored list and the
							// dot is hidden.
							if (apiCount > localCount) {
								handler.sendEmptyMessage(SETHAVEUNREAD);
								otherMessage = apiitems;
							} else {
								otherMessage = myitems;
								handler.sendEmptyMessage(777);
							}
							handler.sendEmptyMessage(REMOVEDIALOG);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}).start();

				handler.sendEmptyMessage(ONREFRESHFINISH);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

		});
		// The push flag is cleared before the refresh is scheduled, so one push causes one header
		// refresh, 5 seconds later.
		if (SharedPreUtils
				.getBooleanSharePre(context, "toTabMessageAct", "isFromPush")) {
			SharedPreUtils.setBooleanSharePre(context, "toTabMessageAct",
					"isFromPush", false);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					refreshType = HEADER;
					getdataFromServer(buildurl());
				}
			}, 5 * 1000);
		}
		// On the other tab the dot stays hidden, since the user is already viewing those messages.
		if (!toMe) {
			handler.sendEmptyMessage(777);
		}
		// Analytics session tracking pairs this onResume with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregistering goes through the handler, so it runs after onDestroy returns.
		handler.sendEmptyMessage(UNREGISTERRECEIVER);
		super.onDestroy();
	}

	//广播，接收服务发送的消息
	private class DataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Handles notifications broadcast by the websocket service: it stores each one and
			// rebuilds the unread part of the list.
			if (intent.getAction().equals(
					"com.telririo.vbuluo.TabMessageAct.tabMessageAction")) {
				final WSMessage wsMessage = (WSMessage) intent.getExtras().get(
						"wsMessage");
				// Posted to the handler, so the database and view work runs on the main thread
				// after onReceive returns.
				handler.post(new Runnable() {
					
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						try {
							wsMessage.getData().setDetail(messageText(wsMessage.getData()).replaceAll("<br />", ""));
							db.save(wsMessage.getData());
							// actionType 3 shows the dot (hidden again on the other tab) and
							// reloads otherMessage from the table.
							if (wsMessage.getData().getActionType() == 3) {
								handler.sendEmptyMessage(SETHAVEUNREAD);
								if(!toMe){
									handler.sendEmptyMessage(777);
								}
								otherMessage = db
										.findAllByWhere(
												NotificationMyItem.class,
												"communityId = "
														+ SpUtils.getCummunityid()
														+ " and actionType<>22 and actionType<>7");
							}
							// Only the unread query is rebuilt here; itemsReaded keeps the rows
							// from the last getdata.
							getTypeString();
							String boardUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
									+ SpUtils.getCummunityid()
									+ " and objectType == 1 and markread==0 and "
									+ toMeString + " order by createTime)  group by objectId union ";
							String cardUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
									+ SpUtils.getCummunityid()
									+ "  and objectType == 3 and markread==0 and "
									+ toMeString + " order by createTime) group by objectId union ";
							String teamUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
									+ SpUtils.getCummunityid()
									+ "  and objectType == 7 and markread==0 and "
									+ toMeString + " order by createTime) group by objectId union ";
							String noteUnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
									+ SpUtils.getCummunityid()
									+ "  and objectType == 9 and markread==0 and "
									+ toMeString + " order by createTime) group by objectId union ";
							String type12UnreadSql = "select count(*) as counts , * from (select * from notification where communityId = "
									+ SpUtils.getCummunityid()
									+ "  and objectType == 12 and markread==0 and "
									+ toMeString + " order by createTime) group by objectId union ";
							String otherTypesUnreadSql = "select count(*) as counts , * from (select * from notification where markRead=0 and communityId = "
									+ SpUtils.getCummunityid()
									+ " order by createTime) where objectType !=1 AND objectType != 3 AND objectType != 7  AND objectType != 9 AND objectType != 12 and markread==0 and "
									+ toMeString + " group by  objectType  order by createTime DESC";
							String unreadSql = boardUnreadSql + cardUnreadSql + teamUnreadSql + noteUnreadSql + type12UnreadSql + otherTypesUnreadSql;

							itemsUnReaded = db.findAllBySql("itemsUnReaded",
									unreadSql);
							readedPoiton = itemsUnReaded.size();
							items.clear();
							items.addAll(itemsUnReaded);
							items.addAll(itemsReaded);
							setUnReadMessageDot();
							adapter = new MessageAdapter(context, items);
							listView.setAdapter(adapter);
							handler.sendEmptyMessage(REMOVEDIALOG);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	// 设置未读数，显示数量等
	public void setUnReadMessageDot(){
		// Shows the main-tab badge with the unread count as text, or hides it at zero. For
		// example, 42 shows "42", and 100 or more, such as 150, shows "99".
		unReadNum = getUnreadMessage();
		if (unReadNum > 0) {
			TabMainAct.unreadNum.setVisibility(View.VISIBLE);
			if (unReadNum >= 100) {
				TabMainAct.unreadNum.setText("99");
			} else {
				TabMainAct.unreadNum.setText(String.valueOf(unReadNum));
			}
		} else {
			TabMainAct.unreadNum.setVisibility(View.GONE);
		}
	}
	// 获取未读数量
	public int getUnreadMessage() {
		// Counts unread rows with actionType 22 or 7 only, whichever filter is showing, and reads
		// the "counts" column of the single result row.
		return db.findDbModelBySQL("select count(*) as counts from notification where markRead=0 "
				+" and (actionType=22 or actionType=7)"
				+" and communityId ="+SpUtils.getCummunityid()).getInt("counts");
	}
	
	/**
	 * Builds the display text for the object type with the matching model's formatter; types 3 and
	 * 12 both use Card, and any unlisted type gives an empty string.
	 */
	private String messageText(NotificationMyItem myItem) {
		String messageString = "";
		switch (myItem.getObjectType()) {
		case 1:
			messageString = Board.finalMessage(myItem);
			break;
		case 2:
			messageString = TList.finalMessage(myItem);
			break;
		case 3:
			messageString = Card.finalMessage(myItem);
			break;
		case 4:
			messageString = CheckList.finalMessage(myItem);
			break;
		case 6:
			messageString = Community.finalMessage(myItem);
			break;
		case 7:
			messageString = Team.finalMessage(myItem);
			break;
		case 9:
			messageString = Note.finalMessage(myItem);
			break;
		case 12:
			messageString = Card.finalMessage(myItem);
			break;
		}
		return messageString;
	}

	class Notifications {
		/**
		 * Gson target for the list reply; the field names notifiList and countList must match the
		 * JSON keys.
		 */
		ArrayList<NotificationMyItem> notifiList;

		public ArrayList<NotificationMyItem> getNotifiList() {
			return notifiList;
		}

		public void setNotifiList(ArrayList<NotificationMyItem> notifiList) {
			this.notifiList = notifiList;
		}

		public ArrayList<Integer> getCountList() {
			return countList;
		}

		public void setCountList(ArrayList<Integer> countList) {
			this.countList = countList;
		}

		ArrayList<Integer> countList;

	}

	/**
	 * Request kinds read by buildurl and onrefreshFinish; refreshType starts as NORMAL and is
	 * switched to HEADER by pull-down and push refreshes.
	 */
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	// 刷新的类型，有一般刷新，下拉刷新，上啦加载
	private int refreshType = NORMAL;
	private static final int NB_ITEMS = 10;
	/**
	 * Set in onCreate and replaced by each getdata; getdataFromServer reads it from a worker
	 * thread.
	 */
	private List<NotificationMyItem> allItems = null;
	/**
	 * Group counts written by getdata, one set per filter.
	 */
	private int toAllReadedCount;
	private int toAllUnReadedCount;
	private int toAllTotalCount;
	private int toMeReadedCount;
	private int toMeUnReadedCount;
	private int toMeTotalCount;
	/**
	 * Timestamps spliced into the header and footer URLs as utime.
	 */
	private String topUtimeString = null;
	private String endUtimeString = null;
	/**
	 * Current filter, shared by the tab clicks, getdata, buildurl, onResume and the receiver; true
	 * means action types 22 and 7.
	 */
	private boolean toMe = true;
	private String toMeString = "(actionType=22 or actionType=7)";
	
	private boolean isSave = false;
}
