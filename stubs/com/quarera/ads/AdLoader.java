package com.quarera.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's AdLoader (com.quarera.ads) that the class tab prepares: no ad
 * service is reachable here, so there is nothing to prepare.
 */
public class AdLoader {

    public static void prepare(Context context) {
    }
}
