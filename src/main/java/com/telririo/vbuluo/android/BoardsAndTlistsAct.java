/*
 * Shows one board as a horizontal row of column views, one per TList, with a card view for each of
 * the column's cards and a last column for adding a new list. The Board comes from the intent
 * extras. Building is deferred until onPageSelected. All redrawing goes through the handler's
 * CREATE_TLISTVIEW_AND_CARD_VIEW message, which empties allCardLayout and rebuilds it from the
 * board field. Each server call signs its URL with HmacUtil and posts or gets through FinalHttp,
 * then updates the in-memory board and either redraws or appends one view. Several calls run
 * LoginAct.getLoginInfo after a 401 and retry once, guarded by a per-call Retried flag. Tapping a
 * card records which card, list and view it came from, so onActivityResult can apply the detail
 * screen's result.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.Background;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.CheckList;
import com.telririo.vbuluo.model.FavoriteList;
import com.telririo.vbuluo.model.LatestBoardList;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.BoardsTlistsOperationPop;
import com.telririo.vbuluo.ui.view.BoardsTlistsTopbarOperationPop;
import com.telririo.vbuluo.ui.view.MyCustomAddTlisLinearLayout;
import com.telririo.vbuluo.ui.view.MyCustomCardView;
import com.telririo.vbuluo.ui.view.MyCustomTlisLinearLayout;
import com.telririo.vbuluo.ui.view.MyHorizontalScrollView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.ThreadPoolUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's views are built when the page is selected, through OnPageSelectedListener, not in
 * onCreate, so most view fields stay null until onPageSelected has run.
 */
public class BoardsAndTlistsAct extends Activity implements ViewPagerActivity.OnPageSelectedListener {
	/**
	 * Holds the activity itself, so views, dialogs, toasts and helper objects all get this
	 * activity as their Context.
	 */
	private Context context = this;
	private RelativeLayout sttopbarLayout = null;
	private LinearLayout backLin = null;// 返回键
	/**
	 * Set by createAddTlistView to allCardLayout's child count, which includes the add-column
	 * view: three lists give 4.
	 */
	private int cardListViewCount = 0; // 加载的CardList的View的个数
	private RelativeLayout topbarLayout = null;
	private LinearLayout allCardLayout;
	private RelativeLayout addCardRel;// 添加列布局
	private Button addCardBtn;// 添加列的按钮
	private Button addCardListBtn = null;
	private Button cancelCardListBtn = null;// 取消列操作
	private EditText proEditText;// 添加列的名称
	private String proEditStr;// 添加列名称
	private Map<Integer, TList> tListMap = null;
	private Map<Integer, Integer> tListIndexMap = null;
	/**
	 * Filled by getLabelInfo from the keys of a JSON object, each key parsed as an Integer; a
	 * repeated key overwrites the earlier value.
	 */
	private Map<Integer, Integer> cardLabelMap = new HashMap<Integer, Integer>();
	private GestureDetector mygesture;// 手势动作触发器
	private float startY;
	/**
	 * Shared by every card view: createCardView overwrites it for each card drawn, and each
	 * checkbox click recomputes it from its own card before use.
	 */
	private boolean isChecked;
	private Button opeartBtn = null;
	private Button opreate_btn = null;
	private BoardsTlistsTopbarOperationPop top_operationPop = null;
	/**
	 * Label text for the column popup and the confirm dialog; it is set just before each use from
	 * the list's markComplete.
	 */
	private String setAsFinList = "设置完成列";
	/**
	 * Written by the confirm step in createTListView and read by setAsFin: true means the list is
	 * marked complete now, so setAsFin sends UNMARK.
	 */
	private boolean isFin = true;
	private TextView board_name;
	/**
	 * Per-column total that createAllView recomputes just before each createTListView call, which
	 * reads it to fill that column's workload label.
	 */
	private Double workLoad = 0.0;
	private MyHorizontalScrollView scrollView;
	protected static final String TAG = "BoardsAndTlistsAct";
	private int width;
	private Intent intent;
	private int scrollViewMeasuredWidth;
	private int scrollX;
	private LinearLayout removeLayout;
	private int subViewWidth;
	private int flag;
	private LatestBoardList lastBoardList;
	private FavoriteList favoriteList;
	private String boardString;
	private View removeItem;
	private FinalHttp finalHttp = null;
	/**
	 * Each Retried flag allows one retry after a 401. It is set true before the retry and reset on
	 * success or on the next failure, so a second 401 stops the loop.
	 */
	private boolean backgroundRetried = false;
	private boolean createTaskRetried = false;
	private boolean createTListRetried = false;
	private boolean archiveTlistRetried = false;
	private boolean teamRetried = false;
	private CheckNetwork online = null;
	/**
	 * Shown and dismissed only through the handler's SHOWDIALOG and REMOVEDIALOG messages, so
	 * worker threads can drive it too.
	 */
	private IProgressDialog proDialog = null;
	/**
	 * Set by the add-card click immediately before createTaskData, which copies it into a local at
	 * its start.
	 */
	private TList resultTList = null;
	/**
	 * Static, so it outlives this activity instance. getBackground sets it, and the GETBACKGROUND
	 * message maps 0 to 8 onto drawables b00 to b08; any other value leaves the background as it
	 * is.
	 */
	private static int backgroundIndex;// 背景图
	/**
	 * Starts as the intent's "board" extra and is replaced whenever getBoardsData parses a fresh
	 * copy from the server.
	 */
	private Board board = null;
	private Team team = null;
	private Background background;// 背景图
	private static String cacheKey;
	private static int resId;
	// 为了判断返回条件
	private TList removeList;
	/**
	 * detailCard, removeList, removeLayout and removeItem are set together when a card is tapped.
	 * onActivityResult relies on them all referring to the card sent to the detail screen.
	 */
	private Card detailCard;

