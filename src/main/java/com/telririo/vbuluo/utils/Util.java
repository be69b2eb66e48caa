/*
 * Encodes a bitmap as PNG bytes; PNG ignores the quality of 100, and recycling waits until
 * compress has read the pixels.
 */
package com.telririo.vbuluo.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/** 位图转为 PNG 字节（分享缩略图用），needRecycle 时随后回收位图 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
