/*
 * Lists attachments as rows showing the name, rendered as HTML in bold on one line and cut in the
 * middle when too long, next to an icon chosen from the name's file suffix. Rows are recycled
 * through a view holder stored in each row's tag. The adapter also holds two file helpers.
 * savaBitmap writes a bitmap to a path as a PNG, and copyFile streams one file to another. The
 * refresh methods replace the list or just redraw.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Attachment;
import com.telririo.vbuluo.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AttachmentListAdapter extends BaseAdapter {
	private ArrayList<Attachment> data;// 信息列表
	private Context mContext;
	String paString = null;
	Handler handler = null;
	protected LayoutInflater mInflater;
	/**
	 * Each getView call reassigns this, so it refers to the holder of the row bound most recently.
	 */
	public ViewHolder holder = null;
	public AttachmentListAdapter(Context context,
			ArrayList<Attachment> arrayList, Handler h) {
		data = arrayList;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		handler = h;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * createNewFile does nothing if the file already exists, and the bitmap then overwrites it. If
	 * the file cannot be created or opened, the method prints the error and returns without
	 * writing.
	 */
	public void savaBitmap(Bitmap bitmap, String picname) {// 将bitmap保存到手机里面
		File f = new File(picname);
		FileOutputStream fOut = null;
		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// A PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.attachment_list_item_layout, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.atticon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.size = (TextView) convertView.findViewById(R.id.size);
			holder.createtime = (TextView) convertView.findViewById(R.id.creatime);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With a null or empty list the row is returned as inflated or recycled, with no fields
		// set.
		if (data == null||data.size()==0||data.isEmpty()) {

		} else {
			// data.get throws for a position outside the list, and the row is then returned
			// without its name or icon being bound.
			try {
				Utils.showMsg("a~" + data.get(position));
			} catch (Exception e) {
				return convertView;
			}
			final Attachment info = (Attachment) data.get(position);
			// The name goes through Html.fromHtml, so "a&amp;b" shows as "a&b". The + "" turns a
			// null name into the text "null".
			holder.name.setText(Html.fromHtml(data.get(position).getName() + "") + "");
			// The bold comes from the text paint's fake-bold flag rather than from a bold font.
			TextPaint tp = holder.name.getPaint();
			tp.setFakeBoldText(true);
			holder.name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			holder.name.setSingleLine(true);
			// Suffixes are matched case-sensitively, and the first matching branch wins.
			// "report.xlsx" gets the spreadsheet icon, while "photo.JPG" matches no image suffix
			// and gets the unknown icon.
			String typeString = data.get(position).getName() + "";
			if (typeString.endsWith(".png") || typeString.endsWith(".bmp") || typeString.endsWith(".jpg")
					|| typeString.endsWith(".jpeg") || typeString.endsWith(".gif")) {
				// Images have no icon; a recycled row drops the icon of the file it showed before.
				holder.icon.setImageDrawable(null);
			} else if (typeString.endsWith(".doc") || typeString.endsWith(".docx")) {
				holder.icon.setImageResource(R.drawable.doc_icon_1);
			} else if (typeString.endsWith(".xls") || typeString.endsWith(".xlsx")) {
				holder.icon.setImageResource(R.drawable.xls_icon_1);
			} else if (typeString.endsWith(".ppt") || typeString.endsWith(".pptx")) {
				holder.icon.setImageResource(R.drawable.ppt_icon_1);
			} else if (typeString.endsWith(".pdf")) {
				holder.icon.setImageResource(R.drawable.pdf_icon_1);
			} else if (typeString.endsWith(".txt")) {
				holder.icon.setImageResource(R.drawable.txt_icon_1);
			} else if (typeString.endsWith(".rtf")) {
				holder.icon.setImageResource(R.drawable.rtf_icon_1);
			} else if (typeString.endsWith(".apk")) {
				holder.icon.setImageResource(R.drawable.run_icon_1);
			} else if (typeString.endsWith(".html") || typeString.endsWith(".xml") || typeString.endsWith(".htm") ) {
				holder.icon.setImageResource(R.drawable.html_icon_1);
			} else if (typeString.endsWith(".ipa")) {
				holder.icon.setImageResource(R.drawable.apple_logo_img);
			} else if (typeString.endsWith(".amr") || typeString.endsWith(".mp3") || typeString.endsWith(".wav") || typeString.endsWith(".ilbc") || typeString.endsWith(".m4a")) {
				holder.icon.setImageResource(R.drawable.luyin_icon_1);
			} else {
				holder.icon.setImageResource(R.drawable.unkonw_icon_1);
			}
		}

		return convertView;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView size;
		public TextView createtime;
		public ImageView icon;
	}

	// 复制单个文件
	public void copyFile(String oldPath, String newPath) {
		// If the source file does not exist, nothing is written and no error is shown; any
		// exception is caught, shown through Utils.showMsg and printed.
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = null;
				try {
					fs = new FileOutputStream(newPath);
					// The file is copied in chunks of up to 1444 bytes, so a 3000-byte file takes
					// reads of 1444, 1444 and 112 bytes; bytesum tracks the running total.
					byte[] buffer = new byte[1444];

					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; // 字节数 文件大小
						Utils.showMsg(bytesum);
						fs.write(buffer, 0, byteread);
					}
				} finally {
					// The nested finally closes the output stream even if closing the input stream
					// throws.
					try {
						inStream.close();
					} finally {
						if (fs != null) {
							fs.close();
						}
					}
				}
			}
		} catch (Exception e) {
			Utils.showMsg("复制单个文件操作出错");
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the list; later getView calls read the new one.
	 */
	public void refresh(ArrayList<Attachment> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}
}
