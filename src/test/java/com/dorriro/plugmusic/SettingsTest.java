/*
 * Drives the Settings tab of the Controller through its preference list, the way a user would.
 * open launches the activity and selects tab 1. click finds a row by preference key and taps it.
 * choose taps a ListPreference row and then the dialog entry for a value, and ok presses a
 * dialog's positive button. The tests cover the player choice, stored values and enabled
 * dependencies, the volume, lyrics, text and colour dialogs, the screens and intents started from
 * rows, and an unchanged row count after leaving the tab and coming back. The helpers read
 * activity and settings, so open must run first.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorriro.plugmusic.activity.ThemePackActivity;
import com.dorriro.plugmusic.activity.ThemeSettingActivity;
import com.dorriro.plugmusic.fragment.SettingFragment;
import com.dorriro.plugmusic.view.ColorPanelView;
import com.dorriro.plugmusic.widget.PlugInMusicWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MusicPlayer;

/** The Settings tab. */
public class SettingsTest extends WithMusic {
    /**
     * Set by open. tab(1) returns a fragment that is stored back into settings when the tab is
     * shown again.
     */
    private AppCompatActivity activity;
    private SettingFragment settings;

    private void open() throws Exception {
        activity = (AppCompatActivity) launch();
        settings = (SettingFragment) tab(1);
    }

