package com.telririo.vbuluo.ui.view.wheelclock;

import java.util.Calendar;

import android.view.View;

import com.telririo.vbuluo.android.R;

/**
 * A date-time picker made of the five wheels (year, month, day, hour, min) inside the given view.
 * getTime gives the picked moment as "yyyy-MM-dd-HH-mm", the form DateUtils.strToDate reads.
 */
public class WheelMain {

	public static final int START_YEAR = 1990, END_YEAR = 2100;

	private WheelView wvYear, wvMonth, wvDay, wvHour, wvMin;

	public WheelMain(View view) {
		wvYear = (WheelView) view.findViewById(R.id.year);
		wvMonth = (WheelView) view.findViewById(R.id.month);
		wvDay = (WheelView) view.findViewById(R.id.day);
		wvHour = (WheelView) view.findViewById(R.id.hour);
		wvMin = (WheelView) view.findViewById(R.id.min);
	}

	/** Fills the wheels and sets them to the present minute. */
	public void initDateTimePicker() {
		Calendar now = Calendar.getInstance();
		wvYear.setAdapter(new NumericAdapter(START_YEAR, END_YEAR));
		wvYear.setLabel("年");
		wvMonth.setAdapter(new NumericAdapter(1, 12));
		wvMonth.setLabel("月");
		wvMonth.setCyclic(true);
		wvDay.setLabel("日");
		wvDay.setCyclic(true);
		wvHour.setAdapter(new NumericAdapter(0, 23));
		wvHour.setLabel("时");
		wvHour.setCyclic(true);
		wvMin.setAdapter(new NumericAdapter(0, 59));
		wvMin.setLabel("分");
		wvMin.setCyclic(true);

		wvYear.setCurrentItem(now.get(Calendar.YEAR) - START_YEAR);
		wvMonth.setCurrentItem(now.get(Calendar.MONTH));
		updateDays();
		wvDay.setCurrentItem(now.get(Calendar.DAY_OF_MONTH) - 1);
		wvHour.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
		wvMin.setCurrentItem(now.get(Calendar.MINUTE));

		// The day wheel holds as many days as the picked month has.
		OnWheelChangedListener monthChanged = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wvYear.addChangingListener(monthChanged);
		wvMonth.addChangingListener(monthChanged);
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(START_YEAR + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int day = Math.min(wvDay.getCurrentItem(), days - 1);
		wvDay.setAdapter(new NumericAdapter(1, days));
		wvDay.setCurrentItem(day);
	}

	public String getTime() {
		return String.format("%d-%02d-%02d-%02d-%02d", START_YEAR + wvYear.getCurrentItem(),
				wvMonth.getCurrentItem() + 1, wvDay.getCurrentItem() + 1,
				wvHour.getCurrentItem(), wvMin.getCurrentItem());
	}

	/** The whole numbers from min to max, two digits at least. */
	static class NumericAdapter implements WheelAdapter {
		private final int min, max;

		NumericAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public int getItemsCount() {
			return max - min + 1;
		}

		public String getItem(int index) {
			return String.format("%02d", min + index);
		}

		public int getMaximumLength() {
			return Math.max(String.valueOf(max).length(), 2);
		}
	}
}
