/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete and share it. onStart takes the playlist from Podcast31730_PlaylistManager,
 * shows the track, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. When
 * each service connects, its ServiceConnection reconciles the activity's playlist with the
 * service's and restores the stored seek position. Playback commands reach AudioService as intents
 * carrying the track index, player type 2 and a seek offset, and the service broadcasts then drive
 * the buttons, seek bar, status text and download menu items. Most helpers compare trackIndex with
 * the service's current index to decide whether the screen shows the track that is actually
 * playing.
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

import plato.quotes.dubapps.CacheItem.CacheState;

/**
 * Detail screen for a single episode; it keeps only view state and menu state, while playback and
 * downloads live in the two bound services.
 */
public class Podcast31730_Episode extends AndromoActivity {
   /**
    * Static, so every instance shares it. While false, onPrepareOptionsMenu hides the download,
    * cancel and delete items, and onCreateContextMenu leaves out the download entries.
    */
   private static boolean downloadEnabled;

   /**
    * Static helper that only isParentReachable uses, always with the "material" argument.
    */
   private static ActivityHelper parentChecker = new ActivityHelper();

   /**
    * Runs the delayed status refresh that the DELETED cache broadcast schedules.
    */
   private final Handler handler = new Handler();
   /**
    * Null until onStart or onNewIntent gets it from the playlist manager; onServiceConnected may
    * swap it for the service's own instance so that both sides share one object.
    */
   private Playlist playlist;
   /**
    * Index of the track on screen, or -1 when none is shown. showTrack sets it only when the
    * playlist has an item there, and it is saved under "Track" across recreation.
    */
   private int trackIndex = -1;
   /**
    * Resolved once in onCreate and used to build the analytics label in showTrack.
    */
   int podcastId = -1;
   /**
    * While false, onCreateOptionsMenu removes the share item from the inflated menu.
    */
   private boolean shareEnabled = false;

   /**
    * True only between a successful onServiceConnected and onStop or a disconnect; most playback
    * calls are skipped while audioService is null.
    */
   private boolean audioServiceBound;
   /**
    * Set when bindService is issued so onStart doesn't bind a second time before the connection
    * callback arrives; onStop clears it.
    */
   private boolean audioBindPending;
   private AudioService audioService;

   /**
    * Same bound and pending pair as the audio service, but for the cache service binding.
    */
   private boolean cacheServiceBound;
   private boolean cacheBindPending;
   private AudioCacheService audioCacheService;
   /**
    * Flips on every blink tick, so the current time text alternates between visible and invisible.
    */
   private boolean statusBlinkVisible;
   /**
    * Read from PodcastPreferences in every onStart; the play button and the context Play item pass
    * it to playWithMode.
    */
   private PlayerType playMode = PlayerType.STREAM;

   /**
    * Default tint for icons and texts until applyColorTheme replaces it with a theme or toolbar
    * color.
    */
   private int iconColor = -536870913;  // Color for play, pause and seek time icons

   private LocalBroadcastManager broadcastManager;

   /**
    * Each receiver is non-null only between onStart and onStop, and that null check is what keeps
    * onStart from registering twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /**
    * Views are looked up lazily and cached; onStop clears statusText and seekBar so they are
    * looked up again after a restart.
    */
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   private TextView statusText;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private ProgressBar downloadProgress;

   /**
    * Captured in onCreateOptionsMenu, so they stay null until the menu exists; the update helpers
    * skip them until then.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;

   /**
    * Last toolbar background color from onToolbarSwatchReady; it is also painted onto the controls
    * and header.
    */
   private int toolbarColor;

   /**
    * Classes used as listeners
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   /**
    * One shared instance of each listener; updatePlayPauseButtons swaps them on the buttons
    * container so that tapping it toggles between play and pause.
    */
   private PauseClickListener pauseClickListener = new PauseClickListener();

   // Defines callbacks for service binding, passed to bindService()
   private ServiceConnection audioConnection = new ServiceConnection() {
      // Runs on the main thread after bindService succeeds. It decides whether the service keeps
      // its own playlist or takes the activity's, then updates the seek bar and the blink state.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Bound to the audio service, so get the service instance from the binder
         audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
         // If the binder's reference yields no service, the connection is ignored and
         // audioServiceBound stays false, so later calls treat the service as missing.
         if (audioService == null) {
            return;
         }

         audioServiceBound = true;
         // Runs before the playlists are reconciled, so if the service is on a different playlist
         // the seek bar falls back to the progress stored in the cache.
         updateSeekBar();

         /*
         ** If the service and activity each have their own playlist reference, then
         ** decide which one of them is kept.
         */
         if (playlist != null) {
            /*
            ** The activity already has a playlist assigned, so if a playlist already
            ** exists in the service then one of them has to be transferred.
            */
            Playlist serviceList = audioService.getPlaylist();
            // A missing or empty service playlist is replaced with this one, and player type 2
            // marks it as one this screen can adopt again later (see the check in the else
            // branch).
            if (serviceList == null || serviceList.size() == 0) {
               // There is no existing playlist, so use the activity's playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }
            else {
               // When both describe the same playlist, the service's object is adopted so that its
               // current index and playback state are the ones this screen reads.
               if (playlist.isSamePlaylist(serviceList)) {
                  // The service playlist matches the activity's playlist
                  playlist = serviceList;
               }
               else {
                  // The service has a different playlist that needs replacing
                  if (serviceList.state == AudioService.PlaybackState.Preparing ||
                        serviceList.state == AudioService.PlaybackState.Playing ||
                        serviceList.state == AudioService.PlaybackState.Paused) {
                     // The service is using it, so leave it alone
                  }
                  else {
                     // Overwrite the playlist in the service
                     audioService.setPlaylist(playlist);
                     // Only an idle service playlist (not Preparing, Playing or Paused) is
                     // overwritten, so playback started elsewhere isn't cut off by opening this
                     // screen.
                     audioService.playerType = 2;
                  }
               }
            }

            // Rebuilds the options menu so that onPrepareOptionsMenu can show items that depend on
            // the now-bound service.
            supportInvalidateOptionsMenu();  // Enable pause and stop buttons if needed

            if (audioService != null) {
               // When the shown track is the playlist's current item and the service is paused on
               // that same item, blinking stops so that the paused position stays steadily
               // visible.
               if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                  AudioItem item = playlist.getCurrentItem();
                  if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                     stopStatusBlink();
                  }
               }
            }
         }
         else {
            /*
            ** The activity doesn't have a playlist yet, so if the service has an existing
            ** playlist, initialize the activity from it (if it matches this activity).
            */
            Playlist serviceList = audioService.getPlaylist();
            // The activity has no playlist yet, so it adopts the service's playlist only if it is
            // non-empty and was set with player type 2.
            if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
               String myClass = getClass().getName();
               // The playlist belongs to this screen when the class name matches exactly or
               // contains the stored fragment; only then is its current track shown.
               if (myClass.equals(serviceList.className) || myClass.contains(serviceList.classNameFragment)) {
                  playlist = serviceList;
                  // showTrack also sets trackIndex, so the screen jumps to whatever the service is
                  // currently on.
                  showTrack(playlist.getCurrentIndex());
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Clearing the reference makes every audioService null check treat the service as gone
         // until the next bind in onStart.
         audioServiceBound = false;
         audioService = null;
      }
   };

