/*
 * Queues download requests from start commands and runs them one after another on a single worker
 * thread, announcing each stage as a local broadcast. On the main thread, onStartCommand appends
 * each request and posts one downloadNext job for it; on a CANCEL it drops matching waiting
 * requests or flags the running one. The queue lock guards the queue, runningUri and lastStartId,
 * which both threads share. The service stops itself by the latest start id once nothing waits or
 * runs.
 */
package com.belrelix.smhamobeka;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file at a time from FROM_URI to TO_PATH. Each request gets DOWNLOADING, PROGRESS
 * updates and exactly one of DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 * A CANCEL request is handled at once, whether its download runs or waits.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.belrelix.smhamobeka.extra.";
    private static final String BROADCAST = "com.belrelix.smhamobeka.FileDownloader.broadcast.";

    /**
     * A cancelled request leaves its posted job behind, so a job may poll null and only run the
     * stop check.
     */
    private final LinkedList<Intent> queue = new LinkedList<>();

    private ExecutorService worker;

    /** Guarded by queue, like lastStartId. */
    private String runningUri;

    /**
     * Written on the main thread and read by the worker's copy loop without the lock, hence
     * volatile; the loop sees it before its next read.
     */
    private volatile boolean cancelRunning;

    /**
     * stopSelf(id) stops only if id is the newest start id, so a request arriving after the check
     * keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients start it with intents and never bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            lastStartId = startId;
            // Any action other than CANCEL is a download request.
            if (!"com.belrelix.smhamobeka.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                queue.add(intent);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadNext();
                    }
                });
                return START_NOT_STICKY;
            }
            // A CANCEL without FROM_URI matches nothing and only runs the stop check.
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
                Intent request = it.next();
                if (uri != null && uri.equals(request.getStringExtra(EXTRA + "FROM_URI"))) {
                    it.remove();
                    send(reply("CANCELLED", request));
                }
            }
            // The worker sends CANCELLED for the running download itself, after its loop stops.
            if (uri != null && uri.equals(runningUri)) {
                cancelRunning = true;
            }
            else if (runningUri == null && queue.isEmpty()) {
                // Without this, a CANCEL start on an idle service would leave it running.
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    private void downloadNext() {
        Intent request;
        synchronized (queue) {
            request = queue.poll();
            runningUri = request != null ? request.getStringExtra(EXTRA + "FROM_URI") : null;
            // Reset under the lock so a flag set for an earlier download does not stop this one.
            cancelRunning = false;
        }
        if (request != null) {
            download(request);
        }
        synchronized (queue) {
            runningUri = null;
            if (queue.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to a ".part" file that is renamed only after a complete read, so a failed or
        // cancelled download leaves nothing at TO_PATH.
        File part = new File(target.getPath() + ".part");
        send(reply("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes: 206 / 100 is 2; 304 gives 3 and is an error.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives "".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // -1 when the server sends no length; receivers get it as is.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always report; after that, at most one PROGRESS
            // per 500 ms, so the last bytes may go unreported before DOWNLOADED.
            long reported = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                for (int n; !cancelRunning && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= 500) {
                        reported = now;
                        send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelRunning) {
                part.delete();
                send(reply("CANCELLED", request));
                return;
            }
            // An existing file at TO_PATH is replaced.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            send(reply("DOWNLOADED", request));
        } catch (IOException | RuntimeException e) {
            part.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(String event, Intent request) {
        // The reply carries every extra of the request, so receivers can tell requests apart by
        // FROM_URI or their own keys.
        return new Intent(BROADCAST + event).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
