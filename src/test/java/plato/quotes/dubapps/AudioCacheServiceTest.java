/*
 * Drives AudioCacheService end to end on the test thread. setUp serves tracks from a local
 * HttpServer, records every cache broadcast and binds a fresh service. Each test starts cache
 * jobs, runs the IntentService requests they queue through runStarted or by hand, then checks the
 * broadcasts, the files on disk and the service's answers.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, through AudioCacheService as the podcast screens use it, with its
 * downloader, loader and saver services run from the intents it starts, against an HTTP server
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * One file name for every bind, so a new service can read what an earlier one saved.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Prefixes of the app's broadcast actions and extra keys, matched as strings.
	 */
	private static final String CACHE = "plato.quotes.dubapps.AudioCache.broadcast.";
	private static final String EXTRA = "plato.quotes.dubapps.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every local broadcast in arrival order; find returns the earliest match.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Filled with i cast to byte, so a shifted or cut copy fails the array comparison.
	 */
	private final byte[] track = new byte[30000];
	/**
	 * Opened once the first write of any response is flushed.
	 */
	private final CountDownLatch firstPartSent = new CountDownLatch(1);
	/**
	 * Holds the slow handler after its first 1000 bytes; tearDown opens it so no server thread
	 * stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < track.length; i++) {
			track[i] = (byte) i;
		}
		// Port 0 lets the system choose a free port; base then uses the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", track, false));
		server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", track, true));
		// HTML under an .mp3 name, for the content-type test; /missing.mp3 has no context, so the
		// server answers 404.
		server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), false));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The map registry is static, as in a process; a new test starts like a new process.
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(CACHE + action);
		}
		// Only intents whose categories are all in the filter match, so broadcasts carrying
		// CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		cacheService = bindCacheService();
	}

	@After
	public void tearDown() {
		// Released before stopping, so a paused handler finishes instead of waiting out its 10 s.
		release.countDown();
		server.stop(0);
		// Its receivers would stay with the LocalBroadcastManager, which outlives the test.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void send(HttpExchange exchange, String type, byte[] body, boolean pause) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is declared up front, so the body has a fixed size even when sent in two
		// writes.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// The slow track sends 1000 bytes, then the other 29000 after release.
			int first = pause ? 1000 : body.length;
			out.write(body, 0, first);
			out.flush();
			firstPartSent.countDown();
			if (pause) {
				// After 10 s without release the rest is sent anyway.
				release.await(10, TimeUnit.SECONDS);
			}
			out.write(body, first, body.length - first);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Binds as the screens do, switches to the shared cache file and runs the load it starts. */
	private AudioCacheService bindCacheService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Calls onBind directly, as a bind would, and takes the service out of the weak reference.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
		service.switchFile(CACHE_FILE);
		// switchFile queues a loader request; running it now means the service starts with the
		// file's contents, if any.
		runStarted(AudioCacheLoader.class);
		return service;
	}

	/** Runs the next request the app started for the given IntentService, then the main looper. */
	private <T extends IntentService> void runStarted(Class<T> serviceClass) {
		// The request runs synchronously on the test thread; idling the main looper then delivers
		// what it broadcast.
		Robolectric.buildIntentService(serviceClass, nextStarted(serviceClass)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted(Class<?> serviceClass) {
		Intent intent;
		do {
			// Requests for other services are skipped; running out fails with the service's name.
			intent = shadowOf(app).getNextStartedService();
			assertNotNull("no request for " + serviceClass.getSimpleName(), intent);
		} while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
		return intent;
	}

	private Intent find(String action, String uri) {
		for (Intent intent : received) {
			// Cache broadcasts name their track under FILE or FROM_URI.
			String about = intent.hasExtra(EXTRA + "FILE") ? intent.getStringExtra(EXTRA + "FILE") : intent.getStringExtra(EXTRA + "FROM_URI");
			// A null uri matches the first broadcast with the action.
			if (action.equals(intent.getAction()) && (uri == null || uri.equals(about))) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String action, String uri) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart (about 5 s), for broadcasts sent from other threads.
		for (int i = 0; i < 500 && find(action, uri) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return find(action, uri);
	}

	private String download(String uri) {
		assertTrue(cacheService.downloadFile(uri, false, false, null));
		runStarted(FileDownloader.class);
		return uri;
	}

	@Test
	public void downloadPutsTheTrackInTheCacheFolder() throws IOException {
		String uri = download(base + "/track.mp3");

		assertNotNull(find(CACHE + "DOWNLOADING", uri));
		Intent progress = find(FileDownloader.BROADCAST_PROGRESS, uri);
		// The first progress broadcast for the track must already report all 30000 bytes.
		assertEquals(track.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		String path = find(CACHE + "DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH");
		assertEquals(new File(cacheService.getCacheDirectory()), new File(path).getParentFile());
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cacheService.isDownloaded(uri));
		assertEquals(path, cacheService.getFilePath(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItemStatus(uri));

		// Asked for again, the track is already there, and the download notification goes.
		assertTrue(cacheService.downloadFile(uri, false, false, null));
		assertTrue(shadowOf(cacheService).isForegroundStopped());
	}

	@Test
	public void savedCacheIsLoadedBackByANewService() {
		String uri = download(base + "/track.mp3");
		String path = cacheService.getFilePath(uri);
		// saveCache queues an AudioCacheSaver request, which is run next.
		AudioCacheService.saveCache(app, cacheService);
		runStarted(AudioCacheSaver.class);
		assertNotNull(find(CACHE + "SAVED", null));
		assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

		controller.destroy();
		// Clearing the static map makes the new service read the saved file instead of reusing
		// memory.
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		received.clear();
		cacheService = bindCacheService();

		assertEquals(CACHE_FILE, find(CACHE + "LOADED", null).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cacheService.isDownloaded(uri));
		assertEquals(path, cacheService.getFilePath(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItemStatus(uri));
	}

	@Test
	public void deleteRemovesTheFileAndTheDownload() throws InterruptedException {
		String uri = download(base + "/track.mp3");
		File file = new File(cacheService.getFilePath(uri));

		// The deletion's broadcast may come later, so the test waits for it with await.
		assertTrue(cacheService.deleteItem(uri));

		assertEquals(file.getPath(), await(CACHE + "DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cacheService.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.READY, cacheService.getItemStatus(uri));
	}

	@Test
	public void cancelMidDownloadEndsCancelled() throws InterruptedException {
		String uri = base + "/slow.mp3";
		assertTrue(cacheService.downloadFile(uri, false, false, null));
		Intent request = nextStarted(FileDownloader.class);
		// Created but not handled, so onHandleIntent can run on a worker thread as in a real
		// IntentService.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		// Waits until the first 1000 bytes are out, so the cancel lands mid-download.
		assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
		assertNotNull(await(CACHE + "DOWNLOADING", uri));

		cacheService.cancelDownload(uri);
		Intent cancel = nextStarted(FileDownloader.class);
		// Delivered with startId 2 while the worker still runs the first request.
		downloader.onStartCommand(cancel, 0, 2);
		// The rest of the body is let through only after the cancel was delivered.
		release.countDown();
		worker.join(10000);
		// The cancel also joins the worker's queue; run there, it must not fail as a download.
		downloader.onHandleIntent(cancel);
		shadowOf(Looper.getMainLooper()).idle();

		// Keeps the last STATUS_CHANGE for the track, which holds its final state.
		Intent status = null;
		for (Intent intent : received) {
			if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				status = intent;
			}
		}
		assertEquals("CANCELLED", status.getStringExtra(EXTRA + "STATUS"));
		assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItemStatus(uri));
		assertNull(find(CACHE + "DOWNLOADED", uri));
		assertNull(find(CACHE + "ERROR", uri));
		assertFalse(cacheService.isDownloaded(uri));

		// The downloader goes on with the next request.
		String next = base + "/track.mp3";
		assertTrue(cacheService.downloadFile(next, false, false, null));
		// The same downloader instance handles the new request.
		downloader.onHandleIntent(nextStarted(FileDownloader.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cacheService.isDownloaded(next));
	}

	@Test
	public void notFoundAndUnacceptableContentTypeEndWithTheErrorBroadcast() {
		// A 404 and an HTML response must both end in ERROR, with no downloaded file.
		for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
			download(uri);

			Intent error = find(CACHE + "ERROR", uri);
			assertNotNull(uri, error);
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
			assertEquals(CacheItem.CacheState.ERROR, cacheService.getItemStatus(uri));
			assertFalse(cacheService.isDownloaded(uri));
			assertNull(find(CACHE + "DOWNLOADED", uri));
		}
	}
}
