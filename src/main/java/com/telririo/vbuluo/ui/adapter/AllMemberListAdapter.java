/*
 * Binds member objects to grid cells built from one layout and reuses cells through a ViewHolder
 * tag. Each cell hands the avatar string, as given, to the application's shared image loader, with
 * the same loading bitmap for both image arguments. It also sets the nickname and shows the
 * selection mark only when the member's add flag is true. refresh replaces the list and redraws.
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
import com.telririo.vbuluo.model.Member;

import java.util.List;

/**
 * Grid of members to choose from: avatar, nickname and a mark on the members whose add flag is
 * set. The callers set avatar to the full icon URL (Member.paresIcon) before handing the list in.
 */
public class AllMemberListAdapter extends BaseAdapter {
	private List<Member> members;
	protected LayoutInflater mInflater;

	public AllMemberListAdapter(Context context, List<Member> members) {
		this.members = members;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list yields zero cells instead of failing. getItem and getView still need a real
		// list once any cell exists.
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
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
			convertView = mInflater.inflate(R.layout.all_member_item_layout, null);
			holder.memberImg = (ImageView) convertView.findViewById(R.id.all_member_img);
			holder.nameTex = (TextView) convertView.findViewById(R.id.member_name_tex);
			holder.selectImg = (ImageView) convertView.findViewById(R.id.member_select_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Member member = members.get(position);
		VBuluoApp.mPhotoBitmap.display(holder.memberImg, member.getAvatar(),
				VBuluoApp.loadingBt, VBuluoApp.loadingBt);
		holder.nameTex.setText(member.getNickName());
		// Visibility is set in both cases because a recycled cell may still show a previous
		// member's mark.
		holder.selectImg.setVisibility(member.isAdd() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public void refresh(List<Member> members) {
		this.members = members;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public ImageView memberImg, selectImg;
		public TextView nameTex;
	}
}
