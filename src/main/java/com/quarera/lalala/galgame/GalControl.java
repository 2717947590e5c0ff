/*
 * Loads dialogue lines and character definitions from JSON assets or downloaded files into shared
 * static pools, picks the next line to show, and saves read state in the default
 * SharedPreferences. Lines sit in sSentencePool keyed by priority. pickSentence first follows a
 * chain through a line's next index; failing that, it scans priorities from 100 down through
 * weather, timed and plain bands, and uses priority 0 as the last fallback. init should run before
 * picking, because it restores the read indexes and timestamps that the first-run, absence and
 * day-streak logic depend on. readActors and readDataV2 fill the pools on background threads, and
 * only readDataV2 locks sSentencePool.
 */
package com.quarera.lalala.galgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.lalala.otaku.ServerNormalHelper;
import com.quarera.lbs.WeatherInfo;
import com.quarera.lbs.WeatherUtils;
import com.quarera.log.LogUtils;
import com.quarera.utils.FileUtil;
import com.quarera.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one sentence pool, one actor pool
 * and one set of read markers.
 */
public class GalControl {

    public static final String CHOICE_A_TXT = "choice_a";
    public static final String CHOICE_B_TXT = "choice_b";
    public static final String HAS_CHOICE = "has_choice";
    private static final String TAG = "GalControl";

    public static final String ACTOR = "actor";
    public static final String NAME = "name";
    public static final String ROOT_FILE = "MoeMoelala";
    public static final String ACTOR_SENTENCE = "_sentence.txt";

    /**
     * Top priority scanned by the fallback loop in pickSentence. That loop stops before key 0,
     * which is only consulted after it, and keys above 100 are never visited by it.
     */
    private static final int MAX_PRIORITY = 100;

    /**
     * Filled by readDataV2 keyed by priority, or by readDataV1 keyed by type. pickSentence removes
     * shown entries from plain-priority lists, so those lists shrink until the data is loaded
     * again.
     */
    public static HashMap<Integer, ArrayList<Sentence>> sSentencePool = new HashMap<>();
    /**
     * Keyed by actor nickname; a later actor with the same nickname replaces the earlier one.
     */
    public static HashMap<String, Actor> sActorPool = new HashMap<>();
    /**
     * Keys of each entry in the subtitles array read by readDataV2. can_random goes through
     * getBoolean, so it must be present; the other keys are read with opt getters.
     */
    public static final String SUBTITLES = "subtitles";
    public static final String INDEX = "index";
    public static final String TYPE = "type";
    public static final String NEXT = "next";
    public static final String SENTENCE = "sentence";
    public static final String LOLI_EMOJ = "loli_emoj";
    public static final String PRIORITY = "priority";
    public static final String START = "start";
    public static final String END = "end";
    public static final String WEEKS = "weeks";
    public static final String CAN_RANDOM = "can_random";

    /**
     * Keys of each entry in the actors array read by readActors; emoj_size and click_size are read
     * as objects, clickable_position as an array.
     */
    public static final String ACTORS = "actors";
    public static final String ACTOR_COLOR = "actor_color";
    public static final String EMOJ_SIZE = "emoj_size";
    public static final String CLICK_SIZE = "click_size";
    public static final String ACTOR_HEIGH = "actor_heigh";
    public static final String ACTOR_BIRTHDAY = "actor_birthday";
    public static final String ACTOR_CONSTELLATION = "actor_constellation";
    public static final String ACTOR_BLOOD_TYPE = "actor_blood_type";
    public static final String VERSION = "version";
    public static final String WIDTH = "width";
    public static final String HEIGH = "heigh";
    public static final String PAGE_NUM = "page_num";
    public static final String CLICKABLE_POSITION = "clickable_position";
    public static final String CLICK_TYPE = "click_type";
    public static final String TOP = "top";
    public static final String LEFT = "left";
    public static final String NICK_NAME = "acronym_name";
    public static final String ACTOR_SELECT_EMOJ = "actor_select_emoj";
    public static final String EMOJ_DEFAULT = "emoj_default";
    public static final String ACTOR_INTRODUCTION = "actor_introduction";
    public static final String NET_DATA = "net_data";
    public static final String GENDER = "gender";

