package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Note;

import java.util.List;

/**
 * A team's notes to link to a task card: title, update time, and a mark on those already linked
 * (Note.isLink).
 */
public class OperationLiknNoteAdapter extends AllCardLinkNoteListAdapter {

	public OperationLiknNoteAdapter(Context context, List<Note> notes) {
		super(context, notes, R.layout.link_note_item_oper_layout);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Note note = (Note) getItem(position);
		row.findViewById(R.id.select).setVisibility(note.isLink() ? View.VISIBLE : View.GONE);
		return row;
	}
}
