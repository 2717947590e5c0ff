/*
 * Represents a server image by uuid. It holds the image's recorded pixel size and the icon,
 * thumbnail and raw file paths derived from that uuid. A static uuid-keyed cache sits in front of
 * the Acg.RFile provider; initCache and writeToDB fill it, and readFromDB can return a shared
 * instance from it. The public load* helpers choose a type, thumbnail flag and target size, then
 * funnel into the private loadBitmap pair. That pair builds a URL with getUrl, picks a cache key
 * and local path, and hands them to BitmapLoaderUtil with a binding callback. Only uuid, width and
 * height travel through a Parcel, and the paths are rebuilt on arrival.
 */
package com.quarera.lalala.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quarera.lalala.R;
import com.quarera.lalala.device.AppSettings;
import com.quarera.lalala.imgloader.BitmapLoaderUtil;
import com.quarera.lalala.imgloader.BitmapPara;
import com.quarera.lalala.imgloader.CacheKey;
import com.quarera.lalala.imgloader.LocalBitmapLoaderOp;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.FileUtil;
import com.quarera.utils.NetworkUtils;
import com.quarera.utils.StorageUtils;

import java.util.HashMap;

public class FileBean extends BasicBean implements Parcelable {
    private final static String TAG = "FileBean";
    /**
     * Shared uuid-to-instance cache with no removal. initCache and writeToDB add entries, while
     * readFromDB only reads them. A hit hands the same object to every caller, so a change to its
     * fields is seen by all of them.
     */
    private static HashMap<String, FileBean> sCache = new HashMap<String, FileBean>();

    /** 内容为文档 */
    public static final int TYPE_DOC = 1;
    /** 内容为头像 */
    public static final int TYPE_AVATAR = 2;
    /** 内容为俱乐部 */
    public static final int TYPE_CLUB = 3;
    /** 内容为活动 */
    public static final int TYPE_EVENT = 4;
    /** 内容为话题 */
    public static final int TYPE_TOP_BANNER = 5;
    /** 内容为文档原图 */
    public static final int TYPE_DOC_RAW = 6;
    /** 内容为俱乐部背景 */
    public static final int TYPE_CLUB_BACKGROUND = 7;

    /**
     * Local file of the display icon. hasDownloadRaw and loadDocRawIcon compare this file's
     * decoded size with width and height.
     */
    public String path;
    public String thumb_path;
    /**
     * Local file for the original image used by the zoomable view; createByUuid leaves it null.
     */
    public String raw_path;
    /**
     * Recorded pixel size of the source image, 0 when unknown. It drives URL sizing, aspect-ratio
     * scaling and the already-downloaded checks.
     */
    public int width;
    public int height;

    public FileBean() {

    }
    /**
     * Paths are derived here from the uuid, so instances built by initCache and by the Parcel
     * creator arrive with all three paths set.
     */
    public FileBean(String uuid, int width, int height) {
        this.uuid = uuid;
        this.width = width;
        this.height = height;
        setPathByUuid();
    }

    /**
     * Builds the download URL for a display size. Off Wi-Fi with AppSettings.IS_DOWNLOAD_LOW_IN_3G
     * on, the width is halved and capped at 600: 1600 becomes 800 and then 600, while 800 becomes
     * 400. The height is not reduced. Documents get a square crop for thumbnails or a
     * width-limited image otherwise, and other types get a scaled width-by-height image. A width
     * of 0 or less uses the document icon width and logs an error; loadCLubName always lands
     * there.
     */
    public String getUrl(Context context, int type, boolean isThumb, int width, int height) {
        String res;
        boolean isLow = !NetworkUtils.isWifi(context) && AppSettings.IS_DOWNLOAD_LOW_IN_3G;
        if (width > 0) {
            if (isLow) {
                width = width / 2;
                if (width > 600) {
                    width = 600;
                }
            }
            if (type == TYPE_DOC) {
                if (isThumb) {
                    res = OtakuResource.getIconJpgUrlWHCroped(width, width, uuid);
                } else {
                    res = OtakuResource.getIconUrlWLimted(width, uuid, isLow);
                }
            } else {
                res = OtakuResource.getIconUrlWHScaled(width, height, uuid);
            }
        } else {
            // 不应该出现这种情况
            res = OtakuResource.getIconUrlWLimted(BitmapUtils.WIDTH_DOC_ICON, uuid, isLow);
            LogUtils.LOGE(TAG, "error file width = 0, uuid = " + uuid);
        }
        return res;
    }

