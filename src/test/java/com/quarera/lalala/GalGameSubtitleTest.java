package com.quarera.lalala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarera.view.SubtitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The guide's subtitle: a line plays letter by letter, a tap shows all of it, the next tap hands
 * it to GalGameActivity, which moves on; the last line ends the guide.
 */
@RunWith(AppTestRunner.class)
public class GalGameSubtitleTest {

    @Test
    public void tapsRevealEachLineThenHandItOn() {
        GalGameActivity activity = Robolectric.buildActivity(GalGameActivity.class).setup().get();
        SubtitleView subtitle = (SubtitleView) activity.findViewById(R.id.subtitle_gal);
        String first = "「 喵喵？没见过的孩子呢？」";

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        String shown = subtitle.getText().toString();
        assertTrue(shown, !shown.isEmpty() && shown.length() < first.length() && first.startsWith(shown));

        subtitle.performClick();
        assertEquals(first, subtitle.getText().toString());
        assertEquals(0, subtitle.getSentence().index);

        subtitle.performClick();
        assertEquals(1, subtitle.getSentence().index);

        for (int i = 1; i < 7; i++) {
            subtitle.performClick();
            subtitle.performClick();
        }
        assertEquals(6, subtitle.getSentence().index);
        assertTrue(activity.isFinishing());
    }
}
