/*
 * Binds boards to single-text rows showing each board's title, reuses rows through a ViewHolder
 * tag, and swaps the list on refresh.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Board;

import java.util.List;

/**
 * The boards of one team, by title.
 */
public class TeamBoardsListAdapter extends BaseAdapter {
	private List<Board> boards;
	protected LayoutInflater mInflater;

	public TeamBoardsListAdapter(Context context, List<Board> boards) {
		this.boards = boards;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The list must be non-null, because its size is read directly.
		return boards.size();
	}

	@Override
	public Object getItem(int position) {
		return boards.get(position);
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
			convertView = mInflater.inflate(R.layout.team_board_item_layout, null);
			holder.boardNameTex = (TextView) convertView.findViewById(R.id.board_name_tex);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The title is written on every bind, so a recycled row never keeps an old title.
		holder.boardNameTex.setText(boards.get(position).getBoardTitle());
		return convertView;
	}

	public void refresh(List<Board> boards) {
		this.boards = boards;
		notifyDataSetChanged();
	}

	/**
	 * Unlike the other adapters' holders, this one is public, so code outside the adapter can read
	 * it from a row's tag.
	 */
	public static class ViewHolder {
		public TextView boardNameTex;
	}
}
