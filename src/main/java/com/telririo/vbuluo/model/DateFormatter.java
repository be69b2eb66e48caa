/*
 * Turns a LunarCalendar day into display text, using string arrays that the constructor loads once
 * from Resources. getFullDateInfo joins the parts: the Gregorian year, month and day, then, when
 * the lunar year is known, the year's stem and branch, the names from getMonthName and getDayName,
 * and any festival names looked up by index.
 */
package com.telririo.vbuluo.model;

import android.content.res.Resources;

import com.telririo.vbuluo.android.R;

import java.util.Calendar;

/**
 * Chinese texts for a LunarCalendar day, from the app's string-arrays: lunar month and day names,
 * festival and solar term names, and the year's 天干地支.
 */
public class DateFormatter {
	private final String[] digital;
	private final String[] prefix;
	private final String[] gan;
	private final String[] zhi;
	private final String[] lunarFestivals;
	private final String[] gregorianFestivals;
	private final String[] solarTerms;

	public DateFormatter(Resources res) {
		digital = res.getStringArray(R.array.chineseDigital);
		prefix = res.getStringArray(R.array.chinesePrefix);
		gan = res.getStringArray(R.array.chinese_gan);
		zhi = res.getStringArray(R.array.chinese_zhi);
		lunarFestivals = res.getStringArray(R.array.lunarFestivals);
		gregorianFestivals = res.getStringArray(R.array.gregorianFestivals);
		solarTerms = res.getStringArray(R.array.solarTerm);
	}

	/** E.g. 正月, 闰二月, 十月, 冬月, 腊月. */
	public String getMonthName(LunarCalendar date) {
		int month = date.getLunar(LunarCalendar.LUNAR_MONTH);
		// Months 1, 11 and 12 have names of their own; every other month indexes digital directly,
		// so month 3 reads digital[3].
		String name = month == 1 ? "正" : month == 11 ? "冬" : month == 12 ? "腊" : digital[month];
		return (date.isLeapMonth() ? "闰" : "") + name + "月";
	}

	/** E.g. 初一, 初十, 十五, 二十, 廿一, 三十. */
	public String getDayName(LunarCalendar date) {
		int day = date.getLunar(LunarCalendar.LUNAR_DATE);
		// Days 20 and 30 are the tens digit followed by digital[10], so day 30 is digital[3] +
		// digital[10].
		if (day == 20 || day == 30)
			return digital[day / 10] + digital[10];
		// Day 10 takes prefix[0]; the general rule below would give prefix[1] + digital[0]
		// instead.
		if (day == 10)
			return prefix[0] + digital[10];
		// The tens pick the prefix and the units pick the digit, so day 15 is prefix[1] +
		// digital[5].
		return prefix[day / 10] + digital[day % 10];
	}

	public String getLunarFestivalName(int index) {
		return lunarFestivals[index];
	}

	public String getGregorianFestivalName(int index) {
		return gregorianFestivals[index];
	}

	/** index 0 = 小寒 ... 23 = 冬至. */
	public String getSolarTermName(int index) {
		return solarTerms[index];
	}

	/** E.g. "2024年2月10日 甲辰年正月初一 春节". */
	public String getFullDateInfo(LunarCalendar date) {
		int year = date.getLunar(LunarCalendar.LUNAR_YEAR);
		StringBuilder sb = new StringBuilder();
		sb.append(date.getGregorianDate(Calendar.YEAR)).append('年')
				.append(date.getGregorianDate(Calendar.MONTH) + 1).append('月')
				.append(date.getGregorianDate(Calendar.DATE)).append('日');
		// Year 0 means LunarCalendar found no lunar date, so only the Gregorian part is returned.
		if (year == 0)
			return sb.toString();
		// The year is offset by 4 before each mod: 2024 gives 2020 % 10 = 0 and 2020 % 12 = 4, so
		// gan[0] and zhi[4].
		sb.append(' ').append(gan[(year - 4) % 10]).append(zhi[(year - 4) % 12]).append('年')
				.append(getMonthName(date)).append(getDayName(date));
		int index = date.getLunarFestival();
		if (index >= 0)
			sb.append(' ').append(getLunarFestivalName(index));
		index = date.getGregorianFestival();
		if (index >= 0)
			sb.append(' ').append(getGregorianFestivalName(index));
		return sb.toString();
	}
}
