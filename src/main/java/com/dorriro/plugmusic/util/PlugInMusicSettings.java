/*
 * Central table of constant strings, ints and two enums, with no behaviour of its own. Some
 * SETTING_ keys name entries in the default SharedPreferences: PlugInMusicUtil reads
 * SETTING_PACKAGE_NAME, SETTING_ACTIVITY_NAME and SETTING_SERVICE_TYPE from there. The other
 * groups are intent action names, extra names and string codes for choices.
 */
package com.dorriro.plugmusic.util;

public class PlugInMusicSettings {
    public final static int TRACK_CHANGE = 90;

    /**
     * These four strings match the action and extra names of the platform's volume-change
     * broadcast, so they must keep this exact text to match what the system sends.
     */
    public final static String VOLUME_STREAM_PREV_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";
    public final static String VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
    public final static String VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public final static String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Nine labels in a fixed order; code that reaches them by index depends on both the count and
     * the order.
     */
    public static final String[] sIconNameArray = {"Settings","Play","Previous track","Next track","Default album art","Fast Foward","Rewind","Pause","Background"};

    /**
     * SETTING_PACKAGE_NAME holds the chosen player's package. SETTING_ACTIVITY_NAME holds a class
     * inside that package, which PlugInMusicUtil uses both as a command broadcast target and as a
     * media-button receiver, each with its own fallback class name. Changing any key's text makes
     * previously saved values unreachable.
     */
    public static final String SETTING_PACKAGE_NAME = "PLAYER_PACKAGE_NAME";
    public static final String SETTING_ACTIVITY_NAME = "PLAYER_ACTIVITY_NAME";
    public static final String SETTING_BG_COLOR = "BG_COLOR";
    public static final String SETTING_THEME = "THEME";
    /**
     * Theme choices are kept as strings, so compare them with equals rather than ==.
     */
    public static final String THEME_DEFAULT = "0";
    public static final String THEME_CUSTOM = "1";
    public static final String THEME_PACK = "2";
    public static final String SETTING_PAD_LOCATION = "PAD_LOCATION";
    public static final String SETTING_PAD_VISIBILITY = "PAD_VISIBILITY";
    public final static String SETTING_PAD_WIDTH = "PAD_WIDTH";
    public final static String SETTING_PAD_ENABLE = "ENABLE_PAD";
    public static final String SETTING_MODIFY_BG_COLOR = "MODYFY_BG_COLOR";
    public final static String SETTING_HIDE_CONTROLER = "HIDE_CTRL_BTNS";
    public final static String SETTING_DISABLE_FF_RW = "DISABLE_FF_AND_REWIND";
    public final static String SETTING_FORCE_START_MUSIC_PLAYER = "FORCE_START_MUSIC_PLAYER";
    public final static String THEME_PACKAGE_NAME = "THEME_PACKAGE";
    public final static String THEME_TYPE = "THEME_TYPE";
    public final static String SETTING_CLICK_DELAY = "CLICK_TIMIMING";
    /**
     * Read as a boolean by ensureRunningPIMservice; true forces the PlugMusicService path even on
     * KitKat and later.
     */
    public final static String SETTING_SERVICE_TYPE = "SERVICE_TYPE";
    public final static String SETTING_CONTROL_TYPE = "CONTOL_TYPE";
    public final static String SETTING_MUSIC_TOAST = "MUSIC_TOAST";
    public final static String SETTING_OVERRIDE_VOLUME_KEY = "VOLUME_KEY_FUNC";
    public final static String SETTING_OVERRIDE_POWER_KEY = "POWER_KEY_FUNCTION";
    public final static String SETTING_PREVENT_FORCE_CLOSE = "PREVENT_FORCE_CLOSE";
    public final static String SETTING_TIMER_TYPE = "TIMER_TYPE_ENUM";
    public final static String SETTING_TIMER_VALUE = "";
    public final static String SETTING_SQUARE_FUCN = "SQUARE_FUNCTION";
    public final static String SETTING_PLUG_IN_START = "PLUG_IN_START";
    public final static String SETTING_AUTO_VOL_CHANGE = "AUTO_VOLUME_CHANGE";
    public final static String SETTING_PLUG_OUT_FUNC = "PLUG_OUT_FUNC";
    public final static String SETTING_IN_VOLUME = "PLUG_IN_VOLUME";
    public final static String SETTING_OUT_VOLUME = "PLUG_OUT_VOLUME";
    public final static String SETTING_IN_RING_VOLUME = "PLUG_IN_RING_VOLUME";
    public final static String SETTING_IN_VOICE_VOLUME = "PLUG_IN_VOICE_VOLUME";
    public final static String SETTING_OUT_RING_VOLUME = "PLUG_OUT_RING_VOLUME";
    public final static String SETTING_OUT_VOICE_VOLUME = "PLUG_OUT_VOICE_VOLUME";
    public final static String SETTING_IN_NOTI_VOLUME = "PLUG_IN_NOTI_VOLUME";
    public final static String SETTING_OUT_NOTI_VOLUME = "PLUG_OUT_NOTI_VOLUME";
    public final static String SETTING_HIDE_FF_REWIND = "HIDE_FF_REWIND";
    public final static String LYRICS = "LYRICS";
    public final static String LYRICS_SIZE = "LYRICS_SIZE";
    public final static String RUNNING_TIMER_VALUE = "RUNNING_TIMER_VALUE";

    public final static String TIMER_STATE = "TIMER_STATE";
    /**
     * Timer intent actions; an intent filter matches on the value text, not on the constant name.
     */
    public final static String TIMER_TICK = "com.dorriro.plugmusic.intent.action.TIMER_TICK";
    public final static String TIMER_CANCEL = "com.dorriro.plugmusic.intent.action.TIMER_CANCEL";
    public final static String TIMER_START = "com.dorriro.plugmusic.intent.action.TIMER_START";
    public final static String TIMER_INTIATION = "com.dorriro.plugmusic.intent.action.TIMER_INITIAION";
    public final static String TIMER_COMPLETE = "com.dorriro.plugmusic.intent.action.TIMER_COMPLETE";
    public final static String REQUEST_TIMER_CANCEL = "com.dorriro.plugmusic.intent.action.REQUEST_TIMER_CANCEL";
    public final static String NOTIFICATION_ACCESS = "NOTIFICATION_ACCESS";
    /**
     * Extra keys made of plain words, without a package prefix.
     */
    public final static String EXTRA_TIMER_VALUE = "VALUE";
    public final static String EXTRA_TIMER_TYPE = "TYPE";
    public final static String HIDE_NOTIFICATION = "HIDE_NOTIFICATION";
    /**
     * Background choices use codes 0 to 3, while the three enable choices below reuse 0 to 2, so a
     * code means something only together with the setting it was stored under.
     */
    public final static String BACKGROUND_DEFAULT = "0";
    public final static String BACKGROUND_COLOR = "1";
    public final static String BACKGROUND_NONE = "2";
    public final static String BACKGROUND_CUSTOM = "3";

    public final static String SETTING_BACKGROUND = "BACKGROUND";
    public static final String ALWAYS_ENABLE = "0";
    public static final String ONLY_PLAYING = "1";
    public static final String DISABLE = "2";

    /**
     * Enum order fixes ordinal(); if a value is saved by ordinal, new constants belong at the end.
     */
    public enum VolumeKeyFunction {
        OFF, WHEN_SCREEN_OFF, ALWAYS
    }

    public enum TIMER_TYPE {
        NONE, TIME, MUSIC
    }
}
