/*
 * Hosts the podcast settings screen. It inflates a layout, puts PodcastPreferencesFragment in its
 * content area, and sets up a toolbar action bar whose up button closes the activity. Screen
 * analytics start in onStart and stop in onStop, where ads are also released.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Returns STREAM when no preferences object or no stored value exists. A stored string that is
	 * not a PlayerType constant name makes valueOf throw IllegalArgumentException.
	 */
	public static PlayerType getPlayMode(final Context context) {
		PlayerType result = PlayerType.STREAM;
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (preferences != null) {
			result = PlayerType.valueOf(preferences
					.getString("DEFAULT_PLAY_MODE",
							PlayerType.STREAM.name()));
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Analytics.onActivityCreated(this);

		setContentView(R.layout.podcast_preferences_layout);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content,
						new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// getSupportActionBar returns null when neither the toolbar nor the theme supplies an
		// action bar, and in that case the setup below is skipped.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.invalidateOptionsMenu();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Home (the up arrow) finishes the activity. Every item, home included, still goes on to
		// the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		Analytics.startScreen(this, "Podcast Settings");
	}

	@Override
	public void onStop() {
		super.onStop();

		AdLoader.release(this);
		Analytics.stopScreen(this);
	}
}
