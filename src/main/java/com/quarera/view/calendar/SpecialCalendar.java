package com.quarera.view.calendar;

import java.util.Calendar;

/**
 * Month arithmetic for the calendar grid: leap years, month lengths and the weekday of each
 * month's first day. Weekdays count from Sunday (0) to Saturday (6), the order of the grid's
 * week header.
 */
public class SpecialCalendar {

    public boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * month runs 1..12. CalendarAdapter also asks for the months around January and December, as 0
     * and 13: those are December and January, both 31 days.
     */
    public int getDaysOfMonth(boolean isLeapyear, int month) {
        switch (month) {
            case 2:
                return isLeapyear ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * 某月第一天是星期几: 0 for Sunday up to 6 for Saturday, which is also the number of leading
     * cells of the previous month in the grid.
     */
    public int getWeekdayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
