/*
 * Exercises Podcast31730 end to end through PodcastTestRig, which opens the list and episode
 * screens, runs the services their intents start, and serves a feed and audio from a local server.
 * The list shows the bundled tracks followed by the feed's items, and the playback tests move the
 * audio service's current index through next, previous, repeat and shuffle. The remote episode at
 * position 2 is streamed, downloaded, replayed from its cached file and deleted. Refresh reads the
 * feed field again on each request, so a test can change the feed before refreshing and then check
 * the saved playlist file survives the server going away.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plato.quotes.dubapps.PodcastTestRig.idle;
import static plato.quotes.dubapps.PodcastTestRig.item;
import static plato.quotes.dubapps.PodcastTestRig.refreshShowing;
import static plato.quotes.dubapps.PodcastTestRig.row;
import static plato.quotes.dubapps.PodcastTestRig.text;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
	/**
	 * The bundled playlist refers to this URI for the third track, the one the context-menu test
	 * streams and downloads.
	 */
	private static final String EPISODE = BASE + "/episode.ogg";
	/**
	 * The first item has an itunes duration and the second is built by the rig's item helper; the
	 * channel is left open so each test appends more items and the closing tags.
	 */
	private static final String FEED_START = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Dialogues</title>"
			+ "<item><title>Crito</title><description>On justice and the laws.</description><pubDate>Mon, 01 Jun 2020 10:00:00 +0000</pubDate>"
			+ "<itunes:duration>0:03</itunes:duration><enclosure url=\"" + BASE + "/crito.ogg\" type=\"audio/ogg\"/></item>"
			+ item("Phaedo", "The last hours of Socrates.", "Tue, 02 Jun 2020 10:00:00 +0000", BASE + "/phaedo.ogg");

	/**
	 * Volatile because the local server reads it on its own thread through the supplier passed to
	 * serve; a new value is seen on the next request.
	 */
	private volatile String feed = FEED_START + "</channel></rss>";
	/**
	 * The bytes of a bundled two-second track, served as the body of every audio request.
	 */
	private byte[] tone;
	private PodcastTestRig<Podcast31730, Podcast31730_Episode> rig;

	@Before
	public void setUp() throws Exception {
		// Read from the source tree by a path relative to the working directory, so the tests must
		// run from the module folder.
		tone = Files.readAllBytes(Paths.get("src/main/assets/Podcast31730/podcast_playlist_3/apology.ogg"));
		// Mounted external storage is needed for downloads to have somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The manager's current playlist is static and outlives each activity, so the rig is given
		// a step that clears it.
		rig = new PodcastTestRig<>(Podcast31730.class, Podcast31730_Episode.class, () -> Podcast31730_PlaylistManager.setCurrentPlaylist(null));
		// The supplier is called per request, which is why changing the feed field later changes
		// what the server returns.
		rig.serve(47816, () -> feed, tone);
	}

	@After
	public void tearDown() {
		rig.tearDown();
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
		// The entry is found by its title, so the menu's order and which entries it offers can
		// vary; a missing title fails with the full list in the message.
		int entry = titles.indexOf(list.getString(titleRes));
		assertTrue(list.getString(titleRes) + " not in " + titles, entry >= 0);
		shadowOf(entries).performItemClick(entry);
		idle();
	}

	/** Lets the playing track run to its end (2 s) and what follows start. */
	private static void playToTheEnd() {
		// 2100 ms is the track's two seconds plus a margin for the completion and the next start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	@Test
	public void launcherOpensTheListWithTheTracksAndTheFeedsEpisodes() throws Exception {
		Podcast31730 list = rig.openList();

		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// Three bundled tracks come first, then the two feed items in feed order.
		assertEquals(5, recycler.getAdapter().getItemCount());
		String[] titles = { "The Apology", "The Republic", "On Virtue", "Crito", "Phaedo" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(list, i), R.id.title_text));
		}
	}

	@Test
	public void anEpisodeShowsItsTrackAndPlaysPausesAndStops() throws Exception {
		Podcast31730 list = rig.openList();
		// Position 3 is the first feed item, Crito.
		Podcast31730_Episode episode = rig.openEpisode(list, 3);

		View screen = episode.getWindow().getDecorView();
		assertEquals("Crito", text(screen, R.id.title_text));
		assertEquals("On justice and the laws.", text(screen, R.id.description_text));
		// Track position 3 counts from 1 in the label, so it reads 4 of 5.
		assertEquals(episode.getString(R.string.x_of_y, 4, 5), text(screen, R.id.track_text));
		View date = episode.findViewById(R.id.date_text);
		assertEquals(View.VISIBLE, date.getVisibility());
		assertTrue(text(screen, R.id.date_text).length() > 0);
		// The total time comes from the item's itunes duration, not from the audio file.
		assertEquals("0:03", text(screen, R.id.time_total));

		// Crito is a remote item, so playing it streams.
		rig.click(episode, R.id.play);
		assertTrue(rig.audioService.isPlaying());
		assertEquals(3, rig.audioService.currentTrackIndex);
		assertTrue(rig.audioService.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		rig.click(episode, R.id.pause);
		assertTrue(rig.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		// Stop is handed to the audio service by intent, so it takes effect only once the services
		// run.
		rig.runServices();
		assertTrue(rig.audioService.isStopped());
		assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylistAndRepeatAndShuffleApply() throws Exception {
		Podcast31730 list = rig.openList();
		// Play from the list starts at the first row, index 0.
		rig.click(list, R.id.play);
		assertTrue(rig.audioService.isPlaying());
		assertEquals(0, rig.audioService.currentTrackIndex);

		rig.click(list, R.id.next);
		assertEquals(1, rig.audioService.currentTrackIndex);
		assertTrue(rig.audioService.isPlaying());
		rig.click(list, R.id.prev);
		assertEquals(0, rig.audioService.currentTrackIndex);

		// Repeat: the button repeats the track; the menu repeats all, or stops at the end.
		rig.click(list, R.id.indicator_repeat);
		playToTheEnd();
		assertEquals(0, rig.audioService.currentTrackIndex);
		assertTrue(rig.audioService.isPlaying());
		assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
		// With repeat all, previous from index 0 wraps to the last row, 4, and the end of that
		// track wraps back to 0.
		rig.click(list, R.id.prev);
		assertEquals(4, rig.audioService.currentTrackIndex);
		playToTheEnd();
		assertEquals(0, rig.audioService.currentTrackIndex);
		assertTrue(rig.audioService.isPlaying());
		assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_off));
		rig.click(list, R.id.prev);
		playToTheEnd();
		// With repeat off, the track ending does not start another one.
		assertTrue(rig.audioService.isStopped());
		// Each tap of the button moves on to the next mode.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			rig.click(list, R.id.indicator_repeat);
			assertEquals(mode, rig.audioService.getPlaylist().repeatMode);
		}

		// This podcast offers no shuffle button; a shuffled playlist plays every track once a round.
		rig.audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			rig.click(list, R.id.next);
			played.add(rig.audioService.currentTrackIndex);
		}
		// Five nexts over five tracks reach five different indices, so no track repeats within a
		// round.
		assertEquals(5, played.size());
	}

	@Test
	public void nextWhileStoppedSelectsTheNextRow() throws Exception {
		Podcast31730 list = rig.openList();
		rig.click(list, R.id.play);
		rig.click(list, R.id.stop);
		assertTrue(rig.audioService.isStopped());
		// While stopped, next only moves the selection: the new row is activated and the previous
		// one cleared.
		for (int track = 1; track <= 2; track++) {
			rig.click(list, R.id.next);
			assertEquals(track, rig.audioService.currentTrackIndex);
			assertTrue(row(list, track).isActivated());
			assertFalse(row(list, track - 1).isActivated());
		}
	}

	@Test
	public void theContextMenuStreamsDownloadsAndDeletesTheRemoteEpisode() throws Exception {
		Podcast31730 list = rig.openList();
		// Position 2 is the remote bundled track; its stream URI must be the served episode.
		pickFromTrackMenu(list, 2, R.string.audio_context_menu_stream);
		rig.runServices();
		assertTrue(rig.audioService.isPlaying());
		assertTrue(rig.audioService.isStreaming());
		assertEquals(EPISODE, rig.audioService.getCurrentItem().uri);

		// This app is built with the download entries off; a build with downloads has them on.
		Field downloads = Podcast31730.class.getDeclaredField("downloadOptionEnabled");
		downloads.setAccessible(true);
		// The field is static, hence the null target; finally turns it off again so other tests
		// keep the shipped setting.
		downloads.setBoolean(null, true);
		try {
			pickFromTrackMenu(list, 2, R.string.audio_context_menu_download);
		} finally {
			downloads.setBoolean(null, false);
		}
		// The download is done by the cache service and completes only when the services run.
		rig.runServices();
		assertTrue(rig.cacheService.isDownloaded(EPISODE));
		File file = new File(rig.cacheService.getFilePath(EPISODE));
		// The cached file must hold exactly the bytes the server sent.
		assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
		// Played again, the downloaded episode plays from its file.
		pickFromTrackMenu(list, 2, R.string.audio_context_menu_stop);
		rig.runServices();
		pickFromTrackMenu(list, 2, R.string.audio_context_menu_play);
		rig.runServices();
		assertTrue(rig.audioService.isPlaying());
		// Once downloaded, the same track plays from the cache instead of streaming.
		assertTrue(rig.audioService.isPlayingFromCache());

		pickFromTrackMenu(list, 2, R.string.audio_context_menu_delete);
		rig.runServices();
		// Delete removes both the file and the service's record of it, and confirms with a toast.
		assertFalse(file.exists());
		assertFalse(rig.cacheService.isDownloaded(EPISODE));
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOptionsMenuOpensTheSettings() throws Exception {
		Podcast31730 list = rig.openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
		// Passes if the preferences activity can be built and set up from the intent the menu item
		// recorded.
		rig.start(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refreshExpandsTheFeedTheManagerSavesItAndALaterStartLoadsIt() throws Exception {
		Podcast31730 list = rig.openList();
		// The new feed keeps the two earlier items and adds Symposium, which has no date,
		// description or type, so the parser must accept a bare enclosure.
		feed = FEED_START + "<item><title>Symposium</title><enclosure url=\"" + BASE + "/symposium.ogg\"/></item></channel></rss>";
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		// The spinner must show from the menu tap until the refresh service has run.
		assertTrue(refreshShowing(list));
		rig.runServices();
		assertFalse(refreshShowing(list));
		// Six rows: the three bundled tracks plus the three items of the new feed.
		assertEquals(6, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Symposium", text(row(list, 5), R.id.title_text));
		// The manager stores the expanded playlist as JSON in the app's files folder.
		String saved = new String(Files.readAllBytes(list.getFileStreamPath("Podcast31730_playlist.json").toPath()), "UTF-8");
		assertTrue(saved.contains("symposium.ogg"));

		// Started again with the server gone, the list comes from the saved file.
		rig.stopServer();
		// With the server gone, the new list can only get the sixth item from the saved file.
		Podcast31730 later = rig.openList();
		assertEquals(6, ((RecyclerView) later.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Symposium", text(row(later, 5), R.id.title_text));
	}

	@Test
	public void refreshWithTheServerDownEndsWithTheSpinnerStopped() throws Exception {
		Podcast31730 list = rig.openList();
		rig.stopServer();
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		assertTrue(refreshShowing(list));
		// A failed fetch must still end the refresh so the spinner stops.
		rig.runServices();
		assertFalse(refreshShowing(list));
		// The list keeps its five earlier rows when the fetch fails.
		assertEquals(5, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
