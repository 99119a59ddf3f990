/*
 * Shows one podcast's track list and controls playback, downloads and ringtone export for it. The
 * playlist comes from one of two places: a fixed list built from resource arrays in onCreate, or a
 * list that the playlist manager service loads or expands and then announces by local broadcast.
 * onStart binds AudioService for playback and AudioCacheService for downloads, and registers four
 * receivers; onStop saves the playlist, unbinds both services and unregisters the receivers. The
 * connection callbacks hand the playlist to the audio service and start a CacheSyncTask, which
 * brings each row's cache state into line with the files on disk and the player state. Context
 * menu entries carry the row index as the item id and the action as the group id. Setting a
 * ringtone first clears the write-settings and storage permission steps.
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
 * List screen for a single podcast. It is its own click, episode and context-menu listener, so the
 * adapter calls back into onClick, openEpisode and buildTrackMenu.
 */
public class Podcast_1586633406_f797c824fa extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.EpisodeClickListener, TrackListAdapter.ContextMenuListener {
  /**
   * Playlist file name passed to the playlist manager by loadPlaylist, savePlaylist,
   * refreshPlaylist and createPlayIntent, so all four paths read and write the same saved copy.
   */
  private static final String PLAYLIST_FILE = "Podcast_1586633406_f797c824fa_playlist.json";

  /**
   * Static, so every instance of this screen shares it; buildTrackMenu adds the download and
   * download-and-play entries (groups 12 and 11) only while it is true.
   */
  private static boolean downloadsEnabled;
  /**
   * Shared helper that isParentReachable asks whether the parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper reachabilityChecker =
      new AndromoActivity.ActivityHelper();

  /**
   * The list shown in the RecyclerView. It is replaced whenever the playlist manager broadcasts a
   * loaded or expanded list. When the bound service already holds an equal playlist, it is
   * replaced by the service's own instance, so index and state changes are then shared.
   */
  private Playlist playlist;
  /**
   * True while the track info dialog is up. It is saved across recreation and cleared by the
   * dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;
  /**
   * Taken from the binder in audioConnection. It is null until the first connection and is cleared
   * in onDestroy, which is why every use checks it first.
   */
  private AudioService audioService;
  /**
   * Playback broadcast receiver. It is non-null only between registration in onStart and
   * unregistration in onStop, which stops onStart from registering a second one.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Taken from the binder in audioCacheConnection and set back to null in onStop after unbinding.
   * CacheSyncTask and fileExistsInCache read it from a worker thread.
   */
  private AudioCacheService audioCacheService;
  /**
   * Download cache broadcast receiver, with the same register-in-onStart, null-in-onStop rule as
   * the other receivers.
   */
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Receives SetRingtoneService results; it is registered and cleared with the other receivers.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
   */
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained in onCreate, before onStart uses it to register receivers, so the receivers only see
   * in-process broadcasts.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Last text put on the status line; it is kept so onSaveInstanceState can restore it after
   * recreation.
   */
  private String statusText;
  /**
   * Looked up lazily by setStatusText. It is nulled in onStop and after playTrackAt so the next
   * update finds the current view.
   */
  private TextView trackTitleView;
  /**
   * Looked up lazily by setTimeCurrentText; blinkHelper toggles its visibility once it has been
   * found.
   */
  private TextView timeCurrentView;

  /**
   * While null (for example after onStop), seekBarUpdater and POSITION_CHANGED handling skip
   * position updates.
   */
  private SeekBar seekBar;

  /**
   * Holds the permission request code (1, 2 or 3) of a ringtone request that is waiting on a
   * permission, not a track index; -1 means nothing is pending.
   */
  private int pendingTrackIndex = -1;
  /**
   * Track index of the waiting ringtone request; -1 when none. Every exit from the permission flow
   * resets it together with pendingTrackIndex.
   */
  private int pendingRingtoneIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind to the audio service has been requested but not yet completed, so onStart and
   * playTrackAt do not bind a second time.
   */
  private boolean serviceStarting = false;
  /**
   * True while a live connection to the cache service exists.
   */
  private boolean audioCacheBound;
  /**
   * Marks that the cache service was started and a bind requested. onStart uses this flag and
   * audioCacheBound to choose between binding afresh and only re-selecting cache files.
   */
  private boolean audioCacheStarted;

  /**
   * Gate for context menu group 1 (ringtone). ringtoneAllowedB gates group 2 (notification) and
   * ringtoneAllowedC gates group 3 (alarm).
   */
  private boolean ringtoneAllowedA = false;
  private boolean ringtoneAllowedB = false;
  private boolean ringtoneAllowedC = false;
  /**
   * Gates the per-track share entry (group 4) and its handler.
   */
  private boolean shareEnabled = false;
  /**
   * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
   */
  private boolean shareMenuEnabled = false;

  /**
   * The most recently started sync task; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;

  // Track info dialog.
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState, applied
   * again in onPrepareDialog, and reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;
  /**
   * Dialog text fields filled by setTrackInfo and read by onPrepareDialog. A null or empty field
   * hides that section's heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // Track info variables.
  AudioItem gettingTrackInfo;
  /**
   * Task fetching info for the loading dialog. Its listeners report themselves cancelled once this
   * field is null, so clearing it detaches a task that is still running.
   */
  TrackInfoTask trackInfoTask;

  // Last stream whose 7.html was not useful.
  volatile String lastBadHtml;

  /**
   * Whether the track resources need expanding by the playlist manager. When true, onStop saves
   * the list and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When set and no explicit track was requested, the service connection and refreshAdapter start
   * track 0.
   */
  private boolean autoPlayPending;
  /**
   * Set when the framework asks to retain state across a configuration change, and cleared on
   * every pause.
   */
  private boolean retainingInstance;

  /**
   * List of tracks, set up in onCreate; most handlers refresh it with notifyDataSetChanged after a
   * state change.
   */
  protected RecyclerView recyclerView;
  /**
   * Used to read the first visible row in saveScrollState and to scroll back to it in
   * restoreScrollPosition.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Toolbar refresh item. It is null before the menu is built or when refresh is removed;
   * showRefreshProgress falls back to a flag while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * A pending request to show refresh progress once the menu item exists. It is saved across
   * recreation under StartProgressWhenActionReady.
   */
  private boolean refreshProgressShowing;
  /**
   * Whether the refresh item stays in the options menu; onCreate sets it for expandable playlists.
   */
  private boolean needRefresh;

  /**
   * Cleared when the cache service disconnects.
   */
  private AdapterSource adapterSource;

  /**
   * -1 means not yet resolved; onCreate resolves it once, and the share fallbacks pass it to
   * ThemeResolver.getAppName.
   */
  int themeColor = -1;

  // Toast used for Repeat changes.
  private Toast toast = null;

  /**
   * Codes 1 to 3 serve as both the stored pending code and the permission request code, so
   * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
   */
  private final static int PERMISSION_CODE_SET_RINGTONE = 1;
  private final static int PERMISSION_CODE_SET_NOTIFICATION = 2;
  private final static int PERMISSION_CODE_SET_ALARM = 3;
  /**
   * Request code of the system write-settings screen, matched in onActivityResult.
   */
  private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO_ID = 2;
  private final static int DIALOG_TRACK_INFO_LOADING_ID = 3;

  private int pendingSeekValue = -536870913;
  private int pendingSeekDefault = -536870913;

  /**
   * Set from the content colour passed to onToolbarSwatchReady, unless that colour is -1.
   */
  private int toolbarColor;

  private static boolean checkServiceReady() {
    return false;
  }

