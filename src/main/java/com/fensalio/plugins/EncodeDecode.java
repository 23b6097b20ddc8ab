package com.fensalio.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Parameters kept across starts, the message the app was launched with, and hex encoding.
 */
public class EncodeDecode {

	private static final String PREFS_NAME = "fensalio_params";

	public static HashMap<String, String> mStartMessage;

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" for a parameter that was never saved.
	 */
	public static String getParameter(Context context, String name)
	{
		return getPrefs(context).getString(name, "");
	}

	public static void saveParameter(Context context, String name, String value)
	{
		getPrefs(context).edit().putString(name, value).commit();
	}

	/**
	 * Two lowercase hex digits a byte.
	 */
	public static String encodeHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
