/*
 * Loads the podcast preferences from XML and keeps each list preference's summary showing its
 * chosen entry. It listens for shared-preference changes only between onResume and onPause.
 */
package plato.quotes.dubapps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		addPreferencesFromResource(R.xml.podcast_prefs);

		PreferenceHelper.initialize(this);

		// The key must match the one PodcastPreferences.getPlayMode reads, or the setting shown
		// here would not drive the play mode.
		playModePreference = (ListPreference) getPreferenceScreen()
				.findPreference("DEFAULT_PLAY_MODE");

	}

	@Override
	public void onPause() {
		super.onPause();

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set on each resume because changes made while paused raise no callback.
		playModePreference.setSummary((CharSequence) playModePreference.getEntry()
				.toString());

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final Preference preference = findPreference(key);

		// Non-list preferences, and keys with no preference on this screen (findPreference then
		// returns null), keep their summaries.
		if (preference instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
