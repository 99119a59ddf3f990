/*
 * Sets up every screen in a fixed order: theme, then the platform's onCreate, then the layout from
 * the subclass's setContentView(), then the toolbar and up button. Subclasses change this
 * behaviour through the protected getters, such as isDetailActivity, isParentReachable and
 * isToolbarEnabled, rather than by overriding onCreate. onStart and onStop report the screen to
 * Analytics as a type and title pair. The up button and its handling both depend on
 * isParentReachable, so the arrow only appears where pressing it finishes the screen.
 */
package plato.quotes.dubapps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens: applies the theme handed in the ThemeResourceId extra, lets the
 * screen set its layout through setContentView(), sets up the toolbar with its title and up
 * button, and reports the screen to Analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	public static final String EXTRA_THEME_RESOURCE_ID = "ThemeResourceId";

	protected Toolbar toolbar;

	/**
	 * Whether a screen can go up to a parent: a screen that its parent lists by class name, or
	 * a detail screen, which its list opened.
	 */
	public static class ActivityHelper {

		/**
		 * A detail screen always counts as reachable. Any other AndromoActivity counts only when
		 * its own getParentClassNamesArray holds its own class name. A null array or a screen that
		 * is not an AndromoActivity gives false.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			AndromoActivity screen = (AndromoActivity) activity;
			String[] parents = screen.getParentClassNamesArray();
			return screen.isDetailActivity()
					|| (parents != null && Arrays.asList(parents).contains(activity.getClass().getName()));
		}
	}

	/** The name some screens give the same helper. */
	public static class ParentReachabilityChecker extends ActivityHelper {

		public boolean isParentReachable(Activity activity, String style) {
			return isReachable(activity, style);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing intent or a missing extra both give 0, and 0 leaves the theme from the
		// manifest in place.
		int themeResId = getIntent() != null ? getIntent().getIntExtra(EXTRA_THEME_RESOURCE_ID, 0) : 0;
		if (themeResId != 0) {
			setTheme(themeResId);
		}
		// Applied with force true, so the detail overrides replace matching attributes of the
		// theme that was just set.
		if (isDetailActivity() && getDetailOverridesResId() != 0) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		// The theme calls come before this one, because the window and layout created afterwards
		// take their attributes from the current theme.
		super.onCreate(savedInstanceState);
		Analytics.onActivityCreated(this);
		setContentView();
		// Looked up after setContentView, so the subclass layout must already be inflated; if
		// R.id.toolbar is missing, the platform action bar is used, if there is one.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// Both the arrow and the home handling in onOptionsItemSelected use isParentReachable, so
		// they never disagree.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The base has no image to take colours from, so it always reports -1 for both colours.
		onToolbarSwatchReady(-1, -1);
	}

	/** Sets the screen's layout; called by onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Going up finishes this screen and returns to whatever screen is beneath it on the
			// back stack; no parent intent is built.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.startScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.stopScreen(this);
	}

	/** Called once the layout is up; the ad stand-in loads nothing, so nothing is delayed. */
	public void onDelayedAdLoad() {
	}

	/** The colours of the toolbar once known; -1 means none, as the base has no image swatch. */
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
	}

	/** The style laid over the theme of a detail screen; 0 for none. */
	protected int getDetailOverridesResId() {
		return 0;
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}
}
