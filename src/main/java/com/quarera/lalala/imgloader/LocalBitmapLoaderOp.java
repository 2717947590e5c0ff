/*
 * Supplies loadBitmap, run on the worker thread, for BitmapPara requests, so subclasses only write
 * the two UI-thread bind methods. It decodes the local file at the fit size. When that yields
 * nothing and a server address is set, it downloads to the same path and decodes again.
 */
package com.quarera.lalala.imgloader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;

import java.io.File;

public abstract class LocalBitmapLoaderOp implements
        BitmapCacheLoader.BitmapLoadOperation<BitmapPara>{
    private static final String TAG = "LocalBitmapLoaderOp";

    @Override
    public Bitmap loadBitmap(BitmapPara task) {
        return loadLocalBitmap(task);
    }

    private Bitmap loadLocalBitmap(BitmapPara para) {
        Bitmap bm = null;
        if (!TextUtils.isEmpty(para.imagePath)) {
            File imgFile = new File(para.imagePath);
            if (imgFile.exists()) {
                bm = BitmapUtils.loadThumb(para.imagePath, para.fitWidth,
                        para.fitHeight);
                if (bm == null) {
                    LogUtils.LOGE(TAG, "loadLocalBitmap " + imgFile
                            + " file exist, but bitmap = " + bm);
                }
            }
        }

        // The download's result is decoded from imagePath, so null is returned when no file
        // appears there. A missing file with no server address is only logged.
        if (bm == null && !TextUtils.isEmpty(para.serverUrl)) {
            OtakuResource.downloadFileNew(para.serverUrl, para.imagePath);
            File imgFile = new File(para.imagePath);
            if (imgFile.exists()) {
                bm = BitmapUtils.loadThumb(para.imagePath, para.fitWidth,
                        para.fitHeight);
            }
        } else if (bm == null) {
            LogUtils.LOGE(TAG, "load bitmap fail, no such path: " + para.imagePath);
        }
        return bm;
    }

}
