package com.quarera.utils;

import android.text.TextUtils;

/**
 * String helpers shared by the beans, the database code and the screens.
 */
public class StringUtils {
    /** Joins the entries of a list column; readDbConcatStr splits them again. */
    private static final String DB_SEPARATOR = ",";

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
}
