/*
 * Checks a podcast with three bundled tracks, The Symposium, The Phaedrus and The Timaeus, before
 * a served feed, counting every feed request in feedRequests. The count shows when the list reads
 * the feed and when it uses its saved playlist. It reads the feed once at the first start and
 * again on refresh. A later start skips the feed while the file is under a day old and reads it
 * again once the file is older. Other tests cover the screen texts, playback status, and next and
 * previous.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plato.quotes.dubapps.PodcastTestRig.row;
import static plato.quotes.dubapps.PodcastTestRig.text;
import static plato.quotes.dubapps.PodcastTestRig.titles;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the podcast Podcast_1586633569_b517e20976 through its own screens, opened from the
 * launcher, with the services they start run from the intents they send, and its feed served on
 * 127.0.0.1:38710 as its track_files array names it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1586633569_b517e20976Test {

	private static final String PLAYLIST_FILE = "Podcast_1586633569_b517e20976_playlist.json";

	/**
	 * Incremented on the server's thread at every feed fetch and read on the test thread, hence
	 * atomic.
	 */
	private final AtomicInteger feedRequests = new AtomicInteger();
	/**
	 * Built by this class's feed, so descriptions are "On " plus the title, for example "On
	 * Sophist.".
	 */
	private volatile String feed = feed("Laws", "Sophist");
	private PodcastTestRig<Podcast_1586633569_b517e20976, Podcast_1586633569_b517e20976_Episode> rig;

	private static String feed(String... titles) {
		return PodcastTestRig.feed("http://127.0.0.1:38710", "On ", titles);
	}

	@Before
	public void setUp() throws Exception {
		rig = new PodcastTestRig<>(Podcast_1586633569_b517e20976.class, Podcast_1586633569_b517e20976_Episode.class,
				() -> Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(null));
		// Counts each request that reaches /feed.xml.
		rig.serve(38710, () -> {
			feedRequests.incrementAndGet();
			return feed;
		}, null);
	}

	@After
	public void tearDown() {
		rig.tearDown();
	}

	@Test
	public void launcherOpensTheListWithItsTracksAndTheFeedsEpisodes() throws Exception {
		Podcast_1586633569_b517e20976 list = rig.openList();

		// The three bundled tracks come first, then Laws and Sophist.
		assertEquals(Arrays.asList("The Symposium", "The Phaedrus", "The Timaeus", "Laws", "Sophist"), titles(list));
		// Row 1 is the bundled The Phaedrus, whose description does not come from the feed.
		assertEquals("On rhetoric and the soul.", text(row(list, 1), R.id.description_text));
	}

	@Test
	public void tappingAnEpisodeOpensItWithTitleDateAndDescription() throws Exception {
		Podcast_1586633569_b517e20976 list = rig.openList();

		// Position 4, the last of five rows, is Sophist.
		Podcast_1586633569_b517e20976_Episode episode = rig.openEpisode(list, 4);

		assertEquals("Sophist", text(episode.getWindow().getDecorView(), R.id.title_text));
		assertEquals("On Sophist.", text(episode.getWindow().getDecorView(), R.id.description_text));
		assertEquals(episode.getString(R.string.x_of_y, 5, 5), text(episode.getWindow().getDecorView(), R.id.track_text));
		View date = episode.findViewById(R.id.date_text);
		assertEquals(View.VISIBLE, date.getVisibility());
		// Only a non-empty date is required; its format is not checked.
		assertTrue(((TextView) date).getText().length() > 0);
	}

	@Test
	public void playPauseAndStopOnTheEpisodeScreen() throws Exception {
		Podcast_1586633569_b517e20976_Episode episode = rig.openEpisode(rig.openList(), 4);

		// The default play mode streams a feed episode.
		rig.click(episode, R.id.play);
		assertTrue(rig.audioService.isPlaying());
		assertTrue(rig.audioService.isStreaming());
		assertEquals(4, rig.audioService.currentTrackIndex);
		assertEquals("Sophist", rig.audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		// The status shows CacheItem's PLAYING label as read for this screen.
		assertEquals(CacheItem.CacheState.PLAYING.getLabel(episode), text(episode.getWindow().getDecorView(), R.id.status_text));

		rig.click(episode, R.id.pause);
		assertTrue(rig.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		rig.runServices();
		assertTrue(rig.audioService.isStopped());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		// Set before the list opens, so its first fetch already has three episodes.
		feed = feed("Laws", "Sophist", "Statesman");
		Podcast_1586633569_b517e20976 list = rig.openList();

		// Nothing plays yet: next only moves the selection, here to the first feed episode.
		for (int i = 0; i < 4; i++) {
			rig.click(list, R.id.next);
		}
		// Four presses from no selection reach row 3, the first feed episode, Laws.
		assertTrue(row(list, 3).isActivated());
		assertTrue(rig.audioService.isStopped());
		rig.click(list, R.id.play);
		assertTrue(rig.audioService.isPlaying());
		assertEquals("Laws", rig.audioService.getCurrentItem().title);

		rig.click(list, R.id.next);
		rig.click(list, R.id.next);
		// Two presses of next from Laws at index 3 reach Statesman at 5.
		assertEquals(5, rig.audioService.currentTrackIndex);
		assertEquals("Statesman", rig.audioService.getCurrentItem().title);

		rig.click(list, R.id.prev);
		// Previous moves to Sophist at 4, still playing, with its row activated.
		assertEquals(4, rig.audioService.currentTrackIndex);
		assertTrue(rig.audioService.isPlaying());
		assertTrue(row(list, 4).isActivated());
	}

	@Test
	public void optionsMenuOpensTheSettingsScreen() throws Exception {
		Podcast_1586633569_b517e20976 list = rig.openList();

		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));

		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshReadsTheFeedSavesThePlaylistAndALaterStartLoadsIt() throws Exception {
		Podcast_1586633569_b517e20976 list = rig.openList();
		// Opening the list fetched the feed once.
		assertEquals(1, feedRequests.get());

		feed = feed("Laws", "Sophist", "Statesman");
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		rig.runServices();

		assertEquals(2, feedRequests.get());
		// Three bundled tracks and three episodes give six rows, with Statesman last at index 5.
		assertEquals(6, titles(list).size());
		assertEquals("Statesman", titles(list).get(5));
		String saved = new String(Files.readAllBytes(rig.app.getFileStreamPath(PLAYLIST_FILE).toPath()), "UTF-8");
		assertTrue(saved.contains("Statesman"));

		// A new start, as after the app was closed: the saved playlist is loaded, the feed not read.
		rig.closeScreens();
		// closeScreens cleared the in-memory playlist; if the feed were read now, "Gone" would
		// show up in the list.
		feed = feed("Gone");
		list = rig.openList();

		// Still two fetches: the fresh save was used instead of the feed.
		assertEquals(2, feedRequests.get());
		assertEquals("Statesman", titles(list).get(5));
	}

	@Test
	public void aSavedPlaylistOlderThanADayIsReadAgainFromTheFeed() throws Exception {
		// Started directly rather than through the launcher, with its controller kept in screens
		// so that removing it below matches.
		rig.screens.add(Robolectric.buildActivity(Podcast_1586633569_b517e20976.class).setup());
		rig.runServices();
		// Closed by hand and removed from screens, so tearDown does not close it again.
		rig.screens.remove(0).pause().stop().destroy();
		rig.runServices();
		File file = rig.app.getFileStreamPath(PLAYLIST_FILE);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Two days back, which is older than a day.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
		// Cleared so that the next start has to consult the saved file.
		Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(null);

		feed = feed("Statesman");
		Podcast_1586633569_b517e20976 list = rig.openList();

		// One fetch at the first start and one now, because the file was too old.
		assertEquals(2, feedRequests.get());
		// Laws and Sophist are gone, so the episodes came from the new feed.
		assertEquals(Arrays.asList("The Symposium", "The Phaedrus", "The Timaeus", "Statesman"), titles(list));
	}
}
