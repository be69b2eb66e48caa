/*
 * Startup screen that decides where the app goes next: to the main tabs when a saved token pair
 * exists, or to the login screen otherwise. onCreate checks for mounted external storage, opens
 * the local database, shows the version name, queues a screen-metrics pass (message 202) and
 * starts a background thread. Unless CheckVersion reports a mandatory update, that thread copies
 * any saved server URL into the WebApi endpoints and sends message 10 or 100 to the handler.
 * Message 10 adds a home-screen shortcut and then sends 100, which posts the delayed navigation
 * runnable. The back key cancels that runnable, using isAuto to pick which one.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.Device;
import com.telririo.vbuluo.utils.CheckVersion;
import com.telririo.vbuluo.utils.SharedPreUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.TabUtil;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.DensityUtil;
import com.umeng.analytics.MobclickAgent;

public class StartActivity extends Activity {

    private TextView versionTex;
    /**
     * Preferences file "login", set only in init when storage is mounted; it holds the "kuaijie"
     * flag that records a shortcut was already requested.
     */
    private SharedPreferences sharedPreferences = null;

    /**
     * Set by message 100 to record which runnable was posted, so onKeyDown removes the matching
     * one.
     */
    private boolean isAuto = false;

    private String nameString = null;
    private String password = null;
    private String uuidString = null;

    /**
     * Version name shown on screen; stays empty if the package lookup in onCreate throws.
     */
    private String pastVersion = "";

    private CheckVersion checkVersion = null;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, the main thread, and the navigation and dialog work below runs there even when
     * messages come from the background thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    startActivity(new Intent(StartActivity.this, LoginAct.class));
                    finish();
                    break;
                case 1:
                    handler.postDelayed(runnable, 1000);
                    break;
                case 2:
                    handler.postDelayed(runnable, 1000);
                    break;
                case 6:
                    setNetworks();
                    break;
                case 10:
                    // The flag is committed before the shortcut broadcast, so later launches skip
                    // straight to 100 even if the launcher query in hasShortcut cannot find the
                    // shortcut.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("kuaijie", true);
                    editor.commit();
                    addShortcut(StartActivity.this);
                    handler.sendEmptyMessage(100);
                    break;
                case 100:

                    // Both tokens must be non-empty to auto-login; if either is empty the login
                    // screen opens after 1000 ms instead of the main tabs after 500 ms.
                    if (!SpUtils.getaccesstoken().equals("")
                            && !SpUtils.getTokensecret().equals("")) {

                        isAuto = true;
                        handler.postDelayed(autoLoginRunnable, 500);
                    } else {
                        isAuto = false;
                        handler.postDelayed(runnable, 1000);
                    }
                    break;
                case 101:
                    finish();
                    break;
                case 202:
                    try {
                        // Reads the platform's internal status_bar_height resource id through
                        // reflection; if any step throws, the remaining Device fields are skipped
                        // and keep their earlier values.
                        Class<?> c = Class.forName("com.android.internal.R$dimen");
                        Object obj = c.newInstance();
                        int x = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
                        Device.barHeight = getResources().getDimensionPixelSize(x);
                        WindowManager wm = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
                        Device.width = wm.getDefaultDisplay().getWidth();
                        Device.deviceHeight = wm.getDefaultDisplay().getHeight();
                        // Usable height is the display height minus the status bar, e.g. 1920 - 72
                        // = 1848.
                        Device.height = Device.deviceHeight - Device.barHeight;
                        // Each cell height reserves dip2px(50) and divides the rest by the row
                        // count with integer division; if dip2px(50) gives 150, cellheight6 =
                        // (1848 - 150) / 6 = 283.
                        Device.cellheight6 = (Device.height - DensityUtil.dip2px(StartActivity.this, 50)) / 6;
                        Device.cellheight5 = (Device.height - DensityUtil.dip2px(StartActivity.this, 50)) / 5;
                        Device.cellheight4 = (Device.height - DensityUtil.dip2px(StartActivity.this, 50)) / 4;

                        // Event slots per cell: subtract dip2px(23) and divide by dip2px(16); with
                        // 69 and 48 that is (283 - 69) / 48 = 4, the remainder dropped.
                        Device.maxEventCount6 = (Device.cellheight6 - DensityUtil.dip2px(StartActivity.this, 23)) / DensityUtil.dip2px(StartActivity.this, 16);
                        Device.maxEventCount5 = (Device.cellheight5 - DensityUtil.dip2px(StartActivity.this, 23)) / DensityUtil.dip2px(StartActivity.this, 16);
                        Device.maxEventCount4 = (Device.cellheight4 - DensityUtil.dip2px(StartActivity.this, 23)) / DensityUtil.dip2px(StartActivity.this, 16);

                        // The task grid takes a further 104 raw pixels before dividing by the row
                        // count.
                        Device.cellheightTask6 = (Device.height - DensityUtil.dip2px(StartActivity.this, 50) - 104) / 6;//6行
                        Device.cellheightTask5 = (Device.height - DensityUtil.dip2px(StartActivity.this, 50) - 104) / 5;
                        Device.cellheightTask4 = (Device.height - DensityUtil.dip2px(StartActivity.this, 50) - 104) / 4;

                        Device.maxTaskEventCount6 = (Device.cellheight6 - DensityUtil.dip2px(StartActivity.this, 23)) / DensityUtil.dip2px(StartActivity.this, 16);
                        Device.maxTaskEventCount5 = (Device.cellheight5 - DensityUtil.dip2px(StartActivity.this, 23)) / DensityUtil.dip2px(StartActivity.this, 16);
                        Device.maxTaskEventCount4 = (Device.cellheight4 - DensityUtil.dip2px(StartActivity.this, 23)) / DensityUtil.dip2px(StartActivity.this, 16);
                        Log.v("max", Device.maxEventCount6 + " " + Device.maxEventCount5 + " " + Device.maxEventCount4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    Runnable runnable = new Runnable() {
        public void run() {
            startActivity(new Intent(StartActivity.this, LoginActivity.class));
            finish();
        }
    };

    Runnable autoLoginRunnable = new Runnable() {
        public void run() {
            startActivity(new Intent(StartActivity.this, TabMainAct.class));
            finish();
        }
    };

    private RelativeLayout mainRl = null;
    private ImageView img = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which looks up its views by id.
        setContentView(R.layout.start_page_main);
        TabUtil.addActivitys(this);

        init();
        // With no mounted storage init has finished this screen and left its views unset.
        if (isFinishing()) {
            return;
        }
        try {
            // The database open and both version lookups share one try, so a failure in
            // FinalDb.create also skips the version lookups and leaves the label as "V部落 " with no
            // number.
            FinalDb.create(getApplicationContext(),"vbuluo2",false,231,null);
            Log.i("DBUpdate", "toVersion 231");
            pastVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            SharedPreUtils.setSharePre(this,"TaskFile","versionCode",getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        versionTex.setText("V部落" + " " + pastVersion);
        checkVersion = new CheckVersion(this, true);
        // The version check and shortcut query run off the main thread; results come back only as
        // handler messages, so the shortcut and navigation work happens on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // On a mandatory update no message is sent, so this screen stays open and leaves
                // the next step to CheckVersion.versionCheck.
                if (checkVersion.isMustUpdateNewVersion()) {
                    WebApi.MUSUPDATE = true;
                    checkVersion.versionCheck();
                } else {
                    try {
                        if (hasShortcut(StartActivity.this) || sharedPreferences.getBoolean("kuaijie", false)) {
                            // An empty saved URL leaves every WebApi endpoint at its existing
                            // value.
                            if (!SpUtils.getUrl().equals("")) {
                                WebApi.VBULUO_DOMIAN = SpUtils.getUrl();
                                WebApi.NOTE_RES_VBULUO_DOMIAN = SpUtils.getUrl();
                                WebApi.NOTE_RES_DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
                                WebApi.WEBSOCKETURL = "ws://" + SpUtils.getUrl().replaceFirst(".*://", "") + "/tabula-router/servlet/routerWebSocketServlet";
                                WebApi.DOMIAN = SpUtils.getUrl() + "/vbuluo-api";
                                WebApi.DOMIAN_V4 = SpUtils.getUrl() + "/vbuluo-api-v4";
                                WebApi.USER_ICON_HOST = SpUtils.getUrl() + "/avatar";
                                WebApi.LOGINDOMIAN = SpUtils.getUrl() + "/uc2/api/login";
                                WebApi.DOMIANUC = SpUtils.getUrl() + "/uc2";
                            }
                            handler.sendEmptyMessage(100);
                        } else {
                            handler.sendEmptyMessage(10);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

            }
        }).start();
        // Queued on the main thread while the background thread is still running, so screen
        // metrics are usually computed before any navigation runnable fires.
        handler.sendEmptyMessage(202);
    }

    @Override
    protected void onRestart() {

        // Repeats the routing decision when the user comes back to this screen, posting a fresh
        // navigation runnable.
        if (hasShortcut(this) || sharedPreferences.getBoolean("kuaijie", false)) {
            handler.sendEmptyMessage(100);
        } else {
            handler.sendEmptyMessage(10);
        }
        super.onRestart();
    }

    private void init() {
        MobclickAgent.onError(this);
        // On a missing card the activity is finished, so none of the views or preferences below
        // are assigned.
        if (ExistSDCard() == false) {
            displayToast("存储卡不存在,请检查存储卡后,重新启动程序");
            finish();
        } else {
            mainRl = (RelativeLayout) findViewById(R.id.start_page_main_rl);
            img = (ImageView) findViewById(R.id.start_page_main_img);
            versionTex = (TextView) findViewById(R.id.version);
            sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Utils.setBaseInfo(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Removing the pending runnable keeps a screen from opening after the user has backed out;
        // the key is then passed on for default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (isAuto) {

                    handler.removeCallbacks(autoLoginRunnable);
                } else {

                    handler.removeCallbacks(runnable);
                }

            } catch (Exception e) {
            }
        }

        return super.onKeyDown(keyCode, event);

    }

    private boolean ExistSDCard() {
        // Only MEDIA_MOUNTED counts; a card mounted read-only returns false and stops startup.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    public void displayToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void setNetworks() {
        new AlertDialog.Builder(this)
                .setTitle("无网络连接")
                .setMessage("是否进入网络配置界面?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // API levels above 10 open the general settings screen, older ones the
                        // wireless settings screen.
                        if (Build.VERSION.SDK_INT > 10) {
                            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        } else {
                            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog still moves on to the login screen after one
                        // second.
                        handler.postDelayed(runnable, 1000);

                    }
                })
                .create().show();
    }

    private boolean hasShortcut(Context context) {
        // 通过包管理器，获得应用名称
        String title = null;
        try {
            final PackageManager pm = context.getPackageManager();
            // If the label lookup throws, title stays null and is passed as the query argument
            // unchanged.
            title = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {

        }

        String uriStr;
        // The launcher provider authority depends on API level: below 8 the older launcher,
        // otherwise launcher2.
        if (Build.VERSION.SDK_INT < 8) {
            uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        Uri CONTENT_URI = Uri.parse(uriStr);
        final Cursor c = context.getContentResolver().query(CONTENT_URI, null,
                "title=?", new String[]{title}, null);

        boolean result = false;

        // A shortcut counts as present when the favorites table has at least one row whose title
        // equals the app label; a null cursor gives false.
        if (c != null && c.getCount() > 0) {
            result = true;
        }
        if (c != null) {
            c.close();
        }

        return result;
    }

    private void addShortcut(Context context) {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // The shortcut reopens the package's default launch activity.
        Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());


        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        String title = null;
        try {
            final PackageManager pm = context.getPackageManager();
            title = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
        }

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // Asks the launcher not to add a second shortcut when one already exists.
        shortcut.putExtra("duplicate", false); // 不允许重复创建


        // 快捷方式的图标
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        context.sendBroadcast(shortcut);
        // The success toast is shown only on API 11 and below; the broadcast is sent either way,
        // and its result is not checked.
        if (Build.VERSION.SDK_INT <= 11) {
            displayToast("微部落桌面快捷方式创建成功");
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Drops the background drawables so their bitmaps can be freed; the catch covers the
            // case where init finished early and these views are still null.
            mainRl.setBackgroundDrawable(null);
            img.setBackgroundDrawable(null);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
