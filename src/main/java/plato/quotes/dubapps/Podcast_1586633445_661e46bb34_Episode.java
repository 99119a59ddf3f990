/*
 * Shows one podcast episode taken from the current playlist (its title, its place in the list, a
 * relative date, the description and its cache status), controls playback through a bound
 * AudioService and file caching through a bound AudioCacheService. onStart fetches the playlist,
 * shows the track, binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them, so the service handles are null outside the started
 * state and nearly every method checks them first. The track shown (trackIndex) and the track the
 * audio service is at can differ, so most updates to the seek bar and the play/pause buttons first
 * test that the service holds the same playlist at the same index. User requests go to the
 * services by direct call when bound, or otherwise by start intents. The receivers feed state,
 * position and download progress back into the views.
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

import plato.quotes.dubapps.AudioService.PlaybackState;
import plato.quotes.dubapps.CacheItem.CacheState;

/**
 * Episode screen; the two static fields are shared by every instance of this activity, while all
 * other state belongs to one instance and is rebuilt on each start.
 */
public class Podcast_1586633445_661e46bb34_Episode extends AndromoActivity
{
	/**
	 * Shared helper, used only by isParentReachable to decide whether the parent screen can be
	 * reached.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Gates the download entries in onPrepareOptionsMenu and in the context menu; while it is
	 * false those entries stay hidden and only play, stream, pause, stop, rewind and delete can
	 * appear.
	 */
	private static boolean downloadEnabled;

	/**
	 * Set just before bindService is called, because onServiceConnected arrives later; together
	 * with audioServiceBound it keeps onStart from issuing a second bind in the meantime.
	 */
	private boolean audioBindPending; // pending bind of audio background service
	private AudioService audioService; // handle to audio background service
	private AudioCacheService cacheService; // handle to audio file cache service
	private AudioServiceReceiver audioReceiver; // handle to audio local broadcast listener
	private FileDownloaderReceiver downloadReceiver; // handle to file downloader local broadcast listener
	/**
	 * True once cacheConnection has connected, even if the binder gave no service instance; onStop
	 * and onServiceDisconnected clear it.
	 */
	private boolean cacheServiceBound; // audio file cacher background service flag
	private boolean cacheBindPending; // pending bind of audio file cacher background service
	private AudioCacheServiceReceiver cacheReceiver; // handle to audio file cacher local broadcast listener
	/**
	 * Phase of the time blink; timeBlinker applies it to the current time view and then flips it.
	 */
	private boolean timeVisible;
	/**
	 * Background color from the toolbar swatch, kept only when a swatch was given (not -1).
	 */
	private int toolbarColor; // toolbar background color from the swatch, if any
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and loadTrack passes it to
	 * ThemeResolver.getAppName for the analytics category.
	 */
	int sourceId = -1;
	/**
	 * -1 means no track is shown; it is saved under the "Track" key and compared with the
	 * service's currentTrackIndex to tell whether the player is at this track.
	 */
	private int trackIndex = -1; // which track in the playlist we are displaying
	private boolean showShare = false;
	/**
	 * Starts as STREAM and is replaced in each onStart by the stored preference, so a change made
	 * in the preferences screen applies on return.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so it posts to the thread that built it; used only to restore the
	 * status text some seconds after a deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * ARGB text color used for the controls until the toolbar theme or a swatch replaces it.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap the same two objects on the
	 * buttons area instead of creating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private View buttonsView;
	/**
	 * True only between onServiceConnected with a live service and onStop or
	 * onServiceDisconnected.
	 */
	private boolean audioServiceBound; // audio background service flag

	/**
	 * Lazy lookup of the seek bar; callers test the return value and then use the seekBar field
	 * directly, which this call has filled. onStop clears the field, so it is looked up again
	 * after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the status the cache service reports for the URI and falls back to the default when
	 * there is no service or the status is NONE. For example, with default PLAYING and a cache
	 * status of DOWNLOADED the result is DOWNLOADED; with no cache service it is PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultCacheState)
	{
		CacheState statusCacheState = (cacheService != null) ? cacheService.getItemStatus(uri) : CacheState.NONE;
		return (statusCacheState != CacheState.NONE) ? statusCacheState : defaultCacheState;
	}

	/**
	 * Chooses the text color and tints the controls with it. -1 means no swatch: the color comes
	 * from the theme named by the toolbar_theme attribute, and if that attribute resolves to 0 the
	 * previous textColor is kept.
	 */
	private void applyToolbarColor(int newColor)
	{
		if (newColor == -1) // no swatch color given
		{
			// resolveAttribute returns a resource id, with 0 for an attribute that is not set,
			// which the next line tests.
			int baseResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme); // get the theme for the toolbar from the style
			if (baseResId != 0)
			{
				textColor = ThemeUtils.getColor(ThemeUtils.getThemeColors(this, baseResId)); // get the text color for the toolbar
			}
		}
		else
		{
			textColor = newColor;
		}

