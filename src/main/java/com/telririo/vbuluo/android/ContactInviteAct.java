/*
 * Lets the user pick phone numbers from the device contacts and hands them to the system messaging
 * app as an invitation carrying a link from the launching intent. onCreate shows a progress dialog
 * and starts a background thread running getuser. getuser fills users with contacts that have
 * phone numbers, then posts message 1 to handler, which dismisses the dialog and refreshes the
 * list on the main thread. Item taps toggle each contact's showGps flag and add or remove its
 * numbers in phoneArrayList, and the send bar's visibility follows that list. The invite button
 * joins the picked numbers into the SMS address, and the cancel button clears every selection.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telririo.vbuluo.model.ContactUser;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.ContactInviteItemAdapter;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Holds users and phoneArrayList as state shared by the loader, the list callbacks and both
 * buttons.
 */
public class ContactInviteAct extends Activity {
    private Context context = this;

    private RelativeLayout topbarLayout = null;
    private LinearLayout backLin = null;
    /**
     * Contacts loaded by getuser. An entry's showGps flag marks it as selected, and its phone list
     * grows by one cancel entry only while the number chooser dialog is open.
     */
    private ArrayList<ContactUser> users = new ArrayList<ContactUser>();
    private ContactInviteItemAdapter contactInviteItemAdapter = null;
    private ListView listView = null;
    private RelativeLayout sendinvite = null;
    /**
     * Numbers chosen for the invite, in the order they were picked. The send bar is shown after a
     * tap only while this list is non-empty.
     */
    private ArrayList<String> phoneArrayList = new ArrayList<String>();
    private Button cancelButton = null;
    private Button inviteButton = null;
    private IProgressDialog progressDialog = null;
    private CheckNetwork online = null;
    private String inviteUrlString = null;

