/*
 * Response headers and body bytes, filled by HttpRequest.sendRequest.
 */
package com.fensalio.cordova;

import java.util.HashMap;

public class HttpResponseEx {
	public HashMap<String, String> mHeaders;
	public byte[] mRespData;
}
