/*
 * Declares an empty class in android.app.wallpaper on the test classpath, so test-framework code
 * naming that type can be loaded.
 */
package android.app.wallpaper;

/**
 * Test-only placeholder for the Android 16 (API 36) class of this name. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in its fields and methods, but the SDK 35 android-all jar the
 * tests run on lacks it, so WallpaperManager could not even be loaded. Nothing here creates or
 * uses one; the class only has to exist.
 */
public final class WallpaperDescription {

	/**
	 * Private and never called, so no instance can exist.
	 */
	private WallpaperDescription() {
	}
}
