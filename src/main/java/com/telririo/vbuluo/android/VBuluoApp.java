/*
 * Sets up process-wide state when the application starts. It records itself for getInstance,
 * creates the shared FinalBitmap loader, decodes two placeholder bitmaps, and creates three
 * directories under external storage.
 */
package com.telririo.vbuluo.android;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.afinal.FinalBitmap;
import com.telririo.vbuluo.utils.afinal.FinalDb;

import java.io.File;

public class VBuluoApp extends Application {

	private static VBuluoApp instance;
	public static FinalBitmap mPhotoBitmap = null;
	public static Bitmap loadingBt = null;
	public static Bitmap loadingNoteIconBt = null;
	/**
	 * Resolved once when the class loads, before onCreate runs.
	 */
	public static File sdCardDir = Environment.getExternalStorageDirectory();
	private FinalDb db = null;

	@Override
	public void onCreate() {
		instance = this;
		mPhotoBitmap = FinalBitmap.create(this);
		loadingBt = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
		loadingNoteIconBt = BitmapFactory.decodeResource(getResources(), R.drawable.note_icon);
		// Each directory path is the external storage path with a Setting suffix appended.
		String atachmentDirString = sdCardDir.getPath() + Setting.ATTACHMENT_DIR_NAME;
		String folderDirString = sdCardDir.getPath() + Setting.FOLDER_DIR_NAME;
		String fileDirString = sdCardDir.getPath() + Setting.FILE_DIR_NAME;
		Utils.createSDCardDir(folderDirString);
		Utils.createSDCardDir(fileDirString);
		Utils.createSDCardDir(atachmentDirString);
		super.onCreate();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static VBuluoApp getInstance() {
		return instance;
	}

}
