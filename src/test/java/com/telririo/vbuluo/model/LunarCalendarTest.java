package com.telririo.vbuluo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {
	private final DateFormatter formatter = new DateFormatter(RuntimeEnvironment.getApplication().getResources());

	private static LunarCalendar day(int year, int month, int date) {
		return new LunarCalendar(new GregorianCalendar(year, month - 1, date).getTimeInMillis());
	}

	@Test
	public void lunarDatesAndFestivals() {
		LunarCalendar springFestival = day(2024, 2, 10);
		assertEquals("2024年2月10日 甲辰年正月初一 春节", formatter.getFullDateInfo(springFestival));

		// Lunar 2023 has a leap second month; its first day is 2023-03-22.
		LunarCalendar leap = day(2023, 3, 22);
		assertTrue(leap.isLeapMonth());
		assertEquals("闰二月", formatter.getMonthName(leap));
		assertEquals("初一", formatter.getDayName(leap));
		assertEquals("廿一", formatter.getDayName(day(2023, 4, 11)));

		// 腊月 of lunar 2024 has 29 days, so 除夕 is 廿九, the day before 春节.
		LunarCalendar eve = day(2025, 1, 28);
		assertEquals("廿九", formatter.getDayName(eve));
		assertEquals("除夕", formatter.getLunarFestivalName(eve.getLunarFestival()));
		assertEquals("国庆节", formatter.getGregorianFestivalName(day(2024, 10, 1).getGregorianFestival()));
	}

	@Test
	public void solarTermsFallOnTheirDays() {
		// Terms 2m-1 and 2m of a year fall in Gregorian month m (index 0 = 小寒).
		assertEquals(21, LunarCalendar.getSolarTerm(2024, 24));
		assertEquals("冬至", formatter.getSolarTermName(11 * 2 + 1));
		assertEquals(4, LunarCalendar.getSolarTerm(2024, 3));
		assertEquals("立春", formatter.getSolarTermName(2));
		assertEquals(4, LunarCalendar.getSolarTerm(2024, 7));
		assertEquals("清明", formatter.getSolarTermName(6));
	}
}
