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
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the podcast Podcast_1585851976_c394e77a76 (issue 7): from the launcher through its
 * list and episode screens, the services they start run from the intents they send, with its feed
 * served on 127.0.0.1:38707 as its track arrays name it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1585851976_c394e77a76Test {

	private static final String BASE = "http://127.0.0.1:38707";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private HttpServer server;
	private String feed;
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws IOException {
		feed = feed("Laws", "Timaeus");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38707), 0);
		server.createContext("/feed.xml", exchange -> send(exchange, feed.getBytes("UTF-8")));
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Static state outlives a test; each starts like a new process.
		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(null);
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

	private static String feed(String... titles) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Later Dialogues</title>");
		for (int i = 0; i < titles.length; i++) {
			rss.append("<item><title>").append(titles[i]).append("</title><description>Dialogue ").append(titles[i])
					.append(".</description><pubDate>Mon, 0").append(i + 1).append(" Jun 2020 10:00:00 +0000</pubDate>")
					.append("<enclosure url=\"").append(BASE).append('/').append(i).append(".ogg\" type=\"audio/ogg\"/></item>");
		}
		return rss.append("</channel></rss>").toString();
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

	/** Runs every service request the app made, and those they make in turn, as the system would. */
	private void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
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

	private Podcast_1585851976_c394e77a76 openList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) main.findViewById(R.id.list);
		int entry = Arrays.asList(main.getParentClassNamesArray()).indexOf(Podcast_1585851976_c394e77a76.class.getName());
		entries.performItemClick(null, entry, entry);
		return start(Podcast_1585851976_c394e77a76.class, shadowOf(main).getNextStartedActivity());
	}

	private static List<String> rowTitles(Activity list) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
			titles.add(text(recycler.findViewHolderForAdapterPosition(i).itemView, R.id.title_text));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private Podcast_1585851976_c394e77a76_Episode openEpisode(Podcast_1585851976_c394e77a76 list, int position) throws Exception {
		rowTitles(list);
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		return start(Podcast_1585851976_c394e77a76_Episode.class, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void launcherOpensTheListWithTheBundledTracksAndTheFeedsEpisodes() throws Exception {
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Laws", "Timaeus"), rowTitles(openList()));
	}

	@Test
	public void tappingATrackOpensItsEpisodeWithTitleDateAndDescription() throws Exception {
		Podcast_1585851976_c394e77a76_Episode episode = openEpisode(openList(), 3);

		View screen = episode.getWindow().getDecorView();
		assertEquals("Timaeus", text(screen, R.id.title_text));
		assertEquals("Dialogue Timaeus.", text(screen, R.id.description_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
		assertTrue(text(screen, R.id.date_text), text(screen, R.id.date_text).contains("2020"));
		assertEquals("4 of 4", text(screen, R.id.track_text));
	}

	@Test
	public void playStartsTheServiceOnTheTrackAndPauseAndStopAct() throws Exception {
		// A feed episode, which streams (the default play mode): a bundled track plays from an asset
		// descriptor, which Robolectric on Java 17 closes only with --add-opens java.base/java.io.
		Podcast_1585851976_c394e77a76_Episode episode = openEpisode(openList(), 3);

		episode.findViewById(R.id.play).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
		assertEquals(3, audioService.currentTrackIndex);
		assertEquals(BASE + "/1.ogg", audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		shadowOf(episode).clickMenuItem(R.id.stop);
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		Podcast_1585851976_c394e77a76 list = openList();
		Podcast_1585851976_c394e77a76_Episode episode = openEpisode(list, 2);
		episode.findViewById(R.id.play).performClick();
		runServices();

		list.findViewById(R.id.next).performClick();
		runServices();
		assertEquals(BASE + "/1.ogg", audioService.getCurrentItem().uri);
		assertEquals(3, audioService.currentTrackIndex);
		list.findViewById(R.id.prev).performClick();
		runServices();
		assertEquals(BASE + "/0.ogg", audioService.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
	}

	@Test
	public void optionsMenuOpensTheSettings() throws Exception {
		Podcast_1585851976_c394e77a76 list = openList();
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshExpandsTheFeedSavesThePlaylistAndALaterStartLoadsIt() throws Exception {
		Podcast_1585851976_c394e77a76 list = openList();
		feed = feed("Laws", "Timaeus", "Critias");

		shadowOf(list).clickMenuItem(R.id.refresh);
		runServices();
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Laws", "Timaeus", "Critias"), rowTitles(list));
		File saved = new File(app.getFilesDir(), "Podcast_1585851976_c394e77a76_playlist.json");
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Critias"));

		// With the feed gone, a new start can only have its episodes from the saved file.
		server.stop(0);
		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Laws", "Timaeus", "Critias"), rowTitles(openList()));
	}

	@Test
	public void aSavedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
		openList();
		File saved = new File(app.getFilesDir(), "Podcast_1585851976_c394e77a76_playlist.json");
		// The saved file is the PlaylistLoader's JSON; only its save time is moved back.
		org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		feed = feed("Sophist");

		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Sophist"), rowTitles(openList()));
	}
}
