/*
 * Drives the sleep timer from the main screen. startTimer types a value into the timer dialog and
 * confirms it, and timerText reads the on-screen count. The tests check three things: refused
 * values leave the stored settings alone; a minute timer counts down on screen and in a widget,
 * then stops the player and mutes music; and a song timer counts track changes and is cancelled by
 * a second tap.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorriro.plugmusic.widget.PlugInMusicWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The sleep timer. */
public class TimerTest extends WithMusic {

    private void startTimer(Activity activity, String value) {
        activity.findViewById(R.id.main_button_view_timer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dia_edit_value)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the work queued by the click reach the screen, widgets and preferences
        // before the caller asserts.
        phone.settle();
    }

    private String timerText(Activity activity) {
        TextView timer = activity.findViewById(R.id.main_text_timer_count);
        // A hidden count view reads as "", so a finished or cancelled timer equals the empty
        // string whatever text the view still holds.
        return timer.getVisibility() == View.VISIBLE ? timer.getText().toString() : "";
    }

    @Test
    public void valuesOver6000OrNotNumbersAreRefused() throws Exception {
        Activity activity = launch();
        startTimer(activity, "6001");
        assertEquals(activity.getString(R.string.timer_value_warning), ShadowToast.getTextOfLatestToast());
        startTimer(activity, "");
        assertEquals(activity.getString(R.string.timer_value_warning), ShadowToast.getTextOfLatestToast());
        // The fallback equals the default, so this passes whether the value was never written or
        // was left at "10"; either way neither refused value was stored.
        assertEquals("10", prefs.getString("TIMER_VALUE", "10"));
        assertFalse(prefs.getBoolean("TIMER_STATE", false));
    }

    @Test
    public void minutesTickOnScreenAndInWidgetsThenStopTheMusic() throws Exception {
        Activity activity = launch();
        int widget = phone.placeWidget(PlugInMusicWidget.class, R.layout.plug_in_widget_layout_n);
        play();
        startTimer(activity, "2");
        assertEquals("2", prefs.getString("TIMER_VALUE", ""));
        assertTrue(prefs.getBoolean("TIMER_STATE", false));
        // Thirty seconds into a two-minute timer the count is near 01:30; the pattern accepts
        // 01:20 to 01:39, so the exact tick timing does not matter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(timerText(activity), timerText(activity).matches("Remaining Time : 01:[23]\\d"));
        // The widget's line has two spaces after "Remaining", unlike the screen's.
        assertTrue(widgetText(widget).contains("Remaining  Time : 01:"));

        // 100 more seconds makes 130 in all, past the 120 that was set, so the timer has run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        phone.settle();
        assertFalse(player.isPlaying());
        assertEquals(0, ((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(prefs.getBoolean("TIMER_STATE", true));
        assertEquals("", timerText(activity));
        assertFalse(widgetText(widget).contains("Remaining"));
    }

    @Test
    public void songsAreCountedByTrackChangesAndATapCancels() throws Exception {
        Activity activity = launch();
        play();
        prefs.edit().putString("TIMER_TYPE_ENUM", "MUSIC").commit();
        startTimer(activity, "3");
        assertEquals("Remaining Songs : 3", timerText(activity));
        player.key(android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
        phone.settle();
        assertEquals("Remaining Songs : 2", timerText(activity));

        activity.findViewById(R.id.main_button_view_timer).performClick();
        phone.settle();
        assertEquals("", timerText(activity));
        assertFalse(prefs.getBoolean("TIMER_STATE", true));
        // Had the timer kept running, these skips would take its count from 2 to 0; playback going
        // on shows the tap cancelled it.
        player.key(android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
        player.key(android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
        phone.settle();
        assertTrue(player.isPlaying());
        assertEquals("", timerText(activity));
    }
}
