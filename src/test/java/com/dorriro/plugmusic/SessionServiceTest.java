/*
 * Checks that PIMServiceForLolipop follows the chosen player's media session. Track, album, art
 * and play state must reach a 4x2 widget, the Controller screen and the isPlaying preference, and
 * a track change from the Controller's next button must come back the same way. Choosing another
 * PLAYER_PACKAGE_NAME stops the first session from being followed. The second test removes the
 * service and the session, starts the service again and expects a newly placed widget to show the
 * track kept from before.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorriro.plugmusic.widget.PlugInMusicWidget;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetLarge;

import org.junit.Test;

/** PIMServiceForLolipop follows the player's media session. */
public class SessionServiceTest extends WithMusic {

    @Test
    public void sessionTrackAndPlayStateReachWidgetsAndController() throws Exception {
        Activity activity = launch();
        int widget = phone.placeWidget(PlugInMusicWidgetLarge.class, R.layout.plug_in_music_widget_4x2_n);
        play();
        assertTrue(widgetText(widget).contains("Morning Walk\nThe Stand-ins\nFirst Light"));
        assertEquals("Morning Walk", ((TextView) activity.findViewById(R.id.main_text_title)).getText().toString());
        // The album line shows the album name after a leading " - ".
        assertEquals(" - First Light", ((TextView) activity.findViewById(R.id.main_text_album)).getText().toString());
        assertEquals(R.drawable.icon_osd_pause, shadowOf(((ImageView) phone.widgetView(widget).findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId());
        // the session's art, not the default
        assertEquals(64, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.main_image_album_art)).getDrawable()).getBitmap().getWidth());
        // isPlaying is stored as true once the session reports playing.
        assertTrue(prefs.getBoolean("isPlaying", false));

        // Next on the Controller goes to the player. The new title and the pause icon that is
        // still shown must come back through the session.
        activity.findViewById(R.id.main_button_next).performClick();
        phone.settle();
        assertEquals("Night Train", ((TextView) activity.findViewById(R.id.main_text_title)).getText().toString());
        assertEquals(R.drawable.icon_osd_pause, shadowOf(((ImageButton) activity.findViewById(R.id.main_button_play)).getDrawable()).getCreatedFromResId());

        player.setPlaying(false);
        phone.settle();
        assertFalse(prefs.getBoolean("isPlaying", true));
        assertEquals(R.drawable.icon_osd_play, shadowOf(((ImageView) phone.widgetView(widget).findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId());

        // another player chosen: the first one's session is no longer followed
        prefs.edit().putString("PLAYER_PACKAGE_NAME", "another.player").commit();
        // Night Train was already the title before this key, so an unchanged widget shows the
        // first player's new track was not taken up.
        player.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        phone.settle();
        assertTrue(widgetText(widget).startsWith("Night Train"));
    }

    @Test
    public void restartedServiceShowsTheLastTrackToANewWidget() throws Exception {
        launch();
        play();
        phone.killService(PIMServiceForLolipop.class);
        // the player is gone too: nothing but the kept track is left
        shadowOf((MediaSessionManager) phone.app.getSystemService(Context.MEDIA_SESSION_SERVICE)).clearControllers();
        // The service is started again with no session left, so anything it shows must be the
        // track kept from before.
        phone.app.startService(new Intent(phone.app, PIMServiceForLolipop.class));
        phone.settle();
        // The widget is placed only after the restart, so its text comes from the restarted
        // service alone.
        int widget = phone.placeWidget(PlugInMusicWidget.class, R.layout.plug_in_widget_layout_n);
        assertTrue(widgetText(widget).startsWith("Morning Walk\nThe Stand-ins"));
    }
}
