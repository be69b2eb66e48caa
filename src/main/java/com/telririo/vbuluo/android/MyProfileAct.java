/*
 * Shows one user's profile: a header with nickname, email and avatar, then optional detail rows
 * for birthday, contacts, organization and blood type. onCreate reads the User from the launching
 * intent, fills the header at once, and, when the device is online, fetches the full profile over
 * a signed HTTP GET. The response is parsed on a worker thread into personinfo, and the handler
 * then fills the rows on the main thread. The edit button opens an editor whose returned User
 * replaces the current one, and leaving through the back key or back button hands that User back
 * to the caller as the result.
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

import com.telririo.vbuluo.model.PersonInfo;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.DecoderException;

/**
 * 主界面我的资料界面
 */
public class MyProfileAct extends Activity {
  //正在加载对话框
  public static final int SHOWDIALOG = 1112;
  //解除对话框
  public static final int REMOVEDIALOG = 1113;
  //设置数据
  public static final int SETDATA = 1114;

  /**
   * The activity itself, used as the Context for dialogs, intents, networking helpers and the
   * progress dialog.
   */
  private Context context = this;
  //返回按钮
  private LinearLayout backLin;
  //编辑资料按钮
  private Button editProfileBtn;
  private RelativeLayout phonerel = null;
  private LinearLayout phone_lin = null;
  private User user = null;
  private int status = 0;
  private TextView nameTextView = null;
  private TextView loginnameTextView = null;
  private CircularImage avatar;
  private FinalHttp finalHttp = null;
  /**
   * Written by the worker thread in getinfomation and read only after that thread posts SETDATA,
   * so the handler never sees it before it is parsed.
   */
  private PersonInfo personinfo;
  //新样式第一行
  private RelativeLayout birthrel;
  /**
   * Built in init with the pattern yyyy年MM月dd日 and used only by the SETDATA branch to render the
   * birthday.
   */
  private SimpleDateFormat formatter;
  //生日
  private TextView birth;
  private Long birthday;
  private String birthdayTime;
  //第二行
  private RelativeLayout homeaddressrel;
  //家庭住址
  private TextView homeaddress;
  //第三行
  private RelativeLayout nationrel;
  //民族
  private TextView nation;
  //第四行
  private RelativeLayout introductionrel;
  //简介
  private TextView introduction;
  //第五行
  private RelativeLayout fixlinePhonerel;
  //座机
  private TextView fixlinePhone;
  //第六行
  private RelativeLayout qqrel;
  //Qq
  private TextView qq;
  //第七行
  private RelativeLayout mobilePhone1rel;
  //手机号1
  private TextView mobilePhone1;
  //第八行
  private RelativeLayout mobilePhone2rel;
  //手机号2
  private TextView mobilePhone2;
  //第九行
  private RelativeLayout weiborel;
  //微博
  private TextView weibo;
  //第十行
  private RelativeLayout weixinrel;
  //微信
  private TextView weixin;
  //第11行
  private RelativeLayout organizationrel;
  //所属组织
  private TextView organization;
  //第12行
  private RelativeLayout organizationaddressrel;
  //组织地址
  private TextView organizationaddress;
  //第13行
  private RelativeLayout bloodtyperel;
  //血型
  private TextView bloodtype;
  //顶部栏
  private RelativeLayout topbarLayout;
  //联网检查
  private CheckNetwork online = null;
  //对话框
  private IProgressDialog proDialog;
  //消息控制Handler
  Handler handler = new Handler() {
    // Created by a field initializer while the activity is built on the main thread, so every case
    // here runs on the UI thread even when the message comes from the worker thread.
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SHOWDIALOG:
          proDialog.show();
          break;

        case REMOVEDIALOG:
          proDialog.dismiss();
          break;

        // A row is only ever switched to visible here, never back to hidden, so a later SETDATA
        // with a field now empty keeps the row and its old text.
        case SETDATA:
          // 如果Json里有生日信息
          if (personinfo.getProfile().getBirthday()!=null) {
            // The birthday arrives as a string of epoch milliseconds. For example "0" becomes new
            // Date(0), which the formatter renders in the device time zone as 1970年01月01日 under
            // UTC+8.
            birthrel.setVisibility(View.VISIBLE);
            // 从json字符中获得生日
            birthday = Long.parseLong(personinfo.getProfile().getBirthday());
            // 将毫秒转换成标准时间
            Date date = new Date(birthday.longValue());

            // 将标准时间转换成yyyy年MM月dd日格式
            birthdayTime = formatter.format(date);
            // 显示
            birth.setText(birthdayTime);
          }
          // 如果有家庭住址
          if (!personinfo.getProfile().getAddress().equals("")) {
            // Text fields count as present only when they differ from the empty string.
            homeaddressrel.setVisibility(View.VISIBLE);
            homeaddress.setText(personinfo.getProfile().getAddress());
          }

          // 如果有民族
          if (!personinfo.getProfile().getNation().equals("")) {
            nationrel.setVisibility(View.VISIBLE);
            nation.setText(personinfo.getProfile().getNation());

          }

          // 如果有个人简介
          if (!personinfo.getProfile().getIntroduction().equals("")) {
            introductionrel.setVisibility(View.VISIBLE);
            introduction.setText(personinfo.getProfile().getIntroduction());
          }
          // 如果有座机号码
          if (!personinfo.getProfile().getFixlinePhone().equals("")) {
            fixlinePhonerel.setVisibility(View.VISIBLE);
            fixlinePhone.setText(personinfo.getProfile().getFixlinePhone());
          }

          // 如果有QQ号码
          if (personinfo.getProfile().getQq() != null && !personinfo.getProfile().getQq().equals("")) {
            // Unlike the other text fields, QQ is also checked for null before the empty-string
            // test.
            qqrel.setVisibility(View.VISIBLE);
            qq.setText(personinfo.getProfile().getQq());
          }
          // 如果有手机号码1
          if (Long.parseLong(personinfo.getProfile().getMobilePhone1()) != 0) {
            // Mobile numbers are compared as numbers, so a value such as "0" or "000" counts as no
            // number, while "13800000000" parses to a nonzero long and shows the row.
            mobilePhone1rel.setVisibility(View.VISIBLE);
            mobilePhone1.setText(personinfo.getProfile().getMobilePhone1());
          }
          // 如果有手机号码2
          if (Long.parseLong(personinfo.getProfile().getMobilePhone2()) != 0) {
            mobilePhone2rel.setVisibility(View.VISIBLE);
            mobilePhone2.setText(personinfo.getProfile().getMobilePhone2());
          }
          // 如果有微薄
          if (!personinfo.getProfile().getWeibo().equals("")) {
            weiborel.setVisibility(View.VISIBLE);
            weibo.setText(personinfo.getProfile().getWeibo());
          }
          // 如果有微信
          if (!personinfo.getProfile().getWeixin().equals("")) {
            weixinrel.setVisibility(View.VISIBLE);
            weixin.setText(personinfo.getProfile().getWeixin());
          }
          // 如果有经历
          if (personinfo.getExperience() != null) {
            // 如果有所属组织
            if (!personinfo.getExperience().getOrganization().equals("")) {
              // Organization rows are considered only when the profile has an experience part.
              organizationrel.setVisibility(View.VISIBLE);
              organization.setText(personinfo.getExperience().getOrganization());
            }
            // 如果有组织地址
            if (!personinfo.getExperience().getAddress().equals("")) {
              organizationaddressrel.setVisibility(View.VISIBLE);
              organizationaddress.setText(personinfo.getExperience().getAddress());
            }
          }

            // 如果有血型
            if (!personinfo.getProfile().getBloodType().equals("")) {
              // Blood type comes from the profile, not the experience, so it is checked whether or
              // not experience exists.
              bloodtyperel.setVisibility(View.VISIBLE);
              bloodtype.setText(personinfo.getProfile().getBloodType());
            }

          break;
      }

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // init must run before setlisten and setData, because both use the views that init looks up.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.myprofile);

