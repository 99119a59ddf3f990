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
 * This service handles long running asynchronous tasks (such as loading a playlist) for podcasts.
 * <dl>
 * <dt>Load playlist:</dt>
 *	<dd>Handles loading a playlist asynchronously by a {@link Playlist.PlaylistLoader}. It sends a
 *  local broadcast "broadcast.PLAYLIST_LOADED" when the playlist is loaded,
 *  "broadcast.PLAYLIST_NOT_LOADED" if no playlist could be loaded
 *  or "broadcast.ERROR" if no filename was given or the load was cancelled.
 *  </dd>
 *
 *  <dt>Expand playlist:</dt>
 *	<dd>Handles expanding a {@link Playlist} asynchronously by a {@link Playlist.PlaylistExpander}.
 *	 It sends a local broadcast "broadcast.PLAYLIST_EXPANDED" when the playlist is expanded
 *	 or "broadcast.ERROR" if an error occurred or the expand was cancelled.
 *  </dd>
 *
 *  <dt>Save playlist:</dt>
 *	<dd>Handles saving a {@link Playlist} asynchronously. It sends a local broadcast
 *	 "broadcast.PLAYLIST_SAVED" when the playlist is saved
 *	 or "broadcast.ERROR" if an error occurred.
 *  </dd>
 *
 *  <dt>Cancel:</dt>
 *  <dd>Cancels the save, load or expand task by setting a flag that the running task checks,
 *  cancelling the running loader or expander and stopping the service.</dd>
 *</dl>
 *
 * All action names should begin with {@link #getActionPrefix()}
 *
 */
public class Podcast_1586633406_f797c824fa_PlaylistManager extends IntentService {
	/**
	 * The {@link Playlist.PlaylistLoader} that this IntentService uses to load or save the playlist
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The {@link Playlist.PlaylistExpander} that this IntentService uses to expand the playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether the save, load or expand task was cancelled
	 */
	private volatile boolean cancelled;
	
	/**
	 * The status of the most recent save, load or expand task
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current playlist that has been loaded or expanded
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The support library broadcaster for {@link Intent}s
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Creates the {@link IntentService} with the name of its worker thread.
	 *
	 */
	public Podcast_1586633406_f797c824fa_PlaylistManager() {
		super("Podcast_1586633406_f797c824fa_PlaylistManager");
	}
	
	/**
	 * Creates an {@link Intent} for loading a playlist asynchronously.
	 * The maximum age is set to 0, so the stored playlist is never deemed to be stale.
	 * 
	 * @param context The context for the loaded playlist, e.g. the calling Activity
	 * @param filename The name of the file from which to load the playlist
	 * @return An intent for loading the playlist asynchronously.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.LOAD", null, context, Podcast_1586633406_f797c824fa_PlaylistManager.class);
		loadIntent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Gets the prefix for the names of actions that this {@link IntentService} can handle.
	 * @return The prefix for the names of actions that this {@link IntentService} can handle.
	 */
	public static String getActionPrefix() {
		return "plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.";
	}

	/**
	 * <p>Loads a playlist from the specified file. The status is set to
	 * {@link PlaylistStatus#FRESH} if the playlist was loaded, {@link PlaylistStatus#STALE}
	 * if it is older than the maximum age, {@link PlaylistStatus#NOT_FOUND} if the file
	 * does not exist or {@link PlaylistStatus#ERROR_LOADING} if reading it failed.</p>
	 * 
	 * @param filename The name of the file from which to load the playlist
	 * @param maxAgeMillisecs The maximum age in milliseconds of the stored playlist; 0 or less for no limit
	 * @return The last saved playlist, or null
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
	            long currentTimeMillis = System.currentTimeMillis();
		        loader.readFile(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
		            // Only reached when the read neither failed nor was cancelled; a cancelled or
		            // failed read leaves the status as LOADING and returns null.
		            long savedTimeMillis = loader.timestamp;
		            long interval = currentTimeMillis - savedTimeMillis;
		            // A non-positive maximum age disables the staleness check, so the 0 set by
		            // createLoadIntent always accepts the stored playlist. A negative interval
		            // means the saved timestamp lies in the future, which is treated as stale too.
		            if (maxAgeMillisecs > 0 && (interval < 0 || interval > maxAgeMillisecs)) {
				        // The stored playlist is too old
			            setStatus(PlaylistStatus.STALE);
		            }
		            else {
			            // The playlist is fetched only when fresh, so a stale result returns null
			            // and the caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
			            playlist = loader.readPlaylist(this);

			            setStatus(PlaylistStatus.FRESH);

			            // The audio service is told before the caller sets currentPlaylist and
			            // broadcasts, so listeners of PLAYLIST_LOADED see a service that already
			            // knows the playlist.
			            AudioService.onPlaylistLoaded(playlist);
		            }
	            }
            } catch (FileNotFoundException fnfe) {
	            // Set not found status
	            setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
	            e.printStackTrace();

	            // Set load status
	            setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Gets the status of the most recent playlist save, load or expand
	 * @return The status of the most recent playlist save, load or expand
	 */
    static PlaylistStatus getStatus(ContextWrapper context) {
	    // The status is read from shared preferences rather than the field so that other
	    // components can query it without a service instance; UNKNOWN is returned when nothing was
	    // ever saved.
	    PlaylistStatus generateStatus = PlaylistStatus.UNKNOWN;

	    // Read the preferences
	    SharedPreferences prefs = context.getSharedPreferences("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager",
	                                                                0);

	    if (prefs != null && prefs.contains("STATUS")) {
		    // Get the current status
		    String currentStatusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

		    // valueOf throws IllegalArgumentException if the stored name no longer matches a
		    // PlaylistStatus constant, for example after a constant is renamed.
		    generateStatus = PlaylistStatus.valueOf(currentStatusName);
	    }

	    return generateStatus;
    }
    
	/**
	 * Broadcasts an {@link Intent} that the playlist has been saved
	 * @param filename The file to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);    	
    }
    
	/**
	 * Broadcasts a playlist {@link Intent} error with the specified parameters
	 * @param filename The name of the file from which the playlist was loaded or to which its was saved
	 * @param playlistId The ID of the playlist (can be null for load or save)
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever setStatus last stored, so callers must set the status
        // before broadcasting an error.
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
	        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

	/**
	 * Saves the status of the most recent playlist save, load or expand task
	 *
	 * @param key           The key for the value
	 * @param generateStatus The status of the most recent playlist saved, loaded or expanded
	 */
	private void saveStatus(String key, PlaylistStatus generateStatus) {
		// Save the preferences
		SharedPreferences prefs = getSharedPreferences("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager",
		                                                    0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, generateStatus.name());

				// commit writes synchronously on the worker thread, so getStatus from another
				// thread sees the new value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist
	 *
	 * @param playlist The current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified filename and broadcasts
	 * whether it was saved
	 *
	 * @param playlist The playlist
	 * @param filename The filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, is reported as ERROR_SAVING without touching
		// any file.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}

		else {
			setStatus(PlaylistStatus.SAVING);

			// The save reuses the loader field, so onDestroy and a cancel action also reach this
			// writer; onDestroy skips it while the status is SAVING so a write in progress is not
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);

				// Set save status
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the playlist status
	 *
	 * @param value The status to set
	 */
	private void setStatus(PlaylistStatus value) {
		// Every status change is persisted immediately, so the static is* queries reflect the
		// worker thread's progress.
		status = value;

		saveStatus("STATUS", value);
	}

	/**
	 * Gets the current playlist
	 *
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the playlist is currently being expanded
	 *
	 * @param context The context for the playlist
	 * @return Whether the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist is currently being loaded or expanded
	 *
	 * @param context The context for the playlist
	 * @return Whether the playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist is currently being saved or expanded
	 *
	 * @param context The context for the playlist
	 * @return Whether the playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Called when the service is being created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();	    	
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any running loader (unless saving) or expander
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load and an expansion
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * 
	 * For load, the following local broadcasts can be sent:
	 * 
	 * <dl>
	 * <dt>Success:</dt>
	 *     <dd>The playlist is set as the current playlist and "broadcast.PLAYLIST_LOADED" is broadcast
	 *     with the filename and playlist ID extras.</dd>
	 *     
	 * <dt>Not loaded:</dt>
	 *     <dd>If the playlist was not found, is stale or could not be read, "broadcast.PLAYLIST_NOT_LOADED"
	 *     is broadcast with the status and filename extras.</dd>
	 *     
	 * <dt>Cancelled or no filename:</dt>
	 *     <dd>"broadcast.ERROR" is broadcast with the status set to {@link PlaylistStatus#CANCELLED_LOADING}
	 *     or {@link PlaylistStatus#ERROR_LOADING} and the filename extra.</dd>
	 *  </dl>
	 *  
	 * For expand, the following local broadcasts can be sent:
	 *     
	 * <dl>
	 * <dt>Success:</dt>
	 *     <dd>The expanded playlist is set as the current playlist and "broadcast.PLAYLIST_EXPANDED"
	 *     is broadcast with the playlist ID extra. If requested, the playlist is then saved.</dd>
	 *     
	 * <dt>Cancelled:</dt>
	 *     <dd>"broadcast.ERROR" is broadcast with the status set to {@link PlaylistStatus#CANCELLED_EXPANDING}
	 *     and the playlist ID extra.</dd>
	 *     
	 * <dt>Error:</dt>
	 *     <dd>"broadcast.ERROR" is broadcast with the status set to {@link PlaylistStatus#ERROR_EXPANDING}
	 *     and the playlist ID extra, if there is a current playlist.</dd>
	 *  </dl>
	 *  
	 * For save, the current playlist is saved to the given filename and "broadcast.PLAYLIST_SAVED"
	 * is broadcast with the filename extra, or "broadcast.ERROR" with the status set to
	 * {@link PlaylistStatus#ERROR_SAVING} if it could not be saved.
	 *  
	 *	@param intent An {@link Intent} sent by {@link #startService(Intent)} or the system if restarting after its process was killed
	 *
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.LOAD".equals(action)) {		
        		// LOADING is stored first so isLoadingOrExpanding reports true for the whole
        		// request, including the early no-filename error.
        		setStatus(PlaylistStatus.LOADING);
            	
        		final String filename = intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day
				final long maxAgeMillisecs = intent.getLongExtra("plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist = null;
				
				// If no filename was specified
				if ((filename == null) || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		broadcastError(filename, null);            		
            	}
				
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

				    // Any of the three cancel signals set by onStartCommand turns the outcome into
				    // CANCELLED_LOADING, even if a playlist was already loaded.
				    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				    	if (playlist != null) {
					        if (playlist != null) {
					    		// Broadcast that the playlist was loaded
					        	Intent loadedIntent = new Intent();
								loadedIntent.setAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Save the current playlist
								currentPlaylist = playlist;
								
								// Add the filename and playlist ID
								loadedIntent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcaster.sendBroadcast(loadedIntent);
					        }   
				    	}
				    	else {
				    		Intent notLoadedIntent = new Intent();
					    	notLoadedIntent.setAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing was loaded: NOT_FOUND,
							// STALE or ERROR_LOADING.
							notLoadedIntent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", filename);
							
							broadcaster.sendBroadcast(notLoadedIntent);
				    	}
				    } else {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);

				        broadcastError(filename, null);
				    }
            	}
            }
            
            else if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.EXPAND".equals(action)) {
            	Playlist playlist = null;
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on the playlist most recently loaded, expanded or set; with
            	// none, ERROR_EXPANDING is broadcast with no ID.
            	Playlist baseList = currentPlaylist;

				String playlistId = null;
				
            	if (baseList != null) {
            		playlistId = baseList.id;
            		
            		String filename;
            		// Each resource ID defaults to 0 when absent; getStringArray throws
            		// Resources.NotFoundException for an ID that does not exist.
            		int filesResId = intent.getIntExtra("plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = intent.getIntExtra("plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResId = intent.getIntExtra("plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
            		
            		filename = intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME");
            		
            		// A null filename passes this test, so saving can be requested without one;
            		// savePlaylist then reports ERROR_SAVING.
            		boolean saveListAfterExpanding = !"".equals(filename) && 
            										 intent.getBooleanExtra("plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);      
            		
            		if (cancelled) {
    				    playlist = null;

    					 // Set expand cancelled status
    				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

    				    broadcastError(null, baseList.id);
            		}
            		
            		else if (baseList != null) {
                		Resources resources = getResources();
                		
                		if (resources != null) {
	    					expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
	    
	    					if (expander != null) {
	                    
				                // The four arrays are read from resources and handed together to
				                // addTracks.
				                String[] fileResIds = resources.getStringArray(filesResId);
				                String[] titles = resources.getStringArray(titlesResId);
				                String[] descriptions = resources.getStringArray(descriptionsResId);	
				                String[] trackTypes = resources.getStringArray(trackTypesResId);
				                
				                // Copy the details of the base playlist
				                expander.description = baseList.description;
				                expander.copyright = baseList.copyright;
				                expander.author = baseList.author;
				                expander.imageUrl = baseList.imageUrl;
				                
				                playlist = expander.addTracks(fileResIds, titles, descriptions, trackTypes).build();
				                
	    					}
                		}
            		}
    						
					if ((expander != null) && expander.isCancelled()) {
					    // Could not expand items into playlist, so set playlist to null
					    playlist = null;

					    // Set expand cancelled status
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					    broadcastError(null, playlistId);
					}	
		    			    		
					else {
						if (playlist != null) {
							// Set expand status
							setStatus(PlaylistStatus.EXPANDED);

		                    // The audio service receives the base playlist, not the expanded one.
		                    AudioService.onPlaylistExpanded(baseList);
							
				    		if (playlist != null) {
					    		// Broadcast that the playlist was expanded
					        	Intent expandedIntent = new Intent();
					        	expandedIntent.setAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Save the current playlist
								currentPlaylist = playlist;
								
								// Add the playlist ID
								expandedIntent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcaster.sendBroadcast(expandedIntent);
				    		}
						
					    	if (saveListAfterExpanding) {
					    		// The save runs after the EXPANDED broadcast, so receivers can see
					    		// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error for the
					    		// same request.
					    		savePlaylist(playlist, filename);
					    	}
						}
						
						else {
							
							// Set expand error status
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
            	}

            	else {
            		// There is no playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);

            		broadcastError(null, null);
            	}
            }

            else if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	// The current playlist at the time this intent is handled is saved, which includes
            	// any earlier expansion in the queue.
            	savePlaylist(currentPlaylist, intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME"));
            }

            else if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    
	/**
	 * Cancels the save, load or expand on the background thread when the cancel action is received
	 * @param intent An {@link Intent} sent by {@link #startService(Intent)} or the system if restarting after its process was killed
	 * @param startId A unique ID representing this specific request to start; 
	 * 				  use with {@link #stopSelfResult(int)}.	 				 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the queued work before it had run.
			if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels a running loader or expander again
				// unless a save is in progress.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
