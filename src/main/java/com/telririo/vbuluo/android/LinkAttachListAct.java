package com.telririo.vbuluo.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telririo.vbuluo.model.Attachment;
import com.telririo.vbuluo.model.Resourse;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.AttachOperationPop;
import com.telririo.vbuluo.ui.view.Mp3PlayerDailog;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.ThreadPoolUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;

/**
 * 卡片附件: lists the attachments of a card (extra "cardId", an int), adds a photo (camera), a
 * picture (album) or a recording (RecorderAtc, result 130 with "path") by uploading it to the
 * card, and opens an attachment: voice in the Mp3PlayerDailog, anything else in
 * AttachmentDetialAct.
 */
public class LinkAttachListAct extends Activity {
	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;
	private static final int CAMERA = 110;
	private static final int ALBUM = 120;
	private static final int RECORD = 130;

	private Context context = this;
	private int cardId = 0;
	/** Both parsed from the same answer, row for row: names to show, resource ids to download. */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private ArrayList<Resourse> resources = new ArrayList<Resourse>();
	private ArrayAdapter<Attachment> adapter;
	private AttachOperationPop attachPop;
	private FinalHttp finalHttp;
	private IProgressDialog proDialog;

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
		setContentView(R.layout.link_attach_list_layout);
		cardId = getIntent().getIntExtra("cardId", 0);
		finalHttp = new FinalHttp();
		proDialog = new IProgressDialog(context);
		proDialog.setMessage("加载中...");

