/*
 * Shows a podcast's episodes in a RecyclerView backed by a Playlist, and drives playback and
 * downloads through two bound services: AudioService for playing and AudioCacheService for cached
 * files. The playlist is either built at once from resource arrays or, when those arrays need
 * expanding, requested from the playlist manager service, whose answer arrives as a local
 * broadcast and replaces the list. onStart binds both services and registers four local broadcast
 * receivers; onStop saves the playlist, unbinds and unregisters them, so the service and receiver
 * fields are only usable between those two calls. Context-menu entries carry the list position as
 * their item id and the action as their group id, and onContextItemSelected dispatches on that
 * pair. Track details are fetched while progress dialog 3 is up and then shown in dialog 2, with
 * the shown values kept in instance state so a recreated activity can show them again.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the adapter's episode-click and context-menu callback and as the click listener for the
 * player buttons; the adapter reports list positions, which this class uses as playlist indexes.
 */
public class Podcast_1586633569_b517e20976 extends AndromoActivity implements
        TrackListAdapter.EpisodeClickListener,
        TrackListAdapter.ContextMenuListener,
        View.OnClickListener {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586633569_b517e20976_activity_title);
    }

    /**
     * Last message written to the title view by showStatus; saved under StatusText so a recreated
     * activity shows it again.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected and set back to null only in onDestroy, so it can still point
     * at the service after onStop unbinds; nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * cacheBindRequested is set when onStart issues bindService and cacheBound once the connection
     * arrives; onStop resets both, and together they keep onStart from binding a second time.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Null until the cache connection arrives and again after onStop; several context actions fall
     * back to sending an intent to the cache service when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only between onStart, which registers it once, and onStop,
     * which unregisters it and clears it.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers receivers with it; all broadcasts handled
     * here are local to the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recently started reconciliation task; it is started on audio connect, cache connect and
     * on a cache LOADED broadcast, and onStop cancels whichever one is current.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the rows and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View infoDialogView;
    /**
     * Vertical scroll offset of the track-info text; saved and restored through instance state,
     * and reset to 0 whenever showTrackInfo shows new details.
     */
    int infoScrollY;
    /**
     * Values shown by the track-info dialog; showTrackInfo fills them and onSaveInstanceState
     * writes each under its own TrackInfo key.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose details are being fetched; non-null from the moment dialog 3 is requested until
     * showTrackInfo or a cancel clears it, and saved as a parcelable so onCreate can tell that a
     * lookup was running.
     */
    AudioItem pendingAudioItem;
    /**
     * Lookup started by onPrepareDialog for dialog 3; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null; isNewHtml compares against
     * it so that stream is answered with an empty result instead of being queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; it
     * selects the load, refresh, restart and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next updateList or audio-service connection starts track 0 and then clears it;
     * onCreate starts it as false.
     */
    private boolean playRequested;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * while a configuration change is under way.
     */
    private boolean configChanging;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 is ignored, so the toolbar keeps the colour it already had.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int percentLight) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Shared by all instances because it is static; isParentReachable asks it whether a parent
     * activity can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created in onCreate; layoutManager is also the source and target of the saved scroll
     * position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Held only while the refresh action is part of the menu; null otherwise, which makes
     * showRefreshProgress defer instead of expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the refresh item existed; onCreateOptionsMenu
     * replays it, and it is saved in instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the menu; it follows playlistExpandable in
     * onCreate.
     */
    private boolean refreshNeeded;

    /**
     * May be replaced by the service's own instance in onServiceConnected, or by the manager's
     * result in PlaylistManagerReceiver, so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    private AdapterSource cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Stays -1 until onCreate resolves it; used to look up the app name for share text.
     */
    int themeId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;

    /**
     * Pending ringtone request across permission round trips: group 1, 2 or 3 for ringtone,
     * notification or alarm, item for the playlist position; -1 in either means nothing is
     * pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Loaded from the podcast preferences on every onStart.
     */
    private PlayerType repeatMode = PlayerType.STREAM;

    /**
     * Created on first use by setRepeatMode and reused afterwards, so successive repeat-mode
     * messages go through one toast object.
     */
    private Toast toast = null;
    private int savedTrackPosition = -536870913;
    private int savedSeekPosition = -536870913;

    private boolean serviceBound = false; // flag to identify when service is bound
    private boolean serviceBindRequested = false; // flag to identify when service bind is requested,
    // but connection has not been established yet

    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates the matching context-menu action in onContextItemSelected; while a flag is
     * false that action does nothing.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry (group 4) both when the menu is built and when it is
     * selected.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Static, so it is shared across instances; gates the download entries in buildTrackMenu.
     */
    private static boolean downloadEnabled;

    /**
     * Toggled on each run of blinkRunnable to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so work posted to it, such as dialog changes from lookup
     * callbacks, runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra; -1 means none, and updateList or
     * onServiceConnected consumes it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the full menu and then trims it: share stays, pinned to the bar with an icon, only
     * when shareMenuEnabled, and refresh stays only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(plato.quotes.dubapps.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                // A progress request made before the menu existed is replayed here;
                // refreshMenuItem is now set, so showRefreshProgress expands it and clears
                // progressPending.
                showRefreshProgress();
            }
        } else {
            // Clearing the field keeps showRefreshProgress and hideRefreshProgress from touching
            // an item that is no longer in the menu.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before the menu is shown and again after supportInvalidateOptionsMenu, which
     * onServiceConnected and the playlist receiver call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            // The go-to-current item shows only when the service is playing this same playlist and
            // it has a current index; before the service connects it stays hidden.
            boolean currentTrackVisible = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentTrackIndex = this.playlist.getCurrentIndex();
                if (isPlayingThis && currentTrackIndex != -1) {
                    currentTrackVisible = true;
                }
            }
            gotoCurrentMenuItem.setVisible(currentTrackVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for actions handled here; the repeat items with no playlist, the shuffle items
     * and unknown ids report false and are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = true;
        Intent intent;
        switch (itemId) {
            // The episode screen receives only TRACK_INDEX, so the playlist is handed to the
            // playlist manager's current-playlist slot before the activity starts.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    final boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (!isPlayingThis || currentTrackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, Podcast_1586633569_b517e20976_Episode.class);
                        // CLEAR_TOP brings an existing episode activity in this task to the front,
                        // closing the activities above it, instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Saving the scroll position first lets restoreScrollPosition put the list back after
            // the expanded playlist replaces it; expandPlaylist also shows the refresh progress.
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586633569_b517e20976");
                Analytics.logLegacyEvent("Podcast", "Refresh", null);
                break;
            // The menu repeat items pass null text to setRepeatMode, so they change the mode
            // without a toast.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode shuffleNo = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode shuffleYes = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            // Share text comes from the service when it has a current track, otherwise from this
            // playlist's current item, and falls back to the app name. Example: now-playing text
            // "Episode 4" and current uri "ep4.mp3" give the listening_to text for "Episode 4", a
            // space, then "ep4.mp3".
            case R.id.share:
                String trackDescription = "";
                AudioItem currentAudioItem = null;
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is left out so the text never says the user is
                    // listening to it.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentAudioItem.uri;
                    }
                } else {
                    // Without a service track, describeTrack formats the playlist's current item
                    // with title, artist, album and date.
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        currentAudioItem = this.playlist.getCurrentItem();
                        trackDescription = describeTrack(currentAudioItem);
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            // Stop goes to the service as a start command carrying its own stop action, the same
            // way the other transport buttons talk to it.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }
        // The base class is consulted only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out each empty part and the parentheses
     * when all three are empty, and wraps the result in the listening_to string. Example: title
     * "Ep 1", no artist, album "Show" and a date give "Ep 1 (Show, <date>) <uri>"; with only a
     * date the comma is dropped: "Ep 1 (<date>) <uri>". An item with no title yields its uri
     * alone.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String pubDate = audioItem.pubDate;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    // With an artist, album and date follow it after commas.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            final Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            final Date date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            final Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so one space always separates it from the
                // uri.
                description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Lower-cases the type and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen; if the grant now holds, the pending ringtone action is retried,
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1) {
                        setRingtoneWithPermission(this.pendingPermissionGroup, this.pendingPermissionItem);
                    }
                } else {
                    this.pendingPermissionGroup = -1;
                    this.pendingPermissionItem = -1;
                }
                break;
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no telephony manager is available or when the phone type is anything but
     * PHONE_TYPE_NONE; setRingtone refuses the ringtone type when this is false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes
     * outright.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Negative positions are ignored. The launch is handed to the ad loader wrapped in an
     * ActivityLauncher, and the playlist is handed to the manager first because the intent carries
     * only the index.
     */
    @Override
    public final void openEpisode(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast_1586633569_b517e20976_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry uses the action as its group id and the list position as its item id, so
     * onContextItemSelected can recover both. Example: a remote, not-downloaded episode with cache
     * state NONE and downloads enabled gets "download and play" (11), "download" (12) and "stream"
     * (14), plus rewind (18) when the cache holds progress for it.
     */
    @Override
    public final void buildTrackMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // isCurrentTrack starts true and is cleared unless the service is playing this
                // playlist and this position is its current index; being true therefore implies
                // audioService is non-null, so the service calls guarded by it do not see null.
                boolean isCurrentTrack = true;
                // This first branch covers remote episodes that are neither local files nor
                // downloaded; their entries follow the cache service's state for the uri.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !this.audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        final CacheItem.CacheState state = this.audioCacheService.getItemStatus(audioItem.uri);
                        // Both download entries are offered only when the item is not queued,
                        // downloading, downloaded or playing; "download and play" is also withheld
                        // while it streams.
                        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            if (this.audioCacheService.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService.getItemStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheState streamState = this.audioCacheService.getItemStatus(audioItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track to be playing or paused, and rewind
                    // additionally needs a position past 0; for other tracks rewind depends on
                    // progress stored in the cache.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // Local or downloaded items use the playlist's own recorded state instead of
                    // asking the service; play is offered unless this is the current track and it
                    // is playing.
                    final AudioService.PlaybackState playerState = this.playlist.state;
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered while the current track is playing or still preparing,
                        // and stop in any state other than Stopped.
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache reports as downloaded.
                    if (audioItem != null && this.audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share appears for every valid position, in any branch, whenever shareEnabled is set.
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position set by buildTrackMenu; -1 marks an entry not built there,
     * which goes to the base class, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        Intent intent = null;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound; when write-settings is
            // not yet granted the group and position are remembered and the user is sent to grant
            // it first.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the selected item's description, or shows an error toast when the playlist or
            // the item is missing.
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        intent = null;
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String trackDescription = describeTrack(selectedItem);
                            // The app-name text is used when describeTrack returns an empty
                            // string.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
            // Download-and-play covers only remote items that are not live streams; a play
            // PendingIntent is built for the position and handed over with the download, directly
            // when the cache service is bound and otherwise inside a DOWNLOAD intent with AUTOPLAY
            // set.
            case 11:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // PendingIntents whose intents differ only in extras count as the same
                        // one, so a fresh request code keeps each play intent separate.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent =
                                createPlayPendingIntent(this, this.playlist, position, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                final AudioCacheService cacheService = this.audioCacheService;
                                cacheService.downloadFile(selectedItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1586633569_b517e20976");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two routes as above, with autoplay off and no play intent.
            case 12:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadWithAutoplay(selectedItem.uri, false);
                        } else {
                            intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which also carries any stored progress as
            // a seek position.
            case 14:
            case 15:
                this.playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586633569_b517e20976");
                break;
            // Pause, stop and rewind act only when this position is the service's current track of
            // this same playlist; the playlist is marked changed before the service receives the
            // action.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    final boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist
                            .isCurrentIndex(position);
                    if (isPlaying) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlaylistChanged(true);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    final boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist
                            .isCurrentIndex(position);
                    if (isPlaying) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlaylistChanged(true);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, rewind seeks the service to 0 and zeroes the cache entry
            // through setItemSize; for any other track only the cache entry is zeroed. Either way
            // the list is redrawn; the whole case needs audioService and the playlist.
            case 18:
                boolean notifyItemChanged = false;
                if (this.audioService != null && this.playlist != null) {
                    final boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist
                            .isCurrentIndex(position);
                    if (isPlaying) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlaylistChanged(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        notifyItemChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        notifyItemChanged = true;
                    }
                    if (notifyItemChanged) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes straight to the bound cache service, or as a DELETE intent carrying the
            // uri when it is not bound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the lookup
            // that ends in showTrackInfo.
            case 6:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed.
        return true;
    }

    /**
     * Remembers the ringtone request, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, which returns to
     * onActivityResult, while Cancel or backing out drops the pending request.
     */
    private void requestWriteSettingsPermission(final int mediaStoreType, final int itemId) {
        this.pendingPermissionGroup = mediaStoreType;
        this.pendingPermissionItem = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // OK Button
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen takes a package: uri naming this app so it
                                // opens on this app's toggle.
                                intent.setData(Uri.parse("package:plato.quotes.dubapps"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel Button
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Sets up the list, restores saved state, then either asks for the playlist or builds it, and
     * finally loads the banner ad and records the rotation. Service binding happens later, in
     * onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586633569_b517e20976_activity_title);
        Intent intent;
        boolean showingTrackInfo = false;
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The theme id is resolved once per instance.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolveThemeId(this);
        }

        intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra makes the track start once both the playlist and
            // the service are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Restores the track-info dialog fields; a saved pending item means a lookup was under
        // way, so showingTrackInfo is forced true.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatus(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.playRequested = false;
        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from its saved file, and otherwise it is built directly from the four resource
        // arrays and shown at once.
        if (!Podcast_1586633569_b517e20976_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean isExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1586633569_b517e20976_track_types, R.array.Podcast_1586633569_b517e20976_track_files);
            this.playlistExpandable = isExpandable;
            if (isExpandable) {
                this.refreshNeeded = true;
                // With a track-info dialog showing or being restored the maximum age is 0;
                // otherwise it is 86,400,000 ms, one day.
                final long minAgeMillis = (this.trackInfoShowing || showingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(minAgeMillis);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id and settings are used in expandPlaylist, so both paths produce
                // playlists with one id.
                expander.id = "Podcast_1586633569_b517e20976/podcast_playlist_7";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Podcast_1586633569_b517e20976_track_files,
                        R.array.Podcast_1586633569_b517e20976_track_titles,
                        R.array.Podcast_1586633569_b517e20976_track_descriptions,
                        R.array.Podcast_1586633569_b517e20976_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "plato.quotes.dubapps.Podcast_1586633569_b517e20976_Episode";
                this.playlist = tracks.build();
                updateList();
            }
        } else {
            // The manager is already busy: a fresh start recomputes expandability, a recreated
            // activity keeps the restored values, and an ongoing expansion shows progress that
            // PLAYLIST_EXPANDED later hides.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast_1586633569_b517e20976_track_types,
                                R.array.Podcast_1586633569_b517e20976_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Podcast_1586633569_b517e20976_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad fills the same layout again.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Reloads the banner into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale
     * dialog is shown first or the permission is requested at once; the request code equals the
     * media-store type (1, 2 or 3) so onRequestPermissionsResult knows which kind to set. With it,
     * the type is mapped to a RingtoneManager constant and the pending request is cleared.
     */
    private void setRingtoneWithPermission(final int mediaStoreType, final int itemId) {
        this.pendingPermissionGroup = mediaStoreType;
        this.pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // OK Button
                                        // The request code is read from pendingPermissionGroup
                                        // when OK is tapped, which still holds the type recorded
                                        // above.
                                        ActivityCompat.requestPermissions(Podcast_1586633569_b517e20976.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // Cancel Button
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mediaStoreType);
            return;
        }
        switch (mediaStoreType) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Codes 1 to 3 match the request codes sent by setRingtoneWithPermission; an empty result
     * array, which comes back when the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file; minAge travels under the
     * MAX_AGE_MILLISECS extra, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long minAge) {
        final Intent intent = new Intent(
                "plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1586633569_b517e20976_PlaylistManager.class);
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586633569_b517e20976_playlist.json");
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; backing out of
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix and a non-empty title. It
     * also carries a PendingIntent wrapping a manager LOAD intent for the saved playlist file,
     * created with a fresh request code.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist,
                                           final int trackIndex, final String title) {
        final Intent intent = new Intent(
                "plato.quotes.dubapps.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1586633569_b517e20976_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("plato.quotes.dubapps.extra.TITLE", title);
        }
        final Intent playlistLoadIntent = Podcast_1586633569_b517e20976_PlaylistManager.createLoadIntent(
                context, "Podcast_1586633569_b517e20976_playlist.json");
        intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return intent;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent under the caller's request code; the
     * context menu's download-and-play case passes it along with the download.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist,
                                                 final int trackIndex, final String title, final int requestCode) {
        final Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Needs both an adapter item at the position and a connected service; it then hands the
     * service this playlist and sends PLAY with the index, adding a SEEK_TO when the cache holds
     * progress for the uri. Example: stored progress 42000 for the uri puts SEEK_TO 42000 in the
     * intent.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        final AudioItem audioItem;
        if (adapter != null) {
            // The adapter is always the TrackListAdapter installed by updateList, so the cast
            // holds.
            audioItem = (AudioItem) ((TrackListAdapter) adapter).getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistChanged(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", position);
            int seekPosition;
            if (this.audioCacheService != null) {
                final AudioCacheService cacheService = this.audioCacheService;
                seekPosition = cacheService.getProgress(audioItem.uri);
                // Only non-negative stored progress is passed on as a seek position.
                if (seekPosition >= 0) {
                    intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Forgetting the title view makes the next showStatus look it up again.
            this.titleView = null;
            // Binding here covers a play that starts before onStart's binding has connected.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shares playlists between the activity and the service on connect, starts cache
     * reconciliation, and then performs any autoplay that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            Podcast_1586633569_b517e20976.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Podcast_1586633569_b517e20976.this.serviceBound = true;
            if (Podcast_1586633569_b517e20976.this.playlist != null &&
                    Podcast_1586633569_b517e20976.this.audioService != null) {
                final Playlist servicePlaylist = Podcast_1586633569_b517e20976.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast_1586633569_b517e20976.this.audioService.setPlaylist(Podcast_1586633569_b517e20976.this.playlist);
                    Podcast_1586633569_b517e20976.this.audioService.playerType = 2;
                    Podcast_1586633569_b517e20976.this.audioService.setPlaylistChanged(true);
                } else {
                    if (Podcast_1586633569_b517e20976.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // When both hold the same playlist the activity adopts the service's
                        // object, so index and state changes made by the service appear in the
                        // list without copying.
                        Podcast_1586633569_b517e20976.this.playlist = servicePlaylist;
                        Podcast_1586633569_b517e20976.this.audioService.playerType = 2;
                        Podcast_1586633569_b517e20976.this.audioService.setPlaylistChanged(true);
                        final RecyclerView.Adapter adapter = Podcast_1586633569_b517e20976.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            final TrackListAdapter listAdapter = (TrackListAdapter) adapter;
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A new task is created on each connection because an AsyncTask can be executed
                // only once.
                Podcast_1586633569_b517e20976.this.cacheUpdateTask = new CacheUpdateTask();
                if (Podcast_1586633569_b517e20976.this.cacheUpdateTask != null) {
                    Podcast_1586633569_b517e20976.this.cacheUpdateTask.execute();
                }
                // A pending AutoPlayTrack takes precedence over playRequested, and both are
                // cleared after either one is used.
                if (Podcast_1586633569_b517e20976.this.autoPlayTrack >= 0) {
                    Podcast_1586633569_b517e20976.this.playTrack(Podcast_1586633569_b517e20976.this.autoPlayTrack);
                    Podcast_1586633569_b517e20976.this.autoPlayTrack = -1;
                    Podcast_1586633569_b517e20976.this.playRequested = false;
                } else {
                    if (Podcast_1586633569_b517e20976.this.playRequested) {
                        Podcast_1586633569_b517e20976.this.playTrack(0);
                        Podcast_1586633569_b517e20976.this.playRequested = false;
                    }
                }
            }
            // The go-to-current item depends on the service, so the menu is rebuilt once it is
            // connected.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            Podcast_1586633569_b517e20976.this.serviceBound = false;
        }
    };

    /**
     * True while track-info dialog 2 is meant to be showing; its OK button and cancel clear it,
     * and it is saved as ShowingTrackInfo.
     */
    boolean trackInfoShowing;

    /**
     * The scroll position and player state are written on every pause so restoreScrollPosition can
     * use them when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.configChanging = false;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the playlist's state name and current index, in this activity's private preferences; commit
     * writes synchronously.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on each showDialog call. For dialog 2 it fills the title, using a fallback when it is
     * empty, and shows the heading, divider and text of each detail row only when that value is
     * non-empty, hiding all three otherwise. For dialog 3 it starts the lookup for
     * pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.trackInfoShowing && this.infoDialogView != null) {
                    TextView titleText = (TextView) this.infoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = this.infoDialogView.findViewById(R.id.artist_heading);
                    final View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
                    final View albumLine = this.infoDialogView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.infoDialogView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
                    final View yearLine = this.infoDialogView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.infoDialogView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.infoDialogView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.infoDialogView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling before layout would be limited to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Podcast_1586633569_b517e20976.this.infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams use the metadata lookup, assets are read through a file descriptor and
            // anything else through its URL; each path ends in showTrackInfo.
            case 3:
                if (this.pendingAudioItem != null) {
                    final AudioItem audioItem = this.pendingAudioItem;
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last lookup failed gets an empty result at once instead
                        // of another query.
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingAudioItem = audioItem;
                            final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(final AudioItemResult shoutcastResult) {
                                    // A null result records this uri in lastBadHtml so the next
                                    // request for it skips the query.
                                    if (shoutcastResult == null) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, shoutcastResult);
                                }
                            };
                            final MetadataLoadTask task = new MetadataLoadTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, AudioItemResult.empty());
                        }
                    } else {
                        this.pendingAudioItem = audioItem;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(final AudioItemResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        if (audioItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String assetPath = audioItem.uri;
                                // The playlist's audio folder, when set, is prefixed to the asset
                                // name. Example: folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3".
                                if (this.playlist != null && this.playlist.audioFolder != null && !"".equals(this.playlist.audioFolder)) {
                                    assetPath = this.playlist.audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingAudioItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, AudioItemResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final UrlInfoTask task = new UrlInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed on a later loop pass,
                    // after this preparation finishes, and the error is logged.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logLegacyEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(final String html2) {
        if (html2 != null && !html2.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the text so it survives recreation, looks up the title view lazily, and writes the
     * text when the view exists.
     */
    private void showStatus(final String msg) {
        this.statusText = msg;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(msg);
        }
    }

    /**
     * Clears the lookup fields at once so onSaveInstanceState no longer records a lookup in
     * progress, then on the main thread replaces progress dialog 3 with dialog 2 filled from the
     * item and result.
     */
    private void showTrackInfo(final AudioItem audioItem, final AudioItemResult result) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastString = "";
                    if (result != null && result != AudioItemResult.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        String trackTitle = result.getSongTitle();
                        if (trackTitle.length() > 0) {
                            // A non-empty song title is placed below the item title after a blank
                            // line. Example: item "Morning Show" and song "Track A" give "Morning
                            // Show", two line separators, "Track A".
                            trackTitle = audioItem.title + lineSep + lineSep + trackTitle;
                        } else {
                            trackTitle = audioItem.title;
                        }
                        Podcast_1586633569_b517e20976.this.trackTitle = trackTitle;
                        // A non-zero status shows the server as online, zero as offline; the
                        // listener counts and bitrate follow on separate lines.
                        final String serverStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastString = serverStatus + lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Podcast_1586633569_b517e20976.this.trackTitle = audioItem.title;
                    }
                    Podcast_1586633569_b517e20976.this.trackShoutcast = shoutcastString;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for details produced by this method.
                    Podcast_1586633569_b517e20976.this.trackArtist = "";
                    Podcast_1586633569_b517e20976.this.trackAlbum = "";
                    Podcast_1586633569_b517e20976.this.trackYear = "";
                    Podcast_1586633569_b517e20976.this.trackDescription = audioItem.description;
                    Podcast_1586633569_b517e20976.this.infoScrollY = 0;
                    Podcast_1586633569_b517e20976.this.trackInfoShowing = true;
                    showDialog(2); // This triggers a call to onPrepareDialog()

                    // For a stream whose lookup just failed, lastBadHtml now equals its uri, so
                    // the logged label is "Invalid 7.html".
                    Analytics.logLegacyEvent("Podcast", "Show Track Info",
                            isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Marks that a configuration change is under way before the base class retains its state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hands the manager a playlist shell with this podcast's id and settings and no tracks added
     * here, then sends EXPAND with the four resource array ids and the file name, asking for a
     * save afterwards. Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1586633569_b517e20976_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1586633569_b517e20976/podcast_playlist_7";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "plato.quotes.dubapps.Podcast_1586633569_b517e20976_Episode";
        Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1586633569_b517e20976_track_files);
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1586633569_b517e20976_track_titles);
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1586633569_b517e20976_track_descriptions);
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1586633569_b517e20976_track_types);
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586633569_b517e20976_playlist.json");
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Installs the adapter on first use and afterwards updates its playlist and cache source,
     * restores the scroll position, and then deals with a pending autoplay or play request once
     * the service is connected.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        TrackListAdapter adapter;
        if (this.recyclerView.getAdapter() == null) {
            adapter =
                    new TrackListAdapter(this, this, this,
                            this.playlist,
                            this.audioCacheService,
                            R.layout.podcast_list_row_podcast_1586633569_b517e20976);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheSource(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // The requested track starts only when the service is stopped, or paused on another
            // playlist; anything already playing is left alone, and the request is consumed either
            // way. Example: service paused on this playlist with AutoPlayTrack 3 leaves playback
            // as it is and resets autoPlayTrack to -1.
            if (this.autoPlayTrack >= 0) {
                final boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (this.playRequested) {
                    boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                            (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing requested the method returns here, leaving playRequested as it
                    // is.
                    return;
                }
            }
            this.playRequested = false;
        }
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * recorded status: EXPANDED runs expansion again and SAVED reloads the file with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Podcast_1586633569_b517e20976_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns SEQUENTIAL as the shuffle mode given to every playlist built or loaded here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Every key written here is read back in onCreate under the same name, including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is read live from the dialog view so the restored dialog reopens at
        // the same place.
        if (this.trackInfoShowing && this.infoDialogView != null) {
            final View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Called once per id until removeDialog discards the instance. Dialog 2 keeps its inflated
     * view in infoDialogView for onPrepareDialog, and dialog 3 is an indeterminate progress dialog
     * whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.infoDialogView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            // Removing the dialog drops the cached instance, so the next
                            // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Binds the audio service once with a START action, starts and binds the cache service once,
     * and registers the four local receivers that onStop later removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.repeatMode = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("plato.quotes.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache service is still bound, the shared cache file is selected and this
            // podcast's own file merged in, as cacheConnection does on first connect.
            if (this.cacheBound && this.audioCacheService != null) {
                this.audioCacheService.switchFile("audio_cache.dat");
                this.audioCacheService.mergeAndDelete("Podcast_1586633569_b517e20976_cache.dat");
            }
        }
        // The receivers are created and registered only when absent, so repeated onStart calls do
        // not register duplicates.
        if (this.cacheReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("plato.quotes.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("plato.quotes.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels reconciliation, unbinds the audio service, detaches the cache from the
     * adapter before saving the cache and unbinding it, unregisters the receivers and forgets the
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1586633569_b517e20976_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // audioService keeps its reference after the unbind; only the flags are reset.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            final TrackListAdapter listAdapter = (TrackListAdapter) adapter;
            listAdapter.setCacheSource((AdapterSource) null);
        }
        AudioCacheService.saveCache(this, this.audioCacheService);
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        // A refresh still running is no longer shown as progress once the activity is stopped.
        hideRefreshProgress();
    }

    /**
     * Cancels any running lookup so its callback does not act on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Transport buttons talk to the service through start commands carrying its own actions;
     * previous and next move the service when it is playing this playlist, and otherwise only move
     * this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        Intent intent;
        // Play hands the service this playlist and sends the current index, or 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586633569_b517e20976");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat mode starts from the playlist's current mode, so each tap moves to the next.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            String notificationText;
            // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode each time.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    notificationText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, notificationText);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    notificationText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, notificationText);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    notificationText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, notificationText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the service is connected and its playlist is the same as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist
                .isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist, the
     * position is invalid, the item is a live stream, or a ringtone is requested on a device
     * without telephony; otherwise SetRingtoneService receives the item, the audio folder and the
     * ringtone type.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem selectedItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("plato.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the kind of sound for the error toasts; callers pass only the three RingtoneManager
     * types, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
     * shows the text only when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String notificationText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getSharedPreferences("plato.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(notificationText);
                this.toast.show();
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes redraw
     * the list, position changes move the seek bar and time label when the seek bar exists, and
     * errors show the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
                final int mediaStoreType = intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast_1586633569_b517e20976.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast_1586633569_b517e20976.this.seekBar != null) {
                        // The seek position from the broadcast drives both the seek bar and the
                        // formatted time text.
                        final int seekPosition = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
                        Podcast_1586633569_b517e20976.this.seekBar.setProgress(seekPosition);
                        if (Podcast_1586633569_b517e20976.this.currentTimeView == null) {
                            Podcast_1586633569_b517e20976.this.currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (Podcast_1586633569_b517e20976.this.currentTimeView != null) {
                            Podcast_1586633569_b517e20976.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else {
                    if (!"plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        if (!"plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                            if ("plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
                                final String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    Podcast_1586633569_b517e20976.this.showStatus(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache with the playlist in the background and returns whether any cache entry
     * changed; the loop stops early when the task is cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean changedItem = false;
            String trackUri;
            // The cache service is read once, so clearing the field in onStop cannot affect a running update.
            final AudioCacheService audioCacheService = Podcast_1586633569_b517e20976.this.audioCacheService;
            if (Podcast_1586633569_b517e20976.this.playlist != null && audioCacheService != null) {
                final boolean usesExternalStorage = CachePreferences.retainDownloadedFiles();
                final boolean queueNextDownload = CachePreferences.downloadNewFiles();

                if (Podcast_1586633569_b517e20976.this.audioService != null) {
                    final boolean isPlaying = Podcast_1586633569_b517e20976.this.playlist.isSamePlaylist(Podcast_1586633569_b517e20976.this.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    // When another playlist is playing, each item is compared against an empty
                    // item instead of the service's current one, so none of them counts as
                    // current.
                    if (isPlaying) {
                        currentAudioItem = Podcast_1586633569_b517e20976.this.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    final int itemCount = Podcast_1586633569_b517e20976.this.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem audioItem = Podcast_1586633569_b517e20976.this.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        trackUri = audioItem.uri;
                        final boolean isCurrentAudioItem = audioItem.isSameItem(currentAudioItem);
                        if (audioCacheService.hasItem(trackUri)) {
                            final CacheItem cacheItem = audioCacheService.getItem(trackUri);
                            if (cacheItem.available) {
                                // An available item stays available only when retaining downloaded
                                // files is enabled, it has a non-empty file name and that file
                                // exists; otherwise it is marked unavailable.
                                if (!(usesExternalStorage && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    audioCacheService.setItemAvailable(trackUri, false);
                                    changedItem = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (usesExternalStorage && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setItemAvailable(trackUri, true);
                                } else {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                changedItem = true;
                            }
                            final CacheItem.CacheState cacheState2 = cacheItem.state;
                            // Queued remote, non-live items are sent to download again when
                            // downloading new files is enabled; entries left PLAYING or STREAMING
                            // for anything but the service's current track become STOPPED.
                            if (queueNextDownload && cacheState2 == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadWithAutoplay(audioItem.uri, false);
                                }
                            } else if ((cacheState2 == CacheItem.CacheState.PLAYING || cacheState2 == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrentAudioItem)) {
                                audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                changedItem = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused.
                        if (isPlaying && isCurrentAudioItem) {
                            if (Podcast_1586633569_b517e20976.this.audioService.isPlaying()) {
                                if (Podcast_1586633569_b517e20976.this.audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                changedItem = true;
                            } else {
                                if (Podcast_1586633569_b517e20976.this.audioService.isPaused()) {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changedItem = true;
                                }
                            }
                        }
                    }
                } else {
                    final int itemCount = Podcast_1586633569_b517e20976.this.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem audioItem = Podcast_1586633569_b517e20976.this.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        trackUri = audioItem.uri;
                        if (audioCacheService.hasItem(trackUri)) {
                            final CacheItem cacheItem = audioCacheService.getItem(trackUri);
                            if (cacheItem.available) {
                                if (usesExternalStorage && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    // An available item whose file still exists is left as it is
                                    // and not counted as a change.
                                    continue;
                                }
                                audioCacheService.setItemAvailable(trackUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (usesExternalStorage && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setItemAvailable(trackUri, true);
                                } else {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changedItem = true;
                        }
                    }
                }
            }
            return changedItem;
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(final Boolean changed) {
            if (!isCancelled() && changed && Podcast_1586633569_b517e20976.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast_1586633569_b517e20976.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Redraws the list on status changes, toasts when a deleted file belonged to this playlist,
     * restarts reconciliation when one of this podcast's cache files finishes loading, and toasts
     * non-empty error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast_1586633569_b517e20976.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    final String fromUri =
                            intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast_1586633569_b517e20976.this.playlist != null) {
                        Podcast_1586633569_b517e20976.this.playlist.indexOfUri(fromUri);
                    }
                } else {
                    if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                        final String fromUri =
                                intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 &&
                                Podcast_1586633569_b517e20976.this.playlist != null &&
                                Podcast_1586633569_b517e20976.this.playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast_1586633569_b517e20976.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                            final String cacheFile =
                                    intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                            // Both names match the files handled by switchFile and mergeAndDelete
                            // when the cache service connects.
                            if (cacheFile != null &&
                                    (cacheFile.equals("audio_cache.dat") ||
                                            cacheFile.equals("Podcast_1586633569_b517e20976_cache.dat"))) {
                                Podcast_1586633569_b517e20976.this.cacheUpdateTask = new CacheUpdateTask();
                                if (Podcast_1586633569_b517e20976.this.cacheUpdateTask != null) {
                                    Podcast_1586633569_b517e20976.this.cacheUpdateTask.execute();
                                }
                                final RecyclerView.Adapter adapter = Podcast_1586633569_b517e20976.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            if (!"plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)
                                    && "plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                                final String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    Toast.makeText(Podcast_1586633569_b517e20976.this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Carries the current track and player state over from the service's playlist, then hands the new playlist to the service
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a connected service or a new playlist nothing happens. If the service already
        // holds the identical playlist only the playback state is copied; if it holds a different
        // playlist the method returns without handing anything over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise that item is searched for in the new playlist, first
                    // as an item and then by uri. Example: the service plays uri "e7" and the new
                    // list holds it at index 6, so index 6 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            // A service with no playlist also receives the new one here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Replaces this activity's playlist with the manager's result after a load or an expansion,
     * starts expansion when no saved file could be loaded, and hides the refresh progress when
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old list; a service with no playlist counts as playing this
                // one.
                boolean isPlayingThisPlaylist = Podcast_1586633569_b517e20976.this.audioService != null && (Podcast_1586633569_b517e20976.this.audioService.getPlaylist() == null || Podcast_1586633569_b517e20976.this.audioService.getPlaylist().isSamePlaylist(Podcast_1586633569_b517e20976.this.playlist));
                Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Podcast_1586633569_b517e20976.this.getShuffleMode();
                final Playlist newPlaylist = Podcast_1586633569_b517e20976_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast_1586633569_b517e20976.this.playlist = newPlaylist;
                    // A loaded playlist always starts with repeat off and the shuffle mode from
                    // getShuffleMode.
                    Podcast_1586633569_b517e20976.this.playlist.repeatMode = repeatMode;
                    Podcast_1586633569_b517e20976.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1586633569_b517e20976.this.syncServicePlaylist(Podcast_1586633569_b517e20976.this.playlist);
                    Podcast_1586633569_b517e20976.this.updateList();
                    // A loaded playlist is written back through the manager after syncing.
                    Podcast_1586633569_b517e20976.this.savePlaylist();
                    if (isPlayingThisPlaylist) {
                        Podcast_1586633569_b517e20976.this.audioService.setPlaylist(Podcast_1586633569_b517e20976.this.playlist);
                        Podcast_1586633569_b517e20976.this.audioService.playerType = 2;
                    }
                    Podcast_1586633569_b517e20976.this.supportInvalidateOptionsMenu();
                }
            } else {
                if ("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist could be loaded, so the resource arrays are expanded
                    // instead.
                    expandPlaylist();
                } else {
                    if ("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isPlayingThisPlaylist = Podcast_1586633569_b517e20976.this.audioService != null && (Podcast_1586633569_b517e20976.this.audioService.getPlaylist() == null || Podcast_1586633569_b517e20976.this.audioService.getPlaylist().isSamePlaylist(Podcast_1586633569_b517e20976.this.playlist));
                        Playlist.RepeatMode repeatMode;
                        final Playlist.ShuffleMode shuffleMode;
                        repeatMode = Playlist.RepeatMode.OFF;
                        shuffleMode = Podcast_1586633569_b517e20976.this.getShuffleMode();
                        final Playlist newPlaylist =
                                Podcast_1586633569_b517e20976_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            Podcast_1586633569_b517e20976.this.playlist = newPlaylist;
                            Podcast_1586633569_b517e20976.this.playlist.repeatMode = repeatMode;
                            Podcast_1586633569_b517e20976.this.playlist.shuffleMode = shuffleMode;
                            Podcast_1586633569_b517e20976.this.syncServicePlaylist(Podcast_1586633569_b517e20976.this.playlist);
                            Podcast_1586633569_b517e20976.this.updateList();
                            if (isPlayingThisPlaylist) {
                                Podcast_1586633569_b517e20976.this.audioService.setPlaylist(Podcast_1586633569_b517e20976.this.playlist);
                                Podcast_1586633569_b517e20976.this.audioService.playerType = 2;
                            }
                            Podcast_1586633569_b517e20976.this.supportInvalidateOptionsMenu();
                        }
                        hideRefreshProgress();
                    } else {
                        if (!"plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            if ("plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.broadcast.ERROR".equals(action)) {
                                final String statusCode = intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.STATUS");
                                if (statusCode != null) {
                                    // Enum.valueOf throws IllegalArgumentException for a status
                                    // name that is not a PlaylistStatus constant.
                                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "plato.quotes.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists; otherwise sets progressPending so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the refresh action view if it is present and clears any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Hands the current playlist to the manager's slot and asks it to save that playlist to the
     * JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "plato.quotes.dubapps.Podcast_1586633569_b517e20976.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1586633569_b517e20976_PlaylistManager.class);
        intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586633569_b517e20976_playlist.json");
        Podcast_1586633569_b517e20976_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * On connect, switches the cache to the shared file and merges this podcast's own file into
     * it, marks the service's playlist as changed when it is this playlist, attaches the cache to
     * the adapter and starts reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            Podcast_1586633569_b517e20976.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            Podcast_1586633569_b517e20976.this.cacheBound = true;
            Podcast_1586633569_b517e20976.this.audioCacheService.switchFile("audio_cache.dat");
            Podcast_1586633569_b517e20976.this.audioCacheService.mergeAndDelete("Podcast_1586633569_b517e20976_cache.dat");
            if (Podcast_1586633569_b517e20976.this.audioService != null &&
                    Podcast_1586633569_b517e20976.this.playlist != null &&
                    Podcast_1586633569_b517e20976.this.playlist.isSamePlaylist(Podcast_1586633569_b517e20976.this.audioService.getPlaylist())) {
                Podcast_1586633569_b517e20976.this.audioService.setPlaylistChanged(true);
            }
            final RecyclerView.Adapter adapter = Podcast_1586633569_b517e20976.this.recyclerView.getAdapter();
            if (adapter != null) {
                final TrackListAdapter listAdapter = (TrackListAdapter) adapter;
                listAdapter.setCacheSource(Podcast_1586633569_b517e20976.this.audioCacheService);
            }
            Podcast_1586633569_b517e20976.this.cacheUpdateTask = new CacheUpdateTask();
            if (Podcast_1586633569_b517e20976.this.cacheUpdateTask != null) {
                Podcast_1586633569_b517e20976.this.cacheUpdateTask.execute();
            }
        }

        // Detaches the cache from the adapter so rows no longer read from a disconnected service.
        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            Podcast_1586633569_b517e20976.this.cacheBound = false;
            Podcast_1586633569_b517e20976.this.cacheListener = null;
            final RecyclerView.Adapter adapter = Podcast_1586633569_b517e20976.this.recyclerView.getAdapter();
            if (adapter != null) {
                final TrackListAdapter listAdapter = (TrackListAdapter) adapter;
                listAdapter.setCacheSource((AdapterSource) null);
            }
        }
    };
    /**
     * Updates the seek bar and time text from the service's position, showing 0:00 when the
     * position is -1, and runs again after 1000 ms only while the service is playing; it stops
     * when there is no service or no seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Podcast_1586633569_b517e20976.this.audioService == null) {
                return;
            }
            if (Podcast_1586633569_b517e20976.this.seekBar != null) {
                int progress = Podcast_1586633569_b517e20976.this.audioService.getCurrentPosition();
                if (progress != -1) {
                    Podcast_1586633569_b517e20976.this.seekBar.setProgress(progress);
                    if (Podcast_1586633569_b517e20976.this.currentTimeView == null) {
                        Podcast_1586633569_b517e20976.this.currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (Podcast_1586633569_b517e20976.this.currentTimeView != null) {
                        Podcast_1586633569_b517e20976.this.currentTimeView.setText(TimeFormatter.formatTime(progress));
                    }
                } else {
                    Podcast_1586633569_b517e20976.this.seekBar.setProgress(progress);
                    if (Podcast_1586633569_b517e20976.this.currentTimeView == null) {
                        Podcast_1586633569_b517e20976.this.currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (Podcast_1586633569_b517e20976.this.currentTimeView != null) {
                        Podcast_1586633569_b517e20976.this.currentTimeView.setText("0:00");
                    }
                }
                if (Podcast_1586633569_b517e20976.this.audioService.isPlaying()) {
                    Podcast_1586633569_b517e20976.this.seekBar.postDelayed(Podcast_1586633569_b517e20976.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; it does nothing while
     * the view has not been looked up.
     */
    private BlinkHelper blinkRunnable = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (Podcast_1586633569_b517e20976.this.currentTimeView == null) {
                return;
            }
            if (Podcast_1586633569_b517e20976.this.blinkVisible) {
                Podcast_1586633569_b517e20976.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Podcast_1586633569_b517e20976.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Podcast_1586633569_b517e20976.this.blinkVisible = !blinkVisible;
        }
    });
}
