/*
 * Runs a podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through TrackListAdapter, plays it through a bound AudioService and downloads episodes through a
 * bound AudioCacheService. onStart binds both services and registers four local broadcast
 * receivers, and onStop unbinds and unregisters them, so the service fields and receivers are only
 * live between those two calls. A playlist either comes straight from resource arrays or
 * round-trips through Podcast31730_PlaylistManager intents whose results come back as broadcasts.
 * setupTrackList and syncWithServicePlaylist then push it into the adapter and the audio service.
 * After each binding or playlist change, syncCache runs a background pass that matches cache
 * entries against files on disk and the current playback.
 */
package plato.quotes.dubapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener, episode-tap listener and context-menu builder for
 * TrackListAdapter. Row actions therefore come back here as a row position, and for context menus
 * as a group id that selects the action.
 */
public class Podcast31730 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.EpisodeClickListener, TrackListAdapter.ContextMenuListener  {

	/**
	 * Shared by every instance because it is static; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	static private  AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Static and false here, so every instance leaves the download and download-and-play entries
	 * out of buildTrackMenu.
	 */
	static private boolean downloadOptionEnabled = false;
	
	private View trackInfoView;
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once, and the share
	 * actions pass it to ThemeResolver.getAppName for their fallback text.
	 */
	int themeColor = -1;
	/**
	 * These track* strings hold the text shown in track info dialog 2. onPrepareDialog reads them,
	 * showTrackInfo writes them, and onSaveInstanceState/onCreate carry them across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll offset of the description ScrollView in dialog 2; it is captured only while
	 * the dialog is showing and is reapplied by a post after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched behind progress dialog 3. When it is non-null after a
	 * restore, onCreate treats the info flow as still pending.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose metadata fetch gave a null result, so isNewHtml
	 * can skip refetching it. Because the field is volatile, a write from one thread is seen by
	 * reads on others.
	 */
	volatile String lastBadHtml;
	private String statusText;
	
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
	 * answer. -1 in either field means nothing is pending, and every exit path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean configChanging;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
	 * entirely.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private AdapterSource cacheSource;
	
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int defaultMaskX = -536870913;
	private int defaultMaskY = -536870913;
	private int toolbarSwatch;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each *BindRequested flag is set before bindService and each *Bound flag in
	 * onServiceConnected. onStart checks both, so it never binds a second time while a connection
	 * is still pending; onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * All false here, so the ringtone, notification, alarm and share context actions and the
	 * toolbar share item are not offered unless these change.
	 */
	private boolean ringtoneOptionEnabled = false;
	private boolean notificationOptionEnabled = false;
	private boolean alarmOptionEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuShown = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity; task callbacks post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Row index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed by whichever
	 * comes first, the audio connection or setupTrackList, and takes precedence over
	 * autoPlayFirst.
	 */
	private int autoPlayTrack = -1;
		
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service rather than the service itself, so
			// audioService is null-checked below before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	audioBound = true;
        	if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is logically the same,
				// that instance is adopted so its current index and state carry over. If the
				// service holds nothing, ours is installed. A different non-empty playlist in the
				// service is left alone and ours stays local.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
				}
				// Runs after the playlist decision so the cache pass sees the service's current
				// item.
				syncCache();
        		// Both auto-play flags are cleared after use so a later reconnect does not start
        		// playback again.
        		if (autoPlayTrack >= 0) {
    				playTrack(autoPlayTrack);
    				autoPlayTrack = -1;
    				autoPlayFirst = false;
        		} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
        		}
			}
        	// Rebuilds the menu so onPrepareOptionsMenu recomputes goto_current_track now that
        	// audioService is known.
        	supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only the flag is cleared; audioService keeps its last reference until onDestroy.
        	audioBound = false;
        }
    };

	/**
	 * Handles the playlist manager's broadcasts, swapping the loaded or expanded playlist into the
	 * screen and, when allowed, into the audio service.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is reassigned, so it compares against the old
				// playlist. It is true only if the service is bound and either holds no playlist
				// or holds the same one; a service busy with another playlist is not taken over.
				boolean shouldReplaceAudioServicePlaylist
						= !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat is forced OFF and shuffle taken from getShuffleMode, whatever the loaded
				// file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast31730_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's selection and playback state into the new instance
					// before the list and the service see it.
					syncWithServicePlaylist(playlist);
					setupTrackList();
					// Saved here after a load so the forced modes are persisted; the expand path
					// below does not save because refreshPlaylist already asks the manager to save
					// after expanding.
					savePlaylist();
					if (shouldReplaceAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the playlist is rebuilt from the resource arrays
				// through the expand path.
				refreshPlaylist();
			} else if ("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldReplaceAudioServicePlaylist
						= !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast31730_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupTrackList();
					if (shouldReplaceAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops on every EXPANDED broadcast, even when no playlist could be
				// read.
				hideRefreshProgress();
			} else if ("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action is required
			} else if ("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
			} else if ("plato.quotes.dubapps.SetRingtoneService.ERROR".equals(action)) {
			
			}
		}
	
	}
	
	/**
	 * Receives player broadcasts but drops every one unless the audio service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying())
				return;
			if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
				int type = intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
				// A state change redraws all rows so each row's playback indicator matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is nulled in onStop, so position updates are ignored while the screen is
				// stopped.
				if (seekBar != null) {
					int position = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			
			} else if ("plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
			
			} else if ("plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// Errors replace the title text through showStatus, which also keeps the text for
				// recreation.
				String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
				if (message != null)
					showStatus(message);
			}
		}

	}
	
	/**
	 * Receives cache service broadcasts and refreshes rows or shows messages for this playlist's
	 * items.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// The deletion toast appears only when the deleted uri belongs to this
						// playlist.
						int index = playlist.indexOfUri(fromUri);
						if (index != -1) {
							Toast.makeText(Podcast31730.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
				// Only the two cache files this screen uses trigger a resync; loads of other cache
				// files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31730_cache.dat"))) {
					syncCache();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do for now
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast31730.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}

	}
	
	/**
	 * On connect it selects the shared cache file, then folds this screen's own cache file into
	 * it. That order makes the shared file the target of the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast31730_cache.dat");
			// Marks the service playlist as changed when it is this screen's, so the service sees
			// the updated cache.
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						audioService.setPlaylistChanged(true);
					}
				}
			}
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The adapter loses its cache source here, but cacheService itself is only cleared in
			// onStop.
			cacheSource = null;
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((AdapterSource) null);
			}
		}
	};
	
	/**
	 * Each run applies the current blinkVisible value and then flips it. Starting from false, the
	 * time view goes INVISIBLE, then VISIBLE, and so on.
	 */
	private BlinkHelper blinker = new BlinkHelper(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
		);

	/**
	 * Posts itself again one second later only while the service reports playing, so the loop
	 * stops on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable () {
		public void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Raw AsyncTask that returns Boolean.TRUE when any cache entry was changed; onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
	
		public CacheSyncTask() {
			super();
		}
	
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// The cache service is read once, so clearing the field in onStop cannot affect a running sync.
			final AudioCacheService cacheService = Podcast31730.this.cacheService;
			// Does nothing without both a playlist and a cache service. Without an audio service,
			// only the file-availability part below runs.
			if (playlist != null && cacheService != null) {
				boolean retainDownloadedFiles = CachePreferences.retainDownloadedFiles();
				boolean downloadNewFiles = CachePreferences.downloadNewFiles();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist, AudioItem.empty() is used so that isSameItem matches
					// no row and no item counts as current.
					AudioItem currentAudioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Checks isCancelled between items, so a cancel from onStop stops the loop
					// partway.
					for (int index = 0; index < count && !this.isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null)
							continue;
						String from_uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameItem(currentAudioItem);
						if (cacheService.hasItem(from_uri)) {
							CacheItem item = cacheService.getItem(from_uri);
							// An item stays available only when the retain preference is on and
							// its file still exists. For example, with retain off, every available
							// item is marked unavailable and changed becomes true.
							if (item.available) {
								if (!(retainDownloadedFiles && isCachedFileAvailable(item.fileName))) {
									cacheService.setItemAvailable(from_uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (retainDownloadedFiles && isCachedFileAvailable(item.fileName)) {
									cacheService.setItemAvailable(from_uri, true);
								} else {
									cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The status comes from the item fetched at the top of this iteration.
							CacheItem.CacheState status = item.state;
							// Queued entries start downloading only when the download-new-files
							// preference is on, and never for local items or live streams.
							if (downloadNewFiles && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									cacheService.downloadWithAutoplay(audioItem.uri, false);
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on anything but the service's
								// current item of this playlist is turned into STOPPED.
								if (!samePlaylist || !isCurrent) {
									cacheService.setItemStatus(from_uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Reflect the audio service playback state on the current item
						if (samePlaylist && isCurrent) {
		 					// Applied whether or not the cache already had an entry for the item.
		 					// Playing maps to STREAMING or PLAYING depending on the service; a
		 					// stopped service leaves the status as it is.
		 					if (audioService.isPlaying()) {
		 						cacheService.setItemStatus(from_uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setItemStatus(from_uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int index = 0; index < count && !this.isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null)
							continue;
						String from_uri = audioItem.uri;
						if (cacheService.hasItem(from_uri)) {
							CacheItem item = cacheService.getItem(from_uri);
							if (item.available) {
								if (!(retainDownloadedFiles && isCachedFileAvailable(item.fileName))) {
									cacheService.setItemAvailable(from_uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (retainDownloadedFiles && isCachedFileAvailable(item.fileName)) {
									cacheService.setItemAvailable(from_uri, true);
								} else {
									cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
		}
	
		@Override
		protected final void onCancelled() {
	
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// A task cancelled after its background work finished skips the redraw.
			if (this.isCancelled())
				return;
			boolean changed = (Boolean)result;
			if (changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	};
	
	private CacheSyncTask cacheSyncTask;

	/**
	 * Each call starts a new task and replaces the reference, so onStop can only cancel the most
	 * recent one.
	 */
	private void syncCache() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks for the file at the cache service's path.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private void setCurrentTime(String time) {
		// The view is looked up lazily and kept for later calls.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Wraps createPlayIntent for the cache service's autoplay after a download; the caller
	 * supplies the request code.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
    	return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds a PLAY intent for the podcast player type. It carries the track index, the playlist
	 * id, the manager's action prefix, an optional title and a pending intent for the manager's
	 * load action on the saved JSON file. That pending intent gets a fresh RequestCodes.next()
	 * code so Android keeps it distinct from earlier ones.
	 */
	static private Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast31730_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty())
			intent.putExtra("plato.quotes.dubapps.extra.TITLE", trackTitle);
		Intent playlistLoadIntent = Podcast31730_PlaylistManager.createLoadIntent(context, "Podcast31730_playlist.json");
		intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
		return intent;
	}
	
	/**
	 * Composes "title (artist, album, date) uri" from whichever parts are non-empty, then wraps it
	 * in the listening_to string. For example, title "Intro", artist "Art" and album "Alb" with no
	 * date give "Intro (Art, Alb) " plus the uri. Without a title, only the uri is used, and an
	 * item with neither gives an empty label.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				trackLabel = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String releaseDate = audioItem.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
				if (hasArtist || hasAlbum || hasReleaseDate) {
					trackLabel += " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasReleaseDate) {
							Date parsedDate = DateParser.parse(releaseDate);
							// Dates are shown abbreviated as date only, in the device locale.
							trackLabel += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						trackLabel += album;
						if (hasReleaseDate) {
							Date parsedDate = DateParser.parse(releaseDate);
							trackLabel += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						if (hasReleaseDate) {
							Date parsedDate = DateParser.parse(releaseDate);
							trackLabel += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					trackLabel += ")";
				}
				if (trackLabel.length() > 0)
					trackLabel += " ";
				trackLabel += audioItem.uri;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				trackLabel = audioItem.uri;
			}
		}
		trackLabel = getString(R.string.listening_to, trackLabel);
		return trackLabel;
	}
	
	/**
	 * Stores the request as pending. If storage write permission is already granted, it maps type
	 * 1, 2 or 3 to the RingtoneManager constant, calls setAsRingtone at once and clears the
	 * pending fields. Otherwise it asks for permission, showing a rationale dialog first when
	 * Android advises one. The ringtone type doubles as the request code, which
	 * onRequestPermissionsResult switches on.
	 */
	private void requestStoragePermission(final int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
				case 1:
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
			return;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    showConfirmDialog(getString(R.string.file_save_permission_request),
		    	new DialogInterface.OnClickListener() {
			    
			    	public void onClick(DialogInterface dialog, int which) {
			            switch (which) {		                
			                case DialogInterface.BUTTON_POSITIVE:
			                    // User agreed so prompt for the permission
								ActivityCompat.requestPermissions(Podcast31730.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
			                    break;
			                    
			                case DialogInterface.BUTTON_NEGATIVE:
			                    pendingPermissionType = -1;
								pendingPermissionIndex = -1;
			                    break;
			                    	                    
			                default:
			    				pendingPermissionType = -1;
								pendingPermissionIndex = -1;
			                    break;
			            }	        
			        }
			    },
			    new DialogInterface.OnCancelListener()
			    {
			    	public void onCancel(DialogInterface dialog)
			    	{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
			    	}
			    });
		} else {
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
		}
	}
	
    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis.
     * Nothing is returned here; the result reaches this screen only through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("plato.quotes.dubapps.Podcast31730.PlaylistManager.action.LOAD", null, this, Podcast31730_PlaylistManager.class);
		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast31730_playlist.json");
		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	
	/**
	 * Clears the task and item first so a later onSaveInstanceState does not persist a finished
	 * fetch. The UI work is then posted to the handler, where progress dialog 3 is removed and
	 * info dialog 2 shown. Artist, album and year are always blanked; only the title, the listener
	 * statistics and the description carry data.
	 */
	private void showTrackInfo(final AudioItem audioItem, final AudioItemResult audioItemResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					
					String shoutcast = "";
					
					// AudioItemResult.empty() is compared by reference, so only that instance or
					// null takes the title-only branch.
					if (audioItemResult != null && audioItemResult != AudioItemResult.empty()) {
						String separator = System.getProperty("line.separator");
						// A non-empty song title is appended after two line separators. For
						// example, "Show" with song "Tune" becomes "Show", a blank line, then
						// "Tune".
						trackTitle = audioItemResult.getSongTitle().length() > 0 ? audioItem.title + separator + separator + audioItemResult.getSongTitle() : audioItem.title;
						shoutcast = getString(audioItemResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, audioItemResult.currentListeners, audioItemResult.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, audioItemResult.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, audioItemResult.maxListeners) + separator +
							getString(R.string.metadata_bitrate, audioItemResult.bitrate);
					} else {
						trackTitle = audioItem.title;
					}
					
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					Analytics.logLegacyEvent("Podcast", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * Applies the mode to the service and playlist and stores its name under REPEAT_MODE with a
	 * synchronous commit. A non-empty message is shown through one kept Toast, re-texted so fast
	 * taps replace the text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("plato.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	private boolean isNewHtml(String url) {
		// False for a null url, and for the url recorded in lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}
	
	/**
	 * Stores the request as pending and asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult then continues with the
	 * storage permission step. Any other answer clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = trackIndex;
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
	    	new DialogInterface.OnClickListener() {
		    
		    	public void onClick(DialogInterface dialog, int which) {
		            switch (which) {		                
		                case DialogInterface.BUTTON_POSITIVE:
		                    // User agreed so open the system settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:plato.quotes.dubapps"));
							startActivityForResult(intent, 50);
		                    break;
		                    
		                case DialogInterface.BUTTON_NEGATIVE:
		                    pendingPermissionType = -1;
							pendingPermissionIndex = -1;
		                    break;
		                    	                    
		                default:
		    				pendingPermissionType = -1;
							pendingPermissionIndex = -1;
		                    break;
		            }	        
		        }
		    },
		    new DialogInterface.OnCancelListener()
		    {
		    	public void onCancel(DialogInterface dialog)
		    	{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
		    	}
		    });
	}

	private void showStatus(final String status) {
		// Kept in statusText so onSaveInstanceState can restore it after recreation.
		statusText = status;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(status);
	}

	/**
	 * Hands newPlaylist to the service while keeping its selection and playback state. If the
	 * service holds a different logical playlist, nothing is changed and it returns early.
	 * Otherwise the selection is the service playlist's current index, unless that is -1 or points
	 * at an item other than the service's current item. In that case it is searched in newPlaylist
	 * by item, then by uri. A service with no playlist just receives newPlaylist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.isIdentical((Object) playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
						return;
					int selection = currentPlaylist.getCurrentIndex();
					if (selection == -1 || !AudioItem.areSame(currentPlaylist.getItem(selection), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selection = newPlaylist.indexOf(currentItem);
							if (selection == -1)
								selection = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							selection = -1;
						}
					}
					if (newPlaylist.isValidIndex(selection)) {
						newPlaylist.setCurrentIndex(selection);
					}
				}
				// The service's playback state is copied so rows and menus reflect what is
				// actually playing.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Does nothing beyond setting the playlist index unless the adapter has an item at trackIndex
	 * and the service is bound. A saved cache progress of 0 or more is sent as SEEK_TO so playback
	 * resumes there. titleView is cleared so the next status lookup finds the view again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int progress = cacheService.getProgress(audioItem.uri);
				if (progress >= 0)
					intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", progress);
			}
			startService(intent);
			titleView = null;
			// Binding with the same intent covers the case where the service was started before
			// this screen had connected.
			if (!audioBound) {
				audioBindRequested = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony present when the type is a ringtone. Only then does
		// SetRingtoneService receive the item, the playlist folder and the type. Each failed check
		// shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);				
						intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("plato.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {			
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types that the
	 * callers pass.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return name;
	}

	private static String getEventName() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

@Override
public void onBackPressed() {
	super.onBackPressed();
	}

/**
 * Seeds the manager with an empty playlist carrying this screen's id, modes and episode activity.
 * It then asks the manager to expand it from the resource arrays and save the result. The spinner
 * shown here is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
 */
private void refreshPlaylist() {
	Intent intent = new Intent("plato.quotes.dubapps.Podcast31730.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast31730_PlaylistManager.class);

	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.id = "Podcast31730/podcast_playlist_3";
	builder.source = Playlist.PlaylistSource.MANUAL;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.detailActivityClassName = "plato.quotes.dubapps.Podcast31730_Episode";
	Podcast31730_PlaylistManager.setCurrentPlaylist(builder.build());

	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31730_track_files);
	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31730_track_titles);
	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31730_track_descriptions);
	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31730_track_types);
	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast31730_playlist.json");
	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	
	showRefreshProgress();
}

