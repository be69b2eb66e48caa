// Replacement for the Qiniu SDK's upload options: params ("x:..." custom fields) are sent as form fields.
package com.telririo.vbuluo.qiniu.io;

import java.util.HashMap;

public class PutExtra {
	public HashMap<String, String> params = new HashMap<String, String>();
}
