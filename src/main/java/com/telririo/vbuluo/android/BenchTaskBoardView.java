/*
 * Shows the user's tasks as a horizontally scrolling board: one column per category fetched from
 * the server, each holding its cards, followed by a final column for adding a new list. Nothing is
 * loaded in onCreate; the first onBenchPageSelected call reads the local Task table, fetches the
 * category list, replaces the stored tasks with the response and builds the columns. Creating a
 * list or a card posts to the server; on success this adds a column or sends a follow-up checklist
 * request. Network callbacks and a pool thread reach the progress dialog through the shared
 * handler, and each request is resent once after a 401 with refreshed login info.
 */
package com.telririo.vbuluo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.Category;
import com.telririo.vbuluo.model.CategoryTasks;
import com.telririo.vbuluo.model.CheckList;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.BenchTaskModePop;
import com.telririo.vbuluo.ui.view.MyCustomAddTlisLinearLayout;
import com.telririo.vbuluo.ui.view.MyCustomCardView;
import com.telririo.vbuluo.ui.view.MyCustomTlisLinearLayout;
import com.telririo.vbuluo.ui.view.MyHorizontalScrollView;
import com.telririo.vbuluo.utils.BenchAppManager;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.ThreadPoolUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

/**
 * Acts as a page of BenchViewPagerAct, so the board is built when the page is first selected
 * rather than when the activity is created.
 */
public class BenchTaskBoardView extends FragmentActivity implements BenchViewPagerAct.OnBenchPageSelectedListener{
	private TextView topTitle;
	private MyHorizontalScrollView boardScrollView;
	private LinearLayout allDragViewLin;
	private Context context;
	private Button addCardListBtn,cancelCardListBtn;
	private RelativeLayout addCardRel;
	private Button addCardBtn;
	private EditText proEditText;
	private ArrayList<Task>tasks;
	private BenchAppManager app;
	private IProgressDialog proDialog;
	private ArrayList<Integer>selectedCategory;
	/**
	 * Message codes for the handler below. handleMessage acts on SHOWDIALOG, REMOVEDIALOG and
	 * NOTNETWORKDIALOG, and takes the layout passed with ADDCARDVIEWSUCCESS.
	 */
	public final static int HASNEWVERSON = 1111;
	public final static int SHOWDIALOG = 1112;
	public final static int REMOVEDIALOG = 1113;
	public final static int REFREISHDATE = 1114;
	public final static int NOTNETWORKDIALOG = 1115;
	public final static int LOADDATE = 1116;
	public final static int ADDCARDVIEWSUCCESS = 1117;
	
	private Category resultCategory;
	private int createCategoryId;
	private FinalHttp finalHttp;
	/**
	 * One flag per request kind caps the 401 retry at one resend. A flag is set before the resend
	 * and cleared on success or on the next failure, so a second 401 in a row ends the chain.
	 */
	private boolean benchTaskRetried = false;
	private boolean tListRetried = false;
	private boolean cardRetried = false;
	private FinalDb finalDb;
	/**
	 * Last parsed category list. It is null until the first list fetch succeeds, which
	 * firstDrawView relies on. Later, createTListData appends new columns to it, so its size
	 * tracks the number of category columns.
	 */
	private CategoryTasks categorys;
	
	private TextView addRecordField;//记录
	private TextView addPhotoField;//相片
	private TextView categoryChooseField;//分类选择
	
