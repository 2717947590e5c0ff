/*
 * Describes one line of character dialogue: who speaks, the text, optional two-way choices, and
 * the conditions under which it may play. toJsonString writes it out with Jackson, and the two
 * click listeners are excluded from JSON. start and end hold a time of day that is compared
 * against seconds since midnight, and their getters and setters convert them to and from text
 * through StringUtils. matchTime, matchCurrentTime and isWeek test the current clock and weekday
 * against these fields.
 */
package com.quarera.lalala.galgame;

import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarera.log.LogUtils;
import com.quarera.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class Sentence {

    private static final String TAG = "Sentence";
    /**
     * Some type codes are powers of two and others are small numbers such as 10, 12, 13 and 14;
     * each is compared with == in this class.
     */
    public static final int TYPE_HEAD = 1;
    public static final int TYPE_BRA = 2;
    public static final int TYPE_LEG = 4;
    public static final int TYPE_TIME = 8;
    public static final int TYPE_DAY = 16;
    public static final int TYPE_READ_NUM = 32;
    public static final int TYPE_RAIN = 64;
    public static final int TYPE_STORM = 128;
    public static final int TYPE_AQI = 256;
    public static final int TYPE_NEWS = 12;
    public static final int TYPE_FIRST_RUN = 13;
    public static final int TYPE_SUNSHINE= 512;
    public static final int TYPE_LONG_TIME_NO_SEE = 14;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_TIME_ONLY = 10;

    /**
     * -1 means no special type, so matchTime treats the sentence as always playable.
     */
    public int type = -1;       //句子类型 -1为默认类型 其他情况定死数值
    public int priority;    //句子优先级
    public String name;         //对话人物中文 如：白熊
    public String nickname;     //对话人物英文 如：ann
    public String sentence;     //对话语句
    public boolean hasChoice;   //句子是否有选项 true为有
    public String choiceA;
    public String choiceB;
    @JsonIgnore
    public View.OnClickListener choiceAListener;  //A按钮点击事件
    @JsonIgnore
    public View.OnClickListener choiceBListener; //B按钮点击事件
    public int nextScene;
    public long start;          //只在type==TYPE_TIME||type==TYPE_TIME_ONLY时生效，起始时间
    public long end;            //只在type==TYPE_TIME||type==TYPE_TIME_ONLY时生效，结束时间
    public int min_num;         //阅读人数超过此数字
    public boolean canRandom = true;     //是否可以被随机，如果为false则不会被随机
    public ArrayList<String> weeks = new ArrayList<>();  //含有的值为 0-6 表示一周的周日到周六
    public String loli_emoj;   //自定义表情 名字如：minamin_15_1，不用输入后缀 .png
    public int continue_days;   //在TYPE_LONG_TIME_NO_SEE生效，离上一次登陆多少天
    public int next;            //过几旬触发一次
    public int index;           //句子编号

    public String toJsonString(){
        // Returns null when Jackson fails; the stack trace is printed and the log line still shows
        // "null".
        String ret = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            ret = mapper.writeValueAsString(this);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.LOGD(TAG, "Sentence Json Array: " + ret);
        return ret;
    }

    /**
     * 对话在时间段内？
     * @return true为在时间段内，可以播放
     */
    public boolean matchTime(){
        boolean res = false;
        // Only the two time-bound types are checked against the clock; every other type passes.
        if(type == Sentence.TYPE_TIME || type == Sentence.TYPE_TIME_ONLY){
            Calendar time = Calendar.getInstance();
            // Seconds since midnight at minute resolution, e.g. 14:30 gives 14*3600 + 30*60 =
            // 52200. The window is [start, end), so a window with start not below end never
            // matches.
            int t = time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60;
            if(t < end && t >= start){
                res = true;
            }
        }else{
            res = true;
        }
        return res;
    }

    public static boolean matchCurrentTime(long start, long end) {
        boolean res = false;
        Calendar time = Calendar.getInstance();
        int t = time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60;
        if(t < end && t >= start){
            res = true;
        }
        return res;
    }

    public static boolean matchCurrentTime(long start, long end, int week) {
        boolean res = false;
        Calendar time = Calendar.getInstance();
        int t = time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60;
        // Calendar counts Sunday as 1, so subtracting 1 gives 0 to 6 with Sunday as 0, the same
        // numbering weeks uses.
        int w = time.get(Calendar.DAY_OF_WEEK) - 1;
        if(t < end && t >= start && w == week){
            res = true;
        }
        return res;
    }

    public boolean isWeek() {
        boolean res = false;
        int t = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // weeks stores days as strings, so the day number is turned into text first, e.g. Monday
        // gives DAY_OF_WEEK 2 and looks for "1".
        if(weeks.contains(String.valueOf(t - 1))) {
            res = true;
        }
        return res;
    }

    public String getStart() {
        return StringUtils.getSentenceTimeStr(start);
    }

    public void setStart(String start) {
        this.start = StringUtils.parseSentenceTime(start);
    }

    public String getEnd() {
        return StringUtils.getSentenceTimeStr(end);
    }

    public void setEnd(String end) {
        this.end = StringUtils.parseSentenceTime(end);
    }
}
