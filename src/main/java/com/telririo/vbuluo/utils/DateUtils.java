/*
 * Formats dates as text in several fixed patterns, parses text back into dates, and turns the gap
 * between a moment and the current clock, or between two dates, into short Chinese labels. Methods
 * that measure against now read System.currentTimeMillis on each call. The shared state is the
 * static formatter constants, the per-pattern parser cache used by parseDate, and the last-click
 * time read and written by isFastDoubleClick. Most parsing helpers catch the parse failure, print
 * the stack trace and return null or an empty string, and the string helpers pass their parsed
 * Date on to formatter or formattertime.
 */
package com.telririo.vbuluo.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * Fourteen digits with no separators, from year down to second, as used by getNowStr.
	 */
	public static final DateFormat CREATE_DATE_NAME_FORMATTER=new SimpleDateFormat("yyyyMMddHHmmss");

	public static final DateFormat DB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat DATETIME_FORMATTER = new SimpleDateFormat("MM月dd日 HH:mm");
	/**
	 * Returned by formatter, formatters and formattertime in place of a formatted null date,
	 * always in the full date-and-time pattern whichever method returns it.
	 */
	public static final String DEFAULT_DB_DATE = "1970-11-11 11:11:11";
	/**
	 * Filled lazily by parseDate, one parser per distinct pattern string, each set to English
	 * month names and GMT.
	 */
	private static Map<String, SimpleDateFormat> formatMap = new HashMap<String, SimpleDateFormat>();
	
	//将已变成的date时间转换，返回多久之前发表
		public static String converTime(Date indate){  
			//天数之差
	        long days = 0;
	        //小时之差
	        long hours = 0;
	        //分钟之差
	        long minutes = 0;
	        //指定日期的秒数
	        long pointSeconds =indate.getTime()/1000;
	        //当前时间的秒数
	        long nowSeconds = System.currentTimeMillis()/1000;  
	        //当前时间减去指定时间
	        long time = nowSeconds - pointSeconds;  
	        // Gaps of 60 seconds or less, and negative gaps from a future date, keep this label;
	        // indate must not be null.
	        String resultTime="刚刚";
	        // The tests are strict, so exactly 3600 s falls through to the minute branch and gives
	        // 60分钟前, while 90000 s gives 90000 / 86400 = 1天前.
	        if (time>3600*24) {
	        	days = time/(3600*24);
	        	resultTime=days+"天前";
			}
	        else if (time>3600) {
	        	hours = time/3600;
	        	resultTime=hours+"小时前";
			}
	        else if (time>60) {
	        	minutes = time/60;
	        	resultTime=minutes+"分钟前";
			}
	        return resultTime;
		}  
		/**
		 * 
		 * @param indate
		 * @return24时间判断是服务器还是本地
		 */
		public static int converdate(String indate){      
	        //指定日期的秒数
	        long pointSeconds =Long.parseLong(indate)/1000;
	        //当前时间的秒数
	        long nowSeconds = System.currentTimeMillis()/1000;  
	        // Codes: 1 = more than 24 h in the past, 2 = in the past within 24 h, 3 = more than 24
	        // h ahead, 4 = ahead by at most 24 h or equal to now; 0 is never returned. indate must
	        // be decimal milliseconds, because Long.parseLong throws NumberFormatException here
	        // uncaught.
	        int rangeCode=0;
	        //服务器比本地时间  0正负24小时
	        if ((nowSeconds-pointSeconds)>0) {
	        	//负24小时
	        	if (nowSeconds-pointSeconds>24*3600)
					rangeCode=1;
	        	else
					rangeCode=2;
			}else {
				if (-(nowSeconds-pointSeconds)>24*3600) {
					//本地时间要超前服务器时间间隔24小时
					rangeCode=3;
				}else
					rangeCode=4;
			}
	        return rangeCode;
		}   
		
		/**
		 * 
		 * @param indate
		 * @return24时间判断是服务器还是本地
		 */
		public static int converdate(long indate){      
	        //指定日期的秒数
	        long pointSeconds =indate/1000;
	        //当前时间的秒数
	        long nowSeconds = System.currentTimeMillis()/1000;  
	        // Same classification as the String overload; for example a value 7200 s behind the
	        // clock gives a difference of 7200, which is positive and under 86400, so 2.
	        int rangeCode=0;
	        //服务器比本地时间  0正负24小时
	        if ((nowSeconds-pointSeconds)>0) {
	        	//负24小时
	        	if (nowSeconds-pointSeconds>24*3600)
					rangeCode=1;
	        	else
					rangeCode=2;
			}else {
				if (-(nowSeconds-pointSeconds)>24*3600) {
					//本地时间要超前服务器时间间隔24小时
					rangeCode=3;
				}else
					rangeCode=4;
			}
	        return rangeCode;
		}   
		
		/**
		 * string类型换成date类型
		 * strTime的格式必须为yyyy-MM-dd HH:mm:ss
		 * 
		 * @param strTime
		 *      要转换的string类型的时间
		 * @return 解析失败时返回null
		 */
	    public static Date toDate(String strTime) {
	        Date strtodate = null;
	        // A new parser on each call, using the default locale and time zone; parse reads from
	        // the start of the text, so characters after the seconds field are ignored.
	        SimpleDateFormat formater = new java.text.SimpleDateFormat();
	        formater.applyPattern("yyyy-MM-dd HH:mm:ss");
	        try {
	            strtodate = formater.parse(strTime);
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        return strtodate;
	    }
	    
	    public static Date strToDate(String strTime) {
	        Date strtodate = null;
	        SimpleDateFormat formater = new java.text.SimpleDateFormat();
	        // Every field is separated by a dash and the pattern stops at minutes, with no
	        // seconds.
	        formater.applyPattern("yyyy-MM-dd-HH-mm");
	        try {
	            strtodate = formater.parse(strTime);
	        } catch (ParseException e) {
				e.printStackTrace();
			}
	        return strtodate;
	    }
	    
	    /**
	     * 
	     * @param startTime
	     *            起始时间
	     * @param endTime
	     *            结束时间
	     */
	    public static String twoDateDistance(Date startTime, Date endTime) {

	        if (startTime == null || endTime == null) {
	            return null;
	        }
	        long timeLong = endTime.getTime() - startTime.getTime();
	        String result = null;

	        // 逐级取余：年(365天)、月(30天)、天、小时、分钟
	        long yearMillis = 365L * 24 * 60 * 60 * 1000;
	        long monthMillis = 30L * 24 * 60 * 60 * 1000;
	        // Worked example: 45 days 5 hours gives 45 days after the year remainder, 15 days
	        // after the 30-day remainder, so day = 15, month = 1 and the label is 1月.
	        long day = timeLong % yearMillis % monthMillis / (24 * 60 * 60 * 1000);
	        String dayStr = String.valueOf(day);
	        long hour = timeLong % yearMillis % monthMillis % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
	        String hourStr = String.valueOf(hour);
	        long min = timeLong % yearMillis % monthMillis % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) / (60 * 1000);
	        String minStr = String.valueOf(min);
	        long month=timeLong % yearMillis / monthMillis;
	        String monthStr = String.valueOf(month);
	        long year=timeLong / yearMillis;
	        String yearStr = String.valueOf(year);
	        
				// Only the largest non-zero unit is used. A gap under one minute leaves result
				// null, and a negative gap keeps its sign, e.g. -2天.
				if (year!=0) {
					result=yearStr+"年";
			}else if (month!=0) {
				result=monthStr+"月";
			}
			else if(day!=0) {
				result=dayStr+"天";
			}
			else if (hour!=0) {
				result=hourStr+"小时";
			}
			else if (min!=0) {
				result=minStr+"分钟";
			}
	        return result;
	    }
	    /**
	     * 2012-03-22 格式的日期
         * @param date
         * @return
         */
        public final static String formatters(Date date) {
            // Only the date part is written, yet a null date still gives the full DEFAULT_DB_DATE
            // with its time.
            if (date == null) {
                return DEFAULT_DB_DATE;
            }
            return DATE_FORMATTER.format(date);
        }
	    /**
         * 0000-00-00 00:00:00 格式的日期
         * @param date
         * @return
         */
        public final static String formatter(Date date) {
            if (date == null) {
                return DEFAULT_DB_DATE;
            }
            return DB_DATE_FORMATTER.format(date);
        }
        
        /**
         * 当前时间格式化，用于创建文件名等用途
         * @return
         */
        public final static String getNowStr() {
            // Resolution is one second, so two calls within the same second return the same
            // string.
            Date date=new Date();
            return CREATE_DATE_NAME_FORMATTER.format(date);
        }
        
        /**
         * Month, day and time with no year, e.g. 03月22日 14:05.
         */
        public final static String formattertime(Date date) {
            if (date == null) {
                return DEFAULT_DB_DATE;
            }
            return DATETIME_FORMATTER.format(date);
        }
        
        public static Date parseDate(String dateString, String format) {
            SimpleDateFormat sdf = formatMap.get(format);
            if (null == sdf) {
                sdf = new SimpleDateFormat(format, Locale.ENGLISH);
                // Text is read as GMT here, whereas toDate reads it in the default zone, so the
                // same text can give different instants.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                formatMap.put(format, sdf);
            }
            // Locks the cached instance so parses sharing a pattern run one at a time; a parse
            // failure falls through to null.
            synchronized (sdf) {
                try {
                    return sdf.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        public static String parseDateToStr(String dateString){
            // English locale is needed for the MMM month abbreviation; the parsed date is
            // rewritten in the database pattern, and parse failure leaves an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.ENGLISH);
        	String formerTime = "";
			try {
				Date date = sdf.parse(dateString);
				formerTime = formatter(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	return formerTime;
        }
        
        public static String parseTimeToStr(String strTime){
        	// Takes epoch milliseconds as text; any exception, including a non-numeric string,
        	// yields an empty string.
        	String formerTime = "";
        	try{
        		long longtime = Long.parseLong(strTime);
        		Date date = new Date(longtime);
        		formerTime = formattertime(date);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	return formerTime;
        }
        
        public static String parseTimeToStr(long longTime){
        	String formerTime = "";
        	try{
        		Date date = new Date(longTime);
        		formerTime = formattertime(date);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	return formerTime;
        }
        public static long getTodayMillis(){
        	Calendar cal = Calendar.getInstance();
        	Date dueD = new Date();
        	cal.setTime(dueD);
        	// Building from year, month and day alone leaves the time fields at zero, so the
        	// result is local midnight at the start of today.
        	GregorianCalendar	calendar = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
        	return calendar.getTimeInMillis();
        }
        public static String parseLongToStr(String strTime){
        	String formerTime = "";
        	// Parsing sits outside the try, so non-numeric text throws NumberFormatException to
        	// the caller instead of giving an empty string.
        	long longtime = Long.parseLong(strTime);
        	try{
        		Date date = new Date(longtime);
        		formerTime = formatter(date);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	return formerTime;
        }
        /**
         * One value shared by every caller; it starts at 0, so the first call returns false.
         */
        private static long lastClickTime;  
        public static boolean isFastDoubleClick() {  
            long time = System.currentTimeMillis();    
            long timeD = time - lastClickTime;  
            // A fast click returns true without moving lastClickTime, so the 800 ms window runs
            // from the last accepted click: clicks at 0, 500 and 900 ms give true at 500 and false
            // at 900. A zero gap counts as slow.
            if ( 0 < timeD && timeD < 800) {     
                return true;     
            }     
            lastClickTime = time; 
            return false;   
        }
        
        public static String shijiancha(long time1, long time2) {
			long l = time2 - time1;
			long s = l / 1000;
			// Whole seconds are truncated: 1500 ms gives 1秒, 999 ms gives 999毫秒 and a negative gap
			// gives negative milliseconds.
			return s <= 0 ? (l + "毫秒") : (s + "秒");
		}
}
