/*
 * Each start intent is handled on IntentService's worker thread. The handler reads the track,
 * asset folder and sound type from extras, and open() picks where the bytes come from. It writes
 * them into the public folder for that type, registers an audio row in MediaStore and makes that
 * row the type's default. On Q and later the row is inserted first and filled through the
 * resolver; earlier versions write the file first and then insert its path. Either way a toast is
 * posted to the main thread, and a local broadcast names the outcome.
 */
package com.belrelix.smhamobeka;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset, its cached file, or the remote file) into the public Ringtones,
 * Notifications or Alarms folder, adds it to MediaStore and makes it the default sound of that
 * type. Tells the user with a toast and answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the three extra keys and of the two result actions, PREFIX + "RINGTONE_SET"
     * and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.belrelix.smhamobeka.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the sound is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The name shown in both toasts is the title, or the uri when the title is null or empty.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // Starts as a failure, so any exception caught below leaves the ERROR action and the
        // "unable" message.
        String result = "ERROR";
        String message = getString(R.string.unable_to_set_ringtone, title, typeName);
        try {
            InputStream in = open(item, folder);
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three sound flags is true, the one matching the type, and
            // IS_MUSIC is false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri row;
            // From Q on, a file is placed in a shared folder by inserting the row with a
            // RELATIVE_PATH and writing through the stream the resolver opens for it. Older
            // versions write to the folder's path directly and record that path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the folder and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(row));
            }
            else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored. If the folder cannot be made, FileOutputStream
                // throws FileNotFoundException, an IOException that the catch below turns into
                // ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // insert can return null. The default is then left unchanged, and the result stays
            // ERROR.
            if (row != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
                result = "RINGTONE_SET";
                message = getString(R.string.ringtone_set, title, typeName);
            }
        } catch (IOException | RuntimeException e) {
        }
        // A final copy is needed for the Runnable to capture, because message is reassigned above.
        final String toast = message;
        // Toasts must be shown from the main looper, and onHandleIntent runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, toast, Toast.LENGTH_LONG).show();
            }
        });
        // A local broadcast only reaches receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /** The asset under folder, else the file kept in the audio cache, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is looked up under folder/uri; for example folder "audio" and uri
            // "tone.mp3" give "audio/tone.mp3", and a null or empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The file's existence is checked as well as the cache entry, so an entry whose file has
        // gone falls through to the network.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        // The remote case fails with an IOException when the URL is malformed or unreachable, and
        // that ends as ERROR.
        return new URL(item.uri).openStream();
    }

    /**
     * Both streams are closed even when reading or writing fails. The output is closed first, and
     * the outer finally still closes the input if closing the output throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
