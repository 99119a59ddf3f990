package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the podcast Podcast_1586633445_661e46bb34: its list opened from the launcher, its
 * episode screen, the audio service they start, and its playlist manager expanding the feed the
 * test serves on 127.0.0.1:38709 and saving the playlist to its file.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1586633445_661e46bb34Test {

	private static final String BASE = "http://127.0.0.1:38709";
	private static final String PLAYLIST_FILE = "Podcast_1586633445_661e46bb34_playlist.json";
	private static final String LYSIS_DATE = "Mon, 01 Jun 2020 10:00:00 +0000";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private String feedItems = item("Lysis", "On friendship.", LYSIS_DATE, "lysis.ogg")
			+ item("Meno", "Whether virtue can be taught.", "Tue, 02 Jun 2020 10:00:00 +0000", "meno.ogg");
	private HttpServer server;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private static String item(String title, String description, String date, String file) {
		return "<item><title>" + title + "</title><description>" + description + "</description><pubDate>" + date
				+ "</pubDate><enclosure url=\"" + BASE + "/" + file + "\" type=\"audio/ogg\"/></item>";
	}

	@Before
	public void setUp() throws Exception {
		final byte[] tone = Files.readAllBytes(new File("src/main/assets/Podcast_1586633445_661e46bb34/podcast_playlist_2/phaedrus.ogg").toPath());
		// The port is fixed by the podcast's arrays; another run on this machine may hold it a while.
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38709), 0);
			} catch (BindException e) {
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		server.createContext("/feed.xml", exchange -> send(exchange, "application/rss+xml",
				("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Later Dialogues</title>" + feedItems
						+ "</channel></rss>").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/", exchange -> send(exchange, "audio/ogg", tone));
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Static state outlives a test; each one starts like a fresh process.
		Podcast_1586633445_661e46bb34_PlaylistManager.setCurrentPlaylist(null);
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

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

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

	/** Runs the service requests the app made, and those they make in turn, as the system would. */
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

	private Podcast_1586633445_661e46bb34 openList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) main.findViewById(R.id.list);
		int entry = java.util.Arrays.asList(main.getParentClassNamesArray()).indexOf(Podcast_1586633445_661e46bb34.class.getName());
		assertEquals(main.getString(R.string.Podcast_1586633445_661e46bb34_activity_title), entries.getAdapter().getItem(entry).toString());
		entries.performItemClick(null, entry, entry);
		return start(Podcast_1586633445_661e46bb34.class, shadowOf(main).getNextStartedActivity());
	}

	private Podcast_1586633445_661e46bb34_Episode openEpisode(Podcast_1586633445_661e46bb34 list, int position) throws Exception {
		row(list, position).performClick();
		return start(Podcast_1586633445_661e46bb34_Episode.class, shadowOf(list).getNextStartedActivity());
	}

	private static View row(Activity list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void assertRows(Activity list, String... titles) {
		assertEquals(titles.length, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(list, i), R.id.title_text));
		}
	}

	private void closeAll() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		screens.clear();
		Podcast_1586633445_661e46bb34_PlaylistManager.setCurrentPlaylist(null);
	}

	private File playlistFile() {
		return new File(app.getFilesDir(), PLAYLIST_FILE);
	}

	@Test
	public void launcherOpensTheListWithItsTracksAndTheFeedsEpisodes() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();

		assertRows(list, "Phaedrus", "Symposium", "Lysis", "Meno");
		assertEquals("On love and the art of speech.", text(row(list, 0), R.id.description_text));
	}

	@Test
	public void tappingATrackOpensItsEpisodeWithTitleDateAndDescription() throws Exception {
		Podcast_1586633445_661e46bb34_Episode episode = openEpisode(openList(), 2);

		View screen = episode.getWindow().getDecorView();
		assertEquals("Lysis", text(screen, R.id.title_text));
		assertEquals("On friendship.", text(screen, R.id.description_text));
		assertEquals("3 of 4", text(screen, R.id.track_text));
		String date = text(screen, R.id.date_text);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
		assertTrue(date, date.contains("2020"));
		assertNotEquals(LYSIS_DATE, date);
	}

	@Test
	public void playStreamsTheTrackAndPauseAndStopAct() throws Exception {
		Podcast_1586633445_661e46bb34_Episode episode = openEpisode(openList(), 2);
		View play = episode.findViewById(R.id.play);
		View pause = episode.findViewById(R.id.pause);

		play.performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
		assertEquals(2, audioService.currentTrackIndex);
		assertEquals(BASE + "/lysis.ogg", audioService.getCurrentItem().uri);
		assertTrue(audioService.isStreaming());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals(View.GONE, play.getVisibility());

		pause.performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();

		// Stopped, next only moves the selection; Play then starts the selected track.
		for (int i = 0; i < 3; i++) {
			list.findViewById(R.id.next).performClick();
			runServices();
		}
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
		assertTrue(row(list, 2).isActivated());
		list.findViewById(R.id.play).performClick();
		runServices();
		assertEquals("Lysis", audioService.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());

		list.findViewById(R.id.next).performClick();
		runServices();
		assertEquals("Meno", audioService.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
		assertTrue(row(list, 3).isActivated());

		list.findViewById(R.id.prev).performClick();
		runServices();
		assertEquals("Lysis", audioService.getCurrentItem().title);
		assertEquals(2, audioService.currentTrackIndex);
		assertTrue(row(list, 2).isActivated());
		assertFalse(row(list, 3).isActivated());
	}

	@Test
	public void optionsMenuOpensTheSettingsScreen() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		Podcast_1586633445_661e46bb34_Episode episode = openEpisode(list, 0);
		assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshExpandsTheFeedAndSavesThePlaylistWhichALaterStartLoads() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();
		feedItems += item("Crito", "On justice and the laws.", "Wed, 03 Jun 2020 10:00:00 +0000", "crito.ogg");

		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		runServices();
		assertRows(list, "Phaedrus", "Symposium", "Lysis", "Meno", "Crito");
		String saved = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("crito.ogg"));

		// With the feed gone, only the saved file can give the later start its episodes.
		closeAll();
		server.stop(0);
		assertRows(openList(), "Phaedrus", "Symposium", "Lysis", "Meno", "Crito");
	}

	@Test
	public void aRefreshThatCannotReachTheFeedKeepsTheListAndStopsTheSpinner() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();
		server.stop(0);
		MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertRows(list, "Phaedrus", "Symposium", "Lysis", "Meno");
	}

	@Test
	public void aSavedPlaylistOlderThanADayIsExpandedAgainFromTheFeed() throws Exception {
		openList();
		closeAll();
		String saved = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		Files.write(playlistFile().toPath(), saved.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
		feedItems = item("Crito", "On justice and the laws.", "Wed, 03 Jun 2020 10:00:00 +0000", "crito.ogg");

		assertRows(openList(), "Phaedrus", "Symposium", "Crito");
	}
}
