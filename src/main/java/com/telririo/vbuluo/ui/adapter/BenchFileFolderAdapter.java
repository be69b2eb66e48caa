/*
 * Binds a list of bench files into rows showing a thumbnail or an extension badge, the file name,
 * a size string and the creation time. getView picks the image source from the extension and the
 * platform value: platform 5 images load from a public URL built by buildUrl, and other images
 * load from a URL signed with HmacUtil and the stored token pair, with a disk cache under a
 * per-folder directory. Every row shares the one FinalBitmap created in the constructor. The
 * per-folder cache path is set on that shared loader before each signed display call.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.BenchFile;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalBitmap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

public class BenchFileFolderAdapter extends BaseAdapter {
	public static File sdCardDir = Environment.getExternalStorageDirectory();
	public static String targetDir = sdCardDir.getPath()
			+ "/Vbuluo2.0/folder/";
	private ArrayList<BenchFile> files = new ArrayList<BenchFile>();
	private Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * Fixes the cache subfolder used for every file this adapter shows.
	 */
	private int folderId;
	private FinalBitmap finalBitmap;

	ViewHolder holder = null;

	public BenchFileFolderAdapter(final Context context,
			final ArrayList<BenchFile> files, final int folderId) {
		super();
		this.mContext = context;
		this.files = files;
		this.folderId = folderId;
		this.mInflater = LayoutInflater.from(this.mContext);
		finalBitmap = FinalBitmap.create(context);
	}

	private static class ViewHolder {
		public ImageView thumbnail;
		public TextView file_name;
		public TextView file_capacity;
		public TextView create_time;
		public TextView thumbnail_1;

	}

	public int getCount() {
		return this.files.size();
	}

	/**
	 * Returns the position itself, not the BenchFile.
	 */
	public Object getItem(final int position) {
		return position;
	}

	public long getItemId(final int position) {
		return position;
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bench_file_folder_list_item, null);
			
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
			holder.file_capacity = (TextView) convertView.findViewById(R.id.file_capacity);
			holder.create_time = (TextView) convertView.findViewById(R.id.create_time);
			holder.thumbnail_1 = (TextView) convertView.findViewById(R.id.thumbnail_1);
			convertView.setTag(holder);
		} else {
			// A recycled row may still hold the previous file's bitmap or badge, so both are reset
			// before the new file is bound.
			holder = (ViewHolder) convertView.getTag();
			holder.thumbnail.setImageBitmap(null);
			holder.thumbnail.setVisibility(0);
			holder.thumbnail_1.setVisibility(View.GONE);
		}
		
		String finalUrlString = null;
		BenchFile file = files.get(position);
		// The match is exact and case-sensitive, so an extension of "JPG" falls to the text-badge
		// branch.
		if (file.getExtension().equals("jpg")
				|| file.getExtension().equals("png")
				|| file.getExtension().equals("jpeg")
				|| file.getExtension().equals("gif")
				|| file.getExtension().equals("bmp")) {
			if (file.getPlatform() == 5) {
				String finalUrl = buildUrl(file);
				finalBitmap.display(holder.thumbnail, finalUrl);
				
			}else {
				String path = targetDir + "/" + folderId + "/";
				Utils.createSDCardDir(path);
				String target = path + file.getName().trim();
				try {
					// Signs the thumbnail URL with the stored token pair; if signing throws,
					// finalUrlString stays null and that null is what gets passed to display.
					finalUrlString = HmacUtil
							.buildAccessRequestURL(SpUtils
									.getaccesstoken(), SpUtils
									.getTokensecret(), WebApi.VBULUO_DOMIAN
									+ "/hzthumbnail"
									+ file.getResourceId());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (DecoderException e) {
					e.printStackTrace();
				}
				// These calls change the shared loader, so they also apply to rows displayed after
				// this one, including platform 5 rows.
				finalBitmap.configBitmapLoadThreadSize(30);
				finalBitmap.configDiskCachePath(target);
				finalBitmap.display(holder.thumbnail, finalUrlString);
			}
			
		} else {
			// Non-image files show their extension as text in place of a thumbnail.
			holder.thumbnail.setVisibility(8);
			holder.thumbnail_1.setVisibility(View.VISIBLE);			
			String typeString = file.getExtension();
			holder.thumbnail_1.setText(typeString);			
		}

		
		holder.file_name.setText(file.getName());

		// Bytes are shown in KB rounded half-up to two places, switching to the M unit from 1000
		// KB: 512000 bytes gives "500.0 KB", 2097152 bytes gives 2048.0 KB and then "2.0 M", and
		// 1010 KB shows as "0.99 M" because the M value divides the already rounded KB figure.
		double sizeKb = file.getResourceSize() / 1024.0;
		BigDecimal kbDecimal = new BigDecimal(sizeKb);
		double roundedKb = kbDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		if (roundedKb < 1000) {
			holder.file_capacity.setText(String.valueOf(roundedKb) + " KB");
		} else {
			double sizeMb = roundedKb / 1024.0;
			BigDecimal mbDecimal = new BigDecimal(sizeMb);
			double roundedMb = mbDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			holder.file_capacity.setText(String.valueOf(roundedMb) + " M");
		}

		holder.create_time
				.setText(DateUtils.parseTimeToStr(file.getCreateTime()));

		return convertView;
	}

	/**
	 * 构造七牛文件的缩略图URL
	 */
	private String buildUrl(BenchFile file) {
		String QiniuUrl = "https://files.example/" + file.getPlatpara() + "?imageView2/1/w/70/h/50";
		// If any character is outside ASCII, the whole URL is percent-encoded as UTF-8, then the
		// colon, slash and question mark are restored and a plus becomes %20, so only the
		// non-ASCII path text stays encoded; after that the string is all ASCII, so encoding
		// happens at most once per call.
		for (int i = 0; i < QiniuUrl.length(); i++) {
			if (QiniuUrl.charAt(i) > 127) {
				try {
					QiniuUrl = URLEncoder.encode(QiniuUrl, "utf-8");
					QiniuUrl = QiniuUrl.replaceAll("\\+", "%20");
					QiniuUrl = QiniuUrl.replaceAll("%3A", ":");
					QiniuUrl = QiniuUrl.replaceAll("%2F", "/");
					QiniuUrl = QiniuUrl.replaceAll("%3F", "?");
				} catch (java.io.UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		Log.v("qiniurl", QiniuUrl);
		return QiniuUrl;
	}
	
}
