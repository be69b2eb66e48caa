package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.utils.DateUtils;

import java.util.List;

/**
 * A team's notes to link to a task card: title, update time, and a mark on those already linked
 * (Note.isLink).
 */
public class OperationLiknNoteAdapter extends BaseAdapter {
	private List<Note> notes;
	protected LayoutInflater mInflater;

	public OperationLiknNoteAdapter(Context context, List<Note> notes) {
		this.notes = notes;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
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
			convertView = mInflater.inflate(R.layout.link_note_item_oper_layout, null);
			holder.titleTex = (TextView) convertView.findViewById(R.id.note_title_tex);
			holder.timeTex = (TextView) convertView.findViewById(R.id.lastEditTimeTex);
			holder.selectImg = (ImageView) convertView.findViewById(R.id.select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Note note = notes.get(position);
		holder.titleTex.setText(note.getTitle());
		holder.timeTex.setText(note.getUpdateTime() == null ? ""
				: DateUtils.parseTimeToStr(note.getUpdateTime()));
		holder.selectImg.setVisibility(note.isLink() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public void refresh(List<Note> notes) {
		this.notes = notes;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public TextView titleTex, timeTex;
		public ImageView selectImg;
	}
}
