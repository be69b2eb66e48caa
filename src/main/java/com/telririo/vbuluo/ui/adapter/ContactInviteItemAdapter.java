/*
 * Binds phone-book contacts to rows of name and a chosen mark, and reuses rows through a
 * ViewHolder tag. The mark follows each contact's showGps flag. A caller changes the selection by
 * flipping that flag on the object and calling refresh, which accepts the same list or a new one.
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
import com.telririo.vbuluo.model.ContactUser;

import java.util.List;

/**
 * Phone-book contacts to invite: name, and a mark on those chosen (showGps).
 */
public class ContactInviteItemAdapter extends BaseAdapter {
	private List<ContactUser> users;
	protected LayoutInflater mInflater;

	public ContactInviteItemAdapter(Context context, List<ContactUser> users) {
		this.users = users;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The list must be non-null, because its size is read directly.
		return users.size();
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
			convertView = mInflater.inflate(R.layout.contactinvitelist_item, null);
			holder.nameTex = (TextView) convertView.findViewById(R.id.contactname);
			holder.selectedImg = (ImageView) convertView.findViewById(R.id.selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContactUser user = users.get(position);
		holder.nameTex.setText(user.getNickName());
		// Both visibilities are set, so a recycled row does not keep another contact's mark.
		holder.selectedImg.setVisibility(user.isShowGps() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public void refresh(List<ContactUser> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public TextView nameTex;
		public ImageView selectedImg;
	}
}
