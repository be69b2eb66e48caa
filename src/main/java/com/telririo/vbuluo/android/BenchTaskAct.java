/*
 * Shows the user's tasks in one of three views, a month-by-month calendar pager, a pull-to-refresh
 * list or a horizontal board of category columns, selected by mode 0, 1 or 2. Data flows from
 * getBenchTask, which fetches the category list over a signed URL, replaces the cached Task rows
 * in FinalDb and reloads the open tasks into the shared tasks list that feeds the list adapter;
 * the board is rebuilt from the parsed categorys. Nothing is drawn until the hosting pager calls
 * onBenchPageSelected, which runs firstDrawView once and either draws from the cache or fetches
 * first. Task and column creation post to the server, and every request retries once after
 * LoginAct.getLoginInfo when it gets HTTP 401, guarded by its own boolean flag. The Handler
 * carries refresh and dialog messages from the list adapter, the mode popup and the
 * pull-to-refresh callbacks back onto the UI thread.
 */
package com.telririo.vbuluo.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.Category;
import com.telririo.vbuluo.model.CategoryTasks;
import com.telririo.vbuluo.model.DateFormatter;
import com.telririo.vbuluo.model.LunarCalendar;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TaskListAdapter;
import com.telririo.vbuluo.ui.adapter.VerticalPagerAdapter;
import com.telririo.vbuluo.ui.view.BenchTaskModePop;
import com.telririo.vbuluo.ui.view.MyCustomAddTlisLinearLayout;
import com.telririo.vbuluo.ui.view.MyCustomCardView;
import com.telririo.vbuluo.ui.view.MyCustomTlisLinearLayout;
import com.telririo.vbuluo.ui.view.MyHorizontalScrollView;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.ui.view.VerticalViewPager;
import com.telririo.vbuluo.utils.BenchAppManager;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.codec.DecoderException;

/**
 * 任务界面，包括三种视图模式：列表、日历、看板，此Activity直接放于tab上
 */
