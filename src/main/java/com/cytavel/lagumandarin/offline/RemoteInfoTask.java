/*
 * Runs as an InfoLoadTask that requests a stream server's status page in doInBackground and passes
 * the parsed result to deliver. The address and error code are kept in fields so deliver can
 * report which stream failed and why. A task built with only a Runnable keeps no listener, so its
 * deliver reports nothing.
 */
package com.cytavel.lagumandarin.offline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's server and hands back what it tells as a
 * DownloadResult. A failure reaches the listener's onError with the stream's address and a code:
 * -1 the server can't be reached, -2 it answered with an HTTP error, -3 its page is not a status page;
 * then its onResult with DownloadResult.empty(), so the track info shows without server data.
 */
public class RemoteInfoTask extends InfoLoadTask<String, DownloadResult> {

    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String address, int code);
    }

    static final int UNREACHABLE = -1;
    static final int HTTP_ERROR = -2;
    static final int NOT_A_STATUS_PAGE = -3;

    private final DownloadListener listener;
    private String address;
    private int errorCode;

    public RemoteInfoTask(DownloadListener listener) {
        super(null);
        this.listener = listener;
    }

    public RemoteInfoTask(Runnable done) {
        super(done);
        this.listener = null;
    }

    @Override
    protected DownloadResult doInBackground(String... addresses) {
        address = addresses[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(address);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer their status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = HTTP_ERROR;
                return null;
            }
            // A null parse result keeps NOT_A_STATUS_PAGE, which deliver turns into onError
            // followed by an empty result.
            DownloadResult result = DownloadResult.parse(Playlist.readAll(connection.getInputStream()));
            if (result == null) {
                errorCode = NOT_A_STATUS_PAGE;
            }
            return result;
        } catch (IOException e) {
            errorCode = UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    void deliver(DownloadResult result) {
        if (listener == null) {
            return;
        }
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(address, errorCode);
            listener.onResult(DownloadResult.empty());
        }
    }
}
