/*
 * Loads an animated GIF into a GifImageView off the main thread. It uses the local file when that
 * file exists and otherwise loads from the server through BitmapUtils. Before loading, the
 * thumbnail is shown when only the thumbnail file is present. After loading, the drawable is set,
 * the view height is scaled from the drawable's minimum height or set to match the parent, and the
 * animation is started.
 */
package com.quarera.lalala.imgloader;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.quarera.lalala.data.FileBean;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifLoadTask extends AsyncTask<Void, Void, GifDrawable> {
    private static final String TAG = "GifLoadTask";
    private FileBean mFileBean;
    private GifImageView mImageView;
    private float mScale;

    public GifLoadTask(GifImageView imageView, FileBean fb, float scale) {
        this.mFileBean = fb;
        this.mImageView = imageView;
        this.mScale = scale;
    }

    /**
     * Runs on the main thread before doInBackground. When the full file is missing but its
     * thumbnail exists, the thumbnail fills the view during the load.
     */
    @Override
    protected void onPreExecute() {
        if (!TextUtils.isEmpty(mFileBean.path)
                && !TextUtils.isEmpty(mFileBean.thumb_path)) {
            File img = new File(mFileBean.path);
            File thumb = new File(mFileBean.thumb_path);
            if ((img == null || !img.exists()) && thumb != null
                    && thumb.exists()) {
                mFileBean.loadDocThumb(mImageView);
                LogUtils.LOGD(TAG, "pre load gif thumb = "+mFileBean.thumb_path);
            }
        }
    }

    /**
     * Any exception is logged and yields null, which onPostExecute treats as a failure.
     */
    @Override
    protected GifDrawable doInBackground(Void... params) {
        GifDrawable ret = null;
        try {

            if (mFileBean != null) {
                if (!TextUtils.isEmpty(mFileBean.path)) {
                    File imgFile = new File(mFileBean.path);
                    if (imgFile.exists()) {
                        ret = new GifDrawable(imgFile);
                    }
                }
                // Reached when the path is empty or the local file does not exist.
                if (ret == null) {
                    ret = BitmapUtils.loadServerGifSync(mImageView.getContext(), mFileBean);
                }
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(GifDrawable result) {
        if (result != null && mImageView != null) {
            mImageView.setImageDrawable(result);
            ViewGroup.LayoutParams params = mImageView.getLayoutParams();
            // For example, a scale of 1.5 with a 200 pixel minimum height gives a height of 300. A
            // zero or negative scale makes the view fill its parent.
            if (mScale > 0) {
                params.height = (int) (result.getMinimumHeight() * mScale);
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mImageView.setLayoutParams(params);
            result.start();
            LogUtils.LOGD(TAG, "load gif " + result);
        } else {
            LogUtils.LOGD(TAG, "error download gif null");
        }
    }
}
