/*
 * Launches each screen and checks its list and, on screens that have it, the Track info dialog. A
 * parameter row gives the screen and the string ids of the two headings that differ between
 * screens, or 0 and 0 for a screen without track info; the track-info tests check for that and
 * return early. For the dialog, a row's context menu is built into a RowMenu and its item is
 * handed to the activity. The activity shows a progress dialog, then an AlertDialog whose visible
 * texts are collected in tree order. AppHost's runUntil waits for each asynchronous step.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The screens that only list their playlist, and those of them that show each row's track info through their callback files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Audio545291 labels its tag slot year and its status slot shoutcast; the others use genre
        // with comment, or genre with notes.
        return Arrays.asList(new Object[][] {
            {Audio545291.class, R.string.track_info_year, R.string.track_info_shoutcast},
            {Audio545295.class, R.string.track_info_genre, R.string.track_info_comment},
            {Audioplayer_1582784999_faf4796e6f.class, R.string.track_info_genre, R.string.track_info_comment},
            {Audioplayer_1608097825_e13a7d3c83.class, R.string.track_info_genre, R.string.track_info_comment},
            {Audioplayer_1582784054_8c29399aa6.class, R.string.track_info_genre, R.string.track_info_comment},
            {AudioPlayer.class, R.string.track_info_genre, R.string.track_info_notes},
            {Audioplayer_1582778751_1a0c6072ec.class, 0, 0},
            {Audioplayer_1582784329_5ab2cb8707.class, 0, 0},
        });
    }

    private final Class<? extends PlaylistScreen> screen;
    /** The headings of the tag slot and of the slot that shows a status page's lines; 0 on a screen without track info. */
    private final int tagHeading;
    private final int statusHeading;
    private final AppHost host = new AppHost();
    private PlaylistScreen activity;

    public PlaylistScreenTest(Class<? extends PlaylistScreen> screen, int tagHeading, int statusHeading) {
        this.screen = screen;
        this.tagHeading = tagHeading;
        this.statusHeading = statusHeading;
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Resource names are built from the screen's simple name, so array("titles") on Audio545291
     * reads Audio545291_track_titles.
     */
    private String[] array(String name) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen.getSimpleName() + "_track_" + name, "array", activity.getPackageName()));
    }

    private void launch() throws InterruptedException {
        // setup() creates, starts and resumes a new activity; the wait ends once the first row is
        // bound.
        activity = Robolectric.buildActivity(screen).setup().get();
        host.runUntil(() -> rows().getChildCount() > 0);
    }

    private void showTracks(String[] uris, String type) throws InterruptedException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen.getName(), "test");
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        // Each uri also serves as its title, descriptions are left null and every track gets the
        // same type.
        expander.addTracks(uris, uris, new String[uris.length], types);
        activity.playlist = expander.build();
        ((PlaylistAdapter) rows().getAdapter()).setPlaylist(activity.playlist);
        host.runUntil(() -> rows().getChildCount() == uris.length);
    }

    /** Whether the screen offers track info; a screen that only lists its playlist has no row menu. */
    private boolean offersTrackInfo() throws InterruptedException {
        launch();
        if (tagHeading == 0) {
            // A screen without track info must add nothing to the row's menu.
            RowMenu menu = new RowMenu(activity);
            View view = rows().getChildAt(0);
            ((PlaylistAdapter.RowHolder) rows().getChildViewHolder(view)).onCreateContextMenu(menu, view, null);
            assertEquals(0, menu.size());
        }
        return tagHeading != 0;
    }

    /** Chooses Track info in the row's menu and returns the texts of dialog 2, each heading followed by its field. */
    private List<String> trackInfo(int row) throws InterruptedException {
        // Cleared so that the latest dialog is one opened by this call.
        ShadowDialog.reset();
        RowMenu menu = new RowMenu(activity);
        View view = rows().getChildAt(row);
        ((PlaylistAdapter.RowHolder) rows().getChildViewHolder(view)).onCreateContextMenu(menu, view, null);
        assertEquals(1, menu.size());
        activity.onContextItemSelected(menu.group(6));
        // The progress dialog shows while the info is fetched, and the wait lasts until the
        // AlertDialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Once the result is shown, the activity no longer holds dialog 3.
        assertNull(shadowOf(activity).getDialogById(3));
        List<String> texts = new ArrayList<>();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only visible TextViews count, buttons among them. Other groups are searched depth first,
        // so a heading comes just before its field.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void assertField(List<String> texts, int heading, String value) {
        // The field is the text right after its heading; a missing heading fails and prints the
        // full list.
        int at = texts.indexOf(activity.getString(heading));
        assertTrue(texts + " has no " + activity.getString(heading), at >= 0);
        assertEquals(value, texts.get(at + 1));
    }

    @Test
    public void listsTheManagersPlaylistExpandedFromTheArraysAndThenItsSavedCopy() throws Exception {
        launch();
        String[] titles = array("titles");
        // There is one row per entry of the screen's titles array.
        assertEquals(titles.length, rows().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        if (screen == AudioPlayer.class) {
            // no manager of its own: the list is built from the screen's arrays
            return;
        }
        // The manager saves its playlist under the screen's name, and the wait shows that the file
        // gets written.
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(host.runUntil(saved::exists));

        // Overwrites the saved file with a single track, so the second launch must list that copy
        // instead of the arrays.
        Playlist.PlaylistExpander copy = new Playlist.PlaylistExpander(screen.getName(), "saved");
        copy.addTracks(new String[] {"saved.wav"}, new String[] {"The saved copy"}, new String[] {""}, new String[] {"asset"});
        new Playlist.PlaylistLoader(copy.build()).save(activity, saved.getName());
        launch();
        assertEquals("The saved copy", ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(1, rows().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsUnderTheirHeadingsOrItsOwnFieldsWhenItCantBeOpened() throws Exception {
        if (!offersTrackInfo()) {
            return;
        }
        // The same transform as in the task test: the source key depends on the asset's start
        // offset, so the tags registered here reach the retriever for this asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = activity.getAssets().openFd(array("files")[0]);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagu Mandarin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Spoken word");

        List<String> texts = trackInfo(0);
        assertField(texts, R.string.track_info_title, array("titles")[0]);
        assertField(texts, R.string.track_info_artist, "Lagu Mandarin");
        // The screen's tag slot shows the year on Audio545291 and the genre on the others.
        assertField(texts, tagHeading, tagHeading == R.string.track_info_year ? "2021" : "Spoken word");

        // An asset that does not exist cannot be opened, so the dialog falls back to the track's
        // own fields, whose title is the uri.
        showTracks(new String[] {"Audio545291/missing.wav"}, "asset");
        assertField(trackInfo(0), R.string.track_info_title, "Audio545291/missing.wav");
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPageOrOnceItFailedTheTracksOwnFields() throws Exception {
        // Counts requests in an array element, which the handler lambda can change.
        int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only the first request gets a status page, with bitrate 64 and the title "Now on
            // air"; every later request gets a page without one.
            byte[] page = (requests[0]++ == 0 ? "<body>3,1,9,50,2,64,Now on air</body>" : "<html>no status here</html>").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            if (!offersTrackInfo()) {
                return;
            }
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
            showTracks(new String[] {stream}, "live");
            List<String> texts = trackInfo(0);
            // The title field joins the stream address and the page's title with a blank line
            // between them.
            assertField(texts, R.string.track_info_title, stream + "\n\nNow on air");
            // The status slot includes the bitrate line formatted from metadata_bitrate with 64.
            assertTrue(texts.get(texts.indexOf(activity.getString(statusHeading)) + 1).contains(activity.getString(R.string.metadata_bitrate, 64)));

            // The second open's request gets no status line and fails, and the third open fetches
            // nothing. Both show only the track's own title and no status heading.
            for (int i = 0; i < 2; i++) {
                texts = trackInfo(0);
                assertField(texts, R.string.track_info_title, stream);
                assertEquals(-1, texts.indexOf(activity.getString(statusHeading)));
            }
            // Two requests in all: after the failure the page is not asked for again for this
            // stream.
            assertEquals(2, requests[0]);
        } finally {
            // Placed in finally, so an early return or a failed assertion still stops the server.
            server.stop(0);
        }
    }

    @Test
    public void dialog3WithoutAnItemEndsInTheFailureToast() throws Exception {
        if (!offersTrackInfo()) {
            return;
        }
        // Dialog 3 is shown with no row chosen, so there is no item to fetch info for.
        activity.showDialog(3);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Once the failure is reported, dialog 3 is removed.
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
