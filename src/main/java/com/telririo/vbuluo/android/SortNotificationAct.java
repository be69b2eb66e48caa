/*
 * Offers two sort choices and returns the chosen one to the activity that opened this screen.
 * Tapping either choice marks its check image, puts a fixed label under "str1" in a result intent
 * with RESULT_OK, and closes the screen. The back button closes the screen without setting a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.umeng.analytics.MobclickAgent;

public class SortNotificationAct extends Activity {

	private Context context = this;
	private Button back;
	private ImageButton sortByTimeBtn;
	private ImageButton sortByBoardBtn;
	private ImageView sortTimeSelectedImg;
	private ImageView sortBoardSelectedImg;
	private RelativeLayout sttopbarLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_notification_layout);
		initUi();
		setListeners();
	}

	private void initUi() {
		sttopbarLayout = (RelativeLayout) this
				.findViewById(R.id.st_topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) sttopbarLayout
				.getLayoutParams();
		// The top bar height is given in dp by Setting.TOPTABHEIGHT and converted to pixels for
		// this screen's density.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);

		back = (Button) findViewById(R.id.st_back_btn);
		sortByTimeBtn = (ImageButton) findViewById(R.id.st_by_time_btn);
		sortByBoardBtn = (ImageButton) findViewById(R.id.st_by_board_btn);

		sortTimeSelectedImg = (ImageView) findViewById(R.id.st_time_selected_img);
		sortBoardSelectedImg = (ImageView) findViewById(R.id.st_board_selected_img);

	}

	private void setListeners() {

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SortNotificationAct.this.finish();
			}
		});

		sortByTimeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check marks switch just before finish, so they show only while the screen
				// closes.
				sortTimeSelectedImg.setVisibility(View.VISIBLE);
				sortBoardSelectedImg.setVisibility(View.GONE);

				// The class set on this intent does not choose who receives it; setResult reaches
				// whichever activity started this screen for a result, and that activity reads
				// "str1".
				Intent intent = new Intent();
				intent.setClass(SortNotificationAct.this.context,
						BenchTaskAct.class);
				Bundle bundle = new Bundle();
				// Label for sorting by deadline; the board button sends its own label under the
				// same key, so the caller tells the two choices apart by the text alone.
				String str1 = "按截止时间排序";
				bundle.putString("str1", str1);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);

				finish();

			}
		});

		sortByBoardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sortTimeSelectedImg.setVisibility(View.GONE);
				sortBoardSelectedImg.setVisibility(View.VISIBLE);

				Intent intent = new Intent();
				intent.setClass(SortNotificationAct.this.context,
						BenchTaskAct.class);
				Bundle bundle = new Bundle();
				String str1 = "按看板排序";
				bundle.putString("str1", str1);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);

				finish();

			}
		});

	}

	// handler
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session start and end are paired in onResume and onPause.
		MobclickAgent.onResume(SortNotificationAct.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SortNotificationAct.this);
	}

}