    /**
     * SharedPreferences keys; the read ids are stored as one comma-separated string and the
     * tsukkomi map as one JSON object string.
     */
    private static final String KEY_READED_IDS = "read_sentences_ids";
    private static final String KEY_CONTINUS_DAYS = "continus_days";
    private static final String KEY_LAST_READ_TIME = "last_read_time";
    private static final String KEY_LAST_READ_WEATHER_TIME = "last_read_weather_time";
    private static final String KEY_READED_TSUKKOMI = "read_tsukkomi";
    /**
     * Indexes of lines already shown. It stays null until init or a write creates it.
     */
    private static Set<Integer> sReadJsonIndex;
    /**
     * Maps an actor key to an index string; restored by readTsukkomi and rewritten whole by
     * writeReadedTsukkomi.
     */
    public static HashMap<String, String> sReadTsukkomi;
    private static Random sRandom = new Random(System.currentTimeMillis());

    /**
     * Window and weekday of the last greeting taken from priority 20 or 21. While the current time
     * still matches it, those two priorities are skipped so the same greeting is not repeated.
     * These values are not saved and reset when the process restarts.
     */
    private static long sLastStart = 0;
    private static long sLastEnd = 0;
    private static int sLastWeek = -1;

    /**
     * Wall-clock millis of the last pick, where 0 means nothing has ever been picked; drives the
     * first-run, long-absence and day-streak checks.
     */
    private static long sLastReadTime = 0;
    private static long sLastReadWeatherTime = 0;
    /**
     * Count of consecutive calendar days with at least one pick, maintained by
     * writeReadedSentences.
     */
    private static int sReadDays = 0;



