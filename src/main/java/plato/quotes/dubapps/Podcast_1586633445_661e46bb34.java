/*
 * Shows a podcast's episode list and drives playback through a bound audio service, with downloads
 * handled by a bound audio cache service. The playlist is built in one of two ways. If it is not
 * expandable, it is built at once from resource arrays. If it is expandable, it is loaded from a
 * saved file or expanded by a playlist manager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Both services are bound and four local receivers
 * registered in onStart, then released in onStop, so the audioService and audioCacheService fields
 * may be null at many points and most paths check them first. The shared playlist field is handed
 * to the adapter, the audio service and the manager's current-playlist slot. CacheSyncTask
 * reconciles cache records with files on disk and the service's playback state whenever a service
 * connects or a cache file loads, while per-track actions come from a context menu built by
 * buildTrackMenu and carried out by onContextItemSelected.
 */
package plato.quotes.dubapps;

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
 * Acts as the click listener for the player bar buttons and as the adapter's callback for opening
 * an episode and for building a row's context menu, so the adapter needs no other link back to
 * this screen.
 */
public class Podcast_1586633445_661e46bb34 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.EpisodeClickListener, TrackListAdapter.ContextMenuListener {
    // Analytics category and activity type
    private static final String TAG = "Podcast";

    // Flag that indicates whether download items are offered in the context menu.
    private static boolean downloadEnabled;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Shown as an indeterminate spinner while a track info fetch runs; onPrepareDialog for this id
     * is what starts the fetch, and showTrackInfo removes this dialog before showing
     * TRACK_INFO_DIALOG_ID.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Shared preference key for the current track
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // File name of the saved playlist
    private static final String PLAYLIST_FILENAME = "Podcast_1586633445_661e46bb34_playlist.json";

    // Helper for checking parent activity reachability.
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Text shown in the track title view
    private String statusText;

    // Audio service objects
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onServiceConnected and false on disconnect or in onStop. audioServiceBinding
     * marks a bind in flight, so onStart does not bind again while waiting for the connection;
     * onStop clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    // Audio cache service objects
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Ringtone setter service objects
    private SetRingtoneReceiver setRingtoneReceiver;

    // Service that can save or retrieve playlists
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Async tasks
    private CacheSyncTask cacheSyncTask;

    // View containing track info
    private View trackInfoView;

    // Fields to make track info available to onPrepareDialog
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo or by the asset-open failure path, read by onPrepareDialog, and saved
     * and restored through the instance state bundle so an open info dialog survives recreation.
     * Both filling paths set album, artist and year to empty, so those sections are hidden unless
     * a restored bundle says otherwise.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The AudioItem currently being fetched
    AudioItem pendingAudioItem;
    /**
     * Kept so the spinner's cancel listener and onDestroy can cancel a running fetch;
     * showTrackInfo and the asset failure path clear it once the fetch has ended.
     */
    TrackInfoTask trackInfoTask;

    // Stream whose 7.html was last found bad
    volatile String lastBadHtml;

    private boolean retainingConfig;

    // Layout helpers
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // App state
    int accentColor = -1;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should be shown once the options menu exists.
     * expandRefreshAction sets it when refreshMenuItem is still null, onCreateOptionsMenu then
     * expands the action, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open or about to open; saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether the playlist goes through the playlist manager (loaded from file, expanded,
     * saved in onStop, refreshed in onRestart) instead of being built once in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Hold a ringtone-type request across the permission dialogs and the write-settings screen,
     * with -1 meaning none. The type value (1 to 3) is also the permission request code, which
     * lets onRequestPermissionsResult tell which sound to set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // Permission request codes, also used as pending operations
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // Intents
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Playlist
    private Playlist playlist;

    // Source of cache states for the adapter
    private AdapterSource cacheSource;

    // Which track to autoplay, if any
    private int autoPlayTrackIndex = -1;
    /**
     * autoPlayTrackIndex is read from the launching intent's AutoPlayTrack extra. Whichever of
     * updateAdapter or onServiceConnected first runs with both a playlist and a service consumes
     * it, and it is then reset to -1 so the track is not started twice.
     */
    private boolean autoPlayPending;

    // Non-preference settings
    private PlayerType streamMode = PlayerType.STREAM;

    // Misc
    private Toast toast = null;
    private int lastPlayPosition = -536870913;
    private int lastPosition = -536870913;

    // Flags
    private boolean ringtoneEnabled = false;
    /**
     * With ringtoneEnabled above, these flags gate the matching context-menu groups in
     * onContextItemSelected, and shareEnabled also gates the share entry in buildTrackMenu. While
     * a flag is false, that action does nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Read by onCreateOptionsMenu; when false, the share item is removed from the options menu.
     */
    private boolean shareMenuVisible = false;

    // Status Text
    private boolean statusTextVisible = false;

