/*
 * Records an MP3 attachment for a Task, starting as soon as the screen opens, and hands the file
 * path back to the caller. Each recording gets a new recorder, file name and path, plus a
 * one-second Timer whose task posts ticks to the main-thread Handler. That Handler formats the
 * elapsed time and shows toasts for status codes the recorder sends it. The start button drops the
 * current recorder and timer and begins a fresh file; stop, back and cancel end recording and
 * finish with result code Setting.TYPE_AUDIO, cancel returning an empty path.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.ui.view.gif.TypegifView;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.mp3.MP3Recorder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderAtc extends Activity {
	private TimerTask mTimerTask;
	private Button startButton;
	private Button stopButton;
	private Context context = this;
	/**
	 * File name of the current recording, built from the current time plus ".mp3"; shown to the
	 * user when the recorder reports a stop.
	 */
	private String tempAttachmentName = "";
	/**
	 * Full path of the current recording, derived from the task's card id and tempAttachmentName;
	 * stop and back return it as the "path" extra.
	 */
	private String path = "";
	private Task task = null;
	private MP3Recorder recorder = null;
	private TextView mp3FilePathTex = null;
	private Button cancelButton = null;
	private TypegifView gifView = null;

	private TextView recordTimerTex;
	private TextView statusTextView;
	private static final int TIMERTASK = 10001;
	public static File sdCardDir = Environment.getExternalStorageDirectory();

	// 已录音的秒数
	private int elapsedSeconds = 0;
	private Timer mTimer = null;

	/**
	 * Runs on the main thread, so both the recorder's status messages and the TimerTask ticks
	 * update views here rather than from their own threads.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
			case 4:
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "开始录音");
				break;
			case 3:
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "暂停录音");
				break;
			case 2:
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "停止录音");
				mp3FilePathTex.setText("录音存放目录：" + tempAttachmentName);
				break;
			case TIMERTASK:
				// For 3725 seconds this gives 1, 62 % 60 = 2 and 5, shown as "01:02:05".
				int h = elapsedSeconds / 3600;
				int m = elapsedSeconds / 60 % 60;
				int s = elapsedSeconds % 60;
				recordTimerTex.setText(String.format("%02d:%02d:%02d", h, m, s));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_layout);
		statusTextView = (TextView) this.findViewById(R.id.StatusTextView);
		recordTimerTex = (TextView) this.findViewById(R.id.record_timer_tex);
		mp3FilePathTex = (TextView) this.findViewById(R.id.mp3FilePathTex);
		gifView = (TypegifView) findViewById(R.id.gifView1);
		// 初始化
		Bundle bundle = this.getIntent().getExtras();
		// The task must be present, because startRecord reads its card id right away.
		task = bundle.get("task") != null ? (Task) bundle.get("task") : null;
		startButton = (Button) this.findViewById(R.id.StartButton);
		stopButton = (Button) this.findViewById(R.id.StopButton);
		cancelButton = (Button) this.findViewById(R.id.cancelButton);
		stopButton.getBackground().setAlpha(100);
		cancelButton.getBackground().setAlpha(100);
		startButton.getBackground().setAlpha(100);
		// Recording begins before any button is pressed.
		startRecord();
		// 开始按钮事件
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Stops the running recording and its timer so a new file and counter can
					// replace them; the earlier file keeps its old path, and path is overwritten
					// below.
					mTimerTask.cancel();
					mTimer.cancel();
					recorder.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				tempAttachmentName = DateUtils.getNowStr() + ".mp3";
				path = Utils.generateAttachmentPath(task.getCardId(),
						tempAttachmentName);
				initMp3Recorder();
				recorder.start();
				gifView.setStart();
			}
		});

		// 停止按钮事件
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mTimerTask.cancel();
					recorder.stop();
					gifView.setStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.setClass(context, LinkAttachListAct.class);
				intent.putExtra("path", path);
				setResult(Setting.TYPE_AUDIO, intent);
				finish();
			}
		});

		// 取消按钮事件
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mTimerTask.cancel();
					recorder.stop();
					gifView.setStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.setClass(context, LinkAttachListAct.class);
				// An empty path tells the caller no recording is to be attached.
				intent.putExtra("path", "");
				setResult(Setting.TYPE_AUDIO, intent);
				finish();
			}
		});
	}

	private void startRecord() {
		tempAttachmentName = DateUtils.getNowStr() + ".mp3";
		path = Utils.generateAttachmentPath(task.getCardId(),
				tempAttachmentName);
		initMp3Recorder();
		recorder.start();
		gifView.setStart();
	}

	/**
	 * Callers must set path first and call recorder.start() afterwards; the count resets to zero
	 * and the timer's first run fires at once, then every 1000 ms.
	 */
	private void initMp3Recorder() {
		recorder = new MP3Recorder(path, 8000);
		recorder.setHandle(myHandler);
		elapsedSeconds = 0;
		mTimerTask = new TimerTask() {
			public void run() {
				// Ticks count only while the recorder reports recording, so time before start or
				// during a pause is not added.
				if (recorder.isRecording()) {
					myHandler.sendEmptyMessage(TIMERTASK);
					elapsedSeconds++;
				}
			}
		};
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, 1000);
		this.recordTimerTex.setText("00:00:00");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/*** 得到keyCode */
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {

			// Like the stop button, back reports the current path rather than an empty one.
			Intent intent = new Intent();
			intent.setClass(context, LinkAttachListAct.class);
			intent.putExtra("path", path);
			setResult(Setting.TYPE_AUDIO, intent);
			try {
				recorder.stop();
				gifView.setStop();
				mTimerTask.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Only this method and the start button cancel the Timer itself; stop, cancel and back
			// cancel just its task.
			mTimer.cancel();
			recorder.stop();
			gifView.setStop();
			mTimerTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
