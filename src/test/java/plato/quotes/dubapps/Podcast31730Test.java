package plato.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The podcast jobs of Podcast31730, from the launcher through its list and episode screens, with
 * the services they start run from the intents they send, against a feed and an episode served
 * on 127.0.0.1 at the port the podcast's arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31730Test {

	private static final String BASE = "http://127.0.0.1:47816";
	private static final String EPISODE = BASE + "/episode.ogg";
	private static final String FEED_START = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Dialogues</title>"
			+ "<item><title>Crito</title><description>On justice and the laws.</description><pubDate>Mon, 01 Jun 2020 10:00:00 +0000</pubDate>"
			+ "<itunes:duration>0:03</itunes:duration><enclosure url=\"" + BASE + "/crito.ogg\" type=\"audio/ogg\"/></item>"
			+ "<item><title>Phaedo</title><description>The last hours of Socrates.</description><pubDate>Tue, 02 Jun 2020 10:00:00 +0000</pubDate>"
			+ "<enclosure url=\"" + BASE + "/phaedo.ogg\" type=\"audio/ogg\"/></item>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private HttpServer server;
	private volatile String feed = FEED_START + "</channel></rss>";
	private byte[] tone;
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws Exception {
		tone = Files.readAllBytes(Paths.get("src/main/assets/Podcast31730/podcast_playlist_3/apology.ogg"));
		startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every track is 2 s long and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Static state lives as long as the process; each test starts like a new one.
		Podcast31730_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		audioService = bindable(AudioService.class, "plato.quotes.dubapps.audio.action.START", "plato.quotes.dubapps.audio.action.PLAY");
		cacheService = bindable(AudioCacheService.class, "plato.quotes.dubapps.AudioCache.action.START");
	}

	@After
	public void tearDown() {
		// Receivers would stay registered with the LocalBroadcastManager, which outlives the test.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	private void startServer() throws IOException, InterruptedException {
		// The port is fixed by the podcast's arrays; another run on this machine may hold it a while.
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47816), 0);
			} catch (BindException e) {
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		server.createContext("/feed.xml", exchange -> send(exchange, "application/rss+xml", feed.getBytes("UTF-8")));
		server.createContext("/", exchange -> send(exchange, "audio/ogg", tone));
		server.start();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A service the screens bind to with these actions; the app's started intents reach the same one. */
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

	/** The podcast list, opened from the launcher's entry. */
	private Podcast31730 openList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) main.findViewById(R.id.list);
		int entry = java.util.Arrays.asList(main.getParentClassNamesArray()).indexOf(Podcast31730.class.getName());
		entries.performItemClick(null, entry, entry);
		return start(Podcast31730.class, shadowOf(main).getNextStartedActivity());
	}

	private static View row(Podcast31730 list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Activity screen, View parent, int id) {
		return ((TextView) (parent != null ? parent.findViewById(id) : screen.findViewById(id))).getText().toString();
	}

	/** Long-presses the track's row and picks the entry of its context menu with this title. */
	private static void pickFromTrackMenu(Podcast31730 list, int position, int titleRes) {
		assertTrue(row(list, position).performLongClick());
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			titles.add(entries.getAdapter().getItem(i).toString());
		}
		int entry = titles.indexOf(list.getString(titleRes));
		assertTrue(list.getString(titleRes) + " not in " + titles, entry >= 0);
		shadowOf(entries).performItemClick(entry);
		idle();
	}

	private static MenuItem refreshItem(Podcast31730 list) {
		return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Lets the playing track run to its end (2 s) and what follows start. */
	private static void playToTheEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	@Test
	public void launcherOpensTheListWithTheTracksAndTheFeedsEpisodes() throws Exception {
		Podcast31730 list = openList();

		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(5, recycler.getAdapter().getItemCount());
		String[] titles = { "The Apology", "The Republic", "On Virtue", "Crito", "Phaedo" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(list, row(list, i), R.id.title_text));
		}
	}

	@Test
	public void anEpisodeShowsItsTrackAndPlaysPausesAndStops() throws Exception {
		Podcast31730 list = openList();
		row(list, 3).performClick();
		Podcast31730_Episode episode = start(Podcast31730_Episode.class, shadowOf(list).getNextStartedActivity());

		assertEquals("Crito", text(episode, null, R.id.title_text));
		assertEquals("On justice and the laws.", text(episode, null, R.id.description_text));
		assertEquals(episode.getString(R.string.x_of_y, 4, 5), text(episode, null, R.id.track_text));
		View date = episode.findViewById(R.id.date_text);
		assertEquals(View.VISIBLE, date.getVisibility());
		assertTrue(text(episode, null, R.id.date_text).length() > 0);
		assertEquals("0:03", text(episode, null, R.id.time_total));

		click(episode, R.id.play);
		runServices();
		assertTrue(audioService.isPlaying());
		assertEquals(3, audioService.currentTrackIndex);
		assertTrue(audioService.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		click(episode, R.id.pause);
		runServices();
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		runServices();
		assertTrue(audioService.isStopped());
		assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylistAndRepeatAndShuffleApply() throws Exception {
		Podcast31730 list = openList();
		click(list, R.id.play);
		runServices();
		assertTrue(audioService.isPlaying());
		assertEquals(0, audioService.currentTrackIndex);

		click(list, R.id.next);
		runServices();
		assertEquals(1, audioService.currentTrackIndex);
		assertTrue(audioService.isPlaying());
		click(list, R.id.prev);
		runServices();
		assertEquals(0, audioService.currentTrackIndex);

		// Repeat: the button repeats the track; the menu repeats all, or stops at the end.
		click(list, R.id.indicator_repeat);
		playToTheEnd();
		assertEquals(0, audioService.currentTrackIndex);
		assertTrue(audioService.isPlaying());
		assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
		click(list, R.id.prev);
		runServices();
		assertEquals(4, audioService.currentTrackIndex);
		playToTheEnd();
		assertEquals(0, audioService.currentTrackIndex);
		assertTrue(audioService.isPlaying());
		assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_off));
		click(list, R.id.prev);
		runServices();
		playToTheEnd();
		assertTrue(audioService.isStopped());

		// This podcast offers no shuffle button; a shuffled playlist plays every track once a round.
		audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			click(list, R.id.next);
			runServices();
			played.add(audioService.currentTrackIndex);
		}
		assertEquals(5, played.size());
	}

	@Test
	public void theContextMenuStreamsDownloadsAndDeletesTheRemoteEpisode() throws Exception {
		Podcast31730 list = openList();
		pickFromTrackMenu(list, 2, R.string.audio_context_menu_stream);
		runServices();
		assertTrue(audioService.isPlaying());
		assertTrue(audioService.isStreaming());
		assertEquals(EPISODE, audioService.getCurrentItem().uri);

		// This app is built with the download entries off; a build with downloads has them on.
		Field downloads = Podcast31730.class.getDeclaredField("downloadOptionEnabled");
		downloads.setAccessible(true);
		downloads.setBoolean(null, true);
		try {
			pickFromTrackMenu(list, 2, R.string.audio_context_menu_download);
		} finally {
			downloads.setBoolean(null, false);
		}
		runServices();
		assertTrue(cacheService.isDownloaded(EPISODE));
		File file = new File(cacheService.getFilePath(EPISODE));
		assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
		// Played again, the downloaded episode plays from its file.
		pickFromTrackMenu(list, 2, R.string.audio_context_menu_stop);
		runServices();
		pickFromTrackMenu(list, 2, R.string.audio_context_menu_play);
		runServices();
		assertTrue(audioService.isPlaying());
		assertTrue(audioService.isPlayingFromCache());

		pickFromTrackMenu(list, 2, R.string.audio_context_menu_delete);
		runServices();
		assertFalse(file.exists());
		assertFalse(cacheService.isDownloaded(EPISODE));
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOptionsMenuOpensTheSettings() throws Exception {
		Podcast31730 list = openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
		start(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refreshExpandsTheFeedTheManagerSavesItAndALaterStartLoadsIt() throws Exception {
		Podcast31730 list = openList();
		feed = FEED_START + "<item><title>Symposium</title><enclosure url=\"" + BASE + "/symposium.ogg\"/></item></channel></rss>";
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		assertTrue(refreshItem(list).isActionViewExpanded());
		runServices();
		assertFalse(refreshItem(list).isActionViewExpanded());
		assertEquals(6, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Symposium", text(list, row(list, 5), R.id.title_text));
		String saved = new String(Files.readAllBytes(list.getFileStreamPath("Podcast31730_playlist.json").toPath()), "UTF-8");
		assertTrue(saved.contains("symposium.ogg"));

		// Started again with the server gone, the list comes from the saved file.
		server.stop(0);
		server = null;
		Podcast31730 later = openList();
		assertEquals(6, ((RecyclerView) later.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Symposium", text(later, row(later, 5), R.id.title_text));
	}

	@Test
	public void refreshWithTheServerDownEndsWithTheSpinnerStopped() throws Exception {
		Podcast31730 list = openList();
		server.stop(0);
		server = null;
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		assertTrue(refreshItem(list).isActionViewExpanded());
		runServices();
		assertFalse(refreshItem(list).isActionViewExpanded());
		assertEquals(5, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