    /**
     * Case-insensitive test for ".gif" anywhere in the uuid; a null or empty uuid gives false.
     */
    public boolean isGif() {
        return !TextUtils.isEmpty(uuid) && uuid.toLowerCase().contains(".gif");
    }

    /**
     * 是否已下载原图
     */
    public boolean hasDownloadRaw() {
        // Counts as downloaded when the raw file exists. It also counts when the icon file at path
        // decodes to exactly the recorded width and height, meaning the icon is already full size.
        // A match with a recorded width of 0 still returns true but logs an error.
        boolean ret = FileUtil.isExists(raw_path);
        if (!ret) {
            int[] wh = BitmapUtils.readBitmapSize(path);
            if (wh != null && wh[0] == width && wh[1] == height) {
                ret = true;
                if (width == 0) {
                    LogUtils.LOGE(TAG, "error width = 0");
                }
            }
        }
        return ret;
    }

    /**
     * Preloads the cache with the newest 500 file rows by descending _id; the limit clause rides
     * on the sort-order string. A null context or cursor leaves the cache unchanged, and a
     * duplicate uuid overwrites the earlier entry.
     */
    public static void initCache(Context context) {
        if (context != null) {
            // 获取最近500条
            Cursor c = context.getContentResolver().query(Acg.RFile.CONTENT_URI, new String[] {"uuid", "width", "height"},
                    null, null, "_id desc" + " limit 0, 500");
            if (c != null) {
                while (c.moveToNext()) {
                    FileBean res = new FileBean(c.getString(0), c.getInt(1), c.getInt(2));
                    res.setPathByUuid();
                    sCache.put(res.uuid, res);
                }
                c.close();
            }
        }
    }

    /**
     * Returns the cached instance if present. Otherwise it reads width and height for the uuid and
     * builds a fresh bean with derived paths, without caching it. A null context, an empty uuid or
     * no matching row gives null.
     */
    public static FileBean readFromDB(Context context, String uuid) {
        FileBean res = null;
        if (sCache.containsKey(uuid)) {
            res = sCache.get(uuid);
        } else if (context != null && !TextUtils.isEmpty(uuid)) {
            Cursor c = context.getContentResolver().query(Acg.RFile.CONTENT_URI,
                    new String[] {"width", "height"},
                    "uuid=?", new String[] {uuid}, null);
            if (c != null) {
                if (c.moveToNext()) {
                    res = new FileBean();
                    res.uuid = uuid;
                    res.width = c.getInt(0);
                    res.height = c.getInt(1);
                    // 生成path
                    res.setPathByUuid();
                }
                c.close();
            }
        }
        return res;
    }

    /**
     * Sets only the icon and thumbnail paths; raw_path stays null and the size stays 0, so
     * size-dependent loaders use their default sizes.
     */
    public static FileBean createByUuid(String uuid) {
        FileBean fb = new FileBean();
        fb.uuid = uuid;
        fb.path = StorageUtils.getIconByFileName(uuid);
        fb.thumb_path = StorageUtils.getThumbByFileName(uuid);
        return fb;
    }

