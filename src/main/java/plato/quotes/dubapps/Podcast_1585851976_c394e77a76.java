/*
 * Shows a podcast's episode list and drives playback through a bound audio service and a bound
 * download cache service. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes each of those steps. Service callbacks and broadcasts keep the
 * shared playlist field, the RecyclerView adapter and the per-track cache states in step. The
 * playlist is built directly from resource arrays, or, when expandable, loaded or expanded by a
 * separate playlist manager service whose result comes back as a broadcast. Context menu and
 * toolbar choices become service intents for play, pause, stop, rewind, download, delete, share,
 * track info and ringtone setting; ringtone setting first goes through write-settings and storage
 * permission steps.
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

public class Podcast_1585851976_c394e77a76 extends AndromoActivity implements View.OnClickListener,
	TrackListAdapter.EpisodeClickListener,
	TrackListAdapter.ContextMenuListener
{

	/**
	 * Used as the analytics category for the Play and Refresh events, and returned as the activity
	 * type for analytics.
	 */
	private static final String ACTIVITY_NAME = "Podcast";
	private static final String ANALYTICS_ID_BASE = "Podcast_1585851976_c394e77a76";

	/**
	 * The playlist manager uses this file name for load, expand and save, so all three actions
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast_1585851976_c394e77a76_playlist.json";
	/**
	 * Passed to the LOAD action as its maximum age: 86,400,000 ms is 24 hours. onCreate passes 0
	 * instead when track info was showing or still being fetched.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsThenSet;
	 * onActivityResult matches on it to continue the ringtone flow.
	 */
	private static final int IID_SETTINGS_REQUEST   = 50;

	/**
	 * These values serve as both permission request codes and pendingRequestCode values;
	 * requestStorageThenSet and onRequestPermissionsResult map each one to a ringtone type.
	 */
	private static final int REQUESTCODE_RINGTONE     = 1;
	private static final int REQUESTCODE_NOTIFICATION = 2;
	private static final int REQUESTCODE_ALARM        = 3;

	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE     = 1;
	/**
	 * The types sent to the ringtone service are 1, 2 and 4, not the request codes 1, 2 and 3.
	 * Every path therefore maps a request code to a type with an explicit switch:
	 * REQUESTCODE_ALARM (3) becomes RINGTONE_TYPE_ALARM (4).
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM        = 4;

	// Dialog IDs
	static final int DID_TRACK_INFO    = 0x0002;
	/**
	 * Used with showDialog. DID_GETTING_TRACK shows a spinner while track info loads, and
	 * showTrackInfo then removes it and shows DID_TRACK_INFO.
	 */
	static final int DID_GETTING_TRACK = 0x0003;

	// Context menu groups
	protected static final int CMG_RINGTONE     = 1;
	/**
	 * buildTrackMenu uses these as the group id of each context menu entry and uses the row
	 * position as the item id. onContextItemSelected switches on the group and reads the position
	 * back from the item id.
	 */
	protected static final int CMG_NOTIFICATION = 2;
	protected static final int CMG_ALARM        = 3;
	protected static final int CMI_SHARE        = 4;
	protected static final int CMG_TRACK_INFO   = 6;

	/**
	 * Download-related groups; buildTrackMenu adds them only for remote items not yet downloaded.
	 */
	protected static final int CMG_DOWNLOAD_AND_PLAY= 11;
	protected static final int CMG_DOWNLOAD_ONLY    = 12;
	protected static final int CMG_CANCEL_DOWNLOAD  = 13;
	protected static final int CMG_STREAM           = 14;

	/**
	 * Playback groups, checked against the audio service's current track before they act.
	 */
	protected static final int CMG_PLAY         = 15;
	protected static final int CMG_PAUSE        = 16;
	protected static final int CMG_STOP         = 17;
	protected static final int CMG_REWIND       = 18;
	protected static final int CMG_DELETE       = 19;

	/**
	 * Wraps the play intent in a service PendingIntent. The caller supplies a distinct request
	 * code because Android treats PendingIntents that differ only in extras as the same one; with
	 * flags 0 it would return the earlier one unchanged, with the earlier track index.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist list, int track, String title, int requestCode)
	{
		return PendingIntent.getService(context,
			requestCode,
			createPlayIntent(context, list, track, title),
			0);
	}

	/**
	 * Builds a PLAY intent for the audio service. It carries the track index, player type 2, the
	 * playlist id when a list is given, the playlist manager's action prefix, an optional title,
	 * and a nested PendingIntent that loads this screen's playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist list, int track, String title)
	{
		Intent intent = new Intent("plato.quotes.dubapps.audio.action.PLAY",
			null,
			context,
			AudioService.class);

		intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", track);
		// Player type 2 is the value this class passes to the audio service everywhere, in intents
		// and in direct playerType assignments.
		intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);

		if (list != null)
		{
			intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_ID", list.id);
		}

		String id = Podcast_1585851976_c394e77a76_PlaylistManager.getActionPrefix();
		intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", id);

		// The title extra is added only when the title is non-null and non-empty.
		if(title != null && !title.isEmpty())
			intent.putExtra("plato.quotes.dubapps.extra.TITLE", title);

		Intent loadIntent = Podcast_1585851976_c394e77a76_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// The load PendingIntent gets its own request code from RequestCodes.next(), separate from
		// the caller's play request code.
		intent.putExtra("plato.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Static, so every instance of this screen shares it. When false, buildTrackMenu adds neither
	 * download entry.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Handles audio service broadcasts, acting on state, position and error events only while the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Returns early so playback of another playlist does not move this screen's seek bar,
			// redraw its rows or overwrite its status text.
			if(!isPlayingThisPlaylist())
				return;

			if("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
				intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);

				// A state change redraws every row, so the play state shown in the list follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only while a seek bar is attached (onStop clears it). The
				// same integer sets the progress and, through TimeFormatter, the time label.
				if(seekBar != null)
				{
					int position = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// The time label is looked up once and cached in the field; the progress
					// updater also fills it.
					if(currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

					if(currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			}
			else if("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("plato.quotes.dubapps.broadcast.ERROR".equals(action))
			{
				// setStatusText shows the error in the track title view and stores it in
				// statusText, so it survives activity recreation through the saved state.
				String errorMessage = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}

	}

	/**
	 * Handles cache service broadcasts: it redraws rows on status changes, toasts errors and
	 * deletions, and starts a reconcile pass when a cache file has loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change redraws every row so download state indicators refresh.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uriStr = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if(uriStr != null &&
					uriStr.length() > 0)
				{
					Playlist list = playlist;
					if(list != null)
					{
						list.indexOfUri(uriStr);
					}
				}
			}
			else if("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
			{
				// A toast appears only when the deleted URI belongs to a track in this screen's
				// playlist (indexOfUri is not -1).
				String uriStr = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if(uriStr != null &&
					uriStr.length() > 0)
				{
					Playlist list = playlist;
					if(list != null)
					{
						int trackIndex = list.indexOfUri(uriStr);
						if(trackIndex != -1)
						{
							Toast.makeText(Podcast_1585851976_c394e77a76.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG)
								.show();
						}
					}
				}
			}
			else if("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
			{
				// Reacts only to the shared cache file or this screen's own cache file, the two
				// names that the cache connection passes to switchFile and mergeAndDelete.
				String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
				if(filename != null &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1585851976_c394e77a76_cache.dat")))
				{
					// A fresh CacheSyncTask reconciles the newly loaded cache entries with the
					// files on disk and the current playback state.
					cacheSyncTask = new CacheSyncTask();
					if(cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
			{
				// Only non-empty error messages are toasted.
				String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
				if(message != null &&
					message.length() > 0)
				{
					Toast.makeText(Podcast_1585851976_c394e77a76.this,
						message,
						Toast.LENGTH_LONG)
						.show();
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts; both actions are matched and neither
	 * changes anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("plato.quotes.dubapps.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results for load, expand, save and error, and installs any
	 * new playlist into this screen and, where appropriate, into the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because after the swap the
				// comparison would be against the new object. It is also true when the service
				// holds no playlist at all, so an idle service adopts the new list.
				boolean wasPlayingThisPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded playlist always starts with repeat OFF and the shuffle mode from
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result over through its static current-playlist slot, not
				// through the broadcast intent.
				Playlist list = Podcast_1585851976_c394e77a76_PlaylistManager.getCurrentPlaylist();
				if(list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshAdapter so the current index copied from the service is
					// already set when rows are drawn.
					syncWithServicePlaylist(playlist);

					refreshAdapter();

					// Writes the list back through the manager's SAVE action, which also stores it
					// in the manager's current-playlist slot.
					savePlaylist();

					// The service's playlist is replaced only if it was idle or already playing
					// this list, so another screen's playback is left alone.
					if(wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so the go-to-current-track item's visibility
					// reflects the new playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, falls back to expanding the playlist from the
				// resource arrays; expandPlaylist also starts the refresh progress.
				expandPlaylist();
			}
			else if("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Mirrors PLAYLIST_LOADED but does not save, because expandPlaylist already asks
				// the manager to save after expanding. It also stops the refresh progress.
				boolean wasPlayingThisPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Podcast_1585851976_c394e77a76_PlaylistManager.getCurrentPlaylist();
				if(list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					if(wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The progress stops even when the manager has no playlist, so the refresh
				// indicator is not left spinning.
				stopRefreshProgress();
			}
			else if("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is an enum name converted with valueOf, which throws
				// IllegalArgumentException for a name PlaylistStatus does not define. Of the
				// statuses, only ERROR_EXPANDING clears the refresh indicator.
				String statusStr = intent.getStringExtra("plato.quotes.dubapps.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Static helper shared by all instances; isParentReachable queries it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both flags so it does not bind twice while a bind is pending.
	 */
	private AudioService              audioService;
	private boolean                   serviceBound = false;
	private boolean                   serviceBinding = false;

	/**
	 * Same two-flag scheme for the cache service. onStop clears both flags and the reference when
	 * it unbinds.
	 */
	private AudioCacheService         cacheService;
	private boolean                   cacheBound;
	private boolean                   cacheBinding;

	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver       ringtoneReceiver;
	private AudioServiceReceiver      audioServiceReceiver;
	private PlaylistManagerReceiver   playlistReceiver;
	/**
	 * Obtained in onCreate. All four receivers register with it, so only broadcasts sent inside
	 * this app's process reach them.
	 */
	private LocalBroadcastManager     broadcastManager;

	/**
	 * The most recently started reconcile task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The dialog content inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are saved to and restored from the instance state, so the dialog text
	 * survives activity recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. If it is non-null after recreation, a fetch was in
	 * progress, and onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL compared by isNewBadHtml, saved under the key LastBad7Html. Being volatile, a write
	 * on one thread is visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than being built in place; it
	 * controls loading, saving, the refresh action and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshAdapter and the audio connection play track 0 once the service and playlist
	 * are both ready.
	 */
	private boolean autoPlayFirst;

	/**
	 * The last text passed to setStatusText, restored in onCreate.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate resolves it once.
	 */
	int themeId = -1;

	/**
	 * Both are set before permission prompts and reset to -1 when a prompt ends, is declined or
	 * completes; -1 means no ringtone request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so quick repeat-mode taps replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;

	private int unsetFlagX = -536870913;
	private int unsetFlagY = -536870913;

	/**
	 * These capability flags start false; the share and ringtone branches of the context menu and
	 * the share options item check them.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = false;
	private boolean shareAvailable = false;

	/**
	 * Set when the activity retains a non-configuration instance and reset in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh item only while needRefreshAction keeps it in the menu;
	 * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;

	/**
	 * True while the info dialog should be shown. Its OK and cancel handlers clear it, and it is
	 * kept in the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Shared by the receivers, menus, service connections and the CacheSyncTask background thread.
	 * Receivers and the audio connection may replace it with a different object.
	 */
	private Playlist playlist;
	private AdapterSource adapterSource;

	/**
	 * The views are cached lazily and cleared in onStop or playTrack so they are looked up again
	 * afterwards.
	 */
	private SeekBar  seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int toolbarSwatch;

	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity on the main thread. Task callbacks post dialog work through it so
	 * showDialog and removeDialog run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Track index taken from the AutoPlayTrack intent extra; -1 means none. It is consumed once,
	 * in refreshAdapter or when the audio service connects.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the context menu for one row. Remote items not yet downloaded get download, stream
	 * and transport entries based on cache and service state. Other items get play, pause, stop,
	 * rewind and delete based on the playlist's own playback state. Share is appended when
	 * enabled.
	 */
	@Override
	public void buildTrackMenu(ContextMenu menu, int position)
	{
		Playlist p = playlist;
		// A missing playlist or an out-of-range position leaves the menu empty, with no header.
		if(p == null ||
			!p.isValidIndex(position))
		{
			return;
		}

		AudioItem item = p.getItem(position);

		if(item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service, no playback or download entries are added; only share can
		// appear.
		if(cacheService != null)
		{
			if(item != null &&
				item.isRemote() &&
				!item.isLocalFile() &&
				!cacheService.isDownloaded(item.uri))
			{
				if(downloadsEnabled)
				{
					if(Podcast_1585851976_c394e77a76.this.canDownload(item.uri))
					{
						CacheItem.CacheState itemStatus = cacheService.getItemStatus(item.uri);
						// Download-and-play is left out while the item is streaming, but
						// download-only still appears if canDownload allows it.
						if((itemStatus != CacheItem.CacheState.STREAMING))
						{
							menu.add(CMG_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(CMG_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
					}
				}

				if(Podcast_1585851976_c394e77a76.this.isDownloading(item.uri))
				{
					menu.add(CMG_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}

				if(Podcast_1585851976_c394e77a76.this.canStream(item.uri))
				{
					menu.add(CMG_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// A row counts as selected only when the service is playing this playlist and the
				// row is its current index.
				boolean selected = ((audioService != null) &&
					(p.isSamePlaylist(audioService.getPlaylist()))) &&
					p.isCurrentIndex(position);

				if(selected && audioService.isPlaying())
				{
					menu.add(CMG_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}

				// Stop is offered when the selected track is playing or paused, and rewind only
				// when the service position is past 0.
				if(selected && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(CMG_STOP, position, 0, R.string.audio_context_menu_stop);

					if(((audioService != null) && (audioService.getCurrentPosition() > 0)))
					{
						menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0)
				{
					menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean selected = ((audioService != null) &&
					(p.isSamePlaylist(audioService.getPlaylist()))) &&
					p.isCurrentIndex(position);

				// This branch reads the playlist's stored state, which syncWithServicePlaylist
				// copies from the service. For example, a selected row in Paused state gets Play
				// and Stop, plus Rewind if the position is above 0, but not Pause.
				AudioService.PlaybackState state = p.state;

				if(!selected || (state != AudioService.PlaybackState.Playing))
				{
					menu.add(CMG_PLAY, position, 0, R.string.audio_context_menu_play);
				}

				if(selected)
				{
					if((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
					{
						menu.add(CMG_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					if((state != AudioService.PlaybackState.Stopped))
					{
						menu.add(CMG_STOP, position, 0, R.string.audio_context_menu_stop);
					}

					if(((audioService != null) && (audioService.getCurrentPosition() > 0)))
					{
						menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0)
				{
					menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}

				// Delete is offered only for items the cache reports as downloaded.
				if(item != null &&
					cacheService.isDownloaded(item.uri))
				{
					menu.add(CMG_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if(shareEnabled)
		{
			menu.add(CMI_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * False without a cache service. Otherwise a download is allowed unless the item is queued,
	 * downloading, downloaded or playing; a STREAMING item can still be downloaded.
	 */
	private boolean canDownload(String uri)
	{
		if(cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = cacheService.getItemStatus(uri);
		return state != CacheItem.CacheState.QUEUED &&
			state != CacheItem.CacheState.DOWNLOADING &&
			state != CacheItem.CacheState.DOWNLOADED &&
			state != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String uri)
	{
		return cacheService != null &&
			cacheService.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Unlike canDownload, this excludes STREAMING and allows QUEUED. For example, a QUEUED item
	 * gives canStream true and canDownload false.
	 */
	private boolean canStream(String uri)
	{
		if(cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = cacheService.getItemStatus(uri);
		return state != CacheItem.CacheState.STREAMING &&
			state != CacheItem.CacheState.DOWNLOADING &&
			state != CacheItem.CacheState.DOWNLOADED &&
			state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Negative positions are ignored. The episode screen reads the playlist from the manager's
	 * static slot, so that slot is filled before launch. AdLoader may show an interstitial before
	 * ActivityLauncher starts the intent, and CLEAR_TOP reuses an existing episode screen in the
	 * task.
	 */
	@Override
	public void openEpisode(int position) {
		if(position < 0)
			return;

		Intent intent = new Intent(this, Podcast_1585851976_c394e77a76_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Pass the track index
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * When returning from the write-settings screen, continues to the storage permission step if
	 * the permission is now granted and a request is pending; otherwise it drops the pending
	 * request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case IID_SETTINGS_REQUEST:
				if(canWriteSettings())
				{
					if((pendingRequestCode != -1) &&
						(pendingTrackIndex != -1))
					{
						requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons by sending actions to the audio service, or by moving
	 * the playlist's current index locally when the service is busy with another list.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				// The playlist is handed to the service before PLAY is sent, so the service plays
				// this list. The start track is the playlist's current index, or 0 when there is
				// no playlist.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					int startupTrack = playlist != null ? playlist.getCurrentIndex() : 0;

					Intent intent = new Intent(audioService.getPlayAction(),
						null,
						Podcast_1585851976_c394e77a76.this,
						audioService.getClass());

					intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", startupTrack);
					intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);

					Podcast_1585851976_c394e77a76.this.startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(ACTIVITY_NAME,
						"Play",
						ANALYTICS_ID_BASE);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null,
						Podcast_1585851976_c394e77a76.this,
						audioService.getClass());

					Podcast_1585851976_c394e77a76.this.startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						Podcast_1585851976_c394e77a76.this,
						audioService.getClass());

					Podcast_1585851976_c394e77a76.this.startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// Previous and next go to the service only when it is playing this playlist.
				// Otherwise only the local current index moves and the rows are redrawn, so no
				// playback starts.
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						Podcast_1585851976_c394e77a76.this,
						audioService.getClass());

					Podcast_1585851976_c394e77a76.this.startService(intent);
				}
				else
				{
					Playlist list = playlist;
					if(list != null)
					{
						list.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Podcast_1585851976_c394e77a76.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
						null,
						Podcast_1585851976_c394e77a76.this,
						audioService.getClass());

					Podcast_1585851976_c394e77a76.this.startService(intent);
				}
				else
				{
					Playlist list = playlist;
					if(list != null)
					{
						// MANUAL marks this as a user-requested advance.
						list.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Podcast_1585851976_c394e77a76.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				if(Podcast_1585851976_c394e77a76.this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

					Podcast_1585851976_c394e77a76.this.getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

					Podcast_1585851976_c394e77a76.this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// The cycle starts from the playlist's current mode, so each tap moves to the next.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist.RepeatMode previousMode = mode;

				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				// For example, a tap while in ALL_TRACKS sets OFF and shows repeat_is_off.
				switch(previousMode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, Podcast_1585851976_c394e77a76.this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, Podcast_1585851976_c394e77a76.this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, Podcast_1585851976_c394e77a76.this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the row position, and -1 (an entry not built by buildTrackMenu) goes to
	 * the base class. The group selects the action. Play, stream and download-and-play set
	 * trackPlayEvent so one analytics event is sent after the switch. Every handled group returns
	 * true, even when its checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();

		if(position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		boolean trackPlayEvent = false;

		int group = menuItem.getGroupId();
		switch(group)
		{
			case CMI_SHARE:
				if(shareEnabled)
				{
					Intent intent = null;

					if(playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if(item != null)
						{
							String text = describeTrack(item);
							if(text.length() == 0)
							{
								text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}

					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// The ringtone, notification and alarm paths need write-settings permission first. If
			// it is already granted they go straight to the storage step; otherwise they open the
			// settings screen and resume in onActivityResult.
			case CMG_RINGTONE:
				if(canSetRingtone)
				{
					if(canWriteSettings())
					{
						requestStorageThenSet(REQUESTCODE_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsThenSet(REQUESTCODE_RINGTONE, position);
					}
				}
				break;

			case CMG_NOTIFICATION:
				if(canSetNotification)
				{
					if(canWriteSettings())
					{
						requestStorageThenSet(REQUESTCODE_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsThenSet(REQUESTCODE_NOTIFICATION, position);
					}
				}
				break;

			case CMG_ALARM:
				if(canSetAlarm)
				{
					if(canWriteSettings())
					{
						requestStorageThenSet(REQUESTCODE_ALARM, position);
					}
					else
					{
						requestWriteSettingsThenSet(REQUESTCODE_ALARM, position);
					}
				}
				break;

			// Only stores the item and shows the spinner; onPrepareDialog for DID_GETTING_TRACK
			// starts the actual fetch.
			case CMG_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						pendingItem = item;
						showDialog(DID_GETTING_TRACK);
					}
				}
				break;

			// Only remote, non-live items can be downloaded. Each download gets a fresh request
			// code, so its autoplay PendingIntent is not matched to an earlier one.
			case CMG_DOWNLOAD_AND_PLAY:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null &&
						item.isRemote() &&
						!item.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent playAction = createPlayPendingIntent(this,
							playlist,
							position,
							item.title,
							requestCode);

						if(playAction != null)
						{
							// With the cache bound the call is direct. Otherwise a DOWNLOAD intent
							// starts the cache service and carries the same autoplay
							// PendingIntent.
							if(cacheService != null)
							{
								cacheService.downloadFile(item.uri, false, true, playAction);
							}
							else
							{
								Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", item.uri);
								intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
								intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", playAction);

								Podcast_1585851976_c394e77a76.this.startService(intent);
							}

							trackPlayEvent = true;
						}
						else
						{
							Toast.makeText(Podcast_1585851976_c394e77a76.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
						}
					}
				}
			}
			break;

			case CMG_DOWNLOAD_ONLY:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null &&
						item.isRemote() &&
						!item.type.isLiveStream())
					{
						// Same checks as download-and-play, but no autoplay intent is attached and
						// AUTOPLAY is false.
						if(cacheService != null)
						{
							cacheService.downloadWithAutoplay(item.uri, false);
						}
						else
						{
							Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", item.uri);
							intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);

							Podcast_1585851976_c394e77a76.this.startService(intent);
						}
					}
				}
			}
			break;

			case CMG_CANCEL_DOWNLOAD:
			{
				if(playlist != null &&
					cacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
			}
			break;

			case CMG_STREAM:
			case CMG_PLAY:
			{
				// Both groups go through playTrack, which resumes from the progress the cache
				// saved for the item.
				playTrack(position);
				trackPlayEvent = true;
			}
			break;

			case CMG_PAUSE:
			{
				// Pause acts only on the row the service is currently playing. It sets the
				// service's player type and playlist-changed flag before sending the action.
				if((audioService != null) &&
					(playlist != null))
				{
					boolean selected = ((audioService != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist()))) &&
						playlist.isCurrentIndex(position);

					if(selected)
					{
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						Intent intent = new Intent(audioService.getPauseAction(),
							null,
							Podcast_1585851976_c394e77a76.this,
							audioService.getClass());

						Podcast_1585851976_c394e77a76.this.startService(intent);
					}
				}
			}
			break;

			case CMG_STOP:
			{
				if((audioService != null) &&
					(playlist != null))
				{
					boolean selected = ((audioService != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist()))) &&
						playlist.isCurrentIndex(position);

					if(selected)
					{
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						Intent intent = new Intent(audioService.getStopAction(),
							null,
							Podcast_1585851976_c394e77a76.this,
							audioService.getClass());

						Podcast_1585851976_c394e77a76.this.startService(intent);
					}
				}
			}
			break;

			// For the selected row, rewind seeks the service to 0 and sets the cached item size to
			// 0. For any other row, only the cache value is reset. The list is redrawn only when
			// one of these ran.
			case CMG_REWIND:
			{
				if(audioService != null &&
					playlist != null)
				{
					boolean startedService = false;

					boolean selected = ((audioService != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist()))) &&
						playlist.isCurrentIndex(position);

					if(selected)
					{
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						audioService.seekTo(0);

						if(cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(position), 0);
						}

						startedService = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(position), 0);
						startedService = true;
					}

					if(startedService)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Deletes directly through the bound cache, or otherwise starts the cache service with
			// a DELETE intent. The later DELETED broadcast shows the toast.
			case CMG_DELETE:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteItem(item.uri);
						}
						else
						{
							Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", item.uri);

							Podcast_1585851976_c394e77a76.this.startService(intent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		if(trackPlayEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(ACTIVITY_NAME,
				"Play",
				ANALYTICS_ID_BASE);
		}

		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state, then picks the playlist source. The
	 * broadcast manager is obtained first because onStart registers every receiver with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1585851976_c394e77a76_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The row set may change, but the RecyclerView's own size does not depend on its contents.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1)
		{
			themeId = ThemeResolver.resolveThemeId(this);
		}

		boolean missingMetadata = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means a track info fetch was interrupted. missingMetadata
			// then forces a load with a maximum age of 0.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
			{
				missingMetadata = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setStatusText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent checkIntent = getIntent();
		if(checkIntent != null)
		{
			autoPlayTrack = checkIntent.getIntExtra("AutoPlayTrack", -1);
			checkIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is disabled on each creation; only the AutoPlayTrack extra
		// can start playback here.
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is requested through LOAD and a
		// non-expandable one is built in place. When the manager is already busy, no new request
		// is sent, because its result will arrive by broadcast.
		if(!Podcast_1585851976_c394e77a76_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast_1585851976_c394e77a76_track_types,
				R.array.Podcast_1585851976_c394e77a76_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// On a normal fresh start this is loadPlaylist(86400000). With track info showing
				// or pending it is loadPlaylist(0).
				loadPlaylist((showingTrackInfo || missingMetadata) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// The same id string that expandPlaylist gives its builder.
				String basePath = "Podcast_1585851976_c394e77a76/podcast_playlist_4";

				builder.id = basePath;
				Playlist.PlaylistExpander tracks = builder.addTracks(this,
					R.array.Podcast_1585851976_c394e77a76_track_files,
					R.array.Podcast_1585851976_c394e77a76_track_titles,
					R.array.Podcast_1585851976_c394e77a76_track_descriptions,
					R.array.Podcast_1585851976_c394e77a76_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.detailActivityClassName = "plato.quotes.dubapps.Podcast_1585851976_c394e77a76_Episode";
				playlist = tracks.build();

				refreshAdapter();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start; after recreation the restored
			// flags are kept.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1585851976_c394e77a76_track_types,
					R.array.Podcast_1585851976_c394e77a76_track_files);

				needRefreshAction = playlistExpandable;
			}

			// If an expansion is already running, the refresh indicator is started (or deferred
			// until the menu exists).
			if(Podcast_1585851976_c394e77a76_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates the managed dialogs. The track info view is kept in trackInfoView for
	 * onPrepareDialog. Confirming or cancelling it clears showingTrackInfo so it is not shown
	 * again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DID_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				LayoutInflater factory = inflater;
				View view = factory.inflate(R.layout.audio_track_info, null);
				trackInfoView = view;

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(view)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Podcast_1585851976_c394e77a76.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							Podcast_1585851976_c394e77a76.this.showingTrackInfo = false;
						}
					});

				dialog = builder.create();
			}
			break;

			case DID_GETTING_TRACK:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = (Dialog)progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the spinner cancels the fetch and drops the pending item.
				// removeDialog discards the managed dialog so the next showDialog builds a new
				// one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingItem = null;

							removeDialog(DID_GETTING_TRACK);
						}
					}
				});

			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item stays only when shareAvailable is set. The refresh item stays only when
	 * needRefreshAction is set, and a refresh progress requested before the menu existed is
	 * started now that the item does.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareAvailable)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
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


		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The banner is loaded again into the same container when the base class signals a delayed
		// ad load.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running track info fetch and drops the service reference. Unbinding itself happens
	 * in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat options need a playlist; without one they fall through to the base class. The handled
	 * flag decides whether the base class sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;

			case R.id.preferences:
				handled = true;
				{
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
				}
				break;

			// Prefers the service's now-playing text plus the current URI, then the playlist's
			// current item, then the app name. For example, now-playing "Ep 3" with URI ep3.mp3
			// gives listening_to filled with "Ep 3", then a space, then ep3.mp3.
			case R.id.share:
			{
				handled = true;
				String text = "";

				if((audioService != null) &&
					audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0)
					{
						// The no_track placeholder is not shared as a title.
						if(!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if(playlist != null)
				{
					int current = playlist.getCurrentIndex();
					if(current != -1)
					{
						text = describeTrack(playlist.getCurrentItem());
					}
				}

				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
			}
			break;

			case R.id.stop:
				handled = true;

				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

					startService(stopIntent);
				}
				break;

			// Opens the episode screen only when the service is playing this playlist and it has a
			// current index; otherwise a toast appears. onPrepareOptionsMenu uses the same test
			// for the item's visibility.
			case R.id.goto_current_track:
			{
				boolean handledGotoCurrentTrack = false;

				if((playlist != null) &&
					(audioService != null))
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					if(playingThisPlaylist &&
						(currentTrack != -1))
					{
						Intent intent = new Intent(this, Podcast_1585851976_c394e77a76_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Pass the track index
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handledGotoCurrentTrack = true;
					}
				}

				if(!handledGotoCurrentTrack)
				{
					Toast.makeText(Podcast_1585851976_c394e77a76.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();
				}

				handled = true;
			}
			break;

			case R.id.refresh:
				handled = true;

				// Saves the scroll position before expanding, so restoreListPosition can return to
				// it when the expanded list arrives.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ACTIVITY_NAME,
					"Refresh",
					ANALYTICS_ID_BASE);

				Analytics.logLegacyEvent(ACTIVITY_NAME,
					"Refresh",
					null);

				break;

			default:
				break;
		}

		if(handled)
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		configChanging = false;
	}

	/**
	 * DID_TRACK_INFO fills each section and shows its heading, divider and text only when the
	 * matching field is non-empty. DID_GETTING_TRACK starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DID_TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						String title;
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						else
						{
							// Items without a title show the track_has_no_title text instead of an
							// empty line.
							title = getString(R.string.track_has_no_title);
						}

						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);

					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if(artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if(artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if(artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);

					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if(albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if(albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if(albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);

					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if(yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if(yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if(yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if(shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);

					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The scroll is posted so it runs after the dialog's views are
								// laid out. It restores the offset saved in onSaveInstanceState,
								// or 0 for a fresh dialog.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, Podcast_1585851976_c394e77a76.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if(descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DID_GETTING_TRACK:
			{
				final AudioItem item = pendingItem;
				if(item != null)
				{
					// Live streams use MetadataLoadTask, but only when isNewBadHtml says the URL
					// differs from lastBadHtml; if it matches, the dialog opens at once with an
					// empty result.
					if(item.type.isLiveStream())
					{
						if(isNewBadHtml(item.uri))
						{
							pendingItem = item;
							MetadataLoadTask task = new MetadataLoadTask(new TrackInfoTask.Listener()
							{
								@Override
								public void onResult(AudioItemResult result)
								{
									showTrackInfo(item, result);
								}
							});

							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, AudioItemResult.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onResult(AudioItemResult result)
							{
								showTrackInfo(item, result);
							}
						};

						// Asset items are read through an asset file descriptor. Other items go to
						// UrlInfoTask with their URI. Every callback ends in showTrackInfo.
						if(item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try
							{
								String assetPath = item.uri;
								String folderRoot = playlist != null ? playlist.audioFolder : null;
								// The playlist's audio folder prefixes the asset path: folder
								// "audio" and URI ep1.mp3 give audio/ep1.mp3. A null or empty
								// folder leaves the URI as it is.
								if(folderRoot != null &&
									!("".equals(folderRoot)))
								{
									assetPath = folderRoot + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							}
							catch(IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// the info dialog is posted with just the item's title and
								// description.
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;

								if(mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DID_GETTING_TRACK);

											Podcast_1585851976_c394e77a76.this.trackInfoTitle = item.title;
											Podcast_1585851976_c394e77a76.this.trackInfoShoutcast = "";
											Podcast_1585851976_c394e77a76.this.trackInfoArtist = "";
											Podcast_1585851976_c394e77a76.this.trackInfoAlbum = "";
											Podcast_1585851976_c394e77a76.this.trackInfoYear = "";
											Podcast_1585851976_c394e77a76.this.trackInfoDescription = item.description;

											Podcast_1585851976_c394e77a76.this.trackInfoScrollY = 0;

											Podcast_1585851976_c394e77a76.this.showingTrackInfo = true;
											showDialog(DID_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item (for example after the spinner was cancelled), the
					// spinner is removed on the main thread and the error is logged.
					if(mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DID_GETTING_TRACK);
							}
						});
					}

					Analytics.logLegacyEvent(ACTIVITY_NAME,
						"Show Track Info",
						"Error (AudioItem null)");
				}
			}
			break;
		}
	}

	/**
	 * Shows go-to-current-track only while the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if(gotoCurrentTrackItem != null)
		{
			boolean showCurrentTrackItem = false;

			if((playlist != null) &&
				(audioService != null))
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				if(playingThisPlaylist &&
					(currentTrack != -1))
				{
					showCurrentTrackItem = true;
				}
			}

			gotoCurrentTrackItem.setVisible(showCurrentTrackItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a grant, sets the pending track with the type mapped from the request code. The pending
	 * fields are cleared in every case, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUESTCODE_RINGTONE:
				if(grantResults.length > 0 &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex,
						RINGTONE_TYPE_RINGTONE);
				}
				break;

			case REQUESTCODE_NOTIFICATION:
				if(grantResults.length > 0 &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex,
						RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case REQUESTCODE_ALARM:
				if(grantResults.length > 0 &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex,
						RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed. EXPANDED status triggers a new expansion, SAVED
	 * reloads with the 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast_1585851976_c394e77a76_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys onCreate reads. The scroll offset is read live from the dialog, and
	 * only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				int scrollY = scrollView.getScrollY();

				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);


		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the receivers. Each step runs only if not
	 * already done, because onStop undoes them and nulls the fields.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// The START action and player type 2 go with the bind, and BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("plato.quotes.dubapps.audio.action.START",
				null,
				Podcast_1585851976_c394e77a76.this,
				AudioService.class);

			intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection,
				Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			Intent startCacheService = new Intent("plato.quotes.dubapps.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);

			// The cache service is also started, so it keeps running after this screen unbinds.
			// BIND_IMPORTANT raises the binding's priority.
			this.startService(startCacheService);

			bindService(startCacheService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			if(cacheBound)
			{
				if(cacheService != null)
				{
					// When already bound, the cache switches to the shared file and merges this
					// screen's own file, in the same order the connection callback uses.
					cacheService.switchFile("audio_cache.dat");
					cacheService.mergeAndDelete("Podcast_1585851976_c394e77a76_cache.dat");
				}
			}
		}

		if(cacheReceiver == null)
		{
			// Every filter adds CATEGORY_DEFAULT, so broadcasts only match when they also carry
			// that category.
			IntentFilter filter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("plato.quotes.dubapps.broadcast.STATE_CHANGED");

			filter.addAction("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("plato.quotes.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("plato.quotes.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("plato.quotes.dubapps.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("plato.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("plato.quotes.dubapps.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the reconcile task, unbinds both services, unregisters every receiver and stops the
	 * refresh indicator.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable &&
			!Podcast_1585851976_c394e77a76_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound)
		{
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null)
		{
			((TrackListAdapter)adapter).setCacheSource((AdapterSource)null);
		}

		// The cache is saved while the service reference is still held; the reference is cleared
		// only after the unbind below.
		AudioCacheService.saveCache(this, cacheService);

		if(cacheBound)
		{
			unbindService(cacheConnection);

			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int rotation)
	{
		// A swatch of -1 leaves the stored toolbar colour unchanged.
		if(swatch != -1)
		{
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1585851976_c394e77a76_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_NAME;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is checked with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns listening_to filled with "title (album, artist, date) uri". Any of album, artist or
	 * date may be missing; the date comes from pubDate. For example, title "Ep 1" with only an
	 * artist and a date gives "Ep 1 (artist, formatted date) ep1.mp3". Without a title, only a
	 * non-empty URI is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackDescription = "";

		if(item != null)
		{
			String title = item.title;
			if(title != null &&
				(title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.pubDate;

				boolean hasAlbum = (album != null && (album.length() > 0));
				boolean hasArtist = (artist != null && (artist.length() > 0));
				boolean hasYear = (year != null && (year.length() > 0));

				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if(hasAlbum)
					{
						title += album;

						if(hasArtist)
						{
							title += ", " + artist;
						}

						if(hasYear)
						{
							// pubDate is parsed by DateParser and shown as an abbreviated date in
							// the device's locale format.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(Podcast_1585851976_c394e77a76.this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasArtist)
					{
						title += artist;
						if(hasYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(Podcast_1585851976_c394e77a76.this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasYear)
					{
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(Podcast_1585851976_c394e77a76.this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if(title.length() > 0)
				{
					trackDescription += title + " ";
				}

				String filename = item.uri;
				trackDescription += filename;
			}
			else
			{
				String filename = item.uri;
				if((filename != null) &&
					(filename.length() > 0))
				{
					trackDescription = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Records the pending request first, because the permission callbacks read it. If storage is
	 * already granted it sets the sound at once and clears the pending state. Otherwise it
	 * requests the permission, after a rationale dialog when the system asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog requests the permission with pendingRequestCode, so
								// onRequestPermissionsResult can map the result back to a ringtone
								// type.
								ActivityCompat.requestPermissions(Podcast_1585851976_c394e77a76.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Podcast_1585851976_c394e77a76.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Podcast_1585851976_c394e77a76.this.pendingRequestCode = -1;
								Podcast_1585851976_c394e77a76.this.pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						Podcast_1585851976_c394e77a76.this.pendingRequestCode = -1;
						Podcast_1585851976_c394e77a76.this.pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
					dialogListener,
					cancelListener);

			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

				// The callback method gets the result of the request.
			}
		}
		else
		{
			switch(requestCode)
			{
				case REQUESTCODE_RINGTONE:
					setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;

				case REQUESTCODE_NOTIFICATION:
					setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;

				case REQUESTCODE_ALARM:
					setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends LOAD with the playlist file name and the maximum age; the manager replies with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast_1585851976_c394e77a76_PlaylistManager.class);

		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * One click listener serves both buttons, which it tells apart by the `which` value; a
	 * back-press cancel goes to cancelListener.
	 */
	private void showPermissionDialog(String messageText,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(Podcast_1585851976_c394e77a76.this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	/**
	 * Called from task callbacks. It clears the task and pending item at once, then posts all UI
	 * work to the main thread, where it removes the spinner, fills the info fields and shows the
	 * info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final AudioItemResult result)
	{
		trackInfoTask = null;
		pendingItem = null;

		if(mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DID_GETTING_TRACK);

					String shoutcastInfo = "";

					if(result != null && result != AudioItemResult.empty())
					{
						String newLine = System.getProperty("line.separator");

						if(result.getSongTitle().length() > 0)
						{
							// A non-empty song title is placed two line separators below the item
							// title: item "Station" with song "Tune" shows Station, a blank line,
							// then Tune.
							Podcast_1585851976_c394e77a76.this.trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						}
						else
						{
							Podcast_1585851976_c394e77a76.this.trackInfoTitle = item.title;
						}

						// A non-zero status reads as online. The stream lines list current and
						// unique listeners, peak, maximum and bitrate, each on its own line.
						shoutcastInfo += getString(result.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						Podcast_1585851976_c394e77a76.this.trackInfoTitle = item.title;
					}

					Podcast_1585851976_c394e77a76.this.trackInfoShoutcast = shoutcastInfo;
					Podcast_1585851976_c394e77a76.this.trackInfoArtist = "";
					Podcast_1585851976_c394e77a76.this.trackInfoAlbum = "";
					Podcast_1585851976_c394e77a76.this.trackInfoYear = "";
					Podcast_1585851976_c394e77a76.this.trackInfoDescription = item.description;

					Podcast_1585851976_c394e77a76.this.trackInfoScrollY = 0;

					Podcast_1585851976_c394e77a76.this.showingTrackInfo = true;
					showDialog(DID_TRACK_INFO);

					// The analytics label depends on whether the URL differs from lastBadHtml.
					boolean isNewUrl = isNewBadHtml(item.uri);

					Analytics.logLegacyEvent(ACTIVITY_NAME,
						"Show Track Info",
						isNewUrl ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name in shared
	 * preferences. The toast appears only for a non-empty message; the options menu passes null,
	 * so it shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
		String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("plato.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			if(message != null &&
				message.length() > 0)
			{
				if(toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if(toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	// Merges the freshly loaded playlist with the one held by the audio service and hands it over
	private void syncWithServicePlaylist(Playlist list)
	{
		if(audioService != null &&
			list != null)
		{
			// If the service holds no playlist, the list is handed over directly. If it holds one
			// that is neither identical to the playlist field nor the same playlist as `list`, the
			// method returns without touching the service.
			Playlist newPlaylist = audioService.getPlaylist();

			if(newPlaylist != null)
			{
				Playlist.prepare();

				if(!newPlaylist.isIdentical(playlist))
				{
					if(!newPlaylist.isSamePlaylist(list))
					{
						return;
					}

					// The service's index is trusted only if its item matches the service's
					// current item. Otherwise the current item is looked up in `list`, first as an
					// item and then by URI. For example, index 3 matching the current item sets
					// list index 3 when it is valid.
					int trackIndex = newPlaylist.getCurrentIndex();
					if(trackIndex == -1 ||
						!AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							trackIndex = list.indexOf(item);
							if(trackIndex == -1)
							{
								trackIndex = list.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if(list.isValidIndex(trackIndex))
					{
						list.setCurrentIndex(trackIndex);
					}
				}

				// The service's playback state is copied into the list, which buildTrackMenu reads
				// for local items.
				list.state = audioService.getPlaybackState();
			}

			audioService.setPlaylist(list);
			audioService.playerType = 2;
		}
	}

	/**
	 * Checks for the cached file on disk. It returns false for a null or empty name or when no
	 * cache service is bound. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and with the audio service's current track,
	 * in the background, and redraws the list afterwards if any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... args)
		{
			boolean updated = false;

			Playlist list = playlist;
			AudioCacheService cache = cacheService;
			if(list != null && cache != null)
			{
				// When retainDownloadedFiles is false, fileExists is always false, so every
				// available entry is marked unavailable and every DOWNLOADED entry is reset to
				// NONE.
				boolean filesExist = CachePreferences.retainDownloadedFiles();
				boolean downloadOnStartup = CachePreferences.downloadNewFiles();

				if(audioService != null)
				{
					boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// When the service is not playing this list, AudioItem.empty() stands in, so
					// no row matches as the current item.
					AudioItem specificItemMayHaveChanged = wasPlayingThisPlaylist ?
						audioService.getCurrentItem() :
						AudioItem.empty();

					int trackCount = playlist.size();
					for(int i = 0; i < trackCount; i++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);
						if(item == null)
						{
							continue;
						}

						String fromUri = item.uri;
						boolean isSpecificItemMayHaveChanged = item.isSameItem(specificItemMayHaveChanged);

						if(cache.hasItem(fromUri))
						{
							CacheItem ai = cache.getItem(fromUri);

							// An available entry whose file is gone becomes unavailable. An
							// unavailable DOWNLOADED entry becomes available if its file exists,
							// or NONE if it does not.
							if(ai.available)
							{
								boolean fileExists = filesExist && isCachedFilePresent(ai.fileName);
								if(!fileExists)
								{
									cache.setItemAvailable(fromUri, false);
									updated = true;
								}
							}
							else
							{
								CacheItem.CacheState state = ai.state;
								if(state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = filesExist && isCachedFilePresent(ai.fileName);

									if(fileExists)
									{
										cache.setItemAvailable(fromUri, true);
									}
									else
									{
										cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}

							CacheItem.CacheState cacheState = ai.state;

							// With downloadNewFiles set, QUEUED remote non-live items are
							// downloaded again, without autoplay.
							if(downloadOnStartup && cacheState == CacheItem.CacheState.QUEUED)
							{
								if(item.isRemote() &&
									!item.type.isLiveStream())
								{
									cache.downloadWithAutoplay(item.uri, false);
								}
							}
							else
							{
								// PLAYING or STREAMING left on any row other than the service's
								// current track is stale and reset to STOPPED.
								if(cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
								{
									if(!wasPlayingThisPlaylist ||
										!isSpecificItemMayHaveChanged)
									{
										cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
						}

						// The current track takes the service's live state: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state, `continue`
						// leaves its cache entry untouched.
						if(wasPlayingThisPlaylist &&
							isSpecificItemMayHaveChanged)
						{
							CacheItem.CacheState status;
							if(audioService.isPlaying())
							{
								if(audioService.isStreaming())
								{
									status = CacheItem.CacheState.STREAMING;
								}
								else
								{
									status = CacheItem.CacheState.PLAYING;
								}
							}
							else if(audioService.isPaused())
							{
								status = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}

							cache.setItemStatus(fromUri, status);

							updated = true;
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file-presence reconciliation runs.
					int trackCount = playlist.size();
					for(int i = 0; i < trackCount; i++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);
						if(item == null)
						{
							continue;
						}

						String fromUri = item.uri;
						if(cache.hasItem(fromUri))
						{
							CacheItem ai = cache.getItem(fromUri);

							if(ai.available)
							{
								boolean fileExists = filesExist && isCachedFilePresent(ai.fileName);
								if(!fileExists)
								{
									cache.setItemAvailable(fromUri, false);
									updated = true;
								}
							}
							else
							{
								CacheItem.CacheState state = ai.state;
								if(state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = filesExist && isCachedFilePresent(ai.fileName);

									if(fileExists)
									{
										cache.setItemAvailable(fromUri, true);
									}
									else
									{
										cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean updated)
		{
			// Runs on the main thread; a cancelled task does not redraw.
			if(!isCancelled())
			{
				if(updated)
				{
					if(recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; false for null.
	 */
	private boolean isNewBadHtml(String url)
	{
		return ((url != null) &&
			!url.equals(lastBadHtml));
	}

	/**
	 * Records the pending request, then offers the system write-settings page for this package.
	 * The answer returns through onActivityResult with IID_SETTINGS_REQUEST.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:plato.quotes.dubapps"));
						startActivityForResult(intent, IID_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			dialogListener,
			cancelListener);
	}

	/**
	 * Stores the text for the saved state and shows it in the track title view, looking the view
	 * up again after it has been cleared.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, then plays the item that the adapter holds at that
	 * position; with no adapter nothing is played. The playlist goes to the service before PLAY is
	 * sent.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null)
		{
			item = (AudioItem)((TrackListAdapter)adapter).getItem(position);
		}

		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);

				Intent intent = new Intent(audioService.getPlayAction(),
					null,
					Podcast_1585851976_c394e77a76.this,
					audioService.getClass());

				intent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", position);

				if(cacheService != null)
				{
					int seekPosition = cacheService.getProgress(item.uri);
					// A saved progress of 0 or more is sent as SEEK_TO, for example 0 to start
					// from the beginning. A negative value sends no seek extra.
					if(seekPosition >= 0)
					{
						intent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
					}
				}

				startService(intent);

				// The cached title view is dropped, so the next setStatusText looks it up again.
				trackTitleView = null;

				// If the service is not bound yet, the same PLAY intent is used to bind it.
				if(!serviceBound)
				{
					serviceBinding = true;

					bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks that external storage is mounted, that the playlist and index are valid, that the
	 * item is not a live stream, and that the device has a phone radio for the ringtone type. It
	 * then passes the item, audio folder and type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = null;

				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(Podcast_1585851976_c394e77a76.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!isPhoneCapable() &&
						(ringtoneType == RINGTONE_TYPE_RINGTONE))
					{
						Toast.makeText(Podcast_1585851976_c394e77a76.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Podcast_1585851976_c394e77a76.this, SetRingtoneService.class);

						intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("plato.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("plato.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Podcast_1585851976_c394e77a76.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast_1585851976_c394e77a76.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Podcast_1585851976_c394e77a76.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three ringtone types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		switch(ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameId);
	}

	private static String getEventName()
	{
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Puts into the manager's slot a playlist built with only id, source, modes and detail class
	 * set. It then sends EXPAND with the four resource array ids, the file name and the
	 * save-after-expanding flag, and starts the refresh indicator.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast_1585851976_c394e77a76_PlaylistManager.class);

		String basePath = "Podcast_1585851976_c394e77a76/podcast_playlist_4";

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = basePath;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "plato.quotes.dubapps.Podcast_1585851976_c394e77a76_Episode";

		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast_1585851976_c394e77a76_track_files);

		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast_1585851976_c394e77a76_track_titles);

		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast_1585851976_c394e77a76_track_descriptions);

		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast_1585851976_c394e77a76_track_types);

		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist and cache source, then
	 * restores the scroll position. When both playlist and service are present, an AutoPlayTrack
	 * index is consumed once and played only if the service is stopped, or paused on another list.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this,
				this,
				this,
				playlist,
				cacheService,
				R.layout.podcast_list_row_podcast_1585851976_c394e77a76));
		}
		else
		{
			RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
			if(oldAdapter != null)
			{
				TrackListAdapter adapter = (TrackListAdapter)oldAdapter;
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);

					// The cache source is replaced only when a service is bound, so an existing
					// source is kept while the cache is unbound.
					if(cacheService != null)
					{
						adapter.setCacheSource(cacheService);
					}
				}
			}
		}

		restoreListPosition();

		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() ||
					(audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if(autoPlayFirst)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() ||
					(audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, because mode starts as that non-null constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the listIndex stored by saveListState, or to 0 when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is stored; NO_POSITION (for example, an empty list) is
			// stored as 0. The playlist's state name and current index are written too.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						int playlistPosition = playlist.getCurrentIndex();

						editor.putInt("currentTrack", playlistPosition);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service is playing that same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 no write-settings permission exists, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as phone-capable; only PHONE_TYPE_NONE counts as
		// not capable.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}


	/**
	 * Expands the refresh item's action view when it exists. Otherwise it sets refreshPending, so
	 * onCreateOptionsMenu starts the progress later. For example, a call from onCreate before the
	 * menu exists sets refreshPending to true.
	 */
	private void startRefreshProgress()
	{
		boolean enableRefreshProgress = false;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			enableRefreshProgress = true;
		}

		refreshPending = enableRefreshProgress;
	}

	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	/**
	 * The manager saves whatever playlist is in its static slot, so the playlist is placed there
	 * before SAVE is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("plato.quotes.dubapps.Podcast_1585851976_c394e77a76.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast_1585851976_c394e77a76_PlaylistManager.class);

		intent.putExtra("plato.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Podcast_1585851976_c394e77a76_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * If the service already holds a non-empty copy of this playlist, that object replaces the
	 * local one, keeping the service's index and state. If the service holds none or an empty one,
	 * the local playlist is handed to it. A different non-empty playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			if(playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();

				if(newPlaylist != null &&
					newPlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(newPlaylist))
					{
						// Replace the playlist with the one contained in the audio service object
						playlist = newPlaylist;

						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							((TrackListAdapter)adapter).setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
				}

				// Once connected, a reconcile pass runs and any pending auto-play starts, each
				// request being consumed once.
				cacheSyncTask = new Podcast_1585851976_c394e77a76.CacheSyncTask();
				if(cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the options menu so go-to-current-track reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; the audioService reference stays set until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches to the shared cache file and merges this screen's own file into it. It
	 * then marks the service's playlist as changed when it is playing this list, attaches the
	 * cache to the adapter and starts a reconcile pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast_1585851976_c394e77a76_cache.dat");

			if(audioService != null &&
				playlist != null)
			{
				if(playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setPlaylistChanged(true);
				}
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				((TrackListAdapter)adapter).setCacheSource(cacheService);
			}

			cacheSyncTask = new Podcast_1585851976_c394e77a76.CacheSyncTask();

			if(cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		// Detaches the cache from the adapter. cacheService and cacheBinding keep their values
		// until onStop.
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			adapterSource = null;

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				((TrackListAdapter)adapter).setCacheSource((AdapterSource)null);
			}
		}
	};

	/**
	 * Each run flips the time label between visible and invisible.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Sets the seek bar and time label from the service position, showing 0:00 when the position
	 * is -1. It reposts itself every 1000 ms while the service is playing and stops once playback
	 * ends or the seek bar is cleared.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);

						if(currentTimeView == null)
						{
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if(currentTimeView != null)
						{
							String text = TimeFormatter.formatTime(currentPosition);
							currentTimeView.setText(text);
						}
					}
					else
					{
						seekBar.setProgress(currentPosition);

						if(currentTimeView == null)
						{
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if(currentTimeView != null)
						{
							String text = "0:00";
							currentTimeView.setText(text);
						}
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

}
