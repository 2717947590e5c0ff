/*
 * Builds image URLs on the Qiniu host by appending a file key, and for resized variants an
 * imageView2 query, to URL_QINIU; downloads a URL to a local file with a blocking HTTP GET; and
 * uploads local files to Qiniu. An upload first asks the server, through
 * OtakuQuery.requestQnFileKey, for a file name and upload token, then hands the file to
 * UploadManager, and reports either a path-to-key map or an error id through
 * OnUploadFileFinishListener. Batch upload wraps one shared listener around the per-file uploads.
 * The caller hears of success once, after every path has a key, or hears of the first failure.
 */
package com.quarera.lalala.otaku;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.log.LogUtils;
import com.quarera.utils.FileUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.ta.util.http.AsyncHttpClient;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class OtakuResource extends OtakuBasic{
	
	/**
	 * Returns null when coverImg is null or empty; otherwise returns the base host with the cover
	 * key appended.
	 */
	public static String getDocShareUrl(String coverImg) {
		if(!TextUtils.isEmpty(coverImg)) {
			return URL_QINIU + coverImg;
		}
		return null;
	}

	/**
	 * 动态图片地址
	 */
	public static String getEventUrl(String fileKey) {
		if(!TextUtils.isEmpty(fileKey)) {
			return URL_QINIU + fileKey;
		}
		return null;
	}

	/**
	 * 缩放
	 */
	public static String getIconUrlWHScaled(int w, int h, String fileKey) {
		return URL_QINIU + fileKey + "?imageView2/0/w/" + w + "/h/" + h;
	}

	/**
	 * 切割统一转成 jpg
	 */
	public static String getIconJpgUrlWHCroped(int w, int h, String fileKey) {
		return URL_QINIU + fileKey + "?imageView2/1/w/" + w + "/h/" + h + "/format/jpg";
	}

	/**
	 * 限制图片宽度
	 */
	public static String getIconUrlWLimted(int w, String fileKey, boolean isLow) {
		return URL_QINIU + fileKey + "?imageView2/2/w/" + w + (isLow ? "/q/60" : "");
	}

	public static String getRawIconUrl(String fileKey) {
		return URL_QINIU + fileKey;
	}

	/**
	 * 下载
	 * */
	public static boolean downloadFileNew(String url, String to, DownloadListener listener) {
		boolean isSuccess = false;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		long totalSize = 0;
		long downloadSize = 0;
		int progress = 0;
		long start = System.currentTimeMillis();
		try {
			// onStart fires before the request, so a listener sees it even when the connection
			// then fails.
			if (listener != null)
				listener.onStart();
			AsyncHttpClient h = new AsyncHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse hr = h.getHttpClient().execute(httpGet);
			LogUtils.LOGD(TAG, "downloadFile start " + url + ", to = " + to);
			StatusLine statusLine = hr.getStatusLine();
			Header[] headers = hr.getAllHeaders();
			// Content-Length only drives progress, so a header that fails to parse is logged and
			// leaves totalSize at 0, which turns progress reports off.
			for (int i = 0; i < headers.length; ++i) {
				Header hei = headers[i];
				String eName = hei.getName();
				if ("Content-Length".equals(eName)) {
					try {
						String va = hei.getValue();
						// new Integer parses decimal text into int range. A non-number, or a
						// length beyond int range, throws and is caught just below.
						totalSize = new Integer(va);
					} catch (Exception e) {
						LogUtils.LOGE(TAG, e);
					}
				}
			}
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				fileOutput = new FileOutputStream(new File(to));
				inputStream = hr.getEntity().getContent();
				int i = 0;
				byte[] buffer = new byte[3072];
				while ((i = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, i);
					downloadSize += i;
					// Progress is reported only when the length is known, and it is computed in
					// long arithmetic. Example: 1536 of 3072 bytes gives 1536*100/3072 = 50.
					if (totalSize > 0 && listener != null) {
						progress = (int) (downloadSize * 100 / totalSize);
						listener.onProgressUpdate(progress);
					}
				}
			}else if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				new File(to);
			}
			// onFinish runs for any status that was handled, 200 or not. It is skipped when the
			// request or the copy throws, since it sits inside the try.
			if(listener != null) {
				listener.onFinish();
			}
			// Only a 200 reply, whose body was written to the file, counts as success.
			isSuccess = statusLine.getStatusCode() == HttpStatus.SC_OK;
		} catch (EOFException e) {
			// An EOFException from the request or from a read is treated as success.
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Streams are closed on every path, and close errors are ignored so the end log still
			// runs.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e2) {
				}
			}
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (Exception e2) {
				}
			}
			// Logs the resulting file size and the milliseconds since start, which include the
			// time spent connecting.
			LogUtils.LOGD(TAG, "downloadFile end " + url + ", to = " + to + " = " + FileUtil.getOneFileSizeStr(to) + " cost " + (System.currentTimeMillis() - start));
		}
		return isSuccess;
	}

	/**
	 * Same download without start, progress or finish callbacks.
	 */
	public static boolean downloadFileNew(String url, String to) {
		return downloadFileNew(url, to, null);
	}

	/**
	 * 下载
	 * */
	public static boolean downloadFile(String url, String to) {

		boolean isSuccess = false;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		try {
			AsyncHttpClient h = new AsyncHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse hr = h.getHttpClient().execute(httpGet);
			LogUtils.LOGD(TAG, "downloadFile start " + url + ", to = " + to);
			// The file is opened, and truncated, only for a 200 reply, so another reply leaves an
			// existing file as it was.
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				fileOutput = new FileOutputStream(new File(to));
				inputStream = hr.getEntity().getContent();
				int i = 0;
				byte[] buffer = new byte[1024];
				while ((i = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, i);
				}
				// Closing here flushes the file before isSuccess is set; the finally block closes
				// it again and ignores any error.
				fileOutput.close();
				isSuccess = true;
			}
			new File(to);
		} catch (EOFException e) {
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e2) {
				}
			}
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (Exception e2) {
				}
			}
			LogUtils.LOGD(TAG, "downloadFile end " + url + ", to = " + to + " = " + new File(to).length());
		}
		return isSuccess;
	}

	/**
	 * onSuccess receives a map from local path to the stored key. onFail receives an error id such
	 * as ERR_ID_ILLEGAL_FILE or ERR_ID_QINIU_UPLOAD, or an id passed through from the key request.
	 */
	public interface OnUploadFileFinishListener {
		public void onSuccess(HashMap<String, String> pathKey);
		public void onFail(String errorId);
	}

	/**
	 * With an empty list nothing is uploaded, and callback is never called.
	 */
	public static void uploadFilesToQiniu(Context context, final ArrayList<String> paths, final OnUploadFileFinishListener callback) {
		// One listener instance is shared by all per-file uploads. Its methods are synchronized so
		// that pks and isFailed change one call at a time.
		final OnUploadFileFinishListener eachFileListener = new OnUploadFileFinishListener() {
			HashMap<String, String> pks = new HashMap<String, String>(); 
			boolean isFailed = false;
			
			@Override
			public synchronized void onSuccess(HashMap<String, String> pathKey) {
				pks.putAll(pathKey);
				// Fires the caller's success once the map holds as many keys as there are paths.
				// Example: with three paths, the third success brings pks.size() to 3. A failed
				// path adds no entry, so after any failure this point is not reached.
				if(pks.size() == paths.size() && callback != null) {
					callback.onSuccess(pks);
				}
			}
			
			@Override
			public synchronized void onFail(String errorId) {
				// isFailed lets only the first failure reach the caller; later failures are
				// dropped.
				if (!isFailed && callback != null) {
					callback.onFail(errorId);
					isFailed = true;
				}
			}
		};
		for(String ps : paths) {
			uploadFileToQiniu(context, ps, eachFileListener);
		}
	}
	
	/**
	 * 上传图片
	 * */
	public static boolean uploadFileToQiniu(Context context, final String path, final OnUploadFileFinishListener callback) {
		final long time = System.currentTimeMillis();
		boolean keyRequested = false;
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			String suffix = FileUtil.getExtensionName(path);
			if (TextUtils.isEmpty(suffix)) {
				if (callback != null)
					callback.onFail("ERR_ID_ILLEGAL_FILE");
				return false;
			}
			OtakuQuery.requestQnFileKey(context, path, new BasicRequsestCallback() {
				
				@Override
				public void onSuccess(String userfulData) {
					try {
						// The reply must be JSON. filename becomes the key stored on Qiniu, and
						// u_token authorizes that upload. A parse failure is caught below and
						// reported as ERR_ID_UNKNOWN.
						JSONObject json = new JSONObject(userfulData);
						final String qnFileName = json.optString("filename");
						String qnUToken = json.optString("u_token");
						File file = new File(path);
						final long qntime = System.currentTimeMillis();
						LogUtils.LOGD(TAG, "upload get ticket cost " + (qntime - time));
						LogUtils.LOGD(TAG, "upload start path = " + path + ", qnFileName = " + qnFileName);
						UploadManager uploadManager = new UploadManager();
						uploadManager.put(file, qnFileName, qnUToken, new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info, JSONObject response) {
								LogUtils.LOGD(TAG, "upload img to qiniu complete " + FileUtil.getOneFileSizeStr(path) + " cost " + (System.currentTimeMillis() - qntime) + " total cost " + (System.currentTimeMillis() - time));
								if(callback != null) {
									// info.isOK() separates a stored file from any failed upload,
									// which becomes ERR_ID_QINIU_UPLOAD. On success, the key that
									// complete receives is passed back under the local path.
									if (info.isOK()) {
										HashMap<String, String> pk = new HashMap<String, String>();
										pk.put(path, key);
										callback.onSuccess(pk);
									} else {
										callback.onFail("ERR_ID_QINIU_UPLOAD");
										LogUtils.LOGD(TAG, "upload img to qiniu complete ");
									}
								}
							}
						}, null);
					} catch (Exception e) {
						LogUtils.LOGE(TAG, e);
						if (callback != null) {
							callback.onFail("ERR_ID_UNKNOWN");
						}
					}
				}
				
				@Override
				public void onFail(String errorId) {
					// Errors from the key request are passed through unchanged.
					if(callback != null) {
						callback.onFail(errorId);
					}
				}
				
				@Override
				public void onFinish() {}
				
				@Override
				public void onStart() {}
			});
			keyRequested = true;
		} else {
			LogUtils.LOGE(TAG, "uploadFile path = " + path + ", not exist");
			if (callback != null) {
				callback.onFail("ERR_ID_ILLEGAL_FILE");
			}
		}
		return keyRequested;
	}

	private static final String TAG = "OtakuApi";

	public static final int SIZE_SERVER_IMAGE = 2000;

	/**
	 * Callbacks for downloadFileNew: onStart comes before the request, onProgressUpdate gives a
	 * percent computed from Content-Length, and onFinish comes after the reply is handled.
	 */
	public interface DownloadListener {
		public void onStart();
		public void onProgressUpdate(int progress);
		public void onFinish();
	}
}
