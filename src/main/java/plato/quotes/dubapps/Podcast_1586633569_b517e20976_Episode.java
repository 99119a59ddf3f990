/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete and rewind it, using a bound audio service for playback and a bound cache
 * service for downloads and saved positions. onStart takes the playlist from the playlist manager,
 * shows the selected track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache and undoes all of that. Between those calls, service callbacks and
 * broadcasts drive the shared UI helpers (status text, seek bar, play/pause buttons, menu items).
 * currentTrack names the episode on screen, and comparing playlist with the service's playlist
 * decides whether a broadcast or control applies to this screen.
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

public class Podcast_1586633569_b517e20976_Episode extends AndromoActivity {
    /**
     * Shared by all instances of this screen; it is read only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Gates the download entries in the context menu, and gates the whole download/cancel/delete
     * refresh in onPrepareOptionsMenu; when it is false those options are hidden there.
     */
    private static boolean downloadEnabled;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioConnected is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested stops onStart from issuing a second bind while an earlier one is still
     * pending.
     */
    private boolean audioConnected;
    private boolean serviceBindRequested;
    /**
     * Same pair of flags as the audio service, for the cache service; onStop clears both only when
     * a connection was made.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Stays -1 until onCreate resolves it; showTrack passes it to ThemeResolver to build the
     * analytics category name.
     */
    int themeId = -1;
    /**
     * Index in playlist of the episode on screen, or -1 when none is shown yet. It is saved under
     * "Track" and compared with the service's currentTrackIndex to decide whether playback
     * controls and broadcasts concern this screen.
     */
    private int currentTrack = -1;
    private boolean shareEnabled = false;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;


