/*
 * Exercises AudioCacheService through a Host. The tests check that START registers receivers for
 * the download, save and load replies, and that an unknown action starts nothing and broadcasts
 * nothing. They also check that a bound client's listener and a STATUS_CHANGE broadcast both
 * follow a status change, and that unknown URIs read as empty. The last test uses an AudioCacheMap
 * alone to check its listener, its file naming and its Parcel round trip.
 */
package com.gardanex.agastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final Host host = new Host();

	@Test
	public void startRegistersTheReceiversAndIgnoresUnknownActions()
	{
		AudioCacheService service = host.start();
		for (String action : new String[] { "FileDownloader.broadcast.DOWNLOADED", "AudioCacheSaver.broadcast.SAVED",
				"AudioCacheLoader.broadcast.LOADED" })
			assertTrue(action, shadowOf(host.app).hasReceiverForIntent(new Intent("com.example.recitation." + action)));

		// START_NOT_STICKY is expected even for an unknown action, and the empty broadcast list
		// shows that nothing was sent, START included.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Host.intent("UNKNOWN"), 0, 2));
		assertEquals(null, shadowOf(host.app).getNextStartedService());
		assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientSeesStatusChangesAndEmptyValuesForUnknownUris()
	{
		AudioCacheService started = host.start();
		// onBind returns a ServiceBinder whose getService gives the service itself, as a client
		// would receive it after binding.
		AudioCacheService service = ((ServiceBinder<AudioCacheService>)started.onBind(new Intent())).getService();
		final List<String> seen = new ArrayList<String>();
		service.setListener(new CacheChangeListener() {
			@Override
			public void onStatusChanged(String path, CacheItem.Status newStatus)
			{
				seen.add(path + " " + newStatus);
			}
		});
		service.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
		// The main looper is idled before checking, so the assertions also hold if the listener
		// call or the broadcast is delivered through it.
		Host.idle();
		assertEquals(List.of("http://host/a.mp3 QUEUED"), seen);
		Intent change = host.broadcasts("STATUS_CHANGE").get(0);
		assertEquals("QUEUED", Host.extra(change, "STATUS"));
		assertEquals("http://host/a.mp3", Host.extra(change, "FILE"));

		String unknown = "http://host/none.mp3";
		// None of these reads adds the URI; each reports the defaults of a fresh CacheItem.
		assertFalse(service.containsItem(unknown));
		assertFalse(service.isCached(unknown));
		assertEquals(CacheItem.Status.NONE, service.getStatus(unknown));
		assertEquals(CacheItem.Status.NONE, service.getItem(unknown).getStatus());
		assertEquals("", service.getFilePath(unknown));
		assertEquals("", service.getItemName(unknown));
	}

	@Test
	public void theMapNamesFreshPathsTravelsWholeAndReportsOnlyChanges()
	{
		AudioCacheMap map = new AudioCacheMap("/cache/audio");
		final List<CacheItem.Status> seen = new ArrayList<CacheItem.Status>();
		map.setListener(new CacheChangeListener() {
			@Override
			public void onStatusChanged(String path, CacheItem.Status newStatus)
			{
				seen.add(newStatus);
			}
		});
		String uri = "http://host/dir/a.mp3?x=1";
		map.setItemStatus(uri, CacheItem.Status.QUEUED);
		// The repeat is deliberate: only changes are reported, so seen stays at one entry.
		map.setItemStatus(uri, CacheItem.Status.QUEUED);
		assertEquals(List.of(CacheItem.Status.QUEUED), seen);
		assertEquals("a.mp3", map.getItemName(uri));
		String first = map.createFilePath(uri);
		assertEquals("/cache/audio", new File(first).getParent());
		assertTrue(first.endsWith("a.mp3"));
		// Each call draws a new UUID, so two paths for the same key differ.
		assertNotEquals(first, map.createFilePath(uri));

		map.setItemPath(uri, first);
		map.setItemDownloaded(uri, true);
		map.setItemStatusAndProgress(uri, 100, CacheItem.Status.DOWNLOADED);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so it must be rewound before CREATOR reads.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("/cache/audio", copy.getCacheDirectory());
		assertEquals(first, copy.getFilePath(uri));
		assertTrue(copy.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus(uri));
		assertEquals(100, copy.getItem(uri).getProgress());
	}
}
