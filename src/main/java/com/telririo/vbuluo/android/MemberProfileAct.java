/*
 * Shows one team member's profile (nickname, email and avatar) from the User and Team passed in
 * the launching intent, and lets the viewer open an operations popup from the settings button. The
 * popup's buttons promote the member to team admin, demote them to member, or open the profile
 * editor for the viewer's own profile. Edits come back through onActivityResult, which swaps in
 * the new User and redraws it. The back key hands that User back to the caller as a result, while
 * the back link broadcasts a refresh instead. Role changes are posted to the team role endpoints
 * on the shared FinalHttp client.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.ui.view.MemberProfilePop;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;

/**
 * 成员资料页
 * 
 */
public class MemberProfileAct extends Activity {

	/**
	 * The Activity itself, kept for building dialogs, intents and helpers that need a Context.
	 */
	private Context context = this;
	private RelativeLayout topbarLayout;
	private LinearLayout backLin;
	private CircularImage avatar;
	private TextView nameTextView,phoneNumTexView;
	private RelativeLayout phonerel =null;
	private LinearLayout phone_lin =null;
	private  Button callBtn,sendSMSBtn;
	private User user = null;
	/**
	 * count and nameId come from the "count" and "name" extras and are used only by the
	 * cancel-admin check.
	 */
	private int requestFlag,count,nameId;
	private int  debugCount;
	private int status = 0;//判断从哪里进入的
	private Button settingBtn;
	private Team team ;
	private TextView edit =null;
    private TextView loginnameTextView =null;
	private MemberProfilePop operationPop =null;
	private FinalHttp finalHttp =null;
	private CheckNetwork online =null;
	// 初始化ProgressDialog
	private IProgressDialog proDialog;
	/**
	 * Message codes the handler understands; the handler is passed to MemberProfilePop, so the
	 * popup can show and hide the progress dialog.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberprofile);
		// Any exception while reading extras, such as a missing extras bundle, is printed and the
		// remaining fields keep their defaults, so user may stay null.
		try{
			status  = this.getIntent().getIntExtra("status", 0);
			user = (User) this.getIntent().getExtras().get("user");
			team = (Team) this.getIntent().getExtras().get("team");	
		    count = getIntent().getExtras().getInt("count");
		    nameId = getIntent().getExtras().getInt("name");
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("c---->>>"+debugCount);
		
		finalHttp =new FinalHttp();
		proDialog = new IProgressDialog(context);
		online =new CheckNetwork(context);
		
		// init must run before setlisten, because setlisten registers listeners on views and the
		// popup that init creates.
		init();
		setlisten();		
		if(user!=null){
			setData();
		}
	}
	
	private void setData() { 
		if (user != null) {
			nameTextView.setText(user.getNickName());
			loginnameTextView.setText(user.getEmail());
		    // The avatar URL is the icon host plus the user's avatar path, and the same loading
		    // bitmap fills both image slots of the display call.
		    String url = WebApi.USER_ICON_HOST + user.getAvatar();
		    VBuluoApp.mPhotoBitmap.display(avatar, url,
					VBuluoApp.loadingBt, VBuluoApp.loadingBt);
		 
		}
	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		// Converts the TOPTABHEIGHT dp value to pixels for the top bar; the cast requires the
		// bar's parent to be a LinearLayout.
		lp.height=DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		avatar = (CircularImage) findViewById(R.id.avatarimg);
		nameTextView = (TextView) findViewById(R.id.name);
		phoneNumTexView = (TextView) findViewById(R.id.phonetv);
		loginnameTextView =(TextView) findViewById(R.id.email);
		phonerel =(RelativeLayout) findViewById(R.id.phonerel);
		settingBtn = (Button) findViewById(R.id.setting_btn);
	  	operationPop = new MemberProfilePop(context,settingBtn,handler);
	     //获取用户角色
		  int Role = SpUtils.getRole();
		  if(Role==0){
			   settingBtn.setVisibility(View.VISIBLE);
			  
		  }else {
			  if(user.getRole()!=3){
				  
				  settingBtn.setVisibility(View.VISIBLE);
			  }else {
				  settingBtn.setVisibility(View.GONE);
					 if(user.getUserId().equals(SpUtils.getUserId())){
							settingBtn.setVisibility(View.VISIBLE); 
					}
			  }		 
		  }
	} 
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {

		case KeyEvent.KEYCODE_BACK: {
			// Only the first ACTION_DOWN of a back press is handled. Repeats and key-up events
			// fall through to the default case.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				Intent intent =new Intent();
				intent.setClass(context, TabMyAct.class);
				intent.putExtra("user", user);
				// Returns the possibly edited user to the caller under
				// SETTING_MY_PROFILE_TO_TABMY.
				this.setResult(Setting.SETTING_MY_PROFILE_TO_TABMY, intent);
				this.finish();
				return true;
			}
			;
		}
		default: {
			return super.dispatchKeyEvent(event);
		}
		}
	}
	
	private void setlisten() {
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				// Unlike the back key, the back link sets no result and signals listeners through
				// the "action.torefresh" broadcast.
				intent.setAction("action.torefresh");
				sendBroadcast(intent );
				MemberProfileAct.this.finish();
			}
		});
		settingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is shown before its items are adjusted, and its listeners are
				// registered again on every click, each one replacing the previous one.
				operationPop.ShowWin();
				if(user.getUserId().equals(SpUtils.getUserId())){
					operationPop.edit.setVisibility(View.VISIBLE);
					if(user.getUserId().equals(SpUtils.getUserId())){
						if(SpUtils.getRole()==1){
							if(user.getRole()==3){
								operationPop.edit.setVisibility(View.VISIBLE);
								operationPop.canclemanage.setVisibility(View.GONE);
								operationPop.setmanage.setVisibility(View.GONE);
							}
						
						}
					}
				}
				// Net result of the checks below: a role-3 user gets only "set admin", a role-3
				// user viewing themselves gets neither admin item, and any other role gets only
				// "cancel admin". The edit item is made visible when the viewed user is the
				// logged-in user.
				if(user.getRole()==3){
					operationPop.setmanage.setVisibility(View.VISIBLE);
					operationPop.canclemanage.setVisibility(View.GONE);
					if(user.getRole()==3){
						if(user.getUserId().equals(SpUtils.getUserId())){
							operationPop.setmanage.setVisibility(View.GONE);
							operationPop.canclemanage.setVisibility(View.GONE);
						}
					}
				}
				if(user.getRole()!=3){
					operationPop.canclemanage.setVisibility(View.VISIBLE);
					operationPop.setmanage.setVisibility(View.GONE);
				}
				operationPop.cancle.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						operationPop.dismiss();
						
					}
				});
				//取消管理员
				operationPop.canclemanage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//注意：团队里只要有一个管理员就行了
						//如果有一个管理员
						
					    if(count==1){
					    	// With count 1, a user matching nameId gets a warning dialog and no
					    	// request is sent. Every other case posts the demotion.
					    	if(user.getUserId().equals(nameId)){
					    		 AlertDialog alert =new AlertDialog.Builder(MemberProfileAct.this).create();
					    		 alert.setTitle("警告");
					    		 alert.setMessage("不能取消最后一位管理员！");
					    		 // The negative button only closes the dialog.
					    		 alert.setButton(DialogInterface.BUTTON_NEGATIVE, "知道了", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
		
								}
							});
					    		 alert.show();
					    		operationPop.dismiss();
					    	}else {
							calManage(team.getTeamId(),user.getUserId());
							operationPop.dismiss();
						}
					   }else {
							calManage(team.getTeamId(),user.getUserId());
							operationPop.dismiss();
					   }
					
					}
				});
				//设置管理员
				operationPop.setmanage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					
						// Sends the current team's id and the viewed user's id. The request is
						// fire-and-forget, and the screen is not updated afterwards.
						setManage(team.getTeamId(),user.getUserId());
						operationPop.dismiss();
						
					}
				});
				//编辑
				operationPop.edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent =new Intent();
						intent.setClass(context, EditMyProfileAct.class);
						intent.putExtra("user", user);
						// Request code 0; the editor's reply is handled in onActivityResult by
						// result code, not by request code.
						startActivityForResult(intent, 0);
					}
				});
			}
		});
	}
	
	
	/**
	 * Lists the given numbers and dials the chosen one directly with ACTION_CALL, which needs the
	 * CALL_PHONE permission.
	 */
	private void showCallPhoneItemDialog(final String[] phoneNums) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("选择号码");
		builder.setItems(phoneNums, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phoneNums[which]));
				startActivity(intent);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Lists the given numbers and opens an SMS composer addressed to the chosen one through an
	 * smsto: URI.
	 */
	private void showSendMessagePhoneItemDialog(final String[] phoneNums) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("选择号码");
		builder.setItems(phoneNums, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent sintent = new Intent();
				sintent.setAction(Intent.ACTION_SENDTO);
				sintent.setData(Uri.parse("smsto:" + phoneNums[which]));
				startActivity(sintent);
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Setting.SETTING_MY_PROFILE:// 返回刷新数据
			// A SETTING_MY_PROFILE result must carry extras with a "user" entry, because data is
			// read without a null check.
			user = (User) data.getExtras().get("user");
			if (user != null) {
				setData();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			// After dismissing, control falls into the default case, which does nothing.
			case REMOVEDIALOG:
				proDialog.dismiss();
			default:
				break;
			}
		};
	};

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause so the analytics agent records the time spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 设置团队管理员
	 */
	private void setManage(int teamId,int uid){
		String finalUrlString=null;
		try {
			// The URL uses team.getTeamId() rather than the teamId parameter. It is built from the
			// stored access token and token secret.
			String url =WebApi.DOMIAN+"/team/"+team.getTeamId()+"/role";
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =new AjaxParams();
		params.put("uid", ""+uid);
		// Posts role ADMIN for uid; the callbacks only call their super methods.
		params.put("role","ADMIN");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * 取消团队管理员
	 */
	private void calManage(int teamId,int uid){
		String finalUrlString=null;
		try {
			// Demotion goes to the "/assign/role" path, while promotion uses "/role".
			String url =WebApi.DOMIAN+"/team/"+team.getTeamId()+"/assign/role";
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params =new AjaxParams();
		params.put("uid", ""+uid);
		// Posts role MEMBER for uid, with the same pass-through callbacks as setManage.
		params.put("role","MEMBER");
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	
}
