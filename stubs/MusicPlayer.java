/*
 * Keeps a playlist, an index, a playing flag and a position. Keys and commands change them, and
 * track changes and play-state changes are pushed out through reportTrack and reportState; the
 * first setPlaying also reports the current track.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the music player app the user picks: installed with a media-button receiver and a
 * launcher activity, it plays, pauses, skips and stops its playlist on the media keys and the
 * command broadcasts the app sends, and reports every change as a media session (what
 * PIMServiceForLolipop follows) and as its metachanged / playstatechanged broadcasts (what
 * PlugMusicService follows).
 */
public class MusicPlayer {
    public static final String PACKAGE = "stub.music.player";
    public static final String LABEL = "Stand-in player";

    public static class Track {
        public final long id;
        public final String title;
        public final String artist;
        public final String album;

        Track(long id, String title, String artist, String album) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
        }
    }

    private final Context mContext;
    private final List<Track> mPlaylist = new ArrayList<>();
    private final MediaController mController;
    private int mIndex = 0;
    private boolean mPlaying = false;
    private long mPosition = 0;
    private boolean mLoaded = false;
    /** Every key and command the player was given, in order. */
    public final List<String> heard = new ArrayList<>();

    /** Named by the app's stored PLAYER_ACTIVITY_NAME; takes the media keys and commands. */
    public class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Robolectric hands one pending result to both of pressKey's ordered broadcasts
            // (down and up) and would finish it twice: finish it here, once.
            PendingResult result = goAsync();
            if (result != null) {
                result.finish();
            }
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    key(event.getKeyCode());
                }
            } else {
                command(intent.getStringExtra("command"));
            }
        }
    }

    public MusicPlayer(Context context) {
        mContext = context;
        PackageManager pm = context.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = LABEL;
        shadowOf(pm).installPackage(info);
        ComponentName receiver = new ComponentName(PACKAGE, MediaButtonReceiver.class.getName());
        ActivityInfo receiverInfo = shadowOf(pm).addReceiverIfNotPresent(receiver);
        receiverInfo.nonLocalizedLabel = LABEL;
        shadowOf(pm).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".PlayerActivity");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, main);

        IntentFilter commands = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        commands.addAction(PACKAGE + ".musicservicecommand");
        commands.addAction("com.android.music.musicservicecommand");
        context.registerReceiver(new MediaButtonReceiver(), commands);

        MediaSession session = new MediaSession(context, PACKAGE);
        mController = new MediaController(context, session.getSessionToken());
        shadowOf(mController).setPackageName(PACKAGE);
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(mController);
    }

    /** Adds a track to the playlist, with its file and art in the media library. */
    public Track add(String title, String artist, String album, String lyrics, int artColor) throws Exception {
        long id = MediaLibrary.addTrack(mContext, title, artist, album, lyrics, artColor);
        Track track = new Track(id, title, artist, album);
        mPlaylist.add(track);
        return track;
    }

    public Track current() {
        return mPlaylist.get(mIndex);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long position() {
        return mPosition;
    }

    /** A key as the player takes it, from the app or from its own screen. */
    public void key(int keyCode) {
        heard.add(KeyEvent.keyCodeToString(keyCode));
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                setPlaying(!mPlaying);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                setPlaying(true);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                setPlaying(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stop();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                skip(1);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                skip(-1);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Position moves only on these two keys, on stop and on skips. It does not advance
                // during playback as a real player's does, and these two keys report no new state.
                mPosition = Math.max(0, mPosition - 10000);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                mPosition += 10000;
                break;
        }
    }

    void command(String command) {
        heard.add(command);
        if ("togglepause".equals(command)) {
            setPlaying(!mPlaying);
        } else if ("pause".equals(command)) {
            setPlaying(false);
        } else if ("play".equals(command)) {
            setPlaying(true);
        } else if ("stop".equals(command)) {
            stop();
        } else if ("next".equals(command)) {
            skip(1);
        } else if ("previous".equals(command)) {
            skip(-1);
        }
    }

    public void setPlaying(boolean playing) {
        if (!mLoaded) {
            reportTrack();
        }
        if (mPlaying != playing) {
            mPlaying = playing;
            shadowOf((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(playing);
            reportState();
        }
    }

    private void stop() {
        mPosition = 0;
        setPlaying(false);
    }

    private void skip(int step) {
        // Skipping wraps around: with three tracks, next from the third goes to the first and
        // previous from the first goes to the third. A skip reports the new track but no new
        // playback state.
        mIndex = (mIndex + step + mPlaylist.size()) % mPlaylist.size();
        mPosition = 0;
        reportTrack();
    }

    /** The current track as the player's media session metadata and metachanged broadcast. */
    public void reportTrack() {
        mLoaded = true;
        Track track = current();
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, track.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album);
        Cursor art = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums.ALBUM + "=?", new String[]{track.album}, null);
        if (art.moveToFirst()) {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeFile(art.getString(0)));
        }
        art.close();
        MediaMetadata built = metadata.build();
        shadowOf(mController).setMetadata(built);
        shadowOf(mController).executeOnMetadataChanged(built);
        mContext.sendBroadcast(stateIntent(".metachanged"));
    }

    private void reportState() {
        PlaybackState state = new PlaybackState.Builder()
                .setState(mPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, mPosition, 1f).build();
        shadowOf(mController).setPlaybackState(state);
        shadowOf(mController).executeOnPlaybackStateChanged(state);
        mContext.sendBroadcast(stateIntent(".playstatechanged"));
    }

    private Intent stateIntent(String suffix) {
        Track track = current();
        return new Intent(PACKAGE + suffix).putExtra("id", track.id).putExtra("track", track.title)
                .putExtra("artist", track.artist).putExtra("album", track.album).putExtra("playing", mPlaying);
    }
}
