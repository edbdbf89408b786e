/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, asset folder and sound type from the intent. setRingtone picks the public folder,
 * openAudio opens the source, copy writes it there, and register turns the copy into the URI
 * handed to RingtoneManager. Every failure, thrown or returned as false, ends in the same ERROR
 * broadcast, so a listener gets one broadcast for each intent handled.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset under the playlist's asset folder, a file, or the downloaded copy of a remote track) to the
 * public folder of that sound type, makes it the default of the type and broadcasts RINGTONE_SET,
 * or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extra keys this service reads and actions it broadcasts; whoever sends the intent or listens
	 * for the result must use the same strings.
	 */
	static final String AUDIO_ITEM = "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		if (intent != null) {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			// The -1 default matches no RingtoneManager type, so an intent without a type makes
			// getDirectory return null and ends in an ERROR broadcast.
			int type = intent.getIntExtra(RINGTONE_TYPE, -1);
			try {
				set = setRingtone(item, folder, type);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				// e.g. a SecurityException without the WRITE_SETTINGS permission
				e.printStackTrace();
			}
		}
		Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		// Every category of a broadcast intent must be in a receiver's filter, so only receivers
		// whose filter lists CATEGORY_DEFAULT match this result.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers the result only to receivers registered in this app's
		// process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
		String directory = getDirectory(type);
		// The sound type and the item are checked before any stream is opened, so a bad request
		// never reads the source.
		if (item == null || item.uri == null || item.uri.length() == 0 || directory == null) {
			return false;
		}
		InputStream in = openAudio(item, folder);
		if (in == null) {
			return false;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
		try {
			// mkdirs creates the public folder when it is absent; if that fails the method returns
			// false, and the finally block still closes the source.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return false;
			}
			// FileOutputStream truncates an existing file of the same name, so setting a track
			// again overwrites its earlier copy.
			copy(in, file);
		} finally {
			in.close();
		}
		// Runs only after both streams are closed, so the URI set as default points at a complete
		// file.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
		return true;
	}

	/**
	 * The public folder for a RingtoneManager type, null for an unknown type.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * An asset is read from assets/<folder>/<uri> (the uri alone for no folder); a remote item from
	 * its downloaded copy in the screens' cache file; any other item from its path or file: URI.
	 * Null for a remote item with no downloaded copy (a live stream is one).
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String fileName = item.uri;
			// Null and "" both mean no folder: uri "a.mp3" with folder "music" opens
			// "music/a.mp3", and with no folder it opens "a.mp3".
			if (!(folder == null || "".equals(folder))) {
				fileName = folder + "/" + fileName;
			}
			return getAssets().open(fileName);
		}
		String path = item.uri;
		if (item.isRemote()) {
			// A missing cache or a track that was never downloaded gives null, which setRingtone
			// reports as a failure instead of an exception.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache == null || !cache.isDownloaded(path)) {
				return null;
			}
			path = cache.getPath(path);
		} else if (path.startsWith("file:")) {
			path = Uri.parse(path).getPath();
		}
		return new FileInputStream(path);
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// Copies in 8 KB chunks until read returns -1. Only count bytes of each chunk are
			// written, because a read, usually the last one, can fill the buffer only in part.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Before Android 10 the copy is entered in the media store as a sound of its type, and its
	 * content URI is the one set; from Android 10 on the media store no longer takes a file path,
	 * and the file URI is set.
	 */
	private Uri register(File file, AudioItem item, int type) {
		Uri uri = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			// A missing or empty title falls back to the copy's file name, so the media store
			// entry always has a title.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			// The MIME type comes from the file name's extension, e.g. intro.mp3 gives audio/mpeg;
			// an unknown extension leaves the column unset.
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mimeType != null) {
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			}
			if (item.artist != null && item.artist.length() > 0) {
				values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			}
			// Exactly one of the three flags is true, the one matching type, and IS_MUSIC is
			// false, so the copy is listed as a sound of that type and not as a song.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			// getContentUriForPath picks the external or the internal audio table depending on
			// where the path lies.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			// A copy set before under the same name is replaced by this one.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			uri = resolver.insert(table, values);
		}
		// An insert that returns null also falls back to the file URI.
		return uri != null ? uri : Uri.fromFile(file);
	}
}
