/*
 * Binds users to rows of avatar and nickname for the mention picker and reuses rows through a
 * ViewHolder tag. Unlike the member grid, the avatar here is the user's stored value appended to
 * WebApi.USER_ICON_HOST. Item ids are positions in the list shown. The caller's list and this
 * adapter's list must therefore stay in step after refresh.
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
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.utils.WebApi;

import java.util.List;

/**
 * Contacts offered after "@" in a comment: avatar and nickname. The item id is the position,
 * which CommentAct uses to index its user list.
 */
public class CommentAtListAdapter extends BaseAdapter {
	private List<User> users;
	protected LayoutInflater mInflater;

	public CommentAtListAdapter(Context context, List<User> users) {
		this.users = users;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, giving a count of zero.
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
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
			convertView = mInflater.inflate(R.layout.comment_at_item, null);
			holder.avatarImg = (ImageView) convertView.findViewById(R.id.contactitem_avatar_iv);
			holder.nickTex = (TextView) convertView.findViewById(R.id.contactitem_nick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = users.get(position);
		// The same loading bitmap is passed for both image arguments of the shared loader.
		VBuluoApp.mPhotoBitmap.display(holder.avatarImg, WebApi.USER_ICON_HOST + user.getAvatar(),
				VBuluoApp.loadingBt, VBuluoApp.loadingBt);
		// The nickname is set on every bind, so a recycled row never keeps an earlier user's name.
		holder.nickTex.setText(user.getNickName());
		return convertView;
	}

	public void refresh(List<User> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public ImageView avatarImg;
		public TextView nickTex;
	}
}
