/*
 * Binds comments to rows of avatar, commenter name, text and creation time, and reuses rows
 * through a ViewHolder tag. The avatar address is not read from the comment but built by
 * Member.paresIcon from the comment's user id. The time goes through DateUtils.parseTimeToStr.
 * refresh replaces the list and redraws.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.VBuluoApp;
import com.telririo.vbuluo.model.Comment;
import com.telririo.vbuluo.model.Member;
import com.telririo.vbuluo.utils.DateUtils;

import java.util.List;

/**
 * Comments on a note or task card: the commenter's avatar (looked up by user id) and name, the
 * text and the time.
 */
public class CommentListAdapter extends BaseAdapter {
	private List<Comment> comments;
	protected LayoutInflater mInflater;

	public CommentListAdapter(Context context, List<Comment> comments) {
		this.comments = comments;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The list must be non-null, because its size is read directly.
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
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
			convertView = mInflater.inflate(R.layout.comment_myitemview, null);
			holder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nameTex = (TextView) convertView.findViewById(R.id.title);
			holder.contentTex = (TextView) convertView.findViewById(R.id.body);
			holder.timeTex = (TextView) convertView.findViewById(R.id.comment_created_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Comment comment = comments.get(position);
		// The address depends on the commenter's user id alone, so the comment needs no avatar
		// value of its own.
		VBuluoApp.mPhotoBitmap.display(holder.avatarImg, Member.paresIcon(comment.getUserId()),
				VBuluoApp.loadingBt, VBuluoApp.loadingBt);
		holder.nameTex.setText(comment.getUsername());
		holder.contentTex.setText(comment.getContent());
		// Every field is written on each bind, so a recycled row shows nothing of its previous
		// comment.
		holder.timeTex.setText(DateUtils.parseTimeToStr(comment.getCreateTime()));
		return convertView;
	}

	public void refresh(List<Comment> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public ImageView avatarImg;
		public TextView nameTex, contentTex, timeTex;
	}
}
