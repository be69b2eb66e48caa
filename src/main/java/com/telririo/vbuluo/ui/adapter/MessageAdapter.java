/*
 * Renders message rows in three modes chosen per item. Title items hide both layouts, and
 * set-all-read items show only the set-all-read layout. All other items show the message layout
 * with object name, sender and detail, unread count, time and a type icon. Colors are resolved
 * once in the constructor and reused on every bind, and the refresh overloads swap or re-notify
 * the list.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Message;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.DateUtils;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private List<Message> list;
	protected LayoutInflater mInflater;
	private Context context;
	private int grayColor;
	private int blueColor;
	private int blackColor;

	public MessageAdapter(Context context, List<Message> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(this.context);
		// Resolved once here so getView does not look up resources for each row.
		this.grayColor = context.getResources().getColor(R.color.message_gray);
		this.blackColor = context.getResources().getColor(R.color.black);
		this.blueColor = context.getResources().getColor(R.color.message_blue);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the Message.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every branch below sets the visibility of both layouts, so a recycled row never keeps
		// the previous item's mode.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.view_myitemview, null);

			holder.contentTextView = (TextView) convertView.findViewById(R.id.content);
			holder.objectTextView = (TextView) convertView.findViewById(R.id.objectname); 
			holder.creatTime = (TextView) convertView.findViewById(R.id.creatime);
			holder.typeImageView = (ImageView) convertView.findViewById(R.id.avatar);
			holder.setAllReadRel = (RelativeLayout) convertView.findViewById(R.id.myMessage_setAllRead_item_rel);
			holder.myMessageitemRel = (RelativeLayout) convertView.findViewById(R.id.myMessageitem_rel);
			holder.unreadMessageNumTex = (TextView) convertView.findViewById(R.id.unread_message_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Message myItem = list.get(position);

		if (!myItem.isTitle()) {
			if (!myItem.isSetAllReaded()) {
				holder.myMessageitemRel.setVisibility(View.VISIBLE);
				holder.setAllReadRel.setVisibility(View.GONE);
				// A read flag of 1 greys both texts; any other value uses blue for the object name
				// and black for the content.
				if (myItem.getMarkread() == 1) {
					holder.objectTextView.setTextColor(grayColor);
					holder.contentTextView.setTextColor(grayColor);
				}else {
					holder.objectTextView.setTextColor(blueColor);
					holder.contentTextView.setTextColor(blackColor);
				}
				holder.objectTextView.setText(myItem.getObjectName());
				holder.contentTextView.setText(myItem.getFromNickName() + ": "
						+ myItem.getDetail());
				// The count badge is hidden at 0 or below and capped at "99": a count of 42 shows
				// "42", while 99 or 150 both show "99".
				if (myItem.getCounts() > 0) {
					holder.unreadMessageNumTex.setVisibility(View.VISIBLE);
					if (myItem.getCounts() < 99) {
						holder.unreadMessageNumTex.setText(String.valueOf(myItem.getCounts()));
					}else {
						holder.unreadMessageNumTex.setText("99");
					}
				}else {
					holder.unreadMessageNumTex.setVisibility(View.GONE);
				}
				holder.creatTime.setText(DateUtils.parseTimeToStr(myItem.getCreateTime()));
				// Types 3 and 12 share the card icon; any type without its own case gets the
				// generic icon.
				switch (myItem.getObjectType()) {
				case 1:
					holder.typeImageView.setImageResource(R.drawable.message_board_img);
					break;
				case 3:
					holder.typeImageView.setImageResource(R.drawable.message_card_img);
					break;
				case 7:
					holder.typeImageView.setImageResource(R.drawable.message_team_img);
					break;
				case 9:
					holder.typeImageView.setImageResource(R.drawable.message_note_img);
					break;
				case 12:
					holder.typeImageView.setImageResource(R.drawable.message_card_img);
					break;
				default:
					holder.typeImageView.setImageResource(R.drawable.message_com_img);
					break;
				}
			} else {
				// Set-all-read rows show only that control; the message fields keep whatever a
				// recycled row last held but stay hidden.
				holder.myMessageitemRel.setVisibility(View.GONE);
				holder.setAllReadRel.setVisibility(View.VISIBLE);
			}

		} else {
			holder.myMessageitemRel.setVisibility(View.GONE);
			holder.setAllReadRel.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class ViewHolder {
		public CircularImage avatar;
		public TextView contentTextView, objectTextView, creatTime, unreadMessageNumTex;
		public ImageView typeImageView;
		public RelativeLayout setAllReadRel;
		public RelativeLayout myMessageitemRel;
	}

	public void refresh(List<Message> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}
}
