package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.widget.ImageView;

import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.widget.PlugInMusicWidget;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: PIMServiceWithNotification, through its RemoteController callbacks. */
public class RemoteControllerServiceTest extends WithMusic {

    private RemoteController.MetadataEditor track(PIMServiceWithNotification service, String title, String album, String artist) {
        RemoteController.MetadataEditor editor = new RemoteController(phone.app, service).editMetadata();
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        return editor;
    }

    private Intent lastReply() {
        return shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> "com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM".equals(i.getAction())).reduce((a, b) -> b).get();
    }

    @Test
    public void callbacksReachWidgetsRepliesAndTheSongTimer() throws Exception {
        prefs.edit().putString("TIMER_TYPE_ENUM", "MUSIC").commit();
        int widget = phone.placeWidget(PlugInMusicWidget.class, R.layout.plug_in_widget_layout_n);
        PIMServiceWithNotification service = Robolectric.buildService(PIMServiceWithNotification.class).create().get();
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING, 0, 0, 1f);
        service.onClientMetadataUpdate(track(service, "Night Train", "First Light", "The Stand-ins"));
        phone.settle();
        assertTrue(widgetText(widget).startsWith("Night Train\nThe Stand-ins\nFirst Light"));
        assertEquals(R.drawable.icon_osd_pause, shadowOf(((ImageView) phone.widgetView(widget).findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId());
        Intent reply = lastReply();
        assertEquals("First Light", reply.getStringExtra("album"));
        assertEquals("The Stand-ins", reply.getStringExtra("artist"));
        assertEquals("Night Train", Music.loadPrevMusicInfo(phone.app).getTitle());

        service.startTimer(1);
        service.onClientMetadataUpdate(track(service, "Quiet Room", "Empty Hall", "Solo Stub"));
        phone.settle();
        assertFalse(prefs.getBoolean("TIMER_STATE", true));

        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PAUSED);
        phone.settle();
        assertEquals(R.drawable.icon_osd_play, shadowOf(((ImageView) phone.widgetView(widget).findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId());
        assertFalse(prefs.getBoolean("isPlaying", true));
        // the Controller hears of each play-state change, in both forms of the callback
        assertFalse(lastReply().getBooleanExtra("isPlaying", true));
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING, 0, 0, 1f);
        assertTrue(lastReply().getBooleanExtra("isPlaying", false));
    }
}
