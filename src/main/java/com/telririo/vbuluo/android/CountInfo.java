/*
 * Shows a community's account figures: team and member counts, remaining sum, creation time and,
 * for a paid plan, the expiry time, all read back from values stored in SpUtils. onCreate binds
 * the views and either fills them at once or, when no creation time is stored yet, starts a signed
 * HTTP request for the figures. The network callback stores each field in SpUtils and posts a
 * message code to the handler, which runs on the UI thread and either closes the progress dialog
 * or closes it and fills the views. The back row finishes the activity.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.FinalHttp;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CountInfo extends Activity {
	/**
	 * Message codes read by the handler; the network callbacks post these instead of touching the
	 * dialog or views themselves.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int SETDATA = 1114;
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private Community community;
	private IProgressDialog proDialog = null;
	
	private TextView remainingSum;
	private TextView memberCount;
	private TextView teamCount;
	private TextView createtime;
	private TextView deadline;
	private TextView pattern;
	private String resultTime;
	private LinearLayout vip;
	private Long create;
	private SimpleDateFormat formatter;
	private Long expiration;
	private String expirationTime;
	private TextView versionlevel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.count_info);
		this.finalHttp = new FinalHttp();
		this.community = new Community();
		this.proDialog = new IProgressDialog(context);
		this.online = new CheckNetwork(context);
		this.init();
		this.setListener();
	}
	private void setListener() {
		this.backLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CountInfo.this.finish();
			}
		});
	}
	private void init() {
		this.pattern=(TextView)findViewById(R.id.pattern);
		this.createtime=(TextView)findViewById(R.id.createtime);
		this.memberCount=(TextView)findViewById(R.id.memberCount);
		this.teamCount=(TextView)findViewById(R.id.teamCount);
		this.remainingSum=(TextView)findViewById(R.id.remainingSum);
		this.topbarLayout = (RelativeLayout) this.findViewById(R.id.topbarLinear);
		// The cast requires the top bar's parent to be a LinearLayout, or it throws
		// ClassCastException; the height from Setting.TOPTABHEIGHT is treated as dp and converted
		// to pixels for this screen's density.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams(); // 取控件当前的布局参数
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		this.backLin = (LinearLayout) this.findViewById(R.id.back_lin);
		this.deadline=(TextView)findViewById(R.id.deadline);
		this.vip=(LinearLayout)findViewById(R.id.vip);
		
		// Minute precision in the device's default time zone; for example 0 ms formats as
		// "1970-01-01 00:00" when that zone is UTC.
		formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		// The stored create time is a string of epoch milliseconds. Until the message tab or this
		// screen has fetched the community's figures none is stored, and they are fetched first.
		if (SpUtils.getCreateTime().isEmpty()) {
			getCommunityInfo();
			return;
		}
		setData();
	}

	private void setData() {
		// Long.parseLong throws NumberFormatException if the stored creation time is not a plain
		// decimal number of milliseconds.
		create=Long.parseLong(SpUtils.getCreateTime());
		Date date=new Date(create);
		resultTime=formatter.format(date);
		this.teamCount.setText(""+SpUtils.getTeamCount());
	    this.memberCount.setText(""+SpUtils.getMemberCount());
	    this.createtime.setText(resultTime);
	    this.remainingSum.setText(""+SpUtils.getRemainingSum());
	    // A nonzero combo id marks the paid plan: its label is set, the vip row is made visible
	    // and the expiry is parsed. The fetch below stores an expiration only in that same case.
	    // With zero the vip row keeps its visibility from the layout.
	    if(SpUtils.getComboId().intValue()!=0){
	    	this.pattern.setText("付费版");
	    	this.vip.setVisibility(View.VISIBLE);
	    	expiration=Long.parseLong(SpUtils.getExpiration());
	    	Date expirationDate=new Date(expiration);
	    	expirationTime=formatter.format(expirationDate);
	    	this.deadline.setText(expirationTime);
	    }else{
	    	this.pattern.setText("免费版");
	    }
	}
	
	
	/** Asks the community's figures and stores them in SpUtils as TabMessageAct does, then SETDATA shows them. */
	private void getCommunityInfo() {
		handler.sendEmptyMessage(SHOWDIALOG);
		String finalUrlString = null;
		try {
			// The request URL is signed with the stored access token and token secret; if signing
			// throws, the stack trace is printed and finalUrlString is still null when it is
			// passed to get.
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/community/basicinfo");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					// A missing key or wrong type throws JSONException, which only closes the
					// dialog, so the views keep their layout text. Any values set before the
					// failing key stay stored.
					JSONObject jsonObject = new JSONObject(t.toString());
					SpUtils.setComboId(jsonObject.getInt("comboId"));
					SpUtils.setCreateTime(jsonObject.getString("createTime"));
					SpUtils.setMemberCount(jsonObject.getInt("memberCount"));
					SpUtils.setTeamCount(jsonObject.getInt("teamCount"));
					SpUtils.setRemainingSum(jsonObject.getInt("remainingSum"));
					SpUtils.setCtype(jsonObject.getInt("ctype"));
					SpUtils.setRole(jsonObject.getInt("role"));
					SpUtils.setCummunityName(jsonObject.getString("name"));
					SpUtils.setUploadType(jsonObject.getInt("uploadType"));
					// The expiration is read only for a nonzero combo id, so a free plan's
					// response need not contain it.
					if (jsonObject.getInt("comboId") != 0) {
						SpUtils.setExpiration(jsonObject.getString("expiration"));
					}
					handler.sendEmptyMessage(SETDATA);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				// On HTTP 401 it calls LoginAct.getLoginInfo and then repeats the whole request,
				// which shows the dialog again. Each further 401 runs the same cycle.
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
					getCommunityInfo();
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Bound to the looper of the thread that builds the activity, so dialog calls run on the UI
	 * thread. SETDATA closes the dialog and shows the stored figures.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			
			switch (msg.what) {
			case SHOWDIALOG:
				CountInfo.this.proDialog.show();
				break;
			case REMOVEDIALOG:
                CountInfo.this.proDialog.dismiss();
                break;
			case SETDATA:
				CountInfo.this.proDialog.dismiss();
				CountInfo.this.setData();
				break;
			default:
				break;
			}
		};
	};
}
