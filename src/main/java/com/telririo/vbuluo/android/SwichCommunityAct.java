package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.NotificationMyItem;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.CommunityListAdapter;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;

/**
 * Lists the communities the user has joined, shows the unread count for each, and switches the
 * active community when an item is tapped.
 */
public class SwichCommunityAct extends Activity {
    private Context context = this;
    private RelativeLayout topbarLayout = null;
    private LinearLayout backLin = null;
    private CheckNetwork online = null;
    private FinalHttp finalHttp;
    private boolean listRetried = false;
    private boolean countRetried = false;
    private ListView listView = null;
    private ArrayList<Community> communities = new ArrayList<Community>();
    CommunityListAdapter communityListAdapter = null;
    private IProgressDialog proDialog;
    private FinalDb db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swichcommunity);
        finalHttp = new FinalHttp();
        db = FinalDb.create(context, "vbuluo2", false);
        proDialog = new IProgressDialog(this);
        online = new CheckNetwork(this);
        init();
        setlistener();
        // The dialog is dismissed only once the count request or the switch request completes.
        proDialog.show();
        getdata();

    }

    private void init() {
        topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
        linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);

        backLin = (LinearLayout) findViewById(R.id.back_lin);
        listView = (ListView) findViewById(R.id.listview);
        communityListAdapter = new CommunityListAdapter(this, communities);
        listView.setAdapter(communityListAdapter);
    }

    private void getdata() {
        if (online.online()) {
            String urlString = WebApi.DOMIAN + "/community/joined/list";
            System.out.println("switch" + "    " + urlString);
            String finalUrlString = null;
            try {
                // Every request URL is signed with the stored access token and token secret.
                finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), urlString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (DecoderException e) {
                e.printStackTrace();
            }
            finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object t) {
                    listRetried = false;
                    // Replaces the list object. The adapter still holds the old list until
                    // getAllCummunityCount passes it the new one.
                    communities = JsonTools.gson.fromJson(t.toString(), new TypeToken<List<Community>>() {
                    }.getType());

                    getAllCummunityCount();

                    super.onSuccess(t);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    // A 401 reloads the login credentials through LoginAct.getLoginInfo and then
                    // repeats the request.
                    if (errorNo == 401 && !listRetried) {
                        listRetried = true;
                        LoginAct.getLoginInfo(context);
                        getdata();
                    } else {
                        listRetried = false;
                    }
                    super.onFailure(t, errorNo, strMsg);
                }

            });
        } else {
            CustomDialog.showSetNetWorksDialog(this);
        }
    }

    private void swichCommunity(String cid) {
        if (online.online()) {
            String urlString = WebApi.DOMIAN + "/community/switch/" + cid;
            String finalUrlString = null;
            try {
                finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), urlString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (DecoderException e) {
                e.printStackTrace();
            }
            finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object t) {
                    // Cached users, tasks and notifications belong to the previous community, so
                    // they are deleted on a background thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                db.deleteAll(User.class);
                                db.deleteAll(Task.class);
                                db.deleteAll(NotificationMyItem.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                    SharedPreUtils.setBooleanSharePre(context, "toTabMessageAct", "isFromPush", true);
                    TabUtil.swichCommunity = true;
                    // Closes every screen registered in TabUtil. The app then restarts at LoginAct
                    // when no custom server URL is stored, and at CloudLoginAct otherwise.
                    TabUtil.finishActivity();
                    if ("".equals(SpUtils.getUrl())) {
                        startActivity(new Intent(SwichCommunityAct.this, LoginAct.class));
                    } else if (!"".equals(SpUtils.getUrl())) {
                        startActivity(new Intent(SwichCommunityAct.this, CloudLoginAct.class));
                    }
                    proDialog.dismiss();
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    if (errorNo == 401) {
                        LoginAct.getLoginInfo(SwichCommunityAct.this);
                        getdata();
                    } else {
                        proDialog.dismiss();
                    }
                    super.onFailure(t, errorNo, strMsg);
                }

            });
        } else {
            CustomDialog.showSetNetWorksDialog(this);
        }
    }

    private void setlistener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen id is saved before the switch request reads it back. The activity
                // finishes at once, but the request callbacks still run afterwards.
                SpUtils.setCummunityid(String.valueOf(communities.get(position).getCommunityId()));
                communityListAdapter.refresh();
                swichCommunity(SpUtils.getCummunityid());
                finish();
            }
        });

        backLin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    private void getAllCummunityCount() {

        String urlString = WebApi.DOMIAN + "/notification/count";
        String finalUrlString = null;
        try {
            finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), urlString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                countRetried = false;

                // Each map links a community id, as a string, to its count. For example,
                // [{"12":3}] sets messageCount 3 on community 12. Unknown ids are ignored.
                List<Map<String, Integer>> CummunityCounts = Utils.JSONToList(t.toString());
                if (CummunityCounts != null && !CummunityCounts.isEmpty()) {
                    // Inside this branch the list is non-empty, so the flag is stored as true and
                    // the badge is shown. An empty or null response leaves the flag unchanged.
                    boolean isHasC = !CummunityCounts.isEmpty();
                    SharedPreUtils.setBooleanSharePre(context, "isHasCummunityCount", "isHasCumCount", isHasC);
                    if (isHasC) {
                        TabMainAct.isHasComCount.setVisibility(View.VISIBLE);
                    } else {
                        TabMainAct.isHasComCount.setVisibility(View.GONE);
                    }

                    for (Map<String, Integer> map : CummunityCounts) {
                        Iterator<String> iterator = map.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            for (int i = 0; i < communities.size(); i++) {
                                int cid = communities.get(i).getCommunityId();
                                if (key.equals(String.valueOf(cid))) {

                                    communities.get(i).setMessageCount(map.get(key));
                                }

                            }
                        }
                    }


                }

                // Runs even when no counts arrived, so the newly parsed list is always shown and
                // the progress dialog is closed.
                communityListAdapter.refresh(communities);

                proDialog.dismiss();

                super.onSuccess(t);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {

                if (errorNo == 401 && !countRetried) {
                    countRetried = true;
                    LoginAct.getLoginInfo(context);
                    getAllCummunityCount();
                } else {
                    countRetried = false;
                }

                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
