package com.quarera.lalala.gal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;

import com.quarera.lalala.TestServer;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.lalala.galgame.Sentence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Shared steps of the companion tests: login, sentence files, the picture a view shows. */
final class Gal {
    private Gal() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh server; a seed user logs in through the app (false: a guest). */
    static void start(boolean logIn) throws Exception {
        TestServer.start();
        if (logIn) {
            TestServer.logIn(ctx(), "13800000001");
        }
        freshStart();
    }

    /** The name of the drawable the view shows. */
    static String picture(ImageView view) {
        return ctx().getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /**
     * GalControl's reading state as at a start of the app: the values it keeps only in memory
     * (or reads with them as defaults) are reset, then it reads the stored ones.
     */
    static void freshStart() throws Exception {
        for (String name : new String[]{"sLastStart", "sLastEnd", "sLastWeek", "sLastReadTime", "sLastReadWeatherTime"}) {
            Field f = GalControl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("sLastWeek") ? (Object) (-1) : (Object) 0L);
        }
        GalControl.init(ctx());
    }

    /**
     * A line of a sentence file: {priority, index, next, type, text}, all weekdays, the whole day.
     */
    static JSONObject line(int priority, int index, int next, int type, String text) throws Exception {
        return new JSONObject().put("can_random", true).put("priority", "" + priority).put("index", "" + index)
                .put("next", "" + next).put("name", "测试").put("type", type).put("sentence", text)
                .put("loli_emoj", "yz_smile.png").put("weeks", "[0,1,2,3,4,5,6]").put("start", "00:00").put("end", "24:00");
    }

    /**
     * Loads the lines as a chosen actor's sentence file (the pool is replaced) at a fresh start and
     * waits until the pool holds them.
     */
    static void load(JSONObject... lines) throws Exception {
        File file = new File(ctx().getCacheDir(), "test_sentence.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject().put("subtitles", new JSONArray(lines)).toString().getBytes(StandardCharsets.UTF_8));
        }
        freshStart();
        GalControl.readDataV2(ctx(), file.getPath(), false, true);
        final int index = lines[0].getInt("index"), priority = lines[0].getInt("priority");
        TestServer.idleUntil(() -> indexes(priority).contains(index));
    }

    /** The indexes of the pool's lines of that priority. */
    static ArrayList<Integer> indexes(int priority) {
        ArrayList<Integer> res = new ArrayList<>();
        synchronized (GalControl.sSentencePool) {
            ArrayList<Sentence> list = GalControl.sSentencePool.get(priority);
            for (int i = 0; list != null && i < list.size(); i++) {
                res.add(list.get(i).index);
            }
        }
        return res;
    }

    static Sentence pick(Sentence current) {
        return GalControl.pickSentence(ctx(), current, 0, 0);
    }
}
