/*
 * Saves on the IntentService worker thread. The map comes from AudioCacheService by file name, so
 * only a map already registered, as AudioCacheLoader does, can be written. The notification built
 * here is shared with AudioCacheUpdater, so both run in the foreground while they write.
 */
package com.belrelix.smhamobeka;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that index file and answers SAVED or ERROR. Started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shown while the saver or the updater writes an index file. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before the intent is queued for the worker thread, so the
        // service is already in the foreground when a write begins.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a name with no registered map gets the same answer as a failed
        // write.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        // Unlike the loader and the updater, this reply carries only FILENAME and none of the
        // request's other extras.
        Intent reply = new Intent("com.belrelix.smhamobeka.AudioCacheSaver.broadcast." + result)
                .putExtra("com.belrelix.smhamobeka.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
