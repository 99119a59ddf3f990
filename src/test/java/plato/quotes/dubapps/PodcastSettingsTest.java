/*
 * Checks the shared settings screen's play-mode list. Its values must be every PlayerType name in
 * declaration order, and the mode must read as STREAM before any choice. A value set on the list
 * must be what PodcastPreferences.getPlayMode returns, with the chosen entry shown as the summary.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastSettingsTest {

	@Test
	public void settingsListPlayModesAndStoreTheChosenOne() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

		// Each name goes into its ordinal's slot, so the expected array follows the enum's
		// declaration order and a reordered list fails the check.
		String[] names = new String[PlayerType.values().length];
		for (PlayerType type : PlayerType.values()) {
			names[type.ordinal()] = type.name();
		}
		assertArrayEquals(names, playMode.getEntryValues());
		// Nothing has been chosen in this fresh run, so this is the default.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));

		playMode.setValue(PlayerType.DOWNLOAD_AND_PLAY.name());
		assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(screen));
		assertEquals(playMode.getEntry(), playMode.getSummary());
	}
}
