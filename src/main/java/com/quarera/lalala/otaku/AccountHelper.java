/*
 * Keeps the logged-in account's uuid and access token in static fields, mirrored in the default
 * SharedPreferences together with the raw login request data, which is kept so the app can log in
 * again without the user. init must run first to load the uuid and token. onSuccessLogin stores
 * all three values, while logout and clearLoginCache wipe them. getAccessToken calls autoLogin
 * once the token time is set and more than an hour old, and autoLogin resends the stored data
 * through OtakuId.rawLogin. The other methods upload a new avatar and then report its file uuid,
 * or fetch profile JSON into PersonBean.
 */
package com.quarera.lalala.otaku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.quarera.lalala.R;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.jpush.JpushUtils;
import com.quarera.log.LogUtils;
import com.quarera.utils.NetworkUtils;
import com.quarera.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountHelper {
    private static final String TAG = "AccountHelper";
	
    /**
     * Preference key for the raw login request JSON that autoLogin sends again.
     */
    private static final String KEY_DATA="longin_data";
    
    public static final String GUEST_SYNC_ACCOUNT_ID = "guest_sync";
    
    /**
     * Preference key under which the access token is saved.
     */
    private static final String KEY_TOKEN="tofefkkkkjfkefj";
    private static final String KEY_UUID="account_uuid";
    
    /**
     * Null before init, then the stored uuid or "" when none is saved.
     */
    private static String sAccoundUuid=null;
    private static String sAccessToken=null;
    
    
    public static void init(Context context){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        sAccoundUuid=sp.getString(KEY_UUID,"");
        sAccessToken=sp.getString(KEY_TOKEN, "");
    }//end init
    
    public static String getDBSyncAccountId(final Context context){
        // TextUtils.isEmpty treats null and "" alike, so before any login, or after logout, the
        // guest id is returned.
        return (!TextUtils.isEmpty(getAccountUUID(context)))?getAccountUUID(context):GUEST_SYNC_ACCOUNT_ID;
    }
    
    public static String getAccountUUID(final Context context){
        return sAccoundUuid;
    }
    
    //距上次获得access token的时间
    private static long sLastAccessTokenTime = 0;
    static public String getAccessToken(final Context context){
        // The time is 0 until setAccessToken or updateAccessTokenTimeToNow runs, since neither
        // init nor onSuccessLogin sets it, so the age check is skipped until then. Example: time
        // set at 10:00 and a call at 11:01 gives more than HOUR_IN_MILLIS, so autoLogin runs; the
        // field is still returned as it stands after that call.
        if(sLastAccessTokenTime > 0
                && !TextUtils.isEmpty(sAccessToken)
                && System.currentTimeMillis() - sLastAccessTokenTime > DateUtils.HOUR_IN_MILLIS){
            //probably overtime
                autoLogin(context.getApplicationContext());
        }
        return sAccessToken;
    }
    
    //根据token是否过期来判断
    public static void updateAccessTokenTimeToNow(){
        // Moves only the timestamp and leaves the token unchanged.
        sLastAccessTokenTime = System.currentTimeMillis();
    }
    
    public static void setAccessToken(String accessToken){
        sAccessToken = accessToken;
        sLastAccessTokenTime = System.currentTimeMillis();
    }
    
    public static void clearLoginCache(Context context){
        // The uuid is kept, so isLogin turns false, but reLogin still calls autoLogin; that then
        // finds KEY_DATA empty and returns false.
        sAccessToken=null;
        sLastAccessTokenTime = 0;
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(KEY_DATA, "")
        .putString(KEY_TOKEN, "")
        .commit();
        LogUtils.LOGD(TAG,"clear login data");
    }
    
    public static boolean isLogin(final Context context){
        // Both values must be non-empty; a stored uuid without a token counts as logged out.
        return (!TextUtils.isEmpty(sAccoundUuid))
            && (!TextUtils.isEmpty(sAccessToken));
    }
    
    
    public static void onSuccessLogin(final Context context,String accessToken,String uuid,String data) {
        // The token time is not touched here, so the hourly recheck in getAccessToken does not
        // start from this call.
        sAccessToken=accessToken;
        sAccoundUuid=uuid;
        LogUtils.LOGD(TAG, "onSuccessLogin = " +uuid);
        PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString(KEY_DATA, data)
        .putString(KEY_UUID, sAccoundUuid)
        .putString(KEY_TOKEN, sAccessToken)
        .commit();
    }
    
    public static void logout(final Context context){
        sAccessToken=null;
        sAccoundUuid=null;
        LogUtils.LOGD(TAG,"logout clear data ");
        PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString(KEY_DATA, "")
        .putString(KEY_UUID, "")
        .putString(KEY_TOKEN, "")
        .commit();
        // Runs only after the local fields and preferences have been cleared.
        OtakuId.logout(context, null);
    }
    
    public static boolean reLogin(final Context context){
		boolean res=false;
        // With no uuid nothing is sent and false is returned.
        if (!TextUtils.isEmpty(sAccoundUuid)){
        	res=autoLogin(context.getApplicationContext());
        }
        return res;
    }
    /**
     * Returns true when a login request was handed to OtakuId.rawLogin, and false when there is no
     * stored data, no network, or the stored JSON could not be parsed or extended.
     */
    public static boolean autoLogin(final Context context){
		boolean res=false;
        LogUtils.LOGD(TAG,"do auto login");
        String data=PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DATA, "");
        if (!TextUtils.isEmpty(data)){
            if (NetworkUtils.isNetworkAvailable(context)){
                // When a push register id exists it is added as dev_id, and a failed login clears
                // the login cache and shows a toast.
                if(!TextUtils.isEmpty(JpushUtils.getRegisterId(context))){
                    try {
                        JSONObject json = new JSONObject(data);
                        json.put("dev_id", JpushUtils.getRegisterId(context));
                        // Only the outgoing copy carries dev_id; the stored KEY_DATA is left as it
                        // was.
                        OtakuId.rawLogin(context, json.toString(),
                                new BasicRequsestCallback() {

                                    @Override
                                    public void onFail(String errorId) {
                                        clearLoginCache(context);
                                        ViewUtils.showToast(context, R.string.a_msg_auto_login_fail);
                                    }
                                });
                        res=true;
                    }catch (Exception e){
                        LogUtils.LOGD(TAG,"autoLogin",e);
                    }
                }else{
                    // Without a register id the stored data is sent unchanged and with no
                    // callback, so a failure here is not reported.
                    OtakuId.rawLogin(context, data, null);//这里登陆极光设备ID为空
                    res=true;
                }
                
            }
        }
        return res;
    }
    
    
    
    /**
     * 上传头像
     * @param context
     * @param path
     * @param callback
     */
    public static void chageAvatar(final Context context,final String path,final OtakuBasic.ReqResultCallback callback){
       
        // onStart fires before the upload begins.
        if (callback!=null){
            callback.onStart();
        }
        // The upload result maps each local path to a server file uuid, and only that uuid is sent
        // on to modifyMyIcon.
        OtakuResource.uploadFileToQiniu(context,path,new OtakuResource.OnUploadFileFinishListener() {
            
            @Override
            public void onSuccess(HashMap<String, String> pathWithUuid) {
                final FileBean fb=new FileBean();
                fb.path=path;
                fb.uuid=pathWithUuid.get(path);
                // If the upload result has no uuid for this path, the upload counts as failed.
                if(fb.uuid!=null) {
                // Wrapping callback forwards onFail and onFinish to it; the empty onStart keeps
                // callback from getting a second onStart.
                OtakuCommand.modifyMyIcon(context, fb.uuid, new BasicRequsestCallback(callback) {
                    
                    @Override
                    public void onSuccess(String userfulData) {
                        if (callback!=null){
                            // The caller gets the new file uuid, not the server's response.
                            callback.onSuccess(fb.uuid);
                        }
                    }
                    
                    @Override
                    public void onStart() {
                        
                    }
                });
                } else {
                    // Goes through the upload listener's onFail below, so callback gets onFinish
                    // and then onFail.
                    onFail("ERR_ID_QINIU_UPLOAD");
                }
            }
            
            @Override
            public void onFail(String errorId) {
                if (callback!=null){
                    // In this method onFinish is called before onFail.
                    callback.onFinish();
                    callback.onFail(errorId);
                }
            }
        });//end uploadfile callback
    }
    
    
    
	public static void requestSelfData(final Context context){
		OtakuQuery.requestSelfData(context, new BasicRequsestCallback() {
			@Override
			public void onSuccess(String userfulData) {
				PersonBean bean=new PersonBean();
				// Nothing is returned; the parsed profile is used only inside
				// PersonBean.readFromJsonContent.
				bean.readFromJsonContent(context, userfulData);
			}
		});
	}//end requestSelfData
	
	public static void requestPerson(final Context context,String user_id){
		// A null context or an empty user_id sends no request and is only logged.
		if (context!=null&&!TextUtils.isEmpty(user_id)){
			OtakuQuery.requestPerson(context, user_id, new BasicRequsestCallback() {
				
				@Override
				public void onSuccess(String userfulData) {
					PersonBean bean=new PersonBean();
					bean.readFromJsonContent(context, userfulData);
				}
			});
		}else {
			LogUtils.LOGD(TAG,"requestPerson illegal param "+context+", "+user_id);
		}
	}

    
   
}
