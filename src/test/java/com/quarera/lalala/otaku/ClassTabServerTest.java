package com.quarera.lalala.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.TopAdBean;
import com.quarera.lbs.LbsUtils;
import com.quarera.lbs.WeatherUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The class tab's banners and news, the companion's lines and guide, and the weather, against
 * the server replacement.
 */
@RunWith(AppTestRunner.class)
public class ClassTabServerTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void bannersNewsCompanionLinesGuideAndWeather() throws Exception {
        Reply top = new Reply();
        OtakuQuery.requestTopBanner(ctx, 0, 5, top);
        ArrayList<TopAdBean> ads = TopAdBean.readFromJsonList(top.await());
        assertEquals(5, ads.size());
        assertEquals("EVENT", ads.get(0).target_type);
        assertEquals(300, ads.get(0).image.height);
        Reply news = new Reply();
        OtakuQuery.requestClassNews(ctx, 0, 20, news);
        assertEquals(4, new JSONArray(news.await()).length());

        TestServer.logIn(ctx, "13800000001");
        Reply first = new Reply(), second = new Reply();
        OtakuQuery.requestGalTsukkomi(ctx, "yz", first);
        OtakuQuery.requestGalTsukkomi(ctx, "yz", second);
        assertNotEquals(new JSONObject(first.await()).optString("id"), new JSONObject(second.await()).optString("id"));

        File guide = new File(ctx.getCacheDir(), "guide.txt");
        assertTrue(OtakuResource.downloadFile(OtakuBasic.getNewsSentenceUrls(), guide.getPath()));
        String text = new Scanner(new FileInputStream(guide), "UTF-8").useDelimiter("\\A").next();
        assertEquals(3, new JSONObject(text).getJSONArray("subtitles").length());

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("lbs-city", "北京市").commit();
        LbsUtils.init(ctx);
        WeatherUtils.requestWeather(ctx);
        TestServer.idleUntil(() -> WeatherUtils.getWeather() != null && "北京".equals(WeatherUtils.getWeather().city));
    }
}
