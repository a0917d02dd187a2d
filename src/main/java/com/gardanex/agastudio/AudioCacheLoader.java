package com.gardanex.agastudio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME, and reports LOADED with it as
 * AUDIO_CACHE, or ERROR when the file is missing or can't be read.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
		Intent reply = new Intent("com.example.recitation.AudioCacheLoader.broadcast.LOADED");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
		{
			reply.putExtra("com.example.recitation.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
		}
		catch (IOException | IllegalArgumentException e)
		{
			reply.setAction("com.example.recitation.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.recitation.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
