// Stand-in for the Yunzhisheng speech SDK (an outside service): the recognition callback.
package cn.yunzhisheng.pro;

import cn.yunzhisheng.common.USCError;

import java.util.List;

public interface USCRecognizerListener {

	void onRecognizerStart();

	void onResult(String result, boolean isLast);

	void onUpdateVolume(int volume);

	void onVADTimeout();

	void onEnd(USCError error);

	void onRecordingStop(List<byte[]> data);

	void onUploadUserData(USCError error);
}
