/*
 * Holds the cache entries in insertion order and stores them in a versioned binary file. Setters
 * lock the map and create missing entries on demand. snapshot hands out deep copies, so write and
 * merge can work on another map's data without holding two locks at once. readFile and writeFile
 * share one static lock, and createFilename, setFilename and getPath turn entries into bare names
 * and into full paths under the cache directory.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track uri (the key). Downloaded copies live in
 * getDirectory() under the bare names the entries hold. The map is read and changed from the main
 * thread and from the loader, saver and updater threads, so every access is synchronized; the
 * listeners are called outside the lock.
 */
public class AudioCacheMap {

	/**
	 * Receives the outcome of deleting a copy that setFilename replaced: the entry's key, the
	 * resolved full path and the result of File.delete.
	 */
	public interface DeleteCallback {
		void onDeleteResult(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written at the head of every file, and read rejects any other value, so a changed record
	 * layout needs a new number.
	 */
	private static final int FILE_VERSION = 1;
	/**
	 * Example: a 150-character stem is cut to its first 100 characters before the extension and
	 * any -n suffix are added.
	 */
	private static final int MAX_STEM_LENGTH = 100;
	/** Cache files are read and written one at a time, whichever service does it. */
	private static final Object fileLock = new Object();

	/**
	 * Volatile so that a value set on one thread is seen by the others; each use reads it once
	 * into a local, so a concurrent clear cannot cause a call on null.
	 */
	volatile DeleteCallback deleteCallback;
	volatile StatusListener statusListener;

	/**
	 * Guarded by this. Its insertion order is carried through snapshot, write and read, so a
	 * written map reads back in the same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/** Returns the entry for key, adding an empty one if there is none. The caller holds the lock. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Each entry is copied, so a caller can go on reading the result after the lock is released
	 * without seeing later changes.
	 */
	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			copy.put(e.getKey(), new CacheItem(e.getValue()));
		return copy;
	}

