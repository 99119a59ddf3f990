package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the podcast Podcast_1586633569_b517e20976 through its own screens, opened from the
 * launcher, with the services they start run from the intents they send, and its feed served on
 * 127.0.0.1:38710 as its track_files array names it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1586633569_b517e20976Test {

	private static final String PLAYLIST_FILE = "Podcast_1586633569_b517e20976_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final AtomicInteger feedRequests = new AtomicInteger();
	private volatile String feed = feed("Laws", "Sophist");
	private HttpServer server;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private static String feed(String... titles) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < titles.length; i++) {
			items.append("<item><title>").append(titles[i]).append("</title><description>On ").append(titles[i])
					.append(".</description><pubDate>Mon, 0").append(i + 1).append(" Jun 2020 10:00:00 +0000</pubDate>")
					.append("<enclosure url=\"http://127.0.0.1:38710/").append(i).append(".ogg\" type=\"audio/ogg\"/></item>");
		}
		return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Later Dialogues</title>" + items + "</channel></rss>";
	}

	@Before
	public void setUp() throws Exception {
		// Another run on this machine may hold the fixed port for a while.
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38710), 0);
			} catch (BindException e) {
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		server.createContext("/feed.xml", exchange -> {
			feedRequests.incrementAndGet();
			send(exchange, feed.getBytes("UTF-8"));
		});
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Static state outlives a test; each test starts as a fresh process would.
		Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		audioService = bindable(AudioService.class, "plato.quotes.dubapps.audio.action.START", "plato.quotes.dubapps.audio.action.PLAY");
		cacheService = bindable(AudioCacheService.class, "plato.quotes.dubapps.AudioCache.action.START");
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		server.stop(0);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A service the screens bind to with these actions; the intents they start reach the same one. */
	private <T extends Service> T bindable(Class<T> type, String... actions) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		services.add(controller);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			IBinder binder = controller.get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
		}
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service request the app made, and those they make in turn, as the system would. */
	private void runServices() throws Exception {
		idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			}
			idle();
		}
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		runServices();
		return controller.get();
	}

	private Podcast_1586633569_b517e20976 openList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int entry = java.util.Arrays.asList(main.getParentClassNamesArray()).indexOf(Podcast_1586633569_b517e20976.class.getName());
		((ListView) main.findViewById(R.id.list)).performItemClick(null, entry, entry);
		return start(Podcast_1586633569_b517e20976.class, shadowOf(main).getNextStartedActivity());
	}

	private static View row(Activity list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static List<String> titles(Activity list) {
		List<String> titles = new ArrayList<>();
		int count = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			titles.add(text(row(list, i), R.id.title_text));
		}
		return titles;
	}

	private Podcast_1586633569_b517e20976_Episode openEpisode(Activity list, int position) throws Exception {
		row(list, position).performClick();
		return start(Podcast_1586633569_b517e20976_Episode.class, shadowOf(list).getNextStartedActivity());
	}

	private void click(Activity screen, int id) throws Exception {
		View view = screen.findViewById(id);
		assertTrue(view.performClick());
		runServices();
	}

	@Test
	public void launcherOpensTheListWithItsTracksAndTheFeedsEpisodes() throws Exception {
		Podcast_1586633569_b517e20976 list = openList();

		assertEquals(java.util.Arrays.asList("The Symposium", "The Phaedrus", "The Timaeus", "Laws", "Sophist"), titles(list));
		assertEquals("On rhetoric and the soul.", text(row(list, 1), R.id.description_text));
	}

	@Test
	public void tappingAnEpisodeOpensItWithTitleDateAndDescription() throws Exception {
		Podcast_1586633569_b517e20976 list = openList();

		Podcast_1586633569_b517e20976_Episode episode = openEpisode(list, 4);

		assertEquals("Sophist", text(episode.getWindow().getDecorView(), R.id.title_text));
		assertEquals("On Sophist.", text(episode.getWindow().getDecorView(), R.id.description_text));
		assertEquals(episode.getString(R.string.x_of_y, 5, 5), text(episode.getWindow().getDecorView(), R.id.track_text));
		View date = episode.findViewById(R.id.date_text);
		assertEquals(View.VISIBLE, date.getVisibility());
		assertTrue(((TextView) date).getText().length() > 0);
	}

	@Test
	public void playPauseAndStopOnTheEpisodeScreen() throws Exception {
		Podcast_1586633569_b517e20976_Episode episode = openEpisode(openList(), 4);

		// The default play mode streams a feed episode.
		click(episode, R.id.play);
		assertTrue(audioService.isPlaying());
		assertTrue(audioService.isStreaming());
		assertEquals(4, audioService.currentTrackIndex);
		assertEquals("Sophist", audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(CacheItem.CacheState.PLAYING.getLabel(episode), text(episode.getWindow().getDecorView(), R.id.status_text));

		click(episode, R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		runServices();
		assertTrue(audioService.isStopped());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		feed = feed("Laws", "Sophist", "Statesman");
		Podcast_1586633569_b517e20976 list = openList();

		// Nothing plays yet: next only moves the selection, here to the first feed episode.
		for (int i = 0; i < 4; i++) {
			click(list, R.id.next);
		}
		assertTrue(row(list, 3).isActivated());
		assertTrue(audioService.isStopped());
		click(list, R.id.play);
		assertTrue(audioService.isPlaying());
		assertEquals("Laws", audioService.getCurrentItem().title);

		click(list, R.id.next);
		click(list, R.id.next);
		assertEquals(5, audioService.currentTrackIndex);
		assertEquals("Statesman", audioService.getCurrentItem().title);

		click(list, R.id.prev);
		assertEquals(4, audioService.currentTrackIndex);
		assertTrue(audioService.isPlaying());
		assertTrue(row(list, 4).isActivated());
	}

	@Test
	public void optionsMenuOpensTheSettingsScreen() throws Exception {
		Podcast_1586633569_b517e20976 list = openList();

		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));

		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshReadsTheFeedSavesThePlaylistAndALaterStartLoadsIt() throws Exception {
		Podcast_1586633569_b517e20976 list = openList();
		ActivityController<?> first = screens.get(0);
		assertEquals(1, feedRequests.get());

		feed = feed("Laws", "Sophist", "Statesman");
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		runServices();

		assertEquals(2, feedRequests.get());
		assertEquals(6, titles(list).size());
		assertEquals("Statesman", titles(list).get(5));
		String saved = new String(Files.readAllBytes(app.getFileStreamPath(PLAYLIST_FILE).toPath()), "UTF-8");
		assertTrue(saved.contains("Statesman"));

		// A new start, as after the app was closed: the saved playlist is loaded, the feed not read.
		first.pause().stop().destroy();
		screens.clear();
		Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(null);
		feed = feed("Gone");
		list = openList();

		assertEquals(2, feedRequests.get());
		assertEquals("Statesman", titles(list).get(5));
	}

	@Test
	public void aSavedPlaylistOlderThanADayIsReadAgainFromTheFeed() throws Exception {
		screens.add(Robolectric.buildActivity(Podcast_1586633569_b517e20976.class).setup());
		runServices();
		screens.remove(0).pause().stop().destroy();
		runServices();
		File file = app.getFileStreamPath(PLAYLIST_FILE);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
		Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(null);

		feed = feed("Statesman");
		Podcast_1586633569_b517e20976 list = openList();

		assertEquals(2, feedRequests.get());
		assertEquals(java.util.Arrays.asList("The Symposium", "The Phaedrus", "The Timaeus", "Statesman"), titles(list));
	}
}
