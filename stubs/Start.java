/*
 * Runs the app end to end under Robolectric: main filters stderr and hands run() to JUnitCore, and
 * run() grants access, adds three songs, launches the app, picks the player in settings, places
 * six widgets, then presses play, next and lyrics, printing the visible tab and widget texts after
 * each step settles.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.widget.PlugInMusicWidget;
import com.dorriro.plugmusic.widget.PlugInMusicWidget4x4;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetLarge;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetMini;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetSmall;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetWithArt;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: runs the app in Robolectric as a phone runs it, with the stand-in player and media
 * library, and prints what the screen and the widgets show. Robolectric hosts an app only through
 * its JUnit runner, so main() hands this class to it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Robolectric writes a line to stderr for every broadcast, and one as it shows a placed
        // widget: keep the rest of stderr
        PrintStream err = System.err;
        // Buffers stderr one byte at a time and, at each newline, forwards the buffered line
        // unless it starts with either prefix, then clears the buffer for the next line.
        System.setErr(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void write(int b) {
                super.write(b);
                if (b == '\n') {
                    if (!toString().startsWith("Intent = ") && !toString().startsWith("Invalid ID 0x00000000.")) {
                        err.print(toString());
                    }
                    reset();
                }
            }

            @Override
            public synchronized void write(byte[] bytes, int offset, int length) {
                for (int i = offset; i < offset + length; i++) {
                    write(bytes[i]);
                }
            }
        }, true));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits with 0 only when the run had no failures, and with 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.grantAccess();
        MediaLibrary.install();
        MusicPlayer player = new MusicPlayer(phone.app);
        player.add("Morning Walk", "The Stand-ins", "First Light", "Out of the door\nand down the hill", 0xff3366cc);
        player.add("Night Train", "The Stand-ins", "First Light", "Rails in the dark\nlights passing by", 0xff3366cc);
        player.add("Quiet Room", "Solo Stub", "Empty Hall", null, 0xffcc6633);

        Activity activity = phone.launch();
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println("== " + bar.getTitle());
        print(phone, activity, bar);

        // Settings: choose the player as the user does
        bar.selectTab(bar.getTabAt(1));
        phone.settle();
        print(phone, activity, bar);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if ("PLAYER_TYPE".equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(list, i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        ListView players = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < players.getCount(); i++) {
            if (players.getAdapter().getView(i, null, players).toString().length() > 0
                    && MusicPlayer.PACKAGE.equals(((android.content.pm.ResolveInfo) players.getItemAtPosition(i)).activityInfo.packageName)) {
                players.performItemClick(players, i, i);
            }
        }
        phone.settle();
        System.out.println("chosen player: " + android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getString("PLAYER_PACKAGE_NAME", ""));

        Map<String, Integer> widgets = new LinkedHashMap<>();
        widgets.put("4x1", phone.placeWidget(PlugInMusicWidget.class, R.layout.plug_in_widget_layout_n));
        widgets.put("4x1 with art", phone.placeWidget(PlugInMusicWidgetWithArt.class, R.layout.plug_in_widget_with_art_none));
        widgets.put("4x2", phone.placeWidget(PlugInMusicWidgetLarge.class, R.layout.plug_in_music_widget_4x2_n));
        widgets.put("2x2", phone.placeWidget(PlugInMusicWidgetSmall.class, R.layout.plug_in_music_widget_2x2_n));
        widgets.put("2x1", phone.placeWidget(PlugInMusicWidgetMini.class, R.layout.plug_in_music_widget_2x1_n));
        widgets.put("4x4", phone.placeWidget(PlugInMusicWidget4x4.class, R.layout.plug_in_music_widget_4x4_n));

        bar.selectTab(bar.getTabAt(0));
        phone.settle();
        System.out.println("-- play");
        activity.findViewById(R.id.main_button_play).performClick();
        phone.settle();
        print(phone, activity, bar);
        printWidgets(phone, widgets);

        System.out.println("-- next");
        activity.findViewById(R.id.main_button_next).performClick();
        phone.settle();
        print(phone, activity, bar);
        printWidgets(phone, widgets);

        System.out.println("-- lyrics");
        activity.findViewById(R.id.main_button_view_lyric).performClick();
        phone.settle();
        print(phone, activity, bar);
    }

    private static void print(Phone phone, Activity activity, ActionBar bar) {
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            CharSequence name = bar.getTabAt(i).getText();
            tabs.append(i == bar.getSelectedNavigationIndex() ? "[" + name + "] " : name + " ");
        }
        System.out.println("tabs: " + tabs.toString().trim());
        System.out.print(indent(Phone.visibleTexts(activity.findViewById(R.id.plug_tab_container))));
        android.widget.ImageView play = activity.findViewById(R.id.main_button_play);
        if (play != null && play.isShown()) {
            System.out.println("  play button shows: " + activity.getResources()
                    .getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId()));
        }
    }

    private static void printWidgets(Phone phone, Map<String, Integer> widgets) {
        for (Map.Entry<String, Integer> widget : widgets.entrySet()) {
            System.out.println("widget " + widget.getKey() + ": "
                    + Phone.visibleTexts(phone.widgetView(widget.getValue())).trim().replace("\n", " | "));
        }
    }

    private static String indent(String text) {
        return text.replaceAll("(?m)^", "  ");
    }
}
