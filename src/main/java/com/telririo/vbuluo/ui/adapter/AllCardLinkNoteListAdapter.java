/*
 * Binds a list of notes to reusable rows. Each row shows the note's title and its update time as
 * formatted by DateUtils, or empty text when the note has no update time. A subclass can pass its
 * own row layout through the protected constructor, as long as that layout holds the same two text
 * views. refresh swaps in a new list and redraws.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.utils.DateUtils;

import java.util.List;

/**
 * The notes linked to a task card: title and last update time.
 */
public class AllCardLinkNoteListAdapter extends BaseAdapter {
	private List<Note> notes;
	protected LayoutInflater mInflater;
	private final int rowLayout;

	public AllCardLinkNoteListAdapter(Context context, List<Note> notes) {
		this(context, notes, R.layout.link_note_item_layout);
	}

	/** rowLayout holds note_title_tex and lastEditTimeTex. */
	protected AllCardLinkNoteListAdapter(Context context, List<Note> notes, int rowLayout) {
		this.notes = notes;
		this.rowLayout = rowLayout;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The list must be non-null, because its size is read directly.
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
		// A recycled row already carries its ViewHolder as its tag, so the two view lookups run
		// only once for each inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(rowLayout, null);
			holder.titleTex = (TextView) convertView.findViewById(R.id.note_title_tex);
			holder.timeTex = (TextView) convertView.findViewById(R.id.lastEditTimeTex);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Note note = notes.get(position);
		holder.titleTex.setText(note.getTitle());
		// A missing update time is written as empty text instead of being passed to the formatter.
		// Setting it explicitly keeps a recycled row from showing an earlier note's time.
		holder.timeTex.setText(note.getUpdateTime() == null ? ""
				: DateUtils.parseTimeToStr(note.getUpdateTime()));
		return convertView;
	}

	public void refresh(List<Note> notes) {
		this.notes = notes;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public TextView titleTex, timeTex;
	}
}
