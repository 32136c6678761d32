package com.belrelix.smhamobeka;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio457979 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener{

	private static boolean DEBUG = true;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean playlistExpandable;
	private boolean needRefresh;
	private boolean autoPlayPending;
	private boolean progressPending;
	/**
	 * -1 means no pending ringtone request; set together with pendingItemIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private MenuItem refreshMenuItem;
	private String statusText;
	private boolean retainingInstance;
	private CacheController cacheController;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	int appLabelRes = -1;
	private int toolbarColor;
	/**
	 * Initial value until applyToolbarColors sets accent and icon colors.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	volatile String lastBadHtml;
	LoadTask pendingTask;
	private LocalBroadcastManager broadcastManager;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled =true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioReceiver;
	private int rotation = -1;
	/**
	 * Row to play once the service connects or the list loads; -1 means none.
	 */
	private int autoPlayIndex = -1;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private Audio457979.CacheSyncTask syncTask;

	/**
	 * Builds the share text. A title with metadata becomes e.g. "Song (Artist, Album, 1999)", and
	 * missing parts are skipped, e.g. "Song (1999)". Online items append " " and the URI. With no
	 * title the URI alone is used, and with neither the label is empty. The result is always
	 * wrapped in listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String s;
			trackLabel = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				s = trackLabel + " (";
				if (hasArtist) {
					s += artist;
					if (hasAlbum) {
						s += ", " + album;
					}
					if (hasYear) {
						s += ", " + year;
					}
				} else if (hasAlbum) {
					s += album;
					if (hasYear) {
						s += ", " + year;
					}
				} else if (hasYear) {
					s += year;
				}
				s += ")";
				trackLabel = s;
			}
			if (item.isRemote()) {
				s = trackLabel;
				if (s.length() > 0) {
					s = s + " ";
				}
				trackLabel = s + item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0){
			trackLabel = item.uri;
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * The type here is a menu code (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager
	 * constant; the switch below converts it. The code and position are stored first so a dialog,
	 * the permission result or the write-settings screen can resume the same request later. Every
	 * path that ends the request resets both to -1.
	 */
	private void setRingtoneWithPermission(int type, int pos) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = pos;
		if (ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener okHandler;
				DialogInterface.OnCancelListener cancelHandler;
				String message = getString(R.string.file_save_permission_request);
				okHandler = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored menu code doubles as the permission request code,
								// which is how onRequestPermissionsResult knows which sound type
								// to set.
								ActivityCompat.requestPermissions(Audio457979.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio457979.this.pendingRequestCode);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio457979.this.pendingRequestCode = -1;
								Audio457979.this.pendingItemIndex = -1;
								return;
							}
							default: {
								Audio457979.this.pendingRequestCode = -1;
								Audio457979.this.pendingItemIndex = -1;
								return;
							}
						}
					}
				};
				cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio457979.this.pendingRequestCode = -1;
						Audio457979.this.pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, okHandler, cancelHandler);
			} else {
				// No rationale is needed, so the request goes straight out. The pending fields
				// stay set until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
				return;
			}
		} else {
			switch (type) {
				case 1: {
					setRingtoneForItem(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneForItem(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneForItem(pos, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.belrelix.smhamobeka.Audio457979.PlaylistManager.action.LOAD", null, this,
				Audio457979_PlaylistManager.class);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457979_playlist.json");
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The pending task and item are cleared first so a later cancel of dialog 3 finds nothing to
	 * cancel. The dialog work is posted to the handler, which belongs to the thread that built the
	 * activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (Audio457979.this.handler != null) {
			Audio457979.this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio457979.this.removeDialog(3);
					// With stream info, the title gains the current song after a blank line, e.g.
					// "Title", two separators, then "Song". The status block lists online state,
					// listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String s;
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							s = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							s = item.title;
						}
						Audio457979.this.trackInfoTitle = s;
						s = Audio457979.this.getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator;
						s = s + Audio457979.this.getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + lineSeparator;
						s = s + Audio457979.this.getString(R.string.metadata_peak_listeners,
								info.peakListeners) + lineSeparator;
						s = s + Audio457979.this.getString(R.string.metadata_max_listeners,
								info.maxListeners) + lineSeparator;
						s = s + Audio457979.this.getString(R.string.metadata_bitrate, info.bitrate);
						Audio457979.this.trackInfoShoutcast = s;
					} else {
						Audio457979.this.trackInfoTitle = item.title;
						Audio457979.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so values from a previous track are never
					// shown for this one.
					Audio457979.this.trackInfoArtist = "";
					Audio457979.this.trackInfoAlbum = "";
					Audio457979.this.trackInfoYear = "";
					Audio457979.this.trackInfoDescription = item.description;
					Audio457979.this.trackInfoScrollY = 0;
					Audio457979.this.showingTrackInfo = true;
					Audio457979.this.showDialog(2);
					Audio457979.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (mode) {
			case SEQUENTIAL: {
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.iconTint;
				break;
			}
			case SHUFFLE: {
				color = this.accentColor;
				break;
			}
			default: {
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The service may hold its own copy of the playlist, so the mode is set on both. The
		// preference is what getShuffleMode reads back later.
		Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// Only reshuffle the service's list if it is not already in this list's order
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
				serviceList.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name; getShuffleMode parses it with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		int color;
		switch (mode) {
			case OFF: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.iconTint;
				break;
			}
			case ONE_TRACK: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.accentColor;
				break;
			}
			case ALL_TRACKS: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.accentColor;
				break;
			}
			default: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).
				setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Exactly one of play and pause is shown. Pause appears only when playback is running and
	 * belongs to this activity's list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean active = false;
		if (playing && this.isPlayingCurrentPlaylist()) {
			active = true;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (active) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (active) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Null is never new, and a URI equal to lastBadHtml is not either.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	private void showWriteSettingsDialog(int type, int pos) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = pos;
		DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belrelix.smhamobeka"));
						Audio457979.this.startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio457979.this.pendingRequestCode = -1;
						Audio457979.this.pendingItemIndex = -1;
						return;
					}
					default: {
						Audio457979.this.pendingRequestCode = -1;
						Audio457979.this.pendingItemIndex = -1;
						return;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio457979.this.pendingRequestCode = -1;
				Audio457979.this.pendingItemIndex = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), okHandler, cancelHandler);
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void attachPlaylistToService(Playlist list) {
		if (this.audioService == null || list == null) {
			return;
		}
		Playlist serviceList = this.audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.ensureInitialized();
			// If the service already holds this activity's list, the index repair below is skipped
			// and the list is simply re-attached.
			if (!serviceList.equals(this.playlist)) {
				// A different list that is not the same playlist stays in the service untouched;
				// the method returns without calling setPlaylist.
				if (!serviceList.matches(list)) {
					return;
				}
				// The service's own index is trusted only when it points at the item the service
				// reports as current. Otherwise the current item is looked up in the new list,
				// first by identity and then by URI. If both lookups fail the index stays -1 and
				// isValidIndex leaves the new list's position unchanged.
				int index = serviceList.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
					AudioItem current = this.audioService.getCurrentItem();
					if (current != null) {
						index = list.indexOf(current);
						if (index == -1) {
							index = list.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}
				if (list.isValidIndex(index)) {
					list.setCurrentIndex(index);
				}
			}
			// The new list inherits the service's playback state so play and pause indicators stay
			// correct after the swap.
			list.playbackState = this.audioService.getState();
		}
		this.audioService.setPlaylist(list);
		this.audioService.startPosition = 0;
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * -1 means the toolbar theme's text color. If that theme cannot be resolved, accentColor keeps
	 * its previous value. The icon tint starts from the accent and is refined by the toolbar theme
	 * when there is one.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, themeId));
				this.accentColor = color;
			}
		} else {
			this.accentColor = color;
		}
		// Default values
		this.iconTint = this.accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeId), this.accentColor);
		}
		ImageView v = (ImageView) this.findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		if ((v = (ImageView) this.findViewById(R.id.pause)) != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t;
		if ((t = (TextView) this.findViewById(R.id.track_title)) != null) {
			t.setTextColor(this.accentColor);
		}
		if ((t = (TextView) this.findViewById(R.id.time_current)) != null) {
			t.setTextColor(this.accentColor);
		}
		if ((v = (ImageView) this.findViewById(R.id.prev)) != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		if ((v = (ImageView) this.findViewById(R.id.next)) != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		if ((v = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
			v.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}
		if ((v = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
			v.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}
		if ((t = (TextView) this.findViewById(R.id.time_total)) != null) {
			t.setTextColor(this.accentColor);
		}
	}

	private void setRingtoneForItem(int pos, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String s = this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(type));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			int resId = R.string.error_no_playlist;
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = this.playlist.isValidIndex(pos) ? this.playlist.getItem(pos) : null;
		if (item == null) {
			int resId = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_live_stream,
							this.getRingtoneTypeName(type)),
					1).show();
			return;
		}
		// A ringtone is refused on devices without telephony.
		if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			int resId = R.string.unable_to_set_ringtone_on_wifi;
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist folder and the RingtoneManager type go to SetRingtoneService; the
		// result comes back through SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_TYPE", type);
		this.startService(intent);
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * The adapter's item is checked before the service is touched, so an invalid row does nothing.
	 * The title view is dropped so the next update looks it up again. If the service is not bound
	 * yet, the same play intent is used to bind it.
	 */
	private void playTrack(int pos) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(pos);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(pos);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", pos);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expects RingtoneManager constants (1, 2, 4), not the menu codes 1 to 3. Any other value
	 * throws IllegalArgumentException, so callers must convert first, as setRingtoneWithPermission
	 * does.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return this.getString(resId);
	}

	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.belrelix.smhamobeka.Audio457979.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio457979_PlaylistManager.class);
		// The playlist template is handed to the manager through its static setter before the
		// service is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio457979/playlist_885155_532887_457979";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio457979_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457979_track_files);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457979_track_titles);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457979_track_descriptions);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457979_track_types);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457979_playlist.json");
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new list, so the RecyclerView keeps
		// its state.
		if (this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio457979);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Restores the scroll position saved by savePlaybackState.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
		// Autoplay starts only when the service is stopped, or paused on a different list; it
		// never interrupts playback. The index and the pending flag are cleared either way, so the
		// request is consumed once.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayIndex >= 0) {
				boolean isPlayingThisList = this.playlist.matches(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or (paused and not this list).
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisList) {
					this.playTrack(this.autoPlayIndex);
				}
				this.autoPlayIndex = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean isPlayingThisList = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisList) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.belrelix.smhamobeka.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for an unknown name, so renaming RepeatMode
			// constants breaks previously saved preferences. valueOf never returns null, so the
			// fallbacks below run only when no preferences object is available.
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else {
				mode = this.audioService != null
						? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			// Same rule as getRepeatMode: stored values are ShuffleMode names, and a renamed
			// constant makes valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else {
				mode = this.audioService != null
						? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The first fully visible row is saved. -1, meaning no row is fully visible, is stored as 0.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null) {
			return;
		}
		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		if (this.audioService != null && this.playlist != null) {
			return this.playlist.matches(this.audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before Android 6.0 (API 23) there is no write-settings permission, so writing is assumed
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE (0) reports
	 * false.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * If the refresh menu item does not exist yet, progressPending records the request and
	 * onCreateOptionsMenu replays it once the menu is built.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.refresh_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.progressPending = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop nulls it. When the service is
	 * not playing this activity's list, every control is reset to zeros and "no track".
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			String s = this.getString(R.string.no_track);
			this.setTrackTitle(s);
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {
			int max = this.audioService.getDuration();
			this.seekBar.setMax(max);
			// The title is taken from the service only when none is shown yet or it still says "no
			// track", so error and now-playing text are not overwritten.
			if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			int position = this.audioService.getCurrentPosition();
			// A position of -1 from the service means unknown and is shown as 0:00.
			if (position != -1) {
				this.seekBar.setProgress(position);
				this.setCurrentTime(TimeFormat.format(position));
			} else {
				this.seekBar.setProgress(0);
				this.setCurrentTime("0:00");
			}
			max = this.audioService.getDuration();
			this.setTotalTime(max != -1 ? TimeFormat.format(max) : "0:00");
			if (this.audioService.isPlaying()) {
				// While playing, progress is refreshed every 1000 ms through progressUpdater.
				this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		} else {
			this.seekBar.setProgress(0);
		}
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && Audio457979.this.audioService != null) {
					// Dragging always updates the time label, but only seeks when the service is
					// playing this list.
					if (Audio457979.this.isPlayingCurrentPlaylist()) {
						Audio457979.this.audioService.seekTo(progress);
					}
					Audio457979.this.setCurrentTime(TimeFormat.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.belrelix.smhamobeka.Audio457979.PlaylistManager.action.SAVE", null, this,
				Audio457979_PlaylistManager.class);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457979_playlist.json");
		Audio457979_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlink() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Stopping the blink always leaves the elapsed time visible. Nothing happens until the time
	 * view has been looked up.
	 */
	void stopBlinking() {
		if (this.blinker == null || this.currentTimeView == null) {
			return;
		}
		this.blinker.stop();
		this.currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * The track info dialog opens at the top of its text.
	 */
	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the finished lookup, so a later cancel of dialog 3 finds nothing to cancel. The
	 * track info fields are kept: they are what dialog 2 shows next.
	 */
	void forgetTrackInfoLookup() {
		this.pendingTask = null;
		this.pendingItem = null;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
				if (this.audioCacheService != null) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play_now);
			menu.add(15, position, 0, R.string.audio_context_menu_play_from_start);
			boolean current = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position);
			if (current) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			if (this.audioService != null && (current || this.audioCacheService != null)) {
				menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio457979_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Request 50 is the write-settings screen opened by showWriteSettingsDialog. If the permission
	 * is now granted, the stored request re-enters setRingtoneWithPermission, which may still ask
	 * for storage permission. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (this.canWriteSettings()) {
					if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
						this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingItemIndex = -1;
				}
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service is playing another list, previous and next only move this list's
			// selection and redraw it; nothing plays.
			if (this.isPlayingCurrentPlaylist()) {
				intent = new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				intent = new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
			// not on the indicator.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = this.getRepeatMode();
			switch (mode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemMenu stores the row position as the menu item id and uses the group id to
		// pick the action. An id of -1 is not a row and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			case 1: {
				if (this.ringtoneEnabled) {
					// Writing system settings is checked first. Without it, the settings screen
					// opens and onActivityResult (request 50) resumes the same request.
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(1, position);
					} else {
						this.showWriteSettingsDialog(1, position);
					}
				}
				return true;
			}
			case 2: {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(2, position);
					} else {
						this.showWriteSettingsDialog(2, position);
					}
				}
				return true;
			}
			case 3: {
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(3, position);
					} else {
						this.showWriteSettingsDialog(3, position);
					}
				}
				return true;
			}
			case 4: {
				if (this.shareEnabled) {
					intent = null;
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							String text = this.buildTrackLabel(track);
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to,
										AppLabels.getLabel(this, this.appLabelRes));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							int resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						int resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return true;
			}
			case 6: {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						this.pendingItem = track;
						this.showDialog(3);
					}
				}
				return true;
			}
			case 11: {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist list = this.playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.belrelix.smhamobeka.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
						if (list != null) {
							playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_MANAGER_PREFIX",
								Audio457979_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.belrelix.smhamobeka.extra.TITLE", title);
						}
						Intent loadIntent = Audio457979_PlaylistManager.createLoadIntent(this,
								"Audio457979_playlist.json");
						playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// No play intent means nothing could start playback after the download, so
						// nothing is downloaded.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (this.audioCacheService != null) {
							this.audioCacheService.download(track.uri, false, true, playPendingIntent);
						} else {
							intent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", track.uri);
							intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT", playPendingIntent);
							this.startService(intent);
						}
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}
			case 12: {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadAudio(track.uri);
						} else {
							intent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", track.uri);
							intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				return true;
			}
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						this.audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				this.playTrack(position);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause only affects the row that is the current track of the list the service is
				// playing; other rows are ignored.
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean refreshList = false;
					// For the current track the player seeks to 0 and the cache's stored position
					// is reset. For any other row only the cache position is reset, and only when
					// the cache service is bound.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
						}
						refreshList = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
						refreshList = true;
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(track.uri);
						} else {
							intent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", track.uri);
							this.startService(intent);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio457979_activity_title);
		ViewStub v = (ViewStub) this.findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.music_controls);
			// View.NO_ID (-1) lets the inflated layout keep the id it declares, so later lookups
			// such as R.id.music_controls still find it.
			v.setInflatedId(View.NO_ID);
			if (v.inflate() == null) {
				v.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		if ((button = (ImageButton) this.findViewById(R.id.next)) != null) {
			button.setOnClickListener(this);
		}
		if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
			button.setOnClickListener(this);
		}
		if ((button = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
			button.setOnClickListener(this);
		}
		// audio_main must contain R.id.recycler; later code calls recyclerView without a null
		// check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelRes == -1) {
			this.appLabelRes = AppLabels.getAppNameResId(this);
		}
		boolean orientationChanged = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				orientationChanged = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// "AutoPlayTrack" gives the row to play once the service connects; -1 means none.
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// Once the playlist manager has started, the list arrives through PlaylistManagerReceiver.
		// This branch then only decides expandability, and only on first creation, because a
		// recreated activity restores playlistExpandable and needRefresh from the bundle.
		if (Audio457979_PlaylistManager.isLoadingOrExpanding(this)) {
			// If we're just initializing then determine expandability
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio457979_track_types, R.array.Audio457979_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			// If we're expanding the playlist then update state
			if (Audio457979_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio457979_track_types, R.array.Audio457979_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A saved playlist may be up to one day old (86,400,000 ms = 24 h). The value is 0
				// when track info was showing or a lookup was in progress before recreation.
				long maxAge = !this.showingTrackInfo && !orientationChanged ? DateUtils.DAY_IN_MILLIS : 0L;
				this.loadPlaylist(maxAge);
			} else {
				// A list that cannot be expanded is built synchronously from the resource arrays,
				// so no manager broadcast is involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio457979/playlist_885155_532887_457979";
				expander = expander.fromResources(this,
						R.array.Audio457979_track_files, R.array.Audio457979_track_titles,
						R.array.Audio457979_track_descriptions, R.array.Audio457979_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistAdapter();
			}
		}
		// The volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear showingTrackInfo so the dialog is not restored
						// after recreation.
						Audio457979.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio457979.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(this.getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels and forgets a running lookup;
						// with no task it does nothing.
						if (Audio457979.this.pendingTask != null) {
							Audio457979.this.pendingTask.cancel(true);
							Audio457979.this.pendingTask = null;
							Audio457979.this.pendingItem = null;
							Audio457979.this.removeDialog(3);
						}
					}
				});
				return dlg;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists; otherwise the item is removed
		// and refreshMenuItem stays null.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running track info lookup is cancelled so it cannot call back into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		this.stopBlinking();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			case R.id.share: {
				String trackLine = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						trackLine = this.getString(R.string.listening_to, title);
					}
					AudioItem playingItem = this.audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						String s = trackLine;
						if (s.length() > 0) {
							s = s + " ";
						}
						trackLine = s + playingItem.uri;
					}
				} else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						AudioItem current = this.playlist.getCurrentItem();
						trackLine = this.buildTrackLabel(current);
					} else {
						trackLine = "";
					}
				}
				if (trackLine.length() == 0) {
					trackLine = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelRes));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", trackLine);
				this.startActivity(intent);
				itemHandled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				itemHandled = true;
				break;
			}
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}
		}
		if (!itemHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is the track info dialog. Each section (artist, album, year, stream,
		// description) is shown only when its text is non-empty.
		if (id == 2) {
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			TextView view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (view != null) {
				String text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
				view.setText(text);
			}

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after layout, restoring trackInfoScrollY
						// saved across recreation.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio457979.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
					return;
				}
			}
			return;
		} else if (id == 3) {
			AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI matches lastBadHtml is not fetched again; the dialog
					// shows it with empty stream info.
					if (!this.isNewHtml(item.uri)) {
						this.showTrackInfo(item, ShoutcastInfo.empty());
					} else {
						this.pendingItem = item;
						TrackLoadListener listener = new TrackLoadListener(this, item);
						HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
						this.pendingTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
				} else {
					this.pendingItem = item;
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(trackInfoCallback);
						this.pendingTask = assetLoader;
						try {
							String addr = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are relative to the playlist folder, e.g. folder "audio"
							// and URI "a.mp3" open "audio/a.mp3". A null or empty folder uses the
							// URI as is.
							addr = folder != null && !"".equals(folder) ? folder + "/" + addr : addr;
							assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(addr)});
						}
						catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the pending state is cleared before
							// the fallback runnable is posted, so no task is left to cancel.
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new TrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoLoader fileLoader = new FileInfoLoader(trackInfoCallback);
						this.pendingTask = fileLoader;
						fileLoader.execute(new String[]{item.uri});
					}
				}
			} else {
				// Preparing dialog 3 with no pending item posts the error runnable.
				if (this.handler != null) {
					this.handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int nID = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						nID = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						nID = R.id.repeat_mode_all;
						break;
					}
				}
				menuItem = subMenu.findItem(nID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the same menu codes that setRingtoneWithPermission stored in
	 * pendingRequestCode. They map to the RingtoneManager constants TYPE_RINGTONE (1),
	 * TYPE_NOTIFICATION (2) and TYPE_ALARM (4). The pending code and index are cleared after every
	 * result, whether granted, denied or belonging to another request, so a stale request never
	 * replays.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty grantResults array counts as a denial.
				// Any result but PackageManager.PERMISSION_GRANTED skips the action.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * On return, an expanded list is expanded again and a saved one is reloaded if at most one day
	 * old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio457979_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate, including "LastBad7Html" as spelled. The scroll
	 * offset is captured only while the track info dialog is showing; otherwise the last stored
	 * value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// A lookup still running is saved so the recreated activity knows one was in progress;
		// onCreate treats this as an orientation change.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding prevents a second bind while one is still in progress. BIND_AUTO_CREATE
		// starts the service if it is not running.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.belrelix.smhamobeka.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only if onStop has cleared them, so repeated starts do not
		// register twice.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelix.smhamobeka.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrelix.smhamobeka.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		this.refreshPlaybackUi();
	}

	/**
	 * An expandable list not yet saved is saved here. The sync task is cancelled, the service is
	 * unbound, receivers are removed, and cached views are dropped so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio457979_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef, so audioService can be null if
			// that reference is empty; the checks below allow for it.
			Audio457979.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio457979.this.serviceBound = true;
			Audio457979.this.refreshPlaybackUi();
			if (Audio457979.this.audioService != null && Audio457979.this.isPlayingCurrentPlaylist()
					&& Audio457979.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio457979.this.startBlink();
			}
			if (Audio457979.this.playlist != null && Audio457979.this.audioService != null) {
				Playlist serviceList = Audio457979.this.audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance so both work on one current index and state.
					if (Audio457979.this.playlist.matches(serviceList)) {
						Audio457979.this.playlist = serviceList;
						Audio457979.this.audioService.startPosition = 0;
						Audio457979.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio457979.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A service with no or an empty list is given this activity's list without
					// starting playback.
					Audio457979.this.audioService.setPlaylist(Audio457979.this.playlist);
					Audio457979.this.audioService.startPosition = 0;
					Audio457979.this.audioService.setAutoResume(false);
				}
				// An autoplay request from the launching intent is honoured once the service is
				// available and then cleared, so it fires only once. As in refreshPlaylistView,
				// playback already running is not interrupted.
				boolean canStart = Audio457979.this.audioService.isStopped() || Audio457979.this.audioService.isPaused()
						&& !Audio457979.this.playlist.matches(Audio457979.this.audioService.getPlaylist());
				if (Audio457979.this.autoPlayIndex >= 0) {
					if (canStart) {
						Audio457979.this.playTrack(Audio457979.this.autoPlayIndex);
					}
					Audio457979.this.autoPlayIndex = -1;
					Audio457979.this.autoPlayPending = false;
				} else if (Audio457979.this.autoPlayPending) {
					if (canStart) {
						Audio457979.this.playTrack(0);
					}
					Audio457979.this.autoPlayPending = false;
				}
			}
			Audio457979.this.updateShuffleIndicator(Audio457979.this.getShuffleMode());
			Audio457979.this.updateRepeatIndicator(Audio457979.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio457979.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Audio457979.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio457979.this.cacheBound = true;
			// The shared cache file is selected before this screen's own cache file is merged into
			// it.
			Audio457979.this.audioCacheService.selectFile("audio_cache.dat");
			Audio457979.this.audioCacheService.mergeAndDelete("Audio457979_cache.dat");
			Audio457979.this.syncTask = new CacheSyncTask();
			Audio457979.this.syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops cacheController.
			Audio457979.this.cacheBound = false;
			Audio457979.this.cacheController = null;
		}
	};

	// Toggles the elapsed time view on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio457979.this.currentTimeView != null) {
				int visibility = Audio457979.this.blinkVisible ? 0 : 4;
				Audio457979.this.currentTimeView.setVisibility(visibility);
				Audio457979.this.blinkVisible = !Audio457979.this.blinkVisible;
			}
		}
		});

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another list are ignored so this screen keeps showing its own
			// list's state.
			if (!Audio457979.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.belrelix.smhamobeka.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.belrelix.smhamobeka.extra.STATE");
				intent.getIntExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState sessionState = AudioService.PlaybackState.valueOf(state);
				switch (sessionState) {
					case Preparing: {
						if (Audio457979.this.audioService != null) {
							Audio457979.this.setTrackTitle(Audio457979.this.audioService.getNowPlayingText());
						}
						Audio457979.this.updatePlayPauseButtons(true);
						Audio457979.this.stopBlinking();
						if (Audio457979.this.seekBar != null) {
							Audio457979.this.seekBar.setProgress(0);
						}
						Audio457979.this.setCurrentTime("0:00");
						break;
					}
					case Playing: {
						Audio457979.this.refreshPlaybackUi();
						Audio457979.this.updatePlayPauseButtons(true);
						Audio457979.this.stopBlinking();
						break;
					}
					case Paused: {
						Audio457979.this.updatePlayPauseButtons(false);
						Audio457979.this.startBlink();
						break;
					}
					// On stop the title is blanked unless it already reads "no track".
					case Stopped: {
						Audio457979.this.resetSeekBar();
						Audio457979.this.updatePlayPauseButtons(false);
						Audio457979.this.stopBlinking();
						if (Audio457979.this.statusText != null && !Audio457979.this.statusText.equals(Audio457979.this.getString(R.string.no_track))) {
							Audio457979.this.setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = Audio457979.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio457979.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.belrelix.smhamobeka.extra.SEEK_POSITION", 0);
					Audio457979.this.seekBar.setProgress(seekPosition);
					Audio457979.this.setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belrelix.smhamobeka.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows "no track". While the service is stopped, new text
				// is blanked instead, unless the title already reads "no track".
				if (text == null || text.length() == 0) {
					text = Audio457979.this.getString(R.string.no_track);
				} else if (Audio457979.this.audioService != null && Audio457979.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio457979.this.statusText != null && !Audio457979.this.statusText.equals(Audio457979.this.getString(R.string.no_track))) {
					text = "";
				}
				Audio457979.this.setTrackTitle(text);
			} else if ("com.belrelix.smhamobeka.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio457979.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belrelix.smhamobeka.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio457979 activity = Audio457979.this;

		/**
		 * Runs off the main thread and reads activity fields directly; it checks isCancelled on
		 * every track so onStop's cancel(true) ends the loop quickly. It reconciles cache records
		 * with the files on disk. An item marked cached whose file is missing, or any while the
		 * device is offline, becomes uncached. A DOWNLOADED item becomes cached if its file exists,
		 * otherwise it goes back to NONE. The return value is true when anything changed, which
		 * makes onPostExecute redraw the list.
		 */
		@Override
		protected final Boolean doInBackground(Void[] voidArray) {
			Playlist list = this.activity.playlist;
			boolean cacheSynced = false;
			if (list != null && this.activity.audioCacheService != null) {
				boolean connected = NetworkUtils.isConnected();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean isPlayingThisList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another list, no item of this list can match the
					// empty item, so every track is treated as not current.
					AudioItem currentItem = isPlayingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
						AudioItem item = this.activity.playlist.getItem(trackIndex);
						if (item == null) continue;
						String cachePath = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (this.activity.audioCacheService.hasEntry(cachePath)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cachePath);
							if (cacheItem.kept) {
								if (!(connected && this.activity.cachedFileExists(cacheItem.fileName))) {
									this.activity.audioCacheService.setKept(cachePath, false);
									cacheSynced = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (connected && this.activity.cachedFileExists(cacheItem.fileName)) {
									this.activity.audioCacheService.setKept(cachePath, true);
								} else {
									this.activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.NONE);
								}
								cacheSynced = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// QUEUED downloads resume only when downloads are allowed and the item
							// is a cacheable, non-live file.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									this.activity.audioCacheService.downloadAudio(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisList || !isCurrent)) {
								this.activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.STOPPED);
								cacheSynced = true;
							}
						}
						// Only the current track of the list being played gets its state copied
						// from the service (STREAMING, PLAYING or PAUSED).
						if (!isPlayingThisList || !isCurrent) continue;
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.STREAMING);
							} else {
								this.activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.PLAYING);
							}
							cacheSynced = true;
							continue;
						}
						if (!this.activity.audioService.isPaused()) continue;
						this.activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.PAUSED);
						cacheSynced = true;
					}
				} else {
					// Without a bound player, only the cached and DOWNLOADED reconciliation runs;
					// playback states are left as they are.
					int trackCount = this.activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
						AudioItem item = this.activity.playlist.getItem(trackIndex);
						if (item == null) continue;
						String cachePath = item.uri;
						if (this.activity.audioCacheService.hasEntry(cachePath)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cachePath);
							if (cacheItem.kept) {
								if (connected && this.activity.cachedFileExists(cacheItem.fileName)) continue;
								this.activity.audioCacheService.setKept(cachePath, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (connected && this.activity.cachedFileExists(cacheItem.fileName)) {
									this.activity.audioCacheService.setKept(cachePath, true);
								} else {
									this.activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.NONE);
								}
							}
							cacheSynced = true;
						}
					}
				}
			}
			return cacheSynced;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only for an uncancelled run that changed something.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// refreshService is decided before this.playlist is replaced, so the comparison is
				// against the list the activity showed until now. With no service it is false.
				// With a service holding no list, or the same list, it is true. When the service
				// plays some other list it is false, so that playback is left alone.
				boolean refreshService = true;
				if (Audio457979.this.audioService == null
						|| Audio457979.this.audioService.getPlaylist() != null
						&& !Audio457979.this.audioService.getPlaylist().matches(Audio457979.this.playlist)) {
					refreshService = false;
				}
				// The modes are read from preferences before the swap so the freshly loaded list
				// takes the user's saved shuffle and repeat settings, not whatever was stored with
				// it.
				Playlist.RepeatMode repeatMode = Audio457979.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio457979.this.getShuffleMode();
				Playlist newList = Audio457979_PlaylistManager.getPlaylist();
				if (newList != null) {
					Audio457979.this.playlist = newList;
					Audio457979.this.playlist.repeatMode = repeatMode;
					Audio457979.this.playlist.shuffleMode = shuffleMode;
					Audio457979.this.attachPlaylistToService(Audio457979.this.playlist);
					Audio457979.this.refreshPlaylistAdapter();
					Audio457979.this.updateShuffleIndicator(Audio457979.this.getShuffleMode());
					Audio457979.this.updateRepeatIndicator(Audio457979.this.getRepeatMode());
					// A loaded list is written back here; the expanded branch below does not save,
					// because the expand request already asked for SAVE_AFTER_EXPANDING.
					Audio457979.this.savePlaylist();
					if (refreshService) {
						Audio457979.this.audioService.setPlaylist(Audio457979.this.playlist);
						Audio457979.this.audioService.startPosition = 0;
					}
					Audio457979.this.refreshPlaybackUi();
					if (Audio457979.this.audioService != null && Audio457979.this.isPlayingCurrentPlaylist()
							&& Audio457979.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio457979.this.startBlink();
					}
				}
			} else if ("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the playlist is built from resources
				// instead.
				Audio457979.this.expandPlaylist();
			} else if ("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean refreshService = true;
				if (Audio457979.this.audioService == null
						|| Audio457979.this.audioService.getPlaylist() != null
						&& !Audio457979.this.audioService.getPlaylist().matches(Audio457979.this.playlist)) {
					refreshService = false;
				}
				Playlist.RepeatMode repeatMode = Audio457979.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio457979.this.getShuffleMode();
				Playlist newList = Audio457979_PlaylistManager.getPlaylist();
				if (newList != null) {
					Audio457979.this.playlist = newList;
					Audio457979.this.playlist.repeatMode = repeatMode;
					Audio457979.this.playlist.shuffleMode = shuffleMode;
					Audio457979.this.attachPlaylistToService(Audio457979.this.playlist);
					Audio457979.this.refreshPlaylistAdapter();
					Audio457979.this.updateShuffleIndicator(Audio457979.this.getShuffleMode());
					Audio457979.this.updateRepeatIndicator(Audio457979.this.getRepeatMode());
					if (refreshService) {
						Audio457979.this.audioService.setPlaylist(Audio457979.this.playlist);
						Audio457979.this.audioService.startPosition = 0;
					}
				}
				Audio457979.this.stopRefreshAnimation();
			} else if ("com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio457979.this.stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops on its own after a
	 * pause or stop. It does nothing once audioService is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio457979.this.audioService == null) {
				return;
			}
			if (Audio457979.this.seekBar != null) {
				int position = Audio457979.this.audioService.getCurrentPosition();
				if (position != -1) {
					Audio457979.this.seekBar.setProgress(position);
					Audio457979.this.setCurrentTime(TimeFormat.format(position));
				} else {
					Audio457979.this.seekBar.setProgress(position);
					Audio457979.this.setCurrentTime("0:00");
				}
				if (Audio457979.this.audioService.isPlaying()) {
					Audio457979.this.seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	// A load listener to show track info for a fetched response
	static final class TrackLoadListener implements HtmlFetchTask.LoadListener {
		final Audio457979 audio;
		final AudioItem item;

		TrackLoadListener(Audio457979 theActivity, AudioItem theItem) {
			audio = theActivity;
			item = theItem;
		}

		@Override
		public final void onInfoLoaded(ShoutcastInfo response) {
			audio.showTrackInfo(item, response);
		}

		/**
		 * Only status codes -3 and -1 keep the failed URL in lastBadHtml; any other code is ignored.
		 */
		@Override
		public final void onPathResult(String url, int statusCode) {
			if (statusCode == -3) {
				audio.lastBadHtml = url;
			} else if (statusCode == -1) {
				audio.lastBadHtml = url;
			}
		}
	}

	// A callback that shows track info with the details it receives, if any
	static final class TrackInfoCallback implements DetailsListener {
		final Audio457979 audio;
		final AudioItem item;

		TrackInfoCallback(Audio457979 theActivity, AudioItem theItem) {
			audio = theActivity;
			item = theItem;
		}

		/**
		 * Null details leave artist, album and year blank.
		 */
		@Override
		public final void onTrackInfo(TrackDetails details) {
			audio.removeDialog(3);
			audio.stopBlinking();
			audio.trackInfoTitle = item.title;
			if (details != null) {
				audio.trackInfoArtist = details.artist;
				audio.trackInfoAlbum = details.album;
				audio.trackInfoYear = details.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.resetTrackInfoScroll();
			audio.showingTrackInfo = true;
			// Here forgetTrackInfoLookup follows resetTrackInfoScroll, while TrackInfoRunnable calls it
			// before setting the fields.
			audio.forgetTrackInfoLookup();
			audio.showDialog(2);
		}
	}

	// A runnable to show track info without any fetched details
	static final class TrackInfoRunnable implements Runnable {
		final Audio457979 audio;
		final AudioItem item;

		TrackInfoRunnable(Audio457979 theActivity, AudioItem theItem) {
			audio = theActivity;
			item = theItem;
		}

		/**
		 * Same display as TrackInfoCallback with null details, except forgetTrackInfoLookup runs before
		 * the fields are set.
		 */
		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.stopBlinking();
			audio.forgetTrackInfoLookup();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.resetTrackInfoScroll();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	// A runnable to report that track info could not be obtained
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio457979 audio;

		TrackInfoErrorRunnable(Audio457979 theActivity) {
			audio = theActivity;
		}

		/**
		 * Only closes dialog 3 and shows a toast; the track info fields are left as they were.
		 */
		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
}
