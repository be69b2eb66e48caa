/*
 * Builds a date-time picker dialog: onCreate inflates the datetime_dialog layout, wraps its
 * timePicker1 view in a WheelMain and initializes it, labels the confirm and cancel buttons with
 * the constructor's strings, and installs the layout as the dialog view.
 */
package com.telririo.vbuluo.ui.view.wheelclock;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.telririo.vbuluo.android.R;

public class DateWheelDialog extends AlertDialog{

	private Context context;
	public WheelMain wheelMain;
	public String mdate;
	public Button buttoncancle, buttonsure;
	public String time;
	public String buttonsureInfo, buttoncancleInfo;
	public View timePicker1;

	public DateWheelDialog(Context context, String buttonsureInfo,
			String buttoncancleInfo) {
		super(context);
		this.context = context;
		this.buttonsureInfo = buttonsureInfo;
		this.buttoncancleInfo = buttoncancleInfo;
	}

	public void onCreate(Bundle savedInstanceState) {
		View customerLayout = LayoutInflater.from(context).inflate(
				R.layout.datetime_dialog, null);

		timePicker1 = customerLayout.findViewById(R.id.timePicker1);

		// wheelMain and the buttons are public fields set only here, so they stay null until the
		// dialog is first shown.
		wheelMain = new WheelMain(timePicker1);
		wheelMain.initDateTimePicker();

		buttonsure = (Button) customerLayout.findViewById(R.id.buttonsure);
		buttoncancle = (Button) customerLayout.findViewById(R.id.buttoncancle);
		buttonsure.setText(buttonsureInfo);
		buttoncancle.setText(buttoncancleInfo);
		// AlertDialog builds its content in onCreate, so a view set after super.onCreate would not
		// appear.
		setView(customerLayout);
		// 必须放在setView之后
		super.onCreate(savedInstanceState);
	}

	
}