		RelativeLayout topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topbarLayout
				.getLayoutParams();
		linearParams.height = DensityUtil.dip2px(context, 48);
		findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View operBtn = findViewById(R.id.oper_card_attach_btn);
		attachPop = new AttachOperationPop(context, operBtn, handler);
		operBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachPop();
			}
		});

		ListView listView = (ListView) findViewById(R.id.all_link_attach_listview);
		adapter = new ArrayAdapter<Attachment>(context, R.layout.link_attach_item_layout, R.id.name, attachments) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				String name = String.valueOf(getItem(position).getName());
				((TextView) row.findViewById(R.id.name)).setText(name);
				((ImageView) row.findViewById(R.id.atticon)).setImageResource(
						isVoice(name) ? R.drawable.luyin_icon_1 : R.drawable.unkonw_icon_1);
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAttachment(position);
			}
		});

		if (new CheckNetwork(context).online()) {
			handler.sendEmptyMessage(SHOWDIALOG);
			getCardRes();
		} else {
			CustomDialog.showSetNetWorksDialog(context);
		}
	}

	/** 拍照 / 相册 / 录音; the pop's views exist only once ShowWin has run. */
	private void showAttachPop() {
		attachPop.ShowWin();
		attachPop.photographTex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachPop.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile()));
				startActivityForResult(intent, CAMERA);
			}
		});
		attachPop.fromPhotoTex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachPop.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, ALBUM);
			}
		});
		attachPop.recordingTex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachPop.dismiss();
				Task task = new Task();
				task.setCardId(cardId);
				startActivityForResult(new Intent(context, RecorderAtc.class).putExtra("task", task), RECORD);
			}
		});
	}

	private static File cameraFile() {
		return new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	}

	private static boolean isVoice(String name) {
		return name.endsWith(".mp3") || name.endsWith(".amr") || name.endsWith(".wav")
				|| name.endsWith(".m4a");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RECORD) {
			// RecorderAtc: "" when the recording was cancelled.
			String path = data != null ? data.getStringExtra("path") : null;
			if (path != null && path.length() > 0 && new File(path).length() > 0) {
				uploadAttach(path);
			}
		} else if (requestCode == CAMERA && resultCode == RESULT_OK) {
			compressAndUpload(cameraFile().getPath(), true);
		} else if (requestCode == ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					compressAndUpload(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)), false);
				}
				cursor.close();
			}
		}
	}

	/**
	 * Re-encodes the picture as JPEG (quality 32, as the other upload screens do) into the card's
	 * attachment folder off the main thread, then uploads it; the camera's temp file is removed.
	 */
	private void compressAndUpload(final String source, final boolean deleteSource) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final String path = Utils.generateAttachmentPath(cardId,
						SpUtils.getUserName() + "-android-" + DateUtils.getNowStr() + ".jpg");
				Bitmap photo = source != null ? BitmapFactory.decodeFile(source) : null;
				boolean written = false;
				if (photo != null) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(path);
						written = photo.compress(Bitmap.CompressFormat.JPEG, 32, fos);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
						}
						photo.recycle();
					}
				}
				if (deleteSource && source != null) {
					new File(source).delete();
				}
				final boolean ok = written;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							uploadAttach(path);
						} else {
							ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件上传失败！");
						}
					}
				});
			}
		});
	}

	/** POST /res/upload?objectId={cardId}&objectType=card&teamId=0&cookieValue={token}, file "upfile". */
	private void uploadAttach(final String path) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/res/upload?objectId=" + cardId + "&objectType=card&teamId=0&cookieValue="
							+ SpUtils.getaccesstoken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		RequestParams param = new RequestParams();
		try {
			param.put("upfile", new File(path));
		} catch (FileNotFoundException e) {
			ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件上传失败！");
			return;
		}
		handler.sendEmptyMessage(SHOWDIALOG);
		new AsyncHttpClient().post(finalUrlString, param, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "上传成功！");
				getCardRes();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				if (statusCode == 401) {
					LoginAct.getLoginInfo(context);
					uploadAttach(path);
				} else {
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件上传失败！");
				}
			}
		});
	}

	/** GET /card/{cardId}/res: [{resourceId, name, extension}]. */
	private void getCardRes() {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(),
					SpUtils.getTokensecret(), WebApi.DOMIAN + "/card/" + cardId + "/res");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				ArrayList<Attachment> names = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<Attachment>>() {}.getType());
				ArrayList<Resourse> res = JsonTools.gson.fromJson(t.toString(),
						new TypeToken<ArrayList<Resourse>>() {}.getType());
				attachments.clear();
				if (names != null) {
					attachments.addAll(names);
				}
				resources = res != null ? res : new ArrayList<Resourse>();
				adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (errorNo == 401) {
					LoginAct.getLoginInfo(context);
					getCardRes();
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Downloads the attachment once into the card's folder as {resourceId}-{name} (only the last
	 * path segment of the name is used), then plays or shows it.
	 */
	private void openAttachment(int position) {
		if (position < 0 || position >= resources.size()) {
			return;
		}
		int rid = resources.get(position).getResourceId();
		final String name = new File(String.valueOf(attachments.get(position).getName())).getName();
		final String target = Utils.generateAttachmentPathFolder(cardId) + "/" + rid + "-" + name;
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
				new File(target).delete();
				handler.sendEmptyMessage(REMOVEDIALOG);
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void showAttachment(String path, String name) {
		if (isVoice(name)) {
			playVoice(path);
		} else {
			startActivity(new Intent(context, AttachmentDetialAct.class).putExtra("path", path));
		}
	}

	/** Plays the file in the player dialog: play, pause, seek; the player is released on dismiss. */
	private void playVoice(String path) {
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			player.release();
			ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "无法播放该录音！");
			return;
		}
		final Mp3PlayerDailog dialog = new Mp3PlayerDailog(context);
		dialog.show();
		final int duration = Math.max(player.getDuration(), 0);
		dialog.progressBar.setMax(duration);
		dialog.startTimeTv.setText(formatTime(0));
		dialog.endTimeTv.setText(formatTime(duration));
		final Runnable progress = new Runnable() {
			@Override
			public void run() {
				int pos = player.getCurrentPosition();
				dialog.progressBar.setProgress(pos);
				dialog.startTimeTv.setText(formatTime(pos));
				if (player.isPlaying()) {
					handler.postDelayed(this, 500);
				}
			}
		};
		dialog.start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.start();
				handler.removeCallbacks(progress);
				handler.post(progress);
			}
		});
		dialog.stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.pause();
			}
		});
		dialog.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				if (fromUser) {
					player.seekTo(value);
					dialog.startTimeTv.setText(formatTime(value));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				handler.removeCallbacks(progress);
				player.release();
			}
		});
		player.start();
		handler.post(progress);
	}

	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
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