    /**
     * Created during field initialisation, so it is bound to the main thread's looper, and
     * messages posted from the loader thread run here. Every case first dismisses the progress
     * dialog. Message 1 refreshes the list, 3 also closes the screen, and the other codes only
     * show a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                progressDialog.dismiss();
                displayToast("读取通讯录出错");
                break;
            case 1:
                progressDialog.dismiss();
                setdata();
                break;
            case 2:
                progressDialog.dismiss();
                displayToast("暂时连不上服务器，请稍后再试");
                break;
            case 3:
                progressDialog.dismiss();
                displayToast("邀请成功");
                finish();
                break;
            case 4:
                progressDialog.dismiss();
                displayToast("邀请失败");
                break;
            }
        }
    };

    /**
     * Paired with onPause so the analytics agent can track the time this screen is in the
     * foreground.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactinvite);

        online = new CheckNetwork(this);
        progressDialog = new IProgressDialog(this);
        progressDialog.setMessage("读取通讯录信息...");
        // Stays null when the launching intent has no "url" extra.
        inviteUrlString = getIntent().getStringExtra("url");

        topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
        // The cast requires the top bar's parent to be a LinearLayout, or it throws
        // ClassCastException. The height is set from Setting.TOPTABHEIGHT converted from dp to
        // pixels.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
                .getLayoutParams();
        linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
        findViewById(R.id.back_lin).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        cancelButton = (Button) findViewById(R.id.cancle);
        inviteButton = (Button) findViewById(R.id.send);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every showGps mark and the picked numbers, then redraws the list and hides the send bar.
                for (int i = 0; i < users.size(); i++) {
                    users.get(i).setShowGps(false);
                }
                phoneArrayList.clear();
                setdata();
                sendinvite.setVisibility(View.GONE);
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = "";
                for (int i = 0; i < phoneArrayList.size(); i++) {
                    mobile = mobile + phoneArrayList.get(i) + ";";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needs at least one picked number: with none, mobile is empty and subSequence(0,
                // -1) throws StringIndexOutOfBoundsException.
                intent.putExtra("address",
                        mobile.subSequence(0, mobile.length() - 1));
                intent.putExtra("sms_body", SpUtils.getUserName() + "邀请你加入V部落，点击链接"
                        + inviteUrlString);
                // ACTION_VIEW with the mms-sms directory type opens an SMS compose screen that
                // reads the address and sms_body extras. This screen then finishes without waiting
                // for the send.
                intent.setType("vnd.android-dir/mms-sms");
                startActivity(intent);
                finish();
            }
        });

        // The adapter receives the same users list object that the tap handlers and getuser change
        // in place.
        contactInviteItemAdapter = new ContactInviteItemAdapter(context, users);
        listView = (ListView) findViewById(R.id.contactlist);
        listView.setAdapter(contactInviteItemAdapter);
        sendinvite = (RelativeLayout) findViewById(R.id.sendinvite);

        // handler dismisses this dialog once getuser posts its result message.
        progressDialog.show();
        // Runs the content provider queries off the main thread so reading a large address book
        // does not block the UI.
        new Thread(new Runnable() {
            public void run() {
                getuser();
            }

        }).start();

        registerOnClickListener();
    }

    /**
     * Must run after listView is assigned in onCreate, since it attaches the handlers directly to
     * it.
     */
    public void registerOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    final int position, long id) {

                // Deselecting removes every one of the contact's numbers from phoneArrayList. The
                // inner loop walks backwards so that removing by index does not skip the next
                // entry.
                if (users.get(position).isShowGps()) {
                    users.get(position).setShowGps(false);
                    for (int i = 0; i < users.get(position).getPhone().size(); i++) {
                        for (int j = phoneArrayList.size() - 1; j >= 0; j--) {
                            if (users.get(position).getPhone().get(i)
                                    .equals(phoneArrayList.get(j))) {
                                phoneArrayList.remove(j);
                                contactInviteItemAdapter.refresh(users);
                                if (phoneArrayList.size() <= 0)
                                    sendinvite.setVisibility(View.GONE);
                                else
                                    sendinvite.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // An unselected contact with several numbers gets a chooser dialog. One with
                    // exactly one number is selected at once. One with an empty phone list is left
                    // unchanged.
                    if (users.get(position).getPhone().size() > 1) {
                        // temporarily append a cancel entry to the number list shown in the dialog
                        users.get(position).getPhone().add("取消");
                        // Copies the list, including the appended cancel entry, into the dialog
                        // items, so "which" indexes the same list. For example, numbers [A, B]
                        // become the items [A, B, cancel].
                        String[] numberStrings = new String[users.get(position)
                                .getPhone().size()];
                        int j = users.get(position).getPhone().size();
                        for (int i = 0; i < j; i++) {
                            numberStrings[i] = users.get(position)
                                    .getPhone().get(i);
                        }
                        new AlertDialog.Builder(ContactInviteAct.this)
                                .setTitle("选择电话")
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Backing out of the dialog removes the last element, the
                                    // cancel entry, and restores the original number list.
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        users.get(position).getPhone()
                                                .remove(users.get(position).getPhone().size() - 1);
                                    }
                                })
                                .setItems(numberStrings,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Both branches end by removing the last element, so
                                                // the phone list returns to its original size
                                                // whether a number or cancel was chosen.
                                                if (users.get(position)
                                                        .getPhone().get(which)
                                                        .equals("取消")) {
                                                    users.get(position)
                                                            .getPhone()
                                                            .remove(users
                                                                    .get(position)
                                                                    .getPhone()
                                                                    .size() - 1);
                                                } else {

                                                    users.get(position)
                                                            .setShowGps(true);
                                                    // Only the chosen number is added, so a contact with
                                                    // two numbers contributes one number to the invite.
                                                    phoneArrayList.add(users
                                                            .get(position)
                                                            .getPhone()
                                                            .get(which));
                                                    Utils.showMsg(users
                                                            .get(position)
                                                            .getPhone().get(0));
                                                    contactInviteItemAdapter
                                                            .refresh(users);
                                                    if (phoneArrayList.size() <= 0)
                                                        sendinvite
                                                                .setVisibility(View.GONE);
                                                    else
                                                        sendinvite
                                                                .setVisibility(View.VISIBLE);
                                                    users.get(position)
                                                            .getPhone()
                                                            .remove(users
                                                                    .get(position)
                                                                    .getPhone()
                                                                    .size() - 1);
                                                }
                                            }
                                        }).show();
                    } else if (users.get(position).getPhone().size() > 0) {
                        // For a single-number contact, that number is added at once with no
                        // dialog.
                        users.get(position).setShowGps(true);
                        phoneArrayList.add(users.get(position).getPhone()
                                .get(0));
                        Utils.showMsg(users.get(position).getPhone().get(0));
                    }
                }
                // Runs right after the tap, before any dialog choice is made. For a multi-number
                // contact, the dialog callback refreshes the list and the send bar again once a
                // number is picked.
                setdata();
                if (phoneArrayList.size() <= 0)
                    sendinvite.setVisibility(View.GONE);
                else
                    sendinvite.setVisibility(View.VISIBLE);
            }
        });

        // Returning false reports long presses as not consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                return false;
            }
        });
    }

    /**
     * Runs on the worker thread. It walks all contacts sorted by localized display name. For each
     * contact with HAS_PHONE_NUMBER > 0 it queries that contact's phone rows and keeps the
     * non-empty numbers. A contact whose numbers are all empty is still added, with an empty list.
     */
    private void getuser() {

        Cursor cur = getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null,
                "display_name COLLATE LOCALIZED ASC");
        // When the contacts table is empty, the loop is skipped, but the cursor is still closed
        // and message 1 is still posted.
        if (cur.moveToFirst()) {
            int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
            int displayNameColumn = cur
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            do {

                String contactId = cur.getString(idColumn);
                String disPlayName = cur.getString(displayNameColumn);
                int phoneCount = cur
                        .getInt(cur
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (phoneCount > 0) {
                    // Selects phone rows whose CONTACT_ID equals the id read from the outer
                    // cursor.
                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                            null,
                            null);
                    ContactUser user = new ContactUser();
                    user.setNickName(disPlayName);
                    user.setShowGps(false);
                    // A local list that shadows the field of the same name. Each contact gets its
                    // own list, handed to setPhone.
                    ArrayList<String> phoneArrayList = new ArrayList<String>();
                    if (phones.moveToFirst()) {
                        do {
                            String phoneNumber = phones
                                    .getString(phones
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String phoneType = phones
                                    .getString(phones
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (phoneNumber != null && !phoneNumber.equals("")) {
                                Utils.showMsg(disPlayName);
                                Utils.showMsg(phoneNumber);
                                Utils.showMsg(phoneType);
                                phoneArrayList.add(phoneNumber);
                            }
                        } while (phones.moveToNext());
                    }
                    user.setPhone(phoneArrayList);
                    phones.close();
                    users.add(user);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        // Message 1 makes handler dismiss the dialog and fill the list on the main thread.
        handler.sendEmptyMessage(1);
    }

    /**
     * Refreshes the adapter when any contacts were loaded. Otherwise it shows a toast and leaves
     * the list empty.
     */
    private void setdata() {
        if (users.size() > 0) {
            contactInviteItemAdapter.refresh(users);
        } else {
            displayToast("您的手机通讯录中没有邮箱联系人\n请选择其他方式进行邀请");
        }
    }

    public void displayToast(String str) {
        Toast toast = Toast.makeText(this, str, 1000);
        toast.show();
    }
}