/**
 * Creates the adapter on first call and only updates it afterwards. It then restores the scroll
 * position and may auto-play, but only when the service is bound and either stopped or paused on
 * another playlist, so an active session is never interrupted. autoPlayTrack is cleared even when
 * playback was not started; autoPlayFirst only when the service is bound.
 */
private void setupTrackList() {
	if (recyclerView == null)
		return;
	if (recyclerView.getAdapter() == null) {
		RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast31730);
		recyclerView.setAdapter(adapter);
	} else {
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
			if (cacheService != null) {
				adapter.setCacheSource(cacheService);
			}
		}
	}
	restoreScrollPosition();
	if (playlist != null) {
		if (audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns early and leaves autoPlayFirst as it
				// is.
				return;
			}
			autoPlayFirst = false;
		}
	}
}
	
/**
 * Supplies the shuffle mode applied to every playlist built, loaded or expanded here.
 */
private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	if (shuffleMode == null) {
		if (playlist != null)
			shuffleMode = playlist.shuffleMode;
		else if (audioService != null)
			shuffleMode = audioService.getShuffleMode();
		else
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	}
	return shuffleMode;
}
	
private void restoreScrollPosition() {
	// The index comes from this activity's own preferences and defaults to row 0.
	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
	if (preferences != null) {
		int listIndex = preferences.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}
}

