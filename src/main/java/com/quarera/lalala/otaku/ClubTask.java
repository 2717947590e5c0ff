/*
 * Sends club and post requests. Icon and background changes upload one local file with
 * OtakuResource.uploadFileToQiniu and then send the returned file uuid in an OtakuCommand call.
 * List and comment queries hand the server JSON to ClubBean or DocBean readers. createClub and
 * createDoc upload their images first, then create the item, take the server response as its uuid
 * and write the bean to the database. Callers get onStart before any upload, and the uuid or the
 * create response on success.
 */
package com.quarera.lalala.otaku;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ClubTask {

	public ClubTask() {

	}

	private final static String TAG = "GroupTast";

	public static void chageClubIcon(final Context context,final String  club_id ,final String path,final OtakuBasic.ReqResultCallback callback) {
		if (callback != null) {
			// onStart fires once, before the upload starts.
			callback.onStart();
		}
		OtakuResource.uploadFileToQiniu(context, path,
				new OtakuResource.OnUploadFileFinishListener() {

					@Override
					public void onSuccess(
							HashMap<String, String> pathWithUuid) {
						final FileBean fb = new FileBean();
						fb.path = path;
						fb.uuid = pathWithUuid.get(path);
						// Copied into a final local so the inner callback can pass it to the
						// caller.
						final String uuid = fb.uuid;
						// When the upload result has no uuid for path, no command is sent and the
						// listener does nothing more.
						if (fb.uuid != null)
							OtakuCommand.modifyClubIcon(context,club_id,fb.uuid,
									new BasicRequsestCallback(callback) {

										@Override
										public void onSuccess(
												String userfulData) {
											if (callback != null) {
												// The caller gets the file uuid, not the response of
												// modifyClubIcon.
												callback.onSuccess(uuid);
											}
										}

										@Override
										public void onStart() {

										}
									});
					}

					@Override
					public void onFail(String errorId) {
						if (callback != null) {
							// In this method onFinish is called before onFail.
							callback.onFinish();
							callback.onFail(errorId);
						}
					}
				});

	}

	public static void chageClubBackground(final Context context,final String  club_id ,final String path,final OtakuBasic.ReqResultCallback callback) {
		if (callback != null) {
			callback.onStart();
		}
		OtakuResource.uploadFileToQiniu(context, path,
				new OtakuResource.OnUploadFileFinishListener() {

					@Override
					public void onSuccess(
							HashMap<String, String> pathWithUuid) {
						final FileBean fb = new FileBean();
						fb.path = path;
						fb.uuid = pathWithUuid.get(path);
						final String uuid = fb.uuid;
						// Same flow as chageClubIcon, but the uuid goes to modifyClubBackground.
						if (fb.uuid != null)
							OtakuCommand.modifyClubBackground(context,club_id,fb.uuid,
									new BasicRequsestCallback(callback) {

										@Override
										public void onSuccess(
												String userfulData) {
											if (callback != null) {
												callback.onSuccess(uuid);
											}
										}

										@Override
										public void onStart() {

										}
									});
					}

					@Override
					public void onFail(String errorId) {
						if (callback != null) {
							callback.onFinish();
							callback.onFail(errorId);
						}
					}
				});

	}

	/** 广场上的所有小组 */
	public static void requestSquareGroups(final Context context, int page) {
		// Negative pages are clamped, so page -3 is requested as page 0.
		if (page < 0) {
			page = 0;
		}
		// Two requests for the same page differ only in the last argument, 0 here and 1 below;
		// each result goes to ClubBean.readFromJsonList.
		OtakuQuery.requestClubList(context, page,
				new BasicRequsestCallback() {
					@Override
					public void onSuccess(String userfulData) {
						ClubBean.readFromJsonList(context, userfulData);
					}
				}, 0);
		OtakuQuery.requestClubList(context, page,
				new BasicRequsestCallback() {
					@Override
					public void onSuccess(String userfulData) {
						ClubBean.readFromJsonList(context, userfulData);
					}
				}, 1);
	}

	/** 我的小组 */
	public static void requestMyGroups(final Context context, int page) {
		if (page < 0) {
			page = 0;
		}
		// Same request as above with last argument 2 for this list.
		OtakuQuery.requestClubList(context, page,
				new BasicRequsestCallback() {
					@Override
					public void onSuccess(String userfulData) {
						ClubBean.readFromJsonList(context, userfulData);
					}
				},2);
	}

	/** 关注的小组列表 */
	public static void requestFollowGroups(final Context context, int page) {
		if (page < 0) {
			page = 0;
		}
		// Same request with last argument 3; as with the other list calls, results are only stored
		// through ClubBean.
		OtakuQuery.requestClubList(context, page,
				new BasicRequsestCallback() {
					@Override
					public void onSuccess(String userfulData) {
						ClubBean.readFromJsonList(context, userfulData);
					}
				},3);
	}

	public static void requestDocList(final Context context, int page,
			int type) {
		// Types 0 and 1 send the same requestNewDocList call; any other type sends nothing, and
		// page is not clamped here.
		if (type == 0) {
			OtakuQuery.requestNewDocList(context, page,
					new BasicRequsestCallback() {

						@Override
						public void onSuccess(String userfulData) {
							DocBean.readFromJsonList(context, userfulData);
						}
					});
		} else if (type == 1) {
			OtakuQuery.requestNewDocList(context, page,
					new BasicRequsestCallback() {

						@Override
						public void onSuccess(String userfulData) {
							DocBean.readFromJsonList(context, userfulData);
						}
					});
		}
	}// end requestDocList

	/** 拉拉贴的评论列表 */
	public static void requestDocComments(final Context context, String docId,
			int page, OtakuBasic.ReqResultCallback callback) {
		// Passes straight through with the caller's callback, adding no callback of its own.
		OtakuQuery.requestDocCommentsV2(context, docId, page, callback);
	}

	
	public static void followClub(Context context,String club_id,OtakuBasic.ReqResultCallback callback){
		// Forwards directly, with no onStart call of its own.
		OtakuCommand.followClub(context, club_id, callback);
		
	}
	
	
	public static void createClub(final Context context,final ClubBean bean,final OtakuBasic.ReqResultCallback callback){
		 if (callback!=null){
	            callback.onStart();
	        }
		 // bean.icon must be non-null, because its path is read before the upload.
		 OtakuResource.uploadFileToQiniu(context,bean.icon.path, new OtakuResource.OnUploadFileFinishListener() {
			
			@Override
			public void onSuccess(HashMap<String, String> pathWithUuid) {
				FileBean fb=new FileBean();
				fb.path=bean.icon.path;
				fb.uuid=pathWithUuid.get(fb.path);
				// bean.icon is replaced with a fresh FileBean that holds only the path and the
				// uploaded uuid.
				bean.icon=fb;
				bean.icon_uuid=fb.uuid;
				
				OtakuCommand.createClub(context, bean, new BasicRequsestCallback(callback) {
					
					@Override
					public void onSuccess(String userfulData) {
						// The create response is taken as the new club's uuid.
						bean.uuid=userfulData;
						LogUtils.LOGD(TAG, "create_club : "+bean.uuid);
						bean.writeToDB(context, false);
						if (!TextUtils.isEmpty(bean.uuid)){
							// The full club data is fetched after the create and written to the
							// database again over the first write.
							OtakuQuery.requestClubData(context, userfulData, new BasicRequsestCallback() {
								
								@Override
								public void onSuccess(String userfulData) {
									bean.readFromJsonContent(context, userfulData, false);
									bean.writeToDB(context, false);
								}
							});
						}
						if (callback!=null){
							// The caller gets success right away, without waiting for the club
							// data request.
							callback.onSuccess(userfulData);
						}
					}
					
					@Override
					public void onStart() {
						
					}
				});
			}//end onSuccess
			
			@Override
			public void onFail(String errorId) {
				if (callback!=null){
					// Here onFail comes before onFinish, the reverse of the icon and background
					// methods.
					callback.onFail(errorId);
					callback.onFinish();
				}
			}
		});

	}

	public static void createDoc(final Context context,final DocBean bean,final OtakuBasic.ReqResultCallback callback){
		if (callback!=null){
			callback.onStart();
		}
		ArrayList<String> paths=new ArrayList<String>();
		// A null or empty icon list leaves paths empty, which takes the no-upload branch below.
		if (bean.icon!=null&&bean.icon.size()>0){
			for (int i=0;i<bean.icon.size();i++){
				paths.add(bean.icon.get(i).path);
			}
		}
		if (paths.size()==0){
			// This wrapper does not override onStart, so any onStart it receives also reaches
			// callback.
			OtakuCommand.createDoc(context, bean, new BasicRequsestCallback(callback) {
				@Override
				public void onSuccess(String userfulData) {
					bean.uuid=userfulData;
					bean.create_time=System.currentTimeMillis();
					LogUtils.LOGD(TAG, "create_doc : "+bean.uuid);
					bean.writeToDB(context, false);
					// super forwards the create response to callback.
					super.onSuccess(userfulData);
				}
			});
		}else {
			OtakuResource.uploadFilesToQiniu(context, paths, new OtakuResource.OnUploadFileFinishListener() {
				@Override
				public void onSuccess(HashMap<String, String> pathWithUuid) {
					for (FileBean fb:bean.icon){
						// A path missing from the upload result leaves that FileBean's uuid null.
						fb.uuid=pathWithUuid.get(fb.path);
					}
					// A plain callback forwards success, finish and failure to the caller by hand
					// and drops onStart.
					OtakuCommand.createDoc(context, bean, new OtakuBasic.ReqResultCallback() {
						@Override
						public void onSuccess(String userfulData) {
							bean.uuid=userfulData;
							bean.create_time=System.currentTimeMillis();
							LogUtils.LOGD(TAG, "create_doc : "+bean.uuid);
							bean.writeToDB(context, false);
							if (callback!=null){
								callback.onSuccess(userfulData);
							}
						}
						
						@Override
						public void onStart() {
						}
						
						@Override
						public void onFinish() {
							if (callback!=null){
								callback.onFinish();
							}
						}
						
						@Override
						public void onFail(String errorId) {
							if (callback!=null){
								callback.onFail(errorId);
							}
						}
					});
				}
				
				@Override
				public void onFail(String errorId) {
					if (callback!=null){
						// onFail comes before onFinish when the upload fails.
						callback.onFail(errorId);
						callback.onFinish();
					}
				}
			});
		}//end pathlist>0
	}

}
