/*
 * Runs the app's main screen: a tab host with four child activities, switched by four bottom icons
 * or by page number through the Task callback. On creation it checks the app version at most once
 * per calendar day. When a network is available, a worker thread then fetches notification counts,
 * sets the two public static badges and, if the local database holds no users for the current
 * login, downloads and stores the community's members. Both server requests are signed with the
 * stored token and secret, and on a 401 each refreshes the login and retries once. A second back
 * press within two seconds closes the screen and stops the WebSocket service.
 */
package com.telririo.vbuluo.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.igexin.slavesdk.MessageManager;
import com.telririo.vbuluo.model.Contact;
import com.telririo.vbuluo.model.NotificationMyItem;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.service.WebSocketService;
import com.telririo.vbuluo.utils.CheckVersion;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.Task;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;

public class TabMainAct extends TabActivity implements View.OnClickListener, Task {

    private static String serverUrl = "http://download.example/download/android/";
    private static String xmlName = "Vbuluo_2.0" + ".xml";
    private static Map<String, String> versionInfo;
    public static final int HASNEWVERSON = 1111;
    public static final int NOTNETWORK = 1110;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private int pastVersionCode;
    private Context context = this;
    private CheckNetwork online = null;
    private TabHost mTabHost;
    private LinearLayout tabLayout = null;

    private List<User> users = new ArrayList<User>();
    private List<Contact> contacts;

    private FinalDb db = null;

    private FinalHttp finalHttp = null;
    /**
     * Guards the single 401 retry in getAllContactsData. It is set before the retry so that a
     * second 401 takes the else branch, and reset on success or on any other failure so a later
     * fresh call may retry again.
     */
    private boolean contactsRetried = false;
    /**
     * Same single-retry guard for getAllCummunityCount, reset in the same cases.
     */
    private boolean countRetried = false;

    /**
     * Public static, so code holding no instance can reach the view of the most recently created
     * screen; getCummunityCount sets its text and visibility.
     */
    public static TextView unreadNum;
    /**
     * Dot shown when any community other than the current one has notifications; toggled by
     * getAllCummunityCount.
     */
    public static ImageView isHasComCount;

    /**
     * These tags are both the tab spec tags and the indicator texts, and setCurrentTabByTag looks
     * tabs up by them, so each must match the tag given in initUi.
     */
    public static final String TAB_MESSAGE = "tabMessage";
    public static final String TAB_TASK = "tabTask";
    public static final String TAB_TEAM = "tabTeam";
    public static final String TAB_MY = "tabMy";

    private ImageView tabMessage;
    private ImageView tabTask;
    private ImageView tabTeam;
    private ImageView tabMy;

    private Intent tabMessgeIntent;
    private Intent tabTaskIntent;
    private Intent tabTeamIntent;
    private Intent tabMyIntent;
    private static int maxTabIndex = 3;

