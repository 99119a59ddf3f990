/*
 * Displays one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel, delete and share it. In onStart it binds an AudioService for playback and an
 * AudioCacheService for downloads and saved positions, and in onStop it unbinds both. Commands go
 * to a bound service by direct call, or as startService intents when it is not bound. Three local
 * broadcast receivers, registered only between onStart and onStop, push playback state, download
 * progress and cache status back into the views. Each receiver acts only on broadcasts about the
 * URI of the track at trackIndex. showTrack fills the page for an index and then syncs the
 * controls with the playback service.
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

/**
 * The overrides below answer hooks of the base activity for the toolbar, analytics, parent
 * navigation and delayed ad loading; the playback and download logic lives in this class.
 */
public class Podcast_1586633406_f797c824fa_Episode extends AndromoActivity {
	/**
	 * While false, onCreateOptionsMenu removes the share item, so the share action cannot be
	 * chosen from the options menu.
	 */
	private boolean showShareOption = false;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on every onStart. playTrack uses it
	 * to choose, for a remote item that is not yet downloaded, between streaming it and
	 * downloading it first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so every instance of this activity shares it; here it only answers
	 * isParentReachable.
	 */
	private static ActivityHelper helper = new ActivityHelper();
	/**
	 * Set in onCreate. It must exist before onStart registers the three receivers on it, and the
	 * same instance unregisters them in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop. The null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * serviceBindRequested is set when bindService is issued and serviceConnected when a live
	 * service arrives. onStart binds only while both are false, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBindRequested;
	private boolean serviceConnected;
	private boolean cacheServiceConnected;
	
	/**
	 * Same request and connected pair as for the playback service, but for the cache service;
	 * audioCacheConnection sets cacheServiceConnected.
	 */
	private boolean cacheBindRequested;
	/**
	 * Set by audioServiceConnection and cleared in onStop or on an unexpected disconnect, so it is
	 * null whenever the playback service is not bound.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service. When it is null, download and delete fall back to startService intents,
	 * while cancel does nothing.
	 */
	private AudioCacheService audioCacheService;
	private Podcast_1586633406_f797c824fa_Episode.AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Created with the activity on the main thread, so the delayed status restore posted after a
	 * delete runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static flag that gates the download entries in onCreateContextMenu and onPrepareOptionsMenu;
	 * this class only reads it.
	 */
	private static boolean downloadEnabled;
	/**
	 * Toggled by blinkRunnable on each run, so successive runs alternate the current-time text
	 * between visible and invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * Default tint for the controls until applyColorTheme replaces it with the theme's toolbar
	 * text color or the swatch text color.
	 */
	private int toolbarTint = 0xdfffffff;
	
	/**
	 * Created once and reused. updatePlayPauseButtons swaps which one handles clicks on
	 * buttonsView, and the play and pause buttons keep their own fixed listener.
	 */
	private Podcast_1586633406_f797c824fa_Episode.PlayClickListener playClickListener = new Podcast_1586633406_f797c824fa_Episode.PlayClickListener();
	private Podcast_1586633406_f797c824fa_Episode.PauseClickListener pauseClickListener = new Podcast_1586633406_f797c824fa_Episode.PauseClickListener();
	
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu is first built, so every
	 * updater checks them before use.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	/**
	 * Playlist shown by this page. It comes from the playlist manager or is adopted from the bound
	 * playback service, and getCurrentFileUrl reads the item at trackIndex from it.
	 */
	private Playlist playlist;
	/**
	 * Views looked up lazily on first use. onStop clears seekBar and statusText, so they are
	 * looked up again after the next start.
	 */
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Resolved once in onCreate and used only to build the analytics category name in showTrack;
	 * -1 means not yet resolved.
	 */
	int categoryId = -1;
	
