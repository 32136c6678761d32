/*
 * Runs one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending action intents to a bound
 * AudioService, keeping the controls in step with that service's local broadcasts. Playlists that
 * can be expanded are loaded, expanded and saved in the background by Audio457974_PlaylistManager,
 * whose LOADED and EXPANDED broadcasts swap in the new playlist and pass it to the service; fixed
 * playlists are built from resource arrays in onCreate. onStart binds the service and registers
 * three receivers, onStop undoes all of this and saves the playlist, so code that uses the service
 * must allow audioService to be null. Row context menus cover playback, caching through
 * AudioCacheService, sharing, a track info dialog and setting a track as ringtone, notification or
 * alarm sound once the needed permissions are held.
 */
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

/**
 * Handles its own control buttons plus row taps and row context menus; refreshPlaylistAdapter
 * passes this activity to PlaylistAdapter for all three listener roles, so these callbacks run
 * only after the adapter has been created.
 */
public class Audio457974 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {
    /**
     * File name the playlist manager reads and writes for this screen. It goes into the LOAD,
     * EXPAND and SAVE intents and into the reload intent attached to cache-and-play downloads, so
     * all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio457974_playlist.json";
    /**
     * These codes name the sound type a save is for: 1 ringtone, 2 notification, 3 alarm. They are
     * also the request codes for the storage permission, so onRequestPermissionsResult maps each
     * result back to the matching RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. When a result with this code arrives and
     * the permission is now held, onActivityResult repeats the pending save.
     */
    private static final int PERMISSION_REQUEST_REDO = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog. Showing GETTING_TRACK_INFO_DIALOG is
     * also what starts the metadata fetch, because onPrepareDialog for that id launches the loader
     * task.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle keys for the track info dialog text and scroll offset, so a rotation while the dialog
     * is open redraws the same content at the same position.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static boolean defaultFlag = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id whose label is used as the last-resort share text. -1 means not yet resolved,
     * and onCreate then fills it from AppLabels.getAppNameResId.
     */
    int appLabelRes = -1; // uninitialized

    /**
     * The two fields describe a ringtone save that is waiting for a permission answer: the request
     * code (sound type) and, in pendingTrackIndex, the playlist index of the track. Both are
     * -1 when nothing is pending and the code always sets or clears them together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint colors for the music controls. applyThemeColors recomputes both from the toolbar theme
     * or the status bar color; secondaryColor is the dimmed variant used for shuffle and repeat
     * indicators whose mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last toolbar swatch color, also painted behind the music controls layout.
     */
    private int toolbarColor;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested stops a second
     * bindService call while a bind is in progress, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches that decide which entries onCreateItemMenu adds and which groups
     * onContextItemSelected acts on. The ringtone entry is also limited to devices that
     * isPhoneDevice accepts.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item.
     */
    private boolean showShareAction = true;
    /**
     * Current blink phase of the time text; the blink timer flips it on every tick while playback
     * is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the main thread's looper, so runnables posted from loader callbacks show and
     * remove dialogs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Last text put in the track title. It is saved in the instance state and compared with the
     * no_track string to decide whether a later update may overwrite it.
     */
    private String statusText;
    private int screenRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once,
     * either in onServiceConnected or in refreshPlaylistAdapter, and then reset to -1 whether or
     * not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Service instances taken from the ServiceBinder on connection. Either may be null at any
     * moment, so callers test them before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver exists only between onStart and onStop. A non-null field means the receiver is
     * registered with broadcastManager, and onStop uses that to unregister it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved with the instance state, so after a rotation the re-shown progress dialog runs
     * onPrepareDialog again and restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata or HTML fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once a result is shown.
     */
    LoadTask currentTask;
    /**
     * Uri of the last live stream whose HTML info came back null. isNewHtml skips a new
     * fetch for that uri. The field is volatile so a write from a loader callback is seen by the
     * UI thread.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;

    /**
     * playlistExpandable means the playlist comes from the manager and must be loaded, expanded
     * and saved. pendingAutoPlay asks for track 0 once both playlist and service are ready.
     * refreshPending is set when a configuration change retains state and cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean refreshPending;

    // Layout fields
    protected RecyclerView recyclerView;
    /**
     * View references are looked up lazily by the setters below and cached. onStop clears the
     * title and seek bar references, so the next update finds them again.
     */
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    // Misc
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh-progress request made before the options menu
     * existed. needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    // Track info fields
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private CacheController cacheController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup toolbar title
        setToolbarTitle(R.string.Audio457974_activity_title);

