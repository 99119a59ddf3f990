/*
 * Drives one podcast end to end against a feed of two episodes, Laws and Timaeus, placed after its
 * two bundled tracks. Tests check the list's rows, an episode screen's texts, play, pause and stop
 * on the shared AudioService, next and previous, the settings menu, and refresh. After a refresh
 * the saved playlist file is loaded by a later start, unless the file is more than a day old.
 * JUnit makes a new instance per test, so the feed field starts over each time.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plato.quotes.dubapps.PodcastTestRig.text;
import static plato.quotes.dubapps.PodcastTestRig.titles;

import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The jobs of the podcast Podcast_1585851976_c394e77a76: from the launcher through its
 * list and episode screens, the services they start run from the intents they send, with its feed
 * served on 127.0.0.1:38707 as its track arrays name it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1585851976_c394e77a76Test {

	private static final String BASE = "http://127.0.0.1:38707";

	/**
	 * Built through this class's feed, so each description is "Dialogue " plus the title and each
	 * episode's audio is at BASE/i.ogg.
	 */
	private String feed = feed("Laws", "Timaeus");
	private PodcastTestRig<Podcast_1585851976_c394e77a76, Podcast_1585851976_c394e77a76_Episode> rig;

	@Before
	public void setUp() throws Exception {
		// Set before the rig, so the screens it opens already find external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rig = new PodcastTestRig<>(Podcast_1585851976_c394e77a76.class, Podcast_1585851976_c394e77a76_Episode.class,
				() -> Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(null));
		// No audio bytes are given, so only /feed.xml is served.
		rig.serve(38707, () -> feed, null);
	}

	@After
	public void tearDown() {
		rig.tearDown();
	}

	private static String feed(String... titles) {
		return PodcastTestRig.feed(BASE, "Dialogue ", titles);
	}

	@Test
	public void launcherOpensTheListWithTheBundledTracksAndTheFeedsEpisodes() throws Exception {
		// The two bundled tracks come first, then the feed's episodes in feed order.
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Laws", "Timaeus"), titles(rig.openList()));
	}

	@Test
	public void tappingATrackOpensItsEpisodeWithTitleDateAndDescription() throws Exception {
		// Position 3 is Timaeus, the second feed episode.
		Podcast_1585851976_c394e77a76_Episode episode = rig.openEpisode(rig.openList(), 3);

		View screen = episode.getWindow().getDecorView();
		assertEquals("Timaeus", text(screen, R.id.title_text));
		assertEquals("Dialogue Timaeus.", text(screen, R.id.description_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
		// The shown text is the failure message, so a wrongly formatted date appears in the
		// report.
		assertTrue(text(screen, R.id.date_text), text(screen, R.id.date_text).contains("2020"));
		// Position 3 of four rows, counted from one.
		assertEquals("4 of 4", text(screen, R.id.track_text));
	}

	@Test
	public void playStartsTheServiceOnTheTrackAndPauseAndStopAct() throws Exception {
		// A feed episode, which streams (the default play mode): a bundled track plays from an asset
		// descriptor, which Robolectric on Java 17 closes only with --add-opens java.base/java.io.
		Podcast_1585851976_c394e77a76_Episode episode = rig.openEpisode(rig.openList(), 3);

		rig.click(episode, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, rig.audioService.getPlaybackState());
		// The track index counts the two bundled tracks, so the second feed episode is 3 while its
		// audio is feed item 1, at BASE/1.ogg.
		assertEquals(3, rig.audioService.currentTrackIndex);
		assertEquals(BASE + "/1.ogg", rig.audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		rig.click(episode, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, rig.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		// A menu click does not go through rig.click, so the requests it started are run by hand
		// next.
		shadowOf(episode).clickMenuItem(R.id.stop);
		rig.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, rig.audioService.getPlaybackState());
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
		Podcast_1585851976_c394e77a76 list = rig.openList();
		// Position 2 is Laws, feed item 0.
		Podcast_1585851976_c394e77a76_Episode episode = rig.openEpisode(list, 2);
		rig.click(episode, R.id.play);

		// From Laws (index 2), next plays Timaeus at 3 (/1.ogg), and previous returns to Laws at
		// /0.ogg, still playing.
		rig.click(list, R.id.next);
		assertEquals(BASE + "/1.ogg", rig.audioService.getCurrentItem().uri);
		assertEquals(3, rig.audioService.currentTrackIndex);
		rig.click(list, R.id.prev);
		assertEquals(BASE + "/0.ogg", rig.audioService.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, rig.audioService.getPlaybackState());
	}

	@Test
	public void optionsMenuOpensTheSettings() throws Exception {
		Podcast_1585851976_c394e77a76 list = rig.openList();
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshExpandsTheFeedSavesThePlaylistAndALaterStartLoadsIt() throws Exception {
		Podcast_1585851976_c394e77a76 list = rig.openList();
		// The served text changes from the next request on, because the server reads this field on
		// every fetch.
		feed = feed("Laws", "Timaeus", "Critias");

		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.runServices();
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Laws", "Timaeus", "Critias"), titles(list));
		File saved = new File(rig.app.getFilesDir(), "Podcast_1585851976_c394e77a76_playlist.json");
		// The save already holds the newly added episode.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Critias"));

		// With the feed gone, a new start can only have its episodes from the saved file.
		rig.stopServer();
		// Clearing the in-memory playlist makes the next open read one back from somewhere.
		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Laws", "Timaeus", "Critias"), titles(rig.openList()));
	}

	@Test
	public void aSavedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
		rig.openList();
		File saved = new File(rig.app.getFilesDir(), "Podcast_1585851976_c394e77a76_playlist.json");
		// The saved file is the PlaylistLoader's JSON; only its save time is moved back.
		org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// 25 h is 90,000,000 ms, past the 86,400,000 ms in a day.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		// The feed now holds only Sophist, so a list expanded again shows Sophist in place of Laws
		// and Timaeus, and a list read from the old file would not.
		feed = feed("Sophist");

		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("Phaedrus", "Symposium", "Sophist"), titles(rig.openList()));
	}
}
