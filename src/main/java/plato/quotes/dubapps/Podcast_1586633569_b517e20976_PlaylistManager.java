/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Callers build intents from the ACTION_
 * and EXTRA_ constants. onHandleIntent dispatches on the action and sets a PlaylistStatus before
 * and after the work. Results are published through the static currentPlaylist, which later expand
 * and save jobs read. Every status change is also written to private SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can see progress without holding the service. ACTION_CANCEL
 * is acted on in onStartCommand on the main thread, where it flags the loader and expander in use
 * by the worker.
 */
package plato.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586633569_b517e20976_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from getActionPrefix when the class is initialised.
	 * Receivers must filter on these exact strings.
	 */
	public static final String				ACTION_LOAD										= getActionPrefix()
																												+ "action.LOAD";
	public static final String				ACTION_SAVE										= getActionPrefix()
																												+ "action.SAVE";
	public static final String				ACTION_EXPAND									= getActionPrefix()
																												+ "action.EXPAND";
	public static final String				ACTION_CANCEL									= getActionPrefix()
																												+ "action.CANCEL";

	public static final String				BROADCAST_PLAYLIST_LOADED						= getActionPrefix()
																												+ "broadcast.PLAYLIST_LOADED";
	public static final String				BROADCAST_PLAYLIST_NOT_LOADED					= getActionPrefix()
																												+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String				BROADCAST_PLAYLIST_SAVED						= getActionPrefix()
																												+ "broadcast.PLAYLIST_SAVED";
	public static final String				BROADCAST_PLAYLIST_EXPANDED						= getActionPrefix()
																												+ "broadcast.PLAYLIST_EXPANDED";
	public static final String				BROADCAST_ERROR									= getActionPrefix()
																												+ "broadcast.ERROR";

	/**
	 * Extra keys are fixed literals, not built from getActionPrefix, so changing the prefix
	 * renames actions and broadcasts but leaves these keys unchanged.
	 */
	public static final String				EXTRA_FILENAME									= "plato.quotes.dubapps.PlaylistManager.extra.FILENAME";
	public static final String				EXTRA_FILES_RES_ID								= "plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
	public static final String				EXTRA_TITLES_RES_ID								= "plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String				EXTRA_DESCRIPTIONS_RES_ID						= "plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String				EXTRA_TRACK_TYPES_RES_ID						= "plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String				EXTRA_PLAYLIST_ID								= "plato.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String				EXTRA_STATUS									= "plato.quotes.dubapps.PlaylistManager.extra.STATUS";
	public static final String				EXTRA_SAVE_AFTER_EXPANDING						= "plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long in milliseconds: onHandleIntent uses one day when it is absent, and a value of 0 or
	 * less turns off the staleness check in loadPlaylist.
	 */
	public static final String				EXTRA_MAX_AGE_MILLISECS							= "plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These are volatile because the worker thread replaces them, while onStartCommand and
	 * onDestroy on the main thread read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader						loader											= null;
	private volatile Playlist.PlaylistExpander						expander										= null;

	/**
	 * Set only by onStartCommand and never reset here, so it affects every LOAD or EXPAND this
	 * instance handles afterwards.
	 */
	private volatile boolean				cancelled										= false;

	/**
	 * Static, so the last loaded or expanded playlist outlives the service instance, which stops
	 * when its queue empties; EXPAND and SAVE read it from here.
	 */
	private static Playlist					currentPlaylist									= null;
	private volatile PlaylistStatus			status											= PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager	broadcastManager;

	public Podcast_1586633569_b517e20976_PlaylistManager() {
		super(Podcast_1586633569_b517e20976_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the playlist only when the file was read, not cancelled or failed, and fresh enough;
	 * in that case AudioService is told. Stale, missing and unreadable files return null and leave
	 * a matching status that onHandleIntent puts in its NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgePersistedMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long loadStartTimeMillisecs = System.currentTimeMillis();
				loader.readFile(Podcast_1586633569_b517e20976_PlaylistManager.this, fileName);

				// load may have been cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the one-day default of 86400000 ms and a file stamped two days
					// before the start, the age is 172800000, which exceeds the limit, so the
					// result is STALE.
					final long persistedAgeMillisecs = loadStartTimeMillisecs - loader.timestamp;

					// check whether the persisted playlist is too old
					if (maxAgePersistedMillisecs > 0
							&& (persistedAgeMillisecs < 0 || persistedAgeMillisecs > maxAgePersistedMillisecs)) {

						result = null;
						status = PlaylistStatus.STALE;

						setStatus(status);
					} else {
						result = loader.readPlaylist(Podcast_1586633569_b517e20976_PlaylistManager.this);

						status = PlaylistStatus.FRESH;
						setStatus(status);

						// AudioService hears of the playlist here, before onHandleIntent sets
						// currentPlaylist and broadcasts LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				result = null;
				status = PlaylistStatus.NOT_FOUND;

				setStatus(status);
			}
			catch (final IOException e) {
				e.printStackTrace();
				result = null;
				status = PlaylistStatus.ERROR_LOADING;

				setStatus(status);
			}
		}
		return result;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. Every path that does not write ends in
	 * ERROR_SAVING and an error broadcast carrying the name, which may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// SAVING is set before the write so that onDestroy, which skips the loader while
			// saving, does not cancel this write.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping the playlist, so a cancel arriving
			// during the save reaches this writer.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.writeFile(Podcast_1586633569_b517e20976_PlaylistManager.this, fileName);

					status = PlaylistStatus.SAVED;
					setStatus(status);

					broadcastSaved(fileName);

					saved = true;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);

			broadcastError(fileName, null);
		}
	}

	/**
	 * Called from the static initialisers of the action constants, so it must not touch instance
	 * state.
	 */
	public static String getActionPrefix() {
		return "plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.";
	}

	/**
	 * Max age 0 accepts the persisted file however old it is, unlike a bare ACTION_LOAD intent,
	 * which falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent result = null;

		result = new Intent(Podcast_1586633569_b517e20976_PlaylistManager.ACTION_LOAD, null, context, Podcast_1586633569_b517e20976_PlaylistManager.class);
		if (result != null) {
			result.putExtra(Podcast_1586633569_b517e20976_PlaylistManager.EXTRA_FILENAME, fileName);
			result.putExtra(Podcast_1586633569_b517e20976_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		}

		return result;
	}

	private static final String PREFERENCES_NAME = "plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager";

	/**
	 * Every status change is committed synchronously to preferences, so readers in other
	 * components see it as soon as it is made.
	 */
	private void setStatus(final PlaylistStatus argStatus) {
		status = argStatus;
		saveStatus("STATUS", argStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; after that it parses the stored enum name
	 * written by setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Podcast_1586633569_b517e20976_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is taken from the field, so callers set the failure status before calling;
	 * each caller here does.
	 */
	private void broadcastError(final String fileName, final String playListId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Podcast_1586633569_b517e20976_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playListId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager; onCreate runs before any onHandleIntent, so it
		// is set by the time it is used.
		broadcastManager = LocalBroadcastManager.getInstance(Podcast_1586633569_b517e20976_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {

		// A running or pending loader is cancelled unless a save is in progress, so a write is not
		// cut off. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecsPersisted = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecsPersisted);

					// The cancel flags are checked after loading because ACTION_CANCEL can arrive
					// on the main thread while readFile runs. A cancelled load is reported as
					// CANCELLED_LOADING, not NOT_LOADED.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {

								final Intent broadCastLoadedIntent = new Intent();

								broadCastLoadedIntent.setAction(Podcast_1586633569_b517e20976_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadCastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;

								broadCastLoadedIntent.putExtra(Podcast_1586633569_b517e20976_PlaylistManager.EXTRA_FILENAME, fileName);
								broadCastLoadedIntent.putExtra(Podcast_1586633569_b517e20976_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadCastLoadedIntent);
							}
						} else {
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
							// without throwing.
							final Intent broadCastLoadedIntent = new Intent();

							broadCastLoadedIntent.setAction(Podcast_1586633569_b517e20976_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadCastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadCastLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							broadCastLoadedIntent.putExtra(Podcast_1586633569_b517e20976_PlaylistManager.EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(broadCastLoadedIntent);
						}
					} else {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);

						broadcastError(fileName, null);
					}
				} else {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);

					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once so the whole expansion works on one playlist, even though
				// currentPlaylist is static.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playListId = playlistToExpand.id;
					playlist = null;

					// Each id defaults to 0 when its extra is missing.
					final int newFilesIntArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int newTitlesIntArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int newDescriptionsIntArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int newTrackTypesIntArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the file name is not empty and SAVE_AFTER_EXPANDING
					// is true.
					final boolean saveToFile = !"".equals(saveToFileName)
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);

						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes id, title and the other metadata from the current
							// playlist, then appends the four resource arrays. The built playlist
							// replaces the current one only if the expansion succeeds.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] newFiles = resources.getStringArray(newFilesIntArrayResId);
								final String[] newTitles = resources.getStringArray(newTitlesIntArrayResId);
								final String[] newDescriptions = resources.getStringArray(newDescriptionsIntArrayResId);
								final String[] newTrackTypes = resources.getStringArray(newTrackTypesIntArrayResId);

								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;

								playlist = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancel during the build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);

						broadcastError(null, playListId);
					} else if (playlist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);

						AudioService.onPlaylistExpanded(playlistToExpand);

						if (playlist != null) {
							final Intent broadCastLoadedIntent = new Intent();

							broadCastLoadedIntent.setAction(Podcast_1586633569_b517e20976_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadCastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadCastLoadedIntent.putExtra(Podcast_1586633569_b517e20976_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadCastLoadedIntent);
						}

						// The save runs after the EXPANDED broadcast, so listeners hear of the
						// expansion first and then get a separate SAVED or ERROR broadcast.
						if (saveToFile) {
							savePlaylist(playlist, saveToFileName);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);

						broadcastError(null, playListId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can flag the loader and
	 * expander while the worker is busy. The cancel intent still goes to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels any loader or expander still
				// running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
