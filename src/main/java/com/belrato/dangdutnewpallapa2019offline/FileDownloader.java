/*
 * Service that turns start intents into Download entries, runs them in order on a single-thread
 * executor, and removes each from the list on the main thread when it ends. It stops itself once
 * the list is empty. Cancellation is a volatile flag on the Download. The worker checks it before
 * starting, between buffer reads and after an IOException, so a cancel works whether the request
 * is still queued or mid-transfer. Every broadcast copies the request's extras so that receivers
 * can match it to their entry.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH with HttpURLConnection, one request at a time on a worker thread.
 * The data goes to TO_PATH + ".part" first and is renamed when complete. It reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry all the request's
 * extras (FROM_URI, AUDIO_CACHE_FILENAME, the autoplay ones, ...). A response whose Content-Type
 * is in UNACCEPTABLE_MIME_TYPES, or an HTTP error, ends in ERROR. The CANCEL action stops a queued
 * or running download of FROM_URI and removes its partial file.
 */
public class FileDownloader extends Service {

	/**
	 * Start-intent action. With FROM_URI set, it flags the downloads of that url instead of
	 * queuing a new one.
	 */
	private static final String CANCEL = "com.sampledev.dangdutnewpallapa2019offline.FileDownloader.action.CANCEL";

	private static final String DOWNLOADING = "com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.DOWNLOADING";
	private static final String PROGRESS = "com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADED = "com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.DOWNLOADED";
	private static final String CANCELLED = "com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.CANCELLED";
	private static final String ERROR = "com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.ERROR";

	private static final String FROM_URI = "com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI";
	private static final String TO_PATH = "com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH";
	private static final String ACCEPT_HEADER = "com.sampledev.dangdutnewpallapa2019offline.extra.ACCEPT_HEADER";
	private static final String OVERWRITE = "com.sampledev.dangdutnewpallapa2019offline.extra.OVERWRITE";
	private static final String UNACCEPTABLE_MIME_TYPES = "com.sampledev.dangdutnewpallapa2019offline.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Compared between a cancel and a download of the same url. A download without it counts as 0,
	 * and a cancel without it as Long.MAX_VALUE, so an untimed cancel always applies.
	 */
	private static final String TIMESTAMP = "com.sampledev.dangdutnewpallapa2019offline.extra.TIMESTAMP";
	private static final String PROGRESS_BYTES = "com.sampledev.dangdutnewpallapa2019offline.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES = "com.sampledev.dangdutnewpallapa2019offline.extra.TOTAL_BYTES";
	private static final String ERROR_MESSAGE = "com.sampledev.dangdutnewpallapa2019offline.extra.ERROR_MESSAGE";

	/**
	 * The size of each read and the lower bound on the progress step when the length is known.
	 */
	private static final int BUFFER_SIZE = 8192;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	/** Without a known length, PROGRESS is sent after every this many bytes. */
	private static final long PROGRESS_STEP = 64 * 1024;

