/*
 * Sends write commands to the server for docs, doc tags, clubs, timetable events and the user's
 * own profile. Most methods build a small JSON object and pass its text to basicCommand, which
 * posts the form fields D, X and DATA to URL_COMMAND. D carries a category such as "DOC", "CLUB",
 * "USER" or "TIMETABLE", and X carries an action such as "LIKE_TAG". createDoc, createComment and
 * createClub post the same three fields themselves, filling DATA from the bean's
 * getCreateJsonString. Each request carries the header from getTokenHeader and reports back only
 * through the caller's ReqResultCallback. If building a request throws, the error is only logged
 * and the callback is never called.
 */
package com.quarera.lalala.otaku;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.DocCommentBean;
import com.quarera.log.LogUtils;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URL_COMMAND, getTokenHeader, SERVER_OK, DefaultHandler and GzipHandler are used unqualified and
 * are not imported, so they come from OtakuBasic or from this package. Every method is static and
 * returns as soon as its request is queued.
 */
public class OtakuCommand extends OtakuBasic {
	public static void createDocTag(Context context, String id, String tagName, ReqResultCallback callback) {
		// A missing id or tag name returns silently before any request is made, so the callback is
		// never called and a caller waiting on it gets nothing.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(tagName)) {
			return;
		}
		try {
			// JSONObject.put declares a checked JSONException, which is why each payload is built
			// inside a try block.
			JSONObject params = new JSONObject();
			params.put("doc_id", id);
			params.put("tag_name", tagName);
			// For id "12" and tagName "funny", this sends DATA {"doc_id":"12","tag_name":"funny"}
			// with D "DOC" and X "CREATE_TAG".
			basicCommand(context, "DOC", "CREATE_TAG", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	public static void likeDocTag(Context context, String docId, String tagId, ReqResultCallback callback) {
		if (TextUtils.isEmpty(docId) || TextUtils.isEmpty(tagId)) {
			return;
		}
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", docId);
			params.put("tag_id", tagId);
			// Uses the same payload shape as disLikeDocTag; only the X value "LIKE_TAG" tells the
			// two apart.
			basicCommand(context, "DOC", "LIKE_TAG", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	public static void disLikeDocTag(Context context, String docId, String tagId, ReqResultCallback callback) {
		if (TextUtils.isEmpty(docId) || TextUtils.isEmpty(tagId)) {
			return;
		}
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", docId);
			params.put("tag_id", tagId);
			basicCommand(context, "DOC", "DISLIKE_TAG", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	public static void modifyRecommandDoc(Context context, String[] docIds, ReqResultCallback callback) {
		// A null or empty array returns without a request or a callback.
		if (docIds == null || docIds.length <= 0) {
			return;
		}
		try {
			JSONArray array = new JSONArray();
			// The ids keep their order, so {"a","b"} becomes {"doc_ids":["a","b"]} and is sent as
			// "SAVE_RECOMMEND".
			for (int i = 0; i < docIds.length; i++) {
				array.put(docIds[i]);
			}
			JSONObject params = new JSONObject();
			params.put("doc_ids", array);
			basicCommand(context, "DOC", "SAVE_RECOMMEND", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void setTopDoc(Context context, String clubId,String docId, ReqResultCallback callback) {
		// There is no empty check here. org.json drops a key whose value is put as null, so a null
		// docId sends only club_id.
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", docId);
			params.put("club_id", clubId);
			basicCommand(context, "DOC", "TOP", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void cancelTopDoc(Context context, String clubId,String docId, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", docId);
			params.put("club_id", clubId);
			// Sends the same payload as setTopDoc; only the action "TOP_CANCEL" differs.
			basicCommand(context, "DOC", "TOP_CANCEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void createClub(Context context, ClubBean bean, ReqResultCallback callback) {
		// This method posts by itself instead of calling basicCommand so that it can use a
		// GzipHandler with its own reply parsing. A null bean throws inside the try, which is only
		// logged.
		try {
			String url=URL_COMMAND;
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("D", "CLUB");
			param.put("X", "ADD");
			param.put("DATA", bean.getCreateJsonString());

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams(param);
			// The overridden onSuccess acts only on status 200. Any other status reaches neither
			// callback from this override.
			GzipHandler handler=new GzipHandler(callback) {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String response) {
					if (statusCode == HttpStatus.SC_OK) {
						try {
							JSONObject obj = new JSONObject(response);
							// A reply whose "ok" equals SERVER_OK passes its "data" field to
							// onSuccess as a string. Any other reply passes "error_code" to
							// onFail, and optString gives "" when that key is missing.
							if (obj.optInt("ok") == SERVER_OK) {
								if (callback != null) {
									callback.onSuccess(obj.optString("data"));
								}
							}else{
								String error = obj.optString("error_code");
								LogUtils.LOGE("OtakuApi", "rawLogin error = "+error);
								if (callback != null) {
									callback.onFail(error);
								}
							}
						} catch (Exception e) {
							// A body that is not valid JSON is reported to the caller as the fixed
							// code "ERR_ID_CONNECTION".
							if (callback != null) {
								callback.onFail("ERR_ID_CONNECTION");
							}
							LogUtils.LOGE("OtakuApi",e);
						}
					}
				}
			};
			client.post(context, url, getTokenHeader(context), params, null, handler);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	public static void createDoc(Context context, DocBean bean, ReqResultCallback callback){
		// Posts the same form that basicCommand would build for D "DOC" and X "ADD", with DATA
		// taken from the bean.
		try {
			String url = URL_COMMAND;
			LogUtils.LOGD("OtakuApi", "requestDocCommentNum = "+url);
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("D", "DOC");
			param.put("X", "ADD");
			param.put("DATA", bean.getCreateJsonString());

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams(param);
			client.post(context, url, getTokenHeader(context), params,null,new DefaultHandler(callback));
		}catch (Exception ex){
			LogUtils.LOGE("OtakuApi", ex);
		}
	}
	
	public static void createComment(Context context, DocCommentBean bean, ReqResultCallback callback) {
		// Uses the same flow as createDoc, but with X set to "COMMENT" and the comment bean's JSON
		// as DATA.
		try {
			String url = URL_COMMAND;
			LogUtils.LOGD("OtakuApi", "requestDocCommentNum = "+url);
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("D", "DOC");
			param.put("X", "COMMENT");
			param.put("DATA", bean.getCreateJsonString());

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams(param);
			client.post(context, url, getTokenHeader(context), params,null,new DefaultHandler(callback));
		}catch (Exception ex){
			LogUtils.LOGE("OtakuApi", ex);
		}
	}
	
	public static void followClub(Context context, String club_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			// Marks the club with "MARK"; unfollowClub and cancelFollowClub undo this with the
			// same "MARK_CANCEL" request.
			basicCommand(context, "CLUB", "MARK", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	public static void unfollowClub(Context context, String club_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			basicCommand(context, "CLUB", "MARK_CANCEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	public static void shareScore(Context context, String id, int type, ReqResultCallback callback){
		try {
			JSONObject params = new JSONObject();
			// A type of 1 shares a doc through "DOC"/"SHARE", and 2 shares an event through
			// "TIMETABLE"/"SHARE_EVENT". Any other type sends nothing and calls no callback.
			if(type == 1){
				params.put("doc_id", id);
				basicCommand(context, "DOC", "SHARE", params.toString(), callback);
			}else if(type == 2){
				params.put("event_id", id);
				basicCommand(context, "TIMETABLE", "SHARE_EVENT", params.toString(), callback);
			}
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	/**
	 * Builds exactly the same request as unfollowClub.
	 */
	public static void cancelFollowClub(Context context, String club_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			basicCommand(context, "CLUB", "MARK_CANCEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void followEvent(Context context, String event_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("event_id", event_id);
			// Works per event_id. followEventV2 marks by summary_id with "MARK_SUMMARY" instead.
			basicCommand(context, "TIMETABLE", "MARK_EVENT", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void followEventV2(Context context, String summary_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("summary_id", summary_id);
			basicCommand(context, "TIMETABLE", "MARK_SUMMARY", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void cancelFollowEventV2(Context context, String summary_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("summary_id", summary_id);
			// Undoes followEventV2 and keys on summary_id, not event_id.
			basicCommand(context, "TIMETABLE", "MARK_SUMMARY_CANCEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void cancelFollowEvent(Context context, String event_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("event_id", event_id);
			// Undoes followEvent for the same event_id.
			basicCommand(context, "TIMETABLE", "MARK_EVENT_CANCEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void likeDoc(Context context, String doc_id, String club_id, int nice_size, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", doc_id);
			params.put("club_id", club_id);
			// nice_size is sent as a JSON number next to the two ids, e.g.
			// {"doc_id":"5","club_id":"9","nice_size":3}.
			params.put("nice_size", nice_size);
			basicCommand(context, "DOC", "NICE", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void disLikeDoc(Context context, String doc_id, String club_id, int nice_size, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", doc_id);
			params.put("club_id", club_id);
			// The cancel payload carries only doc_id and club_id.
			basicCommand(context, "DOC", "NICE_CANCEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void deleteComment(Context context, String comment_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("comment_id", comment_id);
			// Only the comment id is sent; the doc is not named in the payload.
			basicCommand(context, "DOC", "COMMENT_DEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void deleteDoc(Context context, String doc_id, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", doc_id);
			basicCommand(context, "DOC", "DEL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	public static void jubaoDoc(Context context, String docId, JSONArray reportyType, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", docId);
			// The report_type array is nested as a JSON array, and report_content is always sent
			// as an empty string.
			params.put("report_type", reportyType);
			params.put("report_content", "");
			basicCommand(context, "DOC", "REPORT", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	public static void jubaoDocComment(Context context, String docId, String commentId, JSONArray reportyType, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("doc_id", docId);
			params.put("comment_id", commentId);
			params.put("report_type", reportyType);
			params.put("report_content", "");
			// Sends the same fields as jubaoDoc plus comment_id, with the action "COMMENT_REPORT".
			basicCommand(context, "DOC", "COMMENT_REPORT", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}

	public static void modifyClubAll(Context context, String club_id,String name,String description, String[] tags, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			params.put("desc", description);
			params.put("name", name);
			JSONArray array = new JSONArray();
			// A null tags array throws here, which is only logged, so no request is sent. An empty
			// array sends "tags":[].
			for (String tag:tags) {
				array.put(tag);
			}
			params.put("tags", array);
			// Name, description and tags go in one "CHANGE_ALL" request. The single-field methods
			// below each send one of them alone.
			basicCommand(context, "CLUB", "CHANGE_ALL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyClubDescription(Context context, String club_id,String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			params.put("desc", content);
			basicCommand(context, "CLUB", "CHANGE_DESC", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyClubName(Context context, String club_id,String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			params.put("name", content);
			basicCommand(context, "CLUB", "CHANGE_NAME", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyClubIcon(Context context, String club_id,String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			params.put("icon", content);
			basicCommand(context, "CLUB", "CHANGE_ICON", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyClubBackground(Context context, String club_id,String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			// Sends the same payload key as modifyClubIcon; only the action "CHANGE_BACKGROUND"
			// separates the two.
			params.put("icon", content);
			basicCommand(context, "CLUB", "CHANGE_BACKGROUND", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyClubAddTag(Context context, String club_id, ArrayList<String> tagList, ReqResultCallback callback) {
		try {
			JSONArray array = new JSONArray();
			// A null list throws and is only logged. An empty list still sends a request with
			// "tags":[].
			for (String str : tagList) {
				array.put(str);
			}
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			params.put("tags", array);
			basicCommand(context, "CLUB", "ADD_TAG", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyClubDeleteTag(Context context, String club_id, ArrayList<String> tagList, ReqResultCallback callback) {
		try {
			JSONArray array = new JSONArray();
			// Builds the same payload as modifyClubAddTag, sent with X "DEL_TAG".
			for (String str : tagList) {
				array.put(str);
			}
			JSONObject params = new JSONObject();
			params.put("club_id", club_id);
			params.put("tags", array);
			basicCommand(context, "CLUB", "DEL_TAG", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyMyAll(Context context, String name,String sex,String birthday, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			// The user's own fields carry no user id. A null argument is dropped from the JSON
			// instead of being sent as null.
			params.put("nickname", name);
			params.put("sex", sex);
			params.put("birthday", birthday);
			basicCommand(context, "USER", "CHANGE_ALL", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyMyIcon(Context context, String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("icon", content);
			// Each of the next four methods changes one user field and follows the same pattern as
			// the club edits.
			basicCommand(context, "USER", "CHANGE_ICON", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyMyNickname(Context context, String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("nickname", content);
			basicCommand(context, "USER", "CHANGE_NICKNAME", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyMySex(Context context, String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("sex", content);
			basicCommand(context, "USER", "CHANGE_SEX", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	public static void modifyMyBirthday(Context context, String content, ReqResultCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("birthday", content);
			basicCommand(context, "USER", "CHANGE_BIRTHDAY", params.toString(), callback);
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
	
	/**** basic command < private method > ****/
	private static void basicCommand(Context context, String D, String X, String DATA, ReqResultCallback callback) {
		// This is the shared path for most methods above. DATA must already be the JSON text,
		// since it is sent as a plain form value next to D and X.
		try {
			String url = URL_COMMAND;
			
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("D", D);
			param.put("X", X);
			param.put("DATA", DATA);

			// A new client is created for every call, so no connection state is shared between
			// requests.
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams(param);
			// The debug log prints the full DATA payload, including profile fields such as
			// nickname and birthday.
			LogUtils.LOGD("OtakuApi", "command start: D = "+D+", X = "+X+", DATA = "+DATA);
			// AsyncHttpClient posts asynchronously, so this method returns before the server
			// replies, and DefaultHandler receives the reply with the caller's callback.
			client.post(context, url, getTokenHeader(context), params,null, new DefaultHandler(callback));
		}catch (Exception ex) {
			LogUtils.LOGE("OtakuApi",ex);
		}
	}
}
