/*
 * Builds the day cells of one month page in a calendar grid and draws card events across them. The
 * index constructor turns a month index into a year and 0-based month, finds the Sunday on or
 * before the 1st as cell 0, caches that month's two solar term days and the row count, and keeps
 * the caller's card list. getView is then called once per cell position: it derives the cell date,
 * marks days outside the month gray, stacks event bars, and picks a festival, solar term or lunar
 * label. getView changes shared state (the year and month fields, each card's turn, and the card
 * list itself), so cells must be requested in ascending position for multi-day bars to line up and
 * end. The private request methods send signed schedule calls through FinalHttp and only log the
 * replies.
 */
package com.telririo.vbuluo.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.DateFormatter;
import com.telririo.vbuluo.model.Device;
import com.telririo.vbuluo.model.LunarCalendar;
import com.telririo.vbuluo.model.Schedule;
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

public class CalendarTableCellProvider {
    public ArrayList<Schedule> monthEvents;
    private ArrayList<Card> cards;
    private long firstDayMillis;
    private DateFormatter fomatter;
    /**
     * Year and 0-based month of the page; getView overwrites both on every call with the month the
     * current cell belongs to, so after a gray cell they name a neighboring month.
     */
    private int year;
    private int month;
    /**
     * Day-of-month values of this month's two solar terms, compared against the days of non-gray
     * cells in getView.
     */
    private int solarTerm1, solarTerm2;
    private int monthIndex;
    /**
     * Grid rows (4, 5 or 6) from getRowcount; selects the per-cell event limit from Device.
     */
    private int rows;
    private FinalHttp finalHttp;

    /**
     * Leaves cards, fomatter and monthIndex unset, so getView needs an instance built with the
     * other constructor.
     */
    public CalendarTableCellProvider() {
        firstDayMillis = 0;
        solarTerm1 = 0;
        solarTerm2 = 0;
    }

    public CalendarTableCellProvider(Resources res, int index, ArrayList<Card> cards) {
        monthIndex = index;
        // The index counts months from January of LunarCalendar's minimum year: index 14 gives
        // minYear + 1 and month 2, a 0-based March as Calendar expects.
        year = LunarCalendar.getMinYear() + index / 12;
        month = index % 12;

        Calendar date = new GregorianCalendar(year, month, 1);
        // DAY_OF_WEEK is 1 for Sunday, so the shift is 0 when the 1st is a Sunday and -3 when it
        // is a Wednesday, moving back to the Sunday that starts the grid.
        int shift = 1 - date.get(Calendar.DAY_OF_WEEK);
        date.add(Calendar.DAY_OF_MONTH, shift);
        firstDayMillis = date.getTimeInMillis();

        // Term numbers month*2+1 and month*2+2 select this month's two terms; the results are
        // compared to day of month in getView.
        solarTerm1 = LunarCalendar.getSolarTerm(year, month * 2 + 1);
        solarTerm2 = LunarCalendar.getSolarTerm(year, month * 2 + 2);

        fomatter = new DateFormatter(res);
        rows = getRowcount(year, month);

        finalHttp = new FinalHttp();
        // The list is stored by reference, so removals and turn changes made in getView are
        // visible to the caller.
        this.cards = cards;

    }


    /**
     * Returns the inflated cell for a grid position, where 0 is the top-left Sunday and each
     * position adds one day, so position 10 is that Sunday plus ten days.
     */
    public View getView(int position,LayoutInflater layoutInflater, ViewGroup vg) {
        boolean isFestival = false, isSolarTerm = false;
        Calendar cellDay = new GregorianCalendar();
        cellDay.setTimeInMillis(firstDayMillis);
        cellDay.add(Calendar.DAY_OF_MONTH, position);
        LunarCalendar date = new LunarCalendar(cellDay.getTimeInMillis());
        ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.view_calendar_day_cell,vg , false);

        TextView txtCellGregorian = (TextView) layout.findViewById(R.id.txtCellGregorian);
        TextView txtCellLunar = (TextView) layout.findViewById(R.id.txtCellLunar);

        // Only the first row carries the weekday header; Sunday is red, Saturday green, and other
        // days keep the layout color.
        if (position >= 0 && position <= 6) {
            TextView txtCellWeek = (TextView) layout.findViewById(R.id.txtCellWeek);
            txtCellWeek.setVisibility(View.VISIBLE);
            String weekInfo = "";
            switch (position) {
                case 0:
                    weekInfo = "日";
                    txtCellWeek.setTextColor(Color.RED);
                    break;
                case 1:
                    weekInfo = "一";
                    break;
                case 2:
                    weekInfo = "二";
                    break;
                case 3:
                    weekInfo = "三";
                    break;
                case 4:
                    weekInfo = "四";
                    break;
                case 5:
                    weekInfo = "五";
                    break;
                case 6:
                    weekInfo = "六";
                    txtCellWeek.setTextColor(Color.GREEN);
                    break;
            }
            txtCellWeek.setText(weekInfo);
        }

