/*
 * Shows a task checklist with each task's title struck through when checked, and sends every
 * checkbox toggle to the server. Checked state lives in maps, keyed by row position and seeded
 * from each task's checked value (1 means checked) in the constructor and in refresh(list).
 * getView reads that state, while the click listener flips it, redraws, and posts the change
 * through checkCard. Row views are reused through ViewHolder tags.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telririo.vbuluo.android.LoginAct;
import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.DecoderException;

public class TListTasksAdapter extends BaseAdapter {
	private ArrayList<Task> tlistTasks = null;
	private Context mContext = null;
	private FinalHttp finalHttp = null;
	/**
	 * Row position to checked flag. A toggle changes this map before the request is sent, and
	 * neither request callback changes it afterwards.
	 */
	private HashMap<Integer, Boolean> maps = null;
	ViewHolder holder = null;
	protected LayoutInflater mInflater = null;

	private static class ViewHolder {
		public TextView topTex;
		public CheckBox checkbox;
		public TextView taskNameTex;

	}

	public TListTasksAdapter(Context context, ArrayList<Task> tlistTasks) {
		this.tlistTasks = tlistTasks;
		mContext = context;
		finalHttp = new FinalHttp();
		mInflater = LayoutInflater.from(this.mContext);
		maps = new HashMap<Integer, Boolean>();
		// getChecked() == 1 maps to true; any other value maps to false.
		for (int i = 0; i < tlistTasks.size(); i++) {
			maps.put(i, tlistTasks.get(i).getChecked() == 1 ? true : false);
		}
	}

	@Override
	public int getCount() {
		return tlistTasks.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its widgets in the tag, so each finds one lookup per inflated view.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.tlist_task_item_layout,
					null);

			holder.taskNameTex = (TextView) convertView
					.findViewById(R.id.task_name_tex);
			holder.topTex = (TextView) convertView
					.findViewById(R.id.item_top_tex);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.task_item_checkbox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Task task = tlistTasks.get(position);

		if (position == 0) {
			holder.topTex.setVisibility(View.VISIBLE);
		} else {
			holder.topTex.setVisibility(View.GONE);
		}

		// Unboxing needs an entry for every position below getCount. The constructor and
		// refresh(list) put one for each index of the current list.
		final boolean isChecked = maps.get(position);

		// setFlags replaces the whole flag set, so the else branch also removes a strike-through
		// left by a recycled row.
		if (isChecked) {
			holder.taskNameTex.getPaint().setFlags(
					Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.taskNameTex.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
		}

		holder.checkbox.setChecked(isChecked);

		holder.taskNameTex.setText(task.getCardTitle());

		// The listener captures this bind's isChecked. notifyDataSetChanged rebinds the row with a
		// new listener, so the next click sees the updated value.
		holder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isChecked) {
					maps.put(position, false);
				} else {
					maps.put(position, true);
				}
				notifyDataSetChanged();

				// The flag sent is the new state: a task that was checked sends 0 (uncheck), and
				// an unchecked one sends 1.
				int checkFlag = isChecked ? 0 : 1;

				checkCard(task.getCardId(), checkFlag);
			}
		});

		return convertView;
	}

	/**
	 * Signs the card URL, the domain plus "/card/" plus cid, with the stored access token and
	 * secret, then posts action "check" or "uncheck". If signing throws, the exception is only
	 * printed and finalUrl stays null.
	 */
	private void checkCard(int cid, final int checked) {
		String finalUrl = null;
		try {
			finalUrl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/card/" + cid);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		
		AjaxParams params = new AjaxParams();
		params.put("action", checked == 1 ? "check" : "uncheck");

		finalHttp.post(finalUrl, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 reply calls LoginAct.getLoginInfo with this adapter's context before the
				// default failure handling.
				if(errorNo==401){
					LoginAct
					.getLoginInfo(mContext);
				}
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	/**
	 * Reseeds the flags for indices 0 to size-1 of the new list. Keys beyond that are left in
	 * place, but getCount keeps getView from reading them.
	 */
	public void refresh(ArrayList<Task> tlistTasks) {
		this.tlistTasks = tlistTasks;

		for (int i = 0, size = tlistTasks.size(); i < size; i++) {
			maps.put(i, tlistTasks.get(i).getChecked() == 1 ? true : false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Redraws without reseeding, so toggles made in the list are kept.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}
}
