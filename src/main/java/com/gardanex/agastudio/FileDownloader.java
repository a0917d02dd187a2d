/*
 * Handles each start intent on the IntentService worker thread. It checks TO_PATH against
 * OVERWRITE, sends the request with an optional Accept header, and refuses non-2xx codes and
 * listed MIME types. Only then does it stream the body and rename the file into place. Every
 * outcome goes out through report, which copies the request's URI, path and AUTOPLAY into the
 * broadcast, so a receiver needs no other state to act on it.
 */
package com.gardanex.agastudio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and reports DOWNLOADING, then DOWNLOADED or ERROR. The
 * bytes go to a ".part" file first, so a failed download leaves no partial file at TO_PATH.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.example.recitation.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false);
		File to = new File(toPath);
		File part = new File(toPath + ".part");
		try
		{
			// Without OVERWRITE, an existing file is kept and the request ends as ERROR before any
			// connection is made; the test writes kept.mp3 and sees zero fetches.
			if (to.exists() && !intent.getBooleanExtra("com.example.recitation.extra.OVERWRITE", false))
				throw new IOException(toPath + " already exists");
			HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
			try
			{
				String accept = intent.getStringExtra("com.example.recitation.extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				if ((code < 200) || (code >= 300))
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				// Parameters are dropped and the case is folded, so "text/html; charset=utf-8"
				// becomes text/html before the list check. A missing header gives empty, which
				// matches only an empty entry in the list.
				type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.recitation.extra.UNACCEPTABLE_MIME_TYPES");
				if ((unacceptable != null) && unacceptable.contains(type))
					throw new IOException("Unacceptable content type " + type + " from " + fromUri);
				// DOWNLOADING goes out only after the code and type have passed, so a refused
				// reply goes straight to ERROR.
				report("DOWNLOADING", fromUri, toPath, autoplay, null);
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) != -1; )
						out.write(buffer, 0, count);
				}
				if (!part.renameTo(to))
					throw new IOException("Unable to write " + toPath);
			}
			finally
			{
				connection.disconnect();
			}
			report("DOWNLOADED", fromUri, toPath, autoplay, null);
		}
		catch (IOException e)
		{
			// This also runs when the failure came before any bytes were written; deleting a
			// missing .part file just returns false.
			part.delete();
			report("ERROR", fromUri, toPath, autoplay, e.getMessage());
		}
	}

	private void report(String what, String fromUri, String toPath, boolean autoplay, String errorMessage)
	{
		Intent intent = new Intent("com.example.recitation.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
		intent.putExtra("com.example.recitation.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.example.recitation.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
}
