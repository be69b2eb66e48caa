/*
 * Builds the view for each day cell of one month page in a calendar grid. The constructor turns a
 * month index into a year and month, finds the Sunday on or before the first of the month as cell
 * 0, and precomputes that month's two solar-term days and its number of week rows. getView then
 * renders a single position: a weekday header on the first row, the Gregorian day, task bars from
 * the shared cards list, and a lunar label, greying days outside the month and marking today.
 * getView overwrites the year and month fields for each cell and removes cards from the caller's
 * list once their last day is drawn, so multi-day bars rely on cells being requested in ascending
 * position order. The private helpers build HMAC-signed URLs and send schedule requests through
 * FinalHttp.
 */
package com.telririo.vbuluo.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.DateFormatter;
import com.telririo.vbuluo.model.Device;
import com.telririo.vbuluo.model.LunarCalendar;
import com.telririo.vbuluo.model.Schedule;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.codec.DecoderException;

public class CalendarModeCellProvider {
	// 该月包含的日期行数
	private int rows;
	/**
	 * Zero-based month index matching Calendar.MONTH; set by the constructor, then reassigned by
	 * every getView call to the month of the cell being drawn.
	 */
	private int year;
	private int month;
	/**
	 * Time of grid cell 0, the Sunday on or before the first of the month; each getView position
	 * is counted in days from here.
	 */
	private long firstDayMillis = 0l;
	// 月份索引号,即position
	private int monthIndex;
	/**
	 * Day-of-month values from LunarCalendar.getSolarTerm for this page's month; getView compares
	 * them with a cell's Gregorian day only when the cell lies inside the month.
	 */
	private int solarTerm1 = 0;
	private int solarTerm2 = 0;
	private DateFormatter fomatter;

	// 添加的事件
	public ArrayList<Schedule> monthEvents;

	/**
	 * The task list passed in by the caller, not a copy; getView removes tasks whose final day has
	 * been drawn, so the caller sees the list shrink.
	 */
	private ArrayList<Task> cards;

	private FinalHttp finalHttp;

	public CalendarModeCellProvider() {

	}

	/**
	 * The index counts months from January of LunarCalendar.getMinYear(): for example, index 14
	 * gives year minYear + 1 and month 2, which is March because months are zero-based.
	 */
	public CalendarModeCellProvider(Resources resources, int index,
			ArrayList<Task> list) {
		monthIndex = index;

		year = LunarCalendar.getMinYear() + index / 12;
		month = (index % 12);

		Calendar date = new GregorianCalendar(year, month, 1);
		// 求该月第一天是星期几
		// 需减1，把星期天作为每周第一天，而不是星期一
		int modulus = 1 - date.get(Calendar.DAY_OF_WEEK);
		date.add(Calendar.DATE, modulus);

		firstDayMillis = date.getTimeInMillis();
		// The two term numbers for the month are month * 2 + 1 and month * 2 + 2, so March (month
		// 2) asks for terms 5 and 6.
		solarTerm1 = LunarCalendar.getSolarTerm(year, month * 2 + 1);
		solarTerm2 = LunarCalendar.getSolarTerm(year, month * 2 + 2);
		fomatter = new DateFormatter(resources);

		// 计算该月包含的日期行数
		rows = getRowcount(year, month);
		finalHttp = new FinalHttp();
		cards = list;
	}

