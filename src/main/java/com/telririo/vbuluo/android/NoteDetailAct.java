/*
 * Shows one note: onCreate reads noteId and team from the intent and, when online, calls
 * getNoteData, whose success stores the title, lock state and creation time and then calls
 * getNoteDetailData, which signs the resource links in the body, wraps it in a styled HTML page
 * and loads it into the WebView. onResume refreshes the comment-count badge. The operation button
 * opens a NoteOperationPop whose entries edit, lock or unlock, or share the note to WeChat through
 * a public share link. Each server call is signed by HmacUtil with the stored token and secret,
 * and retries once after a 401 by calling LoginAct.getLoginInfo, guarded by a per-call flag.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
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
import com.telririo.vbuluo.ui.view.NoteOperationPop;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Util;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;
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

/****
 * 文章详细页面
 * 
 * 
 */
public class NoteDetailAct extends Activity {

	private Context context = this;
	private FinalHttp finalHttp = null;
	private IProgressDialog proDialog;
	private CheckNetwork online = null;// 检查网络

	private LinearLayout topbarLayout = null;// 标题栏
	private LinearLayout backLin = null;// 返回按钮

	private ImageView attachBtn;

	private Button commentBtn = null;// 评论按钮
	private Button noteOperationBtn;// 文章操作按钮

	private WebView noteInfoView = null;// 文章内容展示

	private NoteOperationPop notePop = null;// 弹出的列表

	private int commentCount = 0;// 评论数量
	private int noteId;// 文章id

	private boolean isNoteLock = false;// 文章是否被锁定

	private Note note = null;// 文章
	private Team team = null;
	private boolean isDraft = false;// 是否是草稿
	/**
	 * Each retried flag allows one re-request after a 401; success or a second failure resets it,
	 * so a later call can retry again.
	 */
	private boolean detailRetried = false;// 401后是否已重发
	private boolean noteRetried = false;
	private boolean commentCountRetried = false;
	private boolean opeartRetried = false;
	private boolean shareRetried = false;

	/**
	 * Filled from the detail response and then replaced by the full HTML page that is handed to
	 * the WebView.
	 */
	String contentStr = "";
	/**
	 * Set by getNoteData and HTML-encoded into the page heading, so getNoteDetailData must run
	 * after it, which is why it is only called from getNoteData's success path.
	 */
	String noteTitle = "";
	String createUser = "";
	String createTime = "2013年08月20日 16:35";

	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;
	private static final int THUMB_SIZE = 100;

	/**
	 * Group 1 captures the numeric resource id; the pattern also consumes the closing quote of the
	 * src attribute, so replace must put that quote back.
	 */
	private static final Pattern srcURLPattern = Pattern
			.compile(WebApi.NOTE_RES_VBULUO_DOMIAN + "/resource/(\\d+)\"");

	/**
	 * Matches download links in the note body; group 1 is the numeric id, though replaceHref signs
	 * the whole matched URL rather than rebuilding it.
	 */
	private static final Pattern hrefURLPattern = Pattern
			.compile(WebApi.NOTE_RES_DOMIAN + "/res/download/(\\d+).html");

	/**
	 * Message codes for handler; the handler is also passed to NoteOperationPop.
	 */
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	public static final int ISDRAFT = 1114;

	/**
	 * Runs on the thread that created the activity, so progress-dialog and button changes
	 * requested from the HTTP callbacks happen there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;

			case ISDRAFT:
				// Type 1 hides the comment button; the same check in the operation menu hides lock
				// and share. This case reads note, so it is only sent after note has been parsed.
				if (note.getType() != 1) {
					commentBtn.setVisibility(View.VISIBLE);
				} else {
					commentBtn.setVisibility(View.GONE);

				}
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUi must run before setListeners and before NoteOperationPop is built, since both use
		// the views that initUi looks up.
		setContentView(R.layout.note_detail_layout);
		proDialog = new IProgressDialog(context);
		online = new CheckNetwork(context);

		api = WXAPIFactory.createWXAPI(this,
				"YOUR_WX_APP_ID");

		// 将该app注册到微信
		api.registerApp("YOUR_WX_APP_ID");

		initUi();
		setListeners();
		notePop = new NoteOperationPop(context, noteOperationBtn, handler);
		finalHttp = new FinalHttp();

		try {
			// A missing noteId extra gives 0; if the extras bundle is absent the exception is
			// caught and team stays null.
			noteId = getIntent().getIntExtra("noteId", 0);
			team = (Team) getIntent().getExtras().get("team");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (online.online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getNoteData();
		} else {
			// 提示一下没网络
			CustomDialog.showSetNetWorksDialog(context);
		}

	}

	/**
	 * Holds the detail response; only its content is used to build the page.
	 */
	Note noteDetail = null;

