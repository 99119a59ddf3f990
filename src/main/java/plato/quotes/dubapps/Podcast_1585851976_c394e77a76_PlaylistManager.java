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
 * An {@link IntentService} subclass for loading and saving {@link Playlist}s
 * in a background thread.
 */
public class Podcast_1585851976_c394e77a76_PlaylistManager extends IntentService
{
	
	/*
	 * Static constants.
	 */
	private static final String ACTION_BASE = "plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.";
	/**
	 * Each action string shares ACTION_BASE, so getActionPrefix() lets callers recognise any
	 * intent meant for this service.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_BASE = "plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String EXTRA_FILENAME = "plato.quotes.dubapps.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "plato.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "plato.quotes.dubapps.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Status is stored under this preferences name so other components can read it through
	 * getStatus() without holding the service.
	 */
	private static final String PREFERENCES_PLAYLIST_MANAGER = "plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent expandIntent = new Intent(ACTION_LOAD, null, context, Podcast_1585851976_c394e77a76_PlaylistManager.class);
		expandIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A zero max age disables the staleness check in loadPlaylist, which only applies it when
		// maxAgeMillisecs is above zero.
		expandIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // special case, indicating that age should be irrelevant
		return expandIntent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	/*
	 * Static vars
	 */
	private static Playlist _playlist;
	
	
	/*
	 * Task instances, saved as members so they can be cancelled when the
	 * service is destroyed, if necessary.
	 */
	private volatile Playlist.PlaylistLoader _loadTask;
	private volatile Playlist.PlaylistExpander _expandTask;
	