	// 创建所有View
	private static final int CREATEALLVIEW = 118;
	// 获取背景
	private static final int GETBACKGROUND = 119;
	// 显示对话框
	public static final int SHOWDIALOG = 1112;
	// 移除对话框
	public static final int REMOVEDIALOG = 1113;
	// 创建所有View
	public static final int CREATE_TLISTVIEW_AND_CARD_VIEW = 1114;

	/**
	 * Creates only the helpers and reads the extras; no view is looked up here. The starting
	 * intent must carry extras, because getExtras() is dereferenced, and the "board" and "team"
	 * values must be a Board and a Team or the casts throw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_boards_and_tlists_layout);
		finalHttp = new FinalHttp();
		background = new Background();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		board = (Board) this.getIntent().getExtras().get("board");
		team = (Team) this.getIntent().getExtras().get("team");
	};

	/**
	 * May run on every page selection. Each run queues a redraw, looks up the views again, makes a
	 * new top popup and replaces the click listeners.
	 */
	@Override
	public void onPageSelected() {
		// The message is queued, not handled at once, so the redraw, which needs allCardLayout,
		// comes after initUi below has looked the layout up.
		handler.sendEmptyMessage(CREATE_TLISTVIEW_AND_CARD_VIEW);
		// Dismisses any progress dialog left showing by an earlier request.
		handler.sendEmptyMessage(REMOVEDIALOG);
		initUi();
		setListeners();
		// board_name is only known after initUi, so this must stay after it.
		board_name.setText(board.getBoardTitle());
	}

	private void initUi() {
		allCardLayout = (LinearLayout) findViewById(R.id.all_drag_view_linear);
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// 设置标题栏高度
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		// Sets the title bar to Setting.TOPTABHEIGHT converted from dp to pixels by
		// DensityUtil.dip2px.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);// 标题栏高度

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		board_name = (TextView) findViewById(R.id.board_name);
		opreate_btn = (Button) findViewById(R.id.opreate_btn);
		// The popup is tied to opreate_btn and to the handler, so it can send this activity's
		// message codes.
		top_operationPop = new BoardsTlistsTopbarOperationPop(context, opreate_btn, handler);// 操作弹出框popWindow
		scrollView = (MyHorizontalScrollView) findViewById(R.id.scrollView1);
	}

