/*
 * Checks Music on its own: rebuilding it from a reply broadcast, saving it to and loading it from
 * preferences, and looking up album art by album name and scale.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dorriro.plugmusic.model.Music;

import org.junit.Test;

/**
 * Uses WithMusic's phone.app as the context for preferences and the media library.
 */
public class ModelTest extends WithMusic {

    @Test
    public void replyIntentCarriesTheTrack() {
        Music music = new Music("Night Train", "First Light", "The Stand-ins");
        Intent reply = new Intent("com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM")
                .putExtra("title", music.getTitle()).putExtra("album", music.getAlbum()).putExtra("artist", music.getArtist());
        Music back = new Music(reply);
        assertEquals("Night Train", back.getTitle());
        assertEquals("First Light", back.getAlbum());
        assertEquals("The Stand-ins", back.getArtist());
        // The broadcast carries no id, so the rebuilt track has -1.
        assertEquals(-1, back.getId());
    }

    @Test
    public void keptTrackIsLoadedBackAndNothingKeptGivesNull() {
        // Before any save there is no title key, hence null.
        assertNull(Music.loadPrevMusicInfo(phone.app));
        new Music("Quiet Room", "Empty Hall", "Solo Stub", 7).saveMusicInfo(phone.app);
        Music loaded = Music.loadPrevMusicInfo(phone.app);
        assertEquals("Quiet Room", loaded.getTitle());
        assertEquals("Empty Hall", loaded.getAlbum());
        assertEquals("Solo Stub", loaded.getArtist());
        assertEquals(7, loaded.getId());
    }

    @Test
    public void albumArtComesFromTheLibraryAtTheGivenScale() {
        Bitmap full = new Music("Night Train", "First Light", "The Stand-ins").getAlbumArt(phone.app, 1);
        Bitmap half = new Music("Night Train", "First Light", "The Stand-ins").getAlbumArt(phone.app, 2);
        assertNotNull(full);
        assertEquals(64, full.getWidth());
        // Scale 2 halves the 64-pixel width.
        assertEquals(32, half.getWidth());
        // An album the library lacks gives null, and so does a null album, which returns before
        // any query.
        assertNull(new Music("Unknown", "No Such Album", "Nobody").getAlbumArt(phone.app, 1));
        assertNull(new Music("Unknown", null, "Nobody").getAlbumArt(phone.app, 1));
    }
}