    public static Sentence pickSentence(Context context, Sentence sentence, int type, int next){
        Sentence res = null;
        int nid = -1;

        // Follows a dialogue chain within the current line's priority list, which must exist in
        // the pool. The loop has no break, so if several entries share the wanted index, the last
        // one wins.
        if(sentence != null && sentence.next > 0){ //拿到对话框中剩余对话
            ArrayList<Sentence> lists = sSentencePool.get(sentence.priority);
            for(Sentence sentence1 : lists){
                if(sentence1.index != sentence.next){
                    continue;
                }

                // After a time-typed line, a follow-up not valid on today's weekday is skipped. If
                // that follow-up has its own next, sentence is reassigned, so later entries are
                // compared against the new target. Example: next=5, entry 5 is off-week with
                // next=6; a later entry with index 6 then matches.
                if(sentence.type == Sentence.TYPE_TIME_ONLY || sentence.type== Sentence.TYPE_TIME){ //类型为10或8时判断是否周
                    if(!sentence1.isWeek()){
                        if(sentence1.next > 0){
                            sentence = sentence1;
                        }
                        continue; //不是周直接跳过
                    }
                }

                res = sentence1;
                nid = res.index;
            }
        }

        // No chained line was found, so priorities are scanned from high to low, and the first
        // band that yields a line ends the search.
        if(res == null) { //前面未找到下一句
            for (int i = MAX_PRIORITY; i > 0; i--) {
                if (!sSentencePool.containsKey(i)) {
                    continue;
                }

                ArrayList<Sentence> lists = sSentencePool.get(i);
                if(lists == null || lists.size() <= 0) {
                    continue;
                }

                // The 91–100 band tries a first-run line, then a long-absence line, and only then
                // a weather line; each check looks only at the current priority's list.
                if (i >= 91 && i <= 100) { //天气
                    // sLastReadTime is restored from preferences, so this holds only until the
                    // very first pick is ever recorded.
                    if(sLastReadTime == 0 && res == null){//第一次读数据
                        for (Sentence temp : lists) {
                            if (temp.type == Sentence.TYPE_FIRST_RUN && temp.canRandom) {
                                res = temp;
                                nid = res.index;
                                break;
                            }
                        }

                        if(res != null){
                            break;
                        }
                    }

                    // False once more than 24 hours have passed since the last pick, which makes a
                    // TYPE_LONG_TIME_NO_SEE line preferred.
                    if (!isLastReadInToday() && res == null) {
                        for (Sentence temp : lists) {
                            if (temp.type == Sentence.TYPE_LONG_TIME_NO_SEE && temp.canRandom) {
                                res = temp;
                                nid = res.index;
                                break;
                            }
                        }

                        if(res != null){
                            break;
                        }
                    }

                    if (res != null) {
                        break;
                    }

                    // Weather lines are offered at most once per rolling 24 hours, measured from
                    // sLastReadWeatherTime.
                    if (isReadWeatherToday()) { //今天读过天气
                        continue;
                    }

                    WeatherInfo info = WeatherUtils.getWeather();
                    if(info == null){
                        continue;
                    }

                    // Only priorities 94 (rain), 93 (wind), 92 (bad air quality) and 91
                    // (isBeijingGood) can produce a weather line. Priorities 95–100 contribute
                    // only first-run and long-absence lines.
                    ArrayList<Integer> pos = new ArrayList<>();
                    for (int n = 0; n < lists.size(); n++) {
                        Sentence sentence1 = lists.get(n);
                        if (sentence1.canRandom) {
                            pos.add(n);
                        }
                    }

                    if (pos.size() > 0) {
                        if (info.isRain() && i == 94) {
                            res = lists.get(pos.get(sRandom.nextInt(pos.size())));
                        } else if (info.isWindy() && i == 93) {
                            res = lists.get(pos.get(sRandom.nextInt(pos.size())));
                        } else if (info.isBadAqi() && i == 92) {
                            res = lists.get(pos.get(sRandom.nextInt(pos.size())));
                        } else if (info.isBeijingGood(context) && i == 91) {
                            res = lists.get(pos.get(sRandom.nextInt(pos.size())));
                        }
                    }

                    if(res == null){
                        continue;
                    }

                    nid = res.index;

                    // The weather timestamp is saved only when a weather line was actually chosen;
                    // commit writes synchronously.
                    sLastReadWeatherTime = System.currentTimeMillis();
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putLong(KEY_LAST_READ_WEATHER_TIME, sLastReadWeatherTime)
                            .commit();
                } else if (i >= 11 && i <= 21) {
                    // For 20 and 21, the first suitable entry in list order is taken rather than a
                    // random one. Its window is remembered so both priorities are passed over
                    // while Sentence.matchCurrentTime still accepts that window and weekday.
                    if (i == 21 || i == 20) {

                        if(res != null){
                            break;
                        }

                        if(sLastStart > 0 && sLastEnd > 0){
                            if(Sentence.matchCurrentTime(sLastStart, sLastEnd, sLastWeek)) {
                                continue;
                            }
                        }

                        for(Sentence sentence1 : lists){
                            if(sentence1.canRandom  && sentence1.matchTime() && sentence1.isWeek()){
                                res = sentence1;
                                nid = res.index;

                                sLastStart = res.start;
                                sLastEnd = res.end;
                                // Calendar numbers Sunday as 1 through Saturday as 7, so
                                // subtracting 1 yields 0 for Sunday through 6 for Saturday.
                                sLastWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                                break;
                            }
                        }

                        if(res == null){
                            continue;
                        }
                    } else {
                        // nextInt(10) returns 0–9, and 7 of those 10 values are <= 6. Each of
                        // priorities 11–19 is therefore passed over about 70% of the time, decided
                        // independently for each priority.
                        if (sRandom.nextInt(10) <= 6) { //约七成概率跳过
                            continue;
                        }

                        if(res != null){
                            break;
                        }

                        // Candidates must be randomizable, inside their time window and valid on
                        // today's weekday; one is drawn uniformly.
                        ArrayList<Integer> pos = new ArrayList<>();
                        for (int n = 0; n < lists.size(); n++) {
                            Sentence sentence1 = lists.get(n);
                            if (sentence1.canRandom && sentence1.matchTime() && sentence1.isWeek()) {
                                pos.add(n);
                            }
                        }

                        if (pos.size() > 0) {
                            res = lists.get(pos.get(sRandom.nextInt(pos.size())));
                            nid = res.index;
                        } else {
                            continue;
                        }
                    }
                } else { //普通类型
                    if(res != null){
                        break;
                    }

                    int index = sRandom.nextInt(lists.size());
                    res = lists.get(index);
                    nid = res.index;
                    lists.remove(index);
                }
                // Reaching this point means the current priority produced a line, so the scan
                // ends.
                break;
            }
        }

        // Priority 0 is the final fallback. Only randomizable entries qualify, and they are not
        // removed, so they can repeat indefinitely.
        if(res == null){ //找了全部类型还是空

            ArrayList<Sentence> lists = sSentencePool.get(0);

            ArrayList<Integer> pos = new ArrayList<>();
            for (int n = 0; lists != null && n < lists.size(); n++) {
                Sentence sentence1 = lists.get(n);
                if (sentence1.canRandom) {
                    pos.add(n);
                }
            }

            if (pos.size() > 0) {
                int temp = sRandom.nextInt(pos.size());
                res = lists.get(pos.get(temp));
                nid = res.index;
            }
        }

        // Records the pick, which updates the read set, the last-read time and the day streak in
        // preferences.
        writeReadedSentences(context, nid);

        return res;
    }

