package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.dorriro.plugmusic.view.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The colour picker of the colour dialogs: touches change the colour and tell the listener. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private void touch(View view, float x, float y) {
        drag(view, x, y, x, y);
    }

    /** Down at one point, a move to another (past an edge counts as the edge), up. */
    private void drag(View view, float x, float y, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void squareHueAndAlphaBarsSetTheColour() {
        ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication(), null);
        picker.layout(0, 0, 300, 200);
        List<Integer> heard = new ArrayList<>();
        picker.setOnColorChangedListener(heard::add);
        picker.setColor(Color.RED, true);
        assertEquals(Color.RED, (int) heard.get(0));

        float offset = picker.getDrawingOffset();
        // top right of the square: full saturation and value of the hue
        drag(picker, 100, 100, 400, -50);
        assertEquals(Color.RED, picker.getColor());
        // bottom of the square: black
        drag(picker, 100, 100, 100, 400);
        assertEquals(Color.BLACK, picker.getColor());
        // top left: white
        drag(picker, 100, 100, -50, -50);
        assertEquals(Color.WHITE, picker.getColor());

        picker.setColor(Color.RED);
        // a third of the way down the hue bar is hue 240, blue
        float top = offset;
        float bottom = 200 - offset;
        touch(picker, 300 - offset - 1, top + (bottom - top) / 3);
        assertEquals(Color.BLUE, picker.getColor());
        assertEquals(Color.BLUE, (int) heard.get(heard.size() - 1));

        // the alpha bar only when visible: without it the colour stays opaque
        touch(picker, 150, 200 - offset - 1);
        assertEquals(0xff, Color.alpha(picker.getColor()));
        picker.setAlphaSliderVisible(true);
        drag(picker, 150, 200 - offset - 2, 400, 200 - offset - 2);
        assertEquals(0, Color.alpha(picker.getColor()));
    }
}