	private void setListeners() {
		backLin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BoardsAndTlistsAct.this.finish();
			}
		});

		// The delete and filter listeners are attached each time the popup opens, replacing the
		// previous ones, so they always act on the current board field.
		opreate_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				top_operationPop.ShowWin();
				top_operationPop.delboard.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 显示删除对话框
						AlertDialog alert = new AlertDialog.Builder(BoardsAndTlistsAct.this).create();
						alert.setTitle("删除项目");
						alert.setMessage("您确定删除该项目吗？");
						alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						// Only the positive button does anything: it archives the board by its id.
						// The negative button just closes the dialog.
						alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 删除项目
								archiveBoard(board.getBoardId());
							}
						});
						alert.show();
						// The popup closes at once while the confirm dialog stays up.
						top_operationPop.dismiss();
					}
				});
				top_operationPop.filterboard.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boardString = JsonTools.gson.toJson(board);
						// 通过序列化复制一份
						Board filterBoard = JsonTools.gson.fromJson(boardString, Board.class);
						Intent intent = new Intent(getApplicationContext(), FilterBoardAct.class);
						intent.putExtra("board", filterBoard);
						top_operationPop.dismiss();
						// Request code 0. The filtered board comes back in onActivityResult under
						// the result code Setting.SETTING_FILTERCARDS.
						startActivityForResult(intent, 0);
					}
				});

			}
		});
	}

	/**
	 * Precondition: allCardLayout must already be empty, because list views are inserted by
	 * position; every caller shown calls removeAllViews first. For each list, the card workloads
	 * are summed into workLoad before that list's view is made. For example, cards with 1.5 and
	 * 2.0 give 3.5, which the column shows as "3.5".
	 */
	private void createAllView(Board board) {
		ArrayList<TList> allTlist = board.getApiTlists();
		long start = System.currentTimeMillis();
		for (int i = 0; i < allTlist.size(); i++) {
			TList tList = allTlist.get(i);
			ArrayList<Card> cards = tList.getApiCards();
			// Reset for each list, so a column's total never includes cards of earlier columns.
			workLoad = 0d;
			for (int j = 0; j < cards.size(); j++) {
				Card card = cards.get(j);
				workLoad += card.getWorkload();
			}
			Log.v("workload", String.valueOf(workLoad));
			// Passing i as the insert position keeps the columns in the board's list order.
			createTListView(tList, i);
		}
		// Appended after the loop, so the add-list column is always the last child.
		createAddTlistView(); // 创建用于添加列的视图
		long end = System.currentTimeMillis();
		long l = end - start;
	}

	/**
	 * Inflates one column, wires its rename editor, its operations popup and its add-card editor,
	 * then adds it to allCardLayout at index. Card views are added later through a handler post.
	 */
	private void createTListView(final TList tList, int index) {
		final MyCustomTlisLinearLayout tListView = new MyCustomTlisLinearLayout(context);

		final RelativeLayout addCardRel1 = (RelativeLayout) tListView.findViewById(R.id.addcard_rel1);
		RelativeLayout layout = (RelativeLayout) tListView.findViewById(R.id.topbarLinear);
		final Button tlistNameTex = (Button) tListView.findViewById(R.id.card_list_title_edit);
		final EditText columnedit = (EditText) tListView.findViewById(R.id.cardname_edit1);
		final Button changename = (Button) tListView.findViewById(R.id.addcard_btn1);
		final Button cancle = (Button) tListView.findViewById(R.id.cancelcard_btn1);
		final Button opeartBtn = (Button) tListView.findViewById(R.id.boards_tlists_operation);
		final BoardsTlistsOperationPop operationPop = new BoardsTlistsOperationPop(context, opeartBtn, handler);// 操作弹出框popWindow
		EditText text = (EditText) tListView.findViewById(R.id.cardname_edit1);
		TextView workload = (TextView) tListView.findViewById(R.id.boards_tlist_workload);
		// The workload label shows only for a non-zero total; at 0.0 its visibility is left as the
		// layout sets it.
		if (workLoad.doubleValue() != 0.0) {
			workload.setVisibility(View.VISIBLE);
			String string = String.valueOf(workLoad);
			workload.setText(string);
		}

		tlistNameTex.setText(tList.getTlistTitle());
		// Tapping the title opens the rename editor, prefilled with the current title.
		tlistNameTex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCardRel1.setVisibility(View.VISIBLE);
				columnedit.setText(tlistNameTex.getText().toString());
			}
		});
		changename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title and the model change before Rename's request is sent, and Rename's
				// callbacks do nothing further.
				tlistNameTex.setText(columnedit.getText());
				String data = columnedit.getText().toString();
				tList.setTlistTitle(data); // so a redrawn board keeps the new name
				addCardRel1.setVisibility(View.GONE);
				Rename(data, tList.getTlistId());
			}
		});

		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCardRel1.setVisibility(View.GONE);
			}
		});

		// Each opening of the popup sets its label from this column's tList and rebinds the three
		// actions to it, because the popup object is created once per column view.
		opeartBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				operationPop.ShowWin();
				// markComplete 1 means the list is a finished-list now, so the action offered is
				// to cancel that.
				if (tList.getMarkComplete() == 1) {
					setAsFinList = "取消设置完成列";
				} else {
					setAsFinList = "设置完成列";
				}
				operationPop.setAsFin.setText(setAsFinList);
				operationPop.rename.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reuses the title's click handler to open the rename editor.
						tlistNameTex.performClick();
						operationPop.dismiss();
					}
				});

				operationPop.delcol.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 显示删除对话框
						AlertDialog alert = new AlertDialog.Builder(BoardsAndTlistsAct.this).create();
						alert.setTitle("删除列");
						alert.setMessage("您确定删除该列吗？");
						alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						// The confirmed delete goes through archiveTlist, which reloads the whole
						// board on success.
						alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								archiveTlist(tList.getTlistId());
							}
						});
						alert.show();
						operationPop.dismiss();
					}
				});

				operationPop.setAsFin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog alert = new AlertDialog.Builder(BoardsAndTlistsAct.this).create();
						alert.setTitle("设为完成列");
						// Records isFin for setAsFin. For example, markComplete 1 gives isFin
						// true, setAsFin sends UNMARK, and on success the list's markComplete
						// becomes 0.
						if (tList.getMarkComplete() == 1) {
							setAsFinList = "取消设置完成列";
							isFin = true;
						} else {
							setAsFinList = "设置完成列";
							isFin = false;
						}
						alert.setMessage("您确定要" + setAsFinList + "吗？");
						alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setAsFin(tList.getTlistId());
							}
						});
						operationPop.dismiss();
						alert.show();
					}
				});
			}
		});

		// The column's scroll view is passed on so the new card can be scrolled into view once it
		// is drawn.
		ScrollView mScrollView = (ScrollView) tListView.findViewById(R.id.custom_card_scroll);
		final LinearLayout customCardsLinear = (LinearLayout) tListView.findViewById(R.id.custom_card_linear);
		final RelativeLayout addCardRel = (RelativeLayout) tListView.findViewById(R.id.addcard_rel);
		final EditText cardNameEdit = (EditText) tListView.findViewById(R.id.cardname_edit);
		final Button addCardBtn = (Button) tListView.findViewById(R.id.addcard_btn);
		final Button cancelBtn = (Button) tListView.findViewById(R.id.cancelcard_btn);
		final ImageView addCardTex = (ImageView) tListView.findViewById(R.id.addcard_img);
		// The add image and the editor swap visibility; cancel below swaps them back.
		addCardTex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCardTex.setVisibility(View.GONE);
				addCardRel.setVisibility(View.VISIBLE);
			}
		});
		addCardBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title is trimmed, so a blank or all-space title sends nothing. The field is
				// cleared once the request is sent, before its reply arrives.
				String cardTitleStr = cardNameEdit.getText().toString().trim();
				if (!cardTitleStr.equals("")) {
					// The click sets resultTList before the request. createTaskData keeps it for its
					// own reply, which appends the new card to it and draws the card into it.
					resultTList = tList;
					createTaskData(tList.getTlistId(), tList.getBoardId(), cardTitleStr, customCardsLinear, mScrollView);
					cardNameEdit.setText("");
				}
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCardRel.setVisibility(View.GONE);
				addCardTex.setVisibility(View.VISIBLE);
			}
		});
		// Posted to the handler, so card views are added after this column has been put into
		// allCardLayout.
		handler.post(new Runnable() {
			@Override
			public void run() {
				createCardViews(customCardsLinear, tList);
			}
		});

		// index must not exceed the current child count; createAllView inserts columns 0, 1, 2 …
		// into an emptied layout, so it holds.
		allCardLayout.addView(tListView, index);
		allCardLayout.invalidate();
	}

	/**
	 * set as fin list
	 */
	private void setAsFin(final int tListId) {
		// Shows the progress dialog through the handler; both callbacks dismiss it the same way.
		handler.sendEmptyMessage(SHOWDIALOG);
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/tlist/" + tListId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		final String action;
		final int isMarkComplete;
		// isFin comes from the confirm dialog: a list that is marked now gets action UNMARK and
		// local value 0, otherwise MARK and 1.
		if (isFin) {
			action = "UNMARK";
			isMarkComplete = 0;
		} else {
			action = "MARK";
			isMarkComplete = 1;
		}
		AjaxParams params = new AjaxParams();
		params.put("tlistid", "" + tListId);
		params.put("action", action);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// Only the local model is updated, for the list with the matching id. The view is
				// not redrawn, but the popup reads markComplete again when it next opens.
				List<TList> tlists = board.getApiTlists();
				for (TList tList : tlists) {
					if (tList.getTlistId() == tListId) {
						tList.setMarkComplete(isMarkComplete);
					}
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				Toast.makeText(context, "修改成功！", Toast.LENGTH_SHORT).show();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	// 创建添加列的视图
	private void createAddTlistView() {
		// Builds the trailing column that holds the add-list button and its editor;
		// addTListClickListener sends the typed name.
		MyCustomAddTlisLinearLayout addTListView = new MyCustomAddTlisLinearLayout(context);
		allCardLayout.addView(addTListView);
		allCardLayout.invalidate();
		// Counted after the add view is appended, so it is the number of lists plus one.
		cardListViewCount = allCardLayout.getChildCount();
		addCardRel = (RelativeLayout) addTListView.findViewById(R.id.add_cardList_rel);
		addCardBtn = (Button) addTListView.findViewById(R.id.add_cardList_btn);
		// The add button and the editor swap visibility; the cancel button below swaps them back.
		addCardBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCardBtn.setVisibility(View.GONE);
				addCardRel.setVisibility(View.VISIBLE);
			}
		});
		addCardListBtn = (Button) addTListView.findViewById(R.id.add_cardlist_btn);
		addCardListBtn.setOnClickListener(addTListClickListener);
		cancelCardListBtn = (Button) addTListView.findViewById(R.id.cancel_cardlist_btn);
		cancelCardListBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCardBtn.setVisibility(View.VISIBLE);
				addCardRel.setVisibility(View.GONE);
			}
		});
		proEditText = (EditText) addTListView.findViewById(R.id.cardList_editText);
		proEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				proEditText.getText().length();
			}
		});
	}

	/**
	 * Sends the trimmed name to createTListData; blank text or a null board sends nothing.
	 */
	private OnClickListener addTListClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String proEditStr = proEditText.getText().toString().trim();
			if (!proEditStr.equals("") && board != null) {
				createTListData(board.getBoardId(), proEditStr);
			}
		}
	};

	/**
	 * Waits 500 ms, so a card view posted just before has been laid out. It then scrolls by the
	 * content height minus the visible height, clamped at 0. Content of 1200 px in an 800 px view
	 * scrolls by 400; content of 600 px gives 0. smoothScrollBy is relative to the current
	 * position. The runnable goes through the handler, so it is safe to call from createTaskData's
	 * pool thread.
	 */
	public void scrollToBottom(final ScrollView scroll, final View inner) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}

				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}

				scroll.smoothScrollBy(0, offset);
			}
		}, 500);
	}

	// 创建当前tList列中的cardView
	private void createCardViews(LinearLayout customCardsLinear, TList tList) {
		ArrayList<Card> cards = tList.getApiCards();
		for (int j = 0; j < cards.size(); j++) {
			Card card = cards.get(j);
			createCardView(customCardsLinear, card, tList);
		}
	}

	// 获取到当前卡片创建cardview的视图
	private void createCardView(final LinearLayout customCardsLinear, final Card card, final TList tList) {
		MyCustomCardView cardView = new MyCustomCardView(context);
		CheckBox checkbox = (CheckBox) cardView.findViewById(R.id.task_item_checkbox);
		TextView cardNameTex = (TextView) cardView.findViewById(R.id.task_item_name_tex);
		TextView cardDuedayTex = (TextView) cardView.findViewById(R.id.task_item_date_tex);
		TextView cardCKLItemTex = (TextView) cardView.findViewById(R.id.task_item_cklist_tex);
		TextView commentCountTex = (TextView) cardView.findViewById(R.id.task_item_commentCount_tex);
		TextView workloadTex = (TextView) cardView.findViewById(R.id.task_item_workload_item);// 工时
		isChecked = card.getChecked() == 1 ? true : false;
		if (card.getWorkload() != 0.0) {
			String string = String.valueOf(card.getWorkload());
			workloadTex.setVisibility(View.VISIBLE);
			workloadTex.setText(string);
		}
		checkbox.setChecked(isChecked);
		// The target state is taken from the card, not from the checkbox: a card with checked 1
		// sends 0, otherwise 1. The card changes only when checkCard succeeds.
		checkbox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isChecked = card.getChecked() == 1 ? true : false;
				final int i = isChecked ? 0 : 1;
				checkCard(card.getCardId(), i, card);
			}
		});

		View backView = cardView.findViewById(R.id.task_item_backview);
		// A card of type 1 is always white. Other cards map label index 0 to 6 onto white, green,
		// yellow, orange, red, violet and blue, and any other index keeps the layout's background.
		if (card.getCardType() == 1) {
			backView.setBackgroundResource(R.color.label_white_color);
		} else {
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
			default:
				break;
			}
		}
		cardNameTex.setText(card.getCardTitle());
		// A due time of 0 means no badge. Otherwise DateUtils.converdate picks a colour: 1 grey, 2
		// red, 3 blue, 4 orange; any other value keeps the default.
		if (card.getDueTime() != 0) {
			cardDuedayTex.setVisibility(View.VISIBLE);
			int converdate = DateUtils.converdate(card.getDueTime());
			switch (converdate) {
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
			default:
				break;
			}
			cardDuedayTex.setText(DateUtils.parseTimeToStr(card.getDueTime()));
		} else {
			cardDuedayTex.setVisibility(View.GONE);
			cardDuedayTex.setText("");
		}
		// Shows completed/total with two leading spaces, so 2 of 5 reads "  2/5"; a total of 0
		// hides it.
		if (card.getItemTotal() != 0) {
			cardCKLItemTex.setVisibility(View.VISIBLE);
			cardCKLItemTex.setText("  " + card.getItemCompleted() + "/" + card.getItemTotal());
		} else {
			cardCKLItemTex.setVisibility(View.GONE);
		}
		if (card.getCommentCount() != 0) {
			commentCountTex.setVisibility(View.VISIBLE);
			commentCountTex.setText("  " + String.valueOf(card.getCommentCount()));
		} else {
			commentCountTex.setVisibility(View.GONE);
		}

		// Records the card, its list, its column and the tapped view for onActivityResult. The
		// request code is also sent as an extra to TaskCardDetailAct.
		cardView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				detailCard = card;
				removeList = tList;
				removeLayout = customCardsLinear;
				removeItem = v;
				startActivityForResult(new Intent(context, TaskCardDetailAct.class).putExtra("cardId", card.getCardId()).putExtra("requestCode", Setting.SETTING_DAYEVENT_REQUEST), Setting.SETTING_DAYEVENT_REQUEST);
			}
		});
		customCardsLinear.addView(cardView);
		customCardsLinear.invalidate();
	}

	/**
	 * 获取背景
	 */
	private void getBackground() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/board/style");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				backgroundRetried = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							background.setBoardBackgroud(jsonObject.getString("boardBackgroud"));
							backgroundIndex = Integer.valueOf(background.getBoardBackgroud());
							handler.sendEmptyMessage(GETBACKGROUND);
							handler.sendEmptyMessage(REMOVEDIALOG);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A first 401 calls LoginAct.getLoginInfo and requests again. A later failure
				// clears the flag, so the next call may retry once more.
				if (errorNo == 401 && !backgroundRetried) {
					backgroundRetried = true;
					LoginAct.getLoginInfo(context);
					getBackground();
				} else {
					backgroundRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Reloads the board with its lists and cards, parses it on a new thread, replaces the board
	 * field, queues a full redraw and then fetches the team. A 401 here calls
	 * LoginAct.getLoginInfo but does not retry.
	 */
	private void getBoardsData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/board/" + board.getBoardId() + "?depth=card&userfull=true");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The field is replaced before the redraw message is sent, so the handler
						// draws the new board.
						board = Board.depthJsonToBoard(t.toString());
						handler.sendEmptyMessage(CREATE_TLISTVIEW_AND_CARD_VIEW);
						handler.sendEmptyMessage(REMOVEDIALOG);
						getTeamData();
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Fills cardLabelMap from the label reply, then continues with getBoardsData. On a 401,
	 * getBoardsData is called as well, after LoginAct.getLoginInfo.
	 */
	private void getLabelInfo() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board/" + board.getBoardId() + "/card/label");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject o = new JSONObject(t.toString());
							Iterator<String> iterator = o.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								Integer value = o.getInt(key);
								cardLabelMap.put(Integer.valueOf(key), value);
							}
							getBoardsData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
					getBoardsData();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Linear search of the board's lists by id; returns null when no list matches.
	 */
	private TList getList(int tListId) {
		ArrayList<TList> tlists = board.getApiTlists();
		for (TList tList : tlists) {
			if (tList.getTlistId() == tListId) {
				return tList;
			}
		}
		return null;
	}

	/**
	 * checkbox 点击选中或者不选中
	 *
	 * @param cid
	 * @param checked
	 */
	private void checkCard(final int cid, final int checked, final Card card) {
		String finalUrlString = null;

		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + cid);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", checked == 1 ? "check" : "uncheck");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				if (checked == 1) {
					TList list = getList(card.getTlistId());
					CheckInfo checkInfo = JsonTools.gson.fromJson(t.toString().trim(), CheckInfo.class);
					if (checkInfo.getCompleteTlistId() != 0) {
						TList finList = getList(checkInfo.getCompleteTlistId());
						// Removes only the first card with the same id from its old list, then
						// stops.
						for (int i = 0; i < list.getApiCards().size(); i++) {
							if (list.getApiCards().get(i).getCardId() == card.getCardId()) {
								list.getApiCards().remove(i);
								break;
							}
						}
						card.setTlistId(checkInfo.getCompleteTlistId());
						// The finish time is cut to whole thousands before it is stored as a
						// string, so 12345 becomes "12000".
						card.setUpdateTime("" + checkInfo.getFinishTime() / 1000 * 1000);
						card.setChecked(checked);
						finList.getApiCards().add(card);
						// A full redraw is needed because the card moves between two columns.
						allCardLayout.removeAllViews();
						createAllView(board);
					} else {
						card.setChecked(checked);
					}
				} else {
					card.setChecked(checked);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The model was never changed, so redrawing from board undoes the checkbox's own
				// visual toggle.
				Toast.makeText(context, "修改失败！", Toast.LENGTH_SHORT).show();
				allCardLayout.removeAllViews();
				createAllView(board);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Posts action "rename" with the new title for one list; both callbacks only call super.
	 */
	private void Rename(String data, int tlistId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/tlist/" + tlistId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("action", "rename");
		params.put("data", data);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Posts the value num under "boardBckgnd" to the board-style URL; both callbacks only call
	 * super.
	 */
	private void ChangeBackground(String num) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/board/style");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("boardBckgnd", num);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	// 增加任务
	public void createTaskData(final int tid, final int bid, final String cardTitleStr, final LinearLayout customCardsLinear, final ScrollView mScrollView) {
		String finalUrlString = null;
		final TList targetList = resultTList;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		Card card = new Card();
		card.setTlistId(tid);
		card.setBoardId(bid);
		card.setCardTitle(cardTitleStr);
		card.setLabelIndex(0);

		AjaxParams params = new AjaxParams();
		try {
			String value = JsonTools.buildJsonStr(card);
			params.put("data", value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The failure toast is shown on every failure, including the 401 that is then
				// retried.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！");
				if (errorNo == 401 && !createTaskRetried) {
					createTaskRetried = true;
					LoginAct.getLoginInfo(context);
					// resultTList is set back before the retry, because the recursive call reads
					// it again at entry.
					resultTList = targetList;
					createTaskData(tid, bid, cardTitleStr, customCardsLinear, mScrollView);
				} else {
					createTaskRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}

			@Override
			public void onSuccess(Object t) {
				createTaskRetried = false;
				// The network check runs only after the server has replied with success.
				if (online.online()) {
					ThreadPoolUtils.execute(new Runnable() {
						public void run() {
							// This runs on a pool thread. The new card and its list are kept in
							// locals, so each request draws its own card into its own list. Unless
							// the card type is 1, the label is reset to 0, which is drawn white.
							final Card newCard = JsonTools.fromJson(t.toString(), Card.class);
							if (newCard.getCardType() != 1) {
								newCard.setLabelIndex(0);

							}
							targetList.getApiCards().add(newCard);
							// Each new card also gets a checklist titled "子任务", posted by
							// createCheckListData with the card id from the reply.
							createCheckListData(newCard.getCardId());
							handler.post(new Runnable() {
								public void run() {
									createCardView(customCardsLinear, newCard, targetList);
								}
							});
							// Called from the pool thread, but both the card-view post and this
							// delayed scroll go through the handler, so the card is added before
							// the scroll runs.
							scrollToBottom(mScrollView, customCardsLinear);
						}
					});
				} else {
					CustomDialog.showSetNetWorksDialog(context);
				}
				super.onSuccess(t);
			}
		});
	}

	// 增加checklist
	private void createCheckListData(int cardId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/checklist");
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
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Posts a new list for the board. If the reply parses as a Board, it queues a redraw of the
	 * current board and reloads the full board through getBoardsData, whose own redraw then shows
	 * the new list.
	 */
	private void createTListData(final int bid, final String tListName) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/tlist");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		TList tList = new TList();
		tList.setBoardId(bid);
		tList.setTlistTitle(tListName);
		AjaxParams params = new AjaxParams();
		try {
			String value = JsonTools.buildJsonStr(tList);
			params.put("data", value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				createTListRetried = false;
				if (online.online()) {
					ThreadPoolUtils.execute(new Runnable() {
						public void run() {
							Board board2 = JsonTools.fromJson(t.toString(), Board.class);
							if (board2 != null) {
								// This redraw still uses the old board field; the reload below
								// replaces it.
								handler.sendEmptyMessage(CREATE_TLISTVIEW_AND_CARD_VIEW);
								getBoardsData();
							}

						}
					});
				} else {
					CustomDialog.showSetNetWorksDialog(context);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Shown on every failure, including the 401 that is retried once.
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "创建失败！");
				if (errorNo == 401 && !createTListRetried) {
					createTListRetried = true;
					LoginAct.getLoginInfo(context);
					createTListData(bid, tListName);
				} else {
					createTListRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * delete tlist layout
	 */
	private void archiveTlist(final int tlistId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/tlist/" + tlistId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("action", "archive");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				archiveTlistRetried = false;
				super.onSuccess(t);
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				getBoardsData();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !archiveTlistRetried) {
					archiveTlistRetried = true;
					LoginAct.getLoginInfo(context);
					archiveTlist(tlistId);
				} else {
					archiveTlistRetried = false;
					Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Setting.SETTING_TOMISSION) {
			Log.i("board", "from tomission");
		}
		if (requestCode == 1) {
			switch (resultCode) {
			case 1000:

				break;

			case 2000:

				break;
			}
		}
		switch (resultCode) {
		case Setting.SETTINGCLOSETASKRESULT:
			// Uses the view and list recorded when the card was tapped; removeItem matches the
			// card by id in the model.
			removeLayout.removeView(removeItem);
			removeLayout.invalidate();
			removeList.removeItem(detailCard.getCardId());
			break;
		case Setting.SETTING_FILTERCARDS: // 过滤回来
		{
			top_operationPop.dismiss();
			allCardLayout.removeAllViews();
			// Draws the filtered copy only. The board field keeps the unfiltered lists.
			Board boardResult = (Board) data.getExtras().get("boardResult");
			createAllView(boardResult);
		}
			break;

		case Setting.SETTING_BOARDANDTLIST_RESULT: {
			Task task = (Task) data.getExtras().get("Task");
			detailCard.setCardTitle(task.getCardTitle());
			// The Task's label index is raised by one for the card: Task label 0 becomes card
			// label 1, which createCardView draws green.
			detailCard.setLabelIndex(task.getLabelIndex() + 1);
			detailCard.setChecked(task.getChecked());
			allCardLayout.removeAllViews();
			createAllView(board);
		}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 顶部的删除项目
	 */
	private void archiveBoard(int boardId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/board/" + boardId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("action", "close");
		params.put("data", SpUtils.getUserId() + "");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// 发广播
				Intent intent = new Intent();
				intent.setAction("action.refresh");
				BoardsAndTlistsAct.this.sendBroadcast(intent);
				intent.setAction("action.refreshteamboards");
				BoardsAndTlistsAct.this.sendBroadcast(intent);
				BoardsAndTlistsAct.this.finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 calls LoginAct.getLoginInfo without retrying; the failure toast is shown
				// in every case.
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity, the main thread. Worker threads and callbacks send it messages, so all view
	 * changes happen there.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETBACKGROUND:
				LinearLayout Background1 = (LinearLayout) findViewById(R.id.Background1);
				// Indexes 0 to 8 pick drawables b00 to b08; any other index leaves Background1
				// unchanged.
				switch (backgroundIndex) {
				case 0:
					Background1.setBackgroundResource(R.drawable.b00);
					break;
				case 1:
					Background1.setBackgroundResource(R.drawable.b01);
					break;
				case 2:
					Background1.setBackgroundResource(R.drawable.b02);
					break;
				case 3:
					Background1.setBackgroundResource(R.drawable.b03);
					break;
				case 4:
					Background1.setBackgroundResource(R.drawable.b04);
					break;
				case 5:
					Background1.setBackgroundResource(R.drawable.b05);
					break;
				case 6:
					Background1.setBackgroundResource(R.drawable.b06);
					break;
				case 7:
					Background1.setBackgroundResource(R.drawable.b07);
					break;
				case 8:
					Background1.setBackgroundResource(R.drawable.b08);
					break;
				}
				break;
			// 显示对话框
			case SHOWDIALOG:
				proDialog.show();
				break;
			// 移除对话框
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			// 创建TList与Card
			case CREATE_TLISTVIEW_AND_CARD_VIEW:
				// 刷新时先清空，防止数据重复
				allCardLayout.removeAllViews();
				// Draws from the board field, which getBoardsData may have replaced just before
				// sending this message.
				createAllView(board);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int scrollX = scrollView.getScrollX();
		int width = scrollView.getWidth();
		int scrollViewMeasuredWidth = scrollView.getChildAt(0).getMeasuredWidth();
		if ((scrollX + width) == scrollViewMeasuredWidth) {
			scrollView.getParent().requestDisallowInterceptTouchEvent(false);
			Log.i("DEBUG", " move event right");
		} else if (scrollView.getScrollX() == 0) {
			scrollView.getParent().requestDisallowInterceptTouchEvent(false);
			Log.i("DEBUG", " move event left");
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 记录统计
	 */
	@Override
	public void onResume() {
		// Paired with the MobclickAgent.onPause call in onPause; each runs after the framework's
		// own lifecycle call.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 得到团队资源
	 */
	private void getTeamData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + board.getTeamId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				teamRetried = false;
				long start = System.currentTimeMillis();
				team = JsonTools.fromJson(t.toString(), Team.class);
				System.out.println("team--->>>" + team);
				long end = System.currentTimeMillis();
				long res = end - start;
				System.out.println("网络处理团队资源时间差：" + String.valueOf(res));
				System.out.println(team);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !teamRetried) {
					teamRetried = true;
					LoginAct.getLoginInfo(context);
					getTeamData();
				} else {
					teamRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Gson target for checkCard's reply; its field names must match the JSON keys completeTlistId
	 * and finishTime, and a key that is absent leaves its field at 0.
	 */
	class CheckInfo {
		private int completeTlistId;
		private long finishTime;

		public int getCompleteTlistId() {
			return completeTlistId;
		}

		public void setCompleteTlistId(int completeTlistId) {
			this.completeTlistId = completeTlistId;
		}

		public long getFinishTime() {
			return finishTime;
		}

		public void setFinishTime(long finishTime) {
			this.finishTime = finishTime;
		}
	}
}