	/**
	 * One request as held in the list. cancelled is set on the main thread and read by the worker
	 * thread, hence volatile.
	 */
	private static final class Download {
		final Intent request;
		final String url;
		final long timestamp;
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			this.url = request.getStringExtra(FROM_URI);
			this.timestamp = request.getLongExtra(TIMESTAMP, 0);
		}
	}

	/** Queued and running downloads; touched on the main thread only. */
	private final List<Download> downloads = new ArrayList<>();
	private ExecutorService executor;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The latest startId. stopSelf(lastStartId) does nothing if a newer start has arrived, so a
	 * request delivered after the idle check keeps the service running.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		// The flag makes the running transfer exit at its next read. After shutdown, tasks already
		// queued still run, see the flag and report CANCELLED.
		for (Download download : downloads)
			download.cancelled = true;
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String url = intent != null ? intent.getStringExtra(FROM_URI) : null;
		// An intent without FROM_URI, including a null redelivery, queues nothing and only stops
		// the service if it is idle.
		if (url == null || url.length() == 0) {
			stopIfIdle();
		} else if (CANCEL.equals(intent.getAction())) {
			cancel(intent, url);
		} else {
			// The entry is added to the list on the main thread before the worker sees it, so a
			// cancel that arrives while it is queued finds it.
			final Download download = new Download(intent);
			downloads.add(download);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						download(download);
					} finally {
						// Removal is posted back to the main thread because the list is touched
						// only there. finally makes it happen even if download throws a runtime
						// exception.
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloads.remove(download);
								stopIfIdle();
							}
						});
					}
				}
			});
		}
		// The service is not restarted after being killed, and its pending requests are dropped.
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		if (downloads.isEmpty())
			stopSelf(lastStartId);
	}

	/**
	 * A cancel older than the request it names is ignored. A cancel for a url this service does
	 * not hold is answered with CANCELLED at once, so the entry that asked for it leaves its
	 * queued state.
	 */
	private void cancel(Intent intent, String url) {
		long timestamp = intent.getLongExtra(TIMESTAMP, Long.MAX_VALUE);
		boolean known = false;
		for (Download download : downloads) {
			if (url.equals(download.url)) {
				known = true;
				// Example: a download stamped 100 is flagged by a cancel stamped 100 or 150, but
				// not by one stamped 90.
				if (timestamp >= download.timestamp)
					download.cancelled = true;
			}
		}
		// The CANCELLED broadcast carries the cancel intent's own extras, since no request is
		// held.
		if (!known) {
			Intent bintent = new Intent(CANCELLED);
			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent.getExtras() != null)
				bintent.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(bintent);
			stopIfIdle();
		}
	}

	private Intent createBroadcast(String action, Download download) {
		Intent bintent = new Intent(action);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		Bundle extras = download.request.getExtras();
		if (extras != null)
			bintent.putExtras(extras);
		return bintent;
	}

	private void sendProgress(Download download, String path, long done, long total) {
		Intent bintent = createBroadcast(PROGRESS, download);
		bintent.putExtra(TO_PATH, path);
		bintent.putExtra(PROGRESS_BYTES, done);
		// An unknown or negative length is reported as 0.
		bintent.putExtra(TOTAL_BYTES, total > 0 ? total : 0);
		broadcastManager.sendBroadcast(bintent);
	}

	private void sendError(Download download, String message) {
		Intent bintent = createBroadcast(ERROR, download);
		if (message != null && message.length() > 0)
			bintent.putExtra(ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(bintent);
	}

	private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
		if (contentType == null || unacceptable == null)
			return false;
		String type = contentType;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0)
			type = type.substring(0, semicolon);
		type = type.trim().toLowerCase(Locale.US);
		for (String entry : unacceptable) {
			if (entry == null)
				continue;
			String e = entry.trim().toLowerCase(Locale.US);
			if (e.equals(type) || (e.endsWith("/*") && type.startsWith(e.substring(0, e.length() - 1))))
				return true;
		}
		return false;
	}

	/** Runs on the worker thread. */
	private void download(Download download) {
		// A download cancelled while queued reports CANCELLED without opening a connection or
		// sending DOWNLOADING.
		if (download.cancelled) {
			broadcastManager.sendBroadcast(createBroadcast(CANCELLED, download));
			return;
		}
		String toPath = download.request.getStringExtra(TO_PATH);
		// A missing target path gives ERROR with no message.
		if (toPath == null || toPath.length() == 0) {
			sendError(download, null);
			return;
		}
		File target = new File(toPath);
		File partial = new File(toPath + ".part");
		boolean overwrite = download.request.getBooleanExtra(OVERWRITE, false);

		// DOWNLOADING carries the path of the .part file, while PROGRESS and DOWNLOADED carry the
		// final path.
		Intent started = createBroadcast(DOWNLOADING, download);
		started.putExtra(TO_PATH, partial.getAbsolutePath());
		broadcastManager.sendBroadcast(started);

		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Checked before connecting, so an existing file without OVERWRITE ends in ERROR with
			// no network traffic.
			if (target.exists() && !overwrite)
				throw new IOException(target.getAbsolutePath() + " exists");

			URLConnection urlConnection = new URL(download.url).openConnection();
			// Non-HTTP schemes such as file: are rejected here as an ERROR.
			if (!(urlConnection instanceof HttpURLConnection))
				throw new IOException(download.url + " is not an HTTP URL");
			connection = (HttpURLConnection) urlConnection;
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String accept = download.request.getStringExtra(ACCEPT_HEADER);
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String contentType = connection.getContentType();
			if (isUnacceptable(contentType, download.request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES)))
				throw new IOException("Unacceptable content type " + contentType);

			// getContentLength returns -1 when the server sends no length, which selects the fixed
			// step.
			long total = connection.getContentLength();
			// Example: 5,000,000 bytes gives a step of 50,000, about 100 reports. 400,000 bytes
			// gives 4,000, raised to 8,192. An unknown length gives 65,536.
			long step = total > 0 ? Math.max(total / 100, BUFFER_SIZE) : PROGRESS_STEP;
			File dir = partial.getParentFile();
			if (dir != null)
				dir.mkdirs();
			in = connection.getInputStream();
			out = new FileOutputStream(partial);
			byte[] buffer = new byte[BUFFER_SIZE];
			long done = 0;
			long reported = 0;
			int count;
			// The flag is checked before every read, so a cancel stops the transfer within one
			// buffer.
			while (!download.cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				done += count;
				if (done - reported >= step) {
					sendProgress(download, toPath, done, total);
					reported = done;
				}
			}
			// The stream is closed before the rename, and out is nulled so that the catch and
			// finally blocks do not close it again.
			out.close();
			out = null;

			// A cancel during the transfer drops the partial file and reports CANCELLED without
			// touching the target.
			if (download.cancelled) {
				partial.delete();
				broadcastManager.sendBroadcast(createBroadcast(CANCELLED, download));
				return;
			}
			// A last PROGRESS is sent so that the final report equals the full byte count.
			if (done != reported)
				sendProgress(download, toPath, done, total);

			// The old file is removed only after the new copy is complete, so a failed or
			// cancelled overwrite leaves it in place.
			if (overwrite && target.exists())
				target.delete();
			// A failed rename goes to the catch block, which deletes the .part file and sends
			// ERROR.
			if (!partial.renameTo(target))
				throw new IOException("Unable to rename " + partial.getAbsolutePath());

			Intent finished = createBroadcast(DOWNLOADED, download);
			finished.putExtra(TO_PATH, target.getAbsolutePath());
			broadcastManager.sendBroadcast(finished);
		} catch (IOException e) {
			closeQuietly(out);
			out = null;
			// Any IOException removes the partial file. If the entry was flagged meanwhile, the
			// failure is reported as CANCELLED instead of ERROR.
			partial.delete();
			if (download.cancelled) {
				broadcastManager.sendBroadcast(createBroadcast(CANCELLED, download));
			} else {
				String message = e.getMessage();
				// A null message is replaced by the exception's toString so that ERROR always
				// carries text.
				sendError(download, message != null ? message : e.toString());
			}
		} finally {
			// Runs on every path, including the early return after a cancel, so the stream and the
			// connection are always released.
			closeQuietly(out);
			closeQuietly(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Close failures are ignored so that cleanup never replaces the outcome already reported.
	 */
	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
