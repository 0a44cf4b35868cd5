/*
 * Listens to the active music player through a RemoteController and pushes its track metadata and
 * play state to home-screen widgets, shared preferences and REPLY_MUSIC_ITEM broadcasts. Broadcast
 * receivers turn quick double volume presses and a fast screen-on then screen-off into media keys,
 * answer widget requests, and start or cancel a sleep timer. The timer counts minutes or tracks
 * and, when it ends, stops the player and mutes the music stream. Shared preferences decide which
 * receivers are registered and whether the gesture pads are shown, and onSharedPreferenceChanged
 * applies edits live. onCreate, or onStartCommand after onDestroy has set mIsNotInitiated, builds
 * widgets, controller and receivers before reading settings.
 */
package com.dorriro.plugmusic;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.RemoteController.MetadataEditor;
import android.media.RemoteController.OnClientUpdateListener;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.receiver.PlugInEventReceiver;
import com.dorriro.plugmusic.util.PlugInMusicSettings.TIMER_TYPE;
import com.dorriro.plugmusic.util.PlugInMusicSettings.VolumeKeyFunction;
import com.dorriro.plugmusic.util.PlugInMusicUtil;
import com.dorriro.plugmusic.view.DragView;
import com.dorriro.plugmusic.widget.PlugInMusicBaseWidget;
import com.dorriro.plugmusic.widget.PlugInMusicWidget;
import com.dorriro.plugmusic.widget.PlugInMusicWidget4x4;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetLarge;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetMini;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetSmall;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetWithArt;

/**
 * Implements OnClientUpdateListener so the RemoteController built in registMediaRemocon reports to
 * this object through the onClient* callbacks. Extends NotificationListenerService because the
 * platform accepts a RemoteController registration only from an enabled notification listener.
 */
