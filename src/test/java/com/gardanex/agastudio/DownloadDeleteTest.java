/*
 * Drives downloads and deletes through AudioCacheService against a local HTTP server, with Host
 * running every service that the service starts. The server answers /missing.mp3 with 404,
 * /page.mp3 with an HTML body and type, and any other path with AUDIO as audio/mpeg. It counts
 * fetches of /a.mp3 and records their Accept headers. Status changes from the service's listener
 * collect in statuses so that their order can be checked.
 */
package com.gardanex.agastudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadDeleteTest
{
	private static final byte[] AUDIO = { 'I', 'D', '3', 1, 2, 3 };

	private final Host host = new Host();
	/**
	 * Atomic because the server handler runs on the server's own thread while the assertions read
	 * the count on the test thread.
	 */
	private final AtomicInteger audioFetches = new AtomicInteger();
	private final List<String> acceptHeaders = new ArrayList<String>();
	private final List<CacheItem.Status> statuses = new ArrayList<CacheItem.Status>();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void startServerAndService() throws Exception
	{
		// Port 0 lets the system pick a free port, which uri() reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The path alone chooses the reply, so each test picks a behaviour by file name.
			int code = path.equals("/missing.mp3") ? 404 : 200;
			byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : AUDIO;
			if (path.equals("/a.mp3"))
			{
				audioFetches.incrementAndGet();
				acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			}
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		service = host.start();
		service.setListener((path, newStatus) -> statuses.add(newStatus));
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private String uri(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void download(String uri, boolean overwrite, boolean autoplay)
	{
		// Host.send also runs the FileDownloader that the service starts and delivers its
		// broadcasts, so the download has finished when this returns.
		host.send(service, Host.intent("DOWNLOAD").putExtra("com.example.recitation.extra.FROM_URI", uri)
				.putExtra("com.example.recitation.extra.OVERWRITE", overwrite)
				.putExtra("com.example.recitation.extra.AUTOPLAY", autoplay));
	}

	private void delete(String uri)
	{
		host.send(service, Host.intent("DELETE").putExtra("com.example.recitation.extra.FROM_URI", uri));
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception
	{
		String uri = uri("a.mp3");
		download(uri, false, true);
		assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
		String path = service.getFilePath(uri);
		assertTrue(service.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(List.of("audio/*"), acceptHeaders);
		Intent downloading = host.broadcasts("DOWNLOADING").get(0);
		assertEquals(uri, Host.extra(downloading, "FROM_URI"));
		assertEquals(path, Host.extra(downloading, "TO_PATH"));
		Intent downloaded = host.broadcasts("DOWNLOADED").get(0);
		assertEquals(uri, Host.extra(downloaded, "FROM_URI"));
		assertEquals(path, Host.extra(downloaded, "TO_PATH"));
		assertTrue(downloaded.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false));
	}

	@Test
	public void aCachedFileIsFetchedAgainOnlyWithOverwrite()
	{
		String uri = uri("a.mp3");
		download(uri, false, false);
		String first = service.getFilePath(uri);

		download(uri, false, true);
		// Without OVERWRITE, the second DOWNLOAD never reaches the server. The test expects
		// ALREADY_IN_CACHE with the first path and the new request's AUTOPLAY, and status READY.
		assertEquals(1, audioFetches.get());
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));
		Intent already = host.broadcasts("ALREADY_IN_CACHE").get(0);
		assertEquals(first, Host.extra(already, "TO_PATH"));
		assertTrue(already.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false));

		download(uri, true, false);
		assertEquals(2, audioFetches.get());
		// With OVERWRITE the file is fetched again, into a path that differs from the first.
		assertNotEquals(first, service.getFilePath(uri));
		assertTrue(new File(service.getFilePath(uri)).exists());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void refusedRepliesAndMissingConnectivityLeaveNoFile() throws Exception
	{
		// Both refusals end as ERROR and leave nothing at the item's path: page.mp3 because of its
		// text/html type, missing.mp3 because of its 404.
		for (String name : new String[] { "page.mp3", "missing.mp3" })
		{
			download(uri(name), false, false);
			assertEquals(CacheItem.Status.ERROR, service.getStatus(uri(name)));
			assertFalse(new File(service.getFilePath(uri(name))).exists());
		}
		List<Intent> errors = host.broadcasts("ERROR");
		// The test expects the downloader's reason in the FILE extra of the service's ERROR
		// broadcasts, in request order.
		assertTrue(Host.extra(errors.get(0), "FILE").contains("text/html"));
		assertTrue(Host.extra(errors.get(1), "FILE").contains("404"));

		// An existing TO_PATH is kept unless OVERWRITE is set.
		File existing = new File(host.app.getCacheDir(), "kept.mp3");
		Files.write(existing.toPath(), new byte[] { 7 });
		// FileDownloader runs here without the service, so only its own existing-file check
		// decides the outcome.
		Robolectric.buildIntentService(FileDownloader.class, new Intent()
				.putExtra("com.example.recitation.extra.FROM_URI", uri("a.mp3"))
				.putExtra("com.example.recitation.extra.TO_PATH", existing.getPath())).create().handleIntent();
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(existing.toPath()));
		assertEquals(0, audioFetches.get());

		ConnectivityManager manager = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the DOWNLOAD is dropped before the URI is even added to the
		// store, and no fetch happens.
		shadowOf(manager).setActiveNetworkInfo(null);
		download(uri("a.mp3"), false, false);
		assertFalse(service.containsItem(uri("a.mp3")));
		assertEquals(0, audioFetches.get());
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheItem() throws Exception
	{
		String uri = uri("a.mp3");
		download(uri, false, false);
		String path = service.getFilePath(uri);
		delete(uri);
		// The delete finishes on another thread, so await polls and idles the main looper until
		// DELETED arrives.
		Intent deleted = host.await("DELETED");
		assertEquals(uri, Host.extra(deleted, "FROM_URI"));
		assertEquals(path, Host.extra(deleted, "TO_PATH"));
		assertFalse(new File(path).exists());
		// The file is gone and the downloaded flag is cleared, but the item and its READY status
		// remain.
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));

		// A delete still running when the service ends is reported all the same.
		download(uri, false, false);
		path = service.getFilePath(uri);
		// Nothing idles the main looper in between, so the delete's result comes after onDestroy.
		service.onStartCommand(Host.intent("DELETE").putExtra("com.example.recitation.extra.FROM_URI", uri), 0, 2);
		service.onDestroy();
		// A count of 2 waits for the second DELETED, the one from the delete started just before
		// onDestroy.
		assertEquals(path, Host.extra(host.await("DELETED", 2), "TO_PATH"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void deleteReportsAFileItCannotDeleteAndIgnoresUncachedUris() throws Exception
	{
		delete(uri("a.mp3"));
		// An uncached URI gives neither DELETED nor ERROR, so await returns null after its
		// timeout.
		assertNull(host.await("DELETED"));
		assertTrue(host.broadcasts("ERROR").isEmpty());

		// A directory with a file in it can't be deleted, even by root.
		File dir = new File(host.app.getCacheDir(), "full");
		assertTrue(new File(dir, "inside").mkdirs());
		String uri = uri("b.mp3");
		// The item is pointed by hand at a non-empty directory, so deleting it fails.
		service.setItemPath(uri, dir.getPath());
		service.setItemDownloaded(uri, true);
		delete(uri);
		Intent error = host.await("ERROR");
		// The message is the app's unable_to_delete_file string filled with the path, and the item
		// stays cached after the failure.
		assertEquals(host.app.getString(R.string.unable_to_delete_file, dir.getPath()), Host.extra(error, "ERROR_MESSAGE"));
		assertEquals(uri, Host.extra(error, "FILE"));
		assertTrue(service.isCached(uri));
	}
}