    /**
     * Collects the indexes of priority-12 entries not yet in the read set and draws one at random.
     * Returns null when that list is missing, empty or fully read. sReadJsonIndex must already
     * exist, which init ensures.
     */
    private static Sentence pickUnreadNetSentence() {
        ArrayList<Sentence> lists = sSentencePool.get(12);
        if(lists != null && lists.size() > 0){
            ArrayList<Integer> unreaded = new ArrayList<>();
            for(Sentence sentence : lists){
                if(!sReadJsonIndex.contains(sentence.index)){
                    unreaded.add(sentence.index);
                }
            }

            if(unreaded.size() > 0){
                int n = sRandom.nextInt(unreaded.size());
                return lists.get(n);
            }
        }

        return null;
    }

    /**
     * Read state and the tsukkomi map load synchronously, but actors load on a background thread,
     * so sActorPool may still be empty when init returns. Sentence data is not loaded here;
     * readDataV2 has to be called separately.
     */
    public static void init(Context context){
        readReadedSentences(context);
        readActors(context, "actors.txt", true);
        readTsukkomi(context);
    }

    /**
     * Downloads to a file named after the selected actor's nickname, then merges it into the pool
     * without clearing it; lines already in the pool are not added again. Parsing runs on yet
     * another thread started by readDataV2.
     */
    public static void readNetNews(final Context context){
        new Thread(){
            @Override
            public void run() {
                String localPath =  StorageUtils.getDataPathByFileName(
                        ActorControl.getsSelectActorNickName()
                                + "_news_sentences.txt");
                OtakuResource.downloadFile(
                        OtakuBasic.getNewsSentenceUrls(),
                        localPath
                );
                // If no file exists at localPath, FileInputStream throws inside readDataV2, the
                // error is logged and the pool stays as it was.
                readDataV2(context, localPath, false, false);
            }
        }.start();
    }


    /**
     * Splits the saved ids on commas and skips any piece that is not a number after logging it;
     * for example, "3,7,x" restores {3,7}.
     */
    private static void readReadedSentences(Context context) {
        sReadJsonIndex = new HashSet<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String str = sp.getString(KEY_READED_IDS, null);
        if(!TextUtils.isEmpty(str)){
            String[] strs = str.split(",");
            if(strs != null && strs.length > 0){
                for(String temp : strs){
                    try {
                        int num = Integer.valueOf(temp);
                        sReadJsonIndex.add(num);
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e);
                    }
                }
            }
        }

