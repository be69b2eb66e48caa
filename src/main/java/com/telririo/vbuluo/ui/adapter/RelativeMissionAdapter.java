/*
 * Lists tasks and labels each row by its relation to one reference task, using that task's parent,
 * son and sibling card lists. The constructor and refresh both pull those three lists out of the
 * task, and getView compares each row's card id against them. Alongside the visible label, getView
 * writes a numeric code into a separate text view in each row.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.ParentCard;
import com.telririo.vbuluo.model.RelativeTask;
import com.telririo.vbuluo.model.Task;

import java.util.ArrayList;

public class RelativeMissionAdapter extends BaseAdapter {
	private ArrayList<Task> list;
	protected LayoutInflater mInflater;
	private Context context;
	private Task task;
	private ArrayList<ParentCard> parents;
	private ArrayList<RelativeTask> sons;
	private ArrayList<RelativeTask> siblings;

	public RelativeMissionAdapter(Context context, ArrayList<Task> list,Task task) {
		this.list = list;
		this.task = task;
		// Any of these lists may be null or empty; getView checks both before looping.
		this.parents = task.getPaternityUnit();
		this.sons = task.getSonCardList();
		this.siblings = task.getSiblingCardList();
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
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
			convertView = mInflater.inflate(R.layout.relative_mission_item,
					null);

			holder.missionTitleType = (TextView) convertView
					.findViewById(R.id.relative_mission_item_tex);
			holder.missionTypeText = (TextView) convertView
					.findViewById(R.id.relative_mission_item_type);
			holder.text = (TextView) convertView
					.findViewById(R.id.typetext);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reset first so a recycled row drops its old label: with no match, the label stays hidden
		// and the code is "0".
		holder.missionTypeText.setVisibility(View.GONE);
		holder.text.setText("0");
		
		holder.missionTitleType.setText(list.get(position).getCardTitle());
		
		// The checks run parent, then son, then sibling, each stopping at its first match; a later
		// match overwrites an earlier one, so a card found in both the son and sibling lists ends
		// with the sibling label and code "3".
		if (parents != null && parents.size() != 0) {
			for (ParentCard card : parents) {
				// Parents are matched on the parent card id, and the other two lists on the card
				// id.
				if (card.getParentCardId() == list.get(position).getCardId()) {
					holder.missionTypeText.setText("父任务");
					holder.missionTypeText.setVisibility(View.VISIBLE);
					holder.text.setText("1");
					break;
				}
			}
		}
		if (sons != null && sons.size() != 0) {
			for (RelativeTask rTask : sons) {
				if (rTask.getCardId() == list.get(position).getCardId()) {
					holder.missionTypeText.setText("子任务");
					holder.missionTypeText.setVisibility(View.VISIBLE);
					holder.text.setText("2");
					break;
				}
			}
		}
		if (siblings != null && siblings.size() != 0) {
			for (RelativeTask rTask : siblings) {
				if (rTask.getCardId() == list.get(position).getCardId()) {
					holder.missionTypeText.setText("平行任务");
					holder.missionTypeText.setVisibility(View.VISIBLE);
					holder.text.setText("3");
					break;
				}
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView missionTitleType;
		public TextView missionTypeText;
		public TextView text;
	}

	public void refresh(ArrayList<Task> list,Task task) {
		this.list = list;
		this.task = task;
		// The relation lists are re-read from the new task, so labels follow it rather than the
		// task given at construction.
		this.parents = task.getPaternityUnit();
		this.sons = task.getSonCardList();
		this.siblings = task.getSiblingCardList();
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}
}
