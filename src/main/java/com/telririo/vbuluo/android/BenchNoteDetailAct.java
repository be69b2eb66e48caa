/*
 * Shows one note in a WebView by chaining two signed GET requests: getNoteData fetches the note's
 * title and creation time, and on success calls getNoteDetailData, which fetches the content and
 * wraps it in a header built from those two values. The content is rewritten before display so
 * that download links and resource images point at signed URLs. A shared Handler shows and
 * dismisses the progress dialog, and the operation popup offers editing (which hands the note to
 * BenchEditNoteAct) and deleting (confirm, signed delete request, result to the caller). On HTTP
 * 401 each request calls LoginAct.getLoginInfo and then issues the same request again.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telririo.vbuluo.model.Note;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.BenchNoteOperationPop;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Util;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;

public class BenchNoteDetailAct extends Activity {
	/**
	 * The activity itself, used as the Context for dialogs, the network check, the popup and the
	 * HTTP callbacks.
	 */
	private Context context = this;
	private FinalHttp finalHttp = null;
	private CheckNetwork online = null;
	private LinearLayout topbarLayout = null;
	private LinearLayout backLin = null;// 回退到工作台页面
	private Button noteOperationBtn = null;
	private WebView noteInfoView = null;
	private BenchNoteOperationPop benchnotePop = null;
	private IProgressDialog proDialog;
	private int commentCount = 0;
	private boolean isNoteLock = false;
	/**
	 * The Handler acts on SHOWDIALOG and REMOVEDIALOG. The Handler is also given to
	 * BenchNoteOperationPop.
	 */
	public final static int SHOWDIALOG = 1112;
	public final static int REMOVEDIALOG = 1113;// 关闭加载页面
	public final static int ISDRAFT = 1114;
	/**
	 * noteDetail holds the parsed detail response, whose content is shown. note holds the metadata
	 * response, which supplies the title and time, is passed to the edit screen and is used for
	 * the WeChat share text.
	 */
	private Note noteDetail = null;
	private Note note = null;
	private Team team = null;
	private boolean isDraft = false;
	/**
	 * The next four strings are written by the two request callbacks. getNoteData sets noteTitle
	 * and createTime before it starts the detail request that reads them.
	 */
	String contentStr = "";
	String noteTitle = "";
	String createUser = "";
	String createTime = "2013年08月20日 16:35";
	/**
	 * Read from the "noteId" extra, with 0 when the extra is absent. It is put into every request
	 * URL and passed on to the edit screen.
	 */
	private int noteId;
	Intent intent;
	private ImageView attachBtn;
	private String draftId;
	/** 源文档URL Pattern */
	private static final Pattern srcURLPattern = Pattern.compile(WebApi.NOTE_RES_VBULUO_DOMIAN
			+ "/resource/(\\d+)\"");
	/** 下载文档URL Pattern */
	private static final Pattern hrefURLPattern = Pattern.compile(WebApi.NOTE_RES_DOMIAN
			+ "/res/download/(\\d+).html");


	// 微信分享
	private static final int THUMB_SIZE = 100;
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bench_note_detail_layout);
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);
		// The WeChat API object is created and registered once here, before sendToWeixin can use
		// it.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		api.registerApp("YOUR_WEIXIN_APP_ID");

		// initUi must run first: setListeners and the popup, which is anchored to
		// noteOperationBtn, need the views it looks up.
		initUi();
		setListeners();
		benchnotePop = new BenchNoteOperationPop(context, noteOperationBtn, handler);
		finalHttp = new FinalHttp();
		intent = getIntent();
		try {
			noteId = intent.getIntExtra("noteId", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Offline, only the network settings dialog appears and the WebView stays empty until a
		// later reload.
		if (online.online()) {
			// getNoteData's callbacks dismiss this dialog, on success or on a non-401 failure.
			handler.sendEmptyMessage(SHOWDIALOG);
			getNoteData();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}

	}

	/**
	 * Requests the note body. If signing throws, finalUrlString stays null and is still passed to
	 * get.
	 */
	private void getNoteDetailData() {
		String finalUrlString = null;
		try {			
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/" + noteId + "/detail");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				// The Handler was created on the activity's thread, so posting to it keeps the
				// WebView work on that thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						noteDetail = JsonTools.fromJson(t.toString(), Note.class);
						contentStr = noteDetail.getContent();
						String handTag =

						"<head><script type='text/javascript' src='file:///android_asset/jquery.min.js'></script> <script type='text/javascript' src='file:///android_asset/classhandle.js'></script></head>";
						String imgTag = "<img";
						String imgTagFinal;
						// When Setting.disD is exactly 2.0f, images are capped at 320px wide,
						// otherwise at 300px. height:auto keeps their aspect ratio.
						if (Setting.disD == 2.0f) {
							imgTagFinal = "<img  style = \"max-width:320px;height:auto\"";
						} else {
							imgTagFinal = "<img  style = \"max-width:300px;height:auto\"";
						}

						String startTag = "<body style=\"word-break: break-all\" width=\"320px\"> ";
						// The title is HTML-encoded, so "a<b" becomes "a&lt;b". createTime is
						// inserted as it is.
						String custumTag = "<h3>" + TextUtils.htmlEncode(String.valueOf(noteTitle))
								+ "</h3> <div class=\"aside\"> " + "<span> 创建时间："
								+ createTime + "</span> </div><hr />";
						String endTag = "<meta  name=\"viewport\"" + "content="
								+ "\"minimum-scale=0.1; maximum-scale=5;  initial-scale=1\"> </body>";

						// Links are signed before the images. The "<img" replacement is a regex,
						// but it has no special characters, so it matches the literal tag start.
						contentStr = replaceHref(contentStr);
						contentStr = replace(contentStr);
						// The result is the head with the two asset scripts, then the body start,
						// the title and time header, the content, and finally the viewport meta
						// and the closing body tag.
						contentStr = handTag
								+ startTag
								+ custumTag
								+ contentStr.replaceAll(imgTag, imgTagFinal) + endTag;
						noteInfoView.loadDataWithBaseURL(null, contentStr, "text/html", "utf-8",
								null);
						noteInfoView.setHorizontalScrollBarEnabled(false);
						noteInfoView.setHorizontalFadingEdgeEnabled(false);
					}
				});
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// After a 401, login info is refreshed and the same detail request is sent again.
				// Any other error leaves the WebView as it was.
				if (401 == errorNo) {
					LoginAct.getLoginInfo(context);
					getNoteDetailData();
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * For each download link matched by hrefURLPattern, every occurrence of that text is replaced
	 * with the HMAC-signed version of the same URL. The matcher scans the original string while
	 * the replacements build up on content. If signing throws, newURL stays "", so the link text
	 * is removed.
	 */
	public String replaceHref(String content) {
		Matcher m = hrefURLPattern.matcher(content);
		while (m.find()) {
			String oldURL = m.group();
			String newURL = "";
			try {
				newURL = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
						SpUtils.getTokensecret(), oldURL);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DecoderException e) {
				e.printStackTrace();
			}
			content = content.replace(oldURL, newURL);
		}
		return content;
	}

	/**
	 * srcURLPattern matches a resource URL together with its closing quote. The captured id, for
	 * example 42, becomes NOTE_RES_DOMIAN + "/res/access/42", which is then signed. The quote is
	 * appended again because the match consumed it.
	 */
	public String replace(String content) {
		Matcher m = srcURLPattern.matcher(content);
		while (m.find()) {
			String oldURL = m.group();
			String id = m.group(1);
			String newURL = WebApi.NOTE_RES_DOMIAN + "/res/access/" + id;
			try {
				newURL = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
						SpUtils.getTokensecret(), newURL);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DecoderException e) {
				e.printStackTrace();
			}
			content = content.replace(oldURL, newURL + "\"");
		}
		return content;
	}

	/**
	 * Requests the note metadata. Success fills note, noteTitle and createTime, dismisses the
	 * dialog and then starts getNoteDetailData, so the header always sees the fetched title.
	 */
	private void getNoteData() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/" + noteId);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				note = JsonTools.fromJson(t.toString(), Note.class);
				noteTitle = note.getTitle();
				// The server's creation time is passed through DateUtils.parseLongToStr to get the
				// display string.
				createTime = DateUtils.parseLongToStr(note.getCreateTime());
				handler.sendEmptyMessage(REMOVEDIALOG);
				getNoteDetailData();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (401 == errorNo) {
					LoginAct.getLoginInfo(context);
					getNoteData();
				} else {
					// For a non-401 failure only the dialog is closed, and no detail request
					// follows.
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void initUi() {
		topbarLayout = (LinearLayout) findViewById(R.id.topbarLinear);
		// The cast holds only while the top bar's parent is a LinearLayout.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();// 取顶栏当前的布局参数
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);// 顶栏的高强制设成48dp
		backLin = (LinearLayout) findViewById(R.id.back_lin);
		attachBtn = (ImageView) findViewById(R.id.note_attach_btn);
		noteOperationBtn = (Button) findViewById(R.id.note_operation_btn);
		noteInfoView = (WebView) findViewById(R.id.note_content_view);
		noteInfoView.getSettings().setSupportZoom(true);
		noteInfoView.getSettings().setBuiltInZoomControls(true);
		// JavaScript and file access let the jquery and classhandle scripts from the assets run
		// inside the note page.
		noteInfoView.getSettings().setJavaScriptEnabled(true);
		noteInfoView.getSettings().setAllowFileAccess(true);
		noteInfoView.getSettings().setSaveFormData(false);
		// The wide viewport works together with the viewport meta appended in getNoteDetailData.
		noteInfoView.getSettings().setUseWideViewPort(true);

		noteInfoView.setHorizontalScrollBarEnabled(false);// 不能水平滚动
		noteInfoView.setVerticalScrollBarEnabled(false);// 不能垂直滚动
	}

	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		noteOperationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click handlers of the popup's text views are set again each time the popup
				// opens. The latest handlers replace the earlier ones.
				benchnotePop.ShowWin();
				benchnotePop.editNoteTex.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context, BenchEditNoteAct.class)
								.putExtra("noteId", noteId).putExtra("team", team)
								.putExtra("note", note);
						// The edit screen is started with request code 0 and this activity
						// finishes right away, so the edit screen takes its place.
						startActivityForResult(intent, 0);
						benchnotePop.dismiss();
						finish();
					}
				});
				benchnotePop.deletNoteTex.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("温馨提示");
						builder.setMessage("您确定要删除该文章吗？");
						builder.setIcon(android.R.drawable.ic_dialog_info);

						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										benchnotePop.dismiss();
										// deleteNote's callbacks dismiss this dialog.
										handler.sendEmptyMessage(SHOWDIALOG);
										deleteNote();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								});
						builder.create().show();
					}
				});
			}
		});
	}

	/**
	 * handler消息处理
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes other than these two are ignored.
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

	/**
	 * Sends a signed GET to the delete endpoint. On success it returns SETTING_DELETE_NOTE_RESULT
	 * with the launching intent and closes the screen. A non-401 failure shows a one-second toast.
	 */
	private void deleteNote() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(),
					WebApi.VBULUO_DOMIAN + "/vbuluo-api-v4/note/" + noteId + "/delete");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				setResult(Setting.SETTING_DELETE_NOTE_RESULT, intent);
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (401 == errorNo) {
					LoginAct.getLoginInfo(context);
					deleteNote();
				} else {
					handler.sendEmptyMessage(REMOVEDIALOG);
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "删除文章失败！");
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	// 分享到微信（which 为 1 时分享到朋友圈，否则分享给好友）
	private void sendToWeixin(int which, String url) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = note.getTitle();
		msg.description = note.getTitle() + "...";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// A which of 1 posts to the WeChat timeline. Any other value sends to a single chat
		// session.
		req.scene =
				which == 1
						? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * Yields the type followed by the current millisecond count, such as "webpage" plus that
	 * count, or the count alone when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	/**
	 * POSTs to the signed share address and uses the response body text as the web page URL to
	 * share.
	 */
	private void getShareToWeiXinData(final int which) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/sharepublic/note/" + noteId);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		finalHttp.post(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				sendToWeixin(which, t.toString());
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (401 == errorNo) {
					LoginAct.getLoginInfo(context);
					getShareToWeiXinData(which);
				} else if (403 == errorNo) {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "没有权限操作此文章！");
				}
				// The dialog is dismissed after every failure. A 403 also shows a permission
				// toast, and a 401 has already resent the request.
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only requestCode EDIT_NOTE_RESULT reloads the note, and only when online.
		switch (requestCode) {
			case Setting.EDIT_NOTE_RESULT:
				if (online.online()) {
					getNoteData();
				} else {
					CustomDialog.showSetNetWorksDialog(context);
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads an asset file line by line and joins the lines without newlines. Any exception makes
	 * the result "".
	 */
	public String getJSFile(String fileName) {
		String Result = "";
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(
					fileName));
			bufReader = new BufferedReader(inputReader);
			String line = "";

			while ((line = bufReader.readLine()) != null) {

				Result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Result = "";
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return Result;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics tracks page time through this onResume call paired with the onPause call
		// below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
