/*
 * Binds avatar URL strings to grid cells of one image each. Because a cell has a single view, the
 * ImageView itself is the cell's tag instead of a holder object. Each URL goes to the shared image
 * loader with the loading bitmap for both image arguments. The list passed in is read on every
 * call, and there is no refresh.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.VBuluoApp;

import java.util.List;

/**
 * Avatar grid of a team's members; each item is the full URL of one avatar.
 */
public class MemberListAdapter extends BaseAdapter {
	private List<String> avatars;
	protected LayoutInflater mInflater;

	public MemberListAdapter(Context context, List<String> avatars) {
		this.avatars = avatars;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return avatars.size();
	}

	@Override
	public Object getItem(int position) {
		return avatars.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView memberImg;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.member_item_layout, null);
			memberImg = (ImageView) convertView.findViewById(R.id.member_img);
			// The tag holds the ImageView directly, so the cast on reuse depends on this exact tag
			// type.
			convertView.setTag(memberImg);
		} else {
			memberImg = (ImageView) convertView.getTag();
		}
		VBuluoApp.mPhotoBitmap.display(memberImg, avatars.get(position),
				VBuluoApp.loadingBt, VBuluoApp.loadingBt);
		return convertView;
	}
}
