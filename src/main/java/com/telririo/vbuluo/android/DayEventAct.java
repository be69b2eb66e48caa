/*
 * Lists the cards of one board that fall on a chosen day. onCreate reads the year, the 1-based
 * month and the day as strings, and the board id as an int, from the intent extras. It loads that
 * board's cards from the local FinalDb "vbuluo2" and points todayDate at the chosen day.
 * createView tests each card's plan and due dates against that day and adds a row, coloured by its
 * label, for each card that matches. Tapping a row's title starts TaskCardDetailAct for a result
 * with the card id; the back icon and the date title both finish the activity.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.afinal.FinalDb;

import java.util.ArrayList;
import java.util.Calendar;

public class DayEventAct extends Activity{
	private Intent intent;
	private int year;
	private int month;
	private int day;
	private TextView calendarText;
	private LinearLayout eventView;
	private LayoutInflater inflater;
	private FinalDb finalDb;
	private ImageView backBtn;
	private Calendar todayDate;
	private ArrayList<Card> cards = new ArrayList<Card>();
	private Button createTask;
	private int boardId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_event_layout);
		finalDb = FinalDb.create(this, "vbuluo2", false);
		intent = this.getIntent();
		// 获取传递过来的数据
		year = Integer.parseInt(intent.getExtras().getString("year"));
		month = Integer.parseInt(intent.getExtras().getString("month"));
		day = Integer.parseInt(intent.getExtras().getString("day"));  
		boardId = intent.getExtras().getInt("boardId");  
		// Cards with both dates set come first, ordered by planTime. Cards missing one or both
		// dates are appended after them. Rows are added in this list order.
		cards.addAll(finalDb.findAllByWhere(Card.class,"boardId = "+boardId+" and dueTime <> 0 and planTime <> 0" ,"planTime"));
		cards.addAll(finalDb.findAllByWhere(Card.class,"boardId = "+boardId+" and ( dueTime = 0 or planTime = 0 )"));
		todayDate = Calendar.getInstance();
		// Calendar months are 0-based, hence month-1. set(y, m, d) keeps the current clock time
		// from getInstance, so opening the screen at 14:30 for month "3", day "5" gives March 5 at
		// 14:30.
		todayDate.set(year, month-1, day);
		initUI();
		setListener();
		createView();
	}
	
	private void createView(){
		calendarText.setText(new StringBuilder().append(year).append("年").append(month)
				.append("月").append(day).append("日"));
		for(final Card card : cards){
			// type 0 means both dates are set, 1 means no plan date and 2 means no due date. When
			// both are 0 the later check wins, so type ends as 2.
			int type = 0;
			Long startDate = card.getPlanTime();
			Long endDate = card.getDueTime();
			Long todayDateLong = todayDate.getTimeInMillis();
			if(startDate == 0)
				type = 1;
			if(endDate == 0)
				type = 2;
			Calendar startCalendar = Calendar.getInstance();
			Calendar endCalendar = Calendar.getInstance();
			startCalendar.setTimeInMillis(startDate);
			endCalendar.setTimeInMillis(endDate);
			
				boolean viewExN = false,viewExM = false,resultL = false;
				//左边日期相等。
				if (startCalendar.get(Calendar.YEAR)==year&&startCalendar.get(Calendar.MONTH)==(month-1)&&startCalendar.get(Calendar.DAY_OF_MONTH)==day){
					viewExN = true;
				}
				//右边日期相等。
				if (endCalendar.get(Calendar.YEAR)==year&&endCalendar.get(Calendar.MONTH)==(month-1)&&endCalendar.get(Calendar.DAY_OF_MONTH)==day){
					viewExM = true;
				}
				
				// The strict range test uses todayDate's clock time, so a card whose range spans
				// the chosen day matches even when neither end falls on it.
				if (viewExN||viewExM||(startDate < todayDateLong && endDate > todayDateLong)){
					resultL = true;
				}
				
				
				// Both dates set: the card shows if either end is on the day or the range covers
				// it. Only a due date: the due day must match. Only a plan date: the plan day must
				// match. For example, plan 0 and due on March 5 give type 1, so the card is listed
				// only for March 5.
				if((type == 0&&resultL)||(type==1&&viewExM)||(type == 2&&viewExN)){
					View view = inflater.inflate(R.layout.day_event_item_layout, null);
					final TextView colorHint = (TextView) view.findViewById(R.id.color_hint_1);
					final TextView taskNameTex = (TextView) view.findViewById(R.id.task_name_text_1);
					taskNameTex.setText(card.getCardTitle());
					Log.v("card", card.getCardId()+"");
					final int cardId = card.getCardId();
					
					// Label indexes 0 to 6 map to colours; any other value leaves the hint's
					// background as the layout sets it.
					switch (card.getLabelIndex()) {
					case 0:
						colorHint.setBackgroundResource(R.color.white);
						break;
					case 1:
						colorHint.setBackgroundResource(R.color.label_green_color);
						break;
					case 2:
						colorHint.setBackgroundResource(R.color.label_yellow_color);
						break;
					case 3:
						colorHint.setBackgroundResource(R.color.label_orange_color);
						break;
					case 4:
						colorHint.setBackgroundResource(R.color.label_red_color);
						break;
					case 5:
						colorHint.setBackgroundResource(R.color.label_violet_color);
						break;
					case 6:
						colorHint.setBackgroundResource(R.color.label_blue_color);
						break;
					default:
						break;
					}
					taskNameTex.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) { 
							// The same request code is sent as an extra and as the request code,
							// so TaskCardDetailAct can tell it was opened from this day list.
							DayEventAct.this.startActivityForResult(new Intent(DayEventAct.this,TaskCardDetailAct.class)
							.putExtra("cardId", cardId).putExtra("requestCode", Setting.SETTING_DAYEVENT_REQUEST), Setting.SETTING_DAYEVENT_REQUEST);
						}
					});
					eventView.addView(view);
				}
			
		}
		
		eventView.invalidate();
	}
	
	private void initUI() {
		eventView = (LinearLayout) findViewById(R.id.event_view);
		calendarText = (TextView) findViewById(R.id.calendar_text);
		backBtn = (ImageView) findViewById(R.id.back_img);
		inflater = this.getLayoutInflater();
		createTask = (Button) findViewById(R.id.task_create_btn_1);
	}

	private void setListener() {
		//返回键监听
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DayEventAct.this.finish();
			}
		});
		//返回键监听
		calendarText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				DayEventAct.this.finish();
			}
		});
		
		//创建新任务监听
		createTask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
}
