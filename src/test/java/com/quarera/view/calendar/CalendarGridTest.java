package com.quarera.view.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The month grid as MiCalenderFragment builds it: first weekday (Sunday first), month lengths
 * and the neighbouring months' days around it.
 */
@RunWith(AppTestRunner.class)
public class CalendarGridTest {

    private CalendarAdapter grid(int year, int month) {
        Context context = RuntimeEnvironment.getApplication();
        return new CalendarAdapter(context, context.getResources(), 0, 0, year, month, 1);
    }

    @Test
    public void leapFebruaryStartsOnThursday() {
        CalendarAdapter feb = grid(2024, 2);
        assertEquals(29, feb.getDaysOfMonth());
        assertEquals(4 + 7, feb.getStartPositon());
        assertEquals("28", feb.getDateByClickItem(0));
        assertEquals("1", feb.getDateByClickItem(4));
        assertEquals("29", feb.getDateByClickItem(32));
        assertEquals("1", feb.getDateByClickItem(33));
    }

    @Test
    public void yearEdgesAndCenturies() {
        // Month 0 is December of the year before; January is led by December's 31st.
        CalendarAdapter dec = grid(2024, 0);
        assertEquals(31, dec.getDaysOfMonth());
        assertEquals("26", dec.getDateByClickItem(0));
        assertEquals("1", dec.getDateByClickItem(5 + 31));
        assertEquals("31", grid(2024, 1).getDateByClickItem(0));
        assertEquals(28, grid(1900, 2).getDaysOfMonth());
    }
}
