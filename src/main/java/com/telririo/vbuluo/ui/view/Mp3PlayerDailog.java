/*
 * Presents an AlertDialog whose body is the mp3_player_layout view. Its start and stop images,
 * SeekBar and two time labels are public fields for the caller to drive.
 */
package com.telririo.vbuluo.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;

public class Mp3PlayerDailog extends AlertDialog {
	
	public ImageView start;
	public ImageView stop;
	public SeekBar progressBar;
	public TextView startTimeTv;
	public TextView endTimeTv;
	private Context context;
	public String mdate;
	
	public Mp3PlayerDailog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		View customerLayout = LayoutInflater.from(context).inflate(R.layout.mp3_player_layout, null);
		 start = (ImageView) customerLayout.findViewById(R.id.player_start_img);
		 stop = (ImageView) customerLayout.findViewById(R.id.player_stop_img);
		 progressBar = (SeekBar) customerLayout.findViewById(R.id.time_progress);
		 startTimeTv = (TextView) customerLayout.findViewById(R.id.start_time_tv);
		 endTimeTv = (TextView) customerLayout.findViewById(R.id.end_time_tv);

		// setView has to run before super.onCreate, because AlertDialog installs its content
		// there. These fields stay null until the dialog is first created, normally by show().
		setView(customerLayout);
		super.onCreate(savedInstanceState);
	}
}
