/*
 * Shows each TList's title as one row, reusing inflated rows through a ViewHolder kept in the
 * view's tag. The refresh overloads either swap in a new list or just re-notify after the existing
 * list was changed in place.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.TList;

import java.util.ArrayList;

public class BoardTListsAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<TList> boardTlists;
	protected LayoutInflater mInflater;
	ViewHolder holder = null;
	
	public BoardTListsAdapter(Context context,ArrayList<TList> tlists) {
		this.boardTlists = tlists;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);
	}
	
	@Override
	public int getCount() {
		return boardTlists.size();
	}
	
	@Override
	public Object getItem(int position) {
		// getItem and getItemId return null and 0 for every position, so callers must read the
		// list through their own reference.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.board_tlits_item_layout, null);
			
			holder.tlistNameTex = (TextView) convertView.findViewById(R.id.tlist_name_tex);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		TList tList = boardTlists.get(position);
		holder.tlistNameTex.setText(tList.getTlistTitle());
		
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView tlistNameTex;
	}
	
	/**
	 * Stores the passed list itself rather than a copy, so later changes to it show up on the next
	 * notify.
	 */
	public void refresh(ArrayList<TList> tlists) {
		this.boardTlists = tlists;
		notifyDataSetChanged();
	}
	
	/**
	 * For callers that changed the list they passed in; the adapter reads that same list object.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

}
