/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek and skip requests to a bound AudioService by
 * starting it with action intents. Playback state comes back through local broadcasts, which
 * AudioServiceReceiver turns into seek bar, title and button updates, while
 * PlaylistManagerReceiver swaps in playlists loaded or expanded by Audio457969_PlaylistManager. A
 * second bound AudioCacheService keeps per-track download records, and CacheSyncTask reconciles
 * them in the background after each bind. Both services are bound and the receivers registered in
 * onStart and released in onStop, so playlist, audioService and audioCacheService can each be null
 * and are checked before use.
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
 * Implements the control bar click listener and the adapter's row-click and row-menu callbacks, so
 * refreshPlaylistView passes this activity to the adapter three times.
 */
public class Audio457969 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemMenuListener {
   private static boolean initialized = true;

   /**
    * Last swatch color other than -1 received by onToolbarSwatchReady; it is used only as the
    * background of the music_controls layout.
    */
   private int toolbarColor;
   /**
    * -1 means the app name resource has not been resolved yet.
    */
   int appLabelRes = -1;

   /**
    * One checker shared by every instance; isParentReachable queries it with the key "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. They use a separate
    * number space from the permission and activity request codes, so DIALOG_TRACK_INFO sharing the
    * value 2 with SAVE_NOTIFICATION_REQUEST does not collide.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Request codes for the storage permission prompt. The same value stays in
    * pendingPermissionRequest while the write-settings screen is open, and
    * onRequestPermissionsResult maps each code to a RingtoneManager type: 1 ringtone, 2
    * notification, 3 alarm.
    */
   private static final int SAVE_RINGTONE_REQUEST = 1;
   private static final int SAVE_NOTIFICATION_REQUEST = 2;
   private static final int SAVE_ALARM_REQUEST = 3;
   /**
    * Passed to startActivityForResult when the system write-settings screen opens;
    * onActivityResult resumes the ringtone flow only for this code.
    */
   private static final int WRITE_SETTINGS_REQUEST     = 50;
   /**
    * Request code and track index of the ringtone request in progress, each -1 when none. They are
    * set together before any prompt, survive the dialog and settings round trips, and are cleared
    * together when the request ends, succeeds or is refused.
    */
   private int pendingPermissionRequest = -1;
   private int pendingTrack = -1;

   /**
    * Contents of the track info dialog. fillTrackInfo or the metadata callback fills them,
    * onPrepareDialog reads them, and the instance state carries them across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while the progress dialog is up. onPrepareDialog reads it to
    * start the fetch and the callbacks clear it. A non-null value is saved as a parcelable so that
    * a pending fetch survives recreation.
    */
   AudioItem pendingItem;
   /**
    * Loader currently fetching track info, kept so that the progress dialog's cancel listener and
    * onDestroy can cancel it; null when idle.
    */
   LoadTask currentTask;
   /**
    * URL of the last live stream whose info fetch returned null; hasChangedHtml compares against
    * it so that URL is not fetched again.
    */
   volatile String lastBadHtml;
   /**
    * Last text given to setTrackTitle. refreshControls, the playback receiver and
    * onSaveInstanceState read it, and comparisons with the no_track string decide whether it may
    * be overwritten.
    */
   private String statusText;
   private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
   /**
    * activeTint colors the transport controls and enabled modes; inactiveTint colors shuffle and
    * repeat while they are off. applyToolbarTint overwrites both during onCreate and again when
    * the toolbar swatch arrives.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;
   /**
    * serviceBound follows the connection callbacks, but bindRequested is set as soon as
    * bindService is called. Checking both keeps onStart from binding twice while a connection is
    * pending, and lets onStop unbind even if the connection never arrived.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Feature switches read by onCreateItemMenu and onContextItemSelected. A disabled action is not
    * added to the row menu and is not performed if its group id arrives.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * When true, the toolbar share action is always shown with an icon; when false,
    * onCreateOptionsMenu removes it.
    */
   private boolean shareInMenu = true;
   /**
    * True while the track info dialog should be visible. The OK button and cancel listener clear
    * it, it is saved across recreation, and in onCreate it makes the playlist load use a zero max
    * age.
    */
   boolean showingTrackInfo;
   /**
    * Content view inflated in onCreateDialog and refilled on every onPrepareDialog;
    * onSaveInstanceState reads the position of its scroll view.
    */
   private View trackInfoView;
   int trackInfoScrollY;

   /**
    * Local broadcast channel for registering and unregistering the three receivers; each receiver
    * field is null whenever that receiver is not registered.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private Audio457969.CacheSyncTask cacheTask;
   /**
    * True when the track arrays must be expanded by Audio457969_PlaylistManager rather than turned
    * directly into a playlist. It gates loading in onCreate and onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 starts once both the playlist and the service are present, unless an
    * autoPlayTrack request takes priority; consumed in refreshPlaylistView and onServiceConnected.
    */
   private boolean refreshPending;
   private boolean retainingInstance;
   /**
    * needRefresh keeps the refresh menu item. startProgress remembers a spinner request made
    * before that item existed, and onCreateOptionsMenu starts the spinner at that point.
    */
   private boolean needRefresh;
   private boolean startProgress;
   private MenuItem refreshItem;

   /**
    * Visibility that the next blink tick applies to the current-time text.
    */
   private boolean flashVisible = false;
   /**
    * Created along with the activity, so runnables posted from loader callbacks run on the main
    * thread, where dialogs and views are touched.
    */
   private final Handler handler = new Handler();
   protected LinearLayoutManager layoutManager;
   private int rotation = -1;

   /**
    * The screen's playlist. On connect it can be replaced by the service's own instance, and later
    * by a playlist the manager loaded or expanded, so comparisons with the service's list go
    * through matches.
    */
   private Playlist playlist;
   /**
    * Track index from the launching intent's AutoPlayTrack extra; -1 when the extra is absent or
    * the request has been handled.
    */
   private int autoPlayTrack = -1;

   protected RecyclerView recyclerView;
   private AudioService audioService;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * titleView and seekBar are set to null in onStop, and titleView also in playTrack, so the next
    * use looks them up again.
    */
   private SeekBar seekBar;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Bound cache service, null until cacheConnection connects. cacheBound becomes true as soon as
    * bindService succeeds, before this field is set.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private CacheController cacheController;


