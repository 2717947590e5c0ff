/*
 * Runs the account screens' network flows: password and third-party login, phone verification-code
 * requests and checks, and password change and reset. Each public method first checks the network,
 * returning early if EnviromentUtils reports none. It then starts an OtakuId request with a
 * PgDlgReqHandler. That handler's onSuccess closes or leaves the current screen and opens the next
 * one, and its onFail passes the server error code to ErrorCode. A third-party login by a new user
 * also fills in the local profile from RegisterInfo's static fields.
 */
package com.quarera.lalala.otaku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.login.ChangePasswordActivity;
import com.quarera.lalala.login.PhoneStateCheckActivity;
import com.quarera.lalala.login.RegisterInfo;
import com.quarera.log.LogUtils;
import com.quarera.utils.EnviromentUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.StorageUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask {
    private static final String TAG = "LoginTask";

    /**
     * One-shot hook that a successful password login runs instead of opening MainActivity. login
     * clears it after running it, so it fires only once, and snsLogin never reads it.
     */
    public static Runnable sOnLoginFinish = null;

    private static final String AVATAR_NAME = "avatar_temp.jpg";

    /**
     * otaku + 密码 登录
     */
    public static void login(final Activity context) {
        if(!EnviromentUtils.checkNetworkAndShowError(context)){
            return;
        }

        OtakuId.login(context, new PgDlgReqHandler(context, null){

            @Override
            public void onSuccess(String userfulData) {
                // The login screen is finished first, but the toast and the next activity are
                // still started from this finishing Activity.
                context.finish();
                ViewUtils.showToast(context, R.string.a_msg_login_success);

                // A hook set by a caller replaces the usual jump to MainActivity. It is nulled
                // after use, so the next login falls back to MainActivity.
                if(sOnLoginFinish != null) {
                    sOnLoginFinish.run();
                    sOnLoginFinish = null;
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP removes any activities above an existing MainActivity in the task
                    // rather than stacking another copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onFail(String error) {
                LogUtils.LOGD(TAG, "error = " + error);
                // Unlike the phone flows below, the boolean result of showErrorMsgByCode is
                // ignored here, so no fallback toast is added for an unrecognised code.
                ErrorCode.showErrorMsgByCode(context, error);
            }
        });
    }

    /**
     * 第三方登录
     */
    public static void snsLogin(final Activity context) {
        if(!EnviromentUtils.checkNetworkAndShowError(context)){
            return;
        }

        OtakuId.snsLogin(context, new PgDlgReqHandler(context, null) {
            @Override
            public void onSuccess(String userfulData) {
                context.finish();

                try {
                    // userfulData is parsed as JSON text. Only the exact string "true" in
                    // new_user_flag starts profile setup, so a missing flag (optString gives "")
                    // or any other value skips it.
                    JSONObject json = new JSONObject(userfulData);
                    String isNew = json.optString("new_user_flag");
                    if ("true".equals(isNew)) {
                        // bean is shared by the avatar callback and the profile callback below.
                        // Each one writes it to the database with whatever fields have been set by
                        // then, and the two requests can finish in either order.
                        final PersonBean bean = new PersonBean();
                        bean.uuid = AccountHelper.getAccountUUID(context);
                        // The avatar download and upload run on a new thread, so onSuccess goes on
                        // at once to the profile update and the jump to MainActivity.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(!TextUtils.isEmpty(RegisterInfo.avatar_img)) {
                                    // The download goes to a fixed file name in the temp root, and
                                    // onFinish uploads that same path. The string returned by the
                                    // upload becomes bean.icon_uuid.
                                    OtakuResource.downloadFileNew(RegisterInfo.avatar_img, StorageUtils.getTempRootPath() + AVATAR_NAME, new OtakuResource.DownloadListener() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onProgressUpdate(int length) {

                                        }

                                        @Override
                                        public void onFinish() {
                                            AccountHelper.chageAvatar(context, StorageUtils.getTempRootPath() + AVATAR_NAME, new BasicRequsestCallback() {

                                                @Override
                                                public void onSuccess(String userfulData) {
                                                    bean.icon_uuid = userfulData;
                                                    bean.writeToDB(context);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }).start();

                        // Sends the nickname and sex from RegisterInfo plus bean.birthday, which
                        // is not assigned anywhere in this method. The local bean gets name and
                        // sex only after the server accepts them.
                        OtakuCommand.modifyMyAll(context, RegisterInfo.nickname, RegisterInfo.sex, StringUtils.toServerDateString(bean.birthday), new BasicRequsestCallback() {
                            @Override
                            public void onSuccess(String userfulData) {
                                bean.name = RegisterInfo.nickname;
                                bean.sex_str = RegisterInfo.sex;
                                bean.writeToDB(context);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed response only skips profile setup; the toast and the
                    // MainActivity launch below still run.
                    e.printStackTrace();
                }

                ViewUtils.showToast(context, R.string.a_msg_login_success);
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }

            @Override
            public void onFail(String error) {
                LogUtils.LOGD(TAG, "error = " + error);
                ErrorCode.showErrorMsgByCode(context, error);
            }
        });
    }

    /**
     * 注册／修改新密码　验证码验证
     */
    public static void checkPhoneCode(final Context context, final int action) {
        if(!EnviromentUtils.checkNetworkAndShowError(context)){
            return;
        }

        // Only ACTION_REGISTER and ACTION_FIND_PASSWORD are handled. Any other action returns
        // after the network check without sending a request.
        if(action == RegisterInfo.ACTION_REGISTER) {
            OtakuId.phoneRegister(context, new PgDlgReqHandler(context, null) {
                @Override
                public void onSuccess(String userfulData) {
                    Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK is added because context may be a non-Activity Context, and Android
                    // requires that flag to start an activity from one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }

                @Override
                public void onFail(String error) {
                    // When showErrorMsgByCode returns false, the generic verification-code failure
                    // toast is shown instead.
                    if (!ErrorCode.showErrorMsgByCode(context, error)) {
                        ViewUtils.showToast(getContext(), R.string.a_msg_check_vcode_error);
                    }
                }
            });
        }else if (action == RegisterInfo.ACTION_FIND_PASSWORD) {
            OtakuId.checkVCode(context, new PgDlgReqHandler(context, null) {
                @Override
                public void onSuccess(String userfulData) {
                    // No NEW_TASK flag is set in this branch, so it relies on context being an
                    // Activity.
                    Intent intent = new Intent(context, ChangePasswordActivity.class);
                    intent.putExtra(RegisterInfo.EXTRA_ACTION, action);
                    context.startActivity(intent);
                }

                @Override
                public void onFail(String error) {
                    if (!ErrorCode.showErrorMsgByCode(context, error)) {
                        ViewUtils.showToast(getContext(), R.string.a_msg_check_vcode_error);
                    }
                }
            });
        }
    }

    /**
     * 邮箱注册
     */
    public static void emailRegister(final Context context) {

    }

    public static boolean rawCheckEmailActivate(Context context, int action) {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
        return true;
    }

    /**
     * 手机注册 请求获得验证码
     */
    public static void requestVCodeForRegister(final Context context, final boolean isResend) {
        if(!EnviromentUtils.checkNetworkAndShowError(context)){
            return;
        }

        OtakuId.requestVCode(context, new PgDlgReqHandler(context, null) {
            @Override
            public void onSuccess(String userfulData) {
                LogUtils.LOGD(TAG, "requestVCode success");
                // A resend keeps the user on the current screen. Only the first request opens
                // PhoneStateCheckActivity, and only from an Activity context, because no NEW_TASK
                // flag is set.
                if (!isResend) {
                    if(context instanceof Activity){
                        Intent intent = new Intent(context, PhoneStateCheckActivity.class);
                        intent.putExtra(RegisterInfo.EXTRA_ACTION, RegisterInfo.ACTION_REGISTER);
                        context.startActivity(intent);
                    }
                }
            }
            @Override
            public void onFail(String error) {
                LogUtils.LOGD(TAG, "requestVCodeForRegister error = " + error);
                if (!ErrorCode.showErrorMsgByCode(context, error)) {
                    ViewUtils.showToast(getContext(), R.string.a_msg_regist_failed);
                }
            }
        });
    }


    /**
     * Follows requestVCodeForRegister, but uses the reset-password code request, opens the check
     * screen with ACTION_FIND_PASSWORD and has its own fallback error toast.
     */
    public static void requestPhoneCodeForFindPwd(final Context context, final boolean isResend) {
        if(!EnviromentUtils.checkNetworkAndShowError(context)){
            return;
        }

        OtakuId.requestVCode4ResetPwd(context, new PgDlgReqHandler(context, null) {
            @Override
            public void onSuccess(String userfulData) {
                LogUtils.LOGD(TAG, "requestPhoneCodeForFindPwd success");
                if (!isResend) {
                    if(context instanceof Activity){
                        Intent intent = new Intent(context, PhoneStateCheckActivity.class);
                        intent.putExtra(RegisterInfo.EXTRA_ACTION, RegisterInfo.ACTION_FIND_PASSWORD);
                        context.startActivity(intent);
                    }
                }
            }
            @Override
            public void onFail(String error) {
                LogUtils.LOGD(TAG, "requestPhoneCodeForFindPwd error = " + error);
                if (!ErrorCode.showErrorMsgByCode(context, error)) {
                    ViewUtils.showToast(getContext(), R.string.a_msg_request_vcode_error);
                }
            }
        });
    }

    public static void requestEmailForFindPwd(final Context context, final boolean isResend) {

    }

    /**
     * 修改密码 调用
     */
    public static void changePassword(final Context context) {
        if(!EnviromentUtils.checkNetworkAndShowError(context)){
            return;
        }

        OtakuId.chagePassword(context, new PgDlgReqHandler(context, null) {
            @Override
            public void onSuccess(String userfulData) {
                // Closes the calling screen only when context is an Activity; the success toast is
                // shown either way.
                if(context instanceof Activity){
                    ((Activity)context).finish();
                }

                ViewUtils.showToast(context, R.string.a_msg_chage_password_success);
            }
            @Override
            public void onFail(String error) {
                if (!ErrorCode.showErrorMsgByCode(context, error)) {
                    ViewUtils.showToast(getContext(), R.string.a_msg_change_pwd_fail);
                }
            }
        });
    }

    public static void resetPassword(final Context context) {
        if(!EnviromentUtils.checkNetworkAndShowError(context)){
            return;
        }

        OtakuId.resetPwdByVCode(context, new PgDlgReqHandler(context, null) {
            @Override
            public void onSuccess(String userfulData) {
                // The current screen is closed before IntentUtils.go2Login runs, and the success
                // toast comes last.
                if(context instanceof Activity){
                    ((Activity)context).finish();
                }
                IntentUtils.go2Login(context, null, null);

                ViewUtils.showToast(context, R.string.a_msg_set_password_success);
            }
            @Override
            public void onFail(String error) {
                if (!ErrorCode.showErrorMsgByCode(context, error)) {
                    ViewUtils.showToast(getContext(), R.string.a_msg_set_password_fail);
                }
            }
        });
    }
}