	/**
	 * Position is the cell index counted from cell 0, row by row in weeks of seven. Adding whole
	 * days with Calendar.add keeps the result on a calendar day even when a daylight-saving change
	 * makes a day shorter or longer than the fixed millisecond count.
	 */
	public View getView(int position, LayoutInflater inflater,
			ViewGroup parent) {
		// firstDayMillis为日历第一格的日期
		// 每天的毫秒值为：24*3600*1000=86400000
		Calendar cellDate = Calendar.getInstance();
		cellDate.setTimeInMillis(firstDayMillis);
		cellDate.add(Calendar.DATE, position);
		LunarCalendar date = new LunarCalendar(cellDate.getTimeInMillis());

		boolean isFestival = false;
		boolean isSolarTerm = false;

		ViewGroup cell = (ViewGroup) inflater.inflate(
				R.layout.view_calendar_day_cell, parent, false);
		TextView txtCellGregorian = (TextView) cell
				.findViewById(R.id.txtCellGregorian);
		TextView txtCellLunar = (TextView) cell.findViewById(R.id.txtCellLunar);

		// 设置星期一~星期日
		if (position >= 0 && position <= 6) {
			TextView txtCellWeek = (TextView) cell.findViewById(R.id.txtCellWeek);
			txtCellWeek.setVisibility(View.VISIBLE);
			String weekInfo = "";
			switch (position)
			{
				case 0 :
					weekInfo = "日";
					txtCellWeek.setTextColor(Color.RED);
					break;
				case 1 :
					weekInfo = "一";
					break;
				case 2 :
					weekInfo = "二";
					break;
				case 3 :
					weekInfo = "三";
					break;
				case 4 :
					weekInfo = "四";
					break;
				case 5 :
					weekInfo = "五";
					break;
				case 6 :
					weekInfo = "六";
					txtCellWeek.setTextColor(Color.GREEN);
					break;
			}
			txtCellWeek.setText(weekInfo);
		}

		boolean isOutOfRange = false;
		int gregorianDay = date.getGregorianDate(Calendar.DATE);
		// The first 7 cells showing a day above 7 belong to the previous month, and cells after 27
		// showing a day below 15 belong to the next month. For example, position 2 showing 29 is
		// the previous month, and position 35 showing 3 is the next month.
		if (position < 7 && gregorianDay > 7 || position > 27
				&& gregorianDay < 15)
			isOutOfRange = true;

		if (isOutOfRange) {
			// 处于上月或下月范围之内
			if (position < 8) {
				// From here on, year and month name the month this cell's date belongs to. The
				// task checks below compare start and end dates against them, so a spill-over cell
				// matches tasks in its real month.
				year = LunarCalendar.getMinYear() + (monthIndex - 1) / 12;
				month = ((monthIndex - 1) % 12);
			} else {
				year = LunarCalendar.getMinYear() + (monthIndex + 1) / 12;
				month = ((monthIndex + 1) % 12);
			}
		} else {
			// 处于本月范围之内
			year = LunarCalendar.getMinYear() + monthIndex / 12;
			month = (monthIndex % 12);
		}
		txtCellGregorian.setText(String.valueOf(gregorianDay));
		// With no tasks left, the whole bar layout is skipped and only the date labels are drawn.
		if (cards.size() > 0) {
			LinearLayout event_lin = (LinearLayout) cell
					.findViewById(R.id.event_lin);
			int maxCount = 0;
			// The number of bar slots a cell can fill depends on how tall a row is. getRowcount
			// returns 4, 5 or 6, so one of these three branches is always taken.
			if (rows == 4) {
				maxCount = Device.maxEventCount4;
			} else if (rows == 5) {
				maxCount = Device.maxEventCount5;
			} else if (rows == 6) {
				maxCount = Device.maxEventCount6;
			}
			int eventcount = 0;
			ArrayList<Integer> emptyPosiotions = new ArrayList<Integer>();
			for (int i = 0; i < cards.size(); i++) {
				// 0 means both a plan time and a due time are set, 1 means only a due time, and 2
				// means only a plan time. If both are 0, the later check wins and the task counts
				// as type 2.
				int rangeType = 0;
				View viewevent;
				TextView event_field;
				TextView color_hint;
				TextView right_line;
				TextView left_line;
				Task card = cards.get(i);
				int eventColor = card.getLabelIndex();
				Long startTime = card.getPlanTime();
				Long endTime = card.getDueTime();
				Long todayTime = date.getTimeInMillis();
				if (startTime == 0) {
					rangeType = 1;
				}
				if (endTime == 0) {
					rangeType = 2;
				}
				Calendar startDate = Calendar.getInstance();
				Calendar endDate = Calendar.getInstance();
				startDate.setTimeInMillis(startTime);
				endDate.setTimeInMillis(endTime);
				// leftCheck is set when the task starts on this cell's date, and rightCheck when
				// it ends on it. Both compare year, month and day, not raw milliseconds.
				boolean leftCheck = false;
				boolean rightCheck = false;
				if (startDate.get(Calendar.YEAR) == year
						&& startDate.get(Calendar.MONTH) == month
						&& startDate.get(Calendar.DATE) == gregorianDay) {
					leftCheck = true;
				}
				if (endDate.get(Calendar.YEAR) == year
						&& endDate.get(Calendar.MONTH) == month
						&& endDate.get(Calendar.DATE) == gregorianDay) {
					rightCheck = true;
				}
				// A two-ended task shows on its start day, its end day, and any day strictly
				// between them. A one-ended task shows only on its single day. For example, a task
				// planned on the 3rd and due on the 5th shows on the 4th through the between-test,
				// with neither edge flag set.
				if (rangeType == 0
						&& (leftCheck || rightCheck
								|| (startTime < todayTime && endTime > todayTime))
						|| rangeType == 1 && rightCheck
						|| rangeType == 2 && leftCheck) {
					// While slots remain, a new bar is inflated. Once the slots run out, only
					// tasks that already hold a slot are drawn, in the else-if branch below.
					if (maxCount > 0) {
						viewevent = inflater.inflate(R.layout.calendar_event,
								null);
						event_field = (TextView) viewevent
								.findViewById(R.id.event_field);
						color_hint = (TextView) viewevent
								.findViewById(R.id.color_hint);
						right_line = (TextView) viewevent
								.findViewById(R.id.right_line);
						left_line = (TextView) viewevent
								.findViewById(R.id.left_line);
						event_field.setText(card.getCardTitle());
						// cardTurn is the slot row the task took on its first visible day, so a
						// multi-day bar stays at the same height across cells. Empty placeholders
						// fill the rows above it, and their indexes are recorded for later tasks.
						if (card.getCardTurn() != -1) {
							while (card.getCardTurn() > eventcount) {
								View emptyview = inflater.inflate(
										R.layout.calendar_event, null);
								TextView emptyeventField = (TextView) emptyview
										.findViewById(R.id.event_field);
								emptyeventField.setText("");
								event_lin.addView(emptyview, eventcount);
								emptyPosiotions.add(eventcount);
								eventcount++;
								maxCount--;
							}
							// When the slot row has already been passed and a placeholder exists,
							// the earliest placeholder is dropped and its counts are undone before
							// the bar is inserted at its slot.
							if (card.getCardTurn() < eventcount
									&& emptyPosiotions.size() > 0) {
								event_lin.removeViewAt(emptyPosiotions.get(0));
								emptyPosiotions.remove(0);
								eventcount -= 1;
								maxCount += 1;
							}
							event_lin.addView(viewevent, card.getCardTurn());
							eventcount++;
						} else {
							if (emptyPosiotions.size() > 0) {
								event_lin.addView(viewevent,
										emptyPosiotions.get(0));
								event_lin.removeViewAt(emptyPosiotions.get(0) + 1);
								card.setCardTurn(emptyPosiotions.get(0));
								emptyPosiotions.remove(0);
								eventcount -= 1;
								maxCount += 1;
							} else {
								// With no placeholder free, the bar is appended at the next row,
								// and that row becomes the task's slot.
								event_lin.addView(viewevent, eventcount);
								card.setCardTurn(eventcount);
							}
							eventcount++;
						}
						// Label index 0 gives black text on the tab background, and 1 to 6 give
						// white text on a label colour. Any other value keeps the layout's default
						// colours.
						switch (eventColor) {
							case 0 :
								event_field.setTextColor(Color.BLACK);
								event_field
										.setBackgroundResource(R.color.tab_bg_color);
								color_hint
										.setBackgroundResource(R.color.tab_bg_color);
								right_line
										.setBackgroundResource(R.color.tab_bg_color);
								left_line
										.setBackgroundResource(R.color.tab_bg_color);
								break;
							case 1 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_green_color);
								color_hint
										.setBackgroundResource(R.color.label_green_color);
								right_line
										.setBackgroundResource(R.color.label_green_color);
								left_line
										.setBackgroundResource(R.color.label_green_color);
								break;
							case 2 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_yellow_color);
								color_hint
										.setBackgroundResource(R.color.label_yellow_color);
								right_line
										.setBackgroundResource(R.color.label_yellow_color);
								left_line
										.setBackgroundResource(R.color.label_yellow_color);
								break;
							case 3 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_orange_color);
								color_hint
										.setBackgroundResource(R.color.label_orange_color);
								right_line
										.setBackgroundResource(R.color.label_orange_color);
								left_line
										.setBackgroundResource(R.color.label_orange_color);
								break;
							case 4 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_red_color);
								color_hint
										.setBackgroundResource(R.color.label_red_color);
								right_line
										.setBackgroundResource(R.color.label_red_color);
								left_line
										.setBackgroundResource(R.color.label_red_color);
								break;
							case 5 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_violet_color);
								color_hint
										.setBackgroundResource(R.color.label_violet_color);
								right_line
										.setBackgroundResource(R.color.label_violet_color);
								left_line
										.setBackgroundResource(R.color.label_violet_color);
								break;
							case 6 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_blue_color);
								color_hint
										.setBackgroundResource(R.color.label_blue_color);
								right_line
										.setBackgroundResource(R.color.label_blue_color);
								left_line
										.setBackgroundResource(R.color.label_blue_color);
								break;
						}
						// One-ended tasks are drawn as plain black text with no coloured bar. Only
						// the colour hint keeps the label colour.
						if (rangeType == 1 || rangeType == 2) {
							event_field
									.setBackgroundResource(R.color.transparent);
							event_field.setTextColor(Color.BLACK);
							right_line
									.setBackgroundResource(R.color.transparent);
							left_line
									.setBackgroundResource(R.color.transparent);
						}
						// Clearing the side line on the end day and on the start day marks where
						// the range closes and opens. Days in between keep both lines, which joins
						// the bars of neighbouring cells.
						if (rangeType == 0 && rightCheck) {
							right_line
									.setBackgroundResource(R.color.transparent);
						}
						if (leftCheck) {
							left_line
									.setBackgroundResource(R.color.transparent);
						}
					} else if (card.getCardTurn() != -1) {
						viewevent = inflater.inflate(R.layout.calendar_event,
								null);
						event_field = (TextView) viewevent
								.findViewById(R.id.event_field);
						color_hint = (TextView) viewevent
								.findViewById(R.id.color_hint);
						right_line = (TextView) viewevent
								.findViewById(R.id.right_line);
						left_line = (TextView) viewevent
								.findViewById(R.id.left_line);
						event_field.setText(card.getCardTitle());
						event_lin.addView(viewevent, card.getCardTurn());
						event_lin.removeViewAt(event_lin.getChildCount() - 1);
						// The styling here is the same as in the slot-available branch above.
						switch (eventColor) {
							case 0 :
								event_field.setTextColor(Color.BLACK);
								event_field
										.setBackgroundResource(R.color.tab_bg_color);
								color_hint
										.setBackgroundResource(R.color.tab_bg_color);
								right_line
										.setBackgroundResource(R.color.tab_bg_color);
								left_line
										.setBackgroundResource(R.color.tab_bg_color);
								break;
							case 1 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_green_color);
								color_hint
										.setBackgroundResource(R.color.label_green_color);
								right_line
										.setBackgroundResource(R.color.label_green_color);
								left_line
										.setBackgroundResource(R.color.label_green_color);
								break;
							case 2 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_yellow_color);
								color_hint
										.setBackgroundResource(R.color.label_yellow_color);
								right_line
										.setBackgroundResource(R.color.label_yellow_color);
								left_line
										.setBackgroundResource(R.color.label_yellow_color);
								break;
							case 3 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_orange_color);
								color_hint
										.setBackgroundResource(R.color.label_orange_color);
								right_line
										.setBackgroundResource(R.color.label_orange_color);
								left_line
										.setBackgroundResource(R.color.label_orange_color);
								break;
							case 4 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_red_color);
								color_hint
										.setBackgroundResource(R.color.label_red_color);
								right_line
										.setBackgroundResource(R.color.label_red_color);
								left_line
										.setBackgroundResource(R.color.label_red_color);
								break;
							case 5 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_violet_color);
								color_hint
										.setBackgroundResource(R.color.label_violet_color);
								right_line
										.setBackgroundResource(R.color.label_violet_color);
								left_line
										.setBackgroundResource(R.color.label_violet_color);
								break;
							case 6 :
								event_field.setTextColor(Color.WHITE);
								event_field
										.setBackgroundResource(R.color.label_blue_color);
								color_hint
										.setBackgroundResource(R.color.label_blue_color);
								right_line
										.setBackgroundResource(R.color.label_blue_color);
								left_line
										.setBackgroundResource(R.color.label_blue_color);
								break;
						}
						if (rangeType == 1 || rangeType == 2) {
							event_field
									.setBackgroundResource(R.color.transparent);
							event_field.setTextColor(Color.BLACK);
							right_line
									.setBackgroundResource(R.color.transparent);
							left_line
									.setBackgroundResource(R.color.transparent);
						}
						if (rangeType == 0 && rightCheck) {
							right_line
									.setBackgroundResource(R.color.transparent);
						}
						if (leftCheck) {
							left_line
									.setBackgroundResource(R.color.transparent);
						}
					}
					// This counts down for every task shown, including the overflow branch, so
					// maxCount can go below zero and block new bars for the rest of the cell.
					maxCount -= 1;
					// Tasks whose last visible day is this cell are removed from the shared list:
					// one-ended tasks after their single day, and ranged tasks on their end day.
					// i-- keeps the loop from skipping the element that moves into index i.
					if (rangeType == 1 || rangeType == 2
							|| (rangeType == 0 && rightCheck)) {
						cards.remove(i);
						i--;
					}
				}
			}
			event_lin.invalidate();
		}
		// 设置农历日期
		int index;
		// The lunar label is chosen in priority order: lunar festival, Gregorian festival, month
		// name when getLunar(Calendar.MONTH) returns 1, the two solar terms, and otherwise the
		// lunar day name.
		index = date.getLunarFestival();
		// 首先判断是否有农历节日
		if (index >= 0) {
			txtCellLunar.setText(fomatter.getLunarFestivalName(index));
			isFestival = true;
		} else if ((index = date.getGregorianFestival()) >= 0) {
			// 其次判断是否有公历节日
			txtCellLunar.setText(fomatter.getGregorianFestivalName(index));
			isFestival = true;
		} else if (date.getLunar(Calendar.MONTH) == 1) {
			// 其次判断农历初一
			txtCellLunar.setText(fomatter.getMonthName(date));
		} else if (!isOutOfRange && gregorianDay == solarTerm1) {// isOutOfRange判断是否在本月，solarTerm1-2为此月节气
			// 再次判断是否有节气
			txtCellLunar.setText(fomatter.getSolarTermName(date
					.getGregorianDate(Calendar.MONTH) * 2));
			isSolarTerm = true;
		} else if (!isOutOfRange && gregorianDay == solarTerm2) {
			txtCellLunar.setText(fomatter.getSolarTermName(date
					.getGregorianDate(Calendar.MONTH) * 2 + 1));
			isSolarTerm = true;
		} else {
			// 按农历显示日期
			txtCellLunar.setText(fomatter.getDayName(date));
		}
		// 设置日期颜色
		// 不在本月的日期为灰色
		Resources resources = parent.getResources();
		if (isOutOfRange) {
			txtCellGregorian.setTextColor(resources
					.getColor(R.color.gray_bg_color));
			txtCellLunar.setTextColor(resources
					.getColor(R.color.gray_bg_color));
		} else {
			// 节日用红色显示，节气用绿色
			if (isFestival) {
				txtCellLunar.setTextColor(resources.getColor(R.color.red));
			} else if (isSolarTerm) {
				txtCellLunar.setTextColor(resources.getColor(R.color.green));
			}
		}
		if (position % 7 != 0) {
			int weekday = position % 7;
		}
		// 判断是否为今天
		if (date.isToday() && !isOutOfRange) {
			cell.setBackgroundResource(R.drawable.calendar_cell_today_bg);
		}
		// The cell's LunarCalendar is stored as the view tag, so code holding the view can read
		// back the date it shows.
		cell.setTag(date);
		return cell;
	}

	// 获取当前月包含的日期行数
	public int getRowcount(int myear, int mmonth) {
		// 默认为六行
		int rows = 6;
		// 以mMonth，mYear为当月拿一天数据
		Calendar date = new GregorianCalendar(myear, mmonth, 1);
		// 求该月第一天是星期几
		// 需减1，把星期天作为每周第一天，而不是星期一
		int modulus = 1 - date.get(Calendar.DAY_OF_WEEK);
		date.add(Calendar.DATE, modulus);
		// Cell 35 is the first cell of the sixth row. For August 2015, which starts on a Saturday,
		// the grid begins July 26, so cell 35 is August 30; 30 is not below 20, so six rows are
		// kept.
		date.add(Calendar.DATE, 35);
		LunarCalendar mdate = new LunarCalendar(date.getTimeInMillis());
		if (mdate.getGregorianDate(Calendar.DATE) < 20) {
			// 第六行第一格已属下月，说明该月只有五行
			rows = 5;
		}
		// Cell 28 is the first cell of the fifth row. For February 2015, which starts on a Sunday,
		// cell 28 is March 1; 1 is below 10, so the result is 4 rows (cell 35 is March 8, which
		// had already given 5).
		date.add(Calendar.DATE, -7);
		LunarCalendar mdate1 = new LunarCalendar(date.getTimeInMillis());
		if (mdate1.getGregorianDate(Calendar.DATE) < 10) {
			// 第五行第一格已属下月，说明该月只有四行
			rows = 4;
		}
		return rows;
	}

	/**
	 * Requests one month of schedules with a URL signed by HmacUtil using the stored access token
	 * and secret. If signing throws, the exception is printed and the null URL is still passed to
	 * get. The success handler is empty, so the response is not used.
	 */
	private void getScheduleData(int year, int month) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/schedule/year/" + year + "/month/"
							+ month);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Posts a new schedule with its title and its start and end times, which are sent as decimal
	 * strings built by concatenation.
	 */
	private void createSchedule(String title, long startTime, Long endTime) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/schedule/create");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("title", title);
		params.put("startTime", "" + startTime);
		params.put("endTime", "" + endTime);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Sends a schedule's fields to its update URL through a GET with parameters. The value 100 for
	 * allDay or type marks the field as unset, so that parameter is left out. On success, the
	 * schedule list is requested again with fixed year and month arguments.
	 */
	private void updateSchedule(int sid, Schedule value) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/schedule/" + sid + "/update");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("title", value.getTitle());
		params.put("startTime", value.getStartTime());
		params.put("endTime", value.getEndTime());
		params.put("position", value.getPosition());
		if (value.getAllday() != 100) {
			params.put("allDay", "" + value.getAllday());
		}
		params.put("remarks", "" + value.getRemarks());
		if (value.getType() != 100) {
			params.put("type", "" + value.getType());
		}
		finalHttp.get(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				getScheduleData(2014, 9);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

}
