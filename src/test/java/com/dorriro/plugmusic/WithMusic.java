/*
 * Base of the app's Robolectric tests. Before each test it builds a fresh Phone with access
 * granted and installs the media library. It then fills the player's playlist with three tracks
 * over two albums and stores that player as the app's choice. Subclasses then use launch, play and
 * widgetText.
 */
package com.dorriro.plugmusic;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaLibrary;
import stubs.MusicPlayer;
import stubs.Phone;

/**
 * A phone with notification access and storage granted, the stand-in player (three tracks, the
 * last without lyrics) chosen as the player, and its media library.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithMusic {
    protected Phone phone;
    protected MusicPlayer player;
    protected SharedPreferences prefs;

    @Before
    public void setUpPhone() throws Exception {
        phone = new Phone();
        phone.grantAccess();
        prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        MediaLibrary.install();
        player = new MusicPlayer(phone.app);
        player.add("Morning Walk", "The Stand-ins", "First Light", "Out of the door", 0xff3366cc);
        player.add("Night Train", "The Stand-ins", "First Light", "Rails in the dark", 0xff3366cc);
        player.add("Quiet Room", "Solo Stub", "Empty Hall", null, 0xffcc6633);
        // The app finds its player through these two keys; WidgetTest removes PLAYER_PACKAGE_NAME
        // to reach the no-player path.
        prefs.edit().putString("PLAYER_PACKAGE_NAME", MusicPlayer.PACKAGE)
                .putString("PLAYER_ACTIVITY_NAME", MusicPlayer.MediaButtonReceiver.class.getName()).commit();
    }

    protected Activity launch() throws Exception {
        return phone.launch();
    }

    protected String widgetText(int id) {
        return Phone.visibleTexts(phone.widgetView(id));
    }

    protected void play() {
        player.setPlaying(true);
        // Settling lets the app's listeners pick up the change before the caller goes on.
        phone.settle();
    }
}
