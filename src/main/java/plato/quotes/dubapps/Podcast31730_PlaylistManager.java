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

/**
 * Background service that loads, expands and saves the current playlist, one queued intent at a
 * time.
 */
public class Podcast31730_PlaylistManager extends IntentService {

    private static final String FILENAME_EXTRA = "plato.quotes.dubapps.PlaylistManager.extra.FILENAME";
    /**
     * One day: 24 * 60 * 60 * 1000 = 86400000 ms, used when a load intent carries no max age.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;
    private static final String PLAYLIST_LOADED_BROADCAST =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NAME_EXTRA =
            "plato.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String QUERY_ERROR_BROADCAST =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.ERROR";
    private static final String STATUS_EXTRA = "plato.quotes.dubapps.PlaylistManager.extra.STATUS";
    private static final String LOAD_ACTION =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.action.LOAD";
    private static final String MAX_AGE_EXTRA =
            "plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXPAND_ACTION =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.action.EXPAND";
    private static final String FILES_RES_ID_EXTRA =
            "plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
            "plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String CANCEL_ACTION =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.action.CANCEL";
    private static final String SAVE_ACTION =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager.action.SAVE";
    private static final String STATUS_KEY = "STATUS";
    private static final String SHARED_PREFERENCES_NAME =
            "plato.quotes.dubapps.Podcast31730.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread set cancellation on the
     * objects the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared in the code shown.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast31730_PlaylistManager() {
        super("Podcast31730_PlaylistManager");
    }

    /**
     * Creates an Intent to load the playlist in the given file, regardless
     * of its age (max age of 0).
     *
     * @param context   Application context
     * @param filename  Name of the playlist file to load.
     * @return the Intent for loading the playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent result = new Intent(LOAD_ACTION, null, context,
                Podcast31730_PlaylistManager.class);

        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_EXTRA, 0L);

        return result;
    }

    /**
     * Returns the prefix for actions broadcast by the
     * Podcast31730_PlaylistManager service.
     * @return String prefix
     */
    public static String getActionPrefix() {
        return "plato.quotes.dubapps.Podcast31730.PlaylistManager.";
    }

    /**
     * Loads a serialized Playlist object from a file, optionally only if the
     * file is not older than a specified number of milliseconds. Saves a
     * string representation of the result (FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING) to a shared preference.
     * @param filename      Name of the file from which to load the playlist
     * @param maxAge        Maximum age (milliseconds) of the playlist in the
     *                      file. If not positive, the playlist is loaded
     *                      regardless of its age.
     * @return the playlist, if loaded, otherwise, {@code null}
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        // Returns null for stale, missing, unreadable or cancelled files; the status says which.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            // The time is read before opening, so slow I/O does not add to the measured age.
            final long now = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return result;
            }

            // A negative age means the file timestamp is in the future, and it is treated as stale
            // too.
            final long age = now - loader.timestamp;
            // Example: with maxAge 86400000 and a file 90000000 ms old, the result is STALE and
            // nothing is read.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns the saved playlist-processing status
     * @param context   Application context in which to get the status
     * @return the status
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Without a saved status the result is UNKNOWN; a stored name that is not a constant makes
        // valueOf throw.
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Notifies listeners that a playlist was saved.
     * @param filename  Name of the file to which the playlist was saved
     */
    private void sendSavedBroadcast(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a status intent alerting listeners that an operation was not
     * successfully carried out.
     */
    private void sendErrorBroadcast(final String filename, final String szPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(QUERY_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (szPlaylistId != null) {
            intent.putExtra(PLAYLIST_NAME_EXTRA, szPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status value
     * @param key       Key in which the status should be saved
     * @param value     Status value to save
     */
    private void saveStatus(final String key, final PlaylistStatus value) {

        final SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a status read just after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Make the specified playlist the current one.
     * @param playlist  Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a serialized Playlist object to a file.
     * @param playlist  Playlist to be saved
     * @param filename  Name of the file to which the playlist should be saved
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // An empty filename counts as missing, the same as null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // SAVING is set before the write, so isSavingOrExpanding reports true while it runs.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
           return;
        }

        try {
            loader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Saves the status of playlist-processing
     * @param status    Status value
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns the current Playlist.
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether the playlist manager is currently expanding a playlist.
     * @param context                   Context from which the status is
     *                                  obtained.
     * @return {@code true} if the playlist manager is currently expanding a
     * playlist, otherwise, {@code false}
     */
    static boolean isExpanding(final ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status ==
                PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding still in progress.
     */
    @Override
    public void onDestroy() {

        // A running save is not marked cancelled on destroy, so the file write can finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called when this service receives a start command (intent).
     *  @param intent The Intent supplied to startService(Intent),
     * as given.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Load a cached encoded playlist from a file.
        if (LOAD_ACTION.equals(action)) {

            // LOADING is stored first so that isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
                    DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel can arrive at any time during the load, so it is checked after loading and
            // wins over a loaded result.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is made current before listeners are told, so they can read it at
                // once.
                currentPlaylist = playlist;
                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcast.putExtra(PLAYLIST_NAME_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // status tells listeners why it failed: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(STATUS_EXTRA, status.name());
                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            final String szPlaylistId = playlist.id;

            Playlist expanded = null;

            // A resource id of 0 is the default when an extra is missing.
            final int nFilesResId = intent
                    .getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int nTitlesResId = intent.getIntExtra(
                    TITLES_RES_ID_EXTRA, 0);
            final int nDescsResId = intent.getIntExtra(
                    DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int nTrackTypesResId = intent.getIntExtra(
                    TRACK_TYPES_RES_ID_EXTRA, 0);
            final String encodedFileName = intent
                    .getStringExtra(FILENAME_EXTRA);
            // Saving also needs the save flag set; an empty filename disables it.
            final boolean saveWhenExpanded = !"".equals(encodedFileName)
                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                    false);

            // Fail if cancellation has been requested.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title);

                    if (expander != null) {
                        final String[] media_files = resources
                                .getStringArray(nFilesResId);
                        final String[] titles = resources
                                .getStringArray(nTitlesResId);
                        final String[] descriptions = resources
                                .getStringArray(nDescsResId);
                        final String[] track_types = resources
                                .getStringArray(nTrackTypesResId);
                        expander.author = playlist.author;
                        expander.language = playlist.language;
                        expander.copyright = playlist.copyright;
                        expander.imageUrl = playlist.imageUrl;

                        expanded = expander.addTracks(media_files,
                                titles, descriptions,
                                track_types).build();
                    }
                }
            }

            // Cancellation during expansion wins over any partly built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, szPlaylistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is notified with the playlist as it was before expansion;
                // currentPlaylist is replaced just below.
                AudioService.onPlaylistExpanded(playlist);

                if (expanded != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(PLAYLIST_NAME_EXTRA, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveWhenExpanded) {
                    savePlaylist(expanded, encodedFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, szPlaylistId);
            }

        } else if (SAVE_ACTION.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);

        } else if (CANCEL_ACTION.equals(action)) {

        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before queued intents
     * are processed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        // Cancel is acted on here, before queued intents run, because onHandleIntent handles
        // intents one at a time in order.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which ends it once queued work is done and runs onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
