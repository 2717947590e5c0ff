/*
 * Sends one ping to a fixed address through the shell, blocking until it exits. It logs success
 * for exit status 0 and failure otherwise.
 */
package com.quarera.lalala.otaku;

import com.quarera.log.LogUtils;

import java.io.IOException;

public class ServerNormalHelper {

	private static final String TAG = "ServerNormalHelper";

	public static void ping2Server() {
		try {
			Process p = Runtime.getRuntime().exec("ping -c 1 192.168.0.130");
			int status = p.waitFor();
			p.destroy();
			if (status == 0) {
				LogUtils.LOGD(TAG, "success");
			} else {
				LogUtils.LOGD(TAG, "failed");
			}
		} catch (IOException e) {
			LogUtils.LOGD(TAG, e);
		} catch (InterruptedException e) {
			LogUtils.LOGD(TAG, e);
		}
	}

	public static void requestLoliPhoto() {
	}

}
