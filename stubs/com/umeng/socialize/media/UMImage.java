package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for Umeng social's UMImage (com.umeng.socialize.media): a share's picture, from a path
 * or address, a bitmap or a resource. The stand-in's share sends text only.
 */
public class UMImage {

    public UMImage(Context context, String pathOrUrl) {
    }

    public UMImage(Context context, Bitmap bitmap) {
    }

    public UMImage(Context context, int resId) {
    }
}
