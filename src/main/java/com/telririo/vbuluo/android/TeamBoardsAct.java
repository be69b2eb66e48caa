/*
 * Shows one team's boards in a pull-to-refresh list and offers team actions from a popup menu.
 * onCreate reads the Team passed in the starting intent, builds the views and listeners, and
 * registers a receiver for "action.refreshteamboards"; when online it shows the progress dialog
 * and requests the board list and the user's role. Every request is a URL signed by HmacUtil and
 * sent through FinalHttp, and the board JSON is parsed on a worker thread. The result reaches the
 * list through the handler's SHOWDIALOG, REMOVEDIALOG and REFREISHDATA messages. The refreshType
 * field records which pull gesture is pending, so the matching completion call can end it.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.TeamBoardsListAdapter;
import com.telririo.vbuluo.ui.view.BoardsOperationPop;
import com.telririo.vbuluo.ui.view.ChooseModelPop;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to both pull directions of the PullToRefreshView; a header pull reloads the boards,
 * while a footer pull only ends the gesture.
 */
public class TeamBoardsAct extends Activity implements
		com.telririo.vbuluo.ui.view.PullToRefreshView.OnHeaderRefreshListener,
		com.telririo.vbuluo.ui.view.PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Used as the Context for intents, toasts, dialogs and the popups, so each of them is bound to
	 * this activity.
	 */
	private Context context = this;
	private RelativeLayout sttopbarLayout = null;
	private LinearLayout create = null;
	private EditText et_name;
	private Button confirm = null;
	private CheckBox collection;
	private TextView teamNameTex, favoriteNameTex;
	TeamBoardsListAdapter.ViewHolder holder = null;
	private FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private IProgressDialog proDialog = null;
	private Button name;
	private Button opeartBtn;
	private TeamBoardsListAdapter adapter = null;
	private Button cancle;
	/**
	 * Starts empty so the adapter has a list before the first load. Each REFREISHDATA message
	 * replaces it with a new list, and item clicks index into it, so it must stay in step with the
	 * adapter's rows.
	 */
	private ArrayList<Board> teamBoards = new ArrayList<Board>();
	private Button textview;
	private Community community;
	private Button model;
	private Team team = null;
	private LinearLayout backLin;
	private BoardsOperationPop operationPop = null;
	private ChooseModelPop choosemodelPop = null;
	/**
	 * The three message codes are handled by the handler below; the handler is also given to both
	 * popups.
	 */
	public static final int SHOWDIALOG = 0x458;
	public static final int REMOVEDIALOG = 0x459;
	public static final int REFREISHDATA = 0x45A;
	private PullToRefreshView mPullToRefreshView = null;
	private int Ctype;
	private ListView boardsLV;
	/**
	 * The values of refreshType: NORMAL until a pull or an activity result, HEADER for a header
	 * pull or reload, and FOOTER for a footer pull.
	 */
	private final int NORMAL = 0;
	private final int HEADER = 1;
	private final int FOOTER = 2;
	private int refreshType = NORMAL;
	private String topUtimeString = null;
	private String endUtimeString = null;
	/**
	 * Cleared on every successful board load and set when a 401 triggers a retry. As a result, a
	 * run of 401 failures issues at most one extra request until a load succeeds again.
	 */
	private boolean boardsRetried = false;
	
	/**
	 * Holds the integer the role request returns. It stays 0 until that response arrives, so the
	 * archive item is not hidden if the menu opens before then.
	 */
	private int memberRole;//成员角色判断
	private int reservedFlag;

	/**
	 * Created with the main thread's looper, so every case runs on the UI thread. That is why the
	 * worker thread in getTeamBoardsData can pass its parsed list here instead of touching the
	 * adapter itself.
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
			// Takes the list that the loader thread just parsed into teamBoards and the adapter,
			// then ends any pull gesture in progress.
			case REFREISHDATA:
				teamBoards = (ArrayList<Board>) msg.obj;
				adapter.refresh(teamBoards);
				onrefreshFinish();
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of these steps matters. The receiver is registered before any load and is
		// paired with the unregister call in onDestroy. initUi must run before setListeners and
		// before the team name is set, because both use the views it finds.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_boards_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		community = new Community();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshteamboards");
		registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		initUi();
		setListeners();
		// The starting intent must carry a Team under the key "team". Every URL below is built
		// from this object, so the screen cannot work without it.
		team = (Team) getIntent().getExtras().get("team");
		teamNameTex.setText(team.getTeamName());
		// The adapter starts on the same empty list object; later loads replace the list through
		// adapter.refresh.
		adapter = new TeamBoardsListAdapter(context, teamBoards);
		boardsLV.setAdapter(adapter);
		// When offline, no request is made. The list stays empty and only the network settings
		// dialog appears.
		if (online.online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getTeamBoardsData();
			getRole();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
	}

	/**
	 * Looks up every view the listeners use, fixes the top bar height, and adds the list header
	 * and the row entry animation.
	 */
	private void initUi() {
		sttopbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) sttopbarLayout
				.getLayoutParams();
		// The cast requires the top bar's parent to be a LinearLayout. The height is a dp constant
		// converted to pixels for the current screen density.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		boardsLV = (ListView) findViewById(R.id.boardslist);
		// The header takes list position 0, so every board row is shifted down by one, and the
		// item click handler relies on this. The header is added here, before onCreate calls
		// setAdapter.
		boardsLV.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.team_board_hand_view_layout, null));
		// Each row fades in over 50 ms while sliding from one row height above into place over 200
		// ms. With a delay of 0.5, each row starts half the set's longest duration after the
		// previous one, which is 100 ms. For example, the fourth child starts at about 300 ms.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		boardsLV.setLayoutAnimation(controller);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		create = (LinearLayout) findViewById(R.id.create);
		et_name = (EditText) findViewById(R.id.et_name);
		teamNameTex = (TextView) findViewById(R.id.teamNameTex);
		opeartBtn = (Button) findViewById(R.id.team_boards_opeart_btn);
		model = (Button) findViewById(R.id.model);
		cancle = (Button) findViewById(R.id.cancle);
		name = (Button) findViewById(R.id.name);
		confirm = (Button) findViewById(R.id.confirm);
		textview = (Button) findViewById(R.id.textview);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.addBottomWidget();
		// Both popups are anchored to their buttons and share this activity's handler.
		operationPop = new BoardsOperationPop(context, opeartBtn,handler);
		choosemodelPop = new ChooseModelPop(context, model,handler);
	}

	private void setListeners() {
		backLin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TeamBoardsAct.this.finish();
			}
		});
		// The popup item listeners are bound again each time the menu opens, so each one always
		// sees the current team and views.
		opeartBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operationPop.ShowWin();
				// The archive item is hidden only when the server role is 3 and the locally stored
				// role is 1.
				if (memberRole==3&&SpUtils.getRole()==1) {
					operationPop.archiveteam.setVisibility(View.GONE);
				}
				operationPop.teamNotesTex
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										TeamNotesAct.class);
								intent.putExtra("team", (Serializable) team);
								startActivity(intent);
								operationPop.dismiss();
							}
						});
				operationPop.teamMemberTex
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										TeamMember.class);
								intent.putExtra("team", (Serializable) team);
								startActivity(intent);
								operationPop.dismiss();
							}
						});
				operationPop.createteam
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Swaps the top bar into the inline create form: it hides the back
								// and menu buttons and shows name, cancel and confirm. The
								// template label is reset to "默认模板", which confirm maps to
								// template type "0", and the name field is cleared.
								create.setVisibility(View.VISIBLE);
								et_name.requestFocus();
								cancle.setVisibility(View.VISIBLE);
								confirm.setVisibility(View.VISIBLE);
								name.setVisibility(View.VISIBLE);
								backLin.setVisibility(View.GONE);
								opeartBtn.setVisibility(View.GONE);
								model.setText("默认模板");
								et_name.setText("");
								operationPop.dismiss();
							}
						});
				operationPop.teamFeedsTex
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										SomeTeamAct.class);
								intent.putExtra("team", (Serializable) team);
								startActivity(intent);
								operationPop.dismiss();
							}
						});
				operationPop.exitteam.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog alert = new AlertDialog.Builder(
								TeamBoardsAct.this).create();
						alert.setTitle("退出项目组");
						alert.setMessage("您确定退出该项目组吗？");
						// The empty listener only lets the button close the dialog; nothing else
						// happens.
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The screen closes at once; exit sends the refresh
										// broadcast once the server confirms.
										exit(team.getTeamId());
										TeamBoardsAct.this.finish();
									}
								});
						alert.show();

					}
				});
				operationPop.archiveteam
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								AlertDialog alert = new AlertDialog.Builder(
										TeamBoardsAct.this).create();
								alert.setTitle("删除项目组");
								alert.setMessage("您确定删除该项目组吗？");
								alert.setButton(AlertDialog.BUTTON_NEGATIVE,
										"取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
								alert.setButton(AlertDialog.BUTTON_POSITIVE,
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The screen closes at once. Only archive's network
												// callback reports the outcome, by broadcasting
												// "action.refreshteam1" on success or showing a
												// toast on failure.
												archive(team.getTeamId());
												TeamBoardsAct.this.finish();
											}
										});
								alert.show();
							}
						});
			}
		});
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reverses the create-form swap. The typed name is not cleared here; the create
				// menu item clears it the next time the form opens.
				create.setVisibility(View.GONE);
				cancle.setVisibility(View.GONE);
				confirm.setVisibility(View.GONE);
				name.setVisibility(View.GONE);
				backLin.setVisibility(View.VISIBLE);
				opeartBtn.setVisibility(View.VISIBLE);
			}
		});
		textview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button and the model button bind the same seven choices. Each choice copies
				// its own label into model, and confirm later reads that exact text back to pick
				// the template type.
				choosemodelPop.ShowWin();
				choosemodelPop.moren.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.moren.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.minjie.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.minjie.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.lihui.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.lihui.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.kefu.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.kefu.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.wenti.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.wenti.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.bianji.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.bianji.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.anpai.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.anpai.getText());
						choosemodelPop.dismiss();
					}
				});
			}
		});
		model.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same chooser as the textview button. Either entry point leaves the chosen label
				// in model.
				choosemodelPop.ShowWin();
				choosemodelPop.moren.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.moren.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.minjie.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.minjie.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.lihui.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.lihui.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.kefu.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.kefu.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.wenti.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.wenti.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.bianji.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.bianji.getText());
						choosemodelPop.dismiss();
					}
				});
				choosemodelPop.anpai.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						model.setText(choosemodelPop.anpai.getText());
						choosemodelPop.dismiss();
					}
				});
			}
		});
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen template is identified only by model's display text, which must equal
				// one of the labels compared below.
				String pattern = model.getText().toString();
				// An empty name shows a toast and leaves the form open, and no request is sent.
				if (et_name.getText().toString().equals("")) {
					Toast.makeText(context, "项目名称不能为空！", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Each label maps to the templateType the server receives. For example, "周例会"
					// sends "weeklyMeetings" and "默认模板" sends "0".
					if (pattern.equals("默认模板")) {
						createboard("0", et_name.getText().toString(),
								team.getTeamId());
					} else if (pattern.equals("敏捷开发模板")) {
						createboard("scrum", et_name.getText().toString(),
								team.getTeamId());
					} else if (pattern.equals("周例会")) {
						createboard("weeklyMeetings", et_name.getText()
								.toString(), team.getTeamId());
					} else if (pattern.equals("客户服务")) {
						createboard("clientService", et_name.getText()
								.toString(), team.getTeamId());
					} else if (pattern.equals("问题跟踪")) {
						createboard("questionFollow", et_name.getText()
								.toString(), team.getTeamId());
					} else if (pattern.equals("编辑部")) {
						createboard("newsroom",
								et_name.getText().toString(), team
										.getTeamId());
					} else if (pattern.equals("月度工作安排")) {
						createboard("monthWorkPlan",
								et_name.getText().toString(), team
										.getTeamId());
					} 
					// The dialog is shown after createboard has queued its request. createboard's
					// success or failure callback closes it.
					handler.sendEmptyMessage(SHOWDIALOG);
					confirm.setVisibility(View.GONE);
					cancle.setVisibility(View.GONE);
					create.setVisibility(View.GONE);
					name.setVisibility(View.GONE);
					backLin.setVisibility(View.VISIBLE);
					opeartBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		boardsLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the header view, which opens the team notes
				if (position != 0) {
					Intent intent = new Intent(context, ViewPagerActivity.class);
					// Because the header sits at position 0, row position 3 opens teamBoards index
					// 2.
					intent.putExtra("boardId", teamBoards.get(position - 1)
							.getBoardId());
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, TeamNotesAct.class);
					intent.putExtra("team", (Serializable) team);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Sends a GET to /team/{id}/role with the same id as a query parameter, and stores the
	 * response body, read as an integer, in memberRole. On failure memberRole keeps its previous
	 * value.
	 */
	private void getRole() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + team.getTeamId()
							+ "/role?teamId=" + team.getTeamId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				new Thread(new Runnable() {
					public void run() {
						// The body is converted with String.valueOf before parsing, so a numeric
						// response such as "3" gives 3.
						memberRole =  Integer.parseInt(String.valueOf(t));
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	/**
	 * Sends a GET to /team/{id}/board/list. On success the JSON array is parsed off the UI thread
	 * into Board objects; on failure only the dialog is closed, with one retry for a 401.
	 */
	private void getTeamBoardsData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + team.getTeamId() + "/board/list");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(final Object t) {
				boardsRetried = false;
				new Thread(new Runnable() {
					public void run() {
						// The anonymous TypeToken subclass keeps the generic type
						// ArrayList<Board>, so Gson builds Board elements instead of maps.
						ArrayList<Board> boards = JsonTools.gson.fromJson(t.toString(),
								new TypeToken<ArrayList<Board>>() {
								}.getType());
						System.out.println("teamBoards--->>>"
								+ String.valueOf(boards));
						// REFREISHDATA is queued before REMOVEDIALOG on the same handler, so the
						// new list is applied before the dialog closes.
						handler.obtainMessage(REFREISHDATA, boards).sendToTarget();
						handler.sendEmptyMessage(REMOVEDIALOG);
					}
				}).start();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 reissues the request once until a load succeeds again. The dismiss
				// below still runs for every failure.
				if (errorNo == 401) {
					Toast.makeText(context, "网络状况不好，请稍后再尝试刷新",
							Toast.LENGTH_SHORT).show();
					if (!boardsRetried) {
						boardsRetried = true;
						getTeamBoardsData();
					}
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Lets other screens ask this one to reload by broadcasting "action.refreshteamboards". The
	 * receiver is active only between registration in onCreate and removal in onDestroy.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action is registered, so the check passes for every broadcast that reaches
			// this receiver.
			if (intent.getAction().equals("action.refreshteamboards")) {
				handler.sendEmptyMessage(SHOWDIALOG);
				System.out.println("refreshteamboards");
				getTeamBoardsData();
			}

		}
	};

	/**
	 * Sends a POST to /board with two form fields: "data" holds a JSON object with the title and
	 * team id, and "templateType" holds the template key.
	 */
	private void createboard(String value, String boardTitle, int teamId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("boardTitle", boardTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The team id is sent as a string. For example, title "Sprint" in team 12 gives data
			// {"boardTitle":"Sprint","teamId":"12"}.
			jsonObject.put("teamId", teamId + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("data", jsonObject.toString());
		params.put("templateType", value + "");

		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// Reloads the list before closing the dialog, and the reload shows its own dialog
				// again. On failure, this dialog is closed.
				getTeamBoardsData();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401) {
					Toast.makeText(context, "网络状况不好，请稍后再尝试刷新",
							Toast.LENGTH_SHORT).show();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Sends a POST to /team/{id}/member/delete using the team field. On success it broadcasts
	 * "action.refreshteam" so that listening screens can update; on failure it shows a toast.
	 */
	private void exit(int teamId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + team.getTeamId()
							+ "/member/delete");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.post(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				Intent intent = new Intent();
				intent.setAction("action.refreshteam");
				// The broadcast is sent after the server answers, which is usually after this
				// activity has already finished.
				sendBroadcast(intent);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(context, "退出项目组失败", Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Sends a POST to /team/{id}/archive. On success it broadcasts "action.refreshteam1"; on
	 * failure it shows a toast.
	 */
	private void archive(int teamId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/team/" + team.getTeamId() + "/archive");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				Intent intent = new Intent();
				intent.setAction("action.refreshteam1");
				sendBroadcast(intent);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(context, "删除项目组失败", Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private String buildUrl() {
		String finalUrlString = null;
		String url = null;

		try {
			switch (refreshType) {
			case NORMAL:
				url = WebApi.DOMIAN + "/teamfeed/" + team.getTeamId()
						+ "/list?communityId=" + SpUtils.getCummunityid()
						+ "&userfull=true";// 0
				break;
			case HEADER:
				url = WebApi.DOMIAN + "/teamfeed/" + team.getTeamId()
						+ "/list?communityId=" + SpUtils.getCummunityid()
						+ "&userfull=true&dir=true&utime=" + topUtimeString;// 1
				break;
			case FOOTER:
				url = WebApi.DOMIAN + "/teamfeed/" + team.getTeamId()
						+ "/list?communityId=" + SpUtils.getCummunityid()
						+ "&userfull=true&dir=false&utime=" + endUtimeString;// 2
				break;
			default:
				break;
			}
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		return finalUrlString;
	}

	private void set(int BoardId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board/" + BoardId + "/favorite/set");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, new AjaxCallBack<Object>() {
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

	private void cancel(int BoardId) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/board/" + BoardId + "/favorite/cancel");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.post(finalUrlString, new AjaxCallBack<Object>() {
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
	 * Only request code 1 with result Setting.SETTINGTEAMRESULT reloads the boards. Setting HEADER
	 * first makes the REFREISHDATA handling call the header completion, and no progress dialog is
	 * shown for this reload.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case Setting.SETTINGTEAMRESULT:
				refreshType = HEADER;
				getTeamBoardsData();
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	public void onResume() {
		super.onResume();
		// The Umeng analytics session is opened here and closed in onPause, so the calls must stay
		// paired.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A footer pull loads nothing. It marks FOOTER and ends the gesture at once, so the footer
		// indicator closes immediately.
		refreshType = FOOTER;
		onrefreshFinish();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The dialog and HEADER are set before the request. When the list arrives, REFREISHDATA
		// calls onrefreshFinish, which ends the header gesture.
		handler.sendEmptyMessage(SHOWDIALOG);
		refreshType = HEADER;
		getTeamBoardsData();
	}

	private void onrefreshFinish() {
		// With NORMAL, as on the first load, neither completion method is called because no
		// gesture is in progress.
		if (refreshType == HEADER) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else if (refreshType == FOOTER) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate; the receiver must be unregistered once
		// the activity is destroyed.
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
}
