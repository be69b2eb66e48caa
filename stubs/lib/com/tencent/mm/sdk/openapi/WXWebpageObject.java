// Stand-in for the WeChat SDK (a host app): the web page of a share request.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
