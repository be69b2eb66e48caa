/*
 * Binds a list of task cards to list rows. Each row shows the title, struck through when checked,
 * a due-date label coloured by a date category, and checklist progress and comment count only when
 * they are nonzero. Checked state lives in the position-keyed map `maps`, which the constructor
 * and refresh(List) fill. Tapping the checkbox flips the map entry, redraws, saves the card to the
 * local database on a background thread and posts check or uncheck to the server. On success the
 * card is removed from `tasks` and the list is rebuilt. Tapping the drop-down area opens a
 * TaskMovePop for that card, sharing the handler.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.vbuluo.android.LoginAct;
import com.telririo.vbuluo.android.R;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.ui.view.TaskMovePop;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.DecoderException;

public class TaskListAdapter extends BaseAdapter { 
	
	private Context mContext;
	protected LayoutInflater mInflater;
    private List<Task> tasks;
    private FinalHttp finalHttp=null;
    private FinalDb db=null;  
    /**
     * Keyed by list position, not card id, so it must be refilled whenever `tasks` changes size or
     * order; getView reads it for every position it draws.
     */
    private HashMap<Integer, Boolean> maps = null;
    private TaskMovePop taskMovePop=null;
    Handler handler=null;
    /**
     * Reassigned on every getView call, so it only refers to the row currently being bound.
     */
    ViewHolder holder=null;  
  
    public TaskListAdapter(Context context,List<Task> tasks,Handler handler) { 
        this.tasks = tasks;  
        this.handler=handler;
        this.mContext = context;  
        mInflater = LayoutInflater.from(mContext);  
        finalHttp=new FinalHttp();
        // This database handle is used both by the checkbox background thread and by the server
        // success callback.
        db = FinalDb.create(mContext, "vbuluo2", false); 
        maps = new HashMap<Integer, Boolean>(); 
        // Only a stored value of 1 counts as checked; for example checked values [1, 0, 2] give
        // {0:true, 1:false, 2:false}.
        for(int i=0;i<tasks.size();i++){
        	maps.put(i, tasks.get(i).getChecked()==1);
        }
        
    }  
  
    @Override  
    public int getCount() {  
        return tasks.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        return tasks.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
    
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
        if (convertView == null) {  
        	holder = new ViewHolder();  
            convertView = mInflater.inflate(R.layout.task_list_item_layout, null);
            holder.checkbox=(CheckBox) convertView.findViewById(R.id.task_item_checkbox);
            holder.tNameTex=(TextView) convertView.findViewById(R.id.task_item_name_tex);
            holder.tDateTex=(TextView) convertView.findViewById(R.id.task_item_date_tex);
            holder.sortTypeTex=(TextView) convertView.findViewById(R.id.task_item_sort_type_tex);
            holder.ckProportionTex=(TextView)convertView.findViewById(R.id.task_item_cklist_tex);
            holder.commentCountTex=(TextView)convertView.findViewById(R.id.task_item_commentCount_tex);
            holder.downPopLin=(LinearLayout)convertView.findViewById(R.id.task_item_down_pop_lin);

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);  
        } else {  
        	holder = (ViewHolder) convertView.getTag();    
        }  
        
        Task task=tasks.get(position);
        // Unboxing here requires an entry for every position below getCount(), which the
        // constructor and refresh(List) provide.
        boolean isChecked=maps.get(position);
        holder.tNameTex.setText(task.getCardTitle());
        if(isChecked){
        	// setFlags replaces every paint flag, so both branches set ANTI_ALIAS_FLAG, and the
        	// else branch is needed to clear a strike-through left on a recycled row.
        	holder.tNameTex.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);//设置横划线
        }else{
        	holder.tNameTex.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        
        // A due time of 0 means no due date: the label is hidden and its text cleared.
        if(task.getDueTime()!=0){
        	holder.tDateTex.setVisibility(View.VISIBLE);
        	// DateUtils.converdate picks the colour category; any value other than 1 to 4 leaves
        	// whatever background the recycled view already had.
        	switch (DateUtils.converdate(task.getDueTime())) {
			case 1:
				holder.tDateTex.setBackgroundResource(R.color.grayDuetimeColor);
				break;
			case 2:
				holder.tDateTex.setBackgroundResource(R.color.redDuetimeColor);
				break;
			case 3:
				holder.tDateTex.setBackgroundResource(R.color.blueDuetimeColor);
				break;
			case 4:
				holder.tDateTex.setBackgroundResource(R.color.orangeDuetimeColor);
				break;
			}
        	holder.tDateTex.setText(DateUtils.parseTimeToStr(task.getDueTime()));

        }else{
        	holder.tDateTex.setVisibility(View.GONE);
        	holder.tDateTex.setText("");
        }
        if(task.getItemTotal()!=0){
        	holder.ckProportionTex.setVisibility(View.VISIBLE);
        	// For 3 of 5 checklist items done this shows "  3/5".
        	holder.ckProportionTex.setText("  "+task.getItemCompleted()+"/"+task.getItemTotal());
        }else{
        	holder.ckProportionTex.setVisibility(View.GONE);
        }
        if(task.getCommentCount()!=0){
        	holder.commentCountTex.setVisibility(View.VISIBLE);
        	holder.commentCountTex.setText("  "+String.valueOf(task.getCommentCount()));
        }else{
        	holder.commentCountTex.setVisibility(View.GONE);
        }
        holder.checkbox.setChecked(isChecked);
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is the opposite of the state captured when this row was bound, not
				// of the checkbox's current state.
				int checked=0;
				if(isChecked){
					checked=0;
					maps.put(position, false);

				}else{
					checked=1;
					maps.put(position, true);
				}
				// Redraw at once so the strike-through changes before the server answers.
				notifyDataSetChanged();
				final int checked_ck=checked;
				// The database write runs off the UI thread; it stores the new flag on the same
				// Task object the list holds.
				new Thread(new Runnable() {
					@Override
					public void run() {
						task.setChecked(checked_ck);
						db.update(task, "cardId = " + task.getCardId());
						
					}
				}).start();
				// The card id is passed twice: once to build the request URL and once as the key
				// the success callback uses to find the card.
				checkCard(task.getCardId(), checked, task.getCardId());
				
			}
		});
        holder.downPopLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taskMovePop=new TaskMovePop(mContext, v,handler);
				taskMovePop.ShowWin(task.getCardId());
			}
		});
          
        return convertView;  
    }  
      
    /**
     * Signs the card URL with the stored access token and secret, then posts the check or uncheck
     * action. On success the card is found again in the database by taskId, its flag is stored,
     * and it is removed from the list. A 401 failure calls LoginAct.getLoginInfo.
     */
    private void checkCard(int cid,int checked,final int taskId){
    	 String finalUrlString = null;
			
				try {
					finalUrlString = HmacUtil.buildAccessRequestURL(
							SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
							WebApi.DOMIAN + "/card/" + cid);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (DecoderException e) {
					e.printStackTrace();
				}
				final int checked_ck=checked;
				AjaxParams params=new AjaxParams();
				// checked == 1 sends "check"; any other value sends "uncheck".
				params.put("action", checked==1?"check":"uncheck");
				finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {


					@Override
					public void onSuccess(Object t) {
						// Assumes at least one stored row matches the id, since get(0) is read
						// without a size check.
						List<Task> lists=db.findAllByWhere(Task.class, "cardId="+taskId);
						Task ct=lists.get(0);
						if(checked_ck==1){
						  ct.setChecked(1);
						}else if(checked_ck==0){
						  ct.setChecked(0);
						}
						db.update(ct);
						// Only the first card with the matching id is removed; the break is
						// required because continuing a for-each after remove would throw
						// ConcurrentModificationException.
						for(Task t2:tasks){
							if(t2.getCardId()==taskId){
								tasks.remove(t2);
								break;
							}
						}
						// refresh(List) rewrites the map entries for the new, shorter list before
						// redrawing.
						refresh(tasks);
						super.onSuccess(t);
					}
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						if(errorNo==401){
							LoginAct.getLoginInfo(mContext);
						}
						super.onFailure(t, errorNo, strMsg);
					}


				});
    }
    
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.0 gives 20.5,
     * which truncates to 20.
     */
    public static int dip2px(Context context, float dpValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (dpValue * scale + 0.5f);  
	}  
  
    /**
     * Same rounding in reverse: 30px at density 1.5 gives 20.5, which truncates to 20dp.
     */
    public static int px2dip(Context context, float pxValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (pxValue / scale + 0.5f);  
	}  
    
    /**
     * Replaces the list and overwrites the map entries for positions 0 to size-1 from each card's
     * stored flag.
     */
    public void refresh(List<Task> tasks) {  
        this.tasks = tasks;  
        int l=tasks.size();
        for(int i=0;i<l;i++){
        	maps.put(i, tasks.get(i).getChecked()==1);
        }
        notifyDataSetChanged();
    }  
    
    /**
     * Redraws only; `maps` is left as it is.
     */
    public void refresh() {  
        notifyDataSetChanged();
    }  
  
    private static class ViewHolder {  
    	public LinearLayout taskItemLin;
    	public CheckBox checkbox;  
        public TextView tNameTex,tDateTex,sortTypeTex,ckProportionTex,commentCountTex;
        public LinearLayout downPopLin;
    }

}