        // Setup music controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub at runtime. With the inflated id set to
        // NO_ID the inflated root keeps its own id, which onToolbarSwatchReady later finds as
        // R.id.music_controls.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Play and pause share one slot; updatePlayPauseButtons shows exactly one of them, using
        // the references cached here.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Setup recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so setHasFixedSize lets it skip
        // re-measuring itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored = false;
        if (appLabelRes == -1) {
            appLabelRes = AppLabels.getAppNameResId(this);
        }

        // A restored non-null GettingTrackInfo item means a fetch was interrupted by a
        // configuration change. That sets restored, which makes the playlist load skip its age
        // limit.
        if (savedInstanceState != null) {
            // Retrieve items and restore dialog if necessary
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before the service reconnects, so the bar is not blank
                // in between.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, its broadcast will bring the playlist
        // and nothing new is started. Otherwise this branch either asks the manager for the stored
        // copy or builds a fixed playlist directly.
        if (!Audio457974_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457974_track_types, R.array.Audio457974_track_files);
            if (playlistExpandable) {
                // Kick off loading the playlist from storage
                needRefreshAction = true;
                // Only check expiration time if we did not just return from the track info dialog nor device rotated
                long maxAge = (showingTrackInfo || restored) ? 0L : 86400000L;
                // A fresh launch passes 86400000 ms (24 × 60 × 60 × 1000, one day); a return after
                // rotation or from the track info dialog passes 0.
                loadPlaylist(maxAge);
            }
            else {
                // Create and show the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id string is the same one expandPlaylist uses, so a fixed build and an
                // expanded build carry the same id.
                expander.path = "Audio457974/playlist_885155_532887_457974";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio457974_track_files, R.array.Audio457974_track_titles, R.array.Audio457974_track_descriptions, R.array.Audio457974_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from preferences, so modes chosen in an earlier session
                // apply to the new playlist right away.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // audioService is always null here because binding starts in onStart, so the
                // autoplay part of refreshPlaylistAdapter does nothing and onServiceConnected
                // handles autoplay instead.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, only the refresh flags are computed; a
            // restored state already brought them back from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio457974_track_types, R.array.Audio457974_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio457974_PlaylistManager.isExpanding(this)) {
                // If the options menu has not been built yet, this only sets
                // startProgressWhenReady, and onCreateOptionsMenu shows the progress later.
                showRefreshProgress();
            }
        }
        // While this screen is in front, the hardware volume keys change the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the primary color from the toolbar theme instead of
        // from a status bar color.
        applyThemeColors(-1);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1), which a row can report while
        // it is being removed, are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns "audio_event": the fixed text "Audio" lower-cased, then the "_event" suffix
     * appended.
     */
    static private String getEventName() {
        String eventName = "Audio";

        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";

        return eventName;
    }

    @Override
    public final void onCreateItemMenu(ContextMenu contextMenu, int position) {

        // Menu entries carry the action in their group id and the row position in their item id;
        // onContextItemSelected switches on the group and uses the item id as the playlist index.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The track info entry (group 6) is offered only when the playlist has an item at this
            // position.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isPhoneDevice also counts a device with no TelephonyManager as a phone, so only devices
        // reporting PHONE_TYPE_NONE lose the ringtone entry.
        if (ringtoneAllowed && isPhoneDevice()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_queue_download);
            if (audioCacheService != null) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
        contextMenu.add(14, position, 0, R.string.audio_context_menu_play_now);
        contextMenu.add(15, position, 0, R.string.audio_context_menu_play_from_start);
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (audioService != null && (current || audioCacheService != null)) {
            contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get String array of parent activity class names.
     *
     * @return String array with class names
     */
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access is now granted, the pending save
        // resumes and goes on to the storage permission check; if not, the pending request is
        // dropped.
        if (requestCode == PERMISSION_REQUEST_REDO) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    saveRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play gives the service the activity's playlist and starts at that playlist's current
            // index, or 0 without a playlist; startPosition starts again at 0 for this manual start.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            // Each control is sent as a startService intent addressed to the bound service's own
            // class, so the service is also started and keeps running after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the list redraws to show the new
            // highlight.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist == null) {
                    Toast.makeText(Audio457974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances if it holds this playlist; otherwise
            // the local playlist advances with reason MANUAL.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(Audio457974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and shows
            // the toast text.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast that names the new mode
            // each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * A context menu item was selected.
     *
     * @param item the selected item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemMenu; -1 is passed straight
        // to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem selected;
        boolean matchesCurrentPlaying;

        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 cache and
        // play, 12 cache, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset
        // position, 19 delete cached file.
        switch (item.getGroupId()) {
            case 1:     // save as ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is checked first. saveRingtoneWithPermission then
                    // checks the storage permission, so setAsRingtone runs only once both are
                    // held.
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            case 2:     // save as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            case 3:     // save as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            case 4:     // share song
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        selected = playlist.getItem(index);
                        if (selected != null) {
                            String shareText = getNowPlayingText(selected);
                            // An empty share text falls back to "listening to" plus the app label
                            // from appLabelRes.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to , AppLabels.getLabel(Audio457974.this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: {     // show track info

                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog for
                        // that dialog then starts the fetch.
                        pendingTrackInfoItem = selected;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 14:    // play
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // pause
                // Determine if the selection is the currently playing one or not
                matchesCurrentPlaying =
                        audioService != null && playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                // Pause acts only when the row is the service's current track in this same
                // playlist, so pausing any other row does nothing. Auto-resume is turned off so
                // the pause is not undone.
                if (matchesCurrentPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:    // stop
                // Determine if the selection is the currently playing one or not
                matchesCurrentPlaying = audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (matchesCurrentPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:    // reset
                // Reset rewinds the player to 0 when this row is the one playing, and otherwise
                // only clears the cached resume position. The list redraws only when one of these
                // took effect, which needs a bound cache service for rows that are not playing.
                if (audioService != null && playlist != null) {
                    // Determine if the selection is the currently playing one or not
                    boolean reset = false;
                    matchesCurrentPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (matchesCurrentPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:        // cache & play
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    // Non-cacheable items and live streams are skipped without a message.
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Create pending intents for autoplay after the download and for reloading the playlist
                        int downloadRequestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = selected.title;
                        // The PLAY intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, the title if there is one, and a nested
                        // PendingIntent that loads PLAYLIST_FILENAME through the manager.
                        Intent playIntent = new Intent("com.belrelix.smhamobeka.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457974_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belrelix.smhamobeka.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio457974_PlaylistManager.createLoadIntent(Audio457974.this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio457974.this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent downloadIntent = PendingIntent.getService(Audio457974.this, downloadRequestCode, playIntent, 0);
                        if (downloadIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with AUTOPLAY set and the play
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, downloadIntent);
                            }
                            else {
                                intent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", true);
                                intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio457974.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:        // cache
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Plain caching: no autoplay intent, so the file is only downloaded.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(selected.uri);
                        }
                        else {
                            intent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:        // cancel
                // Cancelling needs a bound cache service; without one this does nothing.
                if (playlist != null && audioCacheService != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 19:    // delete
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        // Deletion goes to the bound service when there is one, otherwise through
                        // a DELETE intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected.uri);
                        }
                        else {
                            intent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above consumes the selection, whether or not it took any action.
        return true;
    }

    /**
     * Runs in the background to bring each playlist item's cache record into line with the files
     * on disk and with what the audio service is playing, then redraws the list if any record
     * changed. The activity field must be set before execute, because doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457974 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // connected controls the file check: while NetworkUtils reports no connection,
                // every cached record is marked not cached whether or not its file exists.
                boolean connected = NetworkUtils.isConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, current is AudioItem.empty() instead of
                    // the service's item, and the play-state block further down is skipped because
                    // playlistPlaying is false.
                    AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // If true, this item is playing
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Worked cases: cached and connected with the file present is left
                                // alone; cached while offline is set uncached; not cached but
                                // DOWNLOADED with the file present is marked cached; DOWNLOADED
                                // with no file is reset to NONE.
                                if (cacheItem.kept) {
                                    if (!(connected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // No local file exists. Indicate not cached.
                                        activity.audioCacheService.setKept(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Local file exists. Mark as cached.
                                        activity.audioCacheService.setKept(url, true);
                                    } else {
                                        // No local file exists. Indicate not cached.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading when NetworkUtils allows
                                // downloads. A PLAYING or STREAMING record that is not the
                                // service's current item is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying || !isCurrent)) {
                                    // A different item is actually playing, so stop this one
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record is set to STREAMING, PLAYING or PAUSED to
                            // match the service, whatever state it had before; a stopped service
                            // leaves it unchanged.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service
                    int count = activity.playlist.size();
                    // With no audio service only the cached flag and the DOWNLOADED state are
                    // reconciled; play states are not touched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.kept) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // No local file exists. Indicate not cached.
                                    activity.audioCacheService.setKept(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Local file exists. Mark as cached.
                                        activity.audioCacheService.setKept(url, true);
                                    } else {
                                        // No local file exists. Indicate not cached.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // No cache service
                AudioCacheService cache = activity.audioCacheService;
            }
            // The change flag is boxed because this AsyncTask is untyped; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean changed = (Boolean) o;
            // A cancelled task never redraws; onStop cancels it when the screen leaves view.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio457974.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int whichButton) {
                                // The button and the cancel listener both clear showingTrackInfo,
                                // so a closed dialog is not brought back after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate because the loaders give no progress figures.
                ProgressDialog pd = new ProgressDialog(Audio457974.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // User canceled task
                        if (currentTask != null) {
                            // Cancelling stops the fetch and forgets the item. removeDialog
                            // discards the kept dialog instance, so the next showDialog builds a
                            // new one.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when showShareAction is set;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A progress request made before the
        // menu existed is shown now through showRefreshProgress.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its listener does not show a dialog after the activity is
        // gone.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * @param item
     * @return true if event should be consumed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false handled passes the item to the superclass, and a true answer from it is returned
        // instead.
        boolean handled;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Prefers the service's now-playing text unless it is the no_track text, appending
                // the uri for streams; e.g. song "X" on stream U gives listening_to("X") + " " +
                // U. Without a prepared service the playlist's current item is used, and the app
                // label is the last resort.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songName);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = getNowPlayingText(current);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(Audio457974.this, appLabelRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position and playback state are saved first, because the expanded
                // playlist will replace the adapter's contents.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio457974.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat menu items count as handled only when a playlist exists; without one they
                // go to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playlist's state each time the screen leaves
        // the foreground.
        savePlaybackState();

        refreshPending = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // onPrepareDialog runs on every showDialog, so the dialog is always refilled from
                // the trackInfo fields. Artist, album, year, stream status and description each
                // appear only when their text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the dialog scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is 0 for fresh info and the saved offset after
                            // a rotation.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the info fetch. Because this runs on every showDialog for this id, including
            // the re-show after a rotation, the item is kept in pendingTrackInfoItem until a
            // result is shown.
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingTrackInfoItem;
                // With no item (the fetch was cancelled or already finished), the dialog is
                // removed by a posted runnable, since this method is still part of showing it.
                if (item == null) {
                    // Track info was cancelled
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // Live streams fetch HTML info unless the same uri failed last time; in that case
                // the dialog opens right away with ShoutcastInfo.empty().
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Fetch stream info from the web. Callback shows the dialog when complete.
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                if (info == null) {
                                    // Remembers the failed uri so the next request for this stream
                                    // does not go to the network again.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }

                // Url is a local asset or file path
                pendingTrackInfoItem = item;
                // On success the fields are filled, the item's own title is used when the file has
                // none, and the progress dialog is replaced by the info dialog.
                TrackMetadataListener listener = new TrackMetadataListener() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };

                // Assets are opened relative to the playlist folder; e.g. folder "audio" with uri
                // "a.mp3" opens "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(listener);
                    currentTask = task;
                    try {
                        String filename = item.uri;
                        // If asset file is in a subdirectory, prepend subdirectory
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException when the asset cannot be opened.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the task and item are cleared, then dialog removal and a
                        // toast are posted; return skips the break because nothing is left to do.
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                } else {
                    // Anything that is not an asset or a live stream is read as a file path by
                    // FileInfoLoader.
                    FileInfoLoader task = new FileInfoLoader(listener);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked indicators for current shuffle and repeat modes
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry for the stored shuffle mode: SEQUENTIAL checks
        // shuffle_mode_off, anything else shuffle_mode_on.
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(modeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to repeat_mode_off, so any mode other than ONE_TRACK or
                // ALL_TRACKS checks the off entry.
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(modeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a permission request has been completed.
     *
     * @param code         the request code passed into ActivityCompat.requestPermissions().
     * @param permissions  the requested permissions
     * @param grantResults the grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {

        // A denied or empty result does nothing,
        // and the pending pair is cleared in every case.
        switch (code) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an EXPANDED status expands again from resources, and a
        // SAVED status reloads the stored copy with the one-day age limit (86400000 ms). Any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio457974_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is in progress; onPause clears the flag.
        refreshPending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the pending item, the dialog texts and UI flags are saved. The playlist itself is
        // reloaded by the manager or rebuilt in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // trackInfoScrollY is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save dialog scroll position
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read again on every start, so a preference change made elsewhere takes
        // effect when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; BIND_AUTO_CREATE creates the service if it is not running.
        // bindRequested prevents a second bind until onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belrelix.smhamobeka.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so they get only broadcasts sent inside
        // this app through that manager. The null checks stop a second registration if onStart
        // runs again without onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelix.smhamobeka.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setup ringtone status receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrelix.smhamobeka.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle state now; onServiceConnected redraws once the service is available.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it; an expand saves
        // by itself because of SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio457974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel cache sync task if in progress
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbind from audio service
        if (serviceBound || bindRequested) {
            // Unbinding does not stop a service that was also started with startService, so
            // playback continues after this screen stops.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release references
        trackTitleView = null;
        // Cleared so the next updatePlayerUi or setTrackTitle looks them up again in the current
        // view tree.
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarColor) {
        // -1 means no swatch color was found; then only the theme colors are recomputed from the
        // status bar color.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout= (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the activity content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, year, artist)" from the non-empty parts, appends the uri for
     * streams, and wraps the result in listening_to. E.g. title "Song" with artist "Ann" and no
     * album gives "Song (Ann)"; with no title the uri is used alone.
     */
    private String getNowPlayingText(AudioItem item) {
        String songName = "";
        if (item != null) {
            String streamTitle = item.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                String album = item.album;
                String albumArtist = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                songName = streamTitle;
                if (hasAlbum || hasAlbumArtist || hasArtist) {
                    songName += " (";
                    String separator;
                    if (hasAlbum) {
                        songName += album;

                        // Append year next
                        if (hasAlbumArtist) {
                            separator = ", ";
                            songName += separator + albumArtist;
                        }

                        // Now append artist
                        if (hasArtist) {
                            separator = ", ";
                            songName += separator + artist;
                        }
                    } else {
                        // Only year or artist exists
                        if (hasAlbumArtist) {
                            songName += albumArtist;
                            if (hasArtist) {
                                separator = ", ";
                                songName += separator + artist;
                            }
                        } else if (hasArtist) {
                            songName += artist;
                        }
                    }
                    songName += ")";
                }
                if (item.isRemote()) {
                    if (songName.length() > 0) {
                        songName += " ";
                    }
                    songName += item.uri;
                }
            } else {
                // No title, fall back to the uri
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    songName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songName);

    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, such as a tablet
        // without telephony, returns false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    private void applyThemeColors(int statusBarColor) {
        // With -1 the primary color is the toolbar theme's foreground, if the theme attribute
        // resolves; any other value is used directly. secondaryColor is a dimmed form of the
        // primary when the theme resolves, and equals it otherwise.
        if (statusBarColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, id));
            }
        }
        else {
            primaryColor = statusBarColor;
        }

        secondaryColor = primaryColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, id), primaryColor);
        }

        // Transport buttons and time texts use the primary color and the mode indicators the
        // secondary one. The indicator update methods later switch an indicator to the primary
        // color when its mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }


    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // WRITE_SETTINGS needs a runtime grant only from Android 6.0 (API 23); on earlier versions
        // the install-time grant is enough, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private void expandPlaylist() {
        // Start intent service
        Intent intent = new Intent("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio457974_PlaylistManager.class);
        // The manager is seeded with a playlist holding the shared id, the stored modes and this
        // activity's class name. The intent then names the four resource arrays to expand from and
        // the file to save to.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio457974/playlist_885155_532887_457974";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setLoadedPlaylist is a static hand-off to the manager, so it must run before
        // startService for the EXPAND action to see this playlist.
        Audio457974_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457974_track_files);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457974_track_titles);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457974_track_descriptions);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457974_track_types);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Save after expanding
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        showRefreshProgress();
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed file name, unlike getPreferences, which is per activity. Shuffle and repeat
        // modes are therefore shared by every screen that opens this file, while the saved scroll
        // row stays per activity.
        return getSharedPreferences("com.belrelix.smhamobeka.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeString = prefs.getString("REPEAT_MODE", defaultValue);
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            // The fallback chain below runs only when no preferences object is available.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            // Fall back to the current playlist, then the service, then off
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            // Fall back to the current playlist, then the service, then sequential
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

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.LOAD", null,
                this, Audio457974_PlaylistManager.class);
        // The manager reads PLAYLIST_FILENAME. The receiver handles a LOADED reply by adopting the
        // playlist and a NOT_LOADED reply by expanding from resources.
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void playTrack(int position) {

        // The selection moves even when playback cannot start, so the highlighted row follows the
        // tap either way.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Start the service and bind to it
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Returns without playing when the adapter has no item at this position or the service is
        // not connected yet.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // Auto-resume is turned off and startPosition reset, so this start is treated as a new manual
        // play.
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null;
        // If not bound yet, binding with the PLAY intent lets onServiceConnected redraw the
        // controls; otherwise they are redrawn now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457974));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences data = getPreferences(MODE_PRIVATE);
        if (data != null) {
            // Scrolls to the row saved by savePlaybackState, or 0 if none was saved.
            int index = data.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If autoplay requested, start playing
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a paused track from this list is not restarted. autoPlayTrack is used up even
            // when nothing starts.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean thisPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // E.g. with rows 3 and 4 fully visible, 3 is stored; when no row is fully visible,
            // NO_POSITION (-1) is stored as 0.
            int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                completelyVisibleItemPosition = 0;
            }

            SharedPreferences data = getPreferences(MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItemPosition);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());

                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * index is a playlist position and ringtoneType a RingtoneManager type. The change itself is
     * made by SetRingtoneService, which gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {

        // Make sure external storage is mounted
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams have no fixed file to copy, so they are refused with a message
                // naming the sound type.
                if (item.type.isLiveStream()) {
                    // Can't set a streamed audio as ringtone
                    Toast.makeText(Audio457974.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The ringtone type needs a phone; notification and alarm sounds are allowed on
                // any device.
                if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Audio457974.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio457974.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode picks the sound type (1 ringtone, 2 notification, 3 alarm) and trackIndex the
     * track. Both are recorded first, then WRITE_EXTERNAL_STORAGE is requested, with a rationale
     * dialog first when the platform asks for one, or the save goes ahead at once if already
     * granted.
     */
    private void saveRingtoneWithPermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the request permission dialog
                                ActivityCompat.requestPermissions(Audio457974.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Just cancel
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No explanation needed, just request permission to write external file
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already available.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Explains the need first; the positive answer opens the system write-settings page for
        // this package, and the result returns to onActivityResult with PERMISSION_REQUEST_REDO.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.belrelix.smhamobeka");
                        intent.setData(uri);
                        startActivityForResult(intent, PERMISSION_REQUEST_REDO);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Just cancel
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void setCurrentTimeText(String s) {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so the text is still saved and can
        // be shown later.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void showToast(String s) {
        // Null or empty messages are ignored; otherwise the shared Toast's text is replaced and
        // shown again.
        if (s == null || s.length() <= 0) {
            return;
        } else if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Task and item are cleared first, so a rotation after this point does not start the fetch
        // again; dialog changes are posted to the UI thread.
        currentTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String status;
        // info is compared by reference with ShoutcastInfo.empty(), so only a distinct info object
        // fills the stream status.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Adds the stream's song title below the item title; e.g. "Radio" with song "Tune"
            // becomes "Radio", two line separators, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status text lists, one per line: online or offline (a status of 0 means
            // offline), current and limit listeners, peak listeners, max listeners and bitrate.
            status = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Stream info has no artist, album or year, so those sections are cleared and
        // onPrepareDialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updatePlayPauseButtons(boolean playOrPause) {
        boolean playing = false;
        // The pause look needs both the playing request and this playlist being the service's;
        // e.g. true while another playlist plays still shows the play button.
        if (playOrPause && isCurrentPlaylistPlaying()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same list as this activity, whether playback is
        // running, paused or stopped; playback state is not checked.
        boolean result = false;
        if (audioService != null
                && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    private boolean isNewHtml(String uri) {
        boolean result;
        // Worked: with lastBadHtml "u1", "u1" gives false, "u2" gives true, and null always gives
        // false.
        if (uri == null) {
            result = false;
        } else {
            // Return true if info for this uri has not already failed
            if (uri.equals(lastBadHtml)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    private boolean isCachedFileAvailable(String filename) {
        // Needs a bound cache service and a non-empty name; the file is checked at the cache
        // service's local path for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private String getRingtoneTypeName(int ringtoneType) {

        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are named; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    void stopBlinking() {
        // Blinking stops only after the time view has been looked up, and the text is then forced
        // visible so it does not stay hidden on an off phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Seek bar and time text go back to zero, as after a stop.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void showRefreshProgress() {
        // If the refresh item is known, the request is passed on and the deferred flag cleared; if
        // not, the flag makes onCreateOptionsMenu show the progress once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // Clearing the flag also cancels any deferred request, so a menu built later does not show
        // progress.
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // Start intent service
        Intent intent = new Intent("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.SAVE", null,
                this, Audio457974_PlaylistManager.class);
        intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager by a static call before the SAVE intent is sent,
        // as expandPlaylist does.
        Audio457974_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayerUi() {
        // Idle look when this playlist is not the service's: seek bar disabled, zero times,
        // no_track title. Otherwise a prepared service supplies maximum, position, times and
        // title, and the one-second updater starts while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Check to see if this playlist is active
            if (audioService == null || !isCurrentPlaylistPlaying()) {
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
            }
            else {
                // This playlist is active
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxValue = audioService.getDuration();
                    seekBar.setMax(maxValue);
                    // The title is replaced only when missing or showing no_track, so newer text
                    // from a NOW_PLAYING_TEXT broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the refresh that seekBarUpdater keeps going every 1000 ms.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
                        // Only user drags seek; progress set by code arrives with fromUser false
                        // and is ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormat.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, and ends when playback
     * stops, the service is gone or onStop clears seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Run again in 1 second
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Turning shuffle on reshuffles the activity's playlist; turning it off only changes the
        // mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist held by the audio service
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it does not hold the same tracks as the
            // activity's list, or the activity has none; with the same tracks only the activity's
            // copy was reshuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Store the setting in preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the shared file, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Update audio service
        if (audioService != null) {
            // The service's repeat mode and the activity's playlist field are both set, so the
            // next track change follows the new mode whichever list is in use.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat indicator
        updateRepeatIndicator(repeatMode);

        // Store the setting in preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE tints the icon with the primary color; SEQUENTIAL restores the plain icon
            // with the secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the
            // primary color, OFF with the secondary one.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Reads both modes from preferences and redraws both indicators, e.g. after a new playlist
        // arrives or the service connects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the loaded playlist to the audio service, keeping the playing track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's list is not this activity's: a different list stops here and
                // the service keeps its own; the same list keeps the selected index, or finds the
                // playing item in the new list by identity and then by uri. E.g. a playing item
                // found at index 4 gives setCurrentIndex(4).
                if (!current.equals(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int selectedIndex = current.getCurrentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSame(current.getItem(selectedIndex), audioService.getCurrentItem())) {
                        // Use current playing track if current index does not match
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // Copy in the current state of the playing playlist
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the bar from service broadcasts; every broadcast is ignored while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts while a different playlist is playing
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.belrelix.smhamobeka.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belrelix.smhamobeka.extra.STATE");
                intent.getIntExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole bar, which also restarts the seek bar updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time text; Preparing, Stopped and Playing
                        // stop it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int progress = intent.getIntExtra("com.belrelix.smhamobeka.extra.SEEK_POSITION", 0);

                    // Set the seekbar and format time properly
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
                return;
            }
            if ("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belrelix.smhamobeka.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // is blanked, unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes the title; TRACK_CHANGED matches neither branch and has no effect
            // here.
            if (!"com.belrelix.smhamobeka.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrelix.smhamobeka.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Handles the manager's results: LOADED and EXPANDED adopt its playlist with the stored modes,
     * NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. A service with no
                // playlist also counts as a match, so it is given the new one.
                boolean isCurrentPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylistPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio457974_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before the adapter refresh so the service's list
                    // and selection are up to date when the rows redraw.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is written straight back through the manager with the
                    // current modes.
                    savePlaylist();

                    // If true, update the service playlist
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // Blinking resumes if the service is paused on this playlist, matching what
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from resources if file does not yet exist
                expandPlaylist();
                return;
            }
            if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylistPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio457974_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // If true, update the service playlist
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress ends even when the manager handed back no playlist.
                hideRefreshProgress();
                return;
            }
            if (!"com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect the service is stored and the bar redrawn, blinking resumes if paused on this
     * list, the two playlists are reconciled, and any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds this list with at least one track, the activity takes the
                // service's object so both share one selection and state. An empty or missing
                // service list is replaced by the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy if it holds this playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over pendingAutoPlay, which plays track 0;
                // both requests are used up here. As in refreshPlaylistView, playback already
                // running is not interrupted.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio457974_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio457974.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Toggles the current time text to blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time view has been looked up; each tick flips the view,
            // e.g. visible, then invisible, then visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
