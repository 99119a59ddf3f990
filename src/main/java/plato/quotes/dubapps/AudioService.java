/*
 * Owns one MediaPlayer, which is recreated for every track by startTrack and freed by
 * releasePlayer. Commands come in through onStartCommand, and state changes go out as broadcasts
 * that setState sends, so the screens follow the service and never ask for its state. A track's
 * source is chosen by resolveSource, which picks the asset, local file, downloaded cache file or
 * remote URI; streaming and playingFromCache record which was chosen. All fields are touched on
 * the main thread: playlist managers call the static hooks from their worker thread, and the hooks
 * post their work to the main looper. A PLAY for a playlist that is not loaded is held in the
 * pending fields until its manager reports it loaded.
 */
package plato.quotes.dubapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the podcast screens hand it, with Android's MediaPlayer. The
 * screens bind to it (START) and start it with PLAY (TRACK_INDEX, SEEK_TO), PAUSE, STOP,
 * PREVIOUS and NEXT; it answers with local broadcasts: STATE_CHANGED (STATE, PLAYER_TYPE,
 * CURRENT_ITEM), POSITION_CHANGED (SEEK_POSITION in ms and FILE, each second while playing),
 * TRACK_CHANGED (TRACK_INDEX), NOW_PLAYING_TEXT_CHANGED and ERROR (ERROR_MESSAGE).
 * A remote track that the audio cache holds is played from its downloaded file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Broadcast as name(), so renaming a constant changes the STATE extra that receivers compare
	 * against.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String TAG = "AudioService";
	private static final String PREFIX = "plato.quotes.dubapps.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/** The cache file the podcast screens keep the audio cache in. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, for the playlist managers' calls; null when none runs. */
	private static AudioService instance;

	/**
	 * Kept from one PLAY to the next when the request has no PLAYER_TYPE extra.
	 */
	public int playerType;
	/**
	 * -1 means no track; setPlaylist resets it when another playlist is set.
	 */
	public int currentTrackIndex = -1;
	public PlaybackState state = PlaybackState.Stopped;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/** The file or URI the player reads. */
	private String currentSource;
	/**
	 * True only from onPrepared until releasePlayer; getDuration, getCurrentPosition and seekTo
	 * check it before touching the player.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean playingFromCache;
	private boolean playlistChanged;
	/**
	 * Set by startTrack, or by seekTo while the player is preparing; onPrepared applies it if it
	 * is above 0.
	 */
	private int seekOnPrepare;
	private String nowPlayingText;
	/** A PLAY for a playlist still to be loaded by its manager. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private int pendingSeek;

	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Re-posts itself every 1000 ms only while the state is Playing, so pausing or stopping ends
	 * the ticks; releasePlayer also removes any tick that is still pending.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
				intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
				intent.putExtra(PREFIX + "extra.FILE", currentItem.uri);
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** A manager loaded a playlist (on its worker thread); it may be the one a PLAY waits for. */
	static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the playlist that a PLAY is waiting for is used; any other loaded playlist
				// is ignored, and the pending id is cleared so a second load cannot play the track
				// again.
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.playTrack(service.pendingTrackIndex, service.pendingSeek);
				}
			}
		});
	}

	/** A manager expanded this playlist again: its tracks may have changed. */
	static void onPlaylistExpanded(final Playlist before) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only marks the change; the next playTrack checks the source again instead of
				// interrupting the current track.
				if (service != null && before != null && before.isSamePlaylist(service.playlist)) {
					service.playlistChanged = true;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing but return.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			if (isPlaying()) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			moveTo(playlist.previous());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			moveTo(playlist.next(Playlist.AdvanceMode.MANUAL));
		}
		// Once killed, the service is not recreated; a new command starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only if it still points to this instance, so a destroy that arrives late cannot
		// wipe out a newer service.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Deferred only when an id and a load intent both come with the request and the held
		// playlist is missing or different; otherwise the current playlist plays at once.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Sent after a download with no screen holding the playlist: its manager loads it, and
			// onPlaylistLoaded plays the track.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = trackIndex;
			pendingSeek = seekTo;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
				broadcastError(getString(R.string.error_no_playlist));
			}
			return;
		}
		playTrack(trackIndex, seekTo);
	}

	/**
	 * Plays the track, or resumes it when it is the paused current track and still reads from the
	 * same source. An index that is no track means the current track, else the first.
	 */
	private void playTrack(int trackIndex, int seekTo) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			// The missing index -1 resolves to the current track when it is valid, otherwise to
			// the playlist's next manual pick; with track 3 paused, a PLAY without an index
			// resumes track 3.
			trackIndex = playlist.isValidIndex(currentTrackIndex) ? currentTrackIndex : playlist.next(Playlist.AdvanceMode.MANUAL);
		}
		AudioItem item = playlist.getItem(trackIndex);
		// The same index and the same uri and title still need a live player to count as the same
		// track.
		boolean sameTrack = player != null && trackIndex == currentTrackIndex && item.isSameItem(currentItem);
		if (sameTrack && playlistChanged) {
			// The track may have been downloaded or deleted since it started.
			sameTrack = resolveSource(item).equals(currentSource);
		}
		playlistChanged = false;
		// Same track while paused resumes it; a different track, or the same track while stopped,
		// starts anew; the same track while playing or preparing is left alone.
		if (sameTrack && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
			handler.post(positionTicker);
		} else if (!sameTrack || state == PlaybackState.Stopped) {
			startTrack(trackIndex, seekTo);
		}
	}

	private void startTrack(int trackIndex, int seekTo) {
		// The old player is released first, so its callbacks cannot fire for the new track.
		releasePlayer();
		AudioItem item = playlist.getItem(trackIndex);
		playlist.setCurrentIndex(trackIndex);
		currentTrackIndex = trackIndex;
		currentItem = item;
		currentSource = resolveSource(item);
		// Remote with the source equal to the URI means streaming; remote with the source being a
		// downloaded path means playing from the cache; assets and local files are neither.
		streaming = item.isRemote() && currentSource.equals(item.uri);
		playingFromCache = item.isRemote() && !streaming;
		seekOnPrepare = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(currentSource);
				try {
					// The player keeps its own reference to the file, so the descriptor can be
					// closed once setDataSource returns.
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else if (streaming) {
				// The Uri overload with this context is used for network sources; asset and file
				// sources go through the descriptor or the path.
				player.setDataSource(this, Uri.parse(currentSource));
			} else {
				player.setDataSource(currentSource);
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to play " + currentSource, e);
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.unable_to_play, item.title));
			return;
		}
		// TRACK_CHANGED and the new text go out before preparing begins, so screens show the track
		// while it loads.
		Intent changed = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
		changed.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		broadcastManager.sendBroadcast(changed);
		setNowPlayingText(item.title);
		setState(PlaybackState.Preparing);
		// Returns at once; the outcome arrives later through onPrepared or onError.
		player.prepareAsync();
	}

	/** The asset path, local file, downloaded file or remote URI the track plays from. */
	private String resolveSource(AudioItem item) {
		if (item.isAsset()) {
			String folder = playlist.audioFolder;
			// With the folder "songs" and the uri "a.mp3", the source is "songs/a.mp3" inside the
			// app's assets.
			return folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
		}
		if (item.isLocalFile()) {
			return item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
		}
		// Cached downloads are looked up only in the map registered for CACHE_FILE; if that map is
		// not loaded, the track streams.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache != null && cache.isDownloaded(item.uri)) {
			String path = cache.getFilePath(item.uri);
			// Used only when the file is still on disk, so a download recorded in the map but
			// deleted since then streams from the URI again.
			if (path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return item.uri;
	}

	/** Previous or next: the track plays at once unless playback is stopped. */
	private void moveTo(int trackIndex) {
		// A negative index is the playlist's signal that there is no track to move to, and it
		// leaves everything unchanged.
		if (trackIndex < 0) {
			return;
		}
		// When stopped, only the selection moves; STATE_CHANGED is sent again so the screens get
		// the new CURRENT_ITEM without playing it.
		if (state == PlaybackState.Stopped) {
			currentTrackIndex = trackIndex;
			currentItem = playlist.getItem(trackIndex);
			Intent changed = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
			changed.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			broadcastManager.sendBroadcast(changed);
			setState(PlaybackState.Stopped);
		} else {
			startTrack(trackIndex, 0);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Ends the started service; while screens are still bound, the platform keeps it alive
		// until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		// Removes any pending tick and clears prepared but leaves the state alone; the callers set
		// the state they need.
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (seekOnPrepare > 0) {
			mediaPlayer.seekTo(seekOnPrepare);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		handler.post(positionTicker);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// AUTOMATIC lets the playlist apply its repeat and shuffle rules; -1 ends playback and
		// stops the service.
		int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if (next >= 0) {
			startTrack(next, 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
		// Returning true marks the error as handled, so the player does not also call onCompletion
		// and move on to the next track.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so that the lists showing that playlist can read the
			// state without the service.
			playlist.state = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		// The broadcast carries no text; receivers call getNowPlayingText.
		broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	public int getPlayerType() {
		return playerType;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// A null playlist, or a different one, drops the current index; the same playlist keeps
		// it.
		if (playlist == null || !playlist.isSamePlaylist(this.playlist)) {
			// an index into another playlist means nothing in this one
			currentTrackIndex = -1;
		}
		this.playlist = playlist;
	}

	/** Marks that the playlist's tracks may have changed in the cache; the next PLAY looks again. */
	public void setPlaylistChanged(boolean changed) {
		playlistChanged = changed;
	}

	/** The current track; an empty item when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		// False once the player has been released, even though the streaming flag of the last
		// track remains.
		return player != null && streaming;
	}

	public boolean isPlayingFromCache() {
		return player != null && playingFromCache;
	}

	public boolean hasCurrentTrack() {
		// A stopped service with a chosen track reports no current track, although getCurrentItem
		// still returns that track.
		return currentItem != null && state != PlaybackState.Stopped;
	}

	/** In ms; -1 until the track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** In ms; -1 until the track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int milliseconds) {
		// A seek before preparation ends is held until onPrepared; a later startTrack overwrites
		// the held seek.
		if (prepared) {
			player.seekTo(milliseconds);
		} else {
			seekOnPrepare = milliseconds;
		}
	}

	public String getNowPlayingText() {
		// A default string is shown until the first track starts.
		return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Sequential when there is no playlist.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public String getPlayAction() {
		// These action getters let callers build command intents without the package-private
		// constants.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
