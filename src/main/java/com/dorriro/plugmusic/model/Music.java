/*
 * Holds one track's title, album, artist and MediaStore id, and carries it between a
 * REPLY_MUSIC_ITEM broadcast's extras, the default shared preferences and the media library.
 * saveMusicInfo and loadPrevMusicInfo share the four PREF_ keys, so what one writes the other
 * reads back. getAlbumArt looks the art up by album name alone.
 */
package com.dorriro.plugmusic.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

/**
 * The playing track as the services report it: title, album, artist and, where the player gives
 * it, its MediaStore id (-1 otherwise).
 */
public class Music {
    /**
     * saveMusicInfo writes all four keys and loadPrevMusicInfo reads all four back.
     */
    private static final String PREF_TITLE = "MUSIC_TITLE";
    private static final String PREF_ALBUM = "MUSIC_ALBUM";
    private static final String PREF_ARTIST = "MUSIC_ARTIST";
    private static final String PREF_ID = "MUSIC_ID";

    private final String mTitle;
    private final String mAlbum;
    private final String mArtist;
    private final long mId;

    public Music(String title, String album, String artist) {
        // -1 marks a track with no known MediaStore id.
        this(title, album, artist, -1);
    }

    public Music(String title, String album, String artist, long id) {
        mTitle = title;
        mAlbum = album;
        mArtist = artist;
        mId = id;
    }

    /**
     * Rebuilds the track from a REPLY_MUSIC_ITEM broadcast.
     */
    public Music(Intent intent) {
        // Only the three strings travel in the broadcast, so a track built here always has id -1;
        // a missing extra gives null.
        this(intent.getStringExtra("title"), intent.getStringExtra("album"),
                intent.getStringExtra("artist"));
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getArtist() {
        return mArtist;
    }

    public long getId() {
        return mId;
    }

    public boolean saveMusicInfo(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_TITLE, mTitle);
        editor.putString(PREF_ALBUM, mAlbum);
        editor.putString(PREF_ARTIST, mArtist);
        editor.putLong(PREF_ID, mId);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * The track kept by saveMusicInfo, or null when none was kept.
     */
    public static Music loadPrevMusicInfo(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the title key decides; a missing album, artist or id comes back as null, null and
        // -1.
        if (!pref.contains(PREF_TITLE)) {
            return null;
        }
        return new Music(pref.getString(PREF_TITLE, null), pref.getString(PREF_ALBUM, null),
                pref.getString(PREF_ARTIST, null), pref.getLong(PREF_ID, -1));
    }

    /**
     * The album art of this track's album from the media library, decoded with inSampleSize =
     * scale, or null when the library has none.
     */
    public Bitmap getAlbumArt(Context context, int scale) {
        // Without an album name there is nothing to match in the library.
        if (mAlbum == null) {
            return null;
        }
        String path = null;
        // Matches the album by exact name; of several albums sharing a name, only the first row's
        // art is used.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums.ALBUM + "=?",
                new String[]{mAlbum}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        // No row, or a row whose art column is null, gives no bitmap.
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder shrinks by this factor: 1 keeps full size, and 2 halves width and height, so
        // art 64 pixels wide decodes 32 wide.
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }
}
