/*
 * Lists favorited boards by title and wires each row's button to open BoardTlistsAct for that
 * row's board. getView binds the title and attaches a fresh TaskDesRelClickListener on every call.
 * As a result, a recycled row opens the board at its current position rather than the one it was
 * first built for. refresh replaces the board list and the favorite summary together before
 * notifying.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.vbuluo.android.BoardTlistsAct;
import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.BoardFavoriteAll;
import com.telririo.vbuluo.ui.view.MyGridView;

import java.util.ArrayList;

/**
 * 喜欢（收藏）
 * 
 */
public class FavoriteListAdapter extends BaseAdapter {
	private Context mContext;
	private BoardFavoriteAll boardfavoriteAll;
	private ArrayList<Board> boards;
	protected LayoutInflater mInflater;
	
	ViewHolder holder = null;
	private LinearLayout.LayoutParams params;
	
	//构造方法
	public FavoriteListAdapter(Context context,BoardFavoriteAll boardfavoriteAll,ArrayList<Board> boards) {
		this.boards = boards;
		this.mContext = context;
		this.boardfavoriteAll = boardfavoriteAll;
		this.mInflater = LayoutInflater.from(this.mContext);
	}
	
	public int getCount() {
		return boards.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.team_list_item_layout, null);

			holder.tNameTex = (TextView) convertView	.findViewById(R.id.team_item_name_tex);
			holder.myCustomL = (LinearLayout) convertView.findViewById(R.id.team_member_img_lin);
			holder.imgGV = (MyGridView) convertView	.findViewById(R.id.team_list_item_gridview);
			holder.button = (ImageButton) convertView.findViewById(R.id.clock_setting_btn);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Board t = boards.get(position);
		holder.tNameTex.setText(t.getBoardTitle());
		// A new listener on each bind replaces the one left by the row's previous position.
		holder.button.setOnClickListener(new TaskDesRelClickListener(position));
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView tNameTex;//name
		public MyGridView imgGV;//image
		public ImageButton button;//button
		public LinearLayout myCustomL; 
		public TextView topTex;//topic
	}
	
	/**
	 * Both references are swapped before notifying, so the next getView reads the new list.
	 */
	public void refresh(BoardFavoriteAll boardfavoriteAll,ArrayList<Board> boards) {
		this.boards = boards;
		this.boardfavoriteAll = boardfavoriteAll;
		notifyDataSetChanged();
	}
	
	public void refresh() {
		notifyDataSetChanged();
	}
	
	/**
	 * 打开看板列表的点击事件
	 * 
	 */
	class TaskDesRelClickListener implements View.OnClickListener {
		int index = 0;
		Board t = null;
		/**
		 * Captures the Board at bind time, so a click after a refresh still opens the board that
		 * was shown when the row was bound.
		 */
		TaskDesRelClickListener(int position) {
			index = position;
			t = boards.get(position);
		}
		public void onClick(View v) {
			Intent intent = new Intent(mContext, BoardTlistsAct.class);
			// The board travels in the Intent under the key "board"; putExtra with an object
			// compiles only if Board is Serializable or Parcelable.
			intent.putExtra("board", t);
			mContext.startActivity(intent);
		}
	}
	
	

}