	private void getNoteDetailData() {

		// If signing throws, accessUrl stays null and is still passed to finalHttp.get.
		String accessUrl = null;
		try {
			accessUrl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/note/" + noteId
							+ "/detail");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.get(accessUrl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				detailRetried = false;
				// The parse and every WebView call are posted through handler so they run on the
				// handler's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						noteDetail = com.telririo.vbuluo.utils.JsonTools
								.fromJson(t.toString(), Note.class);
						contentStr = noteDetail.getContent();
						String jsStr = "<head>"
								+ "<script type='text/javascript' src='file:///android_asset/jquery.min.js'>"
								+ "</script> "
								+ "<script type='text/javascript' src='file:///android_asset/classhandle.js'>"
								+ "</script>" + "</head>";
						String scriptTag = jsStr;
						String imgTag = "<img";
						String imgTagFinal = "";
						// Only a density of exactly 2.0 caps images at 320px; every other value
						// gives 300px.
						if (Setting.disD == 2.0f) {
							imgTagFinal = "<img  style = \"max-width:320px;height:auto\"";
						} else {
							imgTagFinal = "<img  style = \"max-width:300px;height:auto\"";
						}
						String startTag = "<body style=\"word-break: break-all\" width=\"320px\"> ";
						// The title is HTML-encoded, but createTime is inserted as is.
						String custumTag = "<h3>"
								+ TextUtils.htmlEncode(String.valueOf(noteTitle))
								+ "</h3> "
								+ "<div class=\"aside\"> " + "<span> "
								+ "创建时间：" + createTime + "</span> " + "</div>"
								+ "<hr />";

						String endTag = "<meta  name=\"viewport\""
								+ "content=\"minimum-scale=0.1; maximum-scale=5; "
								+ " initial-scale=1\"> " + "</body>";

						// Signs download links first, then rewrites resource src links, and only
						// then injects the image style, so the inserted style text never reaches
						// the URL patterns.
						contentStr = replaceHref(contentStr);
						contentStr =replace(contentStr);
						
						contentStr = scriptTag + startTag + custumTag
								+ contentStr.replaceAll(imgTag, imgTagFinal) + endTag;
						noteInfoView.loadDataWithBaseURL(null, contentStr,
								"text/html", "utf-8", null);
						noteInfoView.setHorizontalScrollBarEnabled(false);
						noteInfoView.setHorizontalFadingEdgeEnabled(false);
					}
				});

				super.onSuccess(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On the first 401 the login info is refreshed and the request is repeated; a
				// second 401 or any other error just clears the flag, leaving the WebView
				// unchanged.
				if (errorNo == 401 && !detailRetried) {
					detailRetried = true;
					LoginAct.getLoginInfo(context);
					getNoteDetailData();
				} else {
					detailRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/**
	 * Replaces each matched download URL with its signed form from HmacUtil; if signing throws,
	 * the URL is replaced with an empty string.
	 */
	public String replaceHref(String content) {

		// The matcher keeps scanning the original text while content is reassigned, and
		// String.replace swaps every copy of the matched URL at once.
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
	 * Rewrites each resource src link to the access path for the same id and signs it. For
	 * example, a match ending in "/resource/42\"" becomes the signed form of NOTE_RES_DOMIAN +
	 * "/res/access/42" followed by a quote, restoring the quote that the pattern consumed.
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

	/***
	 * 
	 * 获取文章信息
	 * 
	 */
	private void getNoteData() {

		String accessUrl = null;
		try {
			accessUrl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/note/" + noteId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.get(accessUrl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				noteRetried = false;
				note = com.telririo.vbuluo.utils.JsonTools.fromJson(t.toString(),
						Note.class);
				noteTitle = note.getTitle();

				// Any non-zero locked value counts as locked; this decides whether the menu offers
				// locking or unlocking.
				isNoteLock = note.getLocked() == 0 ? false : true;
				createTime = DateUtils.parseLongToStr(note.getCreateTime());
				handler.sendEmptyMessage(REMOVEDIALOG);
				handler.sendEmptyMessage(ISDRAFT);
				getNoteDetailData();

				super.onSuccess(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !noteRetried) {
					noteRetried = true;
					LoginAct.getLoginInfo(context);
					getNoteData();
				} else {
					noteRetried = false;
					// Only the final failure dismisses the dialog; a retry leaves it showing for
					// the repeated request.
					handler.sendEmptyMessage(REMOVEDIALOG);
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/***
	 * 
	 * 获取文章评论数量
	 * 
	 */
	private void getNoteCommentCount() {
		String accessUrl = null;
		try {
			accessUrl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/comment/"
							+ noteId + "/count");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.get(accessUrl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				commentCountRetried = false;

				// The response body is parsed as a plain integer with Integer.parseInt.
				commentCount = Integer.parseInt(t.toString());
				// Zero shows the empty icon and leaves the text unchanged; 7 shows "7"; 100 or
				// more, e.g. 150, shows "99+".
				if (commentCount != 0) {
					commentBtn
							.setBackgroundResource(R.drawable.note_comment_img2);
					if (commentCount >= 100) {
						commentBtn.setText("99+");
					} else {
						commentBtn.setText(String.valueOf(commentCount));
					}
				} else {
					commentBtn
							.setBackgroundResource(R.drawable.note_comment_img1);
				}
				super.onSuccess(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !commentCountRetried) {
					commentCountRetried = true;
					LoginAct.getLoginInfo(context);
					getNoteCommentCount();
				} else {
					commentCountRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/***
	 * 
	 * 初始化ui
	 * 
	 */
	private void initUi() {
		topbarLayout = (LinearLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		// The height is given in dips and converted to pixels for this screen, changing the
		// layout-params object in place.
		linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		attachBtn = (ImageView) findViewById(R.id.note_attach_btn);
		commentBtn = (Button) findViewById(R.id.note_comment_btn);
		noteOperationBtn = (Button) findViewById(R.id.note_operation_btn);

		noteInfoView = (WebView) findViewById(R.id.note_content_view);
		noteInfoView.getSettings().setSupportZoom(true);
		noteInfoView.getSettings().setBuiltInZoomControls(true);
		// JavaScript and file access let the page load jquery.min.js and classhandle.js from the
		// assets, as referenced in getNoteDetailData.
		noteInfoView.getSettings().setJavaScriptEnabled(true);
		noteInfoView.getSettings().setAllowFileAccess(true);
		noteInfoView.getSettings().setSaveFormData(false);
		noteInfoView.getSettings().setUseWideViewPort(true);
		noteInfoView.setHorizontalScrollBarEnabled(false);// 去掉滚动条
		noteInfoView.setVerticalScrollBarEnabled(false);

		attachBtn.setVisibility(View.VISIBLE);
	}

	/***
	 * 
	 * 设置事件
	 * 
	 */
	private void setListeners() {
		backLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, CommentAct.class)
						.putExtra("noteId", noteId));
			}
		});

		attachBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The note is null until getNoteData succeeds, so taps before then do nothing.
				if (note == null) {
					return;
				}
				Intent intent = new Intent(context, AttachmentListAct.class);
				intent.putExtra("noteId", note.getNoteId());
				startActivity(intent);
			}
		});

		noteOperationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (note == null) {
					return;
				}
				// Visibility and click listeners are set again on each opening, so they follow the
				// note's current type, creator and lock state.
				notePop.ShowWin();
				if (note.getType() != 1) {
					notePop.lockNoteTex.setVisibility(View.VISIBLE);
					notePop.shareFriendsTex.setVisibility(View.VISIBLE);
					notePop.shareToWeiXinTex.setVisibility(View.VISIBLE);
					// Only the creator sees the lock entry; its label offers the opposite of the
					// current isNoteLock.
					if (note.getCreatorId() == SpUtils.getUserId()) {
						notePop.lockNoteTex.setVisibility(View.VISIBLE);
						if (!isNoteLock) {
							notePop.lockNoteTex.setText("锁定文章");
						} else {
							notePop.lockNoteTex.setText("解锁文章");
						}
					} else {
						notePop.lockNoteTex.setVisibility(View.GONE);
					}

				} else {
					notePop.lockNoteTex.setVisibility(View.GONE);
					notePop.shareFriendsTex.setVisibility(View.GONE);
					notePop.shareToWeiXinTex.setVisibility(View.GONE);
				}

				notePop.editNoteTex.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, EditNoteAct.class)
								.putExtra("noteId", noteId)
								.putExtra("team", team)
								.putExtra("note", note);
						// This activity is finished right after starting the editor, so this
						// instance does not stay open for a result.
						startActivityForResult(intent, 0);
						notePop.dismiss();
						finish();
					}
				});
				notePop.lockNoteTex.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Requests the opposite of the current state; isNoteLock flips only when
						// the server call succeeds.
						opeartNote(!isNoteLock);
						notePop.dismiss();
					}
				});

				notePop.shareFriendsTex.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						getShareToWeiXinData(1);

						notePop.dismiss();
					}
				});
				notePop.shareToWeiXinTex.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						getShareToWeiXinData(0);
						notePop.dismiss();
					}
				});

			}
		});

	}

	/**
	 * Builds a WeChat webpage message for the shared URL, using the note title as title and title
	 * plus "..." as description, with the launcher icon as thumbnail. which == 1 posts to the
	 * timeline; any other value sends to a chat session.
	 */
	private void sendToWeixin(int which, String url) {

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = note.getTitle();
		msg.description = note.getTitle() + "...";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = which == 1 ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * Tags the request with the type followed by the current time in milliseconds, or the time
	 * alone when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/***
	 * 
	 * 对艾文章的操作，锁定或者解锁
	 * 
	 * @param isLock
	 *          是否是锁定
	 * 
	 */
	private void opeartNote(final boolean isLock) {

		String accessUrl = null;
		try {
			accessUrl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/note/" + noteId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		// One endpoint serves both states; the action parameter is "lock" or "unlock".
		ajaxParams.put("action", isLock ? "lock" : "unlock");

		finalHttp.post(accessUrl, ajaxParams, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				opeartRetried = false;
				// Stores the requested state so the next menu shows the opposite label.
				isNoteLock = isLock ? true : false;
				super.onSuccess(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !opeartRetried) {
					opeartRetried = true;
					LoginAct.getLoginInfo(context);
					opeartNote(isLock);
				} else {
					opeartRetried = false;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/***
	 * 
	 * 获取文章的公开分享链接并分享到微信
	 * 
	 * @param which
	 *          1 为朋友圈，其他为好友会话
	 * 
	 */
	private void getShareToWeiXinData(final int which) {

		String accessUrl = null;
		try {
			accessUrl = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/sharepublic/note/"
							+ noteId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		finalHttp.post(accessUrl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				shareRetried = false;
				sendToWeixin(which, t.toString());
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401 && !shareRetried) {
					shareRetried = true;
					LoginAct.getLoginInfo(context);
					getShareToWeiXinData(which);
				} else {
					shareRetried = false;
				}
				// A 403 shows a no-permission toast; the progress dialog is dismissed on every
				// failure, including the one that triggers a retry.
				if (errorNo == 403) {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "没有权限操作此文章！");
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A result with this request code reloads the note when online, or prompts for network
		// settings otherwise.
		case Setting.EDIT_NOTE_RESULT:
			if (online.online()) {
				getNoteData();
			} else {
				CustomDialog.showSetNetWorksDialog(context);
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads an asset as text and joins its lines with no separator, so line breaks are dropped;
	 * any read or open failure returns an empty string.
	 */
	public String getJSFile(String fileName) {
		String result = "";
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources()
					.getAssets().open(fileName));
			bufReader = new BufferedReader(inputReader);
			String line = "";

			while ((line = bufReader.readLine()) != null)
				result += line;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs after onCreate as well as on every return to this screen.
		getNoteCommentCount();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