    private Playlist playlist;

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgressBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Starts as STREAM and is replaced in every onStart with the user's play-mode preference; the
     * play button and context play entry pass it to playWithMode.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    // blink
    private boolean blinkVisible;
    /**
     * On each tick the current-time text is shown when blinkVisible is true and hidden otherwise,
     * then the flag flips, so the text alternates between ticks. Nothing happens until
     * timeCurrentText has been looked up by setCurrentTimeText.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int toolbarColor;
    /**
     * Fallback tint, kept when applyTint is asked to resolve the toolbar theme and the theme
     * attribute is missing.
     */
    private int tintColor = 0xDF_FFFFFF;
    /**
     * Created with the activity, so the delayed status restore after a deletion runs on the
     * activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Kept as single instances so updatePlayPauseButtons can switch the buttons container between
     * them without allocating listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // When the reference yields no service the callback returns early, leaving
            // audioConnected false so a later bind can be tried.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;
            audioConnected = true;
            // The seek bar can now show the live position if the service is on this track.
            refreshSeekBar();

            // if the playlist is already set...
            if (playlist != null) {
                // this activity is in charge of the playlist
                // get playlist from service
                Playlist serviceList = audioService.getPlaylist();
                // if the service doesn't have a playlist...
                if (serviceList == null || serviceList.size() == 0) {
                    // set the service list from the current list
                    audioService.setPlaylist(playlist);
                    // 2 is the player type this screen also puts in its PLAY and START intents and
                    // requires in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // copy the state of the current list from the service list
                    playlist = serviceList;
                } else if (serviceList.state == AudioService.PlaybackState.Preparing
                        || serviceList.state == AudioService.PlaybackState.Playing
                        || serviceList.state == AudioService.PlaybackState.Paused) {
                    // a different playlist is active, leave it alone
                } else { // we have a different playlist that's not active, so update
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Menu visibility depends on the service state that was just resolved.
                supportInvalidateOptionsMenu();

                // if the service is paused on the current list and track, remove the blinking
                if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused)  {
                    AudioItem serviceItem = playlist.getCurrentItem();
                    if (serviceItem != null && serviceItem.isSameItem(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // if the service has a playlist, set playlist to get first item
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of our own, the service's playlist is adopted only when it is
                // non-empty, was set with player type 2, and names this activity class, either
                // exactly or by containing classNameFragment.
                if (serviceList != null && serviceList.size() > 0) {
                    // is the playlist for this activity?
                    if (audioService.getPlayerType() == 2) {
                        String className = getClass().getName();
                        if (className.equals(serviceList.className) || className.contains(serviceList.classNameFragment)) {
                            playlist = serviceList;
                            // Shows the item the service considers current, so reopening the
                            // screen lands on the episode being played.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the reference so every null check on audioService treats the service as gone.
        public final void onServiceDisconnected(ComponentName arg0) {
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // cacheConnected is set even when the reference yields null; the block below then does
            // nothing.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            if (audioCacheService != null) {
                // Points the cache at the shared "audio_cache.dat" file and passes this podcast's
                // own cache file name to mergeAndDelete; onStart repeats the same pair when the
                // service is already connected.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast_1586633569_b517e20976_cache.dat");

                // update to show cache status...
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // restore the saved position unless the service is playing this track
                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
                        if (!isPlaying) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }
                    // Download, cancel and delete visibility can only be decided now that cache
                    // status is available.
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Lazily finds the seek bar; callers that then use the seekBar field directly rely on this
     * call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Falls back to defaultStatus whenever the cache has nothing to report: with no cache service
     * the status is NONE, so resolveCacheStatus(uri, PLAYING) returns PLAYING; if the cache
     * reports DOWNLOADED, that is returned instead.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getItemStatus(fileUri) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }

    /**
     * A tint of 0xFFFFFFFF is treated as a request to read the colour from the toolbar theme
     * attribute; if that attribute resolves to 0, tintColor keeps its previous value. The chosen
     * colour is then applied to the play and pause icons and to the five text views, each skipped
     * when absent from the layout.
     */
    private void applyTint(int tint) {
        if (tint == 0xFFFFFFFF) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.getColor(ThemeUtils.getThemeColors(this, toolbarThemeAttr));
            }
        } else {
            tintColor = tint;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Pauses only when the service is on this screen's track, so pressing pause on an episode that
     * isn't the one playing does nothing. The cache entry is marked PAUSED before the PAUSE action
     * is sent to the service.
     */
    private void pausePlayback() {
        // ensure that the current track is active
        boolean isActiveTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
        if (isActiveTrack) {
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("plato.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * startService keeps the service running independently of the binding; the bind is issued only
     * when not yet connected, and its onServiceConnected callback refreshes the seek bar, so the
     * refresh here is needed only when already connected.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Does nothing unless currentTrack is a valid index. When the service is bound it first
     * receives this playlist and is told the playlist changed, so the TRACK_INDEX in the intents
     * below refers to this list.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // update the playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistChanged(true);
            }

            // start the audio service with the requested item
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem == null) return;
            // Local files and bundled assets play directly with no cache checks, starting from the
            // seek bar's current position.
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
                // SEEK_TO carries the seek bar progress, so playback resumes where the bar shows;
                // the same value is recorded against the item's uri with setItemSize.
                int pos = getSeekPosition();
                intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", pos);
                if (audioCacheService != null) {
                    audioCacheService.setItemSize(audioItem.uri, pos);
                }
                showCacheStatus(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
                return;
            }

            // The remaining route covers remote items that are not live streams, and every branch
            // inside it needs the cache service.
            if ((!audioItem.isLiveStream()) && audioItem.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(audioItem.uri)) {
                        Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
                        int pos = getSeekPosition();
                        intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", pos);
                        audioCacheService.setItemSize(audioItem.uri, pos);
                        // Status shows STREAMING only when the service is already on this file and
                        // streaming; otherwise a downloaded file is shown as PLAYING.
                        boolean isCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        showCacheStatus(isCurrent && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (playerType == PlayerType.STREAM) { // stream from web
                        Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
                        int pos = getSeekPosition();
                        intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", pos);
                        audioCacheService.setItemSize(audioItem.uri, pos);
                        boolean isCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        // Inverse of the downloaded case: STREAMING unless the service is already
                        // on this file and reading it from the cache.
                        showCacheStatus(isCurrent && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                    } else {
                        // if the file is downloadable and not yet downloaded
                        if (canDownload(audioItem.uri)) {
                            // download to cache first, and then play from there
                            String sourcePath = audioItem.uri;
                            // check that the source path is set
                            if ((sourcePath != null) && (sourcePath.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setItemSize(audioItem.uri, getSeekPosition());
                                    // The seek position is stored before the download starts; a
                                    // false result means the download could not start and only a
                                    // toast is shown.
                                    boolean success = audioCacheService.downloadWithAutoplay(sourcePath, true);
                                    if (!success) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                // Reached only when the source path is non-empty and external
                                // storage is unavailable.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // the cache service isn't available
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Looks the views up on first use. While playing, the pause button shows and a tap on the
     * buttons container pauses; otherwise the play button shows and a tap plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void showStatusText(String message) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Only a stored position above zero moves the bar, so a zero or missing position leaves
     * whatever the bar already shows.
     */
    private void restoreSeekProgress(String fileUri) {
        // restore seek progress and show that
        if (audioCacheService != null) {
            int newSeekPosition = audioCacheService.getProgress(fileUri);
            if (newSeekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(newSeekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(newSeekPosition));
                }
            }
        }
    }

    /**
     * Shows "go to current track" when a service is bound, a track is shown, the service holds
     * this playlist, and the playlist's current index differs from the shown track. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentIsVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = audioService != null
                    && currentTrack != -1
                    && isPlaylistPlaying()
                    && !isCurrentTrack();
            if (currentIsVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Also makes the text visible at once, so blinking never starts from a hidden state.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    // is the currently selected track active?
    private boolean isCurrentTrack() {
        // Compares the playlist's own current index, which the service shares when the playlist
        // was adopted from it, with the track on screen.
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    // is the currently selected playlist active?
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        // True when the service holds this playlist at the shown index, whether or not audio is
        // actually running; callers add isPlaying or isPaused checks when they need the playback
        // state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
    }

    // is the given file uri equal to the selected file uri?
    private boolean isCurrentFile(String fileUri) {
        // Empty and null uris never match, so when nothing is shown the empty uri from
        // getCurrentFileUri matches no broadcast.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Returns an empty string when there is no playlist or no item at currentTrack, for example
     * while currentTrack is -1.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                fileUri = audioItem.uri;
            }
        }
        return fileUri;
    }

    private CacheItem.CacheState getCacheStatus(String fileUri) {
        // Reports NONE when the cache service isn't bound.
        return audioCacheService != null ? audioCacheService.getItemStatus(fileUri) : CacheItem.CacheState.NONE;
    }

    private void updateCacheStatus(String fileUri) {
        // update the status field text if we have an audio cache service
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getItemStatus(fileUri);
            showCacheStatus(status);
        }
    }

    // overridden here to determine if we can download the file and update the context menu accordingly
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Context entries use ids 11 to 19, matched in onContextItemSelected, and all of them need
        // the cache service. Remote items not yet downloaded get download, cancel, stream, pause
        // and stop choices; local or downloaded items get play, pause and stop. Rewind and delete
        // are added for either kind.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // the menu items depend on the audio cache service
        if (audioCacheService != null) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrack);
                // downloadable items that are not downloaded yet
                if (audioItem != null && audioItem.isRemote() && (!audioCacheService.isDownloaded(getCurrentFileUri()))) {
                    // if we can download the file...
                    if (downloadEnabled && canDownload(getCurrentFileUri())) {
                        // 11 downloads and then plays, 12 only downloads; both require
                        // downloadEnabled and an item that isn't already queued, downloading,
                        // downloaded or playing.
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    // if the current item is queued or downloading, allow cancelling the operation
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        // 13 cancels a queued or running download of the shown item.
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String fileUri = getCurrentFileUri();
                    boolean isStreamable;
                    // only offer streaming if the item isn't already streaming, downloading, downloaded, playing or paused
                    if (audioCacheService != null) {
                        CacheItem.CacheState itemState = audioCacheService.getItemStatus(fileUri);
                        // Streaming (14) is offered only when the cache does not already report
                        // this item as streaming, downloading, downloaded, playing or paused.
                        isStreamable = itemState != CacheItem.CacheState.STREAMING
                                && itemState != CacheItem.CacheState.DOWNLOADING
                                && itemState != CacheItem.CacheState.DOWNLOADED
                                && itemState != CacheItem.CacheState.PLAYING
                                && itemState != CacheItem.CacheState.PAUSED
                        ;
                    } else {
                        isStreamable = false;
                    }
                    // stream
                    if (isStreamable) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    // pause
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // Pause (16) and stop (17) need the service on this track; stop is also
                        // offered while paused.
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    // stop
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else { // play local or already downloaded
                    if (audioService == null) {
                        // With no service bound isCurrentTrackPlaying is false, so the play entry
                        // (15) is added and isPlaying is not reached.
                        if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind (18) appears once the seek bar has moved past zero.
                boolean showRewind = seekBar != null && seekBar.getProgress() > 0;
                if (showRewind) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete (19) is offered for any item the cache reports as downloaded.
                if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Does nothing for an index with no item, leaving currentTrack unchanged; otherwise it makes
     * selectedTrack the shown track and fills the header and description views.
     */
    private void showTrack(int selectedTrack) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedTrack);
            if (audioItem != null) {
                currentTrack = selectedTrack;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date d = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (d != null) {
                        // Shows a parsed date relative to now with minute resolution and
                        // abbreviated units and months; a date that cannot be parsed is shown as
                        // given.
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else { // show the date as given if it can't be parsed
                        date = audioItem.pubDate;
                    }
                }

                // artist is fixed to an empty string here, so the artist heading, line and text
                // are hidden on every call.
                String artist = "";

                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) view.setText(title);

                view = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // Track numbers are shown 1-based: index 0 in a playlist of 5 fills x_of_y
                    // with 1 and 5.
                    String sub = getString(R.string.x_of_y, currentTrack + 1, playlist.size());

                    if (view != null) {
                        view.setText(sub);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                }

                view = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (view != null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                }

                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    view.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                view = (TextView) findViewById(R.id.artist_text);

                if ((artist != null && artist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setText(artist);
                    if (view != null) view.setVisibility(View.VISIBLE);
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                // The status line, download progress and stored seek position are refreshed before
                // the seek bar length, so a stored position is applied to the bar before its
                // maximum is set.
                updateCacheStatus(audioItem.uri);

                boolean isDownloading = getCacheStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;

                if (!isDownloading) hideDownloadProgress();

                restoreSeekProgress(audioItem.uri);

                // adjust seek bar length
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
                }

                // Menu items and the play/pause state are brought up to date for the newly shown
                // track.
                updateGoToTrackItem();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                // Each shown track is reported under a category built from the app name resolved
                // for themeId.
                Analytics.trackEvent("Podcast (" + ThemeResolver.getAppName(this, themeId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Looked up lazily because the progress bar is first needed only when a download reports
     * progress.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the items whose visibility differs and invalidates the options menu once if any
     * changed. Without a cache service all three download-related items are hidden.
     */
    private void updateMenuItems() {
        boolean needsUpdate = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(currentTrack);

            boolean isDownloadable = audioItem != null && audioItem.isRemote() && (!audioCacheService.isDownloaded(fileUri));
            if (downloadItem != null) {
                boolean currentState = downloadItem.isVisible();
                boolean newState = isDownloadable && canDownload(fileUri);
                if (currentState != newState) {
                    downloadItem.setVisible(newState);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentState = cancelDownloadItem.isVisible();
                // Here cancel shows only for an item that is actively downloading;
                // onPrepareOptionsMenu also shows it for queued items.
                boolean newState = isDownloadable && isDownloading(fileUri);
                if (currentState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean currentState = deleteItem.isVisible();
                // Delete applies only to remote items the cache reports as downloaded.
                boolean newState = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(fileUri);
                if (currentState != newState) {
                    deleteItem.setVisible(newState);
                    needsUpdate = true;
                }
            }
        } else { // hide menu items if we don't have an audio cache service
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        }
        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False when the cache service isn't bound.
     */
    private boolean isDownloading(String fileUri) {
        boolean result = false;
        if (audioCacheService != null) {
            result = audioCacheService.getItemStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * QUEUED counts as well, so a download waiting its turn can still be cancelled.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getItemStatus(fileUri);
            result = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * False without a cache service, and false for any state in which a download would duplicate
     * work already done or under way.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getItemStatus(fileUri);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Stops the timer but leaves the text in whatever visibility the last tick set.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Pulls the service's current state on demand and updates buttons, seek bar, blinking and
     * status the same way the STATE_CHANGED broadcast handler does, so a newly shown track matches
     * the service without waiting for a broadcast.
     */
    private void syncPlaybackState() {
        // get the current playing state and update the play / pause button accordingly
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            // update the seek bar, the blinking, and show any updated status text
            if (playbackState == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                startBlinking();
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                // While playing, a specific cache state such as STREAMING or DOWNLOADED takes
                // precedence over the plain PLAYING label.
                showCacheStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Stopped resets the bar to 0:00 and keeps the time text blinking.
                resetSeekBar();
                startBlinking();
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                showCacheStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // Buffering is shown only for remote items not already in the cache, since
                        // cached and local items start without network buffering.
                        if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (timeTotalText == null) timeTotalText= (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) timeTotalText.setText(totalTimeString);
    }

    /**
     * Shows "0:00" even when the layout has no seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);

        String timeCurrentString = "0:00";
        setCurrentTimeText(timeCurrentString);
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (timeCurrentText == null) timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTimeString);
        }
    }

    /**
     * Handles downloader broadcasts only for the uri currently shown; broadcasts for other files
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0)) {
                    if(sourceUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("plato.quotes.dubapps.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("plato.quotes.dubapps.extra.TOTAL_BYTES", 0L);
                        // With a known total the status shows progress of total and the bar is
                        // updated; with an unknown total (0) only the bytes received so far are
                        // shown and the bar is left alone.
                        if (total > 0) {
                            showStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through the same conversion so the bar's maximum
                            // and progress share one unit.
                            int progressKilobytes = TimeFormatter.toProgressValue(progress);
                            int totalKilobytes = TimeFormatter.toProgressValue(total);
                            updateProgressBar(progressKilobytes, totalKilobytes);
                        } else {
                            showStatusText(TimeFormatter.formatDownloadSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0)) {
                    if(sourceUri.equals(getCurrentFileUri())) {
                        // A cancelled download clears its progress bar and the download menu items
                        // are recomputed.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("plato.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0)) {
                    if(sourceUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // A non-empty error message from the downloader is shown verbatim
                            // inside the error_message string; otherwise the generic ERROR label
                            // is used.
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service. State changes apply only when they
     * describe this screen's item; position updates only when they name the shown file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("plato.quotes.dubapps.extra.CURRENT_ITEM");
                // The broadcast must come from player type 2, and this playlist's current index
                // must be the shown track holding the same item the broadcast names.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrack && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf needs the STATE extra to be the exact name of a PlaybackState
                    // constant.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlinking();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                        showCacheStatus(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // update the Go To Current Track item once playback starts
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) updateGoToTrackItem();
                } else {
                    // A state change for another player, playlist or item puts this screen back to
                    // idle: bar at zero, play button shown, time text blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
                // if the file is being played...
                if (isCurrentFile(file)) {
                    // The position is in milliseconds, the seek bar's unit, and is also recorded
                    // against the file with setItemSize.
                    int position = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setItemSize(file, position);
                }
            } else if ("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {

                // -1 is used when the extra is missing, which differs from any shown track unless
                // none is shown.
                int selectedTrack = intent.getIntExtra("plato.quotes.dubapps.extra.TRACK_INDEX", -1);
                // don't show the current track again if the index didn't change, and ignore
                // indexes from a playlist other than this one
                if (selectedTrack == currentTrack || !isPlaylistPlaying()) {
                    return;
                }

                // else, show the track
                showTrack(selectedTrack);
            } else if ("plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts; apart from LOADED, each applies only when its uri is the
     * one currently shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                // Accepts either cache file name, matching the switchFile and mergeAndDelete pair
                // used when connecting.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586633569_b517e20976_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
                    updateMenuItems();
                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // update the menu if the selected item finished downloading
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
                    // On download completion the progress bar goes away and the menu switches from
                    // download to delete.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // store the downloaded status, with the playback position if there is one
                    String file = fromUri;
                    if (file != null && audioCacheService != null && playlist != null) {
                        // If the service is on this track its live position is stored along with
                        // DOWNLOADED; -1 marks that there is no position to store, so only the
                        // status changes.
                        int resetSeekPosition = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                        if (resetSeekPosition != -1) {
                            audioCacheService.setItemWithStatus(file, resetSeekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setItemStatus(file, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
                    // "Deleted" is shown briefly; the runnable below replaces it after 4.5
                    // seconds.
                    showStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // By the time this runs the service may have changed state, so it re-reads
                        // playing or paused from the service and otherwise falls back to the cache
                        // status.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // if we're playing the file, show playing or paused status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        // otherwise show the cached status
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getItemStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getItemStatus(getCurrentFileUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independently of the delayed status update.
                    Toast.makeText(Podcast_1586633569_b517e20976_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
                    // update status
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
                    String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
                    // update status
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();

                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // download status may have changed, update the currently selected item
                String fileUri = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
                if (fileUri != null && (fileUri.length() > 0) && (fileUri.equals(getCurrentFileUri()))) {
                    String state = intent.getStringExtra("plato.quotes.dubapps.extra.STATUS");
                    if (state != null) {
                        // The STATUS extra must be an exact CacheState name for valueOf; a missing
                        // extra is skipped.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(state);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The bar is visible only while current is below total: 512 of 1024 shows it, 1024 of 1024
     * hides it.
     */
    private void updateProgressBar(int current, int total) {
        if (downloadProgressBar == null) downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(total);
            downloadProgressBar.setProgress(current);
            // hide the progress bar once the download is complete
            downloadProgressBar.setVisibility(current < total ? View.VISIBLE : View.GONE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Plays in the preferred mode loaded in onStart, then records a Play event.
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633569_b517e20976");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Pausing has no effect unless the service is on this track.
            pausePlayback();
        }
    }

    // Activity-specific code:

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the stored one so later getIntent calls in onStart see it. The
        // playlist is refreshed from the playlist manager, and a TRACK_INDEX other than -1 is
        // shown at once.
        if (intent != null) {
            setIntent(intent);
            Playlist currentList = Podcast_1586633569_b517e20976_PlaylistManager.getCurrentPlaylist();
            if (currentList != null) playlist = currentList;

            int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedTrack != -1) {
                showTrack(selectedTrack);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586633569_b517e20976_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Context menus may be rebuilt on the same Menu, so an id already present is not added twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int textResource) {
        // avoid duplicate menu items
        if (menu.findItem(menuItem) == null) {
            menu.add(Menu.NONE, menuItem, Menu.NONE, textResource);
        }
    }

    // finish this activity before the default back handling
    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Ids 11 to 19 mirror onCreateContextMenu. Entries that return directly skip analytics,
        // while those that reach the break (11 with an item, 14 and 15) log a Play event after the
        // switch.
        Intent intent;
        switch(menuItem.getItemId()) {
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // Each download-and-play request gets a fresh request code, so its pending
                        // intent stays distinct from earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1586633569_b517e20976.createPlayPendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with the same uri, autoplay flag
                            // and pending intent as extras.
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
                            intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item at currentTrack, so nothing is
                // downloaded or logged.
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadWithAutoplay(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // 14 always streams, whatever the preferred play mode.
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playerMode);
                break;
            case 16:
                // Pause is sent only when the service is still on this track, since the menu may
                // have been opened before the state changed.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop only needs the service to hold this playlist, not this exact track.
                if (isPlaylistPlaying()) {
                    intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    // Rewinds the service, clears the stored position of the playlist's current
                    // item, and resets the bar only when the shown track is the one playing.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            String timeCurrentString = "0:00";
                            setCurrentTimeText(timeCurrentString);
                        }
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only via break, that is for download-and-play with an item, stream and play.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633569_b517e20976");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is fetched here because onStart registers receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586633569_b517e20976_activity_title);

        // The episode controls are inflated into the stub; setInflatedId(View.NO_ID) keeps the
        // inflated root's own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // setup button listeners
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for context menus means a long press opens the full episode
            // menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // assign a theme id to report theme usage to Analytics
        if (themeId == -1) {
            // Resolved once per instance; -1 marks it as not yet done.
            themeId = ThemeResolver.resolveThemeId(this, "plato.quotes.dubapps.Podcast_1586633569_b517e20976");
        }

        // The saved track is restored here. The playlist field is only filled in onStart or
        // onNewIntent, so the track is shown once onStart finds the playlist and sees currentTrack
        // set.
        if (savedInstanceState != null) {
            // restore and show the playlist episode
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        // if we don't have state info for selection, show the selected episode from the intent
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586633569_b517e20976_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedTrack);
            }
        }

        // ad display support
        LinearLayout adTopLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad area; onDelayedAdLoad reloads it into the same
        // layout.
        AdLoader.loadBanner(this, adTopLayout);

        // set this for hardware volume keys in activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xFFFFFFFF asks applyTint to take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies real colours.
        applyTint(0xFFFFFFFF);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // A primary of 0xFFFFFFFF leaves the controls and header backgrounds unchanged; the dark
        // swatch is always passed on as the tint, with the same 0xFFFFFFFF meaning.
        if (primary != 0xFFFFFFFF) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyTint(primaryDark);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so updateMenuItems and updateGoToTrackItem can toggle them later
        // without the Menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled starts false, which takes the removeItem branch.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The superclass overload receives the inflater and a true flag alongside the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Builds "title (artist, album, date) uri" from the fields present. Example: artist
            // "A", no album, a parseable date gives "T (A, <date>) uri"; with only an unparseable
            // date it becomes "T () uri". Without a playlist the subject stays the activity title,
            // and without an item it becomes an empty string.
            case R.id.share: {
                String shareText = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean showArtist = artist != null && artist.length() > 0;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showDate = date != null && date.length() > 0;
                        if (showArtist || showAlbum || showDate) {
                            String details = title + " (";
                            Date d;
                            if (showArtist) {
                                details = details + artist;
                                if (showAlbum) details = details + ", " + album;
                                if (showDate) {
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showAlbum) {
                                details = details + album;
                                if (showDate) {
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showDate) {
                                d = DateParser.parse(date);
                                if (d != null) {
                                    details = details + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + audioItem.uri;
                    }
                    subject = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text sent is the listening_to string wrapped around the subject, not the raw
                // share text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Same rewind steps as context entry 18.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            String timeCurrentString = "0:00";
                            setCurrentTimeText(timeCurrentString);
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 means nothing is current and a toast
                // says so.
                if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        showTrack(position);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // With the cache service bound the download starts directly without autoplay;
                // otherwise the service is started with the uri and autoplay false.
                if (audioCacheService != null) {
                    audioCacheService.downloadWithAutoplay(getCurrentFileUri(), false);
                } else { // start the service and pass the file to download in the intent
                    intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Saved under "Track" so onCreate can restore the shown episode after recreation.
        savedState.putInt("Track", currentTrack);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared: "go to current track" needs a bound service
        // holding this playlist with a current index different from the shown track.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int playPosition = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(same && (playPosition != -1) && (playPosition != currentTrack));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // update download state
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(currentTrack);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && (!audioCacheService.isDownloaded(fileUri));
            if (downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(fileUri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
            if (deleteItem != null) deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(fileUri));
        } else { // hide menu items if we don't have an audio cache service
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // reload the ad
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        // A playlist already held, from onNewIntent or an earlier start, is kept; otherwise it
        // comes from the playlist manager. A shown track takes precedence over the intent's
        // TRACK_INDEX.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1586633569_b517e20976_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int selectedTrack;
            if (currentTrack != -1) {
                selectedTrack = currentTrack;
                showTrack(selectedTrack);
            } else {
                // show the selected episode from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedTrack != -1) {
                        showTrack(selectedTrack);
                    }
                }
            }
        }

        // Re-read on every start so a change made in the preferences screen applies on return.
        playerMode = PodcastPreferences.getPlayMode(this);

        // bind to Service
        if (!audioConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("plato.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            // start and bind to the cache service so we can get the current cache state
            Intent startIntent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected) {
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast_1586633569_b517e20976_cache.dat");
            }
        }

        // audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        // file downloader
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        // audio cache
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs before any service is connected; with no service it only re-finds the seek bar, and
        // the connection callback refreshes again.
        refreshSeekBar();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onStop() {
        super.onStop();

        // save cache data
        AudioCacheService.saveCache(this, audioCacheService);

        // The cache is saved above while audioCacheService is still set; the blocks below then
        // null both services and reset the bind flags so the next onStart binds again.
        if (audioConnected) {
            unbindService(audioServiceConnection);
            audioConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheConnected) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these forces fresh view lookups after restart, and a null seekBar ends the
        // progressUpdater loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * While the service is on this track, copies its position to the bar and time text (0:00 when
     * not above zero). It reposts itself every second only while playing, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == currentTrack;
                    if (isCurrentTrack) {
                        int pos = audioService.getCurrentPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatTime(pos));
                        } else {
                            seekBar.setProgress(0);
                            String timeCurrentString = "0:00";
                            setCurrentTimeText(timeCurrentString);
                        }
                    }

                    // update again every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void refreshSeekBar() {
        // Always re-finds the seek bar, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == currentTrack;
            // With a prepared service on this track the bar's maximum becomes the service
            // duration, and the position, total time and one-second updater follow from the
            // service.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    String timeCurrentString = "0:00";
                    setCurrentTimeText(timeCurrentString);
                }
                int duration = audioService.getDuration();
                if (duration > 0) setTotalTimeText(TimeFormatter.formatTime(duration));
                else setTotalTimeText("0:00");

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrack);
                }
                // Otherwise the position stored in the cache for the shown file is displayed, or
                // zero when none is stored; without the cache or an item the bar is only reset.
                if (audioCacheService != null && audioItem != null) { // use the seek position stored in the cache for the current file
                    int pos = audioCacheService.getProgress(audioItem.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        String timeCurrentString = TimeFormatter.formatTime(pos);
                        setCurrentTimeText(timeCurrentString);
                    } else {
                        seekBar.setProgress(0);
                        String timeCurrentString = "0:00";
                        setCurrentTimeText(timeCurrentString);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act: the service seeks only when on this track, while the time text
            // and the stored position are updated for any shown track, so the next play starts
            // from the dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {

                        boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        // store the seek position in the cache so it is remembered
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(getCurrentFileUri(), progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button appears only when the service is actually playing this screen's
            // track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }
}
