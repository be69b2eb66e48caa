/*
 * Lets the user pick how tasks are sorted and hands the choice back to the activity that opened
 * this screen. Either sort button marks its own check image, puts a fixed label under "str1" in a
 * result intent with RESULT_OK, and finishes. Back finishes without a result, so the caller
 * receives RESULT_CANCELED.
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

public class SortTaskAct extends Activity {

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
		setContentView(R.layout.sort_task_layout);
		initUi();
		setListeners();
	}

	private void initUi() {
		sttopbarLayout = (RelativeLayout) this
				.findViewById(R.id.st_topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) sttopbarLayout
				.getLayoutParams();
		// The bar height is given in dp by Setting.TOPTABHEIGHT and converted to pixels for the
		// device density.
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

				SortTaskAct.this.finish();
			}
		});

		sortByTimeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection mark changes right before finish, so it is seen only while the
				// screen closes.
				sortTimeSelectedImg.setVisibility(View.VISIBLE);
				sortBoardSelectedImg.setVisibility(View.GONE);

				// setResult delivers this intent to the activity that started this screen for a
				// result, whatever class is set on it; the receiver reads the label under "str1".
				Intent intent = new Intent();
				intent.setClass(SortTaskAct.this.context, BenchTaskAct.class);
				Bundle bundle = new Bundle();
				// The deadline label; the board button sends its own label under the same key, so
				// the caller tells the two apart by text.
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
				intent.setClass(SortTaskAct.this.context, BenchTaskAct.class);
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
		MobclickAgent.onResume(SortTaskAct.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SortTaskAct.this);
	}

}
