package com.telririo.vbuluo.model;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * One day of the calendar grid: its Gregorian date (default time zone) and the Chinese lunar date,
 * lunar festival, Gregorian festival and the day of month of each solar term. The festival indexes
 * are positions in the string-arrays lunarFestivals and gregorianFestivals that DateFormatter reads.
 */
public class LunarCalendar {
	/** Fields for {@link #getLunar(int)}. */
	public static final int LUNAR_YEAR = 0;
	public static final int LUNAR_MONTH = 1;
	public static final int LUNAR_DATE = 2;

	private static final int MIN_YEAR = 1901;
	private static final int MAX_YEAR = 2100;

	/**
	 * Lunar years 1900-2100. Bits 0-3: leap month (0 = none); bits 15..4: months 1..12, set = 30
	 * days, clear = 29; bit 16: the leap month has 30 days.
	 */
	private static final int[] LUNAR_INFO = {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
			0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
			0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
			0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
			0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
			0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
			0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
			0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
			0x0d520 };

	/** Lunar festivals as MMDD, in the order of the lunarFestivals array; 除夕 (last) is handled apart. */
	private static final int[] LUNAR_FESTIVALS = { 101, 115, 505, 707, 715, 815, 909, 1208, 1223 };
	/** Gregorian festivals as MMDD, in the order of the gregorianFestivals array. */
	private static final int[] GREGORIAN_FESTIVALS = { 101, 214, 308, 312, 401, 501, 504, 601, 701,
			801, 910, 1001, 1224, 1225 };

	/** Days from 1970-01-01 to 1900-01-31, the first day of lunar year 1900. */
	private static final long BASE_EPOCH_DAY = -25537;

	private final Calendar gregorian = Calendar.getInstance();
	private int lunarYear, lunarMonth, lunarDate;
	private boolean leapMonth;

	public LunarCalendar(long millis) {
		gregorian.setTimeInMillis(millis);
		long offset = epochDay(gregorian.get(Calendar.YEAR), gregorian.get(Calendar.MONTH),
				gregorian.get(Calendar.DATE)) - BASE_EPOCH_DAY;
		if (offset < 0)
			return;
		int y = 1900;
		while (y <= MAX_YEAR && offset >= yearDays(y)) {
			offset -= yearDays(y);
			y++;
		}
		if (y > MAX_YEAR)
			return;
		int leap = LUNAR_INFO[y - 1900] & 0xf;
		for (int m = 1; m <= 12; m++) {
			if (offset < monthDays(y, m)) {
				set(y, m, (int) offset + 1, false);
				return;
			}
			offset -= monthDays(y, m);
			if (m == leap) {
				if (offset < leapDays(y)) {
					set(y, m, (int) offset + 1, true);
					return;
				}
				offset -= leapDays(y);
			}
		}
	}

	private void set(int y, int m, int d, boolean leap) {
		lunarYear = y;
		lunarMonth = m;
		lunarDate = d;
		leapMonth = leap;
	}

	public static int getMinYear() {
		return MIN_YEAR;
	}

	public static int getMaxYear() {
		return MAX_YEAR;
	}

	/** A java.util.Calendar field of the Gregorian date. */
	public int getGregorianDate(int field) {
		return gregorian.get(field);
	}

	public long getTimeInMillis() {
		return gregorian.getTimeInMillis();
	}

	/** "LunarCalendar [gregorian:year-month-day]" with month 0-11: the calendar hosts' onCellClick parse a cell's tag so. */
	@Override
	public String toString() {
		return "LunarCalendar [gregorian:" + gregorian.get(Calendar.YEAR) + "-" + gregorian.get(Calendar.MONTH) + "-"
				+ gregorian.get(Calendar.DATE) + "]";
	}

	/** LUNAR_YEAR, LUNAR_MONTH (1-12) or LUNAR_DATE (1-30); 0 outside the table. */
	public int getLunar(int field) {
		switch (field) {
			case LUNAR_YEAR :
				return lunarYear;
			case LUNAR_MONTH :
				return lunarMonth;
			case LUNAR_DATE :
				return lunarDate;
		}
		return 0;
	}

	public boolean isLeapMonth() {
		return leapMonth;
	}

