/*
 * Drives PIMServiceWithNotification by calling its RemoteController callbacks by hand instead of
 * through a player. track fills a MetadataEditor with a title, album and artist. lastReply picks
 * the newest REPLY_MUSIC_ITEM broadcast. The first test checks that a widget, the reply broadcast,
 * the stored previous track, the song-count timer and the isPlaying preference all follow those
 * callbacks. The second checks that a single volume change after VOLUME_KEY_FUNC switches to
 * ALWAYS sends no key to the player. It also checks that destroying the service removes its two
 * window views and keeps the stored timer state.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.widget.PlugInMusicWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** PIMServiceWithNotification, through its RemoteController callbacks. */
public class RemoteControllerServiceTest extends WithMusic {

    /**
     * A new RemoteController over the service is used only to get an editor. The three strings set
     * here are the only metadata the callback receives.
     */
    private RemoteController.MetadataEditor track(PIMServiceWithNotification service, String title, String album, String artist) {
        RemoteController.MetadataEditor editor = new RemoteController(phone.app, service).editMetadata();
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        return editor;
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the reply action: reduce keeps
     * the later element of each pair. get() throws if no reply was ever sent.
     */
    private Intent lastReply() {
        return shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> "com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM".equals(i.getAction())).reduce((a, b) -> b).get();
    }

    @Test
    public void callbacksReachWidgetsRepliesAndTheSongTimer() throws Exception {
        prefs.edit().putString("TIMER_TYPE_ENUM", "MUSIC").commit();
        int widget = phone.placeWidget(PlugInMusicWidget.class, R.layout.plug_in_widget_layout_n);
        // The service is only built and created with Robolectric, not started through the app, so
        // every callback below is called by the test.
        PIMServiceWithNotification service = Robolectric.buildService(PIMServiceWithNotification.class).create().get();
        // The four-argument form of the play-state callback reports playing before any metadata
        // arrives, so the widget must show the pause icon.
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING, 0, 0, 1f);
        service.onClientMetadataUpdate(track(service, "Night Train", "First Light", "The Stand-ins"));
        phone.settle();
        assertTrue(widgetText(widget).startsWith("Night Train\nThe Stand-ins\nFirst Light"));
        assertEquals(R.drawable.icon_osd_pause, shadowOf(((ImageView) phone.widgetView(widget).findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId());
        Intent reply = lastReply();
        assertEquals("First Light", reply.getStringExtra("album"));
        assertEquals("The Stand-ins", reply.getStringExtra("artist"));
        // loadPrevMusicInfo must return the last track the metadata callback received.
        assertEquals("Night Train", Music.loadPrevMusicInfo(phone.app).getTitle());

        // With TIMER_TYPE_ENUM MUSIC, a count of 1 ends at the next metadata update, so
        // TIMER_STATE is false after this one track change.
        service.startTimer(1);
        service.onClientMetadataUpdate(track(service, "Quiet Room", "Empty Hall", "Solo Stub"));
        phone.settle();
        assertFalse(prefs.getBoolean("TIMER_STATE", true));

        // The one-argument form of the callback reports a pause. The widget icon, the isPlaying
        // preference and the reply broadcast must all follow it.
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PAUSED);
        phone.settle();
        assertEquals(R.drawable.icon_osd_play, shadowOf(((ImageView) phone.widgetView(widget).findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId());
        assertFalse(prefs.getBoolean("isPlaying", true));
        // the Controller hears of each play-state change, in both forms of the callback
        assertFalse(lastReply().getBooleanExtra("isPlaying", true));
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING, 0, 0, 1f);
        assertTrue(lastReply().getBooleanExtra("isPlaying", false));
    }

    @Test
    public void oneVolumePressAfterASettingChangeAndNothingLeftAfterDestroy() throws Exception {
        phone.killService(PIMServiceForLolipop.class);
        // These are the settings in force when the service is created; the switch to ALWAYS comes
        // only after it exists.
        prefs.edit().putString("VOLUME_KEY_FUNC", "WHEN_SCREEN_OFF").putString("ENABLE_PAD", "0").commit();
        ServiceController<PIMServiceWithNotification> controller = Robolectric.buildService(PIMServiceWithNotification.class).create();
        PIMServiceWithNotification service = controller.get();
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING, 0, 0, 1f);
        prefs.edit().putString("VOLUME_KEY_FUNC", "ALWAYS").commit();
        // One second of looper time passes after the setting change, before the volume broadcast
        // is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The broadcast reports the music stream going from 5 to 6, one step up. player.heard must
        // stay empty, so no key may reach the player from this change.
        phone.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 6));
        phone.settle();
        assertTrue(player.heard.isEmpty());

        // With a timer running, the window manager holds two views, and destroy must remove both.
        service.startTimer(1);
        WindowManager windows = (WindowManager) phone.app.getSystemService(Context.WINDOW_SERVICE);
        assertEquals(2, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
        controller.destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().isEmpty());
        // Two minutes of looper time pass after destroy, and no tick may clear TIMER_STATE in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // kept for the next start
        assertTrue(prefs.getBoolean("TIMER_STATE", false));
    }
}
