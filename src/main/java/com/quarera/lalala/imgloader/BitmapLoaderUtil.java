/*
 * A static front end over one shared BitmapCacheLoader keyed by CacheKey, with BitmapPara
 * requests. initLoader must run first, because every other method does nothing while the loader is
 * null. loadImgPickerThumb builds a picker-type key and a local-file operation that shows a
 * placeholder drawable and then binds the loaded thumbnail.
 */
package com.quarera.lalala.imgloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapLoaderUtil {
    private static BitmapCacheLoader<CacheKey, BitmapPara> mLoader;

    private static final String TAG = "BitmapLoaderUtil";

    /**
     * Creates the loader once, sized from the given context. Later calls return the same instance
     * and ignore their context.
     */
    public static BitmapCacheLoader<CacheKey, BitmapPara> initLoader(
            Context context) {
        if (mLoader == null) {
            mLoader = new BitmapCacheLoader<CacheKey, BitmapPara>(
                    getBitmapCacheSize(context));
        }
        return mLoader;
    }

    public static void loadImgPickerThumb(ImageView imageView,
            String imgPath, final int defDrawable, int fitWidth, int fitHeight) {
        CacheKey key = new CacheKey(CacheKey.TYPE_PICKER, imgPath);

        BitmapPara para = new BitmapPara(imgPath, null, fitWidth, fitHeight);

        // bindBitmap keeps the placeholder when loading failed and null arrives.
        LocalBitmapLoaderOp op = new LocalBitmapLoaderOp() {
            @Override
            public void bindDefault(ImageView view) {
                view.setImageResource(defDrawable);
            }

            @Override
            public void bindBitmap(Bitmap bmp, ImageView view) {
                if (bmp != null) {
                    view.setImageBitmap(bmp);
                }
            }
        };

        loadBitmap(key, imageView, para, op);
    }

    public static void loadBitmap(CacheKey key, ImageView view,
            BitmapPara para, BitmapCacheLoader.BitmapLoadOperation<BitmapPara> op) {
        if (mLoader != null) {
            mLoader.requestLoad(key, view, para, op);
        }
    }

    public static void putBitmap(CacheKey key, Bitmap bm) {
        if (mLoader != null) {
            mLoader.addToCache(key, bm);
        }
    }

    public static void markDirty(CacheKey key) {
        if (mLoader != null) {
            mLoader.markDirty(key);
        }
    }

    /**
     * Empties the cache, then asks the VM to collect the bitmaps that were released.
     */
    public static void clearCache() {
        if (mLoader != null) {
            mLoader.clearCache();
            System.gc();
        }
    }

    /**
     * The budget in bytes is the larger of a quarter of the memory class and a quarter of the VM
     * heap limit, or 8 MB when there is no context. For example, a memory class of 64 gives 16 MB,
     * while a 256 MB max heap gives 64 MB, which wins.
     */
    public static int getBitmapCacheSize(Context context) {
        int size = 8 * 1024 * 1024;
        if (context != null) {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            int memory = am.getMemoryClass() * 1024 * 1024;
            size = Math.max(memory / 4, (int) (Runtime.getRuntime()
                    .maxMemory() / 4));
        }
        return size;
    }
}
