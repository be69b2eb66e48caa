/*
 * Lists a note's attachments by fetching a signed JSON array and parsing it twice, into parallel
 * lists of names and resource ids. A tap downloads the chosen file into a per-note folder, unless
 * a local copy already exists, and then opens it. A Handler shows and hides one progress dialog
 * around each request. The hooks initViews, resPath, attachmentFolder and showAttachment let a
 * card screen reuse the listing and downloading. A 401 answer triggers one re-login and one retry.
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Attachment;
import com.telririo.vbuluo.model.Resourse;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.adapter.AttachmentListAdapter;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;

/**
 * 文章附件列表: the attachments of a note (extra "noteId", a String). A tap downloads the file into
 * the note's attachment folder (once) and shows it in AttachmentDetialAct. LinkAttachListAct
 * does the same for a card.
 */
public class AttachmentListAct extends Activity {
	/**
	 * Message codes for the handler: show or dismiss the shared progress dialog. The handler is
	 * created with the activity, so the dialog is touched on the main thread.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	protected Context context = this;
	private String noteId = null;
	/** Both parsed from the same answer, row for row: names for the adapter, resource ids to download. */
	protected ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private ArrayList<Resourse> resources = new ArrayList<Resourse>();
	protected BaseAdapter adapter;
	private FinalHttp finalHttp;
	private IProgressDialog proDialog;
	/**
	 * Set once a 401 has been retried, so that a second 401 ends in the else branch instead of
	 * logging in again without end; it is cleared on success and on the final failure.
	 */
	private boolean resRetried = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		proDialog.setMessage("加载中...");
		// initViews runs first because it calls setContentView and creates the adapter; the top
		// bar lookup and setAdapter below both depend on it.
		ListView listView = initViews();

		RelativeLayout topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);
		findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAttachment(position);
			}
		});

		// The first load starts only when the device is online; otherwise the network settings
		// dialog is shown and the list stays empty.
		if (new CheckNetwork(context).online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getRes();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
	}

	/** Sets the content view, reads the extras and makes the adapter; returns the list. */
	protected ListView initViews() {
		setContentView(R.layout.attachment_list_layout);
		noteId = getIntent().getStringExtra("noteId");
		adapter = new AttachmentListAdapter(context, attachments, handler);
		return (ListView) findViewById(R.id.attlist);
	}

	/** The path, below WebApi.DOMIAN, that lists the attachments. */
	protected String resPath() {
		return "/note/" + noteId + "/res";
	}

	/** The folder the attachments are downloaded into. */
	protected String attachmentFolder() {
		// Integer.parseInt throws NumberFormatException when the noteId extra is missing or not a
		// number; the card subclass overrides this with its int id.
		return Utils.generateAttachmentPathFolder(Integer.parseInt(noteId));
	}

	/** GET {resPath()}: [{resourceId, name, extension}]. */
	void getRes() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + resPath());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		// The URL is signed with the access token and secret from SpUtils over WebApi.DOMIAN plus
		// resPath().
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				resRetried = false;
				// The same JSON text is parsed twice, so each element becomes one Attachment and
				// one Resourse; index i of both lists describes the same row, which openAttachment
				// relies on.
				ArrayList<Attachment> names = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<Attachment>>() {}.getType());
				ArrayList<Resourse> res = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<Resourse>>() {}.getType());
				attachments.clear();
				if (names != null) {
					attachments.addAll(names);
				}
				// A null parse, for example a body of "null", leaves an empty list rather than
				// null, so the size check in openAttachment stays valid.
				resources = res != null ? res : new ArrayList<Resourse>();
				adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a 401, LoginAct.getLoginInfo logs in again and the same request is repeated
				// once; the flag sends a second 401 to the else branch.
				if (errorNo == 401 && !resRetried) {
					resRetried = true;
					LoginAct.getLoginInfo(context);
					getRes();
				} else {
					resRetried = false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Local copy, downloaded once: {attachmentFolder()}/{resourceId}-{name}; only the last path
	 * segment of the server's name is used, so the file stays inside the folder.
	 */
	private void openAttachment(int position) {
		// Ignores taps on rows beyond the resource list, for example when the two parses gave
		// different lengths or a reload emptied the list.
		if (position < 0 || position >= resources.size()) {
			return;
		}
		int rid = resources.get(position).getResourceId();
		// File.getName keeps only the last segment, so a name like "a/b/c.pdf" becomes "c.pdf";
		// String.valueOf turns a null name into "null".
		final String name = new File(String.valueOf(attachments.get(position).getName())).getName();
		// The resource id prefix keeps two attachments with the same name apart: resource 42 named
		// c.pdf is stored as {folder}/42-c.pdf.
		final String target = attachmentFolder() + "/" + rid + "-" + name;
		// An existing file counts as already downloaded and is opened without a request.
		if (new File(target).exists()) {
			showAttachment(target, name);
			return;
		}
		String url = null;
		try {
			url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.NOTE_RES_DOMIAN + "/res/access/" + rid);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(SHOWDIALOG);
		finalHttp.download(url, target, new AjaxCallBack<File>() {
			@Override
			public void onSuccess(File t) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				showAttachment(target, name);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Deleting the target on failure keeps a partial download from passing the
				// exists() check on the next tap.
				new File(target).delete();
				handler.sendEmptyMessage(REMOVEDIALOG);
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	protected void showAttachment(String path, String name) {
		// The name is not used here; the card subclass uses it to choose the voice player.
		startActivity(new Intent(context, AttachmentDetialAct.class).putExtra("path", path));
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