   /**
    * Connection to AudioService. On connect it syncs the playlist with the service, applies any
    * pending autoplay, and repaints the controls and mode indicators.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService
         // instance.
         Audio457969.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Audio457969.this.serviceBound = true;
         // Repaints the controls with whatever playlist the service holds at this moment, before
         // the sync below can change it.
         Audio457969.this.refreshControls();
         // A service paused on this playlist makes the current time blink, the same cue that the
         // Paused broadcast gives.
         if (Audio457969.this.audioService != null && Audio457969.this.isPlayingThisPlaylist() &&
                 Audio457969.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio457969.this.startFlashing();
         }

         // The sync needs both a local playlist and the service. A playlist still being loaded is
         // synced later, when PlaylistManagerReceiver adopts it.
         if (Audio457969.this.playlist != null && Audio457969.this.audioService != null) {
            Playlist newPlaylist = Audio457969.this.audioService.getPlaylist();
            // There are three cases. If the service holds a non-empty playlist matching ours, that
            // instance is adopted so its current index and state drive the rows. If it holds a
            // non-empty playlist that does not match, nothing changes here. If it holds none, it
            // receives ours.
            if (newPlaylist != null && newPlaylist.size() != 0) {
               if (Audio457969.this.playlist.matches(newPlaylist)) {
                  Audio457969.this.playlist = newPlaylist;

                  // Each hand-over in this class resets startPosition to 0 and turns auto-resume
                  // off before playback can be requested.
                  Audio457969.this.audioService.startPosition = 0;
                  Audio457969.this.audioService.setAutoResume(false);
                  // The adapter is pointed at the adopted instance so the rows follow the
                  // service's list.
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio457969.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(newPlaylist);
                  }
               }
            } else {
               // The service had no tracks, so this screen's playlist becomes the service's.
               Audio457969.this.audioService.setPlaylist(Audio457969.this.playlist);
               Audio457969.this.audioService.startPosition = 0;
               Audio457969.this.audioService.setAutoResume(false);
            }

            // A track requested through the launch intent takes priority over a pending refresh.
            // Both flags are cleared after use so that a later reconnect does not start playback
            // again. As in refreshPlaylistView, playback already running is not interrupted.
            boolean canStart = Audio457969.this.audioService.isStopped() || Audio457969.this.audioService.isPaused()
                    && !Audio457969.this.playlist.matches(Audio457969.this.audioService.getPlaylist());
            if (Audio457969.this.autoPlayTrack >= 0) {
               if (canStart) {
                  Audio457969.this.playTrack(Audio457969.this.autoPlayTrack);
               }
               Audio457969.this.autoPlayTrack = -1;
               Audio457969.this.refreshPending = false;
            } else if (Audio457969.this.refreshPending) {
               if (canStart) {
                  Audio457969.this.playTrack(0);
               }
               Audio457969.this.refreshPending = false;
            }
         }

         // Shuffle and repeat icons are redrawn from the stored modes, because applyToolbarTint
         // may have reset them to the inactive color.
         Audio457969.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         Audio457969.this.serviceBound = false;
      }
   };
   /**
    * Connection to AudioCacheService. On connect it selects the shared cache file, calls
    * mergeAndDelete with this screen's own cache file name, and then starts a new CacheSyncTask to
    * reconcile the records with the current playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         Audio457969.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Audio457969.this.cacheBound = true;
         Audio457969.this.audioCacheService.selectFile("audio_cache.dat");
         Audio457969.this.audioCacheService.mergeAndDelete("Audio457969_cache.dat");
         Audio457969.this.cacheTask = new CacheSyncTask();
         // The task reads the activity's fields from doInBackground, so this reference must be set
         // before execute.
         Audio457969.this.cacheTask.activity = Audio457969.this;
         Audio457969.this.cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only cacheController is cleared here; the audioCacheService field keeps its reference.
         Audio457969.this.cacheBound = false;
         Audio457969.this.cacheController = null;
      }
   };
   /**
    * Blink callback run by BlinkTimer while playback is paused. Each call applies flashVisible and
    * then flips it. Starting from false, the text hides, the next call shows it, and so on until
    * stopFlashing forces it visible.
    */
   private BlinkTimer flasher = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (Audio457969.this.currentTimeView != null) {
            if (Audio457969.this.flashVisible) {
               Audio457969.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio457969.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio457969.this.flashVisible = !Audio457969.this.flashVisible;
         }

      }
   });
   /**
    * Polls the service once per second while it plays. Each run writes the position to the seek
    * bar and time label, then reschedules itself through seekBar.postDelayed only if the service
    * still reports playing, so a pause or stop ends the chain. A null service or seek bar also
    * ends it.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audio457969.this.audioService != null) {
            if (Audio457969.this.seekBar != null) {
               int position = Audio457969.this.audioService.getCurrentPosition();
               String sPos;
               // A position of -1 means the service has none, so the label falls back to 0:00.
               if (position != -1) {
                  Audio457969.this.seekBar.setProgress(position);
                  sPos = TimeFormat.format(position);
               } else {
                  Audio457969.this.seekBar.setProgress(position);
                  sPos = "0:00";
               }

               Audio457969.this.setCurrentTime(sPos);
               if (Audio457969.this.audioService.isPlaying()) {
                  Audio457969.this.seekBar.postDelayed(Audio457969.this.progressUpdater, 1000L);
               }

            }
         }
      }
   };

   /**
    * Completes a storage permission request started by requestRingtonePermission. The request code
    * picks the ringtone type, pendingTrack supplies the track, and only the first grant result is
    * examined. Example: code 2 granted calls setRingtone(pendingTrack, TYPE_NOTIFICATION), while a
    * denial does nothing except clear the pending state. The pending state is cleared for every
    * code, including codes handed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case SAVE_RINGTONE_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case SAVE_NOTIFICATION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case SAVE_ALARM_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingTrack = -1;
   }

   /**
    * Second step of setting a sound, after write-settings access. The pending code and track are
    * stored first because the rationale dialog and onRequestPermissionsResult read them later. If
    * storage write permission is already granted, the sound is set at once and the pending state
    * cleared. Otherwise the system prompt runs, preceded by a confirm dialog when Android asks for
    * a rationale.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrack = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(com.belrelix.smhamobeka.R.string.file_save_permission_request);
            this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     // Negative or any other button drops the pending request.
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio457969.this.pendingPermissionRequest = -1;
                        Audio457969.this.pendingTrack = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The stored code is reused so that onRequestPermissionsResult can tell
                        // ringtone, notification and alarm requests apart.
                        ActivityCompat.requestPermissions(Audio457969.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio457969.this.pendingPermissionRequest);
                        break;
                     default:
                        Audio457969.this.pendingPermissionRequest = -1;
                        Audio457969.this.pendingTrack = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio457969.this.pendingPermissionRequest = -1;
                  Audio457969.this.pendingTrack = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Permission is already held, so the code maps directly to a type. A code outside 1 to 3
         // sets nothing and only clears the pending state.
         switch (requestCode) {
            case SAVE_RINGTONE_REQUEST:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case SAVE_NOTIFICATION_REQUEST:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case SAVE_ALARM_REQUEST:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingPermissionRequest = -1;
         this.pendingTrack = -1;
      }

   }

   /**
    * Write-settings access is checked at runtime from API 23 on; earlier versions have no such
    * check, so the method returns true there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * First step on a device without write-settings access. The pending code and track are stored,
    * and a confirm dialog offers the system settings screen. OK opens that screen with
    * startActivityForResult and keeps the pending values for onActivityResult. The negative
    * button, any other button, or cancelling the dialog clears them.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrack = trackIndex;
      String message = this.getString(com.belrelix.smhamobeka.R.string.write_settings_permission_request);
      this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio457969.this.pendingPermissionRequest = -1;
                  Audio457969.this.pendingTrack = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // Points the settings screen at this app's own entry.
                  intent.setData(Uri.parse("package:com.belrelix.smhamobeka"));
                  Audio457969.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                  break;
               default:
                  Audio457969.this.pendingPermissionRequest = -1;
                  Audio457969.this.pendingTrack = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio457969.this.pendingPermissionRequest = -1;
            Audio457969.this.pendingTrack = -1;
         }
      });
   }

   /**
    * On return from the write-settings screen: if access is now granted and a request is pending,
    * the flow continues with the storage permission step for the same type and track. If access is
    * still missing, the request is dropped. Every result is also passed to the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == WRITE_SETTINGS_REQUEST) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionRequest != -1 && this.pendingTrack != -1) {
               this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingTrack);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Final step of the ringtone flow. The checks run in this order: external storage mounted, a
    * playlist present, a valid index, an item that is not a live stream, and phone capability when
    * the type is TYPE_RINGTONE. The first check that fails shows its own toast and stops. On
    * success the work goes to SetRingtoneService with the item, the playlist folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            // An out-of-range index yields null, which leads to the could-not-get-item toast
            // below.
            if (this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(com.belrelix.smhamobeka.R.string.unable_to_set_live_stream,
                          this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone type needs telephony; notification and alarm sounds can still
               // be set on devices without a phone.
               if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, com.belrelix.smhamobeka.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, com.belrelix.smhamobeka.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, com.belrelix.smhamobeka.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(com.belrelix.smhamobeka.R.string.unable_to_set_no_external_storage,
              this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Localized name of a RingtoneManager type, used in the failure toasts. Only TYPE_RINGTONE,
    * TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any other value throws
    * IllegalArgumentException. setRingtone, the only caller, receives only these three.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      if (ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               resId = com.belrelix.smhamobeka.R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               resId = com.belrelix.smhamobeka.R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      } else {
         resId = com.belrelix.smhamobeka.R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   /**
    * Applies a shuffle mode to both this screen's playlist and the service's, then updates the
    * icon, persists the choice and optionally shows a toast. Turning shuffle on shuffles the local
    * list first.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      Playlist serviceList;
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      if (this.audioService != null) {
         serviceList = this.audioService.getPlaylist();
      } else {
         serviceList = null;
      }

      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         // When shuffle is turned on, the service list is shuffled too unless hasSameOrder reports
         // the same order as the local list, as when the service holds the very instance shuffled
         // above. With no local playlist it is shuffled every time.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
            serviceList.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // Stored under PLAYLIST_MODE, the key getPlaylistMode reads. commit writes synchronously, so
      // a read right afterward sees the new value.
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * SHUFFLE keeps the current drawable and applies activeTint; SEQUENTIAL and any other value
    * reset the drawable and apply inactiveTint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleView = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.indicator_shuffle);
      if (shuffleView != null) {
         int tint;
         switch (mode) {
            case SEQUENTIAL:
               shuffleView.setImageDrawable(this.getResources().getDrawable(com.belrelix.smhamobeka.R.drawable.ic_shuffle_black_24dp));
               tint = this.inactiveTint;
               break;
            case SHUFFLE:
               tint = this.activeTint;
               break;
            default:
               shuffleView.setImageDrawable(this.getResources().getDrawable(com.belrelix.smhamobeka.R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Follows the same steps as setPlaylistMode, for repeat: service first, then the local
    * playlist, then the icon, the REPEAT_MODE preference and an optional toast. No reordering is
    * involved.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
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

   /**
    * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS uses the plain repeat drawable;
    * both end with activeTint. OFF and any unknown value get inactiveTint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatView = (ImageView)this.findViewById(com.belrelix.smhamobeka.R.id.indicator_repeat);
      if (repeatView != null) {
         switch (mode) {
            case OFF:
               repeatView.setImageDrawable(this.getResources().getDrawable(com.belrelix.smhamobeka.R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatView.setImageDrawable(this.getResources().getDrawable(com.belrelix.smhamobeka.R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatView.setImageDrawable(this.getResources().getDrawable(com.belrelix.smhamobeka.R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, com.belrelix.smhamobeka.R.attr.colorPrimary));
               repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatView.setImageDrawable(this.getResources().getDrawable(com.belrelix.smhamobeka.R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument; cancelListener
    * covers the back key and touches outside the dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Sets up the screen and decides where the playlist comes from. The control stub is inflated
    * before any control lookup because the buttons live in its layout. Saved state is restored
    * before the playlist decision, since showingTrackInfo and pendingItem change the load age.
    * Tints are applied last so they reach the inflated controls.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      boolean showInfo;
      this.setToolbarTitle(com.belrelix.smhamobeka.R.string.Audio457969_activity_title);
      ViewStub mStub = (ViewStub)this.findViewById(com.belrelix.smhamobeka.R.id.music_controls);
      if (mStub != null) {
         mStub.setLayoutResource(com.belrelix.smhamobeka.R.layout.music_controls);
         // View.NO_ID leaves the inflated controls with the id declared in their own layout.
         mStub.setInflatedId(View.NO_ID);
         // If inflation yields nothing, the stub is hidden; later lookups of the control ids then
         // return null and those controls are skipped.
         View inflated = mStub.inflate();
         if (inflated == null) {
            mStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // recyclerView is used without null checks throughout the class, so the audio_main layout
      // must provide this id.
      this.recyclerView = (RecyclerView)this.findViewById(com.belrelix.smhamobeka.R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Resolved once; the share paths use it for the app-label fallback text.
      if (this.appLabelRes == -1) {
         this.appLabelRes = AppLabels.getAppNameResId(this);
      }

      if (savedInstanceState != null) {
         showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // An info fetch still pending at save time counts as showing info, so the load below
         // passes a zero max age instead of 86400000.
         if (this.pendingItem != null) {
            showInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The saved title is shown immediately, before the service connects and refreshControls
         // runs.
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         showInfo = false;
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         // Track to start once playback can begin; onServiceConnected or refreshPlaylistView acts
         // on it and resets it to -1.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.refreshPending = false;
      // If the manager is still loading or expanding, as it can be after a configuration change,
      // no new request is sent. The flags are recomputed only on a fresh start, and the spinner
      // resumes if an expansion is running.
      if (!Audio457969_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, com.belrelix.smhamobeka.R.array.Audio457969_track_types,
                 com.belrelix.smhamobeka.R.array.Audio457969_track_files);
         // An expandable playlist is requested from the manager. The answer arrives as a
         // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED triggers
         // expandPlaylist.
         if (this.playlistExpandable) {
            this.needRefresh = true;
            long interval = !showingTrackInfo && !showInfo ? 86400000L : 0L; // 86400000 == 24 hours
            this.loadPlaylist(interval);
         } else {
            // A plain playlist is built directly from the four parallel resource arrays with the
            // stored shuffle and repeat modes, and shown at once.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Audio457969/playlist_885155_532887_457969";
            Playlist.PlaylistExpander expander = builder.fromResources(this, com.belrelix.smhamobeka.R.array.Audio457969_track_files, com.belrelix.smhamobeka.R.array.Audio457969_track_titles, com.belrelix.smhamobeka.R.array.Audio457969_track_descriptions, com.belrelix.smhamobeka.R.array.Audio457969_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getPlaylistMode();
            expander.repeatMode = this.getRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, com.belrelix.smhamobeka.R.array.Audio457969_track_types, com.belrelix.smhamobeka.R.array.Audio457969_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         if (Audio457969_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.belrelix.smhamobeka.R.id.contentAdLayout));
      WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }
      // Passing -1 makes applyToolbarTint take its colors from the toolbar theme.
      applyToolbarTint(-1);
   }

   /**
    * Computes activeTint and inactiveTint and paints the control bar. With -1, activeTint becomes
    * the toolbar theme's foreground color when that theme attribute resolves, and otherwise keeps
    * its previous value; any other argument is used as given. Colors are ARGB ints, so opaque
    * white also equals -1 and takes the theme path. inactiveTint is derived from activeTint
    * through the theme, or equals activeTint when there is no toolbar theme.
    */
   private void applyToolbarTint(int tintColor) {
      if (tintColor == -1) {
         int toolbar_theme = ThemeUtils.resolveResourceId(this, com.belrelix.smhamobeka.R.attr.toolbar_theme);
         if (toolbar_theme != 0) {
            activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbar_theme));
         }
      } else {
         activeTint = tintColor;
      }
      inactiveTint = activeTint;
      int toolbar_theme = ThemeUtils.resolveResourceId(this, com.belrelix.smhamobeka.R.attr.toolbar_theme);
      if (toolbar_theme != 0) {
         inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbar_theme), activeTint);
      }

      ImageView play = (ImageView)this.findViewById(com.belrelix.smhamobeka.R.id.play);
      if (play != null) {
         play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)this.findViewById(com.belrelix.smhamobeka.R.id.pause);
      if (pause != null) {
         pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      TextView streamTitle = (TextView)this.findViewById(com.belrelix.smhamobeka.R.id.track_title);
      if (streamTitle != null) {
         streamTitle.setTextColor(activeTint);
      }

      TextView currentTime = (TextView)this.findViewById(com.belrelix.smhamobeka.R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(activeTint);
      }

      ImageView prev = (ImageView)this.findViewById(com.belrelix.smhamobeka.R.id.prev);
      if (prev != null) {
         prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView)this.findViewById(com.belrelix.smhamobeka.R.id.next);
      if (next != null) {
         next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start at inactiveTint here; updateShuffleIndicator and
      // updateRepeatIndicator recolor them when a mode is on.
      ImageView shuffle = (ImageView)this.findViewById(com.belrelix.smhamobeka.R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView)this.findViewById(com.belrelix.smhamobeka.R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeText = (TextView)this.findViewById(com.belrelix.smhamobeka.R.id.time_total);
      if (totalTimeText != null) {
         totalTimeText.setTextColor(activeTint);
      }

   }

   /**
    * Creates each managed dialog once per id. The activity reuses it until removeDialog is called,
    * and onPrepareDialog refreshes it every time it is shown.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_TRACK_INFO:
            // The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
            // reach its fields and its scroll view.
            this.trackInfoView = LayoutInflater.from(this).inflate(com.belrelix.smhamobeka.R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio457969.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio457969.this.showingTrackInfo = false;
               }
            }).create();
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(com.belrelix.smhamobeka.R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a new one. With no task running, cancelling does nothing here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (Audio457969.this.currentTask != null) {
                     Audio457969.this.currentTask.cancel(true);
                     Audio457969.this.currentTask = null;
                     Audio457969.this.pendingItem = null;
                     Audio457969.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }

               }
            });
            return progress;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Runs before each showing of a managed dialog. For the track info dialog it fills the fields
    * from the trackInfo strings. For the progress dialog it starts the fetch for pendingItem,
    * choosing a stream info fetch, an asset loader or a file loader; each fetch path ends by
    * posting a switch from the progress dialog to the info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView title = (TextView)this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.title_text);
            if (title != null) {
               // An empty or missing title is replaced by the track_has_no_title text; this method
               // never hides the title row.
               title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
                       this.getString(com.belrelix.smhamobeka.R.string.track_has_no_title));
            }

            // Each optional field has a heading, a divider line and a text view. They are shown
            // together when the value is non-empty and all set to GONE otherwise; album, year,
            // stream status and description repeat this pattern.
            View view = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.artist_heading);
            View line = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            view = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.album_heading);
            line = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            view = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.year_heading);
            line = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            view = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            view = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.description_heading);
            line = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied through post because the description text
                  // has not been laid out yet at this point.
                  final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.scrollview);
                  if (scroll != null) {
                     scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                           scroll.scrollTo(0, Audio457969.this.trackInfoScrollY);
                        }
                     });
                  }
                  // The description is the last section, so returning here skips nothing.
                  return;
               }
            } else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         // Local copy of the pending item. The anonymous callbacks capture it, so they still work
         // after pendingItem is cleared.
         final AudioItem item = this.pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // Live streams are fetched only when their URL differs from lastBadHtml, which is
               // set to the URL after a fetch returns null info, so a stream that gave nothing is
               // not fetched again. It gets the empty info instead.
               if (this.hasChangedHtml(item.uri)) {
                  this.pendingItem = item;
                  HtmlFetchTask.Listener shoutcastCallback = new HtmlFetchTask.Listener() {
                     @Override
                     public void onInfoLoaded(ShoutcastInfo info) {
                        if (info == null) {
                           // fillTrackInfo treats the null info passed on here the same as empty
                           // info, showing just the title and description.
                           Audio457969.this.lastBadHtml = item.uri;
                        }

                        Audio457969.this.showTrackInfo(item, info);
                     }
                  };
                  // Stored as currentTask so that cancelling the progress dialog, or onDestroy,
                  // can stop the fetch.
                  HtmlFetchTask htmlFetchTask = new HtmlFetchTask(shoutcastCallback);
                  this.currentTask = htmlFetchTask;
                  htmlFetchTask.execute(new String[]{item.uri});
                  return;
               }

               // A stream that already failed goes straight to the info dialog with empty status,
               // which shows only its title and description.
               this.showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            this.pendingItem = item;
            // Shared by the asset and file loaders. It clears the fetch state, then posts to the
            // main thread to swap the progress dialog for the info dialog, using the item's title
            // when the metadata has none, along with the item's description.
            TrackMetadataListener trackInfoCallback = new TrackMetadataListener() {
               @Override
               public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                  Audio457969.this.currentTask = null;
                  Audio457969.this.pendingItem = null;
                  if (Audio457969.this.handler != null) {
                     Audio457969.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio457969.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                           Audio457969.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                           Audio457969.this.trackInfoAlbum = album;
                           Audio457969.this.trackInfoArtist = artist;
                           Audio457969.this.trackInfoYear = year;
                           // The stream status text is emptied so that a previous stream's status
                           // block does not carry over into a file track's dialog.
                           Audio457969.this.trackInfoShoutcast = "";
                           Audio457969.this.trackInfoDescription = item.description;
                           // New info always starts scrolled to the top; only a restored dialog
                           // reuses a saved offset.
                           Audio457969.this.trackInfoScrollY = 0;
                           Audio457969.this.showingTrackInfo = true;
                           Audio457969.this.showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
            };
            // Assets are opened relative to the playlist folder. Example: folder "music" and uri
            // "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3" as is.
            if (item.isAsset()) {
               AssetInfoLoader assetInfoLoader = new AssetInfoLoader(trackInfoCallback);
               this.currentTask = assetInfoLoader;

               try {
                  String filename = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                  // openFd fails with an IOException for an asset stored compressed, and that
                  // lands in the catch below.
                  assetInfoLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.currentTask = null;
                  this.pendingItem = null;
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio457969.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                           Audio457969.this.fillTrackInfo(item, ShoutcastInfo.empty());
                           Audio457969.this.trackInfoScrollY = 0;
                           Audio457969.this.showingTrackInfo = true;
                           Audio457969.this.showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
                  return;
               }
            }

            // Any item that is not an asset goes to the file loader by its URI.
            FileInfoLoader fileInfoLoader = new FileInfoLoader(trackInfoCallback);
            this.currentTask = fileInfoLoader;
            fileInfoLoader.execute(new String[]{item.uri});
            return;
         }

         // With no item to fetch, the progress dialog is removed by a posted call rather than in
         // the middle of its own preparation.
         if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio457969.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         }
      }
   }

   /**
    * Fills the trackInfo strings for a live stream, or as a fallback. Real info, meaning non-null
    * and not the object ShoutcastInfo.empty() returns (compared by reference), adds the song title
    * under the item title and builds a five-line status block; otherwise only the title is set.
    * Artist, album and year are always cleared, and the description comes from the item.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
      String shoutcastText;
      if (info != null && info != ShoutcastInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: item title "Radio One" and song title "Tune" give "Radio One", a blank line,
         // then "Tune"; an empty song title leaves just "Radio One".
         this.trackInfoTitle = info.getSongTitle().length() > 0
                 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
         // The lines are, in order: online or offline (any nonzero status counts as online),
         // current and unique listeners, peak listeners, maximum listeners, and bitrate, each
         // formatted by its string resource.
         shoutcastText = new StringBuilder()
                 .append(this.getString(info.status != 0 ? com.belrelix.smhamobeka.R.string.metadata_status_online
                 : com.belrelix.smhamobeka.R.string.metadata_status_offline)).append(lineSeparator)
                 .append(this.getString(com.belrelix.smhamobeka.R.string.metadata_current_listeners,
                 Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                 .append(this.getString(com.belrelix.smhamobeka.R.string.metadata_peak_listeners,
                 Integer.valueOf(info.peakListeners))).append(lineSeparator)
                 .append(this.getString(com.belrelix.smhamobeka.R.string.metadata_max_listeners,
                 Integer.valueOf(info.maxListeners))).append(lineSeparator)
                 .append(this.getString(com.belrelix.smhamobeka.R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                 .toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Ends a stream info fetch. The task state is cleared on the calling thread, while the dialog
    * swap and field updates are posted to the main thread.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      this.currentTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio457969.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               Audio457969.this.fillTrackInfo(item, info);
               Audio457969.this.trackInfoScrollY = 0;
               Audio457969.this.showingTrackInfo = true;
               Audio457969.this.showDialog(DIALOG_TRACK_INFO);
               Audio457969.this.hasChangedHtml(item.uri);
            }
         });
      }

   }

   /**
    * Returns false for a null URL and for the URL stored in lastBadHtml. Every other URL returns
    * true.
    */
   private boolean hasChangedHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * True only with a bound cache service, a non-empty url, and an existing file at the path the
    * service maps that url to.
    */
   private boolean cachedFileExists(String url) {
      return this.audioCacheService != null && url != null && url.length() > 0
              && new File(this.audioCacheService.getFilePath(url)).exists();
   }

   private void showToast(String str) {
      if (str != null && str.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(str);
            toast.show();
         }
      }
   }

   /**
    * Handles the control bar. With a connected service, play hands this screen's playlist over
    * before starting it, while pause and stop only send actions. Prev and next act on the service
    * when it plays this playlist; otherwise they only move the local current index and redraw the
    * rows, without starting playback.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == com.belrelix.smhamobeka.R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Playback begins at the playlist's current index, or at 0 without a playlist.
               int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
               intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               Audio457969.getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == com.belrelix.smhamobeka.R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == com.belrelix.smhamobeka.R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == com.belrelix.smhamobeka.R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, com.belrelix.smhamobeka.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == com.belrelix.smhamobeka.R.id.next) {
            if (this.isPlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, com.belrelix.smhamobeka.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            if (id == com.belrelix.smhamobeka.R.id.indicator_shuffle) {
               // The shuffle button toggles from the stored mode, not from the local playlist's
               // field.
               if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.belrelix.smhamobeka.R.string.audio_shuffle_is_on));
               } else {
                  this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.belrelix.smhamobeka.R.string.audio_shuffle_is_off));
               }
            } else if (id == com.belrelix.smhamobeka.R.id.indicator_repeat) {
               // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
               // step.
               Playlist.RepeatMode repeatMode = this.getRepeatMode();
               switch (repeatMode) {
                  case OFF:
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.belrelix.smhamobeka.R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.belrelix.smhamobeka.R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.belrelix.smhamobeka.R.string.repeat_is_off));
               }
            }
         }
      }

   }

   @Override
   public void onBackPressed() {
       super.onBackPressed();
   }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        Audio457969.getEventName();
        this.getActivityTitleForAnalytics();
    }

   /**
    * Dispatches the row menu choices built by onCreateItemMenu: the item id is the track index and
    * the group id is the action. A case that breaks without returning still reaches the final
    * return true, so the event counts as handled even when the action was disabled or had nothing
    * to act on. Unknown groups and an item id of -1 go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();
      if (trackIndex != -1) {
         int clickAction = item.getGroupId();
         switch (clickAction) {
            case 1:
               if (this.ringtoneEnabled) {
                  // Write-settings access comes first, then requestRingtonePermission handles the
                  // storage permission. The notification and alarm cases below follow the same two
                  // steps.
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(SAVE_RINGTONE_REQUEST, trackIndex);
                  } else {
                     this.requestWriteSettingsPermission(SAVE_RINGTONE_REQUEST, trackIndex);
                  }

                  return true;
               }
               break;
            case 2:
               if (this.notificationEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(SAVE_NOTIFICATION_REQUEST, trackIndex);
                  } else {
                     this.requestWriteSettingsPermission(SAVE_NOTIFICATION_REQUEST, trackIndex);
                  }

                  return true;
               }
               break;
            case 3:
               if (this.alarmEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(SAVE_ALARM_REQUEST, trackIndex);
                  } else {
                     this.requestWriteSettingsPermission(SAVE_ALARM_REQUEST, trackIndex);
                  }

                  return true;
               }
               break;
            case 4:
               if (this.shareEnabled) {
                  Intent intent = null;
                  if (this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(trackIndex);
                     if (audioItem != null) {
                        String shareText = this.buildNowPlayingText(audioItem);
                        // An empty text falls back to the listening_to message with the app label.
                        if (shareText.length() == 0) {
                           shareText = this.getString(com.belrelix.smhamobeka.R.string.listening_to,
                                   AppLabels.getLabel(this, this.appLabelRes));
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, com.belrelix.smhamobeka.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, com.belrelix.smhamobeka.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     this.startActivity(intent);
                     return true;
                  }
               }
               break;
            case 6: { // track info
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     // pendingItem must be set before showDialog, because onPrepareDialog reads it
                     // to start the fetch.
                     this.pendingItem = audioItem;
                     this.showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            }
            case 11: { // download and play
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  // Only cacheable items that are not live streams can be downloaded; the same
                  // test decides which cache entries the row menu shows.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     // Builds the play intent that the cache service fires once the download
                     // completes. It carries the track index, playlist id, manager prefix, an
                     // optional title, and a PendingIntent that reloads the saved playlist file.
                     // Request codes come from RequestCodes.next, because PendingIntents with the
                     // same code and an equal intent are shared by the system.
                     int requestCode = RequestCodes.next();
                     Playlist playlist = this.playlist;
                     String cacheTitle = audioItem.title;
                     Intent intent = new Intent("com.belrelix.smhamobeka.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
                     if (playlist != null) {
                        intent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_ID", playlist.id);
                     }

                     intent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_MANAGER_PREFIX",
                             Audio457969_PlaylistManager.getPrefix());
                     if (cacheTitle != null && !cacheTitle.isEmpty()) {
                        intent.putExtra("com.belrelix.smhamobeka.extra.TITLE", cacheTitle);
                     }

                     Intent reloadIntent = Audio457969_PlaylistManager.createLoadIntent(this, "Audio457969_playlist.json");
                     intent.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_LOAD_INTENT",
                             PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                     PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                     // A null PendingIntent shows an error toast and ends the action as handled.
                     if (autoplayPendingIntent == null) {
                        Toast.makeText(this, com.belrelix.smhamobeka.R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                        return true;
                     }

                     // A bound cache service is called directly; otherwise the same request goes
                     // out as a DOWNLOAD intent with AUTOPLAY set to true.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                     } else {
                        Intent serviceIntent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD",
                              null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                        this.startService(serviceIntent);
                     }

                     Audio457969.getEventName();
                     this.getActivityTitleForAnalytics();
                     return true;
                  }
               }
               break;
            }
            case 12: { // queue download
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     // Queues a download without autoplay, either directly or through a DOWNLOAD
                     // intent with AUTOPLAY set to false.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.downloadAudio(audioItem.uri);
                        return true;
                     }

                     Intent serviceIntent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", audioItem.uri);
                     serviceIntent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);
                     this.startService(serviceIntent);
                     return true;
                  }
               }
               break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound service and has no intent path; the menu adds this
                // entry only while the cache service is bound.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both entries call playTrack with the same index.
            case 14: // play now
            case 15: // play from start
                this.playTrack(trackIndex);
                Audio457969.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16: // pause playback
               // Pause and stop act only when the service plays this playlist and this row is its
               // current track; otherwise the choice falls through as handled without effect.
               if (this.audioService != null && this.playlist != null &&
                     this.playlist.matches(this.audioService.getPlaylist()) &&
                     this.playlist.isCurrentIndex(trackIndex)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
               }
               break;
            case 17: // stop playback
               if (this.audioService != null && this.playlist != null &&
                     this.playlist.matches(this.audioService.getPlaylist()) &&
                     this.playlist.isCurrentIndex(trackIndex)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
               }
               break;
            case 18: // reset playback position
                // For the current track the service seeks to 0 and the stored progress is cleared;
                // for any other track only the stored progress is cleared, which needs the cache
                // service. Rows are redrawn in both cases.
                if (this.audioService != null && this.playlist != null) {
                    boolean succeeded = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        succeeded = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        succeeded = true;
                    }
                    if (succeeded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: { // delete cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                           this.audioCacheService.deleteCached(audioItem.uri);
                        } else {
                           // Without a bound cache service, the deletion goes out as a DELETE
                           // intent carrying the URI.
                           Intent serviceIntent = new Intent("com.belrelix.smhamobeka.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                           serviceIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", audioItem.uri);
                           this.startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
               return super.onContextItemSelected(item);
         }

         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Builds a row's context menu. Group ids encode the action and item ids the track position, the
    * pair that onContextItemSelected decodes. An invalid position leaves the menu empty. The
    * ringtone entry needs telephony, the cache entries need a cacheable item that is not live,
    * cancel needs a bound cache service, and pause and stop appear only for the service's current
    * track of this playlist.
    */
   @Override
   public final void onCreateItemMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(com.belrelix.smhamobeka.R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_share);
         }

         if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_queue_download);
            if (this.audioCacheService != null) {
               menu.add(13, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_cancel_download);
            }
            menu.add(19, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_delete_cached);
         }

         menu.add(14, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_play_now);
         menu.add(15, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_play_from_start);
         boolean current = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())
                 && this.playlist.isCurrentIndex(position);
         if (current) {
            menu.add(16, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_pause);
            menu.add(17, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_stop);
         }
         // Reset position appears when the service is bound and either this row is current or the
         // cache service can clear the stored progress.
         if (this.audioService != null && (current || this.audioCacheService != null)) {
            menu.add(18, position, 0, com.belrelix.smhamobeka.R.string.audio_context_menu_reset_position);
         }

      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      String title = this.getString(com.belrelix.smhamobeka.R.string.Audio457969_activity_title);
      return title;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Without a TelephonyManager the device is treated as having a phone; otherwise any phone type
    * other than NONE counts.
    */
   private boolean hasPhoneService() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

    /**
     * Handles toolbar and overflow items. handled marks the items processed here, and the rest go
     * to the superclass. The two shuffle entries do not set handled, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      switch (item.getItemId()) {
         case com.belrelix.smhamobeka.R.id.goto_current_track:
            Toast.makeText(this, com.belrelix.smhamobeka.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case com.belrelix.smhamobeka.R.id.refresh:
            // The list position and playback state are saved before the manager rebuilds the
            // playlist.
            this.savePlaybackState();
            this.expandPlaylist();
            Audio457969.getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case com.belrelix.smhamobeka.R.id.repeat_mode_all:
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case com.belrelix.smhamobeka.R.id.repeat_mode_off:
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case com.belrelix.smhamobeka.R.id.repeat_mode_single:
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case com.belrelix.smhamobeka.R.id.share: {
            String messageText = "";
            // Share text is chosen in this order: the service's now-playing text when it has a
            // track and the text is not no_track, plus the URI for remote items; then the local
            // current item; then the app-label fallback.
            if (this.audioService != null && this.audioService.hasTrack()) {
               String title = this.audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(this.getString(com.belrelix.smhamobeka.R.string.no_track))) {
                  messageText = this.getString(com.belrelix.smhamobeka.R.string.listening_to, title);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (messageText.length() > 0) {
                     messageText = messageText + " ";
                  }

                  messageText = messageText + currentItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               // Used only when the local playlist has a current track; getCurrentIndex returns -1
               // when it has none.
               messageText = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            if (messageText.length() == 0) {
               messageText = this.getString(com.belrelix.smhamobeka.R.string.listening_to, AppLabels.getLabel(this, this.appLabelRes));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", messageText);
            this.startActivity(intent);
            handled = true;
            break;
         }
         case com.belrelix.smhamobeka.R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setPlaylistMode(shuffleMode, null);
            break;
         case com.belrelix.smhamobeka.R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setPlaylistMode(shuffleMode, null);
            break;
         case com.belrelix.smhamobeka.R.id.stop:
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            handled = true;
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Inflates the audio options menu. The share item is forced onto the toolbar with an icon when
    * shareInMenu is set, and removed otherwise. The refresh item exists only when needRefresh is
    * true, and a spinner requested before the menu was built starts now through
    * startRefreshSpinner.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(com.belrelix.smhamobeka.R.menu.audio_list_options_menu, menu);
      if (this.shareInMenu) {
         MenuItem shareItem = menu.findItem(com.belrelix.smhamobeka.R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(com.belrelix.smhamobeka.R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(com.belrelix.smhamobeka.R.id.share);
      }

      if (this.needRefresh) {
         this.refreshItem = menu.findItem(com.belrelix.smhamobeka.R.id.refresh);
         if (this.startProgress) {
            this.startRefreshSpinner();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(com.belrelix.smhamobeka.R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Each time the menu opens, checks the shuffle and repeat radio entries that match the stored
    * modes; a repeat value not handled by the switch checks OFF.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(com.belrelix.smhamobeka.R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem shuffle = subMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? com.belrelix.smhamobeka.R.id.shuffle_mode_off : com.belrelix.smhamobeka.R.id.shuffle_mode_on);
            if (shuffle != null) {
               shuffle.setChecked(true);
            }
         }
      }

      MenuItem repeat = menu.findItem(com.belrelix.smhamobeka.R.id.repeat_mode);
      if (repeat != null) {
         SubMenu subMenu = repeat.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int selectedMode = com.belrelix.smhamobeka.R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  selectedMode = com.belrelix.smhamobeka.R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  selectedMode = com.belrelix.smhamobeka.R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem repeatItem = subMenu.findItem(selectedMode);
            if (repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Saves the list scroll and playback state on every pause, so refreshPlaylistView can restore
    * the position later.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.belrelix.smhamobeka.R.id.contentAdLayout));
   }

   /**
    * On returning to a stopped screen with an expandable playlist, the manager status is checked
    * again: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
    * changes nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio457969_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            long interval = 86400000L;
            this.loadPlaylist(interval);
         }
      }
   }

   /**
    * Reads the stored repeat mode, defaulting to OFF when the key is absent. An unknown stored
    * name makes valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks
    * are used only when getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup for shuffle, under PLAYLIST_MODE, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Writes to the activity's own preferences file, which is separate from getPrefs: the first
    * fully visible row (0 when none is), and, with a playlist, its playback state name and current
    * index.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int firstItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstItemPosition == -1) {
            firstItemPosition = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstItemPosition);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * True when the service is connected and its playlist matches this screen's; most controls
    * route through the service only in that case.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * The keys mirror the reads in onCreate. The dialog scroll offset is read from the live view
    * only while the info dialog is showing; otherwise no TrackInfoScrollY entry is written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scroll = this.trackInfoView.findViewById(com.belrelix.smhamobeka.R.id.scrollview);
         if (scroll != null) {
            this.trackInfoScrollY = scroll.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds both services and registers the three local receivers, each only if not already done,
    * then repaints the controls. The AudioService bind uses a START action intent, and
    * bindRequested is set first so that a second onStart before the connection does not bind
    * again.
    */
   @Override
   protected void onStart() {
      super.onStart();
      // The player type is read again on every start, so a preference change takes effect when the
      // screen returns.
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.belrelix.smhamobeka.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
      }

      if (!this.cacheBound) {
         // cacheBound holds the result of bindService, so it is true while binding is in progress
         // and onStop unbinds even if the connection never completed.
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
      }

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
         IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.refreshControls();
   }

   /**
    * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
    * drops cached views so they are looked up again on the next start.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio457969_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if (this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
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

      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   @Override
   protected void onDestroy() {
      // A running info fetch is cancelled so that its callback does not post dialog work to a
      // destroyed activity.
      if (this.currentTask != null) {
         this.currentTask.cancel(true);
         this.currentTask = null;
      }
      this.pendingItem = null;
      this.audioService = null;
      this.stopFlashing();
      super.onDestroy();
   }

   /**
    * The playlist reaches the manager through its static setLoadedPlaylist, not through the
    * intent; the SAVE intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.belrelix.smhamobeka.Audio457969.PlaylistManager.action.SAVE", null, this,
              Audio457969_PlaylistManager.class);
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457969_playlist.json");
      Audio457969_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Asks the manager to load the saved playlist file, passing maxAgeMillis along with the file
    * name.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.belrelix.smhamobeka.Audio457969.PlaylistManager.action.LOAD", null, this,
              Audio457969_PlaylistManager.class);
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457969_playlist.json");
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays. A template playlist
    * carrying the path, source, modes and owner class goes through setLoadedPlaylist, the array
    * ids go in the intent, and SAVE_AFTER_EXPANDING asks for the result to be saved. The spinner
    * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.belrelix.smhamobeka.Audio457969.PlaylistManager.action.EXPAND", null,
              this.getApplicationContext(), Audio457969_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Audio457969/playlist_885155_532887_457969";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getPlaylistMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio457969_PlaylistManager.setLoadedPlaylist(builder.build());
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID",
              com.belrelix.smhamobeka.R.array.Audio457969_track_files);
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID",
              com.belrelix.smhamobeka.R.array.Audio457969_track_titles);
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              com.belrelix.smhamobeka.R.array.Audio457969_track_descriptions);
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              com.belrelix.smhamobeka.R.array.Audio457969_track_types);
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457969_playlist.json");
      intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshSpinner();
   }

   /**
    * Holds the shuffle and repeat modes. The file name has no per-screen part, so these modes are
    * not kept apart by screen.
    */
   private SharedPreferences getPrefs() {
      SharedPreferences prefs = this.getSharedPreferences("com.belrelix.smhamobeka.AudioActivity", MODE_PRIVATE);
      return prefs;
   }

   @Override
   protected void setContentView() {
       this.setContentView(com.belrelix.smhamobeka.R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(com.belrelix.smhamobeka.R.array.activity_000_classes);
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
   protected void onUserLeaveHint() {
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

    /**
     * A swatch of -1 means there is none, so the control bar background is left alone. The tint is
     * still reapplied with bestTextColor, where -1 again means taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bestTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)this.findViewById(com.belrelix.smhamobeka.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor( this.toolbarColor);
            }
        }
        applyToolbarTint(bestTextColor);
    }

   private void startFlashing() {
      if (this.flasher != null) {
         this.flasher.start();
      }
   }

   /**
    * Does nothing until the current-time view has been looked up; after that it stops the blinking
    * and leaves the text visible.
    */
   void stopFlashing() {
      if (this.flasher != null && this.currentTimeView != null) {
         this.flasher.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Zeroes the seek bar and the time label, looking the seek bar up again if onStop cleared it.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(com.belrelix.smhamobeka.R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   private void setCurrentTime(String formattedTime) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(com.belrelix.smhamobeka.R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(formattedTime);
      }

   }

   private void setTotalTime(String formattedTime) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(com.belrelix.smhamobeka.R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(formattedTime);
      }

   }

   /**
    * Starts a track in the service. The local current index is set first, even if nothing plays
    * afterward. Playback needs an adapter row at that position and a connected service; the
    * playlist is handed over and a play intent with the track index is sent. titleView is cleared
    * so that refreshControls replaces the title. When the service is not bound, the same intent is
    * used to bind, and onServiceConnected repaints later.
    */
   private void playTrack(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", position);
         this.startService(intent);
         this.titleView = null;
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            return;
         }

         this.refreshControls();
      }
   }

   /**
    * Repaints the control bar from the service. When the service plays this playlist, the seek bar
    * is enabled and scaled to the duration, position and total times are shown, polling starts
    * while playing, and a seek listener is installed. Otherwise everything is reset to a stopped
    * look with the no_track title, and the rows are redrawn.
    */
   private void refreshControls() {
      this.seekBar = (SeekBar)this.findViewById(com.belrelix.smhamobeka.R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when the view has to be looked up again, no title was
               // set, or the no_track text is showing, so a newer title from a broadcast is kept.
               if (this.titleView == null || this.statusText == null ||
                     this.statusText.equals(this.getString(com.belrelix.smhamobeka.R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String sPos;
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  sPos = TimeFormat.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  sPos = "0:00";
               }

               this.setCurrentTime(sPos);
               int duration = this.audioService.getDuration();
               String sDur;
               if (duration != -1) {
                  sDur = TimeFormat.format(duration);
               } else {
                  sDur = "0:00";
               }

               this.setTotalTime(sDur);
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // User drags seek the service only while it still plays this playlist; the time label
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audio457969.this.audioService != null) {
                     if (Audio457969.this.isPlayingThisPlaylist()) {
                        Audio457969.this.audioService.seekTo(progress);
                     }

                     Audio457969.this.setCurrentTime(TimeFormat.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(com.belrelix.smhamobeka.R.string.no_track));
            this.stopFlashing();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Exactly one of play and pause is visible; pause shows only when playing is true and the
    * service plays this playlist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean show = playing && this.isPlayingThisPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.play);
      }

      if (this.playButton != null) {
         if (show) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(com.belrelix.smhamobeka.R.id.pause);
      }

      if (this.pauseButton != null) {
         if (show) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * statusText is updated before the view lookup; a missing view only skips the display.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(com.belrelix.smhamobeka.R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   // Shows the refresh progress, or remembers to do so once the menu item exists
   private void startRefreshSpinner() {
      if (this.refreshItem != null) {
         this.refreshItem.setActionView(com.belrelix.smhamobeka.R.layout.refresh_progress);
         this.startProgress = false;
      } else {
         this.startProgress = true;
      }
   }

   /**
    * Also clears startProgress, which cancels a deferred spinner request.
    */
   private void stopRefreshSpinner() {
      if (this.refreshItem != null) {
         this.refreshItem.setActionView(null);
      }
      this.startProgress = false;
   }

   /**
    * Hands a newly loaded playlist to the service while keeping the playing track selected.
    * Callers set this.playlist to newPlaylist beforehand, so the equals check compares the
    * service's list with the new one. When the service's list is a different object that does not
    * match, the method returns and the service keeps its list. Otherwise the current index is
    * carried over and the playback state copied before the hand-over.
    */
   private void updatePlaylistReference(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         if (current != null) {
            Playlist.ensureInitialized();
            if (!current.equals(this.playlist)) {
               if (!current.matches(newPlaylist)) {
                  return;
               }

               // The service list's index is used only if it still points at the service's current
               // item; otherwise that item is searched for in the new list, first by identity and
               // then by URI. Example: index 3 holds item X but the service plays Y, which is at 5
               // in the new list, so 5 becomes current. No match leaves -1, which isValidIndex
               // rejects.
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's state is copied even when no index could be carried over.
            newPlaylist.playbackState = this.audioService.getState();
         }

         // Also reached when the service had no playlist; it then takes the new one without any
         // index or state carried over.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Builds the listening_to message for an item. With a title, the artist, album and year that
    * are present follow in parentheses, separated by commas, and remote items append their URI.
    * Example: title Song, artist Ann, no album, year 1999 and a remote uri U give "Song (Ann,
    * 1999) U". Without a title the URI alone is used, and an item with neither gives an empty
    * argument.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String nowPlaying = title;
            if (hasArtist || hasAlbum || hasYear) {
               nowPlaying = title + " (";
               if (hasArtist) {
                  nowPlaying = nowPlaying + artist;
                  if (hasAlbum) {
                     nowPlaying = nowPlaying + ", " + album;
                  }

                  if (hasYear) {
                     nowPlaying = nowPlaying + ", " + year;
                  }
               } else if (hasAlbum) {
                  nowPlaying = nowPlaying + album;
                  if (hasYear) {
                     nowPlaying = nowPlaying + ", " + year;
                  }
               } else if (hasYear) {
                  nowPlaying = nowPlaying + year;
               }

               nowPlaying = nowPlaying + ")";
            }

            if (item.isRemote()) {
               nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
            }

            nowPlayingText = nowPlaying;
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               nowPlayingText = item.uri;
            }
         }
      }

      return this.getString(com.belrelix.smhamobeka.R.string.listening_to, nowPlayingText);
   }

   /**
    * Shows this.playlist in the list. The adapter is created once, with this activity passed three
    * times, and later calls only swap its playlist. The saved scroll position is restored, then a
    * pending autoplay or refresh is applied if the service is connected.
    */
   private void refreshPlaylistView() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.belrelix.smhamobeka.R.layout.audio_list_row_audio457969));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // Restore the list position
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // listIndex is the first fully visible row saved by savePlaybackState, or 0 if none was
         // saved.
         int index = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

      if (this.playlist != null && this.audioService != null) {
         boolean same;
         if (this.autoPlayTrack >= 0) {
            same = this.playlist.matches(this.audioService.getPlaylist());
            // The requested track starts only while the service is stopped, or is paused on some
            // other playlist. Example: paused on this same playlist, nothing restarts. A refresh
            // without a pending flag returns before clearing anything.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if (!this.refreshPending) {
               return;
            }

            same = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
               this.playTrack(0);
            }
         }

         this.refreshPending = false;
      }


   }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is ignored unless the
     * service plays this playlist, so events for another screen's playlist never touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio457969.this.isPlayingThisPlaylist()) {
            return;
         }

         if ("com.belrelix.smhamobeka.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.belrelix.smhamobeka.extra.STATE");
            intent.getIntExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold a PlaybackState name; valueOf throws on anything else,
            // including a missing extra.
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the new title and the pause button early and zeroes the position
               // before the track starts.
               case Preparing:
                  if (Audio457969.this.audioService != null) {
                     Audio457969.this.setTrackTitle(Audio457969.this.audioService.getNowPlayingText());
                  }

                  Audio457969.this.updatePlayPauseButtons(true);
                  Audio457969.this.stopFlashing();
                  if (Audio457969.this.seekBar != null) {
                     Audio457969.this.seekBar.setProgress(0);
                  }

                  Audio457969.this.setCurrentTime("0:00");
                  break;
               // Stopped clears the title to empty unless the no_track text is already showing.
               case Stopped:
                  Audio457969.this.resetProgress();
                  Audio457969.this.updatePlayPauseButtons(false);
                  Audio457969.this.stopFlashing();
                  if (Audio457969.this.statusText != null && !Audio457969.this.statusText.equals(Audio457969.this.getString(com.belrelix.smhamobeka.R.string.no_track))) {
                     Audio457969.this.setTrackTitle("");
                  }
                  break;
               // Playing does a full refresh, which also restarts the one-second progress polling.
               case Playing:
                   Audio457969.this.refreshControls();
                   Audio457969.this.updatePlayPauseButtons(true);
                   Audio457969.this.stopFlashing();
                   break;
               // Paused keeps the position and starts the blinking current time.
               case Paused:
                   Audio457969.this.updatePlayPauseButtons(false);
                   Audio457969.this.startFlashing();
                   break;
               default:
                  break;
            }

            // Rows are redrawn after every state change so that each row reflects the new state.
            RecyclerView.Adapter adapter = Audio457969.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio457969.this.seekBar != null) {
               int position = intent.getIntExtra("com.belrelix.smhamobeka.extra.SEEK_POSITION", 0);
               Audio457969.this.seekBar.setProgress(position);
               Audio457969.this.setCurrentTime(TimeFormat.format(position));
            }
         } else if ("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty text shows no_track. A non-empty text that arrives while the service is
            // stopped and a real title is showing becomes an empty title instead, as in the
            // Stopped case.
            String trackTitle = intent.getStringExtra("com.belrelix.smhamobeka.extra.NOW_PLAYING_TEXT");
            if (trackTitle == null || trackTitle.length() == 0) {
               trackTitle = Audio457969.this.getString(com.belrelix.smhamobeka.R.string.no_track);
            } else if (Audio457969.this.audioService != null && Audio457969.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                  Audio457969.this.statusText != null && !Audio457969.this.statusText.equals(Audio457969.this.getString(com.belrelix.smhamobeka.R.string.no_track))) {
               trackTitle = "";
            }

            Audio457969.this.setTrackTitle(trackTitle);
         } else if (!"com.belrelix.smhamobeka.broadcast.TRACK_CHANGED".equals(action)
                 && "com.belrelix.smhamobeka.broadcast.ERROR".equals(action)) {
            // Error messages replace the title text; TRACK_CHANGED and unknown actions are
            // ignored.
            String message = intent.getStringExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE");
            if (message != null) {
               Audio457969.this.setTrackTitle(message);
            }
         }
      }
   }

    /**
     * Receives results from Audio457969_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's playlist with the stored modes, keep the service's current track, refresh the list
     * and icons, and give the list to the service if it was playing the old one. LOADED also sends
     * the list back for saving and repaints the controls, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before this.playlist is replaced, so it compares against the old list. It
            // is true when the service is connected and has either no playlist or one matching
            // ours, and false with no service.
            boolean isThisPlaylist = !(Audio457969.this.audioService == null || Audio457969.this.audioService.getPlaylist() != null &&
                  !Audio457969.this.audioService.getPlaylist().matches(Audio457969.this.playlist));
            Playlist.RepeatMode repeatMode = Audio457969.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio457969.this.getPlaylistMode();
            Playlist loaded = Audio457969_PlaylistManager.getLoadedPlaylist();
            if (loaded != null) {
               Audio457969.this.playlist = loaded;
               Audio457969.this.playlist.repeatMode = repeatMode;
               Audio457969.this.playlist.shuffleMode = shuffleMode;
               Audio457969.this.updatePlaylistReference(Audio457969.this.playlist);
               Audio457969.this.refreshPlaylistView();
               Audio457969.this.updateModeIndicators();
               // The adopted playlist, now carrying the stored modes, is sent back to the manager
               // to be saved.
               Audio457969.this.savePlaylist();
               if (isThisPlaylist) {
                  Audio457969.this.audioService.setPlaylist(Audio457969.this.playlist);
                  Audio457969.this.audioService.startPosition = 0;
               }

               Audio457969.this.refreshControls();
               // Restarts the paused blink when the service still holds the adopted list.
               if (Audio457969.this.audioService != null && Audio457969.this.isPlayingThisPlaylist() &&
                     Audio457969.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio457969.this.startFlashing();
               }
            }
         } else if ("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio457969.this.expandPlaylist();
         } else if (!"com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (!"com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
               if ("com.belrelix.smhamobeka.Audio457969.PlaylistManager.broadcast.ERROR".equals(action)) {
                  String value = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS");
                  if (value != null) {
                     // valueOf throws on an unknown status name; ERROR_SAVING and ERROR_LOADING
                     // need no action here.
                     PlaylistStatus status = PlaylistStatus.valueOf(value);
                     switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                           break;
                        case ERROR_EXPANDING:
                           Audio457969.this.stopRefreshSpinner();
                           return;
                        default:
                           return;
                     }
                  }
               }
            }
         } else {
            boolean isThisPlaylist = !(Audio457969.this.audioService == null || Audio457969.this.audioService.getPlaylist() != null &&
                  !Audio457969.this.audioService.getPlaylist().matches(Audio457969.this.playlist));
            Playlist.RepeatMode repeatMode = Audio457969.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio457969.this.getPlaylistMode();
            Playlist loaded = Audio457969_PlaylistManager.getLoadedPlaylist();
            if (loaded != null) {
               Audio457969.this.playlist = loaded;
               Audio457969.this.playlist.repeatMode = repeatMode;
               Audio457969.this.playlist.shuffleMode = shuffleMode;
               Audio457969.this.updatePlaylistReference(Audio457969.this.playlist);
               Audio457969.this.refreshPlaylistView();
               Audio457969.this.updateModeIndicators();
               if (isThisPlaylist) {
                  Audio457969.this.audioService.setPlaylist(Audio457969.this.playlist);
                  Audio457969.this.audioService.startPosition = 0;
               }
            }

            // The spinner stops even when the manager had no playlist to hand over.
            Audio457969.this.stopRefreshSpinner();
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

   /**
    * Background pass that reconciles the cache record of each playlist item with the device and
    * the service, returning whether any record changed so that onPostExecute can redraw the rows.
    * With a connected AudioService it also starts queued downloads and writes playback states;
    * without one, only the kept and DOWNLOADED flags are reconciled.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by cacheConnection before execute; the task reads the activity's playlist and both
       * services through it.
       */
      Audio457969 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean changed = false;
         if (playlist != null && activity.audioCacheService != null) {
            // Network conditions are read once for the whole pass.
            boolean connected = NetworkUtils.isConnected();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (activity.audioService != null) {
               boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is used as the current
               // item; isCurrent is acted on only together with isThisPlaylist.
               AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               changed = false;
               // isCancelled is checked for each item, so the cancel in onStop ends the loop
               // early.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A record flagged as downloaded loses the flag when the device is
                        // offline or its file is gone. A record in state DOWNLOADED without
                        // the flag either gains the flag (file present) or drops back to NONE.
                        if (cacheItem.kept) {
                           if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setKept(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setKept(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // A queued item starts downloading only when downloads are allowed and the
                        // item is still cacheable and not a live stream.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.downloadAudio(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isThisPlaylist || !isCurrent)) {
                           // A PLAYING or STREAMING record is set to STOPPED unless it belongs to
                           // the service's current track of this playlist, the only item allowed
                           // in those states.
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track gets STREAMING or PLAYING while the service plays and
                     // PAUSED while it is paused; a stopped service leaves the record unchanged.
                     if (isThisPlaylist && isCurrent) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        activity.audioCacheService.setItemStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Service not connected: only the kept and DOWNLOADED reconciliation runs, and the
               // continue statements skip setting changed for records that need no update.
               int size = activity.playlist.size();
               changed = false;
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.kept) {
                           if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setKept(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setKept(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Rows are redrawn only if the pass changed something and the task was not cancelled.
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
