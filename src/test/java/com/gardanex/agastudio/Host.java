package com.gardanex.agastudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: it starts AudioCacheService, runs each service that it
 * starts, delivers broadcasts, and lists those that the service sends.
 */
class Host
{
	final Application app = RuntimeEnvironment.getApplication();

	Host()
	{
		// Android points java.io.tmpdir at the app's cache directory before any service is made.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
	}

	AudioCacheService start()
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		send(service, intent("START"));
		return service;
	}

	static Intent intent(String action)
	{
		return new Intent("com.example.recitation.AudioCache.action." + action);
	}

	void send(AudioCacheService service, Intent intent)
	{
		service.onStartCommand(intent, 0, 1);
		runStarted();
	}

	/** Runs the services started so far, each to its end, and delivers what they broadcast. */
	void runStarted()
	{
		idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
		{
			try
			{
				Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
				Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			idle();
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The AudioCache broadcasts sent so far with this action's last word. */
	List<Intent> broadcasts(String action)
	{
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (("com.example.recitation.AudioCache.broadcast." + action).equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	/** The last such broadcast, waiting up to five seconds for work on other threads. */
	Intent await(String action) throws InterruptedException
	{
		return await(action, 1);
	}

	/** The same, once at least count such broadcasts were sent. */
	Intent await(String action, int count) throws InterruptedException
	{
		for (int tries = 0; (broadcasts(action).size() < count) && (tries < 500); tries++)
		{
			Thread.sleep(10);
			idle();
		}
		List<Intent> found = broadcasts(action);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	static String extra(Intent intent, String name)
	{
		return intent.getStringExtra("com.example.recitation.extra." + name);
	}
}