	public boolean isToday() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) == gregorian.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == gregorian.get(Calendar.DAY_OF_YEAR);
	}

	/** Index in lunarFestivals, or -1. No festival falls in a leap month. */
	public int getLunarFestival() {
		if (lunarYear == 0 || leapMonth)
			return -1;
		if (lunarMonth == 12 && lunarDate == monthDays(lunarYear, 12))
			return LUNAR_FESTIVALS.length; // 除夕
		return indexOf(LUNAR_FESTIVALS, lunarMonth * 100 + lunarDate);
	}

	/** Index in gregorianFestivals, or -1. */
	public int getGregorianFestival() {
		return indexOf(GREGORIAN_FESTIVALS, (gregorian.get(Calendar.MONTH) + 1) * 100
				+ gregorian.get(Calendar.DATE));
	}

	private static int indexOf(int[] codes, int code) {
		for (int i = 0; i < codes.length; i++)
			if (codes[i] == code)
				return i;
		return -1;
	}

	private static int monthDays(int y, int m) {
		return (LUNAR_INFO[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
	}

	private static int leapDays(int y) {
		int info = LUNAR_INFO[y - 1900];
		if ((info & 0xf) == 0)
			return 0;
		return (info & 0x10000) != 0 ? 30 : 29;
	}

	private static int yearDays(int y) {
		int days = leapDays(y);
		for (int m = 1; m <= 12; m++)
			days += monthDays(y, m);
		return days;
	}

	private static long epochDay(int year, int month, int day) {
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(year, month, day);
		return utc.getTimeInMillis() / 86400000L;
	}

	/**
	 * Day of month, in China time (UTC+8), of solar term n (1 = 小寒, 2 = 大寒 ... 24 = 冬至) of the
	 * given year; terms 2m-1 and 2m fall in Gregorian month m. Found where the sun's apparent
	 * longitude reaches 285° + 15°(n-1).
	 */
	public static int getSolarTerm(int year, int n) {
		double target = (285 + 15 * (n - 1)) % 360;
		// Julian day near the 6th of January of the year, plus about 15.2 days per term.
		double jd = 2440587.5 + epochDay(year, 0, 6) + (n - 1) * 15.22;
		for (int i = 0; i < 5; i++) {
			double diff = target - sunLongitude(jd);
			diff -= 360 * Math.floor((diff + 180) / 360);
			jd += diff * 365.2422 / 360;
		}
		// Terrestrial time to universal time, then to UTC+8.
		long millis = Math.round((jd - 2440587.5 - deltaT(year + n / 24.0) / 86400 + 8 / 24.0) * 86400000L);
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(millis);
		return utc.get(Calendar.DATE);
	}

	/**
	 * Earth's heliocentric longitude, VSOP87 truncated as in Meeus, Astronomical Algorithms,
	 * appendix III: per power of time, triples of amplitude (1e-8 rad), phase and frequency.
	 */
	private static final double[][] VSOP_L = {
			{ 175347046, 0, 0, 3341656, 4.6692568, 6283.07585, 34894, 4.6261, 12566.1517, 3497, 2.7441, 5753.3849,
					3418, 2.8289, 3.5231, 3136, 3.6277, 77713.7715, 2676, 4.4181, 7860.4194, 2343, 6.1352, 3930.2097,
					1324, 0.7425, 11506.7698, 1273, 2.0371, 529.691, 1199, 1.1096, 1577.3435, 990, 5.233, 5884.927,
					902, 2.045, 26.298, 857, 3.508, 398.149, 780, 1.179, 5223.694, 753, 2.533, 5507.553,
					505, 4.583, 18849.228, 492, 4.205, 775.523, 357, 2.92, 0.067, 317, 5.849, 11790.629,
					284, 1.899, 796.298, 271, 0.315, 10977.079, 243, 0.345, 5486.778, 206, 4.806, 2544.314,
					205, 1.869, 5573.143, 202, 2.458, 6069.777, 156, 0.833, 213.299, 132, 3.411, 2942.463,
					126, 1.083, 20.775, 115, 0.645, 0.98, 103, 0.636, 4694.003, 102, 0.976, 15720.839,
					102, 4.267, 7.114, 99, 6.21, 2146.17, 98, 0.68, 155.42, 86, 5.98, 161000.69,
					85, 1.3, 6275.96, 85, 3.67, 71430.7, 80, 1.81, 17260.15, 79, 3.04, 12036.46,
					75, 1.76, 5088.63, 74, 3.5, 3154.69, 74, 4.68, 801.82, 70, 0.83, 9437.76,
					62, 3.98, 8827.39, 61, 1.82, 7084.9, 57, 2.78, 6286.6, 56, 4.39, 14143.5,
					56, 3.47, 6279.55, 52, 0.19, 12139.55, 52, 1.33, 1748.02, 51, 0.28, 5856.48,
					49, 0.49, 1194.45, 41, 5.37, 8429.24, 41, 2.4, 19651.05, 39, 6.17, 10447.39,
					37, 6.04, 10213.29, 37, 2.57, 1059.38, 36, 1.71, 2352.87, 36, 1.78, 6812.77,
					33, 0.59, 17789.85, 30, 0.44, 83996.85, 30, 2.74, 1349.87, 25, 3.16, 4690.48 },
			{ 628331966747.0, 0, 0, 206059, 2.678235, 6283.07585, 4303, 2.6351, 12566.1517, 425, 1.59, 3.523,
					119, 5.796, 26.298, 109, 2.966, 1577.344, 93, 2.59, 18849.23, 72, 1.14, 529.69,
					68, 1.87, 398.15, 67, 4.41, 5507.55, 59, 2.89, 5223.69, 56, 2.17, 155.42,
					45, 0.4, 796.3, 36, 0.47, 775.52, 29, 2.65, 7.11, 21, 5.34, 0.98,
					19, 1.85, 5486.78, 19, 4.97, 213.3, 17, 2.99, 6275.96, 16, 0.03, 2544.31,
					16, 1.43, 2146.17, 15, 1.21, 10977.08, 12, 2.83, 1748.02, 12, 3.26, 5088.63,
					12, 5.27, 1194.45, 12, 2.08, 4694, 11, 0.77, 553.57, 10, 1.3, 6286.6,
					10, 4.24, 1349.87, 9, 2.7, 242.73, 9, 5.64, 951.72, 8, 5.3, 2352.87,
					6, 2.65, 9437.76, 6, 4.67, 4690.48 },
			{ 52919, 0, 0, 8720, 1.0721, 6283.0758, 309, 0.867, 12566.152, 27, 0.05, 3.52, 16, 5.19, 26.3,
					16, 3.68, 155.42, 10, 0.76, 18849.23, 9, 2.06, 77713.77, 7, 0.83, 775.52, 5, 4.66, 1577.34,
					4, 1.03, 7.11, 4, 3.44, 5573.14, 3, 5.14, 796.3, 3, 6.05, 5507.55, 3, 1.19, 242.73,
					3, 6.12, 529.69, 3, 0.31, 398.15, 3, 2.28, 553.57, 2, 4.38, 5223.69, 2, 3.75, 0.98 },
			{ 289, 5.844, 6283.076, 35, 0, 0, 17, 5.49, 12566.15, 3, 5.2, 155.42, 1, 4.72, 3.52,
					1, 5.3, 18849.23, 1, 5.97, 242.73 },
			{ 114, 3.142, 0, 8, 4.13, 6283.08, 1, 3.84, 12566.15 },
			{ 1, 3.14, 0 } };

	/** Apparent geocentric longitude of the sun in degrees at Julian day jd (TT). */
	private static double sunLongitude(double jd) {
		double t = (jd - 2451545.0) / 36525;
		double tau = t / 10, l = 0, power = 1;
		for (double[] series : VSOP_L) {
			double sum = 0;
			for (int i = 0; i < series.length; i += 3)
				sum += series[i] * Math.cos(series[i + 1] + series[i + 2] * tau);
			l += sum * power;
			power *= tau;
		}
		double lon = Math.toDegrees(l / 1e8) + 180;
		// FK5 correction, nutation in longitude and aberration, in arc seconds.
		double omega = Math.toRadians(125.04452 - 1934.136261 * t);
		double ls = Math.toRadians(280.4665 + 36000.7698 * t);
		double lm = Math.toRadians(218.3165 + 481267.8813 * t);
		double nutation = -17.2 * Math.sin(omega) - 1.32 * Math.sin(2 * ls) - 0.23 * Math.sin(2 * lm)
				+ 0.21 * Math.sin(2 * omega);
		lon += (-0.09033 + nutation - 20.4898) / 3600;
		return lon - 360 * Math.floor(lon / 360);
	}

	/** Delta T (TT - UT) in seconds, Espenak and Meeus polynomials for 1900-2150. */
	private static double deltaT(double y) {
		double t;
		if (y < 1920) {
			t = y - 1900;
			return -2.79 + t * (1.494119 + t * (-0.0598939 + t * (0.0061966 - 0.000197 * t)));
		}
		if (y < 1941) {
			t = y - 1920;
			return 21.2 + t * (0.84493 + t * (-0.0761 + 0.0020936 * t));
		}
		if (y < 1961) {
			t = y - 1950;
			return 29.07 + t * (0.407 + t * (-1 / 233.0 + t / 2547.0));
		}
		if (y < 1986) {
			t = y - 1975;
			return 45.45 + t * (1.067 + t * (-1 / 260.0 - t / 718.0));
		}
		if (y < 2005) {
			t = y - 2000;
			return 63.86 + t * (0.3345 + t * (-0.060374 + t * (0.0017275 + t * (0.000651814 + 0.00002373599 * t))));
		}
		if (y < 2050) {
			t = y - 2000;
			return 62.92 + t * (0.32217 + 0.005589 * t);
		}
		t = (y - 1820) / 100;
		return -20 + 32 * t * t - 0.5628 * (2150 - y);
	}
}
