package com.quarera.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Picture sizes of the lists and screens, and decoding, scaling and saving of local pictures.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private static final DisplayMetrics SCREEN = Resources.getSystem().getDisplayMetrics();

    /** Sizes in pixels: full-width pictures follow the screen width, small ones are in dp. */
    public static int WIDTH_DOC_ICON = SCREEN.widthPixels;
    public static int HEIGHT_DOC_THUMB = SCREEN.widthPixels / 3;
    public static int WIDTH_AVATAR_ICON = dp(80);
    public static int WIDTH_AVATAR_THUMB = dp(40);
    public static int WIDTH_CLUB_ICON = dp(80);
    /** A club background is cut at 2.68 : 1 (CreateClubActivity's crop). */
    public static int WIDTH_CLUB_BACKGROUND = SCREEN.widthPixels;
    public static int HEIGHT_CLUB_BACKGROUND = (int) (SCREEN.widthPixels / 2.68f);
    public static int WIDTH_LIST_CLUB_BACKGROUND = SCREEN.widthPixels;
    public static int HEIGHT_LIST_CLUB_BACKGROUND = SCREEN.widthPixels / 3;
    public static int WIDTH_EVENT_THUMB = dp(80);
    public static int WIDTH_TOP_BANNER = SCREEN.widthPixels;
    public static int HEIGHT_TOP_BANNER = SCREEN.widthPixels / 2;

    /**
     * Decodes the file at the smallest power-of-two reduction that still covers w x h; null when
     * the file is missing or no picture.
     */
    public static Bitmap loadThumb(String path, int w, int h) {
        int[] size = readBitmapSize(path);
        if (size == null) {
            return null;
        }
        int sample = 1;
        while (w > 0 && h > 0 && size[0] / (sample * 2) >= w && size[1] / (sample * 2) >= h) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return decode(path, opts);
        } catch (OutOfMemoryError e) {
            LogUtils.LOGE(TAG, "loadThumb out of memory " + path);
            return null;
        }
    }

    /** As loadThumb, then scaled to fit inside w x h, or with crop filled and cut to w x h. */
    public static Bitmap loadThumb(String path, int w, int h, boolean crop) {
        Bitmap bm = loadThumb(path, w, h);
        if (bm == null || w <= 0 || h <= 0) {
            return bm;
        }
        float sw = w / (float) bm.getWidth();
        float sh = h / (float) bm.getHeight();
        float scale = crop ? Math.max(sw, sh) : Math.min(sw, sh);
        int dw = Math.max(1, Math.round(bm.getWidth() * scale));
        int dh = Math.max(1, Math.round(bm.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bm, dw, dh, true);
        if (crop && (dw > w || dh > h)) {
            scaled = Bitmap.createBitmap(scaled, (dw - w) / 2, (dh - h) / 2, Math.min(w, dw), Math.min(h, dh));
        }
        return scaled;
    }

    /**
     * The picture as it is uploaded: turned upright by its EXIF orientation and no longer than
     * OtakuResource.SIZE_SERVER_IMAGE on either side.
     */
    public static Bitmap getServerSizeBitmap(Context context, String path) {
        int max = OtakuResource.SIZE_SERVER_IMAGE;
        Bitmap bm = loadThumb(path, max, max);
        if (bm == null) {
            return null;
        }
        if (bm.getWidth() > max || bm.getHeight() > max) {
            float scale = Math.min(max / (float) bm.getWidth(), max / (float) bm.getHeight());
            bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale),
                    Math.round(bm.getHeight() * scale), true);
        }
        int degrees = readRotation(path);
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        return bm;
    }

    public static boolean saveAsJpg(Bitmap bm, String path) {
        if (bm == null || TextUtils.isEmpty(path)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            return bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, e);
                }
            }
        }
    }

    /** Adds the picture to the system gallery and says whether it worked. */
    public static void saveToGallery(Context context, String path) {
        String url = null;
        try {
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(), path,
                    new File(path).getName(), null);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        ViewUtils.showToast(context, url != null ? R.string.utils_msg_save_gallery_success
                : R.string.utils_msg_save_gallery_fail);
    }

    /** {width, height} of the picture file, null when it cannot be read. */
    public static int[] readBitmapSize(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return new int[] {opts.outWidth, opts.outHeight};
    }

    /** The size a w x h picture is shown at maxW wide; square when the size is unknown. */
    public static int[] getDocIconSize(int w, int h, int maxW) {
        if (w <= 0 || h <= 0) {
            return new int[] {maxW, maxW};
        }
        return new int[] {maxW, (int) ((long) h * maxW / w)};
    }

    /** Downloads the GIF to the bean's path (unless it is there) and opens it. */
    public static GifDrawable loadServerGifSync(Context context, FileBean fb) throws IOException {
        if (fb == null || TextUtils.isEmpty(fb.uuid) || TextUtils.isEmpty(fb.path)) {
            return null;
        }
        File file = new File(fb.path);
        if (!file.exists()) {
            OtakuResource.downloadFileNew(OtakuResource.getRawIconUrl(fb.uuid), fb.path);
        }
        return file.exists() ? new GifDrawable(file) : null;
    }

    /** Decodes through a stream of the file; null when it cannot be read. */
    private static Bitmap decode(String path, BitmapFactory.Options opts) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, e);
                }
            }
        }
    }

    private static int readRotation(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int dp(int dp) {
        return (int) (dp * SCREEN.density + 0.5f);
    }
}