@SuppressLint("NewApi")
public class PIMServiceWithNotification extends NotificationListenerService implements OnClientUpdateListener,
        OnSharedPreferenceChangeListener {

    /**
     * Action string for A2DP connection-state changes. It is one of the entries in
     * PLUG_IN_EVENT_FILTER.
     */
    public static String BLUETOOTH_CONNECTED_JB = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";

    /**
     * Created and registered in registMediaRemocon, and unregistered from AudioManager in
     * onDestroy.
     */
    private RemoteController mMediaRemoteController;

    /**
     * Actions for mVolumeReceiver, which is registered only while the VOLUME_KEY_FUNC setting is
     * not OFF.
     */
    private final String[] VOLUME_EVENT_FILTER = {
            "android.media.VOLUME_CHANGED_ACTION"
    };

    /**
     * Actions for mScreenEventReceiver. Both the power-key function and the volume-key function
     * read the screen state, so the receiver stays registered while either of them is enabled.
     */
    private final String[] SCREEN_EVENT_FILTER = {
            Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_SCREEN_ON,
    };

    /**
     * Headset, Bluetooth and SCO events handed to PlugInEventReceiver, registered once per
     * registAllReceiver call.
     */
    private final String[] PLUG_IN_EVENT_FILTER = {
            Intent.ACTION_HEADSET_PLUG,
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothAdapter.ACTION_STATE_CHANGED,
            BLUETOOTH_CONNECTED_JB,
            BluetoothDevice.ACTION_ACL_DISCONNECTED,
            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED,
            "android.media.SCO_AUDIO_STATE_CHANGED"
    };

    /**
     * Each widget field holds that type's singleton only while widgets of the type exist.
     * initWidgetInstance or REQUEST_UPDATE fills it, and WIDGET_DELETED clears it; the update
     * helpers skip null fields.
     */
    private PlugInMusicWidget mBasicWidget = null;

    private PlugInMusicWidgetWithArt mArtWidget = null;

    private PlugInMusicWidgetLarge mLargeWidget = null;

    private PlugInMusicWidgetSmall mSmallWidget = null;

    private PlugInMusicWidgetMini mMiniWidget = null;

    private PlugInMusicWidget4x4 mScreenSizeWidget = null;

    // Media Remotecontroller state
    private boolean mIsPlaying = false;

    // Music Title, artist, album
    private Music mMusicItem = null;

    // Service Gesture View
    private DragView mRightGestureView = null;
    private DragView mLeftGestureView = null;

    // plug-in event receiver
    private PlugInEventReceiver mPlugInEventReceiver = null;

    // ignore volume up, down event until music application or widget's square button action
    private boolean mIsUserChange = true;

    // if true -> screen off state
    private boolean mIsScreenOff = false;

    // if true -> quick screen off after screen on sends next key
    private boolean mPowerKeyEnable = false;

    // timer type ( TIME or MUSIC )
    private TIMER_TYPE mTimerType = null;

    // when volume up, down operation works while music is playing
    private VolumeKeyFunction mVolumefunction = null;

    // MAX CLICK DELAY
    private int mClickDelay = 200;

    // Timer
    private MusicTimer mTimer = null;

    /**
     * True only while a MUSIC-type timer runs. While it is set, each change of track title counts
     * mMusicCount down.
     */
    private boolean mIsMusicTimerEnable = false;

    /**
     * Tracks left on the music timer. When it has reached zero or less, a playback update that
     * reports playing sends a play/pause key.
     */
    private int mMusicCount = 0;

    /**
     * Artwork from the latest metadata update. It is recycled before being replaced, and
     * updateWidgets reuses it for the art-capable widgets.
     */
    private Bitmap mAlbumArt = null;

    /**
     * if this service is destroyed, then this boolean is set true. For starting widget actions and initialization
     * complete, set false.
     */
    private boolean mIsNotInitiated = true;

    // volume change event receiver
    public BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {

        // At volume 0 a down press cannot lower the volume, so the broadcast carries equal old and
        // new values. This counter lets the second such broadcast count as a press. While the
        // screen is off it is forced to 2, so every music-stream broadcast passes the gate below.
        private int zeroCount = 0;

        // Volume to put back after a double press: the value from before the first press. The net
        // volume therefore stays where it was while the track changes.
        private int settingVolume = 0;

        // Uptime of the last press that passed the gate. The next press compares against it and
        // mClickDelay to detect a double press.
        private long prevPressTime = 0;

        /**
         * Volume up, down event enable condition.
         */
        private boolean isEnableVolumeKeyOverride() {
            // Overrides apply only while the player is playing, and then only with the screen off
            // or with the ALWAYS mode set.
            return (mIsScreenOff || mVolumefunction == VolumeKeyFunction.ALWAYS) && mIsPlaying;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcast message initial value is delievered only when mVolumeReceiver is registered, so if-statement
            // blocks this method body when the initial sticky broadcast was received.
            if (isInitialStickyBroadcast()) {
                return;
            }

            // Outside the override condition the volume change is left to the system as it is.
            if (!isEnableVolumeKeyOverride()) {
                return;
            }

            // if stream type is not music stream type, return
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            // Changes to ring, alarm or other streams are ignored. A missing extra gives -1, which
            // also fails this check.
            if (streamType != AudioManager.STREAM_MUSIC) {
                return;
            }

            int prevVolume, currentVolume;

            // Both values default to -1 when the extras are absent.
            prevVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
            currentVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);

            long uptimeMillis = SystemClock.uptimeMillis();

            // NEXT KEY operation for preventing MUTE event
            if (mIsScreenOff) {
                // With the screen off even an unchanged volume, such as a down press at 0, goes
                // through as a press.
                zeroCount = 2;
            } else {
                // With the screen on, only repeated 0-to-0 broadcasts add up toward passing the
                // gate.
                if (currentVolume == 0 && prevVolume == 0) {
                    zeroCount++;
                }
            }

            // Entry needs an actual volume change or two zero broadcasts. The counter resets here
            // so that the next pair has to build up again.
            if (prevVolume != currentVolume || zeroCount > 1) {
                zeroCount = 0;

                // mIsUserChange is false right after sendMediaKeyByVolume has set the volume
                // itself, or after a screen on or off. That broadcast is swallowed and re-arms the
                // flag in the else branch.
                if (mIsUserChange) {

                    // second press within the click delay skips the track
                    if (uptimeMillis - mClickDelay <= prevPressTime) {
                        // Example with mClickDelay 200: the volume is 5 and up is pressed at 1000
                        // ms, so 5 becomes 6 and the else branch stores 5. Up is pressed again at
                        // 1150 ms, so 6 becomes 7; since 950 <= 1000 the difference +1 sends NEXT
                        // and restores 5.
                        int diffVolume = currentVolume - prevVolume;

                        // volume up operation
                        if (diffVolume > 0) {
                            sendMediaKeyByVolume(KeyEvent.KEYCODE_MEDIA_NEXT, settingVolume);
                        }
                        // volume down operation
                        else if (diffVolume < 0) {
                            sendMediaKeyByVolume(KeyEvent.KEYCODE_MEDIA_PREVIOUS, settingVolume);
                        } else {
                            // Equal values, reachable through the zero counter, send PREVIOUS and
                            // store 1 as the volume to restore.
                            sendMediaKeyByVolume(KeyEvent.KEYCODE_MEDIA_PREVIOUS, settingVolume = 1);
                        }

                    } else {
                        // First press of a possible pair. The volume from before it is stored and
                        // the check for a second press starts.
                        zeroCount = 0;
                        settingVolume = prevVolume;
                        mIsUserChange = true;
                    }

                    // Updated on both branches, so a third quick press is measured against the
                    // second.
                    prevPressTime = uptimeMillis;

                } else {
                    mIsUserChange = true;
                }
            }
        }

    };

    /**
     * Screen on/off receiver
     */
    private BroadcastReceiver mScreenEventReceiver = new BroadcastReceiver() {

        /**
         * power off time.
         */
        private long mScreenOffTime = 500;

        /**
         * power on time.
         */
        private long mScreenOnTime = 0;

        // Longest gap in ms from screen on to the following screen off that counts as a skip
        // gesture. For example, on at 10,000 ms and off at 11,200 ms gives 1,200, which is at most
        // 1,500, so NEXT is sent.
        private final long POWERKEY_TIME_GAP = 1500;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mIsScreenOff = true;
                // Clearing the flag makes the first volume broadcast after a screen change only
                // re-arm it, without acting as a press.
                mIsUserChange = false;

                // Times are taken from elapsedRealtime, which keeps running in deep sleep. They
                // are recorded only while the power-key function is on and the player is playing.
                if (mPowerKeyEnable && mIsPlaying) {
                    mScreenOffTime = SystemClock.elapsedRealtime();

                    if ((mScreenOffTime - mScreenOnTime) <= POWERKEY_TIME_GAP) {
                        // send next key event
                        PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT);
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mIsScreenOff = false;
                mIsUserChange = false;

                if (mPowerKeyEnable && mIsPlaying) {
                    // This on-time is what the next screen-off compares against.
                    mScreenOnTime = SystemClock.elapsedRealtime();
                }
            }

        }
    };

    /**
     * Used for Widget
     */
    private BroadcastReceiver mWidgetEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The widget square button runs whichever action the SQUARE_FUNCTION setting selects.
            if ("com.dorriro.pluginmusic.action.SQUARE_BUTTON_CLICK".equals(action)) {
                executeSquareFucntion();
            } else if ("com.dorriro.pluginmusic.action.REQUEST_UPDATE".equals(action)) {
                // After a restart no metadata callback may have arrived yet, so the last track
                // saved by onClientMetadataUpdate is loaded for display.
                if (mMusicItem == null) {
                    mMusicItem = Music.loadPrevMusicInfo(getApplicationContext());
                }

                int widgetType = intent.getIntExtra("WIDGET_TYPE", PlugInMusicBaseWidget.WIDGET_TYPE_BASIC);
                // May be null. updateWidgetView then looks up every placed widget of that type.
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                updateWidgets(widgetType, appWidgetIds);
            } else if ("com.dorriro.pluginmusic.action.WIDGET_DELETED".equals(action)) {
                // Releasing the singleton and nulling the field stops the bulk update paths from
                // touching that type until a REQUEST_UPDATE recreates it.
                switch (intent.getIntExtra("WIDGET_TYPE", PlugInMusicBaseWidget.WIDGET_TYPE_BASIC)) {
                    case PlugInMusicBaseWidget.WIDGET_TYPE_BASIC:
                        PlugInMusicWidget.releaseInstance();
                        mBasicWidget = null;
                        break;
                    case PlugInMusicBaseWidget.WIDGET_TYPE_ART:
                        PlugInMusicWidgetWithArt.releaseInstance();
                        mArtWidget = null;
                        break;
                    case PlugInMusicBaseWidget.WIDGET_TYPE_LARGE:
                        PlugInMusicWidgetLarge.releaseInstance();
                        mLargeWidget = null;
                        break;
                    case PlugInMusicBaseWidget.WIDGET_TYPE_SMALL:
                        PlugInMusicWidgetSmall.releaseInstance();
                        mSmallWidget = null;
                        break;
                    case PlugInMusicBaseWidget.WIDGET_TYPE_MINI:
                        PlugInMusicWidgetMini.releaseInstance();
                        mMiniWidget = null;
                        break;
                    case PlugInMusicBaseWidget.WIDGET_TYPE_SCREEN_SIZE:
                        PlugInMusicWidget4x4.releaseInstance();
                        mScreenSizeWidget = null;
                        break;
                }
            } else if ("com.dorriro.pluginmusic.action.REQUEST_MUSIC_ITEM".equals(action)) {
                // Replies with the current track. If no track is known, sendMusicItemInfo sends
                // nothing.
                sendMusicItemInfo(mMusicItem, mIsPlaying);
            } else if ("com.dorriro.plugmusic.intent.action.TIMER_INITIAION".equals(action)) {
                // Minutes or tracks, depending on TIMER_TYPE_ENUM, which startTimer reads again. A
                // missing extra gives 10.
                int timerValue = intent.getIntExtra("VALUE", 10);
                startTimer(timerValue);
                // TIMER_START tells listeners the timer began. For MUSIC mode it follows the first
                // TIMER_TICK that startTimer sends.
                Intent i = new Intent("com.dorriro.plugmusic.intent.action.TIMER_START");
                sendBroadcast(i);
            } else if ("com.dorriro.plugmusic.intent.action.REQUEST_TIMER_CANCEL".equals(action)) {
                cancelTimer();
            }

        }

    };

    @Override
    public void onClientChange(boolean clearing) {
        // do nothing
    }

    @Override
    public void onClientMetadataUpdate(MetadataEditor metadataEditor) {
        // A null editor is ignored, and the current track and artwork stay as they were.
        if (metadataEditor != null) {

            // The old bitmap is recycled before the reference is overwritten, so its memory is
            // freed now and not left waiting.
            if (this.mAlbumArt != null) {
                this.mAlbumArt.recycle();
            }

            // May be null when the player provides no artwork, and widgets receive that null.
            this.mAlbumArt = metadataEditor.getBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, null);

            // The previous title is kept to tell a new track from a repeated metadata update for
            // the same track.
            String prevTitle = null;
            if (mMusicItem != null) {
                prevTitle = mMusicItem.getTitle();
            }

            String title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
            String album = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Artist");
            String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Album");

            // Music is built from title, album, artist in that argument order, and
            // sendMusicItemInfo reads them back through the matching getters.
            mMusicItem = new Music(title, album, artist);

            updateAllWidget(mAlbumArt);
            // Saved so that a later REQUEST_UPDATE or service restart can show this track through
            // loadPrevMusicInfo.
            mMusicItem.saveMusicInfo(getApplicationContext());
            sendMusicItemInfo(mMusicItem, mIsPlaying);

            // Only a changed title counts. For example, with 3 tracks left, a title change from A
            // to B ticks to 2, while a second update that still says B does nothing.
            if (mIsMusicTimerEnable && mTimerType == TIMER_TYPE.MUSIC) {
                String curTitle = mMusicItem.getTitle();
                if (!curTitle.equals(prevTitle)) {
                    tickMusicCount();
                }
            }

        }

    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        // do nothing
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        // The old value is taken first so widgets, preferences and broadcasts run only when the
        // state actually flips.
        final boolean oldState = mIsPlaying;

        // Only PLAYSTATE_PLAYING counts as playing. Paused, buffering, stopped and the rest all
        // give false.
        mIsPlaying = (state == RemoteControlClient.PLAYSTATE_PLAYING);

        if (oldState != mIsPlaying) {
            updatePlayStateWidgets(mIsPlaying);
            setPlayState(mIsPlaying);
            sendMusicItemInfo(mMusicItem, mIsPlaying);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        final boolean oldState = mIsPlaying;

        // Same state handling as the single-argument overload; position and speed are not used.
        mIsPlaying = (state == RemoteControlClient.PLAYSTATE_PLAYING);

        if (oldState != mIsPlaying) {
            updatePlayStateWidgets(mIsPlaying);
            setPlayState(mIsPlaying);
            sendMusicItemInfo(mMusicItem, mIsPlaying);
        }

        // A music timer that is active with no tracks left pauses the player as soon as it reports
        // playing again.
        if (mIsMusicTimerEnable && mTimerType == TIMER_TYPE.MUSIC && mMusicCount <= 0) {
            if (mIsPlaying) {
                PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // do nothing
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // do nothing
    }

    /**
     * Stop music player and mute the music stream
     */
    public void stopMusicPlayer() {

        // Used by both timer kinds when they run out.
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Keys are sent only while something is playing. The stream is muted below in every case.
        if (aManager.isMusicActive()) {
            PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_STOP);
        }

        // Flags 0 sets the volume without showing the volume UI or playing a sound.
        aManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // TIMER_STATE false keeps initSettings from resuming this timer at the next start.
        saveTimerState(false);

        sendBroadcast(new Intent("com.dorriro.plugmusic.intent.action.TIMER_COMPLETE"));

        // Clearing the flag stops later track changes from counting down.
        this.mIsMusicTimerEnable = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Widgets come first so that updateAllWidget has targets. The controller comes before it
        // too, since registMediaRemocon sets mIsPlaying from AudioManager.
        initWidgetInstance();
        registMediaRemocon();
        registAllReceiver();
        mMusicItem = Music.loadPrevMusicInfo(getApplicationContext());

        // No artwork exists yet, so widgets draw the saved track without art.
        updateAllWidget(null);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.registerOnSharedPreferenceChangeListener(this);

        // initSettings may register more receivers, show the gesture pads and resume a saved
        // timer, so it runs after the listener is registered.
        initSettings(settings);

        // Cleared last, so onStartCommand does not repeat the setup that just ran.
        mIsNotInitiated = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The flag is true again after onDestroy. That case repeats the onCreate setup and also
        // pushes the current play state to the widgets.
        if (mIsNotInitiated) {
            initWidgetInstance();
            registMediaRemocon();
            registAllReceiver();
            mMusicItem = Music.loadPrevMusicInfo(getApplicationContext());

            updateAllWidget(null);
            updatePlayStateWidgets(mIsPlaying);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            settings.registerOnSharedPreferenceChangeListener(this);

            initSettings(settings);
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting the flag first makes a later onStartCommand rebuild everything.
        this.mIsNotInitiated = true;

        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // After this the onClient* callbacks no longer arrive.
        manager.unregisterRemoteController(mMediaRemoteController);

        // the saved timer (TIMER_STATE) and the pads start again with the service
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Pads are removed from the WindowManager before the receivers and the preference listener
        // are detached.
        destroyAllView();
        unRegistAllRecivers();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each preference key is handled on its own branch; keys not listed are ignored.
        if (key.equals("VOLUME_KEY_FUNC")) {
            try {
                // An unknown stored name throws. The catch then writes WHEN_SCREEN_OFF, and that
                // commit calls this listener again with a valid value, while mVolumefunction keeps
                // its old value in the meantime.
                mVolumefunction = VolumeKeyFunction.valueOf(sharedPreferences.getString("VOLUME_KEY_FUNC", "NONE"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

                Editor editor = sharedPreferences.edit();
                editor.putString("VOLUME_KEY_FUNC", VolumeKeyFunction.WHEN_SCREEN_OFF.toString());
                editor.commit();
            }

            // The screen receiver is shared with the power-key function, so it is only touched
            // here while that function is off.
            if (mVolumefunction != VolumeKeyFunction.OFF) {
                initReceiver(mVolumeReceiver, VOLUME_EVENT_FILTER);

                if (!mPowerKeyEnable) {
                    initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
                }

            } else {
                unregistReceiverWithCatcher(mVolumeReceiver);

                if (!mPowerKeyEnable) {
                    unregistReceiverWithCatcher(mScreenEventReceiver);
                }

            }

        } else if (key.equals("PAD_VISIBILITY") || key.equals("PAD_LOCATION") || key.equals("PAD_WIDTH")) {

            // Changing pad visibility, location or width removes the pads and recreates them from
            // ENABLE_PAD. "0" shows them at all times, "1" only while playing, and any other value
            // shows none.
            destroyAllView();

            String enablePadStr = sharedPreferences.getString("ENABLE_PAD", "2");

            if ("0".equals(enablePadStr)) {

                initGestureView();

            } else if ("1".equals(enablePadStr)) {

                if (this.mIsPlaying) {
                    initGestureView();
                } else {
                    destroyAllView();
                }

            }
        } else if (key.equals("ENABLE_PAD")) {
            // event view enable setting
            String enablePadStr = sharedPreferences.getString("ENABLE_PAD", "2");

            if ("0".equals(enablePadStr)) {

                initGestureView();

            } else if ("1".equals(enablePadStr)) {

                if (this.mIsPlaying) {
                    initGestureView();
                } else {
                    destroyAllView();
                }

            } else {

                destroyAllView();

            }
        } else if ("THEME_TYPE".equals(key)) {
            // Only theme "0" makes the widgets restore their default design; other values change
            // nothing here.
            String typeStr = sharedPreferences.getString("THEME_TYPE", "0");

            if ("0".equals(typeStr)) {
                updateDefaultDesign();
            }

        } else if (key.equals("CLICK_TIMIMING")) {
            // Milliseconds between two volume presses that still count as a double press. A
            // non-numeric value makes parseInt throw NumberFormatException.
            mClickDelay = Integer.parseInt(sharedPreferences.getString(key, "200"));
        } else if (key.equals("POWER_KEY_FUNCTION")) {

            // Turning the function on registers the screen receiver. Turning it off unregisters it
            // only when the volume keys are OFF as well.
            mPowerKeyEnable = sharedPreferences.getBoolean(key, false);

            if (mPowerKeyEnable) {
                initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
            } else if (mVolumefunction == VolumeKeyFunction.OFF) {
                // the volume keys still need the screen events
                unregistReceiverWithCatcher(mScreenEventReceiver);
            }
        }
    }

    /**
     * Setting initialization
     * 
     * @param sharedPreferences
     */
    private void initSettings(SharedPreferences sharedPreferences) {

        // if music player was not selected, then showing warn toast message.
        String playerPackageName = sharedPreferences.getString("PLAYER_PACKAGE_NAME", "");

        // With no player chosen, a toast asks the user to pick one first.
        if (playerPackageName.length() == 0) {
            showToast(getString(R.string.select_player_first));
        }

        // event view enable setting
        String enablePadStr = sharedPreferences.getString("ENABLE_PAD", "2");

        // Only "0" shows the pads at start. In mode "1" setPlayState shows or hides them when the
        // play state changes.
        if ("0".equals(enablePadStr)) {

            initGestureView();

        }

        // Read before the volume setting, because that branch leaves the screen receiver alone
        // while the power key needs it.
        this.mPowerKeyEnable = sharedPreferences.getBoolean("POWER_KEY_FUNCTION", false);

        // power key function
        if (mPowerKeyEnable) {
            initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
        }

        // timer type and volume key function
        try {
            // Both enums are read in one try. On a bad value the catch writes defaults, and
            // because the listener is already registered, that commit also reaches
            // onSharedPreferenceChanged.
            mTimerType = TIMER_TYPE.valueOf(sharedPreferences.getString("TIMER_TYPE_ENUM", "TIME"));
            mVolumefunction = VolumeKeyFunction.valueOf(sharedPreferences.getString("VOLUME_KEY_FUNC", "OFF"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

            Editor editor = sharedPreferences.edit();
            editor.putString("VOLUME_KEY_FUNC", VolumeKeyFunction.WHEN_SCREEN_OFF.toString());
            editor.putString("TIMER_TYPE_ENUM", "TIME");
            editor.putString("PLUG_OUT_FUNC", "NONE");
            editor.commit();
        }

        if (mVolumefunction != VolumeKeyFunction.OFF) {
            // The click delay is loaded here only when the volume keys are active. Otherwise it
            // keeps its value, 200 by default.
            String clickDelayStr = sharedPreferences.getString("CLICK_TIMIMING", "200");
            mClickDelay = Integer.parseInt(clickDelayStr);

            initReceiver(mVolumeReceiver, VOLUME_EVENT_FILTER);

            if (!mPowerKeyEnable) {
                initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
            }

        } else {
            unregistReceiverWithCatcher(mVolumeReceiver);

            if (!mPowerKeyEnable) {
                unregistReceiverWithCatcher(mScreenEventReceiver);
            }

        }

        // Resumes a timer that was running when the service stopped, using the saved remaining
        // value. For example, a TIME timer with 4 min 30 s left was saved as 4 and restarts with 4
        // minutes.
        boolean timerState = sharedPreferences.getBoolean("TIMER_STATE", false);
        if (timerState) {
            int timerValue = sharedPreferences.getInt("RUNNING_TIMER_VALUE", 0);
            startTimer(timerValue);
        }
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Initial BroadcastReceiver
     * 
     * @param receiver
     * @param filters
     */
    private void initReceiver(BroadcastReceiver receiver, String[] filters) {
        // All actions go into one filter, so one receiver handles all of them.
        IntentFilter f = new IntentFilter();
        for (String filter : filters) {
            f.addAction(filter);
        }

        // register; a receiver registered twice gets each broadcast twice
        unregistReceiverWithCatcher(receiver);
        registerReceiver(receiver, f);
    }

    /**
     * Unregist broadcast receiver. ignore 'not register' exception.
     * 
     * @param receiver
     */
    private void unregistReceiverWithCatcher(BroadcastReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Swallowing it lets callers unregister without tracking registration state.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Sends Key intent in order to control music with volume up or down key opration.
     */
    private void sendMediaKeyByVolume(int keyCode, int settingVolume) {

        // The media key goes out first, and then the volume is reset.
        PlugInMusicUtil.sendKeyIntent(getApplicationContext(), keyCode);

        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Puts back the volume stored at the first press, undoing the two presses. FLAG_PLAY_SOUND
        // plays the volume-change sound.
        aManager.setStreamVolume(AudioManager.STREAM_MUSIC, settingVolume, AudioManager.FLAG_PLAY_SOUND);

        // The setStreamVolume call above raises a volume broadcast of its own. This flag makes
        // mVolumeReceiver treat that broadcast as non-user and only re-arm.
        mIsUserChange = false;
    }

    public void startTimer(int value) {

        // Saved first, so a restart during the timer resumes it through initSettings.
        saveTimerState(true);

        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // The type is re-read at each start. A bad stored value keeps the previous mTimerType.
            mTimerType = TIMER_TYPE.valueOf(data.getString("TIMER_TYPE_ENUM", "TIME"));

        } catch (IllegalArgumentException e) {
            // keep previous timer type
        }

        // A running countdown is cancelled first, so no more than one MusicTimer ticks at once.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // run time or music count timer
        switch (mTimerType) {
            case TIME:
                // Minutes to milliseconds with one tick per second. For example, 10 gives 600,000
                // ms and about 600 ticks.
                mTimer = new MusicTimer(value * 60 * 1000, 1000L);
                mTimer.start();
                this.mMusicCount = 0;
                this.mIsMusicTimerEnable = false;
                break;

            case MUSIC:
                // MUSIC mode counts tracks and not time. The first tick broadcast shows the
                // starting count at once.
                this.mIsMusicTimerEnable = true;
                this.mMusicCount = value;
                broadcastTimerInfo(
                        getString(R.string.timer_type_music),
                        getString(R.string.timer_type_music) + " : " + mMusicCount,
                        (long) mMusicCount);

                break;

        }

        // If nothing is playing, the player is started so the timer has something to stop.
        if (!this.mIsPlaying) {
            PlugInMusicUtil.startMusicPlayer(getApplicationContext());
        }

    }

    public void cancelTimer() {
        // Cancelling a TIME countdown keeps onFinish from running, so playback continues and the
        // volume is left as it is.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        this.mIsMusicTimerEnable = false;
        this.mMusicCount = 0;

        // TIMER_STATE false keeps a restart from resuming the cancelled timer.
        saveTimerState(false);
        Toast.makeText(getApplicationContext(), "Timer canceled", Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent("com.dorriro.plugmusic.intent.action.TIMER_CANCEL"));
    }

    private void tickMusicCount() {

        // For example, 2 becomes 1, which is broadcast and saved; 1 becomes 0, which stops the
        // player.
        mMusicCount--;

        if (mMusicCount > 0) {
            broadcastTimerInfo(
                    getString(R.string.timer_type_music),
                    getString(R.string.timer_type_music) + " : " + mMusicCount,
                    (long) mMusicCount);
            saveTimerValue(mMusicCount);
        } else {
            stopMusicPlayer();
        }
    }

    private void broadcastTimerInfo(String type, String value, Long time) {
        // Listeners receive TYPE and VALUE as display strings.
        Intent i = new Intent("com.dorriro.plugmusic.intent.action.TIMER_TICK");
        i.putExtra("TYPE", type);
        i.putExtra("VALUE", value);
        sendBroadcast(i);
    }

    /**
     * One-second countdown for TIME mode. Each tick broadcasts the remaining time, and when it
     * finishes, stopMusicPlayer runs.
     */
    private class MusicTimer extends CountDownTimer {

        public MusicTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            broadcastTimerInfo(
                    getString(R.string.timer_type_time),
                    getString(R.string.timer_type_time) + " : " + getTime(millisUntilFinished),
                    millisUntilFinished);
            // Saves whole minutes left, rounded down. For example, 269,000 ms gives 4, so a
            // restart loses the partial minute.
            saveTimerValue((int) (millisUntilFinished / (1000 * 60)));
        }

        @Override
        public void onFinish() {
            stopMusicPlayer();
            // Nulled so cancelTimer and onDestroy do not cancel a countdown that already finished.
            mTimer = null;
        }

        /**
         * Return converted String format of remain time.
         */
        private String getTime(long millis) {

            String hour = "";
            // Example: 3,725,000 ms is 3,725 s, which gives hour 1, minutes (3,725 - 3,600) / 60 =
            // 2 and seconds 5, so "1:02:05". Under an hour the hour part is empty, so 65,000 ms
            // gives "01:05".
            int hourInInt = (int) (millis / 1000 / 3600);
            if (hourInInt > 0) {
                hour = String.format("%01d:", hourInInt);
            }

            int min = (int) (millis / 1000 - hourInInt * 3600) / 60;
            int sec = (int) (millis / 1000) % 60;

            return hour + String.format("%02d", min) + ":" + String.format("%02d", sec);
        }
    }

    /**
     * setting running timer in Preferences with 'boolean'
     */
    private boolean saveTimerState(boolean timerState) {

        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putBoolean("TIMER_STATE", timerState);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * setting running timer value in Preferences.
     */
    private boolean saveTimerValue(int timerValue) {

        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();
        // Holds minutes for TIME timers and tracks for MUSIC timers. initSettings passes it back
        // to startTimer.
        editor.putInt("RUNNING_TIMER_VALUE", timerValue);
        return editor.commit();
    }

    /**
     * Activates gesture views.
     */
    private void initGestureView() {
        // The two pads are created and removed together, so checking the right one alone stops a
        // second set being added.
        if (this.mRightGestureView == null) {

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The default display height is passed to both pads for their layout.
            int height = size.y;

            this.mRightGestureView = new DragView(getApplicationContext(), DragView.TYPE_RIGHT_PAD);
            mRightGestureView.initDragView(height, wm);

            this.mLeftGestureView = new DragView(getApplicationContext(), DragView.TYPE_LEFT_PAD);
            mLeftGestureView.initDragView(height, wm);
        }
    }

    /**
     * Destroy all gesture views.
     */
    private void destroyAllView() {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Each view is removed only if present, so calling this when no pads are shown does
        // nothing.
        if (this.mLeftGestureView != null) {

            wm.removeView(this.mLeftGestureView);

            this.mLeftGestureView = null;
        }

        if (this.mRightGestureView != null) {

            wm.removeView(this.mRightGestureView);

            this.mRightGestureView = null;
        }

    }

    /**
     * Updates default design for all widgets.
     */
    private void updateDefaultDesign() {
        // Only widget types that currently exist are told to restore their theme.
        if (mArtWidget != null) {
            mArtWidget.notifyRestoreTheme(getApplicationContext(), null);
        }

        if (mBasicWidget != null) {
            mBasicWidget.notifyRestoreTheme(getApplicationContext(), null);
        }

        if (mLargeWidget != null) {
            mLargeWidget.notifyRestoreTheme(getApplicationContext(), null);
        }

        if (mSmallWidget != null) {
            mSmallWidget.notifyRestoreTheme(getApplicationContext(), null);
        }

        if (mMiniWidget != null) {
            mMiniWidget.notifyRestoreTheme(getApplicationContext(), null);
        }

        if (mScreenSizeWidget != null) {
            mScreenSizeWidget.notifyRestoreTheme(getApplicationContext(), null);
        }

    }

    /**
     * Updates all widgets
     * 
     * @param albumArt
     */
    private void updateAllWidget(Bitmap albumArt) {
        // Basic and mini widgets use the overload without artwork, and the other four receive
        // albumArt. Null ids make each call look up all placed widgets of its type.
        updateWidgetView(mBasicWidget, mIsPlaying, mMusicItem, null);
        updateWidgetView(mMiniWidget, mIsPlaying, mMusicItem, null);

        updateWidgetView(mArtWidget, mIsPlaying, mMusicItem, albumArt, null);
        updateWidgetView(mSmallWidget, mIsPlaying, mMusicItem, albumArt, null);
        updateWidgetView(mLargeWidget, mIsPlaying, mMusicItem, albumArt, null);
        updateWidgetView(mScreenSizeWidget, mIsPlaying, mMusicItem, albumArt, null);
    }

    /**
     * Setting play state for other preferences.
     * 
     * @param isPlaying
     */
    private boolean setPlayState(boolean isPlaying) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The pads follow play state only in ENABLE_PAD mode "1".
        String enablePadStr = preferences.getString("ENABLE_PAD", "2");
        if ("1".equals(enablePadStr)) {
            if (isPlaying) {
                initGestureView();
            } else {
                destroyAllView();
            }
        }

        Editor editor = preferences.edit();
        // The play state is stored under "isPlaying" for readers outside this service; the
        // returned value is commit's result.
        editor.putBoolean("isPlaying", isPlaying);
        return editor.commit();
    }

    /**
     * Gets widget id list
     * 
     * @param componentName
     */
    private int[] getWidgetIds(ComponentName componentName) {

        // Returns the ids of all placed widgets for that provider component.
        AppWidgetManager wm = AppWidgetManager.getInstance(getApplicationContext());
        return wm.getAppWidgetIds(componentName);
    }

    /**
     * Updates Widget.
     * 
     * @param widget
     * @param isPlaying
     * @param music
     * @param bitmap
     * @param appWidgetIds
     */
    private boolean updateWidgetView(PlugInMusicBaseWidget widget, boolean isPlaying, Music music, Bitmap bitmap,
            int[] appWidgetIds) {
        if (widget != null) {

            // Without ids from a request, every placed widget of this type is updated.
            if (appWidgetIds == null) {
                appWidgetIds = getWidgetIds(widget.getComponentName());
            }

            // With no widgets placed, no RemoteViews are built. The method returns true in every
            // case.
            if (appWidgetIds.length > 0) {
                RemoteViews rv = widget.updateMusicInfo(getApplicationContext(), isPlaying, music, bitmap);
                widget.updateWidgeView(getApplicationContext(), rv, appWidgetIds);
            }
        }
        return true;
    }

    /**
     * Updates widget.
     * 
     * @param widget
     * @param isPlaying
     * @param music
     * @param appWidgetIds
     */
    private boolean updateWidgetView(PlugInMusicBaseWidget widget, boolean isPlaying, Music music, int[] appWidgetIds) {
        if (widget != null) {

            if (appWidgetIds == null) {
                appWidgetIds = getWidgetIds(widget.getComponentName());
            }

            if (appWidgetIds.length > 0) {
                RemoteViews rv = widget.updateMusicInfo(getApplicationContext(), isPlaying, music);
                widget.updateWidgeView(getApplicationContext(), rv, appWidgetIds);
            }
        }

        return true;
    }

    /**
     * Updates play state for all widgets.
     * 
     * @param isPlaying
     */
    private void updatePlayStateWidgets(boolean isPlaying) {

        // Null widget fields are skipped, so deleted or never-placed types get no update.
        Context context = getApplicationContext();

        if (mArtWidget != null) {
            mArtWidget.notifyPlayStateChange(context, isPlaying, null);
        }

        if (mBasicWidget != null) {
            mBasicWidget.notifyPlayStateChange(context, isPlaying, null);
        }

        if (mLargeWidget != null) {
            mLargeWidget.notifyPlayStateChange(context, isPlaying, null);
        }

        if (mSmallWidget != null) {
            mSmallWidget.notifyPlayStateChange(context, isPlaying, null);
        }

        if (mMiniWidget != null) {
            mMiniWidget.notifyPlayStateChange(context, isPlaying, null);
        }

        if (mScreenSizeWidget != null) {
            mScreenSizeWidget.notifyPlayStateChange(context, isPlaying, null);
        }

    }

    /**
     * Registration remote controller object requied for listening player's music information.
     */
    private boolean registMediaRemocon() {

        // create remote controller object
        this.mMediaRemoteController = new RemoteController(getApplicationContext(), this);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The requested artwork size is a square whose side is the screen height in pixels.
        this.mMediaRemoteController.setArtworkConfiguration(dm.heightPixels, dm.heightPixels);

        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // No playback callback has come yet, so the starting state comes from whether any music
        // stream is active.
        this.mIsPlaying = aManager.isMusicActive();

        // Returns whether AudioManager accepted the controller.
        return aManager.registerRemoteController(this.mMediaRemoteController);
    }

    private boolean hasInstances(ComponentName componentName) {
        AppWidgetManager wm = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = wm.getAppWidgetIds(componentName);
        // True when at least one widget of the given provider is placed.
        return (appWidgetIds.length > 0);
    }

    /**
     * widget instance initialization.
     */
    private void initWidgetInstance() {

        // Only types with placed widgets get a singleton here. Others stay null until a
        // REQUEST_UPDATE for that type arrives.
        if (this.hasInstances(PlugInMusicWidgetWithArt.sComponentName)) {
            this.mArtWidget = PlugInMusicWidgetWithArt.getInstance();
        }

        if (this.hasInstances(PlugInMusicWidget.sComponentName)) {
            this.mBasicWidget = PlugInMusicWidget.getInstance();
        }

        if (this.hasInstances(PlugInMusicWidgetLarge.sComponentName)) {
            this.mLargeWidget = PlugInMusicWidgetLarge.getInstance();
        }

        if (this.hasInstances(PlugInMusicWidgetSmall.sComponentName)) {
            this.mSmallWidget = PlugInMusicWidgetSmall.getInstance();
        }

        if (this.hasInstances(PlugInMusicWidgetMini.sComponentName)) {
            this.mMiniWidget = PlugInMusicWidgetMini.getInstance();
        }

        if (this.hasInstances(PlugInMusicWidget4x4.sComponentName)) {
            this.mScreenSizeWidget = PlugInMusicWidget4x4.getInstance();
        }
    }

    /**
     * Updates accurate widget with information of current music Instances are created at this request processing, if
     * it does not exists.
     * 
     * @param widgetType
     * @param appWidgetIds
     */
    private void updateWidgets(int widgetType, int[] appWidgetIds) {

        // The singleton is created on demand, then only the requested ids are updated. The
        // art-capable types get the cached mAlbumArt, and an unknown type does nothing.
        switch (widgetType) {
            case PlugInMusicBaseWidget.WIDGET_TYPE_BASIC:
                if (this.mBasicWidget == null) {
                    this.mBasicWidget = PlugInMusicWidget.getInstance();
                }
                updateWidgetView(this.mBasicWidget, this.mIsPlaying, this.mMusicItem, appWidgetIds);
                break;

            case PlugInMusicBaseWidget.WIDGET_TYPE_ART:
                if (this.mArtWidget == null) {
                    this.mArtWidget = PlugInMusicWidgetWithArt.getInstance();
                }
                updateWidgetView(this.mArtWidget, this.mIsPlaying, this.mMusicItem, this.mAlbumArt, appWidgetIds);
                break;

            case PlugInMusicBaseWidget.WIDGET_TYPE_LARGE:
                if (this.mLargeWidget == null) {
                    this.mLargeWidget = PlugInMusicWidgetLarge.getInstance();
                }
                updateWidgetView(this.mLargeWidget, this.mIsPlaying, this.mMusicItem, this.mAlbumArt, appWidgetIds);
                break;

            case PlugInMusicBaseWidget.WIDGET_TYPE_SMALL:
                if (this.mSmallWidget == null) {
                    this.mSmallWidget = PlugInMusicWidgetSmall.getInstance();
                }
                updateWidgetView(this.mSmallWidget, this.mIsPlaying, this.mMusicItem, this.mAlbumArt, appWidgetIds);
                break;

            case PlugInMusicBaseWidget.WIDGET_TYPE_MINI:
                if (this.mMiniWidget == null) {
                    this.mMiniWidget = PlugInMusicWidgetMini.getInstance();
                }
                updateWidgetView(this.mMiniWidget, this.mIsPlaying, this.mMusicItem, appWidgetIds);
                break;

            case PlugInMusicBaseWidget.WIDGET_TYPE_SCREEN_SIZE:
                if (this.mScreenSizeWidget == null) {
                    this.mScreenSizeWidget = PlugInMusicWidget4x4.getInstance();
                }
                updateWidgetView(this.mScreenSizeWidget, this.mIsPlaying, this.mMusicItem, this.mAlbumArt,
                        appWidgetIds);
                break;
        }
    }

    /**
     * Registration for listening requied events.
     */
    private void registAllReceiver() {
        // Widget and timer actions go to mWidgetEventReceiver.
        IntentFilter filter = new IntentFilter("com.dorriro.pluginmusic.action.SQUARE_BUTTON_CLICK");
        filter.addAction("com.dorriro.pluginmusic.action.REQUEST_UPDATE");
        filter.addAction("com.dorriro.pluginmusic.action.WIDGET_DELETED");
        filter.addAction("com.dorriro.pluginmusic.action.REQUEST_MUSIC_ITEM");
        filter.addAction("com.dorriro.plugmusic.intent.action.TIMER_INITIAION");
        filter.addAction("com.dorriro.plugmusic.intent.action.REQUEST_TIMER_CANCEL");

        registerReceiver(mWidgetEventReceiver, filter);

        // A fresh PlugInEventReceiver is created on each call and registered through initReceiver.
        mPlugInEventReceiver = new PlugInEventReceiver();
        initReceiver(mPlugInEventReceiver, PLUG_IN_EVENT_FILTER);

        // external storage
        IntentFilter mountFilter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mountFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unregistration for listening requied events.
     */
    private void unRegistAllRecivers() {

        // The first three receivers may or may not be registered, so they go through the catcher.
        unregistReceiverWithCatcher(mPlugInEventReceiver);

        unregistReceiverWithCatcher(mScreenEventReceiver);

        unregistReceiverWithCatcher(mVolumeReceiver);

        // The widget receiver is unregistered directly, since registAllReceiver always registers
        // it.
        unregisterReceiver(mWidgetEventReceiver);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Executes square button function for all widget 'setting' option.
     */
    private void executeSquareFucntion() {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // "1" opens the tab activity, "2" starts the player, and "3" flips the play state locally
        // without sending a media key. Any other value does nothing.
        String keyFunction = preferences.getString("SQUARE_FUNCTION", "1");

        if ("1".equals(keyFunction)) {
            Intent i = new Intent(this, PIMTabFragmentActivity.class);
            // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP reuses
            // the activity if it is already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(i);
        } else if ("2".equals(keyFunction)) {
            PlugInMusicUtil.startMusicPlayer(context);
        } else if ("3".equals(keyFunction)) {
            // Only the widgets, pads and stored state change here; the player itself is not told.
            mIsPlaying = !mIsPlaying;

            updatePlayStateWidgets(mIsPlaying);
            setPlayState(mIsPlaying);
        }
    }

    private void sendMusicItemInfo(Music item, boolean isPlaying) {

        // With no known track, nothing is broadcast. Otherwise listeners receive title, album,
        // artist and the play flag in one REPLY_MUSIC_ITEM intent.
        if (item != null) {
            Intent i = new Intent("com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM");
            i.putExtra("title", item.getTitle());
            i.putExtra("album", item.getAlbum());
            i.putExtra("artist", item.getArtist());
            i.putExtra("isPlaying", isPlaying);
            sendBroadcast(i);
        }

    }

}
