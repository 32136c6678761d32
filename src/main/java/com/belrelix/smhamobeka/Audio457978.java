/*
 * Shows one track playlist with player controls, playing tracks through a bound AudioService and
 * tracking downloads through a bound AudioCacheService. onCreate builds the playlist from
 * string-array resources or asks Audio457978_PlaylistManager to load or expand it, and the answers
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers; onStop saves, cancels the cache sync, unbinds and unregisters, so the
 * service fields are dependable only between those calls. Player broadcasts drive the seek bar,
 * times, title and play/pause buttons. A context menu on each row leads to ringtone setting,
 * caching, playback and a track info dialog.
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

public class Audio457978 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {
    private static boolean sharedFlag = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Identifier for event logging
    private static String getEventKey() {
        // Builds "audio_event" by lowercasing "Audio" and appending "_event"; callers invoke it
        // alongside getActivityTitleForAnalytics when a tracked action happens.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reads the screen title from a string resource, so the analytics title follows
        // localisation and matches the toolbar title set in onCreate.
        return this.getString(R.string.Audio457978_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    // Context menu groups
    private static final int CATEGORY_RINGTONE = 1;
    /**
     * These values are used as ContextMenu group ids, while each item id carries the track
     * position; onContextItemSelected switches on getGroupId, so every category must stay distinct
     * from all others, including the episode block below.
     */
    private static final int CATEGORY_NOTIFICATION = 2;
    private static final int CATEGORY_ALARM = 3;
    private static final int CATEGORY_SHARE_TRACK = 4;
    private static final int CATEGORY_TRACK_INFO = 6;

    /**
     * Episode actions use 11 to 19, keeping them apart from the 1 to 6 sound and sharing groups so
     * the switch in onContextItemSelected stays unambiguous.
     */
    private static final int CATEGORY_EPISODE_DOWNLOAD_AND_PLAY = 11;
    private static final int CATEGORY_EPISODE_DOWNLOAD = 12;
    private static final int CATEGORY_EPISODE_CANCEL_DOWNLOAD = 13;
    private static final int CATEGORY_EPISODE_PLAY = 14;
    private static final int CATEGORY_EPISODE_RESUME = 15;
    private static final int CATEGORY_EPISODE_PAUSE = 16;
    private static final int CATEGORY_EPISODE_STOP = 17;
    private static final int CATEGORY_EPISODE_RESET = 18;
    private static final int CATEGORY_EPISODE_DELETE = 19;

    // Permission request codes
    private static final int STORAGE_FOR_RINGTONE_REQUEST_CODE = 1;
    /**
     * The same code travels through requestStoragePermission, requestWriteSettings,
     * onActivityResult and onRequestPermissionsResult, and selects which RingtoneManager type
     * applyAsSound receives once storage access is granted.
     */
    private static final int STORAGE_FOR_NOTIFICATION_REQUEST_CODE = 2;
    private static final int STORAGE_FOR_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_IMMEDIATE_REQUEST_CODE = 50;

    // Dialog IDs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog is removed once track info arrives and the info dialog is then shown.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Every load, save and expand request, and the load intent handed to the player, uses this one
     * file name, so they all refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio457978_playlist.json";

    // State
    private int toolbarColor;       // toolbar colors
    /**
     * -1 marks the app label resource as not yet resolved; onCreate resolves it once through
     * AppLabels, and sharing falls back to that label when no track text exists.
     */
    int appLabelRes = -1;

    // Permission state
    private int pendingRequestCode = -1;    // -1 = no pending permission request
    /**
     * Together with pendingRequestCode this survives the round trip through the permission dialog
     * or the settings screen; both are reset to -1 when the request finishes, is refused or is
     * cancelled.
     */
    private int pendingTrackIndex = -1;     // index of pending audio item

    // Services
    private PlayerType playerType = PlayerType.STREAM;          // player type from preferences
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because broadcasts, clicks and menus can arrive before the bind completes.
     */
    private AudioService audioService;                      // Audio player service
    /**
     * Set when the cache service connects; when null, download, delete and cancel requests fall
     * back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;            // Audio download service

    /**
     * Created once and reused by showToastMessage, so a new shuffle or repeat message replaces the
     * previous text instead of queueing another toast.
     */
    private Toast toast = null;                             // Toast last shown

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;             // player broadcast receiver
    private SetRingtoneReceiver ringtoneReceiver;           // ringtone setting receiver
    private PlaylistManagerReceiver playlistReceiver;       // playlist manager receiver
    /**
     * Obtained in onCreate, which always runs before onStart registers receivers with it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True when the track resources call for expansion by the playlist manager; it decides between
     * async loading and a direct build in onCreate, enables the refresh item, and gates reloading
     * in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;             // true = has expandable resources, else false

    // View styling
    private int activeColor = 0xDFFFFFFF;             // active color
    /**
     * Both defaults are replaced in applyToolbarColors; updateShuffleIcon and updateRepeatIcon
     * pick between them to show whether a mode is on.
     */
    private int inactiveColor = 0xDFFFFFFF;           // inactive color

    // Player controls
    private boolean serviceBound = false;               // service is bound if true
    /**
     * Set before bindService is called so onStart and playTrackAt do not bind twice while a
     * connection is pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;              // service is being bound if true
    /**
     * Holds the result of bindService in onStart and is set again when the cache service connects;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * These switches gate both the context menu entries in onCreateItemMenu and the handling in
     * onContextItemSelected, so disabling one removes the entry and ignores a stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons; only one of the play and pause
     * buttons is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Touch seek bar
    private SeekBar seekBar;
    /**
     * When true the toolbar share item is forced to show as an action; when false it is removed
     * from the options menu.
     */
    private boolean shareActionEnabled = true;

    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText; it is saved across recreation and compared with the
     * no_track string to decide whether the title should be cleared or replaced.
     */
    private String statusText;
    /**
     * Toggled on each blink tick; the view is made visible when this is true before the flip, so
     * successive ticks alternate the time text on and off.
     */
    private boolean blinkVisible = false;       // visible if true, otherwise invisible

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created on the thread that builds the activity, so runnables posted from loader and fetch
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    // Saved state keys
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Stores the item whose info was being fetched; onCreate treats its presence as a fetch in
     * progress and then loads the playlist with a zero maximum age.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Keeps the stream URI whose status page last gave no info, so a recreated activity skips
     * fetching it again.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_PENDING_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Non-null while track info is being fetched; it is cleared when a result arrives or the
     * progress dialog is cancelled, and saved in onSaveInstanceState.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's scroll view; it is read in onSaveInstanceState, restored
     * in onCreate and applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog for the info dialog and reused by onPrepareDialog and
     * onSaveInstanceState to find its child views.
     */
    private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Volatile because the fetch listener may write it off the UI thread; isDifferentHtml compares
     * new requests with it to skip a stream that already failed.
     */
    volatile String lastBadHtml;

    /**
     * True between showing the info dialog and pressing OK or cancelling it; onPrepareDialog fills
     * the fields only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Holds the running fetch or loader so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    LoadTask infoTask;

    // pending UI updates
    private boolean progressPending;      // true to start animating refresh button
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set in onCreate when the
     * playlist is expandable and saved across recreation.
     */
    private boolean refreshPending;       // true to show refresh button

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;

    // Audio playlist
    private Playlist playlist;
    /**
     * Read from the launching intent extra, with -1 meaning none; once a service connection or
     * refreshPlaylistView has acted on it, it is reset to -1.
     */
    private int autoPlayTrack = -1;     // If >= 0, start playing a new playlist at this index
    private boolean autoPlayPending;    // If true, start playing a new playlist

    // Track list
    protected RecyclerView playlistView;

    /**
     * Created in onCreate; used to scroll back to the saved top row and to find the first fully
     * visible row when saving.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the options menu kept the refresh item; startRefreshSpin and
     * stopRefreshSpin swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * Filled from the default display in onCreate.
     */
    private int rotation = -1;          // current screen rotation

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * The running cache sync, kept so onStop can cancel it before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shuffle and repeat modes are stored in this named preferences file, which is separate from
     * the activity-private preferences used for the list position and player state in
     * savePlaybackState.
     */
    private static final String PREFS = "com.belrelix.smhamobeka.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String AUTO_PLAY_MODE_KEY = "AutoPlayTrack";

    /**
     * The pending flag is set first, so if the menu does not exist yet onCreateOptionsMenu sees
     * progressPending and starts the spinner once the refresh item is found.
     */
    private void startRefreshSpin() {
        progressPending = true;

        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        }
    }

    /**
     * Clears both the spinner and the pending flag, so a later menu rebuild does not restart the
     * animation.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null)
            refreshItem.setActionView(null);

        progressPending = false;
    }

    /**
     * Static helper taking the activity; it looks the seek bar up if needed because onStop sets
     * the field to null.
     */
    private static void resetProgress(final Audio457978 activity) {
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);

        activity.setCurrentTimeText("0:00");
    }

    // Audio player service connection
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Once bound, the UI is refreshed, the service and activity playlists are reconciled, any
        // requested auto-play is started, and the shuffle and repeat icons are redrawn from the
        // stored modes.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; later steps check audioService for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Refreshed before the playlists are reconciled, so the controls first reflect
            // whatever the service is already playing.
            refreshPlayerUi();

            // A paused track of this list starts the blink timer straight away, matching what the
            // Paused broadcast would do.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // Update the service playlist if it needs to be
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list that matches this one, the
                // activity adopts the service's object, so the current index and state it carries
                // are shared with the adapter; a non-matching list in the service is left alone.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.matches(current)) {
                        playlist = current;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                } else {
                    // An empty or missing service playlist is replaced by this activity's list,
                    // starting from position zero without auto-resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // This is the first connection to the audio service. If requested,
                // start playing right away, unless, as in refreshPlaylistView, playback is
                // already running.
                boolean canStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // For example, with autoPlayTrack 2 and a stopped service, track 2 starts; with a
                // paused service already on this list, nothing starts. Both auto-play flags are
                // cleared either way, so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the modes read from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The connection callback runs on the main thread, so the cache service reference is
            // set before any menu or sync code reads it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;    // indicate we have a connection

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it, and only then does the sync task read entries, so it sees the merged
            // state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio457978_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio457978.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache controller is dropped along with the bound flag.
            cacheBound = false;
            cacheController = null;
        }
    };

    // Timer used to blink the current time
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view's visibility, so the time blinks while paused until
        // stopBlinking runs.
        @Override
        public final void run() {
            // The visibility change is skipped until the time view has been looked up, so a blink
            // before the first time update does nothing.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself once a second only while the service reports playing, so
            // pausing or stopping ends the updates; refreshPlayerUi posts the first run.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the player state, then returns whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since both the background pass and onPostExecute read
         * the activity's playlist, services and list view through it.
         */
        Audio457978 activity;

        // Synchronize the cache states with the cached files and the player
        @Override
        protected final Object doInBackground(Object[] args) {
            // Nothing is checked when there is no playlist or no cache service, and the result is
            // then false.
            Playlist currentPlaylist = activity.playlist;
            boolean different = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A kept file counts as present only while the network is connected, so going
                // offline drops the kept flag on this pass.
                boolean connected = NetworkUtils.isConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, playingItem is the empty item and no
                    // track of this list is treated as playing.
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() serves as a placeholder when the service plays another
                    // list, so item.isSameAs never reports a track of this list as playing.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every item, so onStop's cancel stops the pass
                    // part way through.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Do nothing if not an AudioItem
                        if (item == null)
                            continue;

                        String id = item.uri;
                        boolean isPlaying = item.isSameAs(playingItem);

                        // Update the item to reflect the actual state of the file.
                        if (activity.audioCacheService.hasEntry(id)) {
                            // Kept entries lose the flag when offline or when the file is missing;
                            // a DOWNLOADED entry becomes kept when the file exists while connected
                            // and otherwise falls back to NONE, and both outcomes count as a
                            // change.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                            if (cacheItem.kept) {
                                if (!(connected && Audio457978.hasCachedFile(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setKept(id, false);
                                    different = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && Audio457978.hasCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setKept(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                different = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued cacheable, non-live items start downloading when downloading
                            // is allowed; that alone does not mark a change.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadAudio(item.uri);
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isPlaying)) {
                                // An entry still shown as playing or streaming is set to STOPPED
                                // when the service is not playing it, so a stale indicator does
                                // not survive a track change.
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                different = true;
                            }
                        }

                        // Update the currently playing item.
                        if (playingPlaylist && isPlaying) {
                            // The item the service plays is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is skipped
                            // without marking a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            different = true;
                        }
                    }
                } else {
                    // Without a bound player only the kept and DOWNLOADED rules run; playing
                    // indicators are left as stored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Do nothing if not an AudioItem
                        if (item == null)
                            continue;

                        String id = item.uri;

                        if (activity.audioCacheService.hasEntry(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                            if (cacheItem.kept) {
                                // A kept entry whose file exists while connected needs no update,
                                // so the item is skipped.
                                if (connected && Audio457978.hasCachedFile(activity, cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setKept(id, false);
                            } else {
                                // Entries that are neither kept nor DOWNLOADED are left unchanged
                                // here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (connected && Audio457978.hasCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setKept(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                            }
                            different = true;
                        }
                    }
                }
            }

            // The Boolean returned here is unboxed in onPostExecute.
            return new Boolean(different);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object objResult) {
            // The cast matches the Boolean returned by doInBackground.
            final Boolean different = (Boolean) objResult;

            // Notify the adapter of any changes
            if (!isCancelled() && different && activity.playlistView != null) {
                // The whole list is redrawn only when something changed, the task was not
                // cancelled and the list view exists.
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Broadcast from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrelix.smhamobeka.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls; it is registered in onStart for state, position,
     * now-playing text, track change and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's list, so the
            // controls only reflect playback of these tracks.
            if (!Audio457978.this.isPlayingPlaylist())
                return;

            // Handle messages from the player
            if ("com.belrelix.smhamobeka.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant: Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                String state = intent.getStringExtra("com.belrelix.smhamobeka.extra.STATE");
                intent.getIntExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(state);
                switch (trackState) {
                    case Preparing:
                        // While preparing, the title comes from the service and the controls show
                        // a fresh track at 0:00 with blinking stopped.
                        if (audioService != null)
                            Audio457978.this.setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Reset timers
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // A stop resets the progress and clears the title, unless the title
                        // already shows the no_track text.
                        resetProgress(Audio457978.this);

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear current title
                        if (statusText != null
                                && !statusText.equals(Audio457978.this.getString(R.string.no_track)))
                            Audio457978.this.setTrackTitleText("");
                        break;

                    case Playing:
                        // Playing rebuilds the seek bar range, title and times from the service
                        // before switching to the pause button.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position arrives in the same units as the seek bar progress, which
                    // getDuration sets as the maximum.
                    final int seekPosition = intent.getIntExtra("com.belrelix.smhamobeka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }

            } else if ("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.belrelix.smhamobeka.extra.NOW_PLAYING_TEXT");

                // If no title, substitute "No Track"
                if (title == null || title.length() == 0) {
                    title = Audio457978.this.getString(R.string.no_track);
                } else {
                    // After a stop a non-empty title is blanked, unless the view already shows the
                    // no_track text, matching the Stopped branch above.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Audio457978.this.getString(R.string.no_track)))
                        title = "";
                }
                Audio457978.this.setTrackTitleText(title);

            } else if (!"com.belrelix.smhamobeka.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrelix.smhamobeka.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE");
                if (error != null)
                    Audio457978.this.setTrackTitleText(error);
            }
        }
    }

    // Handle messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist manager results: a loaded or expanded list replaces the current one,
         * keeps the stored modes and is handed to the service when appropriate; a not-loaded
         * result starts an expansion; an expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // True if the service has no playlist or already has this one
            boolean playing = !(audioService == null
                    || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().matches(playlist));

            // Handle playlist messages
            if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Merge the loaded playlist with the current state
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored modes are read before the new list replaces the old one, so the
                // loaded list takes on the user's preferences rather than those saved inside it.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio457978_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index is carried over when its old list matches the
                    // new one.
                    applyLoadedPlaylist(
                            Audio457978.this,
                            playlist
                    );

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // playing was computed before the list was replaced: it is true only when the
                    // service is bound and either has no playlist or has one matching the old
                    // list. For example, a service holding another screen's list gets nothing
                    // here.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Blinking resumes when this list is paused in the service, as after a service
                    // connection.
                    if (audioService != null) {
                        if (Audio457978.this.isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null)
                                    progressBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();

            } else if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Merge the expanded playlist with the current state
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio457978_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The expanded list is handled like a loaded one, except that it is not saved
                    // here; expandPlaylist asks the manager to save after expanding.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(
                            Audio457978.this,
                            playlist
                    );

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist.
                stopRefreshSpin();

            } else if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr
                        = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS");

                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by stopping the spinner.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // True if items are being played
    private boolean isPlayingPlaylist() {
        // Check whether the playlist matches the audio service
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    // Returns true if allowed to write settings
    private boolean canWriteSettings() {
        // For Android OS 6+, the app must be given permission to write settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 writing system settings needs a user grant; earlier versions need none.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Return true if the device has telephony
    private boolean isCellular() {
        // A missing telephony service counts as cellular; only a device reporting PHONE_TYPE_NONE
        // is treated as having no phone.
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Build the context menu for a track
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {

        // Each entry uses the action as its group id and the track position as its item id, which
        // is how onContextItemSelected recovers the track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CATEGORY_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else   {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so it is hidden on devices without a
            // phone.
            if (ringtoneMenuEnabled && isCellular())
                menu.add(CATEGORY_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(CATEGORY_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(CATEGORY_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(CATEGORY_SHARE_TRACK, position, 0,
                        R.string.audio_context_menu_share);

            // Download entries appear only for cacheable, non-live items; cancel also needs a
            // bound cache service.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(CATEGORY_EPISODE_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CATEGORY_EPISODE_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
                if (audioCacheService != null)
                    menu.add(CATEGORY_EPISODE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CATEGORY_EPISODE_DELETE, position, 0, R.string.audio_context_menu_delete_cached);
            }

            menu.add(CATEGORY_EPISODE_PLAY, position, 0, R.string.audio_context_menu_play_now);
            menu.add(CATEGORY_EPISODE_RESUME, position, 0, R.string.audio_context_menu_play_from_start);
            // Pause and stop apply only to the row that is the current index of a list the service
            // is playing.
            boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            if (current) {
                menu.add(CATEGORY_EPISODE_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CATEGORY_EPISODE_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset is offered for that current row, or for any row when the cache service can
            // clear stored progress.
            if (audioService != null && (current || audioCacheService != null))
                menu.add(CATEGORY_EPISODE_RESET, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Taps with a negative position are ignored; otherwise the track starts through playTrackAt.
     */
    @Override
    public void onItemClick(final int position) {
        // Play the selected track when the list is clicked
        if (position < 0)
            return;

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    // Return the content for this screen
    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity inflates.
        setContentView(R.layout.audio_main);
    }

    // Select toolbar as the primary toolbar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Permissions
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // The pending request is recorded before any branch, so the dialog callbacks and
        // onRequestPermissionsResult know which sound type and track to apply.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if permissions are necessary
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the user confirms first; OK requests the
            // permission with the stored code and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio457978.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Without a rationale the permission is requested directly; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission already given
            switch (requestCode) {
                // With storage access already granted, the sound is applied at once and the
                // pending request is cleared.
                case STORAGE_FOR_RINGTONE_REQUEST_CODE:
                    Audio457978.this.applyAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_FOR_NOTIFICATION_REQUEST_CODE:
                    Audio457978.this.applyAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_FOR_ALARM_REQUEST_CODE:
                    Audio457978.this.applyAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirmation and opens the system write-settings screen for this package;
     * onActivityResult then continues with the storage permission if writing was granted.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch Manage Write Settings activity
                                Intent manageIntent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                manageIntent.setData(Uri.parse("package:com.belrelix.smhamobeka"));

                                startActivityForResult(manageIntent, WRITE_SETTINGS_IMMEDIATE_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the button id, while dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Save the current playlist
    private void savePlaylist() {
        // Start playlist save
        final Intent saveIntent = new Intent(
                "com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.SAVE",
                null, this,
                Audio457978_PlaylistManager.class
        );

        // The manager is told which file to write.
        saveIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The playlist is handed over through a static slot before the service starts, so the
        // manager reads this list when it handles the SAVE action.
        Audio457978_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Expand the playlist from the track resources
    private void expandPlaylist() {
        // Sets up an empty playlist with the stored modes and this owner, asks the manager to fill
        // it from the resource arrays and save it, and starts the refresh spinner until the
        // manager reports.
        final Intent expandIntent = new Intent(
                "com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio457978_PlaylistManager.class
        );

        // Initialize parser params and start playlist expansion
        final Playlist.PlaylistExpander parser
                = new Playlist.PlaylistExpander(this);
        parser.path = "Audio457978/playlist_885155_532887_457978";
        parser.source = Playlist.PlaylistSource.AUTOMATIC;
        parser.shuffleMode = getShuffleMode();
        parser.repeatMode = getRepeatMode();
        parser.ownerClassName = getClass().getName();

        // The built list is placed in the manager's static slot before the intent starts, so
        // expansion works on a list carrying these settings.
        Audio457978_PlaylistManager.setCurrentPlaylist(parser.build());

        // The manager reads four parallel string arrays for files, titles, descriptions and types.
        expandIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457978_track_files);
        expandIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457978_track_titles);
        expandIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457978_track_descriptions);
        expandIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457978_track_types);

        expandIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Saving after expanding is why the EXPANDED branch of the playlist receiver does not save
        // again.
        expandIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Display progress UI
        startRefreshSpin();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
                // each show.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return (new android.support.v7.app.AlertDialog.Builder(this))
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int id) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate progress shown while info is fetched; cancelling it cancels the
                // task with interruption and removes the dialog so it is rebuilt next time.
                final ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio457978.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return pd;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    // Fill in the track info and show the track info dialog
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // May be called from a fetch callback off the UI thread, so it only clears the task fields
        // here and posts the dialog work to the handler.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // is visible.
                    Audio457978.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfoFields(Audio457978.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    private static void setTrackInfoFields(final Audio457978 activity,
                                           final AudioItem item,
                                           final ShoutcastInfo info) {
        // With no stream info only the item title is used and the stream section stays empty,
        // which hides it in onPrepareDialog.
        if (info == null || info == ShoutcastInfo.empty()) {
            activity.trackInfoTitle = item.title;

            // Leave Shoutcast stats blank
            activity.trackInfoShoutcast = "";
        } else {
            // With a song title the text becomes item title, a blank line and the song title;
            // otherwise just the item title.
            final String lineSeparator = System.getProperty("line.separator");
            activity.trackInfoTitle
                    = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            // A non-zero status counts as online; the stream section then lists status, current
            // and unique listeners, peak, maximum and bitrate on separate lines.
            final String status = activity.getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            activity.trackInfoShoutcast = status + lineSeparator
                    + activity.getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + lineSeparator
                    + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + activity.getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Artist, album and year start empty; the file info callback sets them after this call.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoDescription = item.description;
    }

    // Create the full listening_to string for current track
    private String buildListeningText(AudioItem item) {
        // Builds the text used when sharing a track, wrapped in the listening_to string.
        String title = "";
        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // For example, title "Song", artist "A", no album and year "2000" gives "Song (A,
                // 2000)"; with nothing but the title only "Song" is used.
                if (showArtist || showAlbum || showYear) {
                    title = item.title + " (";

                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                            if (showYear) {
                                title += ", " + year;
                            }
                        } else if (showYear)
                            title += ", " + year;
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear)
                        title += year;

                    title += ")";
                } else
                    title = item.title;

                // Remote items also append their URI after a space.
                if (item.isRemote())
                    title += (title.length() > 0 ? " " : "") + item.uri;
            } else {
                // An item without a title falls back to its URI, and a null item leaves the text
                // empty.
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    // Set the listView adapter to show the playlist. Queue the first item
    // to start playing
    void refreshPlaylistView() {

        // Nothing happens before onCreate has found the list view.
        if (playlistView == null)
            return;

        // The adapter is built once, with the activity passed for the context and both listener
        // interfaces; later calls only swap in the current playlist.
        if (playlistView.getAdapter() == null) {
            // Create a new adapter with the required context menu types
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio457978
            ));
        } else {
            // The adapter already exists, just update the playlist.
            PlaylistAdapter playlistAdapter
                    = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);

        }

        // Scrolls back to the top row that savePlaybackState stored, defaulting to row 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only with both a playlist and a bound service; otherwise the flags wait
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start playing the track at autoPlayTrack unless the service
                // is already playing this playlist.
                boolean serviceHasPlaylist
                        = playlist.matches(audioService.getPlaylist());

                // For example, a stopped service, or one paused on another list, starts the
                // requested track, while a service already playing or paused on this list is left
                // alone.
                if (audioService.isStopped()
                        || audioService.isPaused() && !serviceHasPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Start playing at the first song
                boolean serviceHasPlaylist
                        = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && !serviceHasPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Leave the playlist alone
                return;
            }

            // Reached only after an auto-play branch; otherwise the method returned above.
            autoPlayPending = false;
        }

    }

    // Start playing the track at the given index
    private void playTrackAt(final int index) {
        // The current index moves even when playback cannot start, so the list can show the chosen
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is bound.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action and class come from the running service, with the index carried as
            // an extra.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // The title view is looked up again on the next title update.
            trackTitleView = null;
            // If the connection dropped, the same intent is used to bind again and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void loadPlaylist(final long maxAgeMilliSecs) {
        final Intent loadIntent = new Intent(
                "com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.LOAD",
                null, this,
                Audio457978_PlaylistManager.class
        );
        loadIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager uses the maximum age to decide whether the stored file is recent enough;
        // onCreate passes zero while track info is being shown or fetched and one day otherwise.
        loadIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    private void showToastMessage(final String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Handle the player control buttons
    @Override
    public void onClick(final View view) {
        // Each control sends one action to the bound service; prev and next fall back to moving
        // the local selection when this list is not playing.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Send a start by user request
                    Intent serviceIntent
                            = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // If the current playlist is playing, send it a skip to the previous track
                if (isPlayingPlaylist()) {
                    Intent skipPreviousIntent
                            = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // Skipping is left to the service when it is playing this list.
                    startService(skipPreviousIntent);

                } else if (playlist != null) {

                    // If a playlist is loaded, change to a new track
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (id == R.id.next) {
                // If the current playlist is playing, send it a skip to the next track
                if (isPlayingPlaylist()) {
                    Intent skipNextIntent
                            = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(skipNextIntent);
                } else if (playlist != null) {
                    // Without playback only the local current index advances and the list is
                    // redrawn.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast each time.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A tint of -1 takes the foreground colour of the toolbar theme; any other value is used
     * directly.
     */
    private void applyToolbarColors(final int tint) {
        if (tint == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, theme));
            }
        } else {
            activeColor = tint;
        }

        // The inactive colour defaults to the active one and is replaced when the toolbar theme
        // attribute resolves.
        inactiveColor = activeColor;

        // The theme is resolved again to derive the inactive colour from the active one.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, theme),
                    activeColor);
        }

        // Tint the player controls
        ImageView btnView;
        btnView = (ImageView) findViewById(R.id.play);
        if (btnView != null) {
            btnView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btnView = (ImageView) findViewById(R.id.pause);
        if (btnView != null) {
            btnView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        btnView = (ImageView) findViewById(R.id.prev);
        if (btnView != null)
            btnView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        btnView = (ImageView) findViewById(R.id.next);
        if (btnView != null)
            btnView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start inactive; their icon updates later apply the active colour when
        // a mode is on.
        btnView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btnView != null)
            btnView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        btnView = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnView != null)
            btnView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here so onStart can register receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457978_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls layout is inflated into the stub; if inflation returns null the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize player button views
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio457978.this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio457978.this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view is dereferenced straight away, so the layout must contain it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
            appLabelRes = AppLabels.getAppNameResId(this);

        boolean gettingTrackInfo = false;

        // Restores the info dialog fields, pending menu flags and title text saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO_KEY);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            trackInfoItem = savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_KEY);
            // A restored item means a fetch was under way when the activity was destroyed.
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast
                    = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription
                    = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);


            // The restored status text is shown at once, before any player broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitleText(statusText);

            progressPending
                    = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            refreshPending
                    = savedInstanceState.getBoolean(REFRESH_PENDING_KEY);
            playlistExpandable
                    = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        final Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the launching intent has no auto-play extra.
            autoPlayTrack = activityIntent.getIntExtra(AUTO_PLAY_MODE_KEY, -1);
            activityIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        autoPlayPending = false;

        // Unless the playlist manager is busy, set up the playlist
        if (!Audio457978_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable list is loaded asynchronously and a fixed
            // list is built at once from the resource arrays.
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio457978_track_types, R.array.Audio457978_track_files);
            if (playlistExpandable) {
                // The refresh menu item is shown for lists the manager can expand.
                refreshPending = true;

                // A saved playlist is reused for up to one day, unless track info
                // is being shown or fetched.
                final long maxAge
                        = (showingTrackInfo || gettingTrackInfo
                            ? 0 : DateUtils.DAY_IN_MILLIS);

                // For example, with no info dialog involved the maximum age is one day, 86,400,000
                // milliseconds; while info is shown or fetched it is 0.
                loadPlaylist(maxAge);
            } else {
                // Create playlist from resources
                final Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                // The same asset path as expandPlaylist is set before parsing the resource arrays.
                expander.path = "Audio457978/playlist_885155_532887_457978";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio457978_track_files,
                        R.array.Audio457978_track_titles,
                        R.array.Audio457978_track_descriptions,
                        R.array.Audio457978_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The built list takes the stored shuffle and repeat modes and is shown at once.
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // Check the resources if the activity is started anew
            if (savedInstanceState == null) {
                // On a fresh start the refresh flag is derived from the resources; after
                // recreation the restored values are kept.
                playlistExpandable
                        = Playlist.isExpandable(
                        this, R.array.Audio457978_track_types, R.array.Audio457978_track_files);
                refreshPending = playlistExpandable;
            }

            // If expanding, display the progress
            if (Audio457978_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress shows the spinner until the manager reports.
                startRefreshSpin();
            }
        }

        // Allow the volume keys to control stream music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);


        // Get the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read from the default display of the window manager.
            rotation = display.getRotation();
        }

        // Theme colours are applied first; onToolbarSwatchReady may recolour later with a tint.
        applyToolbarColors(-1);
    }

    // Set the text shown in the track title view
    private void setTrackTitleText(final String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the latest text.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * True for a non-null URL other than the last one whose status page failed; a null URL gives
     * false.
     */
    private boolean isDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands a new list to the bound service, carrying over the current index and playback state
     * from the service's previous list.
     */
    private static void applyLoadedPlaylist(final Audio457978 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();

            if (oldPlaylist != null) {
                // Playlist statics are initialised before lists are compared.
                Playlist.ensureInitialized();
                // This runs only when the service's list is not the new one but matches
                // reports it as the same playlist. The current index must then be carried over by
                // hand.
                if (!oldPlaylist.equals(activity.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist))
                        return;

                    // The old index is kept when its item is still what the service plays;
                    // otherwise the playing item is searched in the new list, first by indexOf and
                    // then by URI. For example, if the track moved from 3 to 5, index 5 is
                    // applied.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's state is copied whenever it had a list, so the new list reports
                // the same playback state.
                newPlaylist.playbackState
                        = activity.audioService.getState();
            }

            // Reached with a bound service and non-null list, except when a differing old list
            // fails matches and the method returns early.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem aItem) {
        // The item id is the track position set in onCreateItemMenu and the group id picks the
        // action.
        final int trackIndex = aItem.getItemId();

        // Items added by onCreateItemMenu use a valid position as id, so -1 is passed to the base
        // class.
        if (trackIndex == -1)
            return super.onContextItemSelected(aItem);

        final int menuCategory = aItem.getGroupId();
        boolean tracked = false;     // true to log the selection
        Intent serviceIntent = null;
        AudioItem selectedItem;

        switch (menuCategory) {
            case CATEGORY_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for trackInfoItem.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case CATEGORY_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the settings screen is visited first; storage
                    // permission and applyAsSound follow.
                    if (canWriteSettings())
                        requestStoragePermission(STORAGE_FOR_RINGTONE_REQUEST_CODE, trackIndex);
                    else
                        requestWriteSettings(STORAGE_FOR_RINGTONE_REQUEST_CODE, trackIndex);
                }
                break;

            case CATEGORY_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(STORAGE_FOR_NOTIFICATION_REQUEST_CODE, trackIndex);
                    else
                        requestWriteSettings(STORAGE_FOR_NOTIFICATION_REQUEST_CODE, trackIndex);
                }
                break;

            case CATEGORY_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(STORAGE_FOR_ALARM_REQUEST_CODE, trackIndex);
                    else
                        requestWriteSettings(STORAGE_FOR_ALARM_REQUEST_CODE, trackIndex);
                }
                break;

            case CATEGORY_SHARE_TRACK:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem aSelectedItem
                                = playlist.getItem(trackIndex);

                        if (aSelectedItem != null) {
                            String title = buildListeningText(aSelectedItem);

                            // An empty text falls back to listening_to with the app label.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));

                            // Create the share intent and start the share activity
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            serviceIntent = shareIntent;
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (serviceIntent != null)
                        startActivity(serviceIntent);
                }
                break;

            case CATEGORY_EPISODE_DOWNLOAD_AND_PLAY:
                // Download the track and start playing it when the download finishes
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; Android treats
                        // PendingIntents differing only in extras as the same, so distinct codes
                        // keep them apart.
                        final int aRequestCode
                                = RequestCodes.next();

                        final Playlist aPlaylist = playlist;

                        String targetTitle = selectedItem.title;

                        // Create intent to play after download
                        Intent startIntent = new Intent(
                                "com.belrelix.smhamobeka.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );

                        // The play intent targets AudioService with the track index, playlist id,
                        // manager prefix and title, so the service can find the track after the
                        // download.
                        startIntent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
                        if (aPlaylist != null)
                            startIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_ID", aPlaylist.id);
                        startIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457978_PlaylistManager.getActionPrefix());

                        if (targetTitle != null && !targetTitle.isEmpty())
                            startIntent.putExtra(
                                    "com.belrelix.smhamobeka.extra.TITLE",
                                    targetTitle
                            );

                        // Load intent so the service can reload the playlist
                        Intent loadIntent = Audio457978_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME
                        );
                        // A load intent for the same file lets the service reload the playlist if
                        // needed.
                        startIntent.putExtra(
                                "com.belrelix.smhamobeka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0
                                )
                        );

                        PendingIntent statusIntent
                                = PendingIntent.getService(
                                this,
                                aRequestCode,
                                startIntent,
                                0
                        );

                        // When no PendingIntent is available, an error toast is shown and the
                        // selection counts as handled.
                        if (statusIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent with autoplay carries the same PendingIntent.
                        if (audioCacheService != null) {
                            // The cacheService is active, let it handle the request.
                            audioCacheService.download(
                                    selectedItem.uri,
                                    false,
                                    true,
                                    statusIntent
                            );
                        } else {
                            serviceIntent = new Intent(
                                    "com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT", statusIntent);
                            startService(serviceIntent);
                        }
                        tracked = true;
                    }
                }
                break;

            case CATEGORY_EPISODE_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Queue-only downloads go to the bound cache service or, failing that, to
                        // a DOWNLOAD intent without autoplay.
                        if (audioCacheService != null) {
                            // The cacheService is active, let it handle the request.
                            audioCacheService.downloadAudio(selectedItem.uri);
                        } else {
                            serviceIntent = new Intent(
                                    "com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CATEGORY_EPISODE_CANCEL_DOWNLOAD:
                // Cancel needs the bound cache service; the menu adds this entry only then.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;

            // Play now and play from start both start the track through playTrackAt.
            case CATEGORY_EPISODE_PLAY:
            case CATEGORY_EPISODE_RESUME:
                playTrackAt(trackIndex);
                tracked = true;
                break;

            case CATEGORY_EPISODE_PAUSE:
                // Pause and stop act only on the current row of the list the service is playing;
                // other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isSelected = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    if (isSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                }
                break;

            case CATEGORY_EPISODE_STOP:
                if (audioService != null && playlist != null) {
                    boolean isSelected = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    if (isSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                }
                break;

            case CATEGORY_EPISODE_RESET:
                if (audioService != null && playlist != null) {
                    boolean isSelected = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    boolean updatePlaylist = false;

                    // The current row seeks to zero and clears stored progress; other rows only
                    // clear stored progress, which needs the cache service. The list is redrawn
                    // when either applies.
                    if (isSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updatePlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updatePlaylist = true;
                    }

                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter
                                = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CATEGORY_EPISODE_DELETE:
                // Deletion goes to the bound cache service or, failing that, to a DELETE intent.
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)    {
                        // Remove this file from the cache
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(selectedItem.uri);
                        else {
                            final Intent aServiceIntent = new Intent(
                                    "com.belrelix.smhamobeka.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            aServiceIntent.putExtra(
                                    "com.belrelix.smhamobeka.extra.FROM_URI",
                                    selectedItem.uri
                            );
                            startService(aServiceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(aItem);
        }

        // Only playback and download-and-play selections are tracked.
        if (tracked) {
            getEventKey();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Builds the options menu from its resource, then adjusts share and refresh from the
        // flags.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh is possible, and a spinner requested before
        // the menu existed starts now.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // True if the cached file exists
    private static boolean hasCachedFile(final Audio457978 activity, final String name) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives.
        return activity.audioCacheService != null
                && name != null
                && name.length() > 0
                && new File(activity.audioCacheService.getFilePath(name)).exists();
    }

    /**
     * For example, visible true while this list plays shows pause; visible true while the service
     * plays another list shows play.
     */
    private void updatePlayPauseButtons(final boolean visible) {
        // Show the play button unless playing
        boolean playing = visible && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Refresh the seek bar, times and buttons from the player state
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop sets the field to null; without
        // it nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Without a service or with another list playing, the controls reset to 0:00 and the
        // no_track title.
        if (audioService == null || !isPlayingPlaylist()) {
            // Clear seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);

            // With a track loaded, the seek bar range is its duration and the times come from the
            // service, with -1 shown as 0:00.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Set the title here too in case the now-playing text has not arrived
                if (trackTitleView == null || statusText == null
                        || statusText.equals(Audio457978.this.getString(
                        R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Show the total play time
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTimeText(formatTime(duration));
                else {
                    setTotalTimeText("0:00");
                }

                // The once-a-second updater starts only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(
                            progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else
                seekBar.setProgress(0);

            // User drags update the time text whenever the service is bound but seek only when
            // this list is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar,
                                              final int progress,
                                              final boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // A paused or stopped service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Return the current playlist shuffle mode or a default
    private Playlist.ShuffleMode getShuffleMode() {
        // An absent key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (settings != null) {
            final String shuffleModeStr = settings.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }


    // Return the current repeat mode or the default
    private Playlist.RepeatMode getRepeatMode() {
        // An absent key gives OFF; an unknown stored name makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            final String repeatModeStr = settings.getString(
                    REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode
                    = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;

        }

        return repeatMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, and both shuffle items, return false so the base class also
        // receives them.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.refresh:
                // The playback state is saved first; expandPlaylist then replaces the list
                // asynchronously.
                savePlaybackState();     // must be done before playlist changes

                // The spinner started by expandPlaylist stops when the manager reports
                // PLAYLIST_EXPANDED or ERROR_EXPANDING.
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Repeat choices apply only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text plus the remote URI, then
                // the current playlist item, then the app label.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Generate the listening_to string from the now playing text
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    // Append the track URL
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null
                            && playingItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no loaded track the current playlist item supplies the share text.
                    message = this.buildListeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));

                // Create the share intent and start the share activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle choice is applied but result stays false, so the base class also
                // sees the item.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Send a stop by user request
                    Intent serviceIntent
                            = new Intent(audioService.getStopAction(),
                            null,
                            Audio457978.this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and player state on every pause.
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // Each time a managed dialog is shown, the info dialog gets its fields and the progress
        // dialog starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section's heading, line and text are shown together when its value is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set all of the text fields
                    TextView aTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (aTextView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                        aTextView.setText(text);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    aTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (aTextView != null) {
                            aTextView.setText(trackInfoArtist);
                            aTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (aTextView != null) {
                            aTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    aTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (aTextView != null) {
                            aTextView.setText(trackInfoAlbum);
                            aTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (aTextView != null) {
                            aTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    aTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (aTextView != null) {
                            aTextView.setText(trackInfoYear);
                            aTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (aTextView != null) {
                            aTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    aTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (aTextView != null) {
                            aTextView.setText(trackInfoShoutcast);
                            aTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (aTextView != null) {
                            aTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    aTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (aTextView != null) {
                            aTextView.setText(trackInfoDescription);
                            aTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, restoring the saved
                            // offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (aTextView != null) {
                            aTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // Copied to a local so listener callbacks see this item even after the field is
                // cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch their status page unless the same URI failed last time,
                    // in which case the info shows without stream stats.
                    if (item.type.isLiveStream()) { // stream
                        if (isDifferentHtml(item.uri)) {
                            trackInfoItem = item;

                            final HtmlFetchTask.Listener
                                    listener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onInfoLoaded(final ShoutcastInfo info) {
                                    // Remember a stream whose status page could not be read
                                    if (info == null)
                                        lastBadHtml = item.uri;

                                    // A null result is passed to showTrackInfo, which then shows
                                    // only the title and description.
                                    showTrackInfo(item, info);
                                }
                            };
                            final HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // Show the track info without stream stats
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    // Non-stream items read artist, album and year through an asset or file loader
                    // that shares one listener.
                    trackInfoItem = item;
                    final FileInfoLoader.FileInfoLoadListener
                            listener = new FileInfoLoader.FileInfoLoadListener() {
                        @Override
                        public void onFileInfoLoaded(final String artist,
                                                     final String album,
                                                     final String year) {
                            // Fields are cleared in the callback, and the dialog work is posted to
                            // the UI thread.
                            infoTask = null;
                            trackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio457978.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    // setTrackInfoFields blanks artist, album and year, so the
                                    // loaded values are assigned after it.
                                    setTrackInfoFields(Audio457978.this, item, null);
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;

                                    // Show the metadata dialog box
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    };

                    if (item.isAsset()) {
                        final AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        infoTask = assetLoader;

                        try {
                            String fileName = item.uri;

                            // Add the folder name to the start of the asset name
                            String folderName = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed; for example, folder "music" with URI
                            // "a.mp3" opens "music/a.mp3".
                            if (folderName != null && !"".equals(folderName))
                                fileName = folderName + "/" + fileName;

                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog shows the title and
                            // description only.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    final FileInfoLoader fileLoader = new FileInfoLoader(listener);
                    infoTask = fileLoader;
                    fileLoader.execute(new String[]{item.uri});
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed on a later loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes before the menu
        // shows.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedMode = subMenu.findItem(
                        getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (selectedMode != null)
                    selectedMode.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Repeat defaults to the off item; ONE_TRACK and ALL_TRACKS select their own
                // items.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem selectedMode = subMenu.findItem(itemId);
                if (selectedMode != null)
                    selectedMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle the result of permission requests
    @Override
    public void onRequestPermissionsResult (
            final int requestCode,
            final String permissions[],
            final int[] grantResults) {
        // A grant in the first result applies the pending sound; a denial does nothing, and other
        // codes go to the base class.
        switch (requestCode) {
            case STORAGE_FOR_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio457978.this.applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case STORAGE_FOR_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio457978.this.applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case STORAGE_FOR_ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio457978.this.applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist and valid item exist, the item
     * is not a live stream, and a ringtone has telephony; then SetRingtoneService receives the
     * item, folder and type.
     */
    private void applyAsSound(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = (playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio457978.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(Audio457978.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent ringtoneIntent
                                = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra(
                                "com.belrelix.smhamobeka.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra(
                                "com.belrelix.smhamobeka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types handled here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int typeId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    @Override
    protected void onRestart() {
        // For expandable lists the manager's last status decides: EXPANDED expands again, SAVED
        // reloads with a one-day maximum age, and others do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Audio457978_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is stored only when non-null, so onCreate reads null when no fetch was
        // running.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise no
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(REFRESH_PENDING_KEY, refreshPending);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with NO_POSITION (-1), as when no row is fully
            // visible, stored as 0.
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int topItem = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX_KEY, topItem);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // pauses.
                    edit.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The named preferences file holds the shuffle and repeat modes.
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the service and local list, updates the icon, stores the name for
     * getRepeatMode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }

        // Show message if requested
        if (message != null && message.length() > 0)
            showToastMessage(message);
    }

    /**
     * Shuffles the local list, then the service's list as well. The service list is skipped when
     * hasSameOrder reports it equals the local one, so a single shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                // Stored by constant name, which getShuffleMode reads back with valueOf, so
                // renaming an enum constant would make stored values fail.
                edit.putString(PLAYLIST_MODE_KEY, mode.name());
                edit.commit();
            }
        }

        // Show message if requested
        if (message != null && message.length() > 0)
            showToastMessage(message);
    }

    // Set the repeat mode image for the view
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // OFF uses the inactive colour; ONE_TRACK and ALL_TRACKS end with the active colour, with
        // ONE_TRACK showing its own icon.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the icon and only
     * switches to the active colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Stop the blinking animation, if necessary
    void stopBlinking() {
        // The blink stops only once the time view has been found, and the view is left visible.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        // Set track time
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    // Format a time position as text
    private static String formatTime(final int milliSeconds) {
        // Formats milliseconds through TimeFormat for the time views and seek updates.
        return TimeFormat.format(milliSeconds);
    }

    private void setCurrentTimeText(String text) {
        // The current time view is looked up lazily.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start; bindRequested stays set until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent(
                    "com.belrelix.smhamobeka.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            serviceIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The stored flag is bindService's result, so a refused bind is retried on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Registered with the local broadcast manager, so only broadcasts within this app are
        // received.
        if (audioReceiver == null) {
            // Register for notification that track has changed
            IntentFilter audioFilter = new IntentFilter(
                    "com.belrelix.smhamobeka.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belrelix.smhamobeka.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            // Register for status from SetRingtoneService
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.belrelix.smhamobeka.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null) {
            // Register for status from PlaylistManager
            IntentFilter playlistFilter = new IntentFilter(
                    "com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Without a connected service this shows the cleared no_track state; onServiceConnected
        // refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable
                && !Audio457978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind still connecting is unbound too, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        // Reset UI state
        stopRefreshSpin();
    }

    // Handle result from triggered actions
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the write-settings screen, a granted permission continues with the storage check
        // for the pending request; otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_IMMEDIATE_REQUEST_CODE) {
            // Continue if a pending action still exists
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                // Cancel pending action
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int tintColor) {
        // A primary colour other than -1 also colours the music controls background; the tint is
        // then applied to the controls.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(tintColor);
    }

    // Show any new ads
    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again into the same layout as in onCreate.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not show dialogs after the activity is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of a parent screen is decided by the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
