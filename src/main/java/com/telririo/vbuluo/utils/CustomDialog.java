/*
 * Shows a yes/no dialog offering the system's wireless settings when there is no network
 * connection.
 */
package com.telririo.vbuluo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class CustomDialog {

	/**
	 * 无网络时提示进入网络设置。可在任意线程调用：对话框在主线程上显示。
	 */
	public static void showSetNetWorksDialog(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Skipped when the Activity is finishing, because its window can no longer host a
				// dialog.
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				new AlertDialog.Builder(context)
						.setTitle("无网络连接")
						.setMessage("是否进入网络配置界面?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								// Needed when the context is not an Activity, since startActivity
								// then requires a new task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						})
						.setNegativeButton("取消", null)
						.create().show();
			}
		});
	}
}
