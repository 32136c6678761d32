/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService and AudioCacheService. When the track arrays allow
 * expansion, the playlist is loaded from a saved JSON file through the playlist manager service,
 * and expanded again if loading fails. Otherwise it is built straight from resource arrays.
 * Results come back as local broadcasts to PlaylistManagerReceiver, and playback state comes back
 * to AudioServiceReceiver, which updates the seek bar, time labels, title and list rows. A
 * per-track context menu sets ringtones (after write-settings and storage permission steps),
 * shares text, opens a track info dialog fed by async loaders, and manages cache downloads.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the local playlist
 * and the service's playlist.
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

/**
 * Implements the click and item-menu listener interfaces so the control buttons and the
 * PlaylistAdapter rows call back into this activity, which then routes each action to the service,
 * the cache service or a dialog.
 */
public class Audio457983 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener
{

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The trackInfo fields hold the text shown by the track info dialog. They live in fields so
	 * that onPrepareDialog can refill the dialog after it is recreated and onSaveInstanceState can
	 * store them across a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is non-null between the context-menu request
	 * and showTrackInfoDialog. When it is saved in the bundle, onCreate treats the recreated
	 * activity as still fetching, which sets the load maxAge to 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The loader currently fetching track details (HtmlFetchTask, AssetInfoLoader or
	 * FileInfoLoader). The progress dialog's cancel listener and onDestroy cancel it.
	 * showTrackInfoDialog clears it once results arrive.
	 */
	LoadTask currentTask;
	/**
	 * URI of the last stream whose status lookup returned null. onPrepareDialog checks it through
	 * isDifferentFromLastHtml so that the same stream is not fetched again. It is written from a
	 * Runnable posted on the handler and saved in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
	 * handlers clear it. onCreate reads it back so the saved playlist is loaded with no age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 until onCreate resolves the app label resource used in share text.
	 */
	int appLabelRes = -1;


