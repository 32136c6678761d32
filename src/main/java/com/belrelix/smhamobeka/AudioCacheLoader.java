/*
 * Runs one request at a time on the IntentService worker thread. The map is read from the app's
 * private file of that name and published through AudioCacheService before the reply is broadcast,
 * so a receiver of LOADED can fetch it by the same name.
 */
package com.belrelix.smhamobeka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME, registers the map with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");
        String result;
        try {
            // registerMap runs only when read succeeds, so a failed load registers nothing for
            // this name.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, and the result becomes the action suffix,
        // as in broadcast.LOADED.
        Intent reply = new Intent("com.belrelix.smhamobeka.AudioCacheLoader.broadcast." + result).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