        int day = date.getGregorianDate(Calendar.DAY_OF_MONTH);
        boolean gray = false;
        Log.v("date", year + "" + month + "" + day);


        // A first-row day above 7 must come from the previous month, and a day below 15 after
        // position 27 from the next; a month starting on Wednesday shows the previous month's last
        // three days at positions 0 to 2, all gray.
        if (position < 7 && day > 7 || position > 27 && day < 15) {
            gray = true;
        }
        if (gray) {
            // Gray cells before position 8 can only be previous-month days, so the month index
            // steps back one; later gray cells step forward one.
            if (position < 8) {
                year = LunarCalendar.getMinYear() + (monthIndex - 1) / 12;
                month = (monthIndex - 1) % 12;
            } else {
                year = LunarCalendar.getMinYear() + (monthIndex + 1) / 12;
                month = (monthIndex + 1) % 12;
            }
        } else {
            // Resetting is needed for in-month cells because an earlier gray cell left year and
            // month pointing at a neighbor.
            year = LunarCalendar.getMinYear() + monthIndex / 12;
            month = monthIndex % 12;
        }

        txtCellGregorian.setText(String.valueOf(day));

        // 显示一个格子内的事件
        if (cards.size() > 0) {
            LinearLayout eventLin = (LinearLayout) layout.findViewById(R.id.event_lin);
            int maxCount = 0;
            // The per-cell slot limit depends on how many rows share the page height; maxCount
            // drops by one for each bar or placeholder placed and rises again when a placeholder
            // is reused.
            if(rows==4){
                maxCount=Device.maxEventCount4;
            }else if(rows==5){
                maxCount=Device.maxEventCount5;
            }else if(rows==6){
                maxCount=Device.maxEventCount6;
            }

            // eventcount is the number of child views placed in eventLin so far; emptyPosiotions
            // holds the indexes of blank placeholder views that later cards can take over.
            int eventcount=0;
            ArrayList<Integer> emptyPosiotions=new ArrayList<Integer>();

            for (int i = 0; i < cards.size(); i++) {
                // type: 0 起止时间都有，1 无开始时间，2 无结束时间
                int type = 0;
                Card card = cards.get(i);
                int eventColor = card.getLabelIndex();
                // Both times are unboxed in the comparisons below, so a card must not return null
                // for either.
                Long startTime = card.getPlanTime();
                Long endTime = card.getDueTime();
                Long nowTime = date.getTimeInMillis();
                // When both times are 0, type ends as 2 because the end check runs last.
                if (startTime == 0) {
                    type = 1;
                }
                if (endTime == 0) {
                    type = 2;
                }

                Calendar t = Calendar.getInstance();
                Calendar e = Calendar.getInstance();
                t.setTimeInMillis(startTime);
                e.setTimeInMillis(endTime);

                boolean isleft = false, isright = false;
                // Start and end are matched by calendar day against the year and month set above,
                // so a gray cell matches cards by its own neighboring month.
                if (t.get(Calendar.YEAR) == year && t.get(Calendar.MONTH) == month && t.get(Calendar.DAY_OF_MONTH) == day) {
                    isleft = true;

                }
                if (e.get(Calendar.YEAR) == year && e.get(Calendar.MONTH) == month && e.get(Calendar.DAY_OF_MONTH) == day) {
                    isright = true;
                }

                // A card with both times shows on its start day, its end day and every day
                // strictly between; one without a start shows only on its end day, and one without
                // an end only on its start day.
                if (type == 0 && (isleft || isright || (startTime < nowTime && endTime > nowTime)) || type == 1 && isright || type == 2 && isleft) {
                    View eventView;
                    // With free slots, the card goes into the row given by its turn, so a
                    // multi-day bar keeps the same row in each cell it crosses.
                    if(maxCount>0){
                        eventView = layoutInflater.inflate(R.layout.calendar_event, null);
                        TextView title = (TextView) eventView.findViewById(R.id.event_field);
                        TextView hint = (TextView) eventView.findViewById(R.id.color_hint);
                        TextView rightLine = (TextView) eventView.findViewById(R.id.right_line);
                        TextView leftLine = (TextView) eventView.findViewById(R.id.left_line);
                        title.setText(card.getCardTitle());
                        // A turn other than -1 was assigned in an earlier cell, and blank
                        // placeholders fill the rows above it: turn 2 with eventcount 0 adds
                        // blanks at 0 and 1, records [0, 1] and leaves eventcount at 2 before the
                        // card is added at index 2.
                        if(card.getCardTurn()!=-1){
                            while(card.getCardTurn()>eventcount){
                                View emptyview = layoutInflater.inflate(R.layout.calendar_event, null);
                                TextView emptytitle = (TextView) emptyview.findViewById(R.id.event_field);
                                emptytitle.setText("");
                                eventLin.addView(emptyview,eventcount);
                                emptyPosiotions.add(eventcount);
                                eventcount++;
                                maxCount--;

                            }
                            // When the turn is already below eventcount, the first recorded
                            // placeholder is removed and its slot given back, so inserting at the
                            // turn index keeps the child count unchanged.
                            if(card.getCardTurn()<eventcount&&emptyPosiotions.size()>0){
                                eventLin.removeViewAt(emptyPosiotions.get(0));
                                emptyPosiotions.remove(0);
                                eventcount--;
                                maxCount++;
                            }
                            eventLin.addView(eventView,card.getCardTurn());
                            eventcount++;
                        }else{
                            // A card seen for the first time takes the first placeholder if there
                            // is one: it is inserted at that index, the blank shifted to index+1
                            // is removed, and the index becomes its turn; the eventcount and
                            // maxCount changes here cancel the increment and decrement that
                            // follow, since no new row is used.
                            if(emptyPosiotions.size()>0){
                                eventLin.addView(eventView,emptyPosiotions.get(0));
                                eventLin.removeViewAt(emptyPosiotions.get(0)+1);
                                card.setCardTurn(emptyPosiotions.get(0));
                                emptyPosiotions.remove(0);
                                eventcount--;
                                maxCount++;
                            }else{
                                // Otherwise the card is appended after the current views, and that
                                // index becomes its turn for later cells.
                                eventLin.addView(eventView,eventcount);
                                card.setCardTurn(eventcount);
                            }

                            eventcount++;
                        }
                        // Label indexes 0 to 6 set the text color and one background for the
                        // title, hint and both edge lines; any other index keeps the layout's
                        // defaults.
                        switch (eventColor) {
                            case 0:
                                title.setTextColor(Color.BLACK);
                                title.setBackgroundResource(R.color.tab_bg_color);
                                hint.setBackgroundResource(R.color.tab_bg_color);
                                rightLine.setBackgroundResource(R.color.tab_bg_color);
                                leftLine.setBackgroundResource(R.color.tab_bg_color);
                                break;
                            case 1:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_green_color);
                                hint.setBackgroundResource(R.color.label_green_color);
                                rightLine.setBackgroundResource(R.color.label_green_color);
                                leftLine.setBackgroundResource(R.color.label_green_color);
                                break;
                            case 2:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_yellow_color);
                                hint.setBackgroundResource(R.color.label_yellow_color);
                                rightLine.setBackgroundResource(R.color.label_yellow_color);
                                leftLine.setBackgroundResource(R.color.label_yellow_color);
                                break;
                            case 3:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_orange_color);
                                hint.setBackgroundResource(R.color.label_orange_color);
                                rightLine.setBackgroundResource(R.color.label_orange_color);
                                leftLine.setBackgroundResource(R.color.label_orange_color);
                                break;
                            case 4:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_red_color);
                                hint.setBackgroundResource(R.color.label_red_color);
                                rightLine.setBackgroundResource(R.color.label_red_color);
                                leftLine.setBackgroundResource(R.color.label_red_color);
                                break;
                            case 5:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_violet_color);
                                hint.setBackgroundResource(R.color.label_violet_color);
                                rightLine.setBackgroundResource(R.color.label_violet_color);
                                leftLine.setBackgroundResource(R.color.label_violet_color);
                                break;
                            case 6:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_blue_color);
                                hint.setBackgroundResource(R.color.label_blue_color);
                                rightLine.setBackgroundResource(R.color.label_blue_color);
                                leftLine.setBackgroundResource(R.color.label_blue_color);

                                break;
                        }
                        // Cards missing a start or an end are drawn as a colored hint with plain
                        // black text and no bar.
                        if (type == 1 || type == 2) {
                            title.setBackgroundResource(R.color.transparent);
                            title.setTextColor(Color.BLACK);
                            rightLine.setBackgroundResource(R.color.transparent);
                            leftLine.setBackgroundResource(R.color.transparent);
                        }
                        // Edge lines are cleared on the side where the event stops, so only sides
                        // where it continues into the next or previous day stay colored.
                        if (type == 0 && isright) {
                            rightLine.setBackgroundResource(R.color.transparent);
                        }
                        if (isleft) {
                            leftLine.setBackgroundResource(R.color.transparent);
                        }
                    }else if(card.getCardTurn()!=-1){
                        eventView = layoutInflater.inflate(R.layout.calendar_event, null);
                        TextView title = (TextView) eventView.findViewById(R.id.event_field);
                        TextView hint = (TextView) eventView.findViewById(R.id.color_hint);
                        TextView rightLine = (TextView) eventView.findViewById(R.id.right_line);
                        TextView leftLine = (TextView) eventView.findViewById(R.id.left_line);
                        title.setText(card.getCardTitle());
                        eventLin.addView(eventView,card.getCardTurn());
                        eventLin.removeViewAt(eventLin.getChildCount()-1);
                        switch (eventColor) {
                            case 0:
                                title.setTextColor(Color.BLACK);
                                title.setBackgroundResource(R.color.tab_bg_color);
                                hint.setBackgroundResource(R.color.tab_bg_color);
                                rightLine.setBackgroundResource(R.color.tab_bg_color);
                                leftLine.setBackgroundResource(R.color.tab_bg_color);
                                break;
                            case 1:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_green_color);
                                hint.setBackgroundResource(R.color.label_green_color);
                                rightLine.setBackgroundResource(R.color.label_green_color);
                                leftLine.setBackgroundResource(R.color.label_green_color);
                                break;
                            case 2:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_yellow_color);
                                hint.setBackgroundResource(R.color.label_yellow_color);
                                rightLine.setBackgroundResource(R.color.label_yellow_color);
                                leftLine.setBackgroundResource(R.color.label_yellow_color);
                                break;
                            case 3:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_orange_color);
                                hint.setBackgroundResource(R.color.label_orange_color);
                                rightLine.setBackgroundResource(R.color.label_orange_color);
                                leftLine.setBackgroundResource(R.color.label_orange_color);
                                break;
                            case 4:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_red_color);
                                hint.setBackgroundResource(R.color.label_red_color);
                                rightLine.setBackgroundResource(R.color.label_red_color);
                                leftLine.setBackgroundResource(R.color.label_red_color);
                                break;
                            case 5:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_violet_color);
                                hint.setBackgroundResource(R.color.label_violet_color);
                                rightLine.setBackgroundResource(R.color.label_violet_color);
                                leftLine.setBackgroundResource(R.color.label_violet_color);
                                break;
                            case 6:
                                title.setTextColor(Color.WHITE);
                                title.setBackgroundResource(R.color.label_blue_color);
                                hint.setBackgroundResource(R.color.label_blue_color);
                                rightLine.setBackgroundResource(R.color.label_blue_color);
                                leftLine.setBackgroundResource(R.color.label_blue_color);

                                break;
                        }
                        if (type == 1 || type == 2) {
                            title.setBackgroundResource(R.color.transparent);
                            title.setTextColor(Color.BLACK);
                            rightLine.setBackgroundResource(R.color.transparent);
                            leftLine.setBackgroundResource(R.color.transparent);
                        }
                        if (type == 0 && isright) {
                            rightLine.setBackgroundResource(R.color.transparent);
                        }
                        if (isleft) {
                            leftLine.setBackgroundResource(R.color.transparent);
                        }
                    }
                    // Runs for every card that matches the day, in either branch, so maxCount can
                    // go below zero once the cell is full.
                    maxCount--;

                    // 事件在此格结束时从列表中移除，后面的格子不再绘制它
                    if (type == 1 || type == 2 || (type == 0 && isright)) {
                        // Removal happens even when the card was not drawn here; decrementing i
                        // keeps the loop on the card that slid into index i.
                        cards.remove(i);
                        i--;
                    }

                }

            }

            eventLin.invalidate();
        }

        // 节日、节气或农历日
        int festivalIndex = date.getLunarFestival();
        // Label priority is lunar festival, then Gregorian festival, then the lunar month name on
        // the first lunar day, then solar terms, then the lunar day name.
        if (festivalIndex >= 0) {
            txtCellLunar.setText(fomatter.getLunarFestivalName(festivalIndex));
            isFestival = true;
        } else {
            festivalIndex = date.getGregorianFestival();
            if (festivalIndex >= 0) {
                txtCellLunar.setText(fomatter.getGregorianFestivalName(festivalIndex));
                isFestival = true;
            } else {
                if (date.getLunar(2) == 1) {
                    txtCellLunar.setText(fomatter.getMonthName(date));
                } else if (!gray && day == solarTerm1) {
                    txtCellLunar.setText(fomatter.getSolarTermName(date.getGregorianDate(Calendar.MONTH) * 2));
                    isSolarTerm = true;
                } else if (!gray && day == solarTerm2) {
                    txtCellLunar.setText(fomatter.getSolarTermName(date.getGregorianDate(Calendar.MONTH) * 2 + 1));
                    isSolarTerm = true;
                } else {
                    txtCellLunar.setText(fomatter.getDayName(date));
                }
            }
        }

        Resources resources = vg.getResources();
        // Gray takes precedence, so festival and term colors appear only on days of the page's own
        // month.
        if (gray) {
            txtCellGregorian.setTextColor(resources.getColor(R.color.gray_bg_color));
            txtCellLunar.setTextColor(resources.getColor(R.color.gray_bg_color));
        } else if (isFestival) {
            txtCellLunar.setTextColor(resources.getColor(R.color.red));
        } else if (isSolarTerm) {
            txtCellLunar.setTextColor(resources.getColor(R.color.green));
        }


        if (position % 7 != 0)
            switch (position % 7) {
            }

        // Today's highlight is skipped on gray cells, so a date shown on two adjacent month pages
        // is highlighted only on its own page.
        if (date.isToday() && !gray) {
            layout.setBackgroundResource(R.drawable.calendar_cell_today_bg);
        }
        // The LunarCalendar date is kept as the view tag so code handling the cell can read its
        // day back.
        layout.setTag(date);
        return layout;
    }


    /**
     * 计算该月需要几行 以满足所有日期显示
     */
    public int getRowcount(int year, int month) {
        int row = 6;
        Calendar date = new GregorianCalendar(year, month, 1);
        int shift = 1 - date.get(Calendar.DAY_OF_WEEK);
        // Adding 35 days to the grid's first Sunday lands on position 35, the first cell of row
        // six; a day below 20 there belongs to the next month, so five rows suffice.
        date.add(Calendar.DAY_OF_MONTH, shift + 35);
        LunarCalendar last29Date = new LunarCalendar(date.getTimeInMillis());
        if (last29Date.getGregorianDate(Calendar.DAY_OF_MONTH) < 20)
            row = 5;

        // Stepping back 7 days gives position 28, the first cell of row five; a day below 10 there
        // means the month ended in row four. A 28-day month starting on Sunday has the next
        // month's 1st at position 28 and gets 4, while a 31-day month starting on Saturday reaches
        // day 30 at position 35 and keeps 6.
        date.add(Calendar.DAY_OF_MONTH, -7);
        LunarCalendar last26Date = new LunarCalendar(date.getTimeInMillis());
        if (last26Date.getGregorianDate(Calendar.DAY_OF_MONTH) < 10)
            row = 4;

        return row;
    }

    /**
     * 获得日程数据
     */
    private void getScheduleData(int year, int m) {
        String url=null;
        try {
            // The URL is signed with the stored access token and token secret; the request is a
            // GET on the year/month path and the reply is only logged.
            url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/schedule/year/" + year + "/month/" + m);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        finalHttp.get(url, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                Log.v("GET", t.toString());
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    private void createSchedule(String title, long startTime, Long endTime) {
        String url=null;
        try {
            // Posts the title and both times as decimal strings to the create path; the reply is
            // only logged.
            url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/schedule/create");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        AjaxParams params = new AjaxParams();
        params.put("title", title);
        params.put("startTime", "" + startTime);
        params.put("endTime", "" + endTime);

        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                Log.v("CREATE", t.toString());
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    private void updateSchedule(int sid, Schedule value) {
        String url=null;
        try {
            url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + "/schedule/" + sid + "/update");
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
        // allDay and type are sent only when they differ from 100, while title, times, position
        // and remarks are always sent, all through FinalHttp's get with these parameters.
        if (value.getAllday() != 100) {
            params.put("allDay", "" + value.getAllday());
        }
        params.put("remarks", "" + value.getRemarks());
        if (value.getType() != 100) {
            params.put("type", "" + value.getType());
        }
        finalHttp.get(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                Log.v("UPDATE", t.toString());
                // After a successful update, schedule data is fetched again for a fixed year and
                // month.
                getScheduleData(2014, 9);

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.v("UPDATEERROE", t.toString());
            }
        });
    }
}
