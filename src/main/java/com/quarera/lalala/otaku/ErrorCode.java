package com.quarera.lalala.otaku;

import android.content.Context;

import com.quarera.lalala.R;
import com.quarera.log.LogUtils;
import com.quarera.utils.ViewUtils;

import java.util.HashMap;

/**
 * Error codes of the server and of the client's own requests, and the messages shown for them.
 * A code not listed here (for example ERR_PARAM or ERR_ID_UNKNOWN) is left to the caller, which
 * then shows its own message.
 */
public class ErrorCode {
    private static final String TAG = "ErrorCode";

    private static final String ERR_ID_CONNECTION = "ERR_ID_CONNECTION";
    private static final String ERR_ID_NOT_LOGIN = "ERR_ID_NOT_LOGIN";
    private static final String ERR_ID_TOKEN_INVALID = "ERR_ID_TOKEN_INVALID";
    private static final String ERR_ID_ACCOUNT_NOT_EXIST = "ERR_ID_ACCOUNT_NOT_EXIST";
    private static final String ERR_ID_PASSWORD_WRONG = "ERR_ID_PASSWORD_WRONG";
    private static final String ERR_ID_MOBILE_EXIST = "ERR_ID_MOBILE_EXIST";
    private static final String ERR_ID_VCODE_WRONG = "ERR_ID_VCODE_WRONG";
    private static final String ERR_PERMISSION_DENIED = "ERR_PERMISSION_DENIED";
    private static final String ERR_ID_ILLEGAL_FILE = "ERR_ID_ILLEGAL_FILE";
    private static final String ERR_ID_QINIU_UPLOAD = "ERR_ID_QINIU_UPLOAD";

    private static final HashMap<String, Integer> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(ERR_ID_CONNECTION, R.string.a_err_connection);
        MESSAGES.put(ERR_ID_NOT_LOGIN, R.string.a_err_not_login);
        MESSAGES.put(ERR_ID_TOKEN_INVALID, R.string.a_err_token_invalid);
        MESSAGES.put(ERR_ID_ACCOUNT_NOT_EXIST, R.string.a_err_account_not_exist);
        MESSAGES.put(ERR_ID_PASSWORD_WRONG, R.string.a_err_password_wrong);
        MESSAGES.put(ERR_ID_MOBILE_EXIST, R.string.a_err_mobile_exist);
        MESSAGES.put(ERR_ID_VCODE_WRONG, R.string.a_err_vcode_wrong);
        MESSAGES.put(ERR_PERMISSION_DENIED, R.string.a_err_permission_denied);
        MESSAGES.put(ERR_ID_ILLEGAL_FILE, R.string.a_err_illegal_file);
        MESSAGES.put(ERR_ID_QINIU_UPLOAD, R.string.a_err_upload);
    }

    /**
     * Shows the message of a known code and returns true; returns false for any other code.
     */
    public static boolean showErrorMsgByCode(Context context, String errorId) {
        Integer msg = errorId == null ? null : MESSAGES.get(errorId);
        LogUtils.LOGD(TAG, "error = " + errorId + ", known = " + (msg != null));
        if (msg == null || context == null) {
            return false;
        }
        ViewUtils.showToast(context, msg);
        return true;
    }

    /**
     * As showErrorMsgByCode; a login that is missing or out of date is renewed first.
     */
    public static void handleCommandError(Context context, String errorId) {
        if (ERR_ID_NOT_LOGIN.equals(errorId) || ERR_ID_TOKEN_INVALID.equals(errorId)) {
            AccountHelper.reLogin(context);
        }
        showErrorMsgByCode(context, errorId);
    }
}
