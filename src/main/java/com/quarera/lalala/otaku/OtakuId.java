/*
 * Sends the account requests to the app's server: login by mobile number or open id, logout,
 * mobile registration with verification codes, password reset and password change. Each method
 * reads its inputs from the static fields of RegisterInfo and builds a JSON object. It passes the
 * UTF-8 bytes of that JSON through EncoderUtils' encrypt, then encryptGZIP, then encryptBASE64,
 * and posts the result as a single DATA form field. Replies reach the ReqResultCallback through
 * DefaultHandler or through GzipHandler subclasses that parse the reply here. Callers must fill
 * RegisterInfo before calling; a successful phoneRegister chains into login, which chains into
 * AccountHelper.
 */
package com.quarera.lalala.otaku;

import android.content.Context;

import com.quarera.lalala.jpush.JpushUtils;
import com.quarera.lalala.login.RegisterInfo;
import com.quarera.log.LogUtils;
import com.quarera.utils.EncoderUtils;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Holds only static methods, and each returns before the server answers. An exception thrown while
 * building a request is only logged and never reaches the callback.
 */
public class OtakuId extends OtakuBasic {

    /**
     * Shared by login and snsLogin. The same jsonData string is both sent encoded and, on success,
     * handed unchanged to AccountHelper.onSuccessLogin.
     */
    public static void rawLogin(final Context context, final String jsonData, final ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/login";
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // The order matters: the JSON bytes go through encrypt first, the output of that is
            // gzipped, and the gzipped bytes are Base64-encoded so they fit in a form field.
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder().encrypt(jsonData.getBytes("UTF-8"))));
            hashMap.put("DATA", data);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(hashMap);
            // This override acts only on status SC_OK; for any other status it calls nothing on
            // the callback.
            GzipHandler handler = new GzipHandler(callback) {
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    if (statusCode == HttpStatus.SC_OK) {
                        try {
                            JSONObject result = new JSONObject(content);
                            // optInt yields 0 when "ok" is missing or not a number, so such a
                            // reply takes the error branch unless SERVER_OK is 0.
                            if (result.optInt("ok") == SERVER_OK) {
                                String userID = result.optString("user_id");
                                String new_user_flag = result.optString("new_user_flag");
                                String accessToken = null;
                                // The access token comes from a response header whose name matches
                                // X_ACCESS_TOKEN, ignoring case, not from the JSON body. The whole
                                // success path runs once per matching header: with no such header
                                // the callback is never called, and with two it runs twice.
                                for (Header head : headers) {
                                    if (X_ACCESS_TOKEN.equalsIgnoreCase(head.getName())) {
                                        accessToken = head.getValue();
                                        // The login is stored through AccountHelper before the
                                        // callback is told, so the callback runs after that state
                                        // is saved.
                                        AccountHelper.onSuccessLogin(context, accessToken, userID, jsonData);
                                        LogUtils.LOGD("OtakuApi", "rawLogin succ");

                                        // The callback gets a new JSON string, for example
                                        // {"accessToken":"abc","new_user_flag":"1"}; new_user_flag
                                        // is "" when the reply lacks it, because optString
                                        // defaults to an empty string.
                                        JSONObject temp = new JSONObject();
                                        temp.put("accessToken", accessToken);
                                        temp.put("new_user_flag", new_user_flag);

                                        if (callback != null) {
                                            callback.onSuccess(temp.toString());
                                        }
                                        // The request for the user's own data starts only after
                                        // the callback has returned.
                                        AccountHelper.requestSelfData(context);
                                    }
                                }
                            } else {
                                // The server's error_code is passed on as given, or as "" when it
                                // is missing.
                                String error = result.optString("error_code");
                                LogUtils.LOGE("OtakuApi", "rawLogin error = " + error);
                                if (callback != null) {
                                    callback.onFail(error);
                                }
                            }
                        } catch (Exception e) {
                            // A reply that isn't valid JSON, or a failure while handling it, is
                            // reported as "ERR_ID_CONNECTION".
                            if (callback != null) {
                                callback.onFail("ERR_ID_CONNECTION");
                            }
                            LogUtils.LOGE("OtakuApi", e);
                        }
                    }
                }
            };
            client.post(context, url, params, handler);
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Builds the mobile-login payload, for example
     * {"key":account,"password":MD5(password),"type":"MOBILE","dev_id":registerId}, and sends it
     * through rawLogin.
     */
    public static void login(Context context, ReqResultCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("key", RegisterInfo.account);
            // The password is sent as the MD5 of RegisterInfo.password, never in plain form;
            // phoneRegister, resetPwdByVCode and chagePassword do the same.
            json.put("password", EncoderUtils.MD5(RegisterInfo.password));
            json.put("type", "MOBILE");
            json.put("dev_id", JpushUtils.getRegisterId(context));
            String data = json.toString();
            rawLogin(context, data, callback);
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Open-id login sends RegisterInfo.open_id as the key, with type "OPEN_ID" and
     * RegisterInfo.platform, and no password.
     */
    public static void snsLogin(Context context, ReqResultCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("key", RegisterInfo.open_id);
            json.put("type", "OPEN_ID");
            json.put("dev_id", JpushUtils.getRegisterId(context));
            json.put("platform", RegisterInfo.platform);
            String data = json.toString();
            rawLogin(context, data, callback);
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Posts with no params and no token header. The onSuccess override only logs, so it never
     * calls the callback.
     */
    public static void logout(Context context, ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/logout";
            AsyncHttpClient client = new AsyncHttpClient();

            GzipHandler handler = new GzipHandler(callback) {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      String content) {
                    LogUtils.LOGD("OtakuApi", "logout onSuccess");
                }
            };
            client.post(context, url, null, handler);
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Sends only the mobile number; DefaultHandler turns the reply into the callback result.
     */
    public static void checkPhoneNumber(Context context, ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/register_check_mobile";
            JSONObject json = new JSONObject();
            json.put("mobile", RegisterInfo.account);
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder().encrypt(json.toString().getBytes("UTF-8"))));
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("DATA", data);
            AsyncHttpClient client = new AsyncHttpClient();
            DefaultHandler defaultHandler = new DefaultHandler(callback);
            client.post(context, url, new RequestParams(hashMap), defaultHandler);
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * On an ok reply this calls login with the same callback, so the caller receives the login
     * result, not the registration reply. RegisterInfo.account and RegisterInfo.password must
     * still hold the same values when that reply arrives.
     */
    public static void phoneRegister(final Context context, final ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/register_mobile";
            JSONObject json = new JSONObject();
            json.put("mobile", RegisterInfo.account);
            json.put("password", EncoderUtils.MD5(RegisterInfo.password));
            json.put("v_code", RegisterInfo.vcode);
            json.put("client_type", "");
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder().encrypt(json.toString().getBytes("UTF-8"))));
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("DATA", data);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(hashMap);
            GzipHandler handler = new GzipHandler(callback) {
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    if (statusCode == HttpStatus.SC_OK) {
                        try {
                            JSONObject result = new JSONObject(content);
                            // Only an "ok" equal to SERVER_OK leads on to login; any other value
                            // reports error_code through onFail.
                            if (result.optInt("ok") == SERVER_OK) {
                                OtakuId.login(context, callback);
                            } else {
                                String error = result.optString("error_code");
                                LogUtils.LOGE("OtakuApi", "rawLogin error = " + error);
                                if (callback != null) {
                                    callback.onFail(error);
                                }
                            }

                        } catch (Exception e) {
                            // Parsing failures are reported as "ERR_ID_CONNECTION", the same as in
                            // rawLogin.
                            if (callback != null) {
                                callback.onFail("ERR_ID_CONNECTION");
                            }
                            LogUtils.LOGE("OtakuApi", e);
                        }
                    }
                }
            };
            client.post(context, url, params, handler);
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Sends the mobile number to start code validation for registration. phoneRegister, checkVCode
     * and resetPwdByVCode later read the code from RegisterInfo.vcode.
     */
    public static void requestVCode(Context context, ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/register_validate_mobile";
            JSONObject json = new JSONObject();
            json.put("mobile", RegisterInfo.account);
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder().encrypt(json.toString().getBytes("UTF-8"))));

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("DATA", data);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(hashMap);
            DefaultHandler defaultHandler = new DefaultHandler(callback);
            client.post(context, url, params, defaultHandler);
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Same request shape as requestVCode, but sent to the forgotten-password endpoint.
     */
    public static void requestVCode4ResetPwd(Context context, ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/password_forgot_send_mobile_code";
            JSONObject json = new JSONObject();
            json.put("mobile", RegisterInfo.account);
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder()
                    .encrypt(json.toString().getBytes("UTF-8"))));

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("DATA", data);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(hashMap);
            client.post(context, url, params, new DefaultHandler(callback));
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Sends the code and mobile number together for the server to check.
     */
    public static void checkVCode(Context context, ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/check_vcode";
            LogUtils.LOGD("OtakuApi", "start request " + url);
            JSONObject json = new JSONObject();
            json.put("v_code", RegisterInfo.vcode);
            json.put("mobile", RegisterInfo.account);
            HashMap<String, String> hashMap = new HashMap<String, String>();
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder().encrypt(json.toString().getBytes("UTF-8"))));
            hashMap.put("DATA", data);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(hashMap);
            // Unlike the registration calls, this uses the post overload that also sends the
            // headers from getTokenHeader(context).
            client.post(context, url, getTokenHeader(context), params, null, new DefaultHandler(callback));
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Sends the new password hash together with the code and mobile number, and adds the token
     * headers. It doesn't call checkVCode first, so the code goes to the server again.
     */
    public static void resetPwdByVCode(Context context, ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/password_forgot_change";
            LogUtils.LOGD("OtakuApi", "start request " + url);
            JSONObject json = new JSONObject();
            json.put("password", EncoderUtils.MD5(RegisterInfo.password));
            json.put("v_code", RegisterInfo.vcode);
            json.put("mobile", RegisterInfo.account);

            HashMap<String, String> hashMap = new HashMap<String, String>();
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder().encrypt(json.toString().getBytes("UTF-8"))));
            hashMap.put("DATA", data);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(hashMap);
            client.post(context, url, getTokenHeader(context), params, null, new DefaultHandler(callback));
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Sends both hashes, password_new from RegisterInfo.password and password_old from
     * RegisterInfo.password_old, and no mobile number. Only the token headers go with it.
     */
    public static void chagePassword(Context context, ReqResultCallback callback) {
        try {
            String url = URL + "otakuhouse/id/password_change";
            JSONObject json = new JSONObject();
            json.put("password_new", EncoderUtils.MD5(RegisterInfo.password));
            json.put("password_old", EncoderUtils.MD5(RegisterInfo.password_old));
            HashMap<String, String> hashMap = new HashMap<String, String>();
            String data = EncoderUtils.encryptBASE64(EncoderUtils.encryptGZIP(EncoderUtils.getEncoder().encrypt(json.toString().getBytes("UTF-8"))));
            hashMap.put("DATA", data);
            LogUtils.LOGD("OtakuApi", "start request " + url);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(hashMap);
            client.post(context, url, getTokenHeader(context), params, null, new DefaultHandler(callback));
        } catch (Exception e) {
            LogUtils.LOGE("OtakuApi", e);
        }
    }
}
