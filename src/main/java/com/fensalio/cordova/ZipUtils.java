package com.fensalio.cordova;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	static final String BASE_PROPS = "base_props.prop";

	/**
	 * Extracts every entry into folder, entry names taken relative to it, and closes the stream.
	 */
	public static void unZip(ZipInputStream zin, File folder) throws IOException
	{
		try
		{
			folder.mkdirs();
			byte[] buffer = new byte[4096];
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null)
			{
				File dest = new File(folder, ze.getName());
				if (ze.isDirectory())
				{
					dest.mkdirs();
					continue;
				}
				dest.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(dest);
				int read;
				while ((read = zin.read(buffer)) != -1)
					out.write(buffer, 0, read);
				out.close();
				zin.closeEntry();
			}
		}
		finally
		{
			zin.close();
		}
	}

	/**
	 * The CONTENT_VERSION of the base_props.prop inside the zip, or "" when it has none.
	 */
	public static String getZipVersion(ZipInputStream zin) throws IOException
	{
		try
		{
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null)
			{
				if (ze.getName().equals(BASE_PROPS) || ze.getName().endsWith("/" + BASE_PROPS))
				{
					Properties props = new Properties();
					props.load(zin);
					return props.getProperty("CONTENT_VERSION", "");
				}
			}
			return "";
		}
		finally
		{
			zin.close();
		}
	}
}
