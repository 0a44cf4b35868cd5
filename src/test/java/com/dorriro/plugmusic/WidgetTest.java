/*
 * Checks the home-screen widgets against the app's stored settings. Each test places widgets
 * through Phone and changes preferences. It then sends the app's BACKGROUND_CHANGE or
 * REQUEST_UPDATE broadcast, or simply rereads the views, to see the result. Covered are the
 * configure activity's accept-or-settings choice, hidden buttons and backgrounds, custom and
 * theme-pack button images, the mini widget's square button, and the broadcast sent when the last
 * basic widget goes. Most tests launch the app and start playback first, relying on the player
 * WithMusic stores.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;
import com.dorriro.plugmusic.activity.WidgetConfigureActivity;
import com.dorriro.plugmusic.fragment.SettingFragment;
import com.dorriro.plugmusic.widget.PlugInMusicWidget;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetLarge;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetMini;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.MusicPlayer;
import stubs.ThemePacks;

/** The widgets. */
public class WidgetTest extends WithMusic {

    private ActivityController<WidgetConfigureActivity> configure(int id) {
        // setup() runs the activity from create through to visible, so by the time it returns the
        // activity has already chosen whether to finish.
        return Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
    }

    @Test
    public void configureAcceptsAtOnceWithAPlayerElseShowsTheSettings() {
        // With the player stored by WithMusic there is nothing to configure, so the activity
        // finishes at once with RESULT_OK and hands back the same widget id, here 5.
        WidgetConfigureActivity ready = configure(5).get();
        assertTrue(ready.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ready).getResultCode());
        assertEquals(5, shadowOf(ready).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Without a stored player the activity stays open on the settings fragment, and its result
        // stays RESULT_CANCELED until the user leaves.
        prefs.edit().remove("PLAYER_PACKAGE_NAME").commit();
        WidgetConfigureActivity setup = configure(6).get();
        assertFalse(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.plug_tab_container) instanceof SettingFragment);
        // Two back presses are made before the activity is checked as finishing, and after them
        // its result is RESULT_OK.
        setup.onBackPressed();
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    @Test
    public void hiddenButtonsAndBackgroundsFollowTheSettings() throws Exception {
        launch();
        play();
        // BACKGROUND is a string choice: "2" removes the background view altogether (GONE), while
        // HIDE_FF_REWIND keeps the seek buttons' space by making them INVISIBLE.
        prefs.edit().putBoolean("HIDE_FF_REWIND", true).putString("BACKGROUND", "2").commit();
        int large = phone.placeWidget(PlugInMusicWidgetLarge.class, R.layout.plug_in_music_widget_4x2_n);
        View view = phone.widgetView(large);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_btn_rewind).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_btn_forward).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_image_bg).getVisibility());

        // BACKGROUND "1" reads BG_COLOR as hex ARGB: "80ff0000" becomes 0x80ff0000, red at half
        // alpha. HIDE_CTRL_BTNS hides the whole controller frame.
        prefs.edit().putBoolean("HIDE_CTRL_BTNS", true).putString("BACKGROUND", "1").putString("BG_COLOR", "80ff0000").commit();
        int basic = phone.placeWidget(PlugInMusicWidget.class, R.layout.plug_in_widget_layout_n);
        view = phone.widgetView(basic);
        assertEquals(View.GONE, view.findViewById(R.id.widget_frame_controller).getVisibility());
        assertEquals(0x80ff0000, ((ColorDrawable) view.findViewById(R.id.widget_image_bg).getBackground()).getColor());

        // An unparsable colour is only reported once the next BACKGROUND_CHANGE broadcast makes
        // the widget reread it, as a warning toast.
        prefs.edit().putString("BG_COLOR", "nonsense").commit();
        phone.app.sendBroadcast(new Intent("com.dorriro.pluginmusic.intent.action.BACKGROUND_CHANGE"));
        phone.settle();
        assertEquals(phone.app.getString(R.string.warning_color), ShadowToast.getTextOfLatestToast());

        // "3" draws the image whose URI is stored under "Background", a separate key from
        // BACKGROUND. A resource URI is used so Robolectric can tell which drawable it came from.
        prefs.edit().putString("BACKGROUND", "3").putString("Background", "android.resource://com.dorriro.plugmusic/drawable/music").commit();
        phone.app.sendBroadcast(new Intent("com.dorriro.pluginmusic.intent.action.BACKGROUND_CHANGE"));
        phone.settle();
        ImageView background = phone.widgetView(basic).findViewById(R.id.widget_image_bg);
        assertEquals(R.drawable.music, shadowOf(background.getDrawable()).getCreatedFromResId());
        // "0" falls back to opaque black, 0xff000000.
        prefs.edit().putString("BACKGROUND", "0").commit();
        phone.app.sendBroadcast(new Intent("com.dorriro.pluginmusic.intent.action.BACKGROUND_CHANGE"));
        phone.settle();
        background = phone.widgetView(basic).findViewById(R.id.widget_image_bg);
        assertEquals(0xff000000, ((ColorDrawable) background.getBackground()).getColor());

        // a theme pack without a background image leaves the background as it is
        prefs.edit().putString("THEME_TYPE", "2").putString("THEME_PACKAGE", phone.app.getPackageName()).commit();
        phone.app.sendBroadcast(new Intent("com.dorriro.pluginmusic.intent.action.BACKGROUND_CHANGE"));
        // The tick's VALUE is shown after "Remaining ", so "Time : 01:00" appears with two spaces
        // in the widget.
        phone.app.sendBroadcast(new Intent("com.dorriro.plugmusic.intent.action.TIMER_TICK").putExtra("VALUE", "Time : 01:00"));
        player.setPlaying(false);
        phone.settle();
        // the home screen builds the widget anew from the views it keeps: the track is still there
        shadowOf(AppWidgetManager.getInstance(phone.app)).reconstructWidgetViewAsIfPhoneWasRotated(basic);
        // The visible text starts with the title and then the artist, each on its own line, even
        // though playback is now paused.
        assertTrue(widgetText(basic), widgetText(basic).startsWith("Morning Walk\nThe Stand-ins"));
        assertTrue(widgetText(basic).contains("Remaining  Time : 01:00"));
        background = phone.widgetView(basic).findViewById(R.id.widget_image_bg);
        assertEquals(0xff000000, ((ColorDrawable) background.getBackground()).getColor());
    }

    @Test
    public void customIconsAndThemePacksDrawTheButtons() throws Exception {
        launch();
        play();
        // an image picked for "Next track" (the picker's URI; here one Robolectric can draw)
        prefs.edit().putString("THEME_TYPE", "1")
                .putString("Next track", "android.resource://com.dorriro.plugmusic/drawable/icon_osd_pause").commit();
        // THEME_TYPE "1" makes each button look up a picked image URI stored under its label, here
        // "Next track". A button with nothing stored, like previous, keeps the app's default icon.
        int custom = phone.placeWidget(PlugInMusicWidgetLarge.class, R.layout.plug_in_music_widget_4x2_n);
        ImageView next = phone.widgetView(custom).findViewById(R.id.widget_btn_next);
        assertEquals(R.drawable.icon_osd_pause, shadowOf(next.getDrawable()).getCreatedFromResId());
        ImageView prev = phone.widgetView(custom).findViewById(R.id.widget_btn_prev);
        assertEquals(R.drawable.icon_osd_prev, shadowOf(prev.getDrawable()).getCreatedFromResId());

        // The first package ThemePacks installs is used as the theme pack.
        String pack = ThemePacks.install(phone.app).get(0);
        prefs.edit().putString("THEME_TYPE", "2").putString("THEME_PACKAGE", pack).commit();
        // REQUEST_UPDATE asks for a redraw of the listed ids for the given widget type. This file
        // sends 18 with the large size and 20 with the mini.
        phone.app.sendBroadcast(new Intent("com.dorriro.pluginmusic.action.REQUEST_UPDATE")
                .putExtra("WIDGET_TYPE", 18).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{custom}));
        phone.settle();
        ImageView pause = phone.widgetView(custom).findViewById(R.id.widget_btn_play);
        // the green pack's pause button is light green
        assertEquals(0xffa5d6a7, ((BitmapDrawable) pause.getDrawable()).getBitmap().getPixel(24, 4));

        // This is read back without any update broadcast. Previous only ever showed the default
        // icon, so the check holds whether or not the widget redrew.
        prefs.edit().putString("THEME_TYPE", "0").commit();
        prev = phone.widgetView(custom).findViewById(R.id.widget_btn_prev);
        assertEquals(R.drawable.icon_osd_prev, shadowOf(prev.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void squareButtonRunsItsFunction() throws Exception {
        launch();
        play();
        int mini = phone.placeWidget(PlugInMusicWidgetMini.class, R.layout.plug_in_music_widget_2x1_n);
        // Clearing the recorded launches first makes index 0 and 1 below the activities started by
        // the first and second taps.
        phone.startedActivities.clear();
        phone.widgetView(mini).findViewById(R.id.widget_btn_setting).performClick();
        phone.settle();
        assertEquals(PIMTabFragmentActivity.class.getName(), phone.startedActivities.get(0).getComponent().getClassName());

        // SQUARE_FUNCTION "2" starts an activity of the player's package, which is checked by
        // package name only.
        prefs.edit().putString("SQUARE_FUNCTION", "2").commit();
        phone.widgetView(mini).findViewById(R.id.widget_btn_setting).performClick();
        phone.settle();
        assertEquals(MusicPlayer.PACKAGE, phone.startedActivities.get(1).getComponent().getPackageName());

        // "3" toggles playback: the playing player pauses, the app's isPlaying preference turns
        // false, and the widget's play button shows the play icon.
        prefs.edit().putString("SQUARE_FUNCTION", "3").commit();
        phone.widgetView(mini).findViewById(R.id.widget_btn_setting).performClick();
        phone.settle();
        assertFalse(prefs.getBoolean("isPlaying", true));
        assertEquals(R.drawable.icon_osd_play, shadowOf(((ImageView) phone.widgetView(mini).findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId());

        // "0" hides the square button, which the test looks for after asking for a redraw of the
        // mini widget with type 20.
        prefs.edit().putString("SQUARE_FUNCTION", "0").commit();
        phone.app.sendBroadcast(new Intent("com.dorriro.pluginmusic.action.REQUEST_UPDATE")
                .putExtra("WIDGET_TYPE", 20).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mini}));
        phone.settle();
        assertEquals(View.GONE, phone.widgetView(mini).findViewById(R.id.widget_btn_setting).getVisibility());
    }

    @Test
    public void removingTheLastWidgetOfASizeTellsTheService() throws Exception {
        launch();
        PlugInMusicWidget widget = PlugInMusicWidget.getInstance();
        // onDisabled is called by hand, standing for the system removing the last widget of the
        // basic size.
        widget.onDisabled(phone.app);
        Intent deleted = shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> "com.dorriro.pluginmusic.action.WIDGET_DELETED".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(deleted);
        // The basic size is tagged 16; a missing extra would read as 0 and fail here.
        assertEquals(16, deleted.getIntExtra("WIDGET_TYPE", 0));
        phone.settle();
        // Once the queued work has run, getInstance gives a different object, so the instance held
        // before was dropped.
        assertNotSame(widget, PlugInMusicWidget.getInstance());
    }
}
