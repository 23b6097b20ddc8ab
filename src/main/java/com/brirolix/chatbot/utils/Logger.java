/*
 * Writes timestamped debug lines to one log file per day in the app's private files directory, and
 * can bundle those files into a zip and offer it through a send intent. addLogE appends a line of
 * epoch millis, formatted time and text, then mirrors the text to logcat; the exception overloads
 * first render the error with getErrorInfo. zipFolder reads the log directory and writes the
 * archive into a separate zip directory, which sendLogs attaches.
 */
package com.brirolix.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Logger {
    /**
     * The shared formatter for the readable time column is created once in the static block;
     * SimpleDateFormat is not thread-safe, hence the lock in addLogE.
     */
    static SimpleDateFormat sdf;

    /**
     * Deletes a plain file. For a directory it deletes the files inside and recurses into
     * subdirectories, but the directory passed in and any subdirectories are left in place, now
     * empty.
     */
    public static void delete(File f) {
        if (!f.isDirectory()) {
            f.delete();
        } else {
            File[] ar = f.listFiles();
            for (int i = 0; i < ar.length; i++) {
                if (ar[i].isDirectory()) {
                    delete(ar[i]);
                } else {
                    ar[i].delete();
                }
            }
        }
    }

    public static void clearLogs(Context context) {
        delete(getLogsDir(context));
    }

    static public File getLogsDir(Context context) {
        return getLogsDir(context, "meryl_logs");
    }

    /**
     * Empties the zip directory before returning it, so each new archive replaces whatever an
     * earlier zipFolder call left there.
     */
    static File getZipsDir(Context context) {
        delete(getLogsDir(context, "meryl_zips"));
        return getLogsDir(context, "meryl_zips");
    }

    /**
     * Ensures a directory of the given name exists under the app files directory; a plain file
     * holding that name is removed and replaced by a directory.
     */
    static File getLogsDir(Context context, String name) {
        File logDir = new File(context.getFilesDir(), name);
        if (!logDir.exists()) {
            logDir.mkdir();
        } else if (logDir != null && !logDir.isDirectory()) {
            logDir.delete();
            logDir.mkdir();
        }
        return logDir;
    }

    /**
     * Builds the daily name as month, day, year, then .log. Calendar months start at 0, so month
     * value 2 becomes 03, and single-digit values get a leading zero, so day 5 becomes 05.
     */
    static public String getNameByDate() {
        StringBuffer sb = new StringBuffer();
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DATE);
        String mn = m + 1 + "";
        if (mn.length() == 1) sb.append("0");
        sb.append(mn);
        mn = d + "";
        if (mn.length() == 1) sb.append("0");
        sb.append(mn).append(y).append(".log");
        return sb.toString();
    }

    /**
     * Appends to the current day's file, so all calls on one day share it; any I/O failure is
     * silently dropped, so logging failures do not reach the caller.
     */
    public static void addLogE(Context context, String data) {

        try {
            String file = getNameByDate();
            File log = new File(getLogsDir(context), file);
            if (!log.exists()) {
                log.createNewFile();
            }
            FileWriter fw = new FileWriter(log, true);
            Date d = new Date();
            fw.write(d.getTime() + "");
            fw.write("\t");
            synchronized (sdf) {
                fw.write(sdf.format(d));
            }
            fw.write("\t");
            fw.write(data);
            fw.write("\n");
            fw.close();
            Log.d("meryl", data);
        } catch (Exception exc) {
        }
    }

    public static void addLogE(Context context, String message, Exception exc) {
        addLogE(context, new StringBuffer("\n").append(message)
                .append("\n").append(getErrorInfo(exc)).toString());
    }

    public static void addLogE(Context context, Exception exc) {
        addLogE(context, new StringBuffer("\n").append("ERR:")
                .append("\n").append(getErrorInfo(exc)).toString());
    }

    public static void addLogE(Context context, String st, Throwable e) {
        addLogE(context, new StringBuffer( "\n").append(st)
                 .append("\n").append(getErrorInfo(e)).toString());
    }

    /**
     * Renders the message, the class name and one line per stack frame, where class, method, file
     * and line are appended with no separators. Returns an empty string for null.
     */
    public static String getErrorInfo(Throwable err) {
        if (err == null) return "";
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append(err.getMessage());
        sb.append("\n");
        sb.append(err.getClass().getName());
        StackTraceElement[] arr = err.getStackTrace();
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                sb.append("\n");
                sb.append(arr[i].getClassName());
                sb.append(arr[i].getMethodName());
                sb.append(arr[i].getFileName());
                sb.append(arr[i].getLineNumber());
            }
        }
        return sb.toString();
    }

    /**
     * Returns the archive, or null if any step throws; each file in the log directory becomes one
     * zip entry named after it.
     */
    public static File zipFolder(Context context) {
        final int BUFFER = 4096;

        try {
            File logFolder = getLogsDir(context);
            String zipFileName = getNameByDate() + ".zip";
            File zipFolder = getZipsDir(context);
            File f = new File(zipFolder, zipFileName);
            FileOutputStream dest = new FileOutputStream(f);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            BufferedInputStream origin = null;
            {
                byte data[] = new byte[BUFFER];

                // get a list of files from log directory
                String files[] = logFolder.list();

                for (int i = 0; i < files.length; i++) {
                    FileInputStream fi = new FileInputStream(new File(logFolder, files[i]));
                    origin = new BufferedInputStream(fi, BUFFER);

                    // Names from list() carry no path, so lastIndexOf returns -1 and the whole
                    // name is kept.
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }

                out.close();
                return f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Attaches the zip through a file Uri; the recipient list is added only when mail is non-null.
     */
    public static void sendLogs(Activity parent, String subject, String text, String mail) throws Exception {
        File file = zipFolder(parent);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/zip");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (mail != null)
            sendIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{mail, "logs@support.example"});
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        parent.startActivity(sendIntent);

    }

    static {
        sdf = new SimpleDateFormat("dd-MMM kk:mm:ss:SSS");

    }
}
