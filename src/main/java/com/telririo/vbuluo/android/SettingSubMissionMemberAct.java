/*
 * Shows every member of a board in a grid and lets the user mark at most one as the person in
 * charge, then returns that choice. onCreate reads boardId, userId and itemId from the launching
 * intent. getAllMembers then fetches the board's member list asynchronously with a signed request.
 * On success only the member matching userId is flagged as selected, and an adapter is attached to
 * the grid. Taps toggle the single selection and keep userId in step with it, and back returns
 * userId with SETTING_ASSIGNMENT_UPDATE.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Member;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.AllMemberListAdapter;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

public class SettingSubMissionMemberAct extends Activity
{
	private Context context = this;
	private RelativeLayout topbarLayout = null;
	private LinearLayout backLin = null;
	private ArrayList<Member> cardMembers = new ArrayList<Member>();
	private ArrayList<Member> boardMembers;
	private GridView allMGridview;
	private IProgressDialog proDialog;
	private int boardId;
	private int userId; // 该事务的负责人的id
	private int itemId;
	private Task task;
	private Intent intent;
	private AllMemberListAdapter adapter;
	private CheckNetwork online;
	/**
	 * Message codes that the handler turns into showing or dismissing the progress dialog.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	private FinalHttp finalHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_task_member_layout);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		proDialog.setMessage("加载中...");
		online = new CheckNetwork(context);
		// initUi must run before setListener, because setListener uses backLin and allMGridview,
		// which are looked up here.
		initUi();

		intent = getIntent();
		boardId = intent.getIntExtra("boardId", 0);
		userId = intent.getIntExtra("userId", 0); // userId为0，证明没有人负责
		itemId = intent.getIntExtra("itemId", 0);

		getAllMembers();
		setListener();

	}

	/**
	 * Member tapped most recently in the grid.
	 */
	private Member member = null;
	Handler handler = new Handler()
	{

		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case SHOWDIALOG :
					proDialog.show();
					break;
				case REMOVEDIALOG :
					proDialog.dismiss();
					break;
			}
		}
	};

	private Button back;

	private void initUi()
	{

		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		int height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		linearParams.height = height;

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		allMGridview = (GridView) findViewById(R.id.all_member_gridview);
	}

	private void getAllMembers()
	{
		// The dialog is shown before the request and dismissed in both onSuccess and onFailure, so
		// it closes on either outcome.
		handler.sendEmptyMessage(SHOWDIALOG);
		String finalUrlString = null;
		try
		{
			// Builds the board's member endpoint URL and signs it with the stored access token and
			// token secret.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils
					.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN
					+ "/board/" + boardId + "/member");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (DecoderException e)
		{
			e.printStackTrace();
		}

		finalHttp.get(finalUrlString, new AjaxCallBack<Object>()
		{

			@Override
			public void onSuccess(Object result)
			{
				boardMembers = JsonTools.gson.fromJson(result.toString(),
						new TypeToken<List<Member>>()
						{
						}.getType());
				// Each member gets an avatar derived from its user id, and only ids equal to
				// userId are flagged. For example, with userId 7 the member with id 7 is selected
				// and all others are cleared.
				if(!boardMembers.isEmpty())
				{
					//看userId是否在这一堆人中，是否负责这个事务，负责的设置为选中
					for(int i = 0;i < boardMembers.size(); i ++)
					{
						Member bM = boardMembers.get(i);
						bM.setAvatar(Member.paresIcon(bM.getUserId()));
						if(bM.getUserId() == userId)
						{
							bM.setAdd(true);
						}else
						{
							bM.setAdd(false);
						}
						// Removing and reinserting at the same index leaves the list's order and
						// size unchanged, so the loop index stays valid.
						boardMembers.remove(i);
						boardMembers.add(i , bM);
					}
				}
				
				adapter = new AllMemberListAdapter(context, boardMembers);
				allMGridview.setAdapter(adapter);
				handler.sendEmptyMessage(REMOVEDIALOG);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	private void setListener()
	{
		backLin.setOnClickListener(new View.OnClickListener()
		{// 点击返回页面传递你所选择的成员过去

			@Override
			public void onClick(View v)
			{
				// The launching intent is reused, so its other extras go back as well, with userId
				// overwritten by the current choice.
				intent.putExtra("userId", userId);
				SettingSubMissionMemberAct.this.setResult(Setting.SETTING_ASSIGNMENT_UPDATE, intent);
				SettingSubMissionMemberAct.this.finish();
			}
		});
		allMGridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id)
			{
				// Tapping an unselected member clears every flag and selects only that member.
				// Tapping the selected member clears it and sets userId to 0, meaning nobody is in
				// charge.
				member = boardMembers.get(position);
				if (!member.isAdd())
				{

					for (Member mB : boardMembers)
					{

						mB.setAdd(false);

					}

					boardMembers.get(position).setAdd(true);

					userId = boardMembers.get(position).getUserId();
					adapter.refresh(boardMembers);
				} else
				{

					userId = 0;
					boardMembers.get(position).setAdd(false);
					adapter.refresh(boardMembers);
				}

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
