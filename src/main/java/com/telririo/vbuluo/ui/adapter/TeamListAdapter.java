/*
 * Shows one row per team, with the team name, a grid of member avatars and a button that opens
 * TeamBoardsAct for that team. Avatar URLs come from `teamAll`'s member map, keyed by the team id
 * as a string. refresh(TeamAll, list) replaces both sources together so the rows and the member
 * map stay in step.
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

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.android.TeamBoardsAct;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.TeamAll;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.ui.view.MyGridView;
import com.telririo.vbuluo.utils.WebApi;

import java.util.ArrayList;
import java.util.List;

public class TeamListAdapter extends BaseAdapter { 
	
	private Context mContext;
	protected LayoutInflater mInflater;
    private ArrayList<Team> teams;
    ViewHolder holder=null;
    private LinearLayout.LayoutParams params;
    /**
     * Its member map is keyed by String.valueOf(teamId), so lookups must convert the int id the
     * same way.
     */
    private TeamAll teamAll;
  
    public TeamListAdapter(Context context,TeamAll teamAll,ArrayList<Team> teams) { 
        this.teams = teams;  
        this.mContext = context;
        this.teamAll=teamAll;
        mInflater = LayoutInflater.from(mContext);  
    }  
  
    @Override  
    public int getCount() {  
        return teams.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        // Returns null, and getItemId returns 0, so callers cannot reach a team through these
        // methods.
        return null;  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return 0;  
    }  
    
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
        if (convertView == null) {  
        	holder = new ViewHolder();  
            convertView = mInflater.inflate(R.layout.team_list_item_layout, null);
            holder.tNameTex=(TextView) convertView.findViewById(R.id.team_item_name_tex);
            holder.myCustomL=(LinearLayout)convertView.findViewById(R.id.team_member_img_lin);
            holder.imgGV=(MyGridView) convertView.findViewById(R.id.team_list_item_gridview);
            holder.button=(ImageButton) convertView.findViewById(R.id.clock_setting_btn);
            convertView.setTag(holder);  
        } else {  
        	holder = (ViewHolder) convertView.getTag();    
        } 
        
        Team t=teams.get(position);
	    holder.tNameTex.setText(t.getTeamName());
	    
	    // Rebuilt on every bind; a team with no map entry gets an empty avatar grid.
	    List<String> members=new ArrayList<String>(); 
	    if(teamAll.getTidMemberMap().get(String.valueOf(t.getTeamId()))!=null){
	    	ArrayList<User> users =(ArrayList<User>)teamAll.getTidMemberMap().get(String.valueOf(t.getTeamId()));
	    	for (User user : users) {
		    	 // Each avatar URL is USER_ICON_HOST followed by the user's avatar path.
		    	 members.add(WebApi.USER_ICON_HOST+user.getAvatar());
		    }
	    }
	    // A new grid adapter is created on every bind, so a recycled row never shows the previous
	    // team's members.
	    MemberListAdapter memberListAdapter=new MemberListAdapter(mContext, members);
	    holder.imgGV.setAdapter(memberListAdapter);
	    // A new listener is made per bind so the button always opens the team at this position.
	    holder.button.setOnClickListener(new TaskDesRelClickListener(position));
        return convertView;  
    }  
    
    public void refresh(TeamAll teamAll,ArrayList<Team> teams) {
        this.teams = teams;
        this.teamAll=teamAll;
        notifyDataSetChanged();
    }  
    
    public void refresh() {  
        notifyDataSetChanged();
    }  
  
	/**
	 * Captures the team when it is created, at bind time, and passes it as the "team" extra;
	 * putExtra with a Team requires Team to be Serializable or Parcelable.
	 */
	class TaskDesRelClickListener implements View.OnClickListener {

		int index=0;
		Team t=null;

		TaskDesRelClickListener(int position) {
			index=position;
			t=teams.get(position);
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, TeamBoardsAct.class);
			intent.putExtra("team", t);
			mContext.startActivity(intent);
		}

	};
  
    private static class ViewHolder {  
    	public MyGridView imgGV;
    	public LinearLayout myCustomL;
        public TextView tNameTex,topTex;
        public ImageButton button;
    }

}
