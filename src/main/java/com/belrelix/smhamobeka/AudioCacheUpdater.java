/*
 * Works on the IntentService worker thread. A registered map is changed in place, so anyone
 * holding it sees the new entry at once. Without one, the index is read from the file, or an empty
 * map is started when no file exists yet, and the result is written back to that same file.
 */
package com.belrelix.smhamobeka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the index AUDIO_CACHE_FILENAME (the
 * registered map, else the file) and saves that index. Answers SAVED or ERROR with the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Any read fault other than a missing file jumps to ERROR, and nothing is
                    // written.
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and the kept flag together make isCached true. setState comes last because
            // it also tells the map's status listener, which a map read from file does not have.
            map.setFilePath(key, intent.getStringExtra("com.belrelix.smhamobeka.extra.PATH"));
            map.setKept(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // AtomicFile keeps the old file if the write fails, but a registered map keeps the
            // changes made above.
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
        }
        // Every request extra, including KEY and PATH, goes back with the answer.
        Intent reply = new Intent("com.belrelix.smhamobeka.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
