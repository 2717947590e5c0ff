package com.quarera.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.quarera.app.AlertDialog;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The app's common dialogs: asking a guest to log in first, asking before edits are dropped, and
 * choosing pictures through Android's own camera and picture pickers.
 */
public class DialogUtils {
    private static final String TAG = "DialogUtils";

    private static final int REQ_TAKE_PHOTO = 3101;
    private static final int REQ_PICK_PHOTO = 3102;

    /** The chooser's state between opening the camera or picker and its result. */
    private static String sCameraPath;
    private static int sRemain;
    private static boolean sReplace;

    public interface OnPhotoGetListener {
        /**
         * @param emptyExisting true: the paths replace the caller's list; false: they are added
         *                      to it
         */
        void onPhotoGet(ArrayList<String> paths, boolean emptyExisting);
    }

    /** True when logged in; otherwise offers the login screen and returns false. */
    public static boolean checkLoginAndShowDlg(Context context) {
        if (AccountHelper.isLogin(context)) {
            return true;
        }
        showLoginDlg(context, null);
        return false;
    }

    /** Runs the task now when logged in, otherwise after the login the dialog offers. */
    public static void checkLoginAndDo(Context context, Runnable task) {
        if (AccountHelper.isLogin(context)) {
            task.run();
        } else {
            showLoginDlg(context, task);
        }
    }

    public static void checkLoginThenGo2Activity(final Context context, final Class<?> cls, final Bundle extras) {
        checkLoginAndDo(context, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, cls);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                context.startActivity(intent);
            }
        });
    }

    /** Asks whether the edits may be dropped; yes closes the screen. */
    public static void showAbandonModifyDlg(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.a_dlg_title);
        builder.setMessage(R.string.utils_dlg_abandon_modify);
        builder.setPositiveButton(R.string.utils_dlg_abandon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setNegativeButton(R.string.a_dlg_cancel, null);
        try {
            builder.show();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    /**
     * The picture chooser: the camera, or the system's picture picker (several at once while
     * more than one still fit). The result comes back to the fragment when given, else to
     * resultActivity, whose onActivityResult passes it to handleImgChooseResult.
     *
     * @param current  the pictures the caller already holds (may be null)
     * @param maxCount how many pictures the caller holds at most; a chooser for one picture
     *                 replaces it, otherwise new pictures are added
     */
    public static AlertDialog createImgChooseDlg(final Context context, final Fragment fragment,
            final Activity resultActivity, ArrayList<String> current, int maxCount) {
        sRemain = Math.max(1, maxCount - (current == null ? 0 : current.size()));
        sReplace = maxCount == 1;
        CharSequence[] items = {context.getString(R.string.utils_label_take_photo),
                context.getString(R.string.utils_label_pick_photo)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.utils_dlg_choose_image);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (which == 0) {
                        File file = StorageUtils.getTempFile("camera_" + System.currentTimeMillis() + ".jpg");
                        sCameraPath = file.getAbsolutePath();
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startForResult(fragment, resultActivity, intent, REQ_TAKE_PHOTO);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, sRemain > 1);
                        startForResult(fragment, resultActivity, intent, REQ_PICK_PHOTO);
                    }
                } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException e) {
                    // no camera or picker app, or the camera refused to this app
                    LogUtils.LOGE(TAG, e);
                    ViewUtils.showToast(context, R.string.utils_msg_no_image_app);
                }
            }
        });
        return builder.create();
    }

    /**
     * Handles the camera's or picker's result (true), or leaves another request's result alone
     * (false). Picked pictures are copied into the temporary folder, keeping their type's
     * extension; at most as many as still fit are passed on. A cancelled choice passes nothing.
     */
    public static boolean handleImgChooseResult(Activity activity, int requestCode, int resultCode,
            Intent data, OnPhotoGetListener listener) {
        if (requestCode != REQ_TAKE_PHOTO && requestCode != REQ_PICK_PHOTO) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            return true;
        }
        ArrayList<String> paths = new ArrayList<String>();
        if (requestCode == REQ_TAKE_PHOTO) {
            if (sCameraPath != null && new File(sCameraPath).length() > 0) {
                paths.add(sCameraPath);
            }
        } else if (data != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
            for (int i = 0; i < uris.size() && paths.size() < sRemain; i++) {
                String path = copyToTemp(activity, uris.get(i), i);
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        if (listener != null) {
            listener.onPhotoGet(paths, sReplace);
        }
        return true;
    }

    private static void showLoginDlg(final Context context, final Runnable onLogin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.a_dlg_title);
        builder.setMessage(R.string.utils_dlg_need_login);
        builder.setPositiveButton(R.string.utils_dlg_go_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentUtils.go2Login(context, onLogin);
            }
        });
        builder.setNegativeButton(R.string.a_dlg_cancel, null);
        try {
            builder.show();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    private static void startForResult(Fragment fragment, Activity activity, Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** The picture behind the address as a file of the temporary folder; null when unreadable. */
    private static String copyToTemp(Context context, Uri uri, int index) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        if (TextUtils.isEmpty(ext)) {
            ext = FileUtil.getExtensionName(uri.getPath());
        }
        File file = StorageUtils.getTempFile("pick_" + System.currentTimeMillis() + "_" + index
                + (TextUtils.isEmpty(ext) ? ".jpg" : "." + ext));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogUtils.LOGE(TAG, e);
            }
        }
    }
}