    static final int tab1 = 0;
    static final int tab2 = 1;
    static final int tab3 = 2;
    static final int tab4 = 3;
    static int tab = -1;
    int currentView = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);

        online = new CheckNetwork(context);
        finalHttp = new FinalHttp();
        // One database handle serves the worker thread in onCreate, the save thread in
        // getAllContactsData and getCummunityCount, so it must exist before that thread starts.
        db = FinalDb.create(context, "vbuluo2", false, 231, null);

        // init push
        MessageManager.getInstance().initialize(this.getApplicationContext());
        initUi();

        // The stored value is only a day-of-month number: if it equals today's, the version check
        // is skipped. For example, a stored 5 on the 5th skips the check, while on the 6th the
        // check runs and 6 is stored.
        int day =  Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if(SpUtils.getVDay() != day){
            CheckVersion checkVersion = new CheckVersion(context,true);
            checkVersion.versionCheck();
            SpUtils.setVDay(day);
        }

       // All network and database work runs off the UI thread. The count requests go first, then
       // the local users query; contacts are downloaded only when no User row carries the current
       // login id. Any exception is printed, and the steps after it in this thread are skipped.
       if(online.online()){
           new Thread(new Runnable() {
               @Override
               public void run() {
                   try {
                       getAllCummunityCount();
                       getCummunityCount(SpUtils.getCummunityid());
                       users = db.findAllByWhere(User.class, "loginUId =" +  SpUtils.getUserId());
                       if(users.isEmpty()){
                           getAllContactsData();
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
           }).start();
       }
    }

    /**
     * The activity is first removed from and then re-added to TabUtil. The bottom bar height is
     * set in pixels converted from the dip value Setting.BOTTOMTABHEIGHT.
     */
    private void initUi() {

        TabUtil.removeActivity();
        TabUtil.addActivity(this);

        tabLayout = (LinearLayout) this.findViewById(R.id.tab_main);
        unreadNum = (TextView) this.findViewById(R.id.unread_message_num);
        isHasComCount = (ImageView)this.findViewById(R.id.community_count_dot_img);

        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        linearParams.height = DensityUtil.dip2px(this, Setting.BOTTOMTABHEIGHT);

        tabMessage = (ImageView) findViewById(R.id.tabMessage);
        tabTask = (ImageView) findViewById(R.id.tabTask);
        tabTeam = (ImageView)findViewById(R.id.tabTeam);
        tabMy = (ImageView) findViewById(R.id.tabMy);

        tabMessgeIntent = new Intent(this,TabMessageAct.class);
        tabTaskIntent = new Intent(this, BenchViewPagerAct.class);
        tabTeamIntent = new Intent(this,TeamAct.class);
        tabMyIntent = new Intent(this, TabMyAct.class);

        // The first tab added becomes the one shown, so the preference flag decides the landing
        // tab: the message tab after a push, otherwise the task tab. Its icon gets the selected
        // drawable to match. Click listeners are the same in both branches.
        if(SharedPreUtils.getBooleanSharePre(context, "toTabMessageAct", "isFromPush")){
            mTabHost = getTabHost();
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_MESSAGE).setContent(tabMessgeIntent).setIndicator(TabMainAct.TAB_MESSAGE));
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_TASK).setContent(tabTaskIntent).setIndicator(TabMainAct.TAB_TASK));
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_TEAM).setContent(tabTeamIntent).setIndicator(TabMainAct.TAB_TEAM));
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_MY).setContent(tabMyIntent).setIndicator(TabMainAct.TAB_MY));

            tabMessage.setImageResource(R.drawable.tab_message_2);

            tabMessage.setOnClickListener(this);
            tabTask.setOnClickListener(this);
            tabTeam.setOnClickListener(this);
            tabMy.setOnClickListener(this);
        }else{
            mTabHost = getTabHost();
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_TASK).setContent(tabTaskIntent).setIndicator(TabMainAct.TAB_TASK));
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_MESSAGE).setContent(tabMessgeIntent).setIndicator(TabMainAct.TAB_MESSAGE));
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_TEAM).setContent(tabTeamIntent).setIndicator(TabMainAct.TAB_TEAM));
            mTabHost.addTab(mTabHost.newTabSpec(TabMainAct.TAB_MY).setContent(tabMyIntent).setIndicator(TabMainAct.TAB_MY));

            tabTask.setImageResource(R.drawable.tab_my_2);

            tabMessage.setOnClickListener(this);
            tabTask.setOnClickListener(this);
            tabTeam.setOnClickListener(this);
            tabMy.setOnClickListener(this);
        }
    }

    /**
     * Resets every icon to its unselected drawable. onClick and onRefresh call this first and then
     * select one icon, so only one tab ever looks selected.
     */
    private void setDefaultImage() {
        tabMessage.setImageResource(R.drawable.tab_message_1);
        tabTask.setImageResource(R.drawable.tab_my_1);
        tabTeam.setImageResource(R.drawable.tab_team_1);
        tabMy.setImageResource(R.drawable.tab_setting_1);
    }

    @Override
    public void onClick(View v) {
        setDefaultImage();
        switch (v.getId()) {
            case R.id.tabMessage:
                tabMessgeIntent.putExtra("tv1", "点击TabWidget跳转滴");
                tabMessage.setImageResource(R.drawable.tab_message_2);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_MESSAGE);
                break;
            case R.id.tabTask:
                tabTaskIntent.putExtra("tv1", "点击TabWidget跳转滴");
                tabTask.setImageResource(R.drawable.tab_my_2);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_TASK);
                Setting.isTabTeam=false;
                break;
            case R.id.tabTeam:
                tabTeamIntent.putExtra("tv1", "点击TabWidget跳转滴");
                tabTeam.setImageResource(R.drawable.tab_team_2);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_TEAM);
                Setting.isTabTeam=true;
                break;
            case R.id.tabMy:
                tabMyIntent.putExtra("tv1", "点击TabWidget跳转滴");
                tabMy.setImageResource(R.drawable.tab_setting_2);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_MY);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh(int page, HashMap<String, Object> map) {
        setDefaultImage();
        switch (page) {
            case 1:
                tabMessage.setImageResource(R.drawable.tab_message_2);
                byValue(tabMessgeIntent,map);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_MESSAGE);
                break;
            case 2:
                byValue(tabTaskIntent,map);
                tabTask.setImageResource(R.drawable.tab_my_2);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_TASK);
                break;
            case 3:
                byValue(tabTeamIntent,map);
                tabTeam.setImageResource(R.drawable.tab_team_2);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_TEAM);
                break;
            case 4:
                byValue(tabMyIntent,map);
                tabMy.setImageResource(R.drawable.tab_setting_2);
                mTabHost.setCurrentTabByTag(TabMainAct.TAB_MY);
                break;
            default:
                break;
        }
    }

    /**
     * The "tv1" extra ends up either as the model Task taken from the map's "tv1" entry, or as an
     * empty string when there is no map. A map whose "tv1" value is not a model Task makes the
     * cast throw.
     */
    private void byValue(Intent intent,HashMap<String, Object> map){
        if(map != null){
            com.telririo.vbuluo.model.Task task = (com.telririo.vbuluo.model.Task)map.get("tv1");
            intent.putExtra("tv1", task);
        }else{
            intent.putExtra("tv1", "");
        }
    }

    /**
     * Time of the last back press that showed the hint. It starts at 0, so the first press always
     * shows it.
     */
    private long mExitTime;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            if((System.currentTimeMillis() - mExitTime) > 2000){
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            }else{
                finish();
                Intent websocketintent = new Intent(this,WebSocketService.class);
                stopService(websocketintent);
                VBuluoApp.mPhotoBitmap.onDestroy();
                System.gc();
            }
        ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Builds a signed request URL from the stored access token and secret for the current
     * community's member list. On success it parses the body as a list of Contact, flattens every
     * contact's user list, and saves the users on a new thread so the database writes leave the
     * callback.
     */
    private void getAllContactsData(){
        String finalUrlString = null;
        try {
            finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
                    SpUtils.getTokensecret(),
                    WebApi.DOMIAN+"/community/" + SpUtils.getCummunityid()+"/member");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }

        finalHttp.get(finalUrlString,new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(final Object t) {
                contactsRetried = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                       // A null response stores nothing and leaves the contacts field as it was.
                       if(t != null){
                           List<User> users = new ArrayList<User>();
                           // Overwrites the shared contacts field with the latest parsed list.
                           contacts = JsonTools.gson.fromJson(t.toString(), new TypeToken<List<Contact>>(){}.getType());
                           for (Contact contact : contacts) {
                               users.addAll(contact.getUserList());
                           }
                           for (User user : users) {
                               try {
                                   // Each user is tagged with the current login id so that the
                                   // query in onCreate finds them. Each save has its own try,
                                   // so one failed save does not skip the rest.
                                   user.setLoginUId(SpUtils.getUserId());
                                   db.save(user);
                               } catch (Exception e) {
                                   e.printStackTrace();
                               }
                           }
                       }
                    }
                }).start();

                super.onSuccess(t);
            }
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {

                // On 401 the login info is refreshed and the same request is sent again once.
                if(errorNo == 401 && !contactsRetried){
                    // The retry runs only after LoginAct.getLoginInfo returns and uses whatever
                    // token and secret SpUtils then holds.
                    contactsRetried = true;
                    LoginAct.getLoginInfo(context);
                    getAllContactsData();
                }else{
                    contactsRetried = false;
                }

                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Requests per-community notification counts and expects a list of maps from community id to
     * count. The sum covers every key except the current community id. Example: current id "7" and
     * a response of [{"7":3,"9":2},{"12":1}] give 2 + 1 = 3, so the dot is shown.
     */
    public void getAllCummunityCount(){
        String finalUrlString = null;
        try {
            finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
                    SpUtils.getTokensecret(),
                    WebApi.DOMIAN+"/notification/count");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }

        finalHttp.get(finalUrlString,new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(final Object t) {
                countRetried = false;
                int otherCumCount = 0;
                List<Map<String, Integer>> CummunityCounts = Utils.JSONToList(t.toString());
                // A null or empty list stores nothing and leaves the dot as it was.
                if(CummunityCounts != null && !CummunityCounts.isEmpty()){
                    for (Map<String, Integer> map : CummunityCounts) {
                        Iterator<String> iterator = map.keySet().iterator();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            if(!key.equals(SpUtils.getCummunityid()))
                                otherCumCount += map.get(key);
                        }
                    }
                    boolean isHasC;
                    if(otherCumCount > 0){
                        isHasC = true;
                    }else{
                        isHasC = false;
                    }

                    // The result is persisted so it outlives this screen, then mirrored on the
                    // static dot.
                    SharedPreUtils.setBooleanSharePre(context, "isHasCummunityCount", "isHasCumCount", isHasC);
                    if(isHasC){
                        TabMainAct.isHasComCount.setVisibility(View.VISIBLE);
                    }else{
                        TabMainAct.isHasComCount.setVisibility(View.GONE);
                    }
                }

                super.onSuccess(t);
            }
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {

                // On 401 the login info is refreshed and the count request is sent again once.
                if(errorNo == 401 && !countRetried){
                    countRetried = true;
                    LoginAct.getLoginInfo(context);
                    getAllCummunityCount();
                }else{
                    countRetried = false;
                }

                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Counts unread rows stored locally rather than asking the server. It matches the given
     * community, actionType 22 or 7, and markread 0. The query runs on the calling thread; only
     * the badge update is posted to the UI thread.
     */
    private void getCummunityCount(String cid){
        List<NotificationMyItem> items = db.findAllByWhere(NotificationMyItem.class, "communityId =" + cid + " and (actionType=22 or actionType=7 )and markread=0");
        final int unreadCount = items.size();
        // Called from the worker thread of onCreate: the badge itself is set on the UI thread.
        runOnUiThread(new Runnable() {
        @Override
        public void run() {
        if(unreadCount > 0){
            unreadNum.setVisibility(View.VISIBLE);
            String unReadMessage;
            // The badge text is capped: 57 shows "57", 99 shows "99", and any count from 100 up
            // shows "99+". A count of 0 hides the badge.
            if(unreadCount >= 100){
                unReadMessage = "99+";
            }else{
                unReadMessage = String.valueOf(unreadCount);
            }
            unreadNum.setText(unReadMessage);
        }else{
            unreadNum.setVisibility(View.GONE);
        }
        }
        });
    }

}