	private EditText taskNameField;//任务名
	private Button categoryBtn;//分类选择按钮
	private BenchTaskModePop modeSelectorPop;
	private InputMethodManager imm;
	private Button createTaskBtn;
	private TextView createTaskCancel;
	private TextView createTaskConfirm;
	private RelativeLayout createTaskField;
	int activityPosition = 0;
	/**
	 * Makes onBenchPageSelected build the board only on its first call; later page selections
	 * leave the columns as they are.
	 */
	private boolean created = false;
	 private int mode = 1;
	 private Card resultCard = null;
	 private TList resultTList =null;
	 private int cardListViewCount = 0;

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.bench_task_boradview_layout);
	    
	    app = BenchAppManager.getInstance();
		// Reads the activity list size before this activity is added to it.
		activityPosition = BenchAppManager.activityList.size();
	    app.addActivity(this);
	    app.addName("BenchTaskBoardView");
	    
	    // Only finds views here; no request is sent until the page is selected.
	    InitUI();
	    setListeners();
	}
	@Override
	public void onBenchPageSelected() {
		if(!created){
			createView();
			firstDrawView();
			created = true;
		}	
	}
	private void InitUI(){
		imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		selectedCategory = new ArrayList<Integer>();
		finalHttp = new FinalHttp();
		// Opens the local database named "vbuluo2" with debug output off; the Task table in it
		// holds the last fetched tasks.
		finalDb = FinalDb.create(getApplicationContext(), "vbuluo2", false);
	    context = this;
	    // The progress dialog is built on getParent(), the activity this one is embedded in when
	    // it runs as a pager page.
	    proDialog = new IProgressDialog(getParent());
		
		topTitle = (TextView)findViewById(R.id.top_bar_title);
		boardScrollView = (MyHorizontalScrollView)findViewById(R.id.board_scroll_view);
        allDragViewLin = (LinearLayout)findViewById(R.id.all_drag_view_lin);
        categoryBtn = (Button)findViewById(R.id.category_btn);
        taskNameField = (EditText)findViewById(R.id.task_name_field);
	}
	private void setListeners(){
	}
	private void createView(){
		topTitle.setText("我的任务-看板");
		boardScrollView.setVisibility(View.VISIBLE);
	} 
	/**
	 * 第一次登录进来的时候，绘制界面
	 */
	private void firstDrawView() {
		// Reads the local Task table to choose the path. If it is empty, the list is fetched with
		// type -1, and its success handler calls this method again after saving. The second pass
		// then takes the else branch, also when no task was saved.
		ArrayList<Task> temp = (ArrayList<Task>) finalDb.findAll(Task.class);
		if((temp ==null || temp.size() == 0) && categorys == null){
			handler.sendEmptyMessage(SHOWDIALOG);
			getBenchTask(-1);
		}else{
			// Clears any columns already shown, so that rebuilding from the new response does not
			// add a second set.
			allDragViewLin.removeAllViews();
			handler.sendEmptyMessage(SHOWDIALOG);
			getBenchTask(2);
			createView();
		}
	}
	/**
	 * 获取任务接口
	 */
	private void getBenchTask(final int getType){
		// Signing errors are only printed, not rethrown, so the request below still goes out with
		// whatever URL was built, null if signing failed.
		String finalUrlString = null;
    	try {
			finalUrlString =HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN_V4+"/category/list");	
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
    			categorys = JsonTools.gson.fromJson(jsonStr, CategoryTasks.class);//开始解析
    			// New tasks default to the first category, when the response holds one.
    			if(!categorys.getCategoryList().isEmpty()){
    				createCategoryId =  categorys.getCategoryList().get(0).getCategoryId(); //默认取第一个地方
    			}
    			// Replaces the whole local Task table with the server copy. Categories whose card
    			// list is null add no rows.
    			finalDb.deleteAll(Task.class);
    			for(Category category : categorys.getCategoryList()){
        			if(category.getCardList()!=null){
	    				for(Task task : category.getCardList()){
		    				finalDb.save(task);
		    			}
        			}
    			}
    			// Keeps only tasks that are neither archived nor checked, ordered by tlistId.
    			tasks = (ArrayList<Task>) finalDb.findAllByWhere(Task.class, "archived <> 1 and checked <> 1", "tlistId");
    			//创建任务区域
	    		if(getType == -1){
	    			firstDrawView();
	    		}else if(getType == 2){
	    		  createAllView(categorys);
	    		}
	    		// Runs after either branch above. In the -1 path, the nested firstDrawView has
	    		// already queued a SHOWDIALOG for its second fetch, so this dismiss is handled
	    		// after that show.
	    		handler.sendEmptyMessage(REMOVEDIALOG);
    			Log.e("success", "success");
				super.onSuccess(t);
			}
    		@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
    			// On 401 the login info is fetched again and the same request is resent with the
    			// same type.
    			if(errorNo == 401 && !benchTaskRetried){
					benchTaskRetried = true;
					// Login info is refreshed before the same type is requested again, so the
					// resent request is signed with whatever tokens SpUtils returns after that
					// call.
					LoginAct.getLoginInfo(context);
					getBenchTask(getType);
				}else{
					benchTaskRetried = false;
					// A failure that is not retried still hides the dialog shown by firstDrawView,
					// so the screen is not left blocked.
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onFailure(t, errorNo, strMsg);
			}	
    	});	
	}
	/**
	 * 
	 * @param categorys 
	 */
	private void createAllView(CategoryTasks categorys){	
		// Each category becomes a column at its own index. The add-list column is appended last,
		// so it always ends up to the right of every category column.
		final ArrayList<Category> allTlist = categorys.getCategoryList();
		System.currentTimeMillis();
		for (int i = 0; i < allTlist.size(); i++) {
			Category tList = allTlist.get(i);
			createTListView(tList, i);
		}
		createAddTlistView();
	}
	/**
	 * Builds one category column and inserts it at index i of the board. Its add-card form belongs
	 * to this column only: the locals here hide the activity fields of the same names.
	 */
	private void createTListView(final Category tList, int i){
		final MyCustomTlisLinearLayout tListView = new MyCustomTlisLinearLayout(context);
		final RelativeLayout layout = (RelativeLayout) tListView.findViewById(R.id.addcard_rel1);
		final RelativeLayout layout1 = (RelativeLayout) tListView.findViewById(R.id.topbarLinear);
		final Button tlistNameTex = (Button) tListView.findViewById(R.id.card_list_title_edit);
		final EditText mEditText = (EditText) tListView.findViewById(R.id.cardname_edit1);
		final Button button = (Button) tListView.findViewById(R.id.addcard_btn1);
		final Button button1 = (Button) tListView.findViewById(R.id.cancelcard_btn1);
		final Button opeartBtn = (Button) tListView.findViewById(R.id.boards_tlists_operation);
		// Per-list operations are hidden on this board.
		opeartBtn.setVisibility(View.GONE);
		final EditText text = (EditText) tListView.findViewById(R.id.cardname_edit1);
		final ScrollView mScrollView = (ScrollView) tListView.findViewById(R.id.custom_card_scroll);//自定义的滚动条
		final LinearLayout customCardsLinear = (LinearLayout) tListView.findViewById(R.id.custom_card_linear);
		final  RelativeLayout addCardRel = (RelativeLayout) tListView.findViewById(R.id.addcard_rel);
		final  EditText cardNameEdit = (EditText) tListView.findViewById(R.id.cardname_edit);
		tlistNameTex.setText(tList.getCategoryName());
		final Button addCardBtn = (Button) tListView.findViewById(R.id.addcard_btn);
		Button cancelBtn = (Button) tListView.findViewById(R.id.cancelcard_btn);
		final ImageView addCardTex = (ImageView) tListView.findViewById(R.id.addcard_img);
		addCardTex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCardTex.setVisibility(View.GONE);
				addCardRel.setVisibility(View.VISIBLE);
			}
		});
		addCardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A title that is empty after trimming is ignored and the form stays open.
				// Otherwise the form is reset right away, without waiting for the server to reply.
				String cardTitleStr = cardNameEdit.getText().toString().trim();
				if (!cardTitleStr.equals("")) {
					createCardData(tList.getCategoryId(),cardTitleStr, customCardsLinear,mScrollView);
					cardNameEdit.setText("");
					addCardRel.setVisibility(View.GONE);
					addCardTex.setVisibility(View.VISIBLE);
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCardRel.setVisibility(View.GONE);
				addCardTex.setVisibility(View.VISIBLE);
			}
		});
		// Card views are built on a later turn of the main loop, after the column has been added
		// at index i and the current build pass has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				createCardViews(customCardsLinear,tList);
			}
		});
		//add to allTlistView
		allDragViewLin.addView(tListView,i);
		allDragViewLin.invalidate();	
	}
	/**
	 * 创建最后一个tlistView
	 */
	private void createAddTlistView(){
		// Builds the trailing add-list column. It also rebinds the activity fields addCardRel,
		// addCardBtn, addCardListBtn, cancelCardListBtn and proEditText, which createTListData
		// uses later to reset this form.
		MyCustomAddTlisLinearLayout addTListView = new MyCustomAddTlisLinearLayout(context);
		allDragViewLin.addView(addTListView);
		allDragViewLin.invalidate();
		// Counts every child, so it is the category column count plus one for the add-list column.
		cardListViewCount = allDragViewLin.getChildCount();
		addCardRel = (RelativeLayout) addTListView.findViewById(R.id.add_cardList_rel);
		addCardBtn = (Button) addTListView.findViewById(R.id.add_cardList_btn);
		addCardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				addCardBtn.setVisibility(View.GONE);
				addCardRel.setVisibility(View.VISIBLE);
			}
		});
		addCardListBtn = (Button) addTListView.findViewById(R.id.add_cardlist_btn);
		addCardListBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// proEditText is read when the button is clicked. It is assigned further down,
				// after this listener is registered.
				String proEditStr = proEditText.getText().toString().trim();
				if (!proEditStr.equals("")) {
					createTListData(proEditStr);
				}
			}
		});
		cancelCardListBtn = (Button) addTListView.findViewById(R.id.cancel_cardlist_btn);
		cancelCardListBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				addCardBtn.setVisibility(View.VISIBLE);
				addCardRel.setVisibility(View.GONE);
			}
		});
		proEditText = (EditText) addTListView.findViewById(R.id.cardList_editText);
		proEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				proEditText.getText().length();
			}
		});
		
	}
	/**
	 * A category without a card list gets an empty column; otherwise cards are added in response
	 * order.
	 */
	private void createCardViews(LinearLayout customCardsLinear, Category tList) {
		final ArrayList<Task> cards = tList.getCardList() ;//当前列表下的所有的任务
		if (cards == null) {
			return;
		}
		for (int j = 0; j < cards.size(); j++) {
			final Task card = cards.get(j);
			createCardView(customCardsLinear, card);
		}
	}
	private void createTListData(final String tListName) {
		String finalUrlString = null;
		try {
			finalUrlString =HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN_V4+"/tlist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
		    e.printStackTrace();
		}
		TList  tList = new TList();
		// The list is sent as JSON in the "data" field with board id 0, unlike cards, which go as
		// separate form fields.
		tList.setBoardId(0);
		tList.setTlistTitle(tListName);
		AjaxParams params = new AjaxParams();
		try {
			String value = JsonTools.buildJsonStr(tList);
			params.put("data", value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString ,params ,new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				tListRetried = false;
				TList tList = JsonTools.gson.fromJson(t.toString(), TList.class);//开始解析
				if(tList !=null){
					final Category categoryTemp = new Category();
					// The returned tlist id becomes the category id, and later cards added to this
					// column are posted with it.
					categoryTemp.setCategoryId(tList.getTlistId());
					categoryTemp.setCategoryName(tListName);
					categoryTemp.setCardList(new ArrayList<Task>());
					// The index equals the column count before the add. For example, with 3
					// categories the add-list column sits at index 3; the new column goes in at 3
					// and pushes the add-list column to 4. The list is grown only after the view
					// is inserted, so the index is computed first.
					createTListView(categoryTemp, categorys.getCategoryList().size());
					categorys.getCategoryList().add(categoryTemp);
					
					addCardBtn.setVisibility(View.VISIBLE);
					addCardRel.setVisibility(View.GONE);
					proEditText.setText("");
				}
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The toast appears on every failure, including the 401 that triggers the one
				// resend.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！");
				if(errorNo == 401 && !tListRetried){
					tListRetried = true;
					LoginAct.getLoginInfo(context);
					createTListData(tListName);
				}else{
					tListRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}	
		});
	}
	/**
	 * 创建card
	 * @param customCardsLinear 
	 */
	private void createCardData(final int CategoryId, final String title, final LinearLayout customCardsLinear, final ScrollView mScrollView) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN_V4+"/task");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
		    e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("title", title);
		// The category id is sent as its decimal string, for example 12 becomes "12".
		params.put("categoryId", String.valueOf(CategoryId));
		Log.v("id",String.valueOf(CategoryId));
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！");
				if(errorNo == 401 && !cardRetried){
					cardRetried = true;
					LoginAct.getLoginInfo(context);
					createCardData(CategoryId,title,customCardsLinear,mScrollView);
				}else{
					cardRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
			@Override
			public void onSuccess(final Object t) {
				cardRetried = false;
				// The response is parsed and the follow-up request is sent on a pool thread. The
				// only view work here, the scroll, is handed to the handler.
				ThreadPoolUtils.execute(new Runnable() {

					@Override
					public void run() {
						//向新建的卡片里创建CheckList
						final Card card = JsonTools.fromJson(t.toString(), Card.class);
						// Stored in a field so the latest created card stays available after this
						// thread ends.
						resultCard = card;
						// Every newly created card gets one checklist titled "子任务", created in a
						// separate request.
						createCheckListData(card.getCardId());
						Message message = new Message();
		         		message.obj = customCardsLinear;
		         		message.what = ADDCARDVIEWSUCCESS;
		         		handler.sendMessage(message);
		         		// Safe to call off the main thread, because scrollToBottom only posts to
		         		// the handler.
		         		scrollToBottom(mScrollView,customCardsLinear);
					}
					
				});				
				super.onSuccess(t);
			}
		});
	}
	/**
	 * 将卡片滚到底部
	 * @param scroll
	 * @param inner
	 */
	public void scrollToBottom(final ScrollView scroll, final View inner){
		   // The heights are read when the runnable runs, 500 ms after the call, not at the time
		   // of the call.
		   handler.postDelayed(new Runnable() {
		      public void run() {
		    	 
		         if (scroll == null || inner == null) {
		            return;
		         }
		          // 内层高度超过外层
		         int offset = inner.getMeasuredHeight() - scroll.getHeight();
		         // A negative offset means the content is shorter than the viewport, so it is
		         // clamped to 0 and the view does not move. For example, content 1200 and viewport
		         // 800 scroll by 400; content 600 and viewport 800 scroll by 0.
		         if (offset < 0) {
		            offset = 0;
		         }
		         scroll.smoothScrollBy(0, offset);
		      }
		   }, 500);
	}
	
	private void createCheckListData(int cardId) {
		String finalUrlString = null;
		try {
			finalUrlString =HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN_V4+"/checklist");	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
		    e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		CheckList cl = new CheckList();
		cl.setCardId(cardId);
		cl.setCheckTitle("子任务");
		String jsonStr = JsonTools.gson.toJson(cl);
		params.put("data", jsonStr);
		// Both callbacks only pass to the base class, so a failed checklist request is not shown
		// to the user or retried.
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				
			super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
		
	}
	
	/**
	 * 创建cardView
	 * @param customCardsLinear
	 * @param card
	 */
	private void createCardView(LinearLayout customCardsLinear, final Task card) {
		final MyCustomCardView cardView = new MyCustomCardView(context);
		final CheckBox box = (CheckBox) cardView.findViewById(R.id.task_item_checkbox);
		final TextView cardNameTex = (TextView) cardView.findViewById(R.id.task_item_name_tex);
		final TextView cardDuedayTex = (TextView) cardView.findViewById(R.id.task_item_date_tex);
		final TextView cardCKLItemTex = (TextView) cardView.findViewById(R.id.task_item_cklist_tex);
		final TextView commentCountTex = (TextView) cardView.findViewById(R.id.task_item_commentCount_tex);
		View backView = cardView.findViewById(R.id.task_item_backview);
		// Card type 1 always gets the white background, whatever its label index.
		if(card.getCardType()==1){
			//线索
			backView.setBackgroundResource(R.color.label_white_color);
		}else{
			// Label indexes 0 to 6 each map to one color; any other value leaves the background
			// from the layout.
			switch (card.getLabelIndex()) {
			case 0:
				backView.setBackgroundResource(R.color.label_white_color);
				break;
			case 1:
				backView.setBackgroundResource(R.color.label_green_color);
				break;
			case 2:
				backView.setBackgroundResource(R.color.label_yellow_color);
				break;
			case 3:
				backView.setBackgroundResource(R.color.label_orange_color);
				break;
			case 4:
				backView.setBackgroundResource(R.color.label_red_color);
				break;
			case 5:
				backView.setBackgroundResource(R.color.label_violet_color);
				break;
			case 6:
				backView.setBackgroundResource(R.color.label_blue_color);
				break;
			}
		}
		
		cardNameTex.setText(card.getCardTitle());
		// A due time of 0 means no date, and the label is hidden. Otherwise DateUtils.converdate
		// returns a code from 1 to 4 that picks the background color; any other code leaves the
		// background unchanged.
		if(card.getDueTime() !=0){
			cardDuedayTex.setVisibility(View.VISIBLE);
			switch (DateUtils.converdate(card.getDueTime())) {
			case 1:
				cardDuedayTex.setBackgroundResource(R.color.grayDuetimeColor);
				break;
			case 2:
				cardDuedayTex.setBackgroundResource(R.color.redDuetimeColor);
				break;
            case 3:
            	cardDuedayTex.setBackgroundResource(R.color.blueDuetimeColor);
				break;
            case 4:
            	cardDuedayTex.setBackgroundResource(R.color.orangeDuetimeColor);
				break;
			}
            cardDuedayTex.setText(DateUtils.parseTimeToStr(card.getDueTime()));
		}else{
			cardDuedayTex.setVisibility(View.GONE);
			cardDuedayTex.setText("");
		}
		if(card.getItemTotal()!=0){
			cardCKLItemTex.setVisibility(View.VISIBLE);
			// Shows completed over total with two leading spaces, for example 2 of 5 items gives "
			// 2/5". The label is hidden when the total is 0.
			cardCKLItemTex.setText("  "+card.getItemCompleted()+"/"+card.getItemTotal());
		}else{
			cardCKLItemTex.setVisibility(View.GONE);
		}
		if(card.getCommentCount()!=0){
			commentCountTex.setVisibility(View.VISIBLE);
			commentCountTex.setText("  "+String.valueOf(card.getCommentCount()));
		}else{
			commentCountTex.setVisibility(View.GONE);
		}
		customCardsLinear.addView(cardView);
		customCardsLinear.invalidate();		
		cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The extra "requestCode" carries SETTING_DAYEVENT_REQUEST, while the result comes
				// back under SETTING_BENCHTASK_REQUEST.
				startActivityForResult(new Intent(context, TaskCardDetailAct.class).putExtra("cardId", card.getCardId()).putExtra("requestCode", Setting.SETTING_DAYEVENT_REQUEST),Setting.SETTING_BENCHTASK_REQUEST);
			}
		});
		
	} 
	
	/**
	 * Created along with the activity, so its messages and posted runnables run on the main
	 * thread. This lets network callbacks and the pool thread show or hide the dialog and scroll
	 * views.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case SHOWDIALOG://显示进度框
                	proDialog.show();
                        break;
                case REMOVEDIALOG:
                	proDialog.dismiss();
                        break;
                case NOTNETWORKDIALOG:
                	// Shows the network settings dialog for this activity's context.
                	CustomDialog.showSetNetWorksDialog(context);
                        break;
                case ADDCARDVIEWSUCCESS:
                	LinearLayout tlist = (LinearLayout) msg.obj;
                }
        }
	};

}
