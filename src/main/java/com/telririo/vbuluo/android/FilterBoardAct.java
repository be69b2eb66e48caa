/*
 * Lets the user narrow a board's cards by completion state, label and assignee, then returns the
 * pruned board to the caller. onCreate reads the Board from the launching intent and builds the
 * completion toggle. It then fetches the board's labels from the server to build one checkable row
 * per label, and builds one checkable row per distinct user found on the cards. Row taps record
 * choices in priorityMap and assignerMap and adjust counters that say whether any row of each kind
 * is ticked. Pressing done removes cards from the board's lists in place through up to three
 * passes and hands the board back through setResult.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.LabelInfo;
import com.telririo.vbuluo.model.Member;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.ui.view.RoundImageView;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.codec.DecoderException;

public class FilterBoardAct extends Activity {

	/**
	 * Message codes understood by handler, one to show and one to dismiss the progress dialog.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	private Context context = this;
	private ScrollView filterView;
	private TextView unFinishedText;
	private TextView finishedText;
	private TextView allText;
	private LinearLayout priorityLin;
	private LinearLayout assignerLin;
	private Button filterDoneBtn;
	private View handView;
	private Board board;
	private Intent intent;
	// keys are label index + 1, so the "not set" label (-1) is stored as 0
	private HashMap<Integer, Boolean> priorityMap;
	/**
	 * Maps each user id found on the board's cards to whether its row is ticked; filled by
	 * createAssignerList, all entries starting false.
	 */
	private HashMap<Integer, Boolean> assignerMap;
	private IProgressDialog proDialog = null;
	private FinalHttp finalHttp;
	// 0 = all, 1 = unfinished, 2 = finished
	private int completeStatus = 0;
	/**
	 * Count of ticked label rows, raised and lowered by each tap, so it equals the number of true
	 * values in priorityMap; zero means the label pass is skipped when done is pressed.
	 */
	private int priorityHasChecked;
	private int assignerHasChecked;
	private LinearLayout backLin;

	/**
	 * Network code signals the progress dialog through sendEmptyMessage with SHOWDIALOG or
	 * REMOVEDIALOG instead of calling it directly; other codes are ignored.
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

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.filter_board_layout);
		proDialog = new IProgressDialog(context);
		finalHttp = new FinalHttp();
		this.intent = this.getIntent();
		// The board comes from the launching intent's extras under "board"; a launch without any
		// extras makes getExtras return null and fails here.
		this.board = (Board) this.intent.getExtras().get("board");
		initUI();
		// Paints the toggle for the initial completeStatus of 0, so "all" starts highlighted.
		refreshCompleteStatus();
		setListener();
		// Label rows appear only once the network request answers, while assignee rows are built
		// at once from cards already on the board.
		createPriorityList();
		createAssignerList();
	}

	private void initUI() {
		filterView = (ScrollView) findViewById(R.id.filter_board_list);
		unFinishedText = (TextView) findViewById(R.id.filter_unfinished_btn);
		finishedText = (TextView) findViewById(R.id.filter_finished_btn);
		allText = (TextView) findViewById(R.id.filter_all_btn);
		filterDoneBtn = (Button) findViewById(R.id.filter_done_btn);
		// Inflated without a parent and then added to the scroll view; the label and assignee
		// containers live inside it, so they are looked up on handView rather than on the
		// activity.
		handView = LayoutInflater.from(this).inflate(
				R.layout.filter_board_item_layout, null);
		filterView.addView(handView);
		filterView.invalidate();
		priorityLin = (LinearLayout) handView.findViewById(R.id.priority_linear);
		assignerLin = (LinearLayout) handView.findViewById(R.id.assigner_linear);
		priorityMap = new HashMap<Integer, Boolean>();
		assignerMap = new HashMap<Integer, Boolean>();
		backLin = (LinearLayout)findViewById(R.id.filter_back_lin);
		priorityHasChecked = 0;
		assignerHasChecked = 0;
	}

	private void setListener() {
		unFinishedText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				completeStatus = 1;
				refreshCompleteStatus();
			}
		});
		finishedText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				completeStatus = 2;
				refreshCompleteStatus();
			}
		});
		allText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				completeStatus = 0;
				refreshCompleteStatus();
			}
		});
		filterDoneBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Completion pass: 1 keeps only cards whose checked flag is not 1, 2 keeps only
				// cards whose flag is 1, and 0 removes nothing.
				switch (completeStatus) {
				case 1:
					for (TList tList : board.getApiTlists()) {
						for (int i = 0; i < tList.getApiCards().size(); i++) {
							Card card = tList.getApiCards().get(i);
							if (card.getChecked() == 1) {
								// Removing by index shifts later cards left, so i is stepped back
								// to reread the same slot; with five cards, removing index 2 means
								// the old index 3 is read next as index 2.
								tList.getApiCards().remove(i);
								i--;
							}
						}
					}
					break;
				case 2:
					for (TList tList : board.getApiTlists()) {
						for (int i = 0; i < tList.getApiCards().size(); i++) {
							Card card = tList.getApiCards().get(i);
							if (card.getChecked() != 1) {
								tList.getApiCards().remove(i);
								i--;
							}
						}
					}
					break;
				default:
					break;
				}
				// Label pass, run only when at least one label row is ticked: for each map entry
				// whose value is false, cards whose label index equals that entry's key are
				// removed, so cards matching a true key or no key at all stay.
				if (priorityHasChecked != 0) {
					Iterator<Entry<Integer, Boolean>> iter = priorityMap
							.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) iter
								.next();
						int key = entry.getKey();
						boolean value = entry.getValue();
						if (!value) {
							for (TList tList : board.getApiTlists()) {
								for (int i = 0; i < tList.getApiCards().size(); i++) {
									Card card = tList.getApiCards().get(i);
									if (card.getLabelIndex() == key) {
										tList.getApiCards().remove(i);
										i--;
									}
								}
							}
						}
					}
				}
				// Assignee pass, run only when at least one assignee row is ticked: it first drops
				// each card with no users in either list, then collects the ticked user ids and
				// drops each remaining card whose users include none of them.
				if (assignerHasChecked != 0) {
					Iterator<Entry<Integer, Boolean>> iter;
					iter = assignerMap.entrySet().iterator();
					ArrayList<Integer> checked = new ArrayList<Integer>();
					for (TList tList : board.getApiTlists()) {
						for (int i = 0; i < tList.getApiCards().size(); i++) {
							Card card = tList.getApiCards().get(i);
							ArrayList<User> users = card.getFullUserList();
							ArrayList<User> itemUsers = card.getItemUserList();
							if (users.size() == 0 && itemUsers.size() == 0) {
								tList.getApiCards().remove(i);
								i--;
							}
						}
					}
					while (iter.hasNext()) {
						Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) iter
								.next();
						int key = entry.getKey();
						boolean value = entry.getValue();
						if (value) {
							checked.add(key);
						}
					}
					for (TList tList : board.getApiTlists()) {
						for (int i = 0; i < tList.getApiCards().size(); i++) {
							Card card = tList.getApiCards().get(i);
							ArrayList<User> users = card.getFullUserList();
							ArrayList<User> itemUsers = card.getItemUserList();
							// Merges ids from both user lists without duplicates; item users {3}
							// and full users {3, 7} give [3, 7].
							ArrayList<Integer> userID = new ArrayList<Integer>();
							for (User user : itemUsers) {
								userID.add(user.getUserId());
							}
							for (User user : users) {
								if (!userID.contains(user.getUserId())) {
									userID.add(user.getUserId());
								}
							}
							// The card stays if any ticked id is in userID; the loop stops at the
							// first hit, so remove ends false only when a match was found.
							boolean remove = true;
							for (int j = 0; j < checked.size(); j++) {
								if (userID.contains(checked.get(j))) {
									remove = false;
									break;
								} else {
									remove = true;
								}
							}
							if (remove) {
								tList.getApiCards().remove(i);
								i--;
							}
						}
					}
				}
				Log.e("priority", priorityMap.toString());
				Log.e("assigner", assignerMap.toString());
				// The pruned board goes back under "boardResult" with result code
				// SETTING_FILTERCARDS before the screen closes.
				Intent intent = new Intent(context, BoardsAndTlistsAct.class);
				intent.putExtra("boardResult", board);
				setResult(Setting.SETTING_FILTERCARDS, intent);
				finish();
			}
		});
		backLin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes without calling setResult, so no filtered board is returned.
				finish();
			}
		});
	}

	/**
	 * Highlights the selected completion option with a red background and white text and resets
	 * the other two to white with black text; values outside 0 to 2 leave the colours unchanged.
	 */
	private void refreshCompleteStatus() {
		switch (completeStatus) {
		case 0:
			unFinishedText.setBackgroundColor(0xffffffff);
			finishedText.setBackgroundColor(0xffffffff);
			allText.setBackgroundColor(0xffff0000);
			unFinishedText.setTextColor(0xff000000);
			finishedText.setTextColor(0xff000000);
			allText.setTextColor(0xffffffff);
			break;
		case 1:
			unFinishedText.setBackgroundColor(0xffff0000);
			finishedText.setBackgroundColor(0xffffffff);
			allText.setBackgroundColor(0xffffffff);
			unFinishedText.setTextColor(0xffffffff);
			finishedText.setTextColor(0xff000000);
			allText.setTextColor(0xff000000);
			break;
		case 2:
			unFinishedText.setBackgroundColor(0xffffffff);
			finishedText.setBackgroundColor(0xffff0000);
			allText.setBackgroundColor(0xffffffff);
			unFinishedText.setTextColor(0xff000000);
			finishedText.setTextColor(0xffffffff);
			allText.setTextColor(0xff000000);
			break;

		default:
			break;
		}
	}

	/**
	 * Requests the board's label list through a URL signed with the stored access token and
	 * secret, then adds a "not set" row with index -1 ahead of one row per returned label, each
	 * entered unticked in priorityMap.
	 */
	private void createPriorityList() {
		String finalUrlString = null;
		try {
			handler.sendEmptyMessage(SHOWDIALOG);
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board/" + board.getBoardId()
							+ "/label/list");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {

			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// The response body is parsed as a JSON array of LabelInfo.
				String labelInfoStr = t.toString().trim();
				List<LabelInfo> labelInfos = JsonTools.gson.fromJson(
						labelInfoStr, new TypeToken<ArrayList<LabelInfo>>() {
						}.getType());
				LabelInfo defaultInfo = new LabelInfo();
				defaultInfo.setLabelIndex(-1);
				defaultInfo.setLabelName("未设置");
				createPriorityItem(defaultInfo);
				priorityMap.put(defaultInfo.getLabelIndex()+1, false);
				for (LabelInfo info : labelInfos) {
					createPriorityItem(info);
					priorityMap.put(info.getLabelIndex()+1, false);
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On failure a toast is shown and the dialog dismissed; no label rows are added,
				// not even the "not set" row.
				Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}

	/**
	 * Builds one label row: hides the divider for the "not set" entry, sets the colour swatch by
	 * label index from -1 to 5 (other indices keep the layout default), and appends the row to
	 * priorityLin.
	 */
	private void createPriorityItem(final LabelInfo info) {
		final PriorityItemView pItemView = new PriorityItemView(getApplicationContext());
		final ImageView checkedImage = (ImageView) pItemView.findViewById(R.id.item_checked);
		checkedImage.bringToFront();
		final TextView priorityText = (TextView) pItemView.findViewById(R.id.priority_info_text);
		RoundImageView image = (RoundImageView)pItemView.findViewById(R.id.priority_icon);
		TextView cutLine = (TextView)pItemView.findViewById(R.id.cut_line);
		if (info.getLabelIndex() == -1) {
			cutLine.setVisibility(View.GONE);
		}
		priorityText.setText(info.getLabelName());
		// Only the text is clickable; the tick image's visibility is the row's state, and the map
		// entry and priorityHasChecked change with each toggle.
		priorityText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkedImage.getVisibility() == View.GONE) {
					checkedImage.setVisibility(View.VISIBLE);
					priorityMap.put(info.getLabelIndex()+1, true);
					priorityHasChecked++;
				} else if (checkedImage.getVisibility() == View.VISIBLE) {
					checkedImage.setVisibility(View.GONE);
					priorityMap.put(info.getLabelIndex()+1, false);
					priorityHasChecked--;
				}
			}
		});
		switch (info.getLabelIndex()) {
		case -1:
			priorityText.setTextColor(getResources().getColor(R.color.black));
			image.setImageResource(R.color.tab_bg_color);
			break;
		case 0:
			priorityText.setTextColor(getResources().getColor(R.color.black));
			image.setImageResource(R.color.label_green_color);
			break;
		case 1:
			priorityText.setTextColor(getResources().getColor(R.color.black));
			image.setImageResource(R.color.label_yellow_color);
			break;
		case 2:
			priorityText.setTextColor(getResources().getColor(R.color.black));
			image.setImageResource(R.color.label_orange_color);
			break;
		case 3:
			priorityText.setTextColor(getResources().getColor(R.color.black));
			image.setImageResource(R.color.label_red_color);
			break;
		case 4:
			priorityText.setTextColor(getResources().getColor(R.color.black));
			image.setImageResource(R.color.label_violet_color);
			break;
		case 5:
			priorityText.setTextColor(getResources().getColor(R.color.black));
			image.setImageResource(R.color.label_blue_color);
			break;

		default:
			break;
		}
		priorityLin.addView(pItemView);
		priorityLin.invalidate();
	}

	/**
	 * Collects users from both user lists of every card keyed by user id, so a user on several
	 * cards gets one row and a later nickname for the same id overwrites an earlier one; rows come
	 * out in HashMap order, not card order.
	 */
	private void createAssignerList() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for (TList tList : board.getApiTlists()) {
			for (Card card : tList.getApiCards()) {
				if (card.getFullUserList() != null) {
					for (User user : card.getFullUserList()) {
						map.put(user.getUserId(), user.getNickName());
					}
				}
				if (card.getItemUserList() != null) {
					for (User user : card.getItemUserList()) {
						map.put(user.getUserId(), user.getNickName());
					}
				}
			}
		}
		Iterator<Entry<Integer, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, String> entry = iterator.next();
			int i = entry.getKey();
			String name = entry.getValue();
			createAssignerItem(i, name);
			assignerMap.put(i, false);
		}
	}

	/**
	 * Builds one assignee row with the nickname and an avatar loaded from the URI that
	 * Member.paresIcon gives for the id, passing the app's loadingBt for both bitmap arguments.
	 */
	private void createAssignerItem(final int userId, String nickName) {
		final AssignerItemView aItemView = new AssignerItemView(getApplicationContext());
		TextView assignerText = (TextView) aItemView.findViewById(R.id.assigner_name_text);
		final ImageView checkedImage = (ImageView) aItemView.findViewById(R.id.item_checked);
		checkedImage.bringToFront();
		CircularImage icon = (CircularImage)aItemView.findViewById(R.id.assign_icon);
		assignerText.setText(nickName);
		String iconUri = Member.paresIcon(userId);
		VBuluoApp.getInstance().mPhotoBitmap.display(icon, iconUri,VBuluoApp.getInstance().loadingBt,VBuluoApp.getInstance().loadingBt);
		// The whole row toggles the tick, unlike label rows; assignerMap and assignerHasChecked
		// follow the image's visibility.
		aItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkedImage.getVisibility() == View.GONE) {
					checkedImage.setVisibility(View.VISIBLE);
					assignerMap.put(userId, true);
					assignerHasChecked++;
				} else if (checkedImage.getVisibility() == View.VISIBLE) {
					checkedImage.setVisibility(View.GONE);
					assignerMap.put(userId, false);
					assignerHasChecked--;
				}
			}
		});
		assignerLin.addView(aItemView);
		assignerLin.invalidate();
	}
}