	private static final String SHARED_PREF_FILE_NAME = "com.belrelix.smhamobeka.AudioActivity";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * The content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	private int toolbarColor;
	/**
	 * Set when Playlist.isExpandable reports that the resource arrays need expansion. onStop uses
	 * it to decide on saving the playlist, and onRestart uses it to decide on reloading or
	 * re-expanding.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start playback at track 0 once both the playlist and the service are ready.
	 * refreshPlaylistView or onServiceConnected consumes it, whichever runs with both present.
	 */
	private boolean startFromFirstTrack;
	private boolean retainingConfig;
	/**
	 * The options-menu refresh item, captured in onCreateOptionsMenu. startRefreshing puts a
	 * progress view into it. It is null when the menu has removed the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and restored from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by startRefreshing when the menu does not exist yet. onCreateOptionsMenu then starts the
	 * progress view as soon as the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The playlist shown in the list. It is replaced by the playlist manager's result, or by the
	 * service's instance when onServiceConnected finds that they match.
	 */
	private Playlist playlist;
	/**
	 * Service reference taken from the binder in onServiceConnected. Almost every playback path
	 * null-checks it, because it stays null until the connection completes and is cleared in
	 * onDestroy.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService cacheService;
	/**
	 * True while cacheConnection is bound. onStart sets it from the return value of bindService,
	 * and onStop unbinds when it is set.
	 */
	private boolean cacheBound;
	private CacheController cacheController;
	/**
	 * A single Toast instance reused by showToast. Repeated mode changes update one toast instead
	 * of creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Colour for the active controls, replaced by applyThemeColors once a theme or toolbar colour
	 * resolves. tintColor is the inactive counterpart used for the shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds even before the
	 * connection completes.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These flags gate the ringtone, notification, alarm and share context-menu entries and their
	 * handlers in onContextItemSelected. shareItemVisible controls the share action in the options
	 * menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareItemVisible = true;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle. It is kept even while the title view is missing,
	 * saved in the bundle, and compared with the no_track string to decide whether a stopped
	 * player should blank the title.
	 */
	private String statusText;
	/**
	 * The current phase of the paused-state blink. blinkHelper flips it on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper.
	 * showTrackInfoDialog and onPrepareDialog use it to run dialog work after the current call
	 * returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means no ringtone request is pending; set and cleared together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track position that belongs to pendingRequestCode. Both values carry a ringtone request
	 * across the permission dialogs and onActivityResult.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Track to play once from the AutoPlayTrack intent extra; -1 means none. refreshPlaylistView
	 * or onServiceConnected resets it to -1 after one attempt, even when playback was not started.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Wires the control buttons, restores dialog and title state from the bundle, then either
	 * starts a playlist load, builds the playlist from resources, or joins a load already under
	 * way. Playback itself waits for the service connection made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager is fetched first because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio457983_activity_title);

		// Inflate the music controls into the ViewStub.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is null-checked because the layout may have no music controls. In that case
		// every control lookup below returns null and is skipped.
		if (musicStub != null)
		{
			// Specifies what layout to go into the ViewStub
			musicStub.setLayoutResource(R.layout.music_controls);

			// Specifies the desired id
			musicStub.setInflatedId(View.NO_ID);

			// Gets the view inflated
			View inflatedView = musicStub.inflate();
			if (inflatedView == null)
			{
				// Got a null view, so hide the ViewStub
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

        // The layout manager is kept in a field because refreshPlaylistView scrolls it to the
        // saved index and savePlaylistViewState reads the first fully visible row from it.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The app label resource is resolved once. Both share paths use it for the default
		// "listening to" text.
		if (appLabelRes == -1)
			appLabelRes = AppLabels.getAppNameResId(this);

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// gettingTrackInfo starts from the showing flag and becomes true when a pending item
			// survived. Either case makes the playlist load below ignore the age of the saved
			// file.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is shown at once, so the controls show the last status before the
			// service reconnects and refreshPlaybackState runs.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Defaults to -1 when the extra is absent, which means no track is played
			// automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromFirstTrack = false;

		// A load or expansion already running in the manager is not started again. Only the flags
		// and the refresh spinner are restored.
		if (!Audio457983_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio457983_track_types, R.array.Audio457983_track_files);
			if (playlistExpandable)
			{
				// Playlist is expandable. Try to load a saved playlist and expand.
				this.needRefreshAction = true;

				// Load the saved playlist if it is less than a day old, or any saved
				// playlist when track info is being restored.
				long maxAge = this.showingTrackInfo || gettingTrackInfo ? 0L
						: DateUtils.DAY_IN_MILLIS;

				// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
				// PlaylistManagerReceiver, and the latter triggers expandPlaylist.
				this.loadPlaylist(maxAge);
			}
			else
			{
				// The playlist does not need to be expanded, so build it from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This path is the same one that expandPlaylist uses, so both builds describe the
				// same playlist.
				expander.path = "Audio457983/playlist_885155_532887_457983";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio457983_track_files, R.array.Audio457983_track_titles, R.array.Audio457983_track_descriptions, R.array.Audio457983_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getPlaylistMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				// Built synchronously, so the list can be filled at once without going through the
				// manager service.
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// We are already loading or expanding.

			if (savedInstanceState == null)
			{
				// Only recomputed without saved state, because otherwise playlistExpandable and
				// needRefreshAction were already restored from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio457983_track_types, R.array.Audio457983_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			// Expansion shows a progress view in the refresh item. If the menu does not exist yet,
			// startRefreshing defers the spinner through startProgressWhenReady.
			if (Audio457983_PlaylistManager.isExpanding(this))
			{
				// Loading does not require an ActionBar item,
				// but expanding does.
				this.startRefreshing();
			}
		}

		// Set the hardware volume controls to control music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Activate ads if appropriate.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Note the current display rotation of this activity.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation is stored in displayRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// Passing -1 makes applyThemeColors take the foreground colour from the toolbar theme
		// until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same string resource as the toolbar title set in onCreate.
		return getString(R.string.Audio457983_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Tries to load a cached copy of the playlist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Just call on the PlaylistManager and expect to get either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.belrelix.smhamobeka.Audio457983.PlaylistManager.action.LOAD", null, this, Audio457983_PlaylistManager.class);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457983_playlist.json");
		// maxAge 0 is passed when track info is being restored, and DAY_IN_MILLIS on a normal
		// start or an onRestart reload.
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs when a loader reports, or directly with ShoutcastInfo.empty(). It clears the pending
	 * task state first, so that onSaveInstanceState stops storing the item and cancelling the
	 * progress dialog does nothing. The dialog work is then posted to the handler.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		// No longer getting metadata.
		currentTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is no longer.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// The check compares by reference with ShoutcastInfo.empty(), so that
					// placeholder and null both fall into the plain-title branch below.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String lineEnd = System.getProperty("line.separator");

						String trackTitle;

						// With item title "Morning Show" and song "News", the dialog title becomes
						// "Morning Show", two line breaks, then "News". An empty song title leaves
						// only the item title.
						if (info.getSongTitle().length() > 0)
							trackTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
						else
							trackTitle = item.title;

						trackInfoTitle = trackTitle;
						// A status of 0 counts as offline, and any other value as online.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineEnd
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineEnd
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineEnd
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineEnd
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year are set to empty here, so onPrepareDialog hides those
					// sections for every item shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A new dialog starts at the top. Only a recreated dialog uses a saved scroll
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog calls onCreateDialog the first time for this id and
					// onPrepareDialog on every showing, which fills the views from the fields set
					// above.
					showDialog(DIALOG_SHOW_TRACK_INFO);

					// A stream whose status page gave nothing is not asked again.
					if (info == null && isDifferentFromLastHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ids for the deprecated managed dialogs. onContextItemSelected and showTrackInfoDialog pass
	 * them to showDialog and removeDialog.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;

	// Reused when checking if requested parent classes can be reached as ancestor activities.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// Supplies the audio_main layout, which contains the recycler, the music control stub and
		// the ad container looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	/** Play a specified track in my current playlist. */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
		// bound, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/** Create a context menu for a specified track in my current playlist. */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);  // track info
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is left out on devices that hasTelephony reports as having no phone radio.
			if (this.ringtoneMenuEnabled && hasTelephony())
			{
				// no ringtone setting for devices without telephony.
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);  // ringtone
			}

			if (this.notificationMenuEnabled)
			{
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);  // notification_sound
			}

			if (this.alarmMenuEnabled)
			{
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);  // alarm_sound
			}

			if (this.shareMenuEnabled)
			{
				// Add an item to the long-press menu for sharing/recommending.
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);  // share
			}

			// Cache actions are offered only for cacheable items that are not live streams. Cancel
			// needs a direct call, so it appears only while the cache service is bound.
			if (item != null && item.isCacheable() && !item.type.isLiveStream())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
				if (this.cacheService != null)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			}

			menu.add(14, position, 0, R.string.audio_context_menu_play_now);
			menu.add(15, position, 0, R.string.audio_context_menu_play_from_start);
			// A row counts as current only when the service holds a playlist matching ours and
			// this row is that playlist's current index. Pause and stop are offered only for that
			// row.
			boolean current = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position);
			if (current)
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Reset position is offered for the current row, or for any row while the cache
			// service is bound, since case 18 clears the stored progress there.
			if (this.audioService != null && (current || this.cacheService != null))
				menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
		}
	}

    /** Attach the playlist to the list, restore the list position and start any pending playback. */
    private void refreshPlaylistView()
    {
        if( recyclerView ==  null )    return;

        if( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, this.playlist, R.layout.audio_list_row_audio457983) );
        }
        else
        {
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(this.playlist);
        }

        // getPreferences is the activity's own preference file, separate from the named file that
        // getAudioPreferences uses for the modes.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
            if (this.layoutManager != null)
            	this.layoutManager.scrollToPosition(listIndex);
        }

		// Without the service, the pending autoplay or start-from-first request stays set, and
		// onServiceConnected runs the same check later.
		if( this.playlist != null &&  this.audioService != null )
		{
	        if( this.autoPlayTrack >= 0 )
	        {
				boolean playlistsAreTheSame = this.playlist.matches(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist. A playing service, or one paused on this list, is left alone.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsAreTheSame))
				{
					playTrack(this.autoPlayTrack);
				}
	        	// Cleared whether or not the track started, so an autoplay request is tried once.
	        	this.autoPlayTrack = -1;
	        }
	        else if( !this.startFromFirstTrack )
	        	return;
	        else
	        {
				boolean playlistsAreTheSame = this.playlist.matches(audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsAreTheSame))
				{
					playTrack(0);
				}
	        }

	        this.startFromFirstTrack = false;
		}
    }

	private SharedPreferences getAudioPreferences()
	{
		// A named file rather than getPreferences, holding the repeat and shuffle modes under
		// REPEAT_MODE_KEY and PLAYLIST_MODE_KEY.
		return this.getSharedPreferences(SHARED_PREF_FILE_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the mode name stored by setRepeatMode, with OFF when nothing is stored. valueOf throws
	 * for an unknown name and never returns null, so the playlist and service fallbacks run only
	 * when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = this.getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (this.playlist != null)
				return this.playlist.repeatMode;
			else if (audioService != null)
				return this.audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

    /**
     * The shuffle counterpart of getRepeatMode, reading the name stored by setPlaylistMode with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
    	SharedPreferences prefs = this.getAudioPreferences();
    	Playlist.ShuffleMode playlistMode = null;
    	// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode,
    	// and never returns null. The fallbacks below run only when prefs is null.
    	if (prefs != null)
    		playlistMode = Playlist.ShuffleMode.valueOf(
    			prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    	if (playlistMode == null)
    	{
    		if (this.playlist != null)
    			return this.playlist.shuffleMode;
    		else if (audioService != null)
    			return this.audioService.getShuffleMode();
    		else
    			return Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return playlistMode;
    }

    /**
     * Called from onPause and before a refresh. It records the first fully visible row so
     * refreshPlaylistView can restore the scroll position, plus the playlist's state name and
     * current index.
     */
    private void savePlaylistViewState()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                // NO_POSITION comes back when no row is fully visible, for example with an empty
                // list, and is stored as 0 so the restored scroll stays in range.
                index = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
            	SharedPreferences.Editor editor = settings.edit();
            	if (editor != null)
            	{
            		editor.putInt(LIST_INDEX_KEY, index);

            		Playlist viewPlaylist = this.playlist;
            		if ( viewPlaylist != null )
            		{
            			editor.putString( PLAYER_STATE_KEY, viewPlaylist.playbackState.name() );
            			editor.putInt(CURRENT_TRACK_KEY, viewPlaylist.getCurrentIndex() );
            		}

            		// commit writes synchronously, so the index is stored before the activity goes
            		// further into pause.
            		editor.commit();
            	}
            }
        }
    }

	private boolean hasTelephony()
	{
		// The device counts as lacking telephony only when a TelephonyManager exists and reports
		// PHONE_TYPE_NONE. A missing manager is treated as having a phone.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;

		return false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value it receives.
	 * Dismissing by back or outside touch goes to the cancel listener, and every caller uses it to
	 * clear the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case DIALOG_GETTING_TRACK_INFO:
		{
		    ProgressDialog dialog = new ProgressDialog(this);
		    dialog.setMessage(getString(R.string.getting_track_info));
		    dialog.setIndeterminate(true);
		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// If the loader already finished, showTrackInfoDialog has cleared currentTask,
					// so a late cancel does nothing. Otherwise the loader is stopped and the
					// pending item dropped.
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
		    });
		    
		    return dialog;
		}
		case DIALOG_SHOW_TRACK_INFO:
		{
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		            {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag means a later recreation will not show the dialog
							// again or treat the saved playlist as needed regardless of age.
							showingTrackInfo = false;
						}
		            })
					.setOnCancelListener(new DialogInterface.OnCancelListener()
		            {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			return builder.create();
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	private boolean isDifferentFromLastHtml(String url)
	{
		// A null URL never counts as different. For example, with lastBadHtml "x", the URL "x"
		// gives false and "y" gives true.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			// trackInfoView comes from onCreateDialog, so nothing is filled until the dialog has
			// been created.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String theTitle = this.trackInfoTitle;
					if (theTitle != null && theTitle.length() > 0)
						titleText.setText(theTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description all follow this pattern:
				// heading, divider line and text are all VISIBLE or all GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out the new text.
						// Before that, scrollTo would be limited by the old content height.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(
										0,
										Audio457983.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The item comes from the track info context-menu entry, or from the bundle after
			// recreation.
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is fetched only when its URI differs from lastBadHtml. Otherwise
					// the dialog opens with empty stream info.
					if (this.isDifferentFromLastHtml(item.uri))
					{
						this.trackInfoItem = item;
						HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener()
						{
							@Override
							public void onInfoLoaded(ShoutcastInfo info)
							{
								showTrackInfoDialog(item, info);
							}
						};

						// The stream URI is fetched in the background. A null result makes
						// showTrackInfoDialog record the URI in lastBadHtml, so the next request
						// for the same stream skips the fetch.
						HtmlFetchTask task = new HtmlFetchTask(listener);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;
					HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener()
					{
						@Override
						public void onInfoLoaded(ShoutcastInfo info)
						{
							showTrackInfoDialog(item, info);
						}
					};
					
					if (item.isAsset())
					{
						// The file is packaged in the app's assets.
						AssetInfoLoader task = new AssetInfoLoader(listener);
						currentTask = task;
						try
						{
							// The asset path is prefixed with the playlist folder when one is set.
							// For example, folder "music" and URI "a.mp3" open "music/a.mp3".
							String folderPath = item.uri;
							String audioFolder = this.playlist != null ? this.playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								folderPath = audioFolder + "/" + folderPath;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The catch below then shows the dialog with empty stream
							// info.
							AssetFileDescriptor afd = this.getAssets().openFd(folderPath);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							// File not found, so finish right away.
							currentTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfoDialog(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Use the item's URI in order to find out the file's details.
						FileInfoLoader task = new FileInfoLoader(listener);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to fetch, for example after a recreation where none was saved, the
				// progress dialog is removed on the next pass of the main loop.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The progress dialog is no longer.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
        // The item id carries the track position (see onCreateItemMenu), and the group id
        // selects the action.
        final int position = menuItem.getItemId();

        // An item id of -1 carries no track position, so the base class handles it.
        if (position == -1)
        	return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
		// Groups 1 to 3 also serve as the request codes for the permission flow. They later pick
		// the ringtone type in requestSetRingtone and onRequestPermissionsResult.
		case 1:
			if (this.ringtoneMenuEnabled)
			{
				// Below Android M canWriteSettings is true. From M on, the user is first sent to
				// the write-settings screen, and onActivityResult resumes the request.
				if (canWriteSettings())
				{
					this.requestSetRingtone(1, position);
				}
				else
				{
					this.requestWriteSettingsPermission(1, position);
				}
			}
			return true;

		case 2:
			if (this.notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					this.requestSetRingtone(2, position);
				}
				else
				{
					this.requestWriteSettingsPermission(2, position);
				}
			}
			return true;

		case 3:
			if (this.alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					this.requestSetRingtone(3, position);
				}
				else
				{
					this.requestWriteSettingsPermission(3, position);
				}
			}
			return true;

        case 4:
			if (this.shareMenuEnabled)
			{
				Intent sendIntent = null;
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(position);
					if (item != null)
					{
						// buildNowPlayingText already wraps the text in the listening_to string
						// and includes the item's URI when it is remote.
						String text = this.buildNowPlayingText(item);

						if (text.length() == 0)
						{
							// Default message to share.
							text = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelRes));
						}

						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
				{
					this.startActivity(sendIntent);
				}
			}
			return true;

        case 6:
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(position);
				if (item != null)
				{
					// The item is stored before showDialog, because onPrepareDialog reads
					// trackInfoItem to choose and start the loader.
					this.trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
        	return true;

        // A play request is wrapped in a PendingIntent and handed to the cache service, so
        // playback of this track starts once the download completes.
        case 11:
        {
            // Download to the cache, then play.
        	if (this.playlist != null)
        	{
	        	AudioItem item = this.playlist.getItem(position);
	        	if (item != null && item.isCacheable() && !item.type.isLiveStream())
	        	{
					// The play PendingIntent and the playlist-load PendingIntent each get their
					// own request code from RequestCodes.next.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = item.title;
					Intent intent = new Intent(
							"com.belrelix.smhamobeka.audio.action.PLAY",
							null,
							this,
							AudioService.class);

					// Set the playlist's currently playing track.
					intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", position);

					intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						intent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_ID", playlist.id);

					// The manager's action prefix and a load PendingIntent are passed along with
					// the play request, so AudioService can reload this playlist from its saved
					// file before playing.
					intent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_MANAGER_PREFIX", Audio457983_PlaylistManager.getActionPrefix());

					if (title != null)
					{
						if (!title.isEmpty())
							intent.putExtra("com.belrelix.smhamobeka.extra.TITLE", title);
					}

					Intent loadIntent = Audio457983_PlaylistManager.createLoadIntent(this, "Audio457983_playlist.json");

					int loadRequestCode = RequestCodes.next();
					PendingIntent loadPendingIntent = PendingIntent.getService(
						this, loadRequestCode, loadIntent, 0);
					intent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

					final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null)
					{
						// A bound cache service is called directly. Otherwise the same URI,
						// autoplay flag and PendingIntent travel as extras on a DOWNLOAD intent.
						if (this.cacheService != null)
						{
							this.cacheService.download(item.uri, false, true, pendingIntent);
						}
						else
						{
							Intent service = new Intent(
									"com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							service.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", item.uri); // download
							service.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", true); // autoplay
							service.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT", pendingIntent); // autoplay intent
							startService(service);
						}

						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
	        	}
        	}

        	return true;
        }

        // Queues the download without the autoplay PendingIntent, so nothing plays when it
        // finishes.
        case 12:
        {
            // Download to Cache.
        	if (this.playlist != null)
        	{
	        	AudioItem item = this.playlist.getItem(position);
	        	if (item != null && item.isCacheable() && !item.type.isLiveStream())
	        	{
	            	if (this.cacheService != null)
	            	{
		            	this.cacheService.downloadAudio(item.uri);
	            	}
	            	else
	            	{
		            	Intent service = new Intent(
		            		"com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD",
		            		null,
		            		this.getApplicationContext(),
		            		AudioCacheService.class);
			        	service.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", item.uri);
			        	service.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);
			        	startService(service);
	            	}
	        	}
        	}

        	return true;
        }

        case 13:
        {
            // Clear Cache.
        	if (this.playlist != null)
        	{
	        	// Cancelling needs the bound service. The menu offers this entry only while
	        	// cacheService is set.
	        	if (this.cacheService != null)
	        	{
		        	AudioItem item = this.playlist.getItem(position);
		        	if (item != null)
		        	{
		        		this.cacheService.cancelDownload(item.uri);
		        	}
	        	}
        	}

        	return true;
        }

        // Both play-now and play-from-start go through playTrack, which sets startPosition to 0.
        case 14:
        case 15:
        {
            this.playTrack(position);

			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();

        	return true;
        }

        // The pause request is sent only when the service is on this list at this row.
        // startPosition and autoResume are cleared first, as the other playback requests in this
        // class do.
        case 16:
        {
            // Pause
           	if (this.audioService != null && this.playlist != null)
           	{
           		boolean playingInOurList = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
           		if (playingInOurList)
            	{
       	    		this.audioService.startPosition = 0;
       	    		this.audioService.setAutoResume(false);
       				Intent service = new Intent(
       					this.audioService.getPauseAction(),
       					null,
       					this,
       					this.audioService.getClass());
       				startService(service);
       			}
       		}
        	return true;
        }

        case 17:
        {
            // Stop
           	if (this.audioService != null && this.playlist != null)
           	{
           		boolean playingInOurList = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
           		if (playingInOurList)
            	{
    	    		this.audioService.startPosition = 0;
    	    		this.audioService.setAutoResume(false);
    				Intent stopIntent = new Intent(
    					this.audioService.getStopAction(),
    					null,
    					this,
    					this.audioService.getClass());
    				this.startService(stopIntent);
    			}
    		}
        	return true;
        }

        // The current track is also sought to 0 in the service. The cache service's stored
        // progress for the row is zeroed when it is bound, and the list is redrawn so rows show
        // the cleared progress.
        case 18:
        {
            // Reset Progress
           	if (this.audioService != null && this.playlist != null)
           	{
           		boolean playingInOurList = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

           		boolean refresh = false;

           		if (playingInOurList)
            	{
       	    		this.audioService.startPosition = 0;
       	    		this.audioService.setAutoResume(false);
					this.audioService.seekTo(0);
	            	if (this.cacheService != null)
	            	{
            			this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
	            	}
	            	refresh = true;
       			}
           		else if (this.cacheService != null)
           		{
           			this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
	            	refresh = true;
           		}

				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
       		}
        	return true;
        }

        // Deletes through the bound service, or with a DELETE intent when it is not bound.
        case 19:
        {
            // Delete from Cache.
        	if (this.playlist != null)
        	{
	        	AudioItem item = this.playlist.getItem(position);
	        	if (item != null)
	        	{
	            	if (cacheService != null)
	            	{
		            	cacheService.deleteCached(item.uri);
	            	}
	            	else
	            	{
		            	Intent service = new Intent(
		            		"com.belrelix.smhamobeka.AudioCache.action.DELETE",
		            		null,
		            		this.getApplicationContext(),
		            		AudioCacheService.class);
			        	service.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", item.uri);
			        	startService(service);
	            	}
	        	}
        	}

        	return true;
        }

        default:
        	return super.onContextItemSelected(menuItem);
		}
    }

	/**
	 * Evaluates the Build.VERSION.SDK_INT value and uses the appropriate
	 * method to determine whether we are allowed to write to system settings.
	 * @return true if write access is allowed, otherwise false.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Settings.System.canWrite exists from API 23. Before that, the WRITE_SETTINGS
			// permission is granted at install time, so true is returned.
			allowed = Settings.System.canWrite(this);
		}
		else
		{
			allowed = true;
		}
		return allowed;
	}

	/**
	 * Asks the user to allow this app to write to the system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = track;

		this.showConfirmDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int buttonValue)
				{
					switch (buttonValue)
					{
						case DialogInterface.BUTTON_POSITIVE: // go to settings
						{
							Intent writeSettingsIntent =
									new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's entry.
							writeSettingsIntent.setData(Uri.parse("package:com.belrelix.smhamobeka"));
							startActivityForResult(writeSettingsIntent, 50); // write settings request code
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: // cancel
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Code 50 resumes the stored ringtone request once write access is granted. requestSetRingtone
	 * then checks the storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // write settings request code
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If we already have permission, we set the ringtone, otherwise we first
	 * ask for permission to write to external storage.
	 * @param requestCode Request code for permission callback
	 *    1 = ringtone; 2 = notification; 3 = alarm.
	 * @param track The position of the track in the playlist.
	 */
	private void requestSetRingtone(final int requestCode, int track)
	{

		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int buttonValue)
						{
							switch (buttonValue)
							{
								case DialogInterface.BUTTON_POSITIVE: // OK
								{
									// pendingRequestCode is read when OK is pressed. It holds the
									// same code set at the top of this method.
									ActivityCompat.requestPermissions(Audio457983.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: // cancel
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed -- we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (requestCode)
			{
				case 1: // ringtone
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // notification sound
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // alarm sound
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// With the sound request already sent, the pending pair is reset to -1.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Each of codes 1 to 3 starts the matching sound type only when the first result is a grant.
	 * An empty result array means the request was cancelled. The pending pair is cleared for every
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // ringtone response
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound response
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound response
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. Its
	 * body leaves the activity's state unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.belrelix.smhamobeka.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony when the type is the ringtone. It then hands the item, playlist folder
	 * and type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void startSetRingtone(final int index, final int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				final Playlist thisPlaylist = this.playlist;
				final int thisTrackIndex = index;

				AudioItem selectedItem = null;
				if (thisPlaylist.isValidIndex(thisTrackIndex))
				{
					selectedItem = thisPlaylist.getItem(thisTrackIndex);
				}

				if (selectedItem != null)
				{
					// if media item is a live stream, don't allow setting the ringtone.
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// if on a device without telephony, ringtone has no meaning.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
						setRingtoneService.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_ITEM", selectedItem); // audio item
						setRingtoneService.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_FOLDER", thisPlaylist.folder); // audio folder
						setRingtoneService.putExtra("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_TYPE", ringtoneType); // ringtone type
						startService(setRingtoneService);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted. startSetRingtone, the only caller, passes
	 * one of them.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(resId);
	}

	/**
	 * Ignores every broadcast unless the service is bound and playing a playlist that matches
	 * ours, so updates from other lists never reach these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        String stateStr;
	        AudioService.PlaybackState state;
	        int position;

	        if (!isPlayingCurrentPlaylist())
	        {
	        	return;
	        }

	        if ("com.belrelix.smhamobeka.broadcast.STATE_CHANGED".equals(action))
	        {
				stateStr = intent.getStringExtra("com.belrelix.smhamobeka.extra.STATE");
				intent.getIntExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);

            	// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
            	state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                // A track that is preparing shows the pause button, the new now-playing text and a
                // zeroed seek bar and time.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                	stopBlinking();
                    if (seekBar != null)
                    	seekBar.setProgress(0);
                    setCurrentTime("0:00");
                	break;

                case Stopped:
                    // The seek bar is looked up again here because onStop clears the cached field.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Reset the current track title to be blank, as though there were no
                    // current track title set.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    	setTrackTitle("");
                	break;

                case Playing:
					refreshPlaybackState();
                    updatePlayPauseButtons(true);
                	stopBlinking();
                	break;

                // Paused shows the play button and starts blinking the current time. Playing,
                // Preparing and Stopped all call stopBlinking.
                case Paused:
                	updatePlayPauseButtons(false);
                	if (blinkHelper != null)
                		blinkHelper.start();
                	break;

                default:
                	break;
                }

				// Rows are redrawn after any state change so they reflect the new state of the
				// current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

	            return;
	        }

	        if ("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED".equals(action))
			{
	        	// The time has been updated.
	        	if (seekBar != null)
	        	{
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackState sets from audioService.getDuration.
					position = intent.getIntExtra("com.belrelix.smhamobeka.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
	        	}
	        	return;
			}

	        if ("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	        	// Update the title being displayed.
	        	String title = intent.getStringExtra("com.belrelix.smhamobeka.extra.NOW_PLAYING_TEXT");

	        	// An empty or missing title shows no_track. A non-empty title is still replaced by
	        	// "" when the service is stopped and the title is not already no_track.
	        	if (title == null || title.length() == 0)
	        	{
	        		title = getString(R.string.no_track);
				}
	        	else
	        	{
	        		if (audioService != null)
	        		{
	        			if (audioService.getState() == AudioService.PlaybackState.Stopped)
	        			{
	        				// If the player is stopped, then blank the title.
	        				if (statusText != null &&
	        						!statusText.equals(getString(R.string.no_track)))
	        				{
	        					title = "";
	        				}
	        			}
	        		}
	        	}

	        	String status = title;

				setTrackTitle(status);
	        	
	        	return;
	        }
	        
	        if ("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED".equals(action))
	        {
	        	return;
	        }
	        
	        if ("com.belrelix.smhamobeka.broadcast.ERROR".equals(action))
	        {
	        	// There was an error.
	        	stateStr = intent.getStringExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE");
	            // A missing error message leaves the title unchanged.
	            if (stateStr != null)
	            {
	            	setTrackTitle(stateStr);
	            }
	        }
	    }
	}
	
	/**
	 * Exactly one of play and pause is visible. A playing service that is on another playlist is
	 * shown as not playing here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && !this.isPlayingCurrentPlaylist())
			playing = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored before the view lookup so the text is kept for saving even when the
		// title view does not exist.
		this.statusText = title;

		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(time);
	}

	/**
	 * Receives a colour, or -1 to take the toolbar theme's foreground colour. The accent colour
	 * goes to play, pause, previous, next, title and time labels, and the inactive tint to the
	 * shuffle and repeat indicators. With -1 and no toolbar theme, accentColor keeps its current
	 * value.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, themeResId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		tintColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// tintColor stays equal to accentColor when no toolbar theme resolves. Otherwise
		// ThemeUtils derives an inactive colour from it.
		if (themeResId != 0)
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeResId), accentColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(accentColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the control strip's colour alone. The foreground is passed
		// through, so a foreground of -1 makes applyThemeColors fall back to the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
		{
	    	// The service comes from the binder's serviceRef, and get() may yield null. The checks
	    	// below, and in most other methods, allow for a null audioService.
	    	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	    	serviceBound = true;

	    	// The service has connected, so refresh the state of the playback UI.
	    	refreshPlaybackState();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}

			// An empty service playlist is given ours. A matching one is adopted as our playlist,
			// so the activity, the adapter and the service share one object and one current index.
			if( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
		    		audioService.setAutoResume(false);
				    // We have to replace the adapter's playlist with the new one.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A pending autoplay or start-from-first request waits here when the playlist was
				// ready before the service. refreshPlaylistView covers the opposite order, and as
				// there, playback already running is not interrupted.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canStart)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirstTrack = false;
				}
				else if (startFromFirstTrack)
				{
					if (canStart)
						playTrack(0);
					startFromFirstTrack = false;
				}
			}

			// Indicators are refreshed from the stored modes once the service exists.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name)
		{
	    	// Only the flag is cleared. audioService keeps its reference until onDestroy.
	    	serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
		{
	    	// The cache service first selects its file and merges in the named file, then
	    	// CacheSyncTask reconciles its entries with this playlist in the background.
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	    	cacheBound = true;

	    	cacheService.selectFile("audio_cache.dat");
	    	cacheService.mergeAndDelete("Audio457983_cache.dat");
	    	cacheSyncTask = new CacheSyncTask();
	    	cacheSyncTask.activity = Audio457983.this;
	    	cacheSyncTask.execute();
		}

	    @Override
	    public void onServiceDisconnected(ComponentName name)
		{
	    	cacheBound = false;
	    	// Only the flags are reset. cacheService keeps its reference, and the methods that use
	    	// it check only for null.
	    	cacheController = null;
		}
	};

	/** Handle the player control buttons. */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
            if (audioService != null)
            {
				// Give the service the playlist so that it knows
				// what to play and what to do next.
				audioService.setPlaylist(this.playlist);
            	audioService.startPosition = 0;

				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				// Set the playlist's currently playing track.
				playIntent.putExtra(
						"com.belrelix.smhamobeka.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);

				playIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
	        	startService(playIntent);

				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
            }
		}
		else if (id == R.id.pause)
		{
          if (audioService != null)
          {
 			Intent service = new Intent(
 				audioService.getPauseAction(),
 				null,
 				this,
 				audioService.getClass());
 			startService(service);
          }
 		}
		else if (id == R.id.stop)
		{
           if (audioService != null)
           {
  			Intent stopIntent = new Intent(
 				audioService.getStopAction(),
  				null,
  				this,
  				audioService.getClass());
  			startService(stopIntent);
           }
		}
		else if (id == R.id.prev)
		{
			if (this.isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(
						this.audioService.getPreviousAction(),
						null,
						this,
						this.audioService.getClass());
				this.startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(
					this.audioService.getNextAction(),
					null,
					this,
					this.audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = this.getRepeatMode();
			switch (mode)
			{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Currently repeating one track.
					// Switch to repeat all tracks.
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Currently repeating all tracks.
					// Switch to repeat off.
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Reads the player type, binds both services, registers the three local receivers and
	 * refreshes the controls. Each registration is skipped when its receiver already exists, so a
	 * second onStart without onStop does not register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !this.bindRequested)
		{
			// Bind an Intent to the audioService.
			this.bindRequested = true;
			Intent bindIntent = new Intent(
					"com.belrelix.smhamobeka.audio.action.START",
					null,
					this,
					AudioService.class);
			bindIntent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
			// The START action and PLAYER_TYPE 0 go with the bind. BIND_AUTO_CREATE creates the
			// service if it is not running.
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.belrelix.smhamobeka.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrelix.smhamobeka.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

		// Before the service connects, this puts the controls into the disabled "no track" state.
		this.refreshPlaybackState();
	}
	
	/** Save the playlist if needed, unbind from the service and unregister the receivers. */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio457983_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylist();
			}
		}

        if (this.cacheSyncTask != null)
        {
        	this.cacheSyncTask.cancel(true);
        	this.cacheSyncTask = null;
        }

        // Unbinding happens once the connection has been established or requested.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
        	this.broadcastManager.unregisterReceiver(audioServiceReceiver);
        	this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
        	this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
        	this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
        	this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
        	this.playlistManagerReceiver = null;
        }

        // The cached views are dropped. setTrackTitle and refreshPlaybackState look them up again.
        this.trackTitleView = null;
        this.seekBar = null;

		// The spinner stops, and startProgressWhenReady is cleared so no progress view starts with
		// the next menu.
		this.stopRefreshing();
	}

	@Override
	protected void onDestroy()
	{
		// A loader still running is cancelled, so it does not post showTrackInfoDialog into a
		// destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		trackInfoItem = null;
		
		this.audioService = null;
		this.stopBlinking();

		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

        // The scroll position is saved on every pause, and refreshPlaylistView restores it later.
        savePlaylistViewState();

		this.retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is pending. onCreate treats its presence as
		// fetch-in-progress.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so a recreated dialog reopens at the
		// same place in the description.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		// The flag is set when the activity is kept across a configuration change. onPause clears
		// it.
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Ads are reloaded into the same container that onCreate used.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
    /** Update the TextView with the track currently being played and toggle the play/pause button appropriately */
    private void refreshPlaybackState()
	{
		// The seek bar is looked up on each call because onStop clears the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached, no status is set,
					// or it shows no_track. A stream title or error set by a broadcast stays.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					// A position of -1 from the service means none is known, and it is shown as
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying())
					{
						// The updater reschedules itself every second while the service keeps
						// playing.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek. The setProgress calls made from broadcasts
						// and the updater report fromUser as false.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								// Set the time to what it will be when the seek is done.
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Polls the position once a second. It stops rescheduling when the service stops playing or
     * when the seek bar or service reference is gone.
     */
    private Runnable progressUpdater = new Runnable()
	{
	    @Override
	    public void run()
		{
            if (audioService != null)
            {
            	if (seekBar != null)
            	{
                	int position = audioService.getCurrentPosition();
                	if (position != -1)
                	{
                		seekBar.setProgress(position);
                		setCurrentTime(TimeFormat.format(position));
                	}
                	else
                	{
                		seekBar.setProgress(position);
                		setCurrentTime("0:00");
                	}

                	if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            	}
            }
	    }
	};
	
    /**
     * Each tick flips the current-time label between visible and invisible. The tick timing is up
     * to BlinkTimer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });

    /**
     * Stops the timer and leaves the time label visible. Nothing happens while currentTimeView has
     * not been looked up yet.
     */
    void stopBlinking()
    {
        if (this.blinkHelper != null && this.currentTimeView != null)
        {
        	this.blinkHelper.stop();
        	this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
	/** Check the current shuffle and repeat modes in the menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = this.getPlaylistMode();

				MenuItem shuffleModeSubMenuItem = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeSubMenuItem != null)
					shuffleModeSubMenuItem.setChecked(true);
			}	
		}

		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				int repeatId;
				switch (repeatMode)
				{
					default:
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
				}

				MenuItem repeatModeSubMenuItem = subMenu.findItem(repeatId);
				if (repeatModeSubMenuItem != null)
					repeatModeSubMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current drawable
	 * in the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (playlistMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * repeat icon, both in the accent colour set by the final setColorFilter call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, stores the
	 * mode name for getRepeatMode, then shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		this.updateRepeatIndicator(repeatMode);

    	SharedPreferences prefs = this.getAudioPreferences();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(REPEAT_MODE_KEY, repeatMode.name());
    			editor.commit();
    		}
    	}

		if (message != null && message.length() > 0)
			showToast(message);
	}

    /**
     * Updates both the local and the service playlist. Choosing SHUFFLE reshuffles the local one,
     * and the service one unless hasSameOrder reports it already ordered like ours. The mode name
     * is stored for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode,
            String message)
    {
		if (this.playlist != null)
		{
    		this.playlist.shuffleMode = playlistMode;
    		if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
    			this.playlist.shuffle();
		}

    	Playlist servicePlaylist = null;

    	if (audioService != null)
    	{
    		servicePlaylist = audioService.getPlaylist();
    	}

    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = playlistMode;
    		if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			boolean shuffleServicePlaylist = this.playlist == null
    					|| !servicePlaylist.hasSameOrder(this.playlist);
    			if (shuffleServicePlaylist)
    				servicePlaylist.shuffle();
    		}
    	}

		this.updateShuffleIndicator(playlistMode);

    	SharedPreferences prefs = this.getAudioPreferences();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
    			editor.commit();
    		}
    	}

		if (message != null && message.length() > 0)
			showToast(message);
    }
    
	private void showToast(String text)
	{
		// Empty or null text is skipped.
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/** Create the Menu for this activity */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share item as an action, or remove it if sharing is disabled.
		if (this.shareItemVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
            menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.startRefreshing();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Event Handling for Individual menu item selected
	 * Identify single menu item by it's id */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
        boolean doSuperClass = false;

        switch (itemId)
        {
            case R.id.refresh:
            {
            	// Cache the playlist view state.
            	this.savePlaylistViewState();

            	this.expandPlaylist();

    			getAnalyticsEventName();
    			this.getActivityTitleForAnalytics();

            	break;
            }

            // Prefers the service's now-playing text, for example "Song", formatted through
            // listening_to, with the URI of a remote item appended after a space. Without a
            // service track, it uses this playlist's current item. With neither, it falls back to
            // the app label.
            case R.id.share:
            {
            	String text = "";
            	if (this.audioService != null && this.audioService.hasTrack())
            	{
            		String title = this.audioService.getNowPlayingText();
            		if (title != null)
            		{
	                	if (title.length() > 0)
	                	{
	                    	if (!title.equals(getString(R.string.no_track)))
	                    	{
	                            text = getString(R.string.listening_to, title);
	                    	}
	                	}
            		}

                	AudioItem playingItem = this.audioService.getCurrentItem();
                	if (playingItem != null)
                	{
                    	if (playingItem.isRemote())
                    	{
                    		if (text.length() > 0)
                    			text += " ";
                        	text += playingItem.uri;
                    	}
                	}
            	}
            	else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				// Falls back to the app label at appLabelRes.
				if (text.length() == 0)
				{
					// Default message to share.
					text = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelRes));
				}

				Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

    			this.startActivity(intent);

            	break;
            }

            case R.id.goto_current_track:
				// The message is shown whatever the playback state.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            break;

            case R.id.shuffle_mode_off:
            {
				Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        		this.setPlaylistMode(playlistMode, null);
        		doSuperClass = true;
        		break;
            }

            case R.id.shuffle_mode_on:
            {
				Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
        		this.setPlaylistMode(playlistMode, null);
        		doSuperClass = true;
        		break;
            }

            case R.id.repeat_mode_all:
            {
            	// Repeat entries need a playlist. Without one, the choice goes to the base class
            	// instead.
            	if (playlist != null)
            	{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            		this.setRepeatMode(repeatMode, null);
            	}
            	else
            	{
            		doSuperClass = true;
            	}
            	break;
            }

            case R.id.repeat_mode_off:
            {
            	if (playlist != null)
            	{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            		this.setRepeatMode(repeatMode, null);
            	}
            	else
            	{
            		doSuperClass = true;
            	}
            	break;
            }

            case R.id.repeat_mode_single:
            {
            	if (playlist != null)
            	{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
            		this.setRepeatMode(repeatMode, null);
            	}
            	else
            	{
            		doSuperClass = true;
            	}
            	break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
	    			Intent stopIntent = new Intent(
	    				audioService.getStopAction(),
	    				null,
	    				this,
	    				audioService.getClass());
	    			startService(stopIntent);
                }
	            break;
            }

            default:
            {
                doSuperClass = true;
            }
        }

        if (doSuperClass)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
	}

	/**
	 * Builds the share text. With title T, artist A, year Y and album U it gives "T (A, Y, U)"; with
	 * only year and album, "T (Y, U)"; with none of the three, "T". A remote item's URI follows
	 * after a space. Without a title only the URI is used. The result always passes through the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			String title = item.title;
    		if (title != null && title.length() > 0)
    		{
	    		String artist = item.artist;
	    		String year = item.year;
	    		// This variable holds the album field, the U in the examples of the comment above.
	    		String url = item.album;

	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		boolean hasUrl = url != null && url.length() > 0;

    			// Additional text to share.
    			if (hasArtist || hasYear || hasUrl)
    			{
    				nowPlayingText = title + " (";

    				if (hasArtist)
    				{
    					nowPlayingText += artist;

    					if (hasYear)
    						nowPlayingText += ", " + year;

    					if (hasUrl)
    						nowPlayingText += ", " + url;
    				}
    				else if (hasYear)
    				{
    					nowPlayingText += year;

    					if (hasUrl)
    						nowPlayingText += ", " + url;
    				}
    				else if (hasUrl)
    				{
    					nowPlayingText += url;
    				}

    				nowPlayingText += ")";
    			}
    			else
    			{
    				nowPlayingText = title;
    			}

    			// The URI is appended only for remote items. For example, "T (A)" becomes "T (A) "
    			// followed by the item URI.
    			if (item.isRemote())
    			{
    				if (nowPlayingText.length() > 0)
    					nowPlayingText += " ";
    				nowPlayingText += item.uri;
    			}
    		}
    		else
    		{
    			String url = item.uri;
    			if (url != null && url.length() > 0)
    				nowPlayingText = item.uri;
    		}
		}

        return this.getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * True only when the service is bound and holds a playlist that matches
	 * ours. Most controls and broadcasts are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String path)
	{
		// True only with a bound cache service, a non-empty path, and a file at the path the
		// service maps it to.
		return this.cacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(this.cacheService.getFilePath(path)).exists();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets the local current index first, so the playlist handed to the service already points at
	 * the track. Nothing is sent when the adapter has no item at the position or the service is
	 * not yet connected.
	 */
	private void playTrack(int position)
    {
		if (this.playlist != null)
		{
			// Set the playlist's currently playing track.
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
		if( selectedItem != null &&  this.audioService != null )
		{
    		this.audioService.setPlaylist(this.playlist);
    		this.audioService.startPosition = 0;
    		this.audioService.setAutoResume(false);

			Intent playIntent = new Intent(
					this.audioService.getPlayAction(),
					null,
					this,
					this.audioService.getClass());
			playIntent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", position);
        	startService(playIntent);
        	
        	// Dropping the cached title view makes the next setTrackTitle look it up again.
        	this.trackTitleView = null;

			// If the service is not bound, binding with the play intent connects it, and
			// onServiceConnected refreshes the controls.
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				this.bindService(
						playIntent,
						this.audioConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.refreshPlaybackState();
			}
		}
    }

	/** Give the service the new playlist, carrying over the current track and player state. */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals(this.playlist))
				{
					// A service playlist that does not match is left alone. The
					// method returns before setPlaylist, so playback from another list is not
					// replaced.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Example: the service index is 3 but item 3 is not what the service is
					// playing. The playing item is then searched in the new list, first as an item
					// and then by its URI. If both searches fail, -1 leaves the index unset.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces ours and is
     * given modes, list, indicators and service; a failed load starts an expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusStr;
			PlaylistStatus playlistStatus;

			if ("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the loaded playlist to the service when the service has no
				// playlist or is already using this one.
				boolean replacePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Audio457983_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Use the last repeat and playlist modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// The newly loaded playlist is written back to the same file.
					savePlaylist();

					// replacePlaylist was decided before the load, so a service that was playing
					// another list keeps it.
					if (replacePlaylist)
					{
						// Update the service's playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Be sure to update the view so that we don't show stale data.
					refreshPlaybackState();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			}
			else if ("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so expand it.
				expandPlaylist();
			}
			else if ("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replacePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Playlist just expanded. We must use this one now.
				Playlist newPlaylist = Audio457983_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Apply the repeat and playlist modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (replacePlaylist)
					{
						// Update the service's playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshing();
			}
			else if ("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
	        }
			else if ("com.belrelix.smhamobeka.Audio457983.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// There was an error.
				statusStr = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS");
	            if (statusStr != null)
	            {
					// valueOf throws when the status extra is not a PlaylistStatus name.
					playlistStatus = PlaylistStatus.valueOf(statusStr);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only expansion errors touch the UI, by stopping the spinner that
							// expandPlaylist started.
							stopRefreshing();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
	            }
			}
		}
	}

    /**
     * Builds a playlist carrying the path, source and stored modes, hands it to the manager as its
     * current playlist, and asks the manager to expand it from the resource arrays and save the
     * result. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent(
				"com.belrelix.smhamobeka.Audio457983.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio457983_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio457983/playlist_885155_532887_457983";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist playlist2load = expander.build();
		Audio457983_PlaylistManager.setCurrentPlaylist(playlist2load);

		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457983_track_files);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457983_track_titles);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457983_track_descriptions);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457983_track_types);
		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457983_playlist.json");

		intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);
		this.startRefreshing();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist rather than as an extra, so the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
    	// Save the playlist to a file for reloading later.
    	Intent intent = new Intent(
    		"com.belrelix.smhamobeka.Audio457983.PlaylistManager.action.SAVE",
    		null,
    		this,
    		Audio457983_PlaylistManager.class);
    	intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457983_playlist.json");

    	Audio457983_PlaylistManager.setCurrentPlaylist(this.playlist);
    	startService(intent);
    }

	/**
	 * With no refresh item yet, only the flag is set, and onCreateOptionsMenu starts the progress
	 * view later.
	 */
	private void startRefreshing()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Stopping clears startProgressWhenReady in every case, so a deferred start cannot fire after
	 * the work is done.
	 */
	private void stopRefreshing()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

    /**
     * Brings the cache service's entries in line with this playlist and the service's playback on
     * a background thread. It returns whether anything changed, so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
	{
		Audio457983 activity;

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			boolean itemUpdated = false;

			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// Connectivity is read once, before the loop, so every item is judged against the
				// same state.
				boolean connected = NetworkUtils.isConnected();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (this.activity.audioService != null)
				{
					boolean playingInOurList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service is on another list, so isSameAs
					// below can be called for every row.
					AudioItem currentPlayingItem = playingInOurList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = this.activity.playlist.size();
					for (int i = 0; i<playlistSize && !this.isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isPlaying = item.isSameAs(currentPlayingItem);

						if (this.activity.cacheService.hasEntry(uri))
						{
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
							// A downloaded record is cleared when the device is offline as well as
							// when the file is gone, since keeping it requires a connection.
							if (cacheItem.kept)
							{
								// Find out if the file is gone now.
								if (!(connected && this.activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									this.activity.cacheService.setKept(uri, false);
									itemUpdated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (connected && this.activity.isCachedFileAvailable(cacheItem.fileName))
									this.activity.cacheService.setKept(uri, true);
								else
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

								itemUpdated = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded when NetworkUtils.isDownloadAllowed
							// reports true, but live streams and uncacheable items are skipped.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									this.activity.cacheService.downloadAudio(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingInOurList || !isPlaying))
							{
            					this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								itemUpdated = true;
							}
						}

						// The item the service is playing gets STREAMING or PLAYING when playing,
						// and PAUSED when paused.
						if (playingInOurList && isPlaying)
						{
							if (this.activity.audioService.isPlaying())
							{
								this.activity.cacheService.setItemStatus(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								itemUpdated = true;
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								itemUpdated = true;
							}
						}
					}
				}
				else
				{
					// Without a service there is no playback to mirror, so only the kept and
					// downloaded records are reconciled.
					int playlistSize = this.activity.playlist.size();
					for (int i = 0; i<playlistSize && !this.isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;

						if (this.activity.cacheService.hasEntry(uri))
						{
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
							if (cacheItem.kept)
							{
								// Find out if the file is gone now.
								if (!(connected && this.activity.isCachedFileAvailable(cacheItem.fileName)))
								{
	            					this.activity.cacheService.setKept(uri, false);
									itemUpdated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (connected && this.activity.isCachedFileAvailable(cacheItem.fileName))
									this.activity.cacheService.setKept(uri, true);
								else
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

								itemUpdated = true;
							}
						}
					}
				}
			}

			return new Boolean(itemUpdated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;

			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!this.isCancelled() && updated && this.activity.recyclerView != null)
			{
	        	// Update the view.
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	@Override
	protected void onRestart()
	{
		// An expandable playlist whose last manager status was EXPANDED is expanded again. One
		// with status SAVED is reloaded if the file is under a day old.
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio457983_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
}
