/*
 * Opens the lyrics frame for the playing track and checks the lyrics text, their size from the
 * LYRICS_SIZE setting in sp, that the open frame follows a track change, and that the button
 * closes it again.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Lyrics from the playing file's tag. */
public class LyricsTest extends WithMusic {

    @Test
    public void lyricsOfTheTrackOrNotFound() throws Exception {
        prefs.edit().putFloat("LYRICS_SIZE", 20f).commit();
        Activity activity = launch();
        play();
        activity.findViewById(R.id.main_button_view_lyric).performClick();
        phone.settle();
        TextView lyrics = activity.findViewById(R.id.main_text_lyric);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_frame_lyric).getVisibility());
        assertEquals("Out of the door", lyrics.getText().toString());
        // 20 sp converted to pixels for the test screen's density, within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, activity.getResources().getDisplayMetrics()), lyrics.getTextSize(), 0.01);

        // the open frame follows the track
        activity.findViewById(R.id.main_button_prev).performClick();
        phone.settle();
        // The previous track shows Not found in place of lyrics.
        assertEquals("Not found", lyrics.getText().toString());

        activity.findViewById(R.id.main_button_view_lyric).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.main_frame_lyric).getVisibility());
    }
}
