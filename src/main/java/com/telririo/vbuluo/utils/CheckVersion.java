/*
 * Compares the installed version with server-side XML and, when they differ, offers an upgrade
 * that downloads the APK with progress in a notification and then opens the installer.
 * versionCheck runs the check on a worker thread and posts result codes to handler, which shows
 * toasts or a dialog; the dialog's upgrade button runs startDownload on another thread, which
 * reports progress, completion, cancellation or failure back through the same handler.
 * versionInfo, the notification fields, downFile and the size counters are shared by these steps.
 */
package com.telririo.vbuluo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.utils.checkverson.ParsingXMLElements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class CheckVersion {
	private Context context = null;
	/**
	 * Only controls the up-to-date and error toasts, codes 97 and 98; the update prompt, code 99,
	 * appears either way.
	 */
	private boolean isAuto = false;// true表示自动检测，false表示手动检测，只是用于显示处理的不同

	public CheckVersion(Context context, boolean isAuto) {
		this.context = context;
		this.isAuto = isAuto;
	}

	/**
	 * Overwritten by isNewVersion or isMustUpdateNewVersion; the dialogs and the download
	 * notification read it, so one of those must have run first.
	 */
	private Map<String, String> versionInfo;// 用于保存获取到的版本信息
	/** 当前系统版本号 */
	private String pastVersion;
	/** 通知图标ID（要全局，不然不能修改进度了。。。） **/
	private static final int NOTIFY_DOW_ID = 100001;
	private static final int NOTIFY_OK_ID = 1;
	/** 通知管理器 **/
	private NotificationManager mNotificationManager;
	/** 通知 **/
	private Notification mNotification;

	/** 当前进度值 **/
	private int progress;

	/** 是否取消下载了 **/
	private boolean cancelled;

	/** 文件大小 **/
	private int fileSize;
	/** 当前下载读取的文件内容大小 **/
	private int readSize;
	/** 已经下载的文件长度 **/
	private int downSize;

	/** 下载成功后的下载文件 **/
	private File downFile;

	/**
	 * Returns at once; the URL read happens on the new thread and all UI work is left to handler.
	 */
	public void versionCheck() {
		try {

			new Thread(new Runnable() {
				@Override
				public void run() {
					// 1 posts 97 and -1 posts 98, both only for a manual check; 0 always posts 99,
					// so automatic checks still prompt.
					switch (isNewVersion()) {
					case 1:// 最新版本，
						if (!isAuto) {
							handler.sendEmptyMessage(97); // 当前为最最新版本，要提示，系统说是最新版本时才提示
						}
						break;
					case 0:// 非最新版本
						handler.sendEmptyMessage(99);
						break;
					case -1:
						if (!isAuto) {
							handler.sendEmptyMessage(98);// 连接异常
						}
						break;
					default:
						break;
					}
				}
			}).start();

		} catch (Exception e) {
		}

	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * constructing CheckVersion; that lets the worker threads hand UI work back to it.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 97:
				Toast.makeText(context, "\u5f53\u524d\u7248\u672c\u4e3a\u6700\u65b0\u7248\u672c", 1000).show();
				break;
			case 98:
				Toast.makeText(context, "\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u5f02\u5e38", 1000).show();
				break;
			case 99:
				// The must-update flag picks the non-cancelable dialog; both read the description
				// that isNewVersion stored before posting 99.
				if (WebApi.MUSUPDATE) {
					showMustUpdateDialog(versionInfo.get("description"),
							WebApi.DOWN_URL, "\u5fae\u90e8\u843d");
				} else {
					showDialog(versionInfo.get("description"),
							WebApi.DOWN_URL, "\u5fae\u90e8\u843d");
				}

				// Stores the server version as soon as the prompt is shown, whatever the user
				// later picks.
				SpUtils.setVersion(versionInfo.get("version"));
				break;
			/** 进度条更新 **/
			case 0:
				RemoteViews contentView = mNotification.contentView;
				// readSize is the byte count of the last read chunk; it is clamped because the
				// final read returns -1. arg1 carries the percent from sendMessage.
				contentView.setTextViewText(R.id.rate, (readSize < 0 ? 0
						: readSize) + "b/s   " + msg.arg1 + "%");
				contentView.setProgressBar(R.id.progress, 100, msg.arg1, false);
				mNotificationManager.notify(NOTIFY_DOW_ID, mNotification);

				break;
			/** 下载完毕 **/
			case 1:
				/** 删除最初加载的通知 **/
				mNotificationManager.cancel(NOTIFY_DOW_ID);
				// downFile was set by startDownload before it posted code 1.
				createNotification(NOTIFY_OK_ID);
				installApk(downFile);
				break;
			/** 取消下载 **/
			case 2:
				/** 删除最初加载的通知 */
				mNotificationManager.cancel(NOTIFY_DOW_ID);
				break;
			/** 下载失败 **/
			case 3:
				mNotificationManager.cancel(NOTIFY_DOW_ID);
				Toast.makeText(context, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/** 是否为最新版本 **/
	private int isNewVersion() {
		try {
			versionInfo = getXMLElements(WebApi.INFOFILE);// 得到请求回来的版本信息

			// 得到当前系统版本号：
			pastVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			// Returns 1 when versions match and also when the server gave no version, so missing
			// data never prompts; the comparison is by exact string, so 1.0 against 1.00 counts as
			// new. Any exception ends at -1.
			if (versionInfo != null
					&& versionInfo.get(versionInfoField.version.toString()) != null
					&& pastVersion != null) // 服务器有版本信息，当前系统版本信息不空
			{
				// 版本不同
				if (!pastVersion.equals(versionInfo
						.get(versionInfoField.version.toString()))) // 版本不相同
				{
					return 0; // 不是最新版本
				} else {
					return 1; // 最新版本
				}
			} else {
				return 1;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1; // 错误 连接异常
	}

	/** 是否更新最低版本 **/
	public boolean isMustUpdateNewVersion() {
		try {
			versionInfo = getXMLElements(WebApi.MUSTUPDATEFILE);// 得到请求回来的版本信息

			// 得到当前系统版本号：
			pastVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			// Drops the dots and compares whole integers, e.g. installed 1.2.3 becomes 123 and
			// counts as outdated when the server's android entry is 124 or more; a missing or
			// non-numeric entry throws, is caught, and gives false.
			pastVersion = pastVersion.replace(".", "");
			return Integer.parseInt(pastVersion) < Integer
					.parseInt(versionInfo.get("android")) ? true : false;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获得服务器的XML文件相关信息
	 */
	private Map<String, String> getXMLElements(final String resourceUrl)
			throws MalformedURLException, IOException, Exception {
		// Parses the XML at resourceUrl with ParsingXMLElements as the SAX handler, decoding it as
		// UTF-8, and returns that handler's map; network and parse errors propagate to the caller.
		URL url = new URL(resourceUrl);
		InputSource is = new InputSource(url.openStream());
		is.setEncoding("UTF-8");
		// 得到SAX解析工厂实例
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// 从factory获取SAXParser实例
		SAXParser saxParser = spf.newSAXParser();

		ParsingXMLElements handler = new ParsingXMLElements();
		// 解析输入流
		saxParser.parse(is, handler);

		return handler.getElement();

	}

	/** 自定义枚举 **/
	public enum versionInfoField {
		/**
		 * Names are used as map keys through toString, so they must match the keys in the parsed
		 * map.
		 */
		filename, filetype, version, description,
	}

	/**
	 * 显示有更新提示
	 * 
	 * @param titleStr
	 *            提示标题
	 * @param path
	 *            下载地址
	 * @param string
	 *            "微部落"字符
	 */
	public void showDialog(String titleStr, final String path,
			final String string) {
		// Upgrade fetches the notification manager before createNotification needs it, then
		// downloads on a new thread; cancel records a pending update through SpUtils and, when the
		// must-update flag is set, calls TabUtil.finishActivity.
		new AlertDialog.Builder(context)
				.setTitle(
						"\u5347\u7ea7\u63d0\u793a\uff08\u65b0\u7248\u672c\uff1a"
								+ versionInfo.get(versionInfoField.version
										.toString()) + "\uff09")
				.setMessage(titleStr)
				.setPositiveButton("\u5347\u7ea7", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						createNotification(NOTIFY_DOW_ID);
						// 开始下载任务
						new Thread(new Runnable() {
							@Override
							public void run() {
								startDownload();
							}
						}).start();
					}
				})
				.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SpUtils.setVersionData("update", "yes");//表示存在新版本
								if(WebApi.MUSUPDATE){
									TabUtil.finishActivity();
								}
								
							}
						}).create().show();
	}

	/**
	 * 显示强制更新提示
	 * 
	 * @param titleStr
	 *            提示标题
	 * @param path
	 *            下载地址
	 * @param string
	 *            "微部落"字符
	 */
	public void showMustUpdateDialog(String titleStr, final String path,
			final String string) {
		// Non-cancelable, so back cannot dismiss it; cancel finishes the hosting activity, which
		// requires context to be an Activity.
		new AlertDialog.Builder(context)
				.setTitle(
						"\u5347\u7ea7\u63d0\u793a  \uff08\u65b0\u7248\u672c\uff1a"
								+ versionInfo.get(versionInfoField.version
										.toString()) + "\uff09")
				.setMessage("\u7248\u672c\u7b49\u7ea7\u8fc7\u4f4e\uff0c\u8bf7\u4e0b\u8f7d\u6700\u65b0\u7248\u672c\n" + titleStr)
				.setPositiveButton("\u5347\u7ea7", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						createNotification(NOTIFY_DOW_ID);
						// 开始下载任务
						new Thread(new Runnable() {
							@Override
							public void run() {
								startDownload();
							}
						}).start();
					}
				})
				.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Activity thisa = (Activity) context;
								thisa.finish();
								SpUtils.setVersionData("update", "yes");//表示存在新版本
							}
						}).setCancelable(false).create().show();
	}

	/**
	 * 安装下载好的文件
	 * 
	 * @param file
	 */
	protected void installApk(File file) {
		try {
			// An ACTION_VIEW intent with the package-archive MIME type hands the APK to the system
			// installer; a launch failure shows a toast.
			Intent intent = new Intent();
			// 执行动作
			intent.setAction(Intent.ACTION_VIEW);
			// 执行的数据类型
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "\u5b89\u88c5\u5931\u8d25", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 创建通知
	 */
	@SuppressWarnings("deprecation")
	private void createNotification(int notifyId) {
		// NOTIFY_DOW_ID builds an ongoing notification with the custom progress layout that
		// handler case 0 updates in place through mNotification; NOTIFY_OK_ID replaces
		// mNotification with an auto-cancel notice.
		switch (notifyId) {
		case NOTIFY_DOW_ID: { // 通知栏消息
			int icon = R.drawable.down;
			CharSequence tickerText = "\u5f00\u59cb\u4e0b\u8f7d";
			long when = System.currentTimeMillis();

			mNotification = new Notification(icon, tickerText, when);

			// 放置在"正在运行"栏目中
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.download_notification_layout);
			contentView.setTextViewText(
					R.id.fileName,
					"\u6b63\u5728\u4e0b\u8f7d\uff1a"
							+ versionInfo.get(versionInfoField.filename
									.toString()));
			// 指定个性化视图
			mNotification.contentView = contentView;

			Intent intent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			// 指定内容意图
			mNotification.contentIntent = contentIntent;
		}
			break;
		case NOTIFY_OK_ID: { // 状态栏通知
			int icon = R.drawable.down;
			CharSequence tickerText = "\u4e0b\u8f7d\u5b8c\u6bd5";
			long when = System.currentTimeMillis();

			mNotification = new Notification(icon, tickerText, when);

			// 点击后自动清除
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			mNotification.setLatestEventInfo(context, "\u4e0b\u8f7d\u5b8c\u6210",
					"\u6587\u4ef6\u5df2\u4e0b\u8f7d\u5b8c\u6bd5", contentIntent);
			// Runs only after startDownload has left its loop, so this does not stop a download.
			cancelled = true;
		}
			break;
		}

		// 发出通知
		mNotificationManager.notify(notifyId, mNotification);
	}

	private void startDownload() {
		String dowUrl = WebApi.DOWN_URL;// 得到下载地址

		// Counters are reset because the same object may download again.
		fileSize = 0;// 文件大小
		readSize = 0;// 当前下载读取的文件内容大小
		downSize = 0;// 已经下载的文件长度

		progress = 0;
		cancelled = false;

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL myURL = new URL(dowUrl);
			URLConnection conn = myURL.openConnection();
			// 连接超时
			conn.setConnectTimeout(5 * 1000);
			conn.connect();
			// getContentLength gives -1 when the server sends no length; sendMessage then skips
			// every progress update.
			fileSize = conn.getContentLength();

			is = conn.getInputStream();
			if (is == null) {
				Log.d("tag", "error");
				throw new RuntimeException("stream is null");
			}
			// Written to the app's external files directory, replacing any earlier file of that
			// name.
			downFile = new File(context.getExternalFilesDir(null),
					"\u5fae\u90e8\u843d.apk");// 本地文件路径和名字--FULLNAME
			fos = new FileOutputStream(downFile);

			byte[] buf = new byte[1024 * 1024];

			// cancelled is checked before each 1 MiB read; end of stream returns -1, which ends
			// the loop.
			while (!cancelled && (readSize = is.read(buf)) > 0) {
				fos.write(buf, 0, readSize);
				downSize += readSize;
				sendMessage(0);
			}
			// A cancelled download posts 2 and deletes the partial file; otherwise 1 triggers the
			// install.
			if (cancelled) {
				handler.sendEmptyMessage(2);
				downFile.delete();// 删除
			} else {
				handler.sendEmptyMessage(1);// 下载完毕
			}

		} catch (MalformedURLException e) {
			// Every failure, including a null stream, posts 3, which removes the progress
			// notification and shows a toast.
			handler.sendEmptyMessage(3);
		} catch (IOException e) {
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			handler.sendEmptyMessage(3);
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 发送下载进度的通知 */
	public void sendMessage(final int what) {

		// 更新进度
		if (fileSize <= 0)
			return;
		// Percent is downSize over fileSize times 100, truncated; a message goes out only when it
		// is at least 2 points past the last one sent, e.g. from 10 a value of 11 is skipped and
		// 12 is posted.
		int num = (int) (((double) downSize / fileSize) * 100);
		if (num > progress + 1) {
			progress = num;
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.arg1 = progress;
			handler.sendMessage(msg);
		}
	}
}
