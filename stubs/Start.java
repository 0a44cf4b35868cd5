package stubs;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorriro.plugmusic.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric as a phone runs it and prints what the screen shows.
 * Robolectric hosts an app only through its JUnit runner, so main() hands this class to it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.grantAccess();
        Activity activity = phone.launch();
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println("== " + bar.getTitle());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(i == bar.getSelectedNavigationIndex() ? "[" + bar.getTabAt(i).getText() + "] " : bar.getTabAt(i).getText() + " ");
        }
        System.out.println("tabs: " + tabs.toString().trim());
        System.out.print(Phone.visibleTexts(activity.findViewById(R.id.plug_tab_container)));
    }
}
