package plato.quotes.dubapps;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist actions asynchronously in a background thread. Use
 * {@link #createLoadIntent (Context, String)} to create the load intent.
 */
public class Podcast_1586633445_661e46bb34_PlaylistManager extends IntentService {
	/**
	 * Action strings share the prefix returned by getActionPrefix(), so changing one without the
	 * other breaks callers that match on the prefix.
	 */
	public static final String
		ACTION_LOAD       = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.action.LOAD",
		ACTION_EXPAND     = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.action.EXPAND",
		ACTION_SAVE       = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.action.SAVE",
		ACTION_CANCEL     = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.action.CANCEL",
		
		BROADCAST_PLAYLIST_LOADED     = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED      = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED   = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR               = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action strings; senders and this service must agree
	 * on the exact strings.
	 */
	private static final String
		EXTRA_FILENAME                 = "plato.quotes.dubapps.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID              = "plato.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID",
		
		EXTRA_FILES_RES_ID             = "plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID            = "plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID      = "plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID       = "plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING     = "plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		
		EXTRA_STATUS                   = "plato.quotes.dubapps.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS  = "plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the shared preferences file holding the status, so the status outlives this service
	 * instance and can be read by other components.
	 */
	private static final String SAVED_INFO = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager";
	private static final String STATUS     = "STATUS";

	/**
	 * Static so the playlist survives between intents and service instances; EXPAND and SAVE read
	 * it, so a LOAD or set must happen first.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never reset, so once cancelled this instance reports every
	 * later load or expand as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that will result in {@link #ACTION_LOAD} action.
	 * @param context The context to which the service belongs.
	 * @param playlistFile The name of the file from which to load the playlist that is to be loaded.
	 * @return An intent that will result in {@link #ACTION_LOAD} action.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586633445_661e46bb34_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 skips the staleness check in loadPlaylist; without this extra the default
		// in onHandleIntent would be one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means ignore age of cache file
		return intent;
	}
	
	/**
	 * Creates a new instance. This constructor is never explicitly invoked.
	 */
	public Podcast_1586633445_661e46bb34_PlaylistManager() {
		super("Podcast_1586633445_661e46bb34_PlaylistManager"); // call super constructor, which requires a name for the worker thread
	}

	/**
	 * @return The prefix to use for action strings.
	 */
	public static String getActionPrefix() {
		return "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.";
	}

	/**
	 * Gets the most recently created playlist.
	 * @return The most recently created playlist. May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gets the current status of the playlist manager.
	 * @param context The context object whose shared preferences hold the status.
	 * @return The current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returned as is when the preferences or the key are absent.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context
			.getSharedPreferences(SAVED_INFO, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS)) {
				// valueOf throws if the stored string names no PlaylistStatus constant, so
				// renaming enum constants breaks reading older saved values.
				status = PlaylistStatus.valueOf(
					sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * Determines whether the playlist manager is expanding a playlist.
	 * @param context The context object whose shared preferences hold the status.
	 * @return <b>true</b> if the playlist manager is expanding a playlist, otherwise <b>false</b>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the playlist manager is loading or expanding a playlist.
	 * @param context The context object whose shared preferences hold the status.
	 * @return <b>true</b> if the playlist manager is loading or expanding a playlist, otherwise <b>false</b>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) ||
		        (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Determines whether the playlist manager is saving or expanding a playlist.
	 * @param context The context object whose shared preferences hold the status.
	 * @return <b>true</b> if the playlist manager is saving or expanding a playlist, otherwise <b>false</b>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
		        (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist instance from a playlist file, if it exists.
	 * @param filename The name of the playlist file.
	 * @param maxAgeMillis The maximum age, in milliseconds, that the file can be in order to be considered up-to-date.
	 *                     If 0 then the age of the playlist file does not matter.
	 * @return The playlist loaded from the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		try {
			loader = new Playlist.PlaylistLoader();
			
			if (loader != null){
				// Taken before opening the file so the age is measured against the moment loading
				// started.
				long now = System.currentTimeMillis();
				
				loader.readFile (this, filename);
				
				// Returns null without setting a status, so the caller still sees LOADING unless
				// it detects the cancellation itself.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					return null;
				}
				
				// Example: a file modified at 1,000 ms read at now = 5,000 ms gives ageMillis =
				// 4,000.
				long ageMillis = (now - loader.timestamp);
				
				if (maxAgeMillis > 0) {
					// A negative age means the file's timestamp is in the future; it is treated as
					// stale too, as is anything older than the limit.
					if ((ageMillis < 0) ||
					    (ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}
				}
				
				Playlist playlist = loader.readPlaylist(this); // loads and parses
				// FRESH is set only after parsing succeeds, so a parse IOException leaves
				// ERROR_LOADING instead.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
		}
		catch (FileNotFoundException fnfe) {
			// Caught before IOException because FileNotFoundException is a subclass; reversing the
			// order would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}

	/**
	 * Saves the status so that it can be retrieved by the service or another service.
	 * @param key The key for the entry.
	 * @param status The status that is to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SAVED_INFO, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows, and readers using getStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the status so that it can be retrieved by the service or another service.
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is used for broadcast extras; the preference copy is for other components.
		this.status = status;
		
		saveStatus(STATUS, status);
	}

	/**
	 * Saves the given playlist to given file.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save it under.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
		    (filename == null) ||
		    ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The status must be set before broadcastError, which reads the status field into the
			// extra.
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.writeFile (this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcasts the fact that a playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(result);
	}

	/**
	 * Broadcasts an error that occurred while loading, expanding, or saving.
	 * @param filename The name of the playlist file. May be null.
	 * @param playlistId The playlist ID of the playlist. May be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(result);
	}

	/**
	 * Called when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is no longer used and is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written.
		if (status != PlaylistStatus.SAVING) { // a running loader is only cancelled when not saving
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Cancellation works by setting the loader state directly; the loader checks
					// it while running.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // trigger cancellation
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); // trigger cancellation
			}
		}
		super.onDestroy();
	}

	/**
	 * Called when an action is triggered by an intent. This method is invoked on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Absent extra means a one day limit; createLoadIntent always passes 0 instead.
			long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY); // default 1 day
			
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist because a cancel from onStartCommand can arrive while
			// loading runs on this thread.
			boolean loadCancelled = (cancelled ||
			                         ((loader != null) && loader.isCancelled()) ||
			                         ((expander != null) && expander.isCancelled()));
			if (loadCancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Intent result = null;
			
			if (playlist != null) {
				result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				
				setCurrentPlaylist(playlist);
				
				result.putExtra(EXTRA_FILENAME, filename);
				result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			}
			else { // play file was not found
				result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Carries why loading failed, such as NOT_FOUND, STALE or ERROR_LOADING, as set by
				// loadPlaylist.
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(EXTRA_FILENAME, filename);
			}
			
			broadcaster.sendBroadcast(result);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist unexpandedPlaylist = getCurrentPlaylist();
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String playlistId = unexpandedPlaylist.id;
			
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; saving is then refused in savePlaylist with
			// ERROR_SAVING.
			boolean saveAfterExpanding = (! "".equals(filename));
			
			if (saveAfterExpanding) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
			}
			else if (unexpandedPlaylist != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					expander =
						new Playlist.PlaylistExpander(
							unexpandedPlaylist.id, unexpandedPlaylist.title);
					
					if (expander != null) {
						// A resource ID of 0, the default when an extra is missing, makes
						// getStringArray throw Resources.NotFoundException.
						String files[] = resources.getStringArray(fileResId);
						String titles[] = resources.getStringArray(titleResId);
						String descriptions[] = resources.getStringArray(descResId);
						String trackTypes[] = resources.getStringArray(trackTypeResId);
						
						expander.genre = unexpandedPlaylist.genre;
						expander.category = unexpandedPlaylist.category;
						expander.publisher = unexpandedPlaylist.publisher;
						expander.language = unexpandedPlaylist.language;
						
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked even after a successful expand, since cancel may have arrived during expand.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Receives the playlist as it was before expanding, not the expanded result.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				
				if (playlist != null) {
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					
					setCurrentPlaylist(playlist);
					
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(result);
				}
				
				// Runs after the EXPANDED broadcast, so listeners may see EXPANDED before the
				// status moves to SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) { // for cancelling
			// Nothing here because cancellation is handled in 'onStartCommand'
		}
	}

	/**
	 * Called when a new intent is received. Starts the intent. If the action is {@link #ACTION_CANCEL},
	 * then cancels the current action.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent runs intents one at a time
			// and would see the cancel only after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancellation for
				// loader and expander.
				stopSelf();
			}
		}
		
		// The super call queues the intent, so ACTION_CANCEL still reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
