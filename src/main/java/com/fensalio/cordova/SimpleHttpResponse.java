package com.fensalio.cordova;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A response reduced to its body (in memory, or in a file under the app's files dir)
 * and the session cookie the server set.
 */
public class SimpleHttpResponse {

	private static final String[] COOKIE_ATTRIBUTES = {"path", "domain", "expires", "max-age", "samesite", "secure", "httponly"};

	public byte[] mRespData;
	public File mRespFile;
	/**
	 * The name=value pairs of the set-cookie header, without their attributes, or null.
	 */
	public String mSessionSet;

	/**
	 * inFile leaves the body out of mRespData: getResponse(Context, ...) keeps it in mRespFile.
	 */
	public SimpleHttpResponse(HttpResponseEx response, boolean inFile)
	{
		if (!inFile)
			mRespData = response.mRespData;
		if (response.mHeaders != null)
			mSessionSet = getSession(response.mHeaders.get("set-cookie"));
	}

	public static SimpleHttpResponse getResponse(HttpResponseEx response)
	{
		return new SimpleHttpResponse(response, false);
	}

	/**
	 * The body goes into a new file under the app's files dir, named by mRespFile.
	 */
	public static SimpleHttpResponse getResponse(Context context, HttpResponseEx response) throws IOException
	{
		SimpleHttpResponse result = new SimpleHttpResponse(response, true);
		result.mRespFile = File.createTempFile("resp", ".dat", context.getFilesDir());
		Utils.saveAs(result.mRespFile, new ByteArrayInputStream(response.mRespData));
		return result;
	}

	static String getSession(String setCookie)
	{
		if (setCookie == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String part : Utils.split(setCookie, ';'))
		{
			part = part.trim();
			int idx = part.indexOf('=');
			String name = (idx < 0 ? part : part.substring(0, idx)).toLowerCase();
			if (idx <= 0 || Arrays.asList(COOKIE_ATTRIBUTES).contains(name))
				continue;
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(part);
		}
		return sb.toString();
	}
}
