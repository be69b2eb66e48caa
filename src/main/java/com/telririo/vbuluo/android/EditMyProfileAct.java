/*
 * Lets the user edit their nickname and phone number and replace their avatar, then hands the
 * updated User back to the screen that opened it. onCreate reads the User from the intent extras,
 * looks up the views, wires the listeners and fills the fields. The OK button validates the input
 * and posts it to a signed URL; on success it updates the in-memory user, queues a database update
 * through the handler, sets the result and finishes. The avatar comes from the camera (request 2)
 * or the gallery (request 1), and both go through the system crop screen (request 3). The cropped
 * bitmap is saved as a JPEG under targetDir and uploaded, and the handler then shows the saved
 * file.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telririo.vbuluo.model.Profile;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.FileOperator;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.DecoderException;

public class EditMyProfileAct extends Activity {
	
	/**
	 * Refers to this activity; it is passed to dialogs, toasts, the network checker and the
	 * database helper.
	 */
	private Context context = this;
	private CircularImage avatar = null;
	private EditText nameEditText = null;
	private EditText phoneEditText = null;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private ImageButton set_avatar_btn;
	private Button editProfileOKBtn;
	private IProgressDialog proDialog = null;
	private User user = null;
	private FinalHttp finalHttp = null;
	private FinalDb db = null;
	private CheckNetwork online = null;
	/**
	 * Message codes for the handler below; their values only need to differ from each other.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	public static final int GETNEWAVATAR = 1114;
	public static final int UPDATEUSER = 1115;
	
	  /* 头像名称 */
    private String userImgTemp = "_tempavatar.jpg";
	/**
	 * Filled only by the success callback of getUserProfileInfo.
	 */
	private Profile profile = null;
	/**
	 * Static, so it is computed once when the class loads. The handler's GETNEWAVATAR case passes
	 * FileOperator the same "/Vbuluo2.0/" folder name that ends targetDir.
	 */
	private static File sdCardDir = Environment.getExternalStorageDirectory();
	private static String targetDir = sdCardDir.getPath() + "/Vbuluo2.0/";
	private String uri = "";
	/**
	 * Each limits a token-refresh retry to one per request chain. It is set before retrying and
	 * cleared on the next outcome, so a later 401 can retry again.
	 */
	private boolean editRetried = false;
	private boolean profileRetried = false;
	
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Network
     * callbacks post codes here so dialog and view changes run in order on that thread.
     */
    Handler handler = new Handler() {
        @Override  
        public void handleMessage(Message msg) {
       
        	switch(msg.what){
        	case SHOWDIALOG:
       		 	proDialog.show();
       		 	break;
        	case REMOVEDIALOG:
        		proDialog.dismiss();
        		break;
        	case GETNEWAVATAR://获取头像
        		// Reads back the file that uploadAvatar just sent, so the new avatar shows without
        		// fetching it from the server.
        		Drawable drawable = FileOperator.readFromSD2Output("/Vbuluo2.0/", userImgTemp);
        		avatar.setImageDrawable(drawable);
        		break;
        	case UPDATEUSER://更新数据库用户信息
        		// Scans every stored User and rewrites the one whose userId matches. It uses the
        		// field text as it is when the message runs. Exceptions are only printed, so a
        		// database error does not end the activity.
        		try{
	            	db.findAll(User.class);
					List<User> findAll = db.findAll(User.class);
                	for (User user1 : findAll) {
						if(user1.getUserId().equals(user.getUserId())){
							user1.setNickName(nameEditText.getText().toString().trim());
							user1.setPhone(phoneEditText.getText().toString().trim());
							
                    		// The where clause is built by appending the id straight after
                    		// "userId=".
                    		db.update(user1,"userId="+user1.getUserId());
                    	}
					}
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}
        }
    };
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_layout);
		// Precondition: the launching intent carries extras. The "user" entry may be absent, and
		// then the fields are left empty.
		user = (User) this.getIntent().getExtras().get("user");
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		// Opens the local database named "vbuluo2", which the UPDATEUSER case writes to.
		db = FinalDb.create(context, "vbuluo2", false);
		// init must run before setlisten and setData, since both use the views it looks up.
		init();
		setlisten();
		if(user!=null){
			setData();
		}
	}
	
	private void setData(){
		if(user!=null){
			// The avatar URL is the icon host followed by the user's stored avatar path, for
			// example USER_ICON_HOST + "a/1.jpg".
			uri = WebApi.USER_ICON_HOST + user.getAvatar();
			VBuluoApp.mPhotoBitmap.display(avatar, uri,VBuluoApp.loadingBt,VBuluoApp.loadingBt);
			nameEditText.setText(user.getNickName());
			phoneEditText.setText(user.getPhone());
		}
	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		// The topbar's parent must be a LinearLayout, or this cast throws ClassCastException. The
		// height is given in dp and converted to pixels.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)  topbarLayout.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);	
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		avatar = (CircularImage) findViewById(R.id.avatarimg);
		editProfileOKBtn = (Button) findViewById(R.id.edit_profile_ok_btn);
		nameEditText = (EditText) findViewById(R.id.name_tex);
		phoneEditText = (EditText) findViewById(R.id.phone_tex);
		set_avatar_btn = (ImageButton) findViewById(R.id.set_avatar_btn);
	}
	
	/**
	 * 返回到 我的vbuluo && 手机回退键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first down event of the back key is handled; repeats and up events go to the
		// default handling. It returns the same result as the back button in the top bar.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			
			Intent intent = new Intent();
    		intent.setClass(EditMyProfileAct.this.context, MyProfileAct.class);
    	    intent.putExtra("user", user);
    	    // The result code is Setting.SETTING_MY_PROFILE rather than RESULT_OK, so the caller
    	    // must check for that code.
    	    setResult(Setting.SETTING_MY_PROFILE,intent);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void setlisten(){
		backLin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent();
	    		intent.setClass(EditMyProfileAct.this.context, MyProfileAct.class);
	    	    intent.putExtra("user", user);
	    	    setResult(Setting.SETTING_MY_PROFILE,intent);
				finish();
			}
		});
		
		
		editProfileOKBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The nickname is required and the phone is optional, but a non-empty phone must
				// pass Utils.isPhoneNumberValid. For example, name "Tom" with an empty phone is
				// submitted at once. A phone that fails the check only shows a toast.
				String p = phoneEditText.getText().toString().trim();
				if(nameEditText.getText().toString().trim().equals("")){//判断用户名不能为空
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "昵称不能为空！");
				}else{
					if(!p.equals("")){//判断电话号码是否填了，填了则须符合规则
					if(Utils.isPhoneNumberValid(p)){
					editUserProfile();
					}else{
						ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "电话号码不符合规则！");
					}
				}else{
				   editUserProfile();
				 }
			}
		}});
		
		set_avatar_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			builder.setTitle("列表选择框");
    			// The item index becomes which: 0 opens the camera, 1 opens the album, and 2
    			// ("cancel") falls to default and does nothing.
    			String[] items={"拍照","相册","取消"};
    			builder.setItems(
	        			items, 
	        			new DialogInterface.OnClickListener()
	        			{
	        				public void onClick(DialogInterface dialog, int which)
	        				{
	        					switch(which){
	        					case 0:
	        						//拍照
	        						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
	        						// The camera writes the full photo to the root of external
	        						// storage under userImgTemp. onActivityResult case 2 rebuilds
	        						// that same path, which is not targetDir, where the cropped
	        						// image goes.
	        						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), userImgTemp))); 
	        						startActivityForResult(intent, 2);
	        						break;
	        					case 1:
	        						//相册
	        						Intent getAlbum = new Intent("android.intent.action.PICK", null);    
	        						getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");    
	        						startActivityForResult(getAlbum, 1);  
	        						break;
	        					default:
	        						break;
	        					}
	        		        }
	        			} 
	        		);
    			
					builder.create().show();
					
			}
		});
	}
	
	/**获取用户的信息*/
	private void getUserProfileInfo(){
		String url = WebApi.DOMIAN + "/user/profile";
		String finalUrlString = null;
		try {
			// If signing throws, the exception is only printed and finalUrlString is still null
			// when passed to the request.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				profileRetried = false;
				profile = JsonTools.fromJson(t.toString(), Profile.class);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo,String strMsg) {
				// A 401 is taken as an expired token: the login info is refreshed and the profile
				// is requested again once.
				if(errorNo==401 && !profileRetried){//token过时
					profileRetried = true;
					LoginAct.getLoginInfo(context);
					getUserProfileInfo();
				}else{
					profileRetried = false;
				}
				// The dialog is dismissed on every failure, including the one that started a
				// retry.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	
	/**修改用户的信息*/
	private void editUserProfile(){
		String url = WebApi.DOMIAN + "/profile/info";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		AjaxParams params=new AjaxParams();
		// The form fields sent are the trimmed nickname, the stored community id and the trimmed
		// phone.
		params.put("nickName", nameEditText.getText().toString().trim());
		params.put("communityId",SpUtils.getCummunityid());
		params.put("mobilePhone1",phoneEditText.getText().toString().trim());
		finalHttp.post(finalUrlString, params,new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				
				// The in-memory user is updated before the result intent is built, so the caller
				// receives the new values. UPDATEUSER then persists the same text to the database.
				handler.sendEmptyMessage(REMOVEDIALOG);
				user.setNickName(nameEditText.getText().toString().trim());
				user.setPhone(phoneEditText.getText().toString().trim());
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "修改成功！");
				handler.sendEmptyMessage(UPDATEUSER);
				Intent intent = new Intent();
	    		intent.setClass(EditMyProfileAct.this.context, MyProfileAct.class);
	    	    intent.putExtra("user", user);
	    	    setResult(Setting.SETTING_MY_PROFILE,intent);
				finish();
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On an expired token the login info is refreshed and the whole edit is sent
				// again once; this attempt still shows the failure toast and dismisses the dialog.
				if(errorNo==401 && !editRetried){//token过时
					editRetried = true;
					LoginAct.getLoginInfo(context);
					editUserProfile();
					}else{
						editRetried = false;
					}
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "修改失败！");
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			
			}
		
		});
	}
	

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data){ 		
    // The request codes match the startActivityForResult calls: 1 is album, 2 is camera, 3 is
    // crop.
    switch (requestCode){ 
    case 1: //直接从相册获取
        try { 
            // If the picker is cancelled, data can be null; the resulting exception is caught and
            // printed, so nothing further happens.
            startPhotoZoom(data.getData()); 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        break; 
    case 2: //调用相机拍照 
        try { 
            File temp = new File(Environment.getExternalStorageDirectory() + "/" + userImgTemp); 
            // A cancelled capture returns a code other than RESULT_OK, so cropping starts only for
            // a taken photo.
            if (resultCode == RESULT_OK) {
                startPhotoZoom(Uri.fromFile(temp)); 
            }
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        break; 
    case 3: //取得裁剪后的图片 
        // Only a non-null data intent is required here; resultCode is not checked for the crop
        // result.
        if (data != null) { 
            setPicToView(data); 
        } 
        break; 
    default: 
        break; 
    } 
    super.onActivityResult(requestCode, resultCode, data); 
} 
		
		
	/** 
     * Android调用系统裁剪图片功能实现步骤： 
     * 
     * 1.首先调用startPhotoZoom(Uri uri)方法。此方法构建了一个意图,调用系统裁剪功能,将Uri数据传给该意图， 
     * 同时发送一个标识码； 
     * 
     * 2.裁剪完成后，调用onActivityResult(int requestCode, int resultCode, Intent 
     * data)回调方法，可以通过判断requestCode是否等于之前发送的标识码，来处理相应的图片并显示 
     */ 
    // 调用系统的裁剪功能 
    public void startPhotoZoom(Uri uri){ 
        //构建隐式Intent来启动裁剪程序 
        Intent intent = new Intent("com.android.camera.action.CROP"); 
        //设置数据uri和类型为图片类型 
        intent.setDataAndType(uri, "image/*"); 
        //显示View为可裁剪的 
        intent.putExtra("crop", "true"); 
        //裁剪的宽高的比例为1:1 
        intent.putExtra("aspectX", 1); 
        intent.putExtra("aspectY", 1); 
        //输出图片的宽高均为200 
        intent.putExtra("outputX", 200); 
        intent.putExtra("outputY", 200);
        // With return-data true, the cropped bitmap comes back in the "data" extra, which
        // setPicToView reads.
        intent.putExtra("return-data", true); 
        //启动intent开始裁剪 
        startActivityForResult(intent, 3); 
    } 
    /** 
     * 保存裁剪之后的图片数据 
     *  
     * @param picdata 
     */ 
    private void setPicToView(Intent picdata){ 
        Bundle extras = picdata.getExtras(); 
        if(extras!=null){ 
            //取得裁剪后的图片
            Bitmap photo = extras.getParcelable("data"); 
            // createNewFile does not create missing parent directories; if targetDir does not
            // exist, the IOException is printed and writing to the file fails as well.
            File imageFile = new File(targetDir,userImgTemp); 
    		try{
    			if(!imageFile.exists())
    			{
    				imageFile.createNewFile(); 
    			}
    		}
    		catch (IOException e) {  
                e.printStackTrace();  
            }

            if(photo != null){
            	FileOutputStream fos = null;
            	try {
                    fos = new FileOutputStream(imageFile);
                    // The image is written as a JPEG at quality 100, and the stream is flushed
                    // only when compress reports success.
                    if(photo.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                    {
                    	fos.flush();
                       
                    }
            	}
            	catch (IOException e) {  
                    e.printStackTrace();  
                } 
            	finally {
            		// The stream is closed in finally, so it is released even when compress or
            		// flush throws.
            		if(fos != null){
            			try {
            				fos.close();
            			} catch (IOException e) {
            				e.printStackTrace();
            			}
            		}
            	}
            }
    		// The upload is called whenever the extras are non-null, including when photo was null
    		// and nothing was written.
    		uploadAvatar(targetDir+userImgTemp);//更改头像
          } 
        }
        
        
        
    private void uploadAvatar(String path){
		String url = WebApi.DOMIAN + "/user/logo/mobile";
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), url);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		AjaxParams params=new AjaxParams();
		try {
			// The file goes up under the form field "hfile_person". A FileNotFoundException shows
			// the failure toast and returns before any request is sent.
			params.put("hfile_person", new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "头像修改失败！");
			return;
		}
		finalHttp.post(finalUrlString, params,new AjaxCallBack<Object>(){
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
			@Override
			public void onSuccess(Object t) {
				// The bitmap cache is cleared so that later loads fetch the new avatar;
				// GETNEWAVATAR shows the local copy straight away.
				VBuluoApp.mPhotoBitmap.clearCache();//清除bitmap缓存，更新头像
				handler.sendEmptyMessage(GETNEWAVATAR);//得到新的头像
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "头像修改成功！");
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a 401 the login info is refreshed, but unlike the profile calls the upload is
				// not retried; the user has to pick the image again.
				if(errorNo==401){//token过时
					LoginAct.getLoginInfo(context);
				}
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "头像修改失败！");
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			
			}
		});
    	
    }
		
	
}