    /**
     * Writes uuid and size at most once per uuid per process. A known uuid returns early, and the
     * bean is cached before any query, so a write that does not happen is not retried. An empty
     * uuid skips the cache and still reaches the provider.
     */
    public void writeToDB(Context context) {
        // 如果是临时文件，则不更新数据库
        if (context == null || StorageUtils.isTempFile(path)) return;

        if (!TextUtils.isEmpty(uuid)) {
            if (sCache.containsKey(uuid)) {
                return;
            }
            sCache.put(uuid, this);
        }

        // check if exists
        boolean has = false;
        {
            // Any existing row for this uuid skips the write entirely, so stored sizes are never
            // changed here.
            final Cursor c = context.getContentResolver().query(Acg.RFile.CONTENT_URI, new String[] {"_id"}, "uuid=?", new String[] {uuid}, null);
            if (c != null) {
                has = c.getCount() > 0;
                c.close();
            }
        }
        if (!has) {
            final ContentValues imgVal = new ContentValues();
            imgVal.put("uuid", uuid);
            imgVal.put("width", width);
            imgVal.put("height", height);
            // 更新数据
            Uri uri = null;
            // Update is tried first, with insert only when it touched 0 rows; uri stays null when
            // the update succeeded.
            int row = context.getContentResolver().update(Acg.RFile.CONTENT_URI,
                    imgVal, "uuid=?", new String[]{uuid});
            if (row == 0) {
                uri = context.getContentResolver().insert(Acg.RFile.CONTENT_URI, imgVal);
            }
            LogUtils.LOGD(TAG, "writeToDB result = " + row + ", " + uri + "; values = " + imgVal);
        }
    }

    /**
     * 可以放大查看的图片
     */
    public void loadDocRawIcon(final ImageView imageView, final ProgressBar progressBar) {
        // Fetches the original from the raw URL into raw_path under a TYPE_RAW key in three cases:
        // the local icon does not decode to the recorded size, the file is unreadable, or width is
        // 0. Otherwise the icon already is full size and loadDocIcon shows it. The progress bar is
        // hidden when bindBitmap runs, even with a null bitmap, and at once on the other paths.
        int[] wh = BitmapUtils.readBitmapSize(path);
        if (wh == null || width == 0 || wh[0] != width || wh[1] != height) {
            CacheKey key = new CacheKey(CacheKey.TYPE_RAW, uuid);
            String imgPath = raw_path;
            // Either a path or a uuid lets the load proceed, although the URL is always built from
            // uuid.
            if (!TextUtils.isEmpty(imgPath) || !TextUtils.isEmpty(uuid)) {
                String url = OtakuResource.getRawIconUrl(uuid);
                BitmapPara para = new BitmapPara(imgPath, url, width, height);
                LocalBitmapLoaderOp op = new LocalBitmapLoaderOp() {
                    // No placeholder is bound, so the view keeps its current image while the raw
                    // image loads.
                    @Override
                    public void bindDefault(ImageView imageView) {

                    }

                    @Override
                    public void bindBitmap(Bitmap bitmap, ImageView view) {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                            // The uuid tag marks the view as showing a real bitmap; the default
                            // binder in loadBitmap checks this tag.
                            view.setTag(FileBean.this.uuid);
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                };
                BitmapLoaderUtil.loadBitmap(key, imageView, para, op);
            } else {
                LogUtils.LOGE(TAG, "uuid & imagePath is null");
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        } else {
            loadDocIcon(imageView);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 详情页大图
     */
    public void loadDocIcon(ImageView imageView) {
        // A zero recorded size falls back to a square request at the document icon width.
        // Otherwise getDocIconSize gives the display size wh at that width. On Wi-Fi the URL is
        // built for twice that width while the bitmap is still fitted to wh; off Wi-Fi getUrl uses
        // wh itself.
        if (imageView != null) {
            if (width == 0 || height == 0) {
                // 说明文件大小没有记录到数据库中
                loadBitmap(imageView, TYPE_DOC, false, BitmapUtils.WIDTH_DOC_ICON, BitmapUtils.WIDTH_DOC_ICON);
            } else {
                Context context = imageView.getContext();
                // 设置显示大小
                int[] wh = BitmapUtils.getDocIconSize(width, height, BitmapUtils.WIDTH_DOC_ICON);
                if (NetworkUtils.isWifi(context)) {
                    int[] realWh = BitmapUtils.getDocIconSize(width, height,  BitmapUtils.WIDTH_DOC_ICON * 2);
                    loadBitmap(imageView, TYPE_DOC, false, getUrl(context, TYPE_DOC, false, realWh[0], realWh[1]), wh[0], wh[1]);
                } else {
                    loadBitmap(imageView, TYPE_DOC, false, wh[0], wh[1]);
                }
            }
        }
    }

    public void loadDocThumb(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_DOC, true, BitmapUtils.HEIGHT_DOC_THUMB, BitmapUtils.HEIGHT_DOC_THUMB);
        }
    }

    public void loadClassDocThumb(ImageView imageView) {
        if (imageView != null) {
            // Height is a 16:9 box from the icon width. Dividing first truncates, so a width of
            // 100 gives 6*9 = 54, not 56.
            loadBitmap(imageView, TYPE_DOC, true, BitmapUtils.WIDTH_DOC_ICON, BitmapUtils.WIDTH_DOC_ICON/16*9);
        }
    }

    public void loadAvatar(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_AVATAR, false, BitmapUtils.WIDTH_AVATAR_ICON, BitmapUtils.WIDTH_AVATAR_ICON);
        }
    }

