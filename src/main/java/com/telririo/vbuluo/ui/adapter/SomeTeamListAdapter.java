/*
 * Renders a team activity list in which each entry becomes one row showing exactly one of three
 * panels, picked by the entry's type string: "NOTE", "CARD" or "FEED". getView inflates a new row
 * every time, looks up the widgets of all three panels, then shows the matching panel and fills it
 * from the entry's object. Only the first row shows the top text. The list is held by reference,
 * so callers either hand over a new list through refresh(list) or change the shared one and call
 * refresh().
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.VBuluoApp;
import com.telririo.vbuluo.model.Feed;
import com.telririo.vbuluo.model.TeamFeed;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.WebApi;

import java.util.ArrayList;

public class SomeTeamListAdapter extends BaseAdapter {
	/**
	 * Kept as passed in, not copied; getCount reads its size and getView indexes it by position,
	 * so it must be non-null.
	 */
	private ArrayList<TeamFeed> teamFeeds = null;
	private Context mContext = null;
	ViewHolder holder = null;
	protected LayoutInflater mInflater = null;

	private static class ViewHolder {
		public TextView topTex;

		public LinearLayout noteLayout;
		public TextView stNoteNameTex;
		public TextView stNoteDateTex;
		public TextView stNoteTitleTex;
		public TextView stNotedescriptionTex;
		public TextView noteAttachCountTex;
		public TextView noteCommentCountTex;
		public ImageView noteThumbImg;
		public CircularImage notePhotoImg;
		public TextView noteCommentDetTex;
		public LinearLayout cardLayout;
		public TextView cardNameTex;
		public TextView cardDuedayTex;
		public ImageButton imgsBtn;
		public LinearLayout feedListLayout;
		public TextView feedCommentTex;
		public TextView feedCommentTime;

	}

	/**
	 * Stores the caller's list directly, so later in-place edits to it appear after refresh().
	 */
	public SomeTeamListAdapter(Context context,
			ArrayList<TeamFeed> teamFeeds) {
		this.teamFeeds = teamFeeds;
		mContext = context;
		mInflater = LayoutInflater.from(this.mContext);
	}

	@Override
	public int getCount() {
		return teamFeeds.size();
	}

	/**
	 * Always null, and getItemId always 0, for every position; entries are reached only through
	 * getView's own lookup in teamFeeds.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh item view is inflated for every row; convertView is not reused
		View v = mInflater.inflate(R.layout.some_team_list_item_layout, null);

		TextView topTex = (TextView) v.findViewById(R.id.some_team_item_top_tex);

		/************* 活动信息 ************/
		LinearLayout noteLayout = (LinearLayout) v
				.findViewById(R.id.team_feed_type_note);
		TextView stNoteNameTex = (TextView) v
				.findViewById(R.id.note_item_name_tex);
		TextView stNoteDateTex = (TextView) v
				.findViewById(R.id.note_item_createTime_tex);
		TextView stNoteTitleTex = (TextView) v
				.findViewById(R.id.note_item_title_tex);
		TextView stNotedescriptionTex = (TextView) v
				.findViewById(R.id.note_item_description_tex);
		TextView noteCommentCountTex = (TextView) v
				.findViewById(R.id.note_item_comment_count_tex);
		TextView noteAttachCountTex = (TextView) v
				.findViewById(R.id.note_item_attach_count_tex);
		TextView noteCommentDetTex = (TextView) v
				.findViewById(R.id.note_item_comment_detail_tex);
		CircularImage notePhotoImg = (CircularImage) v
				.findViewById(R.id.noteUserPhotoImg);

		/************* 卡片信息 ************/
		LinearLayout cardLayout = (LinearLayout) v
				.findViewById(R.id.team_feed_type_card);
		TextView cardNameTex = (TextView) v.findViewById(R.id.card_name_tex);
		TextView cardDuedayTex = (TextView) v.findViewById(R.id.card_dueday_tex);
		CircularImage headImg1 = (CircularImage) v.findViewById(R.id.member_img1);
		CircularImage headImg2 = (CircularImage) v.findViewById(R.id.member_img2);
		CircularImage headImg3 = (CircularImage) v.findViewById(R.id.member_img3);
		CircularImage headImg4 = (CircularImage) v.findViewById(R.id.member_img4);
		CircularImage headImg5 = (CircularImage) v.findViewById(R.id.member_img5);

		/************* 评论回复信息 ************/
		LinearLayout feedListLayout = (LinearLayout) v
				.findViewById(R.id.team_feed_type_feedlist);
		TextView feedCommentTex = (TextView) v
				.findViewById(R.id.feed_comment_detail_tex);
		TextView feedCommentTime = (TextView) v
				.findViewById(R.id.feed_comment_createTime_tex);

		// The position is assumed to be within teamFeeds, which holds because getCount reports the
		// same list's size.
		TeamFeed tf = teamFeeds.get(position);

		// A null type would throw at the first equals call below. A type other than the three
		// handled leaves every panel at the layout's default visibility and unfilled.
		String type = tf.getType();

		// Only the first row gets the top label, so the list has a single header-like line above
		// the first entry.
		if (position == 0) {
			topTex.setVisibility(View.VISIBLE);
		} else {
			topTex.setVisibility(View.GONE);
		}

		// Each branch hides the other two panels explicitly, so only the chosen panel is visible
		// whatever the layout declares.
		if (type.equals("NOTE")) {
			noteLayout.setVisibility(View.VISIBLE);
			cardLayout.setVisibility(View.GONE);
			feedListLayout.setVisibility(View.GONE);

			stNoteNameTex.setText(tf.getObject().getUserName());
			stNoteDateTex.setText(DateUtils.parseTimeToStr(tf
					.getObject().getUpdateTime()));
			stNoteTitleTex.setText(tf.getObject().getTitle());
			stNotedescriptionTex
					.setText(tf.getObject().getDescription());
			// A zero comment count hides the badge instead of showing "0"; for example, 3 shows
			// "3".
			if (tf.getObject().getCommentCount() != 0) {
				noteCommentCountTex.setVisibility(View.VISIBLE);
				noteCommentCountTex.setText(String.valueOf(tf.getObject()
						.getCommentCount()));
			} else {
				noteCommentCountTex.setVisibility(View.GONE);
			}
			if (tf.getObject().getResourceCount() != 0) {
				noteAttachCountTex.setVisibility(View.VISIBLE);
				noteAttachCountTex.setText(String.valueOf(tf.getObject()
						.getResourceCount()));
			} else {
				noteAttachCountTex.setVisibility(View.GONE);
			}
			// The first entry of the feed list is shown as the comment preview. An empty feed list
			// throws IndexOutOfBoundsException here, which nothing in this method catches.
			Feed f = (Feed) tf.getFeedList().get(0);
			noteCommentDetTex.setText(f.getUserName() + " "
					+ f.getDetail());

		} else if (type.equals("CARD")) {
			cardLayout.setVisibility(View.VISIBLE);
			noteLayout.setVisibility(View.GONE);
			feedListLayout.setVisibility(View.GONE);

			cardNameTex.setText(tf.getObject().getCardTitle());
			// A due time of 0 means the card has no due date, so the due label is hidden and
			// cleared instead of formatted.
			if (tf.getObject().getDueTime() != 0) {
				cardDuedayTex.setVisibility(View.VISIBLE);
				// converdate's result picks the label background: 1 gray, 2 red, 3 blue, 4 orange.
				// Any other value leaves the background as the layout sets it.
				switch (DateUtils.converdate(tf.getObject().getDueTime())) {
				case 1:
					cardDuedayTex
							.setBackgroundResource(R.color.grayDuetimeColor);
					break;
				case 2:
					cardDuedayTex
							.setBackgroundResource(R.color.redDuetimeColor);
					break;
				case 3:
					cardDuedayTex
							.setBackgroundResource(R.color.blueDuetimeColor);
					break;
				case 4:
					cardDuedayTex
							.setBackgroundResource(R.color.orangeDuetimeColor);
					break;
				}
				cardDuedayTex.setText(DateUtils.parseTimeToStr(tf
						.getObject().getDueTime()));
			} else {
				cardDuedayTex.setVisibility(View.GONE);
				cardDuedayTex.setText("");
			}
			// Up to five member avatars are filled, one per slot, in list order.
			if (!tf.getObject().getFullUserList().isEmpty()) {
				ArrayList<User> users = tf.getObject().getFullUserList();

				// Each slot has its own try, so a short user list fails only for the missing
				// slots. With three users, headImg1–3 load, while users.get(3) and users.get(4)
				// throw, are printed, and headImg4/5 keep the layout's image.
				try {
					// The avatar URL is the user icon host with the user's avatar path appended.
					String uri = WebApi.USER_ICON_HOST
							+ users.get(0).getAvatar();
					VBuluoApp.getInstance().mPhotoBitmap.display(headImg1,
							uri, VBuluoApp.getInstance().loadingBt, VBuluoApp
									.getInstance().loadingBt);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String uri = WebApi.USER_ICON_HOST
							+ users.get(1).getAvatar();
					VBuluoApp.getInstance().mPhotoBitmap.display(headImg2,
							uri, VBuluoApp.getInstance().loadingBt, VBuluoApp
									.getInstance().loadingBt);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String uri = WebApi.USER_ICON_HOST
							+ users.get(2).getAvatar();
					VBuluoApp.getInstance().mPhotoBitmap.display(headImg3,
							uri, VBuluoApp.getInstance().loadingBt, VBuluoApp
									.getInstance().loadingBt);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String uri = WebApi.USER_ICON_HOST
							+ users.get(3).getAvatar();
					VBuluoApp.getInstance().mPhotoBitmap.display(headImg4,
							uri, VBuluoApp.getInstance().loadingBt, VBuluoApp
									.getInstance().loadingBt);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String uri = WebApi.USER_ICON_HOST
							+ users.get(4).getAvatar();
					VBuluoApp.getInstance().mPhotoBitmap.display(headImg5,
							uri, VBuluoApp.getInstance().loadingBt, VBuluoApp
									.getInstance().loadingBt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (type.equals("FEED")) {
			feedListLayout.setVisibility(View.VISIBLE);
			cardLayout.setVisibility(View.GONE);
			noteLayout.setVisibility(View.GONE);

			// Unlike the note branch, a comment entry takes its text and time from the entry's own
			// object rather than from its feed list.
			com.telririo.vbuluo.model.Object f = tf.getObject();
			feedCommentTex.setText(f.getUserName() + " " + f.getDetail());
			feedCommentTime.setText(DateUtils.parseTimeToStr(f
					.getCreateTime()));
		}

		return v;
	}

	/**
	 * Replaces the backing list and redraws; the new list is also kept by reference.
	 */
	public void refresh(ArrayList<TeamFeed> teamFeeds) {
		this.teamFeeds = teamFeeds;
		notifyDataSetChanged();
	}

	/**
	 * Redraws from the current list, for when the caller has changed the shared list in place.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}
}