		// Each view is looked up fresh and skipped when the layout lacks it, so a layout without
		// some of these ids still works.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			// SRC_IN keeps the icon's own alpha shape and replaces its color, so the icon takes
			// the text color exactly.
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// This local variable has the same name as the field, so the lookup here leaves the cached
		// field unset; setCurrentTime fills that field later.
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(textColor);
		}

		// Also a local that hides the field of the same name, so the field statusView keeps
		// whatever value it had.
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			statusView.setTextColor(textColor);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(textColor);
		}

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null)
		{
			trackView.setTextColor(textColor);
		}

		TextView timestampView = (TextView)findViewById(R.id.date_text);
		if (timestampView != null)
		{
			timestampView.setTextColor(textColor);
		}
	}

	// region Activity lifecycle methods
	/**
	 * Sets up the episode controls, restores the displayed track and loads the ads.
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class is set up first; every findViewById below depends on the content view it
		// installs.
		super.onCreate(savedInstanceState);

		// Kept so the receivers can be registered in onStart and unregistered in onStop through
		// the same manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586633445_661e46bb34_activity_title);

		// Insert the episode controls floating above the activity
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is missing from some layouts, so the controls are inserted only when it is
		// found.
		if (musicStub != null)
		{
			// The layout to inflate is set on the stub in code rather than in the XML.
			musicStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id of its layout root instead of
			// taking a new one.
			musicStub.setInflatedId(-1);
			View musicView = musicStub.inflate();
			// If inflation yields no view, the stub is hidden so no empty space is left.
			if (musicView == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		// Hook up event handlers for controls
		if (playButton == null)
		{
			// Buttons are fetched lazily here and again in updatePlayPauseButtons, so whichever
			// runs first fills the fields.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press on the control open
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// The whole buttons area also opens the context menu, on top of the two buttons
			// themselves.
			registerForContextMenu(buttonsView);
		}


		if (sourceId == -1)
		{
			// Resolved only while still -1, so a recreated activity looks it up again but a
			// running one does not.
			sourceId = ThemeResolver.resolveThemeId(this, "plato.quotes.dubapps.Podcast_1586633445_661e46bb34");
		}

		// Restore the displayed track from the saved instance state, if any
		if (savedInstanceState != null)
		{
			// Restores the shown index; onStart later passes it to loadTrack once the playlist has
			// been fetched.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		// If we have a playlist but no track yet, take the track index from the Intent
		if (playlist != null && trackIndex == -1)
		{
			// The start intent carries the track to show under TRACK_INDEX; -1 is returned when
			// the extra is absent.
			Intent intent = getIntent();
			if (intent != null)
			{
				int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586633445_661e46bb34_PlaylistManager.getCurrentPlaylist();
				loadTrack(tempTrackIndex);
			}
		}

		// The banner is requested here and again in onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The volume keys control the music stream on this screen
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default theme text color to the controls
		applyToolbarColor(-1);
	}

	/**
	 * Sets the layout to use for this Activity.
	 */
	@Override
	protected void setContentView()
	{
		// The layout holding the episode header, the controls stub and the ad container.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Saves the index of the displayed track.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written under the same "Track" key that onCreate reads back, so the shown episode
		// survives a recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Loads the playlist and track, binds to the audio and cache services and registers the local broadcast receivers.
	 */
	@Override
	public void onStart()
	{
		// The order below matters: the track is loaded before binding, so a service that connects
		// later can match its playlist against ours and the seek bar can read the shown track.
		super.onStart();

		// The playlist is taken from the manager only when none is held, so one adopted from the
		// service or set by onNewIntent is kept.
		if (playlist == null)
		{
			playlist = Podcast_1586633445_661e46bb34_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// If we have a previously set trackIndex, restore it.
			// Otherwise, restore from the start Intent.
			if (trackIndex != -1)
			{
				// loadTrack changes nothing when the playlist has no item at the index, so a stale
				// saved index leaves the screen as it is.
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					// A start intent without the extra gives -1 and nothing is shown until the
					// service provides a track.
					int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (tempTrackIndex != -1)
					{
						loadTrack(tempTrackIndex);
					}
				}
			}
		}

		// Read on every start; PlayClickListener and the play context entry use this value.
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the background service that handles media playback.
		if (!audioServiceBound && !audioBindPending)
		{
			// Set before bindService, since the connection callback comes later; onStop clears it
			// only after a bind has connected.
			audioBindPending = true;
			// Player type 2 is the value this activity writes to audioService.playerType and
			// expects in STATE_CHANGED broadcasts and in onServiceConnected.
			Intent audioIntent = new Intent("plato.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed, so binding alone is enough here;
			// playback itself is started later by PLAY intents.
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the background service that handles media file caching, and bind to it.
		if (!cacheServiceBound && !cacheBindPending)
		{
			// Guard flag for the cache bind, same scheme as audioBindPending.
			cacheBindPending = true;
			Intent cacheIntent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the service before binding makes it a started service, so it keeps running
			// after onStop unbinds rather than ending with the last binding.
			startService(cacheIntent);
			// BIND_IMPORTANT asks Android to raise the service's process priority to that of this
			// client while it is in the foreground.
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && (cacheService != null))
		{
			// If the cache is already bound, switch to the global cache file and merge this podcast's cache file into it
			cacheService.switchFile("audio_cache.dat");
			// When already bound, the same switch and merge as in cacheConnection runs here, so
			// the podcast's own cache file is folded into the global one on each start.
			cacheService.mergeAndDelete("Podcast_1586633445_661e46bb34_cache.dat");
		}

		// Register the audio playback state receiver to keep the activity state in sync with the player state.
		if (audioReceiver == null)
		{
			// One receiver listens for all five audio actions; AudioServiceReceiver tells them
			// apart by action string.
			IntentFilter audioFilter = new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");
			audioFilter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
			audioFilter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
			audioFilter.addAction("plato.quotes.dubapps.broadcast.ERROR");
			// With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
			// match; broadcasts with no category match in any case.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Created only when the field is null; onStop clears it, so each start registers
			// exactly one receiver of each kind.
			this.audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// Local broadcasts stay inside this app's process and never reach other apps.
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Register the download receiver to follow file downloads.
		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The DOWNLOADED action is in this filter, but FileDownloaderReceiver only acts on
			// PROGRESS, CANCELLED and ERROR.
			this.downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		// Register the cache receiver to handle cache status messages for individual cached items.
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Receives status messages keyed by URI; each branch acts only when the URI is that of
			// the shown track.
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// Returns at once when the audio service is not bound yet; onServiceConnected calls it
		// again once the service is there.
		setupSeekBar();
	}

	/**
	 * Saves the cache, unbinds from the services and unregisters the local broadcast receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Called while cacheService still holds the bound instance, before the handle is cleared
		// below.
		AudioCacheService.saveCache(this, cacheService);

		// Unbind from the background audio service, and reset flags when the activity is stopped.
		if (audioServiceBound)
		{
			// Only a connected binding is released; the flags and the handle are cleared with it
			// so the next onStart binds anew.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		// Unbind from the background audio cache service, and reset flags when the activity is stopped.
		if (cacheServiceBound)
		{
			// Unbinding does not stop the cache service, since it was also started with
			// startService.
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// Unregister all the local broadcast receivers.
		if (audioReceiver != null)
		{
			// Receivers are unregistered so no broadcast reaches this activity's views while it is
			// stopped.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped so they are looked up again after a restart.
		statusView = null;
		if (seekBar != null)
		{
			seekBar = null;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// The activity is finished, and then the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Called when the activity is brought back with a new Intent; shows the track the Intent asks for.
	 *
	 * @param intent The new Intent
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		// A null intent is ignored and the screen stays as it is.
		if (intent != null)
		{
			// Replaces the stored intent, so a later onStart that reads getIntent sees the new
			// TRACK_INDEX.
			setIntent(intent);

			// The playlist is replaced only when the manager has one; otherwise the old one stays.
			Playlist tempPlaylist = Podcast_1586633445_661e46bb34_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null)
			{
				playlist = tempPlaylist;
			}
			// Only a present index leads to a track change; -1 leaves the current track shown.
			int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (tempTrackIndex != -1)
			{
				loadTrack(tempTrackIndex);
			}
		}
	}
	// endregion

	// region Helper methods
	/**
	 * Connection to the audio background service. Once connected, the service's playlist and ours are matched up.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder localService)
		{
			// The binder is cast to ServiceBinder and its serviceRef reference is read with get().
			ServiceBinder iServiceBinder = (ServiceBinder)localService;
			audioService = (AudioService) iServiceBinder.serviceRef.get();
			// When the reference gives no service, the connection is ignored and audioServiceBound
			// stays false.
			if (audioService == null)
			{
				return;
			}

			audioServiceBound = true;
			// Now that the service is known, the seek bar can show either the live position or the
			// saved one.
			setupSeekBar();
			if (playlist != null)
			{
				// Give the service our playlist unless it already has the same one, or is busy with another one.
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service playlist gets ours. A playlist equal to ours is adopted, so
				// getCurrentIndex reflects playback. A different playlist is replaced only when it
				// is not preparing, playing or paused; otherwise the service keeps it and this
				// screen shows ours without controlling playback.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(audioPlaylist))
				{
					// From here on, isSamePlaylist checks and getCurrentIndex read the service's
					// live instance.
					playlist = audioPlaylist; // Use the service's instance of the same playlist
				}
				else if (audioPlaylist.state != PlaybackState.Preparing && audioPlaylist.state != PlaybackState.Playing && audioPlaylist.state != PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The options menu is rebuilt so the goto-current-track entry matches the new
				// pairing.
				supportInvalidateOptionsMenu(); // Redraw the options menu

				// If the displayed track is the current, paused track of the service, update the time display for the paused state
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && (audioService.state == PlaybackState.Paused))
				{
					// The time blink is stopped only when the playlist's current item really is
					// the item the service holds.
					AudioItem playlistTrack = playlist.getCurrentItem();
					if (playlistTrack != null && playlistTrack.isSameItem(audioService.getCurrentItem()))
					{
						stopTimeBlink();
					}
				}
			}
			else
			{
				// No playlist yet: take the service's playlist if it belongs to this activity
				Playlist audioPlaylist = audioService.getPlaylist();
				// Taken only when the service has a non-empty playlist that was started with
				// player type 2.
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// getClass().getName() gives the runtime class name, so a subclass compares
					// its own name.
					String activityName = Podcast_1586633445_661e46bb34_Episode.this.getClass().getName();
					// Ownership holds if className equals this class's full name, or if
					// classNameFragment appears anywhere inside that full name.
					if (activityName.equals(audioPlaylist.className) || activityName.contains(audioPlaylist.classNameFragment))
					{
						// Adopting the playlist and loading its current index shows whatever the
						// service is playing.
						playlist = audioPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Runs when the service's process is lost; audioBindPending is left as it is.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * Called when the audio cache background service is connected.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Same binder scheme as the audio connection: the service comes from serviceRef.get().
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			// Set even when get() gave null; the block below then does nothing.
			cacheServiceBound = true;

			// Set the global cache as the current cache
			if (cacheService != null)
			{
				// The global cache becomes the current cache file, and the podcast's own file is
				// then handed to mergeAndDelete.
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast_1586633445_661e46bb34_cache.dat");

				if (playlist != null)
				{
					// When trackIndex is -1 or out of range, getItem gives no track and only the
					// menu is updated.
					AudioItem playlistTrack = playlist.getItem(trackIndex);
					if (playlistTrack != null)
					{
						updateCacheStatus(playlistTrack.uri);
						// True when the service plays our playlist at the shown track; only then
						// is the saved position skipped, so the live position is not overwritten.
						boolean isPlaylistAndTrack = (audioService != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
						if (!isPlaylistAndTrack)
						{
							restoreCacheProgress(playlistTrack.uri);
						}
					}
					// Download, cancel and delete visibility depend on the cache status, which is
					// known only from here on.
					updateMenuItems();
				}
			}
		}

		/**
		 * Called when the connection to the service is lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Shows the track with the given index of the playlist.
	 */
	private void loadTrack(int index)
	{
		// Nothing changes without a playlist or when the index has no item; trackIndex is updated
		// only for a valid track.
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				trackIndex = index;
				String title = track.title;
				String description = track.description;
				String dateText = "";
				// A missing or empty pubDate leaves dateText empty, which hides the date view
				// below.
				if (track.pubDate != null && track.pubDate.length() > 0)
				{
					Date date = DateParser.parse(track.pubDate);
					Date now = new Date();
					if (date != null)
					{
						// The third argument is the minimum resolution in milliseconds, 60000, so
						// spans under a minute are shown in whole minutes.
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
					}
					else
					{
						// A date that DateParser cannot read is shown as the raw feed text.
						dateText = track.pubDate;
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}

				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Shown 1-based: index 0 of a 5-track playlist is formatted with 1 and 5.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackView != null)
				{
					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				// An empty date hides the view instead of leaving a blank line.
				if (dateText != null && dateText.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateView != null)
				{
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					// Only null gets the no-description text; an empty description is shown as
					// empty.
					descriptionView.setText(description == null ? getString(R.string.no_description) : description);
				}

				// The artist section is hidden, as no artist text is set
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				if ("".length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText("");
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				// Status text first, then the progress bar is hidden unless this URI is the one
				// downloading, then the saved position is applied.
				updateCacheStatus(track.uri);
				if (getCacheState(track.uri) != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				// The saved position is applied only when it is above 0; at 0 the seek bar keeps
				// its current value.
				restoreCacheProgress(track.uri);
				// Duration is in seconds: 125 shows as formatted seconds and sets the seek bar
				// maximum to 125000 milliseconds. When the duration is 0 or less, the total time
				// and the maximum of the previous track remain.
				if (track.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(track.duration * 1000);
					}
				}
				// Menu visibility and playback controls follow the newly shown track.
				updateGotoItem();
				updateMenuItems();
				updatePlaybackUi();
				getActivityTitleForAnalytics();
				// The category names the app resolved from sourceId, and the label is the track
				// title.
				Analytics.trackEvent("Podcast (" + ThemeResolver.getAppName(this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Updates the UI to reflect the current state of the media player: play or pause button, time display and status text.
	 */
	private void updatePlaybackUi()
	{
		// Without a bound service nothing changes; onServiceConnected calls the paths that update
		// the UI later.
		if (audioService == null)
		{
			return;
		}

		// The buttons follow the service's isPlaying result here.
		updatePlayPauseButtons(audioService.isPlaying());

		PlaybackState state = audioService.getPlaybackState();
		CacheState cacheState = CacheState.NONE;

		// Playing, Paused and Stopped each set the blink and a status that is shown at the end.
		// Preparing shows its buffering text and returns, so that text is not overwritten. Any
		// other state returns without changes.
		if (state == PlaybackState.Playing)
		{
			setupSeekBar();
			startTimeBlink();
			// A cache status such as DOWNLOADED wins over the plain PLAYING label.
			cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
		}
		else if (state == PlaybackState.Paused)
		{
			stopTimeBlink();
			// Paused shows PAUSED whatever the cache reports.
			cacheState = CacheState.PAUSED;
		}
		else if (state == PlaybackState.Stopped)
		{
			// Stopped resets position and time to zero and keeps the time blinking.
			resetSeekBar();
			startTimeBlink();
			cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
		}
		else if (state == PlaybackState.Preparing)
		{
			// The time blinks while the player prepares.
			startTimeBlink();

			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(trackIndex);

				if (trackItem != null)
				{
					// If the track is remote and not cached, let the user know the stream is buffering
					if (trackItem.isRemote())
					{
						// Buffering is shown only for remote files that are not in the cache,
						// since a cached file plays from local storage.
						if (cacheService == null || !cacheService.isDownloaded(trackItem.uri))
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			return;
		}
		else
		{
			return;
		}

		// Reached only by the Playing, Paused and Stopped branches.
		showCacheStatus(cacheState);
	}

	/**
	 * Each run applies the current phase to the time view and then flips it, so the view
	 * alternates between visible and invisible.
	 */
	private BlinkHelper timeBlinker = new BlinkHelper(new Runnable()
	{
		/**
		 * Toggles the visibility of the current time.
		 */
		@Override
		public void run()
		{
			// Does nothing until setCurrentTime has filled the currentTimeView field.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * The blinker is created when the activity is built, so the null check only matters if that
	 * changes.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.stop();
		}
	}

	private void startTimeBlink()
	{
		// Blinking starts only once the time view field is set, and the view is made visible right
		// after starting.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar and the current time back to 0.
	 */
	private void resetSeekBar()
	{
		// Only the position returns to zero; the maximum stays as it was.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Lazy lookup cached in the field; the blinker reads that same field.
	 */
	private void setCurrentTime(String currentText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentText);
		}
	}

	/**
	 * Gives 0 without a seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Polls the player once a second while it plays and stops on its own when it pauses or stops
	 * or the views or service go away. The bar moves only when the service is at the shown track,
	 * but polling goes on while it plays another track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Also runs once for a paused player, so the bar shows where playback was paused.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isTracking = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())); // True if the service plays our playlist
				boolean isTrackingCurrent = (isTracking && (audioService.currentTrackIndex == trackIndex)); // True if it is also at the displayed track
				if (isTrackingCurrent)
				{
					int seekPosition = audioService.getCurrentPosition();
					// Positions of 0 or less show as 0:00.
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) // Keep updating every second while playing
				{
					// Posting on the seek bar ties the next run to that view's message queue.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Sets up the playback position display and the seek bar listener for the displayed track, and starts the position updates while playing.
	 */
	private void setupSeekBar()
	{
		// Always looked up again, because onStop cleared the field and the layout may have
		// changed.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without the bar or a bound service nothing is set up, not even the seek listener.
		if (seekBar == null || audioService == null)
		{
			return;
		}

		boolean isTracking = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())); // True if the service plays our playlist
		boolean isTrackingCurrent = (isTracking && (audioService.currentTrackIndex == trackIndex)); // True if it is also at the displayed track

		if (!audioService.isPrepared() || !isTrackingCurrent)
		{
			// Show the position saved in the cache, if any
			AudioItem playlistTrack = (playlist != null) ? playlist.getItem(trackIndex) : null;
			// When the service is not prepared or is at another track, the bar shows the position
			// the cache reports for the shown track, or 0 when none is stored.
			if (cacheService != null && playlistTrack != null)
			{
				// A position above 0 is shown; 0 or less resets to 0:00.
				int savedPosition = cacheService.getProgress(playlistTrack.uri);
				if (savedPosition > 0)
				{
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		else
		{
			// The maximum comes from the service, in the same unit as getCurrentPosition.
			seekBar.setMax(audioService.getDuration());
			int currentStreamPosition = audioService.getCurrentPosition();

			if (currentStreamPosition > 0)
			{
				seekBar.setProgress(currentStreamPosition);
				setCurrentTime(TimeFormatter.formatTime(currentStreamPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalStreamDuration = audioService.getDuration();
			// A duration of 0 or less shows as 0:00.
			String totalTimeText = (totalStreamDuration > 0) ? TimeFormatter.formatTime(totalStreamDuration) : "0:00";
			setTotalTime(totalTimeText);
			if (audioService.isPlaying())
			{
				// Starts the once-a-second poll of progressUpdater.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// Seeking by the user moves the player if it is at this track, and is saved in the cache
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Set again on each setupSeekBar call, replacing the previous listener.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags by the user count; setProgress calls from the poller and the
				// receivers pass fromUser as false.
				if (fromUser)
				{
					// With no bound service a drag moves only the bar.
					if (audioService != null)
					{
						boolean isCaller = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isTrackingSeek = isCaller && (audioService.currentTrackIndex == trackIndex);
						if (isTrackingSeek)
						{
							// The player seeks only when it is at the shown track; otherwise the
							// dragged value stays on the bar and becomes the start position of the
							// next PLAY through getSeekProgress.
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (cacheService != null)
						{
							// The dragged value is written for the shown track's URI.
							cacheService.setItemSize(getCurrentUri(), progress);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// The pause button shows only when the service plays and is at the shown track.
		updatePlayPauseButtons(audioService.isPlaying() && isTrackingCurrent); // Show the pause button if this track is playing, otherwise the play button
	}

	/**
	 * Exactly one of play and pause is visible, and the buttons area gets the matching listener,
	 * so a tap on it starts or pauses playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		// A touch anywhere on the controls plays or pauses
		if (buttonsView != null)
		{
			// While playing, a tap on the area pauses; otherwise it plays.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True whenever the service holds the same playlist, whatever its state or track.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's current index with the shown one; when the service's instance has
	 * been adopted, that index follows playback.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Checks playlist and track only; callers add isPlaying or isPaused where the state matters.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	private boolean canDownload(String uri)
	{
		// False without a cache service, or if the file is already queued, downloading, downloaded or playing
		if (cacheService == null)
		{
			return false;
		}
		// Any other state, such as STREAMING, CANCELLED or ERROR, allows a download.
		CacheState cacheState = cacheService.getItemStatus(uri);
		return !((cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING));
	}

	/**
	 * Used for the cancel entries, which need the file queued or downloading.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheState cacheState = cacheService.getItemStatus(uri);
		return ((cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING));
	}

	/**
	 * Narrower than isQueuedOrDownloading: a queued file does not count.
	 */
	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheState cacheState = cacheService.getItemStatus(uri);
		return cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Only a stored position above 0 moves the bar, so a zero or missing position leaves what is
	 * shown.
	 */
	private void restoreCacheProgress(String uri)
	{
		// If the cache has a saved position > 0 for the file, set the SeekBar to it
		if (cacheService != null)
		{
			int cacheProgress = cacheService.getProgress(uri);
			if (cacheProgress > 0 && (getSeekBar() != null))
			{
				seekBar.setProgress(cacheProgress);
				setCurrentTime(TimeFormatter.formatTime(cacheProgress));
			}
		}
	}

	private String getCurrentUri()
	{
		// Empty when there is no playlist or no track at trackIndex; the receivers skip empty
		// URIs, so no broadcast matches then.
		String uri = "";
		if (playlist != null)
		{
			AudioItem playlistTrack = playlist.getItem(trackIndex);
			if (playlistTrack != null)
			{
				uri = playlistTrack.uri;
			}
		}
		return uri;
	}

	private boolean isCurrentFile(String fileName)
	{
		// Null or empty names never match, even when the current URI is also empty.
		return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUri());
	}

	/**
	 * NONE without a cache service, which makes loadTrack hide the download progress.
	 */
	private CacheState getCacheState(String uri)
	{
		return (cacheService != null) ? cacheService.getItemStatus(uri) : CacheState.NONE;
	}

	/**
	 * Without a cache service the status text is left as it is.
	 */
	private void updateCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			showCacheStatus(cacheService.getItemStatus(uri));
		}
	}

	/**
	 * Lazily caches the status view; onStop clears it.
	 */
	private void setStatusText(String statusText)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(statusText);
		}
	}

	private void showCacheStatus(CacheState cacheState)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY show an empty status; every other state shows its label.
			statusView.setText((cacheState == CacheState.STOPPED || cacheState == CacheState.READY) ? "" : cacheState.getLabel(this));
		}
	}

	/**
	 * Lazily caches the total time view.
	 */
	private void setTotalTime(String totalText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalText);
		}
	}

	/**
	 * Lazily caches the download bar; FileDownloaderReceiver uses the same field.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Works only once onCreateOptionsMenu has stored the item.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean wasVisible = gotoTrackItem.isVisible();
			// Visible when the service holds our playlist, a track is shown, and the playlist's
			// current track is another one.
			boolean isVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();

			// Redraw the options menu only if the visibility changes
			if (wasVisible != isVisible)
			{
				gotoTrackItem.setVisible(isVisible);
				// The menu is rebuilt only when the visibility really changes, sparing redraws on
				// each track load.
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems()
	{
		// Collects changes so the menu is rebuilt at most once per call.
		boolean menuItemChange = false;
		if ((cacheService != null) && playlist != null)
		{
			String currentUri = getCurrentUri();
			AudioItem playlistTrack = playlist.getItem(trackIndex);
			// Download and cancel depend on the file being remote and not cached yet; delete on it being remote and cached.
			boolean isRemoteNotCached = (playlistTrack != null) && playlistTrack.isRemote() && !cacheService.isDownloaded(currentUri);
			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				// Download needs a remote uncached file that is not queued, downloading,
				// downloaded or playing.
				boolean isVisible = isRemoteNotCached && canDownload(currentUri);
				if (wasVisible != isVisible)
				{
					downloadItem.setVisible(isVisible);
					menuItemChange = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Cancel needs a remote uncached file that is downloading.
				boolean isVisible = isRemoteNotCached && isDownloading(currentUri);
				if (wasVisible != isVisible)
				{
					cancelDownloadItem.setVisible(isVisible);
					menuItemChange = true;
				}
			}

			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				// Delete needs a remote file that is in the cache.
				boolean isVisible = (playlistTrack != null) && playlistTrack.isRemote() && cacheService.isDownloaded(getCurrentUri());
				if (wasVisible != isVisible)
				{
					deleteItem.setVisible(isVisible);
					menuItemChange = true;
				}
			}
		}
		else // The cache items can't be determined without a cache service
		{
			// Without a cache service or playlist all three entries are hidden, and only the ones
			// that were visible count as a change.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuItemChange = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuItemChange = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuItemChange = true;
			}
		}
		// Rebuilding the menu runs onPrepareOptionsMenu again, which also applies downloadEnabled.
		if (menuItemChange)
		{
			supportInvalidateOptionsMenu(); // Re-draw entire menu after change in item visibility
		}
	}

	/**
	 * Pauses the audio service if it is at the displayed track, and marks the item as paused in the cache.
	 */
	private void pausePlayback()
	{
		// Pausing acts only when the service holds our playlist at the shown track; otherwise
		// nothing happens.
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))
		{
			if (cacheService != null)
			{
				// The cache entry is marked PAUSED before the pause command is sent.
				cacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("plato.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			// The pause goes to the service as a start command with the PAUSE action, not through
			// the binder.
			startService(intent);
		}
	}
	// endregion

	// region Event handling methods
	/**
	 * Applies the toolbar swatch colors to the episode header and controls.
	 *
	 * @param swatchBackgroundColor The background color of the toolbar, or -1 if none
	 * @param swatchTextColor The color of the text in the toolbar
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
	{
		// Final copies of the two colors.
		final int bgColor = swatchBackgroundColor;
		final int fgColor = swatchTextColor;
		// With -1 the controls and header keep their default backgrounds.
		if (bgColor != -1) // -1 if no swatch is defined; in this case, keep the default colors
		{
			toolbarColor = bgColor;

			// The controls and the header take the swatch background, each only when present in
			// the layout.
			LinearLayout controller = (LinearLayout)findViewById(R.id.music_controls);
			if (controller != null)
			{
				controller.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}

		// The text color is applied in all cases; a text color of -1 falls back to the toolbar
		// theme as in applyToolbarColor.
		applyToolbarColor(fgColor);
	}

	/**
	 * Marks this screen as a detail screen for the base class.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Analytics title is the activity title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast_1586633445_661e46bb34_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same container as onCreate.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets the visibility of the options menu items before the menu is shown.
	 *
	 * @param menu The menu that is about to be displayed
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Recomputed each time the menu is shown, so it stays right even without updateGotoItem.
		if (gotoTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Shown when the service holds our playlist and its current track exists and
				// differs from the shown one.
				gotoTrackItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// The download entries need downloadEnabled as well as a cache service and a playlist;
		// otherwise all three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem playlistTrack = playlist.getItem(trackIndex);
			// Remote and not yet cached; both download and cancel depend on it.
			boolean isRemoteNotCached = (playlistTrack != null) && playlistTrack.isRemote() && !cacheService.isDownloaded(uri);
			if (downloadItem != null)
			{
				downloadItem.setVisible(isRemoteNotCached && canDownload(uri));
			}

			if (cancelDownloadItem != null)
			{
				// Here cancel also appears for queued files, unlike updateMenuItems, which checks
				// for downloading only.
				cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null)
			{
				// Delete shows only for a remote file that is already cached.
				deleteItem.setVisible((playlistTrack != null) && playlistTrack.isRemote() && cacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the options menu and keeps references to the items that change visibility.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		// The menu is inflated before the items are looked up.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Cache references to the menu items we will need later during menu processing
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		// Item references are kept so later visibility changes need no lookup.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When showShare is false, the share entry is removed from the menu.
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Passes the inflater and menu on to the base class's three-argument variant.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		String text;
		// Each handled item returns true; other ids go to the base class.
		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri" with only the parts present: with title
				// T, artist A, album B and a date that cannot be parsed, the text is "T (A, B)
				// uri".
				text = "";
				// Without a playlist the activity title is shared instead.
				String description = this.getTitle().toString();

				// Share the track title with its artist, album and date, followed by its URI
				if (playlist != null)
				{
					AudioItem playlistTrack = playlist.getItem(trackIndex);
					if (playlistTrack != null)
					{
						String title = playlistTrack.title;
						String artist = playlistTrack.artist;
						String album = playlistTrack.album;
						String timestamp = playlistTrack.pubDate;

						// A part counts as present only when it is non-null and not empty.
						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasDate = (timestamp != null) && (timestamp.length() > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							String summary = title + " (";
							if (hasArtist)
							{
								summary += artist;
								if (hasAlbum)
								{
									summary += ", " + album;
								}

								if (hasDate)
								{
									Date creationDate = DateParser.parse(timestamp);
									if (creationDate != null)
									{
										// The date parts use DateUtils.formatDateTime with the
										// same flags in all three branches; an unparsable date is
										// left out.
										summary += ", " + DateUtils.formatDateTime(this, creationDate.getTime(), 524304);
									}
								}
							}
							else if (hasAlbum)
							{
								summary += album;
								if (hasDate)
								{
									Date creationDate = DateParser.parse(timestamp);
									if (creationDate != null)
									{
										summary += ", " + DateUtils.formatDateTime(this, creationDate.getTime(), 524304);
									}
								}
							}
							else if (hasDate)
							{
								Date creationDate = DateParser.parse(timestamp);
								if (creationDate != null)
								{
									summary += DateUtils.formatDateTime(this, creationDate.getTime(), 524304);
								}
							}
							// The summary replaces the title and gets its closing parenthesis.
							title = summary + ")";
						}
						text = title + " " + playlistTrack.uri;
					}
					// With a playlist but no track at trackIndex, the shared description becomes
					// empty.
					description = text;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, description));
				startActivity(intent);
				return true;
			// Jumps to the playlist's current track; a toast explains when there is none or no
			// playlist.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int sameTrackIndex = playlist.getCurrentIndex();
					if (sameTrackIndex != -1)
					{
						loadTrack(sameTrackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			// Downloads without autoplay, by direct call when bound or otherwise through a
			// DOWNLOAD start intent that carries the URI.
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.downloadWithAutoplay(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancel works only through the bound service.
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			// Acts only when the service holds our playlist; seeks to 0 and clears the stored
			// position of the playlist's current item, which may differ from the shown track.
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem playlistTrack = playlist.getCurrentItem();
						if (playlistTrack != null)
						{
							cacheService.setItemSize(playlistTrack.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						// The bar is reset only when the service is at the shown track.
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// Stop is sent as a start command while the service holds our playlist.
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Delete by direct call when bound, otherwise through a DELETE start intent.
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the context menu of the play/pause controls from the cache and playback state of the displayed track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// Returns without a header when there is no menu.
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a cache service or a playlist the menu has only its header.
		if (cacheService != null && playlist != null)
		{
			AudioItem playlistTrack = playlist.getItem(trackIndex);
			// Remote uncached files get download, cancel, stream, pause and stop entries; other
			// tracks get play, pause and stop.
			if (playlistTrack != null && playlistTrack.isRemote() && !cacheService.isDownloaded(getCurrentUri()))
			{
				// Ids 11 to 19 here match the cases of onContextItemSelected.
				if (downloadEnabled && canDownload(getCurrentUri()))
				{
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				boolean canStream = false;
				if (cacheService != null)
				{
					CacheState cacheState = cacheService.getItemStatus(uri);
					// Streaming is offered unless the file is streaming, downloading, downloaded,
					// playing or paused.
					canStream = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
				}
				if (canStream)
				{
					addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying checks the service for null first, so the call after it is
				// reached only with a bound service.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null)
			{
				// With no service isCurrentTrackPlaying is false, so the condition holds at once
				// without calling the null service, and play is added.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the bar shows a position above 0.
			if (this.seekBar != null && this.seekBar.getProgress() > 0)
			{
				addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete appears for any cached file, whether remote or not.
			if (cacheService.isDownloaded(getCurrentUri()))
			{
				addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * An id already in the menu is not added again, so each entry appears at most once.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int titleRes)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleRes);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// Cases ending in break (11 with a track, 14 and 15) go on to the Play analytics event
		// below; the others return directly.
		switch (item.getItemId())
		{
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem playlistTrack = playlist.getItem(trackIndex);
					if (playlistTrack != null)
					{
						// A new request code is taken for each autoplay PendingIntent; Android
						// treats PendingIntents that differ only in extras as the same, and the
						// request code tells them apart.
						int requestCode = RequestCodes.next();
						// The PendingIntent plays the shown track once the download completes.
						PendingIntent autoplayIntent = Podcast_1586633445_661e46bb34.createServiceIntent(this, playlist,
										trackIndex, playlistTrack.title, requestCode);
						if (cacheService != null)
						{
							// With a bound service the download is started directly, handing over
							// the autoplay PendingIntent.
							cacheService.downloadFile(getCurrentUri(), false, true, autoplayIntent);
							break;
						}
						// Otherwise a DOWNLOAD start intent carries the URI, autoplay true and the
						// PendingIntent.
						intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
						intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
						intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
						break;
					}
				}
				return true;
			case 12: // download
				if (cacheService != null)
				{
					cacheService.downloadWithAutoplay(getCurrentUri(), false);
					return true;
				}
				intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
				intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			case 13: // cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14: // stream
				// Stream forces STREAM whatever the preference.
				startPlayback(PlayerType.STREAM);
				break;
			case 15: // play
				// Play uses the preferred mode read in onStart.
				startPlayback(playMode);
				break;
			case 16: // pause
				// pausePlayback checks the track again before pausing.
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;
			case 17: // stop
				if (isPlaylistPlaying())
				{
					intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Same rewind steps as the options menu entry.
			case 18: // rewind
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem playlistTrack = playlist.getCurrentItem();
						if (playlistTrack != null)
						{
							cacheService.setItemSize(playlistTrack.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: // delete
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
					return true;
				}
				intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
				startService(intent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// The Play event is recorded only for the cases that break out of the switch.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633445_661e46bb34");

		return true;
	}

	/**
	 * Plays the displayed track: directly if it is local or cached, streamed, or after downloading it, depending on the player type.
	 */
	private void startPlayback(PlayerType playerType)
	{
		// Needs a valid index in the playlist; otherwise nothing happens.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// Our playlist is put into the service and flagged as changed before the play path
				// is chosen, so the PLAY intent's track index refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
			}
			AudioItem playlistTrack = playlist.getItem(trackIndex);
			if (playlistTrack != null)
			{
				// Local files and assets play directly (else branch below); remote files go
				// through the cache checks.
				if (!playlistTrack.isLocalFile() && !playlistTrack.isAsset())
				{
					if (!playlistTrack.isLiveStream() && playlistTrack.isRemote())
					{
						// Remote playback needs the cache service; without it a toast is shown.
						if (cacheService != null)
						{
							// A cached file plays whatever the player type.
							if (cacheService.isDownloaded(playlistTrack.uri))
							{
								Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
								// Playback starts at the bar's position, and that position is also
								// stored for the URI.
								int seekPosition = getSeekProgress();
								intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
								cacheService.setItemSize(playlistTrack.uri, seekPosition);
								// STREAMING is shown only when the service is already streaming
								// this same file; otherwise PLAYING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								connectAudioService(intent);
								return;
							}
							// In STREAM mode an uncached file is played from its URI.
							if (playerType == PlayerType.STREAM)
							{
								Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
								cacheService.setItemSize(playlistTrack.uri, seekPosition);
								// Mirror of the cached case: PLAYING only when the service already
								// plays this file from the cache, otherwise STREAMING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
								connectAudioService(intent);
								return;
							}
							// Other player types download the file and play it when the download
							// completes; nothing happens when the file is already queued,
							// downloading or playing.
							if (canDownload(playlistTrack.uri))
							{
								String uri = playlistTrack.uri;
								if (uri != null && uri.length() > 0)
								{
									// The download needs external storage; otherwise a toast is
									// shown and nothing starts.
									if (StorageUtils.isExternalStorageAvailable())
									{
										cacheService.setItemSize(playlistTrack.uri, getSeekProgress());
										// The position is stored first, so autoplay can resume
										// there; a failed start shows a toast.
										if (!cacheService.downloadWithAutoplay(uri, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							// Remote files cannot be played without the cache service.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files and assets play at once from the bar's position.
					Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						// The position is stored only when the cache service is bound.
						cacheService.setItemSize(playlistTrack.uri, seekPosition);
					}
					// PLAYING is shown before the service reports its state.
					showCacheStatus(CacheState.PLAYING);
					connectAudioService(intent);
				}
			}
		}
	}

	/**
	 * Listener shared by the play button and, while not playing, the buttons area.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Starts playback of the displayed track with the preferred player type.
		 */
		@Override
		public void onClick(View view)
		{
			// Uses the mode read from preferences in onStart.
			PlayerType playbackType = playMode;
			startPlayback(playbackType);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633445_661e46bb34");
		}
	}

	/**
	 * Listener used by the pause button and, while playing, the buttons area.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Receives the playback state, position, track and error broadcasts of the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			// Each of the five registered actions has its own branch; NOW_PLAYING_TEXT_CHANGED
			// leaves the screen as it is.
			String action = intent.getAction();
			if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
			{
				String playstate = intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("plato.quotes.dubapps.extra.CURRENT_ITEM");

				// Only follow the state if the player is at the track shown here
				if ((playerType == 2) && (playlist != null) && (audioItem != null) && ((playlist.getCurrentIndex()) == trackIndex) && (audioItem.isSameItem(playlist.getCurrentItem())))
				{
					// Reached only when the broadcast has player type 2 and concerns the
					// playlist's current track, which is also the shown one; valueOf throws if the
					// state extra is missing or not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(playstate);

					// The buttons show pause only for Playing.
					updatePlayPauseButtons(state == PlaybackState.Playing);

					CacheState cacheState = CacheState.NONE;
					if (state == PlaybackState.Playing)
					{
						setupSeekBar();
						startTimeBlink();
						// Same state handling as updatePlaybackUi, but each branch shows its
						// status itself.
						cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
						showCacheStatus(cacheState);
					}
					else if (state == PlaybackState.Paused)
					{
						stopTimeBlink();
						cacheState = CacheState.PAUSED;
						showCacheStatus(cacheState);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						startTimeBlink();
						cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
						showCacheStatus(cacheState);
					}
					else if (state == PlaybackState.Preparing)
					{
						startTimeBlink();

						if (playlist != null)
						{
							AudioItem playlistTrack = playlist.getItem(trackIndex);
							if (playlistTrack != null)
							{
								// If the track is remote and not cached, let the user know the stream is buffering
								if (playlistTrack.isRemote())
								{
									if (cacheService == null || !cacheService.isDownloaded(playlistTrack.uri))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// The goto entry is refreshed only when playback is running.
					if (PlaybackState.valueOf(playstate) == PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// The player is at another track: show this one as not playing
					resetSeekBar();
					// Any broadcast that fails the test above, including one from another player
					// type or track, shows this track as not playing.
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
			}
			else if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
				// Only positions for the shown track's URI are applied.
				if (isCurrentFile(fileName))
				{
					// The position is shown on the bar and as time text.
					int seekPosition = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					// Save the position in the cache
					if (cacheService != null)
					{
						// The reported position is stored for the file.
						cacheService.setItemSize(fileName, seekPosition);
					}
				}
			}
			else if ("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The now-playing text is not shown on this screen
			}
			else if ("plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local hides the field; the field is read through the outer class reference
				// below.
				int trackIndex = intent.getIntExtra("plato.quotes.dubapps.extra.TRACK_INDEX", -1);
				// Follows the player to its new track while the service holds our playlist:
				// showing 2 while it moves to 3 loads track 3.
				if (trackIndex != Podcast_1586633445_661e46bb34_Episode.this.trackIndex && isPlaylistPlaying())
				{
					loadTrack(trackIndex);
				}
			}
			else if ("plato.quotes.dubapps.broadcast.ERROR".equals(action))
			{
				// An error status is shown only while bound.
				if (audioService != null)
				{
					CacheState cacheState = CacheState.ERROR;
					showCacheStatus(cacheState);
				}
			}
		}
	}
	// endregion

	// region Local helper methods
	private void connectAudioService(Intent audioIntent)
	{
		// The intent is delivered as a command to the service, which starts it if needed.
		startService(audioIntent);
		// When not bound, the same intent is used to bind, and onServiceConnected then updates the
		// UI; when bound, the seek bar is updated directly.
		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Receives the progress, cancel and error broadcasts of the FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each branch acts only on broadcasts for the shown track's URI.
			String action = intent.getAction();

			// PROGRESS updates the text and the progress bar; CANCELLED and ERROR reset them.
			if ("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Show the download progress of the current file, with the total size if known
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Byte counts are longs; a total of 0 or less means the size is unknown.
					long progressBytes = intent.getLongExtra("plato.quotes.dubapps.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("plato.quotes.dubapps.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0)
					{
						// Known total: "x of y" text and a determinate bar.
						setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Byte counts are converted to ints for the ProgressBar.
						int progressInt = TimeFormatter.toProgressValue(progressBytes);
						int totalInt = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							// The bar hides once the converted progress is no longer below the
							// converted total.
							downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Unknown total: only the downloaded amount is shown.
						setStatusText(TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// Download and cancel visibility follow the progress.
					updateMenuItems();
				}
			}
			else if ("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Shows CANCELLED, hides the bar and refreshes the menu.
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("plato.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Show the error message if available
					String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
					// The service's message is shown when given; otherwise the generic error
					// label.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives the status broadcasts of the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Cache status broadcasts, each tied to the shown track's URI except LOADED, which
			// names a cache file.
			if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");

				// Both the global file and this podcast's file count, since either can be loaded.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586633445_661e46bb34_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// The menu is refreshed when the shown file starts downloading.
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					updateMenuItems();
				}
			}
			else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// The current file is in the cache now: update the status and save it with the playback position
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					// Shows DOWNLOADED, hides the progress and refreshes the menu.
					showCacheStatus(CacheState.DOWNLOADED);

					if (cacheService != null && playlist != null)
					{
						// -1 means the audio service is not at this track. Then only the status is written
						// and the stored position is left as it was.
						int resumeSeek = -1;
						// The live position is read only when the service is at the shown track.
						if (isCurrentTrackPlaying())
						{
							resumeSeek = audioService.getCurrentPosition();
						}
						final String currentUri = fromUri;
						// With a live position, the position and status are stored together;
						// otherwise only the status is stored.
						if (resumeSeek != -1)
						{
							cacheService.setItemWithStatus(currentUri, resumeSeek, CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setItemStatus(currentUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
			{
				// Shows a deleted message now and restores the normal status after a delay.
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Briefly show that the file was deleted, then restore the status for the current state
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// The status text is restored 4500 milliseconds after the deletion.
						final long asyncUpdateDelay = 4500;
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The restored status follows the player: PLAYING, PAUSED, or else
								// the cache status; without a service, the cache status.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheState.PAUSED);
									}
									else
									{
										if (cacheService != null)
										{
											showCacheStatus(cacheService.getItemStatus(getCurrentUri()));
										}
									}
								}
								else if (cacheService != null)
								{
									showCacheStatus(cacheService.getItemStatus(getCurrentUri()));
								}
								// Runs even after onStop, when both services are null; then only
								// the menu is refreshed.
								updateMenuItems();
							}
						}, asyncUpdateDelay);
					}
					// The toast is shown at once, while the status text is restored later.
					Toast.makeText(Podcast_1586633445_661e46bb34_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// A cancelled cache download shows CANCELLED and refreshes the menu.
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
			{
				// Show the error message if available
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				// Same message or fallback as the downloader's ERROR branch, but the progress bar
				// is left as it is.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheState.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The status of the current file has changed, so update the status text to reflect it
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
				// This action carries the URI under the FILE extra, not FROM_URI.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String statusString = intent.getStringExtra("plato.quotes.dubapps.extra.STATUS");
					if (statusString != null)
					{
						// valueOf throws if the extra is not a CacheState name; a missing extra is
						// skipped by the check above.
						CacheState status = CacheState.valueOf(statusString);

						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	// endregion
}
