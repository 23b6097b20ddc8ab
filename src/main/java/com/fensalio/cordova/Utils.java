package com.fensalio.cordova;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The local web root, and small string and file helpers.
 */
public class Utils {

	static final String WEB_ROOT = "www";

	/**
	 * The folder under the app's files dir that the web content is unzipped into.
	 */
	public static File getLocalWebRoot(Context context)
	{
		return new File(context.getFilesDir(), WEB_ROOT);
	}

	/**
	 * The file for page in the web root, or null when it is not there. A "?query" stays in the
	 * name but is left out of the existence check.
	 */
	public static File getLocal(Context context, String page)
	{
		int q = page.indexOf('?');
		String name = q < 0 ? page : page.substring(0, q);
		File root = getLocalWebRoot(context);
		if (!new File(root, name).exists())
			return null;
		return new File(root, page);
	}

	/**
	 * Splits on a literal separator. null gives an empty array.
	 */
	public static String[] split(String value, String separator)
	{
		if (value == null)
			return new String[0];
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int idx;
		while ((idx = value.indexOf(separator, start)) >= 0)
		{
			parts.add(value.substring(start, idx));
			start = idx + separator.length();
		}
		parts.add(value.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String[] split(String value, char separator)
	{
		return split(value, String.valueOf(separator));
	}

	/**
	 * Writes the stream to the file, replacing its contents, and closes the stream.
	 */
	public static void saveAs(File file, InputStream in) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}
