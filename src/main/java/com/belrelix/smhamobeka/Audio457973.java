/*
 * Runs an audio list screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * mirrors a bound AudioService in the seek bar, the time labels, the title text and the play and
 * pause buttons. onStart binds the audio and cache services and registers three local broadcast
 * receivers; onStop saves an expandable playlist, unbinds both services and unregisters the
 * receivers, so all service work happens between those two calls. Expandable playlists are loaded,
 * expanded and saved by Audio457973_PlaylistManager through intents; the resulting Playlist comes
 * back through the manager's static loaded-playlist slot plus a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. Control clicks and context menu choices become service intents, and
 * ringtone, notification and alarm actions first pass a write-settings check and a storage
 * permission request, whose pending type and track are kept in two fields.
 */
package com.belrelix.smhamobeka;

import android.Manifest;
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for its own transport and indicator buttons, and as both listeners
 * of the PlaylistAdapter it creates in refreshPlaylistAdapter. Row clicks therefore arrive in
 * onItemClick, and row long-press menus arrive in onCreateItemMenu.
 */
public class Audio457973 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemMenuListener {
    /**
     * Dialog ids.
     */
    static final int DLG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog shown while onPrepareDialog runs a track info
     * lookup. showTrackInfo removes it, and so does cancelling it while a task is still pending.
     */
    static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu groups.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu item carries one of these group ids together with the track index as its
     * item id. onContextItemSelected switches on the group and reads the track back from
     * getItemId.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * Group ids 11 to 19 are handled in the first switch of onContextItemSelected. Groups 1 to 6
     * pass through that switch and are handled in the second one.
     */
    private static final int GROUP_ID_CACHE_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE = 12;
    private static final int GROUP_ID_CANCEL_CACHE = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_PLAY_FROM_POSITION = 15;
    private static final int GROUP_ID_PAUSE_POSITIONS = 16;
    private static final int GROUP_ID_STOP_POSITIONS = 17;
    private static final int GROUP_ID_CLEAR_ALL_POSITIONS = 18;
    private static final int GROUP_ID_DELETE_CACHED = 19;

    private static boolean enabled = true;
    /**
     * -1 means unset; onCreate replaces it with AppLabels.getAppNameResId.
     */
    int appLabelRes = -1;
    /**
     * Background color of the music controls.
     */
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * whether the parent screen can be reached, passing a fixed theme string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Text currently shown as track title.
     */
    private String statusText;
    /**
     * Audio service instance, if bound.
     */
    private AudioService audioService;

    /**
     * Set from the return value of bindService in onStart and again on connection. onStop unbinds
     * only while it is true, and a cache-service disconnect clears it.
     */
    private boolean cacheBound;
    /**
     * Audio cache service instance, if bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each of the three receivers is created and registered in onStart only while null, then
     * unregistered and nulled in onStop. So each one is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager for in-app broadcasts, such as service-to-activity.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started anew on every cache-service connection and cancelled in onStop. It reconciles cache
     * entries with the playlist in the background.
     */
    private CacheSyncTask cacheTask;
    /**
     * Audio information dialog, if it has been created.
     */
    private View trackInfoView;
    /**
     * Scroll position for track info view.
     */
    int trackInfoScrollY;
    /**
     * Track info values to restore in onPrepareDialog
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item for which we're currently retrieving information.
     */
    AudioItem pendingItem;
    /**
     * Current background task.
     */
    LoadTask currentTask;
    /**
     * Holds the HTML of the last live-stream lookup that ShoutcastInfo.parse could not read, or
     * null after a successful parse. isStatusChanged compares a stream address against it. The
     * value survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the current playlist is expandable
     */
    private boolean playlistExpandable;
    /**
     * Whether the first track should be played once possible.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change.
     */
    private boolean resumedFromRetain;
    /**
     * Recycler view for list of tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item for refresh.
     */
    private MenuItem refreshMenuItem;
    /**
     * True if action bar refresh icon should start progress when ready.
     */
    private boolean progressActive;
    /**
     * Flag that determines whether refresh action should be enabled.
     */
    private boolean needRefresh;
    /**
     * Whether the track info dialog is currently showing.
     */
    boolean showingTrackInfo;
    /**
     * Playlist for this activity.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * Seek bar for current track.
     */
    private SeekBar seekBar;
    /**
     * Text view for current time.
     */
    private TextView currentTimeView;
    /**
     * Text view for total time.
     */
    private TextView totalTimeView;
    /**
     * Track title view.
     */
    private TextView trackTitleView;
    /**
     * Play and pause buttons
     */
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily, and updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton pauseButton;
    /**
     * Menu operation waiting to receive permission.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index of the pending menu operation.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toast for menu operations - kept here to avoid excessive instantiation.
     */
    private Toast toast = null;
    /**
     * Color to use when drawing icons that represent an active state
     */
    private int selectedColor = 0xdfffffff;
    /**
     * Color to use when drawing icons that represent an inactive state
     */
    private int unselectedColor = 0xdfffffff;
    /**
     * Whether the Audio service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Whether audio service binding is in progress.
     */
    private boolean bindRequested = false;
    /**
     * Enable flag for ringtone menu item.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Enable flag for notification sound menu item.
     */
    private boolean notificationEnabled = true;
    /**
     * Enable flag for alarm sound menu item.
     */
    private boolean alarmEnabled = true;
    /**
     * Enable flag for share menu item.
     */
    private boolean shareEnabled = true;
    /**
     * Enable flag for share menu item (the one on the top-level menu).
     */
    private boolean shareMenuEnabled = true;
    /**
     * Blink state of the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with no Looper argument, so it posts to the thread that created the activity.
     * The dialog removal and showTrackInfo runnables therefore run there, whichever thread queued
     * them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation.
     */
    private int displayRotation = -1;

