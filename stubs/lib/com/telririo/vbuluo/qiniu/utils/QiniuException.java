// Replacement for the Qiniu SDK's upload error: carries the reason an upload failed.
package com.telririo.vbuluo.qiniu.utils;

public class QiniuException extends Exception {

	public QiniuException(String message, Throwable cause) {
		super(message, cause);
	}
}