	private void notifyStatus(String key, CacheItem.ItemStatus status) {
		StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	/**
	 * Adds the entry if the key is new. The status listener hears of a new entry or a changed
	 * status.
	 */
	public void setStatus(String key, CacheItem.ItemStatus status) {
		if (key == null || status == null)
			return;
		boolean changed;
		synchronized (this) {
			CacheItem item = items.get(key);
			// Computed before entry() runs, because entry() would make a missing item look
			// present. Example: the first setStatus(key, NONE) still counts as a change.
			changed = item == null || item.status != status;
			entry(key).status = status;
		}
		// The listener runs outside the lock, so it may call back into this map.
		if (changed)
			notifyStatus(key, status);
	}

	public synchronized CacheItem.ItemStatus getStatus(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// An unknown or null key reads as NONE.
		return item != null ? item.status : CacheItem.ItemStatus.NONE;
	}

	public synchronized void setProgress(String key, int progress) {
		// Creates the entry when it is missing, and unlike setStatus it tells no listener.
		if (key != null)
			entry(key).progress = progress;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		if (key != null)
			entry(key).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.downloaded;
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * A copy of the entry, or CacheItem.empty() for an unknown key.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public String getDirectory() {
		return CachePolicy.getDirectory();
	}

	private String resolve(String name) {
		String dir = getDirectory();
		// With no cache directory, every resolved path is empty rather than a relative name.
		if (dir.length() == 0)
			return "";
		return dir + File.separator + name;
	}

	/**
	 * For a key, the full path of its downloaded copy ("" if it has none). Anything else is taken
	 * as a file: an absolute path is returned as it is, a bare name is resolved against
	 * getDirectory(), and any other uri gives "".
	 */
	public synchronized String getPath(String key) {
		if (key == null || key.length() == 0)
			return "";
		CacheItem item = items.get(key);
		// A known key with an empty stored name has no copy, so it gets "" even if the key itself
		// looks like a file name.
		if (item != null)
			return (item.filePath != null && item.filePath.length() > 0) ? resolve(item.filePath) : "";
		if (new File(key).isAbsolute())
			return key;
		if (key.indexOf(':') >= 0 || key.indexOf('/') >= 0 || key.indexOf('\\') >= 0)
			return "";
		return resolve(key);
	}

	/**
	 * A bare file name for a new copy of url: the last segment of its path (so the extension is
	 * kept), with a number added when an entry or a file in getDirectory() already has that name.
	 */
	public synchronized String createFilename(String url) {
		String name = url != null ? url : "";
		int cut = name.indexOf('?');
		if (cut >= 0)
			name = name.substring(0, cut);
		cut = name.indexOf('#');
		if (cut >= 0)
			name = name.substring(0, cut);
		// lastIndexOf gives -1 when there is no slash, so the whole string is kept.
		name = name.substring(name.lastIndexOf('/') + 1);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Only ASCII letters, digits, '.', '-' and '_' are kept; spaces and every other
			// character become '_'.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append('_');
		}
		name = sb.toString();

		int dot = name.lastIndexOf('.');
		// The test dot > 0 keeps a leading dot in the stem. Example: ".mp3" gives the stem ".mp3"
		// and no extension, which the next check turns into "audio.mp3"; an empty url gives
		// "audio".
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		if (stem.length() == 0 || stem.startsWith("."))
			stem = "audio" + stem;
		if (stem.length() > MAX_STEM_LENGTH)
			stem = stem.substring(0, MAX_STEM_LENGTH);

		String dir = getDirectory();
		String candidate = stem + ext;
		for (int n = 1; isNameTaken(dir, candidate); n++)
			candidate = stem + "-" + n + ext;
		return candidate;
	}

	/**
	 * Runs under the lock that createFilename holds, and it checks the disk only when a directory
	 * is known.
	 */
	private boolean isNameTaken(String dir, String name) {
		for (CacheItem item : items.values()) {
			if (name.equals(item.filePath))
				return true;
		}
		return dir.length() > 0 && new File(dir, name).exists();
	}

	/**
	 * Stores the bare name of the entry's copy. When the entry had another copy, it is no longer
	 * downloaded, and that old file is deleted and reported to the DeleteCallback.
	 */
	public void setFilename(String key, String filename) {
		if (key == null)
			return;
		String oldPath = null;
		synchronized (this) {
			CacheItem item = entry(key);
			String newName = filename != null ? filename : "";
			// Setting the same name again deletes nothing and keeps the entry downloaded; only a
			// different, non-empty old name counts as a replaced copy.
			if (item.filePath != null && item.filePath.length() > 0 && !item.filePath.equals(newName)) {
				oldPath = resolve(item.filePath);
				// Because of this, a caller that also marks the entry downloaded has to do so
				// after setFilename.
				item.downloaded = false;
			}
			item.filePath = newName;
		}
		// The file is deleted outside the lock, and only when the old name resolved to a real
		// path.
		if (oldPath != null && oldPath.length() > 0) {
			File old = new File(oldPath);
			// A missing old file is not reported to the callback.
			if (old.exists()) {
				boolean result = old.delete();
				DeleteCallback callback = deleteCallback;
				if (callback != null)
					callback.onDeleteResult(key, oldPath, result);
			}
		}
	}

	/**
	 * Folds the entries of other into this map. A key only other has is added. For a key both
	 * have, other's status and position win unless they are unset (NONE, 0), and the entry stays
	 * downloaded, with the name of its copy, if either side has it downloaded.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this)
			return;
		// Taken before this map is locked, so the two locks are never held together and two maps
		// merging into each other cannot deadlock.
		Map<String, CacheItem> theirs = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				CacheItem their = e.getValue();
				CacheItem mine = items.get(e.getKey());
				if (mine == null) {
					// The snapshot copy is stored as it is, so the two maps share no CacheItem.
					items.put(e.getKey(), their);
					continue;
				}
				// Example: their QUEUED over my DOWNLOADED gives QUEUED, while their NONE leaves
				// mine as it was. No status listener hears of merged changes.
				if (their.status != CacheItem.ItemStatus.NONE)
					mine.status = their.status;
				if (their.progress != 0)
					mine.progress = their.progress;
				// When only my entry is downloaded, my copy's name is kept even if theirs differs.
				if (their.downloaded) {
					mine.downloaded = true;
					mine.filePath = their.filePath;
				} else if (!mine.downloaded && their.filePath != null && their.filePath.length() > 0) {
					mine.filePath = their.filePath;
				}
			}
		}
	}

	void write(DataOutputStream out) throws IOException {
		// Written from a snapshot, so the map's lock is not held during stream I/O and the file
		// shows one consistent state.
		Map<String, CacheItem> copy = snapshot();
		out.writeInt(FILE_VERSION);
		// Layout: the version, the entry count, then for each entry its key, status name,
		// downloaded flag, bare name and progress.
		out.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			// A null name is written as "" and reads back as "", not as null.
			out.writeUTF(item.filePath != null ? item.filePath : "");
			out.writeInt(item.progress);
		}
	}

	/**
	 * A download that was running when the map was written is read back as QUEUED.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		int version = in.readInt();
		if (version != FILE_VERSION)
			throw new IOException("Unknown cache file version " + version);
		// A count larger than the records present ends in an EOFException from the stream.
		int count = in.readInt();
		if (count < 0)
			throw new IOException("Bad entry count " + count);
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			String status = in.readUTF();
			try {
				// An unknown status name becomes an IOException, so a loader reports it like any
				// other bad file.
				item.status = CacheItem.ItemStatus.valueOf(status);
			} catch (IllegalArgumentException e) {
				throw new IOException("Bad status " + status);
			}
			if (item.status == CacheItem.ItemStatus.DOWNLOADING)
				item.status = CacheItem.ItemStatus.QUEUED;
			item.downloaded = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Reads a map from the app's internal files. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		synchronized (fileLock) {
			// fileLock is held for the whole read, so a write in this process cannot change the
			// file partway through.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				return read(in);
			} finally {
				in.close();
			}
		}
	}

	void writeFile(Context context, String filename) throws IOException {
		synchronized (fileLock) {
			// MODE_PRIVATE replaces any earlier contents. The close in finally flushes the buffer,
			// and an IOException from it reaches the caller.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				write(out);
			} finally {
				out.close();
			}
		}
	}
}
