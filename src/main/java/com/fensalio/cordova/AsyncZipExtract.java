/*
 * Unpacks a zip stream into a "parms" folder under a target directory, and skips the work when a
 * per-country marker file already exists. extractZip does the work synchronously, and
 * doInBackground calls it with the values stored by the constructor, so the task runs it off the
 * main thread. Entries whose resolved path falls outside "parms" are skipped, and existing files
 * are replaced only when clean is set. The input stream is closed on every path that enters the
 * try block. The marker is written only after the entry loop finishes without an IOException.
 */
package com.fensalio.cordova;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Extracts a zip archive into the "parms" folder in the background
public class AsyncZipExtract extends AsyncTask<String, String, String> {

    private final InputStream from;
    private final String to;
    private String country;
    private final boolean clean;


	/**
	 * Only stores the arguments, so the stream must stay open until the task executes and
	 * extractZip reads and closes it.
	 */
	public AsyncZipExtract(InputStream from, String to, String country, final boolean clean) {
		this.from = from;
        this.to = to;
        this.clean = clean;
        this.country = country;
	}

    public static String extractZip(InputStream from, String to, String country, final boolean clean)
    {
        // Returns the extraction folder ending in a separator, or "" when reading the archive
        // or writing an entry fails.
        File toFile = new File(to);
        String extDir = "";
        try
        {
            extDir = to + File.separator + "parms" + File.separator;
            // A marker file shows that this archive was already extracted
            if (new File(extDir + country + ".ok").exists())
            {
                return extDir;
            }

            ZipInputStream zin = new ZipInputStream(from);
            // The canonical form resolves ".." segments and links, so the containment check below
            // compares real locations.
            String baseDir = new File(toFile, "parms").getCanonicalPath();
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                try {
                    String name = ze.getName();
                    // The first path segment of each entry is replaced with "parms", so
                    // "www/js/a.js" lands in "parms/js/a.js" and a root entry "a.js" in "parms/a.js".
                    String path = "parms/" + name.substring(name.indexOf("/") + 1);
                    String destinationFilename = to + File.separator + path;
                    File destinationFile = new File(destinationFilename);
                    String destinationPath = destinationFile.getCanonicalPath();
                    // Only "parms" itself or paths inside it pass, and the trailing separator
                    // stops a sibling such as "parms2" from matching; for example "www/../../x"
                    // becomes "parms/../../x", resolves outside the folder and is skipped.
                    if (!destinationPath.equals(baseDir)
                            && !destinationPath.startsWith(baseDir + File.separator))
                        continue;
                    if (!ze.isDirectory())
                    {
                        // Parent folders are created here because a file entry can arrive before,
                        // or without, its directory entry.
                        if (!destinationFile.getParentFile().exists())
                            destinationFile.getParentFile().mkdirs();
                        // Without clean an existing file is kept and this entry's bytes are left
                        // unread, and the next getNextEntry call skips past them.
                        if (destinationFile.exists())
                        {
                            if (clean)
                                destinationFile.delete();
                            else
                                continue;
                        }
                        FileOutputStream out = new FileOutputStream(destinationFilename);
                        BufferedOutputStream bufout = new BufferedOutputStream(out,
                                1024 * 2);
                        byte[] buffer = new byte[1024 * 2];
                        int read = 0;
                        // Returns -1 at the end of the current entry, not of the archive, so only
                        // this entry's bytes are copied.
                        while ((read = zin.read(buffer, 0, buffer.length)) != -1) {
                            bufout.write(buffer, 0, read);
                        }

                        bufout.flush();
                        bufout.close();
                    }
                    else
                    {
                        // File.delete removes a directory only when it is empty, so a populated
                        // folder survives here and the mkdirs below is skipped.
                        if (destinationFile.exists())
                        {
                            if (clean)
                                destinationFile.delete();
                            else
                                continue;
                        }
                        if (!destinationFile.exists())
                            destinationFile.mkdirs();
                    }
                    zin.closeEntry();
                }
                catch (IOException e)
                {
                    // A failed entry fails the whole extraction, so no marker is written.
                    e.printStackTrace();
                    throw e;
                }
            }
            zin.close();

		} catch (IOException e1) {
			e1.printStackTrace();
            return "";
		} finally {
            try {
                from.close();
            } catch (IOException e) {
            }
        }

		// A failure to write the marker is ignored, so the folder is still returned but the next
		// call extracts again.
		try
        {
            File file = new File(extDir + country + ".ok");
            file.createNewFile();
            FileWriter fstream = new FileWriter(file, true);
            fstream.write("initialized");
            fstream.flush();
            fstream.close();
        }
        catch(IOException e)
        {

        }
        return extDir;
	}

	/**
	 * The varargs are ignored because every input comes from the constructor.
	 */
	@Override
	protected String doInBackground(String... params) {
		return extractZip(from, to, country, clean);
	}

	@Override
	protected void onPostExecute(String result) {
		if (!result.isEmpty()) {

		}
    }
}
