/*
 * Lets track lists look up a track's cache state and stored position by URI, and hear about state
 * changes through Listener.
 */
package plato.quotes.dubapps;

/**
 * The cache state of each track, as the track lists show it.
 */
public interface AdapterSource {

	interface Listener {
		void onStatusChanged(String file, CacheItem.CacheState state);
	}

	/** The stored playback position of the track, -1 = none. */
	int getProgress(String uri);

	CacheItem.CacheState getItemStatus(String uri);
}
