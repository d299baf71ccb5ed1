package com.DalraTra.MillionWallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one download at a time, asking for
 * ACCEPT_HEADER and refusing an answer of one of the UNACCEPTABLE_MIME_TYPES. Broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with every extra of the request. The CANCEL action (FROM_URI, TIMESTAMP)
 * stops the downloads of that address that were requested at or before TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.DalraTra.MillionWallpapers.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.DalraTra.MillionWallpapers.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.DalraTra.MillionWallpapers.extra.TIMESTAMP";

    /**
     * The latest cancel time of each address.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread while onHandleIntent runs on the worker thread, hence the concurrent
     * map.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so it reaches the download running now; the queued cancel
        // intent itself does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel covers every request of that address made until now.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // super queues the intent for the single worker thread; the service stops itself once the
        // queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.TO_PATH"));
        // A request cancelled before it starts broadcasts only CANCELLED, no DOWNLOADING.
        boolean cancelled = isCancelled(intent);
        String error = null;
        if (!cancelled) {
            send(reply(intent, "DOWNLOADING"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
                // 30 s to connect and 30 s per read; a timeout is an IOException and ends in
                // ERROR.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra("com.DalraTra.MillionWallpapers.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String mimeType = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.DalraTra.MillionWallpapers.extra.UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK) {
                    error = getString(R.string.download_http_error, code, connection.getResponseMessage());
                } else if (mimeType != null && refused != null
                        && refused.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    error = getString(R.string.download_unacceptable_type, mimeType);
                } else {
                    // A cancel can arrive mid-download, so copy's result replaces the earlier
                    // check.
                    cancelled = copy(connection, file, intent);
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (cancelled || error != null) {
            // On cancel or error the file at TO_PATH is deleted whether or not anything was
            // written.
            file.delete();
        }
        if (cancelled) {
            send(reply(intent, "CANCELLED"));
        } else if (error != null) {
            send(reply(intent, "ERROR").putExtra("com.DalraTra.MillionWallpapers.extra.ERROR_MESSAGE", error));
        } else {
            send(reply(intent, "DOWNLOADED"));
        }
    }

    /**
     * Writes the answer to file, reporting progress at most twice a second. Returns true when the
     * download was cancelled on the way.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        // getContentLength is -1 when the length is unknown (or above the int range); TOTAL_BYTES
        // is then 0.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Starting at 0 makes the first chunk report at once, since uptime is far past 500 ms.
        long lastReport = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int count; (count = in.read(buffer)) != -1; ) {
                // Checked before each write, so a cancel stops the copy within one 16 KB read.
                if (isCancelled(request)) {
                    return true;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.uptimeMillis();
                // At most one PROGRESS per 500 ms, so the last one may show less than total;
                // DOWNLOADED follows.
                if (now - lastReport >= 500) {
                    lastReport = now;
                    send(reply(request, "PROGRESS")
                            .putExtra("com.DalraTra.MillionWallpapers.extra.PROGRESS_BYTES", done)
                            .putExtra("com.DalraTra.MillionWallpapers.extra.TOTAL_BYTES", total));
                }
            }
        }
        return false;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as time 0, so any cancel of its address stops it;
        // requests made after the cancel time are not affected.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    private Intent reply(Intent request, String event) {
        Intent broadcast = new Intent("com.DalraTra.MillionWallpapers.FileDownloader.broadcast." + event);
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of the
        // intent must be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied so a receiver can tell which request a reply belongs to.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
