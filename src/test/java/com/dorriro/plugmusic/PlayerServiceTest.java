/*
 * Checks the player-service mode, which the SERVICE_TYPE preference turns on, from end to end. A
 * launched Controller, the PlugMusicService it brings up and a placed 4x4 widget must all show the
 * track and play state the player reports. The first test then sets a timer through the timer
 * dialog and moves the main looper clock forward to check the remaining count. It then opens a
 * second Controller and stops the timer from it. The second test starts a song-count timer on the
 * service and counts tracks down until the player stops.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorriro.plugmusic.widget.PlugInMusicWidget4x4;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Player-service mode, from the player's own broadcasts. */
public class PlayerServiceTest extends WithMusic {

    /**
     * Reads the current text of the TextView with this id on the given screen. It throws
     * ClassCastException if the view is not a TextView, and NullPointerException if the id is not
     * on the screen.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playerBroadcastsReachControllerAndWidgetsAndTheTimerRunsThroughTheService() throws Exception {
        // commit writes synchronously, so the service type is already stored when launch() runs.
        prefs.edit().putBoolean("SERVICE_TYPE", true).commit();
        Activity activity = launch();
        assertTrue(phone.service(PlugMusicService.class) != null);
        int widget = phone.placeWidget(PlugInMusicWidget4x4.class, R.layout.plug_in_music_widget_4x4_n);
        play();
        // The track change comes from a media key sent to the player, so the title checked below
        // must arrive through the player's broadcast.
        player.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        phone.settle();
        PlugMusicService service = phone.service(PlugMusicService.class);
        assertEquals("Night Train", service.getCurrentMusic().getTitle());
        assertTrue(service.getCurrentMusic().getId() > 0);
        assertEquals("Night Train", text(activity, R.id.main_text_title));
        // The widget text starts with title, artist and album, joined by newlines in that order;
        // anything after them is not checked.
        assertTrue(widgetText(widget).startsWith("Night Train\nThe Stand-ins\nFirst Light"));

        player.setPlaying(false);
        phone.settle();
        // After the player reports a pause, the Controller's play button must show the play icon.
        // getCreatedFromResId returns the resource the drawable was built from.
        assertEquals(R.drawable.icon_osd_play, shadowOf(((ImageView) activity.findViewById(R.id.main_button_play)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.main_button_view_lyric).performClick();
        assertEquals("Rails in the dark", text(activity, R.id.main_text_lyric));

        // The timer button opens an AlertDialog. Entering 3 and pressing OK starts the timer.
        // Worked: after 61 seconds the service's value is 1 and the text starts with "Remaining
        // Time : 01:"; the exact seconds are not checked.
        activity.findViewById(R.id.main_button_view_timer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dia_edit_value)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        // idleFor moves the main looper clock forward 61 seconds and runs every task that falls
        // due in that span, so the timer ticks without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isTimerStarted());
        assertEquals(1, service.getTimerValue());
        assertTrue(text(activity, R.id.main_text_timer_count).startsWith("Remaining Time : 01:"));

        // a new Controller asks the bound service for the timer
        Activity again = phone.launch();
        // The second screen shows the bare value "1", not the "Remaining Time" text the first
        // screen built from its own ticks.
        assertEquals("1", text(again, R.id.main_text_timer_count));
        // While a timer runs, the same button stops it: the service flag clears and TIMER_STATE is
        // stored as false. The default of true in getBoolean makes a missing key fail the check as
        // well.
        again.findViewById(R.id.main_button_view_timer).performClick();
        phone.settle();
        assertFalse(service.isTimerStarted());
        assertFalse(prefs.getBoolean("TIMER_STATE", true));
    }

    @Test
    public void songsTimerStopsThePlayerAfterTheCount() throws Exception {
        // TIMER_TYPE_ENUM MUSIC makes the timer count track changes instead of time.
        prefs.edit().putBoolean("SERVICE_TYPE", true).putString("TIMER_TYPE_ENUM", "MUSIC").commit();
        launch();
        play();
        PlugMusicService service = phone.service(PlugMusicService.class);
        // Worked: startTimer(2) is called on the service itself. The first next-track lowers the
        // count to 1 and the player keeps playing. At the second, the player is stopped and the
        // timer is cleared.
        service.startTimer(2);
        player.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        phone.settle();
        assertEquals(1, service.getTimerValue());
        assertTrue(player.isPlaying());
        player.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        phone.settle();
        assertFalse(player.isPlaying());
        assertFalse(service.isTimerStarted());
    }
}