public class BenchTaskAct extends FragmentActivity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, DatePickerDialog.OnDateSetListener,
		View.OnFocusChangeListener, BenchViewPagerAct.OnTabActivityResultListener,
		BenchViewPagerAct.OnBenchPageSelectedListener {

	/**
	 * Set to this activity in InitUI and used for dialogs, intents and building the board views.
	 */
	private Context context;

	private VerticalViewPager pager;
	private VerticalPagerAdapter pagerAdapter;// 日历的适配器
	/**
	 * Guards onBenchPageSelected so the first draw happens once for this activity instance.
	 */
	private boolean created = false;

	private TextView topTitle;// 顶部标题栏
	private DateFormatter formatter;
	private IProgressDialog proDialog;

	private PullToRefreshView listPullToRefreshView;// 列表的刷新控件
	private ListView taskList;// 列表的ListView
	private TaskListAdapter adapter = null;// 列表的适配器

	private Button operPopBtn;// 视图模式切换按钮
	private BenchTaskModePop modeSelectorPop;// 模式选择的popwindow
	private Button createTaskBtn;// 新建列表按钮
	/**
	 * Holds the size of the app manager's activity list read before this activity is added, so
	 * with two entries already present it is 2; onDestroy removes by this index.
	 */
	int activityPosition = 0; // Activity在ArrayList中的位置
	private BenchAppManager app;

	// 新建列表所需要的元素
	private RelativeLayout createTaskField;
	private EditText taskNameField;// 任务命名编辑框
	private TextView addRecordField;// 添加记录按钮
	private TextView addPhotoField;// 添加图片按钮
	private TextView categoryChooseField; // 选择面板按钮
	private TextView createTaskCancel;
	private TextView createTaskConfirm;
	private InputMethodManager imm; // 键盘管理器	
	private Button categoryBtn;// 选择面板按钮

	private EditText proEditText;

	/**
	 * 0 calendar, 1 list, 2 board; also passed as getType on a header pull, so the refetch follows
	 * the visible view.
	 */
	private int mode = 1;
	/**
	 * Stays null until the first successful category fetch; firstDrawView treats a non-null value
	 * as data already being available.
	 */
	private CategoryTasks categorys;// 所有的面板数据
	private Category resultCategory;
	/**
	 * Open tasks (not archived, not checked) ordered by tlistId; list item clicks index straight
	 * into this list, so it must stay the list the adapter shows.
	 */
	private ArrayList<Task> tasks;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	/**
	 * Each retry flag is set on the first 401, then cleared on success or on any other failure,
	 * which limits each request to one re-login retry in a row.
	 */
	private boolean createTaskRetried = false;
	private boolean checkListRetried = false;
	private boolean benchTaskRetried = false;
	private boolean tListRetried = false;

	// 新建任务所属的面板id
	private int createCategoryId = 0;

	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;

	/**
	 * Records which pull gesture is pending so onrefreshFinish completes the matching side; NORMAL
	 * completes neither.
	 */
	private int refreshType = NORMAL;

	/**
	 * Message codes for the handler; HASNEWVERSON has no case there and falls into default.
	 */
	public static final int HASNEWVERSON = 1111;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int REFREISHDATE = 1114;
	public static final int NOTNETWORKDIALOG = 1115;
	public static final int LOADDATE = 1116;
	
	/**************************************************
	 * 以下为看板中的元素
	 **************************************************/

	private LinearLayout background;
	private MyHorizontalScrollView boardScrollView;
	private LinearLayout allDragViewLin;
	private RelativeLayout addCardRel;
	private Button addCardBtn;
	private Button addCardListBtn;
	private Button cancelCardListBtn;
	/**
	 * Category ids handed to CategoryAct as the current selection.
	 */
	private ArrayList<Integer> selectedCategory; // 面板选择器中选中的面板id

	private ArrayList<TList> tLists;

	private boolean[] CreatedCheck = new boolean[3];
	
	/**
	 * Registers with the app manager and binds views and listeners, but loads and draws no task
	 * data; that waits for onBenchPageSelected.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bench_task_calview_layout);
		app = BenchAppManager.getInstance();
		// Read before addActivity so the stored index points at the entry about to be appended.
		activityPosition = BenchAppManager.activityList.size();
		app.addActivity(this);
		app.addName("BenchTaskAct");
		InitUI();
		setListeners();
	}

	@Override
	public void onBenchPageSelected() {
		// createView only switches visible containers and the title, so it can run before data
		// exists; firstDrawView then fills them or starts the fetch.
		if (!created) {
			createView(mode);
			firstDrawView();
			created = true;
		}
	}

	@Override
	protected void onDestroy() {
		app.removeActivity(activityPosition);
		super.onDestroy();
	}

	/**
	 * @describe 变量ui，初始化
	 */
	private void InitUI() {
		imm = (InputMethodManager) this.getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		formatter = new DateFormatter(getResources());
		selectedCategory = new ArrayList<Integer>();
		finalHttp = new FinalHttp();
		// The same local database holds the cached Task rows that firstDrawView reads before any
		// network call.
		finalDb = FinalDb.create(this.getApplicationContext(), "vbuluo2", false);
		context = this;
		proDialog = new IProgressDialog(context);
		createTaskBtn = (Button) findViewById(R.id.add_task_btn);
		operPopBtn = (Button) findViewById(R.id.top_bar_oper_pop_btn);
		// The popup gets the handler so it can post messages back to this activity.
		modeSelectorPop = new BenchTaskModePop(context, operPopBtn, handler);
		topTitle = (TextView) findViewById(R.id.top_bar_title);
		pager = (VerticalViewPager) findViewById(R.id.task_pager);

		// 列表的view
		listPullToRefreshView = (PullToRefreshView) findViewById(R.id.card_list_refresh_view);
		// The ListView belongs to the refresh view; registering this activity for both header and
		// footer makes onHeaderRefresh and onFooterRefresh fire.
		taskList = listPullToRefreshView.getListView();
		listPullToRefreshView.setOnHeaderRefreshListener(this);
		listPullToRefreshView.setOnFooterRefreshListener(this);
		listPullToRefreshView.addBottomWidget();
		// 看板的view
		boardScrollView = (MyHorizontalScrollView) findViewById(R.id.board_scroll_view);
		allDragViewLin = (LinearLayout) findViewById(R.id.all_drag_view_lin);
		categoryBtn = (Button) findViewById(R.id.category_btn);

		// 创建列表所需要的元素
		createTaskField = (RelativeLayout) findViewById(R.id.create_task_field);
		taskNameField = (EditText) findViewById(R.id.task_name_field);
		addRecordField = (TextView) findViewById(R.id.add_record_field);
		addPhotoField = (TextView) findViewById(R.id.add_photo_field);
		categoryChooseField = (TextView) findViewById(R.id.category_choose_field);
		createTaskCancel = (TextView) findViewById(R.id.create_task_cancel);
		createTaskConfirm = (TextView) findViewById(R.id.create_task_confirm);
		background = (LinearLayout)findViewById(R.id.background);
	}

	private void setListeners() {
		// 对创建列表所需要的元素进行操作
		createTaskBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening the form hides the create, mode and category buttons; cancel and confirm
				// both restore all three.
				createTaskField.setVisibility(View.VISIBLE);
				createTaskCancel.setVisibility(View.VISIBLE);
				createTaskConfirm.setVisibility(View.VISIBLE);
				createTaskBtn.setVisibility(View.GONE);
				operPopBtn.setVisibility(View.GONE);
				categoryBtn.setVisibility(View.GONE);
			}
		});
		createTaskCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createTaskField.setVisibility(View.GONE);
				createTaskCancel.setVisibility(View.GONE);
				createTaskConfirm.setVisibility(View.GONE);
				createTaskBtn.setVisibility(View.VISIBLE);
				operPopBtn.setVisibility(View.VISIBLE);
				categoryBtn.setVisibility(View.VISIBLE);
				// Cleared on cancel so the next opening starts empty; toggleSoftInput flips the
				// keyboard state rather than forcing it hidden.
				taskNameField.setText("");
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});
		createTaskConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String title = taskNameField.getText().toString();
				// Only an exactly empty title is rejected; the text is not trimmed, so a title of
				// spaces is sent.
				if (title.equals("")) {
					Toast.makeText(BenchTaskAct.this, "请输入任务名称！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				createTaskField.setVisibility(View.GONE);
				createTaskCancel.setVisibility(View.GONE);
				createTaskConfirm.setVisibility(View.GONE);
				createTaskBtn.setVisibility(View.VISIBLE);
				operPopBtn.setVisibility(View.VISIBLE);
				categoryBtn.setVisibility(View.VISIBLE);
				// createCategoryId is the first fetched category or the one last chosen in
				// CategoryAct.
				createTask(title, createCategoryId);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		addRecordField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		addPhotoField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// 选择面板按钮的点击
		categoryChooseField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rebuilt with only the current target so CategoryAct opens with that one category
				// marked.
				selectedCategory = new ArrayList<Integer>();
				selectedCategory.add(createCategoryId);
				Intent intent = new Intent(context,CategoryAct.class);
				intent.putExtra("categorys",JsonTools.gson.toJson(categorys));
				intent.putExtra("from", 1);  //从创建列表或编辑列表界面进入标识
				intent.putIntegerArrayListExtra("selectedCategory",selectedCategory);
				// Launched through the parent activity, so the result arrives at the parent and is
				// handled here by onTabActivityResult rather than onActivityResult.
				getParent().startActivityForResult(intent, Setting.SETTING_BENCHTASK_REQUEST);
			}
		});

		operPopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three item listeners are attached again each time the popup opens; only
				// board mode hides the create button.
				modeSelectorPop.ShowWin();
				modeSelectorPop.boardModeTex
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mode = 2; // 看板
								createView(mode);
								createTaskBtn.setVisibility(View.GONE);
								modeSelectorPop.dismiss();
							}
						});

				modeSelectorPop.listModeTex
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mode = 1; // 列表
								createView(mode);
								createTaskBtn.setVisibility(View.VISIBLE);
								modeSelectorPop.dismiss();
							}
						});

				modeSelectorPop.calendarModeTex
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mode = 0; // 日历
								createView(mode);
								createTaskBtn.setVisibility(View.VISIBLE);
								modeSelectorPop.dismiss();
							}
						});
			}
		});

		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is used directly as an index into tasks, which is valid because the
				// adapter was built on this same list.
				Task task = tasks.get(position);
				Intent intent = new Intent();
				intent.setClass(context ,TaskCardDetailAct.class);
				intent.putExtra("cardId", task.getCardId());
				intent.putExtra("requestCode", Setting.SETTING_TABTASK_REQUEST);
				startActivityForResult(intent,Setting.SETTING_BENCHTASK_REQUEST);
			}
		});

		// from 0 marks an entry from the list view, unlike the create form's 1; the result returns
		// to this activity's onActivityResult.
		categoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CategoryAct.class);
				intent.putExtra("categorys",JsonTools.gson.toJson(categorys));
				intent.putExtra("from", 0); // 从列表视图的界面进入标识
				intent.putIntegerArrayListExtra("selectedCategory",selectedCategory);
				startActivityForResult(intent,Setting.SETTING_BENCHTASK_REQUEST);
			}
		});
	}

	/**
	 * Signs the task endpoint with the stored access token and secret, then posts title and
	 * category id as form fields; on success the new task is cached and a checklist is created for
	 * its card.
	 */
	private void createTask(final String title, final int categoryId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN_V4 + "/task");
		} catch (Exception e) {
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("title", title);
		// Concatenation turns the int id into the string form AjaxParams takes, so id 7 is sent as
		// "7".
		params.put("categoryId", "" + categoryId);

		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				String jsonStr = t.toString();
				createTaskRetried = false;
				// The parsed task must be saved before createCheckList runs, which needs its card
				// id.
				final Task task = JsonTools.gson.fromJson(jsonStr, Task.class);
				taskNameField.setText("");
				finalDb.save(task);
				createCheckList(task.getCardId());
				super.onSuccess(t);
			};

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !createTaskRetried) {
					createTaskRetried = true;
					LoginAct.getLoginInfo(context);
					createTask(title, createCategoryId);
				} else {
					createTaskRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			};
		});
	}

	/**
	 * Posts a CheckListInfo serialized by Gson under the single form field "data", tied to the new
	 * card by cardId.
	 */
	private void createCheckList(final int cardId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN_V4 + "/checklist");
		} catch (Exception e) {
			e.printStackTrace();
		}

		CheckListInfo info = new CheckListInfo();
		info.setCardId(cardId);
		info.setCheckTitle("子任务");
		String postJson = JsonTools.gson.toJson(info);

		AjaxParams params = new AjaxParams();
		params.put("data", postJson);

		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			// Success only resets the retry flag; the response body is not used.
			public void onSuccess(Object t) {
				checkListRetried = false;
				String jsonStr = t.toString();
				super.onSuccess(t);
			};

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !checkListRetried) {
					checkListRetried = true;
					LoginAct.getLoginInfo(context);
					createCheckList(cardId);
				} else {
					checkListRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			};
		});
	}

	/**
	 * Fetches all categories with their cards, rebuilds the local Task cache from them and then
	 * redraws according to getType.
	 */
	private void getBenchTask(final int getType) {
		String finalUrlString = null;

		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN_V4 + "/category/list");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				benchTaskRetried = false;
				String jsonStr = t.toString();
				categorys = JsonTools.gson.fromJson(jsonStr,
						CategoryTasks.class);
				// The first category becomes the default target for new tasks, when the response
				// holds one.
				if(!categorys.getCategoryList().isEmpty()){
					createCategoryId = categorys.getCategoryList().get(0)
							.getCategoryId();
					categoryChooseField.setText(categorys.getCategoryList().get(0)
							.getCategoryName());
				}
				// The whole cache is cleared before saving, so tasks missing from the response
				// also leave the local database.
				finalDb.deleteAll(Task.class);
				Iterator<?> iterator = categorys.getCategoryList().iterator();
				while (iterator.hasNext()) {
					Category category = (Category) iterator.next();
					// Categories whose card list is null or empty add nothing to the cache.
					if (category.getCardList() != null
							&& category.getCardList().size() != 0) {
						for (Iterator<Task> cardIterator = category
								.getCardList().iterator(); cardIterator
								.hasNext();) {
							Task card = cardIterator.next();
							finalDb.save(card);
						}
					}
				}
				// Reread from the database rather than taken from the response, so the archived
				// and checked filter and the tlistId order apply.
				tasks = (ArrayList<Task>) finalDb.findAllByWhere(Task.class,
						"archived <> 1 and checked <> 1", "tlistId");

				// getType is -1 for the first load, 0 for calendar (nothing redrawn), 1 for list
				// and 2 for board (the list also gets the fresh rows, as after a task move).
				if (getType == -1) { // 第一次调用接口
					firstDrawView();
				} else {
					if (getType == 0) { // 日历
					} else if (getType == 1) { // 列表
						// The REFREISHDATE handler redraws list and calendar and then issues
						// another fetch with getType 2 for the board.
						handler.sendEmptyMessage(REFREISHDATE);
					} else if (getType == 2) { // 看板
						// createAllView only adds views, so the old columns must be removed from
						// allDragViewLin before a fetch with getType 2.
						createAllView(categorys);
						adapter.refresh(tasks);
					}
				}
				super.onSuccess(t);
			};

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !benchTaskRetried) {
					benchTaskRetried = true;
					LoginAct.getLoginInfo(context);
					// After re-login this retries with the original getType.
					// A second 401 in a row ends there.
					getBenchTask(getType);
				} else {
					benchTaskRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			};
		});
	}

	/**
	 * @describe 第一次绘制UI
	 */
	private void firstDrawView() {
		// Without cached rows or a fetched answer, this fetches from the server with getType -1,
		// and that success path calls back into this method. Otherwise it draws the cached tasks
		// (none is an empty list, not a reason to fetch again).
		ArrayList<Task> temp = (ArrayList<Task>) finalDb.findAll(Task.class);
		// && binds tighter than ||, so this reads: categories already fetched, or at least one
		// cached Task row.
		if (categorys != null || temp != null && temp.size() != 0) {
			if (tasks == null) {
				// Loaded from the cache only when no fetch has filled tasks yet.
				tasks = (ArrayList<Task>) finalDb.findAllByWhere(Task.class, "archived <> 1 and checked <> 1", "tlistId");
			}
			if (tasks != null) {
				// 获取任务成功
				/* 初始化日历 */
				pagerAdapter = new VerticalPagerAdapter(
						getSupportFragmentManager(), 0, 1,
						BenchTaskAct.this);
				pager.setAdapter(pagerAdapter);
				pager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Maps a page index to a year-month title: position 25 gives year
						// getMinYear() + 2 and month 25 % 12 + 1 = 2, written with a leading zero
						// as "02".
						StringBuilder title = new StringBuilder();
						title.append(LunarCalendar.getMinYear() + (int) position
								/ 12);
						title.append('-');
						int month = position % 12 + 1;
						if (month < 10) {
							title.append('0');
						}
						title.append(month);
						topTitle.setText(title);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

				// getTodayMonthIndex is the inverse of that mapping, so the pager opens on the
				// current month.
				pager.setCurrentItem(getTodayMonthIndex());

				/* 初始化列表 */
				adapter = new TaskListAdapter(context, tasks, handler);
				taskList.setAdapter(adapter);

				/* 初始化看板 */
				allDragViewLin.removeAllViews();
				getBenchTask(2);
				createView(mode);
			}else {
				tasks = (ArrayList<Task>) finalDb.findAllByWhere(Task.class,
						"archived <> 1 and checked <> 1", "tlistId");
			}
		} else { // 第一次调用接口
			getBenchTask(-1);
		}
	}

	/**
	 * @describe 控制整体UI的显示、隐藏
	 * @param mode
	 *            视图模式,此处为0（日历）、1（列表）、2（看板）
	 */
	private void createView(final int mode) {
		// Only switches which of the pager, list and board is visible and sets the title; no data
		// is loaded here.
		switch (mode) {
		case 0: // 日历
			Calendar todayC = Calendar.getInstance();
			StringBuilder title = new StringBuilder();
			// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1; month
			// index 2 becomes 3 and is written as "03".
			title.append(todayC.getTime().getYear() + 1900);
			title.append('-');
			int month = todayC.getTime().getMonth() + 1;
			if (month < 10) {
				title.append('0');
			}
			title.append(month);
			topTitle.setText(title);
			pager.setVisibility(View.VISIBLE);
			listPullToRefreshView.setVisibility(View.GONE);
			boardScrollView.setVisibility(View.GONE);
			break;

		case 1: // 列表
			topTitle.setText("我的任务-列表");
			pager.setVisibility(View.GONE);
			listPullToRefreshView.setVisibility(View.VISIBLE);
			boardScrollView.setVisibility(View.GONE);
			// 设置进场动画
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(50);
			set.addAnimation(animation);

			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(200);
			set.addAnimation(animation);

			LayoutAnimationController controller = new LayoutAnimationController(
					set, 0.5f);
			taskList.setLayoutAnimation(controller);
			break;
		case 2: // 看板
			topTitle.setText("我的任务-看板");
			pager.setVisibility(View.GONE);
			listPullToRefreshView.setVisibility(View.GONE);
			boardScrollView.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**************************************************
	 * 以下为画看板的方法
	 **************************************************/

	/**
	 * 生成所有分类信息（面板信息）
	 * 
	 * @param categoryTasks
	 */
	private void createAllView(CategoryTasks categoryTasks) {
		// Column i is inserted at index i in category order, and the add-column view is appended
		// after the last one.
		ArrayList<Category> allTlist = categoryTasks.getCategoryList(); // 获取看板数据
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < allTlist.size(); ++i) {
			Category tList = allTlist.get(i);
			createTListView(tList, i);
		}
		createAddTlistView();
	}

	/**
	 * @describe 生成单个面板的视图
	 * @param tList
	 *            面板
	 */
	private void createTListView(final Category tList, int index) { // 对应生成卡片集合与保存
		MyCustomTlisLinearLayout tListView = new MyCustomTlisLinearLayout(
				context); // 设置生成那个卡片
		RelativeLayout addCardRel1 = (RelativeLayout) tListView.findViewById(R.id.addcard_rel1);
		RelativeLayout topbarLinear = (RelativeLayout) tListView.findViewById(R.id.topbarLinear);
		Button card_list_title_edit = (Button) tListView.findViewById(R.id.card_list_title_edit);
		EditText cardname_edit = (EditText) tListView.findViewById(R.id.cardname_edit1);
		Button addcard_btn1 = (Button) tListView.findViewById(R.id.addcard_btn1);
		Button cancelcard_btn1 = (Button) tListView.findViewById(R.id.cancelcard_btn1);
		Button boards_tlists_operation = (Button)tListView.findViewById(R.id.boards_tlists_operation);
		// The per-column operations button is hidden on every board column built here.
		boards_tlists_operation.setVisibility(View.GONE);
		EditText cardname_edit1 = (EditText) tListView.findViewById(R.id.cardname_edit1);
		ScrollView scrollView = (ScrollView) tListView.findViewById(R.id.custom_card_scroll); // 获取定制卡片scroll
		final LinearLayout customCardsLinear = (LinearLayout) tListView.findViewById(R.id.custom_card_linear); // 获取定制卡片linear即容器
		final RelativeLayout addCardRel = (RelativeLayout) tListView.findViewById(R.id.addcard_rel); 	// 初始化添加定制卡片按钮
		cardname_edit = (EditText) tListView.findViewById(R.id.cardname_edit); // 获取文字框组件中editor
		card_list_title_edit.setText(tList.getCategoryName());

		Button addcard_btn = (Button) tListView.findViewById(R.id.addcard_btn); // 增加卡片按钮
		Button cancelcard_btn = (Button) tListView.findViewById(R.id.cancelcard_btn); // 取消创建卡片按钮
		final ImageView addCardTex = (ImageView) tListView.findViewById(R.id.addcard_img); // 增加卡片提示按钮
		// The add-card prompt and its input area swap visibility; cancel swaps them back.
		addCardTex.setOnClickListener(new View.OnClickListener() { 	// 点击增加卡片提示按钮事件
			public void onClick(View v) {
				addCardTex.setVisibility(View.GONE);
				addCardRel.setVisibility(View.VISIBLE);
			}
		});
		cancelcard_btn.setOnClickListener(new View.OnClickListener() { // 点击取消按钮事件
			public void onClick(View v) {
				addCardRel.setVisibility(View.GONE);
				addCardTex.setVisibility(View.VISIBLE);
			}
		});

		// Cards are built on a later pass of the UI loop, after the column itself has been added
		// below.
		handler.post(new Runnable() {
			@Override
			public void run() {
				createCardViews(customCardsLinear, tList);
			}
		});
		allDragViewLin.addView(tListView, index);
		allDragViewLin.invalidate();
	}

	/**
	 * Child count of the board taken right after the add-column view is appended, so it includes
	 * that view.
	 */
	private int cardListViewCount = 0;

	/**
	 * @describe 生成最后的添加面板视图
	 */
	private void createAddTlistView() {
		MyCustomAddTlisLinearLayout addTListView = new MyCustomAddTlisLinearLayout(context);
		allDragViewLin.addView(addTListView);
		allDragViewLin.invalidate();
		cardListViewCount = allDragViewLin.getChildCount();
		addCardRel = (RelativeLayout) addTListView.findViewById(R.id.add_cardList_rel);// 获取最后一个view
		addCardBtn = (Button) addTListView.findViewById(R.id.add_cardList_btn);// 获取最后一个view的按钮
		addCardBtn.setOnClickListener(new View.OnClickListener() { // 点击事件 切换显示与隐藏
			public void onClick(View v) {
				addCardBtn.setVisibility(View.GONE);
				addCardRel.setVisibility(View.VISIBLE);
			}
		});
		addCardListBtn = (Button) addTListView.findViewById(R.id.add_cardlist_btn);
		addCardListBtn.setOnClickListener(new View.OnClickListener() { // 添加事件
					public void onClick(View v) {
						// proEditText is assigned further down in this method, before any click
						// can happen; the input is trimmed and an empty name is ignored silently.
						String proEditStr = proEditText.getText().toString()
								.trim();
						
						if (!proEditStr.equals("")) {
							createTListData(proEditStr);
						}
					}
				});

		cancelCardListBtn = (Button) addTListView.findViewById(R.id.cancel_cardlist_btn);
		cancelCardListBtn.setOnClickListener(new View.OnClickListener() {// 取消事件
					public void onClick(View v) {
						addCardBtn.setVisibility(View.VISIBLE);
						addCardRel.setVisibility(View.GONE);
					}
				});

		proEditText = (EditText) addTListView.findViewById(R.id.cardList_editText);
		proEditText.addTextChangedListener(new TextWatcher() { // 监听文本内容变化
					public void onTextChanged(CharSequence s, int start,int before, int count) {

					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void afterTextChanged(Editable s) {
						int proListStr = proEditText.getText().length();
					}
				});
	}

	/**
	 * @describe 创建新的列表数据
	 */
	private void createTListData(final String tListName) {

		// Posts a new column to the /tlist endpoint on board id 0 and, on success, adds it to the
		// board and to categorys.
		String finalUrlString = null;

		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN_V4 + "/tlist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		TList tList = new TList();
		tList.setBoardId(0); // 此处传0为默认面板
		tList.setTlistTitle(tListName);
		AjaxParams params = new AjaxParams();
		String value;
		try {
			value = JsonTools.buildJsonStr(tList);
			params.put("data", value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				String jsonStr = t.toString();
				tListRetried = false;
				// The returned TList becomes a Category whose id is the tlistId, whose name is the
				// typed text and whose card list is empty.
				TList tList = JsonTools.gson.fromJson(jsonStr, TList.class);// 获取Json数据；
				if (tList != null) {
					Category categoryTemp = new Category();
					categoryTemp.setCategoryId(tList.getTlistId());
					categoryTemp.setCategoryName(tListName);
					categoryTemp.setCardList(new ArrayList<Task>());
					// Inserted at the current category count, which is the add-column view's
					// index: with 3 columns at 0 to 2 the new one takes index 3 and the add view
					// moves to 4.
					createTListView(categoryTemp,categorys.getCategoryList().size());
					categorys.getCategoryList().add(categoryTemp);
					addCardBtn.setVisibility(View.VISIBLE);
					addCardRel.setVisibility(View.GONE);
					proEditText.setText("");
				}
				super.onSuccess(t);
			};
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The failure toast appears for every failure, including a 401 that is about to be
				// retried.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！");
				if (errorNo == 401 && !tListRetried) {
					tListRetried = true;
					LoginAct.getLoginInfo(context);
					createTListData(tListName);
				} else {
					tListRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/**
	 * 生成卡片集合(及卡片视图)
	 * 
	 * @param tList
	 */ 
	private void createCardViews(LinearLayout customCardsLinear, Category tList) {
		// Builds one card view per task in list order; a column new from createTListData has an
		// empty list, so nothing is built.
		ArrayList<Task> cards = tList.getCardList();
		for (int j = 0; j < cards.size(); ++j) {
			Task card = cards.get(j);
			createCardView(customCardsLinear,card,tList);
		}
	}

	/**
	 * @describe 生成卡片信息
	 * @param customCardsLinear
	 *            卡片视图总容器
	 * @param card
	 *            每个卡片实例
	 */
	private void createCardView(LinearLayout customCardsLinear, final Task card,
			final Category tList) {
		MyCustomCardView cardView = new MyCustomCardView(context);
		CheckBox task_item_checkbox = (CheckBox) cardView.findViewById(R.id.task_item_checkbox);
		TextView task_item_name_tex = (TextView) cardView.findViewById(R.id.task_item_name_tex);
		TextView task_item_date_tex = (TextView) cardView.findViewById(R.id.task_item_date_tex);
		TextView task_item_cklist_tex = (TextView) cardView.findViewById(R.id.task_item_cklist_tex);
		TextView task_item_commentCount_tex = (TextView)cardView.findViewById(R.id.task_item_commentCount_tex);
		View task_item_backview = cardView.findViewById(R.id.task_item_backview);
		// cardType 1 is always white; otherwise label index 0 to 6 maps to white, green, yellow,
		// orange, red, violet and blue, and any other index leaves the layout's default.
		if(card.getCardType() == 1){
			task_item_backview.setBackgroundResource(R.color.label_white_color);
		}else{
			switch (card.getLabelIndex()) {
			case 0:
				task_item_backview.setBackgroundResource(R.color.label_white_color);
				break;
			case 1:
				task_item_backview.setBackgroundResource(R.color.label_green_color);
				break;
			case 2:
				task_item_backview.setBackgroundResource(R.color.label_yellow_color);
				break;
			case 3:
				task_item_backview.setBackgroundResource(R.color.label_orange_color);
				break;
			case 4:
				task_item_backview.setBackgroundResource(R.color.label_red_color);
				break;
			case 5:
				task_item_backview.setBackgroundResource(R.color.label_violet_color);
				break;
			case 6:
				task_item_backview.setBackgroundResource(R.color.label_blue_color);
				break;
			default:
				break;
			}
		}

		task_item_name_tex.setText(card.getCardTitle());
		// A due time of 0 means none: the date label is hidden and cleared; otherwise
		// DateUtils.converdate's status 1 to 4 picks gray, red, blue or orange.
		if(card.getDueTime() != 0){
			task_item_date_tex.setVisibility(View.VISIBLE);
			// 按截止时间状态设置背景色
			switch (DateUtils.converdate(card.getDueTime())) {
			case 1:
				task_item_date_tex.setBackgroundResource(R.color.grayDuetimeColor);
				break;
			case 2:
				task_item_date_tex.setBackgroundResource(R.color.redDuetimeColor);
				break;
			case 3:
				task_item_date_tex.setBackgroundResource(R.color.blueDuetimeColor);
				break;
			case 4:
				task_item_date_tex.setBackgroundResource(R.color.orangeDuetimeColor);
				break;

			default:
				break;
			}
			task_item_date_tex.setText(DateUtils.parseTimeToStr(card.getDueTime()));
		}else{
			task_item_date_tex.setVisibility(View.GONE);
			task_item_date_tex.setText("");
		}
		// Shows completed over total, so 2 of 5 items read "  2/5"; hidden when the total is 0.
		if (card.getItemTotal() != 0) {
			task_item_cklist_tex.setVisibility(View.VISIBLE);
			task_item_cklist_tex.setText("  "+card.getItemCompleted() + "/"+ card.getItemTotal());
		} else {
			task_item_cklist_tex.setVisibility(View.GONE);
		}
		if(card.getCommentCount() != 0){
			task_item_commentCount_tex.setVisibility(View.VISIBLE);
			task_item_commentCount_tex.setText("  "+String.valueOf(card.getCommentCount()));
		}else{
			task_item_commentCount_tex.setVisibility(View.GONE);
		}
		customCardsLinear.addView(cardView);
		customCardsLinear.invalidate();
		// The detail screen receives SETTING_DAYEVENT_REQUEST as its requestCode extra, while a
		// list item click sends SETTING_TABTASK_REQUEST; both use SETTING_BENCHTASK_REQUEST as the
		// request code.
		cardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(context,
						TaskCardDetailAct.class).putExtra("cardId",
						card.getCardId()).putExtra("requestCode", Setting.SETTING_DAYEVENT_REQUEST), 
						Setting.SETTING_BENCHTASK_REQUEST);
			}
		});

	}

	/**
	 * Gson writes these two fields as the JSON keys cardId and checkTitle in createCheckList's
	 * payload.
	 */
	private class CheckListInfo {
		private int cardId;
		private String checkTitle;

		public int getCardId() {
			return cardId;
		}

		public void setCardId(int cardId) {
			this.cardId = cardId;
		}

		public String getCheckTitle() {
			return checkTitle;
		}

		public void setCheckTitle(String checkTitle) {
			this.checkTitle = checkTitle;
		}
	}

	/**
	 * Created as a field with the no-argument constructor, so it binds to the constructing
	 * thread's Looper and its cases run on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			// Dismissing the progress dialog also ends any pending pull refresh.
			case REMOVEDIALOG:
				proDialog.dismiss();
				onrefreshFinish();
				break;
			// Full redraw: list from tasks, fresh calendar on today's month, emptied board
			// refilled by a getType 2 fetch; that fetch's success path does not send REFREISHDATE,
			// so this does not loop.
			case REFREISHDATE:
				onrefreshFinish();
				adapter.refresh(tasks);
				
				pagerAdapter = new VerticalPagerAdapter(
						getSupportFragmentManager(), 0, 1,
						BenchTaskAct.this);
				pager.setAdapter(pagerAdapter);
				pager.setCurrentItem(getTodayMonthIndex());
				allDragViewLin.removeAllViews();
				getBenchTask(2);
				createView(mode);
				break;
			case NOTNETWORKDIALOG:
				CustomDialog.showSetNetWorksDialog(context);
				break;
			// Footer pulls end here, refreshing the list from tasks already in memory without any
			// network call.
			case LOADDATE:
				onrefreshFinish();
				adapter.refresh(tasks);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * (year - getMinYear()) * 12 + zero-based month; two years after the minimum year in month
	 * index 4 gives 28, which onPageSelected maps back to year +2 and month 5.
	 */
	private int getTodayMonthIndex() {
		Calendar today = Calendar.getInstance();
		int index = ((today.get(Calendar.YEAR) - LunarCalendar.getMinYear())
				* 12 + today.get(Calendar.MONTH));
		return index;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code; any other result only reaches super
		// and nothing is reloaded.
		switch (resultCode) {
		case Setting.SETTING_CHOOSE_CATEGORY_RESULT:
			createCategoryId = data.getIntExtra("categoryId", 0);
			categoryChooseField.setText(data.getStringExtra("categoryName"));
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Posted so the work runs after the gesture callback returns; refreshType is set before
		// LOADDATE so the footer side is completed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshType = FOOTER;
				listFooterUpdate();
			}

		});
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Refetches with getType equal to the current mode; only the list mode's
				// REFREISHDATE path calls onrefreshFinish from that fetch.
				refreshType = HEADER;
				getBenchTask(mode);
			}
		});
	}

	private void listFooterUpdate() {
		handler.sendEmptyMessage(LOADDATE);
	}

	/**
	 * refreshType is not reset here, so it keeps the last pull type until the next pull sets it.
	 */
	private void onrefreshFinish() {
		if (refreshType == HEADER) {
			listPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			listPullToRefreshView.onFooterRefreshComplete();
		}
	}
	
	/**************************************************
	 * 以下为日历的事件回调
	 **************************************************/
	
	public void onCellClick(View v) {
		// Passes year, month and day as strings, with the month already shifted to 1-based.
		String[] gregorianInfo = getGregorianInfo(v);
		Intent intent = new Intent(this, DayEventTaskAct.class);
		intent.putExtra("year", gregorianInfo[0]);
		intent.putExtra("month", gregorianInfo[1]);
		intent.putExtra("day", gregorianInfo[2]);
		startActivityForResult(intent,Setting.SETTING_BENCHTASK_REQUEST);
	}

	/**
	 * Takes the text between the tag's first ':' and first ']' and splits it on '-', so "Y-4-9"
	 * becomes Y, 5 and 9 after the month increment.
	 */
	private String[] getGregorianInfo(View v) {
		String cellInfo = v.getTag().toString();
		String[] gregorianInfo = cellInfo.substring(cellInfo.indexOf(":") + 1,
				cellInfo.indexOf("]")).split("-");
		// month的范围是[0,11]
		gregorianInfo[1] = String.valueOf((Integer.parseInt(gregorianInfo[1]) + 1));
		return gregorianInfo;
	}

	public void onTaskHolderChanged() {

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Same index formula as getTodayMonthIndex; DatePicker's monthOfYear is zero-based,
		// matching Calendar.MONTH.
		int index = ((year - LunarCalendar.getMinYear()) * 12 + monthOfYear);
		pager.setCurrentItem(index);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// The focused view's tag must be a LunarCalendar, or the cast fails.
			LunarCalendar lc = (LunarCalendar) v.getTag();
			formatter.getFullDateInfo(lc);
		}
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Mirrors onActivityResult for results delivered to the parent, such as the category
		// picker opened from the create form.
		switch (resultCode) {
		case Setting.SETTING_CHOOSE_CATEGORY_RESULT:
			createCategoryId = data.getIntExtra("categoryId", 0);
			categoryChooseField.setText(data.getStringExtra("categoryName"));
			break;
		default:
			break;
		}
	}
}
