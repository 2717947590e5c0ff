package com.quarera.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Looks resources up by name, for the pictures whose names are built at run time (each
 * companion's pictures end with its nickname).
 */
public class ResourceUtils {

    /** The drawable of that name (without extension), 0 when there is none. */
    public static int getResource(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
