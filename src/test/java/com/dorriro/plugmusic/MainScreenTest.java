/*
 * Opens the main activity and checks its title and three tabs, that the Tip tab shows the tips,
 * and the back-press rule: one back only shows the exit toast, a touch in between cancels it, and
 * the activity finishes on a second back in a row.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;

import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithThreeTabsAndLeavesOnTheSecondBack() {
        // setup takes the activity through create, start and resume.
        ActivityController<PIMTabFragmentActivity> controller = Robolectric.buildActivity(PIMTabFragmentActivity.class).setup();
        PIMTabFragmentActivity activity = controller.get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Plug in music widget", bar.getTitle());
        assertEquals(3, bar.getTabCount());
        assertEquals("Controller", bar.getTabAt(0).getText());
        assertEquals("Settings", bar.getTabAt(1).getText());
        assertEquals("Tip", bar.getTabAt(2).getText());

        bar.selectTab(bar.getTabAt(2));
        // Runs the work posted by the tab change, so the Tip fragment's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.visibleTexts(activity.findViewById(R.id.plug_tab_container)).startsWith("1. Choose your music player"));

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // A touch after the first back makes the next back count as a first one again.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
