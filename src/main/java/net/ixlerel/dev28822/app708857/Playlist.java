package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and a repeat mode.
 * Built from a screen's four track arrays by a {@link PlaylistExpander}, written to and read from
 * a JSON file by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist comes from: built by the app from the screen's arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves to the next track: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner's class name: what {@link #isSamePlaylist} compares. */
    public String id;
    public String title;
    /** Asset sub-folder of the asset tracks; empty for the assets' root. */
    public String folder = "";
    public String description;
    public String author;
    public String imageUrl;
    public String album;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor is kept as is; order always has the same length.
     */
    private final List<AudioItem> items;
    /** Play order: the item indexes in the order they are played. */
    private int[] order;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // Starts as the item order: 0, 1, 2, ...
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Nothing is kept between comparisons; kept for the players that call it first. */
    public static void prepare() {
    }

    /**
     * True when the screen's list holds an entry that the playlist manager has to expand (a
     * remote M3U playlist), so the list is loaded from its saved file or expanded there.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // The two arrays are walked in step, so entries past the shorter one are ignored.
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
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

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameAs, not equals, and returns the first match.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list (by its owner's id), whatever its tracks and order. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same places. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compared by position, so the same tracks in another order do not match.
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both lists play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the tracks at each play position, whatever either list's shuffle mode.
        if (other == null || other.order.length != order.length) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Every index but the current one is shuffled, then the current one is put first, so
        // playback goes on from it.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, new Random());
        // With no current track the whole list is shuffled.
        if (currentIndex != -1) {
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * The current track's place in play order, or -1 when there is none; next() then starts at
     * place 0 and previous() at the last.
     */
    private int orderPosition() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int atOrderPosition(int position) {
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
    }

    /**
     * Moves to the next track in play order. At the end of a finished track, ONE_TRACK stays on
     * it and OFF stops after the last one; otherwise the list wraps round. Returns false when
     * there is no next track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only at the end of a track with a current track; a manual next still
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = orderPosition() + 1;
        // With 3 tracks and the current one at place 2, the new place is 3: a finished track with
        // repeat OFF stops there, and anything else wraps to place 0.
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                // The current track stays unchanged when this returns false.
                return false;
            }
            position = 0;
        }
        currentIndex = atOrderPosition(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping round at the first. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = orderPosition() - 1;
        // Going back ignores the repeat mode and always wraps.
        currentIndex = atOrderPosition(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Builds a playlist from a screen's track arrays. The managers give it the id and title of
     * the list it replaces; the players give it their context and set the fields.
     */
    public static class PlaylistExpander {
        public String ownerClassName;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String album;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that another thread can poll these or cancel while expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when an M3U list could not be read; build() then returns null.
         */
        private boolean failed;

        /**
         * The context is not kept; ownerClassName and name stay null until set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry of the four parallel arrays; a PLAYLIST entry adds the tracks
         * of the M3U list at its URL.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // A cancel stops at the next entry, and the tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // The other arrays may be shorter than files: a missing title or description
                    // becomes null, and a missing type is passed to fromName as null.
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The entry's title is not used; each track of the list takes its #EXTINF
                        // title or its URL.
                        addM3u(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // running goes false on every path while started stays true, so isPending is false
                // from then on.
                running = false;
            }
            return this;
        }

        private void addM3u(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                // Cancel is checked on every line, so a long list can stop part way.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Takes the text after the first comma: "#EXTINF:123,Artist - Song" gives
                        // "Artist - Song". With no comma, indexOf is -1 and the whole line is
                        // kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's URL; absolute ones stay as
                        // they are.
                        String entry = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(entry, title != null ? title : entry, description, AudioItem.TrackType.URL));
                        // An #EXTINF title applies only to the next entry.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a list entry could not be read. */
        public Playlist build() {
            if (failed) {
                // A cancelled expansion is not a failure; it builds with the tracks read so far.
                return null;
            }
            // The items are copied, so a later expand does not change a built playlist.
            Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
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
     * Reads a playlist from, or writes it to, a JSON file in the app's private files. The file
     * holds the time it was saved, which the managers use to refuse a stale list.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch; read after {@link #load}. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by load once the file parses as JSON; getPlaylist needs a load that has finished.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // state is already RUNNING if the file cannot be opened.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Cancel is checked between 4 KB reads; a cancelled load returns without setting
                // json or timestamp.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // The whole file is decoded as UTF-8 at once, the same charset save() writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp fails the load.
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist getPlaylist(Context context) {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // A missing uri, title or other text field gives null, but a missing or
                    // unknown type fails the whole list.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
                p.folder = json.optString("folder", "");
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.album = json.optString("album", null);
                // A list saved without a source reads back with a null source.
                p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                // shuffleMode and repeatMode are required; a missing or unknown value fails the
                // load.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Needs the playlist given to the constructor; the no-argument loader is only for
                // reading.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The save time, read back by load as timestamp.
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("album", playlist.album)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are marked FAILED and rethrown as IOException; I/O errors from
                // writing leave the state at RUNNING.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