   /**
    * Binds the cache service, which owns download state and the stored seek positions per URI; the
    * status and position lookups run here because showTrack usually ran before the binding
    * finished.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Bound to the cache service, so get the service instance from the binder
         audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
         // Marked bound even if the reference is empty, so onStart won't try to bind again until
         // onStop resets the flags.
         cacheServiceBound = true;

         if (audioCacheService != null) {
            // Switches the service to the shared "audio_cache.dat" file and calls mergeAndDelete
            // with this podcast's own file name; onStart repeats the same pair when already bound,
            // and the LOADED receiver reacts to either name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast31730_cache.dat");

            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  // Status text can only be filled now, because updateCacheStatus does nothing
                  // while audioCacheService was null during showTrack.
                  updateCacheStatus(item.uri);
                  // If the service is already playing the track, don't modify the seek position
                  if (audioService == null || ! playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        audioService.currentTrackIndex != trackIndex) {
                     // Playlist is not the same or another track is playing, so it's safe to modify seek position
                     restoreSeekProgress(item.uri);
                  }
               }
               // Download, cancel and delete visibility depend on cache state, so it is recomputed
               // once the cache is reachable.
               updateDownloadMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheServiceBound = false;
         audioCacheService = null;
      }
   };

   /**
    * Each tick toggles the current time text, giving a blinking position while stopped, preparing
    * or playing; stopStatusBlink halts the ticks.
    */
   private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
      @Override
      public void run() {
         if (currentTimeText != null) {
            currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            statusBlinkVisible = ! statusBlinkVisible;
         }
      }
   });

   /**
    * Polls the service once per second while it plays and mirrors its position on the seek bar,
    * but only when the displayed track is the one the service is on.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (seekBar != null && audioService != null) {
            // Nothing is updated while the service is stopped or preparing, and the chain ends
            // there because no new post is made.
            if (audioService.isPlaying() || audioService.isPaused()) {
               boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
               boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
               if (isCurrentTrack) {
                  int seekMs = audioService.getCurrentPosition();
                  // A position of 0 or less shows "0:00" instead of formatting it; for example
                  // 75000 ms is passed to TimeFormatter.formatTime.
                  if (seekMs > 0) {
                     seekBar.setProgress(seekMs);
                     setCurrentTime(TimeFormatter.formatTime(seekMs));
                  }
                  else {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }

               // Re-posts itself only while playing, so pausing ends the loop; after onStop the
               // null seekBar or audioService also stops it.
               if (audioService.isPlaying()) {
                  // Update the progress again in one second
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Gets the seek bar, looking it up if needed.
    * @return The SeekBar instance, or null if there is none.
    */
   private SeekBar getSeekBar() {
      // Lazy lookup; seekBar is cleared in onStop and updateSeekBar reassigns it, so callers
      // should use this getter rather than the field.
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * Resolves the cache state of the specified audio item.
    * @param fromUri A string representing the URI of the item.
    * @param defaultState The state to return, if applicable.
    * @return The cache state to use.
    */
   private CacheState resolveCacheState(final String fromUri, CacheState defaultState) {
      // Set the default cache state
      CacheState state = CacheState.NONE;

      // If the cache service is available, get the status of the current track
      if (audioCacheService != null) {
         // NONE (also the result while the cache is unbound) is swapped for the caller's default;
         // for example DOWNLOADED comes back as is, while NONE with default PLAYING returns
         // PLAYING.
         state = audioCacheService.getItemStatus(fromUri);
      }

      return (state != CacheState.NONE) ? state : defaultState;
   }

   /**
    * Applies the specified main color theme to required UI elements.
    * @param color The color to use, or -1 to take it from the toolbar theme.
    */
   private void applyColorTheme(final int color) {
      // With -1 the color comes from the toolbar_theme attribute; if that attribute resolves to 0,
      // iconColor keeps its previous value.
      if (color == -1) {
         int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (id != 0) {
            iconColor = ThemeUtils.getColor(ThemeUtils.getThemeColors(this, id));
         }
      }
      else {
         iconColor = color;
      }

      // Tints the play and pause images and colors five text views; each lookup is null-checked
      // because the controls come from an inflated ViewStub.
      ImageView playImage = (ImageView)findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = (ImageView)findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeText = (TextView)findViewById(R.id.time_current);
      if (timeText != null) {
         timeText.setTextColor(iconColor);
      }

      TextView statusText = (TextView)findViewById(R.id.status_text);
      if (statusText != null) {
         statusText.setTextColor(iconColor);
      }

      timeText = (TextView)findViewById(R.id.time_total);
      if (timeText != null) {
         timeText.setTextColor(iconColor);
      }

      TextView trackText = (TextView)findViewById(R.id.track_text);
      if (trackText != null) {
         trackText.setTextColor(iconColor);
      }

      TextView dateText = (TextView)findViewById(R.id.date_text);
      if (dateText != null) {
         dateText.setTextColor(iconColor);
      }
   }

   /**
    * Starts the audio service.
    * @param intent The intent to use to start the audio service.
    */
   private void startAudioService(Intent intent) {
      // startService keeps the service running independently of the binding, and bindService
      // connects only when not already bound; if already bound, the seek bar is refreshed right
      // away, otherwise onServiceConnected does it.
      startService(intent);
      if (! audioServiceBound) {
         audioBindPending = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
         updateSeekBar();
      }
   }

   /**
    * Adds a menu item to the specified ContextMenu if one with the specified ID hasn't already
    * been added.
    * @param menu The ContextMenu to add the item to.
    * @param id An integer with the ID of the menu item to add. This value will be used as the
    * itemId parameter of the menu item.
    * @param stringId The string ID of the title of the menu item.
    */
   private static void addMenuItem(ContextMenu menu, int id, int stringId) {
      // Several branches of onCreateContextMenu can request the same id, so an existing item is
      // left alone rather than added twice.
      MenuItem item = menu.findItem(id);
      if (item == null) {
         menu.add(0, id, 0, stringId);
      }
   }

   /**
    * Sets the cache status as a text message.
    * @param state The status to show, as a CacheState.
    */
   private void setStatusText(CacheState state) {
      // STOPPED and READY clear the text, and every other state shows its own label from
      // CacheState.getLabel.
      if (statusText == null) {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null) {
         if (state == CacheState.STOPPED || state == CacheState.READY) {
            statusText.setText("");
         }
         else {
            String message = state.getLabel(this);
            statusText.setText(message);
         }
      }
   }

   /**
    * Sets the status as a text message.
    * @param message The text message to show.
    */
   private void setStatusMessage(String message) {
      if (statusText == null) {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null) {
         statusText.setText(message);
      }
   }

   /**
    * Starts playing the selected track.
    * @param playerType How to play a remote track that hasn't been downloaded.
    */
   private void playWithMode(PlayerType playerType) {
      // Chooses how to play the shown track: downloaded remote files and local or asset items play
      // at once, STREAM mode streams, and any other mode starts a download that plays when
      // finished. Nothing happens without a playlist or with an invalid trackIndex.
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         // The service gets this playlist before any intent is sent, and it is flagged as changed
         // so the PLAY intent's TRACK_INDEX refers to this list.
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
         }
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            // Local files and assets skip the cache entirely and go to the else branch further
            // down; only remote, non-live items are checked against the cache.
            if (!item.isLocalFile() && !item.isAsset()) {
               if (!item.isLiveStream() && item.isRemote()) {
                  if (audioCacheService != null) {
                     // An already downloaded remote file plays from the cache whatever playerType
                     // was requested.
                     if (audioCacheService.isDownloaded(item.uri)) {
                        // Play the downloaded file
                        Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
                        // The seek bar position is the start offset, so a position dragged before
                        // pressing play is honored; it is also passed to setItemSize for this URI.
                        int seekPosition = getSeekPosition();
                        intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
                        audioCacheService.setItemSize(item.uri, seekPosition);
                        // Shows STREAMING only if the service is already on this file and
                        // streaming it; otherwise shows PLAYING.
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                              ? CacheState.STREAMING : CacheState.PLAYING);
                        startAudioService(intent);
                        return;
                     }
                     // STREAM mode plays the remote URI directly without waiting for a download.
                     if (playerType == PlayerType.STREAM) {
                        // Stream the remote file
                        Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
                        audioCacheService.setItemSize(item.uri, seekPosition);
                        // The inverse of the downloaded branch: PLAYING if the service on this
                        // file is playing from cache, otherwise STREAMING.
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                              ? CacheState.PLAYING : CacheState.STREAMING);
                        startAudioService(intent);
                        return;
                     }
                     // In any mode other than STREAM, a file not yet queued, downloading,
                     // downloaded or playing is downloaded with autoplay; if it is already queued
                     // or downloading, nothing else happens.
                     if (isDownloadable(item.uri)) {
                        // Download the file first, then play it
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                           // Downloads need external storage, so when it is unavailable the user
                           // gets a toast and no download starts.
                           if (StorageUtils.isExternalStorageAvailable()) {
                              audioCacheService.setItemSize(item.uri, getSeekPosition());
                              // A false return from downloadWithAutoplay means the download
                              // couldn't be started, which is reported by toast.
                              if (! audioCacheService.downloadWithAutoplay(uri, true)) {
                                 Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }
                              return;
                           }
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                        return;
                     }
                  }
                  else {
                     // A remote item can't be classified without the cache service, so playback
                     // isn't attempted until it is bound.
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else {
               // Play the local item directly
               Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
               int seekPosition = getSeekPosition();
               intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
               // Local items also store their start offset, but only when the cache service is
               // bound.
               if (audioCacheService != null) {
                  audioCacheService.setItemSize(item.uri, seekPosition);
               }
               setStatusText(CacheState.PLAYING);
               startAudioService(intent);
            }
         }
      }
   }

   /**
    * Updates the play and pause buttons depending on whether playback is active.
    * @param isPlaying Whether the track is playing.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      // Exactly one of the play and pause buttons is visible at a time, and the container's click
      // listener matches the button shown, so tapping anywhere on the controls does the visible
      // action.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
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

   /**
    * Determines whether the file specified by URI is available to be downloaded.
    * @param uri The URI to get the status from
    * @return Returns true if the item is available to be downloaded, or false
    *         if it is queued, downloading, downloaded or playing.
    */
   private boolean isDownloadable(String uri) {
      // Without the cache service nothing counts as downloadable, which hides the download
      // options.
      if (audioCacheService == null) {
         return false;
      }
      else {
         CacheState state = audioCacheService.getItemStatus(uri);
         // Every other state counts as downloadable, including NONE, CANCELLED, ERROR and PAUSED.
         return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                 state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
      }
   }

   /**
    * Shows the metadata for the current track.
    * @param index The index of the track to show.
    */
   private void showTrack(int index) {
      // Fills the whole detail view for the item at index and then brings the cache status, seek
      // bar, menus and playback controls in line with the services. An index with no item leaves
      // everything, trackIndex included, unchanged.
      if (playlist != null) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            // Store the track index
            trackIndex = index;
            // trackIndex is set before the rest runs, because getCurrentUri, isCurrentTrackActive
            // and the menu helpers all read it.
            String title = item.title;
            String description = item.description;
            String date = "";
            String artist = "";

            // A parsable date becomes a relative span with minute resolution and abbreviated
            // units; if parsing fails the raw pubDate string is shown instead.
            if (item.pubDate != null && item.pubDate.length() > 0) {
               Date pubDate = DateParser.parse(item.pubDate);
               Date currentDate = new Date();
               if (pubDate != null) {
                  CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                        pubDate.getTime(), currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                  date = relativeDate.toString();
               }
               else {
                  // Show the item's date as is, since parsing failed
                  date = item.pubDate;
               }
            }

            // Show the title in the header
            TextView titleText = (TextView)findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(title);
            }

            // Show the current track number
            TextView trackText = (TextView)findViewById(R.id.track_text);
            // The label is one-based: trackIndex 2 in a playlist of 5 passes 3 and 5 to
            // R.string.x_of_y.
            if (trackIndex != -1 && playlist != null) {
               int nowPlaying = trackIndex + 1;
               String trackTextValue = getString(R.string.x_of_y, nowPlaying, playlist.size());
               if (trackText != null) {
                  trackText.setText(trackTextValue);
                  trackText.setVisibility(View.VISIBLE);
               }
            }
            else if (trackText != null) {
               trackText.setVisibility(View.GONE);
            }

            // Show the date, if available
            TextView dateText = (TextView)findViewById(R.id.date_text);
            // An empty date hides its row instead of leaving a blank line.
            if (date != null && date.length() > 0) {
               if (dateText != null) {
                  dateText.setText(date);
                  dateText.setVisibility(View.VISIBLE);
               }
            }
            else if (dateText != null) {
               dateText.setVisibility(View.GONE);
            }

            // Show the description
            TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null) {
               // A null description is replaced with the no_description string, so the field is
               // never blank.
               if (description == null) {
                  description = getString(R.string.no_description);
               }
               descriptionText.setText(description);
            }

            // Show the artist, if available
            TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            // artist is never assigned after its empty initial value in this method, so this
            // always takes the else branch and hides the heading, line and text.
            if (artist != null && artist.length() > 0) {
               if (artistHeadingText != null) {
                  artistHeadingText.setVisibility(View.VISIBLE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(artist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeadingText != null) {
                  artistHeadingText.setVisibility(View.GONE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // The download progress bar stays visible only while the cache reports DOWNLOADING, so
            // switching tracks mid-download hides another item's progress.
            updateCacheStatus(item.uri);
            if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
               hideDownloadProgress();
            }

            // Shows the stored position for this URI; a stored value of 0 leaves the seek bar as
            // it was.
            restoreSeekProgress(item.uri);

            // item.duration is in seconds while the seek bar works in milliseconds, so for example
            // 90 seconds gives a maximum of 90000.
            if (item.duration > 0) {
               setTotalTime(TimeFormatter.formatSeconds(item.duration));
               if (getSeekBar() != null) {
                  seekBar.setMax(item.duration * 1000);
               }
            }

            // Menus and controls are refreshed last because they depend on the trackIndex and
            // status set above.
            updateGotoItem();
            updateDownloadMenuItems();
            syncPlaybackState();

            getActivityTitleForAnalytics();
            // Logs one "Show Track" event per call, labeled with the app name resolved for
            // podcastId and the episode title.
            Analytics.trackEvent("Podcast (" + ThemeResolver.getAppName(this, podcastId) + ")", "Show Track", title);
         }
      }
   }

   /**
    * Determines whether the current playlist is in use by the audio service.
    * @return A boolean value that indicates whether or not the current
    * playlist is in use by the audio service.
    */
   private boolean isPlaylistActive() {
      // Compares playlists only; the track index is not involved, unlike isCurrentTrackActive.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Determines whether the file specified by URI is downloading.
    * @param uri The URI to get the status from
    * @return Returns true if the item is downloading, or false otherwise.
    */
   private boolean isDownloading(String uri) {
      if (audioCacheService == null) {
         return false;
      }
      else {
         // Only an active transfer counts; QUEUED returns false here, unlike
         // isQueuedOrDownloading.
         CacheState state = audioCacheService.getItemStatus(uri);
         return (state == CacheState.DOWNLOADING);
      }
   }

   /**
    * Determines whether the current track is the track being shown in the details
    * view.
    * @return A boolean value that indicates whether or not the current track is
    * the track in the details view.
    */
   private boolean isCurrentTrack() {
      // Compares against the playlist's own current index, not the service's, so it can be true
      // while the service is on another playlist.
      return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   /**
    * Determines whether the file specified by URI has been queued or downloading.
    * @param uri A string representing the URI to get the status from.
    * @return Returns true if the item has been queued or downloading, or false
    * otherwise.
    */
   private boolean isQueuedOrDownloading(String uri) {
      if (audioCacheService == null) {
         return false;
      }
      else {
         CacheState state = audioCacheService.getItemStatus(uri);
         return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
      }
   }

   /**
    * Determines whether the selected track is the active playlist and
    * selected track.
    * @return Returns true if the selected track is the active track, or
    * false otherwise.
    */
   private boolean isCurrentTrackActive() {
      // True only when the service holds this playlist and its current index equals the shown
      // track.
      return audioService != null && playlist != null &&
             playlist.isSamePlaylist(audioService.getPlaylist()) &&
             audioService.currentTrackIndex == trackIndex;
   }

   /**
    * Determines whether the current track is the file specified by URI.
    * @param uri A string representing the URI to compare.
    * @return Returns true if the URI is the URI of the selected track, or false
    * otherwise.
    */
   private boolean isCurrentFile(String uri) {
      // An empty or null URI never matches, so the "" that getCurrentUri returns with no track
      // doesn't count as a match.
      return uri != null && uri.length() > 0 &&
             uri.equals(getCurrentUri());
   }

   /**
    * Gets the CacheState of the specified file's item.
    * @param fromUri The URI to get the state from.
    * @return The CacheState that the item is in.
    */
   private CacheState getCacheState(String fromUri) {
      // Unlike resolveCacheState, NONE is returned as is.
      CacheState state = CacheState.NONE;
      if (audioCacheService != null) {
         state = audioCacheService.getItemStatus(fromUri);
      }
      return state;
   }

   /**
    * Pauses playback if the selected track is the active track.
    */
   private void pausePlayback() {
      // If the current track is in the active playlist, pause it
      if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex) {

         // The cache status is set to PAUSED before the intent goes out, so the status text
         // reflects the pause at once instead of waiting for the service.
         if (audioCacheService != null) {
            // Update the cache status to make it look like we're pausing
            audioCacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
         }

         // Pause playback
         Intent intent = new Intent("plato.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * Gets the current progress of the seek bar.
    * @return An integer with the current progress, or 0 if there is no seek bar.
    */
   private int getSeekPosition() {
      // Both the play intents and the cache's stored position read from this value.
      if (getSeekBar() != null) {
         return seekBar.getProgress();
      }
      else {
         return 0;
      }
   }

   /**
    * Gets the URI of the currently-selected track.
    * @return A string representing the URI of the track.
    */
   private String getCurrentUri() {
      // Returns "" when there is no playlist or no item at trackIndex; the broadcast handlers
      // reject empty URIs, so nothing is matched against it.
      if (playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            return item.uri;
         }
      }
      return "";
   }

   /**
    * Updates the cache status of the specified item.
    * @param url The URL of the item to get the status for.
    */
   private void updateCacheStatus(String url) {
      // Does nothing while the cache service is unbound, which is why cacheConnection calls it
      // again on connect.
      if (audioCacheService != null) {
         setStatusText(audioCacheService.getItemStatus(url));
      }
   }

   /**
    * Hides the download progress indicator.
    */
   private void hideDownloadProgress() {
      // Looked up lazily because the bar sits inside the controls inflated from the ViewStub.
      if (downloadProgress == null) {
         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
      }
      if (downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * Restores the specified seek position onscreen.
    * @param url A string representing the URL that the seek position came from.
    */
   private void restoreSeekProgress(String url) {
      // Only positive stored positions are applied, so a track with no stored position keeps
      // whatever the seek bar showed.
      if (this.audioCacheService != null) {
         int size = audioCacheService.getProgress(url);
         if (size > 0) {
            if (getSeekBar() != null) {
               seekBar.setProgress(size);
               setCurrentTime(TimeFormatter.formatTime(size));
            }
         }
      }
   }

   /**
    * Updates the display of the "Go to current track" menu item.
    */
   private void updateGotoItem() {
      // Shown only when the service plays this playlist but a different track than the one on
      // screen; the menu is invalidated only when visibility actually changes.
      if (gotoCurrentTrackItem != null) {
         boolean hasItem = gotoCurrentTrackItem.isVisible();
         boolean showItem = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
         if (hasItem != showItem) {
            gotoCurrentTrackItem.setVisible(showItem);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Sets the total time for the seek bar.
    * @param totalTime A string containing a value representing the total
    * track time, formatted as an m:ss string.
    */
   private void setTotalTime(String totalTime) {
      // Caches the view on first use, as setCurrentTime does.
      if (totalTimeText == null) {
         totalTimeText = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeText != null) {
         totalTimeText.setText(totalTime);
      }
   }

   /**
    * Updates the menu items that are related to downloads.
    */
   private void updateDownloadMenuItems() {
      // Sets the visibility of the download, cancel and delete items from the cache state of the
      // shown track, and invalidates the menu only if something changed. The onPrepareOptionsMenu
      // that runs after invalidation applies downloadEnabled as well.
      boolean menusUpdated = false;

      if (audioCacheService != null && playlist != null) {
         String uri = getCurrentUri();
         AudioItem item = playlist.getItem(trackIndex);
         // Only remote items that aren't downloaded yet can offer download or cancel; delete is
         // the opposite case.
         boolean canDownload = (item != null && item.isRemote() && ! audioCacheService.isDownloaded(uri));
         if (downloadItem != null) {
            boolean hasItem = downloadItem.isVisible();
            boolean showItem = (canDownload && isDownloadable(uri));
            if (hasItem != showItem) {
               downloadItem.setVisible(showItem);
               menusUpdated = true;
            }
         }
         if (cancelDownloadItem != null) {
            boolean hasItem = cancelDownloadItem.isVisible();
            boolean showItem = (canDownload && isDownloading(uri));
            if (hasItem != showItem) {
               cancelDownloadItem.setVisible(showItem);
               menusUpdated = true;
            }
         }
         if (deleteItem != null) {
            boolean hasItem = deleteItem.isVisible();
            boolean showItem = (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
            if (hasItem != showItem) {
               deleteItem.setVisible(showItem);
               menusUpdated = true;
            }
         }
      }
      else {
         // Without the cache service or a playlist, all three items are hidden.
         if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            menusUpdated = true;
         }
         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            menusUpdated = true;
         }
         if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            menusUpdated = true;
         }
      }

      // A single invalidation covers all three items.
      if (menusUpdated) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Sets the current time for the seek bar.
    * @param currentTime A string containing a value representing the current
    *                    time, formatted as an m:ss string.
    */
   private void setCurrentTime(String currentTime) {
      // Caches the view; startStatusBlink needs this field to be set before blinking can start.
      if (currentTimeText == null) {
         currentTimeText = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeText != null) {
         currentTimeText.setText(currentTime);
      }
   }

   /**
    * Updates the UI to match the state of the audio service.
    */
   private void syncPlaybackState() {
      // Maps the service's PlaybackState onto the buttons, seek bar, blink and status text; the
      // AudioServiceReceiver runs the same mapping for STATE_CHANGED broadcasts.
      if (audioService != null) {
         // Update the play and pause buttons
         updatePlayPauseButtons(audioService.isPlaying());

         // Update the cache status
         AudioService.PlaybackState state = audioService.getPlaybackState();
         // Playing starts the blink and shows the cache state, which is PLAYING unless the cache
         // reports something more specific, such as STREAMING.
         if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startStatusBlink();
            setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
         }
         else if (state == AudioService.PlaybackState.Paused) {
            // Paused stops the blink so the position is shown steadily.
            stopStatusBlink();
            setStatusText(CacheState.PAUSED);
         }
         else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped resets the position to 0:00 and shows the cache state, falling back to
            // STOPPED, which clears the status text.
            resetSeekBar();
            startStatusBlink();
            setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
         }
         else if (state == AudioService.PlaybackState.Preparing) {
            // Preparing blinks and shows "buffering" only for remote items not already downloaded,
            // because downloaded files load locally.
            startStatusBlink();
            // Show buffering message
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  if (item.isRemote()) {  // Playback is streaming
                     if (audioCacheService == null || ! audioCacheService.isDownloaded(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Resets the seek bar and current time to zero.
    */
   private void resetSeekBar() {
      // Resets both the bar and the text so a stopped track reads 0:00.
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Updates the seek bar from the audio service or the persistent cache.
    */
   private void updateSeekBar() {
      // Always looks the view up again, which re-binds the field after onStop cleared it.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) {
         boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
         boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

         // Only use the service to define the playback position if the current track
         // is the track being displayed in the detail view
         if (audioService.isPrepared() && isCurrentTrack) {
            // The service's duration is in milliseconds, the same unit as its positions, so max
            // and progress agree.
            seekBar.setMax(audioService.getDuration());
            int seekMs = audioService.getCurrentPosition();
            if (seekMs > 0) {
               seekBar.setProgress(seekMs);
               setCurrentTime(TimeFormatter.formatTime(seekMs));
            }
            else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            // A duration of 0 or less shows "0:00" as the total.
            int duration = audioService.getDuration();
            String time;
            if (duration > 0) {
               time = TimeFormatter.formatTime(duration);
            }
            else {
               time = "0:00";
            }
            setTotalTime(time);
            // Starts the once-per-second refresh loop that progressUpdater keeps going while
            // playback continues.
            if (audioService.isPlaying()) {
               // Update the progress again in one second
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            // Get the progress from the persistent cache if available
            AudioItem item = null;
            // When the service is on another track or not prepared, the stored position for the
            // shown track is used instead.
            if (playlist != null) {
               item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
               int seekMs = audioCacheService.getProgress(item.uri);
               if (seekMs > 0) {
                  seekBar.setProgress(seekMs);
                  setCurrentTime(TimeFormatter.formatTime(seekMs));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            else {
               // Without the cache or an item, only the bar is reset to zero and the time text is
               // left as it was.
               seekBar.setProgress(0);
            }
         }
         // A new listener replaces the old one on every call, so there is only ever one active.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only user drags act. The service seeks only when this track is the active one,
               // but the position is still stored for any track, so a later play starts there.
               if (fromUser && audioService != null) {
                  boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
                  if (isCurrentTrack) {
                     audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormatter.formatTime(progress));
                  // If we have a reference to the persistent cache, save the new seek position
                  if (audioCacheService != null) {
                     // Stored under the shown track's URI, which is where restoreSeekProgress and
                     // updateSeekBar read it back.
                     audioCacheService.setItemSize(getCurrentUri(), progress);
                  }
               }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
         });

         // Show or hide the pause button depending on the current audio state
         updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
      }
   }

   /**
    * Stops the status indicator blinker.
    */
   private void stopStatusBlink() {
      // Stopping doesn't reset the text's visibility; startStatusBlink makes it visible again.
      if (blinkHelper != null) {
         blinkHelper.stop();
      }
   }

   /**
    * Starts the status indicator blinker.
    */
   private void startStatusBlink() {
      // Blinking needs the time text to exist; setting it visible first makes the first toggle
      // hide it.
      if (blinkHelper != null) {
         if (currentTimeText != null) {
            blinkHelper.start();
            currentTimeText.setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // Title used for analytics; showTrack calls this without using the value returned.
      return getString(R.string.Podcast31730_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Class names from R.array.activity_000_classes that are treated as possible parents of this
      // screen.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared ActivityHelper with the "material" argument.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      // Finishes first, then lets the superclass handle back as usual.
      finish();
      super.onBackPressed();
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the superclass.
      switch (item.getItemId()) {
         case 11: {
            // Download and play
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  // Each download gets a new request code, so its PendingIntent doesn't replace an
                  // earlier one still waiting.
                  int requestCode = RequestCodes.next();
                  // The pending intent plays this playlist and track once the download completes.
                  PendingIntent intentAfter = plato.quotes.dubapps.Podcast31730.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(getCurrentUri(), false, true, intentAfter);
                  }
                  else {
                     // When the cache service isn't bound, the same download request is sent as a
                     // started-service intent with the autoplay extras.
                     intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                     intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
                     intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", intentAfter);
                     startService(intent);
                  }
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Podcast Episode", "Play", "Podcast31730");
               }
            }
            return true;
         }
         case 12: {
            // Download
            if (audioCacheService != null) {
               // A plain download with no autoplay.
               audioCacheService.downloadWithAutoplay(getCurrentUri(), false);
            }
            else {
               intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
               intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         }
         case 13: {
            // Cancel download
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
         }
         case 15: {
            // Play
            PlayerType playerType = playMode;
            playWithMode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31730");
            return true;
         }
         case 14: {
            // Stream
            PlayerType playerType = PlayerType.STREAM;
            playWithMode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31730");
            return true;
         }
         case 16: {
            // If the current track is in the active playlist, pause it
            if (isCurrentTrackActive()) {
               pausePlayback();
            }
            return true;
         }
         case 17: {
            // Stop
            if (isPlaylistActive()) {
               // Stop is sent only when the service holds this playlist, whichever track it is on.
               intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         }
         case 18: {
            // Rewind
            if (isPlaylistActive()) {
               // Seeks the service to the start and resets the stored position of the playlist's
               // current item; the seek bar is reset only when that item is the one on screen.
               audioService.seekTo(0);
               if (audioCacheService != null) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getCurrentItem();
                     if (audioItem != null) {
                        audioCacheService.setItemSize(audioItem.uri, 0);
                     }
                  }
               }
               if (getSeekBar() != null && isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            return true;
         }
         case 19: {
            // Delete
            if (audioCacheService != null) {
               // Deletes the downloaded file for the shown track, through the bound service or a
               // DELETE intent when unbound.
               audioCacheService.deleteItem(getCurrentUri());
            }
            else {
               intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
               startService(intent);
            }
            return true;
         }
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Builds the static parts of the screen: inflates the controls, wires the buttons and
      // context menus, resolves podcastId, picks up the saved track and loads the ad. Playlist and
      // services are left to onStart.
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast31730_activity_title);

      // The controls layout is swapped in through the ViewStub; if inflation yields nothing the
      // stub is hidden.
      ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.episode_controls);
         // With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady relies on
         // when it looks up R.id.music_controls.
         musicControls.setInflatedId(View.NO_ID);
         View inflated = musicControls.inflate();
         if (inflated == null) {
            // Just in case inflating the ViewStub does not work, hide it
            musicControls.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(playClickListener);
         // Long-press on the play, pause or container views opens the context menu built in
         // onCreateContextMenu.
         registerForContextMenu(playButton);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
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

      // Resolved once per instance, from the podcast's class name string.
      if (podcastId == -1) {
         podcastId = ThemeResolver.resolveThemeId(this, "plato.quotes.dubapps.Podcast31730");
      }

      if (savedInstanceState != null) {
         // The restored index is what onStart shows once it has the playlist, because trackIndex
         // is no longer -1.
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null && trackIndex != -1) {
            showTrack(trackIndex);
         }
      }

      if (playlist != null && trackIndex == -1) {
         Intent intent = getIntent();
         if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast31730_PlaylistManager.getCurrentPlaylist();
            showTrack(trackIndex);
         }
      }

      // Loads a banner into the content ad slot; onDelayedAdLoad loads into the same slot again.
      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, contentAdLayout);

      // Hardware volume keys adjust media volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 makes applyColorTheme take the icon color from the toolbar theme.
      applyColorTheme(-1);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // Builds the context menu from the current cache and playback state, so items come and go as
      // downloads and playback change. Without the cache service or a playlist only the header is
      // set.
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (audioCacheService != null && playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);

         // If the current item is remote and hasn't been downloaded, ...
         if (item != null && item.isRemote() && ! audioCacheService.isDownloaded(getCurrentUri())) {
            // Download entries appear only when downloading is enabled and the item is in a
            // downloadable state.
            if (downloadEnabled && isDownloadable(getCurrentUri())) {
               addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel also covers queued items here, while the options menu helper
            // updateDownloadMenuItems only checks DOWNLOADING.
            if (isQueuedOrDownloading(getCurrentUri())) {
               addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            String url = getCurrentUri();
            // Streaming is offered only when the item isn't already streaming, downloading,
            // downloaded, playing or paused; for example NONE or CANCELLED allow it.
            boolean canStream = false;
            if (audioCacheService != null) {
               CacheState state = audioCacheService.getItemStatus(url);
               canStream = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
                     state != CacheState.DOWNLOADED && state != CacheState.PLAYING &&
                     state != CacheState.PAUSED);
            }
            if (canStream) {
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause needs the shown track to be the active one and playing; stop also allows
            // paused.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         }
         else if (audioService == null) {
            // With no service, isCurrentTrackActive is false, so Play is always added and
            // audioService is never dereferenced.
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
         }
         else {
            // Downloaded or local items offer Play unless this track is already playing, then
            // Pause and Stop as playback allows.
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         }
         // Rewind only makes sense with a position past zero on the seek bar.
         if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
         }
         // Delete is offered for any track whose file is downloaded.
         if (audioCacheService.isDownloaded(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflates the episode menu and keeps references to the items whose visibility changes
      // later; the superclass finishes the menu.
      final MenuInflater menuInflater = getMenuInflater();

      menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
      // removed, which makes the R.id.share case unreachable.
      if (shareEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      // Reloads the banner into the same content slot once the superclass's delayed ad load runs.
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, contentAdLayout);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onNewIntent(Intent intent) {
      // Replaces the playlist only if the manager has one, and shows the new track only when the
      // intent carries a valid TRACK_INDEX.
      if (intent != null) {
         setIntent(intent);

         Playlist loadedPlaylist = Podcast31730_PlaylistManager.getCurrentPlaylist();
         if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
         }
         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1) {
            showTrack(trackIndex);
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      // Most cases return true directly; preferences and share fall through to the single
      // startActivity at the end.
      switch (item.getItemId()) {
         case R.id.download: {
            if (audioCacheService != null) {
               audioCacheService.downloadWithAutoplay(getCurrentUri(), false);
            }
            else {
               intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
               intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         }
         case R.id.cancel_download: {
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
         }
         case R.id.delete: {
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentUri());
            }
            else {
               intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentUri());
               startService(intent);
            }
            return true;
         }
         // Jumps to the playlist's current track, or reports by toast that there is no current
         // track or no playlist.
         case R.id.goto_current_track: {
            if (playlist != null) {
               int currentTrack = playlist.getCurrentIndex();
               if (currentTrack != -1) {
                  showTrack(currentTrack);
               }
               else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
         }
         // Opens the podcast preferences; the new play mode is read in the next onStart.
         case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
            break;
         }
         case R.id.rewind: {
            if (isPlaylistActive()) {
               audioService.seekTo(0);
               if (audioCacheService != null) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getCurrentItem();
                     if (audioItem != null) {
                        audioCacheService.setItemSize(audioItem.uri, 0);
                     }
                  }
               }
               if (getSeekBar() != null && isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            return true;
         }
         case R.id.stop: {
            if (isPlaylistActive()) {
               intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         }
         // Builds "title (artist, album, date) uri" from the fields present, e.g. title "Ep" with
         // only an album "A" gives "Ep (A) " followed by the URI. A date that fails to parse is
         // skipped.
         case R.id.share: {
            String shareMessage = "";
            // The activity title is the fallback only when there is no playlist; with a playlist
            // but no item at trackIndex the message is empty.
            String title = getTitle().toString();

            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  String date = audioItem.pubDate;
                  shareMessage = audioItem.title;
                  String artist = audioItem.artist;
                  String album = audioItem.album;

                  boolean hasDate = (date != null && date.length() > 0);
                  boolean hasArtist = (artist != null && artist.length() > 0);
                  boolean hasAlbum = (album != null && album.length() > 0);

                  if (hasArtist || hasAlbum || hasDate) {
                     shareMessage += " (";
                     if (hasArtist) {
                        // Artist
                        shareMessage += artist;

                        if (hasAlbum) {
                           // Album
                           shareMessage += ", " + album;
                        }
                        if (hasDate) {
                           Date pubDate = DateParser.parse(date);
                           if (pubDate != null) {
                              // The date is formatted as an abbreviated absolute date, unlike the
                              // relative span shown on screen.
                              String formattedDate = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              shareMessage += ", " + formattedDate;
                           }
                        }
                     }
                     else if (hasAlbum) {
                        shareMessage += album;
                        if (hasDate) {
                           Date pubDate = DateParser.parse(date);
                           if (pubDate != null) {
                              String formattedDate = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              shareMessage += ", " + formattedDate;
                           }
                        }
                     }
                     else if (hasDate) {
                        Date pubDate = DateParser.parse(date);
                        if (pubDate != null) {
                           String formattedDate = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           shareMessage += formattedDate;
                        }
                     }
                     shareMessage += ")";
                  }
                  shareMessage += " ";
                  shareMessage += audioItem.uri;
               }
               title = shareMessage;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Wrapped in R.string.listening_to and sent as plain text to any app that handles
            // ACTION_SEND.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            break;
         }
         default: {
            return super.onOptionsItemSelected(item);
         }
      }

      // Only the preferences and share cases get here, each with its own intent.
      startActivity(intent);
      return true;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Recomputes visibility each time the menu is prepared: the goto item appears when the
      // service plays this playlist but on another track than the one shown.
      if (gotoCurrentTrackItem != null) {
         if (playlist != null && audioService != null) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrackIndex = playlist.getCurrentIndex();
            boolean showItem = (isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            gotoCurrentTrackItem.setVisible(showItem);
         }
         else {
            gotoCurrentTrackItem.setVisible(false);
         }
      }
      // downloadEnabled takes priority, so with downloads off all three download items are hidden
      // whatever the cache state.
      if (downloadEnabled) {
         if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null && item.isRemote() && ! audioCacheService.isDownloaded(uri));
            if (downloadItem != null) {
               downloadItem.setVisible(canDownload && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
               // Here cancel covers queued and downloading items alike.
               cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
               deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
            }
         }
         else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
         }
      }
      else {
         if (downloadItem != null) downloadItem.setVisible(false);
         if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
         if (deleteItem != null) deleteItem.setVisible(false);
      }

      return super.onPrepareOptionsMenu(menu);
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
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Restored in onCreate so that onStart shows the same track again.
      outState.putInt("Track", trackIndex);
   }

   @Override
   public void onStart() {
      // Shows the track, then binds the services and registers receivers; the order matters
      // because showTrack's cache-dependent steps are repeated by cacheConnection once binding
      // completes.
      super.onStart();

      // The playlist from the manager is used only if none is set, so one adopted from the service
      // survives a stop and start.
      if (playlist == null) {
         playlist = Podcast31730_PlaylistManager.getCurrentPlaylist();
      }

      if (playlist != null) {
         int index;
         // A known trackIndex (from saved state or earlier use) wins over the intent's
         // TRACK_INDEX.
         if (trackIndex != -1) {
            index = trackIndex;
            showTrack(index);
         }
         else {
            Intent intent = getIntent();
            if (intent != null) {
               index = intent.getIntExtra("TRACK_INDEX", -1);
               if (index != -1) {
                  showTrack(index);
               }
            }
         }
      }

      // Read on every start, so a change made in preferences applies when returning.
      playMode = PodcastPreferences.getPlayMode(this);

      // Binds without starting, using a START intent with player type 2; startAudioService later
      // starts the service when playback begins.
      if (! audioServiceBound && ! audioBindPending) {
         audioBindPending = true;
         Intent startIntent = new Intent("plato.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
         startIntent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is both started and bound, so it keeps running on its own;
      // BIND_IMPORTANT raises its priority while bound.
      if (! cacheServiceBound && ! cacheBindPending) {
         cacheBindPending = true;
         Intent startIntent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(startIntent);
         bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheServiceBound) {
         if (audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast31730_cache.dat");
         }
      }

      // Audio broadcasts: state, now-playing text, position, track change and errors, delivered
      // through LocalBroadcastManager.
      if (audioServiceReceiver == null) {
         IntentFilter audioIntentFilter = new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");
         audioIntentFilter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("plato.quotes.dubapps.broadcast.ERROR");
         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
         }
      }

      // Downloader broadcasts report progress, completion, cancellation and errors per URI.
      if (fileDownloaderReceiver == null) {
         IntentFilter downloaderIntentFilter = new IntentFilter("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
         downloaderIntentFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
         downloaderIntentFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
         downloaderIntentFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.ERROR");
         downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null) {
            broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
         }
      }

      // Cache broadcasts report loading, downloading, completion, deletion, cancellation, errors
      // and status changes.
      if (audioCacheServiceReceiver == null) {
         IntentFilter audiocacheIntentFilter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
         audiocacheIntentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
         audiocacheIntentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
         audiocacheIntentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
         audiocacheIntentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
         audiocacheIntentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
         audiocacheIntentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
         audiocacheIntentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
         audiocacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (audioCacheServiceReceiver != null) {
            broadcastManager.registerReceiver(audioCacheServiceReceiver, audiocacheIntentFilter);
         }
      }

      // Runs once more with whatever is bound at this point; onServiceConnected repeats it when
      // the service arrives.
      updateSeekBar();
   }

   @Override
   public void onStop() {
      super.onStop();

      // The cache is saved before unbinding, while audioCacheService still holds the bound
      // instance.
      AudioCacheService.saveCache(this, audioCacheService);

      // Unbinding also resets the pending flags, so the next onStart binds again.
      if (audioServiceBound) {
         unbindService(audioConnection);
         audioServiceBound = false;
         audioBindPending = false;
         audioService = null;
      }
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheBindPending = false;
         audioCacheService = null;
      }

      // Release all service receivers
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

      // Release all views
      statusText = null;
      // Cached views are dropped with statusText so that they are looked up again after restart;
      // the other view fields are kept.
      seekBar = null;
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
      // -1 means there is no background color; the content color is applied in either case.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;

         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
         LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
         if (headerView != null) {
            headerView.setBackgroundColor(toolbarColor);
         }
      }
      applyColorTheme(contentColor);
   }

   @Override
   protected void setContentView() {
      // The layout that the music_controls ViewStub and the other views are looked up in.
      setContentView(R.layout.audio_episode_main);
   }

   final class PauseClickListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
         // Pauses only if the shown track is the active one; otherwise the tap does nothing.
         pausePlayback();
      }
   }

   final class PlayClickListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
         // Plays with the preference-driven mode and logs a "Play" event, just like the context
         // Play item.
         PlayerType playerType = playMode;
         playWithMode(playerType);
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Podcast Episode", "Play", "Podcast31730");
      }
   }

   /**
    * Reacts to AudioService broadcasts, but changes the controls only for events about the track
    * this screen shows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Called when the BroadcastReceiver is receiving an Intent broadcast.
       * @param context The context in which the receiver is running.
       * @param intent The received broadcast.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
            int playerType = intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
            AudioItem serviceItem = intent.getParcelableExtra("plato.quotes.dubapps.extra.CURRENT_ITEM");
            // Handles the event only for player type 2, with this screen on the playlist's current
            // track, and only when the broadcast item is that same item; otherwise the else branch
            // resets the controls.
            if (playerType == 2 && playlist != null && serviceItem != null &&
                  playlist.getCurrentIndex() == trackIndex && serviceItem.isSameItem(playlist.getCurrentItem())) {
               // Show or hide the pause button depending on the current audio state
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
               // PlaybackState.valueOf throws for a name that isn't a constant, so the STATE extra
               // has to be one of the enum names.
               updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
               CacheState cacheState;
               if (playbackState == AudioService.PlaybackState.Playing) {
                  updateSeekBar();
                  startStatusBlink();
                  cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
               }
               else if (playbackState == AudioService.PlaybackState.Paused) {
                  stopStatusBlink();
                  cacheState = CacheState.PAUSED;
               }
               else if (playbackState == AudioService.PlaybackState.Stopped) {
                  resetSeekBar();
                  startStatusBlink();
                  cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
               }
               else {
                  if (playbackState == AudioService.PlaybackState.Preparing) {
                     startStatusBlink();
                     // Show buffering message
                     if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                           if (item.isRemote()) {  // Playback is streaming
                              if (audioCacheService == null || ! audioCacheService.isDownloaded(item.uri)) {
                                 setStatusMessage(getString(R.string.buffering));
                              }
                           }
                        }
                     }
                  }
                  // Returns early so the buffering message set above isn't overwritten by
                  // setStatusText below; other states also end here with no status change.
                  return;
               }
               setStatusText(cacheState);
               // Only the start of playing can change whether the goto-current-track item applies.
               if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                  updateGotoItem();
               }
            }
            else {
               // Another track or player type is now active, so this screen shows a stopped,
               // blinking 0:00 with the play button.
               resetSeekBar();
               updatePlayPauseButtons(false);
               startStatusBlink();
            }
         }
         else if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
            // Accepted only for the shown file; the position updates the bar and the time and is
            // passed to setItemSize in the cache.
            String file = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
            if (isCurrentFile(file)) {
               int progress = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null) {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormatter.formatTime(progress));
               }
               // If we have a reference to the persistent cache, save the new seek position
               if (audioCacheService != null) {
                  audioCacheService.setItemSize(file, progress);
               }
            }
         }
         else if ("plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            int newTrack = intent.getIntExtra("plato.quotes.dubapps.extra.TRACK_INDEX", -1);
            // An index from another playlist than this one is ignored.
            if (newTrack != trackIndex && isPlaylistActive()) {
               showTrack(newTrack);
            }
         }
         else if ("plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
            // Errors are shown only while the service is bound.
            if (audioService != null) {
               setStatusText(CacheState.ERROR);
            }
         }
      }
   }

   /**
    * Shows download progress, cancellation and errors for the shown file; broadcasts about other
    * URIs are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      /**
       * Called when the BroadcastReceiver is receiving an Intent broadcast.
       * @param context The context in which the receiver is running.
       * @param intent The received broadcast.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               long progressBytes = intent.getLongExtra("plato.quotes.dubapps.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("plato.quotes.dubapps.extra.TOTAL_BYTES", 0);
               // With a known total, a formatted "x of y" message is shown and the bar is updated;
               // an unknown total shows only the bytes so far.
               if (totalBytes > 0) {
                  String status = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                        context.getString(R.string.downloading_x_of_y_bytesize));
                  setStatusMessage(status);
                  // Byte counts go through toProgressValue before reaching the ProgressBar, which
                  // takes int values.
                  int progress = TimeFormatter.toProgressValue(progressBytes);
                  int total = TimeFormatter.toProgressValue(totalBytes);
                  if (downloadProgress == null) {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null) {
                     downloadProgress.setMax(total);
                     downloadProgress.setProgress(progress);
                     // The bar hides itself once progress reaches the total.
                     downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
                  }
               }
               else {
                  setStatusMessage(TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
               }
               updateDownloadMenuItems();
            }
         }
         else if ("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               setStatusText(CacheState.CANCELLED);
               hideDownloadProgress();
               updateDownloadMenuItems();
            }
         }
         else if ("plato.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               // A non-empty error message is shown in the error_message format; otherwise the
               // generic ERROR label.
               String error = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
               if (error != null && error.length() > 0) {
                  setStatusMessage(context.getString(R.string.error_message, error));
               }
               else {
                  setStatusText(CacheState.ERROR);
               }
               hideDownloadProgress();
               updateDownloadMenuItems();
            }
         }
      }
   }

   /**
    * Mirrors cache service events about the shown track into the status text, the progress bar and
    * the download menu items.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      /**
       * Called when the BroadcastReceiver is receiving an Intent broadcast.
       * @param context The context in which the receiver is running.
       * @param intent The received broadcast.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
            if (fileName != null) {
               // Only a load of the shared file or this podcast's own file refreshes the menus.
               if (fileName.equals("audio_cache.dat") ||
                     fileName.equals("Podcast31730_cache.dat")) {
                  updateDownloadMenuItems();
               }
            }
         }
         else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               updateDownloadMenuItems();
            }
         }
         else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Both a finished download and an already cached file count as downloaded, which hides
            // progress and swaps the menu to delete.
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               hideDownloadProgress();
               updateDownloadMenuItems();
               setStatusText(CacheState.DOWNLOADED);
               if (audioCacheService != null && playlist != null) {
                  // Store the downloaded status, with the playback position if there is one
                  int currentPosition = -1;
                  // If the service is on this track, its live position is stored together with the
                  // status, so later playback from the file resumes there.
                  if (isCurrentTrackActive()) {
                     currentPosition = audioService.getCurrentPosition();
                  }
                  // -1 means the audio service is not at this track. The status is then stored
                  // without a position.
                  if (currentPosition != -1) {
                     // -1 means the service isn't on this track, so only the status is stored and
                     // any saved position is left alone.
                     audioCacheService.setItemWithStatus(uri, currentPosition, CacheState.DOWNLOADED);
                  }
                  else {
                     audioCacheService.setItemStatus(uri, CacheState.DOWNLOADED);
                  }
               }
            }
         }
         else if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               setStatusMessage(context.getString(R.string.status_deleted));
               if (handler != null) {
                  // The "deleted" message stays for 4500 ms, then the status falls back to the
                  // service's playing or paused state or the cache state.
                  handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        if (audioService != null) {
                           if (audioService.isPlaying()) {
                              setStatusText(CacheState.PLAYING);
                           }
                           else if (audioService.isPaused()) {
                              setStatusText(CacheState.PAUSED);
                           }
                           else if (audioCacheService != null) {
                              setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                           }
                        }
                        else if (audioCacheService != null) {
                           setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                        }
                        updateDownloadMenuItems();
                     }
                  }, 4500L);
               }
               // The toast confirms the deletion even after the status text has changed.
               Toast.makeText(Podcast31730_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         }
         else if ("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               setStatusText(CacheState.CANCELLED);
               updateDownloadMenuItems();
            }
         }
         else if ("plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               // Same error display rule as the downloader receiver: a custom message if one is
               // given, otherwise the ERROR label.
               String error = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
               if (error != null && error.length() > 0) {
                  setStatusMessage(context.getString(R.string.error_message, error));
               }
               else {
                  setStatusText(CacheState.ERROR);
               }
               updateDownloadMenuItems();
            }
         }
         else if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The cache status has changed, so update the onscreen status text
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
            // This broadcast carries the URI in the FILE extra, unlike the FROM_URI used by the
            // other cache broadcasts.
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
               String status = intent.getStringExtra("plato.quotes.dubapps.extra.STATUS");
               if (status != null) {
                  // CacheState.valueOf throws for an unknown name, so STATUS has to be an exact
                  // CacheState constant name.
                  CacheState cacheState = CacheState.valueOf(status);
                  setStatusText(cacheState);
                  updateDownloadMenuItems();
               }
            }
         }
      }
   }
}