    // 获取数据
    try {
      // If the extras are missing or the cast fails, the exception is swallowed and user stays
      // null, so the header is not filled and no fetch is made.
      status = getIntent().getIntExtra("status", 0);
      user = (User) getIntent().getExtras().get("user");
    } catch (Exception e) {
      e.printStackTrace();
    }

    finalHttp = new FinalHttp();
    proDialog = new IProgressDialog(context);
    online = new CheckNetwork(context);
    init();
    setlisten();
    if (user != null) {
      setData();
    }
    // The progress dialog is shown only when a request is actually sent, and getinfomation's
    // callbacks post REMOVEDIALOG to dismiss it.
    if (user != null && online.online()){
      handler.sendEmptyMessage(SHOWDIALOG);
      getinfomation();
    }

  }

  //设置数据
  private void setData() {
    // The edit button is made visible only when the shown user's id equals the logged-in user id
    // kept by SpUtils, so only one's own profile is editable here.
    if (user.getUserId().equals(SpUtils.getUserId())) {
      editProfileBtn.setVisibility(View.VISIBLE);
    }
    if (user != null) {
      nameTextView.setText(user.getNickName());
      loginnameTextView.setText(user.getEmail());
      // The avatar URL is the icon host followed by the stored avatar path, and the loading bitmap
      // is used both while loading and on failure.
      String uri = new StringBuilder().append(WebApi.USER_ICON_HOST).append(user.getAvatar()).toString();
      VBuluoApp.mPhotoBitmap.display(avatar, uri, VBuluoApp.loadingBt, VBuluoApp.loadingBt);
    }
  }

  private void init() {
    //顶部栏
    topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
    // The cast assumes the top bar sits in a LinearLayout. The height is changed on the existing
    // params object, so the new height of Setting.TOPTABHEIGHT dp, converted to pixels for this
    // screen density, applies at the next layout pass.
    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
    linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);

    backLin = (LinearLayout) findViewById(R.id.back_lin);
    avatar = (CircularImage) findViewById(R.id.avatarimg);
    nameTextView = (TextView) findViewById(R.id.name);
    loginnameTextView = (TextView) findViewById(R.id.email);
    phonerel = (RelativeLayout) findViewById(R.id.phonerel);
    editProfileBtn = (Button) findViewById(R.id.edit_profile_btn);
    // Both the row containers and their text views are looked up here. The SETDATA branch toggles
    // the former and fills the latter.
    formatter = new SimpleDateFormat("yyyy年MM月dd日");
    // 生日
    birthrel = (RelativeLayout) findViewById(R.id.birthrel);
    // 住址
    homeaddressrel = (RelativeLayout) findViewById(R.id.homeaddressrel);
    // 民族
    nationrel = (RelativeLayout) findViewById(R.id.nationrel);
    // 简介
    introductionrel = (RelativeLayout) findViewById(R.id.introductionrel);
    // 固话
    fixlinePhonerel = (RelativeLayout) findViewById(R.id.fixlinePhonerel);
    // qq
    qqrel = (RelativeLayout) findViewById(R.id.qqrel);
    // 手机号码1
    mobilePhone1rel = (RelativeLayout) findViewById(R.id.mobilePhone1rel);
    // 手机号码2
    mobilePhone2rel = (RelativeLayout) findViewById(R.id.mobilePhone2rel);
    // 微博
    weiborel = (RelativeLayout) findViewById(R.id.weiborel);
    // 微信
    weixinrel = (RelativeLayout) findViewById(R.id.weixinrel);
    // 所属组织
    organizationrel = (RelativeLayout) findViewById(R.id.organizationrel);
    // 组织地址
    organizationaddressrel = (RelativeLayout) findViewById(R.id.organizationaddressrel);
    // 血型
    bloodtyperel = (RelativeLayout) findViewById(R.id.bloodtyperel);

    birth = (TextView) findViewById(R.id.birth);
    homeaddress = (TextView) findViewById(R.id.homeaddress);
    nation = (TextView) findViewById(R.id.nation);
    introduction = (TextView) findViewById(R.id.introductiontv);
    fixlinePhone = (TextView) findViewById(R.id.fixlinePhonetv);
    qq = (TextView) findViewById(R.id.qqtv);
    mobilePhone1 = (TextView) findViewById(R.id.mobilePhone1tv);
    mobilePhone2 = (TextView) findViewById(R.id.mobilePhone2tv);
    weibo = (TextView) findViewById(R.id.weibotv);
    weixin = (TextView) findViewById(R.id.weixintv);
    organization = (TextView) findViewById(R.id.organizationtv);
    organizationaddress = (TextView) findViewById(R.id.organizationaddresstv);
    bloodtype = (TextView) findViewById(R.id.bloodtypetv);
  }

  //重写Dispatch 点击返回键回传用户并关闭
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean flag;
    // Only the first ACTION_DOWN of the back key, with repeat count 0, is handled. Returning true
    // consumes it, so the default back handling does not also finish the activity, and key repeats
    // and the ACTION_UP fall through to the superclass.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
            event.getAction() == KeyEvent.ACTION_DOWN
            && event.getRepeatCount() == 0) {
      // The intent goes back to the caller as result data, not as a launch, and carries the
      // possibly edited user under "user".
      Intent intent = new Intent();
      intent.setClass(context, TabMyAct.class);
      intent.putExtra("user", user);
      setResult(Setting.SETTING_MY_PROFILE_TO_TABMY, intent);
      finish();
      flag = true;
    } else {
      flag = super.dispatchKeyEvent(event);
    }
    return flag;
  }

  //设置监听
  private void setlisten() {
    backLin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Does the same as the back key in dispatchKeyEvent, so both exits give the caller the
        // same result code and user.
        Intent intent = new Intent();
        intent.setClass(context, TabMyAct.class);
        intent.putExtra("user", user);
        setResult(Setting.SETTING_MY_PROFILE_TO_TABMY, intent);
        finish();
      }
    });
    editProfileBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(context, EditMyProfileAct.class);
        intent.putExtra("user", user);
        // Request code 0 is not checked in onActivityResult, which dispatches on the result code
        // alone.
        startActivityForResult(intent, 0);
      }
    });
  }

  // 取个人信息
  private void getinfomation() {
    // The unsigned URL is DOMIAN + "/profile/" + userId + "?communityId=" + community id. For
    // example, user 42 in community 7 gives .../profile/42?communityId=7, which HmacUtil then
    // signs with the stored access token and token secret.
    String url = null;
    try {
      url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
              SpUtils.getTokensecret(), new StringBuilder(
              String.valueOf(WebApi.DOMIAN)).append("/profile/")
              .append(user.getUserId()).append("?communityId=").append(SpUtils.getCummunityid())
              .toString());
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    } catch (DecoderException e1) {
      e1.printStackTrace();
    }

    finalHttp.get(url, new AjaxCallBack<Object>() {

      @Override
      public void onSuccess(final Object t) {
        // JSON parsing runs off the main thread. SETDATA is posted before REMOVEDIALOG, and the
        // handler processes them in that order, so the rows are filled before the dialog is
        // dismissed.
        new Thread(new Runnable() {
          public void run() {
            personinfo = JsonTools.gson.fromJson(t.toString(),
                    PersonInfo.class);
            System.out.println(personinfo.getExperience());
            handler.sendEmptyMessage(SETDATA);
            handler.sendEmptyMessage(REMOVEDIALOG);
          }
        }).start();
        super.onSuccess(t);
      }

      @Override
      public void onFailure(Throwable t, int errorNo,
                            String strMsg) {
        // Any failure dismisses the loading dialog here.
        handler.sendEmptyMessage(REMOVEDIALOG);

        super.onFailure(t, errorNo, strMsg);
      }

    });
  }

  // 弹出Dialog ,打电话拨号选择
  private void showCallPhoneItemDialog(final String[] phoneNums) {

    // Lists the given numbers and places a direct call to the chosen one through ACTION_CALL,
    // which Android allows only with the CALL_PHONE permission.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle("选择号码");
    builder.setItems(phoneNums, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // 用intent启动拨打电话
        intent.setAction(Intent.ACTION_CALL);

        // which is the index of the tapped item, so it always indexes within phoneNums.
        intent.setData(Uri.parse("tel:" + phoneNums[which]));
        startActivity(intent);
      }
    });
    builder.create().show();
  }

  // 弹出Dialog ,发短信号码选择
  private void showSendMessagePhoneItemDialog(final String[] phoneNums) {

    // Lists the given numbers and opens a messaging app addressed to the chosen one through
    // ACTION_SENDTO with an smsto: URI, which only opens the messaging app and does not send
    // anything by itself.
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

  /**
   * Only the SETTING_MY_PROFILE result code is handled. It replaces the user with the edited one
   * and refreshes the header, but not the detail rows, which still come from the last fetch.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (resultCode) {
      case Setting.SETTING_MY_PROFILE:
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
  public void onResume() {
    super.onResume();
    // The Umeng analytics resume and pause calls are paired with the activity lifecycle to record
    // page sessions.
    MobclickAgent.onResume(this);
  }
  public void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

}
