/*
 * Shows the categories passed in as JSON through the launching intent, lets the caller pick one,
 * and lets the user add a new one by name. onCreate reads the extras, initUI binds views and
 * helpers, setListener wires input, and then each category becomes an inflated row in
 * categoryListLin. When "from" is 1, tapping a row puts its name and id into a result intent and
 * closes the screen. A name confirmed with the Done key is posted to the server, and the returned
 * list item is appended as a row by posting to the handler.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telririo.vbuluo.model.Category;
import com.telririo.vbuluo.model.CategoryTasks;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.util.ArrayList;

public class CategoryAct extends Activity {
	private Button categoryBtn;
	private EditText addCategoryText;
	private ArrayList<Category> categoryList = new ArrayList<Category>();
	private LinearLayout categoryListLin;
	private LinearLayout categoryBackLin;

	private LayoutInflater inflater;
	private Context context;
	private CategoryTasks categorys;
	private FinalHttp finalHttp;
	private IProgressDialog proDialog;
	private Intent intent;
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	private int from, selectedCategoryId;
	private ArrayList<Integer> selectedCategory;
	private InputMethodManager imm;

	/**
	 * Created as a field initializer, so it runs on the thread that built the activity. SHOWDIALOG
	 * shows proDialog, REMOVEDIALOG dismisses it, and any other code is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;

			case REMOVEDIALOG:
				proDialog.dismiss();
				break;

			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_layout);
		intent = getIntent();
		String jsonStr = intent.getStringExtra("categorys");
		// Defaults to 0 when the extra is absent. Only the value 1 turns on preselection and
		// returning a choice.
		from = intent.getIntExtra("from", 0);
		selectedCategory = intent.getIntegerArrayListExtra("selectedCategory");
		// In select mode the first element of selectedCategory is taken as the current choice, so
		// that list must be present and non-empty.
		if (from == 1) {
			selectedCategoryId = selectedCategory.get(0);
		}
		categorys = JsonTools.gson.fromJson(jsonStr, CategoryTasks.class);
		categoryList = categorys.getCategoryList();
		// initUI must run before the loop below, because createCategoryView needs the inflater and
		// categoryListLin that it assigns.
		initUI();
		setListener();

		for (Category category : categoryList) {

			createCategoryView(category);
		}
		categoryListLin.invalidate();
	}

	private void initUI() {
		context = this;
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		categoryBackLin = (LinearLayout) findViewById(R.id.category_back_lin);
		categoryListLin = (LinearLayout) findViewById(R.id.category_list_lin);
		categoryBtn = (Button) findViewById(R.id.category_btn);
		categoryBtn.setVisibility(View.GONE);
		addCategoryText = (EditText) this.findViewById(R.id.add_category_text);
		// Makes the keyboard's action key report IME_ACTION_DONE, which is the only action the
		// editor listener handles.
		addCategoryText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void setListener() {
		categoryBackLin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		categoryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		addCategoryText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The text is read before the field is cleared; an empty string is still sent
					// as a name.
					String categoryName = addCategoryText.getText().toString();
					addCategoryText.setText("");
					addCategoryText.setSelected(false);
					createNewCategory(categoryName);
				}
				// Returning false leaves the action unconsumed, so the system's default handling
				// for Done still runs.
				return false;
			}
		});
	}

	/**
	 * Inflates one row for a Category. The check mark is shown only in select mode and only when
	 * the id equals selectedCategoryId, e.g. id 7 with selectedCategoryId 7.
	 */
	private void createCategoryView(final Category category) {
		View handView = inflater.inflate(R.layout.category_item_layout, null);
		TextView categoryNameTex = (TextView) handView
				.findViewById(R.id.category_name);
		ImageView categoryCheck = (ImageView) handView
				.findViewById(R.id.category_checked);
		if (from == 1 && category.getCategoryId() == selectedCategoryId) {
			categoryCheck.setVisibility(View.VISIBLE);
		}
		categoryNameTex.setText(category.getCategoryName());
		categoryListLin.addView(handView);
		handView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (from == 1) {
					// Reuses the launching intent as the result, so its original extras go back
					// together with categoryName and categoryId.
					intent.putExtra("categoryName", category.getCategoryName());
					selectedCategoryId = category.getCategoryId();
					intent.putExtra("categoryId", selectedCategoryId);
					setResult(Setting.SETTING_CHOOSE_CATEGORY_RESULT, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Builds a row for a TList returned by the server. No check mark is shown, and the result is a
	 * fresh intent naming BenchTaskAct. It carries the title and id under the same keys as
	 * Category rows, so the caller reads both kinds alike.
	 */
	private void createCategoryView(final TList tList) {
		View handView = inflater.inflate(R.layout.category_item_layout, null);
		TextView categoryNameTex = (TextView) handView
				.findViewById(R.id.category_name);
		categoryNameTex.setText(tList.getTlistTitle());
		categoryListLin.addView(handView);
		handView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (from == 1) {
					Intent intent = new Intent(CategoryAct.this,
							BenchTaskAct.class);
					intent.putExtra("categoryName", tList.getTlistTitle());
					intent.putExtra("categoryId", tList.getTlistId());
					setResult(Setting.SETTING_CHOOSE_CATEGORY_RESULT, intent);
					finish();
				}
			}
		});
	}

	private void createNewCategory(String categoryName) {
		String finalUrlString = null;
		try {
			// Signs the tlist endpoint URL with the stored access token and token secret. If
			// signing throws, the trace is printed and finalUrlString stays null.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN_V4 + "/tlist");
		} catch (Exception e) {
			e.printStackTrace();
		}
		TList tlist = new TList();
		tlist.setTlistTitle(categoryName);
		// A new list is created with board id 0, and its JSON is sent as the form field "data".
		tlist.setBoardId(0);
		String data = JsonTools.gson.toJson(tlist);
		AjaxParams params = new AjaxParams();
		params.put("data", data);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			public void onSuccess(final Object t) {
				// The response text is parsed as a TList, and the row is added through
				// handler.post so the view is changed on the handler's thread.
				handler.post(new Runnable() {
					public void run() {
						TList result = JsonTools.gson.fromJson(t.toString(),
								TList.class);
						createCategoryView(result);
						categoryListLin.invalidate();
					}
				});
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

}
