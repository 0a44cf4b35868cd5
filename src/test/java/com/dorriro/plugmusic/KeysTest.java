/*
 * Sends the system's volume-change broadcasts for the music stream and advances the main looper's
 * clock between them, then checks the stub player's track and the music volume. Two changes in the
 * same direction within the CLICK_TIMIMING window skip forward when going up and back when going
 * down. Slower changes, or a setting or player state that forbids it, leave the track alone.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

/** Skipping with the volume keys and a quick power-key press. */
public class KeysTest extends WithMusic {

    /**
     * Mimics one volume-key press as the stream's previous and new levels.
     */
    private void volume(int from, int to) {
        phone.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", from)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", to));
        phone.settle();
    }

    /**
     * Moves the looper's clock on, so timed work and the gaps between presses pass without real
     * waiting.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void twoQuickVolumePressesSkipAndPutTheVolumeBack() throws Exception {
        prefs.edit().putString("VOLUME_KEY_FUNC", "ALWAYS").putString("CLICK_TIMIMING", "300").commit();
        launch();
        play();
        // A long gap before each pair keeps earlier changes out of its window.
        wait(1000);
        volume(5, 6);
        wait(100);
        volume(6, 7);
        assertEquals("Night Train", player.current().title);
        // After the skip, the music volume reads 5, the level before the pair.
        assertEquals(5, ((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        volume(7, 5); // the volume put back

        wait(1000);
        volume(5, 4);
        wait(100);
        volume(4, 3);
        // Two downward changes go back a track.
        assertEquals("Morning Walk", player.current().title);
        volume(3, 5);

        // slower than CLICK_TIMIMING: only a volume change
        wait(1000);
        volume(5, 6);
        // 400 ms is past the 300 ms window.
        wait(400);
        volume(6, 7);
        assertEquals("Morning Walk", player.current().title);

        // another setting that keeps the keys on: one press is still one press
        prefs.edit().putString("VOLUME_KEY_FUNC", "WHEN_SCREEN_OFF").commit();
        // After the switch back, a single change must not count as the second of a pair.
        prefs.edit().putString("VOLUME_KEY_FUNC", "ALWAYS").commit();
        wait(1000);
        volume(7, 8);
        assertEquals("Morning Walk", player.current().title);
    }

    @Test
    public void volumeKeysSkipOnlyWhileThePlayerPlaysAndTheSettingAllows() throws Exception {
        // With WHEN_SCREEN_OFF and the screen not turned off, a quick pair does not skip.
        prefs.edit().putString("VOLUME_KEY_FUNC", "WHEN_SCREEN_OFF").commit();
        launch();
        play();
        wait(1000);
        volume(5, 6);
        wait(100);
        volume(6, 7);
        assertEquals("Morning Walk", player.current().title);

        // the power key turned on and off again leaves the volume keys their screen events
        prefs.edit().putBoolean("POWER_KEY_FUNCTION", true).commit();
        prefs.edit().putBoolean("POWER_KEY_FUNCTION", false).commit();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        volume(7, 6); // the first change after the screen goes off is not counted
        wait(1000);
        volume(6, 7);
        wait(100);
        volume(7, 8);
        assertEquals("Night Train", player.current().title);
        volume(8, 6);

        // Once the player stops, even a quick pair with the screen off leaves the track.
        player.setPlaying(false);
        phone.settle();
        wait(1000);
        volume(7, 8);
        wait(100);
        volume(8, 9);
        assertEquals("Night Train", player.current().title);
    }

    @Test
    public void screenOffSoonAfterScreenOnSkips() throws Exception {
        prefs.edit().putBoolean("POWER_KEY_FUNCTION", true).commit();
        launch();
        play();
        // A screen-off 1 s after screen-on skips forward; after 2 s it does not.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        wait(1000);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.settle();
        assertEquals("Night Train", player.current().title);

        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        wait(2000);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.settle();
        assertEquals("Night Train", player.current().title);
    }
}
