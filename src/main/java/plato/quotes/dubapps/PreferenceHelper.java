/*
 * Applies the podcast settings' defaults from their XML, and the false flag makes it skip the work
 * after the first time, so values the user already chose stay unchanged.
 */
package plato.quotes.dubapps;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Writes the defaults of the podcast settings, so a list shows a value before the first choice.
 */
public final class PreferenceHelper {

	private PreferenceHelper() {
	}

	public static void initialize(PreferenceFragmentCompat fragment) {
		PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
	}
}
