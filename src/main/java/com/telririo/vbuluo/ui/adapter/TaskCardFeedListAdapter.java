/*
 * Lists the comments on a task card: each row shows the comment text, its formatted creation time
 * and the author's avatar, and row views are reused through a ViewHolder stored in the tag. Unlike
 * the other adapters, getItem returns the comment at the position and getItemId returns the
 * position itself.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.VBuluoApp;
import com.telririo.vbuluo.model.Comment;
import com.telririo.vbuluo.model.Member;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.DateUtils;

import java.util.ArrayList;

public class TaskCardFeedListAdapter extends BaseAdapter {
	private ArrayList<Comment> feeds = null;
	private Context mContext = null;
	protected LayoutInflater mInflater = null;

	private static class ViewHolder {
		public TextView fNameTex;
		public TextView fdetailTex;
		public TextView fcreateTimeTex;
		public CircularImage feedIcon;

	}

	public TaskCardFeedListAdapter(Context context, ArrayList<Comment> feeds) {
		this.feeds = feeds;
		mContext = context;
		mInflater = LayoutInflater.from(this.mContext);
	}

	@Override
	public int getCount() {
		return feeds.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Comment at this position; an out-of-range position throws
		// IndexOutOfBoundsException from the list.
		return feeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.tack_card_feed_item_layout,
					null);

			holder.fdetailTex=(TextView) convertView.findViewById(R.id.card_feed_detail_tex);
			holder.fcreateTimeTex=(TextView) convertView.findViewById(R.id.card_feed_createTime_tex);
			holder.feedIcon=(CircularImage) convertView.findViewById(R.id.card_feed_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on each bind, so a recycled row never shows the previous comment's
		// text or time.
		Comment f = feeds.get(position);
		holder.fdetailTex.setText(f.getContent());
		holder.fcreateTimeTex.setText(DateUtils.parseTimeToStr(f
				.getCreateTime()));
		
		// The avatar is requested on every bind, including for recycled rows, from the icon
		// address Member.paresIcon builds out of the comment's user id converted with
		// Integer.valueOf.
		VBuluoApp.mPhotoBitmap.display(holder.feedIcon,
				Member.paresIcon(Integer.valueOf(f.getUserId())),
				VBuluoApp.loadingBt,
				VBuluoApp.loadingBt);

		return convertView;
	}

	/**
	 * Replaces the backing list, which is kept by reference, then redraws.
	 */
	public void refresh(ArrayList<Comment> feeds) {
		this.feeds = feeds;
		notifyDataSetChanged();
	}

	/**
	 * Redraws from the current list after the caller has changed it in place.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}
}
