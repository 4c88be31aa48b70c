/*
 * Adds a track info entry to the playlist screen's context menu and runs each lookup through two
 * managed dialogs. Choosing the entry stores the item and shows progress dialog 3. Preparing that
 * dialog starts a background task picked by the item's kind, with listeners made by the abstract
 * factories, and dialog 2 later renders what trackInfoFields holds. The pending item and task are
 * shared fields cleared by endTrackInfoRequest, and the shown fields and scroll offset survive
 * recreation through the saved bundle.
 */
package com.cytavel.lagumandarin.offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen that also shows each row's track info, through the screen's own callback files
 * as the four player screens do: dialog 3 shows while the request runs (a live stream's status page,
 * or an asset's or a file's tags), then dialog 2 shows the six fields that the files filled, each
 * under its heading. A screen's files call it under their own names for the same steps.
 */
public abstract class TrackInfoScreen extends PlaylistScreen {
    /**
     * Created with the activity, so its runnables run on the main thread after the current dialog
     * preparation has returned.
     */
    private final Handler handler = new Handler();
    /** The headings of the six fields, in the order of trackInfoFields. */
    private final int[] headings;
    /**
     * Set just before showDialog(3) and read when that dialog is prepared; it is not saved, so it
     * is null after the screen is recreated.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, if any; it is cancelled when dialog 3 is cancelled or the screen is
     * destroyed.
     */
    InfoLoadTask<?, ?> trackInfoTask;
    /** The fields dialog 2 shows, kept for a dialog that is restored after the screen is recreated. */
    private String[] shownTrackInfo;
    /**
     * The scroll offset applied the next time dialog 2 is prepared; restored from the bundle and
     * zeroed by resetTrackInfoScroll.
     */
    private int trackInfoScrollY;
    /**
     * Created with dialog 2 and null before that; its only child is the LinearLayout of fields.
     */
    private ScrollView trackInfoView;

    /**
     * The heading ids keep the given order, so there must be at least as many as trackInfoFields
     * returns.
     */
    TrackInfoScreen(String managerPrefix, Class<? extends Service> manager, int files, int titles, int descriptions, int types, int... headings) {
        super(managerPrefix, manager, files, titles, descriptions, types);
        this.headings = headings;
    }

