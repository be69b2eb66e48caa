/*
 * Shows a calendar of month pages in a vertical pager and lets the user create tasks in a chosen
 * category, caching the server's task cards in a local database. onCreate only registers the
 * activity and wires the views. Data loads the first time onBenchPageSelected fires: it clears
 * cached tasks and calls firstDrawView, which fetches through getBenchTask(-1) while the cache is
 * empty and no categories are known; that fetch's success re-enters firstDrawView to build the
 * adapter. Creating a task posts it, saves the returned Task, then posts a checklist for its card.
 * Each of the three network calls retries once after a 401, refreshing login first and tracking
 * the retry with its own flag.
 */
package com.telririo.vbuluo.android;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.Category;
import com.telririo.vbuluo.model.CategoryTasks;
import com.telririo.vbuluo.model.DateFormatter;
import com.telririo.vbuluo.model.LunarCalendar;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.VerticalPagerAdapter;
import com.telririo.vbuluo.ui.view.BenchTaskModePop;
import com.telririo.vbuluo.ui.view.VerticalViewPager;
import com.telririo.vbuluo.utils.BenchAppManager;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.codec.DecoderException;

/**
 * Besides page selection, the listener callbacks jump the pager to a picked date, format a focused
 * cell's LunarCalendar tag, and take the category chosen in CategoryAct.
 */
