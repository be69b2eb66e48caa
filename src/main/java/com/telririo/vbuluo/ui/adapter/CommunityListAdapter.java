/*
 * Binds the joined communities to rows showing the name, a current-community mark and an unread
 * count, and reuses rows through a ViewHolder tag. The current mark compares each community id, as
 * a decimal string, with the id stored by SpUtils. A change to the stored id therefore appears
 * only after a redraw. The no-argument refresh redraws for that case and for counts changed on the
 * same objects, while refresh(List) swaps the list.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.utils.SpUtils;

import java.util.List;

/**
 * The communities the user has joined: name, a "当前" mark on the stored current community, and
 * the unread notification count when there is one.
 */
public class CommunityListAdapter extends BaseAdapter {
	private List<Community> communities;
	protected LayoutInflater mInflater;

	public CommunityListAdapter(Context context, List<Community> communities) {
		this.communities = communities;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The list must be non-null, because its size is read directly.
		return communities.size();
	}

	@Override
	public Object getItem(int position) {
		return communities.get(position);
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
			convertView = mInflater.inflate(R.layout.cummunity_myitemview, null);
			holder.nameTex = (TextView) convertView.findViewById(R.id.c_name_tv);
			holder.currentTex = (TextView) convertView.findViewById(R.id.c_name_tv2);
			holder.countTex = (TextView) convertView.findViewById(R.id.community_count_tex);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Community community = communities.get(position);
		holder.nameTex.setText(community.getName());
		// Example: community id 12 becomes "12" and is marked only if SpUtils holds exactly "12".
		// A null stored id matches no community.
		boolean current = String.valueOf(community.getCommunityId()).equals(SpUtils.getCummunityid());
		holder.currentTex.setVisibility(current ? View.VISIBLE : View.GONE);
		Integer count = community.getMessageCount();
		// The count is a boxed Integer, so null and zero both hide the badge; only a count of 1 or
		// more is shown.
		if (count != null && count > 0) {
			holder.countTex.setVisibility(View.VISIBLE);
			holder.countTex.setText(String.valueOf(count));
		} else {
			holder.countTex.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void refresh(List<Community> communities) {
		this.communities = communities;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public TextView nameTex, currentTex, countTex;
	}
}
