/*
 * Drives the Controller tab through its on-screen buttons and checks both the stub player's state
 * and what the tab shows: title, artist, album, album art and the play/pause icon. Every button
 * press is followed by phone.settle() before anything is checked.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import stubs.MusicPlayer;

/** The Controller. */
public class ControllerTest extends WithMusic {

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the play button's drawable was created from, which tells the play icon from
     * the pause icon.
     */
    private int playIcon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.main_button_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsDriveThePlayerAndTheScreenFollows() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.main_button_play).performClick();
        phone.settle();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.icon_osd_pause, playIcon(activity));
        activity.findViewById(R.id.main_button_play).performClick();
        phone.settle();
        assertEquals(R.drawable.icon_osd_play, playIcon(activity));
        activity.findViewById(R.id.main_button_play).performClick();
        phone.settle();
        // The album is shown after a leading space, dash and space.
        assertEquals("Morning Walk", text(activity, R.id.main_text_title));
        assertEquals("The Stand-ins", text(activity, R.id.main_text_artist));
        assertEquals(" - First Light", text(activity, R.id.main_text_album));

        // Two presses before one settle still move two tracks, from Morning Walk to Quiet Room.
        activity.findViewById(R.id.main_button_next).performClick();
        activity.findViewById(R.id.main_button_next).performClick();
        phone.settle();
        assertEquals("Quiet Room", text(activity, R.id.main_text_title));
        // the art of the Empty Hall album is orange
        assertEquals(0xffcc6633, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.main_image_album_art)).getDrawable()).getBitmap().getPixel(1, 1));
        // Skipping while playing keeps the pause icon.
        assertEquals(R.drawable.icon_osd_pause, playIcon(activity));

        activity.findViewById(R.id.main_button_prev).performClick();
        phone.settle();
        assertEquals("Night Train", text(activity, R.id.main_text_title));

        activity.findViewById(R.id.main_button_play).performClick();
        phone.settle();
        assertTrue(!player.isPlaying());

        // Cleared so that index 0 is the activity started by tapping the album art.
        phone.startedActivities.clear();
        activity.findViewById(R.id.main_image_album_art).performClick();
        phone.settle();
        assertEquals(MusicPlayer.PACKAGE, phone.startedActivities.get(0).getComponent().getPackageName());
    }

    @Test
    public void openedWhileThePlayerPlaysShowsItsTrack() throws Exception {
        // Playing starts before the tab opens, yet the tab shows the track and the pause icon.
        play();
        Activity activity = launch();
        assertEquals("Morning Walk", text(activity, R.id.main_text_title));
        assertEquals(R.drawable.icon_osd_pause, playIcon(activity));
    }

    @Test
    public void withoutStorageTheTrackIsNotShown() throws Exception {
        // With storage reading denied, the player still skips but the title stays empty.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = launch();
        play();
        activity.findViewById(R.id.main_button_next).performClick();
        phone.settle();
        assertTrue(player.isPlaying());
        assertEquals("", text(activity, R.id.main_text_title));
    }
}
