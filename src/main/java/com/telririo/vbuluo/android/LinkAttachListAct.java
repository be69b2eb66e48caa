/*
 * Reuses the note attachment screen for a card. It swaps in its own layout, adapter, listing path
 * and folder, and adds uploads. A pop offers camera, album and recording, and their results come
 * back in onActivityResult. Pictures are re-encoded on a pool thread, and every new file goes to
 * uploadAttach, whose success reloads the list through getRes. A voice file plays in a dialog
 * backed by a MediaPlayer that lives until the dialog is dismissed; other files open in the detail
 * screen.
 */
package com.telririo.vbuluo.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telririo.vbuluo.model.Attachment;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.ui.view.AttachOperationPop;
import com.telririo.vbuluo.ui.view.Mp3PlayerDailog;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.ThreadPoolUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;
import org.apache.http.Header;

/**
 * 卡片附件: lists the attachments of a card (extra "cardId", an int), adds a photo (camera), a
 * picture (album) or a recording (RecorderAtc, result 130 with "path") by uploading it to the
 * card, and opens an attachment: voice in the Mp3PlayerDailog, anything else in
 * AttachmentDetialAct. Listing and downloading are AttachmentListAct's.
 */
public class LinkAttachListAct extends AttachmentListAct {
	/**
	 * Request codes; RECORD is also compared with the result code, since the recorder answers with
	 * 130 as its result.
	 */
	private static final int CAMERA = 110;
	private static final int ALBUM = 120;
	private static final int RECORD = 130;

	private int cardId = 0;
	private AttachOperationPop attachPop;
	/**
	 * Works like resRetried in the parent: one re-login and retry per 401, reset on success or on
	 * the final failure.
	 */
	private boolean uploadRetried = false;

