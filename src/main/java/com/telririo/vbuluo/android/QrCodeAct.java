/*
 * Turns the invite link from the intent into a QR code bitmap shown on screen, and writes that
 * same bitmap as a PNG when the save button is pressed. Without a link, or when encoding fails,
 * qrBitmap stays null and the save button does nothing.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the community invite link (extra "invite_url") as a QR code, and saves it as a PNG on the
 * storage card.
 */
public class QrCodeAct extends Activity {
	/**
	 * Kept so that saving writes exactly the bitmap on screen.
	 */
	private Bitmap qrBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_layout);
		RelativeLayout topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.c_name_tv)).setText(SpUtils.getCummunityName());

		String inviteUrl = getIntent().getStringExtra("invite_url");
		if (inviteUrl != null && inviteUrl.length() > 0) {
			try {
				// 240 dip converted to pixels gives a square code of the same physical size on
				// every density.
				qrBitmap = createQrBitmap(inviteUrl, DensityUtil.dip2px(this, 240));
				((ImageView) findViewById(R.id.qr_img)).setImageBitmap(qrBitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
		findViewById(R.id.save_qr_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveQrBitmap();
			}
		});
	}

	/** QRCodeWriter → BitMatrix → a black-on-white bitmap of size × size pixels. */
	public static Bitmap createQrBitmap(String content, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A one-module margin leaves a thin white border, and the UTF-8 character set lets
		// non-ASCII links be encoded.
		hints.put(EncodeHintType.MARGIN, 1);
		// QRCodeWriter scales the code to the requested size, so the width and height read below
		// normally equal size.
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major layout: pixel (x, y) sits at y * width + x, so (3, 2) in a 240-wide
				// matrix is index 483.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** Writes the code to 外部存储/Vbuluo2.0/qrcode/invite-{time}.png. */
	private void saveQrBitmap() {
		if (qrBitmap == null) {
			return;
		}
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Vbuluo2.0/qrcode";
		// The folder is created first so that opening the stream does not fail on a missing
		// directory.
		Utils.createSDCardDir(dir);
		// A name stamped with the time keeps each save from overwriting the previous one.
		File file = new File(dir, "invite-" + DateUtils.getNowStr() + ".png");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect for this format.
			qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			ShowToastMsgUtils.showTaskQueueMsg(this, 1000, "二维码已保存：" + file.getPath());
		} catch (IOException e) {
			// Reached when the file cannot be opened, for example when the storage is not
			// writable.
			ShowToastMsgUtils.showTaskQueueMsg(this, 1000, "二维码保存失败！");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
