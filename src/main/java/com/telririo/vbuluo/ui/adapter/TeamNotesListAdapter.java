/*
 * Shows one row per note wrapper, with the title, a draft marker, the last editor and the edit
 * time. A lock icon, attachment count and comment count appear only when they apply. A header
 * label appears only above the first row.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.ContainNote;
import com.telririo.vbuluo.utils.DateUtils;

import java.util.ArrayList;

public class TeamNotesListAdapter extends BaseAdapter { 
	
	private Context mContext;
	protected LayoutInflater mInflater;
    private ArrayList<ContainNote> teamNotes;
    ViewHolder holder=null;  
  
    public TeamNotesListAdapter(Context context,ArrayList<ContainNote> teamNotes) { 
        this.teamNotes = teamNotes;  
        this.mContext = context;  
        mInflater = LayoutInflater.from(mContext);  
    }  
  
    @Override  
    public int getCount() {  
        return teamNotes.size();  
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
        if (convertView == null) {  
        	holder = new ViewHolder();  
            convertView = mInflater.inflate(R.layout.team_note_item_layout, null);
            holder.topTex=(TextView) convertView.findViewById(R.id.item_top_tex);
            holder.noteNameTex=(TextView) convertView.findViewById(R.id.note_name_tex);
            holder.lastEditorTex=(TextView) convertView.findViewById(R.id.lastEditorTex);
            holder.lastEditTimeTex=(TextView) convertView.findViewById(R.id.lastEditTimeTex);
            holder.isLocked=(ImageView) convertView.findViewById(R.id.noteIsLockedImg);
            holder.attachCountTex=(TextView) convertView.findViewById(R.id.attachCountTex);
            holder.commentCountTex=(TextView) convertView.findViewById(R.id.commentCountTex);
            convertView.setTag(holder);  
        } else {  
        	holder = (ViewHolder) convertView.getTag();    
        } 
        
        ContainNote note=teamNotes.get(position);
        
        // Only the first row shows the top label; the else branch hides it on recycled views that
        // were once at position 0.
        if(position==0){
        	holder.topTex.setVisibility(View.VISIBLE);
        }else{
        	holder.topTex.setVisibility(View.GONE);
        }
        
        if(note.isHasDraft()){
        	// Notes with a draft get the suffix "(有草稿)", meaning "has draft".
        	holder.noteNameTex.setText(note.getNote().getTitle()+"(有草稿)");
        }else{
        	holder.noteNameTex.setText(note.getNote().getTitle());
        }
        holder.lastEditTimeTex.setText(DateUtils.parseTimeToStr(note.getNote().getUpdateTime()));
        // Shows the editor's name followed by "  编辑于", meaning "edited at", with the time in the
        // separate label.
        holder.lastEditorTex.setText(note.getLastEditor()+"  编辑于");
        // Only a locked value of exactly 1 shows the lock icon; any other value hides it.
        if(note.getNote().getLocked()!=1){
        	holder.isLocked.setVisibility(View.GONE);
        }else{
        	holder.isLocked.setVisibility(View.VISIBLE);
        }
        if(note.getResourceCount()!=0){
        	holder.attachCountTex.setVisibility(View.VISIBLE);
        	// The count is prefixed by one space, for example " 2" for two attachments.
        	holder.attachCountTex.setText(" "+String.valueOf(note.getResourceCount()));
        }else{
        	holder.attachCountTex.setVisibility(View.GONE);
        }
        if(note.getCommentCount()!=0){
        	holder.commentCountTex.setVisibility(View.VISIBLE);
        	holder.commentCountTex.setText(" "+String.valueOf(note.getCommentCount()));
        }else{
        	holder.commentCountTex.setVisibility(View.GONE);
        }
        
        return convertView;  
    }  
      
    /**
     * Replaces the note list and redraws; the position-0 header moves with whatever note is now
     * first.
     */
    public void refresh(ArrayList<ContainNote> teamNotes) {  
        this.teamNotes = teamNotes;  
        notifyDataSetChanged();
    }  
    
    public void refresh() {  
        notifyDataSetChanged();
    }  
  
    private static class ViewHolder {  
        public TextView noteNameTex,lastEditorTex,lastEditTimeTex,attachCountTex,topTex,commentCountTex=null;
        public ImageView isLocked=null;
    }

}