	/**
	 * Current state of this background task, for checking where things are up to
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set it stays true for this service instance.
	 */
	private volatile boolean _cancelled;
	private LocalBroadcastManager _broadcastManager;
	
	
	/**
	 * Helper method to load prefs specific to this class.
	 * 
	 * @param context
	 *        A context for using to load prefs.
	 * @return A SharedPreferences instance using a preferences name which is
	 *         specific to this class.
	 */
	private static SharedPreferences getSharedPreferences(ContextWrapper context)
	{
		return context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
	}
	
	
	public Podcast_1585851976_c394e77a76_PlaylistManager()
	{
		super(Podcast_1585851976_c394e77a76_PlaylistManager.class.getSimpleName());
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
	 * records which one. Only a fresh playlist is handed to AudioService.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		_loadTask = new Playlist.PlaylistLoader();
		
		if (_loadTask != null)
		{
			try
			{
				// The time is taken before reading, so a slow read does not count toward the age.
				long now = System.currentTimeMillis();
				_loadTask.readFile(this, playlistFileName);
				if (!_loadTask.isCancelled() && !_loadTask.hasFailed())
				{
					long age = now - _loadTask.timestamp;
					// A negative age means the saved timestamp is in the future, which is treated
					// as stale too. Example: with the default 86400000 ms, a file saved 25 hours
					// ago is stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// Playlist is too stale 
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = _loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Read the status of this service from local storage.
	 * 
	 * @param context
	 *        A context instance for loading shared preferences if needed.
	 * @return The status read from local storage.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1585851976_c394e77a76_PlaylistManager.EXTRA_FILENAME, filename);
		_broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Save a status value to local storage.
	 */
	private void saveStatus(String prefsKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(this);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefsKey, status.name());
				editor.commit();
			}
		}
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		_playlist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
	 * broadcast instead of writing anything.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			_loadTask = new Playlist.PlaylistLoader(playlist);
			if (_loadTask != null)
			{
				try
				{
					_loadTask.writeFile(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	
	/**
	 * Set the internal status property of this object and store it in local
	 * storage.
	 * 
	 * @param newStatus
	 *        The new status that this service should now have.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		_status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return _playlist;
	}
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// Cancel the loadTask if it's still running, but do not
		// cancel the current expand task if the status is SAVING
		if (_status != PlaylistStatus.SAVING)
		{
			if (_loadTask != null)
			{
				if (_loadTask.isPending() || _loadTask.isRunning())
				{
					// cancel since we're loading but we're not saving
					_loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		// Cancel the expandTask if it's still running
		if (_expandTask != null)
		{
			if (_expandTask.isPending() || _expandTask.isRunning())
			{
				// cancel since it's running
				_expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String playlistFileName;
		long maxAgeMillisecs;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without the extra, a saved playlist older than one day (86400000 ms) counts as
				// stale.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Check if we have a playlist file name to use
				if (playlistFileName == null || "".equals(playlistFileName))
				{
					// Playlist file name isn't passed in
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					
					// A cancel from onStartCommand can arrive during the load; it wins over a
					// successful result.
					if (_cancelled || (_loadTask != null && _loadTask.isCancelled()) || (_expandTask != null && _expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else if (playlist != null)
					{
						// Alright!  We've (hopefully) loaded a playlist.  Now we can broadcast
						// the playlist's data to any clients who want to know about it.
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// IntentService doesn't pass a reference to the local object
							// so we need to use a non-instance member variable
							_playlist = playlist;
							
							// But we can pass the name of the playlist file, and the ID.
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							// And the ID of the playlist in case we have multiple playlists
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							_broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Unable to load the playlist.  Notify the listener
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
						
						// But we can pass the name of the playlist file.
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						_broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				
				// For expanding the playlist, we need to know
				// the id of the playlist we're expanding.
				// It should be the same one in the _playlist static var.
				Playlist sourcePlaylist = _playlist;
				Playlist playlist;
				if (sourcePlaylist != null)
				{
					playlist = sourcePlaylist;
					playlistId = sourcePlaylist.id;
					
					// A missing resource ID extra yields 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int portraitFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int portraitTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int portraitDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int portraitTrackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					
					String expandFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this check, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(expandFileName))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (_cancelled)
					{
						// Short circuit if _cancelled was set.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
					}
					else if (playlist != null)
					{
						// Get the contents of the files, titles, descriptions, and track types arrays
						// via the Resources object associated with this Context.
						Resources resources = getResources();
						if (resources != null)
						{
							_expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (_expandTask != null)
							{
								// Get the arrays from the Resources objects using the resource IDs
								String[] portraitFilesArray = resources.getStringArray(portraitFilesArrayResId);
								String[] portraitTitlesArray = resources.getStringArray(portraitTitlesArrayResId);
								String[] portraitDescriptionsArray = resources.getStringArray(portraitDescriptionsArrayResId);
								String[] portraitTrackTypesArray = resources.getStringArray(portraitTrackTypesArrayResId);
								
								// Static content
								_expandTask.description = playlist.description;
								_expandTask.category = playlist.category;
								_expandTask.author = playlist.author;
								_expandTask.imageUrl = playlist.imageUrl;
								
								// Expand it, adding the media files
								playlist = _expandTask.addTracks(portraitFilesArray, portraitTitlesArray, portraitDescriptionsArray, portraitTrackTypesArray).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					// _expandTask may remain from an earlier expand in this service instance, so a
					// cancelled old task also discards this result.
					if (_expandTask != null && _expandTask.isCancelled())
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion, while
						// _playlist below becomes the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						// Playlist expanded.  Notify any potential listeners.
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// IntentService doesn't pass a reference to the local object
							// so we need to use a non-instance member variable
							_playlist = playlist;
							
							// And the ID of the playlist in case we have multiple playlists
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							_broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, expandFileName);
						}
					}
					else
					{
						// There was an error expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared static playlist; if none has been loaded yet, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(_playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Set the flag that lets some e.g. UI calls abort
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time and would only see it after current work finishes.
			if (ACTION_CANCEL.equals(action))
			{
				_cancelled = true;
				if (_loadTask != null)
				{
					_loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (_expandTask != null)
				{
					_expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
