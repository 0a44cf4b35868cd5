/*
 * Checks how the app reacts to audio outputs arriving and leaving, and how widget buttons reach
 * the player. headset sends a wired-headset plug broadcast, and a Bluetooth A2DP connection-state
 * broadcast is handled the same way. The first test checks that the stored plug-in and plug-out
 * volumes reach each AudioManager stream and that playback starts and stops. The second checks
 * that a plug-in does nothing when the player is already playing or when PLUG_IN_START is off. The
 * third runs each CONTOL_TYPE through the widget's play, next, forward and rewind buttons.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.dorriro.plugmusic.widget.PlugInMusicWidgetLarge;

import org.junit.Test;

import java.util.Arrays;

/** Plug in / out, and every button reaching the player. */
public class PlugAndButtonsTest extends WithMusic {

    /**
     * The test application's AudioManager, read after each plug to see which stream volumes were
     * applied.
     */
    private AudioManager audio() {
        return (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The state extra follows ACTION_HEADSET_PLUG: 1 means plugged in and 0 means unplugged.
     * phone.settle() runs after each send, before any assertion.
     */
    private void headset(int state) {
        phone.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        phone.settle();
    }

    @Test
    public void plugInSetsVolumesAndPlaysPlugOutSetsSpeakerVolumesAndStops() throws Exception {
        // Every plug-in and plug-out volume is stored, one per stream. AUTO_VOLUME_CHANGE is on so
        // they are applied, and PLUG_OUT_FUNC is STOP so unplugging stops the music.
        prefs.edit().putBoolean("AUTO_VOLUME_CHANGE", true).putString("PLUG_OUT_FUNC", "STOP")
                .putInt("PLUG_IN_VOLUME", 9).putInt("PLUG_IN_RING_VOLUME", -1).putInt("PLUG_IN_VOICE_VOLUME", 4).putInt("PLUG_IN_NOTI_VOLUME", 2)
                .putInt("PLUG_OUT_VOLUME", 3).putInt("PLUG_OUT_RING_VOLUME", 5).putInt("PLUG_OUT_VOICE_VOLUME", 1).putInt("PLUG_OUT_NOTI_VOLUME", 6).commit();
        launch();
        headset(1);
        assertTrue(player.isPlaying());
        assertEquals(9, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        // A ring volume of -1 comes out as vibrate mode, not as a stream level, so the ring stream
        // itself is only checked on plug-out, where it is 5.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(2, audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        headset(0);
        assertFalse(player.isPlaying());
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void bluetoothAudioCountsAsPlugAndOtherCasesDoNothing() throws Exception {
        launch();
        // A2DP STATE_CONNECTED starts playback just as a headset plug-in does.
        phone.app.sendBroadcast(new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        phone.settle();
        assertTrue(player.isPlaying());
        // already playing: no second play/pause
        headset(1);
        assertTrue(player.isPlaying());
        // PLUG_OUT_FUNC NONE keeps the music
        phone.app.sendBroadcast(new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        phone.settle();
        assertTrue(player.isPlaying());
        // isPlaying is stored as false and PLUG_IN_START is turned off, so this plug-in must leave
        // the stopped player stopped.
        prefs.edit().putBoolean("isPlaying", false).putBoolean("PLUG_IN_START", false).commit();
        player.setPlaying(false);
        headset(1);
        assertFalse(player.isPlaying());
    }

    @Test
    public void eachControlTypeTakesTheWidgetButtonsToThePlayer() throws Exception {
        launch();
        play();
        int widget = phone.placeWidget(PlugInMusicWidgetLarge.class, R.layout.plug_in_music_widget_4x2_n);
        // Each press must flip the play state, so the expected state is the opposite of the one
        // read just before. Worked: playing before type 0 means paused after it, playing again
        // after type 1 and paused after type 2. The assertion message names the type that failed.
        for (String type : Arrays.asList("0", "1", "2")) {
            prefs.edit().putString("CONTOL_TYPE", type).commit();
            boolean before = player.isPlaying();
            phone.widgetView(widget).findViewById(R.id.widget_btn_play).performClick();
            phone.settle();
            assertEquals("control type " + type, !before, player.isPlaying());
        }
        String title = player.current().title;
        phone.widgetView(widget).findViewById(R.id.widget_btn_next).performClick();
        phone.settle();
        // Only a change of title is checked, not which track comes next.
        assertFalse(title.equals(player.current().title));
        // CONTOL_TYPE goes back to 0 before the seek buttons. Forward must put the position at
        // 10000, and rewind must bring it back to 0.
        prefs.edit().putString("CONTOL_TYPE", "0").commit();
        phone.widgetView(widget).findViewById(R.id.widget_btn_forward).performClick();
        phone.settle();
        assertEquals(10000, player.position());
        phone.widgetView(widget).findViewById(R.id.widget_btn_rewind).performClick();
        phone.settle();
        assertEquals(0, player.position());
    }
}
