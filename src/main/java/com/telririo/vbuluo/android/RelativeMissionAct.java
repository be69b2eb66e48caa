/*
 * Lets the user link the card given by cardId to other cards on its board as parent, child or
 * sibling, or remove such a link. onCreate reads boardId and cardId from the intent and fetches
 * the card's task detail. Only after that succeeds does it build the adapter and fetch the board's
 * card list, which is pushed into the adapter through the handler's UPDATEVIEW message. The three
 * tab buttons set relationType. Tapping a row toggles that row's state and posts a create or
 * remove request to the card's relation endpoint. The handler runs on the main thread and drives
 * the progress dialog and list refreshes from the network callbacks.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.ParentCard;
import com.telririo.vbuluo.model.RelativeTask;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.RelativeMissionAdapter;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

public class RelativeMissionAct extends Activity {

	private ListView taskView;
	/**
	 * Message codes handled by the handler below: show the loading dialog, hide it, or refresh the
	 * adapter from tasks and task.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int UPDATEVIEW = 1114;
	private IProgressDialog proDialog;
	private TextView fatherBtn , sonBtn , siblingBtn;
	private LinearLayout backLin;
	private Context context;
	private CheckNetwork online;
	private FinalHttp finalHttp;
	private int boardId , cardId;
	/**
	 * Selected relation tab: 1 parent, 2 son, 3 sibling. Tab clicks set it and onItemClick reads
	 * it to pick the request target. It starts at 1, so setListeners highlights the parent tab
	 * first.
	 */
	private int relationType = 1;
	private RelativeMissionAdapter adapter = null;
	
	private Intent intent;
	private Task task;
	/**
	 * Rows shown in the list. It is first an empty list, then replaced by the board's card list.
	 * httpPost indexes it by the clicked row position.
	 */
	private ArrayList<Task> tasks;
	private ArrayList<ParentCard> parents;
	private ArrayList<RelativeTask> sons;
	private ArrayList<RelativeTask> siblings;
	PullToRefreshView mPullToRefreshView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relative_mission_layout);
		// initUi must run first: it assigns context and the views that setListeners and
		// CheckNetwork use.
		initUi();
		setListeners();
		finalHttp = new FinalHttp();
		// The dialog shown here is dismissed by either callback of getTaskData.
		handler.sendEmptyMessage(SHOWDIALOG);
		online = new CheckNetwork(context);
		intent = getIntent();
		// Both ids default to 0 when the extra is absent, and are then put into the request URLs
		// as they are.
		boardId = intent.getIntExtra("boardId", 0);
		cardId = intent.getIntExtra("cardId", 0);
		getTaskData();
	}
	
	/**
	 * 获取任务数据
	 */
	private void getTaskData() {
		// Each request URL is signed with the stored access token and token secret before it is
		// sent.
		String url =  WebApi.DOMIAN + "/task/" + cardId + "?detail=true&flag=ALL";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
			System.out.println("getTaskData--->>" + url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				task = JsonTools.fromJson(t.toString(), Task.class);
				// The adapter starts with an empty list so the card's own task can be bound right
				// away. Because getMissions is called only from here, the card list request is
				// made after the adapter exists, and UPDATEVIEW can use it.
				tasks = new ArrayList<Task>();
				adapter = new RelativeMissionAdapter(context, tasks , task);
				taskView.setAdapter(adapter);
				getMissions();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				Toast.makeText(RelativeMissionAct.this, "系统错误！", Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}

	/**
	 * 获取该卡片在面板中的任务
	 */
	private void getMissions() {
		String url = WebApi.DOMIAN + "/board/" + boardId +"/card_list?cardId=" + cardId;
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString , new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				String jsonStr = t.toString();
				// Gson needs the TypeToken to keep the ArrayList<Task> element type for the JSON
				// array.
				tasks = JsonTools.gson.fromJson(jsonStr, new TypeToken<ArrayList<Task>>(){}.getType());
				// The three messages are queued in order, so the handler shows the dialog,
				// refreshes the list and then dismisses the dialog.
				handler.sendEmptyMessage(SHOWDIALOG);
				handler.sendEmptyMessage(UPDATEVIEW);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On failure nothing is shown, and the list keeps the empty rows from getTaskData.
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}

	/**
	 * 提交关联的创建或取消
	 * 
	 * @param target 0 取消关联，1 父任务，2 子任务，3 平行任务
	 * @param position 列表中的位置
	 */
	private void httpPost(final int target, final int position) {
		String url = WebApi.DOMIAN + "/card/" + cardId + "/relation";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		// Maps the target to form fields. For example, target 2 at position 4 sends action=create,
		// type=son and the cardId of tasks.get(4). For target 0 the type is left out. Any other
		// target sends no fields.
		switch (target) {
		case 0:
			params.put("action", "remove");
			params.put("cardId", ""+tasks.get(position).getCardId());
			break;
		case 1:
			params.put("action", "create");
			params.put("type", "parent");
			params.put("cardId", ""+tasks.get(position).getCardId());
			break;
		case 2:
			params.put("action", "create");
			params.put("type", "son");
			params.put("cardId", ""+tasks.get(position).getCardId());
			break;
		case 3:
			params.put("action", "create");
			params.put("type", "sibling");
			params.put("cardId", ""+tasks.get(position).getCardId());
			break;
		default:
			break;
		}
		finalHttp.post(finalUrlString , params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// Both branches dismiss the dialog that onItemClick showed before posting; only
				// the toast text differs.
				if(target == 0) {
					handler.sendEmptyMessage(REMOVEDIALOG);
					Toast.makeText(RelativeMissionAct.this, "取消关联成功！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RelativeMissionAct.this, "关联成功！", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				Toast.makeText(RelativeMissionAct.this, "系统错误，操作失败！", Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}
	
	private void initUi() {
		// The application context, not the activity, is what the adapter and the network checker
		// receive.
		context = getApplicationContext();
		proDialog = new IProgressDialog(this);
		taskView = (ListView) findViewById(R.id.relative_mission_listview);
		fatherBtn = (TextView) findViewById(R.id.father_relation_btn);
		sonBtn = (TextView) findViewById(R.id.son_relation_btn);
		siblingBtn = (TextView) findViewById(R.id.sibling_relation_btn);
		backLin = (LinearLayout) findViewById(R.id.relative_mission_back_lin);
	}
	
	public void setListeners() {
		// Gives the same highlight as a click on the parent tab: red background and white text on
		// the selected tab, white background and grey text on the others.
		if(relationType == 1) {
			fatherBtn.setBackgroundColor(0xffff0000);
			sonBtn.setBackgroundColor(0xffffffff);
			siblingBtn.setBackgroundColor(0xffffffff);
			fatherBtn.setTextColor(0xffffffff);
			sonBtn.setTextColor(0xff888888);
			siblingBtn.setTextColor(0xff888888);
		}
		
		fatherBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				relationType = 1;
				fatherBtn.setBackgroundColor(0xffff0000);
				sonBtn.setBackgroundColor(0xffffffff);
				siblingBtn.setBackgroundColor(0xffffffff);
				fatherBtn.setTextColor(0xffffffff);
				sonBtn.setTextColor(0xff888888);
				siblingBtn.setTextColor(0xff888888);
			}
		});
		
		sonBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				relationType = 2;
				fatherBtn.setBackgroundColor(0xffffffff);
				sonBtn.setBackgroundColor(0xffff0000);
				siblingBtn.setBackgroundColor(0xffffffff);
				fatherBtn.setTextColor(0xff888888);
				sonBtn.setTextColor(0xffffffff);
				siblingBtn.setTextColor(0xff888888);
			}
		});

		siblingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				relationType = 3;
				fatherBtn.setBackgroundColor(0xffffffff);
				sonBtn.setBackgroundColor(0xffffffff);
				siblingBtn.setBackgroundColor(0xffff0000);
				fatherBtn.setTextColor(0xff888888);
				sonBtn.setTextColor(0xff888888);
				siblingBtn.setTextColor(0xffffffff);
			}
		});
		
		taskView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				int target = 0;
				// The typetext view holds the row's relation state as a digit: "0" means unlinked,
				// and 1 to 3 give the relation type set by an earlier tap.
				TextView view = (TextView) arg1.findViewById(R.id.relative_mission_item_tex);
				TextView text = (TextView) arg1.findViewById(R.id.typetext);
				TextView type = (TextView) arg1.findViewById(R.id.relative_mission_item_type);
				TextView divide = (TextView) arg1.findViewById(R.id.relative_mission_divide_line);
				switch (relationType) {
				case 1:
					int state = Integer.parseInt(text.getText().toString().trim());
					// A nonzero state means the row is linked, so it is reset to "0", the labels
					// are hidden and target 0 removes the link. For example, with relationType 2
					// and state "0", the row becomes "2", shows the son label and posts target 2.
					if(!text.getText().toString().trim().equals("0")) {
						type.setVisibility(View.GONE);
						divide.setVisibility(View.GONE);
						text.setText("0");
						target = 0;
					} else {
						type.setText("父任务");
						type.setVisibility(View.VISIBLE);
						text.setText("1");
						divide.setVisibility(View.VISIBLE);
						target = 1;
					}
					break;
				case 2:
					int state2 = Integer.parseInt(text.getText().toString().trim());
					if(!text.getText().toString().trim().equals("0")) {
						type.setVisibility(View.GONE);
						divide.setVisibility(View.GONE);
						text.setText("0");
						target = 0;
					} else {
						type.setText("子任务");
						type.setVisibility(View.VISIBLE);
						text.setText("2");
						divide.setVisibility(View.VISIBLE);
						target = 2;
					}
					break;
				case  3:
					int state3 = Integer.parseInt(text.getText().toString().trim());
					if(!text.getText().toString().trim().equals("0")) {
						type.setVisibility(View.GONE);
						divide.setVisibility(View.GONE);
						text.setText("0");
						target = 0;
					} else {
						type.setText("平行任务");
						type.setVisibility(View.VISIBLE);
						text.setText("3");
						divide.setVisibility(View.VISIBLE);
						target = 3;
					}
					break;
				}
				// The row's labels change here, before the server answers. httpPost's callbacks
				// only dismiss the dialog and show a toast.
				handler.sendEmptyMessage(SHOWDIALOG);
				httpPost(target , position);
			}
		});

		backLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns the launching intent with the relation result code, so the caller can
				// tell the screen was left through the back bar.
				setResult(Setting.SETTING_RELATIVEMISSION, intent);
				finish();
			}
		});
	}

	/**
	 * Created when the activity is instantiated on the main thread, so messages sent from network
	 * callbacks are handled on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:// 显示loading界面
				proDialog.show();
				break;
			case REMOVEDIALOG://隐藏loading界面
				proDialog.dismiss();
				break;
			case UPDATEVIEW://更新界面
				// Depends on adapter having been set by getTaskData's success callback.
				adapter.refresh(tasks , task);
				break;
			}
		};
	};
	
	@Override
	public void onBackPressed() {
		 // Finishes without setResult, unlike the back bar.
		 this.finish();  
	}
}
