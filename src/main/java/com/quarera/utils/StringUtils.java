package com.quarera.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.quarera.widget.CustomUrlSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers shared by the beans, the database code and the screens: server times, relative
 * and calendar labels, checks of user input and the list columns of the database.
 */
public class StringUtils {
    /** Joins the entries of a list column; readDbConcatStr splits them again. */
    private static final String DB_SEPARATOR = ",";

    private static final String SERVER_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String SERVER_DATE = "yyyy-MM-dd";
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private static final Pattern URL = Pattern.compile("(https?://|www\\.)[\\w\\-.~:/?#\\[\\]@!$&'*+,;=%]+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    /** A club title has 1 to 10 characters (the create screen marks longer ones) and no line break. */
    private static final int CLUB_TITLE_MAX = 10;
    private static final int PASSWORD_MIN = 6;
    private static final int PASSWORD_MAX = 16;

    public static String toDbStr(String[] values) {
        if (values == null) {
            return "";
        }
        return TextUtils.join(DB_SEPARATOR, values);
    }

    /** Null or empty text gives null. */
    public static String[] readDbConcatStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return str.split(DB_SEPARATOR);
    }

    /**
     * Server times are "yyyy-MM-dd HH:mm:ss" in local time; plain digits are taken as
     * milliseconds. Empty or unreadable text gives 0.
     */
    public static long getServerTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        time = time.trim();
        if (TextUtils.isDigitsOnly(time)) {
            return Long.parseLong(time);
        }
        String pattern = time.length() > SERVER_DATE.length() ? SERVER_TIME : SERVER_DATE;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The day of the time as the server takes dates: "yyyy-MM-dd". */
    public static String toServerDateString(long time) {
        return new SimpleDateFormat(SERVER_DATE, Locale.US).format(new Date(time));
    }

    /** How long ago: 刚刚, N分钟前, N小时前, 昨天 HH:mm, then the date. */
    public static CharSequence getUpdateTime(long time) {
        long now = System.currentTimeMillis();
        long diff = now - time;
        if (time <= 0) {
            return "";
        } else if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (time >= getTodayDate().getTime()) {
            return diff / HOUR + "小时前";
        } else if (time >= getYesterDayDate().getTime()) {
            return "昨天 " + format("HH:mm", time);
        } else if (isSameYear(time, now)) {
            return format("MM-dd", time);
        }
        return format(SERVER_DATE, time);
    }

    /** Every web address in the text becomes a link that opens in the app's web view. */
    public static CharSequence getUrlClickableText(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        SpannableString span = new SpannableString(text);
        Matcher m = URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            if (!url.toLowerCase(Locale.US).startsWith("http")) {
                url = "http://" + url;
            }
            span.setSpan(new CustomUrlSpan(context, m.group(), url), m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** The text with every occurrence of the key (any case) in the highlight colour; null for empty text. */
    public static Spanned highLightKeyWord(Context context, String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SpannableString span = new SpannableString(text);
        if (!TextUtils.isEmpty(key)) {
            int color = context.getResources().getColor(R.color.main_title_cyan);
            String lower = text.toLowerCase(Locale.getDefault());
            String lowerKey = key.toLowerCase(Locale.getDefault());
            int index = lower.indexOf(lowerKey);
            while (index >= 0) {
                span.setSpan(new ForegroundColorSpan(color), index, index + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = lower.indexOf(lowerKey, index + key.length());
            }
        }
        return span;
    }

    /** A number with more digits than maxDigits shows as that many nines and "+", e.g. 999+. */
    public static CharSequence getNumberInLengthLimit(int n, int maxDigits) {
        String s = String.valueOf(n);
        if (s.length() <= maxDigits) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxDigits; i++) {
            sb.append('9');
        }
        return sb.append('+').toString();
    }

    /** A stable index 0 … mod-1 for the text; null gives 0. */
    public static int getHashOfString(String s, int mod) {
        if (s == null || mod <= 0) {
            return 0;
        }
        return Math.abs(s.hashCode() % mod);
    }

    public static boolean isLeagleClubTitle(String title) {
        return title != null && title.trim().length() > 0 && title.length() <= CLUB_TITLE_MAX
                && title.indexOf('\n') < 0 && title.indexOf('\r') < 0;
    }

    public static boolean isEmailFormated(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** 6 to 16 characters without spaces. */
    public static boolean isLegalPassword(String password) {
        return password != null && password.length() >= PASSWORD_MIN
                && password.length() <= PASSWORD_MAX && !password.contains(" ");
    }

    /** Today at 00:00 local time. */
    public static Date getTodayDate() {
        return getDayStartDate(System.currentTimeMillis());
    }

    public static Date getYesterDayDate() {
        Calendar c = Calendar.getInstance();
        c.setTime(getTodayDate());
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /** 00:00 of the day the time falls on. */
    public static Date getDayStartDate(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Head of a day in the followed-events timeline: 今天, 明天 or "M月d日 周X". */
    public static CharSequence getMyScheduleDateLabel(long time) {
        long day = getDayStartDate(time).getTime();
        long today = getTodayDate().getTime();
        if (day == today) {
            return "今天";
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        c.add(Calendar.DAY_OF_MONTH, 1);
        if (day == c.getTimeInMillis()) {
            return "明天";
        }
        c.setTimeInMillis(time);
        String date = isSameYear(time, today) ? format("M月d日", time) : format("yyyy年M月d日", time);
        return date + " " + WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** "M.d - M.d", or "M.d HH:mm-HH:mm" within one day; only the start when there is no end. */
    public static CharSequence getEventDuration(long start, long end) {
        if (end <= 0 || end < start) {
            return format("M.d", start);
        }
        if (getDayStartDate(start).equals(getDayStartDate(end))) {
            return format("M.d HH:mm", start) + "-" + format("HH:mm", end);
        }
        return format("M.d", start) + " - " + format("M.d", end);
    }

    /** Seconds since midnight as "HH:mm". */
    public static String getSentenceTimeStr(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds % 3600 / 60);
    }

    /** "HH:mm" (or "HH:mm:ss") as seconds since midnight; empty or unreadable text gives 0. */
    public static long parseSentenceTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        long seconds = 0;
        try {
            for (int i = 0; i < parts.length && i < 3; i++) {
                seconds += Long.parseLong(parts[i].trim()) * (i == 0 ? 3600 : i == 1 ? 60 : 1);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /** A byte count as B, KB, MB or GB with one decimal. */
    public static String getFileSizeString(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.1fGB", size / 1024f / 1024f / 1024f);
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    private static boolean isSameYear(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
    }
}
