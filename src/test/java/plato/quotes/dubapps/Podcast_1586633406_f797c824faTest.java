package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the podcast Podcast_1586633406_f797c824fa through its own list and episode screens,
 * with the services they start run from their intents, and its feed served on 127.0.0.1:38708.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1586633406_f797c824faTest {

	private static final String BASE = "http://127.0.0.1:38708";
	private static final String THEAETETUS = "<item><title>Theaetetus</title><description>What knowledge is.</description>"
			+ "<pubDate>Wed, 03 Jun 2020 10:00:00 +0000</pubDate><enclosure url=\"" + BASE + "/theaetetus.ogg\" type=\"audio/ogg\"/></item>";
	private static final String GORGIAS = "<item><title>Gorgias</title><description>On rhetoric.</description>"
			+ "<enclosure url=\"" + BASE + "/gorgias.ogg\" type=\"audio/ogg\"/></item>";
	private static final String MENO = "<item><title>Meno</title><enclosure url=\"" + BASE + "/meno.ogg\"/></item>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private HttpServer server;
	private volatile String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Readings</title>" + THEAETETUS + GORGIAS + "</channel></rss>";
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws Exception {
		// The port is fixed by the podcast's arrays; another run on this machine may hold it a while.
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38708), 0);
			} catch (BindException e) {
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		server.createContext("/feed.xml", exchange -> {
			byte[] body = feed.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Podcast_1586633406_f797c824fa_PlaylistManager.setCurrentPlaylist(null);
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
		if (server != null) {
			server.stop(0);
		}
	}

	/** A service the screens bind to with these actions; started intents are handed to the same one. */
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

	/** Runs every service request the app made, and those they make in turn. */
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

	private Podcast_1586633406_f797c824fa openList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int entry = Arrays.asList(main.getParentClassNamesArray()).indexOf(Podcast_1586633406_f797c824fa.class.getName());
		((ListView) main.findViewById(R.id.list)).performItemClick(null, entry, entry);
		return start(Podcast_1586633406_f797c824fa.class, shadowOf(main).getNextStartedActivity());
	}

	private static RecyclerView recycler(Activity list) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private static List<String> titles(Activity list) {
		RecyclerView recycler = recycler(list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
			titles.add(text(recycler.findViewHolderForAdapterPosition(i).itemView, R.id.title_text));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private Podcast_1586633406_f797c824fa_Episode openEpisode(Podcast_1586633406_f797c824fa list, int position) throws Exception {
		recycler(list).findViewHolderForAdapterPosition(position).itemView.performClick();
		return start(Podcast_1586633406_f797c824fa_Episode.class, shadowOf(list).getNextStartedActivity());
	}

	private void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		runServices();
	}

	@Test
	public void launcherOpensTheListWithItsTracks() throws Exception {
		Podcast_1586633406_f797c824fa list = openList();
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias"), titles(list));
	}

	@Test
	public void tappingATrackOpensItsEpisodeWithTitleDateAndDescription() throws Exception {
		Podcast_1586633406_f797c824fa_Episode episode = openEpisode(openList(), 2);
		View screen = episode.getWindow().getDecorView();
		assertEquals("Theaetetus", text(screen, R.id.title_text));
		assertEquals("What knowledge is.", text(screen, R.id.description_text));
		assertEquals(episode.getString(R.string.x_of_y, 3, 4), text(screen, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertTrue(text(screen, R.id.date_text).contains("2020"));
	}

	@Test
	public void playStartsTheServiceOnTheTrackAndPauseAndStopAct() throws Exception {
		Podcast_1586633406_f797c824fa_Episode episode = openEpisode(openList(), 3);
		click(episode, R.id.play);
		assertTrue(audioService.isPlaying());
		assertEquals(3, audioService.currentTrackIndex);
		assertEquals(BASE + "/gorgias.ogg", audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		click(episode, R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		runServices();
		assertTrue(audioService.isStopped());
		assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		Podcast_1586633406_f797c824fa list = openList();
		// Before anything plays, previous selects the last track, and Play starts it.
		click(list, R.id.prev);
		click(list, R.id.play);
		assertTrue(audioService.isPlaying());
		assertEquals(3, audioService.currentTrackIndex);
		click(list, R.id.prev);
		assertEquals(2, audioService.currentTrackIndex);
		assertEquals(BASE + "/theaetetus.ogg", audioService.getCurrentItem().uri);
		assertTrue(audioService.isPlaying());
		click(list, R.id.next);
		assertEquals(3, audioService.currentTrackIndex);
		assertTrue(audioService.isPlaying());
	}

	@Test
	public void theOptionsMenuOpensTheSettings() throws Exception {
		Podcast_1586633406_f797c824fa list = openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
		start(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refreshExpandsTheFeedTheManagerSavesItAndALaterStartLoadsIt() throws Exception {
		Podcast_1586633406_f797c824fa list = openList();
		feed = feed.replace("</channel>", MENO + "</channel>");
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		runServices();
		assertFalse(refreshShowing(list));
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias", "Meno"), titles(list));
		String saved = new String(Files.readAllBytes(list.getFileStreamPath("Podcast_1586633406_f797c824fa_playlist.json").toPath()), "UTF-8");
		assertTrue(saved.contains("meno.ogg"));

		// Started again with the server gone, the list comes from the saved file.
		server.stop(0);
		server = null;
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias", "Meno"), titles(openList()));
	}

	@Test
	public void refreshWithTheFeedDownStopsTheSpinnerAndKeepsTheList() throws Exception {
		Podcast_1586633406_f797c824fa list = openList();
		server.stop(0);
		server = null;
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		assertTrue(refreshShowing(list));
		runServices();
		assertFalse(refreshShowing(list));
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias"), titles(list));
	}

	private static boolean refreshShowing(Activity list) {
		return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
	}
}
