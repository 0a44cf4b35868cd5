/*
 * Finds the edge pads among the views added to the window manager and drives them with synthetic
 * touches. A downward fling on the right pad skips forward and one on the left pad skips back, and
 * a double tap runs the pad's FUNC_DOUBLE_TAB_ setting. ENABLE_PAD 1 shows the pads only while
 * music plays, and 2 removes them.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;
import com.dorriro.plugmusic.view.DragView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

import stubs.MusicPlayer;

/** The edge pads. */
public class PadsTest extends WithMusic {

    /**
     * Robolectric's window-manager shadow lists every view added; only DragView instances count as
     * pads.
     */
    private List<View> pads() {
        return ((ShadowWindowManagerImpl) Shadow.extract(phone.app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                .filter(view -> view instanceof DragView).collect(Collectors.toList());
    }

    private View pad(int side) {
        for (View view : pads()) {
            // Matches a pad whose window gravity includes all bits of the given side.
            if ((((WindowManager.LayoutParams) view.getLayoutParams()).gravity & side) == side) {
                return view;
            }
        }
        throw new AssertionError("no pad");
    }

    /**
     * Down time and event time are equal, and x stays at 5, so only y varies.
     */
    private void touch(View view, int action, long time, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, 5, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Moves 300 pixels down in 30 ms.
     */
    private void fling(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 100);
        touch(view, MotionEvent.ACTION_MOVE, t + 10, 200);
        touch(view, MotionEvent.ACTION_MOVE, t + 20, 300);
        touch(view, MotionEvent.ACTION_UP, t + 30, 400);
        phone.settle();
    }

    /**
     * Two taps in place, with 100 ms between the first up and the second down.
     */
    private void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 100);
        touch(view, MotionEvent.ACTION_UP, t + 50, 100);
        touch(view, MotionEvent.ACTION_DOWN, t + 150, 100);
        touch(view, MotionEvent.ACTION_UP, t + 200, 100);
        phone.settle();
    }

    @Test
    public void flingsSkipAndDoubleTapsRunTheirFunction() throws Exception {
        // Pads are 25 wide; the left pad's double tap is set to 2 and the right's to 1.
        prefs.edit().putString("ENABLE_PAD", "0").putString("PAD_WIDTH", "25")
                .putString("FUNC_DOUBLE_TAB_0", "2").putString("FUNC_DOUBLE_TAB_1", "1").commit();
        launch();
        play();
        assertEquals(2, pads().size());
        assertEquals(25, pad(Gravity.RIGHT).getLayoutParams().width);
        fling(pad(Gravity.RIGHT));
        assertEquals("Night Train", player.current().title);
        fling(pad(Gravity.LEFT));
        assertEquals("Morning Walk", player.current().title);

        doubleTap(pad(Gravity.LEFT));
        // 2 on the left pad stopped the music.
        assertFalse(player.isPlaying());
        phone.startedActivities.clear();
        doubleTap(pad(Gravity.RIGHT));
        // 1 on the right pad opened this app's main activity, and 0 below opens the player.
        assertEquals(PIMTabFragmentActivity.class.getName(), phone.startedActivities.get(0).getComponent().getClassName());
        prefs.edit().putString("FUNC_DOUBLE_TAB_1", "0").commit();
        doubleTap(pad(Gravity.RIGHT));
        // Index 1, since the list was not cleared after the previous tap.
        assertEquals(MusicPlayer.PACKAGE, phone.startedActivities.get(1).getComponent().getPackageName());

        prefs.edit().putString("ENABLE_PAD", "2").commit();
        // Setting ENABLE_PAD to 2 removes the pads at once.
        assertTrue(pads().isEmpty());
    }

    @Test
    public void padsOnlyWhilePlayingComeAndGoWithTheMusic() throws Exception {
        prefs.edit().putString("ENABLE_PAD", "1").commit();
        launch();
        // With 1 there are no pads until music plays.
        assertTrue(pads().isEmpty());
        play();
        assertEquals(2, pads().size());
        player.setPlaying(false);
        phone.settle();
        assertTrue(pads().isEmpty());

        play();
        // Stopping the service also takes the pads away.
        phone.killService(PIMServiceForLolipop.class);
        assertTrue(pads().isEmpty());
    }
}