    /**
     * Track number to auto-play, or -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Audio service connection object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService. The
            // reference may still be null, which is why later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Update various displays as necessary based on service state
            updatePlayerUi();

            // Restarts the blinking time display when the reconnected service holds our playlist
            // in the Paused state.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // Reconciles the two playlists. A non-empty service playlist that matches ours
            // replaces ours, so the activity, the adapter and the service share one object. A null
            // or empty service playlist is replaced by ours instead.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // If service is using our playlist, use the service's playlist as our
                        // primary.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;

                            // Each time a playlist is adopted or handed over, the start position
                            // is reset to 0 and auto-resume is turned off. playTrack and the play
                            // button do the same before starting playback.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter playlistAdapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();

                            if (playlistAdapter != null) {
                                // Points an existing adapter at the adopted object so the list and
                                // the service read the same playlist. When no adapter exists yet,
                                // refreshPlaylistAdapter later builds one from the playlist field.
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Force service to use activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // An explicit AutoPlayTrack from the intent takes precedence over
                    // autoPlayPending. Both are cleared so auto-play happens only once. As in
                    // refreshPlaylistView, playback already running is not interrupted.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // When an AutoPlayTrack was supplied, it wins over autoPlayPending. Both are
                    // reset even when canStart is false, so a connection attempts auto-play at
                    // most once.
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // update the shuffle and repeat indicators from the saved mode
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder contract as the audio connection: serviceRef must yield the
            // AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select this activity's preferences
            audioCacheService.selectFile("audio_cache.dat");

            // Merge the older cache items with the shared store
            audioCacheService.mergeAndDelete("Audio457973_cache.dat");
            // The task gets its activity through a field rather than execute arguments, and it
            // must be set before execute runs doInBackground.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio457973.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheController is dropped together with the cache connection.
            cacheController = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible. start() is called where
     * blinking is wanted (paused playback); stopBlinking stops the timer and leaves the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is applied before it is flipped. It starts false, so the first tick
                // hides the text, the second shows it, and so on.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Returns without rescheduling when the service is gone. The loop also ends when
            // onStop cleared the seek bar or when the service stops playing.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int curPos = audioService.getCurrentPosition();
                // getCurrentPosition reports -1 for no position. In that case the label shows
                // "0:00", and the seek bar receives -1, which it clamps to its minimum.
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormat.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText("0:00");
                }
                // The loop ends as soon as playback is not running. updatePlayerUi starts it again
                // when it sees the service playing.
                if (!audioService.isPlaying()) {
                    return;
                }

                // Reposts itself through the seek bar once a second, so the bar and the
                // current-time label advance while playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private static String getAnalyticsEventName() {
        // "Audio".toLowerCase() + "_event" always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for the specified item. If the item has additional display
     * information, such as artist/album/date tags, these will be included; if a tag value is null
     * then it will be omitted.
     *
     * @param item audio item to use.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        // The title branch needs a non-empty title. Otherwise the text falls back to the item's
        // address, or to an empty string for a null item.
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            trackText = item.title;

            String artist = item.artist;
            String album = item.album;
            String date = item.year;

            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveDate = (date != null) && (date.length() > 0);

            // Tags are joined with ", " inside one pair of parentheses. Example: title "Song",
            // artist "A", no album, year "2001" gives "Song (A, 2001)". Only a year gives "Song
            // (2001)".
            if (haveArtist || haveAlbum || haveDate) {
                trackText += " (";
                if (haveArtist) {
                    trackText += artist;
                    if (haveAlbum) {
                        trackText += ", " + album;
                    }
                    if (haveDate) {
                        trackText += ", " + date;
                    }
                } else if (haveAlbum) {
                    trackText += album;
                    if (haveDate) {
                        trackText += ", " + date;
                    }
                } else if (haveDate) {
                    trackText += date;
                }
                trackText += ")";
            }
            // Remote items also get their address appended after a space, for example "Song (A) "
            // followed by the uri.
            if (item.isRemote()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += item.uri;
            }
        } else {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                trackText = item.uri;
            }
        }

        // Whatever trackText holds, including an empty string, it is substituted into the
        // listening_to format string.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm, and the same number is used as the
     * permission request code. onRequestPermissionsResult maps it back through its case 1 to 3
     * switch.
     */
    private void requestStoragePermission(int type, int track) {
        // Stored first, so the rationale dialog's callbacks and onRequestPermissionsResult can
        // find the pending action and track.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system signals that an explanation should be shown first. The request itself is
            // made only when the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                  {
                                      // Uses the stored pending type as the request code, which at
                                      // this point equals the type passed in.
                                      ActivityCompat.requestPermissions(Audio457973.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                      break;
                                  }

                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                  {
                                      // Declining or dismissing drops the pending action, so a
                                      // later permission result cannot act on a stale track.
                                      pendingPermissionType = -1;
                                      pendingPermissionTrack = -1;
                                  }
                              }
                          }
                      }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      type);
            }
        } else {
            // The permission is already held, so the action runs immediately and the pending
            // fields are cleared afterwards.
            switch (type) {
                case 1:
                    // ringtone
                    setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // notification sound
                    setAsRingtoneOrSound(track,
                          RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // alarm sound
                    setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Load the playlist if possible.
     *
     * @param maxAge the oldest playlist file to load.
     */
    private void loadPlaylist(long maxAge) {
        // onCreate passes one day (86,400,000 ms), or 0 while a track info dialog is being
        // restored; onRestart passes one day. The manager answers with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
        Intent intent =
              new Intent("com.belrelix.smhamobeka.Audio457973.PlaylistManager.action.LOAD",
                    null, this, Audio457973_PlaylistManager.class);

        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
              "Audio457973_playlist.json");
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Show the dialog of track information.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup state is cleared at once. All dialog work is posted to the handler, so it
        // runs on the handler's thread no matter where the listener called from.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by identity, and that shared instance
                    // means "no stream data", just like null.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String divider = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune". An empty song title leaves just the item title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + divider + divider + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from status != 0, then current and
                        // unique listeners, then peak listeners, then the maximum, then the
                        // bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + divider
                                        + getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners) + divider
                                        + getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) + divider
                                        + getString(R.string.metadata_max_listeners,
                                            info.maxListeners) + divider
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every dialog shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog, because onPrepareDialog only fills
                    // the views while it is set.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isStatusChanged(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle indicator.
     *
     * @param mode shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only switches the tint to selectedColor.
        // SEQUENTIAL and any other mode reset to the shuffle icon tinted with unselectedColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // Turning shuffle on reorders the activity's playlist immediately. Turning it off only
            // records the mode and does not restore any order.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is reshuffled only when its order differs from ours. Example:
        // after onServiceConnected adopted the service playlist, both are the same object, so the
        // single shuffle above is not repeated.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Store the value
        SharedPreferences preferences = getAudioPreferences();
        // Stored by enum name under PLAYLIST_MODE in the shared audio preferences.
        // getSavedShuffleMode parses it with valueOf, which throws on a name that is no longer a
        // constant.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator click passes a
        // message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the repeat indicator.
     *
     * @param mode repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and unknown modes show the plain repeat icon in unselectedColor. ONE_TRACK switches
        // to the repeat-one icon, and ALL_TRACKS keeps the plain icon tinted with selectedColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Unlike shuffle, repeat reaches the service through setRepeatMode, not through its
        // playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Store the value
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored under REPEAT_MODE and read back with valueOf by getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
          DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or an outside touch goes to cancelListener instead.
        builder = new android.support.v7.app.AlertDialog.Builder(Audio457973.this).setMessage(
              message).setPositiveButton(android.R.string.ok, okListener)
              .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Update the UI components that indicate player state.
     *
     * @param playing true if player is playing, false if player is stopped or paused.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show as playing if the service is playing the current playlist
        playing = playing && isCurrentPlaylistPlaying();

        // The buttons may not exist when the layout lacks them, so each one is looked up on first
        // use and every step checks for null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Example: playing is true but the service holds another playlist, so the local
            // playing becomes false and only the play button shows.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isStatusChanged(String url) {
        // False for a null url. Otherwise true unless the url equals lastBadHtml, in which case
        // onPrepareDialog skips the fetch and shows empty stream info.
        return (url != null) && !url.equals(this.lastBadHtml);
    }

    /**
     * Request right to write settings.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // The action and track are stored before the dialog shows. The system settings screen
        // later returns to onActivityResult, which resumes with requestStoragePermission.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE: {
                              // Opens the system write-settings screen scoped to this app's
                              // package through a "package:" data uri.
                              Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);

                              intent.setData(Uri.parse(
                                    "package:com.belrelix.smhamobeka"));
                              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                              break;
                          }

                          case DialogInterface.BUTTON_NEGATIVE:
                          default: {
                              pendingPermissionType = -1;
                              pendingPermissionTrack = -1;
                              break;
                          }
                      }
                  }
              }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Show a toast to the user.
     */
    private void showToast(String message) {
        // One Toast is created lazily and reused with new text. Empty or null messages show
        // nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply theme colors to toolbar components. A title color of -1 takes the color from the
     * toolbar theme.
     */
    private void applyToolbarColors(int titleColor) {
        // -1, passed from onCreate, takes the title color from the foreground of the toolbar
        // theme. When that theme attribute is missing (resolves to 0), selectedColor keeps its
        // current value.
        if (titleColor == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarStyle != 0) {
                titleColor = selectedColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getTheme(this, toolbarStyle));
            }
        } else {
            selectedColor = titleColor;
        }

        // The inactive color defaults to the active one and is replaced by the theme's inactive
        // variant only when a toolbar theme exists.
        unselectedColor = selectedColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            unselectedColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getTheme(this, toolbarStyle), selectedColor);
        }

        // Transport buttons, title and time labels get the active color. Shuffle and repeat start
        // with the inactive color until their indicator updates retint them.
        ImageView viewPlay = (ImageView) findViewById(R.id.play);

        if (viewPlay != null) {
            viewPlay.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView viewPause = (ImageView) findViewById(R.id.pause);

        if (viewPause != null) {
            viewPause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView viewTitle = (TextView) findViewById(R.id.track_title);

        if (viewTitle != null) {
            viewTitle.setTextColor(selectedColor);
        }

        TextView viewTime = (TextView) findViewById(R.id.time_current);

        if (viewTime != null) {
            viewTime.setTextColor(selectedColor);
        }

        ImageView prevEdge = (ImageView) findViewById(R.id.prev);

        if (prevEdge != null) {
            prevEdge.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextEdge = (ImageView) findViewById(R.id.next);

        if (nextEdge != null) {
            nextEdge.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView viewShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (viewShuffle != null) {
            viewShuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView viewRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (viewRepeat != null) {
            viewRepeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView viewTotalTime = (TextView) findViewById(R.id.time_total);

        if (viewTotalTime != null) {
            viewTotalTime.setTextColor(selectedColor);
        }
    }

    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, then telephony for ringtones. Each failure shows its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(
              Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                      : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio457973.this,
                              getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts reach
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Audio457973.this,
                              SetRingtoneService.class);

                        intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_FOLDER",
                              playlist.folder);
                        intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio457973.this, R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio457973.this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio457973.this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio457973.this, getString(R.string.unable_to_set_no_external_storage,
                  getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current total time text.
     *
     * @param totalTime new text for total time.
     */
    private void setTotalTimeText(String totalTime) {
        // Looked up once and cached. onStop does not clear this view, unlike the title view and
        // the seek bar.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Play the specified track.
     *
     * @param trackIndex track index to play.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the activity's playlist first, so the list and the service both
            // see the new current track.
            playlist.setCurrentIndex(trackIndex);
        }

        // Reads the item through the adapter, so nothing plays before refreshPlaylistAdapter has
        // created one. recyclerView must already be set, which onCreate does.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }

        // Without an item or a bound service the call does nothing.
        if (audioItem != null) {
            if (audioService != null) {
                // Update the audio service playlist
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio457973.this,
                      audioService.getClass());

                // The service selects the track from TRACK_INDEX in the play intent.
                intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Clearing the cached title view makes updatePlayerUi take the title from the
                // service again.
                trackTitleView = null;
                // If the connection is not up, the same intent binds the service, and
                // onServiceConnected refreshes the UI. Otherwise the refresh happens right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Sets the current time text.
     *
     * @param currentTime new text for current time.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;

        // Only the three RingtoneManager types used by the menu are accepted; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Display the text specified in the audio header.
     *
     * @param statusText text showing playback state, e.g. "No track", "Playing {file}", etc.
     */
    private void setTrackTitle(String statusText) {
        // The text is kept in statusText even when the view is missing, so it survives into the
        // saved instance state.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Create intent to have PlaylistManager expand the playlist.
     */
    private void expandPlaylist() {
        Intent intent =
              new Intent("com.belrelix.smhamobeka.Audio457973.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio457973_PlaylistManager.class);
        // The expander carries the saved modes and this class as owner, and it goes into the
        // manager's static slot before the intent is sent. The intent itself carries only resource
        // ids and options.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio457973/playlist_885155_532887_457973";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio457973_PlaylistManager.setLoadedPlaylist(expander.build());
        // Resource ids of four parallel arrays: files, titles, descriptions and types, presumably
        // read index by index by the manager.
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio457973_track_files);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio457973_track_titles);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio457973_track_descriptions);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio457973_track_types);
        // With SAVE_AFTER_EXPANDING the manager also writes the result to the json file named
        // here. Completion arrives as PLAYLIST_EXPANDED, which hides the progress shown below.
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
              "Audio457973_playlist.json");
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist afterwards. It then scrolls
     * to "listIndex" from this activity's own preferences file, which is a different file from
     * getAudioPreferences. Both auto-play flags are cleared even when nothing was started, so
     * auto-play is attempted at most once.
     */
    private void refreshPlaylistAdapter() {
        // Does nothing before onCreate has set the view.
        if (recyclerView == null) {
            return;
        }
        // Update the adapter, creating it if necessary
        if (recyclerView.getAdapter() == null) {
            // The activity itself fills three constructor parameters, so row clicks and row menus
            // come back to onItemClick and onCreateItemMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio457973));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get saved list position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // With no saved value the list scrolls to the first row.
            int listPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                // Scroll to saved position
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // If we have an auto-play track, play it
                if (autoPlayTrack >= 0) {
                    boolean matchedPlaylist =
                          playlist.matches(audioService.getPlaylist());

                    // Same start rule as in onServiceConnected: only a stopped service, or one
                    // paused on a different playlist, is started, so audio already under way is
                    // not interrupted.
                    if (audioService.isStopped() || ((audioService.isPaused()) && !matchedPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean matchedPlaylist =
                          playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || ((audioService.isPaused()) && !matchedPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A file named after the audio activity in general, opened with MODE_PRIVATE. It holds
     * only REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        // Opened with MODE_PRIVATE, so only this app can read it. Repeat and shuffle modes stored
        // here apply to every screen that opens the same file name.
        SharedPreferences preferences =
              getSharedPreferences("com.belrelix.smhamobeka.AudioActivity", MODE_PRIVATE);

        return preferences;
    }

    /**
     * @return Saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();

        // Get the local preference values for repeat mode
        if (preferences != null) {
            // The default is OFF, so valueOf always yields a value when preferences exist. A
            // stored name that matches no constant throws IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                  Playlist.RepeatMode.OFF.name()));
        }

        // Reached only when getSharedPreferences returned null. The fallback order is the
        // playlist, then the service, then OFF.
        if (repeatMode == null) {
            // Lacking any stored value, get the value from the current playlist, if loaded
            // Otherwise get from the service, if available.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * @return Saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();

        // Get the local preference values for shuffle mode
        if (preferences != null) {
            // The default is SEQUENTIAL; an unknown stored name throws instead of falling back.
            shuffleMode =
                  Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only without preferences. The fallback order is the playlist, then the service,
        // then SEQUENTIAL.
        if (shuffleMode == null) {
            // Lacking any stored value, get the value from the current playlist, if loaded
            // Otherwise get from the service, if available.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Save list position and playback state; called from onPause() and before a refresh.
     */
    private void savePlaybackState() {
        int listPosition = 0;
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example while the list is empty; that
            // case is stored as 0.
            listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listPosition == -1) {
                listPosition = 0;
            }

            // Written to the same per-activity file that refreshPlaylistAdapter reads "listIndex"
            // from. commit writes synchronously before onPause returns.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True if audio service is alive and we are playing the current playlist.
     *
     * @return true if current playlist is playing in the service, false otherwise.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that matches ours, whether it is playing,
        // paused or stopped. Every UI and receiver path uses this to ignore a service busy with
        // another list.
        return (audioService != null) && (playlist != null) && playlist.matches(
              audioService.getPlaylist());
    }

    /**
     * True if current device can write settings (only applies to 6.0+).
     *
     * @return true if app can write settings, false otherwise.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so the answer is
        // always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True if has telephone.
     *
     * @return true if current device has telephone signal.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
              Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes the
        // ringtone path refuse.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void showRefreshProgress() {
        // When the menu does not exist yet, progressActive records the request so
        // onCreateOptionsMenu can show it. The flag is also saved in the instance state.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressActive = false;
        } else {
            // This is done to record pending progress to be started when
            // onCreateOptionsMenu() is called.
            progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Clears the progress view and any pending request. onStop calls this, and the
            // expansion result broadcasts do too.
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Update the UI after loading / connecting to the service.
     */
    private void updatePlayerUi() {
        // Look up the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or a service on another playlist, everything resets. That means
            // "0:00" times, the "no track" title, no blinking, a disabled bar, and a redrawn list.
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Update UI components to reflect current audio state
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar range is the duration, and positions from the service are set
                // directly as progress.
                seekBar.setMax(
                      audioService.getDuration());
                // The title is replaced only when the view is not looked up yet, no text is set,
                // or the text is "no track". Error text or the stopped blank title is therefore
                // not overwritten.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(
                      getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeString;
                int trackPosition =
                      audioService.getCurrentPosition();

                // getCurrentPosition and getDuration both report -1 when unknown, shown as "0:00".
                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    timeString = TimeFormat.format(
                          trackPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }

                setCurrentTimeText(timeString);
                trackPosition = audioService.getDuration();
                if (
                      trackPosition != -1) {
                    timeString = TimeFormat.format(
                          trackPosition);
                } else {
                    timeString = "0:00";
                }

                setTotalTimeText(timeString);

                // Starts the once-a-second progress loop when playback is running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener replaces the previous one on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                      boolean fromUser) {
                    // Only user drags seek, and only when the service holds our playlist. The time
                    // label follows the thumb either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Create intent to have PlaylistManager save the playlist.
     */
    private void savePlaylist() {
        // Like expandPlaylist, the data travels through the manager's static slot, and the intent
        // only names the file to write.
        Intent intent =
              new Intent("com.belrelix.smhamobeka.Audio457973.PlaylistManager.action.SAVE", null, this,
                    Audio457973_PlaylistManager.class);

        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
              "Audio457973_playlist.json");
        Audio457973_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings a newly loaded playlist in line with the playlist of the audio service and hands it
     * to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Requires both a service and a new playlist. Without a service playlist, the new one is
        // simply handed over with start position 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service holds a different playlist that does not match the new one, the
                // method returns without touching the service at all.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track if it still matches, otherwise look it
                    // up by item, then by address.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if ((currentTrack == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // Invalid indexes, including -1, leave the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's playback state into the new playlist before handing it
                // over, so the adapter can show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    void stopBlinking() {
        // Does nothing until the current-time view has been looked up. Otherwise it stops the
        // timer and forces the text visible, so a blink cannot leave it hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int currentIndex) {
        // Every item uses the track index as its item id. Nothing is added for an invalid index,
        // so no menu entries appear.
        if (playlist != null) {
            if (playlist.isValidIndex(currentIndex)) {
                AudioItem item = playlist.getItem(currentIndex);

                // Track info is offered only for a real item; a null item still gets the generic
                // title and the other actions.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_ID_TRACK_INFO, currentIndex, 0,
                          R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // Ringtone is offered only on devices with telephony, matching the check in
                    // setAsRingtoneOrSound.
                    if (hasTelephony()) {
                        menu.add(GROUP_ID_RINGTONE, currentIndex, 0,
                              R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(GROUP_ID_NOTIFICATION, currentIndex, 0,
                          R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_ID_ALARM, currentIndex, 0,
                          R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_ID_SHARE, currentIndex, 0, R.string.audio_context_menu_share);
                }
                // Download actions appear only for cacheable items that are not live streams.
                // Cancel also needs the bound cache service, because it is a direct call.
                if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(GROUP_ID_CACHE_AND_PLAY, currentIndex, 0,
                          R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_ID_CACHE, currentIndex, 0, R.string.audio_context_menu_queue_download);
                    if (audioCacheService != null) {
                        menu.add(GROUP_ID_CANCEL_CACHE, currentIndex, 0,
                              R.string.audio_context_menu_cancel_download);
                    }
                    menu.add(GROUP_ID_DELETE_CACHED, currentIndex, 0,
                          R.string.audio_context_menu_delete_cached);
                }
                menu.add(GROUP_ID_PLAY_TRACK, currentIndex, 0, R.string.audio_context_menu_play_now);
                menu.add(GROUP_ID_PLAY_FROM_POSITION, currentIndex, 0,
                      R.string.audio_context_menu_play_from_start);
                // Pause and stop are offered only for the track the service holds as current in
                // our playlist.
                boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(currentIndex);
                if (current) {
                    menu.add(GROUP_ID_PAUSE_POSITIONS, currentIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(GROUP_ID_STOP_POSITIONS, currentIndex, 0, R.string.audio_context_menu_stop);
                }
                // Resetting the position needs the service, plus either the current track or a
                // bound cache service. Those are the two ways that handler can clear progress.
                if ((audioService != null) && (current || (audioCacheService != null))) {
                    menu.add(GROUP_ID_CLEAR_ALL_POSITIONS, currentIndex, 0,
                          R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457973_activity_title);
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
        Resources resources = getResources();
        // Parent screens are listed in a string array resource, not in code.
        String[] parentClassesArray = resources.getStringArray(
              R.array.activity_000_classes);

        return parentClassesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String theme = "material";

        // The theme name is a fixed string passed to the shared checker.
        return parentChecker.isReachable(this, theme);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Resumes the pending ringtone-type action after the settings screen, but only if the
        // right was granted and both pending fields are still set. Otherwise the fields are
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Hands our playlist to the service and plays from its current index. This resumes
            // where prev and next moved the index while nothing was playing.
            case R.id.play: {
                if (audioService != null) {
                    // Update the audio service playlist.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                          Audio457973.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // Pause and stop are intents to the service, and the UI updates when its STATE_CHANGED
            // broadcast arrives.
            case R.id.pause: {
                if (audioService != null) {
                    startService(
                          new Intent(audioService.getPauseAction(), null, Audio457973.this,
                                audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(
                          new Intent(audioService.getStopAction(), null, Audio457973.this,
                                audioService.getClass()));
                }
                break;
            }

            // If the service holds our playlist it moves to the previous track. Otherwise only the
            // local current index moves and the list redraws, so a later play starts there.
            case R.id.prev: {
                boolean playing = isCurrentPlaylistPlaying();

                if (playing) {
                    startService(
                          new Intent(audioService.getPreviousAction(), null, Audio457973.this,
                                audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio457973.this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Mirrors prev. MANUAL is passed as the advance reason for local moves.
            case R.id.next: {
                boolean playing = isCurrentPlaylistPlaying();

                if (playing) {
                    startService(
                          new Intent(audioService.getNextAction(), null, Audio457973.this,
                                audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio457973.this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // The toggle reads the stored mode rather than the playlist field, so the
                // indicator and preferences stay the source of truth.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                switch (mode) {
                    case SEQUENTIAL: {
                        // SEQUENTIAL -> SHUFFLE
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                              getString(R.string.audio_shuffle_is_on));
                        break;
                    }

                    case SHUFFLE:
                    default: {
                        // SHUFFLE -> SEQUENTIAL
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                              getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no track, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // This switch handles download and playback groups and returns to super for unknown
        // groups. The ringtone, alarm, notification, share and info groups fall through to the
        // second switch.
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case GROUP_ID_TRACK_INFO:
            case GROUP_ID_RINGTONE:
            case GROUP_ID_NOTIFICATION:
            case GROUP_ID_ALARM:
            case GROUP_ID_SHARE: {
                break;
            }

            case GROUP_ID_CACHE_AND_PLAY: {
                if (playlist != null) {
                    // Unlike onCreateItemMenu, the index is not checked with isValidIndex before
                    // getItem here.
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream()) {
                        // Intent that starts playback once the download has finished.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        // Describes the playback to start once the download is done: track index,
                        // playlist id, manager prefix, title, and a PendingIntent for loading the
                        // saved playlist.
                        Intent finishedIntent = new Intent("com.belrelix.smhamobeka.audio.action.PLAY", null, this,
                                AudioService.class);

                        finishedIntent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", index);
                        finishedIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            finishedIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        finishedIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457973_PlaylistManager.getActionPrefix());

                        String playlistTitle = audioItem.title;

                        if ((playlistTitle != null) && !playlistTitle.isEmpty()) {
                            finishedIntent.putExtra("com.belrelix.smhamobeka.extra.TITLE", playlistTitle);
                        }

                        Intent loadIntent = Audio457973_PlaylistManager.createLoadIntent(this,
                                "Audio457973_playlist.json");
                        finishedIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent viewIntent =
                                PendingIntent.getService(this, requestCode, finishedIntent, 0);

                        if (viewIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same completion PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true, viewIntent);
                            } else {
                                Intent cachePlayIntent = new Intent(
                                        "com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                cachePlayIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI",
                                        audioItem.uri);
                                cachePlayIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", true);
                                cachePlayIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT",
                                        viewIntent);
                                startService(cachePlayIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_ID_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream()) {
                        // The queue-only path sends AUTOPLAY false and no completion intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(
                                    audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case GROUP_ID_CANCEL_CACHE: {
                // Cancelling needs the bound service; the menu item is shown only in that case.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play choices call playTrack identically. Any start position was already reset
            // to 0 by playTrack.
            case GROUP_ID_PLAY_TRACK:
            case GROUP_ID_PLAY_FROM_POSITION: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_ID_PAUSE_POSITIONS: {
                if (audioService != null && playlist != null) {
                    // Acts only when the chosen row is the service's current track in our
                    // playlist.
                    boolean playing = playlist.matches(audioService.getPlaylist());

                    playing = playing && playlist.isCurrentIndex(index);

                    if (playing) {
                        audioService.startPosition = 0;

                        // Update audio service to match activity.
                        audioService.setAutoResume(false);

                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, Audio457973.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case GROUP_ID_STOP_POSITIONS: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());

                    playing = playing && playlist.isCurrentIndex(index);

                    if (playing) {
                        audioService.startPosition = 0;

                        // Update audio service to match activity.
                        audioService.setAutoResume(false);

                        Intent intent =
                                new Intent(audioService.getStopAction(), null, Audio457973.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Example: for the current playing track, the service seeks to 0 and the cache
            // progress is zeroed. For any other track, only the cache progress is zeroed, and only
            // when the cache service is bound. The list redraws in either case.
            case GROUP_ID_CLEAR_ALL_POSITIONS: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    boolean updated = playing && playlist.isCurrentIndex(index);

                    if (updated) {
                        audioService.startPosition = 0;

                        // Update audio service to match activity
                        audioService.setAutoResume(false);

                        // Remove previously-stored progress.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_ID_DELETE_CACHED: {
                // A bound cache service deletes directly. Otherwise a DELETE intent to the cache
                // service does it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.belrelix.smhamobeka.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
        }

        switch (item.getGroupId()) {
            case GROUP_ID_RINGTONE: {
                if (ringtoneEnabled) {
                    // Without the write-settings right, the user is first sent to system settings.
                    // onActivityResult then continues into the storage permission step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case GROUP_ID_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case GROUP_ID_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case GROUP_ID_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Tell the user what's playing.
                            String trackText = buildNowPlayingText(audioItem);

                            if (trackText.length() == 0) {
                                // Falls back to the app name when the built text is empty.
                                trackText = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Sets pendingItem and shows the progress dialog; onPrepareDialog starts
                        // the actual lookup.
                        pendingItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
        }
        // Any group reaching here counts as handled.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(
                this);
        setToolbarTitle(R.string.Audio457973_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            // onToolbarSwatchReady looks the bar up by that id.
            musicControls.setInflatedId(View.NO_ID);

            View v = musicControls.inflate();

            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up button listeners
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain this view. Many methods call recyclerView.getAdapter without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppLabels.getAppNameResId(this);
        }

        boolean showNow = false;

        // Restores the dialog state. showNow becomes true when a track info dialog or its lookup
        // was showing, and then the playlist load below passes maxAge 0.
        if (savedInstanceState != null) {
            // Get track Info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showNow = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showNow = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An AutoPlayTrack of -1 means no auto-play. A value of 0 or more is played once the
            // service and playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the playlist.
        boolean isLoadingOrExpanding = Audio457973_PlaylistManager.isLoadingOrExpanding(
                this);

        if (!isLoadingOrExpanding) {
            // Expandable playlists go through the manager asynchronously, while fixed ones are
            // built here synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio457973_track_types,
                    R.array.Audio457973_track_files);

            // Build a playlist for the adapter.
            if (playlistExpandable) {
                // Expandable playlists are loaded by the PlaylistManager.
                needRefresh = true;
                // Example: with no dialog to restore, maxAge is TimeUnit.DAYS.toMillis(1), that is
                // 86,400,000 ms.
                loadPlaylist(
                        !showingTrackInfo && !showNow ? TimeUnit.DAYS.toMillis(1) : 0);
            } else {
                // Fixed playlist, build it from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Builds the same kind of expander as expandPlaylist, but fills it from the
                // resources at once, so the adapter is ready before onStart.
                expander.path = "Audio457973/playlist_885155_532887_457973";
                expander = expander.fromResources(this,
                        R.array.Audio457973_track_files,
                        R.array.Audio457973_track_titles,
                        R.array.Audio457973_track_descriptions,
                        R.array.Audio457973_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed here; on a
            // restore it came from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio457973_track_types,
                                R.array.Audio457973_track_files);
            }

            // Shows the refresh spinner (or queues it until the menu exists) while the manager is
            // expanding.
            if (Audio457973_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies theme colors now; onToolbarSwatchReady may reapply them with a title color
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Called to create the track info dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
        // fills them each time they are shown.
        Dialog dialog = null;

        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                View v = trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(
                        v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

            case DLG_GETTING_TRACK_INFO: {
                // This is an indeterminate dialog, with the ability to cancel it.
                // When canceled, cancel the current task.
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);

                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is pending. It cancels the task, drops
                        // pendingItem, and destroys the dialog so the next request builds a fresh
                        // one.
                        if (currentTask != null) {
                            // hasn't finished yet
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = gettingTrackInfoDialog;
                break;
            }
        }
        return dialog;
    }

    /**
     * Create the audio list options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the action bar with the share icon, or removed
        // entirely when sharing is disabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (
                        item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only for expandable playlists. A progress request recorded earlier is
        // applied now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Reloads the content ad into the same layout when the base class signals a delayed load.
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Unbinding happens in onStop; here only the info lookup is cancelled, the blink stopped and
     * the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        // Cancels any info lookup so its listener cannot reach the dialogs after destruction.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        // Unbinding happens in onStop; here only the reference is dropped.
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Handle menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save playback state
                savePlaybackState();

                // Get the latest playlist
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item always shows the "no current track" toast.
                Toast.makeText(Audio457973.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // Turn off shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                // Turn on shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Turn off repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                // Repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, Audio457973.this,
                                    audioService.getClass()));
                }
                consumed = true;
                break;
            }

            case R.id.share: {
                String trackText = "";

                // While the service has a track, its now-playing text is used, and a remote
                // address is appended after a space. Example: "Listening to X" plus the uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(
                            getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // When nothing could be described, the share text names the app.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                consumed = true;
                break;
            }
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll position and playback state survive leaving the
        // screen.
        savePlaybackState();
        // resumedFromRetain is set in onRetainCustomNonConfigurationInstance and cleared on each
        // pause.
        resumedFromRetain = false;
    }

    /**
     * Called to prepare the track info dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Every section follows one rule: heading, divider line and text are visible when its text
        // is non-empty and gone otherwise. Missing views are skipped.
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the title text
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the "track has no title" string.
                        textView.setText(((trackInfoTitle != null) && (
                                trackInfoTitle.length()
                                        > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set the artist text
                    View viewArtistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView viewArtistText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.artist_text);
                    final boolean artistDefined =
                            (trackInfoArtist != null) && (trackInfoArtist
                                    .length() > 0);

                    if (artistDefined) {
                        if (viewArtistHeading != null) {
                            viewArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewArtistLine != null) {
                            viewArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (viewArtistText != null) {
                            viewArtistText.setText(
                                    trackInfoArtist);
                            viewArtistText.setVisibility(View.VISIBLE);
                        } // else view is missing, ignore
                    } else {
                        if (viewArtistHeading != null) {
                            viewArtistHeading.setVisibility(View.GONE);
                        }
                        if (viewArtistLine != null) {
                            viewArtistLine.setVisibility(View.GONE);
                        }
                        if (viewArtistText != null) {
                            viewArtistText.setVisibility(View.GONE);
                        } // else view is missing, ignore
                    }

                    // Set the album text
                    View viewAlbumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView viewAlbumText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.album_text);
                    final boolean albumDefined =
                            (trackInfoAlbum != null) && (trackInfoAlbum
                                    .length() > 0);

                    if (albumDefined) {
                        if (viewAlbumHeading != null) {
                            viewAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewAlbumLine != null) {
                            viewAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (viewAlbumText != null) {
                            viewAlbumText.setText(
                                    trackInfoAlbum);
                            viewAlbumText.setVisibility(View.VISIBLE);
                        } // else view is missing, ignore
                    } else {
                        if (viewAlbumHeading != null) {
                            viewAlbumHeading.setVisibility(View.GONE);
                        }
                        if (viewAlbumLine != null) {
                            viewAlbumLine.setVisibility(View.GONE);
                        }
                        if (viewAlbumText != null) {
                            viewAlbumText.setVisibility(View.GONE);
                        } // else view is missing, ignore
                    }

                    // Set the year text
                    View viewYearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View viewYearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView viewYearText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.year_text);
                    final boolean yearDefined =
                            (trackInfoYear != null) && (trackInfoYear
                                    .length() > 0);

                    if (yearDefined) {
                        if (viewYearHeading != null) {
                            viewYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewYearLine != null) {
                            viewYearLine.setVisibility(View.VISIBLE);
                        }
                        if (viewYearText != null) {
                            viewYearText.setText(
                                    trackInfoYear);
                            viewYearText.setVisibility(View.VISIBLE);
                        } // else view is missing, ignore
                    } else {
                        if (viewYearHeading != null) {
                            viewYearHeading.setVisibility(View.GONE);
                        }
                        if (viewYearLine != null) {
                            viewYearLine.setVisibility(View.GONE);
                        }
                        if (viewYearText != null) {
                            viewYearText.setVisibility(View.GONE);
                        } // else view is missing, ignore
                    }

                    // Set the shoutcast text
                    View viewShoutcastHeading =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    View viewShoutcastLine =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_line);
                    TextView viewShoutcastText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.shoutcast_text);
                    final boolean shoutcastDefined =
                            (trackInfoShoutcast != null) && (
                                    trackInfoShoutcast.length() > 0);

                    if (shoutcastDefined) {
                        if (viewShoutcastHeading != null) {
                            viewShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewShoutcastLine != null) {
                            viewShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (viewShoutcastText != null) {
                            viewShoutcastText.setText(
                                    trackInfoShoutcast);
                            viewShoutcastText.setVisibility(View.VISIBLE);
                        } // else view is missing, ignore
                    } else {
                        if (viewShoutcastHeading != null) {
                            viewShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (viewShoutcastLine != null) {
                            viewShoutcastLine.setVisibility(View.GONE);
                        }
                        if (viewShoutcastText != null) {
                            viewShoutcastText.setVisibility(View.GONE);
                        } // else view is missing, ignore
                    }

                    // Set the description text
                    View viewDescriptionHeading =
                            trackInfoView.findViewById(
                                    R.id.description_heading);
                    View viewDescriptionLine =
                            trackInfoView.findViewById(
                                    R.id.description_line);
                    TextView viewDescriptionText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.description_text);
                    final boolean descriptionDefined =
                            (trackInfoDescription != null) && (
                                    trackInfoDescription.length()
                                            > 0);

                    if (descriptionDefined) {
                        if (viewDescriptionHeading != null) {
                            viewDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDescriptionLine != null) {
                            viewDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (viewDescriptionText != null) {
                            viewDescriptionText.setText(
                                    trackInfoDescription);
                            viewDescriptionText.setVisibility(View.VISIBLE);

                            // Set the scroll view position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            } // else view is missing, ignore
                        } // else view is missing, ignore
                    } else {
                        if (viewDescriptionHeading != null) {
                            viewDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (viewDescriptionLine != null) {
                            viewDescriptionLine.setVisibility(View.GONE);
                        }
                        if (viewDescriptionText != null) {
                            viewDescriptionText.setVisibility(View.GONE);
                        } // else view is missing, ignore
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // The item is copied into a final local so the listeners and the posted runnables keep
            // it after pendingItem is cleared.
            final AudioItem trackItem = pendingItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    String url = trackItem.uri;
                    // When isStatusChanged is false, the fetch is skipped and the item shows with
                    // empty stream info.
                    boolean statusChanged = isStatusChanged(url);

                    if (!statusChanged) {
                        // No need to refresh, just show it.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    } else {
                        pendingItem = trackItem;

                        final TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(String uri, String html) {
                                        // Cleared before parsing. A null or unparseable page
                                        // stores the raw html, so a later check against that
                                        // stored value can skip refetching.
                                        lastBadHtml = null;
                                        ShoutcastInfo info = html != null
                                                ? ShoutcastInfo.parse(html)
                                                : null;

                                        if (info == null) {
                                            lastBadHtml = html;
                                        }
                                        showTrackInfo(trackItem, info);
                                    }
                                };
                        HtmlFetchTask task =
                                new HtmlFetchTask(listener);

                        // Stored so a cancel of the progress dialog can cancel this task.
                        currentTask = task;
                        task.execute(url);
                    }
                } else {
                    pendingItem = trackItem;
                    // For file and asset tracks the loader's text is not used; the dialog shows
                    // the item's title and description.
                    final TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(String filename,
                                      String infoText) {
                                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                                }
                            };
                    if (trackItem.isAsset()) {
                        // Track is an asset
                        AssetInfoLoader task = new AssetInfoLoader(listener);
                        currentTask = task;
                        try {
                            String assetName = trackItem.uri;
                            // A restored dialog may come before the playlist. Example: folder
                            // "music" and uri "a.mp3" give the asset name "music/a.mp3".
                            String path = playlist != null ? playlist.folder : null;

                            // Example: playlist folder "music" and uri "a.mp3" give the asset name
                            // "music/a.mp3". A null or empty folder leaves the uri alone.
                            if ((path != null) && !"".equals(path)) {
                                assetName = path + "/" + assetName;
                            }

                            AssetFileDescriptor assetDescriptor = getAssets().openFd(
                                    assetName);

                            task.execute(assetDescriptor);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                                // The return sits inside the handler check, so a null handler
                                // would fall through to the end of the method.
                                return;
                            }
                        }
                    } else {
                        // Other non-live tracks are read by address through FileInfoLoader.
                        FileInfoLoader task = new FileInfoLoader(listener);
                        currentTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // Close the dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Allow the menu to be specialized based on the current app state
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode radio option according to saved shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null) {
                // The radio item follows the stored mode: SEQUENTIAL checks "off", anything else
                // checks "on".
                int modeId =
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(modeId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode radio option according to saved repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int modeId = R.id.repeat_mode_off;

                // OFF and any unknown mode keep the "off" item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(modeId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback when permissions are approved or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
          String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types used by requestStoragePermission; other codes
        // go to the base class.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if ((grantResults.length > 0)
                    && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {
                    switch (requestCode) {
                        case 1:
                            // ringtone
                            setAsRingtoneOrSound(pendingPermissionTrack,
                                  RingtoneManager.TYPE_RINGTONE);
                            break;

                        case 2:
                            // notification sound
                            setAsRingtoneOrSound(pendingPermissionTrack,
                                  RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case 3:
                            // alarm sound
                            setAsRingtoneOrSound(pendingPermissionTrack,
                                  RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                      grantResults);
                break;
            }
        }
        // The pending action is cleared after any result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status re-expands, SAVED reloads
        // with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status =
                    Audio457973_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Get the latest playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load a saved playlist
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Called to restore the instance state.
     */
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save the instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track Info state
        if (pendingItem != null) {
            // A lookup in progress is saved, so onCreate can set showNow and restart the lookup
            // after recreation.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise the key is
        // not written and onCreate uses 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Each key here matches a read in onCreate. Renaming one on either side loses that value
        // on recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType =
                PodcastPreferences.getPlayerType(
                        this);

        // If service is not yet bound, bind it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.belrelix.smhamobeka.audio.action.START", null,
                    Audio457973.this, AudioService.class);

            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The bind result is stored directly, so a failed bind leaves cacheBound false and onStop
        // will not unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioService
        if (audioServiceReceiver == null) {
            // The audio service announces state, text, position, track and error changes through
            // these local broadcast actions.
            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.broadcast.STATE_CHANGED");

            filter.addAction("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelix.smhamobeka.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Update the UI as necessary
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen to SetRingtoneService messages
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.belrelix.smhamobeka.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        // Listen to PlaylistManager messages
        if (playlistManagerReceiver == null) {
            // Covers every manager result: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction(
                    "com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI state based on audio service if available
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already busy with it.
        boolean saveLocally = playlistExpandable;

        if (saveLocally) {
            if (!Audio457973_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Release cache task if it's running.
        if (cacheTask != null) {
            // Cancelled before the cache service is unbound, so the task's loop stops at its next
            // isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // If we have a connection, or one was requested, unbind it.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect from AudioService
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Don't listen to SetRingtoneService messages
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Don't listen to PlaylistManager messages
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release resources
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchId, int titleColor) {
        // -1 means no swatch. Otherwise swatchId is used directly as the music bar's background
        // color.
        if (swatchId != -1) {
            toolbarColor = swatchId;

            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);

            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist, so a different
            // screen's playback never changes this UI.
            if (!isCurrentPlaylistPlaying()) {
                // We're not playing the current playlist, ignore the intent.
                return;
            }

            if ("com.belrelix.smhamobeka.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.belrelix.smhamobeka.extra.STATE");
                intent.getIntExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must always
                // send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);

                switch (state) {
                    // Preparing shows the pause button, a zeroed seek bar and time, and refreshes
                    // the title in case it changed.
                    case Preparing: {
                        // In case track title changed during playback
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(
                                    0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it is already the "no track" text.
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // updatePlayerUi reloads the duration and times and restarts the progress
                        // loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        // Paused shows the play button and blinks the current time until
                        // stopBlinking.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
                // Update the list adapter so the state changes can be seen in the UI.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED".equals(action)) {
                // If we have a seekbar, update it.
                if (seekBar != null) {
                    // Positions arrive in the same units as the seek bar's range.
                    final int position =
                            intent.getIntExtra("com.belrelix.smhamobeka.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormat.format(position));
                }
            } else if ("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // Get the message
                String message = intent.getStringExtra(
                        "com.belrelix.smhamobeka.extra.NOW_PLAYING_TEXT");

                // Example: empty text becomes "no track". Non-empty text while the service is
                // stopped becomes an empty title, unless the title already reads "no track".
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(
                              getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }

                // Update the UI
                setTrackTitle(message);
            } else if ("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do, updates are handled by STATE_CHANGED.
            } else if ("com.belrelix.smhamobeka.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message leaves the title as it was.
                String errorMessage = intent.getStringExtra(
                        "com.belrelix.smhamobeka.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone results are received but cause no UI change.
            if ("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.belrelix.smhamobeka.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Uses the raw AsyncTask type, so arguments and result are plain Objects, and the result is a
     * Boolean. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457973 activity;

        @Override
        protected final Object doInBackground(Object[] srcs) {
            // Set whenever an entry is changed, so onPostExecute redraws the list only when
            // needed.
            boolean itemChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network checks are taken once, before the loop.
                final boolean connected =
                        NetworkUtils.isConnected();
                final boolean downloadAllowed =
                        NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // playing means the service holds our playlist; only then is the service's
                    // current item compared with each row.
                    final boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem =
                            playing ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    final int count = activity.playlist.size();

                    // Checks cancellation on each iteration, so onStop's cancel stops the scan
                    // between items.
                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean trackInAudioService = audioItem.isSameAs(currentItem);
                            boolean mediaFileExists = activity.audioCacheService.hasEntry(uri);

                            if (mediaFileExists) {
                                final CacheItem item =
                                        activity.audioCacheService.getCacheItem(uri);

                                // A kept entry whose file is gone, or that is checked while the
                                // device is offline, loses its keep flag.
                                if (item.kept) {
                                    boolean keepFile =
                                            connected && (activity.audioCacheService != null)
                                                    && (item.fileName != null) && (item.fileName.length() > 0) && (
                                                    new File(activity.audioCacheService.getFilePath(
                                                            item.fileName)).exists());

                                    if (!keepFile) {
                                        // This file is set to keep, but the file is gone.
                                        // Reset its status to remove the "keep" flag.
                                        activity.audioCacheService.setKept(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keeping =
                                            connected && (activity.audioCacheService != null)
                                                    && (item.fileName != null) && (item.fileName.length() > 0) && (
                                                    new File(activity.audioCacheService.getFilePath(
                                                            item.fileName)).exists());
                                    if (keeping) {
                                        // Downloaded file exists, so set the keep flag.
                                        activity.audioCacheService.setKept(uri, true);
                                    } else {
                                        // There is no longer a file for this item, so it is no
                                        // longer marked as downloaded.
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                final CacheItem.CacheState state = item.state;

                                // Queued entries are requested again while downloads are allowed,
                                // but only for cacheable items that are not live streams.
                                if (downloadAllowed
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    // Make sure the download is actually queued.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(
                                                audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state
                                        == CacheItem.CacheState.STREAMING)) {
                                    // Items that are not playing in the service are set to
                                    // 'stopped'
                                    if (!playing || !trackInAudioService) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // If the track is playing, make sure the status is set to 'playing',
                            // 'streaming' or 'paused'.
                            if (playing) {
                                if (trackInAudioService) {
                                    CacheItem.CacheState state;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.audioCacheService.setItemStatus(uri,
                                                state);
                                        itemChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                        activity.audioCacheService.setItemStatus(uri,
                                                state);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();

                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean mediaFileExists = activity.audioCacheService.hasEntry(uri);

                            if (mediaFileExists) {
                                final CacheItem item =
                                        activity.audioCacheService.getCacheItem(uri);

                                if (item.kept) {
                                    final boolean keepFile =
                                            connected && (activity.audioCacheService != null)
                                                    && (item.fileName != null) && (item.fileName.length() > 0) && (
                                                    new File(activity.audioCacheService.getFilePath(
                                                            item.fileName)).exists());

                                    if (!keepFile) {
                                        // This file is set to keep, but the file is gone.
                                        // Reset its status to remove the "keep" flag.
                                        activity.audioCacheService.setKept(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean keepFile =
                                            connected && (activity.audioCacheService != null)
                                                    && (item.fileName != null) && (item.fileName.length() > 0) && (
                                                    new File(activity.audioCacheService.getFilePath(
                                                            item.fileName)).exists());

                                    if (keepFile) {
                                        // Downloaded file exists, so set the keep flag.
                                        activity.audioCacheService.setKept(uri, true);
                                    } else {
                                        // There is no longer a file for this item, so it is no
                                        // longer marked as downloaded.
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Casts the Boolean result back; a true value redraws the list unless the task was
            // cancelled.
            final Boolean itemChanged = (Boolean) o;

            if (!isCancelled()) {
                if (itemChanged) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No actions at this time.
        }
    }

    /**
     * Broadcast receiver that listens for messages from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // previous playlist. No service gives false; a service without a playlist gives
                // true.
                boolean autoPlay =
                        audioService == null ? false
                                : audioService.getPlaylist() == null ? true
                                        : audioService.getPlaylist().matches(playlist);

                // Store the playlist values that have priority.
                Playlist.RepeatMode repeat = getSavedRepeatMode();

                Playlist.ShuffleMode mode =
                        getSavedShuffleMode();

                // Get the playlist
                Playlist pl =
                        Audio457973_PlaylistManager.getLoadedPlaylist();

                if (pl != null) {
                    // The loaded object becomes the activity's playlist itself, not a copy.
                    playlist = pl;

                    // Replace the playlist values that have priority.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    // If a service is attached, sync the playlist with the service first.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Fix up the indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    // Hands the playlist over again after the sync, with start position 0, when
                    // the service had none or matched the old one.
                    if (autoPlay) {
                        // Update the audio service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Enable playback buttons, set total time and set track title.
                    updatePlayerUi();

                    // If paused, start blinking the time again
                    if (audioService != null) {
                        // Restarts the blinking time after a reload while the service is paused on
                        // our playlist.
                        if (isCurrentPlaylistPlaying() && (audioService.getState()
                                == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Start expanding the playlist.
                expandPlaylist();
            } else if ("com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except that nothing is saved here and the refresh progress
                // is hidden even when no playlist came back.
                boolean autoPlay =
                        audioService == null ? false
                                : audioService.getPlaylist() == null ? true
                                        : audioService.getPlaylist().matches(playlist);

                // Store the playlist values that have priority.
                Playlist.RepeatMode repeat = getSavedRepeatMode();

                Playlist.ShuffleMode mode =
                        getSavedShuffleMode();

                Playlist pl =
                        Audio457973_PlaylistManager.getLoadedPlaylist();

                if (pl != null) {
                    playlist = pl;

                    // Replace the playlist values that have priority.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    // If a service is attached, sync the playlist with the service first.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Fix up the indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (autoPlay) {
                        // Update the audio service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the list refresh progress indicator
                hideRefreshProgress();
            } else if ("com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.belrelix.smhamobeka.Audio457973.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // If the playlist was being expanded, stop the refresh progress.
                String status = intent.getStringExtra(
                        "com.belrelix.smhamobeka.PlaylistManager.extra.STATUS");

                // The STATUS extra is a PlaylistStatus name, parsed with valueOf, which throws on
                // an unknown name. Only ERROR_EXPANDING changes the UI, by hiding the refresh
                // progress.
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            // Do nothing
                            break;
                        }
                    }
                }
            }
        }
    }

}
