package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.ui.adapter.ViewListPagerAdapter;
import com.telririo.vbuluo.ui.view.BenchTaskModePop;

import java.util.ArrayList;
import java.util.List;

/**
 * The task tab: a pager over three pages (tasks, notes, teams), each the decor view of a child
 * activity. The task page shows one of three task views (list, calendar, board); tapping its
 * title while it is shown opens BenchTaskModePop to switch between them.
 */
@SuppressWarnings("deprecation")
public class BenchViewPagerAct extends ActivityGroup {

	/** Called on a child when its page is shown; the children load lazily on the first call. */
	public interface OnBenchPageSelectedListener {
		void onBenchPageSelected();
	}

	/** Results of activities a child started through getParent() are handed back here. */
	public interface OnTabActivityResultListener {
		void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}

	private static final int PAGE_TASK = 0;
	private static final int PAGE_NOTES = 1;

	private ViewPager pager;
	private TextView[] tabs;
	private ImageView cursor;
	private FrameLayout taskHolder;
	private BenchTaskModePop modePop;

	/** Page 0 is the task holder; its child changes with the mode. */
	private final List<View> pages = new ArrayList<View>();
	private String taskChildId;
	/** Ids of the started children, in the order they were created. */
	private final List<String> childIds = new ArrayList<String>();
	private int currentPage = PAGE_TASK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bench_viewpager);
		pager = (ViewPager) findViewById(R.id.bench_viewpage);
		cursor = (ImageView) findViewById(R.id.cursor);
		tabs = new TextView[] { (TextView) findViewById(R.id.text1),
				(TextView) findViewById(R.id.text2), (TextView) findViewById(R.id.text3) };
		modePop = new BenchTaskModePop(this, tabs[PAGE_TASK], new Handler());
		cursor.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / tabs.length;

		taskHolder = new FrameLayout(this);
		pages.add(taskHolder);
		pages.add(startChild(BenchNotes.class));
		pages.add(startChild(BenchTeam.class));
		showTaskView(BenchTaskCalView.class);

		for (int i = 0; i < tabs.length; i++) {
			final int page = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (page == PAGE_TASK && currentPage == PAGE_TASK) {
						showModePop();
					} else {
						pager.setCurrentItem(page);
					}
				}
			});
		}

		pager.setOffscreenPageLimit(pages.size() - 1);
		pager.setAdapter(new ViewListPagerAdapter(pages));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectPage(position);
			}
		});
		selectPage(PAGE_TASK);
	}

	/** Starts (or brings back) the child activity of this class and returns its decor view. */
	private View startChild(Class<? extends Activity> cls) {
		String id = cls.getSimpleName();
		if (!childIds.contains(id)) {
			childIds.add(id);
		}
		return getLocalActivityManager().startActivity(id, new Intent(this, cls)).getDecorView();
	}

	/** Puts the task view of this class on the task page. */
	private void showTaskView(Class<? extends Activity> cls) {
		View view = startChild(cls);
		taskChildId = cls.getSimpleName();
		taskHolder.removeAllViews();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		taskHolder.addView(view);
	}

	private void showModePop() {
		modePop.ShowWin();
		modePop.listModeTex.setOnClickListener(new ModeClick(BenchTaskAct.class));
		modePop.calendarModeTex.setOnClickListener(new ModeClick(BenchTaskCalView.class));
		modePop.boardModeTex.setOnClickListener(new ModeClick(BenchTaskBoardView.class));
	}

	private class ModeClick implements View.OnClickListener {
		private final Class<? extends Activity> cls;

		ModeClick(Class<? extends Activity> cls) {
			this.cls = cls;
		}

		@Override
		public void onClick(View v) {
			modePop.dismiss();
			if (!cls.getSimpleName().equals(taskChildId)) {
				showTaskView(cls);
				selectPage(PAGE_TASK);
			}
		}
	}

	private void selectPage(int position) {
		currentPage = position;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getResources().getColor(i == position ? R.color.message_blue : R.color.gray));
		}
		cursor.setTranslationX(position * getResources().getDisplayMetrics().widthPixels / (float) tabs.length);
		Activity child = currentChild();
		if (child instanceof OnBenchPageSelectedListener) {
			((OnBenchPageSelectedListener) child).onBenchPageSelected();
		}
	}

	private Activity currentChild() {
		String id;
		if (currentPage == PAGE_TASK) {
			id = taskChildId;
		} else if (currentPage == PAGE_NOTES) {
			id = BenchNotes.class.getSimpleName();
		} else {
			id = BenchTeam.class.getSimpleName();
		}
		return getLocalActivityManager().getActivity(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity child = currentChild();
		if (child instanceof OnTabActivityResultListener) {
			((OnTabActivityResultListener) child).onTabActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		modePop.dismiss();
		// The task and notes children keep their index in BenchAppManager's list and remove it
		// on destroy, so they must go in the reverse of the order they were created.
		for (int i = childIds.size() - 1; i >= 0; i--) {
			getLocalActivityManager().destroyActivity(childIds.get(i), isFinishing());
		}
		super.onDestroy();
	}
}
