// Stand-in for the Yunzhisheng speech SDK (an outside service): recognises nothing; start reports a start, stop an end with no result.
package cn.yunzhisheng.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class USCRecognizer {
	private final Handler main = new Handler(Looper.getMainLooper());
	private USCRecognizerListener listener;

	public USCRecognizer(Context context, String appKey) {
	}

	public void setEngine(String engine) {
	}

	public void setListener(USCRecognizerListener listener) {
		this.listener = listener;
	}

	public void setRecordingDataEnable(boolean enable) {
	}

	public void start() {
		main.post(new Runnable() {
			public void run() {
				listener.onRecognizerStart();
			}
		});
	}

	public void stop() {
		main.post(new Runnable() {
			public void run() {
				listener.onEnd(null);
			}
		});
	}

	public void cancel() {
		main.removeCallbacksAndMessages(null);
	}
}
