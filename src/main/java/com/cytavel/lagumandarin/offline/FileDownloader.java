/*
 * Each request intent runs in turn on the IntentService worker thread. A cancel is recorded at
 * once, on the main thread, in onStartCommand; it is checked before the download starts and again
 * after every read. Every broadcast goes through LocalBroadcastManager and carries a copy of the
 * request's extras, so receivers can match it by FROM_URI and TO_PATH. A file appears at TO_PATH
 * only when the completed .part file is renamed to it, so a partial file is never found under that
 * name.
 */
package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a track for the audio cache service, one at a time: FROM_URI over HTTP into a
 * temporary file beside TO_PATH, renamed to TO_PATH when complete. It reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel intents carry only FROM_URI. They reach onHandleIntent too, which ignores them.
     */
    static final String ACTION_CANCEL = "com.cytavel.lagumandarin.offline.FileDownloader.action.CANCEL";
    /**
     * Prefix of the broadcast actions, followed by the state name, as in the action ending in
     * PROGRESS.
     */
    private static final String BROADCAST = "com.cytavel.lagumandarin.offline.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, so requests and replies use the same keys.
     */
    private static final String EXTRA = "com.cytavel.lagumandarin.offline.extra.";

    /** Uris whose download is to stop; written on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel arrives, so it reaches a download in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a uri that is not downloading stays in the set, and it cancels the next
            // request for that uri when that request comes up.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // Calling super queues the intent, so onHandleIntent still receives it in order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // remove both tests for the mark and clears it, so one cancel stops exactly one download.
        if (cancelled.remove(fromUri)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        File target = new File(toPath);
        // An existing target counts as downloaded unless OVERWRITE is set, and nothing is fetched.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        // The temporary file sits in the target's directory, so the final step is a rename within
        // that directory.
        File temporary = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The connection gets 15 s to connect and 30 s for each read. A timeout raises
            // IOException and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 ends as ERROR, with the code and the server's message in
            // the text.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Each refused type is matched as a prefix of the lower-cased Content-Type, so "text/"
            // refuses "text/html; charset=utf-8". Entries in the list must themselves be lower
            // case to match.
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException("Refused content type " + type);
                    }
                }
            }
            // TO_PATH must include a directory, because getParentFile is null for a bare file
            // name.
            target.getParentFile().mkdirs();
            // getContentLength is -1 when the server sends no length, and receivers get -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLength(), done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read, so a cancel takes effect within one 64 KiB buffer
                    // or one read timeout. The .part file is removed first.
                    if (cancelled.remove(fromUri)) {
                        temporary.delete();
                        send(reply(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast is sent per read, carrying the running total. For
                    // example, after reads of 65536 and 1000 bytes, PROGRESS_BYTES is 66536.
                    send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // A failed rename becomes an IOException, so the catch below deletes the .part file
            // and sends ERROR.
            if (!temporary.renameTo(target)) {
                throw new IOException("Unable to move the download to " + toPath);
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Any failure drops the partial file, so the next attempt starts from an empty file.
            temporary.delete();
            // String.valueOf turns a null message into the text "null", so ERROR_MESSAGE is never
            // null.
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            // Runs on every exit from the try, including the cancel return inside the read loop.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast that echoes the request's extras, so the service knows which download and cache file it is for. */
    private static Intent reply(Intent request, String name) {
        // putExtras copies every request extra, such as OVERWRITE and ACCEPT_HEADER. Extras added
        // afterwards, such as PROGRESS_BYTES, sit beside them.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
