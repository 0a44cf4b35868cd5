/*
 * Serves as MediaStore's provider in tests, keeping audio and album rows in an in-memory SQLite
 * database and writing an MP3 and a cover image for each track added.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's media library: a content provider at MediaStore's authority over an
 * SQLite table of audio files and one of albums, filled with real files: an MP3 per track whose
 * tags jaudiotagger writes, and an album-art image per album.
 */
public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase mDb;

    public static MediaLibrary install() {
        return Robolectric.buildContentProvider(MediaLibrary.class).create(MediaStore.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, _data TEXT)");
        mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // Only the path picks the table, and no method here reads an id from the URI. A
        // single-item URI such as .../media/5 therefore reaches every row matching the selection,
        // whereas MediaStore narrows it to that row.
        return uri.getPathSegments().contains("albums") ? "albums" : "audio";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where MediaStore answers with a MIME type.
        return null;
    }

    /**
     * Writes the track's MP3 file (with its LYRICS tag when lyrics is not null) and, for a new
     * album, its art image; adds both to the library and gives the track's id.
     */
    public static long addTrack(Context context, String title, String artist, String album, String lyrics, int artColor) throws Exception {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        File dir = new File(context.getExternalFilesDir(null), "Music");
        dir.mkdirs();
        File file = new File(dir, title.replaceAll("\\W", "_") + ".mp3");
        writeSilentMp3(file);
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        if (lyrics != null) {
            tag.setField(FieldKey.LYRICS, lyrics);
        }
        audio.commit();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        Cursor albums = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Albums.ALBUM + "=?", new String[]{album}, null);
        boolean known = albums.moveToFirst();
        albums.close();
        if (!known) {
            File art = new File(dir, album.replaceAll("\\W", "_") + ".png");
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, artColor);
                }
            }
            ImageIO.write(image, "png", art);
            ContentValues albumValues = new ContentValues();
            albumValues.put(MediaStore.Audio.Albums.ALBUM, album);
            albumValues.put(MediaStore.Audio.Albums.ALBUM_ART, art.getPath());
            context.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumValues);
        }
        return ContentUris.parseId(uri);
    }

    /** Forty silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), about a second. */
    private static void writeSilentMp3(File file) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x00;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 40; i++) {
                out.write(frame);
            }
        }
    }
}
