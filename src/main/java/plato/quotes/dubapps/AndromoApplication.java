/*
 * Keeps a static reference to the running Application, set in onCreate, so code without a Context
 * can still reach one; the reference is null before onCreate runs.
 */
package plato.quotes.dubapps;

import android.app.Application;

/**
 * The app's Application: keeps the one instance for code that has no Context of its own.
 */
public class AndromoApplication extends Application {

	private static AndromoApplication instance;

	public static AndromoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
