package com.quarera.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the app keeps its files on the external storage, under ZhaiJidi/: downloaded pictures
 * (.icons, .thumbs, .raws, named by their server key), data files (.data) and temporary files
 * (.temp: picked and re-encoded pictures, downloads, crash logs).
 */
public class StorageUtils {
    private static final String ROOT = "ZhaiJidi";

    public static File getTempFile(String name) {
        return new File(getDir(".temp"), name);
    }

    /** The temporary folder, ending with a separator. */
    public static String getTempRootPath() {
        return getDir(".temp").getAbsolutePath() + File.separator;
    }

    public static String getIconByFileName(String key) {
        return pathIn(".icons", key);
    }

    public static String getThumbByFileName(String key) {
        return pathIn(".thumbs", key);
    }

    public static String getRawByFileName(String key) {
        return pathIn(".raws", key);
    }

    public static String getDataPathByFileName(String name) {
        return pathIn(".data", name);
    }

    /** True for a path inside the temporary folder (such files never go into the database). */
    public static boolean isTempFile(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith(getTempRootPath());
    }

    /** Null for an empty name; a server key with folders keeps them inside the folder. */
    private static String pathIn(String dir, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        File file = new File(getDir(dir), name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private static File getDir(String name) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), ROOT), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
