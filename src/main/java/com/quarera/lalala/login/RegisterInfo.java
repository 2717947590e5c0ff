/*
 * Holds the values gathered during registration, password change, password recovery and
 * third-party login in static fields, so every screen of one flow reads and writes the same copy;
 * init copies the device id from AppConfig.IMEI into uuid.
 */
package com.quarera.lalala.login;

import android.content.Context;

import com.quarera.lalala.device.AppConfig;

/**
 * 注册信息收集
 * 
 */
public class RegisterInfo {
	/**
	 * 注册 的action
	 */
	public static final int ACTION_REGISTER = 0;
	/**
	 * 修改密码
	 */
	public static final int ACTION_CHAGE_PASSWORD = 1;
	/**
	 * 忘记密码
	 */
	public static final int ACTION_FIND_PASSWORD = 2;
	/**
	 * 启动参数,行为
	 */
	public static final String EXTRA_ACTION = "action";
	/**
	 * Static and shared by the whole process, so a value set by one flow stays until it is
	 * overwritten.
	 */
	public static String account;
	public static String phoneCode;
	public static String password;
	/**
	 * 旧密码
	 */
	public static String password_old;
	/**
	 * 验证码
	 */
	public static String vcode;
	/**
	 * 设备IMEI
	 */
	public static String uuid;
	
	/**
	 * 第三方登陆时,第三方的账号(新浪微博.微信.QQ等)
	 */
	public static String open_id;
	/**
	 * 第三方登陆时,第三方的平台,例如weixin
	 */
	public static String platform;
	
	public static String nickname;

	public static String sex;

	public static String avatar_img;
	
	public static void init(Context context){
		// Until init runs, uuid stays null.
		uuid=AppConfig.IMEI;
	}
	
}