private void saveScrollPosition() {
	if (layoutManager != null) {
		// -1 means no row is fully visible, for example during a fast scroll, so row 0 is stored
		// instead.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					// The player state name and current track are stored next to the list index.
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}	
	}
}

private boolean isPlaylistPlaying() {
	// True when the service holds this playlist, whether it is playing, paused or stopped.
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

private boolean canWriteSettings() {
    // From Android 6.0 the WRITE_SETTINGS permission has to be checked at runtime
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return Settings.System.canWrite(this);
    }
    else {
        return true;
    }
}

private boolean hasTelephony() {
	// A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
		return true;
	} else {
		return false;
	}
}

private static boolean isExternalStorageMounted() {
	String storageState = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(storageState)) {
		return true;
	} else {
		return false;
	}
}

private void showRefreshProgress() {
	// Expands the refresh item's action view when the menu exists; otherwise it records the
	// request for onCreateOptionsMenu.
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = false;
	} else {
		startProgressWhenReady = true;
	}
}

private void hideRefreshProgress() {
	if (refreshMenuItem != null)
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	startProgressWhenReady = false;
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
		// Return from the write-settings screen. If the permission was granted and a request is
		// pending, the flow continues with the storage permission; otherwise the pending request
		// is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;
		default:
			break;
	}
	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Handles the player buttons. Play sends the playlist's current index, or 0 without a playlist.
 * Prev and next go through the service when it holds this playlist, and otherwise only move the
 * local selection and redraw the rows.
 */