    public void loadAvatarThumb(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_AVATAR, true, BitmapUtils.WIDTH_AVATAR_THUMB, BitmapUtils.WIDTH_AVATAR_THUMB);
        }
    }

    public void loadClub(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_CLUB, false, BitmapUtils.WIDTH_CLUB_ICON, BitmapUtils.WIDTH_CLUB_ICON);
        }
    }

    public void loadClubBackground(ImageView imageView) {
        if (imageView != null) {
            int w = BitmapUtils.WIDTH_CLUB_BACKGROUND;
            int h = BitmapUtils.HEIGHT_CLUB_BACKGROUND;
            // With a known width the height keeps the image aspect ratio at the fixed background
            // width; for example, a 1000x500 image gives half the background width. Multiplying
            // before dividing avoids truncating the ratio to 0. Width 0 keeps the default height.
            if (width != 0) {
                h = BitmapUtils.WIDTH_CLUB_BACKGROUND * height/width;
            }
            loadBitmap(imageView, TYPE_CLUB_BACKGROUND, false, w, h);
        }
    }

    public void loadListClubBackground(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_CLUB_BACKGROUND, false, BitmapUtils.WIDTH_LIST_CLUB_BACKGROUND, BitmapUtils.HEIGHT_LIST_CLUB_BACKGROUND);
        }
    }

    public void loadCLubName(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_TOP_BANNER, false, 0, 0);
        }
    }

    public void loadClubThumb(ImageView imageView) {
        // Club thumbnails, and through loadMessage message icons, reuse the full club request, so
        // they share its size and cache key.
        loadClub(imageView);
    }

    public void loadEvent(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_EVENT, true, BitmapUtils.WIDTH_EVENT_THUMB, BitmapUtils.WIDTH_EVENT_THUMB);
        }
    }

    public void loadMessage(ImageView imageView) {
        loadClubThumb(imageView);
    }

    public void loadTopBanner(ImageView imageView) {
        if (imageView != null) {
            loadBitmap(imageView, TYPE_TOP_BANNER, true, BitmapUtils.WIDTH_TOP_BANNER, BitmapUtils.HEIGHT_TOP_BANNER);
        }
    }

    /**
     * 加载图片
     */
    private void loadBitmap(ImageView imageView, int type, boolean isThumb, int fitWidth, int fitHeight) {
        // The URL comes from the same fit size, so the request and decode sizes agree; loadDocIcon
        // calls the six-argument form directly when it wants a larger URL.
        String url = getUrl(imageView.getContext(), type, isThumb, fitWidth, fitHeight);
        loadBitmap(imageView, type, isThumb, url, fitWidth, fitHeight);
    }

    /**
     * 加载图片
     */
    private void loadBitmap(final ImageView imageView, final int type, final boolean isThumb, String url, int fitWidth, int fitHeight) {
        CacheKey key;
        String imgPath;
        // A thumbnail request reuses the full icon file when the thumbnail file is missing but the
        // icon exists. It switches to the icon cache key so it shares that entry.
        if (isThumb) {
            if (!FileUtil.isExists(thumb_path) && FileUtil.isExists(path)) {
                key = new CacheKey(CacheKey.TYPE_ICON, uuid);
                imgPath = path;
            } else {
                key = new CacheKey(CacheKey.TYPE_THUMB, uuid);
                imgPath = thumb_path;
            }
        } else {
            key = new CacheKey(CacheKey.TYPE_ICON, uuid);
            imgPath = path;
        }
        // With both empty this only logs: the view is left untouched and no default is bound.
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(uuid)) {
            LogUtils.LOGE(TAG, "uuid & imagePath is null");
        } else {
            // A missing path is rebuilt from the uuid with the same StorageUtils calls
            // setPathByUuid uses.
            if (TextUtils.isEmpty(imgPath)) {
                LogUtils.LOGE(TAG, "imgPath = null : " + toString());
                if (isThumb)
                    imgPath = StorageUtils.getThumbByFileName(uuid);
                else
                    imgPath = StorageUtils.getIconByFileName(uuid);
            }
            BitmapPara para = new BitmapPara(imgPath, url, fitWidth, fitHeight);
            LocalBitmapLoaderOp op = new LocalBitmapLoaderOp() {
                // Branch order matters. Document thumbnails miss the first test and, like raw
                // documents, get the club placeholder. The top banner is cleared with resource 0.
                @Override
                public void bindDefault(ImageView imageView) {
                    if (type == TYPE_DOC && !isThumb) {
                        imageView.setImageResource(R.drawable.ic_default_doc_l);
                    } else if (type == TYPE_TOP_BANNER) {
                        imageView.setImageResource(0);
                    } else if (type == TYPE_CLUB_BACKGROUND) {
                        imageView.setImageResource(R.drawable.ic_default_doc_l);
                    } else if (type == TYPE_DOC || type == TYPE_DOC_RAW) {
                        imageView.setImageResource(R.drawable.ic_default_club_l);
                    } else {
                        // 这里是为了解决解决列表中，图片错位的问题
                        if (imageView.getTag() == null) {
                            // A view whose tag was set by bindBitmap keeps its current bitmap
                            // instead of being reset to the placeholder.
                            imageView.setImageResource(R.drawable.ic_default_club_l);
                        }
                    }
                }

                @Override
                public void bindBitmap(Bitmap bitmap, ImageView view) {
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        view.setTag(FileBean.this.uuid);
                    }
                }
            };
            BitmapLoaderUtil.loadBitmap(key, imageView, para, op);
        }
    }

    /**
     * Paths depend only on uuid, so uuid must be set before this runs.
     */
    private void setPathByUuid() {
        // 根据uuid设置路径
        path = StorageUtils.getIconByFileName(uuid);
        thumb_path = StorageUtils.getThumbByFileName(uuid);
        raw_path = StorageUtils.getRawByFileName(uuid);
    }

    @Override
    public String toString() {
        return "uuid: " + uuid + ", path = " + path
                + ", thumb_path = " + thumb_path + ", width = " + width + ", height = " + height;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by uuid alone: beans with the same uuid but different sizes are equal, and
        // so are two beans with null uuid.
        boolean res = false;
        if (o != null && o instanceof FileBean) {
            FileBean fb = (FileBean)o;
            if (TextUtils.equals(this.uuid, fb.uuid)) {
                res = true;
            }
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads these three values in this same order and its constructor rebuilds the
        // paths.
        dest.writeString(uuid);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<FileBean> CREATOR = new Parcelable.Creator<FileBean>() {
        public FileBean createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads follow the write order.
            return new FileBean(source.readString(),source.readInt(),source.readInt());
        }
        public FileBean[] newArray(int size) {
            return new FileBean[size];
        }
    };
}
