/*
 * Holds a screen's track items and current index, plus descriptive fields that are carried over
 * from a template. advance, previous and shuffle move the current index according to the repeat
 * mode. Comparisons between playlists use a shared cache of uri sets, which ensureInitialized
 * clears. PlaylistExpander fills a list from parallel resource arrays, fetching M3U entries over
 * HTTP, and build copies the result into a plain Playlist with a timestamp. PlaylistLoader writes
 * a playlist's id, modes and tracks as JSON, and reads them back in two steps: load, then read.
 */
package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A screen's list of tracks with its play position and modes. PlaylistExpander builds one from a
 * screen's resource arrays, fetching the remote playlists among them; PlaylistLoader keeps it in an
 * app-private JSON file between runs.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * Only TRACK_ENDED lets ONE_TRACK repeat a track; MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The owner's class name; the key of the resource it was built from is name. */
    public String id;
    public String name;
    /** The asset folder that asset uris are relative to; null or empty for the assets' root. */
    public String folder;
    /** When the playlist was built, in ms: the loader measures the saved copy's age from it. */
    public long timestamp;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state when the playlist was last handed to it, kept by the screen. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Descriptive fields that the managers carry over from the screen's template into the expanded list.
    public String title, description, author, category, artwork, language, version, genre, coverImage, album, artist;
    public String folderPath, source, sourceType, sourceId;
    /**
     * These arrays are held by reference, so the copy constructor shares them with its source.
     */
    public String[] tags, titles, descriptions, types, files, trackTypes;

    /** The track sets of the playlists compared since ensureInitialized, each read once. */
    private static final Map<Playlist, Set<String>> comparedTracks = Collections.synchronizedMap(new WeakHashMap<Playlist, Set<String>>());

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current item, and getCurrentItem then gives null.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /** A copy of the other's fields; its items are copied into a new list. */
    Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        folder = other.folder;
        timestamp = other.timestamp;
        loadMode = other.loadMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        title = other.title;
        description = other.description;
        author = other.author;
        category = other.category;
        artwork = other.artwork;
        language = other.language;
        version = other.version;
        genre = other.genre;
        coverImage = other.coverImage;
        album = other.album;
        artist = other.artist;
        folderPath = other.folderPath;
        source = other.source;
        sourceType = other.sourceType;
        sourceId = other.sourceId;
        tags = other.tags;
        titles = other.titles;
        descriptions = other.descriptions;
        types = other.types;
        files = other.files;
        trackTypes = other.trackTypes;
        // The new list holds the same AudioItem objects; only the list itself is new.
        items.addAll(other.items);
        currentIndex = other.currentIndex;
    }

    /**
     * A list is expandable when one of its entries is a remote playlist: its content changes behind
     * the screen's back, so it is fetched by the playlist manager and refreshed daily.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // Only indexes present in both arrays are checked. For example, 5 types and 3 files check
        // types 0 to 2.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Whether the index is the current one: some actions apply only to the current track. */
    public boolean isCurrentIndex(int index) {
        // -1 matches no valid index, so no item is current until setCurrentIndex is called.
        return index == currentIndex;
    }

    /** The key of the track in the audio cache: its uri. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made here: any int is stored, and getItem turns an invalid index into
        // null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so indexOfUri(null) gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item. At the end of the list only ALL_TRACKS starts over; a track that ends
     * under ONE_TRACK stays current. Returns false when there is no next item.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Example with 3 items at index 2. ONE_TRACK on TRACK_ENDED stays at 2 and returns true,
        // while a MANUAL advance under ONE_TRACK returns false. OFF returns false and stays at 2,
        // and ALL_TRACKS wraps to 0. From -1, an advance goes to 0.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous item; from the first, only ALL_TRACKS goes round to the last. */
    public boolean previous() {
        // With ALL_TRACKS, going back from 0 or from -1 goes to the last item. Without it, both
        // return false and nothing moves.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Reorders the items at random; the current item stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current item, currentIndex keeps its old value; for example, -1 stays -1.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same collection: the same id and name and the same tracks, in any order. */
    public boolean isSameAs(Playlist other) {
        // Sets ignore order and repeats, so [a, b, a] and [b, a] count as the same. Each side's
        // set is read from the cache.
        return other != null && equal(id, other.id) && equal(name, other.name) && uris().equals(other.uris());
    }

    /** The same playlist: this one, or one of the same collection with its tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // The items are then compared pair by pair, so here count and order both matter.
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** This very list, which a shuffle of the other has already reordered. */
    public boolean isSameInstance(Playlist other) {
        // Identity only, unlike isSameAs and isEqualTo.
        return other == this;
    }

    /** Starts a round of comparisons: the track sets read in the last round are read anew. */
    public static void ensureInitialized() {
        comparedTracks.clear();
    }

    private Set<String> uris() {
        Set<String> uris = comparedTracks.get(this);
        if (uris == null) {
            uris = new HashSet<>();
            for (AudioItem item : items) {
                uris.add(item.uri);
            }
            comparedTracks.put(this, uris);
        }
        return uris;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        // The connection gets 15 s to connect and 15 s for each read. Any status other than 200
        // throws, which the expander records as a failure.
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
            }
            // readAll closes the stream, and disconnect runs in finally even when the status check
            // throws.
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole body is kept in memory and decoded only once it is complete, so a UTF-8
            // character split across two reads still decodes correctly.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a playlist: on the screen from its template fields, or in a manager from the four
     * resource arrays, where each remote playlist entry is fetched and replaced by its tracks. Cancel
     * stops it between entries; build then gives null, as it does after a failed fetch.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * These flags are volatile, so a cancel from another thread is seen by the running loop
         * and by build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            // The context's class name becomes the id, and name stays null.
            id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks named by four parallel string arrays, as long as the shortest. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started is never reset, so isPending is false from the first addTracks on.
            started = running = true;
            // Example: 4 files, 4 titles, 3 descriptions and 4 types give 3 tracks.
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            try {
                // Cancel is checked before each entry. An entry whose fetch has already begun
                // finishes the fetch, and its line loop then stops at the next line.
                for (int i = 0; i < count && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addRemotePlaylist(files[i], titles[i], descriptions[i]);
                    } else {
                        // super.items is this expander's own list, which build later copies.
                        super.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // One failed fetch stops the loop and sets failed, so build gives null even for
                // the tracks already added.
                e.printStackTrace();
                failed = true;
            } finally {
                // running is cleared on every exit, whether the loop ended, was cancelled or
                // failed.
                running = false;
            }
            return this;
        }

        /** An M3U list: each line not starting with # is a track, titled by the #EXTINF line before it. */
        private void addRemotePlaylist(String address, String title, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new java.io.StringReader(fetch(address)));
            String trackTitle = null;
            for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                line = line.trim();
                // "#EXTINF:123,Song" gives the title "Song". The title is kept until the next
                // track line uses it.
                if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    trackTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // A relative line such as "a.mp3" resolves against the playlist's own address
                    // and replaces its last path segment; an absolute address is kept as it is.
                    String uri = new URL(new URL(address), line).toString();
                    // A track without its own #EXTINF line gets the entry's title. The pending
                    // title is cleared so that it applies to one track only.
                    super.items.add(new AudioItem(uri, trackTitle != null ? trackTitle : title, description, AudioItem.TrackType.REMOTE));
                    trackTitle = null;
                }
            }
        }

        public Playlist build() {
            // A cancel made after addTracks has finished still makes build give null.
            if (cancelled || failed) {
                return null;
            }
            // build returns a copy, so later additions to the expander don't reach the built
            // playlist.
            Playlist playlist = new Playlist(this);
            // The time is set on the copy, so each build has its own timestamp.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. A load first reads the file and
     * its timestamp; read then builds the playlist. A manager cancels a load by setting state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED state set from another thread is seen by load.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded copy was built, in ms. */
        long timestamp;
        /**
         * Null for the loader made without arguments; that loader can load and read, but not save.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, and IOException when it can't be read. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                json = new JSONObject(readAll(context.openFileInput(fileName)));
                // A missing timestamp key throws JSONException, which is turned into an
                // IOException below.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A CANCELLED state set while the file was being read is kept; DONE is set only when
            // no cancel came in.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist that load read. */
        public Playlist read(Context context) throws IOException {
            // read must follow a successful load, because json is set only there.
            try {
                Playlist loaded = new Playlist();
                // JSONObject.put with a null value leaves the key out, and optString with a null
                // default brings it back as null, so a null id, name or folder comes back as null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.timestamp = timestamp;
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // turns it into an IOException.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    // A track saved without a file name gets its uri as its file name.
                    item.fileName = track.optString("fileName", item.uri);
                    loaded.items.add(item);
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor; a cancel does not stop it. */
        public void save(Context context, String fileName) throws IOException {
            // This RUNNING, and the DONE that follows, overwrite any CANCELLED state set during
            // the write.
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                // A playlist that was never built has timestamp 0, so it is stamped with the save
                // time and a later load treats it as new.
                out.put("timestamp", playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis());
                out.put("loadMode", playlist.loadMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("fileName", item.fileName).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name()));
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces the file's earlier content, and the stream is closed
                // before DONE is set.
                try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    // Written as UTF-8, the same charset readAll decodes with.
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