@Override
public void onClick(View view) {
	if (view != null) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast31730");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
			// OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
}

private void savePlaylist() {
	// The playlist is placed in the manager before the SAVE intent starts, so the manager saves
	// this instance.
	Intent intent = new Intent("plato.quotes.dubapps.Podcast31730.PlaylistManager.action.SAVE", null, this, Podcast31730_PlaylistManager.class);
	intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast31730_playlist.json");
	Podcast31730_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

@Override
public final void openEpisode(int trackIndex) {
	// Negative positions, such as a row with no adapter position, are ignored.
	if (trackIndex < 0) return;

	Intent intent = new Intent(this, Podcast31730_Episode.class);
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	intent.putExtra("TRACK_INDEX", trackIndex);
	// The playlist reaches the episode screen through the manager's static current playlist, not
	// through the intent.
	Podcast31730_PlaylistManager.setCurrentPlaylist(playlist);

	// The episode screen opens through ActivityLauncher after AdLoader.showInterstitial.
	AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
}

/**
 * Each entry's item id is the row position and its group id selects the action, and
 * onContextItemSelected reads both back. Remote items that are not downloaded get download,
 * stream, pause, stop and rewind entries. Local or downloaded items get play, pause, stop, rewind
 * and delete entries. Nothing but share is added when no cache service is bound.
 */
@Override
public final void buildTrackMenu(ContextMenu menu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null) {
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isDownloaded(audioItem.uri)) {
				if (downloadOptionEnabled) {
					String from_uri = audioItem.uri;
					boolean enabled = false;
					if (cacheService != null) {
						CacheItem.CacheState status = cacheService.getItemStatus(from_uri);
						// Download entries are offered only when the item is not queued,
						// downloading, downloaded or playing. Download-and-play is also hidden
						// while the item streams.
						enabled = status != CacheItem.CacheState.QUEUED;
						enabled = enabled && status != CacheItem.CacheState.DOWNLOADING;
						enabled = enabled && status != CacheItem.CacheState.DOWNLOADED;
						enabled = enabled && status != CacheItem.CacheState.PLAYING;
					}
					if (enabled) {
						if (cacheService.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = cacheService != null && cacheService.getItemStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
				if (isDownloading)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

				boolean streamEnabled = false;
				if (cacheService != null) {
					CacheItem.CacheState status = cacheService.getItemStatus(audioItem.uri);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					streamEnabled = status != CacheItem.CacheState.STREAMING;
					streamEnabled = streamEnabled && status != CacheItem.CacheState.DOWNLOADING;
					streamEnabled = streamEnabled && status != CacheItem.CacheState.DOWNLOADED;
					streamEnabled = streamEnabled && status != CacheItem.CacheState.PLAYING;
				}
				if (streamEnabled) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				// A row counts as selected only when the service holds this playlist and the row
				// is its current index.
				boolean isSelected = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isSelected && audioService.isPlaying())
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				if (isSelected && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean isSelected = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// For local items, the playlist's stored state decides the entries: play unless
				// the row is selected and playing, pause while playing or preparing, stop unless
				// stopped.
				AudioService.PlaybackState status = playlist.state;
				if (!isSelected || status != AudioService.PlaybackState.Playing)
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				if (isSelected) {
					if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing)
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					if (status != AudioService.PlaybackState.Stopped)
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				if (audioItem != null && cacheService.isDownloaded(audioItem.uri))
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}
	
/**
 * Dispatches on group id, with the row position as item id. An item id of -1 and unknown groups go
 * to the superclass. Every known group returns true, even when its option is disabled and nothing
 * happens.
 */
@Override
public boolean onContextItemSelected(final MenuItem item) {
	int id = item.getItemId();

	if (id == -1)
		return super.onContextItemSelected(item);

	int groupId = item.getGroupId();
	AudioItem audioItem;
	Intent intent;
	switch (groupId) {
		case 1:
			// Ringtone
			if (ringtoneOptionEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		case 2:
			// Notification
			if (notificationOptionEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		case 3:
			// Alarm
			if (alarmOptionEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		case 4:
			// Share
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String trackLabel = buildTrackLabel(audioItem);
						if (trackLabel.length() == 0)
							trackLabel = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			// Info
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				// Builds a pending play intent so playback starts when the download ends. The
				// request goes to the bound cache service, or through an intent with the AUTOPLAY
				// extras when the service is unbound.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pending = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
					if (pending != null) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, pending);
						} else {
							intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
							intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
							intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", pending);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast31730");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Without a bound cache service the download is started through an intent, so
					// it works while the service is unbound.
					if (cacheService == null) {
						intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
						intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadWithAutoplay(audioItem.uri, false);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Play
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast31730");
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean isDirty = false;
				// For the current track of this playlist, the player seeks to 0 and the cache
				// value is reset. Other rows only get the cache value reset. The list is redrawn
				// only when something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(id), 0);
					}
					isDirty = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(id), 0);
					isDirty = true;
				}
				if (isDirty) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (cacheService == null) {
						intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
	}
	return true;
}
	
	/**
	 * Restores the dialog and menu state from the bundle, reads the auto-play extra, then obtains
	 * the playlist. If the manager is already loading or expanding, no second request starts and
	 * only the spinner is shown during an expand. An expandable playlist is loaded from its saved
	 * file. Otherwise the playlist is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast31730_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		Intent intent;
		
		if (themeColor == -1)
			themeColor = ThemeResolver.resolveThemeId(this);

		// Set when dialog 2 was showing or a track info fetch was pending before recreation.
		boolean showatti = false;
		if (savedInstanceState != null) {
			showatti = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showatti;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showatti = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatus(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;
		
		if (Podcast31730_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Expandability is recomputed only on a fresh start; after recreation the value
				// restored from the bundle is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31730_track_types, R.array.Podcast31730_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast31730_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31730_track_types, R.array.Podcast31730_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a max age of 0 while track info is showing or pending, and 86400000 ms
				// (24 hours) otherwise.
				loadPlaylist(showingTrackInfo || showatti ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast31730/podcast_playlist_3";
				Playlist.PlaylistExpander playlistBuilder = builder.addTracks(
					this,
					R.array.Podcast31730_track_files,
					R.array.Podcast31730_track_titles,
					R.array.Podcast31730_track_descriptions,
					R.array.Podcast31730_track_types
				);
				playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.detailActivityClassName = "plato.quotes.dubapps.Podcast31730_Episode";
				playlist = playlistBuilder.build();
				setupTrackList();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is stored once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Dialog 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog;
	 * both closing paths clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
	 * cancelling it cancels the running info task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Podcast31730.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon only when shareMenuShown is set;
		// otherwise it is removed.
		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping refreshMenuItem lets showRefreshProgress reach the item later. A request
		// recorded before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels any info fetch and drops the service reference before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so setupTrackList can restore it when the
				// expanded playlist arrives.
				saveScrollPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast31730");
				Analytics.logLegacyEvent("Podcast", "Refresh", null);
				consumed = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int selection = playlist.getCurrentIndex();
					if (samePlaylist && selection != -1) {
						intent = new Intent(this, Podcast31730_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", selection);
						Podcast31730_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						consumed = true;
					}
				}
				// goto_current_track is always consumed; a toast explains when the service holds
				// another playlist or no row is selected.
				if (!consumed)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			case R.id.share:
				// Get the track string, track site string, or prompt string
				String shareText = "";
				// The service's now-playing text and the current item's uri are preferred. A
				// current row of this playlist comes next. The app name in listening_to is the
				// last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					boolean hasValidTrack = trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track));
					if (hasValidTrack) {
						shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1)
						shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change recreates the activity.
		configChanging = false;
	}

	
	/**
	 * For dialog 2, each of the five sections shows its heading, line and text only when its
	 * string is non-empty, and hides all three otherwise. For dialog 3, it starts the fetch
	 * matching the item type. Live streams skip fetching for the uri in lastBadHtml.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					TextView titleText = null;
					View headingView = null;
					View lineView = null;
					TextView textView = null;
					if (trackInfoView != null) {
						titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
						}
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						lineView = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackArtist != null && trackArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackAlbum != null && trackAlbum.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackYear != null && trackYear.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackShoutcast != null && trackShoutcast.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackDescription != null && trackDescription.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the dialog has laid out its
									// text.
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
									public void onResult(AudioItemResult audioItemResult) {
										if (audioItemResult != null) {
											lastBadHtml = null;
											showTrackInfo(audioItem, audioItemResult);
										} else {
											// A null result marks this uri in lastBadHtml, so the
											// next request shows the dialog without fetching.
											lastBadHtml = audioItem.uri;
											showTrackInfo(audioItem, AudioItemResult.empty());
										}
									}
								};
							MetadataLoadTask task = new MetadataLoadTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {audioItem.uri});
						} else {
							showTrackInfo(audioItem, AudioItemResult.empty());
						}
					} else {
						trackInfoItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								public void onResult(AudioItemResult audioItemResult) {
									showTrackInfo(audioItem, audioItemResult != null ? audioItemResult : AudioItemResult.empty());
								}
							};

						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String location = audioItem.uri;
								String folder = playlist != null ? playlist.audioFolder : null;
								// A non-empty playlist folder is prefixed: folder "audio" and uri
								// "ep1.mp3" open the asset "audio/ep1.mp3".
								if (folder != null && !"".equals(folder)) {
									location = folder + "/" + location;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(location)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Podcast31730.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {audioItem.uri});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								Toast.makeText(Podcast31730.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.logLegacyEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist and a row is
	 * selected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null) {
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int selection = playlist.getCurrentIndex();
					if (samePlaylist && selection != -1) {
						enabled = true;
					}
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types from requestStoragePermission. The pending
	 * fields are cleared afterwards whether permission was granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * For expandable playlists it resets AdLoader, then resumes what the manager last reached:
	 * EXPANDED starts a fresh expand, and SAVED reloads the saved file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast31730_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
	
	super.onResume();
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change, not a real stop, is recreating the activity.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while dialog 2 is showing; otherwise the stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()  {
		super.onStart();
	
		// Reads the play mode preference on every start.
		playerType = PodcastPreferences.getPlayMode(this);
	
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// Binds the audio service with the podcast player type; the service is not started
			// here, so play actions start it later.
			Intent intent = new Intent("plato.quotes.dubapps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds. On a later start with the binding still live, the cache files are switched
			// and merged again instead.
			startService(intent);
			this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast31730_cache.dat");
		}
		
		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so receivers are never registered twice.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}

		}
			
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("plato.quotes.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("plato.quotes.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
	
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("plato.quotes.dubapps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("plato.quotes.dubapps.Podcast31730.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves only when the manager is neither saving nor expanding, so this does not overlap a
		// save already requested after expanding.
		if (playlistExpandable && !Podcast31730_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter is detached from the cache before the cache is saved and unbound.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((AdapterSource) null);
		}
		
		// The cache is saved while cacheService is still set; the field is only cleared after
		// unbinding.
		AudioCacheService.saveCache(this, cacheService);
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so the receivers and progress runnable stop updating a stopped
		// screen, and the spinner is collapsed.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int colorIndex) {
		// -1 leaves the previous swatch in place.
		if (swatch != -1)
			toolbarSwatch = swatch;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public String getParentClassNamesArray()[] {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31730_activity_title);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Checks through the shared static helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Inflates the shared audio_main layout, which contains the RecyclerView, ad area and
		// player views used here.
		setContentView(R.layout.audio_main);
	}
}
