/*
 * Shows a list of users as rows with an avatar, a nickname and a check box, and ticks the box of
 * each user whose id is in the supplied id list. The avatar comes from the app-wide bitmap loader
 * at WebApi.USER_ICON_HOST followed by the user's avatar value. A static position-to-Boolean map
 * is filled with false for every row when the adapter is built, and other classes read or replace
 * it through the static accessors. The refresh methods swap in a new user list and id list, or
 * just redraw the rows.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.VBuluoApp;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddTeamMemberAdapter extends BaseAdapter {
	private final static String TAG = "AllLinkManListAdapter";
	protected LayoutInflater mInflater;
	private List<User> list;
	private Context context;
	private HashMap<String, Integer> alphaLinkManIndexer;
    private String[] linkmansections;
    /**
     * Static, so all instances share one map, and each new adapter replaces it; keys are positions
     * 0 to size-1 at construction time.
     */
    private static Map<Integer,Boolean> isSelected ;
    private ArrayList<Integer> checkinfo;
    
	/**
	 * The list must not be null because its size is read here; a null checkinfo is allowed and
	 * leaves every box unticked.
	 */
	public AddTeamMemberAdapter(Context context, List<User> list,ArrayList<Integer> checkinfo) {
		this.context = context;
		this.list = list;
		this.checkinfo=checkinfo;
		mInflater = LayoutInflater.from(context);
		int j =list.size();
		isSelected=new HashMap<Integer, Boolean>();
		for(int i=0;i<j;i++){
			isSelected.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the User, so callers must look the user up in their own
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.add_teammember_item, null);
			holder.allThumbImg = (CircularImage) convertView.findViewById(R.id.all_thumb_img1);
			holder.allNameTv = (TextView) convertView.findViewById(R.id.all_name_tv1);
			holder.checkstatus=(CheckBox) convertView.findViewById(R.id.checkstatus);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User limMan = list.get(position);
		VBuluoApp.getInstance().mPhotoBitmap.display(holder.allThumbImg, WebApi.USER_ICON_HOST + limMan.getAvatar(),VBuluoApp.getInstance().loadingBt, VBuluoApp.getInstance().loadingBt);
		holder.allNameTv.setText(limMan.getNickName());	
		//该联系人已经选中	
		holder.checkstatus.setChecked(false);
		// The box is cleared first because rows are recycled, so a box ticked for an earlier user
		// must not carry over. The scan stops at the first matching id; with checkinfo [3, 7], the
		// user with id 7 is ticked.
		if (checkinfo != null) {
			for(int userId:checkinfo){
				if(userId==limMan.getUserId()){
					Log.i("sucess","checkinfo");
					holder.checkstatus.setChecked(true);
					break;
				}
			}
		}
		String catalog = Utils.getAlpha(list.get(position).getPinyin());
		// 前一个联系人的catalog
		String lastCatalog = "";
		if (position - 1 >= 0) {
			lastCatalog = Utils.getAlpha(list.get(position - 1).getPinyin());
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView alpha;
		public TextView allNameTv;
		public CircularImage allThumbImg;
		public ImageView allSexImg;
		public CheckBox checkstatus;
	}
	
	
	/**
	 * Only the list and ids change; the static isSelected map keeps the size it had when the
	 * adapter was built.
	 */
	public void refresh(List<User> list,ArrayList<Integer> checkinfo){
		this.list = list;
		this.checkinfo=checkinfo;
		notifyDataSetChanged();
	}
	 public void refresh(){
		 notifyDataSetChanged();
	 }

		/**
		 * Static accessors for the shared position map, which the adapter itself only fills in its
		 * constructor.
		 */
		public static Map<Integer,Boolean> getIsSelected() {
			return isSelected;
		}

		public static void setIsSelected(Map<Integer,Boolean> isSelected) {
			AddTeamMemberAdapter.isSelected = isSelected;
		}

}
