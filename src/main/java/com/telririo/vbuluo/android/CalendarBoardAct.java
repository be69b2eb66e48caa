/*
 * Shows one board as a vertically paged month calendar and opens DayEventAct for a tapped day.
 * onCreate deletes the board's cached cards from the local FinalDb store. The first onPageSelected
 * call then waits 300 ms, saves every card of every task list of the board, builds the pager and
 * jumps to the current month. Pager positions count months from LunarCalendar.getMinYear():
 * position = (year - min year) * 12 + zero-based month, the formula behind the title, today's page
 * and the date picker.
 */
package com.telririo.vbuluo.android;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.DateFormatter;
import com.telririo.vbuluo.model.LunarCalendar;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.VerticalPagerAdapter;
import com.telririo.vbuluo.ui.view.VerticalViewPager;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarBoardAct extends FragmentActivity implements
		DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener,ViewPagerActivity.OnPageSelectedListener {
	private DateFormatter formatter;
	private TextView yearAndMonthTex;
	private VerticalViewPager mPager;
	private Board board;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private ArrayList<TList> tLists;
	private boolean created = false;
	/**
	 * Message codes for handler, which shows or dismisses the progress dialog.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	private IProgressDialog proDialog = null;
	private VerticalPagerAdapter mPagerAdapter;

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
	/**
	 * Calendar.MONTH is zero-based: March three years after the minimum year gives 3 * 12 + 2 =
	 * 38.
	 */
	private int getTodayMonthIndex() {
		Calendar today = Calendar.getInstance();
		return (today.get(Calendar.YEAR) - LunarCalendar.getMinYear()) * 12 + today.get(Calendar.MONTH);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("calendarBoard", "onCreate");
		setContentView(R.layout.calendar_board_layout);
		proDialog = new IProgressDialog(this);
		finalDb = FinalDb.create(this, "vbuluo2", false);
		yearAndMonthTex = (TextView) findViewById(R.id.year_and_month_Tex);
		formatter = new DateFormatter(getResources());
		finalHttp = new FinalHttp();
		board = (Board) getIntent().getExtras().get("board");
		// Clears this board's cards before onPageSelected saves them again, so rows from an
		// earlier visit are not kept beside the new ones.
		finalDb.deleteByWhere(Card.class, "boardId = " + board.getBoardId());
		
	}
	@Override
	public void onPageSelected() {
		// Runs once; the dialog stays up until the pager reports a selected page.
		if (!created) {
			handler.sendEmptyMessage(SHOWDIALOG);
			created = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.v("calendarBoards", "onpageSelected");
					tLists = board.getApiTlists();
					for (TList tList : tLists) {
						for (Card card : tList.getApiCards()) {
							finalDb.save(card);
						}
					}
					mPager = (VerticalViewPager) findViewById(R.id.pager);
					mPagerAdapter = new VerticalPagerAdapter(getSupportFragmentManager(), board.getBoardId(), 2, CalendarBoardAct.this);
					mPager.setAdapter(mPagerAdapter);
					mPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
						 
						@Override
						public void onPageSelected(int position) {
							StringBuilder title = new StringBuilder();
							// Position 25 gives min year + 2 and month 25 % 12 + 1 = 2, padded to
							// "02".
							title.append(LunarCalendar.getMinYear() + position / 12);
							title.append('-');
							int month = position % 12 + 1;
							if (month < 10) {
								title.append('0');
							}
							title.append(month);
							yearAndMonthTex.setText(title);
							handler.sendEmptyMessage(REMOVEDIALOG);
						}
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {

						}
						@Override
						public void onPageScrollStateChanged(int arg0) {

						}
					});
					// When this jump changes the page, it fires onPageSelected above, which sets
					// the title and removes the dialog.
					mPager.setCurrentItem(getTodayMonthIndex());
				}
			}, 300);
		}
	}
	// Opens the day's events for the clicked calendar cell
	public void onCellClick(View v) {
		String[] gregorianInfo = getGregorianInfo(v);
		Intent i = new Intent(this, DayEventAct.class);
		i.putExtra("boardId", board.getBoardId());
		i.putExtra("year",gregorianInfo[0]);
		i.putExtra("month",gregorianInfo[1]);
		i.putExtra("day",gregorianInfo[2]);
        startActivityForResult(i, 0);
	}
	private String[] getGregorianInfo(View v) {
		// A tag whose text holds ":Y-2-5]" yields {"Y", "3", "5"}: the text between the first ':'
		// and the first ']' is split on '-', then the month is shifted by one.
		String cellInfo = v.getTag().toString();
        String[] gregorianInfo = cellInfo.substring(cellInfo.indexOf(":") + 1, cellInfo.indexOf("]")).split("-");
        // the month in the tag is zero-based
        gregorianInfo[1] = String.valueOf((Integer.parseInt(gregorianInfo[1]) + 1));
        return gregorianInfo;
	}
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months are zero-based too, matching the pager index formula.
		int index = (year - LunarCalendar.getMinYear()) * 12 + monthOfYear;
		mPager.setCurrentItem(index);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			LunarCalendar lc = (LunarCalendar) v.getTag();
			formatter.getFullDateInfo(lc);
		}
	}
}