public class BenchTaskCalView extends FragmentActivity implements
		DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener,
		BenchViewPagerAct.OnBenchPageSelectedListener,
		BenchViewPagerAct.OnTabActivityResultListener {

	private VerticalViewPager pager;
	private VerticalPagerAdapter pagerAdapter;
	private TextView topTitle;
	private BenchTaskModePop modeSelectorPop;
	private DateFormatter formatter;
	/**
	 * Rebuilt on each category click so that it holds only the current createCategoryId when
	 * handed to CategoryAct.
	 */
	private ArrayList<Integer> selectedCategory;
	private Button createTaskBtn, addCardListBtn, cancelCardListBtn,
			categoryBtn;
	private RelativeLayout addCardRel;
	private Button addCardBtn;
	private RelativeLayout createTaskField;
	private EditText taskNameField;
	private TextView addRecordField;
	private TextView addPhotoField;
	private TextView categoryChooseField;
	private TextView createTaskCancel;
	private TextView createTaskConfirm;
	private InputMethodManager imm;
	private FinalHttp finalHttp;
	/**
	 * Retry flags, one per request kind: set just before the single retry after a 401, and cleared
	 * on success or on any later failure, so the next request may retry again.
	 */
	private boolean benchTaskRetried = false;
	private boolean createTaskRetried = false;
	private boolean checkListRetried = false;
	private FinalDb finalDb;
	private Context context;
	private BenchAppManager app;
	private IProgressDialog proDialog;
	private EditText proEditText;
	private CategoryTasks categorys;
	private ArrayList<Task> tasks;
	private ArrayList<TList> tLists;
	/**
	 * The size of BenchAppManager.activityList just before this activity is added; onDestroy
	 * passes it to removeActivity.
	 */
	int activityPosition = 0;
	/**
	 * Category that new tasks are posted to; stays 0 until a fetch returns a category or the user
	 * picks one.
	 */
	private int createCategoryId = 0;
	private int cardListViewCount = 0;
	/**
	 * Makes the delete, fetch and draw in onBenchPageSelected happen once per activity instance.
	 */
	private boolean created = false;
	private int mode = 1;

	/**
	 * Message codes for handler, which has cases only for SHOWDIALOG, REMOVEDIALOG, LOADDATE and
	 * NOTNETWORKDIALOG.
	 */
	public static final int HASNEWVERSON = 1111;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int REFREISHDATE = 1114;
	public static final int NOTNETWORKDIALOG = 1115;
	public static final int LOADDATE = 1116;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bench_task_calview_layout);
		app = BenchAppManager.getInstance();
		activityPosition = BenchAppManager.activityList.size();
		app.addActivity(this);
		app.addName(BenchTaskCalView.class.getSimpleName());
		InitUI();
		setListeners();
	}

	@Override
	public void onBenchPageSelected() {
		// Stale cached tasks are deleted so that firstDrawView finds an empty cache and, while
		// categorys is still null, fetches fresh data.
		if (!created) {
			ArrayList<Task> temp = (ArrayList<Task>) finalDb
					.findAll(Task.class);
			if (temp != null && temp.size() != 0) {
				finalDb.deleteAll(Task.class);
				Log.d("del", "del");
			}
			createView();
			firstDrawView();
			created = true;
		}
	}

	@Override
	protected void onDestroy() {
		app.removeActivity(activityPosition);
		// Cached tasks do not outlive this screen; the next instance starts from an empty table.
		finalDb.deleteAll(Task.class);
		super.onDestroy();
	}

	private void InitUI() {
		imm = (InputMethodManager) getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		formatter = new DateFormatter(getResources());
		selectedCategory = new ArrayList<Integer>();
		finalHttp = new FinalHttp();
		finalDb = FinalDb.create(getApplicationContext(), "vbuluo2", false);
		context = this;
		// The dialog is tied to the parent activity; the category picker below is started through
		// the parent as well.
		proDialog = new IProgressDialog(getParent());
		createTaskBtn = (Button) findViewById(R.id.add_task_btn);
		topTitle = (TextView) findViewById(R.id.top_bar_title);
		pager = (VerticalViewPager) findViewById(R.id.task_pager);
		createTaskField = (RelativeLayout) findViewById(R.id.create_task_field);
		taskNameField = (EditText) findViewById(R.id.task_name_field);
		addRecordField = (TextView) findViewById(R.id.add_record_field);
		addPhotoField = (TextView) findViewById(R.id.add_photo_field);
		categoryChooseField = (TextView) findViewById(R.id.category_choose_field);

		createTaskCancel = (TextView) findViewById(R.id.create_task_cancel);
		createTaskConfirm = (TextView) findViewById(R.id.create_task_confirm);
	}

	private void setListeners() {
		createTaskBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createTaskField.setVisibility(View.VISIBLE);
				createTaskCancel.setVisibility(View.VISIBLE);
				createTaskConfirm.setVisibility(View.VISIBLE);
				createTaskBtn.setVisibility(View.GONE);
			}
		});
		createTaskCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createTaskField.setVisibility(View.GONE);
				createTaskCancel.setVisibility(View.GONE);
				createTaskConfirm.setVisibility(View.GONE);
				createTaskBtn.setVisibility(View.VISIBLE);
				taskNameField.setText("");
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		createTaskConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String title = taskNameField.getText().toString();
				// Only an exactly empty name is rejected; a name made of spaces is posted.
				if (title.equals("")) {
					Toast.makeText(BenchTaskCalView.this, "请输入任务名称！",
							Toast.LENGTH_SHORT).show();
				} else {
					createTaskField.setVisibility(View.GONE);
					createTaskCancel.setVisibility(View.GONE);
					createTaskConfirm.setVisibility(View.GONE);
					createTaskBtn.setVisibility(View.VISIBLE);
					// Uses the current createCategoryId, which is 0 if no category was loaded or
					// chosen.
					createTask(title, createCategoryId);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

		});
		addRecordField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		addPhotoField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		categoryChooseField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// CategoryAct receives all categories as JSON, the from flag 1 and the current
				// selection.
				selectedCategory = new ArrayList<Integer>();
				selectedCategory.add(createCategoryId);
				Intent intent = new Intent(context, CategoryAct.class);
				intent.putExtra("categorys", JsonTools.gson.toJson(categorys));
				intent.putExtra("from", 1);
				intent.putIntegerArrayListExtra("selectedCategory",
						selectedCategory);
				// Started through the parent activity, so the result goes to that activity;
				// onTabActivityResult handles the SETTING_CHOOSE_CATEGORY_RESULT code.
				getParent().startActivityForResult(intent, Setting.SETTING_BENCHTASK_REQUEST);
			}
		});
	}

	/**
	 * Sets the title to today's year and month as "yyyy-MM": Date.getYear counts from 1900 and
	 * getMonth is 0-based, so month index 2 becomes 3 and is padded to "03".
	 */
	private void createView() {
		Calendar todayC = Calendar.getInstance();
		StringBuilder title = new StringBuilder();
		title.append(todayC.getTime().getYear() + 1900).append('-');
		int month = todayC.getTime().getMonth() + 1;
		if (month < 10) {
			title.append('0');
		}
		title.append(month);
		topTitle.setText(title);
		pager.setVisibility(View.VISIBLE);
	}

	/**
	 * Created with the activity on the main thread, so network callbacks show and dismiss the
	 * progress dialog by posting messages here.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case LOADDATE:
				break;
			case NOTNETWORKDIALOG:
				CustomDialog.showSetNetWorksDialog(context);
				break;
			}
		};
	};

	private void firstDrawView() {

		// An empty cache triggers a fetch with type -1. Its success callback calls this method
		// again, which then builds the adapter (also when there are no tasks).
		ArrayList<Task> temp = (ArrayList<Task>) finalDb.findAll(Task.class);
		// The categorys check keeps the re-entry from fetching again: after a successful fetch it
		// is set, so the else branch runs even with no tasks.
		if ((temp == null || temp.size() == 0) && categorys == null) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getBenchTask(-1);
		} else {
			pagerAdapter = new VerticalPagerAdapter(getSupportFragmentManager(),
					0, 1, BenchTaskCalView.this);
			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int index) {
					// Page index maps to year and month: index / 12 years after the minimum year,
					// month index % 12 + 1; index 14 gives the minimum year plus one and month
					// "03".
					StringBuilder title = new StringBuilder();
					title.append(LunarCalendar.getMinYear() + index / 12)
							.append('-');
					index = index % 12 + 1;
					if (index < 10) {
						title.append('0');
					}
					title.append(index);
					topTitle.setText(title);
				}
			});
			// getTodayMonthIndex is the inverse of that mapping; createView then sets the title
			// from today's date.
			pager.setCurrentItem(getTodayMonthIndex());
			createView();
		}
	}

	private int getTodayMonthIndex() {
		Calendar today = Calendar.getInstance();
		// Year offset times 12 plus the 0-based month: two years after the minimum year with
		// Calendar.MONTH 4 gives 2 * 12 + 4 = 28.
		int position = (today.get(Calendar.YEAR) - LunarCalendar.getMinYear())
				* 12 + today.get(Calendar.MONTH);
		return position;
	}

	/**
	 * Fetches the category list with a URL signed by the access token and secret, replaces the
	 * cached tasks with every category's cards, and redraws the pager on the first load.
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

			@Override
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
				
				// The table is cleared before saving so that it mirrors only the latest response.
				finalDb.deleteAll(Task.class);
				for (Category category : categorys.getCategoryList()) {
					if (category.getCardList() != null) {
						for (Task task : category.getCardList()) {
							finalDb.save(task);
						}
					}
				}
				// Keeps the cards that are neither archived nor checked, ordered by tlistId.
				tasks = (ArrayList<Task>) finalDb.findAllByWhere(Task.class,
						"archived <> 1 and checked <> 1", "tlistId");
				// Only the first load (-1) redraws the pager. Retries pass the same type, so a
				// retried first load still redraws.
				if (getType == -1) {
					firstDrawView();
				}
				// Sent after any redraw, so the dialog shown by firstDrawView is dismissed once
				// the pager is built.
				handler.sendEmptyMessage(REMOVEDIALOG);
				Log.e("success", "success");
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The first 401 refreshes login and repeats the same getType; a second 401 or any
				// other error clears the flag and dismisses the dialog.
				if (errorNo == 401 && !benchTaskRetried) {
					benchTaskRetried = true;
					LoginAct.getLoginInfo(context);
					getBenchTask(getType);
				} else {
					benchTaskRetried = false;
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Posts the title and category id as form fields; on success the returned Task is saved and a
	 * checklist is created for its card id.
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
		params.put("categoryId", "" + categoryId);

		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				createTaskRetried = false;
				String jsonStr = t.toString();
				Task task = JsonTools.gson.fromJson(jsonStr, Task.class);
				taskNameField.setText("");
				finalDb.save(task);
				createCheckList(task.getCardId());
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !createTaskRetried) {
					createTaskRetried = true;
					LoginAct.getLoginInfo(context);
					// The retry sends the categoryId this call was given.
					createTask(title, categoryId);
				} else {
					createTaskRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Serialized by Gson into a JSON object with cardId and checkTitle, which createCheckList
	 * sends as the data form field.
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
	 * Posts one checklist with a fixed title for the given card; a 401 is retried once after
	 * refreshing login, as in the other requests.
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

			@Override
			public void onSuccess(Object t) {
				checkListRetried = false;
				t.toString();

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !checkListRetried) {
					checkListRetried = true;
					LoginAct.getLoginInfo(context);
					createCheckList(cardId);
				} else {
					checkListRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * DatePicker months are 0-based, so they feed the same year * 12 + month page mapping
	 * directly, with no + 1.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		int position = (year - LunarCalendar.getMinYear()) * 12 + monthOfYear;
		pager.setCurrentItem(position);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// A focused cell's tag must be a LunarCalendar, or this cast throws
			// ClassCastException.
			final LunarCalendar lc = (LunarCalendar) v.getTag();
			formatter.getFullDateInfo(lc);
		}
	}

	/**
	 * Opens the day view with year, month and day as strings; the month has already been made
	 * 1-based.
	 */
	public void onCellClick(View v) {
		String[] gregorianInfo = getGregorianInfo(v);
		Intent intent = new Intent(this, DayEventTaskAct.class);
		intent.putExtra("year", gregorianInfo[0]);
		intent.putExtra("month", gregorianInfo[1]);
		intent.putExtra("day", gregorianInfo[2]);
		startActivityForResult(intent, Setting.SETTING_BENCHTASK_REQUEST);
	}

	/**
	 * Takes the tag text between the first ':' and the first ']' and splits it on '-': "a:12-4-9]"
	 * gives ["12", "5", "9"] after the month is raised by one. A non-numeric month makes parseInt
	 * throw.
	 */
	private String[] getGregorianInfo(View v) {
		String cellInfo = v.getTag().toString();
		String[] gregorianInfo = cellInfo.substring(cellInfo.indexOf(":") + 1,
				cellInfo.indexOf("]")).split("-");
		gregorianInfo[1] = String
				.valueOf(Integer.parseInt(gregorianInfo[1]) + 1);
		return gregorianInfo;
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Setting.SETTING_CHOOSE_CATEGORY_RESULT:
			// If the result has no categoryId extra, new tasks fall back to category 0.
			createCategoryId = data.getIntExtra("categoryId", 0);
			categoryChooseField.setText(data.getStringExtra("categoryName"));
			break;
		}
	}

}
