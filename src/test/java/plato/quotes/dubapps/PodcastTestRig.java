/*
 * Gives each podcast test a freshly reset world. The constructor clears the static playlist and
 * audio-cache state, makes AsyncTasks run inline and every track 2 s long, and creates one
 * AudioService and one AudioCacheService that both bound and started requests reach. serve puts
 * the feed, and optionally audio, on a local HTTP server. openList and openEpisode drive the
 * launcher, list and episode screens, while start and click follow each step with runServices,
 * which drains the main looper and hands every started-service intent to those shared instances
 * until none are left. closeScreens and tearDown undo it all.
 */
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
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * What the podcast tests share: a podcast's list (L) and episode (E) screens started from the
 * launcher, the audio services they bind to and the requests they start run as the system would,
 * and the podcast's feed served on 127.0.0.1 at the port its arrays name.
 */
final class PodcastTestRig<L extends Activity, E extends Activity> {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every screen started through start, in order, and closeScreens destroys them all, so a test
	 * that builds a screen by hand adds its controller here.
	 */
	final List<ActivityController<?>> screens = new ArrayList<>();
	final AudioService audioService;
	final AudioCacheService cacheService;
	/**
	 * Filled only by bindable and destroyed only in tearDown, after the screens that use them are
	 * gone.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final Class<L> listType;
	private final Class<E> episodeType;
	private final Runnable resetPlaylist;
	/**
	 * Null whenever nothing is served: serve keeps trying to bind while it is null, and stopServer
	 * sets it back so a later serve can bind again.
	 */
	private HttpServer server;

	/** Static state lives as long as the process; each test starts like a new one. */
	PodcastTestRig(Class<L> listType, Class<E> episodeType, Runnable resetPlaylist) {
		this.listType = listType;
		this.episodeType = episodeType;
		this.resetPlaylist = resetPlaylist;
		// doInBackground now runs inline when a task is executed, but its result is still posted
		// to the main looper, so it lands only when idle() runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every track is 2 s long and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		resetPlaylist.run();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// Every action the screens bind with is listed, and each gets the binder of this one
		// instance.
		audioService = bindable(AudioService.class, "plato.quotes.dubapps.audio.action.START", "plato.quotes.dubapps.audio.action.PLAY");
		cacheService = bindable(AudioCacheService.class, "plato.quotes.dubapps.AudioCache.action.START");
	}

	/** Serves the feed at /feed.xml and, if given, this audio at every other path. */
	void serve(int port, Supplier<String> feed, byte[] audio) throws IOException, InterruptedException {
		// The port is fixed by the podcast's arrays; another run on this machine may hold it a while.
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				// Attempts run from 0 to 100, so there are up to 101 binds with 100 pauses of 300
				// ms (about 30 s) before the last BindException is rethrown.
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		// The supplier is called on every request, on the server's own thread, so a test that
		// changes its feed serves the new text from the next fetch on.
		server.createContext("/feed.xml", exchange -> send(exchange, "application/rss+xml", feed.get().getBytes("UTF-8")));
		if (audio != null) {
			// HttpServer picks the context with the longest matching prefix, so /feed.xml still
			// wins and every other path gets the audio; without audio those paths get the server's
			// 404.
			server.createContext("/", exchange -> send(exchange, "audio/ogg", audio));
		}
		server.start();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is given up front, so the body goes out with a fixed Content-Length; an empty
		// body, length 0, would be sent chunked instead, and closing the stream below ends the
		// exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	void stopServer() {
		if (server != null) {
			// A zero delay stops at once without waiting for open exchanges.
			server.stop(0);
			server = null;
		}
	}

	/** Closes the screens (their receivers stay registered with the LocalBroadcastManager otherwise). */
	void closeScreens() {
		for (ActivityController<?> screen : screens) {
			// Steps in lifecycle order, as the system would close a screen.
			screen.pause().stop().destroy();
		}
		// With the list and the in-memory playlist both cleared, the next openList builds its
		// playlist afresh.
		screens.clear();
		resetPlaylist.run();
	}

	void tearDown() {
		// Screens close first, so their onDestroy runs while the services still exist.
		closeScreens();
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		stopServer();
	}

