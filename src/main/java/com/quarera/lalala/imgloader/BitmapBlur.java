package com.quarera.lalala.imgloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Frosted-glass backdrops: blurs a downscaled copy of a bitmap and shows it on an ImageView.
 */
public class BitmapBlur {
    /** The copy is this many times smaller on each side than the source. */
    private static final int SCALE = 8;
    private static final int RADIUS = 4;
    /** Three box passes come close to a gaussian blur. */
    private static final int PASSES = 3;

    /**
     * Runs on the calling (UI) thread. The source bitmap is left untouched; nothing is shown when
     * it is missing or the activity is finishing.
     */
    public static void blur(Activity activity, Bitmap src, ImageView target) {
        if (src == null || target == null || src.isRecycled()
                || (activity != null && activity.isFinishing())) {
            return;
        }
        int w = Math.max(1, src.getWidth() / SCALE);
        int h = Math.max(1, src.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, tmp, w, h, RADIUS, true);
            boxBlur(tmp, pixels, w, h, RADIUS, false);
        }
        Bitmap out = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        if (small != src) {
            small.recycle();
        }
        target.setImageBitmap(out);
    }

    /**
     * One box pass along rows (horizontal) or columns, from in to out. Each channel becomes the
     * mean of the 2 * radius + 1 pixels around it, edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + clamp(k, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[start + clamp(i - radius, len) * step];
                int pIn = in[start + clamp(i + radius + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
