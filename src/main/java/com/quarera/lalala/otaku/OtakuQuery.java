/*
 * Sends requests to the app's remote API: each public method names a server operation and builds
 * its JSON parameters, and the request is posted as a form. The request-building methods route
 * through the private basicQuery overloads, which choose the legacy URL_QUERY or the URL_QUERY_V2
 * endpoint, attach the token header from OtakuBasic and hand the caller's ReqResultCallback to a
 * DefaultHandler. Two methods build their own request instead: requestDocDetails posts directly to
 * the V2 endpoint, and requestQnFileKey posts to an upload-token URL with its own response
 * parsing. Calls are asynchronous and keep no shared state, since every request creates its own
 * AsyncHttpClient. Paged lists send an index plus either the inherited LENGTH constant or a length
 * passed in by the caller.
 */
package com.quarera.lalala.otaku;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.log.LogUtils;
import com.quarera.utils.FileUtil;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class OtakuQuery extends OtakuBasic{

    /**
     * Sends to the legacy URL_QUERY endpoint; most operations in this class go through here rather
     * than the V2 variant.
     */
    private static void basicQuery(Context context, String Q, String data, ReqResultCallback callback){
        basicQuery(context, URL_QUERY, Q, data, callback);
    }

    /**
     * Sends to URL_QUERY_V2. Payload keys are not always the same as on the legacy endpoint
     * (begin_time here versus beg_time there for event lists), so moving a call between the two
     * may also mean renaming its keys.
     */
    private static void basicQueryV2(Context context, String Q, String data, ReqResultCallback callback){
        basicQuery(context, URL_QUERY_V2, Q, data, callback);
    }

    /**
     * Builds a form with an operation name "Q" and a JSON string "DATA", leaving out either field
     * when it is null or empty, so requestSelfData(ctx, cb) posts only Q=USER_LOAD_SELF. Any
     * exception while building or starting the request is only logged, and in that case the
     * callback is never called from here.
     */
    private static void basicQuery(Context context, String url, String Q, String data, ReqResultCallback callback){
        try{
            HashMap<String, String> hashMap = new HashMap<>();
            if(!TextUtils.isEmpty(Q)){
                hashMap.put("Q", Q);
            }
            if(!TextUtils.isEmpty(data)) {
                hashMap.put("DATA", data);
            }

            LogUtils.LOGD("OtakuApi", "query start Q = "+Q+" DATA = "+data);
            // A new client is built for every call, so concurrent requests share no connection
            // state.
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams rp = new RequestParams(hashMap);
            // The post is asynchronous: this method returns at once and the outcome reaches the
            // caller only through DefaultHandler wrapping the callback.
            client.post(context, url, OtakuBasic.getTokenHeader(context), rp, null, new DefaultHandler(callback));
        }catch (Exception e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Fetches one page of updated documents. For example, index 2 sends Q=CLUB_UPDATED_LIST with
     * DATA holding "index" 2 and "length" LENGTH, and the server decides what the index counts.
     */
    public static void requestNewDocList(Context context, int index, ReqResultCallback callback){
        try{
            String Q = "CLUB_UPDATED_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Paged document list for one club, sent to the V2 endpoint with club_id next to the paging
     * fields.
     */
    public static void requestClubDocListV2(Context context, int index, String clubId, ReqResultCallback callback){
        try{
            String Q = "CLUB_DOC_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("club_id", clubId);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    public static void requestMyDocList(Context context, int index, ReqResultCallback callback){
        try{
            String Q = "USER_PUBLISHED_DOC_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Builds the DOC_LOAD request inline rather than calling basicQueryV2, but the result is the
     * same form sent to the same V2 endpoint. DATA is always sent here; a null docId leaves the
     * JSON object empty, because org.json drops a key whose value is null.
     */
    public static void requestDocDetails(Context context, String docId, ReqResultCallback callback){
        try{
            String url = URL_QUERY_V2;

            LogUtils.LOGD("OtakuApi", "requestDocDetails = "+url);
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Q", "DOC_LOAD");
            JSONObject jo = new JSONObject();
            jo.put("doc_id", docId);
            hashMap.put("DATA", jo.toString());

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams rp = new RequestParams(hashMap);
            client.post(context, url, OtakuBasic.getTokenHeader(context), rp, null, new DefaultHandler(callback));
        }catch (Exception e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Paged list of users who sent gifts to a document, on the legacy endpoint.
     */
    public static void requestDocGiftSenders(Context context, String docId, int index, ReqResultCallback callback){
        try{
            String Q = "DOC_NICE_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("doc_id", docId);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Paged comments for a document on the V2 endpoint; the key order inside DATA has no meaning
     * because it is a JSON object.
     */
    public static void requestDocCommentsV2(Context context, String docId, int index, ReqResultCallback callback){
        try{
            String Q = "DOC_COMMENT_LIST";
            JSONObject jo = new JSONObject();
            jo.put("doc_id", docId);
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Tag list for one document via V2, with no paging fields.
     */
    public static void requestDocTags(Context context, String docId, ReqResultCallback callback){
        try{
            String Q = "DOC_TAG_LIST";
            JSONObject jo = new JSONObject();
            jo.put("doc_id", docId);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Sends the role name and LENGTH but no index, so every call asks for the same first batch.
     */
    public static void requestGalTsukkomi(Context context, String roleName, ReqResultCallback callback){
        try{
            String Q = "MESSAGE_LOAD";
            JSONObject jo = new JSONObject();
            jo.put("role", roleName);
            jo.put("length", LENGTH);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Single-count query keyed only by doc_id; the comment-count query below has the same shape.
     */
    public static void requestDocGiftNum(Context context, String docId, ReqResultCallback callback){
        try{
            String Q = "DOC_NICE_SUM";
            JSONObject jo = new JSONObject();
            jo.put("doc_id", docId);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    public static void requestDocCommentNum(Context context, String docId, ReqResultCallback callback){
        try{
            String Q = "DOC_COMMENT_SUM";
            JSONObject jo = new JSONObject();
            jo.put("doc_id", docId);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Paged timetable updates; only index varies between pages.
     */
    public static void requestSchedule(Context context, int index, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_UPDATED_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Legacy event list limited to a time range. The bounds are passed through as strings under
     * beg_time and end_time, with no parsing or validation here.
     */
    public static void requestEventFollowList(Context context, int index, String begTime, String endTime, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_TIME_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("beg_time", begTime);
            jo.put("end_time", endTime);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Same arguments as requestEventFollowList but a different operation and the V2 endpoint,
     * where the start bound goes under "begin_time" instead of "beg_time".
     */
    public static void requestEventFollowListV2(Context context, int index, String begTime, String endTime, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("begin_time", begTime);
            jo.put("end_time", endTime);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * V2 event list for the unmarked case, using the same begin_time/end_time keys as
     * requestEventFollowListV2.
     */
    public static void requestNotLoginEventList(Context context, int index, String begTime, String endTime, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_LIST_UNMARKED";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("begin_time", begTime);
            jo.put("end_time", endTime);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Legacy counterpart for unmarked events; it keeps the legacy "beg_time" key.
     */
    public static void requestEventUnFollowList(Context context, int index, String begTime, String endTime, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_TIME_LIST_UNMARK";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("beg_time", begTime);
            jo.put("end_time", endTime);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }


    /**
     * Maps a type index 0..6 to the Chinese category label the server expects; for example type 3
     * sends "纪念日". Any other value leaves typeStr null, and org.json then omits "type" from DATA.
     * "before_after" is always "after".
     */
    public static void requestTypedSchedule(Context context, int index, int type, ReqResultCallback callback){
        try{
            String typeStr = null;
            if(type == 0){
                typeStr = "活动";
            }else if(type == 1){
                typeStr = "新番";
            }else if(type == 2){
                typeStr = "宅物";
            }else if(type == 3){
                typeStr =  "纪念日";
            }else if(type == 4){
                typeStr =  "游戏";
            }else if(type == 5){
                typeStr =  "小说";
            }else if(type == 6){
                typeStr =  "刊物";
            }
            String Q = "TIMETABLE_TYPE_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("type", typeStr);
            jo.put("before_after", "after");
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Overload for callers that already hold the category label; it passes the string through
     * unchanged and, unlike the int overload, sends to the legacy endpoint.
     */
    public static void requestTypedSchedule(Context context, int index, String type, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_TYPE_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("type", type);
            jo.put("before_after", "after");
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Uses the same 0..6 label mapping as requestTypedSchedule but sends no paging fields, and an
     * unmapped type again leaves "type" out.
     */
    public static void requestTypedRecommandSchedule(Context context, int type, ReqResultCallback callback){
        try{
            String typeStr = null;
            if(type == 0){
                typeStr = "活动";
            }else if(type == 1){
                typeStr = "新番";
            }else if(type == 2){
                typeStr = "宅物";
            }else if(type == 3){
                typeStr =  "纪念日";
            }else if(type == 4){
                typeStr =  "游戏";
            }else if(type == 5){
                typeStr =  "小说";
            }else if(type == 6){
                typeStr =  "刊物";
            }
            String Q = "TIMETABLE_RECOMMEND_LIST";
            JSONObject jo = new JSONObject();
            jo.put("type", typeStr);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Paged list of the user's marked timetable entries on the legacy endpoint. The Q string is
     * sent exactly as written and differs from the V2 one below, so each must stay matched to its
     * endpoint.
     */
    public static void requestMySchedule(Context context, int index, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_MAKRED_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * V2 counterpart of requestMySchedule, with its own operation name.
     */
    public static void requestMyScheduleV2(Context context, int index, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_MARKED_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Chapter list keyed by "summary_id"; the id argument is sent as given.
     */
    public static void requestChapter(Context context, String id, ReqResultCallback callback){
        try{
            String Q = "TIMETABLE_CHAPTER_LIST";
            JSONObject jo = new JSONObject();
            jo.put("summary_id", id);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Passes null data, so basicQuery sends only the operation name; the user is presumably
     * identified by the token header.
     */
    public static void requestSelfData(Context context, ReqResultCallback callback){
        final String Q = "USER_LOAD_SELF";
        basicQuery(context, Q, null, callback);
    }

    /**
     * Loads another user by id, sent under the "user_id" key.
     */
    public static void requestPerson(Context context, String user_id, ReqResultCallback callback){
        try{
            final String Q = "USER_LOAD";
            JSONObject jo = new JSONObject();
            jo.put("user_id", user_id);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Picks the operation from type: 0 top list, 1 hot list, 2 USER_CLUB_LIST, 3
     * USER_MARKED_CLUB_LIST. Any other value keeps the initial CLUB_HOT_LIST, so type 7 behaves
     * like type 1.
     */
    public static void requestClubList(Context context, int index, ReqResultCallback callback, int type){
        try{
            String Q = "CLUB_HOT_LIST";
            switch (type){
                case 0:
                    Q = "CLUB_TOP_LIST";
                    break;
                case 1:
                    Q = "CLUB_HOT_LIST";
                    break;
                case 2:
                    Q = "USER_CLUB_LIST";
                    break;
                case 3:
                    Q = "USER_MARKED_CLUB_LIST";
                    break;
            }
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Type 0 asks for the target user's master list without paging fields. Type 1, and any
     * unlisted value (which keeps the default Q), asks for the marked list, but only type 1 adds
     * index and length. user_id is added in every case.
     */
    public static void requestFriendClubList(Context context, String uuid, int index, ReqResultCallback callback, int type){
        try{
            JSONObject jo = new JSONObject();
            String Q = "USER_TARGET_CLUB_MARKED_LIST";
            switch (type){
                case 0:
                    Q = "USER_TARGET_CLUB_MASTER_LIST";
                    break;
                case 1:
                    Q = "USER_TARGET_CLUB_MARKED_LIST";
                    jo.put("index", index);
                    jo.put("length", LENGTH);
                    break;
            }
            jo.put("user_id", uuid);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Paged published documents of another user, identified by uuid under "user_id".
     */
    public static void requestFriendDocList(Context context, String uuid, int index, ReqResultCallback callback){
        try{
            String Q = "USER_TARGET_PUBLISHED_DOC_LIST";
            JSONObject jo = new JSONObject();
            jo.put("user_id", uuid);
            jo.put("index", index);
            jo.put("length", LENGTH);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Loads one club's data; the count queries below send the same single club_id payload with
     * different operations.
     */
    public static void requestClubData(Context context, String club_id, ReqResultCallback callback){
        try{
            String Q = "CLUB_LOAD";
            JSONObject jo = new JSONObject();
            jo.put("club_id", club_id);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    public static void requestClubMemberNum(Context context, String club_id, ReqResultCallback callback){
        try{
            String Q = "CLUB_MEMBER_SUM";
            JSONObject jo = new JSONObject();
            jo.put("club_id", club_id);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * The operation name is sent exactly as spelled, so it must match what the server expects.
     */
    public static void requestClubFollowerNum(Context context, String club_id, ReqResultCallback callback){
        try{
            String Q = "CLUB_MAKRED_SUM";
            JSONObject jo = new JSONObject();
            jo.put("club_id", club_id);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    public static void requestClubGiftNum(Context context, String club_id, ReqResultCallback callback){
        try{
            String Q = "CLUB_NICE_SUM";
            JSONObject jo = new JSONObject();
            jo.put("club_id", club_id);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    public static void requestClubCommentNum(Context context, String club_id, ReqResultCallback callback){
        try{
            String Q = "CLUB_COMMENT_SUM";
            JSONObject jo = new JSONObject();
            jo.put("club_id", club_id);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    public static void requestClubDocNum(Context context, String club_id, ReqResultCallback callback){
        try{
            String Q = "CLUB_DOC_SUM";
            JSONObject jo = new JSONObject();
            jo.put("club_id", club_id);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Older classroom list that takes an explicit page length instead of LENGTH.
     */
    @Deprecated
    public static void requestBlackBoard(Context context, int index, int length, ReqResultCallback callback){
        try{
            final String Q = "CLASSROOM_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", length);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Pages by a document id under "pre_last_doc_id" rather than by index and length.
     */
    public static void requestClassDocAndClubList(Context context, String lastDocId, ReqResultCallback callback){
        try{
            final String Q = "CLASSROOM_LIST_V1";
            JSONObject jo = new JSONObject();
            jo.put("pre_last_doc_id", lastDocId);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Like requestTopBanner below, the caller sets the page length rather than using LENGTH.
     */
    public static void requestClassNews(Context context,int index,int length,ReqResultCallback callback){
        try{
            final String Q = "CLASSROOM_NEWS_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", length);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }
    public static void requestTopBanner(Context context, int index, int length, ReqResultCallback callback){
        try{
            final String Q = "CLASSROOM_IMAGE_LIST";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", length);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Sends the caller's code string as the only parameter of CLUB_MYSTERY.
     */
    public static void requestWuClub(Context context, String code, ReqResultCallback callback){
        try{
            String Q = "CLUB_MYSTERY";
            JSONObject jo = new JSONObject();
            jo.put("code", code);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Parameterless query: DATA is null and so left out of the form.
     */
    public static void requestClubHotKeywordList(Context context, ReqResultCallback callback){
        String Q = "CLUB_HOT_KEYWORD_LIST";
        basicQuery(context, Q, null, callback);
    }

    /**
     * Club search on the legacy endpoint, with a caller-chosen page length and the search text
     * under "key".
     */
    public static void searchClub(Context context, int index, int length, String key, ReqResultCallback callback){
        try{
            final String Q = "CLUB_SEARCH";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", length);
            jo.put("key", key);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Document search with the same payload shape as searchClub, but sent to the V2 endpoint.
     */
    public static void searchDoc(Context context, int index, int length, String key, ReqResultCallback callback){
        try{
            final String Q = "DOC_SEARCH";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", length);
            jo.put("key", key);
            basicQueryV2(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Timetable search using the fixed LENGTH rather than a caller-supplied length.
     */
    public static void searchSchedule(Context context, int index, String key, ReqResultCallback callback){
        try{
            final String Q = "TIMETABLE_SEARCH";
            JSONObject jo = new JSONObject();
            jo.put("index", index);
            jo.put("length", LENGTH);
            jo.put("key", key);
            basicQuery(context, Q, jo.toString(), callback);
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }

    /**
     * Parameterless query, like requestClubHotKeywordList.
     */
    public static void querySlotMachineUrl(Context context, ReqResultCallback callback){
        String Q = "SLOT_MACHINE_URL";
        basicQuery(context, Q, null, callback);
    }

    // requests an upload token for the given file's extension
    public static void requestQnFileKey(Context context, String localPath, final ReqResultCallback callback){
        // Posts only a DATA field, with no Q, to a dedicated upload-token path appended to URL.
        // The extension is lower-cased first, so if FileUtil returns "PNG" the server receives
        // "png".
        try{
            String suffix = FileUtil.getExtensionName(localPath);
            String url = URL+"otakuhouse/image/upload/token";
            JSONObject jo = new JSONObject();
            jo.put("file_type", suffix.toLowerCase());
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("DATA", jo.toString());

            LogUtils.LOGD("OtakuApi", "requestQnFileKey DATA = "+jo.toString());
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams rp = new RequestParams(hashMap);
            // An anonymous GzipHandler subclass replaces DefaultHandler here so the token response
            // can be checked against the "ok" field directly.
            client.post(context, url, OtakuBasic.getTokenHeader(context), rp, null, new GzipHandler(callback){
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseData) {
                    // Any status other than 200 inside onSuccess ends here without calling the
                    // callback.
                    if(statusCode == HttpStatus.SC_OK){
                        try{
                            JSONObject jo = new JSONObject(responseData);
                            int res = jo.optInt("ok");
                            // optInt returns 0 when "ok" is missing or not numeric, so such a
                            // reply falls through to the error branch unless SERVER_OK is itself
                            // 0.
                            if(res == SERVER_OK){
                                if(mCallback != null){
                                    // The callback receives the parsed object serialized again,
                                    // not the raw response text.
                                    mCallback.onSuccess(jo.toString());
                                }
                            }else{
                                // Reads the error code from "error_code" and falls back to
                                // "err_code"; when both are absent optString yields an empty
                                // string, and onFail receives "".
                                String errCode = jo.optString("error_code");
                                if(TextUtils.isEmpty(errCode)){
                                    errCode = jo.optString("err_code");
                                }
                                LogUtils.LOGE("DefaultHandler", "get Server Error = " + errCode);
                                if(mCallback != null){
                                    mCallback.onFail(errCode);
                                }
                            }
                        }catch (Exception e){
                            // A response body that is not valid JSON is reported with the same
                            // generic code as a connection failure.
                            if(mCallback != null){
                                mCallback.onFail("ERR_ID_CONNECTION");
                            }
                            LogUtils.LOGE("OtakuApi", e);
                        }
                    }
                }
            });
        }catch (JSONException e){
            LogUtils.LOGE("OtakuApi", e);
        }
    }


}
