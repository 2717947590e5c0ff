package com.quarera.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * File helpers: reading text, names and sizes, and telling pictures apart.
 */
public class FileUtil {

    /** Reads the whole stream as text and closes it. */
    public static String file2String(InputStream is, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } finally {
            is.close();
        }
    }

    /** The text after the last dot of the file name, "" when there is none. */
    public static String getExtensionName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1);
    }

    public static String getOneFileSizeStr(String path) {
        long size = isExists(path) ? new File(path).length() : 0;
        return StringUtils.getFileSizeString(size);
    }

    public static boolean isExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** By the file's first bytes ("GIF8"); by its extension while the file is not there. */
    public static boolean isGif(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return "gif".equals(getExtensionName(path).toLowerCase(Locale.US));
        }
        byte[] head = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return in.read(head) == 4 && "GIF8".equals(new String(head, "US-ASCII"));
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * A picture the app can decode and re-encode (JPEG, PNG, WebP …). GIFs are not: they are sent
     * as they are, so their animation stays.
     */
    public static boolean isValidImageFile(String path) {
        return isExists(path) && !isGif(path) && BitmapUtils.readBitmapSize(path) != null;
    }
}