    /**
     * Selects an action-bar tab by index, settles, then returns whatever fragment is in
     * plug_tab_container at that moment.
     */
    private Fragment tab(int index) {
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(index));
        phone.settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.plug_tab_container);
    }

    /**
     * Walks the preference ListView's adapter and compares each row's Preference key. The first
     * match is clicked and settled, and a key with no row fails the test with an AssertionError
     * naming that key. The cast assumes every adapter item is a Preference.
     */
    private void click(String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                phone.settle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Uses the value's index in the ListPreference as its position in the dialog list, so it
     * relies on the dialog listing the entries in the preference's own order.
     */
    private void choose(String key, String value) {
        click(key);
        int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        phone.settle();
    }

    /**
     * The cast means this works only on an AlertDialog; any other dialog throws
     * ClassCastException.
     */
    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    /**
     * Returns the last intent in phone.startedActivities, and throws if that list is empty.
     */
    private Intent started() {
        return phone.startedActivities.get(phone.startedActivities.size() - 1);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void playerChoiceListsTheMediaButtonReceiversAndTheStockPlayer() throws Exception {
        // Both player keys are removed, so the choice starts with no player stored.
        prefs.edit().remove("PLAYER_PACKAGE_NAME").remove("PLAYER_ACTIVITY_NAME").commit();
        open();
        // The first dialog is a notice titled support_players; the player list appears only after
        // its OK.
        click("PLAYER_TYPE");
        assertEquals(activity.getString(R.string.support_players), shadowOf(dialog()).getTitle());
        ok(dialog());
        phone.settle();
        ListView players = dialog().getListView();
        // There are two rows: the stub player's media button receiver first, and the stock player,
        // com.android.music, second with the basic_player label.
        assertEquals(2, players.getCount());
        assertEquals("com.android.music", ((ResolveInfo) players.getItemAtPosition(1)).activityInfo.packageName);
        assertEquals(MusicPlayer.LABEL, ((TextView) players.getAdapter().getView(0, null, players).findViewById(R.id.info_text_name)).getText().toString());
        assertEquals(activity.getString(R.string.basic_player), ((TextView) players.getAdapter().getView(1, null, players).findViewById(R.id.info_text_name)).getText().toString());
        // Picking row 0 stores the receiver's package as PLAYER_PACKAGE_NAME and its class name as
        // PLAYER_ACTIVITY_NAME.
        players.performItemClick(null, 0, 0);
        assertEquals(MusicPlayer.PACKAGE, prefs.getString("PLAYER_PACKAGE_NAME", ""));
        assertEquals(MusicPlayer.MediaButtonReceiver.class.getName(), prefs.getString("PLAYER_ACTIVITY_NAME", ""));
    }

    @Test
    public void entriesStoreTheirValuesAndEnableWhatDependsOnThem() throws Exception {
        open();
        // defaults from plug_setting.xml
        assertEquals("TIME", prefs.getString("TIMER_TYPE_ENUM", ""));
        assertTrue(prefs.getBoolean("PLUG_IN_START", false));
        click("PLUG_IN_START");
        assertFalse(prefs.getBoolean("PLUG_IN_START", true));

        // Text that is not a number is refused with the timer_value_warning toast and TIMER_VALUE
        // keeps its default of "10". Worked: "soon" is refused, then "25" is stored.
        click("TIMER_VALUE");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("soon");
        ok(ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.timer_value_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("10", prefs.getString("TIMER_VALUE", ""));
        click("TIMER_VALUE");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("25");
        ok(ShadowDialog.getLatestDialog());
        assertEquals("25", prefs.getString("TIMER_VALUE", ""));

        // PAD_WIDTH and FUNC_DOUBLE_TAB_1 are disabled until ENABLE_PAD is 1. At 2, PAD_LOCATION
        // is disabled.
        assertFalse(settings.findPreference("PAD_WIDTH").isEnabled());
        choose("ENABLE_PAD", "1");
        assertTrue(settings.findPreference("PAD_WIDTH").isEnabled());
        assertTrue(settings.findPreference("FUNC_DOUBLE_TAB_1").isEnabled());
        choose("ENABLE_PAD", "2");
        assertFalse(settings.findPreference("PAD_LOCATION").isEnabled());

        // THEME stays disabled until THEME_TYPE is chosen. At 1 the THEME row opens
        // ThemeSettingActivity, and at 2 it opens ThemePackActivity.
        assertFalse(settings.findPreference("THEME").isEnabled());
        choose("THEME_TYPE", "1");
        assertTrue(settings.findPreference("THEME").isEnabled());
        click("THEME");
        assertEquals(ThemeSettingActivity.class.getName(), started().getComponent().getClassName());
        choose("THEME_TYPE", "2");
        click("THEME");
        assertEquals(ThemePackActivity.class.getName(), started().getComponent().getClassName());

        // Choosing a BACKGROUND value stores it and sends a broadcast. The first broadcast whose
        // action ends with BACKGROUND_CHANGE must carry the full action.
        choose("BACKGROUND", "2");
        assertEquals("2", prefs.getString("BACKGROUND", ""));
        assertEquals("com.dorriro.pluginmusic.intent.action.BACKGROUND_CHANGE", shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("BACKGROUND_CHANGE")).findFirst().get().getAction());

        // NOTIFICATION_ACCESS opens the system notification listener settings. EMAIL sends a
        // SENDTO intent whose text holds the chosen player's package, and STAR opens this app's
        // store page.
        click("NOTIFICATION_ACCESS");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());
        click("EMAIL");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(MusicPlayer.PACKAGE));
        click("STAR");
        assertEquals("market://details?id=com.dorriro.plugmusic", started().getDataString());
        // a phone without a store app
        shadowOf(phone.app).checkActivities(true);
        // checkActivities(true) makes the store intent resolve to no activity. The test passes as
        // long as this second click does not throw.
        click("STAR");
    }

    @Test
    public void comingBackToTheTabShowsEachRowOnceAndTheyWork() throws Exception {
        open();
        // The row count before leaving the tab; coming back must give the same count, with no rows
        // added twice.
        int rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount();
        tab(0);
        settings = (SettingFragment) tab(1);
        assertEquals(rows, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        click("PLUG_IN_START");
        assertFalse(prefs.getBoolean("PLUG_IN_START", true));
        // Rows still work after the return: THEME_TYPE 1 still enables THEME.
        choose("THEME_TYPE", "1");
        assertTrue(settings.findPreference("THEME").isEnabled());
    }

    @Test
    public void volumeAndLyricsDialogsStoreTheirValues() throws Exception {
        open();
        // The volume rows stay disabled until AUTO_VOLUME_CHANGE is ticked.
        assertFalse(settings.findPreference("PLUG_IN_VOLUME").isEnabled());
        click("AUTO_VOLUME_CHANGE");
        assertTrue(settings.findPreference("PLUG_IN_VOLUME").isEnabled());
        click("PLUG_IN_VOLUME");
        AlertDialog volumes = dialog();
        // Worked: after one plus, the stored music volume is 2. Three ring-minus presses show -1
        // on the bell text. The voice bar is set to 4, and one notification-minus leaves 0. Only
        // the PLUG_IN keys are written; PLUG_OUT_VOLUME stays absent.
        volumes.findViewById(R.id.volume_btn_plus).performClick();
        volumes.findViewById(R.id.volume_btn_ring_minus).performClick();
        volumes.findViewById(R.id.volume_btn_ring_minus).performClick();
        volumes.findViewById(R.id.volume_btn_ring_minus).performClick();
        assertEquals("-1", ((TextView) volumes.findViewById(R.id.volume_text_bell_volume)).getText().toString());
        ((SeekBar) volumes.findViewById(R.id.volume_voice_seekbar)).setProgress(4);
        volumes.findViewById(R.id.volume_btn_noti_minus).performClick();
        ok(volumes);
        assertEquals(2, prefs.getInt("PLUG_IN_VOLUME", 0));
        assertEquals(-1, prefs.getInt("PLUG_IN_RING_VOLUME", 0));
        assertEquals(4, prefs.getInt("PLUG_IN_VOICE_VOLUME", 0));
        assertEquals(0, prefs.getInt("PLUG_IN_NOTI_VOLUME", 1));
        assertFalse(prefs.contains("PLUG_OUT_VOLUME"));

        click("LYRICS");
        ((EditText) dialog().findViewById(R.id.lyrics_edit_font_size)).setText("18.5");
        ok(dialog());
        assertEquals(18.5f, prefs.getFloat("LYRICS_SIZE", 0), 0.001);
    }

    @Test
    public void pickedColoursAreStoredAndUsedByTheWidgets() throws Exception {
        open();
        // A track is played before the widget is placed, so the widget has a title to colour.
        play();
        int widget = phone.placeWidget(PlugInMusicWidget.class, R.layout.plug_in_widget_layout_n);
        click("TEXT_TITLE");
        AlertDialog text = dialog();
        ((CheckBox) text.findViewById(R.id.dialog_txt_setting_check_bold)).setChecked(false);
        ((EditText) text.findViewById(R.id.dialog_txt_setting_txt_size)).setText("16");
        // The colour panel opens the picker dialog. Worked: typing 00FF00 and pressing Done gives
        // ff00ff00, with a full alpha added in front.
        text.findViewById(R.id.dialog_txt_setting_panel_selected_color).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = picker.findViewById(R.id.color_picker_edittext);
        hex.setText("00FF00");
        hex.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ok(picker);
        assertEquals("ff00ff00", prefs.getString("TEXT_TITLE_COLOR", ""));
        // Before the text dialog's own OK, its panel already shows the picked green.
        assertEquals(Color.GREEN, ((ColorPanelView) text.findViewById(R.id.dialog_txt_setting_panel_selected_color)).getColor());
        // Bold and size are stored when the text dialog's OK is pressed.
        ok(text);
        assertFalse(prefs.getBoolean("TEXT_TITLE_BOLD", true));
        assertEquals(16f, prefs.getFloat("TEXT_TITLE_SIZE", 0), 0.001);

        // The background dialog uses the same layout with the bold check hidden. OK in the picker
        // with nothing typed stores 70000000, and its default button then stores ff33b5e5.
        click("MODYFY_BG_COLOR");
        AlertDialog background = dialog();
        assertEquals(View.GONE, background.findViewById(R.id.dialog_txt_setting_check_bold).getVisibility());
        background.findViewById(R.id.dialog_txt_setting_panel_selected_color).performClick();
        ok(picker);
        assertEquals("70000000", prefs.getString("BG_COLOR", ""));
        background.findViewById(R.id.dialog_txt_setting_panel_selected_color).performClick();
        ((Button) picker.findViewById(R.id.color_picker_button_default)).performClick();
        ok(picker);
        assertEquals("ff33b5e5", prefs.getString("BG_COLOR", ""));

        // BACKGROUND 1 and a new track make the widget draw again. Its title must be green and its
        // background 0xff33b5e5, the colour from the default button.
        choose("BACKGROUND", "1");
        player.key(android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
        phone.settle();
        View view = phone.widgetView(widget);
        assertEquals(Color.GREEN, ((TextView) view.findViewById(R.id.widget_text_title)).getCurrentTextColor());
        assertEquals(0xff33b5e5, ((android.graphics.drawable.ColorDrawable) view.findViewById(R.id.widget_image_bg).getBackground()).getColor());
    }
}
