// Stand-in for the Weibo sign-in SDK (an outside service): a sign-in error (never raised, nothing signs in).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
