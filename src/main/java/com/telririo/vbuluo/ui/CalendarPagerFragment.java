/*
 * Builds one month page of a calendar as a TableLayout for a board. onCreate reads the month
 * index, board id and model type from the arguments set by create() and opens the local database.
 * onCreateView then loads the board's tasks (type 1) or cards (type 2) and hands them to a cell
 * provider. It finds how many week rows the month needs (4 to 6) and sizes the cells from the
 * device's dimensions. Each cell is built by the provider from its index, row * 7 + column.
 */
package com.telririo.vbuluo.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.Device;
import com.telririo.vbuluo.model.LunarCalendar;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.DensityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarPagerFragment extends Fragment {
	/**
	 * The fragment argument holding the month index of this page.
	 */
	public static final String ARG_PAGE = "page";
	/**
	 * Month count from LunarCalendar.getMinYear(): year = min year + index / 12, month = index %
	 * 12.
	 */
	private int mMonthIndex;
	private FinalDb finalDb;
	private static Context context;
	public static final String BOARD_ID = "id";
	private int boardId;
	public static final String MODEL_TYPE = "type";
	/**
	 * 1 selects tasks and CalendarModeCellProvider; 2 selects cards and CalendarTableCellProvider.
	 */
	private int modelType;

	public static CalendarPagerFragment create(int pageNumber, int mboardId,
			int modelType1, Context fcontext) {
		CalendarPagerFragment fragment = new CalendarPagerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putInt(BOARD_ID, mboardId);
		args.putInt(MODEL_TYPE, modelType1);
		// The context is static, so the last create() call sets it for every page until onCreate
		// replaces it.
		context = fcontext;
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The static context is taken from the host's application here, so it is set even when
		// the system recreates this fragment without create().
		context = getActivity().getApplicationContext();
		finalDb = FinalDb.create(context, "vbuluo2", false);
		mMonthIndex = getArguments().getInt(ARG_PAGE);
		boardId = getArguments().getInt(BOARD_ID);
		modelType = getArguments().getInt(MODEL_TYPE);
	}

	/**
	 * Returns 6, 5 or 4. Example: if the 1st is a Wednesday (DAY_OF_WEEK 4), move is -3. That
	 * steps back to the Sunday in the grid's first cell, and +35 days reaches the first cell of a
	 * sixth row.
	 */
	public int getRowcount(int year, int month) {
		int number = 6;

		// 表格第一格（本月第一天所在周的周日）的时间
		Calendar cal1 = new GregorianCalendar(year, month, 1);
		int move = 1 - cal1.get(Calendar.DAY_OF_WEEK);
		cal1.add(Calendar.DATE, move + 35);

		// 第一格之后35天、28天的日期决定需要几行
		LunarCalendar calendar = new LunarCalendar(cal1.getTimeInMillis());
		int tempday = calendar.getGregorianDate(Calendar.DAY_OF_MONTH);
		// A day below 20 at the sixth row's start is taken to mean that row begins in the next
		// month, so five rows are enough.
		if (tempday < 20) {
			number = 5;
		}
		// Stepping back 7 days gives the fifth row's first cell; a day below 10 there means four
		// rows are enough.
		cal1.add(Calendar.DATE, -7);
		calendar = new LunarCalendar(cal1.getTimeInMillis());
		tempday = calendar.getGregorianDate(Calendar.DAY_OF_MONTH);
		if (tempday < 10) {
			number = 4;
		}
		return number;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = new View(context);
		TableLayout tl = (TableLayout) inflater.inflate(
				R.layout.view_calendar_table, container, false);

		ArrayList<Task> tasks = new ArrayList<Task>();
		ArrayList<Card> cards = new ArrayList<Card>();
		CalendarModeCellProvider cmcp = new CalendarModeCellProvider();
		CalendarTableCellProvider ctcp = new CalendarTableCellProvider();
		if (modelType == 1) {
			// Items with both dueTime and planTime set come first, ordered by planTime. Items
			// missing either time are appended after them, so the provider sees that order.
			tasks.addAll(finalDb
					.findAllByWhere(Task.class, "boardId = " + boardId
							+ " and dueTime <> 0 and planTime <> 0",
							"planTime"));
			tasks.addAll(finalDb.findAllByWhere(Task.class, "boardId = "
					+ boardId + " and ( dueTime = 0 or planTime = 0 )"));
			cmcp = new CalendarModeCellProvider(getResources(), mMonthIndex,
					tasks);
		} else if (modelType == 2) {
			cards.addAll(finalDb
					.findAllByWhere(Card.class, "boardId = " + boardId
							+ " and dueTime <> 0 and planTime <> 0",
							"planTime"));
			cards.addAll(finalDb.findAllByWhere(Card.class, "boardId = "
					+ boardId + " and ( dueTime = 0 or planTime = 0 )"));
			ctcp = new CalendarTableCellProvider(getResources(), mMonthIndex,
					cards);
		}

		int year = LunarCalendar.getMinYear() + mMonthIndex / 12;
		int month = mMonthIndex % 12;
		int number = getRowcount(year, month);
		Calendar cal1 = new GregorianCalendar(year, month, 1);
		int move = 1 - cal1.get(Calendar.DAY_OF_WEEK);
		cal1.add(Calendar.DATE, move + 35);
		LunarCalendar calendar = new LunarCalendar(cal1.getTimeInMillis());
		int tempday = calendar.getGregorianDate(Calendar.DAY_OF_MONTH);
		if (tempday < 20) {
			number = 5;
		}
		cal1.add(Calendar.DATE, -7);
		calendar = new LunarCalendar(cal1.getTimeInMillis());
		tempday = calendar.getGregorianDate(Calendar.DAY_OF_MONTH);
		if (tempday < 10) {
			number = 4;
		}

		// Type 1 also loses 100 px of height beyond the 50dp bar.
		int barHeight = DensityUtil.dip2px(getActivity(), 50);
		int height = 0;
		if (modelType == 1) {
			height = Device.height - barHeight - 100;
		} else if (modelType == 2) {
			height = Device.height - barHeight;
		}
		// Remainders go to the last column and the last row. With a width of 720, each cell is 102
		// px and the right column is 720 - 612 = 108. A height of 1003 over 5 rows gives 200 px
		// rows and a 203 px last row.
		int rightwidth = Device.width - Device.width / 7 * 6;// 不足整除的剩余宽度
		int downheight = height - (height / number) * (number - 1);// 不足整除的剩余高度

		linearParams = new TableRow.LayoutParams(Device.width / 7, height / number);
		linearParamsRight = new TableRow.LayoutParams(rightwidth, height / number);
		linearParamsDown = new TableRow.LayoutParams(Device.width / 7, downheight);
		linearParamsDownRight = new TableRow.LayoutParams(rightwidth, downheight);

		for (int i = 0; i < number; i++) {
			TableRow row = new TableRow(tl.getContext());

			for (int j = 0; j < 7; j++) {
				if (modelType == 1) {
					convertView = cmcp.getView(i * 7 + j, inflater, row);
				} else if (modelType == 2) {
					convertView = ctcp.getView(i * 7 + j, inflater, row);
				}
				convertView
						.setOnFocusChangeListener((View.OnFocusChangeListener) container
								.getContext());
				// The last column and the last row take the remainder sizes, so the grid fills the
				// full width and height.
				if (j == 6) {
					if (i == number - 1)
						convertView.setLayoutParams(linearParamsDownRight);
					else
						convertView.setLayoutParams(linearParamsRight);
				} else {
					if (i == number - 1)
						convertView.setLayoutParams(linearParamsDown);
					else
						convertView.setLayoutParams(linearParams);
				}
				row.addView(convertView);
			}

			tl.addView(row);
		}
		return tl;
	}

	/**
	 * Set in onCreateView and shared by every cell in the same size class.
	 */
	TableRow.LayoutParams linearParams, linearParamsRight, linearParamsDown,
			linearParamsDownRight;

}
