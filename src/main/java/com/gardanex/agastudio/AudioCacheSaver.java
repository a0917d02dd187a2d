/*
 * Takes the map from the AUDIO_CACHE extra, writes it in writeTo's layout into the private file
 * FILENAME, and broadcasts SAVED or ERROR with FILENAME attached, so that a receiver can match the
 * reply to its request.
 */
package com.gardanex.agastudio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes AUDIO_CACHE to FILENAME among the app's private files, and reports SAVED or ERROR. */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.example.recitation.extra.AUDIO_CACHE");
		String result = "SAVED";
		// openFileOutput throws IllegalArgumentException for a name with a path separator, so that
		// exception also leads to ERROR, as for no/such/dir.dat in SaveLoadTest.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE))))
		{
			cache.writeTo(out);
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.example.recitation.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.recitation.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
