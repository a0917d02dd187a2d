/*
 * Checks that SAVE_CACHE and LOAD_CACHE go through the service to AudioCacheSaver and
 * AudioCacheLoader, and that their replies update the store. savedService leaves one downloaded
 * item in a file. The tests then load that file into a fresh service, load while a save of the
 * same file is still pending, load a missing file, and end a service so that it writes the loaded
 * file back.
 */
package com.gardanex.agastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest
{
	private static final String URI = "http://host/a.mp3";

	private final Host host = new Host();

	private static Intent withFile(String action, String fileName)
	{
		return Host.intent(action).putExtra("com.example.recitation.extra.FILENAME", fileName);
	}

	/** A service whose store holds one downloaded item, saved under fileName. */
	private AudioCacheService savedService(String fileName)
	{
		AudioCacheService service = host.start();
		service.setItemPath(URI, "/cache/a.mp3");
		service.setItemDownloaded(URI, true);
		service.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
		// The save has finished here only because Host.send runs the started AudioCacheSaver
		// before it returns.
		host.send(service, withFile("SAVE_CACHE", fileName));
		return service;
	}

	@Test
	public void saveWritesTheFileUnderTheGivenOrDefaultName()
	{
		AudioCacheService service = savedService("mine.dat");
		assertTrue(new File(host.app.getFilesDir(), "mine.dat").exists());
		assertEquals("mine.dat", Host.extra(host.broadcasts("SAVED").get(0), "FILENAME"));

		// Without FILENAME the service uses a default name, which comes back in the SAVED
		// broadcast.
		host.send(service, Host.intent("SAVE_CACHE"));
		assertTrue(new File(host.app.getFilesDir(), "com.example.recitation_cache.dat").exists());
		assertEquals("com.example.recitation_cache.dat", Host.extra(host.broadcasts("SAVED").get(1), "FILENAME"));

		// A name containing a separator makes openFileOutput fail, which the test expects to
		// produce exactly one ERROR broadcast.
		host.send(service, withFile("SAVE_CACHE", "no/such/dir.dat"));
		assertEquals(1, host.broadcasts("ERROR").size());
	}

	@Test
	public void loadReplacesTheStoreAndKeepsReportingChanges()
	{
		savedService("mine.dat");
		AudioCacheService service = host.start();
		final List<String> seen = new ArrayList<String>();
		// Registered before the load, and still called afterwards, so the loaded store keeps
		// reporting to the same listener.
		service.setListener((path, newStatus) -> seen.add(path + " " + newStatus));
		host.send(service, withFile("LOAD_CACHE", "mine.dat"));
		assertEquals("mine.dat", Host.extra(host.broadcasts("LOADED").get(0), "FILENAME"));
		assertEquals("/cache/a.mp3", service.getFilePath(URI));
		assertTrue(service.isCached(URI));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(URI));

		service.setItemStatus(URI, CacheItem.Status.READY);
		Host.idle();
		assertEquals(List.of(URI + " READY"), seen);
		List<Intent> changes = host.broadcasts("STATUS_CHANGE");
		assertEquals("READY", Host.extra(changes.get(changes.size() - 1), "STATUS"));
	}

	@Test
	public void aLoadOfTheFileBeingSavedWaitsForTheSave()
	{
		AudioCacheService service = host.start();
		service.setItemStatus(URI, CacheItem.Status.ERROR);
		// Save and load are sent back to back, with rising start ids and nothing run in between,
		// so the save is still pending when the load arrives.
		service.onStartCommand(withFile("SAVE_CACHE", "mine.dat"), 0, 2);
		service.onStartCommand(withFile("LOAD_CACHE", "mine.dat"), 0, 3);
		// No loader may have started yet: the load has to wait until the save of mine.dat has run.
		for (Intent started : shadowOf(host.app).getAllStartedServices())
			assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
		host.runStarted();
		assertEquals("mine.dat", Host.extra(host.broadcasts("LOADED").get(0), "FILENAME"));
		// ERROR shows that the load read what the pending save wrote, because no file existed
		// before it.
		assertEquals(CacheItem.Status.ERROR, service.getStatus(URI));
	}

	@Test
	public void aMissingFileGivesAnErrorAndKeepsTheStore()
	{
		AudioCacheService service = host.start();
		service.setItemStatus(URI, CacheItem.Status.QUEUED);
		host.send(service, withFile("LOAD_CACHE", "none.dat"));
		assertEquals(1, host.broadcasts("ERROR").size());
		assertTrue(host.broadcasts("LOADED").isEmpty());
		// A failed load leaves the current store, and its QUEUED item, in place.
		assertEquals(CacheItem.Status.QUEUED, service.getStatus(URI));
	}

	@Test
	public void endingTheServiceSavesTheLoadedFileBack()
	{
		savedService("mine.dat");
		AudioCacheService service = host.start();
		host.send(service, withFile("LOAD_CACHE", "mine.dat"));
		service.setItemStatus("http://host/b.mp3", CacheItem.Status.ERROR);
		// The test expects onDestroy to start a save of the loaded file, which runStarted runs, so
		// the next service loads b.mp3 too.
		service.onDestroy();
		host.runStarted();

		AudioCacheService next = host.start();
		host.send(next, withFile("LOAD_CACHE", "mine.dat"));
		assertEquals(CacheItem.Status.ERROR, next.getStatus("http://host/b.mp3"));
		assertTrue(next.isCached(URI));
	}
}