  private static boolean checkPlaylistState() {
    return true;
  }

  private static boolean checkNowPlaying() {
    return false;
  }

  private static boolean checkPendingRingtone() {
    return false;
  }

  private static Playlist.RepeatMode defaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Delegates to TimeFormatter for the seek time label.
   */
  private static String formatTime(int position) {
    return TimeFormatter.formatTime(position);
  }

  /**
   * Builds the share text for an item: the title, then album, artist and formatted date in
   * parentheses when any exist, then the uri. With title "Show", no album, artist "Host" and a
   * pubDate, the inner text is "Show (Host, <date>) <uri>". With no title it is just the uri, or
   * empty when that is missing too. The result is wrapped in the listening_to string in every
   * case, including a null item.
   */
  private String describeItem(AudioItem audioItem) {
    String description = "";

    if (audioItem != null) {
      String title = audioItem.title;
      // A missing or empty title skips all metadata and falls to the uri-only branch below.
      if (title != null && title.length() > 0) {
        // Get any available info.
        String album = audioItem.album;
        String artist = audioItem.artist;
        String yearStr = audioItem.pubDate;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = yearStr != null && yearStr.length() > 0;

        // The parentheses appear only when at least one of album, artist and date is present; the
        // parts are joined with ", " in that order.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              // pubDate is parsed by DateParser and shown as an abbreviated, locale-formatted date
              // with no time.
              Date yearDate = DateParser.parse(yearStr);
              title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                                       DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              Date yearDate = DateParser.parse(yearStr);
              title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                                       DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasYear) {
            Date yearDate = DateParser.parse(yearStr);
            title += DateUtils.formatDateTime(this, yearDate.getTime(),
                                              DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          title += ")";
        }
        // The title was checked non-empty above, so this space always separates it from the uri.
        if (title.length() > 0) {
          title += " ";
        }
        title += audioItem.uri;
        description = title;
      } else {
        // No title, so the uri alone describes the item; a null or empty uri leaves the
        // description empty.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          description = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, description);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for the ringtone type only, that the device has telephony.
   * Each failed check shows a long toast and stops. Otherwise the item, the playlist's audio
   * folder and the RingtoneManager type go to SetRingtoneService, which answers by broadcast.
   */
  private void setRingtone(int trackIndex, int type) {
    if (!isExternalStorageMounted()) {
      String typeName = ringtoneTypeName(type);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // Stays null for an out-of-range index, which leads to the could-not-get-item toast.
    AudioItem audioItem = null;

    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        audioItem = playlist.getItem(trackIndex);
      }

      if (audioItem != null) {
        // Live streams have no fixed file to copy, so they are refused for every type.
        if (audioItem.type.isLiveStream()) {
          String typeName = ringtoneTypeName(type);
          String message = getString(R.string.unable_to_set_live_stream, typeName);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }

        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds still go ahead on
        // devices without a phone.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("plato.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their user-facing names. Any other value throws
   * IllegalArgumentException, so callers must pass one of the three.
   */
  private String ringtoneTypeName(int type) {
    String typeName;
    if (type == RingtoneManager.TYPE_RINGTONE) {
      typeName = getString(R.string.ringtone);
    } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
      typeName = getString(R.string.notification_sound);
    } else if (type == RingtoneManager.TYPE_ALARM) {
      typeName = getString(R.string.alarm_sound);
    } else {
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Records the request, then acts on the WRITE_EXTERNAL_STORAGE permission. If it is already
   * granted, the permission code is mapped to a ringtone type and set at once. If not, the
   * permission is requested, after a rationale dialog when Android asks for one, and
   * onRequestPermissionsResult finishes the work using the stored track index.
   */
  private void setRingtoneWithPermission(int permission, int trackIndex) {
    pendingTrackIndex = permission;
    pendingRingtoneIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1586633406_f797c824fa.this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String text = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the permission code stored in pendingTrackIndex above, so
                // the result callback's switch recovers the ringtone type.
                ActivityCompat.requestPermissions(Podcast_1586633406_f797c824fa.this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingTrackIndex);
                break;

              // Cancel, and any other button, drops the pending request so a later permission
              // result cannot act on it.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingTrackIndex = -1;
                pendingRingtoneIndex = -1;
                break;
            }
          }
        };
        // Dismissing the dialog with back or an outside tap drops the request in the same way.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingTrackIndex = -1;
            pendingRingtoneIndex = -1;
          }
        };

        showPermissionDialog(text, onClickListener, onCancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          permission);
      }
    } else {
      // Permission already held: for example, code 2 sets the track as the notification sound
      // straight away.
      switch (permission) {
        case PERMISSION_CODE_SET_RINGTONE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_CODE_SET_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_CODE_SET_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        // An unknown code does nothing, but the pending fields are still cleared below.
        default:
          break;
      }

      pendingTrackIndex = -1;
      pendingRingtoneIndex = -1;
    }
  }

  /**
   * True only when external storage reports MEDIA_MOUNTED; a read-only mount counts as
   * unavailable.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean isPhoneCapable() {
    // Figure out if we can set Ringtone and offer it if so.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Supplies the shuffle mode given to playlists built in onCreate, refreshPlaylist and the
   * playlist receiver.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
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
   * Created when the activity is constructed on the main thread, so posted runnables run on the UI
   * thread. Task callbacks use it to touch dialogs.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Visibility phase used by blinkHelper; it flips on each run.
   */
  private boolean trackInfoBlinkState = false;

  /**
   * Each run shows or hides the current-time label in turn, so repeated runs make it blink. It
   * does nothing until the label has been looked up.
   */
  private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(trackInfoBlinkState ? View.VISIBLE : View.INVISIBLE);
        trackInfoBlinkState = !trackInfoBlinkState;
      }
    }
  });

  /**
   * Copies the service's position into the seek bar and time label, then posts itself again after
   * 1000 ms while the service reports playing. The loop ends on its own once playback pauses or
   * stops.
   */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 from the service means no position; the label then reads "0:00" in place of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrentText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrentText("0:00");
          }

          // Rescheduling hangs off the seek bar's own message queue, so a detached bar stops the
          // loop along with it.
          if (audioService.isPlaying()) {
            // Try again in a second.
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
          return;
        }
        checkServiceReady();
      }
    }
  };

  /**
   * Display rotation at creation time, or -1 when no display could be obtained.
   */
  private int lastRotation = -1;

  /**
   * Restores saved state, then gets a playlist in one of three ways. For an expandable list it
   * asks the manager to load the saved copy. For a fixed list it builds the playlist from
   * resources at once and attaches the adapter. When the manager is already busy, it only restores
   * flags and progress and waits for the manager's broadcast. Services are not bound here; that
   * happens in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers every receiver through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the text we need.
    setToolbarTitle(R.string.Podcast_1586633406_f797c824fa_activity_title);

    // Setup RecyclerView.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once, so an already known colour is kept.
    if (themeColor == -1) {
      themeColor = ThemeResolver.resolveThemeId(this);
    }

    // This local also becomes true when a track info fetch was in flight (gettingTrackInfo
    // restored), while the field keeps the saved dialog flag. Either one forces a fresh playlist
    // load below.
    boolean showingTrackInfo;
    if (savedInstanceState != null) {
      this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        showingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingTrackInfo = false;
    }

    Intent initialIntent = getIntent();
    if (initialIntent != null) {
      // Index to play once the service connects or the adapter refreshes; -1 means no auto-play.
      autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
      initialIntent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play of track 0 is off at each creation; only an explicit AutoPlayTrack extra starts
    // playback.
    autoPlayPending = false;

    // If the manager is already loading or expanding, for example after recreation mid-refresh, no
    // second request is sent; its broadcast will deliver the list.
    if (!Podcast_1586633406_f797c824fa_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586633406_f797c824fa_track_types, R.array.Podcast_1586633406_f797c824fa_track_files);
      if (playlistExpandable) {
        // Expandable lists keep the refresh item in the menu.
        needRefresh = true;
        // Try and load a saved playlist; a day old at most unless a track info dialog is pending.
        long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
        // The age limit is 86400000 ms, which is 24 hours. A PLAYLIST_NOT_LOADED answer makes the
        // receiver call refreshPlaylist.
        loadPlaylist(maxAge);
      } else {
        // Fixed list: the tracks come straight from the four resource arrays, built on the UI
        // thread with no manager involved.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1586633406_f797c824fa/podcast_playlist_6";
        Playlist.PlaylistExpander loaded = expander.addTracks(this,
                                          R.array.Podcast_1586633406_f797c824fa_track_files,
                                          R.array.Podcast_1586633406_f797c824fa_track_titles,
                                          R.array.Podcast_1586633406_f797c824fa_track_descriptions,
                                          R.array.Podcast_1586633406_f797c824fa_track_types);
        // These settings must match those in refreshPlaylist so both paths produce playlists that
        // compare equal in isSamePlaylist().
        loaded.source = Playlist.PlaylistSource.MANUAL;
        loaded.shuffleMode = currentShuffleMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.detailActivityClassName = "plato.quotes.dubapps.Podcast_1586633406_f797c824fa_Episode";
        playlist = loaded.build();
        // On a fresh instance audioCacheService is still null here, so the adapter starts with no
        // cache source until audioCacheConnection supplies one.
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start while the manager is busy, expandability is computed here; after
        // recreation it came from the saved bundle.
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586633406_f797c824fa_track_types, R.array.Podcast_1586633406_f797c824fa_track_files);
      }

      // The manager is mid-expansion, so the spinner is shown again, or queued until the menu
      // exists.
      if (Podcast_1586633406_f797c824fa_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // We want the volume to stay at the level of the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The banner goes into the layout's ad container; onDelayedAdLoad repeats this call.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display can be missing, and then lastRotation stays -1.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  private int autoPlayTrack = -1;
  /**
   * On connect, the playlists are reconciled. If the service holds a non-empty playlist equal to
   * this one, the screen adopts the service's instance and points the adapter at it. If the
   * service holds a different non-empty list, that list is left alone. If the service is empty, it
   * receives this screen's list. The cache is then synced, and auto-play runs, with an explicit
   * index taking precedence over track 0.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder's reference may yield null; the playlist work below is then skipped, but the
      // bound flag is still set.
      Podcast_1586633406_f797c824fa.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      checkServiceReady();

      if (playlist != null && Podcast_1586633406_f797c824fa.this.audioService != null) {
        Playlist servicePlaylist = Podcast_1586633406_f797c824fa.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // The same player type value is used by every service intent and assignment in this
            // screen.
            Podcast_1586633406_f797c824fa.this.audioService.playerType = 2;
            Podcast_1586633406_f797c824fa.this.audioService.setPlaylistChanged(checkPlaylistState());

            checkPlaylistState();
            TrackListAdapter adapter = (TrackListAdapter) Podcast_1586633406_f797c824fa.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // An empty or missing service playlist means nothing else is queued, so this screen's
          // list is installed.
          Podcast_1586633406_f797c824fa.this.audioService.setPlaylist(playlist);
          Podcast_1586633406_f797c824fa.this.audioService.playerType = 2;
          Podcast_1586633406_f797c824fa.this.audioService.setPlaylistChanged(checkPlaylistState());
        }
        checkPlaylistState();
        // Playback state is now known, so the sync can set PLAYING, STREAMING or PAUSED on the
        // current row.
        startCacheSync();

        // The explicit track is played once and then forgotten; otherwise the track-0 request is
        // honoured.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Rebuilds the menu so the go-to-current-track item reflects the new connection.
      Podcast_1586633406_f797c824fa.this.supportInvalidateOptionsMenu();
    }

    // Only the flag is cleared; audioService keeps its reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service selects the shared cache file and merges this screen's own file
   * into it. If the service is playing this screen's list it is told the list changed, and the
   * adapter gets the cache as its source so rows can show download states. A sync then follows.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Unlike the audio connection, this result is dereferenced at once below, so the binder must
      // yield a live service.
      Podcast_1586633406_f797c824fa.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      audioCacheBound = true;
      // onStart repeats these two calls when the service is already bound, so the file selection
      // holds after each restart.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast_1586633406_f797c824fa_cache.dat");

      checkPlaylistState();

      if (Podcast_1586633406_f797c824fa.this.audioService != null && playlist != null
          && playlist.isSamePlaylist(Podcast_1586633406_f797c824fa.this.audioService.getPlaylist())) {
        Podcast_1586633406_f797c824fa.this.audioService.setPlaylistChanged(true);
      }

      // Until this point rows were drawn without cache information.
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(audioCacheService);
      }

      startCacheSync();
    }

    // On disconnect the adapter loses its cache source, so rows stop querying a service that is
    // gone.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      audioCacheBound = false;
      adapterSource = null;
      checkPlaylistState();

      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource((AdapterSource) null);
      }
    }
  };

  /**
   * AsyncTask objects run only once, so each sync builds a new task. Only the latest one is kept
   * for onStop to cancel.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  /**
   * Produces "podcast_event".
   */
  private static String buildEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Before Android M there is no runtime write-settings grant, so this is true. From M on it asks
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * Stores the request and explains it in a dialog. OK opens the system write-settings screen for
   * this package with request code 50, and onActivityResult resumes through
   * setRingtoneWithPermission when the grant was given.
   */
  private void requestWriteSettingsPermission(int permission, int trackIndex) {
    pendingTrackIndex = permission;
    pendingRingtoneIndex = trackIndex;

    String text = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri opens the settings page for this app rather than the general list.
            intent.setData(Uri.parse("package:plato.quotes.dubapps"));
            // Show permission screen.
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingTrackIndex = -1;
            pendingRingtoneIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingTrackIndex = -1;
        pendingRingtoneIndex = -1;
      }
    };

    showPermissionDialog(text, onClickListener, onCancelListener);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back and
   * outside taps go to the cancel listener.
   */
  private void showPermissionDialog(String text,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE, and
   * then shows text in a toast if any was given. Menu selections pass null, so only the repeat
   * indicator produces a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // This preferences file is named separately from the screen's own getPreferences file used for
    // scroll state.
    SharedPreferences preferences = getSharedPreferences("plato.quotes.dubapps.SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes on the UI thread and blocks until the preference is stored.
        editor.commit();
      }
    }

    if (text != null && text.length() > 0) {
      // Toast it.
      if (text != null && text.length() > 0) {
        // One toast is reused, so rapid taps replace its text instead of queueing several toasts.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
          toast.setText(text);
          toast.show();
        }
      }
    }
  }

  /**
   * Fills the dialog fields. With a result, the title gains the current song after a blank line,
   * and the stream text lists status, current and unique listeners, peak, maximum and bitrate, one
   * per line. Without one, only the item title is used and the stream section is hidden. Artist,
   * album and year are always cleared, so those sections never show here.
   */
  private void setTrackInfo(AudioItem audioItem, AudioItemResult result) {
    String shoutcast;
    // The empty check compares by reference with AudioItemResult.empty(), the value passed when a
    // stream's info was already known to be unusable.
    if (result != null && result != AudioItemResult.empty()) {
      // The platform line separator, "\n" on Android, so the title gets a blank line between item
      // and song.
      String crlf = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0
          ? audioItem.title + crlf + crlf + result.getSongTitle()
          : audioItem.title;

      // A non-zero status picks the online label.
      shoutcast = getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + crlf + getString(R.string.metadata_current_listeners,
                                                                                 result.currentListeners,
                                                                                 result.uniqueListeners) + crlf +
          getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
          getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
          getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Called from task listeners. The task fields are cleared at once, and the dialog swap is posted
   * to the UI thread: the loading dialog is removed, the fields are filled, scroll is reset to the
   * top, and the info dialog is shown.
   */
  private void showTrackInfo(final AudioItem audioItem, final AudioItemResult result) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_LOADING_ID);
          setTrackInfo(audioItem, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);

          // The label is decided by isNewBadHtml, so any uri other than the last one marked bad is
          // logged as valid.
          Analytics.logLegacyEvent("Podcast", "Show Track Info",
                                isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * True when the uri is non-null and differs from the last stream recorded as bad; a null uri
   * gives false.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * The teardown order matters. The expandable list is saved unless the manager is busy. Sync is
   * cancelled, the audio service is unbound, and the adapter drops its cache source before the
   * cache is saved and unbound. Then the receivers are unregistered, the views are dropped and the
   * spinner is hidden.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager is saving or expanding, so a second save does not overlap with one
    // in progress.
    if (playlistExpandable && !Podcast_1586633406_f797c824fa_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Terminate the async task if it's running.
    if (cacheSyncTask != null) {
      // cancel(true) may interrupt the worker; the loop also checks isCancelled between items.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceStarting is cleared too, so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    // Detached before unbinding so rows stop reading a service that is about to go away.
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheSource((AdapterSource) null);
    }

    // Runs even when the cache service was never bound, in which case null is passed.
    AudioCacheService.saveCache(this, audioCacheService);
    // audioCacheStarted is reset so the next onStart starts and binds the cache service again.
    if (audioCacheBound) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }

    // Each receiver is nulled after unregistering, which lets onStart register a fresh one.
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped so the next lookups after a restart find the current views.
    trackTitleView = null;
    seekBar = null;

    // Progress is hidden and the flag cleared, so a stopped screen does not come back with a stale
    // spinner.
    hideRefreshProgress();
  }

  /**
   * Cancels any track info fetch and drops the service reference; the bindings were already
   * released in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfo = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Saves scroll position and player state on every pause, and clears retainingInstance.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollState();
    retainingInstance = false;
  }

  /**
   * The text is stored even when the view is not found, so onSaveInstanceState can still carry it.
   */
  private void setStatusText(String s) {
    statusText = s;
    // Looked up once and then reused until something nulls the field.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  /**
   * Same lazy lookup as setStatusText, for the current-time label.
   */
  private void setTimeCurrentText(String s) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(s);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's state
   * name and current index, in this screen's private preferences.
   */
  private void saveScrollState() {
    if (layoutManager != null) {
      // NO_POSITION comes back while the list is empty or not yet laid out.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      // Save the index to reuse next time.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          // Player state is written only when a playlist exists; the scroll index is written in
          // any case.
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls back to the stored row; 0 when nothing was stored. refreshAdapter calls it after each
   * adapter update.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * True only when both sides exist and the service's playlist is the same playlist as this
   * screen's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * False when the cache service is missing or the file name is null or empty; otherwise it checks
   * the path from getFilePath on disk. CacheSyncTask calls it from its worker thread.
   */
  private boolean fileExistsInCache(String filename) {
    AudioCacheService cacheService = audioCacheService;
    boolean result = cacheService != null && filename != null && filename.length() > 0;
    if (result) {
      File file = new File(cacheService.getFilePath(filename));
      result = file.exists();
    }
    return result;
  }

  /**
   * doInBackground reads the activity's fields directly from a worker thread and calls the cache
   * service to correct states. onPostExecute runs on the UI thread and refreshes the list only if
   * something changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    public CacheSyncTask() {
    }

    // Brings the cache item states in line with the files on disk and the player state.
    @Override
    protected Boolean doInBackground(Void... params) {
      // Read once, so onStop clearing the field during a run does not change which service this
      // pass uses.
      AudioCacheService audioCacheService = Podcast_1586633406_f797c824fa.this.audioCacheService;
      boolean stateChanged = false;

      String trackFile;

      // Nothing can be checked without both a playlist and a cache, and the result is then false.
      if (playlist != null && audioCacheService != null) {
        // Both preferences are read once per pass and applied to every item.
        boolean keepDownloadedFiles = CachePreferences.retainDownloadedFiles();
        boolean autoStartDownloads = CachePreferences.downloadNewFiles();

        if (audioService != null) {
          // The service's current item is trusted only when the service plays this playlist;
          // otherwise the empty item matches no row, so no row is treated as current.
          boolean controllingService = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currently = controllingService ? audioService.getCurrentItem() : AudioItem.empty();

          int playlistCount = playlist.size();
          for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              // Get the filename for this item.
              trackFile = audioItem.uri;

              // Per-item flag telling which row the service is playing.
              boolean isCurrent = audioItem.isSameItem(currently);

              // Only items the cache knows about are corrected; unknown items are left as they
              // are.
              if (audioCacheService.hasItem(trackFile)) {
                CacheItem cacheItem = audioCacheService.getItem(trackFile);

                // An available item whose file is gone is marked unavailable. With retention off,
                // cacheFileFound is false, so every available item is marked unavailable.
                if (cacheItem.available) {
                  // Verify that the cache file exists.  Only if that's what we're to use.
                  boolean cacheFileFound = keepDownloadedFiles && fileExistsInCache(cacheItem.fileName);
                  if (!cacheFileFound) {
                    audioCacheService.setItemAvailable(trackFile, false);
                    stateChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Verify that the cache file exists.
                  boolean cacheFileFound = keepDownloadedFiles && fileExistsInCache(cacheItem.fileName);
                  // A DOWNLOADED item becomes available when its file is found; otherwise it is
                  // reset to NONE so it can be fetched again.
                  if (cacheFileFound) {
                    audioCacheService.setItemAvailable(trackFile, true);
                  } else {
                    audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                  }
                  stateChanged = true;
                }

                // Items queued for download start when auto-download is on, except local files and
                // live streams. A row still marked PLAYING or STREAMING that is not the service's
                // current item is set to STOPPED.
                CacheItem.CacheState cacheState = cacheItem.state;
                if (autoStartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    audioCacheService.downloadWithAutoplay(audioItem.uri, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!controllingService || !isCurrent)) {
                  audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.STOPPED);
                  stateChanged = true;
                }
              }

              // The current row follows the service: playing becomes STREAMING or PLAYING, paused
              // becomes PAUSED, and a stopped player leaves the row as it is.
              if (controllingService && isCurrent) {
                if (audioService.isPlaying()) {
                  audioCacheService.setItemStatus(trackFile, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  stateChanged = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.PAUSED);
                  stateChanged = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the file checks run; no playback states are touched.
          int playlistCount = playlist.size();
          for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              // Get the filename for this item.
              trackFile = audioItem.uri;
              if (audioCacheService.hasItem(trackFile)) {
                CacheItem cacheItem = audioCacheService.getItem(trackFile);
                if (cacheItem.available) {
                  // Verify that the cache file exists.  Only if that's what we're to use.
                  boolean cacheFileFound = keepDownloadedFiles && fileExistsInCache(cacheItem.fileName);
                  if (!cacheFileFound) {
                    audioCacheService.setItemAvailable(trackFile, false);
                    stateChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Verify that the cache file exists.
                  boolean cacheFileFound = keepDownloadedFiles && fileExistsInCache(cacheItem.fileName);
                  if (cacheFileFound) {
                    audioCacheService.setItemAvailable(trackFile, true);
                  } else {
                    audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                  }
                  stateChanged = true;
                }
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }

      return stateChanged;
    }

    /**
     * A cancelled task leaves the list alone; otherwise the list is redrawn only when some state
     * changed.
     */
    @Override
    protected void onPostExecute(Boolean stateChanged) {
      if (!isCancelled()) {
        if (stateChanged && recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Moves the playlist cursor, resolves the item through the adapter, and hands the playlist to
   * the service. It then starts it with a play intent carrying the index and any saved resume
   * position, and binds if not already bound. Nothing happens, and no message is shown, when the
   * adapter has no item there or the service is null.
   */
  private void playTrackAt(int trackIndex) {
    // The cursor moves even if playback cannot start below.
    if (playlist != null) {
      // Resync
      playlist.setCurrentIndex(trackIndex);
    }

    // Ask the adapter for the item at this position.
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    // The adapter serves the same playlist, so the index is read through it.
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(trackIndex);
    }

    // Without a bound service nothing starts; the connection does not retry this request.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlaylistChanged(true);

      // The action comes from the service itself, so the intent matches whatever action string it
      // handles.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);

      if (audioCacheService != null) {
        // A negative value means no saved position and the extra is left out; 0 is still sent, and
        // playback then starts from the beginning.
        int pos = audioCacheService.getProgress(audioItem.uri);
        if (pos >= 0) {
          intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", pos);
        }
      }

      startService(intent);
      // Cleared so the next status update finds the view again.
      trackTitleView = null;

      // The same intent is used for binding, so a service that stopped gets re-bound here.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * With the refresh item present, its action view is expanded and the pending flag cleared.
   * Otherwise the request is only recorded for onCreateOptionsMenu to honour.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgressShowing = false;
    } else {
      refreshProgressShowing = true;
    }
  }

  /**
   * Collapses the action view when the item exists; the pending flag is cleared in every case.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressShowing = false;
  }

  /**
   * Asks the manager to load the saved file, passing the age limit in milliseconds. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.LOAD", null, this, Podcast_1586633406_f797c824fa_PlaylistManager.class);
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * The manager reads the list from its static slot, so setCurrentPlaylist must run before the
   * service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.SAVE", null, this, Podcast_1586633406_f797c824fa_PlaylistManager.class);
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    // Put playlist on the manager for it to find it.
    Podcast_1586633406_f797c824fa_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds an empty playlist shell with the same id and settings as onCreate's fixed list, places
   * it on the manager, and sends the four resource ids with a request to save once expanded.
   * PLAYLIST_EXPANDED delivers the result, and the spinner shows meanwhile.
   */
  private void refreshPlaylist() {
    // The application context is used, so the request does not depend on this activity instance.
    Intent intent = new Intent("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586633406_f797c824fa_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast_1586633406_f797c824fa/podcast_playlist_6";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.detailActivityClassName = "plato.quotes.dubapps.Podcast_1586633406_f797c824fa_Episode";
    // The shell gives the manager the id, source, modes and detail screen to apply to the expanded
    // tracks.
    Podcast_1586633406_f797c824fa_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586633406_f797c824fa_track_files);
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586633406_f797c824fa_track_titles);
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586633406_f797c824fa_track_descriptions);
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586633406_f797c824fa_track_types);
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    // The saved copy is written by the manager, which is why the expanded branch of the receiver
    // does not call savePlaylist.
    intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshProgress();
  }

  /**
   * Brings a newly delivered playlist into line with what the service plays. If the service holds
   * the same playlist but not an identical one, the current index is carried over and the playback
   * state copied. If the service holds a different playlist, nothing changes. A service with no
   * playlist just receives syncPlaylist.
   */
  private void syncServicePlaylist(Playlist syncPlaylist) {
    if (audioService != null && syncPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Runs once before any comparison in this method.
        Playlist.prepare();
        // Identical lists need no index fix-up; only the state copy below applies.
        if (!servicePlaylist.isIdentical(playlist)) {
          // The service is playing another playlist, so it keeps it.
          if (!servicePlaylist.isSamePlaylist(syncPlaylist)) {
            return;
          }
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          // The stored index is trusted only if it points at the item the service is playing.
          // Otherwise the item is found in the new list, first by item match and then by uri. If a
          // new episode was added at the top, a current item at index 3 is found at index 4.
          if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              currentTrackIndex = syncPlaylist.indexOf(current);
              if (currentTrackIndex == -1) {
                currentTrackIndex = syncPlaylist.indexOfUri(current.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // When the item was not found, syncPlaylist keeps its own current index.
          if (syncPlaylist.isValidIndex(currentTrackIndex)) {
            syncPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // Copied so the adapter shows the right playing or paused badge.
        syncPlaylist.state = audioService.getPlaybackState();
      }

      audioService.setPlaylist(syncPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
   * view only while the dialog is showing; otherwise the last value is not written and onCreate
   * falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Left out when no fetch is in progress, so onCreate reads null and does not treat the dialog
    // as pending.
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // The key names differ from the fields: StartProgressWhenActionReady holds
    // refreshProgressShowing and NeedRefreshAction holds needRefresh.
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The share item is pinned to the toolbar with its icon when shareMenuEnabled is set, and
   * removed otherwise. The refresh item is kept only when needRefresh is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // A pending progress request from before the menu existed is shown now.
    if (needRefresh) {
      // Set this before setting showing progress.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressShowing) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Do the regular stuff as well.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Repeat items apply only when a playlist exists, otherwise they are passed up. Shuffle items
   * are passed up too. Stop, preferences, go-to-current-track, share and refresh are handled here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      // setRepeatMode with null text updates service, playlist and preferences without a toast.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          result = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          result = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        result = super.onOptionsItemSelected(item);
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        result = super.onOptionsItemSelected(item);
        break;
      }

      case R.id.preferences:
        // Launch preferences activity.
        startActivity(new Intent(this, PodcastPreferences.class));
        break;

      // Stops whatever the service plays, even if it is another screen's playlist.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.goto_current_track: {
        // Launch detail activity for the current playing track index.
        boolean gotoCurrentTrack = false;
        if (playlist != null && audioService != null) {
          boolean controllingService = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentTrackIndex = playlist.getCurrentIndex();
          // Requires that the service plays this list and that the list has a current index;
          // otherwise a toast explains there is no current track.
          if (controllingService && currentTrackIndex != -1) {
            Intent intent = new Intent(this, Podcast_1586633406_f797c824fa_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            // Published before the detail screen starts so it can find the list.
            Podcast_1586633406_f797c824fa_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);

            gotoCurrentTrack = true;
          }
        }

        if (!gotoCurrentTrack) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      }

      // Prefers the service's now-playing text plus the current uri. It falls back to describing
      // the playlist's current item, and finally to the app name.
      case R.id.share: {
        // Share what is currently playing.
        String infoText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
          String currentTrack = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as if it were a title.
          if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
            infoText = getString(R.string.listening_to, currentTrack);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (infoText.length() > 0) {
              infoText += " ";
            }
            infoText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Reached when the service has no current track but this list has a cursor.
          infoText = describeItem(playlist.getCurrentItem());
        }

        // Only the first branch can leave the text empty, when the service has a track but neither
        // text nor item.
        if (infoText.length() == 0) {
          infoText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, infoText);
        startActivity(intent);
        break;
      }

      // Scroll position is saved first so refreshAdapter can restore it after the expansion
      // arrives.
      case R.id.refresh:
        saveScrollState();
        refreshPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586633406_f797c824fa");
        Analytics.logLegacyEvent("Podcast", "Refresh", null);
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  /**
   * Each entry's item id is the row index and its group id the action, which onContextItemSelected
   * decodes. Remote items that are not yet downloaded get download, stream and cancel entries;
   * local or downloaded items get play, delete and similar entries. Without a cache service only
   * the header and share are added.
   */
  @Override
  public void buildTrackMenu(ContextMenu menu, int index) {
    // Out-of-range rows get no header and no entries.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null) {
        // Remote, not a local file and not yet in the cache: offer fetching or streaming.
        if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
          if (downloadsEnabled) {
            CacheItem.CacheState downloadState = audioCacheService.getItemStatus(item.uri);
            // Download is offered unless the item is queued, downloading, downloaded or playing.
            // Download-and-play is also hidden while it streams.
            if (downloadState != CacheItem.CacheState.QUEUED &&
                downloadState != CacheItem.CacheState.DOWNLOADING &&
                downloadState != CacheItem.CacheState.DOWNLOADED &&
                downloadState != CacheItem.CacheState.PLAYING) {
              if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
          }

          // Cancel appears only during an active download.
          if (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }

          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          CacheItem.CacheState streamState = audioCacheService.getItemStatus(item.uri);
          if (streamState != CacheItem.CacheState.STREAMING &&
              streamState != CacheItem.CacheState.DOWNLOADING &&
              streamState != CacheItem.CacheState.DOWNLOADED &&
              streamState != CacheItem.CacheState.PLAYING) {
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
          }

          // True when this row is the current index of the list the service is playing.
          boolean alreadyPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

          if (alreadyPlaying && audioService.isPlaying()) {
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
          }

          // Stop needs playing or paused, and rewind needs the position to be past the start.
          if (alreadyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.uri) > 0) {
            // Menu item 18 here only clears the saved position.
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        } else {
          // This branch judges play and pause from the playlist's stored state rather than asking
          // the service.
          boolean alreadyPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          AudioService.PlaybackState state = playlist.state;

          // Play is hidden only when this row is current and already playing.
          if (!alreadyPlaying || state != AudioService.PlaybackState.Playing) {
            menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
          }

          if (alreadyPlaying) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            }

            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.uri) > 0) {
            // Menu item 18 here only clears the saved position.
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
          }

          // Delete is offered only for items whose file is in the cache.
          if (item != null && audioCacheService.isDownloaded(item.uri)) {
            menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
          }
        }
      }

      // Share is added for any valid row, with or without a cache service.
      if (shareEnabled) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The item id is the row index and the group id picks the action; an id of -1 is not a track
   * entry and goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;

    int index = item.getItemId();
    if (index == -1) {
      result = super.onContextItemSelected(item);
    } else {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Groups 1 to 3 check the write-settings grant first. Without it the user is sent to that
        // screen first, and the storage permission step follows on return.
        case 1:
          if (ringtoneAllowedA) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_CODE_SET_RINGTONE, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_CODE_SET_RINGTONE, index);
            }
          }
          break;

        case 2:
          if (ringtoneAllowedB) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_CODE_SET_NOTIFICATION, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_CODE_SET_NOTIFICATION, index);
            }
          }
          break;

        case 3:
          if (ringtoneAllowedC) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_CODE_SET_ALARM, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_CODE_SET_ALARM, index);
            }
          }
          break;

        // Shares the same text that describeItem builds for that row.
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String infoText = describeItem(audioItem);
                if (infoText.length() == 0) {
                  infoText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, infoText);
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

        // Records the item and opens the loading dialog; onPrepareDialog starts the actual fetch.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
              gettingTrackInfo = audioItem;
              showDialog(DIALOG_TRACK_INFO_LOADING_ID);
            }
          }
          break;

        // Download-and-play needs a remote item that is not a live stream. It gives the cache a
        // pending play intent to fire when the file is ready.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // Start download and autoplay.
              final int requestCode = RequestCodes.next();
              // A fresh request code keeps this pending intent from replacing an earlier one that
              // is still waiting.
              PendingIntent intent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
              if (intent != null) {
                // Uses the bound service directly, otherwise sends an intent to start it with the
                // same request.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.uri, false, true, intent);
                } else {
                  Intent downloadIntent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", intent);
                  startService(downloadIntent);
                }

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586633406_f797c824fa");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Plain download, with the same remote and non-live checks as 11; it goes direct when
        // bound and by intent otherwise.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadWithAutoplay(audioItem.uri, false);
              } else {
                Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Cancel needs the bound cache service; there is no intent fallback.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Stream and play both go through playTrackAt; whether the file is streamed or read from
        // the cache is left to the service.
        case 14:
        case 15:
          playTrackAt(index);

          buildEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast_1586633406_f797c824fa");
          break;

        // Pause acts only when this row is current in the list the service plays; otherwise
        // nothing happens.
        case 16:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 2;
              audioService.setPlaylistChanged(true);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 17:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 2;
              audioService.setPlaylistChanged(true);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        // For the current row, the service seeks to 0 and the cache's stored value for the uri is
        // set to 0. For any other row only the cache value is reset. The list is redrawn whenever
        // something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean dirty = false;
            // Same current-row test as pause and stop.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 2;
              audioService.setPlaylistChanged(true);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                // Reset the saved position on the cache as well.
                audioCacheService.setItemSize(playlist.getUri(index), 0);
              }

              dirty = true;
            } else if (audioCacheService != null) {
              // Setting the cache value to 0 is what clears the saved position for a row that is
              // not playing.
              audioCacheService.setItemSize(playlist.getUri(index), 0);

              dirty = true;
            }

            if (dirty) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached file directly when bound, otherwise by intent; the DELETED broadcast
        // later shows a toast if the uri is in this list.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              } else {
                // Send an intent to the AudioCacheService to delete it.
                Intent newIntent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                newIntent.putExtra("plato.quotes.dubapps.extra.FROM_URI", audioItem.uri);

                startService(newIntent);
              }
            }
          }
          break;

        default:
          result = super.onContextItemSelected(item);
      }
    }

    return result;
  }

  /**
   * Wraps the play intent in a service PendingIntent under the given request code, with no flags.
   * Download-and-play hands it to the cache service.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
  }

  /**
   * Builds a play intent with the index, player type, playlist id, manager action prefix and an
   * optional title. It also carries a PendingIntent that loads this screen's saved playlist file,
   * so the service that receives it can load the list itself.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
    Intent newIntent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
    newIntent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", index);
    newIntent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      // Without a playlist no id is sent.
      newIntent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
    }
    newIntent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                       Podcast_1586633406_f797c824fa_PlaylistManager.getActionPrefix());

    // An empty title is left out rather than sent as an empty extra.
    if (title != null && !title.isEmpty()) {
      newIntent.putExtra("plato.quotes.dubapps.extra.TITLE", title);
    }

    Intent loadIntent = Podcast_1586633406_f797c824fa_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
    // It gets its own request code, separate from the play pending intent.
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

    newIntent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return newIntent;
  }

  /**
   * The info dialog inflates a new view each time, kept in trackInfoView for onPrepareDialog to
   * fill. Cancelling the loading dialog cancels the fetch and removes the dialog, so the next
   * showDialog creates it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO_ID: {
        // The managed dialog keeps this view; onSaveInstanceState reads its scroll offset from
        // here.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // OK and cancel both clear the flag so a later recreation does not reopen the
                // dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      break;

      case DIALOG_TRACK_INFO_LOADING_ID: {
        // Show the ProgressDialog.
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // If the fetch already finished and cleared the task, cancelling does nothing here.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              gettingTrackInfo = null;

              removeDialog(DIALOG_TRACK_INFO_LOADING_ID);
            }
          }
        });
      } break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }


  /**
   * The info case fills five sections from the fields, showing each only when its text is
   * non-empty. The loading case starts the fetch that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO_ID: {
        // The sections are filled only while the flag is set, so a dialog prepared after being
        // dismissed keeps its old text.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
          View infoHeadingDivider = trackInfoView.findViewById(R.id.artist_line);
          TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Artist, album, year, stream details and description repeat the same pattern: heading,
          // divider and text are shown together or hidden together.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.VISIBLE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoArtist);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.GONE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          infoHeading = trackInfoView.findViewById(R.id.album_heading);
          infoHeadingDivider = trackInfoView.findViewById(R.id.album_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.VISIBLE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoAlbum);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.GONE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          infoHeading = trackInfoView.findViewById(R.id.year_heading);
          infoHeadingDivider = trackInfoView.findViewById(R.id.year_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.VISIBLE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoYear);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.GONE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          infoHeadingDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.VISIBLE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoShoutcast);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.GONE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          infoHeading = trackInfoView.findViewById(R.id.description_heading);
          infoHeadingDivider = trackInfoView.findViewById(R.id.description_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.VISIBLE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoDescription);
              infoTextView.setVisibility(View.VISIBLE);

              // The scroll is restored only when the description is shown, and it is posted so it
              // runs after layout has measured the text.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (infoHeading != null) {
              infoHeading.setVisibility(View.GONE);
            }
            if (infoHeadingDivider != null) {
              infoHeadingDivider.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;

      // Live streams use MetadataLoadTask unless the uri is the stream last marked bad, which
      // skips straight to an empty result. Assets are read from the asset file descriptor, and
      // everything else by UrlInfoTask.
      case DIALOG_TRACK_INFO_LOADING_ID: {
        if (gettingTrackInfo != null) {
          final AudioItem audioItem = gettingTrackInfo;
          // Streams get listener and bitrate metadata; files get their own tag info.
          if (audioItem.type.isLiveStream()) {
            // Only call 7.html if we haven't yet seen this stream's output.
            if (isNewBadHtml(audioItem.uri)) {
              // Kept set until showTrackInfo clears it, so a recreation during the fetch reopens
              // the loading dialog.
              gettingTrackInfo = audioItem;
              // The listener reports cancelled once the loading dialog has cleared trackInfoTask.
              MetadataLoadTask metadataTask = new MetadataLoadTask(new TrackInfoTask.Listener() {
                public boolean isCancelled() {
                  return trackInfoTask == null || trackInfoTask.isCancelled();
                }

                @Override
                public void onResult(final AudioItemResult result) {
                  showTrackInfo(audioItem, result);
                }
              });
              // Stored before execute so the listener's cancellation check sees the running task.
              trackInfoTask = metadataTask;
              metadataTask.execute(audioItem.uri);
            } else {
              // A known-bad stream shows its title and description without another request.
              showTrackInfo(audioItem, AudioItemResult.empty());
            }
          } else {
            gettingTrackInfo = audioItem;
            TrackInfoTask.Listener responseConsumer = new TrackInfoTask.Listener() {
              public boolean isCancelled() {
                return trackInfoTask == null || trackInfoTask.isCancelled();
              }

              @Override
              public void onResult(final AudioItemResult result) {
                showTrackInfo(audioItem, result);
              }
            };

            // Asset items are read from the app package; everything else is fetched by uri.
            if (audioItem.isAsset()) {
              // Create a task to read the id3 tags from the asset folder.
              AssetInfoTask assetTask = new AssetInfoTask(responseConsumer);
              // Stored before openFd, so a failed open below clears it again.
              trackInfoTask = assetTask;
              try {
                String item = audioItem.uri;
                String folder = playlist != null ? playlist.audioFolder : null;
                // With folder "audio" and uri "ep1.mp3" the asset path is "audio/ep1.mp3"; a null
                // or empty folder uses the uri alone.
                String filename = (folder != null && !"".equals(folder)) ? (folder + "/" + item) : item;
                assetTask.execute(getAssets().openFd(filename));
              } catch (IOException e) {
                e.printStackTrace();
                // Dismiss.
                trackInfoTask = null;
                gettingTrackInfo = null;

                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_INFO_LOADING_ID);
                    }
                  });
                }
              }
            } else {
              // Create a task to get the icy metadata.
              UrlInfoTask urlTask = new UrlInfoTask(responseConsumer);
              // Stored before execute, as in the other branches.
              trackInfoTask = urlTask;
              urlTask.execute(audioItem.uri);
            }
          }
        } else {
          // No item was recorded, so the loading dialog closes at once and the case is logged.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_LOADING_ID);
              }
            });
          }

          Analytics.logLegacyEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
      }
      break;
    }
  }

  /**
   * Go-to-current-track is visible only when the service plays this list and it has a current
   * index, the same test its handler uses.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentTrackItem != null) {
      boolean enableCurrentTrackItem = false;
      if (playlist != null && audioService != null) {
        boolean controllingService = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        if (controllingService && currentTrack != -1) {
          enableCurrentTrackItem = true;
        }
      }

      gotoCurrentTrackItem.setVisible(enableCurrentTrackItem);
    }

    // Do regular stuff for this menu.
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the permission code stored earlier. A grant in the first result sets the
   * stored track as that sound type; a denial does nothing. The pending fields are cleared in
   * every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_CODE_SET_RINGTONE:
        // An empty result array, which happens when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_CODE_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_CODE_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingTrackIndex = -1;
    pendingRingtoneIndex = -1;
  }

  /**
   * Return from the write-settings screen. If the grant was given and a request is pending,
   * setRingtoneWithPermission is entered again and now runs the storage permission step; otherwise
   * the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Both fields must still hold the request that was stored before leaving.
        if (pendingTrackIndex != -1 && pendingRingtoneIndex != -1) {
          setRingtoneWithPermission(pendingTrackIndex, pendingRingtoneIndex);
        }
      } else {
        pendingTrackIndex = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Only the content colour is kept; -1 means the swatch gave none, and the field is left as it
   * was.
   */
  @Override
  protected void onToolbarSwatchReady(int contentColor, int toolbarColor) {
    if (contentColor != -1) {
      this.toolbarColor = contentColor;
    }
  }

  /**
   * Candidate parent screens come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Decided by the shared helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1586633406_f797c824fa_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Flags a configuration-change restart; the next onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The layout must provide the recycler, track_title, time_current and contentAdLayout views that
   * this screen looks up.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Only expandable lists react. The ad loader is reset, and the manager's last status decides:
   * EXPANDED re-runs the expansion, SAVED reloads the saved copy with the 24-hour limit, and any
   * other status leaves the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast_1586633406_f797c824fa_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // 86400000 ms is the same 24-hour limit onCreate uses for a normal start.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Fills the banner container again after a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Binds the audio service unless already bound or binding. The cache service is both started and
   * bound, so it keeps running after this screen unbinds. Each receiver is registered once and
   * kept until onStop.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Read on every start, so preference changes take effect after returning from the preferences
    // screen.
    playerType = PodcastPreferences.getPlayMode(this);

    // serviceStarting blocks a second bind while the first one is still connecting.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      // The audio service is bound with a START action but not started here; playTrackAt starts it
      // when something plays.
      Intent intent = new Intent("plato.quotes.dubapps.audio.action.START", null, this, AudioService.class);
      intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    // Neither bound nor started: a fresh start and bind.
    if (!audioCacheBound && !audioCacheStarted) {
      audioCacheStarted = true;
      Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // Start it, and also bind to it so we can interact directly.
      startService(intent);
      // BIND_IMPORTANT asks the system to treat the cache service as important to this client
      // while bound.
      bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      // Already bound from before, so only the cache file selection is applied again.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast_1586633406_f797c824fa_cache.dat");
    }

    // Register the broadcast receivers.
    if (cacheReceiver == null) {
      // Cache events: download finished, status change, already cached, deleted, cache file
      // loaded, cancelled, error.
      IntentFilter filter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
      filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
      filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
      filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    // Playback events: state, now-playing text, position, track change and error.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");
      filter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
      filter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
      filter.addAction("plato.quotes.dubapps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Ringtone results from SetRingtoneService.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
      filter.addAction("plato.quotes.dubapps.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Playlist manager results, matched by this screen's own action prefix so other playlists'
    // broadcasts are ignored.
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
  }

  /**
   * Creates the adapter on the first call, with this activity as all three listeners, and
   * afterwards swaps in the playlist and cache. It then restores the scroll position and handles
   * any pending auto-play.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The first call passes the current cache service, which may still be null.
    if (recyclerView.getAdapter() == null) {
      TrackListAdapter adapter = new TrackListAdapter(this,
                                                      this,
                                                      this,
                                                      playlist,
                                                      audioCacheService,
                                                      R.layout.podcast_list_row_podcast_1586633406_f797c824fa);
      recyclerView.setAdapter(adapter);
    } else {
      // A null cache service leaves the adapter's current source in place.
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheSource(audioCacheService);
        }
      }
    }

    // Runs after each adapter update, so the list returns to the saved row.
    restoreScrollPosition();

    // Without a playlist and service, the auto-play request waits for the service connection.
    if (playlist != null && audioService != null) {
      // Plays the requested track only if the service is stopped, or paused on another playlist.
      // The request is cleared in every case, so if the service is busy playing, for example, it
      // is dropped.
      if (autoPlayTrack >= 0) {
        boolean playingThisOne = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
             !playingThisOne)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Nothing is pending, so the track-0 check is skipped.
        if (!autoPlayPending) {
          return;
        }
        boolean playingThisOne = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
             !playingThisOne)) {
          playTrackAt(0);
        }
      }
      // Cleared after either branch so auto-play happens at most once.
      autoPlayPending = false;
    }
  }

  /**
   * Negative positions are ignored. The playlist is placed on the manager for the detail screen,
   * and the launch goes through the interstitial loader, which starts the screen through
   * ActivityLauncher.
   */
  @Override
  public void openEpisode(int position) {
    if (position < 0) {
      return;
    }

    Intent detailIntent = new Intent(this, Podcast_1586633406_f797c824fa_Episode.class);
    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    detailIntent.putExtra("TRACK_INDEX", position);
    // Put playlist on the manager for the detail activity to find it.
    Podcast_1586633406_f797c824fa_PlaylistManager.setCurrentPlaylist(playlist);

    AdLoader.showInterstitial(this, new ActivityLauncher(this, detailIntent));
  }

  /**
   * Play hands this list to the service and plays its current index, or 0 with no playlist. Pause
   * and stop act on whatever the service plays. Previous and next drive the service when it plays
   * this list; otherwise they only move the local cursor. The repeat indicator cycles through the
   * three modes.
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
          // Without a playlist, index 0 is requested.
          int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
          startService(intent);

          buildEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast_1586633406_f797c824fa");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // The service controls this list, so it moves tracks itself.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // No service control: only the cursor moves, and the list is redrawn to show it.
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // MANUAL marks the step as a user action for Playlist.next.
          playlist.next(Playlist.AdvanceMode.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
          return;
        }
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      } else if (id == R.id.indicator_repeat) {
        // A null mode counts as OFF. The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
        // again; a tap in ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast.
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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
   * LOADED adopts the manager's list, resets repeat to the default, syncs it with the service,
   * updates the adapter and saves it back. NOT_LOADED triggers an expansion. EXPANDED does the
   * same as LOADED without saving and hides the spinner. An ERROR carrying ERROR_EXPANDING also
   * hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean updateService = true;
        // Decided before this screen's list is replaced: false when the service is missing or
        // holds a different list, true when it holds no list or this one. For a service with no
        // playlist the result is true.
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // Repeat mode is reset on each load; the stored REPEAT_MODE preference is not read here.
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loaded = Podcast_1586633406_f797c824fa_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          // The manager's static slot is the hand-off; the broadcast itself carries no playlist.
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Runs before the adapter update so the current index and state are already in place
          // when rows are drawn.
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          // Installs the list only if the service was idle or already on this list, so a different
          // list that is playing is not replaced.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          checkPendingRingtone();
          checkServiceReady();
          checkPlaylistState();
          supportInvalidateOptionsMenu();
        }
        return;
      }

      // No usable saved copy, so the list is built afresh through the manager.
      if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
        return;
      }

      if ("plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist expanded = Podcast_1586633406_f797c824fa_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The same order as the loaded branch: sync, adapter, then service.
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          checkPlaylistState();
          supportInvalidateOptionsMenu();
        }
        // Hidden even when no list arrived, so the spinner does not stay up.
        hideRefreshProgress();
        return;
      }

      // PLAYLIST_SAVED needs no action; only ERROR is examined.
      if (!"plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "plato.quotes.dubapps.Podcast_1586633406_f797c824fa.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does not
          // define.
          switch (PlaylistStatus.valueOf(status)) {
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

  /**
   * STATUS_CHANGE redraws the list. DELETED toasts when the uri belongs to this list. LOADED for
   * either cache file runs a sync and redraws. ERROR shows its message. DOWNLOADED and
   * ALREADY_IN_CACHE reach the code at the end.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      checkPlaylistState();
      String action = intent.getAction();
      // A status change can affect any row, so the whole list is redrawn.
      if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if (!"plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // Deletions of uris outside this list stay silent.
        if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
          String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
            Toast.makeText(Podcast_1586633406_f797c824fa.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }

        if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
          String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
          // Only the shared file and this screen's file matter; loads of other cache files are
          // ignored.
          if (filename != null && (filename.equals("audio_cache.dat")
              || filename.equals("Podcast_1586633406_f797c824fa_cache.dat"))) {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }

        // CANCELLED ends with no action.
        if (!"plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)
            && "plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
          // An error without a message shows nothing.
          if (message != null && message.length() > 0) {
            Toast.makeText(Podcast_1586633406_f797c824fa.this, message, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }

      String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && playlist != null) {
        playlist.indexOfUri(uri);
      }
    }
  }

  /**
   * Ignores every broadcast unless the service plays this list. STATE_CHANGED redraws the rows.
   * POSITION_CHANGED moves the seek bar and time label while the bar exists. ERROR puts its
   * message on the status line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The check comes first, so events from another screen's playback never touch this list.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
        intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
        // The position defaults to 0 when the extra is missing.
        if (seekBar != null) {
          int position = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrentText(formatTime(position));
          return;
        }
        checkServiceReady();
        return;
      }

      if ("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        checkNowPlaying();
        return;
      }

      // TRACK_CHANGED ends with no action here; only ERROR changes the status line.
      if (!"plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)
          && "plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }
}