	/** A service the screens bind to with these actions; the app's started intents reach the same one. */
	private <T extends Service> T bindable(Class<T> type, String... actions) {
		// create() runs onCreate once; the same instance then serves every bind and, through
		// runServices, every start.
		ServiceController<T> controller = Robolectric.buildService(type).create();
		services.add(controller);
		for (String action : actions) {
			// An explicit intent carrying both the action and the class; the app's bind intent has
			// to match one of these for Robolectric to hand back this binder.
			Intent intent = new Intent(action, null, app, type);
			// onBind is called once per action up front, and its binder is what every matching
			// bind receives.
			IBinder binder = controller.get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
		}
		return controller.get();
	}

	static void idle() {
		// Runs every task queued on the main looper, including tasks those tasks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service request the app made, and those they make in turn, as the system would. */
	void runServices() throws Exception {
		// Drained first, because the starts may still be sitting in posted work.
		idle();
		// Pops started intents one at a time until the queue is empty, so starts made while
		// handling an earlier intent are picked up too.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				// Every request gets flags 0 and start id 1, and goes to the shared instance so
				// its state builds up and tests can read it from audioService.
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				// Any other started component must be an IntentService, or asSubclass throws
				// ClassCastException; each such intent gets a new service whose handleIntent runs
				// on this thread.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			}
			// Idled again, so results this request posted, and services they start, are done
			// before the next intent is read.
			idle();
		}
	}

	<T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		assertNotNull(intent);
		// The intent must name exactly this class, so a screen that started something else fails
		// here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume to visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		// Finishes the feed load and service work the new screen began before the test looks at
		// it.
		runServices();
		return controller.get();
	}

	/** The podcast list, opened from the launcher's entry. */
	L openList() throws Exception {
		// The launcher activity is not kept in screens, so closeScreens never destroys it.
		return openList(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	L openList(MainActivity main) throws Exception {
		// The launcher's rows are taken to follow getParentClassNamesArray's order, so the row
		// clicked is the list class's index in that array; a missing class gives -1.
		int entry = Arrays.asList(main.getParentClassNamesArray()).indexOf(listType.getName());
		((ListView) main.findViewById(R.id.list)).performItemClick(null, entry, entry);
		return start(listType, shadowOf(main).getNextStartedActivity());
	}

	E openEpisode(Activity list, int position) throws Exception {
		// row lays the list out first, so a holder for this position exists to click.
		row(list, position).performClick();
		return start(episodeType, shadowOf(list).getNextStartedActivity());
	}

	void click(Activity screen, int id) throws Exception {
		// performClick returns true only when a click listener was set, so a view with no handler
		// fails the test.
		assertTrue(screen.findViewById(id).performClick());
		runServices();
	}

	static View row(Activity list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// The list gets no layout pass on its own here; measuring and laying it out at 480 by 4000
		// px binds enough rows for findViewHolderForAdapterPosition, and a row past 4000 px would
		// have no holder.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static List<String> titles(Activity list) {
		List<String> titles = new ArrayList<>();
		// The count comes from the adapter, not from the laid-out children, so every row is read,
		// each through row.
		int count = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			titles.add(text(row(list, i), R.id.title_text));
		}
		return titles;
	}

	/** Whether the list's refresh item shows its spinner. */
	static boolean refreshShowing(Activity list) {
		// The refresh item's action view is the spinner, so expanded means a refresh is running.
		return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
	}

	static String rss(String title, String items) {
		// Titles and items go in unescaped, so they must hold no markup characters such as & or <.
		return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title + "</title>" + items + "</channel></rss>";
	}

	/** A feed episode; a null description or date is left out. */
	static String item(String title, String description, String date, String url) {
		// For example, item("Gorgias", "On rhetoric.", null, url) gives a title, a description and
		// an audio/ogg enclosure, with no pubDate.
		return "<item><title>" + title + "</title>" + (description == null ? "" : "<description>" + description + "</description>")
				+ (date == null ? "" : "<pubDate>" + date + "</pubDate>") + "<enclosure url=\"" + url + "\" type=\"audio/ogg\"/></item>";
	}

	/** A feed with these episodes, the i-th dated 0i June and served at base/i.ogg. */
	static String feed(String base, String about, String... titles) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < titles.length; i++) {
			// Titles "Laws" and "Timaeus" with about "Dialogue " give "Dialogue Laws." and
			// "Dialogue Timaeus." at base/0.ogg and base/1.ogg; the day is "0" followed by i + 1,
			// so it has two digits only for the first nine titles.
			items.append(item(titles[i], about + titles[i] + ".", "Mon, 0" + (i + 1) + " Jun 2020 10:00:00 +0000", base + "/" + i + ".ogg"));
		}
		// Every feed built here has the same channel title.
		return rss("Later Dialogues", items.toString());
	}
}
