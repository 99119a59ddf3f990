/*
 * Covers a podcast whose two bundled tracks, Timaeus and The Laws, come before a feed built from
 * raw items. Tests check the list and episode screens, play, pause and stop on the shared
 * AudioService, and next and previous, including a previous that wraps before anything plays. They
 * also check the settings screen, and refresh both when the feed grows and when the feed cannot be
 * reached.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plato.quotes.dubapps.PodcastTestRig.item;
import static plato.quotes.dubapps.PodcastTestRig.refreshShowing;
import static plato.quotes.dubapps.PodcastTestRig.text;
import static plato.quotes.dubapps.PodcastTestRig.titles;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

/**
 * The jobs of the podcast Podcast_1586633406_f797c824fa through its own list and episode screens,
 * with the services they start run from their intents, and its feed served on 127.0.0.1:38708.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1586633406_f797c824faTest {

	private static final String BASE = "http://127.0.0.1:38708";
	/**
	 * Has a date and a description, and becomes row 2.
	 */
	private static final String THEAETETUS = item("Theaetetus", "What knowledge is.", "Wed, 03 Jun 2020 10:00:00 +0000", BASE + "/theaetetus.ogg");
	/**
	 * The null date leaves out the pubDate element.
	 */
	private static final String GORGIAS = item("Gorgias", "On rhetoric.", null, BASE + "/gorgias.ogg");
	/**
	 * Written by hand with no description, date or enclosure type; the refresh test expects it
	 * listed all the same.
	 */
	private static final String MENO = "<item><title>Meno</title><enclosure url=\"" + BASE + "/meno.ogg\"/></item>";

	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile.
	 */
	private volatile String feed = PodcastTestRig.rss("Readings", THEAETETUS + GORGIAS);
	private PodcastTestRig<Podcast_1586633406_f797c824fa, Podcast_1586633406_f797c824fa_Episode> rig;

	@Before
	public void setUp() throws Exception {
		rig = new PodcastTestRig<>(Podcast_1586633406_f797c824fa.class, Podcast_1586633406_f797c824fa_Episode.class,
				() -> Podcast_1586633406_f797c824fa_PlaylistManager.setCurrentPlaylist(null));
		rig.serve(38708, () -> feed, null);
	}

	@After
	public void tearDown() {
		rig.tearDown();
	}

	@Test
	public void launcherOpensTheListWithItsTracks() throws Exception {
		Podcast_1586633406_f797c824fa list = rig.openList();
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias"), titles(list));
	}

	@Test
	public void tappingATrackOpensItsEpisodeWithTitleDateAndDescription() throws Exception {
		Podcast_1586633406_f797c824fa_Episode episode = rig.openEpisode(rig.openList(), 2);
		View screen = episode.getWindow().getDecorView();
		assertEquals("Theaetetus", text(screen, R.id.title_text));
		assertEquals("What knowledge is.", text(screen, R.id.description_text));
		// Position 2 is the third of four rows, and the expected text comes from the x_of_y string
		// resource.
		assertEquals(episode.getString(R.string.x_of_y, 3, 4), text(screen, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertTrue(text(screen, R.id.date_text).contains("2020"));
	}

	@Test
	public void playStartsTheServiceOnTheTrackAndPauseAndStopAct() throws Exception {
		// Position 3 is Gorgias, the episode without a date.
		Podcast_1586633406_f797c824fa_Episode episode = rig.openEpisode(rig.openList(), 3);
		rig.click(episode, R.id.play);
		assertTrue(rig.audioService.isPlaying());
		assertEquals(3, rig.audioService.currentTrackIndex);
		assertEquals(BASE + "/gorgias.ogg", rig.audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		rig.click(episode, R.id.pause);
		assertTrue(rig.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		// clickMenuItem returns whether the item was handled.
		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		rig.runServices();
		assertTrue(rig.audioService.isStopped());
		// Once stopped, the pause button is hidden again.
		assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		Podcast_1586633406_f797c824fa list = rig.openList();
		// Before anything plays, previous selects the last track, and Play starts it.
		rig.click(list, R.id.prev);
		rig.click(list, R.id.play);
		assertTrue(rig.audioService.isPlaying());
		assertEquals(3, rig.audioService.currentTrackIndex);
		// Previous from index 3 plays Theaetetus at 2, and next returns to 3, playing throughout.
		rig.click(list, R.id.prev);
		assertEquals(2, rig.audioService.currentTrackIndex);
		assertEquals(BASE + "/theaetetus.ogg", rig.audioService.getCurrentItem().uri);
		assertTrue(rig.audioService.isPlaying());
		rig.click(list, R.id.next);
		assertEquals(3, rig.audioService.currentTrackIndex);
		assertTrue(rig.audioService.isPlaying());
	}

	@Test
	public void theOptionsMenuOpensTheSettings() throws Exception {
		Podcast_1586633406_f797c824fa list = rig.openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
		// start also checks that the intent names PodcastPreferences and sets that screen up, so
		// it must open without error.
		rig.start(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refreshExpandsTheFeedTheManagerSavesItAndALaterStartLoadsIt() throws Exception {
		Podcast_1586633406_f797c824fa list = rig.openList();
		// Meno goes in just before the channel closes, so it becomes the last episode.
		feed = feed.replace("</channel>", MENO + "</channel>");
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		rig.runServices();
		// The spinner is gone once the refresh result has been delivered.
		assertFalse(refreshShowing(list));
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias", "Meno"), titles(list));
		// getFileStreamPath gives the file of that name in the app's files directory.
		String saved = new String(Files.readAllBytes(list.getFileStreamPath("Podcast_1586633406_f797c824fa_playlist.json").toPath()), "UTF-8");
		assertTrue(saved.contains("meno.ogg"));

		// Started again with the server gone, the list comes from the saved file.
		rig.stopServer();
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias", "Meno"), titles(rig.openList()));
	}

	@Test
	public void refreshWithTheFeedDownStopsTheSpinnerAndKeepsTheList() throws Exception {
		Podcast_1586633406_f797c824fa list = rig.openList();
		// With the server stopped, the refresh's fetch fails.
		rig.stopServer();
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		// Still showing, because the result is posted to the main looper and not yet delivered.
		assertTrue(refreshShowing(list));
		rig.runServices();
		assertFalse(refreshShowing(list));
		// The failed refresh leaves the rows as they were.
		assertEquals(Arrays.asList("Timaeus", "The Laws", "Theaetetus", "Gorgias"), titles(list));
	}
}
