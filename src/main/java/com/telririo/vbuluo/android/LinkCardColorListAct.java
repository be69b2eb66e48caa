/*
 * Shows the label colours of a task's board as a list, marks the one matching the task's current
 * label index, and on a tap posts the chosen index to the server and hands it back to the calling
 * screen. onCreate reads the Task from the intent, attaches an adapter to an empty list and, when
 * online, shows the progress dialog and fetches the labels. The fetch callback replaces the label
 * list, appends a "无" row with index -1, marks the selected row and dismisses the dialog through
 * the handler. A row tap, the back button and the hardware back key all end in getBack, which
 * returns selIndex and selLabelName as the activity result.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.CardLabel;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

public class LinkCardColorListAct extends Activity {
	private Context context = this;
    private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private Button operAttachBtn = null;
	
	/**
	 * Message codes the handler uses to show or dismiss the shared progress dialog from the
	 * network callbacks.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	private IProgressDialog proDialog;
	private ListView listView = null;
	private boolean isShow = true;
	private FinalHttp finalHttp;
	private AllLabelListAdapter adapter;
	private Task task = null;
	/**
	 * Label index of the current selection. It is overwritten from the task in onCreate; the value
	 * -1 matches the appended "无" row.
	 */
	private int selIndex = -1;
	/**
	 * Stays empty until a row is tapped, so leaving with the back key returns an empty label name.
	 */
	private String selLabelName = "";
	/**
	 * The click listener reads rows from this field. onSuccess reassigns it and passes the same
	 * list to the adapter, so the rows read and the rows shown stay the same.
	 */
	private ArrayList<CardLabel> labels = null;
	private CardLabel label = null;
	private CheckNetwork online;
	/**
	 * Lets the label fetch be resent only once per activity instance after a 401.
	 */
	private boolean listRetried = false;
	
	private static File sdCardDir = Environment.getExternalStorageDirectory();
	public static String targetDir = sdCardDir.getPath() + "/Vbuluo2.0/attachment/";
	
    /**
     * Besides the dialog codes, message 11 shows a toast saying no installed app can open the file
     * type.
     */
    Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000,
						"您的手机没有软件可以打开此类型文件！");
				break;
				case SHOWDIALOG:
					proDialog.show();
					break;
				case REMOVEDIALOG:
					proDialog.dismiss();
					break;
					
			}
		}
	};
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.card_label_list_layout);
    	finalHttp = new FinalHttp();
    	proDialog = new IProgressDialog(context);
    	proDialog.setMessage("加载中...");
    	online = new CheckNetwork(context);
    	
    	// The caller must put a Task into the extras under "task"; its label index seeds selIndex.
    	task = (Task) getIntent().getExtras().get("task");
    	
    	selIndex = task.getLabelIndex();
    	initUi();
    	setListeners();
    	// The adapter starts on an empty list, so no rows appear until the fetch succeeds.
    	labels = new ArrayList<CardLabel>();
    	adapter = new AllLabelListAdapter(context,labels);
    	listView.setAdapter(adapter);
    	
    	if (online.online()) {
			  handler.sendEmptyMessage(SHOWDIALOG);
			  getCardLinkColors();
			  }else{
				  // When offline, no fetch is made and the list stays empty; a dialog pointing to
				  // the network settings is shown instead.
				  CustomDialog.showSetNetWorksDialog(context);
			  }
    }
    
    private void initUi() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The cast requires the top bar's parent to be a LinearLayout. The height is
		// Setting.TOPTABHEIGHT in dp, converted to pixels.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		
		listView = (ListView) findViewById(R.id.all_label_listview);
		
    	// Each row fades in over 50 ms while it slides down from one row-height above over 200 ms.
    	// The 0.5 delay starts each next row half an animation length after the previous one.
    	AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);
       
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
        );
		
        animation.setDuration(200);
        set.addAnimation(animation);
        LayoutAnimationController controller =
            new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);
	}
    /**
     * The caller reads "labelIndex" and "labelName" from the result sent with code
     * SETTING_LINK_CARD_LEBAL_RESULT.
     */
    public void getBack() {
    	Intent intent = new Intent();
		intent.setClass(context, TaskCardDetailAct.class);
		intent.putExtra("labelIndex", selIndex);
		intent.putExtra("labelName", selLabelName);
		setResult(Setting.SETTING_LINK_CARD_LEBAL_RESULT, intent);
		finish();
	}
    private void setListeners() {
    	backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getBack();
			}
		});
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped label's index is posted before the checked flags change.
				operCardLabel(String.valueOf(labels.get(position).getLabelIndex()));
				selIndex =labels.get(position).getLabelIndex();
				selLabelName =labels.get(position).getLabelName();
				// Flips the tapped row. If it ends up checked, the loop checks every row sharing
				// its index and unchecks the rest. If it was already checked, every row ends
				// unchecked, but selIndex still holds that row's index.
				if(labels.get(position).isChecked()){
					labels.get(position).setChecked(false);
				}else{
					labels.get(position).setChecked(true);
				}
				for (int i = 0; i < labels.size(); i++) {
					if(labels.get(position).isChecked()&&labels.get(i).getLabelIndex()==labels.get(position).getLabelIndex()  ){
						labels.get(i).setChecked(true);
					}else{
						labels.get(i).setChecked(false);
					}
				}
				
				adapter.refresh(labels);
				// Finishes at once, without waiting for the post's reply.
				getBack();
			}
		});
    	
    }
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first ACTION_DOWN of the back key (repeat count 0) is handled. Returning true
		// keeps the default back handling from also finishing the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
                     getBack();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
  private void getCardLinkColors() {
	  String url = null;
		try {
			// The request URL is signed with the stored access token and token secret.
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils
					.getTokensecret(), WebApi.DOMIAN + "/board/"+task.getBoardId()+"/label/list");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				
				// The reply body is parsed as a JSON array of CardLabel, replacing the current
				// list.
				labels = JsonTools.gson.fromJson(t.toString(), new TypeToken<ArrayList<CardLabel>>() {}.getType());
				CardLabel  label  = new CardLabel(-1,"无", false);
				labels.add(labels.size(), label);
				for (int i = 0; i < labels.size(); i++) {
					// Marks only rows whose index equals selIndex. For example, with selIndex 3,
					// the red row (index 3) is checked; with -1, the "无" row is checked.
					if(labels.get(i).getLabelIndex() == selIndex){
						labels.get(i).setChecked(true);
					}else{
						labels.get(i).setChecked(false);
					}
				}
				
				adapter.refresh(labels);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On the first 401 the login info is refreshed and the list request is sent
				// again once; later 401 replies are not resent.
				if (errorNo == 401 && !listRetried) {
					listRetried = true;
					LoginAct.getLoginInfo(context);
					getCardLinkColors();
				}
				// This runs even when a retry has just been issued, so the retried request has no
				// dialog showing.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
    
   /**
    * Posts the label index as the form field "index" to the card's label endpoint. A successful
    * reply is ignored, and a 401 refreshes the login info without resending.
    */
   private void operCardLabel(String lid) {
	
	   String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils
				.getTokensecret(), WebApi.DOMIAN+"/board/"
				+ task.getBoardId() + "/card/" + task.getCardId()+ "/label");

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("index", lid);

		finalHttp.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}
   
	@Override
	public void onResume() {

		super.onResume();
		// The analytics session calls must pair with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Holds a reference to the caller's list instead of its own copy; refresh(List) swaps in a new
	 * reference.
	 */
	class AllLabelListAdapter extends BaseAdapter {
		private Context context;
		private List<CardLabel> list;
		protected LayoutInflater mInflater;
		private boolean isShowDelBtn = false;

		
		public AllLabelListAdapter(Context context, List<CardLabel> list) {
			super();
			this.context = context;
			this.list = list;
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the CardLabel; callers read labels directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 创建每个item对应的View
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, which avoids repeated
			// findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.label_color_item_oper_layout, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.label_title_tex);
				
                holder.checked= (ImageView) convertView.findViewById(R.id.is_link_ok_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 设置TextView的值
			final CardLabel label = (CardLabel) list.get(position);
			
			if (label.isChecked()) {
				holder.checked.setVisibility(View.VISIBLE);
			} else {
				holder.checked.setVisibility(View.GONE);
			}

			holder.name.setText(label.getLabelName());
			
			// Maps label index to a background colour. Indices outside -1..5 keep whatever
			// background the recycled view last had.
			switch (label.getLabelIndex()) {
			case -1:
				holder.name.setBackgroundResource(R.color.label_white_color);
				break;
			case 0:
				holder.name.setBackgroundResource(R.color.label_green_color);
				break;
			case 1:
				holder.name.setBackgroundResource(R.color.label_yellow_color);
				break;
			case 2:
				holder.name.setBackgroundResource(R.color.label_orange_color);
				break;
			case 3:
				holder.name.setBackgroundResource(R.color.label_red_color);
				break;
			case 4:
				holder.name.setBackgroundResource(R.color.label_violet_color);
				break;
			case 5:
				holder.name.setBackgroundResource(R.color.label_blue_color);
				break;
	
			}
			
			return convertView;
		}

		public void refresh(List<CardLabel> taskList) {
			this.list = taskList;
			notifyDataSetChanged();
		}

		/**
		 * Redraws without swapping lists, for changes made in place to the held list.
		 */
		public void refresh() {
			notifyDataSetChanged();
		}
		
		private class ViewHolder {
			public ImageView checked;
			public TextView name;
		}
	}
}