	@Override
	protected ListView initViews() {
		setContentView(R.layout.link_attach_list_layout);
		// 0 when the extra is missing; resPath and attachmentFolder then use card 0.
		cardId = getIntent().getIntExtra("cardId", 0);
		View operBtn = findViewById(R.id.oper_card_attach_btn);
		attachPop = new AttachOperationPop(context, operBtn, handler);
		operBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachPop();
			}
		});
		// Wraps the parent's attachments list itself, so the clear, addAll and
		// notifyDataSetChanged in getRes refresh these rows too.
		adapter = new ArrayAdapter<Attachment>(context, R.layout.link_attach_item_layout, R.id.name, attachments) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// The row text is set from getName rather than from the item's toString, which
				// ArrayAdapter would use; a null name shows as "null".
				String name = String.valueOf(getItem(position).getName());
				((TextView) row.findViewById(R.id.name)).setText(name);
				((ImageView) row.findViewById(R.id.atticon)).setImageResource(
						isVoice(name) ? R.drawable.luyin_icon_1 : R.drawable.unkonw_icon_1);
				return row;
			}
		};
		return (ListView) findViewById(R.id.all_link_attach_listview);
	}

	@Override
	protected String resPath() {
		return "/card/" + cardId + "/res";
	}

	@Override
	protected String attachmentFolder() {
		return Utils.generateAttachmentPathFolder(cardId);
	}

	/** 拍照 / 相册 / 录音; the pop's views exist only once ShowWin has run. */
	private void showAttachPop() {
		// ShowWin runs before the listeners are attached because the pop's text views exist only
		// after it.
		attachPop.ShowWin();
		attachPop.photographTex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachPop.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full-size picture to the shared temp file, and
				// onActivityResult reads it back from the same path.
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
				// A Task that carries only the card id is passed, so the recorder knows which card
				// the recording belongs to.
				Task task = new Task();
				task.setCardId(cardId);
				startActivityForResult(new Intent(context, RecorderAtc.class).putExtra("task", task), RECORD);
			}
		});
	}

	private static File cameraFile() {
		// One fixed name on external storage: each capture overwrites the previous one, and
		// compressAndUpload deletes it after re-encoding.
		return new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	}

	private static boolean isVoice(String name) {
		// The match is case-sensitive, so "a.MP3" does not count as voice here.
		return name.endsWith(".mp3") || name.endsWith(".amr") || name.endsWith(".wav")
				|| name.endsWith(".m4a");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The recorder's answer is recognised by its result code alone, before any request code.
		// An empty path or a zero-length file means nothing was recorded, so nothing is uploaded.
		if (resultCode == RECORD) {
			// RecorderAtc: "" when the recording was cancelled.
			String path = data != null ? data.getStringExtra("path") : null;
			if (path != null && path.length() > 0 && new File(path).length() > 0) {
				uploadAttach(path);
			}
		} else if (requestCode == CAMERA && resultCode == RESULT_OK) {
			// For the camera, deleteSource is true, so the temp file is removed after re-encoding.
			compressAndUpload(cameraFile().getPath(), true);
		} else if (requestCode == ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// The album returns a content URI, and its DATA column gives the file path. That file
			// belongs to the gallery and is not deleted.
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
				// The destination name is the user name, "-android-", the current time string and
				// ".jpg", inside the card's folder.
				final String path = Utils.generateAttachmentPath(cardId,
						SpUtils.getUserName() + "-android-" + DateUtils.getNowStr() + ".jpg");
				// decodeFile gives null for a missing or non-image file; written then stays false
				// and the failure toast is shown.
				Bitmap photo = source != null ? BitmapFactory.decodeFile(source) : null;
				boolean written = false;
				if (photo != null) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(path);
						// Quality 32 of 100 trades picture detail for a smaller upload.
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
						// recycle runs in finally, so the bitmap's memory is freed whether or not
						// the write succeeded.
						photo.recycle();
					}
				}
				if (deleteSource && source != null) {
					new File(source).delete();
				}
				final boolean ok = written;
				// The upload and the toast are posted back to the main thread, since they touch
				// the dialog and the UI.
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
			// The access token goes into both the signature and the cookieValue query parameter.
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
			// RequestParams.put throws FileNotFoundException for a missing file; the upload is
			// then dropped with a toast.
			param.put("upfile", new File(path));
		} catch (FileNotFoundException e) {
			ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件上传失败！");
			return;
		}
		handler.sendEmptyMessage(SHOWDIALOG);
		new AsyncHttpClient().post(finalUrlString, param, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				uploadRetried = false;
				ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "上传成功！");
				// The progress dialog shown above is dismissed by getRes's own callbacks.
				getRes();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The dialog is dismissed before a retry, and the retried uploadAttach shows it
				// again.
				handler.sendEmptyMessage(REMOVEDIALOG);
				if (statusCode == 401 && !uploadRetried) {
					uploadRetried = true;
					LoginAct.getLoginInfo(context);
					uploadAttach(path);
				} else {
					uploadRetried = false;
					ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "附件上传失败！");
				}
			}
		});
	}

	/** Voice plays in the player dialog; anything else opens as on a note. */
	@Override
	protected void showAttachment(String path, String name) {
		// Voice is judged from the name the server gave, not from the local path.
		if (isVoice(name)) {
			playVoice(path);
		} else {
			super.showAttachment(path, name);
		}
	}

	/** Plays the file in the player dialog: play, pause, seek; the player is released on dismiss. */
	private void playVoice(String path) {
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			// prepare runs synchronously on the main thread. Any failure to open or prepare the
			// file releases the player and shows a toast.
			player.prepare();
		} catch (Exception e) {
			player.release();
			ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "无法播放该录音！");
			return;
		}
		final Mp3PlayerDailog dialog = new Mp3PlayerDailog(context);
		dialog.show();
		// getDuration can return -1 when the length is unknown; clamping to 0 keeps the seek bar's
		// maximum valid.
		final int duration = Math.max(player.getDuration(), 0);
		dialog.progressBar.setMax(duration);
		dialog.startTimeTv.setText(formatTime(0));
		dialog.endTimeTv.setText(formatTime(duration));
		// Updates the bar and the elapsed time every 500 ms and stops rescheduling once the player
		// is no longer playing, so pausing ends the loop and the start button restarts it.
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
				// Removing any pending run first keeps two update loops from running after
				// repeated taps.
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
				// Only user drags seek: setProgress from the update loop also reaches this
				// listener, with fromUser false.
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
				// The pending update is removed before release, so the loop never touches a
				// released player.
				handler.removeCallbacks(progress);
				player.release();
			}
		});
		player.start();
		handler.post(progress);
	}

	private static String formatTime(int millis) {
		// Truncates to whole seconds: 125900 ms → 125 s → "02:05".
		int seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
