/*
 * Handles three kinds of broadcast: a control button's BUTTON_CLICK, whose key code goes to the
 * player chosen by the CONTOL_TYPE setting, and wired-headset or Bluetooth A2DP connection
 * changes, which run plugIn or plugOut. Both of those first apply the stored volumes when
 * AUTO_VOLUME_CHANGE is on; plugIn then starts and plays the music, and plugOut can stop it. Every
 * choice is read from the default shared preferences on each broadcast, so a changed setting takes
 * effect at the next event.
 */
package com.dorriro.plugmusic.receiver;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dorriro.plugmusic.util.PlugInMusicUtil;

/**
 * Takes every control button's BUTTON_CLICK to the chosen player, and acts on earphones or a
 * Bluetooth audio device being plugged in or out (volumes, start or stop the music).
 */
public class PlugInEventReceiver extends BroadcastReceiver {
    /**
     * The A2DP connection-state action, matched by its literal string.
     */
    private static final String BLUETOOTH_CONNECTED_JB = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The control type is stored as a string and parsed; with no setting it is 0.
        int controlType = Integer.parseInt(pref.getString("CONTOL_TYPE", "0"));

        if ("com.dorriro.pluginmusic.action.BUTTON_CLICK".equals(action)) {
            // A click without a key code acts as play/pause.
            int keyCode = intent.getIntExtra("com.dorriro.pluginmusic.EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            PlugInMusicUtil.sendMediaKey(keyCode, controlType, context);
        } else if (isInitialStickyBroadcast()) {
            // the headset state delivered on registering is no plug event
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The headset broadcast reports 1 for plugged and 0 for unplugged; the -1 default, or
            // any other value, does nothing.
            int state = intent.getIntExtra("state", -1);
            if (state == 1) {
                plugIn(context, pref, controlType);
            } else if (state == 0) {
                plugOut(context, pref, controlType);
            }
        } else if (BLUETOOTH_CONNECTED_JB.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            // Only the settled states act; connecting and disconnecting states fall through.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                plugIn(context, pref, controlType);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                plugOut(context, pref, controlType);
            }
        }
    }

    private void plugIn(Context context, SharedPreferences pref, int controlType) {
        if (pref.getBoolean("AUTO_VOLUME_CHANGE", false)) {
            setVolumes(context, pref, "PLUG_IN_");
        }
        // Skipped when the isPlaying flag already says music plays, since play/pause would then
        // pause it.
        if (pref.getBoolean("PLUG_IN_START", true) && !pref.getBoolean("isPlaying", false)) {
            if (!PlugInMusicUtil.isMusicServiceRunning(context)) {
                // A player that was not running gets the CLICK_TIMIMING delay, 200 ms by default,
                // before the key is sent.
                PlugInMusicUtil.startMusicPlayer(context);
                PlugInMusicUtil.generateDelay(Integer.parseInt(pref.getString("CLICK_TIMIMING", "200")));
            }
            PlugInMusicUtil.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, controlType, context);
        }
    }

    private void plugOut(Context context, SharedPreferences pref, int controlType) {
        if (pref.getBoolean("AUTO_VOLUME_CHANGE", false)) {
            setVolumes(context, pref, "PLUG_OUT_");
        }
        // Only the value STOP acts; the default NONE and any other value leave the player alone.
        if ("STOP".equals(pref.getString("PLUG_OUT_FUNC", "NONE"))) {
            PlugInMusicUtil.stopMusicPlayer(context, controlType);
        }
    }

    /**
     * The volumes the settings' volume dialog stored under the prefix; a ring volume of -1 means
     * vibrate.
     */
    private void setVolumes(Context context, SharedPreferences pref, String prefix) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 set each volume without showing the system volume panel.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, pref.getInt(prefix + "VOLUME", 1), 0);
        int ringVolume = pref.getInt(prefix + "RING_VOLUME", 1);
        // Switching to vibrate leaves the ring stream's level untouched.
        if (ringVolume == -1) {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } else {
            am.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
        }
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, pref.getInt(prefix + "VOICE_VOLUME", 1), 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, pref.getInt(prefix + "NOTI_VOLUME", 1), 0);
    }
}
