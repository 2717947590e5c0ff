/*
 * Request callback base that shows a non-cancelable spinner dialog when a request starts and
 * dismisses it when the request finishes, leaving the result methods of ReqResultCallback to
 * subclasses. The dialog is built once, on the first show, and reused.
 */
package com.quarera.lalala.otaku;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.app.ProgressDialog;
import com.quarera.lalala.R;
import com.quarera.log.LogUtils;

public abstract class PgDlgReqHandler implements OtakuBasic.ReqResultCallback {

	private static final String TAG = "CommonLoadingTask";

	private Context mContext;

	private String mPrgMsg;

	private ProgressDialog prgDlg;

	public PgDlgReqHandler(Context context, String prgMsg) {
		mContext = context;
		mPrgMsg = prgMsg;
	}

	public PgDlgReqHandler(Context context, int prgMsgId) {
		mContext = context;
		mPrgMsg = context.getString(prgMsgId);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * An empty message is replaced by the loading string on the first show. Errors from show and
	 * dismiss are only logged.
	 */
	public void showProgressDlg() {
		if (prgDlg == null) {
			prgDlg = new ProgressDialog(mContext);
			prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgDlg.setCancelable(false);
			if (TextUtils.isEmpty(mPrgMsg)) {
				mPrgMsg = mContext.getString(R.string.a_global_msg_loading);
			}
			prgDlg.setMessage(mPrgMsg);
		}
		try {
			if (!prgDlg.isShowing())
				prgDlg.show();
		} catch (Throwable e) {
			LogUtils.LOGE(TAG, e);
		}
	}

	public void dismissProgressDlg() {
		if (prgDlg != null) {
			try {
				prgDlg.dismiss();
			} catch (Throwable e) {
				LogUtils.LOGE(TAG, e);
			}
		}
	}
	
	
	@Override
	public void onStart() {
		showProgressDlg();
	}
	
	@Override
	public void onFinish() {
		dismissProgressDlg();
	}
	
}
