/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and menus for streaming, downloading and deleting the episode's audio. In onStart
 * the activity binds to AudioService, which plays audio, and to AudioCacheService, which holds
 * downloads, saved positions and cache states. It also registers three local broadcast receivers;
 * onStop saves the cache and releases the services and receivers. The fields playlist and
 * trackIndex are the shared state: loadTrack sets them, getCurrentUri derives the episode URI from
 * them, and most handlers drop any broadcast whose URI or playlist index does not match. Playback
 * starts through startService intents that carry the track index, player type 2 and the slider
 * position, and every slider move is also written back to the cache with setItemSize, so a later
 * visit can restore it.
 */
package plato.quotes.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1585851976_c394e77a76_Episode extends AndromoActivity {
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key whether a parent
	 * screen can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/*
	 * Constants
	 */
	private static final String DOWNLOAD_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Per-activity cache file. Each time the cache service is used, this file is merged into the
	 * shared download cache through mergeAndDelete. LOADED broadcasts naming either file refresh
	 * the menu.
	 */
	private static final String LOCAL_CACHE_FILENAME = "Podcast_1585851976_c394e77a76_cache.dat";
	/**
	 * Gates the download entries of the context menu and the download, cancel and delete entries
	 * in onPrepareOptionsMenu. Being static, it is shared by every instance and starts as false.
	 */
	private static boolean cacheEnabled;

	/**
	 * Identifier of the data source
	 */
	int sourceId = -1;
	/**
	 * Index of the current track
	 */
	private int trackIndex = -1;

	/*
	 * Menu items
	 */
	private MenuItem gotoCurrentItem;
	/**
	 * These menu references are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists, so every user checks them for null before toggling visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * When false, onCreateOptionsMenu removes the share entry from the inflated menu.
	 */
	private boolean showShareItem = false;

	/**
	 * Play mode
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/** Current playlist */
	private Playlist playlist;

	/*
	 * Services
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop. Null
	 * means not bound, so nearly every caller checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop. Without
	 * it, cache status reads fall back to NONE, and menu actions either send intents to the
	 * service or do nothing.
	 */
	private AudioCacheService audioCacheService;

	/*
	 * Broadcast receivers
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles playback broadcasts. State changes update the buttons, blinking and status only
		 * when the service plays this activity's player type and is on the shown track. Position
		 * updates apply only to the current URI, and track changes reload the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The STATE extra is parsed with PlaybackState.valueOf, so it must be the exact name
			// of an enum constant.
			if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				// Update buttons based on the state of the playlist and whether the player is active and currently playing
				final String state = intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
				// 2 is the player type this activity puts in every intent it sends and sets on the
				// service. Broadcasts for any other type fall to the else branch and reset the
				// screen.
				final int playerType = intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("plato.quotes.dubapps.extra.CURRENT_ITEM");
				// Ensure the current item belongs to this activity
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {

					// valueOf throws if the STATE extra is missing or is not a constant name, so
					// the sender must always include it.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					// If the track is playing, make sure the buttons are
					// showing the pause button
					updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

					// While playing, setupSeekBar reloads the duration and position and restarts
					// the one-second updater. The status prefers the cache's own state: an item
					// the cache marks STREAMING shows STREAMING, and one marked NONE shows
					// PLAYING.
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startBlink();
						final String uri = getCurrentUri();
						CacheItem.CacheState status = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
						updateStatusText(status);
						updateGotoItem();
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// Paused: the blinking stops so the frozen time stays steady, and the
						// status is forced to PAUSED regardless of the cache.
						stopBlink();
						CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
						updateStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						// Stopped: the slider returns to zero and the status falls back to
						// STOPPED, which updateStatusText renders as an empty line, unless the
						// cache holds another state.
						resetProgress();
						startBlink();
						final String uri = getCurrentUri();
						CacheItem.CacheState status = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
						updateStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						// Preparing shows "buffering" only for remote items that are not already
						// downloaded, or when the cache is unbound, because a downloaded file
						// needs no network buffering.
						startBlink();
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					// The broadcast belongs to another player type or another track, so this
					// screen shows the idle look: zero progress, play button and a blinking time.
					resetProgress();
					updatePlayButtons(false);
					startBlink();
				}
			} else if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only when the FILE extra matches the shown track's URI,
				// so another episode playing in the background leaves this slider alone.
				final String file = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
				if (isCurrentItem(file)) {
					final int seekPosition = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// getSeekBar assigns the seekBar field as a side effect, so the field is
						// non-null inside this block.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					// Storing each reported position with setItemSize makes the cache's progress
					// value act as the resume point that restoreProgress and setupSeekBar later
					// read.
					if (audioCacheService != null) {
						// Update the saved position in the cache
						audioCacheService.setItemSize(file, seekPosition);
					}
				}
			} else if ("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 is the default when the extra is missing; loadTrack ignores indexes for which
				// the playlist returns no item.
				final int currentIndex = intent.getIntExtra("plato.quotes.dubapps.extra.TRACK_INDEX", -1);
				// Reload only when the service moved to a different index than the one shown, in
				// this playlist.
				if (currentIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(currentIndex);
				}
			} else if ("plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// The ERROR status is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Tracks download progress and outcome for the shown episode. Every branch first compares
	 * FROM_URI with getCurrentUri and ignores other downloads.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update the status bar with download progress
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final long progress = intent.getLongExtra("plato.quotes.dubapps.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("plato.quotes.dubapps.extra.TOTAL_BYTES", 0);
					// When the total size is known (total > 0), an "x of y" message and a progress
					// bar are shown. When it is 0, as for an unknown length, only the bytes
					// received so far are shown and the bar is left unchanged.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatDownloadProgress(
								context,
								progress,
								total,
								context.getString(R.string.downloading_x_of_y_bytesize)
						));

						// ProgressBar takes int values, so both byte counts go through
						// TimeFormatter.toProgressValue before becoming max and progress.
						final int kilobytesProgress = TimeFormatter.toProgressValue(progress);
						final int kilobytesTotal = TimeFormatter.toProgressValue(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(kilobytesTotal);
							downloadProgress.setProgress(kilobytesProgress);
							// The bar hides itself once progress reaches the total, so a finished
							// download leaves no full bar behind.
							downloadProgress.setVisibility((kilobytesProgress < kilobytesTotal) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatDownloadSize(
								context,
								progress,
								context.getString(R.string.downloading_x_bytesize)
						));
					}

					// The download state may have changed the download and cancel entries;
					// updateMenuItems invalidates the menu only if a visibility actually changed.
					updateMenuItems();
				}
			} else if ("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Reset status message and download menu items
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				// Cancelling clears the status to CANCELLED and hides the bar, which would
				// otherwise stay at its last value.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("plato.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				// Show error message
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message format;
					// otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the shown episode: cache file loads, download start and
	 * finish, deletion, cancellation, errors and status changes, all refreshing the status line
	 * and menu entries.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files this activity uses trigger a refresh; loads of
					// other cache files are ignored.
					if (fileName.equals(DOWNLOAD_CACHE_FILENAME) || fileName.equals(LOCAL_CACHE_FILENAME)) {
						// A cache file has been loaded
						updateMenuItems();
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Make sure the right menu items are enabled
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// ALREADY_IN_CACHE is treated exactly like a completed download.
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					// Store the player's current position along with DOWNLOADED so the downloaded
					// copy resumes where listening stopped. When the audio service is not at this
					// track the position stays -1, and only the status is updated.
					if (audioCacheService != null && playlist != null) {
						// -1 marks "no live position". It is replaced only when isTrackPlaying
						// confirms the service holds this playlist at this track, so audioService
						// is non-null in the next line.
						int seekPosition = -1;
						if (isTrackPlaying()) {
							seekPosition = audioService.getCurrentPosition();
						}
						if (seekPosition != -1) {
							// setItemWithStatus stores the position and the DOWNLOADED state
							// together. For example, a download finishing while the service is at
							// 42000 saves 42000, so the downloaded copy resumes there.
							audioCacheService.setItemWithStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				// Reset the status message and the menu items
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				// The "deleted" message stays for 4500 ms, then the runnable replaces it with the
				// live state. The toast is shown at once either way.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Priority order: the service playing gives PLAYING, the service
								// paused gives PAUSED, and otherwise the cache's stored status for
								// the current URI is used.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										CacheItem.CacheState state = audioCacheService.getItemStatus(getCurrentUri());
										updateStatusText(state);
									}
								} else if (audioCacheService != null) {
									CacheItem.CacheState state = audioCacheService.getItemStatus(getCurrentUri());
									updateStatusText(state);
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast uses the activity as its context, not the broadcast's context.
					Toast.makeText(Podcast_1585851976_c394e77a76_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Reset status message and download menu items
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				// Show error message
				final String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI; null and
				// empty values never match the current URI.
				final String file = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					final String statusName = intent.getStringExtra("plato.quotes.dubapps.extra.STATUS");
					if (statusName != null) {
						// valueOf throws for a name that is not a CacheState constant; a missing
						// STATUS extra is skipped by the null check above.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop; the null checks in onStart keep it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Audio service connection
	private boolean audioServiceConnected;
	/**
	 * Keeps a second bindService from being issued while a bind is pending. onStop resets both
	 * flags so the next onStart binds again.
	 */
	private boolean audioBindRequested; // Have we already bound to the audio service already
	/**
	 * Reconciles the playlists once bound. A busy service keeps its own playlist; an empty or idle
	 * one is given this activity's playlist. When this activity has no playlist yet, it adopts the
	 * service's playlist if that playlist belongs to this class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder serviceBinder = (ServiceBinder) service;
			// If the binder's reference yields no service, the connection is ignored and
			// audioServiceConnected stays false.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;

			// The seek bar is set up first, before the playlist checks below, so it reflects
			// whatever the service is playing right now.
			setupSeekBar();

			if (playlist != null) {
				// Ensure that audio service and the UI both use the same playlist if it's playing
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist and
				// this player type.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// The audio service has no playlist, so set it to the one requested by this activity
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// Use the audio service's instance of the same playlist
					playlist = audioServicePlaylist;
				} else if (audioServicePlaylist.state == AudioService.PlaybackState.Preparing ||
						audioServicePlaylist.state == AudioService.PlaybackState.Playing ||
						audioServicePlaylist.state == AudioService.PlaybackState.Paused) {
					// Audio service is busy with a different playlist
					// Ignore
				} else {
					// The service is idle on a different playlist, so it is switched to this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt so onPrepareOptionsMenu can re-evaluate the "go to
				// current track" entry against the reconciled playlist.
				supportInvalidateOptionsMenu();

				// The rest of this block runs only when the service is paused on the shown track;
				// in every other case the method returns here.
				if (audioService == null || playlist.getCurrentIndex() != trackIndex
						|| audioService.state != AudioService.PlaybackState.Paused) {
					// Not paused on this track
					return;
				}

				final AudioItem currentItem = playlist.getCurrentItem();
				// Paused on this very item: the time stops blinking so it reads as a frozen
				// position.
				if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
					stopBlink();
				}
			} else {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				// Without its own playlist, the activity adopts the service's playlist only if
				// this player type owns it and its className or classNameFragment matches this
				// class, then shows its current track.
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// Make sure that the activity and player look at the same playlist
					final String className = getClass().getName();
					if (className.equals(audioServicePlaylist.className) ||
							className.contains(audioServicePlaylist.classNameFragment)) {
						playlist = audioServicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the reference and the flag are cleared; audioBindRequested stays set, so
			// onStart will not bind again until onStop resets it.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	// Cached content service connection
	private boolean cacheBound;
	/**
	 * Like audioBindRequested, this prevents duplicate cache binds until onStop clears it.
	 */
	private boolean cacheBindRequested;
	/**
	 * Once bound, loads the shared download cache, merges in this activity's own cache file, then
	 * shows the shown track's cache status, restores its saved position and updates the menu.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			// cacheBound becomes true even if the reference is null, so onStop still unbinds this
			// connection.
			cacheBound = true;

			// switchFile runs before mergeAndDelete so the per-activity file is merged into the
			// shared download cache rather than the other way round.
			if (audioCacheService != null) {
				// Load the default cache file (non-local content)
				audioCacheService.switchFile(DOWNLOAD_CACHE_FILENAME);

				// Load the cache file of this activity
				audioCacheService.mergeAndDelete(LOCAL_CACHE_FILENAME);

				// Make sure the seek bar and buttons take into account the
				// state of the cache
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Show cache status
						refreshCacheStatus(audioItem.uri);

						// Restore the seek position
						final boolean shouldRestoreSeekPosition = (audioService == null ||
								playlist.isSamePlaylist(audioService.getPlaylist()) == false ||
								audioService.currentTrackIndex != trackIndex);

						// The saved position is restored only when the audio service is not on
						// this playlist and track; when it is, the live position shown by
						// setupSeekBar takes precedence.
						if (shouldRestoreSeekPosition) {
							restoreProgress(audioItem.uri);
						}
					}
					// Called only when a playlist exists, after the status and position are
					// restored, so the menu entries reflect the freshly bound cache.
					updateMenuItems();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the reference and the flag are cleared here; cacheBindRequested is reset in
			// onStop.
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// For blinking
	private TextView currentTimeView, totalTimeView;
	/**
	 * Flips on every blinker tick, alternating the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * The runnable toggles the current-time view each time it runs and does nothing until that
	 * view has been found by setCurrentTime.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// For updating the seek bar progress
	private SeekBar seekBar;
	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity. It
	 * runs the delayed status restore after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself every 1000 ms through seekBar.postDelayed only while the service is playing.
	 * A pause or stop ends the loop, and setupSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// The service may be playing another playlist or track; the slider moves only when
				// both match the shown episode.
				boolean showProgress = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				if (showProgress) {
					// The activity may be looking at a different playlist or track index than the player
					// Only update if the track index is the same
					int position = audioService.getCurrentPosition();
					// Zero or negative positions are shown as 0:00 with an empty slider.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Background color from the toolbar swatch; it is applied only when the swatch supplies one.
	 */
	private int toolbarColor;
	/**
	 * Kept when the theme has no toolbar theme attribute and applyToolbarColor is called with -1.
	 */
	private int accentColor = -536870913;

	/**
	 * A color of -1 means "take the accent color from the toolbar theme". Any other value is used
	 * directly on the play and pause icons and on the time, status, track and date text.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			// Take the accent color from the toolbar theme style
			final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// 0 means the theme attribute did not resolve, so the previous accentColor remains.
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getColor(ThemeUtils.getThemeColors(this, toolbarTheme));
			}
		} else {
			accentColor = color;
		}

		// Update the colors on the play and pause buttons

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's shape but paints it entirely in the accent color.
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the colors on the time and status text views

		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		final TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}

		// Update the colors on the track text view

		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		// Update the colors on the date text view

		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Bound to the play button and, while not playing, to the whole button area by
	 * updatePlayButtons.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Uses the play mode loaded from preferences in onStart, so STREAM or download
			// behavior follows the user's setting.
			playWithMode(playMode);
			
			getActivityTitleForAnalytics(); 
			// The event is recorded on every click, including clicks where playWithMode returns
			// without starting anything.
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585851976_c394e77a76"); 
		}
	}

	/**
	 * Decision order: local files and assets play at once, live streams and non-remote items are
	 * ignored, an unbound cache shows a toast, downloaded items play from the cache, STREAM mode
	 * streams, and any other mode starts a download that plays when finished.
	 */
	private void playWithMode(PlayerType playMode) {
		// Invalid indexes, such as -1 before a track is loaded, do nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service is pointed at this playlist and marked as changed before the PLAY
			// intent, so the TRACK_INDEX in that intent refers to this playlist.
			if (audioService != null) {
				// Make sure the audio service is pointing to the right playlist
				// and playlist index
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
			}

			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return;
			}

			Intent intent;
			// Local files and assets need no cache or network, so they play at once from the
			// slider position.
			if (audioItem.isLocalFile() || audioItem.isAsset()) {
				intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);

				// The slider value is both the SEEK_TO target and the saved cache position. For
				// example, a slider at 30000 resumes playback at 30000 and stores 30000 for the
				// next visit.
				final int seekPosition = getSeekPosition();
				intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);

				if (audioCacheService != null) {
					audioCacheService.setItemSize(audioItem.uri, seekPosition);
				}
				updateStatusText(CacheItem.CacheState.PLAYING);
				startAudioService(intent);
				return;
			}
			// Live streams and items that are neither local nor remote have no playable path here,
			// so nothing happens.
			if (audioItem.isLiveStream() || !audioItem.isRemote()) {
				// Not downloadable (or special case - streaming only)
				//  Ignore
				return;
			}
			if (audioCacheService != null) {
				// A downloaded item plays from the cache in every play mode.
				if (audioCacheService.isDownloaded(audioItem.uri)) {
					// If the file has already been downloaded, start playing it
					intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);

					final int seekPosition = getSeekPosition();
					intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);

					audioCacheService.setItemSize(audioItem.uri, seekPosition);

					// PLAYING is the default. STREAMING is shown only when the service is already
					// on this item and reports that it is streaming.
					CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
					if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
						// The item is cached, but is the audio service streaming it?
						if (audioService.isStreaming()) {
							state = CacheItem.CacheState.STREAMING;
						}
					}
					updateStatusText(state);
					startAudioService(intent);
				} else {
					// In STREAM mode, an item that is not yet downloaded is played over the
					// network.
					if (playMode == PlayerType.STREAM) {
						intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);

						final int seekPosition = getSeekPosition();
						intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);

						audioCacheService.setItemSize(audioItem.uri, seekPosition);

						// The reverse case: STREAMING is the default, and PLAYING is shown when
						// the service reports it is playing this item from the cache.
						CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
						if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
							// The item plays even though the cache is marked as uncached
							if (audioService.isPlayingFromCache()) {
								state = CacheItem.CacheState.PLAYING;
							}
						}
						updateStatusText(state);
						startAudioService(intent);
					} else {
						// Not yet downloaded
						if (canDownload(audioItem.uri)) {
							// Download mode, reached only when canDownload allows it (not queued,
							// downloading, downloaded or playing): a download that autoplays on
							// completion is requested.
							final String fromUri = audioItem.uri;
							// Check for empty URI
							if (fromUri != null && fromUri.length() > 0) {
								// Check to see if the storage is available
								if (StorageUtils.isExternalStorageAvailable()) {
									// The slider position is saved before the download starts, so
									// autoplay resumes from it rather than from zero.
									audioCacheService.setItemSize(audioItem.uri, getSeekPosition());
									final boolean startedDownload = audioCacheService.downloadWithAutoplay(fromUri, true);
									// downloadWithAutoplay returns false when the download could
									// not be started; the user is told through a toast.
									if (!startedDownload) {
										Toast.makeText(Podcast_1585851976_c394e77a76_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast_1585851976_c394e77a76_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			} else {
				// Without a bound cache service, remote items can be neither checked nor
				// downloaded, so only an error toast is shown.
				Toast.makeText(Podcast_1585851976_c394e77a76_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// pausePlayback acts only when the service is on this playlist and track; otherwise
			// the click does nothing.
			pausePlayback();
		}
	}

	///////////////////////////////////////
	// Lifecycle
	///////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585851976_c394e77a76_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names of possible parent activities come from a string array resource, not from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedState) {
		// The base onCreate runs first so the toolbar and content view exist before the stub and
		// buttons are looked up.
		super.onCreate(savedState);

		// Initialize local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1585851976_c394e77a76_activity_title);

		// The controls layout is inflated into the music_controls stub on the first call; if
		// inflation yields no view, the stub is hidden.
		final ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);

			// -1 equals View.NO_ID, so the inflated layout keeps the id from its own layout file
			// instead of a new one.
			final int inflatedId = -1;
			viewStub.setInflatedId(inflatedId);

			View v = viewStub.inflate();
			if (v == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or the button area opens the menu
			// built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The source id is resolved once and later feeds the analytics category in loadTrack.
		if (sourceId == -1) {
			// Get the source ID to identify the data source
			sourceId = ThemeResolver.resolveThemeId(this, "plato.quotes.dubapps.Podcast_1585851976_c394e77a76");
		}

		// Load the track whose index was passed into this activity
		if (savedState != null) {
			// The "Track" key matches the one written by onSaveInstanceState; an absent key reads
			// as 0.
			trackIndex = savedState.getInt("Track");

			// The track is loaded now only if a playlist already exists; otherwise onStart loads
			// it after fetching the playlist.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// The intent's TRACK_INDEX is used only when no saved index was restored.
		if (playlist != null && trackIndex == -1) {
			// Get track index stored in the intent that launched this activity
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				// Get the playlist used to play the lead content item in this activity
				playlist = Podcast_1585851976_c394e77a76_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same banner load later.
		AdLoader.loadBanner(this, adLayout);

		// Let the volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor derive the accent color from the theme until
		// onToolbarSwatchReady supplies a swatch color.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// The base handler runs first, then the banner is loaded into the same layout as in
		// onCreate.
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Only the track index is saved; the playlist is fetched again from the playlist manager
		// after re-creation.
		savedState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// Restoration happens in onCreate because the track index is needed there before the views
		// are filled.
		super.onRestoreInstanceState(savedState);
		// Instance state restored in onCreate
	}

	@Override
	public void onStart() {
		// Runs on every start: it reloads the track, refreshes the play mode, rebinds both
		// services and re-registers the receivers that onStop released.
		super.onStart();

		// The manager is asked only when no playlist is held, so a playlist adopted from the audio
		// service survives a stop and start.
		if (playlist == null) {
			// Load the current playlist
			playlist = Podcast_1585851976_c394e77a76_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// Reloading the shown track refreshes its status and saved position, which may have
			// changed while the screen was stopped.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		// Re-read on each start, so a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// Binding starts only when neither connected nor pending, so repeated starts do not stack
		// bindings.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;

			final Intent intent = new Intent("plato.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, 1); // 1 = auto-create the service
		}
		// Without a bind in progress, the cache service is started and bound. If it is already
		// bound, its cache files are simply reloaded, in the same order as in cacheConnection.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			// Start the AudioCache service in order to download audio files
			final Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the service before binding keeps it alive after onStop unbinds, so
			// downloads can continue while this screen is gone.
			startService(intent);

			// Create the service if needed and treat it as important to this client
			final int bindingFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			// Context.BIND_AUTO_CREATE creates the service if it is missing, and BIND_IMPORTANT
			// raises its priority for this client.
			bindService(intent, cacheConnection, bindingFlags);
		} else if (cacheBound && audioCacheService != null) {
			// Load the default cache file (non-local content)
			audioCacheService.switchFile(DOWNLOAD_CACHE_FILENAME);

			// Load the cache file of this activity
			audioCacheService.mergeAndDelete(LOCAL_CACHE_FILENAME);
		}

		// The filter lists the five actions handled by AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("plato.quotes.dubapps.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// onReceive acts only on PROGRESS, CANCELLED and ERROR among these actions.
			final IntentFilter fileDownloaderServiceFilter = new IntentFilter("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderServiceFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			fileDownloaderServiceFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			fileDownloaderServiceFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.ERROR");
			fileDownloaderServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderServiceFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// The filter lists every action AudioCacheServiceReceiver handles.
			IntentFilter audioCacheServiceFilter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
			audioCacheServiceFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			audioCacheServiceFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
			audioCacheServiceFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			audioCacheServiceFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
			}
		}

		// The seek bar view is looked up again here because onStop cleared the field. Without a
		// bound audio service, only the lookup happens.
		setupSeekBar();
	}

	/**
	 * For a reused activity, the new intent replaces the old one, and the playlist is replaced
	 * only when the manager has one. A missing TRACK_INDEX keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist playlistToPlay = Podcast_1585851976_c394e77a76_PlaylistManager.getCurrentPlaylist();
			if (playlistToPlay != null) {
				playlist = playlistToPlay;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save cache state
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinding only when connected pairs each unbind with a successful bind; the request flag
		// is reset so onStart binds again.
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// The cache is unbound after it has been saved. Clearing the request flag lets the next
		// onStart start and bind it again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached view references are dropped so they are looked up again after the next start.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed() {
		// finish closes the screen before the default back handling runs.
		finish();

		super.onBackPressed();
	}

	/**
	 * An item is added only if its id is absent, so the same id never appears twice in one menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		// Only add menu item if it hasn't already been added (deduplication of items)
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, textId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// The header is set even when the early return below leaves the menu without entries.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, only the header title is shown.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		// Remote and not yet downloaded: the branch offers download, cancel and stream options.
		if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
			// Download options
			if (cacheEnabled && canDownload(getCurrentUri())) {
				// This item has not yet been downloaded
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			final String fileUri = getCurrentUri();
			// Streaming is offered only when the cache reports none of the active states
			// STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
			boolean canStream = true;

			//make sure the file isn't already in the cache
			if (audioCacheService != null) {
				CacheItem.CacheState cacheStatus = audioCacheService.getItemStatus(fileUri);
				if (cacheStatus == CacheItem.CacheState.STREAMING || cacheStatus == CacheItem.CacheState.DOWNLOADING || cacheStatus == CacheItem.CacheState.DOWNLOADED
						|| cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.PAUSED) {
					canStream = false;
				}
			}

			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// isTrackPlaying short-circuits first, so audioService is non-null whenever isPlaying
			// is reached.
			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// Not downloadable or already downloaded
			if (!isTrackPlaying() || !audioService.isPlaying()) {
				// With no audio service, isTrackPlaying is false, so the condition short-circuits
				// and Play is always offered.
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			// Play is offered unless this track is the one currently playing; Pause needs it
			// playing, and Stop needs it playing or paused.
			if (!isTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind track
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Rewind is offered only once the slider is past zero.
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// audioCacheService is known to be non-null here because of the early return above.
		if (audioCacheService.isDownloaded(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 14: // Stream
				// Stream ignores the preference and forces STREAM mode for this single play.
				playWithMode(PlayerType.STREAM);
				break;
			case 15: // Play
				playWithMode(playMode);
				break;
			case 11: { // Download and play
				if (playlist == null) {
					return true;
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					return true;
				}

				// Each request gets a fresh request code, so this PendingIntent does not replace
				// one made for another track. It starts playback of this track when the download
				// finishes.
				int requestId = RequestCodes.next();
				PendingIntent pendingIntent = Podcast_1585851976_c394e77a76.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);

				if (audioCacheService != null) {
					// When the cache is unbound, the same request goes to the service as a
					// DOWNLOAD intent with autoplay enabled and the PendingIntent attached.
					audioCacheService.downloadFile(getCurrentUri(), false, true, pendingIntent);
				} else {
					// Cache service not bound - pass the request to the service
					intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
					intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				break;
			}
			case 12: { // Download
				if (audioCacheService != null) {
					// Plain download: autoplay is false, and the unbound fallback sends AUTOPLAY
					// false.
					audioCacheService.downloadWithAutoplay(getCurrentUri(), false);
				} else {
					// Cache service not bound - pass the request to the service
					intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			// Returning here skips the Play analytics event for download-only requests.
			return true;

			case 13: { // Cancel download
				if (audioCacheService != null) {
					// Cancel has no fallback intent; with the cache unbound, the selection does
					// nothing.
					audioCacheService.cancelDownload(getCurrentUri());
				}
			}
			return true;

			case 19: { // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					// Cache service not bound - pass the request to the service
					intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
			}
			return true;

			case 16: { // Pause
				if (isTrackPlaying()) {
					// The pause is sent only when the service is on this exact track.
					pausePlayback();
				}
			}
			return true;

			case 17: { // Stop
				// Stop needs only the same playlist, so it stops the service even when it plays
				// another track of this playlist.
				if (isPlaylistPlaying()) {
					intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;

			case 18: // Rewind
				if (isPlaylistPlaying()) {
					// isPlaylistPlaying ensures audioService is non-null here.
					audioService.seekTo(0);

					// Update the saved position in the cache
					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							// The zero is saved for the playlist's current item, which is the
							// track the service is on and may differ from the shown track.
							audioCacheService.setItemSize(currentItem.uri, 0);
						}
					}

					// The slider is reset only when the shown track is the one that was rewound.
					if (getSeekBar() != null && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		
		// Reached only by cases 14, 15 and 11 through break, so only Stream, Play and
		// Download-and-play record the Play event.
		getActivityTitleForAnalytics(); 
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585851976_c394e77a76"); 
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and onPrepareOptionsMenu toggle the entries later
		// without searching the menu again.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Remove the share item
		if (showShareItem == false) {
			// The share entry is removed rather than hidden, so it cannot be shown again until the
			// menu is rebuilt.
			menu.removeItem(R.id.share);
		} else {
			// Style the share item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		boolean retVal = false;
		retVal = super.onCreateOptionsMenu(inflater, menu, true);
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					// This local variable shadows the field: the service's current index is
					// loaded, which moves the screen to the playing track.
					final int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;

			case R.id.download:
				if (audioCacheService != null) {
					// Matches the context menu's plain download, including the intent fallback
					// when the cache is unbound.
					audioCacheService.downloadWithAutoplay(getCurrentUri(), false);
				} else {
					// Cache service not bound - pass the request to the service
					intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					// As in the context menu, cancelling requires a bound cache service.
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					// When the cache is unbound, a DELETE intent lets the service remove the file
					// anyway.
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					// Cache service not bound - pass the request to the service
					intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			case R.id.share:
			{
				// The share text defaults to the window title. With a playlist, it becomes the
				// built episode line, for example title "T", author "A" and album "B" give "T (A,
				// B) " followed by the URI.
				String shareSubject = getTitle().toString();
				String shareBody = "";
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String audioTitle = audioItem.title;
						String audioAuthor = audioItem.artist;
						String audioAlbum = audioItem.album;
						String audioPubDate = audioItem.pubDate;
						boolean hasAuthor = (audioAuthor != null && audioAuthor.length() > 0);
						boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
						boolean hasPubDate = (audioPubDate != null && audioPubDate.length() > 0);
						if (hasAuthor || hasAlbum || hasPubDate) {
							audioTitle += " (";
							if (hasAuthor) {
								audioTitle += audioAuthor;
								if (hasAlbum) {
									audioTitle += ", " + audioAlbum;
								}
								if (hasPubDate) {
									// A publication date that DateParser cannot parse is left out
									// instead of appearing as the raw string.
									Date pubDate = DateParser.parse(audioPubDate);
									if (pubDate != null) {
										audioTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								audioTitle += audioAlbum;
								if (hasPubDate) {
									Date pubDate = DateParser.parse(audioPubDate);
									if (pubDate != null) {
										audioTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date pubDate = DateParser.parse(audioPubDate);
								if (pubDate != null) {
									audioTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							audioTitle += ")";
						}
						audioTitle += " ";
						audioTitle += audioItem.uri;
						shareBody = audioTitle;
					}
					// Whenever a playlist exists, the built body replaces the window title as the
					// text passed to listening_to.
					shareSubject = shareBody;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text goes out with ACTION_SEND as plain text and is started directly by
				// startActivity below.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
				break;
			}

			case R.id.preferences: {
				// Opens the preference screen; the play mode chosen there is read back in onStart.
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			case R.id.stop: {
				if (isPlaylistPlaying()) {
					// Same rule as the context menu's Stop: the playlist must match, but the track
					// need not.
					intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;

			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					// Mirrors the context menu's rewind: the service seeks to zero, the cache
					// stores zero for the service's current item, and the slider resets only for
					// the same track.
					audioService.seekTo(0);

					// Update the saved position in the cache
					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setItemSize(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		// Reached only by share and preferences.
		startActivity(intent);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				// "Go to current track" shows only when the service holds this playlist and its
				// current index is set and differs from the shown track.
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean shouldShow = samePlaylist &&
						(playlist.getCurrentIndex() != -1) &&
						(playlist.getCurrentIndex() != trackIndex);
				gotoCurrentItem.setVisible(shouldShow);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Download-related items
		if (cacheEnabled && audioCacheService != null && playlist != null) {
			// Download needs a remote, not-yet-downloaded item that canDownload allows. Cancel
			// here also counts a QUEUED item, while updateMenuItems shows it only for DOWNLOADING.
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isItemDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(isItemDownloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isItemDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				// Delete is shown only for remote items already in the cache.
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		// The base class gets the final say on the prepared menu.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A bgcolor of -1 means the swatch has no color, so the backgrounds stay unchanged, but the
	 * text color is still passed on as the accent color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgcolor, int textColor) {
		// If the swatch has a color, change the background color of the episode header and audio controls
		if (bgcolor != -1) {
			toolbarColor = bgcolor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		// Update the accent color
		applyToolbarColor(textColor);
	}

	///////////////////////////////////////
	// Helper methods
	///////////////////////////////////////

	private CacheItem.CacheState resolveCacheStatus(final String uri, CacheItem.CacheState defaultState) {
		// A cache state other than NONE wins over the default. For example, DOWNLOADED stays
		// DOWNLOADED, while NONE or an unbound cache yields the given default.
		final CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItemStatus(uri) : CacheItem.CacheState.NONE;
		return (cacheState != CacheItem.CacheState.NONE) ? cacheState : defaultState;
	}

	/**
	 * Looks the view up lazily; other methods call it for the side effect of filling the seekBar
	 * field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// True if this activity's playlist is the one loaded in the audio service
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// True if the selected track is the one loaded in the audio service
	private boolean isTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Null or empty URIs never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentItem(final String itemUri) {
		return (itemUri != null && itemUri.length() > 0 && itemUri.equals(getCurrentUri()));
	}

	private void stopBlink() {
		if (blinker != null) {
			// stop is safe to call while not blinking; the time view keeps whatever visibility the
			// last tick left.
			blinker.stop();
		}
	}

	private void startBlink() {
		if (blinker == null) {
			return;
		}
		// start runs before the view is forced visible, so blinking begins from a visible state;
		// nothing starts until the time view has been found.
		if (currentTimeView != null) {
			// Make sure it's fully visible
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void pausePlayback() {
		// Pause only applies when the service is on this playlist and track. The cache is marked
		// PAUSED before the PAUSE intent goes out.
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				// Mark as paused
				audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("plato.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private TextView statusView;
	/**
	 * Shows free text, such as buffering or error messages, in the same status view that
	 * updateStatusText uses.
	 */
	private void setStatusMessage(String text) {
		// Find the view corresponding to the status line
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	private void updateStatusText(CacheItem.CacheState state) {
		// Find the view corresponding to the status line
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY clear the line; every other state shows its own label from
			// getLabel.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * The slider and time go to zero; the total time is left unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setupSeekBar() {
		// The view is always looked up again, so the field is fresh after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			// Setup the seek bar

			boolean showProgress = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
					audioService.currentTrackIndex == trackIndex);
			// The live position and duration come from the service only when it is prepared and on
			// this track; otherwise the cached progress is shown.
			if (audioService.isPrepared() && showProgress) {
				// The max is the service's duration, the same unit as getCurrentPosition, so the
				// slider covers the whole track.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

				// The updater loop starts only while playing; in the paused state it shows one
				// static position.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not active or in use by another activity
				final AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

				// Update the timer based on cache content (progress) when
				// the playlist is not playing
				if (audioCacheService != null && audioItem != null) {
					// The saved progress for the shown item lets a track that is not playing show
					// where listening stopped.
					final int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a bound cache or a loaded item, the slider is zeroed but the time
					// text is left unchanged.
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the previous one on every call, so only one is ever active.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags react. Programmatic setProgress calls from the updater
					// report fromUser false, so they do not seek.
					if (fromUser) {
						// User has grabbed the slider, move the player
						if (audioService != null) {
							boolean showProgress = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
									audioService.currentTrackIndex == trackIndex);
							// The player is moved only when it is on this track. Otherwise the
							// drag just updates the text and the saved cache position, which
							// getSeekPosition passes as SEEK_TO on the next play.
							if (showProgress) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								// Update the saved position in the cache
								audioCacheService.setItemSize(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing and is on this track.
			updatePlayButtons(audioService.isPlaying() && showProgress);
		}
	}

	/**
	 * Sends the command, and binds if no connection exists. When already connected, the seek bar
	 * is refreshed right away; otherwise the connection callback refreshes it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (audioServiceConnected == false) {
			// Service is not bound, try binding first
			audioBindRequested = true;
			bindService(intent, audioConnection, 1); // 1 = auto-create the service
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Same visibility rules as onPrepareOptionsMenu, but each entry is changed only when its
	 * visibility differs, and the menu is invalidated only if at least one changed.
	 */
	private void updateMenuItems() {
		boolean showDownload, showDownloading, showDelete;
		showDownload = showDownloading = showDelete = false;
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isItemDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri));
			if (downloadItem != null) {
				// Changed is true if downloadItem's visibility changes
				boolean previouslyVisible = downloadItem.isVisible();
				showDownload = isItemDownloadable && canDownload(uri);
				if (previouslyVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Changed is true if cancelDownloadItem's visibility changes
				boolean previouslyVisible = cancelDownloadItem.isVisible();
				// Cancel shows only while the download is active; QUEUED alone does not show it
				// here.
				showDownloading = (isItemDownloadable && isDownloading(uri));
				if (previouslyVisible != showDownloading) {
					cancelDownloadItem.setVisible(showDownloading);
					changed = true;
				}
			}
			if (deleteItem != null) {
				// Changed is true if deleteItem's visibility changes
				boolean previouslyVisible = deleteItem.isVisible();
				showDelete = (audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
				if (previouslyVisible != showDelete) {
					deleteItem.setVisible(showDelete);
					changed = true;
				}
			}
		} else {
			// Without a cache service or a playlist, all three entries are hidden, and only the
			// ones that were visible count as changes.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(showDelete);
					changed = true;
				}
			}
		}

		// Skipping the invalidation when nothing changed avoids rebuilding the menu on every
		// progress broadcast.
		if (changed == true) {
			// Only invalidate the menu when an item has been shown or hidden
			supportInvalidateOptionsMenu();
		}
	}

	//////////

	private int getSeekPosition() {
		// Returns the slider value used as SEEK_TO and as the saved position, or 0 when the seek
		// bar view does not exist.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	//////////

	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible, and a tap on the whole button area does what
		// the visible button would.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean canDownload(final String uri) {

		// Without the cache service, downloading is never allowed.
		if (audioCacheService == null) {
			return false;
		}

		// Any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download. For
		// example, NONE, CANCELLED and ERROR do, while PLAYING does not.
		CacheItem.CacheState cacheStatus = audioCacheService.getItemStatus(uri);
		return (cacheStatus != CacheItem.CacheState.QUEUED &&
				cacheStatus != CacheItem.CacheState.DOWNLOADING &&
				cacheStatus != CacheItem.CacheState.DOWNLOADED &&
				cacheStatus != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Used by the context menu and onPrepareOptionsMenu to decide whether Cancel is offered.
	 */
	private boolean isQueuedOrDownloading(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getItemStatus(uri);
		return (cacheStatus == CacheItem.CacheState.QUEUED ||
				cacheStatus == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Narrower than isQueuedOrDownloading; updateMenuItems uses it for the cancel entry.
	 */
	private boolean isDownloading(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getItemStatus(uri);
		return (cacheStatus == CacheItem.CacheState.DOWNLOADING);
	}

	private void loadTrack(int index) {
		// Fills the screen for one track: title, position in the list, date and description, then
		// the cache status, the saved position and the duration, and finally syncs the menus and
		// play state. Indexes without an item are ignored and leave trackIndex unchanged.
		if (playlist == null) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) {
			return;
		}

		// trackIndex changes only after the item is known to exist, so getCurrentUri keeps
		// returning a valid URI.
		trackIndex = index;
		String title = audioItem.title;
		String description = audioItem.description;

		String date = "";
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			// A parsable date is shown relative to now with minute resolution; an unparsable one
			// is shown as the raw string.
			Date pubDate = DateParser.parse(audioItem.pubDate);
			Date currentDate = new Date();
			if (pubDate != null) {
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
														   DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = audioItem.pubDate;
			}
		}

		// Show the title
		final TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		// Show the index of the current track if a track is selected
		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The index is shown 1-based. For example, index 0 in a list of 5 passes 1 and 5 to
			// the x_of_y format.
			final String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		// Show the date. If empty, hide the view that shows the date instead of showing an empty space.
		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
			dateText.setVisibility(View.GONE);
		}

		// Show the description (or a message if there is no description).
		final TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description is replaced by the no_description text; an empty one is shown as
			// it is.
			final String descriptionString = (description != null) ? description : getString(R.string.no_description);
			descriptionText.setText(descriptionString);
		}

		// Show the author and hide the heading and line if there is no author.
		final TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
		final View authorLine = findViewById(R.id.artist_line);
		final TextView authorText = (TextView) findViewById(R.id.artist_text);
		String author = "";
		if (author.length() > 0) {
			if (authorHeading != null) {
				authorHeading.setVisibility(View.VISIBLE);
			}
			if (authorLine != null) {
				authorLine.setVisibility(View.VISIBLE);
			}
			if (authorText != null) {
				authorText.setText(author);
				authorText.setVisibility(View.VISIBLE);
			}
		} else {
			if (authorHeading != null) {
				authorHeading.setVisibility(View.GONE);
			}
			if (authorLine != null) {
				authorLine.setVisibility(View.GONE);
			}
			if (authorText != null) {
				authorText.setVisibility(View.GONE);
			}
		}

		final String uri = audioItem.uri;

		// The status comes from the cache. The download bar stays visible only while the cache
		// says DOWNLOADING, and the saved position is restored after that.
		refreshCacheStatus(uri);
		if (getCacheStatus(uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreProgress(uri);

		// Set total time text in audio controls
		if (audioItem.duration > 0) {
			// The item's duration is in seconds and the slider max is that times 1000, for example
			// 90 becomes 90000. setupSeekBar later replaces the max with the service's duration
			// when this track plays.
			final String formattedDuration = TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTime(formattedDuration);
			// Set maximum for progress bar
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		updateGotoItem();
		updateMenuItems();
		// Called last, so the play state from the service overrides the cache-based status set
		// above.
		syncWithService();

		getActivityTitleForAnalytics(); 
		// The analytics category includes the app name resolved from sourceId, and the label is
		// the track title.
		Analytics.trackEvent("Podcast (" + ThemeResolver.getAppName(this, sourceId) + ")", "Show Track", title);
	}

	private void setTotalTime(String totalTime) {
		// Looks the view up once and keeps the reference.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		// The same view is toggled by the blinker; it stays null, and blinking stays idle, until
		// this first finds it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	//Show or hide the "go to current track" menu item
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			final boolean visible = gotoCurrentItem.isVisible();
			// Shown only with a bound service holding this playlist, a loaded track and a current
			// index that differs from the shown track; the menu is invalidated only on change.
			final boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isOnCurrentTrack());
			if (visible != shouldShow) {
				gotoCurrentItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isOnCurrentTrack() {
		// Compares the playlist's current index with the shown one; no playlist means false.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private void syncWithService() {
		// Applies the same state branches as the STATE_CHANGED handler, but on demand and from the
		// service's current state. The play buttons follow audioService.isPlaying() without
		// checking which track is playing.
		String uri;
		CacheItem.CacheState status;

		if (audioService != null) {
			// Update the play buttons
			updatePlayButtons(audioService.isPlaying());

			// Update the status bar
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlink();
				uri = getCurrentUri();
				status = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				status = CacheItem.CacheState.PAUSED;
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				uri = getCurrentUri();
				status = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void refreshCacheStatus(final String uri) {
		// Show cache status
		if (audioCacheService != null) {
			// Does nothing while the cache is unbound, so the previous status text remains.
			final CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
			updateStatusText(status);
		}
	}

	/**
	 * Looks the view up lazily, as the download receiver does, and hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private ProgressBar downloadProgress;

	/**
	 * Only progress above zero is applied; zero or none leaves the slider and time as they were.
	 */
	private void restoreProgress(final String uri) {
		// If the cache already has progress data, restore the seek position
		if (audioCacheService != null) {
			final int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				final String formattedProgress = TimeFormatter.formatTime(progress);
				setCurrentTime(formattedProgress);
			}
		}
	}

	/**
	 * NONE stands in for every status while the cache is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(final String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(uri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	private String getCurrentUri() {
		// Returns the shown track's URI, or an empty string when there is no playlist or no item
		// at trackIndex. isCurrentItem never matches that empty value.
		if (playlist != null) {
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}

		return "";
	}

}