    // Display rotation at creation
    private int displayRotation = -1;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In each context-menu entry the group id picks the action and the item id carries the track
     * index, so onContextItemSelected needs no table mapping ids to tracks.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SONG_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Save/restore fields
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * These views are looked up lazily: setCurrentTimeText finds currentTimeView and setStatusText
     * finds trackTitleView. onStop and playItemAt null trackTitleView, so the next status update
     * looks it up again.
     */
    TextView currentTimeView;
    TextView trackTitleView;
    SeekBar seekBar;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks open and remove dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the audio service once the binding completes. It reconciles the service's playlist
     * with this screen's, starts a cache sync, consumes any autoplay request and refreshes the
     * options menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get reference to audio service and initialize player
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // If the service has no playlist or an empty one, it gets this screen's list. If the
            // service holds the same playlist, the screen adopts the service's instance, so both
            // share its current index and state. A different playlist already in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                // Tell the service where the playlist is.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 2 is set as the service's player type at each place this screen
                    // hands the service a playlist, and is sent as the PLAYER_TYPE extra in the
                    // play intents.
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                } else {
                    // Update current playlist
                    if (playlist.isSamePlaylist(p)) {
                        // From here on, the adapter and the service refer to the same playlist
                        // object, so index changes made by the service show in the list without
                        // another hand-over.
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Sync playlist with download cache
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Consumes the launch request here when the service arrives after the playlist
                // exists; updateAdapter handles the other order. This path plays without the
                // stopped-or-paused check that updateAdapter makes.
                if (autoPlayTrackIndex >= 0) {
                    playItemAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    // Check if playlist was just refreshed and autoplay is pending
                    if (autoPlayPending) {
                        playItemAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Invalidate the options menu so it can grey out the 'currently playing' option.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference itself stays set until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * True only when the service is known and its playlist counts as this one under
     * isSamePlaylist. Prev and next use it to choose between moving the service and moving the
     * local selection, and AudioServiceReceiver uses it to ignore broadcasts for other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Service connection for the audio cache service
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get reference to audio cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // Points the cache service at the shared cache file and merges in this screen's own
            // cache file. onStart repeats both calls when the service is already bound, and
            // AudioCacheServiceReceiver recognises both names on LOADED.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast_1586633445_661e46bb34_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setPlaylistChanged(true);
                }
            }
            // The adapter may already exist without a cache source, because updateAdapter can
            // build it before this connection and onStop detaches the source; attaching it here
            // lets rows show download states.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            // Sync playlist with download cache
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the adapter's source keeps rows from reading a service that is no longer
            // connected.
            audioCacheBound = false;
            cacheSource = null;
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((AdapterSource) null);
            }
        }
    };

    // Blinks the current time view
    private BlinkHelper statusTextBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time view between visible and invisible, so running it
            // repeatedly makes the view blink; statusTextVisible holds the state the next run will
            // apply.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
                statusTextVisible = !statusTextVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service's position once a second while it plays and reschedules itself on
            // the seek bar. It stops when playback stops or when there is no seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time text then shows
                    // 0:00 instead of a formatted position.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep updating the seek bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Create a pending intent that plays a track.
    static PendingIntent createServiceIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Wraps the play intent so the cache service can start playback when a download finishes.
        // With flags 0, an equal intent under the same request code would return an existing
        // PendingIntent with its old extras, so callers pass a fresh RequestCodes.next() value.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a play intent the audio service can act on without this activity. It carries the
     * track index, player type, the playlist id if there is a playlist, the manager's action
     * prefix, an optional title, and a pending intent that loads this screen's saved playlist
     * file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent i = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
        i.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            i.putExtra("plato.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("plato.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1586633445_661e46bb34_PlaylistManager.getActionPrefix());
        // A null or empty title is left out of the intent, not sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            i.putExtra("plato.quotes.dubapps.extra.TITLE", title);
        }
        // Build the pending intent that should load the playlist.
        Intent pli = Podcast_1586633445_661e46bb34_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        i.putExtra("plato.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), pli, 0));
        return i;
    }

    /**
     * Builds share text in the form title (album, artist, date) uri, leaving out missing parts.
     * For example, title "Ep 1", no album, artist "Host" and a parsable pubDate give "Ep 1 (Host,
     * <short date>) <uri>", and a title with no metadata gives "Ep 1 <uri>". With no title the
     * text is just the uri, and with neither it is empty; the result is then formatted into the
     * listening_to string.
     */
    private String buildItemDescription(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // pubDate is parsed by DateParser and shown as an abbreviated date
                            // through DateUtils, using the device's locale format.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                s = title + item.uri;
            } else {
                // No title, use the URI instead
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Saves the request first so the permission callback can finish it. If storage write access is
     * already granted, the sound is set at once and the pending state is cleared. Otherwise
     * permission is requested, with a rationale dialog first when the platform says one is due.
     */
    private void ensureStoragePermissionThenSet(int type, int index) {
        // Save requested operation to do after requesting permission.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // Check if permission has been granted.
        if (ContextCompat.checkSelfPermission(Podcast_1586633445_661e46bb34.this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check whether we should explicitly ask user for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1586633445_661e46bb34.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the type from the field because this click happens later,
                                // after the dialog closes; the type serves as the request code
                                // that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Podcast_1586633445_661e46bb34.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Permission not granted; reset the pending values
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                // Permission not granted; reset the pending values
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Permission not granted; reset the pending values
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is due, so permission is requested directly with the type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request constant to its RingtoneManager type. Any other value sets nothing
            // but still clears the pending state below.
            switch (type) {
                case REQUEST_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Permission was granted already.  Clear pending variables.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read this screen's saved playlist file, passing
     * maxAgeMs as the MAX_AGE_MILLISECS extra. 86400000 ms is 24 hours, as passed from onCreate
     * and onRestart, and onCreate passes 0 when track info is being restored. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent i = new Intent("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.action.LOAD", null, this,
            Podcast_1586633445_661e46bb34_PlaylistManager.class);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(i);
    }

    /**
     * OK and Cancel share one click listener that switches on the button id, while back or an
     * outside touch runs the cancel listener. Callers therefore supply both listeners to cover
     * every way the dialog can close.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    // Hide the progress dialog and show the track info for the given item.
    private void showTrackInfo(final AudioItem audioItem, final AudioItemResult result) {
        // Clearing the task and the pending item first marks the fetch as done, so a later
        // onSaveInstanceState does not save the item as still being fetched. The dialog calls are
        // posted to the handler so they run on the main thread whichever thread calls this.
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed rather than dismissed, so onCreateDialog builds it
                    // fresh next time. trackInfoScrollY is reset so a newly shown item starts at
                    // the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    Analytics.logLegacyEvent(TAG, "Show Track Info",
                        isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its enum name under
     * REPEAT_MODE in a separately named preferences file. A null or empty message, as passed from
     * the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("plato.quotes.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // One toast object is kept and reused, so rapid taps on the repeat indicator
                // replace its text instead of queueing a toast per tap.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    // Fill the track info fields from the item and the stream metadata, if any.
    private void setTrackInfo(AudioItem audioItem, AudioItemResult result) {
        String s;
        // Stream metadata is used only when the result is not null and is not the object returned
        // by AudioItemResult.empty(). The song title then follows a blank line, for example
        // "Morning Show", newline, newline, "Song A", and the status block lists online state,
        // current and unique listeners, peak, max and bitrate on separate lines. Otherwise only
        // the item's title is kept.
        if (result != null && result != AudioItemResult.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                ? audioItem.title + nl + nl + result.getSongTitle() : audioItem.title;
            // Format Shoutcast info for display
            s = getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for any non-null url that differs from lastBadHtml. onPrepareDialog uses a false result
     * for a live stream to skip the metadata fetch and show the info without stream data.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's file path and checks the disk. A missing
     * service or an empty name counts as no file, which CacheSyncTask treats as a download that is
     * gone.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package; its return lands in onActivityResult, which continues with the storage step using
     * the saved pending values.
     */
    private void ensureWriteSettingsPermission(int requestType, int index) {
        // Save requested operation to do after requesting permission.
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:plato.quotes.dubapps"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Permission not granted; reset the pending values
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        // Permission not granted; reset the pending values
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Permission not granted; reset the pending values
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the text so onSaveInstanceState can restore it, and shows it in the track title view
     * when the layout has one.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Hand the loaded playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping its place. A
        // service holding a different playlist is left untouched, since the method returns early.
        // If the service has no playlist, it simply gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is identical to the screen's old one, the index
                // search is skipped and only the playback state is copied across.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // one the service is playing; otherwise the playing item is searched for. For
                    // example, if the service plays item X and X sits at index 5 in the new list,
                    // index 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // see if item has just been refreshed
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // If nothing was found (-1), the new playlist keeps whatever current index it
                    // already had.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the list shows the service's playing, paused or
                // stopped state on the new object.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes the track current, hands the playlist to the service and sends the play action. The
     * item is read from the adapter, so nothing plays before updateAdapter has built one or while
     * the service reference is null.
     */
    private void playItemAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Get the TrackListAdapter, if any
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            Intent it = new Intent(audioService.getPlayAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
            it.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved position from the cache service (progress of 0 or more) is sent as
                // SEEK_TO, so an episode resumes where it was left.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    it.putExtra("plato.quotes.dubapps.extra.SEEK_TO", progress);
                }
            }
            startService(it);
            trackTitleView = null;
            // Binding with the same intent reconnects a service that onStop unbound while its
            // reference was still set.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(it, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that the device has telephony for
     * ringtones. Each failure shows a toast and sets nothing; the actual work runs in
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Check if external storage is mounted
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        // Check if there's a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Get track info
        AudioItem trackInfo = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (trackInfo == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Check if selected track is live stream
        if (trackInfo.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // Ringtones can't be set on devices without telephony
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // Notification and alarm sounds reach this point even on devices without telephony;
            // only TYPE_RINGTONE is refused above.
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", trackInfo);
            i.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            i.putExtra("plato.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(i);
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION and throws
     * IllegalArgumentException for any other value, so callers must pass one of those three.
     */
    private String soundTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return type;
    }

    // Returns the analytics event name.
    private static String analyticsEventName() {
        // With TAG "Podcast" this gives podcast_event.
        return TAG.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
     * with this screen's id and settings is set as the manager's current playlist, then the EXPAND
     * action is sent with the four array ids and a request to save the result to the playlist
     * file. PLAYLIST_EXPANDED, or an error with status ERROR_EXPANDING, later collapses the
     * spinner.
     */
    private void refreshPlaylist() {
        Intent i = new Intent("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast_1586633445_661e46bb34_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        // This is the same id that the non-expandable path in onCreate gives its playlist.
        exp.id = "Podcast_1586633445_661e46bb34/podcast_playlist_2";
        exp.source = Playlist.PlaylistSource.MANUAL;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.detailActivityClassName = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34_Episode";
        Podcast_1586633445_661e46bb34_PlaylistManager.setCurrentPlaylist(exp.build());
        // Expand the playlist from the provided audio file IDs and metadata.
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586633445_661e46bb34_track_files);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586633445_661e46bb34_track_titles);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586633445_661e46bb34_track_descriptions);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586633445_661e46bb34_track_types);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner starts at once; if the menu is not built yet, it is shown when
        // onCreateOptionsMenu runs.
        expandRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later swaps in the current playlist and cache
     * source, then scrolls to the saved row. Once both a playlist and a service exist it consumes
     * a pending autoplay request, playing only when the service is stopped or paused on another
     * playlist, so a track of this playlist that is already playing is not restarted. The request
     * is dropped either way.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity is passed three times, presumably as the context, the episode click
            // listener and the context menu listener the adapter calls back.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586633445_661e46bb34));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Done after the playlist is attached so the saved index refers to rows that exist.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSamePlaylist)) {
                    // start playback at the specified track if either playback is stopped or a different playlist is paused
                    playItemAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else {
                // Check if playlist was just refreshed and autoplay is pending
                if (autoPlayPending) {
                    boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSamePlaylist)) {
                        // start playback at the beginning if either playback is stopped or a different playlist is paused
                        playItemAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist this screen builds, expands or reloads, and
     * read when the shuffle indicator is tapped.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the row saved by saveScrollState from this activity's own preferences, using 0 when
     * nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and its current
     * index under PREF_CURRENT_TRACK. Nothing is saved before the layout manager exists.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible, for example a row taller than the list) is stored
            // as 0.
            index = index == RecyclerView.NO_POSITION ? 0 : index;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 the platform grants WRITE_SETTINGS at install time, so only 6.0 and later
     * need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony manager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh action's expanded view as a progress indicator. If the menu item does not
     * exist yet, the flag defers this to onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built after the work ends does not show the spinner
     * again.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Sends the SAVE action for this screen's playlist file. The playlist itself goes through the
     * manager's current-playlist slot rather than the intent, so it is set just before the intent
     * is started.
     */
    private void savePlaylist() {
        Intent i =
            new Intent("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.action.SAVE", null, this,
                Podcast_1586633445_661e46bb34_PlaylistManager.class);
        i.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Setting the slot here also replaces whatever the manager held as current, so a later
        // getCurrentPlaylist sees this list.
        Podcast_1586633445_661e46bb34_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Opens the episode detail screen for a row, ignoring negative indexes. The playlist goes
     * through the manager's current-playlist slot and the index as TRACK_INDEX, and CLEAR_TOP
     * brings an existing detail screen forward instead of stacking a new one.
     */
    @Override
    public void openEpisode(int index) {
        if (index < 0) {
            return;
        }
        Intent i =
            new Intent(Podcast_1586633445_661e46bb34.this, Podcast_1586633445_661e46bb34_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", index);
        Podcast_1586633445_661e46bb34_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader with an ActivityLauncher, so an interstitial can be
        // shown before the detail screen starts.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, i));
    }

    /**
     * Builds a row's context menu. Remote items that are not yet downloaded get download, stream
     * and transport entries chosen by their cache state, while other items get play, pause, stop,
     * rewind and delete chosen by the playlist's playback state. With the cache service unbound,
     * only the header and, when enabled, share are added.
     */
    @Override
    public void buildTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheState state = audioCacheService.getItemStatus(item.uri);
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also left out while the item
                    // streams.
                    boolean canDownload = state != CacheItem.CacheState.QUEUED
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_STOP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState state = audioCacheService.getItemStatus(item.uri);
                // Streaming is hidden in much the same states, except that a queued item may still
                // be streamed while a streaming one is not offered again.
                boolean canStream = state != CacheItem.CacheState.STREAMING
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(MENU_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // A row is current only when the service plays this playlist and the row is its
                // current index. Pause and stop appear only for that row, and rewind appears for
                // it once the position is past 0, or for any other row with a saved cache position
                // above 0.
                boolean isCurrentItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && playlist.isCurrentIndex(trackIndex);
                if (isCurrentItem && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && playlist.isCurrentIndex(trackIndex);
                // This branch reads the playlist's own state field rather than the service's
                // flags. Play stays available unless this row is current and Playing, and pause
                // appears for Playing or Preparing.
                AudioService.PlaybackState state = playlist.state;
                if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentItem) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items the cache service reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added regardless of the cache service, as long as shareEnabled is set.
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586633445_661e46bb34_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Return false unless this is a detail activity.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Return whether parent is reachable.
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // The toolbar is enabled for this activity.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handle result from requesting permission to write settings
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. Access is checked again instead of
        // trusting resultCode. If access is granted, the saved request moves on to the storage
        // permission step; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // User should have responded to permission request; check whether permission was granted
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // Permission granted; Execute pending action
                    ensureStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play, pause and stop send the service's actions. Prev and next move
     * the service when it plays this playlist; otherwise they move the selection within this
     * playlist and redraw the list. The repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service first, so the button always plays this
                // screen's list at its current index, or at 0 without a playlist.
                if (audioService != null) {
                    // Tell the service where the playlist is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent it =
                        new Intent(audioService.getPlayAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
                    it.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    it.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    startService(it);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(TAG, "Play", "Podcast_1586633445_661e46bb34");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent it =
                        new Intent(audioService.getPauseAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
                    startService(it);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent it =
                        new Intent(audioService.getStopAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
                    startService(it);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, only the local selection moves and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent it =
                        new Intent(audioService.getPreviousAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
                    startService(it);
                } else {
                    // Select the previous track of this playlist.
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter stationAdapter = recyclerView.getAdapter();
                        if (stationAdapter != null) {
                            stationAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1586633445_661e46bb34.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent it =
                        new Intent(audioService.getNextAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
                    startService(it);
                } else {
                    // Select the next track of this playlist.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter stationAdapter = recyclerView.getAdapter();
                        if (stationAdapter != null) {
                            stationAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1586633445_661e46bb34.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode, so each tap moves to the next.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist or a repeat mode the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    // Handle selection of a context menu item.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action, as set in buildTrackMenu. An
        // id of -1 is not a track entry and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // Ringtone-type actions need both write-settings and storage access. The
                    // write-settings step runs first when needed and, through onActivityResult,
                    // hands over to the storage step.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(REQUEST_RINGTONE, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(REQUEST_ALARM, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = buildItemDescription(audioItem);
                            // When the description comes out empty, the share text names the app
                            // instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                    ThemeResolver.getAppName(Podcast_1586633445_661e46bb34.this, accentColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            case MENU_GROUP_SONG_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only stores the item and opens the spinner; onPrepareDialog for that
                        // dialog starts the matching fetch.
                        pendingAudioItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this pending intent apart from earlier ones,
                        // so its track index and title are not replaced by a matching older
                        // intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi =
                            createServiceIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (pi != null) {
                            // With the cache service bound, the download is started directly with
                            // the pending intent. Otherwise the DOWNLOAD action starts the service
                            // with autoplay and the pending intent in its extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pi);
                            } else {
                                Intent i = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                i.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                                i.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
                                i.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", pi);
                                startService(i);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(TAG, "Play", "Podcast_1586633445_661e46bb34");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same two routes as download-and-play, but with autoplay off and no
                        // pending intent.
                        if (audioCacheService == null) {
                            Intent i =
                                new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            i.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.downloadWithAutoplay(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_STOP_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY: {
                // Stream and play share one path: playItemAt plays the item through the service
                // whatever its cache state.
                playItemAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(TAG, "Play", "Podcast_1586633445_661e46bb34");
                break;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only if the row is still this playlist's current track in the
                // service. Otherwise nothing is sent, but the selection still counts as handled.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                    Intent i =
                        new Intent(audioService.getPauseAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                    Intent i =
                        new Intent(audioService.getStopAction(), null, Podcast_1586633445_661e46bb34.this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case MENU_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the row the service is on, playback seeks to 0. For that row, and for
                    // any other row when the cache service is bound, the cache service's stored
                    // value for the uri is set to 0 by setItemSize. The list is redrawn only if
                    // one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter stationAdapter = recyclerView.getAdapter();
                        if (stationAdapter != null) {
                            stationAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent i =
                                new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog, status and refresh state, and reads an autoplay request.
     * It then gets a playlist in one of three ways: loading the saved file when the list is
     * expandable, building it at once from resource arrays when it is not, or, when the manager is
     * already loading or expanding, waiting for that broadcast. Service binding and receivers
     * follow in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586633445_661e46bb34_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so RecyclerView can skip a full
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent as not yet resolved; the resolved value is later passed to
        // ThemeResolver.getAppName for share text.
        if (accentColor == -1) {
            accentColor = ThemeResolver.resolveThemeId(this);
        }
        // Whether track info was showing or being fetched before a restart
        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored, including the item whose info was being
        // fetched when the activity went away.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was in progress counts as pending track info, which makes the playlist
            // load below use a max age of 0.
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and the spinner is restarted if it is expanding.
        if (!Podcast_1586633445_661e46bb34_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586633445_661e46bb34_track_types,
                R.array.Podcast_1586633445_661e46bb34_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or pending the max age is 0; otherwise the saved
                // file may be up to 24 hours (86400000 ms) old.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays
                // and shown at once, without any manager round trip.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.id = "Podcast_1586633445_661e46bb34/podcast_playlist_2";
                Playlist.PlaylistExpander resExp = exp.addTracks(this, R.array.Podcast_1586633445_661e46bb34_track_files,
                    R.array.Podcast_1586633445_661e46bb34_track_titles,
                    R.array.Podcast_1586633445_661e46bb34_track_descriptions,
                    R.array.Podcast_1586633445_661e46bb34_track_types);
                resExp.source = Playlist.PlaylistSource.MANUAL;
                resExp.shuffleMode = getShuffleMode();
                resExp.repeatMode = Playlist.RepeatMode.OFF;
                resExp.detailActivityClassName = "plato.quotes.dubapps.Podcast_1586633445_661e46bb34_Episode";
                playlist = resExp.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state, the expandable flag is computed here, since otherwise it
                // comes only from the bundle; the refresh action follows the same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1586633445_661e46bb34_track_types, R.array.Podcast_1586633445_661e46bb34_track_files);
            }
            if (Podcast_1586633445_661e46bb34_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills in or starts their content each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and forgets the item, so
                        // onSaveInstanceState no longer records it as pending.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each of the five sections from the saved fields and hides a
     * section's heading, divider and text when its field is empty. For the spinner, it starts the
     * fetch that matches the item: stream metadata for live streams, asset file info for asset
     * items, and URL info otherwise. Each fetch reports to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // trackInfoView exists only after onCreateDialog has built the info dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View v;
                TextView textView;
                // Artist
                v = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                v = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                v = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                v = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the description
                            // has its height, and restores the offset saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose url equals lastBadHtml skips the metadata fetch and
                    // shows its info with AudioItemResult.empty().
                    if (!isNewBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, AudioItemResult.empty());
                    } else {
                        pendingAudioItem = audioItem;
                        MetadataLoadTask metadataTask = new MetadataLoadTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(AudioItemResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {audioItem.uri});
                    }
                } else {
                    pendingAudioItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(AudioItemResult result) {
                            showTrackInfo(audioItem, result);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String file = audioItem.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set; for example, folder audio and file ep1.mp3 open audio/ep1.mp3.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still appears,
                            // showing only the item's title with every other section hidden.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the spinner is removed on a later pass of the main loop
                // rather than from inside this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                Analytics.logLegacyEvent(TAG, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Removes share unless shareMenuVisible is set, and removes refresh unless the playlist is
     * expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so expandRefreshAction and collapseRefreshAction can reach it,
        // and a refresh started before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Handle the delayed ad load.
    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(Podcast_1586633445_661e46bb34.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a late fetch result from trying to open dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here; other items, including both shuffle ids and the repeat
     * ids when there is no playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;
            }
            case R.id.refresh: {
                // The row is saved before the refresh so updateAdapter can scroll back to it when
                // the expanded list arrives.
                saveScrollState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(TAG, "Refresh", "Podcast_1586633445_661e46bb34");
                Analytics.logLegacyEvent(TAG, "Refresh", null);
                break;
            }
            case R.id.share: {
                // Get the text to share.
                String message = "";
                // Share text prefers the service's now-playing text plus the current item's uri,
                // treating the no_track placeholder as no text. Without a service track, it
                // describes this playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildItemDescription(playlist.getCurrentItem());
                    }
                }
                // Falls back to naming the app when neither source gave any text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        ThemeResolver.getAppName(Podcast_1586633445_661e46bb34.this, accentColor));
                }
                // Start the share intent.
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // Opens the detail screen only when the service plays this playlist and a
                    // track is current. The break inside the if skips the no-current-track toast
                    // below.
                    if (isPlayingSamePlaylist && trackIndex != -1) {
                        i = new Intent(Podcast_1586633445_661e46bb34.this,
                            Podcast_1586633445_661e46bb34_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1586633445_661e46bb34_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                        break;
                    }
                }
                Toast.makeText(Podcast_1586633445_661e46bb34.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // set repeat single
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position, playback state and current index so a later visit, or
     * restoreScrollPosition after a refresh, can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save some state that needs to be used when the user returns.
        saveScrollState();
        retainingConfig = false;
    }

    /**
     * Shows goto current track under the same rule its handler uses. onServiceConnected and the
     * playlist receiver invalidate the menu so this is reevaluated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                visible = isPlayingThisPlaylist && trackIndex != -1;
            }
            gotoCurrentTrack.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Respond to the user's response to one of the permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type: 1 for ringtone, 2 for notification, 3 for alarm. A
        // grant sets that sound for pendingTrackIndex; a denial or an empty result, as when the
        // request is interrupted, sets nothing. The pending values are cleared afterwards in every
        // case.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // In all cases, clear the pending variables
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs when the screen comes back from the stopped state. An expandable playlist is refreshed
     * if the manager reports it as expanded, or reloaded with a 24-hour limit if saved; other
     * statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            // If the playlist is expandable, check its status, and expand or reload it if necessary
            PlaylistStatus status = Podcast_1586633445_661e46bb34_PlaylistManager.getStatus(Podcast_1586633445_661e46bb34.this);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the item being fetched, the dialog fields and flag, the
     * refresh state, the expandable flag and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Make sure the saved state holds the audio item currently being fetched.
        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        // Make sure the saved state holds the status of whether track info is displayed
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Preserve display of track info dialog when possible
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read only while the info dialog shows; otherwise no offset is
            // saved, and it restores as 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Make sure the saved state holds the refresh action status
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Make sure the saved state holds the status text
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the play mode preference, binds both services and registers four local receivers. Each
     * step is guarded, so a repeated onStart without onStop does not bind or register twice. The
     * cache service is also started, so it keeps running after this screen unbinds.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read preferences.
        streamMode = PodcastPreferences.getPlayMode(Podcast_1586633445_661e46bb34.this);
        // Bind to audio service.
        if (!audioServiceBound && !audioServiceBinding) {
            // The audio service is bound only, not started, here; playback intents from playItemAt
            // and onClick start it.
            audioServiceBinding = true;
            Intent intent = new Intent("plato.quotes.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Start and bind to audio cache service.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // The cache service is bound with BIND_IMPORTANT as well as BIND_AUTO_CREATE.
            Intent i = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache service is still bound, its connection callback will not run again,
            // so the cache file switch and merge are repeated here.
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast_1586633445_661e46bb34_cache.dat");
            }
        }
        // Set up receiver for audio cache notifications
        if (audioCacheServiceReceiver == null) {
            // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app reach it.
            IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Set up receiver for play back notifications
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("plato.quotes.dubapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Set up receiver for setting ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("plato.quotes.dubapps.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Set up receiver for PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart: it saves an expandable playlist, cancels a running cache sync, unbinds both
     * services, saves the cache, unregisters all four receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Podcast_1586633445_661e46bb34_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // Cancelling stops CacheSyncTask at its next per-item check and keeps its result from
        // redrawing a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind audio service if bound
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter's cache source is detached before the cache service reference is cleared
        // below, so rows stop reading it.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((AdapterSource) null);
        }
        // The cache is saved while the service reference is still set, before the unbind below
        // clears it.
        AudioCacheService.saveCache(Podcast_1586633445_661e46bb34.this, audioCacheService);
        // Unbind audio cache service if bound
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        // Unregister receiver that listens for the audio cache service's broadcasts
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Unregister receiver that listens for the audio service's broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister receiver that listens for the playlist manager's broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapsing here also clears the deferred flag, so the spinner is not shown again on
        // return unless a new refresh starts.
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no swatch colour, so the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "plato.quotes.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, reset repeat to OFF, apply the
     * shuffle mode, sync it to the service and rebuild the list; only LOADED saves it back.
     * NOT_LOADED falls back to a full refresh, and an ERROR whose status is ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playMusic is computed against the old playlist before it is replaced. It is true
                // when the service has no playlist or is on this one, and only then is the new
                // list handed over again below.
                boolean playMusic = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast_1586633445_661e46bb34_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // And save this as the current playlist
                    savePlaylist();
                    if (playMusic) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded. Expand and save a new one.
                refreshPlaylist();
            } else if ("plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playMusic = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast_1586633445_661e46bb34_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (playMusic) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is collapsed even when the manager had no playlist to give.
                collapseRefreshAction();
            } else if (!"plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "plato.quotes.dubapps.Podcast_1586633445_661e46bb34.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list, DELETED shows a toast only for a uri in this playlist,
     * LOADED for either of this screen's cache files re-runs the sync, and ERROR shows the
     * service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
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
                String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // indexOfUri returns -1 for a uri that is not in this playlist, so deletions
                    // made for other screens raise no toast.
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1586633445_661e46bb34.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                // Both names are files this screen uses (see audioCacheConnection), so loads of
                // any other cache file are ignored.
                if (filename != null
                    && (filename.equals("audio_cache.dat")
                    || filename.equals("Podcast_1586633445_661e46bb34_cache.dat"))) {
                    // Sync playlist with download cache
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)
                && "plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1586633445_661e46bb34.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows its message in the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so even errors from another playlist's
            // playback are not shown here.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
                intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter stationAdapter = recyclerView.getAdapter();
                if (stationAdapter != null) {
                    stationAdapter.notifyDataSetChanged();
                }
            } else if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // Show the current position of the audio player
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            } else if (!"plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                && !"plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)
                && "plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Syncs cached item states with the files on disk and the audio service's playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Walks the playlist in the background and corrects each cache record. An item marked
         * available whose file is gone loses the mark, and a DOWNLOADED record without the mark
         * gets it if the file exists or is reset to NONE. With the audio service known, it also
         * restarts queued downloads, marks stale PLAYING or STREAMING records as STOPPED, and sets
         * the current item from the service. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            // The cache service is read once, so clearing the field in onStop cannot affect a running scan.
            final AudioCacheService audioCacheService = Podcast_1586633445_661e46bb34.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Both preferences are read once per run, so changing them mid-scan takes effect
                // on the next sync.
                boolean useCachedFiles = CachePreferences.retainDownloadedFiles();
                boolean downloadQueued = CachePreferences.downloadNewFiles();
                if (audioService != null) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty(), and since playlistIsCurrent is false the current-item
                    // branch below does not run.
                    AudioItem item = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel ends the walk
                    // between items.
                    for (int t = 0; t < listSize && !isCancelled(); t++) {
                        AudioItem audioItem = playlist.getItem(t);
                        if (audioItem != null) {
                            String from = audioItem.uri;
                            boolean current = audioItem.isSameItem(item);
                            boolean changed = false;
                            if (audioCacheService.hasItem(from)) {
                                CacheItem ci = audioCacheService.getItem(from);
                                if (ci.available) {
                                    // Item is marked downloaded; clear the mark if its file is gone
                                    boolean downloadedFileExists = useCachedFiles && cachedFileExists(ci.fileName);
                                    // With retained downloads off, every available mark is cleared
                                    // whether or not its file still exists.
                                    if (!downloadedFileExists) {
                                        audioCacheService.setItemAvailable(from, false);
                                        changed = true;
                                    }
                                } else {
                                    // For example, a DOWNLOADED record whose file is on disk is
                                    // marked available, and one whose file is missing drops to
                                    // NONE; both count as a change.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Item has download state but is not marked downloaded
                                        boolean downloadedFileExists = useCachedFiles && cachedFileExists(ci.fileName);
                                        if (downloadedFileExists) {
                                            audioCacheService.setItemAvailable(from, true);
                                        } else {
                                            audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued records are restarted only when new files should be
                                // downloaded, and only for remote items that are not live streams.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadWithAutoplay(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still PLAYING or STREAMING for an item the service
                                    // is not on is set to STOPPED. For example, if item 2 was
                                    // PLAYING and the service moved to item 3, item 2 becomes
                                    // STOPPED.
                                    if (!playlistIsCurrent || !current) {
                                        audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // If the item is the current item, adjust its state to reflect the audio service state.
                            if (playlistIsCurrent && current) {
                                // This runs outside the hasItem check, so the current track's
                                // state is set from the service even when the cache had no record
                                // for it; a stopped service changes nothing here.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                            // Each item's change folds into one flag, so a single redraw covers
                            // the whole walk.
                            anyChanged = anyChanged || changed;
                        }
                    }
                } else {
                    // Same as above, without the audio service's current item
                    int listSize = playlist.size();
                    // Without the audio service only the availability checks run; play states are
                    // left as they are.
                    for (int t = 0; t < listSize && !isCancelled(); t++) {
                        AudioItem audioItem = playlist.getItem(t);
                        if (audioItem != null) {
                            String from = audioItem.uri;
                            if (audioCacheService.hasItem(from)) {
                                CacheItem ci = audioCacheService.getItem(from);
                                boolean changed = false;
                                if (ci.available) {
                                    // Item is marked downloaded; clear the mark if its file is gone
                                    boolean downloadedFileExists = useCachedFiles && cachedFileExists(ci.fileName);
                                    if (!downloadedFileExists) {
                                        audioCacheService.setItemAvailable(from, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Item has download state but is not marked downloaded
                                        boolean downloadedFileExists = useCachedFiles && cachedFileExists(ci.fileName);
                                        if (downloadedFileExists) {
                                            audioCacheService.setItemAvailable(from, true);
                                        } else {
                                            audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                anyChanged = anyChanged || changed;
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object r) {
            // onPostExecute runs on the UI thread, so the list is redrawn here rather than in
            // doInBackground, and not at all after cancel or when nothing changed.
            boolean anyChanged = (Boolean) r;
            if (!isCancelled() && anyChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
