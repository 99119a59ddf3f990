/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source URI and target path. downloadFile
 * then resolves the target file, holds a Wi-Fi lock and streams the response through HttpHelper,
 * feeding progress to a DownloadProgressListener. Cancel intents are caught in onStartCommand on
 * the main thread before they are queued, so they can interrupt the running download by setting
 * the volatile cancelled flags that the worker and listener read. Every broadcast copies the
 * request's extras, so receivers can match each event to the request they sent.
 */
package plato.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Intent action that asks to stop a download; with no EXTRA_FROM_URI it stops whatever is
     * running.
     */
    public static final String ACTION_CANCEL = "plato.quotes.dubapps.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ERROR = "plato.quotes.dubapps.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "plato.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "plato.quotes.dubapps.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "plato.quotes.dubapps.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "plato.quotes.dubapps.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "plato.quotes.dubapps.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "plato.quotes.dubapps.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "plato.quotes.dubapps.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "plato.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "plato.quotes.dubapps.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "plato.quotes.dubapps.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "plato.quotes.dubapps.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "plato.quotes.dubapps.extra.TIMESTAMP";

    /**
     * Listener of the download in progress, kept here so a cancel arriving on another thread can
     * reach it.
     */
    DownloadProgressListener progressListener;
	LocalBroadcastManager broadcastManager;

    /**
     * Written from onStartCommand and onDestroy but read on the worker thread, hence volatile;
     * currentUri and timestamp identify the running request for cancel matching.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Flags both the service and the listener so a transfer still in flight sees the stop.
        this.cancelled = true;
        if (this.progressListener != null)
            this.progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the age check; otherwise the cancel must be no older
                // than the running request, e.g. with the running request stamped 500, a cancel
                // stamped 400 is ignored while 500 or 600 passes.
                boolean timestampOK = (intentTimestamp == 0 || this.timestamp == 0 || intentTimestamp >= this.timestamp);
                // A null URI cancels unconditionally; an empty URI never matches, and a non-empty
                // one must equal the running URI.
                if (uri == null || (uri.length() > 0 && uri.equals(this.currentUri) && timestampOK)) {
                    this.cancelled = true;
                    if (this.progressListener != null)
                        this.progressListener.cancelled = true;
                    broadcastCancelled(this.currentUri, intent);
                }
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it reaches the queue only for the stop count.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Reset for each new request so a cancel aimed at an earlier one does not carry over.
		this.cancelled = false;
		this.currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> notAcceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the caller opts out.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// A missing source or target ends the request with an error broadcast and no download.
		if (this.currentUri == null || toPath == null) {
			broadcastError(this.currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

        File toFile = downloadFile(this.currentUri, toPath,
				acceptHeader, notAcceptableMimeTypes, overwrite, intent);
        // A cancel during the transfer wins over success: a cancelled broadcast is sent instead of
        // a downloaded one.
        if (this.cancelled) {
            broadcastCancelled(this.currentUri, intent);
            return;
        }

		// Null means downloadFile has already broadcast an error.
		if (toFile != null)
			broadcastDownloaded(this.currentUri, toFile.getAbsolutePath(), intent);
	}

	private File downloadFile(String fromUri, String toPath,
							  String acceptHeader, Collection<String> notAcceptableMimeTypes,
							  boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null)
			return null;
		File toFile = new File(toPath);
		// A directory target takes a file name guessed from the URL, typically its last path
		// segment, e.g. a URI ending in /a/report.pdf yields report.pdf inside the directory.
		if (toFile.isDirectory()) {
			String toFileName = URLUtil.guessFileName(fromUri, null, null);
			if (toFileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, toFileName);
		}

		// With overwrite off, an existing file counts as done: no request is made and
		// onHandleIntent still reports it as downloaded.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock wifiLock = null;
		try {
			wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
					createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			String toUri = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toUri, intent);
			// The listener gets its own copy of the request intent for its progress broadcasts.
			this.progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection con = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (con != null) {
				// Rejected content types raise FileNotFoundException, which the IOException
				// handler below turns into an error broadcast.
				if (notAcceptableMimeTypes != null && HttpHelper.isUnacceptableContentType(con, notAcceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				HttpHelper.download(con, toFile, this.progressListener);
			}
			return toFile;
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(fromUri, ex.getMessage(), intent);
		} finally {
			// Released on every exit path, including errors.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	/**
	 * Each broadcast helper starts from the request's extras and then overwrites the URI and event
	 * fields, so receivers still see the original parameters such as EXTRA_TIMESTAMP.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (origIntent != null)
			intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastDownloading(String fromUri, String toUri, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent != null)
            intent.putExtras(origIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toUri);
		broadcastManager.sendBroadcast(intent);
    }

	private void broadcastDownloaded(String fromUri, String toUri, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent != null)
            intent.putExtras(origIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toUri);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastCancelled(String fromUri, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent != null)
            intent.putExtras(origIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent != null)
            intent.putExtras(origIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Relays HttpHelper progress as BROADCAST_PROGRESS intents and carries its own cancelled flag,
	 * set by the service, which it returns from onProgress.
	 */
	final class DownloadProgressListener implements HttpHelper.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned to the caller.
            if (!cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // The chunk size is the larger of 5% of the total and 2 MiB: a 100 MiB total gives 5
            // MiB, a 10 MiB total gives 512 KiB so 2 MiB is used, and an unset total of 0 also
            // gives 2 MiB.
            return Math.max((int)((double)this.totalBytes * 0.05), 1024 * 1024 * 2);
        }
	}
}
