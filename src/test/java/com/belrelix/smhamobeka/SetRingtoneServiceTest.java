/*
 * Starts SetRingtoneService three times with the same asset, once for each sound type. After each
 * run it checks the service's local broadcast reply, the media store row behind the new system
 * default, and its type flags. It then asks for an asset that does not exist and expects an ERROR
 * reply, an unchanged ringtone default and a failure toast. Replies are counted in a list that the
 * receiver fills, and the test waits for each one by passing Device.runUntil a condition on that
 * count.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra the service uses is this class-qualified prefix plus a name.
     */
    private static final String PREFIX = "com.belrelix.smhamobeka.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetBecomesTheDefaultOfEachTypeAndAMissingOneChangesNothing() {
        Device device = new Device();
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter rejects any intent whose categories it does not all list, so replies that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps actions in arrival order, so replies.get(i) is the reply to the i-th
                // request.
                replies.add(intent.getAction());
            }
        }, filter);
        // Three parallel arrays, indexed together by the loop: sound type, expected folder, and
        // the only flag that should be set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < types.length; i++) {
            app.startService(intent("tone_a.wav", types[i]));
            // A copy the lambda can capture. The third start, for example, waits until 3 replies
            // have arrived.
            int expected = i + 1;
            device.runUntil(() -> replies.size() == expected);

            assertEquals(PREFIX + "RINGTONE_SET", replies.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Reads the media row behind the new default. Its DATA path must lie in the standard
            // folder for this type and point at a non-empty copied file.
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(folders[i], file.getParentFile().getName());
                assertTrue(file.length() > 0);
                // Only this type's flag may be set. For i = 1, IS_NOTIFICATION must be nonzero
                // while IS_RINGTONE and IS_ALARM are zero.
                for (String flag : flags) {
                    assertEquals(flag.equals(flags[i]), row.getInt(row.getColumnIndexOrThrow(flag)) != 0);
                }
            }
        }

        // The latest toast comes from the third run, the alarm, and uses the item title "Tone".
        assertEquals("Tone is now your alarm sound", ShadowToast.getTextOfLatestToast());

        // Saved before the failing request so the test can show that the ringtone default does not
        // move.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        app.startService(intent("missing.wav", RingtoneManager.TYPE_RINGTONE));
        device.runUntil(() -> replies.size() == 4);
        assertEquals(PREFIX + "ERROR", replies.get(3));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set Tone as your ringtone", ShadowToast.getTextOfLatestToast());
    }

    private Intent intent(String asset, int type) {
        // Every request sends the same item, titled "Tone", and the same folder, and only the type
        // changes.
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Tone", null, AudioItem.Type.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio457969")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }
}
