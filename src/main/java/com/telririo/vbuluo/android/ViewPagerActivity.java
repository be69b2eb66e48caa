package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.ViewListPagerAdapter;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * One board: loads it with its lists and cards (extra boardId), then its team, and pages through
 * the board's views (columns, calendar, lists), each the decor view of a child activity that
 * gets the extras board and team.
 */
@SuppressWarnings("deprecation")
public class ViewPagerActivity extends ActivityGroup {

	/** Called on a child when its page is shown; the children build their views on it. */
	public interface OnPageSelectedListener {
		void onPageSelected();
	}

	private static final Class<?>[] PAGES = { BoardsAndTlistsAct.class, CalendarBoardAct.class,
			BoardTlistsAct.class };

	private Context context = this;
	private ViewPager pager;
	private IProgressDialog proDialog;
	private FinalHttp finalHttp;
	private int boardId;
	private Board board;
	private Team team;
	private final List<View> pages = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		pager = (ViewPager) findViewById(R.id.viewpage);
		proDialog = new IProgressDialog(context);
		finalHttp = new FinalHttp();
		boardId = getIntent().getIntExtra("boardId", 0);
		proDialog.show();
		getBoard(true);
	}

	private static String sign(String url) {
		try {
			return HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}

	/** The board with its lists and their cards. */
	private void getBoard(final boolean retry) {
		finalHttp.get(sign(WebApi.DOMIAN + "/board/" + boardId + "?depth=card&userfull=true"), new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				board = Board.depthJsonToBoard(t.toString());
				getTeam(true);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && retry) {
					relogin(new Runnable() {
						public void run() {
							getBoard(false);
						}
					});
				} else {
					proDialog.dismiss();
					Toast.makeText(context, "加载失败！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** The board's team; without it the pages still open, with a null team. */
	private void getTeam(final boolean retry) {
		finalHttp.get(sign(WebApi.DOMIAN + "/team/" + board.getTeamId()), new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				team = JsonTools.fromJson(t.toString(), Team.class);
				initPages();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && retry) {
					relogin(new Runnable() {
						public void run() {
							getTeam(false);
						}
					});
				} else {
					initPages();
				}
			}
		});
	}

	/** Signs in again off the main thread (getLoginInfo blocks), then runs the retry. */
	private void relogin(final Runnable retry) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				LoginAct.getLoginInfo(context);
				handler.post(retry);
			}
		}).start();
	}

	private void initPages() {
		proDialog.dismiss();
		if (isFinishing()) {
			return;
		}
		for (Class<?> cls : PAGES) {
			Intent intent = new Intent(this, cls);
			intent.putExtra("board", board);
			intent.putExtra("team", team);
			pages.add(getLocalActivityManager().startActivity(cls.getSimpleName(), intent).getDecorView());
		}
		pager.setOffscreenPageLimit(pages.size() - 1);
		pager.setAdapter(new ViewListPagerAdapter(pages));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectPage(position);
			}
		});
		selectPage(0);
	}

	private void selectPage(int position) {
		Activity child = getLocalActivityManager().getActivity(PAGES[position].getSimpleName());
		if (child instanceof OnPageSelectedListener) {
			((OnPageSelectedListener) child).onPageSelected();
		}
	}
}
