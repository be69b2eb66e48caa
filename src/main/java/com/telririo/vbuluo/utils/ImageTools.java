/*
 * Loads images from file paths into Android bitmaps, turning them upright when the EXIF
 * orientation tag is 6 (a 90° clockwise turn) and scaling them to the screen width, a fixed width
 * or box, or a byte budget. Several loaders first read only the bounds with inJustDecodeBounds,
 * pick an inSampleSize, then decode and build the result through one Matrix holding rotation
 * followed by scale, applied by Bitmap.createBitmap. Screen sizes come from Setting.disW and
 * Setting.disH. corvert2LocalImg writes its result back over the source file as JPEG, and the
 * static bitmap field is written only by the two-argument getFinalImage.
 */
package com.telririo.vbuluo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {
	/**
	 * Cleared and reassigned on each call to getFinalImage(String, Options); it holds the decoded
	 * source before rotation and scaling.
	 */
	public static Bitmap bitmap=null;
	/**
	 * 指定宽高放大图片
	 * 
	 * @param pBitmap
	 * @param pW
	 * @param pH
	 * @return
	 */
	public static Bitmap zoomBitmap(Bitmap pBitmap, int pW, int pH) {
		int _width = pBitmap.getWidth();
		int _heigth = pBitmap.getHeight();
		// Each axis has its own factor, so the output is exactly pW by pH and the aspect ratio may
		// change: 200x100 to 100x100 gives 0.5 and 1.0.
		float _ScaleW = (float) pW / (float) _width;
		float _ScaleH = (float) pH / (float) _heigth;
		Matrix _Matrix = new Matrix();
		// 创建缩放图片的 插值算法
		_Matrix.setScale(_ScaleW, _ScaleH);
		Bitmap _ZoomBitmap = null;
		_ZoomBitmap = Bitmap.createBitmap(pBitmap, 0, 0, _width, _heigth,
				_Matrix, true);
		return _ZoomBitmap;
	}
	
	public static Bitmap getFinalImage(String imagePath){
		Bitmap newBm=null;
		// decodeFile returns null for a missing or undecodable file, and the method then returns
		// null.
		Bitmap bm = BitmapFactory.decodeFile(imagePath);	
		if (bm!=null) {
			//读取图片的角度
			String orientation="";
			try {
				ExifInterface exif = new ExifInterface(imagePath) ;
				if(exif != null){
					// An IOException leaves orientation empty, and a missing tag returns null; the
					// literal-first equals below treats both as no rotation.
					orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	
				}
	
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			int width = bm.getWidth();
			int height = bm.getHeight();
			
			Matrix matrix = new Matrix();
			//EXIF方向为6时旋转90度
			if("6".equals(orientation)){
				matrix.postRotate(90);
				Utils.showMsg(90);
			}
			// A 90° rotation swaps the sides, so a 4000x3000 source comes out 3000x4000.
			newBm=Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		}
		return newBm;
	}
	
	public static Bitmap getFinalImage(String imagePath,BitmapFactory.Options options){
		Bitmap newBm=null;	
		File dF = new File(imagePath);
		if(bitmap!=null){
			bitmap=null;
		}
		// Files over 300 KB (307200 bytes) are decoded with the caller's options; smaller files
		// are decoded with the fresh opts object.
		if (dF.length() > 300*1024) {
			bitmap = BitmapFactory.decodeFile(imagePath, options);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(imagePath, opts);
		}
		if (bitmap!=null) {
			//读取图片的角度
			String orientation="";
			try {
				ExifInterface exif=new ExifInterface(imagePath);
				if(exif != null){
					orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				}
	
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Matrix matrix = new Matrix();
			Utils.showMsg(orientation+"<-model");
			if("6".equals(orientation)){
				matrix.postRotate(90);
			}
			// Scales to the screen width only when Setting.disH is exactly 1280, with the factor
			// taken from the width before rotation.
			if (Setting.disH == 1280) {
				float scale = (float) Setting.disW / (float) width;
				matrix.postScale(scale, scale);
			}
			newBm=Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		return newBm;
	}
	
	/**
	 * 按屏幕宽度缩放后覆盖保存
	 * @param imagePath
	 */
	public static void corvert2LocalImg(String imagePath){
		// A missing file leaves the method doing nothing; a decode failure returns before the file
		// is opened for writing, so the file stays as it was.
		File f = new File(imagePath);
		if (f.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(imagePath);	
			if (bm!=null) {
				//读取图片的角度
				String orientation="";
				try {
					ExifInterface exif=new ExifInterface(imagePath);
					if(exif != null){
						orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					}
		
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				int width = bm.getWidth();
				int height = bm.getHeight();
	
				Matrix matrix = new Matrix();
				if("6".equals(orientation)){
					matrix.postRotate(90);
					Utils.showMsg(90);
				}
				
				// The scale comes from the width after rotation. For example, disW 720 and width
				// 1440 give 0.5. After a 90° turn the pre-rotation height is used instead.
				float scale = (float)Setting.disW/(float) ("6".equals(orientation) ? height : width);
				Utils.showMsg("newWidth->"+(float)Setting.disW);
				Utils.showMsg("scale->"+scale);
				matrix.postScale(scale, scale);

				bm=Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
			}	
			
			if (bm == null) {
				return;
			}
			FileOutputStream fOut = null;
			try {
				// Opening the stream truncates the file, so the old bytes are gone before the JPEG
				// at quality 100 is written.
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
	
			try{
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			}catch(Exception e){
				Utils.showMsg("文件不存在");
			}
			try {
				fOut.flush();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (bm != null){
				try{
					bm.recycle();
					bm = null;
					System.gc();
				}catch(Exception e){
				}
			}
		}
		
	}
	//缩小图片
	 public static Bitmap decodeFile(File f){
	        Bitmap b = null;
	        try {
	            //Decode image size
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;

	            FileInputStream fis = new FileInputStream(f);
	            // The first pass with inJustDecodeBounds only fills outWidth and outHeight; the
	            // stream is then closed and the file reopened for the real decode.
	            BitmapFactory.decodeStream(fis, null, o);
	            closeStream(fis);

	            int width_tmp=o.outWidth;
	            int height_tmp =o.outHeight;
	            Utils.showMsg(width_tmp+"  "+height_tmp);
	            Log.w("===",width_tmp+"  "+height_tmp);
	            int scale=1;

	            // scale grows by one per halving, not by doubling: 1000x800 halves three times to
	            // 125x100 and gives 4. The decoder rounds inSampleSize down to a power of two, so
	            // a 3 acts as 2.
	            while(width_tmp/2>90||height_tmp/2>120){
	                width_tmp /=2;
	                height_tmp/=2;
	                scale++;
	                Log.w("===",scale+"''"+width_tmp+"  "+height_tmp);
	            }

	            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	            decodeOptions.inSampleSize=scale;
	            FileInputStream decodeInput = new FileInputStream(f);
	            b = BitmapFactory.decodeStream(decodeInput, null, decodeOptions);
	            closeStream(decodeInput);
	        } catch (FileNotFoundException e) {

	        }

	        // A missing file is caught silently and leaves b null.
	        return b;
	    }
	public static Bitmap setSize(Bitmap imageBmp,String imagePath){
		Bitmap newBm=null;
		if (imageBmp!=null) {
			//读取图片的角度
			String orientation="";
			try {
				ExifInterface exif=new ExifInterface(imagePath);
				if(exif != null){
					orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				}
	
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			int width = imageBmp.getWidth();
			int height = imageBmp.getHeight();
			
			Matrix matrix = new Matrix();
			if("6".equals(orientation)){
				matrix.postRotate(90);
				Utils.showMsg(90);
			}
			// 若图片大于指定宽度
			// 进行压缩，否则不变
			int curWidth=100;
			// The test uses the width before rotation, so with orientation 6 the output ends up
			// 100 px tall rather than wide; e.g. a width of 400 gives 0.25.
			if (width > curWidth) {
				float scale = (float) curWidth / width;
				Utils.showMsg("scale->"+scale);
				matrix.postScale(scale, scale);
			} else
				matrix.postScale(1, 1);
			newBm=Bitmap.createBitmap(imageBmp, 0, 0, width, height, matrix, true);
		}
		return newBm;
		
	}	
	/**
	 * 根据屏幕宽度，等比例缩放图片
	 * @param imageBmp 
	 * @param curWidth
	 * @param imagePath
	 * @return
	 */
	public static Bitmap getWidthBmp(Bitmap imageBmp ,int curWidth,String imagePath) {
		Bitmap newBm = null;
		
		if (imageBmp == null)
			return newBm;
		// 获得图片的宽高
		float width = imageBmp.getWidth();
		float height = imageBmp.getHeight();
		
		Utils.showMsg("原始:width->"+width+"\n原始:height->"+height);
		// 计算缩放比例
		float scaleWidth;
		float scaleHeight;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		String orientation="";
		//读取图片的角度
		try {
			ExifInterface exif=new ExifInterface(imagePath);
			if(exif != null){
				orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if("6".equals(orientation)){
			matrix.postRotate(90);
		}
		// 按curWidth等比例缩放
			scaleWidth = curWidth / width;
			scaleHeight = curWidth / width;
			Utils.showMsg("宽系数->"+scaleWidth);
			Utils.showMsg("高系数->"+scaleHeight);
			matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		newBm = Bitmap.createBitmap(imageBmp, 0, 0, (int) width, (int) height,
				matrix, true);
		Utils.showMsg("生成:width->"+newBm.getWidth());
		Utils.showMsg("生成:height->"+newBm.getHeight());
		return newBm;
	}
	/**
	 * 根据屏幕宽度，等比例缩放图片
	 * @param fileName
	 * @return
	 */
	public static Bitmap getWidthBmp(String fileName ) {
		Bitmap newBm = null;;
		BitmapFactory.Options opts = null;
		
		try {
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(fileName);
			BitmapFactory.decodeStream(fis, null, opts);
			closeStream(fis);
		
			int width_tmp=opts.outWidth;
	        int height_tmp=opts.outHeight;
	        
	        Utils.showMsg(width_tmp+"  "+height_tmp);
	        
	        // Integer division, so 1440 px wide with disW 720 gives 4; a result of 0 or 1 decodes
	        // at full size, and Setting.disW must not be 0. The decoded bitmap is then scaled to
	        // disW / 2, or stays null if decoding failed.
	        int scale=opts.outWidth*2/Setting.disW;
	
	        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	        decodeOptions.inSampleSize=scale;
	
	        Utils.showMsg("width_tmp->"+width_tmp);
	        
	        FileInputStream decodeInput = new FileInputStream(fileName);
	        Bitmap decoded = BitmapFactory.decodeStream(decodeInput, null, decodeOptions);
	        closeStream(decodeInput);
	        newBm=ImageTools.getWidthBmp(decoded,Setting.disW/2,fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return newBm;
	}
	/**
	 * 按指定宽高缩放图片
	 * @param fileName
	 * @param pw
	 * @param ph
	 * @return Bitmap
	 */
	public static Bitmap getZoomBmp(String fileName,int pw,int ph) {
		Bitmap tmpBitmap=null;
		BitmapFactory.Options o = null;
		
		try {
			o = new BitmapFactory.Options();
			// The fixed quarter sample only reduces decode memory; zoomBitmap then stretches to
			// exactly pw by ph.
			o.inSampleSize=4;
			FileInputStream fis = new FileInputStream(fileName);
			tmpBitmap=BitmapFactory.decodeStream(fis, null, o);
			closeStream(fis);
			if (tmpBitmap != null) {
				tmpBitmap=ImageTools.zoomBitmap(tmpBitmap,pw,ph);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return tmpBitmap;
	}
	/**
	 * 压缩图片 
	 * @param fileName
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap getZoomBtm(String fileName,int newWidth,int newHeight){
		Bitmap bm=null;
		
		try {
			// The source is recycled in finally after the scaled copy is made, unless the copy is
			// the source itself.
			FileInputStream fis = new FileInputStream(fileName);
			bm=BitmapFactory.decodeStream(fis);
			closeStream(fis);
			// If decoding fails, bm is null and getWidth throws NullPointerException, which passes
			// to the caller after finally runs.
			int width = bm.getWidth();
	    	int height =  bm.getHeight();
	    	float scaleWidth = ((float) newWidth) / width;
	    	float scaleHeight = ((float) newHeight) / height;
	    	Matrix matrix = new Matrix();
	    	matrix.postScale(scaleWidth, scaleHeight);
				Bitmap scaled = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
				// For example, newWidth and newHeight equal to the source size give an identity
				// matrix, in which case createBitmap can hand back bm itself.
				if (scaled == bm) {
					bm = null;
				}
				return scaled;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if (bm != null) {
				bm.recycle();
			}
	    	bm = null;
			System.gc();
		}
		return null;
	}

	
	private static void closeStream(FileInputStream in) {
		try {
			// in must not be null; close failures are only printed.
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//压缩
    public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The first pass at quality 75 is kept if it is at most 100 KB; otherwise the loop
		// re-encodes at 100, 90, 80 and so on until the size drops under the limit. The pixel size
		// never changes, only the JPEG quality.
		image.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		int options = 100;
		while ( baos.toByteArray().length / 1024>100) {
			baos.reset(); 
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		return bitmap;
	}

	public static Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// With a missing or unreadable file outWidth and outHeight stay negative, both branches
		// below are skipped and be stays 1.
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 目标高和宽
		float hh = 400f;// 这里设置高度为400f
		float ww = 240f;// 这里设置宽度为240f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// A square image uses the width branch. For example, 1200x800 gives
		// be = 5.
		if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		// The decoder rounds be down to a power of two, so the be = 5 case reads 1200x800 as
		// 300x200.
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		// compressImage needs a non-null bitmap, so an undecodable path throws
		// NullPointerException there.
		return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}
	    
	    
	    
}
