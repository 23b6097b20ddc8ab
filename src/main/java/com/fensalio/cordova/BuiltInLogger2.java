/*
 * Manages daily log files in the app's private files directory. addLog appends a line to a file
 * named after today's date when SplashForm.mDoLog is set, and addErr formats a throwable into such
 * a line. getLogFiles is the shared lookup of ".log" files that the clearing, trimming, text and
 * zip methods build on. sendLogFiles starts a send intent that carries either a zip exposed
 * through a FileProvider or the concatenated text, and can delete the logs afterwards. Because
 * names come from getNameByDate, one day's entries share a file, and a zip made later the same day
 * overwrites the earlier one.
 */
package com.fensalio.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BuiltInLogger2
{
	/**
	 * Request code passed to startActivityForResult, so the send's result returns to the activity
	 * with this value.
	 */
	public static final int REQ_SEND_LOGS = 11;
	static final String LOG_FILE_EXT = ".log";
	static final String ZIP_FILE_EXT = ".zip";


    /**
     * Builds day, one-based month and year, with day and month padded to two digits; for example,
     * day 5 and Calendar month index 2 give "0503" followed by the year.
     */
    public static String getNameByDate()
    {
        StringBuilder sb = new StringBuilder();
        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        String strDay = day + "";
        if (strDay.length() == 1)
        {sb.append("0");}
        sb.append(strDay);

        String strMonth = (month + 1) + "";
        if(strMonth.length() == 1)
        {sb.append("0");}
        sb.append(strMonth);

        sb.append(year);

        return sb.toString();
    }


    /**
     * Returns the current time in milliseconds since the epoch as a decimal string.
     */
    public static String getNameByDTS() {
        Date date = new Date();
        return date.getTime()+"";
    }

	/**
	 * Deletes every ".zip" file directly in the files directory, including archives left by
	 * zipFolder.
	 */
	public static void clearZipFiles(Context context)
	{
		File[] files = context.getFilesDir().listFiles();
		for (int i = 0 ; i < files.length ; ++i)
		{
			if (files[i].getName().endsWith(ZIP_FILE_EXT))
			{
				files[i].delete();
			}
		}
	}

	/**
	 * Failed deletions and exceptions are ignored, and excludeCurrent keeps today's log.
	 */
	public static void clearLogs(Context context, boolean excludeCurrent)
	{
		try
		{
			File[] files = getLogFiles(context, excludeCurrent);
			for (int i = 0 ; i < files.length ; ++i)
			{
				files[i].delete();
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Joins the logs, each preceded by its file name and a newline, into one string decoded with
	 * the default charset, and returns null on any read error.
	 */
	public static String logsText(Context context)
	{
		try
		{
			final int BUFFER = 2048*2;
	        byte data[] = new byte[BUFFER];
	        int count;
	        ByteArrayOutputStream output = new ByteArrayOutputStream();

			File[] files = getLogFiles(context, false);
			for (int i = 0 ; i < files.length ; ++i)
			{
				if (files[i].getName().endsWith(LOG_FILE_EXT))
				{
		            FileInputStream fin = new FileInputStream(files[i]);
                    BufferedInputStream origin = new BufferedInputStream(fin, BUFFER);
		            
		            output.write(files[i].getName().getBytes());
		        	output.write(("\n").getBytes());
		            while ((count = origin.read(data, 0, BUFFER)) != -1) {
		            	output.write(data, 0, count);
		            }
		            origin.close();
				}
			}
			
			return new String(output.toByteArray());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Stores each log flat under its own name in a date-named zip in the files directory, and
	 * returns null when there are no logs or on any error.
	 */
	public static File zipFolder(Context context, boolean excludeCurrent)
	{
		try
		{
			final int BUFFER = 2048*2;
	        byte data[] = new byte[BUFFER];
	        int count;
	        String zipFileName = getNameByDate() + ZIP_FILE_EXT;
	        File zipFile = new File(context.getFilesDir(), zipFileName);
	        FileOutputStream fos = new FileOutputStream(zipFile);
	        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fos));

			File[] files = getLogFiles(context, excludeCurrent);
			for (int i = 0 ; i < files.length ; ++i)
			{
	            FileInputStream fin = new FileInputStream(files[i]);
	            BufferedInputStream origin = new BufferedInputStream(fin, BUFFER);
	            
	            ZipEntry entry = new ZipEntry(files[i].getName());
	            out.putNextEntry(entry);
	            while ((count = origin.read(data, 0, BUFFER)) != -1) {
	               out.write(data, 0, count);
	            }
	            origin.close();
			}
			out.close();
			// The archive is written and closed even with no entries, so an empty zip stays on
			// disk until clearZipFiles runs.
			if (files.length == 0)
				return null;
			return new File(context.getFilesDir(), zipFileName);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static boolean sendLogFiles(Activity activity, String subject, boolean zipFiles, boolean clearLogs)
	{
		try
		{
			Intent msg = new Intent(Intent.ACTION_SEND);
	 		// The current time in GMT form is appended to the subject.
	 		msg.putExtra(Intent.EXTRA_SUBJECT, subject + (new Date()).toGMTString());
	 		msg.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mobile.example"});

	 		if (zipFiles)
	 		{
	 			File file = BuiltInLogger2.zipFolder(activity, false);
	 			
	 			// getUriForFile needs a FileProvider registered under this authority, which is the
	 			// package name plus ".provider".
	 			Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
	 	        msg.putExtra(Intent.EXTRA_STREAM, contentUri);
	 			msg.setType("application/zip");
	 		}
	 		else
	 		{
	 			msg.putExtra(Intent.EXTRA_TEXT, BuiltInLogger2.logsText(activity));
	 			msg.setType("text/plain");
	 		}
	 		
	 		activity.startActivityForResult(msg, REQ_SEND_LOGS);
	 		// Clearing comes after the send has started, so logs are kept when it fails.
	 		if (clearLogs)
	 			BuiltInLogger2.clearLogs(activity, false);
	 		// True means only that the send activity was launched, since startActivityForResult
	 		// returns at once.
	 		return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	/**
	 * Filters the directory listing to ".log" files, optionally dropping today's file, and keeps
	 * the listing's order. Any exception yields an empty array, so callers can loop without a null
	 * check.
	 */
	public static File[] getLogFiles(Context context, boolean excludeCurrent)
	{
		try
		{
			String curLog = getNameByDate() + LOG_FILE_EXT;
			ArrayList<File> alFiles = new ArrayList<File>();
			File[] files = context.getFilesDir().listFiles();
			for (int i = 0 ; i < files.length ; ++i)
			{
				if (files[i].getName().endsWith(LOG_FILE_EXT))
				{
					// Skip current 
					if (excludeCurrent && curLog.equals(files[i].getName()))
						continue;
					alFiles.add(files[i]);
				}
			}
			int N = alFiles.size();
			File[] fa = new File[N];
			for (int i = 0 ; i < N ; ++i)
			{
				fa[i] = alFiles.get(i);
			}
			return fa;
		}
		catch (Exception e)
		{
			return new File[]{};
		}
	}

	/**
	 * Sorts in place, oldest last-modified time first, and returns the same array.
	 */
	static File[] sortByDate(File[] in)
	{
		Arrays.sort(in, new Comparator<File>(){
		     public int compare(File f1, File f2)
		     {
		         return Long.compare(f1.lastModified(), f2.lastModified());
		     } });
		return in;
	}

	/**
	 * Keeps the newest count logs. Today's log is never counted or deleted. Nothing happens while
	 * the log count is within count.
	 */
	public static void limitLogs(Context context, int count)
	{
		try
		{
			File[] files = getLogFiles(context, true);
			if (files.length <= count)
				return;
			files = sortByDate(files);
			// With seven older logs and count 5, indices 0 and 1 are deleted, which are the two
			// oldest.
			for (int i = 0; i < files.length - count; i++)
			{
				files[i].delete();
			}
		}
		catch (Exception e)
		{}
	}
	
	public static void addLog(Context context, String message)
    {
    	// When logging is off nothing is written, which also silences addErr.
    	if (!SplashForm.mDoLog)
            return;
    	try
    	{
	    	// MODE_APPEND creates today's file if it is missing and appends otherwise, and the
	    	// message is encoded in the default charset.
	    	FileOutputStream fos  = context.openFileOutput(getNameByDate() + LOG_FILE_EXT, Context.MODE_APPEND);
	    	fos.write(message.getBytes());
	    	fos.write('\n');
	    	fos.close();
    	}
    	catch(Exception e)
    	{}
    }

	public static void addErr(Context context, Throwable err)
    {
    	StringBuilder sb = new StringBuilder();
    	// A null error becomes an exception with an empty message, so a class name and a trace are
    	// still logged.
    	if (err == null)
    		err = new Exception("");
    	sb.append(err.getMessage());
		sb.append("\n");
		sb.append(err.getClass().getName());
    	// Each frame adds four lines: class, method, file name and line number, and a missing file
    	// name is appended as the text "null".
    	StackTraceElement[] arr = err.getStackTrace();
    	if (arr != null)
    	{
	    	for (int i = 0 ; i < arr.length ; ++i)
	    	{
				sb.append("\n");
				sb.append(arr[i].getClassName());
				sb.append("\n");
				sb.append(arr[i].getMethodName());
				sb.append("\n");
				sb.append(arr[i].getFileName());
				sb.append("\n");
				sb.append(arr[i].getLineNumber());
	    		sb.append("\n");
	    	}
    	}
    	BuiltInLogger2.addLog(context, sb.toString());
    }
}
