/*
 * Checks the rules GalControl uses to pick the next line. Each test builds a pool with Gal.line
 * and loads it at a fresh start, then calls pick and compares the index or priority it returns.
 * GalControl's static pool and the default shared preferences are shared state. Preference values
 * are written before the load or the GalControl.init call that reads them, because they only take
 * effect when read. TestServer is stopped after every test, so a server one test starts isn't
 * still running in the next.
 */
package com.quarera.lalala.gal;

import static com.quarera.lalala.gal.Gal.ctx;
import static com.quarera.lalala.gal.Gal.indexes;
import static com.quarera.lalala.gal.Gal.line;
import static com.quarera.lalala.gal.Gal.load;
import static com.quarera.lalala.gal.Gal.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.lalala.galgame.Sentence;
import com.quarera.lbs.LbsUtils;
import com.quarera.lbs.WeatherInfo;
import com.quarera.lbs.WeatherUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The rules GalControl picks the companion's next line by: first run, long time no see, the
 * priorities, time slots and weekdays, the weather of the user's city, follow-ups, the fallback;
 * and the server's lines joining the pool.
 */
@RunWith(AppTestRunner.class)
public class GalControlRulesTest {
    /**
     * One day in milliseconds, used to set the stored last-read time back by two days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @After
    public void stopServer() {
        TestServer.stop();
    }

    @Test
    public void priorityOrderAndFollowUps() throws Exception {
        // The weather was told today already.
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit()
                .putLong("last_read_weather_time", System.currentTimeMillis()).commit();
        load(line(100, 1, 0, 13, "初次见面"), line(100, 2, 0, 14, "好久不见"), line(50, 3, 0, 0, "随便聊聊"),
                line(0, 4, 5, 0, "问"), line(0, 5, 0, 0, "答").put("can_random", false));
        // Right after the load, index 1 comes first and index 2 is skipped; index 2 is only
        // returned after the two-day gap set below.
        assertEquals(1, pick(null).index);
        assertEquals(3, pick(null).index);
        // A shown priority-50 line leaves the pool, so that priority is now empty.
        assertTrue(indexes(50).isEmpty());
        Sentence ask = pick(null);
        assertEquals(4, ask.index);
        // Passing the line just shown as current makes pick return that line's next line, 5, even
        // though 5 can't be chosen at random.
        assertEquals(5, pick(ask).index);
        // Index 4 comes up again, so priority-0 lines stay in the pool after they are shown.
        assertEquals(4, pick(null).index);

        // Two days later.
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit()
                .putLong("last_read_time", System.currentTimeMillis() - 2 * DAY).commit();
        // init reads the stored values again, so the backdated last_read_time takes effect before
        // the next pick.
        GalControl.init(ctx());
        assertEquals(2, pick(null).index);
    }

    /**
     * Without priority-0 lines, pick returns null once the only line has been shown; it does not
     * fall back to anything else.
     */
    @Test
    public void withoutEverydayLinesThePoolRunsDry() throws Exception {
        load(line(50, 1, 0, 0, "随便聊聊"));
        assertEquals(1, pick(null).index);
        assertNull(pick(null));
    }

    @Test
    public void aTimeSlotGivesOneLineOnItsWeekdays() throws Exception {
        // The slot start is taken from the current minute, so the timed lines below begin now.
        Calendar now = Calendar.getInstance();
        while (now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) == 0) {
            // In the day's first minute no slot can have ended yet: wait for the next one.
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        String from = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        load(line(21, 1, 0, 8, "别的日子").put("start", from).put("weeks", "[" + (today + 1) % 7 + "," + (today + 4) % 7 + "]"),
                line(21, 2, 0, 8, "今天这个时段").put("start", from).put("weeks", "[" + today + "]"),
                line(21, 3, 0, 8, "已经过去的时段").put("end", from),
                line(20, 4, 0, 8, "同一时段").put("start", from),
                line(0, 5, 0, 0, "平时"));
        assertEquals(2, pick(null).index);
        assertEquals(5, pick(null).index);
    }

    @Test
    public void weatherLinesFollowTheCitysWeather() throws Exception {
        // WeatherUtils.requestWeather gets its data from the test server, so the server must be
        // running here.
        TestServer.start();
        load(line(94, 1, 0, 64, "大雨"), line(93, 2, 0, 128, "大风"), line(92, 3, 0, 256, "空气差"),
                line(91, 4, 0, 512, "北京空气好"), line(0, 5, 0, 0, "平时"));
        // A location fix found the city; the app asks for its weather.
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("lbs-city", "北京市").commit();
        LbsUtils.init(ctx());
        // The reference read here ends the wait below as soon as getWeather returns a different
        // object.
        final WeatherInfo before = WeatherUtils.getWeather();
        WeatherUtils.requestWeather(ctx());
        TestServer.idleUntil(() -> WeatherUtils.getWeather() != before);
        WeatherInfo w = WeatherUtils.getWeather();
        assertEquals("北京", w.city);
        // The chain checks conditions in the same order as the lines' priorities, 94 down to 91.
        // For example, weather that is both rainy and windy expects index 1.
        int expected = w.isRain() ? 1 : w.isWindy() ? 2 : w.isBadAqi() ? 3 : w.isBeijingGood(ctx()) ? 4 : 5;
        assertEquals(w.forecast[0].type + " " + w.forecast[0].fengli + " aqi " + w.aqi, expected, pick(null).index);
        // Once a day.
        assertEquals(5, pick(null).index);

        // These two checks parse JSON directly, with no server involved. A fengli of "5-6级" counts
        // as windy; "3-4级" does not.
        assertTrue(WeatherInfo.readFromJsonContent("{\"forecast\":[{\"type\":\"晴\",\"fengli\":\"5-6级\"}]}").isWindy());
        assertFalse(WeatherInfo.readFromJsonContent("{\"forecast\":[{\"type\":\"晴\",\"fengli\":\"3-4级\"}]}").isWindy());
    }

    @Test
    public void theServersLinesJoinThePoolOnce() throws Exception {
        TestServer.start();
        load(line(0, 1, 0, 0, "平时"));
        // The server adds three priority-30 lines to the pool.
        GalControl.readNetNews(ctx());
        TestServer.idleUntil(() -> indexes(30).size() == 3);
        // A shown line leaves the pool; returning to the class tab reads the server's lines again.
        assertEquals(30, pick(null).priority);
        GalControl.readNetNews(ctx());
        TestServer.idleUntil(() -> indexes(30).size() >= 3);
        List<Integer> lines = indexes(30);
        Collections.sort(lines);
        // The sorted indexes are exactly 9001 to 9003. The second read adds back only the shown
        // line and does not duplicate the two that were still in the pool.
        assertEquals(Arrays.asList(9001, 9002, 9003), lines);
    }
}
