// Stand-in for the native MP3 recorder (the microphone is a device): writes what AudioRecord gives, raw 16-bit mono PCM, into the file; no MP3 encoding.
package com.telririo.vbuluo.utils.mp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;

public class MP3Recorder {
	// What the handler receives, as the native recorder sent it.
	private static final int MSG_REC_STARTED = 1;
	private static final int MSG_REC_STOPPED = 2;
	private static final int MSG_ERROR = -1;

	private final String filePath;
	private final int sampleRate;
	private Handler handler;
	private volatile boolean recording;

	public MP3Recorder(String filePath, int sampleRate) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		this.handler = handler;
	}

	public boolean isRecording() {
		return recording;
	}

	public void start() {
		if (recording) {
			return;
		}
		recording = true;
		new Thread() {
			public void run() {
				record();
			}
		}.start();
	}

	public void stop() {
		recording = false;
	}

	private void record() {
		AudioRecord audio = null;
		FileOutputStream out = null;
		try {
			int bytesPerSecond = sampleRate * 2;
			byte[] buf = new byte[Math.max(AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), bytesPerSecond / 10)];
			audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf.length * 2);
			out = new FileOutputStream(filePath);
			audio.startRecording();
			send(MSG_REC_STARTED);
			long began = System.nanoTime();
			long written = 0;
			while (recording) {
				int n = audio.read(buf, 0, buf.length);
				if (n < 0) {
					throw new IllegalStateException("AudioRecord.read: " + n);
				}
				out.write(buf, 0, n);
				written += n;
				// read blocks on a device; where it returns at once, keep to real time.
				long ahead = written * 1000L / bytesPerSecond - (System.nanoTime() - began) / 1000000L;
				if (ahead > 0) {
					Thread.sleep(ahead);
				}
			}
		} catch (Exception e) {
			Log.e("MP3Recorder", "recording failed", e);
			send(MSG_ERROR);
		} finally {
			recording = false;
			try {
				if (audio != null) {
					audio.release();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e("MP3Recorder", "close failed", e);
			}
			send(MSG_REC_STOPPED);
		}
	}

	private void send(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