        // The defaults are the current in-memory values, so before anything has been saved these
        // stay 0.
        sLastReadTime = sp.getLong(KEY_LAST_READ_TIME, sLastReadTime);
        sLastReadWeatherTime = sp.getLong(KEY_LAST_READ_WEATHER_TIME, sLastReadWeatherTime);
        sReadDays = sp.getInt(KEY_CONTINUS_DAYS, 0);
    }

    /**
     * Restores only the four fixed keys yz, rl, eris and arvin. Any other actor key saved by
     * writeReadedTsukkomi is not loaded back.
     */
    private static void readTsukkomi(Context context) {
        sReadTsukkomi = new HashMap<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String str = sp.getString(KEY_READED_TSUKKOMI, null);
        if(!TextUtils.isEmpty(str)){
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(str);
                if(jsonObject.has("yz")){
                    String index = jsonObject.optString("yz");
                    sReadTsukkomi.put("yz", index);
                }

                if(jsonObject.has("rl")){
                    String index = jsonObject.optString("rl");
                    sReadTsukkomi.put("rl", index);
                }

                if(jsonObject.has("eris")){
                    String index = jsonObject.optString("eris");
                    sReadTsukkomi.put("eris", index);
                }

                if(jsonObject.has("arvin")){
                    String index = jsonObject.optString("arvin");
                    sReadTsukkomi.put("arvin", index);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts the entry, replacing any earlier index for the same actorName, then serializes the
     * whole map as one JSON object and commits it synchronously.
     */
    public static void writeReadedTsukkomi(Context context, String actorName, String index){
        if(sReadTsukkomi == null){
            sReadTsukkomi = new HashMap<>();
        }
        sReadTsukkomi.put(actorName, index);
        JSONObject object = new JSONObject();
        try {
            Set<Map.Entry<String, String>> entries = sReadTsukkomi.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    object.put(key, value);
            }
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(KEY_READED_TSUKKOMI, object.toString())
                    .commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Streak rule: last is set to the previous pick plus 24 hours. If that lands on today's date,
     * the streak grows. If it lies before now, the streak resets to 1. Otherwise the streak is
     * unchanged. Examples: previous pick yesterday 22:00 gives today 22:00, same date, so the
     * streak increments. Previous pick today 09:00 gives tomorrow 09:00, so the streak is
     * unchanged. A first ever pick (time 0) gives 1970-01-02, so the streak becomes 1.
     */
    private static void writeReadedSentences(Context context, int index){
        if(sReadJsonIndex == null){
            sReadJsonIndex = new HashSet<>();
        }

        sReadJsonIndex.add(index);

        Calendar today = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(sLastReadTime + 24 * 60 * 60 * 1000);
        if(today.get(Calendar.YEAR) == last.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == last.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)){
            sReadDays ++;
        }else if(last.before(today)){
            sReadDays = 1;
        }

        // The set is never empty here, because an index was just added. The builder therefore ends
        // with a comma, and subSequence drops that trailing comma.
        StringBuilder stringBuilder = new StringBuilder();
        for(int temp : sReadJsonIndex){
            stringBuilder.append(temp + ",");
        }
        String idsStr = stringBuilder.subSequence(0, stringBuilder.length() - 1).toString();

        // Updated only after the streak has been computed, because the streak check needs the
        // previous value.
        sLastReadTime = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_READED_IDS, idsStr)
                .putLong(KEY_LAST_READ_TIME,sLastReadTime)
                .putInt(KEY_CONTINUS_DAYS, sReadDays)
                .commit();
    }

    /**
     * Same bookkeeping as the int overload, keyed by the sentence's index; a null sentence changes
     * nothing.
     */
    private static void writeReadedSentences(Context context, Sentence sentence){
        if(sentence != null){
            if(sReadJsonIndex == null){
                sReadJsonIndex = new HashSet<>();
            }

            sReadJsonIndex.add(sentence.index);

            Calendar today = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            last.setTimeInMillis(sLastReadTime + 24 * 60 * 60 * 1000);
            if(today.get(Calendar.YEAR) == last.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == last.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)){
                sReadDays ++;
            }else if(last.before(today)){
                sReadDays = 1;
            }

            StringBuilder stringBuilder = new StringBuilder();
            for(int temp : sReadJsonIndex){
                stringBuilder.append(temp + ",");
            }
            String idsStr = stringBuilder.subSequence(0, stringBuilder.length() - 1).toString();

            sLastReadTime = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(KEY_READED_IDS, idsStr)
                    .putLong(KEY_LAST_READ_TIME,sLastReadTime)
                    .putInt(KEY_CONTINUS_DAYS, sReadDays)
                    .commit();
        }
    }

    /**
     * Uses a rolling 24-hour window, not a calendar day: a weather line read at 23:00 blocks
     * others until 23:00 the next day. A saved time of 0 gives a huge interval and therefore
     * false.
     */
    public static boolean isReadWeatherToday(){
        boolean res = false;
        long interval = System.currentTimeMillis() - sLastReadWeatherTime;
        if(interval < 24 * 60 * 60 * 1000){ //没过一天
            res = true;
        }

        return res;
    }

    /**
     * True both when nothing has ever been read and when the last pick was within the past rolling
     * 24 hours.
     */
    public static boolean isLastReadInToday(){
        boolean res = false;
        if(sLastReadTime == 0) { //没读过
            res = true;
        } else {
            long interval = System.currentTimeMillis() - sLastReadTime;
            if (interval < 24 * 60 * 60 * 1000) { //没过一天
                res = true;
            }
        }
        return res;
    }

    /**
     * Jackson binds the stream to an ArrayList of Scene. A null stream or any parse, mapping or IO
     * failure yields an empty list.
     */
    public static ArrayList<Scene> readGalgame(InputStream inputStream){
        ArrayList<Scene> scenes = new ArrayList<>();
        if(inputStream != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                scenes = objectMapper.readValue(inputStream,  TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, Scene.class));
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return scenes;
    }

    /**
     * Unlike the stream overload, this returns null when the file cannot be opened.
     */
    public static ArrayList<Scene> readGalgame(String path){
        ArrayList<Scene> temp = null;
        try {
            temp = readGalgame(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Parses the actor file from assets or the file system, depending on isLocal, and fills
     * sActorPool. A JSONException stops the remaining actors, but actors already put into the pool
     * stay there.
     */
    private static void readActors(final Context context, final String path, final boolean isLocal) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = null;
                InputStream is;
                try {
                    if(isLocal){
                        is = context.getAssets().open(path);
                        jsonObject = new JSONObject(FileUtil.file2String(is, "utf-8"));
                    }else{
                        File file = new File(path);
                        is = new FileInputStream(file);
                        jsonObject = new JSONObject(FileUtil.file2String(is, "utf-8"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    try {
                        JSONArray actors = jsonObject.optJSONArray(ACTORS);
                        // optJSONArray returns null when the actors key is absent.
                        for (int index = 0; index < actors.length(); index++) {
                            JSONObject json = actors.optJSONObject(index);
                            Actor actor = new Actor();
                            actor.setName(json.optString(NAME));
                            actor.setEmojDefault(json.optString(EMOJ_DEFAULT));
                            actor.setGender(json.optString(GENDER));
                            actor.setNickName(json.optString(NICK_NAME));
                            actor.setActorHeight(json.optString(ACTOR_HEIGH));
                            actor.setBirthday(json.optString(ACTOR_BIRTHDAY));
                            actor.setConstellation(json.optString(ACTOR_CONSTELLATION));
                            actor.setBloodType(json.optString(ACTOR_BLOOD_TYPE));
                            actor.setActorColor(json.optString(ACTOR_COLOR));
                            actor.setIntroduction(json.optString(ACTOR_INTRODUCTION));
                            actor.setSelectEmoj(json.optString(ACTOR_SELECT_EMOJ));

                            JSONObject emoj_size = json.optJSONObject(EMOJ_SIZE);
                            actor.setEmojWidth(emoj_size.optInt(WIDTH));
                            actor.setEmojHeigh(emoj_size.optInt(HEIGH));

                            emoj_size = json.optJSONObject(CLICK_SIZE);
                            actor.setClickWidth(emoj_size.optInt(WIDTH));
                            actor.setClickHeigh(emoj_size.optInt(HEIGH));

                            JSONArray positions = json.getJSONArray(CLICKABLE_POSITION);
                            HashMap<Integer, Actor.ClickPosition> clickPositions = new HashMap<>();
                            for (int n = 0; n < positions.length(); n++) {
                                emoj_size = positions.optJSONObject(n);
                                // ClickPosition is an inner class, so a throwaway Actor instance
                                // is created only to serve as its enclosing instance.
                                Actor.ClickPosition clickPosition = new Actor().new ClickPosition();
                                clickPosition.setType(Integer.valueOf(emoj_size.optString(CLICK_TYPE)));
                                clickPosition.setTop(emoj_size.optString(TOP));
                                clickPosition.setLeft(emoj_size.optString(LEFT));
                                clickPosition.setHeight(emoj_size.optString(HEIGH));
                                clickPosition.setWidth(emoj_size.optString(WIDTH));
                                // Positions are keyed by the integer parsed from click_type, so a
                                // repeated click type replaces the earlier position.
                                clickPositions.put(Integer.valueOf(emoj_size.optString(CLICK_TYPE)), clickPosition);
                            }
                            actor.setClickPositions(clickPositions);
                            sActorPool.put(actor.getNickName(), actor);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Parses the subtitles array on a new thread and merges it into sSentencePool, replacing the
     * pool's contents first when changActor is true.
     */
    public static void readDataV2(final Context context, final String path, final boolean isLocal, final boolean changActor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the pool's lock for the whole parse keeps concurrent loads, such as
                // readNetNews and an actor change, from interleaving. pickSentence does not take
                // this lock.
                synchronized (sSentencePool) {
                    JSONObject jsonObject = null;
                    InputStream is;
                    try {
                        if (isLocal) {
                            is = context.getAssets().open(path);
                            jsonObject = new JSONObject(FileUtil.file2String(is, "utf-8"));
                        } else {
                            File file = new File(path);
                            is = new FileInputStream(file);
                            jsonObject = new JSONObject(FileUtil.file2String(is, "utf-8"));
                        }
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, e);
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, e);
                    }

                    if (jsonObject != null) {
                        try {
                            JSONArray subtitles = jsonObject.optJSONArray(SUBTITLES);
                            ArrayList<Sentence> temp = new ArrayList<>();
                            for (int index = 0; index < subtitles.length(); index++) {
                                JSONObject json = subtitles.optJSONObject(index);
                                Sentence tSentence = new Sentence();
                                tSentence.canRandom = json.getBoolean(CAN_RANDOM);
                                // priority, index and next go through Integer.valueOf. A missing
                                // or non-numeric value throws NumberFormatException, which the
                                // JSONException handler does not catch, so the thread ends before
                                // the pool is touched.
                                tSentence.priority = Integer.valueOf(json.optString(PRIORITY));
                                tSentence.index = Integer.valueOf(json.optString(INDEX));
                                tSentence.next = Integer.valueOf(json.optString(NEXT));
                                tSentence.name = json.optString(NAME);
                                tSentence.type = json.optInt(TYPE);
                                tSentence.sentence = json.optString(SENTENCE);
                                tSentence.setStart(json.optString(START));
                                tSentence.setEnd(json.optString(END));
                                tSentence.loli_emoj = json.optString(LOLI_EMOJ);

                                // Spaces are stripped, then the outer bracket characters are
                                // dropped before splitting. For example, "[1, 3, 5]" becomes
                                // "1,3,5", and the strings "1", "3" and "5" are added to weeks.
                                String weeks = json.optString(WEEKS).replace(" ", "");
                                if (!TextUtils.isEmpty(weeks)) {
                                    weeks = weeks.substring(1, weeks.length() - 1);
                                    String[] strings = weeks.split(",");
                                    Collections.addAll(tSentence.weeks, strings);
                                }

                                temp.add(tSentence);
                            }

                            // The pool is cleared only after the whole array has parsed. A
                            // JSONException partway through leaves the existing pool untouched.
                            // Without changActor, entries are appended to the existing priority
                            // lists; one whose index is already in its list is skipped, so
                            // reading the same file again adds nothing twice.
                            if(changActor){
                                sSentencePool.clear();
                            }
                            if (temp != null) {
                                for (int i = 0; i < temp.size(); i++) {
                                    Sentence sentence = temp.get(i);
                                    ArrayList<Sentence> sentences;
                                    if (sSentencePool.containsKey(sentence.priority)) {
                                        sentences = sSentencePool.get(sentence.priority);
                                    } else {
                                        sentences = new ArrayList<>();
                                        sSentencePool.put(sentence.priority, sentences);
                                    }
                                    boolean inPool = false;
                                    for (Sentence old : sentences) {
                                        inPool |= old.index == sentence.index;
                                    }
                                    if (!inPool) {
                                        sentences.add(sentence);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Reads an older line-based format: blocks separated by blank lines, each holding "key: value"
     * lines. Entries are grouped by type rather than priority, with no duplicate check, and the
     * photo request runs afterwards in every case.
     */
    private static void readDataV1(final Context context, final String path, final boolean isLocal){
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    if(isLocal){
                        is = context.getAssets().open(path);
                    }else{
                        File file = new File(path);
                        is = new FileInputStream(file);
                    }

                    if(is != null) {
                        try {
                            ArrayList<Sentence> temp = new ArrayList<>();
                            Sentence tSentence = new Sentence();
                            BufferedReader br = new BufferedReader(new InputStreamReader(is));
                            String line;
                            while( (line = br.readLine()) != null){
                                line = line.trim();
                                if(line.length() == 0){  //新的一段
                                    // A block is kept only if it set a non-zero index. Missing
                                    // text or name, a negative type or a duplicate index is
                                    // logged, but the block is still added. The last block is
                                    // added only if a blank line follows it.
                                    if(tSentence.index != 0) {
                                        if (TextUtils.isEmpty(tSentence.sentence) ||
                                                TextUtils.isEmpty(tSentence.name) ||
                                                tSentence.type < 0) {
                                            LogUtils.LOGE(TAG, "wrong sentence: "
                                                    + tSentence.index + ", "
                                                    +  tSentence.sentence + ", "
                                                    +  tSentence.name);
                                        }

                                        for(Sentence tSen : temp){
                                            if(tSen.index == tSentence.index){
                                                LogUtils.LOGE(TAG, " duplicate id : " + tSentence.index);
                                            }
                                        }
                                        temp.add(tSentence);
                                        tSentence = new Sentence();
                                    }
                                    continue;
                                }

                                if(line.contains(":")){
                                    String[] wenbens = line.split(":");
                                    // A line such as "index:" splits into a single piece and is
                                    // ignored. The value is everything after the first colon, so
                                    // "Sentence: a:b" yields "a:b".
                                    if(wenbens.length >= 2) {
                                        String key = wenbens[0].trim();
                                        String value = line.substring(wenbens[0].length() + 1, line.length()).trim();

                                        if ("index".equalsIgnoreCase(key)) {
                                            // A non-numeric value throws, and the outer catch
                                            // abandons the whole file, because parsed blocks are
                                            // merged only after the loop finishes.
                                            tSentence.index = new Integer(value);
                                        } else if ("type".equalsIgnoreCase(key)) {
                                            tSentence.type = new Integer(value);
                                        } else if ("next".equalsIgnoreCase(key)) {
                                            tSentence.next = new Integer(value);
                                        } else if ("randomed".equalsIgnoreCase(key)) {
                                            // Any value other than "false", in any letter case,
                                            // leaves the line randomizable.
                                            tSentence.canRandom = !"false".equalsIgnoreCase(value);
                                        } else if ("Name".equalsIgnoreCase(key)) {
                                            tSentence.name = value;
                                        } else if ("Sentence".equalsIgnoreCase(key)) {
                                            tSentence.sentence = value;
                                        } else if ("Loli_emoj".equalsIgnoreCase(key)) {
                                            tSentence.loli_emoj = value;
                                        } else if ("Start".equalsIgnoreCase(key)) {
                                            tSentence.setStart(value);
                                        } else if ("End".equalsIgnoreCase(key)) {
                                            tSentence.setEnd(value);
                                        } else if ("".equalsIgnoreCase(key)) {

                                        } else if ("".equalsIgnoreCase(key)) {

                                        } else if ("".equalsIgnoreCase(key)) {

                                        } else if ("".equalsIgnoreCase(key)) {

                                        } else if ("".equals(key)) {

                                        }
                                    }
                                }
                            }

                            LogUtils.LOGD(TAG, "sSentencePool = " + temp.size());

                            if(temp != null){

                                for(int i = 0; i < temp.size(); i++){
                                    Sentence sentence = temp.get(i);
                                    ArrayList<Sentence> sentences;
                                    if(sSentencePool.containsKey(sentence.type)){
                                        sentences = sSentencePool.get(sentence.type);
                                    }else{
                                        sentences = new ArrayList<Sentence>();
                                        sSentencePool.put(sentence.type, sentences);
                                    }

                                    sentences.add(sentence);
                                }
                            }

                            LogUtils.LOGD(TAG, "load sentences finish = " + sSentencePool.size());
                        }catch (Exception e){
                            LogUtils.LOGE(TAG, e);
                        }
                    }
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, e);
                }
                // Runs after a successful load, after a parse error and after a failed open alike.
                ServerNormalHelper.requestLoliPhoto();
            }
        }).start();
    }
}
