/*
 * Repeats a tick on the main thread every 500 ms between start and stop; after each run, loop
 * posts itself again.
 */
package plato.quotes.dubapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens' ticks toggle a
 * view's visibility, so it blinks.
 */
public class BlinkHelper {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkHelper(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			// The first tick comes after one interval, not at once. The running flag stops a
			// second start from posting a second loop that would tick twice per interval.
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
