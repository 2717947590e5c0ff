package com.quarera.lalala.galgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarera.lalala.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;
import java.util.Locale;

/**
 * A timed line's window as the sentence files give it ("HH:mm" text) and as the companion checks
 * it against the time of day.
 */
@RunWith(AppTestRunner.class)
public class SentenceTimeTest {

    @Test
    public void windowFromFileTextMatchesTheTimeOfDay() {
        Calendar now = Calendar.getInstance();
        Sentence s = new Sentence();
        s.type = Sentence.TYPE_TIME;
        s.setStart(String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
        s.setEnd("24:00");
        assertTrue(s.matchTime());

        s.setEnd(s.getStart());
        assertFalse(s.matchTime());

        s.setStart("08:30");
        assertEquals(8 * 3600 + 30 * 60, s.start);
        assertTrue(s.toJsonString().contains("\"start\":\"08:30\""));
    }
}
