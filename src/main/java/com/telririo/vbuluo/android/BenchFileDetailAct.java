/*
 * Shows one workbench image file full-screen, caches it in a per-resource folder on external
 * storage, and lets the user fetch the full original or delete the resource. onCreate reads the
 * BenchFileCombine extra, init either decodes the cached copy or downloads it (a 500 by 500
 * variant when the size rounds above 2 MB, the full file otherwise), and setListener wires the
 * back area, the tap-to-toggle top bar and the operation popup. Each path built from the file name
 * passes isInside before it is written or deleted. The download callbacks show and hide the
 * progress dialog by sending two message codes to the shared Handler.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.BenchFileCombine;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.BenchDetailOperationPop;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalBitmap;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLEncoder;

import org.apache.commons.codec.DecoderException;

public class BenchFileDetailAct extends Activity {
	/**
	 * Local display copy under targetDir/<resourceId>/; assigned in init before the containment
	 * check, which is why deleteResource checks it again before deleting.
	 */
	private File tempf;
	private RelativeLayout topBar;
	private LinearLayout backLin;
	private Button operationBtn, backBtn;
	private TextView fileName;
	private ImageView fileDetailIv;
	private BenchFileCombine benchFile;
	private FinalBitmap finalBitmap;
	private Context context = this;
	private Intent intent;
	/**
	 * True while the top bar is visible; flipped by each tap on the image.
	 */
	private boolean visibility_Flag = false;
	private BenchDetailOperationPop mpopWindow;
	private IProgressDialog proDialog;
	private FinalHttp finalHttp;
	private Boolean flag = false;
	/**
	 * Set only when the cached file already existed in init; bitmaps decoded in the download
	 * callbacks are not stored here, so the recycle steps leave them alone.
	 */
	private Bitmap bitMap;
	private CheckNetwork online;

	public static File sdCardDir = Environment.getExternalStorageDirectory();
	/**
	 * Root for all cached files: each resource gets a subfolder named by its id, and originals go
	 * one level deeper in "原图/".
	 */
	public static String targetDir = sdCardDir.getPath() + "/Vbuluo2.0/files/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bench_file_detail);
		finalBitmap = FinalBitmap.create(context);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);

		// The launching Intent must carry a BenchFileCombine under "file"; with no extras at all
		// getExtras() returns null and this line throws.
		benchFile = (BenchFileCombine) getIntent().getExtras().get("file");
		// Kept so deleteResource can return it through setResult.
		intent = getIntent();
		init();
		setListener();
	}

	private void init() {

		topBar = (RelativeLayout) findViewById(R.id.file_detail_top_bar_Lin);
		// The params are edited in place, so the top bar's parent must be a LinearLayout or this
		// cast fails.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topBar.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		operationBtn = (Button) findViewById(R.id.file_oper_pop_btn);

		// The popup gets the handler and the file; its text-view listeners are attached later,
		// each time the operation button is pressed.
		mpopWindow = new BenchDetailOperationPop(context, operationBtn, handler, benchFile);

		fileName = (TextView) findViewById(R.id.file_detail_name);
		fileDetailIv = (ImageView) findViewById(R.id.file_detail);

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		String path = targetDir + benchFile.getResourceId() + "/";
		Utils.createSDCardDir(path);
		// Example: resource id 42 and name " a.jpg " give targetDir + "42/a.jpg"; the name can
		// still hold "../", hence the check that follows.
		final String target = path + benchFile.getName().trim();
		tempf = new File(target);
		// If the name escapes the folder, init returns without showing or downloading anything,
		// though setListener still runs afterwards.
		if (!isInside(new File(path), tempf)) {
			return;
		}
		if (tempf.exists()) { 

			bitMap = decodeFile(target);
			fileDetailIv.setImageBitmap(bitMap);
		} else {
			// Bytes to megabytes rounded to two places: 2,200,000 bytes is 2.098, rounded 2.10,
			// above 2, so the variant is fetched; 2,100,000 bytes is 2.0027, rounded 2.00, so the
			// full file is fetched.
			double sizem = benchFile.getResourceSize() / (1024.0 * 1024);
			BigDecimal bg = new BigDecimal(sizem);
			double fileSize = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (fileSize > 2) {

				// The variant is saved at the same target path as a full download, so later visits
				// decode this smaller copy from the cache.
				String url = buildQiniuThumbnailUrl(benchFile);

				finalHttp.download(url, target, new AjaxCallBack<File>() {
					@Override
					public void onSuccess(File t) {
						// The dialog appears only once the download has finished and is dismissed
						// 1000 ms later; nothing is shown while the transfer runs.
						handler.sendEmptyMessage(SHOWDIALOG);
						ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载成功！");
						Bitmap bitmap = decodeFile(target);
						fileDetailIv.setImageBitmap(bitmap);
						handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						handler.sendEmptyMessage(SHOWDIALOG);
						ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
						handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
						super.onFailure(t, errorNo, strMsg);
					}
				});
			} else {
				 
				// Small files are fetched whole straight into the display cache path.
				String url = buildQiniuUrl(benchFile);
				finalHttp.download(url, target, new AjaxCallBack<File>() {
					@Override
					public void onSuccess(File t) {
						handler.sendEmptyMessage(SHOWDIALOG);
						ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载成功！");
						Bitmap bitmap = decodeFile(target);
						fileDetailIv.setImageBitmap(bitmap);
						handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						handler.sendEmptyMessage(SHOWDIALOG);
						ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
						handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
						super.onFailure(t, errorNo, strMsg);
					}
				});
 
			}
		}

	}

	private void setListener() {
		backLin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() does not destroy the activity at once, so the bitmap can still be
				// released here; the view is cleared first so it never draws a recycled bitmap.
				finish();
				if (bitMap != null && !bitMap.isRecycled()) {
					fileDetailIv.setImageBitmap(null);
					bitMap.recycle();

				}
				System.gc();

			}
		});
		fileDetailIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file name is set again each time the bar is shown.
				if (visibility_Flag == false) {
					topBar.setVisibility(View.VISIBLE);
					fileName.setText(benchFile.getName());
					visibility_Flag = true;
				} else {
					topBar.setVisibility(View.INVISIBLE);
					visibility_Flag = false;
				}
			}
		});
		operationBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mpopWindow.ShowWin();
				// Listeners are set anew on each popup open, replacing the previous ones rather
				// than adding to them.
				mpopWindow.downloadPhotoTex.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is shown first; every branch below, including both callbacks,
						// sends REMOVEDIALOG to hide it.
						handler.sendEmptyMessage(SHOWDIALOG);
						// Originals go to their own subfolder so they never overwrite the display
						// copy.
						String path = targetDir + benchFile.getResourceId() + "/原图/";
						Utils.createSDCardDir(path);
						final String target = path + benchFile.getName().trim();
						File file = new File(target);
						if (!isInside(new File(path), file)) {
							ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
							handler.sendEmptyMessage(REMOVEDIALOG);
						} else if (file.exists()) {
							Toast.makeText(context, "原图已存在", Toast.LENGTH_SHORT).show();
							handler.sendEmptyMessage(REMOVEDIALOG);
						} else {
							
							String url = buildQiniuUrl(benchFile);
							finalHttp.download(url, target, new AjaxCallBack<File>() {
								@Override
								public void onSuccess(File t) {
									ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载成功！");
									handler.sendEmptyMessage(REMOVEDIALOG);
									super.onSuccess(t);
								}

								@Override
								public void onFailure(Throwable t, int errorNo, String strMsg) {
									ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
									super.onFailure(t, errorNo, strMsg);
									handler.sendEmptyMessage(REMOVEDIALOG);
								}
							});
						}
						// The popup closes at once while any download continues in the background.
						mpopWindow.dismiss();
					}
				});
				mpopWindow.deletePhotoTex.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("温馨提示");
						builder.setMessage("您的确定要删除该文件吗？");
						builder.setIcon(android.R.drawable.ic_dialog_info);

						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The server delete runs first. Both local copies are removed only
								// after it succeeds and after passing the same containment check
								// used when they were written.
								deleteResource();
							}
						});
						// Cancelling only closes the dialog.
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder.create().show();
						mpopWindow.dismiss();

					}
				});
			}
		});
	}
	/**
	 * Canonical paths resolve ".." and symbolic links, and the appended separator stops a sibling
	 * such as "420/x" matching folder "42": "../43/a.jpg" under ".../42/" resolves to
	 * ".../43/a.jpg" and fails. The folder itself also fails, and any IOException counts as
	 * outside.
	 */
	private static boolean isInside(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * The URL is encoded only if some character is above 127; URLEncoder then escapes the whole
	 * string, so ":" and "/" are restored and "+" becomes "%20". After one pass every character is
	 * ASCII, so the loop never encodes twice; an all-ASCII URL is returned unchanged.
	 */
	private String buildQiniuUrl(BenchFileCombine file) {
		String QiniuUrl = "https://files.example/" + file.getPlatpara();
		for (int i = 0; i < QiniuUrl.length(); i++) {
			if (QiniuUrl.charAt(i) > 127) {// 中文
				try {
					QiniuUrl = URLEncoder.encode(QiniuUrl, "utf-8");
					QiniuUrl = QiniuUrl.replaceAll("\\+", "%20");
					QiniuUrl = QiniuUrl.replaceAll("%3A", ":").replaceAll("%2F", "/");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.v("qiniurl", QiniuUrl);
			}
		}
		return QiniuUrl;
	}
	private String buildQiniuThumbnailUrl(BenchFileCombine file) {
		// Same as buildQiniuUrl but with a query asking the service for a 500 by 500 image, so "?"
		// is restored as well to keep the query separate from the path.
		String QiniuUrl = "https://files.example/" + file.getPlatpara() + "?imageView2/1/w/500/h/500";
		for (int i = 0; i < QiniuUrl.length(); i++) {
			if (QiniuUrl.charAt(i) > 127) {// 中文
				try {
					QiniuUrl = URLEncoder.encode(QiniuUrl, "utf-8");
					QiniuUrl = QiniuUrl.replaceAll("\\+", "%20");
					QiniuUrl = QiniuUrl.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.v("qiniurl", QiniuUrl);
			}
		}
		return QiniuUrl;
	}
	/**
	 * 加载本地图片
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap getLoacalBitmap(String url) {
		// Returns null when the file is missing or cannot be decoded; the stream is closed either
		// way.
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				bitmap = BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	public Bitmap decodeFile(String filePath) {
		Bitmap b = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		// First pass reads only the image size so the sample factor can be chosen before any
		// pixels are allocated.
		opts.inJustDecodeBounds = true;
		// 只读取图片尺寸
		if (filePath != null) {
			BitmapFactory.decodeFile(filePath, opts);
		}
		int picwidth = opts.outWidth;
		int picheight = opts.outHeight;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int screenW = display.getWidth();
		int screenH = display.getHeight();
		opts.inSampleSize = 1;
		// The longer side is compared with the matching screen side: a 3000x2000 image on a
		// 1080x1920 screen gives 3000 / 1080 = 2. Integer division rounds down and the decoder
		// uses powers of two, so the result can still exceed the screen.
		if (picwidth > picheight) {
			if (picwidth > screenW)
				opts.inSampleSize = picwidth / screenW;
		} else {
			if (picheight > screenH)
				opts.inSampleSize = picheight / screenH;
		}

		// 通过反射设置 inNativeAlloc
		try {
			// Where the field does not exist, the exception is only logged and decoding goes on
			// without it.
			Field inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
			try {
				inNativeAlloc.setBoolean(opts, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}
		// Must be reset, or the second decode would again return no bitmap.
		opts.inJustDecodeBounds = false;

		// An OutOfMemoryError is swallowed, leaving b null, so the caller's ImageView gets null.
		try {
			if (filePath != null) {
				b = BitmapFactory.decodeFile(filePath, opts);
			}
		}

		catch (java.lang.OutOfMemoryError e) {

		}
		return b;
	}
	private void deleteResource() {
		String finalUrlString = null;
		try {
			// The delete endpoint is signed with the stored access token and secret; objectId and
			// objectType are sent as fixed values.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN_V4 + "/res/delete/" + benchFile.getResourceId() + "?objectId=0&objectType=NONE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// Re-checked here because tempf was built before init's own check.
				if (isInside(new File(targetDir + benchFile.getResourceId() + "/"), tempf)) {
					deleteFile(tempf);
				}
				String path = targetDir + benchFile.getResourceId() + "/原图/";
				Utils.createSDCardDir(path);
				final String target = path + benchFile.getName().trim();
				File file = new File(target);
				if (isInside(new File(path), file)) {
					deleteFile(file);
				}
				// Set before finish() so the caller receives this code and the original intent.
				setResult(Setting.SETTING_DELETE_RESOURCE_RESULT, intent);
				if (bitMap != null && !bitMap.isRecycled()) {
					bitMap.recycle();
				}
				System.gc();
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * Recursive: a folder's children are deleted first, then the folder; a path that does not
	 * exist only shows the success toast, so each absent copy in deleteResource shows it.
	 */
	public void deleteFile(File file) {
		if (file.exists()) { 
			if (file.isFile()) { 
				file.delete();
			} else {
				if (file.isDirectory()) { 
					File files[] = file.listFiles();
					if (files == null || files.length == 0) {
						file.delete();
						return;
					}
					for (int i = 0; i < files.length; i++) { 
						deleteFile(files[i]);
					}
				}
				file.delete();
			}
		} else {
			Toast.makeText(context, "文件删除成功！", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Message codes understood only by the handler below.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	/**
	 * Created with the activity on the main thread, so the dialog is shown and hidden there even
	 * when messages come from download callbacks.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			default:
				break;

			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled here; repeats from a held key go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (bitMap != null && !bitMap.isRecycled()) {
				fileDetailIv.setImageBitmap(null);
				bitMap.recycle();
				System.gc();
				Log.v("KEYBACK", "RECYCLE");
			}
			finish(); 
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
