/*
 * Controls a user-chosen music player and starts the app's own background service. The player
 * package and class name come from the default SharedPreferences. sendMediaKey picks a delivery
 * path by TYPE_CONTROL_ value: media-button key events (pressKey), an ordered command broadcast to
 * the player package (sendCommand), or a fixed command broadcast (sendFixedCMD). Key codes reach
 * the command paths through keycodeToStringCommand. ensureRunningPIMservice picks one of three
 * services by API level, notification access and a preference.
 */
package com.dorriro.plugmusic.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dorriro.plugmusic.PIMServiceForLolipop;
import com.dorriro.plugmusic.PIMServiceWithNotification;
import com.dorriro.plugmusic.PlugMusicService;
import com.dorriro.plugmusic.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PlugInMusicUtil {
    /**
     * These are the values for playerCtrl in sendMediaKey: 0 sends key events and 1 sends a
     * package command. Any other value, including 2, takes the fixed command path.
     */
    public final static int TYPE_CONTROL_KEY = 0;

    public final static int TYPE_CONTROL_CMD = 1;

    public final static int TYPE_CONTROL_FIXED_CMD = 2;

    /**
     * Suffix for sendCommand's action: for the package com.android.music the action becomes
     * com.android.music.musicservicecommand, the same action that sendFixedCMD uses.
     */
    public static final String SERVICE_COMMAND = ".musicservicecommand";

    /**
     * Extra key for the command word; stopMusicPlayer writes the same text as a literal.
     */
    public static final String CMDNAME = "command";

    public static final String CMDTOGGLEPAUSE = "togglepause";

    public static final String CMDSTOP = "stop";

    public static final String CMDPAUSE = "pause";

    public static final String CMDPREVIOUS = "previous";

    public static final String CMDNEXT = "next";

    /**
     * Opens the Uri through the ContentResolver, decodes it with default options and wraps the
     * bitmap using the context's resources. Returns null if the stream can't be opened, reading
     * fails or access is denied; these errors are only logged.
     */
    public static Drawable getDrawableFromUri(Context context, Uri uri){
        Drawable drawable = null;
        InputStream in;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in,null,options);
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            in.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException se){
            se.printStackTrace();
        }
        return drawable;
    }
    /**
     * Scans up to 200 running services for the first whose class name equals serviceName. It
     * counts as running only when restarting is 0, because a non-zero value means the service is
     * merely scheduled to restart. Returns false when nothing matches.
     */
    @SuppressWarnings("deprecation")
    public static boolean isPlugInMusicServiceRunning(Context ctx, String serviceName) {
        ActivityManager manager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(200)) {
            if (serviceName.equals(service.service.getClassName())) {
                return service.restarting == 0;
            }
        }
        return false;
    }

    /**
     * Implicit broadcast of an app-specific action carrying the key code; nothing here checks
     * whether a receiver exists.
     */
    public static void sendKeyIntent(Context ctx, int keyCode) {
        Intent intent = new Intent("com.dorriro.pluginmusic.action.BUTTON_CLICK");
        intent.putExtra("com.dorriro.pluginmusic.EXTRA_KEY_CODE", keyCode);
        ctx.sendBroadcast(intent);
    }

    /**
     * Starts one of three services unless it is already running. If SETTING_SERVICE_TYPE is true
     * or the API is below KitKat, it uses PlugMusicService. Otherwise the package must appear in
     * the enabled_notification_listeners setting: API 19 gets PIMServiceWithNotification, and for
     * example API 21 gets PIMServiceForLolipop. Without that access it shows a toast and opens the
     * listener settings instead.
     */
    public static void ensureRunningPIMservice(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean isForceToUsePlayerService = sp.getBoolean(
                PlugInMusicSettings.SETTING_SERVICE_TYPE, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isForceToUsePlayerService) {
            String notificationAccess = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
            // contains is a substring test, so any listed component whose text includes this
            // package name counts as access.
            if ((notificationAccess != null) && notificationAccess.contains(ctx.getPackageName())) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    if (!isPlugInMusicServiceRunning(ctx, PIMServiceWithNotification.class.getName())) {
                        Intent service = new Intent(ctx, PIMServiceWithNotification.class);
                        ctx.startService(service);
                    }
                } else {
                    if (!isPlugInMusicServiceRunning(ctx, PIMServiceForLolipop.class.getName())) {
                        Intent service = new Intent(ctx, PIMServiceForLolipop.class);
                        ctx.startService(service);
                    }
                }
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.noti_access_summary), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                // NEW_TASK is required because ctx may be a service or receiver rather than an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } else {
            if (!isPlugInMusicServiceRunning(ctx, PlugMusicService.class.getName())) {
                Intent service = new Intent(ctx, PlugMusicService.class);
                ctx.startService(service);
            }
        }
    }

    /**
     * True if any of up to 200 running services belongs to the package saved under
     * SETTING_PACKAGE_NAME.
     */
    public static boolean isMusicServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        Context context = ctx.getApplicationContext();
        String PIM_PKG = PreferenceManager.getDefaultSharedPreferences(context).getString(
                PlugInMusicSettings.SETTING_PACKAGE_NAME, "");
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(200)) {
            if (PIM_PKG
                    .equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when there is no launch intent, and ignores a missing activity. Adding the
     * flags again changes nothing, since getPlayerIntent already set them.
     */
    public static void startMusicPlayer(Context ctx) {
        SharedPreferences settingsPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Intent intent = getPlayerIntent(ctx, settingsPreferences);
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Sends stop through the chosen path and then always broadcasts the fixed stop too, so with
     * TYPE_CONTROL_FIXED_CMD stop goes out twice.
     */
    public static void stopMusicPlayer(Context ctx, int playerCtrl) {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP, playerCtrl, ctx);
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", CMDSTOP);
        ctx.sendBroadcast(intent);
    }

    /**
     * Key codes without a command word reach the command paths as an empty string.
     */
    public static void sendMediaKey(int keyCode, int playerCtrl, Context ctx) {
        if (playerCtrl == TYPE_CONTROL_KEY) {
            PlugInMusicUtil.pressKey(ctx.getApplicationContext(), keyCode);
        } else {
            if (playerCtrl == TYPE_CONTROL_CMD) {
                PlugInMusicUtil.sendCommand(
                        ctx.getApplicationContext(),
                        PlugInMusicUtil.keycodeToStringCommand(keyCode));
            } else {
                PlugInMusicUtil.sendFixedCMD(ctx,
                        PlugInMusicUtil.keycodeToStringCommand(keyCode));
            }
        }
    }

    /**
     * The broadcast is explicit: its component is the saved package plus the SETTING_ACTIVITY_NAME
     * class, so only a receiver registered under that exact class gets it. The default class here
     * differs from pressKey's default for the same key.
     */
    public static void sendCommand(Context ctx, String cmd) {
        SharedPreferences settingsPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String PIM_PKG = settingsPreferences.getString(
                PlugInMusicSettings.SETTING_PACKAGE_NAME, "");
        String PIM_ACTIVITY_NAME = settingsPreferences.getString(
                PlugInMusicSettings.SETTING_ACTIVITY_NAME,
                "com.android.music.player.activity.MusicPlayer");

        Intent i = new Intent(PIM_PKG + SERVICE_COMMAND);
        i.putExtra(CMDNAME, cmd);
        i.setComponent(new ComponentName(PIM_PKG, PIM_ACTIVITY_NAME));
        ctx.sendOrderedBroadcast(i, null);
    }

    public static void sendFixedCMD(Context ctx, String cmd) {
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra(CMDNAME, cmd);
        ctx.sendBroadcast(i);
    }

    /**
     * For example, KEYCODE_MEDIA_NEXT gives next; any unlisted key, such as KEYCODE_MEDIA_PAUSE,
     * gives an empty string.
     */
    public static String keycodeToStringCommand(int keycode) {
        if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            return CMDTOGGLEPAUSE;
        else if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT)
            return CMDNEXT;
        else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            return CMDPREVIOUS;
        else if (keycode == KeyEvent.KEYCODE_MEDIA_STOP)
            return CMDSTOP;
        else
            return "";
    }

    /**
     * getLaunchIntentForPackage returns null for a package that is not installed or has no
     * launcher activity, so callers must check for null.
     */
    public static Intent getPlayerIntent(Context ctx, SharedPreferences settingsPreferences) {
        String PACKAGE_NAME = settingsPreferences.getString(
                PlugInMusicSettings.SETTING_PACKAGE_NAME, "");
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME );
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    /**
     * Simulates a full button press as an ACTION_DOWN then an ACTION_UP broadcast, both aimed at
     * the saved receiver component. With no saved package it only shows a toast.
     */
    public static void pressKey(Context ctx, int keyCode) {
        SharedPreferences settingsPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String PIM_PKG = settingsPreferences.getString(
                PlugInMusicSettings.SETTING_PACKAGE_NAME, "");
        if (PIM_PKG.length() != 0) {
            String PIM_MEDIA_BUTTON_RECEIVER = settingsPreferences.getString(
                    PlugInMusicSettings.SETTING_ACTIVITY_NAME, "com.android.music.MediaButtonIntentReceiver");
            ComponentName receiver = new ComponentName(PIM_PKG, PIM_MEDIA_BUTTON_RECEIVER);
            long eventTime = SystemClock.uptimeMillis();

            // press key down
            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                    KeyEvent.ACTION_DOWN, keyCode, 0);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            downIntent.setComponent(receiver);
            ctx.sendOrderedBroadcast(downIntent, null);
            // The clock is read again after the down broadcast and the up event is stamped one
            // millisecond later, so the up event always follows the down event.
            eventTime = SystemClock.uptimeMillis();

            // press key up
            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            KeyEvent upEvent = new KeyEvent(eventTime + 1, eventTime + 1,
                    KeyEvent.ACTION_UP, keyCode, 0);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            upIntent.setComponent(receiver);
            ctx.sendOrderedBroadcast(upIntent, null);

        } else {
            Toast.makeText(ctx, ctx.getString(R.string.select_player_first), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Blocks the calling thread for the given milliseconds; an interrupt ends the wait early and
     * is only logged.
     */
    public static void generateDelay(long clickTimingMs) {
        try {
            Thread.sleep(clickTimingMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
