/*
 * Checks a podcast whose bundled Phaedrus and Symposium come before the feed's Lysis and Meno,
 * with real audio served at every episode URL. Its own openList first checks that the launcher row
 * for this podcast shows the activity title string, then opens the list through the rig. Tests
 * cover the list and episode texts, and streaming play with pause and stop. They also cover
 * selection moved by next and previous, both stopped and playing, and the settings menu on both
 * screens. The last tests cover refresh saving the playlist, a failed refresh, and a saved
 * playlist over a day old read again from the feed.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plato.quotes.dubapps.PodcastTestRig.item;
import static plato.quotes.dubapps.PodcastTestRig.refreshShowing;
import static plato.quotes.dubapps.PodcastTestRig.row;
import static plato.quotes.dubapps.PodcastTestRig.text;
import static plato.quotes.dubapps.PodcastTestRig.titles;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The jobs of the podcast Podcast_1586633445_661e46bb34: its list opened from the launcher, its
 * episode screen, the audio service they start, and its playlist manager expanding the feed the
 * test serves on 127.0.0.1:38709 and saving the playlist to its file.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1586633445_661e46bb34Test {

	private static final String BASE = "http://127.0.0.1:38709";
	private static final String PLAYLIST_FILE = "Podcast_1586633445_661e46bb34_playlist.json";
	/**
	 * Kept so the test can show that the episode screen does not display this raw string.
	 */
	private static final String LYSIS_DATE = "Mon, 01 Jun 2020 10:00:00 +0000";

	/**
	 * Replaced or appended to by tests; the feed supplier wraps it anew on each request.
	 */
	private String feedItems = item("Lysis", "On friendship.", LYSIS_DATE, BASE + "/lysis.ogg")
			+ item("Meno", "Whether virtue can be taught.", "Tue, 02 Jun 2020 10:00:00 +0000", BASE + "/meno.ogg");
	private PodcastTestRig<Podcast_1586633445_661e46bb34, Podcast_1586633445_661e46bb34_Episode> rig;

	@Before
	public void setUp() throws Exception {
		// Read relative to the working directory, so the tests must run from the module root;
		// these bytes are served for every episode URL, so streamed playback gets real Ogg data.
		byte[] tone = Files.readAllBytes(new File("src/main/assets/Podcast_1586633445_661e46bb34/podcast_playlist_2/phaedrus.ogg").toPath());
		rig = new PodcastTestRig<>(Podcast_1586633445_661e46bb34.class, Podcast_1586633445_661e46bb34_Episode.class,
				() -> Podcast_1586633445_661e46bb34_PlaylistManager.setCurrentPlaylist(null));
		rig.serve(38709, () -> PodcastTestRig.rss("Later Dialogues", feedItems), tone);
	}

	@After
	public void tearDown() {
		rig.tearDown();
	}

	private Podcast_1586633445_661e46bb34 openList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) main.findViewById(R.id.list);
		int entry = Arrays.asList(main.getParentClassNamesArray()).indexOf(Podcast_1586633445_661e46bb34.class.getName());
		// The launcher row at the class's index must show this podcast's title, which proves the
		// array order and the rows agree before the click.
		assertEquals(main.getString(R.string.Podcast_1586633445_661e46bb34_activity_title), entries.getAdapter().getItem(entry).toString());
		return rig.openList(main);
	}

	private static void assertRows(Activity list, String... titles) {
		assertEquals(Arrays.asList(titles), titles(list));
	}

	private File playlistFile() {
		return new File(rig.app.getFilesDir(), PLAYLIST_FILE);
	}

	@Test
	public void launcherOpensTheListWithItsTracksAndTheFeedsEpisodes() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();

		assertRows(list, "Phaedrus", "Symposium", "Lysis", "Meno");
		// Row 0 is the bundled Phaedrus, whose description does not come from the feed.
		assertEquals("On love and the art of speech.", text(row(list, 0), R.id.description_text));
	}

	@Test
	public void tappingATrackOpensItsEpisodeWithTitleDateAndDescription() throws Exception {
		Podcast_1586633445_661e46bb34_Episode episode = rig.openEpisode(openList(), 2);

		View screen = episode.getWindow().getDecorView();
		assertEquals("Lysis", text(screen, R.id.title_text));
		assertEquals("On friendship.", text(screen, R.id.description_text));
		// Position 2 of four rows, counted from one.
		assertEquals("3 of 4", text(screen, R.id.track_text));
		String date = text(screen, R.id.date_text);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
		assertTrue(date, date.contains("2020"));
		// The screen reformats the pubDate, so the raw feed string must not appear as it is.
		assertNotEquals(LYSIS_DATE, date);
	}

	@Test
	public void playStreamsTheTrackAndPauseAndStopAct() throws Exception {
		Podcast_1586633445_661e46bb34_Episode episode = rig.openEpisode(openList(), 2);
		View play = episode.findViewById(R.id.play);
		View pause = episode.findViewById(R.id.pause);

		// Clicked directly and then the requests run: the same steps as rig.click, but without its
		// listener check.
		play.performClick();
		rig.runServices();
		assertEquals(AudioService.PlaybackState.Playing, rig.audioService.getPlaybackState());
		assertEquals(2, rig.audioService.currentTrackIndex);
		assertEquals(BASE + "/lysis.ogg", rig.audioService.getCurrentItem().uri);
		// The track streams rather than playing from a download, as the default play mode gives.
		assertTrue(rig.audioService.isStreaming());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals(View.GONE, play.getVisibility());

		pause.performClick();
		rig.runServices();
		assertEquals(AudioService.PlaybackState.Paused, rig.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
		rig.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, rig.audioService.getPlaybackState());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();

		// Stopped, next only moves the selection; Play then starts the selected track.
		for (int i = 0; i < 3; i++) {
			rig.click(list, R.id.next);
		}
		// While stopped, next starts no playback.
		assertEquals(AudioService.PlaybackState.Stopped, rig.audioService.getPlaybackState());
		// Three presses select row 2, so from no selection the first press selects row 0.
		assertTrue(row(list, 2).isActivated());
		rig.click(list, R.id.play);
		assertEquals("Lysis", rig.audioService.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, rig.audioService.getPlaybackState());

		// While playing, next moves to Meno and keeps playing, with Meno's row activated.
		rig.click(list, R.id.next);
		assertEquals("Meno", rig.audioService.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, rig.audioService.getPlaybackState());
		assertTrue(row(list, 3).isActivated());

		// Previous moves back to Lysis at index 2, and the activation moves with it.
		rig.click(list, R.id.prev);
		assertEquals("Lysis", rig.audioService.getCurrentItem().title);
		assertEquals(2, rig.audioService.currentTrackIndex);
		assertTrue(row(list, 2).isActivated());
		assertFalse(row(list, 3).isActivated());
	}

	@Test
	public void optionsMenuOpensTheSettingsScreen() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The episode screen's menu opens the settings too.
		Podcast_1586633445_661e46bb34_Episode episode = rig.openEpisode(list, 0);
		assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshExpandsTheFeedAndSavesThePlaylistWhichALaterStartLoads() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();
		// Crito is appended, so the next feed request returns three episodes.
		feedItems += item("Crito", "On justice and the laws.", "Wed, 03 Jun 2020 10:00:00 +0000", BASE + "/crito.ogg");

		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		rig.runServices();
		assertRows(list, "Phaedrus", "Symposium", "Lysis", "Meno", "Crito");
		String saved = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
		// The file's contents are the failure message.
		assertTrue(saved, saved.contains("crito.ogg"));

		// With the feed gone, only the saved file can give the later start its episodes.
		rig.closeScreens();
		rig.stopServer();
		// closeScreens above also reset the in-memory playlist, so this start has to load one.
		assertRows(openList(), "Phaedrus", "Symposium", "Lysis", "Meno", "Crito");
	}

	@Test
	public void aRefreshThatCannotReachTheFeedKeepsTheListAndStopsTheSpinner() throws Exception {
		Podcast_1586633445_661e46bb34 list = openList();
		// Stopped before the refresh, so the fetch fails.
		rig.stopServer();

		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		// Showing until runServices delivers the failed result.
		assertTrue(refreshShowing(list));
		rig.runServices();
		assertFalse(refreshShowing(list));
		assertRows(list, "Phaedrus", "Symposium", "Lysis", "Meno");
	}

	@Test
	public void aSavedPlaylistOlderThanADayIsExpandedAgainFromTheFeed() throws Exception {
		openList();
		// Closed so that a later start cannot reuse the in-memory playlist and must read the file.
		rig.closeScreens();
		String saved = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
		// 2 × 86,400,000 ms = 172,800,000 ms before now.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		// The pattern expects the compact form "timestamp": followed by digits with no space, and
		// only the first match is replaced.
		Files.write(playlistFile().toPath(), saved.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
		// The feed now holds only Crito.
		feedItems = item("Crito", "On justice and the laws.", "Wed, 03 Jun 2020 10:00:00 +0000", BASE + "/crito.ogg");

		// Lysis and Meno are gone, which shows the list came from the feed rather than from the
		// stale file.
		assertRows(openList(), "Phaedrus", "Symposium", "Crito");
	}
}
