package com.belrato.dangdutnewpallapa2019offline;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrato.dangdutnewpallapa2019offline.AudioService.PlaybackState;
import com.belrato.dangdutnewpallapa2019offline.CacheItem.ItemStatus;
import com.belrato.dangdutnewpallapa2019offline.Playlist.Trigger;
import com.belrato.dangdutnewpallapa2019offline.Playlist.ExpandMode;
import com.belrato.dangdutnewpallapa2019offline.Playlist.ShuffleMode;
import com.belrato.dangdutnewpallapa2019offline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio551084 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackActionListener {
	private int toolbarColor;
	private String statusText;
	private static boolean sFlag = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private Playlist playlist;
	private View trackInfoView;
	int fallbackId = -1;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	ProgressHolder infoTask;
	volatile String lastBadHtml;
	private int pendingType = -1;
	private int pendingTrack = -1;
	private boolean expandable;
	private boolean autoPlayPending;
	private boolean retained;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareMenu = true;
	private boolean refreshSpinning;
	private boolean needRefresh;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean blinkOn = false;
	boolean showingTrackInfo;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private final Handler handler = new Handler();
	private int rotation = -1;
	private int autoPlayTrack = -1;

	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			// The track index travels in the start intent. The service is started before binding
			// so it keeps running after unbind.
			Intent iService = new Intent(audioService.getPlayAction(), null, Audio551084.this, audioService.getClass());
			iService.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TRACK_INDEX", index);
			startService(iService);
			// Nulling the cached title view makes refreshPlayerUi treat the title as unset, so the
			// next refresh replaces it with the new track's title.
			titleView = null;
			// serviceBinding stops onStart from issuing a second bind while this one is still
			// connecting.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(iService, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent iService = new Intent("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.action.LOAD", null, Audio551084.this, Audio551084_PlaylistManager.class);
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.FILENAME", "Audio551084_playlist.json");
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(iService);
	}

	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551084));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the list scroll position written by savePrefs. It defaults to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !playlistMatch). A paused service on the same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrack(0);
				}
			} else {
				// With neither an explicit track nor a pending auto-play there is nothing to
				// start, so the flag reset below is skipped.
				return;
			}
			// Cleared only after the service was available to try. If audioService was still null,
			// the pending auto-play survives until onServiceConnected retries it.
			autoPlayPending = false;
		}
	}

	private void applyTheme(int selectedColor) {
		// -1 means no colour was chosen. If the toolbar theme attribute is absent, accentColor
		// keeps its previous value, initially 0xdfffffff.
		if (selectedColor == -1) {
			int tbTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (tbTheme != 0) {
				selectedColor = ThemeUtils.getTitleColor(ThemeUtils.obtainTheme(this, tbTheme));
				accentColor = selectedColor;
			}
		} else {
			accentColor = selectedColor;
		}
		// Shuffle and repeat indicators use tintColor, which falls back to the accent colour when
		// no toolbar theme is set.
		tintColor = accentColor;
		int tbTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (tbTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, tbTheme), accentColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	private void requestPermission(int type, int index) {
		pendingType = type;
		pendingTrack = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, so
								// onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Audio551084.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Types 1 and 2 keep their value, but type 3 becomes 4, the alarm sound type accepted
			// by getTypeName.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.belrato.dangdutnewpallapa2019offline.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode constant, so mode is null here
			// only when prefs is null.
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistOrder() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode order = null;
		if (prefs != null) {
			String orderName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			// Same rule as the repeat mode. An unknown stored name throws rather than falling
			// back.
			order = Playlist.ShuffleMode.valueOf(orderName);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
			if (order == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist aplaylist = audioService != null ? audioService.getPlaylist() : null;
		if (aplaylist != null) {
			aplaylist.shuffleMode = order;
			// The service playlist is shuffled only when isSameAs says it differs from ours. This
			// avoids shuffling the same list twice.
			if (order == ShuffleMode.SHUFFLE && (playlist != null ? !aplaylist.hasSameOrder(playlist) : true)) {
				aplaylist.shuffle();
			}
		}
		updateOrderIcon(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", order.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateOrderIcon(Playlist.ShuffleMode order) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (order) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	void showTrackInfo(AudioItem item, Track info) {
		pendingItem = null;
		infoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String title;
					String shoutcast;
					String crlf;
					// The progress dialog is dropped before dialog 2 opens. All of this runs
					// through the handler, which was created with the activity on its thread.
					removeDialog(3);
					if (info != null && info != Track.empty()) {
						crlf = System.getProperty("line.separator");
						title = info.getSongTitle();
						// The note, when present, is appended after a blank line below the item
						// title.
						if (title.length() > 0) {
							title = item.title + crlf + crlf + info.getSongTitle();
						} else {
							title = item.title;
						}
						// Any non-zero streamStatus reports the stream as online.
						shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += crlf + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					// A freshly fetched info dialog always opens scrolled to the top. Only a
					// recreated dialog restores its old position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateControls(boolean playing) {
		// The parameter means "show as playing". The pause button appears only when it is true and
		// this playlist is the service's one.
		boolean show = !playing || !isPlaylistActive() ? false : true;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean val = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val = Settings.System.canWrite(this);
		}
		return val;
	}

	private void showRingtoneSettingsRequest(int type, int index) {
		pendingType = type;
		pendingTrack = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent in = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						in.setData(Uri.parse("package:com.belrato.dangdutnewpallapa2019offline"));
						startActivityForResult(in, 50);
						break;
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	private void expandPlaylist() {
		Intent iService = new Intent("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551084_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetFolder = "Audio551084/playlist_980130_855081_551084";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio551084_PlaylistManager.setCurrentPlaylist(expander.build());
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551084_track_files);
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551084_track_titles);
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551084_track_descriptions);
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551084_track_types);
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.FILENAME", "Audio551084_playlist.json");
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(iService);
		startRefresh();
	}

	private void savePlaylist() {
		Intent iService = new Intent("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.action.SAVE", null, Audio551084.this, Audio551084_PlaylistManager.class);
		iService.putExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.FILENAME", "Audio551084_playlist.json");
		Audio551084_PlaylistManager.setCurrentPlaylist(playlist);
		startService(iService);
	}

	// Carries the service's current track and playback state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Only when the service holds a different playlist that still matches the new one
				// is its track position carried over. If the service's list does not match,
				// nothing is handed to the service at all.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise the playing item is looked up in the new
					// list, first as an item and then by its uri. If nothing is playing, the index
					// becomes -1.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOfItem(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's current
					// index untouched.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, even when the
				// two lists are equal, so the adapter shows the right play or pause state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startRefresh() {
		boolean spinning = true;
		if (refreshItem != null) {
			// When the menu item does not exist yet, the request is kept in refreshSpinning so
			// onCreateOptionsMenu can start the spinner once the item is created.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			spinning = false;
		}
		refreshSpinning = spinning;
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private void savePrefs() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for an empty list or no fully visible row, is stored as row 0.
			listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the shown text only when no title view is cached or
				// the shown text is empty or "no track".
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeText;
				final int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					timeText = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				final int duration = audioService.getDuration();
				timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(timeText);
				if (audioService.isPlaying()) {
					// The one-second progress updater is started only while playing and stops
					// rescheduling itself when playback ends.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistActive()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updateControls(audioService.isPlaying());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		// A missing manager counts as having phone service.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The group id picks the action in onContextItemSelected. The item id carries the
				// track index there.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtone && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Back from the system write-settings screen: if the user allowed it, the
					// stored request continues with the storage permission step.
					if (pendingType != -1 && pendingTrack != -1) {
						requestPermission(pendingType, pendingTrack);
					}
				} else {
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// The request code equals the pending type. Type 3 maps to ringtone type 4, the alarm
			// sound in getTypeName.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including those handed to the
		// superclass, and whether or not permission was granted.
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent iService = new Intent(audioService.getPlayAction(), null, Audio551084.this, audioService.getClass());
					iService.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					iService.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE", 0);
					startService(iService);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
				return;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio551084.this, audioService.getClass()));
					return;
				}
				return;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio551084.this, audioService.getClass()));
					return;
				}
				return;
			case R.id.prev:
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPrevAction(), null, Audio551084.this, audioService.getClass()));
					return;
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			case R.id.next:
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, Audio551084.this, audioService.getClass()));
					return;
				} else if (playlist != null) {
					playlist.next(Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			case R.id.indicator_shuffle:
				if (getPlaylistOrder() == ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			case R.id.indicator_repeat:
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio551084_activity_title);
		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id given in its own layout.
			playerStub.setInflatedId(View.NO_ID);
			View inflated = playerStub.inflate();
			if (inflated == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. This and later uses of recyclerView do not check
		// for null.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackId == -1) {
			fallbackId = StringResolver.getDefaultIndex(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is wanted only on a fresh launch. A recreated activity or one opened from the
		// playback notification must not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// The manager is already working, so no second load is started. The result arrives through
		// PlaylistManagerReceiver.
		if (Audio551084_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags. A restored activity keeps the values
				// read from the bundle above.
				needRefresh = expandable = Playlist.isExpandable(this, R.array.Audio551084_track_types, R.array.Audio551084_track_files);
			}
			if (Audio551084_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		} else {
			expandable = Playlist.isExpandable(this, R.array.Audio551084_track_types, R.array.Audio551084_track_files);
			if (expandable) {
				needRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. When the track info dialog was open
				// or a fetch was pending before recreation, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000 : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetFolder = "Audio551084/playlist_980130_855081_551084";
				Playlist.PlaylistExpander sourced = expander.addTracks(this, R.array.Audio551084_track_files, R.array.Audio551084_track_titles, R.array.Audio551084_track_descriptions, R.array.Audio551084_track_types);
				sourced.expandMode = ExpandMode.AUTOMATIC;
				sourced.shuffleMode = getPlaylistOrder();
				sourced.repeatMode = getRepeatMode();
				sourced.playlistId = getClass().getName();
				playlist = sourced.build();
				setupAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyTheme(-1);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for playlists that need expansion. Otherwise the item is
		// removed and refreshItem stays null.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a spin request that arrived before the menu existed, or one restored from
			// the saved state.
			if (refreshSpinning) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps a dismissed dialog from being shown again after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner also cancels the fetch, so its result never opens
						// the info dialog.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		Playlist.ShuffleMode order;
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subItemId;
				order = getPlaylistOrder();
				if (order == ShuffleMode.SEQUENTIAL) {
					subItemId = R.id.shuffle_mode_off;
				} else {
					subItemId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				RepeatMode mode = getRepeatMode();
				int subItemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// 0xffffffff is -1. Items without a track index in their id go straight to the superclass.
		if (index != 0xffffffff) {
			int groupId = item.getGroupId();
			AudioItem audioItem;
			Intent intent;
			String shareText;
			switch (groupId) {
				case 1:
					if (showRingtone) {
						if (canWriteSettings()) {
							requestPermission(1, index);
						} else {
							showRingtoneSettingsRequest(1, index);
						}
					}
					return true;
				case 2:
					if (showNotification) {
						if (canWriteSettings()) {
							requestPermission(2, index);
						} else {
							showRingtoneSettingsRequest(2, index);
						}
					}
					return true;
				case 3:
					if (showAlarm) {
						if (canWriteSettings()) {
							requestPermission(3, index);
						} else {
							showRingtoneSettingsRequest(3, index);
						}
					}
					return true;
				case 4:
					if (showShare) {
						intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								shareText = describeItem(audioItem);
								if (shareText.length() == 0) {
									// describeItem never returns an empty string, so this fallback
									// applies only if listening_to itself formats to nothing.
									shareText = getString(R.string.listening_to, StringResolver.getString(this, fallbackId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code. PendingIntents that
							// differ only in extras are treated as the same one, and the later one
							// would overwrite the earlier.
							int iServiceRequest = NotificationIds.nextId();
							Playlist plist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.belrato.dangdutnewpallapa2019offline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE", 0);
							if (plist != null) {
								playIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYLIST_ID", plist.id);
							}
							playIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYLIST_MANAGER_PREFIX", Audio551084_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TITLE", title);
							}
							playIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(),
									Audio551084_PlaylistManager.createLoadIntent(this, "Audio551084_playlist.json"), 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, iServiceRequest, playIntent, 0);
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, autoPlayIntent);
									// break rather than return, so the analytics calls after the
									// switch run for this action.
									break;
								}
								intent = new Intent("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY", true);
								intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
								break;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri);
								return true;
							}
							intent = new Intent("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					return true;
				case 13:
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;
				case 14:
				case 15:
					// Both groups play the track and then fall through to the analytics calls
					// after the switch.
					playTrack(index);
					break;
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					return true;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					return true;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updatePosition = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemKey(index), 0);
							}
							updatePosition = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(index), 0);
							updatePosition = true;
						}
						if (updatePosition) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							intent = new Intent("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
			// Reached only through a break. Every case that returns earlier skips these calls.
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePrefs();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				found = true;
				break;
			case R.id.share:
				String text = "";
				AudioItem aitem;
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					// The "no track" placeholder is not shared as a title. The uri is appended
					// even when there is no title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					aitem = audioService.getCurrentItem();
					if (aitem != null && aitem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += aitem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					aitem = playlist.getCurrentItem();
					text = describeItem(aitem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StringResolver.getString(this, fallbackId));
				}
				Intent iShare = new Intent("android.intent.action.SEND");
				iShare.setType("text/plain");
				iShare.putExtra("android.intent.extra.TEXT", text);
				startActivity(iShare);
				found = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				found = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					found = true;
					break;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					found = true;
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					found = true;
					break;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio551084.this, audioService.getClass()));
				}
				found = true;
				break;
		}
		// The shuffle submenu items leave found false, so the superclass also sees them.
		return found || super.onOptionsItemSelected(item);
	}

	private String describeItem(AudioItem item) {
		String format = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				format = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					format = format + " (";
					if (hasArtist) {
						format = format + artist;
						if (hasAlbum) {
							format = format + ", " + album;
						}
						if (hasYear) {
							format = format + ", " + year;
						}
					} else if (hasAlbum) {
						format = format + album;
						if (hasYear) {
							format = format + ", " + year;
						}
					} else if (hasYear) {
						format = format + year;
					}
					format = format + ")";
				}
				if (item.isRemote()) {
					if (format.length() > 0) {
						format = format + " ";
					}
					format = format + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					format = item.uri;
				}
			}
		}
		// Builds "title (artist, album, year) uri", leaving out empty parts, e.g. "Song (Artist,
		// Album) <uri>". With no title only the uri is used, and with neither an empty string is
		// wrapped.
		return getString(R.string.listening_to, format);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePrefs();
		retained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String titleText;
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					View divider;
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleText = getString(R.string.track_has_no_title);
						} else {
							titleText = trackInfoTitle;
						}
						textView.setText(titleText);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
							return;
						}
						return;
					}
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
							return;
						}
						return;
					}
					return;
				}
				return;
			case 3:
				if (pendingItem != null) {
					// A local copy is captured by the listeners, so the callbacks still see this
					// item after showTrackInfo clears the field.
					final AudioItem pendingItem = this.pendingItem;
					if (pendingItem.type.isLiveStream()) {
						// A live uri equal to lastBadHtml is not fetched again. The dialog opens
						// with empty stream details instead.
						if (!isNewHtml(pendingItem.uri)) {
							handler.post(new Audio551084_TrackInfoFallback(this, pendingItem));
							return;
						}
						this.pendingItem = pendingItem;
						TrackFetcher.ItemListener listener = new Audio551084_TrackInfoLoadListener(this, pendingItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(new String[]{pendingItem.uri});
						return;
					}
					this.pendingItem = pendingItem;
					DialogListener tagListener = new Audio551084_TrackInfoDialogListener(this, pendingItem);
					if (pendingItem.isAsset()) {
						TrackInfoTask tiTask = new TrackInfoTask(tagListener);
						infoTask = tiTask;
						try {
							String fileName = pendingItem.uri;
							String folder = playlist != null ? playlist.assetFolder : "Audio551084/playlist_980130_855081_551084";
							// Asset paths are relative to the playlist folder, e.g. folder "music"
							// and uri "a.mp3" give "music/a.mp3". A null or empty folder leaves
							// the uri as it is.
							if (!(folder == null || "".equals(folder))) {
								fileName = folder + "/" + fileName;
							}
							tiTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Audio551084_TrackInfoErrorRunnable(this));
								return;
							}
							return;
						}
					}
					LocalTrackInfoTask ltiTask = new LocalTrackInfoTask(tagListener);
					infoTask = ltiTask;
					ltiTask.execute(new String[]{pendingItem.uri});
					return;
				} else if (handler != null) {
					// Dialog 3 prepared without a pending item, e.g. after recreation, is
					// dismissed at once rather than spinning forever.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
					return;
				} else {
					return;
				}
			default:
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (expandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio551084_PlaylistManager.getStatus(this);
			// An EXPANDED status means the result was not yet picked up and is expanded again.
			// SAVED reloads the file if it is at most one day old.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onCreate can tell a track info fetch was still in progress.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll position is read at save time, because it is not tracked while the
				// dialog is open.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags guard against a second bind while one is pending or already established.
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.belrato.dangdutnewpallapa2019offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangdutnewpallapa2019offline.broadcast.STATE_CHANGED");
			filter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding, so its work is not
		// overlapped.
		if (expandable && !Audio551084_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding is released whether or not it has connected yet. Receivers are unregistered
		// and cached views dropped so that onStart rebuilds them.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551084_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (contentLayout != null) {
				contentLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String getTypeName(int type) {
		int typeResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				// Only 1, 2 and 4 are valid. Any other type throws, so callers must map type 3 to
				// 4 first.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeResId);
	}

	private void setRingtone(int index, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Without external storage no sound
		// is set.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent iService = new Intent(this, SetRingtoneService.class);
						iService.putExtra("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.AUDIO_ITEM", item);
						iService.putExtra("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						iService.putExtra("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(iService);
						return;
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Stopping always leaves the time text visible, whichever phase the blink was in.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			String timeText;
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(pos);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					if (audioService.isPlaying()) {
						// Re-posts itself every 1000 ms for as long as the service reports
						// playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private ProgressTimer blinkTimer = new ProgressTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the current-time text between visible and invisible, which makes
				// the paused time blink.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlink();
			}
			if (!(playlist == null || audioService == null)) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service playlist is given ours. A matching one is adopted instead, so
				// the activity, adapter and service all share the service's instance and its
				// current index.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// Explicit track requests win over the generic auto-play of track 0, and both are
				// consumed so a later reconnect does not replay them.
				if (autoPlayTrack >= 0) {
					setupAdapter();
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					setupAdapter();
					autoPlayPending = false;
				}
			}
			updateOrderIcon(getPlaylistOrder());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is made current first, then this activity's own cache file is
			// loaded.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.ensureLoaded("Audio551084_cache.dat");
			// Brings the list's cache marks in line with the files and the player.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio551084.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	private AudioCacheApi cacheApi;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from the service are ignored unless this activity's playlist is the one
			// the service holds.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.belrato.dangdutnewpallapa2019offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belrato.dangdutnewpallapa2019offline.extra.STATE");
				intent.getIntExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the sender must always
				// include a valid PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updateControls(true);
						stopBlink();
						break;
					case Paused:
						updateControls(false);
						startBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControls(false);
						stopBlink();
						// On stop the title is blanked, but a "no track" text is left as it is.
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
							break;
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belrato.dangdutnewpallapa2019offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belrato.dangdutnewpallapa2019offline.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.belrato.dangdutnewpallapa2019offline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isMatchingPlaylist;
			String status;
			if ("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced below, because isSameAs() must
				// compare against the list that was shown until now.
				isMatchingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode order = getPlaylistOrder();
				Playlist newPlaylist = Audio551084_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateOrderIcon(getPlaylistOrder());
					updateRepeatIcon(getRepeatMode());
					// Only a loaded playlist is saved from here. Expansion was started with
					// SAVE_AFTER_EXPANDING, so the manager saves that result itself.
					savePlaylist();
					if (isMatchingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isMatchingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode order = getPlaylistOrder();
				Playlist newPlaylist = Audio551084_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateOrderIcon(getPlaylistOrder());
					updateRepeatIcon(getRepeatMode());
					if (isMatchingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefresh();
			} else if (!"com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name. Only an
					// expansion error stops the refresh spinner.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefresh();
							return;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(). doInBackground and onPostExecute dereference it without a
		 * null check.
		 */
		Audio551084 owner;

		@Override
		protected Object doInBackground(Object[] paramsObjects) {
			boolean autoDownload, storageAvailable;
			AudioItem currentItem = null;
			boolean changed = false;
			// Nothing is synced until both the playlist and the cache service exist. The task then
			// returns false and the list is not redrawn.
			if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
			} else {
				storageAvailable = CachePolicy.isStorageAvailable();
				autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					if (isCurrent) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A cached entry stays cached only while storage is available, with a
									// non-empty path whose file exists. In every other case the
									// cached flag is cleared.
									if (!(storageAvailable && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists())) {
										owner.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
									// A DOWNLOADED entry is promoted to cached only under the same
									// storage-and-file-exists test. Otherwise it is reset to NONE.
									if (storageAvailable && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists()) {
										owner.cacheService.setItemCached(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
									}
									changed = true;
								}
								ItemStatus status = cacheItem.status;
								// QUEUED items are re-requested only while auto-download is enabled
								// and only if they are downloadable and not live.
								if (!autoDownload || status != ItemStatus.QUEUED) {
									if (status == ItemStatus.PLAYING || status == ItemStatus.STREAMING) {
										// A PLAYING or STREAMING mark on any item other than the
										// service's current one is stale and becomes STOPPED.
										if (!isCurrent || !isCurrentItem) {
											owner.cacheService.setItemStatus(uri, ItemStatus.STOPPED);
											changed = true;
										}
									}
								} else if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.cacheService.requestDownload(item.uri);
								}
							}
							// The current item's status is overwritten from the service state on
							// every pass, even for items not yet in the cache.
							if (isCurrent && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(uri, ItemStatus.STREAMING);
									} else {
										owner.cacheService.setItemStatus(uri, ItemStatus.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri, ItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the cached/DOWNLOADED consistency pass
					// runs. Playing marks are left as they are.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists())) {
										owner.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
									if (storageAvailable && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists()) {
										owner.cacheService.setItemCached(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The flag only asks for a redraw. onPostExecute skips it when the task was cancelled
			// or nothing changed.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object paramObject) {
			boolean changed = ((Boolean) paramObject).booleanValue();
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
