/*
 * Holds one screen's tracks and moves through them in list order or in a shuffled permutation,
 * following the repeat mode. PlaylistExpander turns a screen's parallel string arrays into a
 * Playlist. While doing so it fetches and parses remote M3U or PLS files on the calling thread.
 * PlaylistLoader writes a Playlist to app-private storage as JSON through toJson and reads it back
 * through fromJson. The item list is fixed once constructed, so after that only currentIndex, the
 * order and the header fields change. Both helpers report a phase that goes from pending to
 * running to finished, and both can be cancelled from another thread while they run.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode. It is built
 * from a screen's resource arrays by {@link PlaylistExpander} and stored as JSON by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * One generator is shared by every playlist's shuffle(), so successive shuffles draw from the
     * same sequence.
     */
    private static final Random RANDOM = new Random();

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * AUTOMATIC: remote playlist entries are replaced by their entries when the playlist is built.
     * MANUAL: they are kept as they are.
     */
    public enum ExpandMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * What moves to the next track: the user (MANUAL) or the end of the current track (AUTOMATIC).
     */
    public enum Trigger {
        MANUAL,
        AUTOMATIC
    }

    /** Where an expander or a loader is in its one run. */
    private enum Phase {
        PENDING,
        RUNNING,
        FINISHED
    }

    /** Identity of the playlist: the class name of the screen it belongs to. */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artworkPath;
    public String link;
    public String userHomePage;
    /** Folder under the APK assets that asset tracks are relative to. */
    public String assetFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by toJson, so a playlist read back by fromJson always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Copied by the constructor and never added to or removed from, which keeps order.length equal
     * to size().
     */
    private final List<AudioItem> items;
    /** Play order in shuffle mode: a permutation of the item indexes. */
    private int[] order;
    /**
     * Always -1 or a valid index, because setCurrentIndex maps out-of-range values to -1 and
     * next()/previous() assign only values taken from indexAt.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // The copy keeps later changes to the caller's list from reaching this playlist.
        this.items = new ArrayList<>(items);
        // Starts in list order; shuffle() or a valid stored order in fromJson replaces it.
        this.order = identity(this.items.size());
    }

    /**
     * For example, size 3 gives [0, 1, 2], and size 0 gives an empty array.
     */
    private static int[] identity(int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * True when the track types array holds a remote playlist entry, which only the playlist
     * manager can expand, on its worker thread.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only positions present in both arrays are checked, so extra entries in the longer array
        // never count.
        int count = Math.min(types.length, files.length);
        for (int i = 0; i < count; i++) {
            // Blank file entries are ignored, as PlaylistExpander.addTracks skips them too.
            if (TrackType.parse(types[i]).isPlaylist() && files[i] != null && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are compared and changed on the main thread; this logs a call from elsewhere.
     */
    public static void checkState() {
        Looper main = Looper.getMainLooper();
        // Only logs a warning; the call still goes on. The null check keeps this from failing when
        // no main looper is available.
        if (main != null && Looper.myLooper() != main) {
            Log.w(TAG, "Playlist used off the main thread: " + Thread.currentThread().getName());
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return the item at the index or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of the current item or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the item at the index current; an invalid index leaves no current item.
     */
    public void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) or setCurrentIndex(-7) both leave currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * @return the cache key (the uri) of the item at the index or null for an invalid index
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem candidate = items.get(i);
            // Matches either the same instance or an item that AudioItem.isSameAs accepts; the
            // first match wins.
            if (candidate == item || candidate.isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            // Uses an exact, case-sensitive string match and returns the first matching item.
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the current item in the play order, or -1. */
    private int currentPosition() {
        if (currentIndex < 0) {
            return -1;
        }
        // In sequential mode, a position and an item index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // A linear scan of the permutation, costing one pass over the items per call.
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == currentIndex) {
                return pos;
            }
        }
        return -1;
    }

    /** Item index at a position of the play order. */
    private int indexAt(int position) {
        // The position must lie in 0..size()-1; callers pass only 0, size()-1 or a neighbour of
        // currentPosition().
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Moves to the previous track of the play order. At the start it wraps to the last track
     * only with ALL_TRACKS; otherwise it stays and returns false. With no current track the first
     * one becomes current.
     *
     * @return true when the current track is set
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = currentPosition();
        if (position < 0) {
            // With no current item, the first track of the play order becomes current, which under
            // shuffle is order[0] and not necessarily item 0.
            currentIndex = indexAt(0);
            return true;
        }
        if (position > 0) {
            currentIndex = indexAt(position - 1);
            return true;
        }
        // At the start, without ALL_TRACKS, currentIndex is left unchanged.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example: 3 sequential tracks with track 0 current and ALL_TRACKS wrap to track 2.
            currentIndex = indexAt(count - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track of the play order. When a track ended (AUTOMATIC) with ONE_TRACK the
     * same track stays current. At the end it wraps to the first track only with ALL_TRACKS;
     * otherwise it stays and returns false. With no current track the first one becomes current.
     *
     * @return true when there is a track to play next
     */
    public boolean next(Trigger trigger) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = currentPosition();
        if (position < 0) {
            currentIndex = indexAt(0);
            return true;
        }
        // A manual skip ignores ONE_TRACK and moves on. Only a finished track repeats, and
        // currentIndex stays the same so the caller replays it.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < count) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // Example: with 3 sequential tracks and track 2 current, position + 1 is 3, which fails
        // the check above. ALL_TRACKS then goes to track 0, while OFF returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Makes a new random play order. The current track stays current and comes first in the new
     * order, so every other track follows it once.
     */
    public void shuffle() {
        int[] newOrder = identity(items.size());
        // A Fisher–Yates shuffle, so every permutation of the items is equally likely.
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Example: with order [2, 0, 1] and current item 1, the item is found at position 2. The
        // swap gives [1, 0, 2], so playback continues from the current track.
        if (isValidIndex(currentIndex)) {
            for (int pos = 0; pos < newOrder.length; pos++) {
                if (newOrder[pos] == currentIndex) {
                    newOrder[pos] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
        }
        // The order is replaced even in SEQUENTIAL mode, where indexAt ignores it until shuffle
        // mode is switched on; currentIndex is not touched.
        order = newOrder;
    }

    /**
     * True when the other playlist has the same id (the same screen's playlist).
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Two distinct playlists with null ids are never the same.
        return id != null && id.equals(other.id);
    }

    /**
     * True when the other playlist has the same shuffle order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares the stored arrays whatever the shuffle mode is, so two sequential playlists can
        // still differ here.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * True for the same instance, or the same id with the same items in the same places.
     */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // Header fields, modes, current index and play order are not compared.
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem mine = items.get(i);
            AudioItem theirs = other.items.get(i);
            // Only uri, title and type count; artist, album, year and description are ignored.
            if (!equal(mine.uri, theirs.uri) || !equal(mine.title, theirs.title) || mine.type != theirs.type) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    //----------------------------------------------------------
    // JSON form, used by PlaylistLoader

    JSONObject toJson() throws JSONException {
        // In org.json, putting a null value leaves the key out, and string() reads a missing key
        // back as null, so null fields survive the round trip.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("artworkPath", artworkPath);
        json.put("link", link);
        json.put("userHomePage", userHomePage);
        json.put("assetFolder", assetFolder);
        json.put("repeatMode", (repeatMode != null) ? repeatMode.name() : null);
        json.put("shuffleMode", (shuffleMode != null) ? shuffleMode.name() : null);
        // -1 is stored as is and comes back through setCurrentIndex.
        json.put("currentIndex", currentIndex);
        JSONArray orderJson = new JSONArray();
        // The order is saved even in sequential mode, so switching to shuffle after a reload keeps
        // the same permutation.
        for (int index : order) {
            orderJson.put(index);
        }
        json.put("order", orderJson);
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("uri", item.uri);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("type", (item.type != null) ? item.type.name() : null);
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // A missing items array throws JSONException, which PlaylistLoader.load reports as an
        // IOException.
        JSONArray itemsJson = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>(itemsJson.length());
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            AudioItem item = new AudioItem(
                    string(itemJson, "title"),
                    string(itemJson, "description"),
                    string(itemJson, "uri"),
                    enumValue(TrackType.class, string(itemJson, "type"), TrackType.ASSET));
            item.artist = string(itemJson, "artist");
            item.album = string(itemJson, "album");
            item.year = string(itemJson, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = string(json, "id");
        playlist.name = string(json, "name");
        playlist.title = string(json, "title");
        playlist.author = string(json, "author");
        playlist.description = string(json, "description");
        playlist.artworkPath = string(json, "artworkPath");
        playlist.link = string(json, "link");
        playlist.userHomePage = string(json, "userHomePage");
        playlist.assetFolder = string(json, "assetFolder");
        playlist.repeatMode = enumValue(RepeatMode.class, string(json, "repeatMode"), RepeatMode.OFF);
        playlist.shuffleMode = enumValue(ShuffleMode.class, string(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
        // Runs after the items exist, so the stored index is checked against the real item count.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        JSONArray orderJson = json.optJSONArray("order");
        // A missing order or one of the wrong length leaves the identity order from the
        // constructor.
        if (orderJson != null && orderJson.length() == items.size()) {
            int[] order = new int[orderJson.length()];
            boolean[] seen = new boolean[order.length];
            boolean permutation = true;
            for (int i = 0; i < order.length && permutation; i++) {
                order[i] = orderJson.getInt(i);
                // Each value must be in range and unseen. Example: [0, 0, 2] fails at the second
                // 0, so the identity order is kept.
                permutation = order[i] >= 0 && order[i] < order.length && !seen[order[i]];
                if (permutation) {
                    seen[order[i]] = true;
                }
            }
            if (permutation) {
                playlist.order = order;
            }
        }
        return playlist;
    }

    private static String string(JSONObject json, String key) {
        // Missing keys and JSON nulls both come back as Java null rather than as text.
        return (json.has(key) && !json.isNull(key)) ? json.optString(key) : null;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Matching is case-sensitive, so "shuffle" falls back while "SHUFFLE" matches.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    //----------------------------------------------------------

    /**
     * Builds a playlist from a screen's four parallel resource arrays (files, titles, descriptions,
     * types). An entry of type {@link TrackType#REMOTE_PLAYLIST} (an .m3u or .pls URL) is fetched
     * when {@link #build()} runs and replaced by its entries, so build() must then run on a worker
     * thread.
     */
    public static class PlaylistExpander {

        /**
         * Applied separately to connecting and to each read, so one fetch can take longer than 15
         * seconds in total.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String assetFolder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's id. */
        public String playlistId;
        public String title;
        public String author;
        public String description;
        public String artworkPath;
        public String link;
        public String userHomePage;

        /**
         * Null for an expander made with the Context constructor; it becomes the playlist's name.
         */
        private final String name;
        /**
         * Filled by addTracks in call order and read by build().
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread is seen by build() and fetchEntries on the
         * worker thread.
         */
        private volatile boolean cancelled;
        private volatile Phase phase = Phase.PENDING;

        /**
         * An expander for a screen, which then sets the fields and adds its arrays.
         */
        public PlaylistExpander(Context context) {
            this.name = null;
        }

        /**
         * An expander for the playlist with this id and name; the name is also the title until
         * one is set.
         */
        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
            this.title = name;
        }

        /**
         * Adds the entries of the four resource arrays.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(
                    res.getStringArray(filesRes),
                    res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes),
                    res.getStringArray(typesRes));
        }

        /**
         * Adds one entry per file; a missing title is the file name, a missing type is an asset.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (files == null) {
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                // Null and whitespace-only files are skipped, and the rest are trimmed.
                String file = (files[i] != null) ? files[i].trim() : "";
                if (file.isEmpty()) {
                    continue;
                }
                // i keeps counting across skipped files, so each title, description and type stays
                // tied to its own file. Example: files ["a", "", "b"] take titles[0] and
                // titles[2]. A null or missing title falls back to the file, while an empty title
                // is kept.
                String trackTitle = (titles != null && i < titles.length && titles[i] != null) ? titles[i] : file;
                String trackDescription = (descriptions != null && i < descriptions.length) ? descriptions[i] : null;
                // TrackType.parse gets null when the types array is null or shorter than the files
                // array.
                TrackType type = TrackType.parse((types != null && i < types.length) ? types[i] : null);
                entries.add(new AudioItem(trackTitle, trackDescription, file, type));
            }
            return this;
        }

        public void cancel() {
            // Only sets the flag. build() checks it between entries and fetchEntries between
            // lines, so a connect or read already in progress still runs until it returns or times
            // out.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until build() starts. */
        public boolean isPending() {
            return phase == Phase.PENDING;
        }

        /** True while build() runs. */
        public boolean isRunning() {
            return phase == Phase.RUNNING;
        }

        /**
         * Builds the playlist: the header fields, the modes and the tracks, with each remote
         * playlist entry replaced by its entries.
         *
         * @return the playlist, or null when cancelled or when a remote playlist could not be read
         */
        public Playlist build() {
            // The phase is set before any work, so isPending() turns false as soon as build() is
            // entered.
            phase = Phase.RUNNING;
            try {
                List<AudioItem> tracks = new ArrayList<>();
                for (AudioItem entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    // In MANUAL mode the entry stays in the playlist as a REMOTE_PLAYLIST item.
                    if (entry.type == TrackType.REMOTE_PLAYLIST && expandMode != ExpandMode.MANUAL) {
                        try {
                            tracks.addAll(fetchEntries(entry));
                        } catch (IOException e) {
                            // One unreadable remote playlist discards the whole build, including
                            // entries already gathered.
                            Log.w(TAG, "Cannot read the playlist " + entry.uri, e);
                            return null;
                        }
                    } else {
                        tracks.add(entry);
                    }
                }
                // This check also catches a cancel during fetchEntries, whose empty result must
                // not become a playlist.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(tracks);
                playlist.id = playlistId;
                playlist.name = name;
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.artworkPath = artworkPath;
                playlist.link = link;
                playlist.userHomePage = userHomePage;
                playlist.assetFolder = assetFolder;
                // Null modes set by the caller fall back to the same defaults as a new Playlist.
                playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
                return playlist;
            } finally {
                // Reached on a normal return, a null return and an exception alike, so isRunning()
                // never stays true.
                phase = Phase.FINISHED;
            }
        }

        /**
         * Fetches an .m3u or .pls playlist and returns its entries as remote tracks.
         */
        private List<AudioItem> fetchEntries(AudioItem entry) throws IOException {
            // A malformed URL throws MalformedURLException, an IOException, so build() returns
            // null.
            URL url = new URL(entry.uri);
            URLConnection connection = url.openConnection();
            // Non-HTTP schemes such as file: or jar: are rejected before anything is read.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an http or https URL: " + entry.uri);
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = http.getResponseCode();
                // Any status other than 200 fails the fetch.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + entry.uri);
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (cancelled) {
                            // The lines read so far are dropped; build() then returns null on its
                            // next cancel check.
                            return new ArrayList<>();
                        }
                        lines.add(line.trim());
                    }
                }
                String contentType = http.getContentType();
                // PLS when the path ends in .pls, the content type mentions scpls or the first
                // non-empty line is [playlist]; anything else is parsed as M3U.
                boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls")
                        || (contentType != null && contentType.toLowerCase(Locale.US).contains("scpls"))
                        || firstLine(lines).equalsIgnoreCase("[playlist]");
                return pls ? parsePls(url, lines, entry) : parseM3u(url, lines, entry);
            } finally {
                // Runs after both a successful parse and a failure, releasing the connection.
                http.disconnect();
            }
        }

        /**
         * Returns "" when every line is empty, so the caller can compare without a null check.
         */
        private static String firstLine(List<String> lines) {
            for (String line : lines) {
                if (!line.isEmpty()) {
                    return line;
                }
            }
            return "";
        }

        private static List<AudioItem> parseM3u(URL base, List<String> lines, AudioItem entry) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            String pendingTitle = null;
            for (String line : lines) {
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#")) {
                    // Extended M3U title lines are matched case-insensitively.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:123,Artist - Song" gives "Artist - Song". Without a
                        // comma the pending title is cleared.
                        pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    // Every other # line is a comment and is skipped.
                    continue;
                }
                result.add(remoteTrack(base, line, pendingTitle, entry));
                // A title applies only to the next location line.
                pendingTitle = null;
            }
            return result;
        }

        private static List<AudioItem> parsePls(URL base, List<String> lines, AudioItem entry) throws IOException {
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Skips lines with no '=' and lines that start with '=', such as section headers.
                if (equals <= 0) {
                    continue;
                }
                // Keys are lowercased, so File1 and file1 are the same key; a repeated key keeps
                // the last value.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                if (key.startsWith("file")) {
                    // "file3" yields "3". A bare "file" yields "", which number() turns into null,
                    // so the line is skipped.
                    Integer number = number(key.substring(4));
                    if (number != null) {
                        files.put(number, value);
                    }
                } else if (key.startsWith("title")) {
                    // "title" is 5 characters long, so "title3" yields "3".
                    Integer number = number(key.substring(5));
                    if (number != null) {
                        titles.put(number, value);
                    }
                }
            }
            List<AudioItem> result = new ArrayList<>();
            // TreeMap yields numeric order, so File2 comes before File10 whatever their order in
            // the file.
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // Entries with an empty location are dropped, and a title with no matching file is
                // ignored.
                if (!file.getValue().isEmpty()) {
                    result.add(remoteTrack(base, file.getValue(), titles.get(file.getKey()), entry));
                }
            }
            return result;
        }

        private static Integer number(String text) {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static AudioItem remoteTrack(URL base, String location, String trackTitle, AudioItem entry)
                throws IOException {
            String uri = new URL(base, location).toString();
            if (trackTitle == null || trackTitle.isEmpty()) {
                // Without a title, the entry's own title is used, and failing that the last path
                // segment.
                trackTitle = (entry.title != null && !entry.title.isEmpty()) ? entry.title : lastSegment(uri);
            }
            return new AudioItem(trackTitle, entry.description, uri, TrackType.REMOTE);
        }

        private static String lastSegment(String uri) {
            String path = uri;
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int slash = path.lastIndexOf('/');
            return (slash >= 0) ? path.substring(slash + 1) : path;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory, or loads one, with the time it was
     * saved.
     */
    public static class PlaylistLoader {

        public enum CancelState {
            NONE,
            CANCELLED
        }

        /** Written from the main thread to cancel a load running on a worker thread. */
        public volatile CancelState state = CancelState.NONE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Volatile so another thread polling isPending() or isRunning() sees changes made by the
         * worker.
         */
        private volatile Phase phase = Phase.PENDING;
        private volatile boolean failed;
        /**
         * Null for a no-arg loader until a load completes without being cancelled.
         */
        private Playlist playlist;

        /** A loader that loads a playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the file. A cancelled load returns without a playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            phase = Phase.RUNNING;
            try {
                // Cancellation is checked before reading, after reading and after parsing. A
                // cancelled load returns normally, with failed unset and playlist unchanged.
                if (isCancelled()) {
                    return;
                }
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    text = readAll(in);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                // Files without a timestamp report 0.
                timestamp = json.optLong("timestamp", 0L);
                // Assigned only after the last cancel check, so a cancelled load never exposes a
                // half-finished result.
                playlist = loaded;
            } catch (JSONException e) {
                // Bad JSON and a missing items array both end here and become an IOException, so
                // callers handle a single exception type.
                failed = true;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                // This also covers FileNotFoundException, a subclass of IOException.
                failed = true;
                throw e;
            } finally {
                phase = Phase.FINISHED;
            }
        }

        /**
         * Writes the playlist to the file with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            phase = Phase.RUNNING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                // One time value is written to the file and stored in the field, so the two always
                // agree.
                long now = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                json.put("timestamp", now);
                byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                // Only updated after the write completes, so a failed save keeps the old
                // timestamp.
                timestamp = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write the playlist to " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                phase = Phase.FINISHED;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two 8 KB reads is decoded whole.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        /**
         * @return the loaded playlist (or the one given to save), null when none was loaded
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        /** True when the last load or save did not complete. */
        public boolean hasFailed() {
            return failed;
        }

        /** True until a load or save starts. */
        public boolean isPending() {
            return phase == Phase.PENDING;
        }

        /** True while a load or save runs. */
        public boolean isRunning() {
            return phase == Phase.RUNNING;
        }
    }
}
