/*
 * Shows a screen with the installed version name and buttons that open the feedback and about
 * screens or run a version check. onCreate inflates the layout, init looks up the views, and
 * setlisten attaches click handlers. The version name is then read from the package manager and
 * shown in the label.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.CheckVersion;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.umeng.analytics.MobclickAgent;

public class ContactUsAct extends Activity {
    private Context context = this;
    /**
     * Stays empty if the package lookup fails, and the label then shows only its prefix.
     */
    private String pastVersion = "";

    private RelativeLayout topbarLayout = null;
    private LinearLayout backLin = null;
    private Button feedback = null;
    private Button aboutus = null;
    private Button vision = null;
    private TextView versionTex;
    private IProgressDialog progressDialog = null;
    /**
     * Built during field initialisation with this activity, and false as its second argument.
     */
    private CheckVersion checkVersion = new CheckVersion(this, false);
    /**
     * Bound to the main thread and used only to dismiss the progress dialog after a delay.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactus);
        init();
        // Must follow init, because the listeners are attached to the views that init looks up.
        setlisten();
        try {
            pastVersion = getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        versionTex.setText("版本  " + pastVersion);
    }

    private void init() {
        topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
                .getLayoutParams();
        // Sets the top bar height from Setting.TOPTABHEIGHT converted from dp to pixels.
        linearParams.height = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
        backLin = (LinearLayout) findViewById(R.id.back_lin);
        feedback = (Button) findViewById(R.id.feedback);
        aboutus = (Button) findViewById(R.id.contactUs);
        vision = (Button) findViewById(R.id.vision);
        versionTex = (TextView) findViewById(R.id.version);
        progressDialog = new IProgressDialog(this);
    }

    private void setlisten() {
        backLin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactUsAct.this, FeedBackAct.class));
            }
        });
        aboutus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactUsAct.this, AboutUsAct.class));
            }
        });
        vision.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed by a fixed 500 ms timer, independent of what
                // versionCheck does.
                progressDialog.setMessage("版本检测中...");
                progressDialog.show();
                checkVersion.versionCheck();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 500);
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