    /** The listener of a live stream's status page. */
    abstract RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item);

    /** The listener of an asset's or a file's tags. */
    abstract TrackInfoListener newTagsListener(AudioItem item);

    /** Shows the item's own fields when its asset can't be opened. */
    abstract Runnable newFallback(AudioItem item);

    /** Closes dialog 3 with a toast when there is no item to look up. */
    abstract Runnable newFailure();

    /** The address whose status page last failed as not reachable or not a status page. */
    abstract String lastFailedAddress();

    /** The six fields the files filled: title, artist, album, a tag, the server's lines or a comment, and a description or file name; null until they are filled. */
    abstract String[] trackInfoFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            shownTrackInfo = savedInstanceState.getStringArray("TrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("TrackInfo", shownTrackInfo);
        // The live scroll position is saved when dialog 2 exists, otherwise 0.
        outState.putInt("TrackInfoScrollY", trackInfoView != null ? trackInfoView.getScrollY() : 0);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // A lookup still in flight is cancelled as the screen is destroyed, just as the
            // progress dialog's cancel does for the user.
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the entry, and the row position is stored as the item id so
            // onContextItemSelected can look the item up again.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        // Items from other groups, or for a row that no longer exists, go on to the playlist
        // screen.
        if (menuItem.getGroupId() != 6 || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // onPrepareDialog picks the item up and starts the request.
        gettingTrackInfoItem = item;
        showDialog(3);
        return true;
    }

    /** The request is over: a cancel no longer has a task to stop. */
    void endTrackInfoRequest() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** A new track info dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The track's title, followed by the stream's current song when its status page tells one. */
    String statusPageTitle(AudioItem item, DownloadResult result) {
        // DownloadResult.empty() is compared by identity, so only that shared instance counts as
        // no data; a null result also gives no song.
        String song = result != null && result != DownloadResult.empty() ? result.getStreamTitle() : "";
        // For example, title Radio and stream title Song A give Radio, a blank line, then Song A.
        return song.length() > 0 ? item.title + "\n\n" + song : item.title;
    }

    /** What the stream's status page tells, a line each; empty without server data. */
    String statusPageLines(DownloadResult result) {
        if (result == null || result == DownloadResult.empty()) {
            return "";
        }
        // Any non-zero status picks the online string; the listeners line carries both the current
        // and the unique counts.
        return getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + "\n"
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, result.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, result.bitrate);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in a field so showTrackInfoFields can refill it and onSaveInstanceState can
            // read its scroll.
            trackInfoView = new ScrollView(this);
            LinearLayout fields = new LinearLayout(this);
            fields.setOrientation(LinearLayout.VERTICAL);
            fields.setPadding(48, 24, 48, 24);
            trackInfoView.addView(fields);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    endTrackInfoRequest();
                    // Removing rather than dismissing drops the managed dialog, so a recreated
                    // screen does not bring it back.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including when the activity restores one after
        // recreation, so both branches must cope with that.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            showTrackInfoFields();
        } else if (id == 3) {
            startTrackInfoRequest();
        }
    }

    /** Fills dialog 2 with each field that is not empty, under its heading. */
    private void showTrackInfoFields() {
        String[] filled = trackInfoFields();
        // After recreation the fields may not be filled yet, so the copy restored from the bundle
        // shows instead.
        if (filled != null) {
            shownTrackInfo = filled;
        }
        // Relies on onCreateDialog(2) having made the LinearLayout the scroll view's only child.
        LinearLayout fields = (LinearLayout) trackInfoView.getChildAt(0);
        fields.removeAllViews();
        for (int i = 0; shownTrackInfo != null && i < shownTrackInfo.length; i++) {
            // Null or empty fields are skipped together with their heading; for fields {Title,
            // empty, null, ...} only the first heading and its text appear.
            if (shownTrackInfo[i] != null && shownTrackInfo[i].length() > 0) {
                TextView heading = new TextView(this);
                // Heading i belongs to field i, as the constructor's order requires.
                heading.setText(headings[i]);
                heading.setTypeface(null, Typeface.BOLD);
                heading.setPadding(0, 16, 0, 0);
                fields.addView(heading);
                TextView text = new TextView(this);
                text.setText(shownTrackInfo[i]);
                fields.addView(text);
            }
        }
        // The scroll waits for the dialog's layout, which would clamp it to zero.
        final int scrollY = trackInfoScrollY;
        trackInfoView.post(new Runnable() {
            @Override
            public void run() {
                trackInfoView.scrollTo(0, scrollY);
            }
        });
    }

    /**
     * Starts the request for the item that dialog 3 was shown for. What ends it without a request
     * is posted, because dialog 3 is still being prepared.
     */
    private void startTrackInfoRequest() {
        final AudioItem item = gettingTrackInfoItem;
        if (item == null) {
            // Happens when dialog 3 is restored after recreation, because the pending item is not
            // saved.
            handler.post(newFailure());
        } else if (item.trackType.isLiveStream()) {
            // A null address, or the one that failed last, skips the network request.
            if (item.uri != null && !item.uri.equals(lastFailedAddress())) {
                RemoteInfoTask task = new RemoteInfoTask(newStatusPageListener(item));
                // Stored before execute so that a cancel can reach the task at once.
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                // The last request for this stream failed: the track's own fields show.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result makes statusPageTitle give the bare title and
                        // statusPageLines an empty string.
                        newStatusPageListener(item).onResult(DownloadResult.empty());
                    }
                });
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(newTagsListener(item));
            try {
                String folder = playlist.folder;
                // Without a playlist folder the item's uri is the asset path; otherwise it is
                // joined below the folder, so folder music and uri a.mp3 give music/a.mp3.
                task.execute(getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri));
                // Set only once openFd has succeeded; on failure endTrackInfoRequest clears the
                // task instead.
                trackInfoTask = task;
            } catch (IOException e) {
                endTrackInfoRequest();
                handler.post(newFallback(item));
            }
        } else {
            FileInfoTask task = new FileInfoTask(newTagsListener(item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }
}
