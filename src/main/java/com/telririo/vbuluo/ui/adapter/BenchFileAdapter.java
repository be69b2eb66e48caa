/*
 * Lists the entries of a file bench, where each combined entry is either a folder or a file.
 * Folders show a text label, an indented name and a creation time. Image files load a thumbnail
 * through FinalBitmap, either from a URL built from the entry's platform parameter or from a
 * thumbnail URL signed by HmacUtil with the stored access token and secret. Other files show their
 * extension as text. Rows only come from the combine list, which only the first constructor and
 * refresh(items) set; after the other constructors the list has zero rows until refresh(items) is
 * called.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.BenchFile;
import com.telririo.vbuluo.model.BenchFileCombine;
import com.telririo.vbuluo.model.BenchFileFolder;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalBitmap;
import com.telririo.vbuluo.utils.afinal.FinalHttp;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

public class BenchFileAdapter extends BaseAdapter {
	private Context mContext;
	private FinalBitmap finalBitmap;
	private InputStream inputStream = null;
	private ArrayList<BenchFile> files;
	Handler handler = null;
	protected LayoutInflater mInflater;
	ViewHolder holder = null;
	private Bitmap bmUserImage;
	private URL userImageUrl;
	private FinalHttp finalHttp;
	private ArrayList<BenchFileFolder> folders;
	private ArrayList<BenchFileCombine> combine;
	/**
	 * Static values are computed once when the class loads; targetDir already ends in "/", so the
	 * path built in getView ends in "files//".
	 */
	public static File sdCardDir = Environment.getExternalStorageDirectory();
	public static String targetDir = sdCardDir.getPath() + "/Vbuluo2.0/files/";

	public BenchFileAdapter(ArrayList<BenchFileCombine> infos, Context context) {
		this.combine = infos;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		finalHttp = new FinalHttp();
		finalBitmap = FinalBitmap.create(context);
		Log.v("combine",combine.toString());
	}
	public BenchFileAdapter(ArrayList<BenchFile> gro, Context context, Handler h) {
		this.files = gro;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		finalHttp = new FinalHttp();
		finalBitmap = FinalBitmap.create(context);
		handler = h;
	}
	public BenchFileAdapter(ArrayList<BenchFile> gro, Context context, Handler h, ArrayList<BenchFileFolder> forgro) {
		this.files = gro;
		this.folders = forgro;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		finalHttp = new FinalHttp();
		finalBitmap = FinalBitmap.create(context);
		handler = h;
	}
	
	@Override
	public int getCount() {
		// A null combine list yields an empty list view instead of an exception.
		return combine == null ? 0 : combine.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	 @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	 	if (convertView == null) {
	 		holder = new ViewHolder();
	 		convertView = mInflater.inflate(R.layout.bench_file_list_ltem, null);
	 		holder.thum_layout = (RelativeLayout) convertView.findViewById(R.id.thumbnail_layout);
	 		holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
	 		holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
	 		holder.file_capacity = (TextView) convertView.findViewById(R.id.file_capacity);
	 		holder.create_time = (TextView) convertView.findViewById(R.id.create_time);
	 		holder.thumbnail_1 = (TextView) convertView.findViewById(R.id.thumbnail_1);
	 		convertView.setTag(holder);
	 	} else {
	 		// A recycled row is reset to the file layout before binding: thumbnail cleared and
	 		// shown, text label hidden, and name margin zeroed, so an earlier folder's indent or
	 		// image does not carry over.
	 		holder = (ViewHolder) convertView.getTag();
	 		holder.thumbnail.setImageBitmap(null);
	 		holder.thumbnail.setVisibility(View.VISIBLE);
	 		holder.thumbnail_1.setVisibility(View.GONE);
	 		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.file_name.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			holder.file_name.setLayoutParams(params);
	 	}
	 	// A type value of 0 is treated as a folder, and every other value as a file.
	 	BenchFileCombine fileCombine = combine.get(position);
	 	//type==0  folder
		if (fileCombine.getType()==0) {
				holder.thumbnail.setVisibility(View.GONE);
				holder.thumbnail_1.setVisibility(View.VISIBLE);
				holder.thumbnail_1.setText("文件夹");
				holder.file_name.setText(fileCombine.getName());
		 		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.file_name.getLayoutParams();
		 		// The name is moved 10dp right of the folder label; at density 2.0 that is 20 px.
		 		int margin = dip2px(mContext , 10);
		 		params.setMargins(margin, 0, 0, 0);
		 		holder.file_name.setLayoutParams(params);
		 		holder.create_time.setText(DateUtils.parseTimeToStr(fileCombine.getCreateTime()));
		 		holder.file_capacity.setText("");
	 	 // file
		}else { 
				// The extension is compared exactly, with no dot and in lower case, so "JPG" falls
				// through to the branch that shows the extension as text.
				if ((fileCombine.getExtension().equals("jpg"))||(fileCombine.getExtension().equals("png"))||fileCombine.getExtension().equals("jpeg")||fileCombine.getExtension().equals("gif")||fileCombine.getExtension().equals("bmp")) {
					// Entries with platform value 5 use the URL from buildUrl; all others use a
					// signed thumbnail URL built from the resource id.
					boolean hasqiniu = fileCombine.getPlatform() == 5;
					if (hasqiniu) {
						String finalUrl = buildUrl(fileCombine);
						finalBitmap.display(holder.thumbnail,finalUrl);
					}else{
						 String path = targetDir + "/";
		                 Utils.createSDCardDir(path);
		                 // The trimmed file name under targetDir is passed to FinalBitmap as its
		                 // disk cache path for this load.
		                 String targetName = path + fileCombine.getName().trim();
						String finalUrlString = null;
		  				// If signing throws, finalUrlString stays null and display is still called
		  				// with it.
		  				try {
		  					finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.VBULUO_DOMIAN+"/hzthumbnail"+ fileCombine.getResourceId());
		  				} catch (UnsupportedEncodingException e) {
		  					e.printStackTrace();
		  				} catch (DecoderException e) {
		  					e.printStackTrace();
		  				}
		  				 // These settings change the adapter's single FinalBitmap instance, so
		  				 // they are applied again before each of these loads.
		  				 finalBitmap.configBitmapLoadThreadSize(30);
		  		         finalBitmap.configDiskCachePath(targetName);
		  		         finalBitmap.display(holder.thumbnail, finalUrlString);	
					}
				}else{
				  	holder.thumbnail.setVisibility(View.GONE);
					holder.thumbnail_1.setVisibility(View.VISIBLE);
					String typeString = fileCombine.getExtension();
					holder.thumbnail_1.setText(typeString);
				}
				holder.file_name.setText(fileCombine.getName());
				// Bytes are divided by 1024 and rounded half-up to 2 decimals. 512000 bytes shows
				// "500.0 KB", and 2097152 bytes becomes 2048.0 KB and then "2.0 M". From 1000 KB
				// to just under 1024 KB the size shows below 1 M, so 1000 KB shows "0.98 M".
				BigDecimal b = new BigDecimal(fileCombine.getResourceSize()/1024.);
				double size = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
		        if (size < 1000) {
		        	holder.file_capacity.setText(String.valueOf(size) + " KB");
		        } else {
		        	BigDecimal a = new BigDecimal(size/1024.);
					double size1 = a.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
		        	holder.file_capacity.setText(String.valueOf(size1) + " M");
		        }
		        holder.create_time.setText(DateUtils.parseTimeToStr(fileCombine.getCreateTime()));
			}
		return convertView;
	}
	/**
	 * The URL is the fixed prefix, the platform parameter, and a resize request for 70 by 50. If
	 * any character is above 127, the whole URL is percent-encoded as UTF-8, with spaces as %20
	 * and ":", "/" and "?" put back, so "é" becomes %C3%A9. After that every character is ASCII,
	 * so the loop does not encode again. A URL with only ASCII characters is returned unencoded,
	 * spaces included.
	 */
	private String buildUrl(BenchFileCombine file) {
         String QiniuUrl = "https://image-storage.example/"+file.getPlatpara()
                 +"?imageView2/1"+"/w/70/h/50";
         
         for (int i=0;i<QiniuUrl.length();i++) {
                if (QiniuUrl.charAt(i)>127) {
                       // 含有中文，所以要转码
                       try {
                              QiniuUrl = URLEncoder.encode(QiniuUrl,
                                           "utf-8").replaceAll("\\+","%20");
                              QiniuUrl = QiniuUrl.replaceAll("%3A",":")
                                           .replaceAll("%2F","/")
                                           .replaceAll("%3F","?");
                       } catch (UnsupportedEncodingException e) {
                              e.printStackTrace();
                       }
                }
         }
         Log.v("qiniurl",QiniuUrl);
         return QiniuUrl;
  }
	/**
	 * Adding 0.5 before the int cast rounds positive results to the nearest pixel; 3dp at density
	 * 1.5 is 4.5 + 0.5, which gives 5.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private static class ViewHolder {
		public RelativeLayout thum_layout;
		public ImageView thumbnail;
		public TextView file_name;
		public TextView file_capacity;
		public TextView create_time;
		public TextView thumbnail_1;
	}
	/**
	 * The items list must not be null, because its size is read before the redraw.
	 */
	public void refresh(ArrayList<BenchFileCombine> items)
    {
            this.combine = items;
            int size = items.size();
            notifyDataSetChanged();
    }
	 public void refresh()
    {
            notifyDataSetChanged();
    }
}
