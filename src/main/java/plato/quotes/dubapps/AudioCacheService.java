/*
 * Keeps a live map of cached audio items keyed by uri, with a status, size, path and availability
 * for each item, and hands all file work to helper services started by intent. FileDownloader
 * fetches files, AudioCacheLoader and AudioCacheSaver read and write whole cache files, and
 * AudioCacheUpdater records downloads into a cache file that is not the live one. Their results
 * come back as local broadcasts to four inner receivers registered in onCreate, which update the
 * live map and send AudioCache broadcasts to the rest of the app. Shared state is the live map
 * with its backing filename, the save and load in flight plus one queued load, and the pending
 * download uris with a counter that keeps a foreground notification up. A static filename-to-map
 * registry passes maps between these services. onCreate must run before anything is broadcast, and
 * a load of a file that is being saved waits until that save ends.
 */
package plato.quotes.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients read per-uri progress and status through the AdapterSource overrides getProgress
 * and getItemStatus; started clients send actions that onStartCommand handles.
 */
public class AudioCacheService extends Service implements AdapterSource {
    public AudioCacheService() {
    }

    /**
     * Static, so it outlives any one service instance and is shared with the helper services;
     * putCacheMap creates it on first use. The saver intent carries only a filename, which is why
     * saveFile registers the map here before starting the saver; switchCache and mergeCache read
     * loaded maps back from here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate and used by every broadcast method, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Size argument given to every AudioCacheMap this service creates, in the field initializer,
     * in switchCache and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to every map that becomes live. A successful delete becomes a DELETED broadcast; a
     * failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built when the instance is constructed, before onCreate. onCreate keeps it unless it is null
     * or AudioCacheMap.EMPTY, and then attaches cacheListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Optional second receiver of status changes; when set, it is called after the STATUS_CHANGE
     * broadcast.
     */
    private Listener statusListener;
    /**
     * Each status change stamps lastChangeTime. That makes hasUnsavedChanges true until a saver
     * SAVED result for the file being saved moves lastSaveTime past it.
     */
    private Listener cacheListener = new Listener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(file, cacheState);
            if (statusListener != null)
                statusListener.onStatusChanged(file, cacheState);
        }
    };

    /**
     * Cache file backing the live map; empty until the first switchFile. It tags every download
     * and cancel request and decides isCurrentFile in FileDownloaderReceiver.
     */
    private String currentFile = "";

    /**
     * Filename of the save in flight, "" when there is none. saveFile sets it and any saver result
     * for that name clears it. While it is set, saveFile refuses a second save of the same name
     * and loadFile queues that name instead of loading it.
     */
    private String savingFile;
    /**
     * Filename of the load in flight. Loader CANCELLED, FILE_NOT_FOUND and ERROR results are
     * matched against it, while a LOADED for currentFile clears it.
     */
    private String loadingFile;
    /**
     * Holds a single name, so a later queued load replaces an earlier one. Any saver result for
     * the saving file starts it and then empties it.
     */
    private String queuedLoadFile = "";

    /**
     * Both are in milliseconds and 0 on a new instance. lastSaveTime moves only on a saver SAVED
     * result; lastChangeTime moves on status changes, loads and merges.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused for every progress update, so each update
     * edits the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every request made through downloadFile counts as an active download here, including ones
     * that return early, and each is balanced by onDownloadFinished, at once for early returns.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the check runs directly. Otherwise the service is started with
     * SAVE_CACHE, ONLY_IF_CHANGED set and no FILENAME, so onStartCommand falls back to
     * currentFile. If that start creates a fresh instance, both timestamps are still 0 and
     * currentFile is empty, so nothing is saved.
     */
    static void saveCache(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        } else {
            Intent intent = new Intent("plato.quotes.dubapps.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("plato.quotes.dubapps.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored. ConcurrentHashMap rejects null keys and values, so a null
     * map is turned into removing the entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Does nothing unless all three strings are non-empty, and audioCacheService must not be null.
     * The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, then the
     * filename, key and path are written over them. On Android O and later, startForegroundService
     * requires the started service to call startForeground shortly after starting.
     */
    static void startUpdater(AudioCacheService audioCacheService, String audioCacheFilename, String fromUri, String toPath, Intent downloaderIntent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("plato.quotes.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null, audioCacheService.getApplicationContext(), AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                intent.putExtras(downloaderIntent.getExtras());
            }
            intent.putExtra("plato.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("plato.quotes.dubapps.extra.KEY", fromUri);
            intent.putExtra("plato.quotes.dubapps.extra.PATH", toPath);
            ContextCompat.startForegroundService(audioCacheService, intent);
        }
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so only this process receives
     * it. Each one carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", fromUri);
        intent.putExtra("plato.quotes.dubapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when overwrite is false, the item is marked downloaded and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", fromUri);
        intent.putExtra("plato.quotes.dubapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", fromUri);
        intent.putExtra("plato.quotes.dubapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a true flag under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences; apply writes it asynchronously. While the flag is there, mergeAndDelete skips
     * that filename.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Carries an empty FROM_URI and no message, so listeners cannot tie it to an item. It is sent
     * for saver and loader failures and for downloader errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS holds the enum constant's name, which a receiver can turn back into a constant with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(String file, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.STATUS", cacheState.name());
        intent.putExtra("plato.quotes.dubapps.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the uri and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE", message);
        intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the extra's name, the saver and loader receivers pass a cache filename here, not a
     * uri.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME is the cache file just written; this is sent only after the saver reports SAVED for
     * the name in savingFile.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("plato.quotes.dubapps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", fromUri);
        intent.putExtra("plato.quotes.dubapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skipped for an empty name, a null map or a name that is already saving. A different name
     * starts at once even while another save runs, and savingFile then tracks only the newer name.
     */
    private void saveFile(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMap != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, audioCacheMap);
                intent.putExtra("plato.quotes.dubapps.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map registered for filename the live cache. If none is registered yet, the live
     * map when merging (otherwise an empty one) is registered at once and a load is started; the
     * loader's LOADED broadcast later calls back here with the map filled in.
     */
    private void switchCache(String filename, boolean mergePrevious) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null) {
            // Without merging, the previous live map is dropped here; switchFile registers it
            // under its old name first, so it stays reachable.
            if (!mergePrevious || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            cache.statusListener = cacheListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            // A map that is already registered gets this service's listeners and, when merging,
            // the interim live map's entries through mergeFrom. The identity check skips merging a
            // map into itself, which happens when the registry still holds the map this method put
            // there.
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = cacheListener;
            if (mergePrevious && cache != null && audioCacheMap != cache) {
                audioCacheMap.mergeFrom(cache);
            }
            cache = audioCacheMap;
        }
        // currentFile changes only after the live map is chosen, so the LOADED result for this
        // name, matched against currentFile, comes back into this method.
        currentFile = filename;
    }

    /**
     * Serves MERGE_AND_DELETE loads. The live map is merged into the map loaded for another file,
     * that map becomes live under currentFile, and the other file is deleted, flagged not found
     * and dropped from the registry. Returns false for an empty name, for currentFile itself, or
     * when no map is registered under the name. Example: with "a" live and map B registered for
     * "b", B takes the live entries, becomes live and is registered under "a"; then file "b" is
     * deleted and its entry removed.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFile)) {
                AudioCacheMap audioCacheMap = getCacheMap(filename);
                if (audioCacheMap != null) {
                    if (audioCacheMap != null) {
                        audioCacheMap.deleteListener = deleteListener;
                        audioCacheMap.statusListener = cacheListener;
                        if (audioCacheMap != cache && cache != null) {
                            audioCacheMap.mergeFrom(cache);
                        }
                        cache = audioCacheMap;
                        // Registering the merged map under currentFile means later saves and
                        // switches of currentFile use it.
                        putCacheMap(currentFile, cache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(filename);
                    final String absolutePath = file.getAbsolutePath();
                    if (file.exists()) {
                        // The delete outcome is ignored, and no broadcast reports it.
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener() {
                            @Override
                            public final void onDeleteResult(boolean deleted) {}
                        });
                        fileDeleter.execute(absolutePath);
                    }
                    // The name is flagged whether or not the delete succeeds, so mergeAndDelete
                    // does not request it again.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * While currentFile is still empty, saveFile ignores the request even when changes exist.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveFile(currentFile, cache);
        }
    }

    /**
     * Example: a change at 5000 ms after a save confirmed at 4000 ms gives true; the next SAVED
     * sets lastSaveTime to a later time and gives false. On a new instance both are 0, so the
     * result is false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * On Android O and later the "audio_cache" channel must exist, and onCreate creates it. The
     * notification is ongoing and alerts only once, so progress updates replace it without
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uris handed to FileDownloader whose result has not yet arrived. The set is kept null rather
     * than empty, and isPendingDownload checks it to decide whether a result ends a counted
     * download.
     */
    private Set<String> pendingDownloads;
    /**
     * showForeground raises it and onDownloadFinished lowers it; the foreground notification stays
     * up while it is above zero.
     */
    private int activeDownloads;

    /**
     * An emptied set goes back to null, so null is the only empty state isPendingDownload has to
     * handle.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero so that extra finishes, such as those for uris added only by a DOWNLOADING
     * broadcast, never push the count negative. When the last download ends, the cache is saved if
     * it changed and stopForeground(true) removes the notification.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * onCreate registers each receiver once and onDestroy unregisters it; the null checks prevent
     * a second registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reacts only to results for the name in savingFile, so results of an earlier save that a
     * newer one replaced are dropped. Each outcome clears savingFile and starts the queued load.
     * Only SAVED moves lastSaveTime, so a cancelled or failed save leaves the changes counted as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("plato.quotes.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                if (savedFilename != null) {
                    if (savedFilename.equals(savingFile)) {
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(savedFilename);
                        savingFile = "";

                        if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                            // The slot is cleared here as well because loadFile leaves it
                            // untouched when the same file is already loading.
                            loadFile(queuedLoadFile);
                            queuedLoadFile = "";
                        }
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                if (cancelledFilename != null) {
                    if (cancelledFilename.equals(savingFile)) {
                        broadcastCancelled(cancelledFilename);
                        savingFile = "";

                        if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                            loadFile(queuedLoadFile);
                            queuedLoadFile = "";
                        }
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";

                        if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                            loadFile(queuedLoadFile);
                            queuedLoadFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED results for merge requests go to mergeCache. Plain LOADED results are used only for
     * currentFile, so a load for a file the service has since switched away from, or one started
     * by LOAD_CACHE for another name, is dropped. Failures are matched against loadingFile
     * instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("plato.quotes.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // True for loads started by mergeAndDelete.
                    boolean shouldMerge = intent.getBooleanExtra("plato.quotes.dubapps.extra.MERGE_AND_DELETE", false);
                    if (shouldMerge) {
                        if (mergeCache(loadedFilename)) {
                            // Stamping a change makes the merged contents count as unsaved, so the
                            // next saveIfChanged writes them under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else if (loadedFilename.equals(currentFile)) {
                        // Picks up the map now registered under currentFile, and items set on the
                        // interim live map while the load ran are merged into it.
                        switchCache(loadedFilename, true);
                        if (loadedFilename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFile = "";
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                if (cancelledFilename != null) {
                    if (cancelledFilename.equals(loadingFile)) {
                        broadcastCancelled(cancelledFilename);
                        loadingFile = "";
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                boolean shouldMerge = intent.getBooleanExtra("plato.quotes.dubapps.extra.MERGE_AND_DELETE", false);
                if (shouldMerge) {
                    // For a merge request, a missing file is flagged so that mergeAndDelete stops
                    // asking for it; nothing is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
                boolean shouldMerge = intent.getBooleanExtra("plato.quotes.dubapps.extra.MERGE_AND_DELETE", false);
                // Errors on merge requests are dropped without flagging, so a later mergeAndDelete
                // tries the file again.
                if (!shouldMerge) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * An event applies when its cache filename is currentFile or when the live map already holds
     * the uri. Downloads tagged with an earlier file therefore still update items shared with the
     * live one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("plato.quotes.dubapps.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));
            if ("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("plato.quotes.dubapps.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The uri is added even when downloadFile did not add it, so its later
                        // result also calls onDownloadFinished; the clamp there absorbs a finish
                        // that was never counted.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("plato.quotes.dubapps.extra.TO_PATH");
                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Downloads tagged with currentFile were counted by downloadFile, so they
                        // always end one; any other download ends one only while its uri is
                        // pending.
                        boolean endsDownload = isCurrentFile;

                        boolean autoplay = intent.getBooleanExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // send throws CanceledException when the PendingIntent has been
                            // cancelled; the exception is ignored so the download is still
                            // recorded and broadcast.
                            PendingIntent play = intent.getParcelableExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT");
                            if (play != null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        endsDownload |= isPendingDownload(fromUri);
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        if (endsDownload) {
                            onDownloadFinished();
                        }
                    }
                    // When the download belongs to another cache file, AudioCacheUpdater also
                    // writes the result into that file, whether or not the live map held the uri.
                    // AudioCacheUpdaterReceiver handles the outcome.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("plato.quotes.dubapps.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        // Both values default to 0 when absent. setProgress takes ints, so they
                        // are narrowed with casts.
                        long progress = intent.getLongExtra("plato.quotes.dubapps.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("plato.quotes.dubapps.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("plato.quotes.dubapps.extra.TO_PATH");
                        // getBaseName keeps only the part after the last separator, which becomes
                        // the notification text.
                        String title = (toPath != null) ? getBaseName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground id replaces the notification shown by
                        // showForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        // Only the item's status changes here; no AudioCache CANCELLED broadcast
                        // is sent for downloads.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("plato.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // An empty or absent message falls back to broadcastError.
                        String message = intent.getStringExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // The downloader's error message is passed on with the uri
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("plato.quotes.dubapps.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("plato.quotes.dubapps.extra.FROM_URI", fromUri);
                            errorIntent.putExtra("plato.quotes.dubapps.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of startUpdater, which runs for downloads tagged with another cache
     * file. Only a download that is still pending ends here, for instance one started while "a"
     * was live that finishes after a switch to "b" whose map lacks the uri. Otherwise SAVED just
     * sends DOWNLOADED, and CANCELLED or ERROR change nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("plato.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("plato.quotes.dubapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("plato.quotes.dubapps.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED goes out before onDownloadFinished, which may save the cache and
                    // leave the foreground state.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("plato.quotes.dubapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("plato.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("plato.quotes.dubapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, notification manager and channel, replaces an unusable live
     * map, and then registers the four receivers. Registering the saver and loader receivers
     * resets their in-flight names to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O. Low importance keeps the channel silent,
        // and secret lockscreen visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaced when null or the shared AudioCacheMap.EMPTY instance, so items are not written
        // into that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("plato.quotes.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("plato.quotes.dubapps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("plato.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("plato.quotes.dubapps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("plato.quotes.dubapps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("plato.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("plato.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("plato.quotes.dubapps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("plato.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("plato.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("plato.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final saveIfChanged, so the result broadcast of that
     * save no longer reaches this instance. The live map loses its listeners but stays in the
     * registry if it was registered there; cache is then null, and the item methods return their
     * defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM only get the service running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("plato.quotes.dubapps.AudioCache.action.START")) {
        } else if (action.equals("plato.quotes.dubapps.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // SAVE_CACHE writes the live map under the given name even if it is not currentFile;
            // ONLY_IF_CHANGED makes the save depend on hasUnsavedChanges.
            boolean onlyIfChanged = intent.getBooleanExtra("plato.quotes.dubapps.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    saveCacheFile(filename);
                }
            } else {
                saveCacheFile(filename);
            }
        } else if (action.equals("plato.quotes.dubapps.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("plato.quotes.dubapps.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // A LOADED result is applied only when its name equals currentFile, so loading any
            // other name this way is not applied to the live map.
            loadFile(filename);
        } else if (action.equals("plato.quotes.dubapps.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("plato.quotes.dubapps.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("plato.quotes.dubapps.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("plato.quotes.dubapps.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra only decides whether an existing cached file is reused.
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("plato.quotes.dubapps.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("plato.quotes.dubapps.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Example: "audio/clip.mp3" gives "clip.mp3", and "dir\clip.mp3" also gives "clip.mp3",
     * because a backslash is looked for only when there is no slash. "clip" stays "clip", and null
     * gives "".
     */
    private static String getBaseName(String uri) {
        String name = uri;
        if (name == null)
            name = "";
        else {
            int lastSlash = name.lastIndexOf('/');
            if (lastSlash < 0)
                lastSlash = name.lastIndexOf('\\');
            if (lastSlash >= 0)
                name = name.substring(lastSlash + 1);
        }
        return name;
    }

    /**
     * Returns true whenever the item is marked downloaded, even if its path is empty or the
     * asynchronous delete later fails. Returns false when there is no live map, the uri is empty,
     * external storage is unavailable or the item is not downloaded. A file that is already gone
     * is reset to READY at once, with no broadcast.
     */
    public final boolean deleteItem(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (StorageUtils.isExternalStorageAvailable()) {
                if (cache.isDownloaded(uri)) {
                    String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener() {
                                @Override
                                public final void onDeleteResult(boolean deleted) {
                                    // Runs after FileDeleter finishes and reads the cache field at
                                    // that moment, so it updates whichever map is live by then.
                                    if (deleted) {
                                        cache.setAvailable(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheState.READY);

                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDeleter.execute(path);
                        } else {
                            cache.setAvailable(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports the size stored for the uri as its progress, or -1 when there is no live map.
     */
    @Override
    public final int getProgress(String uri) {
        if (cache != null) {
            return cache.getSize(uri);
        }
        return -1;
    }

    /**
     * NONE when there is no live map.
     */
    @Override
    public final CacheItem.CacheState getItemStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * This and the following wrappers forward to the live map; when cache is null after onDestroy
     * they do nothing or return an empty default.
     */
    public final void setItemStatus(String uri, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setStatus(uri, cacheState);
        }
    }

    public final void setItemWithStatus(String uri, int size, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setWithStatus(uri, size, cacheState);
        }
    }

    public final void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    public final void setItemAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setAvailable(uri, available);
        }
    }

    /**
     * Falls back to CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getItemName(String uri) {
        if (cache != null) {
            return cache.getItemName(uri);
        }
        return "";
    }

    /**
     * Never overwrites and passes no PendingIntent, so autoplay reaches the downloader only as a
     * flag.
     */
    public final boolean downloadWithAutoplay(String uri, boolean autoplay) {
        return downloadFile(uri, false, autoplay, null);
    }

    /**
     * A uri that is already pending returns true before showForeground, so it adds no count.
     * Returns false only when there is no live map, the uri is empty or external storage is
     * unavailable. A started download is balanced later, when FileDownloaderReceiver or
     * AudioCacheUpdaterReceiver sees its result.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        showForeground(
                getNotificationBuilder()
                        .setContentText("")
                        .build());
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getFilePath(uri);
                // An item marked downloaded whose file is gone falls through and is downloaded
                // again.
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    onDownloadFinished();
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and any parents if they are absent. The new path is
                // then stored on the item and read back for TO_PATH.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.createFilePath(uri);
                cache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", uri);
                intent.putExtra("plato.quotes.dubapps.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("plato.quotes.dubapps.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY", autoplay);
                // Tags the request with the live file so its results can be matched against
                // currentFile later, even after a switch.
                intent.putExtra("plato.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("plato.quotes.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("plato.quotes.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // skips the in-cache check above.
                intent.putExtra("plato.quotes.dubapps.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("plato.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("plato.quotes.dubapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("plato.quotes.dubapps.extra.FROM_URI", uri);
                intent.putExtra("plato.quotes.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("plato.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current name does nothing. The first switch merges the initial live map
     * into the target, keeping items set before any file was chosen. Later switches register and
     * save the current map under its old name, then switch without merging. Example: with "a"
     * live, switching to an unregistered "b" saves "a", registers an empty map as "b" and loads
     * it; switching back to "a" finds its map in the registry and reuses it without loading.
     */
    public final void switchFile(String audioFilename) {
        if (audioFilename.length() > 0) {
            if (cache != null) {
                if (audioFilename.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(audioFilename, true);
                    return;
                }
                putCacheMap(currentFile, cache);
                saveCacheFile(currentFile);
            }
            switchCache(audioFilename, false);
        }
    }

    /**
     * Names flagged not found, and currentFile itself, are skipped. Otherwise the loader is asked
     * for the file with MERGE_AND_DELETE, and AudioCacheLoaderReceiver either passes the result to
     * mergeCache or flags the name.
     */
    public final void mergeAndDelete(String audioFilename) {
        if (audioFilename.length() > 0) {
            boolean notFound = false;
            if (audioFilename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + audioFilename, false);
                }
            }
            if (!notFound) {
                if (!audioFilename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("plato.quotes.dubapps.extra.FILENAME", audioFilename);
                    intent.putExtra("plato.quotes.dubapps.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * A second request for the file already loading is ignored, and one for the file being saved
     * is queued until the save ends; the queued name is cleared once its load starts.
     */
    final void loadFile(String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0) {
            // savingFile is checked first, so a file that is both saving and loading gets queued.
            if (audioFilename.equals(savingFile)) {
                queuedLoadFile = audioFilename;
            } else if (!audioFilename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("plato.quotes.dubapps.extra.FILENAME", audioFilename);
                loadingFile = audioFilename;
                startService(intent);
                if (audioFilename.equals(queuedLoadFile)) {
                    queuedLoadFile = "";
                }
            }
        }
    }

    /**
     * Always saves the live map, whatever name is given.
     */
    private void saveCacheFile(String audioFilename) {
        saveFile(audioFilename, cache);
    }

    /**
     * Safe when the set is null or the uri is null.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * The set stores a uri only once, however often it is added.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
}