	// Content
	private int trackIndex = -1;
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent classes come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared static helper with the fixed key "material".
		return helper.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		// The base layout holds a ViewStub; onCreate fills it with the episode control bar after
		// this call.
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColorId, int textColorId) {
		// A swatch of -1 means no color was extracted, so both header bars keep their layout
		// background. The text color is applied either way.
		if (swatchColorId != -1) {
			toolbarColor = swatchColorId;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// applyColorTheme treats a textColorId of -1 as a request to read the tint from the theme
		// instead.
		applyColorTheme(textColorId);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586633406_f797c824fa_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	public void onBackPressed() {
		// finish is called before the default back handling, so the activity ends even if the base
		// class handles back some other way.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1586633406_f797c824fa_activity_title);
		
		// The music control bar is a stub that is inflated here. setInflatedId(-1), which is
		// View.NO_ID, lets the inflated root keep its own id from the episode_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			
			// If inflation yields no view, the stub is hidden so no empty space is left in the
			// layout.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// registerForContextMenu makes a long press on play, pause or the button area open the
		// menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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
		
		if (categoryId == -1) {
			// The theme id is looked up by the podcast's fully qualified name and later gives the
			// app name used as the analytics category.
			categoryId = ThemeResolver.resolveThemeId(this, "plato.quotes.dubapps.Podcast_1586633406_f797c824fa");
		}
		
		// Restore the state of the content
		if (inState != null) {
			// Track index
			trackIndex = inState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Without a restored index, the TRACK_INDEX extra of the launching intent picks the track;
		// -1 is the default when the extra is absent.
		if (playlist != null && trackIndex == -1) {
			Intent newIntent = getIntent();
			if (newIntent != null) {
				int index = newIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586633406_f797c824fa_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		// Ad view
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		// The banner goes into the content ad layout; onDelayedAdLoad repeats this when the base
		// class asks for a later load.
		AdLoader.loadBanner(this, contentLayout);

		// The hardware volume keys control the music stream while this screen is shown, even
		// before anything plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The -1 argument makes applyColorTheme read the toolbar text color from the current
		// theme.
		applyColorTheme(-1);
	}
	
	/**
	 * Called when a context menu for the {@code view} is about to be shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		// Numeric ids 11 to 19 tie these entries to the switch in onContextItemSelected, so both
		// places must change together.
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Build the menu depending on the current state of things
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Remote and not yet downloaded counts as downloadable. Remote items already in the
			// cache and local items take the else branch below.
			boolean downloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl());
			
			if (downloadable) {
				
				// Entries 11 and 12 also require canDownload, which excludes items that are
				// queued, downloading, downloaded or playing.
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				// Cancel (13) is offered for both the queued and the downloading state, so a
				// download can be cancelled before it has started.
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Stream only
				String currentFile = getCurrentFileUrl();
				boolean enableStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheStatus = audioCacheService.getItemStatus(currentFile);
					// Streaming is offered only when the cached state is none of the active or
					// finished states listed. For example, a never-cached item reports NONE and
					// gets entry 14, while a DOWNLOADING item does not.
					enableStream = cacheStatus != CacheItem.CacheState.STREAMING && cacheStatus != CacheItem.CacheState.DOWNLOADING && cacheStatus != CacheItem.CacheState.DOWNLOADED && cacheStatus != CacheItem.CacheState.PLAYING && cacheStatus != CacheItem.CacheState.PAUSED;
				}
				if (enableStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				// Stop
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Local or already downloaded items
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Play is offered unless this exact track is already playing; a paused current
					// track gets play, pause is hidden and stop stays available.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					// Pause
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					// Stop
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete
			if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * This hook is called whenever an item in a context menu is selected. The
	 * default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate). You can use this method for any items for
	 * which you would like to do processing without those other facilities.
	 * <p/>
	 * Use {@link android.view.MenuItem#getMenuInfo()} to get extra information set by the
	 * View that added this menu item.
	 * <p/>
	 * Derived classes should call through to the base class for it to perform
	 * the default menu handling.
	 *
	 * @param item The context menu item that was selected.
	 * @return boolean Return false to allow normal context menu processing to
	 * proceed, true to consume it here.
	 * @see #onCreateContextMenu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
			// Stream
			case 14: {
				// Entry 14 forces streaming, whatever play mode is set in the preferences.
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633406_f797c824fa");
				
				return true;
			}
				
				// Play
			case 15: {
				// Entry 15 uses the play mode read from the preferences in onStart.
				playTrack(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633406_f797c824fa");
				
				return true;
			}
				
				// Download
			case 12: {
				// Download without autoplay: a direct call when the cache service is bound,
				// otherwise a DOWNLOAD intent carrying the URI, which starts the service if
				// needed.
				if (audioCacheService != null) {
					audioCacheService.downloadWithAutoplay(getCurrentFileUrl(), false);
					
					return true;
				}
				final Intent service = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
				service.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
				startService(service);
				
				return true;
			}
				
				// Download and play
			case 11: {
				// Download and play needs the item itself, so its title can label the
				// PendingIntent that the cache service is given for starting playback.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one created for another track.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1586633406_f797c824fa.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						
						if (audioCacheService != null) {
							// Bound path: the PendingIntent goes straight to the service together
							// with the autoplay flag set to true.
							audioCacheService.downloadFile(getCurrentFileUrl(), false, true, playIntent);
						} else {
							final Intent service = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
							service.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", true);
							service.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", playIntent);
							startService(service);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633406_f797c824fa");
					}
				}
				
				return true;
			}
				
				// Cancel download
			case 13: {
				// Cancel has no intent fallback; if the cache service is not bound, the selection
				// is consumed and nothing happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				
				return true;
			}
				
				// Pause
			case 16: {
				// Pausing applies only when the service has this playlist and this track;
				// pausePlayback repeats that check itself.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				
				return true;
			}
				
				// Stop
			case 17: {
				// Stop needs only the same playlist in the service, not the same track, and goes
				// through a STOP intent to AudioService.
				if (isPlaylistPlaying()) {
					final Intent service = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(service);
				}
				
				return true;
			}
				
				// Rewind
			case 18: {
				// Rewind seeks the service to 0 and zeroes the stored position of the playlist's
				// current item, which can differ from the displayed track. The seek bar is reset
				// only when the displayed track is the one loaded in the service.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setItemSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				return true;
			}
				
				// Delete
			case 19: {
				// Delete uses the bound service or, failing that, a DELETE intent with the file
				// URI.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUrl());
				} else {
					final Intent service = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
					startService(service);
				}
				
				return true;
			}
		}
		
		// Ids not listed above go to the default handling.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The inflated menu is kept in fields below so that onPrepareOptionsMenu and
		// updateMenuItems can toggle the items later without searching the menu again.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Save references to some actions
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		// With sharing enabled, the share item is always shown in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (showShareOption) {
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
		
		// The base-class overload receives the inflater and a flag of true and decides the final
		// return value.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Go to current track
			case R.id.goto_current_track: {
				// The playlist's current index is the track the playlist itself marks as current;
				// -1 means none, and a toast says so.
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
				
				// Download file
			case R.id.download: {
				// Same download without autoplay as context entry 12, with the intent fallback
				// when the cache service is not bound.
				if (audioCacheService != null) {
					audioCacheService.downloadWithAutoplay(getCurrentFileUrl(), false);
				} else {
					// Call the service directly to download the file
					final Intent service = new Intent("plato.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
					service.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
					startService(service);
				}
				
				return true;
			}
				
				// Cancel download for file
			case R.id.cancel_download: {
				// Like context entry 13, cancel only works while the cache service is bound.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				
				return true;
			}
				
				// Delete local file
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUrl());
				} else {
					// Call the service directly
					final Intent service = new Intent("plato.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("plato.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
					startService(service);
				}
				
				return true;
			}
				
				// Rewind
			case R.id.rewind: {
				// Same steps as context entry 18. The service seeks to 0, the cached position of
				// the playlist's current item is zeroed, and the seek bar is reset only for the
				// playing track.
				if (isPlaylistPlaying()) {
					
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setItemSize(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				return true;
			}
				
				// Stop
			case R.id.stop: {
				// STOP is sent only when the service holds this playlist; otherwise the selection
				// is consumed with no effect.
				if (isPlaylistPlaying()) {
					final Intent service = new Intent("plato.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(service);
				}
				
				return true;
			}
				
				// Share
			case R.id.share: {
				// The shared text is "title (artist, album, date) uri", and empty parts are
				// skipped. For example, artist "A", album "B" and no date give "T (A, B) "
				// followed by the URI. If only a date is given and it fails to parse, the result
				// is "T () ".
				String textToShare = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.pubDate;
						
						boolean validArtist = artist != null && artist.length() > 0;
						boolean validAlbum = album != null && album.length() > 0;
						boolean validDate = pubDate != null && pubDate.length() > 0;
						
						if (validArtist || validAlbum || validDate) {
							title += " (";
							if (validArtist) {
								title += artist;
								if (validAlbum) {
									title += ", " + album;
								}
								
								if (validDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if (validAlbum) {
								title += album;
								if (validDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if (validDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							title += ")";
						}
						
						title += " ";
						textToShare = title + (currentItem.uri);
					}
					// The subject is replaced even when the item is null, so a missing item shares
					// the listening_to string with an empty argument. It falls back to the
					// activity title only when there is no playlist.
					subject = textToShare;
				}
				
				// Share
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(sendIntent);
				
				return true;
			}
				
				// Preferences
			case R.id.preferences: {
				// Opens the podcast preferences; a changed play mode is picked up on the next
				// onStart.
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			}
				
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is shown only when the service holds the same playlist, the playlist
		// has a current index, and that index differs from the track on screen.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(sameList && index != -1 && index != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete are evaluated only with downloads enabled, the cache service
		// bound and a playlist loaded; otherwise all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			
			String currentFile = getCurrentFileUrl();
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
			
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(downloadable && canDownload(currentFile));
			}
			if (cancelDownloadMenuItem != null) {
				// Here cancel shows for queued or downloading items, while updateMenuItems uses
				// only the downloading state, so visibility can differ until the menu is prepared
				// again.
				cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
			}
			if (deleteMenuItem != null) {
				// Delete is limited to remote items whose file the cache reports as downloaded.
				deleteMenuItem.setVisible((currentItem != null) && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only trackIndex is saved; onCreate reads it back under the same "Track" key.
		super.onSaveInstanceState(outState);
		
		// Track index
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing is restored here; onCreate reads the saved track index from its bundle instead.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// A playlist already held is kept; otherwise the playlist manager's current playlist is
		// used, which can still be null.
		if (playlist == null) {
			playlist = Podcast_1586633406_f797c824fa_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int index = -1;
			// An index already set, whether restored or shown before the activity stopped, takes
			// priority over the launching intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		// Re-reading the play mode on each start makes a change made in PodcastPreferences take
		// effect when this screen returns.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// The bind uses the START action and player type 2, and BIND_AUTO_CREATE creates the
		// service if it is not running. The request flag stops a second bind before the connection
		// callback arrives.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("plato.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT raises its priority while bound.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			
			final Intent startIntent = new Intent("plato.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected) {
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast_1586633406_f797c824fa_cache.dat");
			}
		}
		
		if (audioServiceReceiver == null) {
			// The filters list exactly the actions each receiver handles, and all of them are
			// registered on the local broadcast manager, so only in-app broadcasts arrive.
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
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
			filter.addAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// This runs last, after the playlist and track are set. While the playback service is not
		// yet bound it only looks up the seek bar, and onServiceConnected calls it again.
		setupSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The cache is saved before unbinding, while the reference to the cache service is still
		// held.
		AudioCacheService.saveCache(this, audioCacheService);
		
		// Unbind happens only after a completed connection, and both flags are then reset so the
		// next onStart binds again.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		
		if (cacheServiceConnected) {
			unbindService(audioCacheConnection);

			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		// Receivers are unregistered and nulled so that onStart registers fresh ones and no
		// broadcast updates views while the activity is stopped.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Clearing seekBar also ends the seekProgressUpdater loop, because the runnable stops
		// reposting once it finds seekBar null.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// setIntent makes a later getIntent in onStart see this intent. The playlist is
			// replaced only when the manager has one, and an index of -1 keeps the track on
			// screen.
			setIntent(newIntent);
			Playlist currentPlaylist = Podcast_1586633406_f797c824fa_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			
			int index = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Ad view
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		// Loads the banner into the same content ad layout that onCreate used.
		AdLoader.loadBanner(this, contentLayout);
	}
	
	private void showTrack(int trackIndex) {
		// An index with no item (for example -1, or a value past the end) leaves the page and
		// trackIndex unchanged.
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Only a valid item updates trackIndex, and getCurrentFileUrl, the receivers and the
			// menus all read the stored index.
			if (currentItem != null) {
				// Save index
				this.trackIndex = trackIndex;
				
				String title = currentItem.title;
				String artist = null;
				String description = currentItem.description;
				String pubDate = "";
				// A parseable publication date is shown as a time relative to now, at minute
				// resolution. An unparseable one is shown as the raw string, and an empty one
				// hides the date view.
				if (currentItem.pubDate != null && currentItem.pubDate.length() > 0) {
					// Reformat the date
					Date date = DateParser.parse(currentItem.pubDate);
					Date now = new Date();
					if (date != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 0x00050000).toString();
					} else {
						pubDate = currentItem.pubDate;
					}
				}
				
				// Title
				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				
				// Current track number
				TextView trackText = findViewById(R.id.track_text);
				String trackName = null;
				if (this.trackIndex != -1 && playlist != null) {
					// The label is 1-based: trackIndex 0 in a 12-item playlist fills x_of_y with 1
					// and 12.
					trackName = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					
					if (trackText != null) {
						trackText.setText(trackName);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				
				// Pub date
				TextView dateText = findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				
				// Description
				TextView descriptionText = findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description string; an empty description is
					// displayed as is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}
				
				// Artist 
				TextView artistHeadingView = findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = findViewById(R.id.artist_text);
				// Artist is set to null above, so this block takes the hidden branch and the
				// artist heading, line and text stay gone.
				if (artist != null && artist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				// Status
				updateCacheStatus(currentItem.uri);
				if (getCacheStatus(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// A stored positive position moves the seek bar and time text there, so a track
				// resumes where it was left.
				restoreCachedProgress(currentItem.uri);

				// Total time; the duration is in seconds
				if (currentItem.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(currentItem.duration * 1000);
					}
				}
				
				// Menu visibility and play controls are refreshed for the new track before the
				// analytics event is sent.
				updateGotoTrackItem();
				updateMenuItems();
				
				syncWithService();
				
				// Analytics
				getActivityTitleForAnalytics();
				// The analytics category embeds the app name resolved from categoryId, and the
				// action is "Show Track" with the episode title as label.
				String analyticsCategory = "Podcast (" + ThemeResolver.getAppName(this, categoryId) + ")";
				String action = "Show Track";
				Analytics.trackEvent(analyticsCategory, action, title);
			}
		}
	}
	
	private void setupSeekBar() {
		// The seek bar is looked up again on each call. Without a bound playback service nothing
		// else happens, not even attaching the change listener.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean sameList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			// sameTrack needs the service to hold this playlist with its current index equal to
			// the track on screen. Only then are the live service values shown.
			boolean sameTrack = sameList && audioService.currentTrackIndex == trackIndex;
			
			// If the current track is playing, show the proper time
			if (audioService.isPrepared() && sameTrack) {
				// Set the seek bar max length
				seekBar.setMax(audioService.getDuration());
				
				// Current position
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				// Total time
				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					setTotalTimeText(TimeFormatter.formatTime(totalDuration));
				} else {
					setTotalTimeText("0:00");
				}
				
				// Post a request to update the seek bar with the current playing progress
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekProgressUpdater, 1000);
				}
			} else {
				// Show cached values
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int cacheSize = audioCacheService.getProgress(currentItem.uri);
					if (cacheSize > 0) {
						seekBar.setProgress(cacheSize);
						setCurrentTimeText(TimeFormatter.formatTime(cacheSize));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without the cache service or an item, only the bar is reset and the time
					// text keeps its previous value.
					seekBar.setProgress(0);
				}
			}
			
			// Handle seek bar movements
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are handled. The service seeks only when it is on this
					// track, but the position is always stored in the cache, and playTrack later
					// reads it back as SEEK_TO.
					if (fromUser && audioService != null) {
						boolean shouldSetProgress = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
						if (shouldSetProgress) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						
						if (audioCacheService != null) {
							audioCacheService.setItemSize(getCurrentFileUrl(), progress);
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
			
			// The pause button shows only when the service is playing this very track; playback of
			// another track shows play.
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		}
	}
	
	/**
	 * Posted on the seek bar's message queue. It moves the bar only for the track on screen, and
	 * reposts only while playing, so a pause gives one last update and then the loop ends.
	 */
	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean sameList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean sameTrack = sameList && audioService.currentTrackIndex == trackIndex;
				
				// Switch to the proper position (if it is playing on the current track)
				if (sameTrack) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				// Repeat
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekProgressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Despite the name, this does not check whether playback is running. It is true when the
	 * service holds this playlist and its current index equals trackIndex, so callers add
	 * isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.currentTrackIndex == trackIndex);
	}
	
	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, without asking the playback service.
		return playlist != null && (playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isPlaylistPlaying() {
		// True whenever the service holds this playlist, whichever track is current and whatever
		// its playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
	}
	
	private boolean isCurrentFile(String currentFile) {
		// A null or empty string never matches, so the empty result of getCurrentFileUrl for a
		// missing item matches nothing.
		return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileUrl());
	}
	
	private boolean isDownloading(String trackUri) {
		if (audioCacheService == null) {
			return false;
		}
		// Only the DOWNLOADING state counts; a queued item returns false here, unlike
		// isQueuedOrDownloading.
		return (audioCacheService.getItemStatus(trackUri) == CacheItem.CacheState.DOWNLOADING);
	}
	
	private boolean isQueuedOrDownloading(String trackUri) {
		if (audioCacheService == null) {
			return false;
		}
		// Unbound cache service means false; otherwise both waiting and active downloads count.
		CacheItem.CacheState itemStatus = audioCacheService.getItemStatus(trackUri);
		return (itemStatus == CacheItem.CacheState.QUEUED || itemStatus == CacheItem.CacheState.DOWNLOADING);
	}
	
	private boolean canDownload(String trackUri) {
		if (audioCacheService == null) {
			return false;
		}
		// Any state other than the four listed allows a new download, for example CANCELLED or
		// ERROR after a failed attempt. An unbound cache service always gives false.
		CacheItem.CacheState itemStatus = audioCacheService.getItemStatus(trackUri);
		return itemStatus != CacheItem.CacheState.QUEUED
				&& itemStatus != CacheItem.CacheState.DOWNLOADING
				&& itemStatus != CacheItem.CacheState.DOWNLOADED
				&& itemStatus != CacheItem.CacheState.PLAYING;
	}
	
	private CacheItem.CacheState getCacheStatus(String trackUri) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(trackUri);
		}
		// NONE is returned while the cache service is unbound, just as for an item it does not
		// know.
		return CacheItem.CacheState.NONE;
	}
	
	private CacheItem.CacheState resolveCacheState(String trackUri, CacheItem.CacheState fallback) {
		CacheItem.CacheState cacheState = getCacheStatus(trackUri);
		// NONE is replaced by the caller's fallback. A never-cached item that starts playing
		// therefore shows the PLAYING label, while a known state such as DOWNLOADED wins.
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return fallback;
	}
	
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Set up listeners for the buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			// Exactly one of play and pause is visible, and a click on the surrounding button area
			// does the same as the visible button.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void syncWithService() {
		// Sync up on status
		if (audioService != null) {
			// The button state follows the service's overall playing flag and playback state; this
			// method does not check that the service's current track is the one shown.
			updatePlayPauseButtons(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				showCurrentTime();
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
				setStatusText(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				// A paused service makes the time text blink until showCurrentTime stops it.
				blinkCurrentTime();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				// Stopped resets the bar and time to zero and shows the cache state, or STOPPED
				// when the cache reports NONE.
				resetProgress();
				showCurrentTime();
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
				setStatusText(cacheState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				showCurrentTime();
				
				// If the item is downloadable but not downloaded, use a message
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						boolean canUseLocalFile = audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri);
						if (!canUseLocalFile) {
							// Use the buffering status
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			// The seek bar is looked up if needed; the time text is reset to "0:00" even when the
			// seek bar is missing.
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String statusMessage = null;
			// STOPPED and READY clear the status line; every other state shows the label supplied
			// by the enum.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusMessage = "";
			} else {
				statusMessage = status.getLabel(this);
			}
			
			statusText.setText(statusMessage);
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		// Free text goes into the same status view that setStatusText fills, so whichever call
		// comes later wins.
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}
	
	private void showCurrentTime() {
		// Nothing happens until the time text has been looked up once. After stopping the blink,
		// the text is forced visible, because blinking could leave it invisible.
		if (blinkHandler != null && currentTimeText != null) {
			blinkHandler.stop();
			
			// Make the text visible
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void blinkCurrentTime() {
		// BlinkHelper drives blinkRunnable, which flips the time text's visibility on each run.
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}
	
	private void hideDownloadProgress() {
		// Find the ProgressBar, if needed
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			// GONE hides the bar and also frees its layout space.
			downloadProgressBar.setVisibility(View.GONE);
		}
	}
	
	private void restoreCachedProgress(String currentFile) {
		if (audioCacheService != null) {
			int cachedProgress = audioCacheService.getProgress(currentFile);
			// Only a positive stored position moves the bar; 0 leaves whatever the bar already
			// shows.
			if (cachedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedProgress);
				setCurrentTimeText(TimeFormatter.formatTime(cachedProgress));
			}
		}
	}
	
	private void updateCacheStatus(String currentFile) {
		if (audioCacheService != null) {
			// Nothing is shown while the cache service is unbound; the status line keeps its
			// previous text.
			CacheItem.CacheState cacheStatus = audioCacheService.getItemStatus(currentFile);
			setStatusText(cacheStatus);
		}
	}
	
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean previousVisible = gotoCurrentTrackItem.isVisible();
			// The item shows when the service holds this playlist with a current track other than
			// the one on screen. The menu is invalidated only on a change, so it is not rebuilt on
			// every call.
			boolean visible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (previousVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateMenuItems() {
		// All changes are collected first so the menu is invalidated once; for example, download
		// turning from visible to hidden sets changed and leads to one rebuild.
		boolean changed = false;
		
		// Without the cache service or a playlist, the download, cancel and delete items are
		// hidden; each counts as a change only if it was visible.
		if (audioCacheService == null || playlist == null) {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				changed = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				changed = true;
			}
		} else {
			String currentFile = getCurrentFileUrl();
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
			
			if (downloadMenuItem != null) {
				boolean previousVisible = downloadMenuItem.isVisible();
				boolean visible = downloadable && canDownload(currentFile);
				if (previousVisible != visible) {
					downloadMenuItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean previousVisible = cancelDownloadMenuItem.isVisible();
				// Unlike onPrepareOptionsMenu, cancel shows here only for the DOWNLOADING state,
				// not for QUEUED.
				boolean visible = downloadable && isDownloading(currentFile);
				if (previousVisible != visible) {
					cancelDownloadMenuItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean previousVisible = deleteMenuItem.isVisible();
				boolean visible = (currentItem != null) && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl());
				if (previousVisible != visible) {
					deleteMenuItem.setVisible(visible);
					changed = true;
				}
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void applyColorTheme(int textColorId) {
		// -1 means no explicit color: the toolbar_theme attribute is resolved, and an attribute id
		// of 0 means none was found, so the current tint is kept.
		if (textColorId == -1) {
			// Read theme's text color
			int textColorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (textColorAttr != 0) {
				int textColor = ThemeUtils.getColor(ThemeUtils.getThemeColors(this, textColorAttr));
				toolbarTint = textColor;
			}
		} else {
			toolbarTint = textColorId;
			
		}
		
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN recolors the opaque pixels of the play and pause icons in the tint and keeps
			// their shape.
			playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		// The time, status, track and date texts get the same tint so they match the icons on the
		// colored control bar.
		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}
		
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}
		
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			// Both the pause button and context entry 16 go through pausePlayback.
			pausePlayback();
		}
	}
	
	private void pausePlayback() {
		// Pause applies only when the service holds this playlist and this track. The cache item
		// is marked PAUSED before the PAUSE intent is sent.
		if (audioService != null && playlist != null) {
			if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
				if (audioCacheService != null) {
					audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("plato.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	final class PlayClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			// The play button uses the play mode from the preferences and records the same
			// analytics event as the context menu's play entries.
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586633406_f797c824fa");
		}
	}
	
	private void playTrack(PlayerType playerType) {
		// An invalid trackIndex, such as -1 before any track is shown, makes this do nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// A bound service is given this playlist and flagged as changed before the PLAY
				// intent arrives, so the index in that intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				// Local files and assets skip the cache and play at once, taking the else branch
				// at the end.
				if (!currentItem.isLocalFile() && !currentItem.isAsset()) {
					if (!currentItem.isLiveStream() && currentItem.isRemote()) {
						if (audioCacheService != null) {
							// Already downloaded: play the local copy
							if (audioCacheService.isDownloaded(currentItem.uri)) {
								Intent serviceIntent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
								audioCacheService.setItemSize(currentItem.uri, seekPosition);
								// STREAMING is shown only if the service is already streaming this
								// same file; otherwise PLAYING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startPlaybackService(serviceIntent);
								return;
							}
							
							// Stream from the remote location
							if (playerType == PlayerType.STREAM) {
								Intent serviceIntent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
								audioCacheService.setItemSize(currentItem.uri, seekPosition);
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startPlaybackService(serviceIntent);
								return;
							}
							
							// Download first
							if (canDownload(currentItem.uri)) {
								String uri = currentItem.uri;
								if (uri != null && uri.length() > 0) {
									// The download needs external storage. The seek position is
									// stored first, so playback after the download can start
									// there.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setItemSize(currentItem.uri, getSeekPosition());
										if (!audioCacheService.downloadWithAutoplay(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Remote items cannot be played at all while the cache service is
							// unbound; only this toast appears.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local and asset items go straight to the service, and the cached position is
					// stored only if the cache service is bound.
					Intent serviceIntent = new Intent("plato.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("plato.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("plato.quotes.dubapps.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(currentItem.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startPlaybackService(serviceIntent);
				}
			}
		}
	}
	
	/**
	 * Each run flips the time text between visible and invisible. It is a no-op before the text
	 * view has been looked up.
	 */
	private final Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	
	/**
	 * Field initializers run in order, so blinkRunnable above is already set when BlinkHelper
	 * receives it; moving this line above it would pass null.
	 */
	private BlinkHelper blinkHandler = new BlinkHelper(blinkRunnable);
	
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			// The position is in seek bar units, which are milliseconds, and is 0 when no seek bar
			// is found.
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void startPlaybackService(Intent serviceIntent) {
		// The service is started, not only bound, so it keeps playing when this screen unbinds. An
		// unbound screen binds with the same intent, and a bound one only refreshes the seek bar.
		startService(serviceIntent);
		
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	private String getCurrentFileUrl() {
		// Returns "" when no playlist or item exists. Every receiver's URI comparison and
		// isCurrentFile then fail, so no broadcast updates the page.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		// Skipping ids already present keeps a repeated addition from showing an entry twice; all
		// entries use group 0 and order 0.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service behind serviceRef. A null get() leaves the connection
			// unmarked, so the service is treated as unbound.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				// Service is stopping
				return;
			}
			serviceConnected = true;
			// The seek bar is refreshed first, so live position and buttons appear as soon as the
			// service is available.
			setupSeekBar();
			
			if (playlist != null) {
				// Compare current playlist with what's in the service
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist with player type 2, so a later PLAY intent
				// refers to it.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// Is it a match? Then use the updated playlist...
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else {
						// Already playing something else
						if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// The menu is rebuilt so that onPrepareOptionsMenu re-evaluates the
				// go-to-current-track item with the service now present.
				supportInvalidateOptionsMenu();
				
				// If the shown track is the playlist's current item and the service has it paused,
				// the time starts blinking as it would after a pause broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
						blinkCurrentTime();
					}
				}
			} else {
				// With no playlist of its own, the page adopts the service's playlist, but only
				// for player type 2 and a className that matches this class or contains the
				// playlist's classNameFragment. It then shows the service's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className2 = getClass().getName();
						if (className2.equals(currentPlaylist.className) || className2.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Unexpected disconnection -- called when service crashes
			serviceConnected = false;
			audioService = null;
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("plato.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("plato.quotes.dubapps.extra.STATE");
				int stateType = intent.getIntExtra("plato.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("plato.quotes.dubapps.extra.CURRENT_ITEM");
				// Only broadcasts from player type 2, the type this screen requests, can update
				// the controls.
				boolean isCacheType = stateType == 2;
				
				boolean sameProperties = false;
				if (isCacheType && playlist != null && currentItem != null) {
					// Despite its name, samePlaylist compares the playlist's current index with
					// the shown index. sameItem then requires the broadcast item to match the
					// playlist's current item.
					boolean samePlaylist = playlist.getCurrentIndex() == trackIndex;
					boolean sameItem = samePlaylist && currentItem.isSameItem(playlist.getCurrentItem());
					if (samePlaylist && sameItem) {
						sameProperties = true;
					}
				}
				
				if (sameProperties) {
					// The STATE extra must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws for any other string.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
					
					if (newState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						
						showCurrentTime();
						
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
						
						setStatusText(cacheState);
					} else if (newState == AudioService.PlaybackState.Paused) {
						blinkCurrentTime();
						
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						showCurrentTime();
						
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
						
						setStatusText(cacheState);
					} else if (newState == AudioService.PlaybackState.Preparing) {
						showCurrentTime();
						
						// If the item is downloadable but not downloaded, use a message
						if (playlist != null) {
							AudioItem currentItemFromList = playlist.getItem(trackIndex);
							if (currentItemFromList != null && currentItemFromList.isRemote()) {
								boolean canUseLocalFile = audioCacheService != null && audioCacheService.isDownloaded(currentItemFromList.uri);
								if (!canUseLocalFile) {
									// Use the buffering status
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// A state change for any other track or player resets the page to not playing:
					// progress zero, play button shown, no blinking.
					resetProgress();
					updatePlayPauseButtons(false);
					showCurrentTime();
				}
			} else if ("plato.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arrive in milliseconds for a file URI. Only the file on screen moves
				// the seek bar, and its position is also saved in the cache.
				String currentFile = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
				
				if (isCurrentFile(currentFile)) {
					int position = intent.getIntExtra("plato.quotes.dubapps.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					
					if (audioCacheService != null) {
						audioCacheService.setItemSize(currentFile, position);
					}
				}
			} else if ("plato.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("plato.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				// An index of -1 from a missing extra is passed to showTrack, which ignores it.
				int newTrackIndex = intent.getIntExtra("plato.quotes.dubapps.extra.TRACK_INDEX", -1);
				// TRACK_CHANGED also moves the page to the new track of this playlist. A -1 index
				// leaves the page unchanged, because showTrack ignores an index with no item.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if ("plato.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long currentBytes = intent.getLongExtra("plato.quotes.dubapps.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("plato.quotes.dubapps.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the bar gets values
						// from toProgressValue; the bar hides once the current value reaches the
						// total. An unknown total of 0 shows the downloaded size only.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatDownloadProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							int currentProgress = TimeFormatter.toProgressValue(currentBytes);
							int totalProgress = TimeFormatter.toProgressValue(totalBytes);
							// Find the ProgressBar, if needed
							if (downloadProgressBar == null) {
								downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(totalProgress);
								downloadProgressBar.setProgress(currentProgress);
								downloadProgressBar.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatDownloadSize(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						
						// Menu items are refreshed on each progress broadcast for this file, so
						// download and cancel track the cache state as it changes.
						updateMenuItems();
					}
				}
			} else if ("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A cancelled download shows the CANCELLED label and hides the progress
						// bar.
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("plato.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A non-empty error message from the downloader is shown in the
						// error_message format; otherwise the generic ERROR label.
						String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("plato.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
				// A load of either the shared cache file or this podcast's own cache file
				// refreshes the menus, because the download states may have changed.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586633406_f797c824fa_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and an item found already cached are handled alike: the bar
				// is hidden and the status becomes DOWNLOADED.
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						
						if (audioCacheService != null && playlist != null) {
							// Update cache status
							int currentSize = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
							if (currentSize != -1) {
								audioCacheService.setItemWithStatus(fromUri, currentSize, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The deleted message stays for 4500 ms, then the status returns to the
						// playback state or, without playback, the cache state. The delayed task
						// runs even after onStop, and the null checks cover the services being
						// gone by then.
						setStatusMessage(context.getString(R.string.status_deleted));
						
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getItemStatus(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getItemStatus(getCurrentFileUrl()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast_1586633406_f797c824fa_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// Error handling mirrors the downloader receiver: the sent message if
						// present, else the ERROR label; the menus are refreshed without touching
						// the progress bar.
						String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file in the FILE extra, not FROM_URI. STATUS must be an
				// exact CacheState name, because valueOf throws for anything else.
				String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						String statusString = intent.getStringExtra("plato.quotes.dubapps.extra.STATUS");
						if (statusString != null) {
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// The connected flag is set even when the reference is null; later code checks
			// audioCacheService itself.
			cacheServiceConnected = true;
			
			// The shared cache file is selected first, then this podcast's own cache file is
			// merged in and deleted; onStart repeats the same pair while already connected.
			if (audioCacheService != null) {
				// Set the main cache file
				audioCacheService.switchFile("audio_cache.dat");
				// Merge this cache
				audioCacheService.mergeAndDelete("Podcast_1586633406_f797c824fa_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The cached position is restored only when the service is not on this
						// track; for the playing track, setupSeekBar and the position broadcasts
						// supply the live value.
						boolean samePlaylist = audioService != null ? ((playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.currentTrackIndex == trackIndex)) : false;
						if (!samePlaylist) {
							restoreCachedProgress(item.uri);
						}
					}
					
					// Menus are refreshed because download, cancel and delete depend on cache
					// states that were unknown before the connection.
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Unexpected disconnection -- called when service crashes
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};
}
