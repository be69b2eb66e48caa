/*
 * Lists team members with a circular avatar, the nickname and an optional role label. Avatars load
 * through the app-wide FinalBitmap, using the shared loading bitmap as the placeholder. Role 6
 * shows "管理员" (administrator), role 9 shows "创建者" (creator), and any other role hides the label.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.VBuluoApp;
import com.telririo.vbuluo.model.TeamUser;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalBitmap;

import java.util.HashMap;
import java.util.List;

public class TeamMemberAdapter extends BaseAdapter {
	private static final String TAG = "AllLinkManListAdapter";
	private List<TeamUser> list;
	private HashMap<String, Integer> alphaLinkManIndexer;
	private String[] linkmansections;
	protected LayoutInflater mInflater;
	// 上下文
	private Context context;

	public TeamMemberAdapter(Context context, List<TeamUser> list) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);

		this.list.size();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the TeamUser.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.all_teammember_item, null);
			holder.allThumbImg = (CircularImage) convertView.findViewById(R.id.all_thumb_img);
			holder.allNameTv = (TextView) convertView.findViewById(R.id.all_name_tv);
			holder.status=(TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TeamUser user = list.get(position);
		// The same loading bitmap is passed for both the loading image and the failure image.
		FinalBitmap mPhotoBitmap = VBuluoApp.getInstance().mPhotoBitmap;
		Bitmap loadingBt = VBuluoApp.getInstance().loadingBt;
		mPhotoBitmap.display(holder.allThumbImg,WebApi.USER_ICON_HOST+ user.getAvatar(),
				loadingBt,VBuluoApp.getInstance().loadingBt);
		holder.allNameTv.setText(user.getNickName());
		// Hidden first on every bind so a recycled row does not keep the previous member's role
		// label.
		holder.status.setVisibility(View.GONE);
		if(user.getRole()==6){
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("管理员");
		}
		if(user.getRole()==9){
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("创建者");
		}
		Utils.getAlpha(list.get(position).getPinyin());

		if (position - 1 >= 0) {
			Utils.getAlpha(list.get(position - 1).getPinyin());

		}

		return convertView;
	}

	private class ViewHolder {
		public CircularImage allThumbImg;
		public TextView allNameTv, alpha;
		public ImageView allSexImg;
		public TextView status;
	}

	public void refresh(List<TeamUser> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}
}
