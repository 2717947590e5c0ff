/*
 * Robolectric tests of the app's start, each against a fresh in-process TestServer started before
 * and stopped after. launch resolves the package's launcher intent, checks it names
 * WelcomeActivity and opens it. TestServer.follow then opens the screen the previous one started
 * and fails if it is a different class. show lays a screen out at 480×800, prints its visible
 * texts and writes a PNG named after the activity class under target/screens. Native graphics mode
 * makes drawing produce pixels.
 */
package com.quarera.lalala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start as the host runs it: the launcher intent opens WelcomeActivity, which hands over to
 * the tutorial on the first run and to MainActivity later. Each screen's visible texts are printed
 * and its picture is written to target/screens/ (README: the start command).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * The application context, used for the launcher lookup and for preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        TestServer.start();
    }

    @After
    public void stopServer() {
        TestServer.stop();
    }

    @Test
    public void firstRunOpensTheTutorial() throws Exception {
        // The guide preference is left untouched, and WelcomeActivity must have started
        // GalGameActivity. The only check on that screen is that it shows some text.
        Activity welcome = launch();
        Activity tutorial = TestServer.follow(welcome, GalGameActivity.class);
        assertTrue(show(tutorial).length() > 0);
    }

    @Test
    public void laterRunShowsTheClassTabWithServerData() throws Exception {
        // Clearing the guide flag before launch sends WelcomeActivity to MainActivity instead.
        PreferenceHelper.setNeedGo2GuideActivity(context, false);
        Activity welcome = launch();
        show(welcome);
        // The main looper is paused, so the clock is moved on 2 s to let posted work up to that
        // delay run before the started screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        final Activity main = TestServer.follow(welcome, MainActivity.class);
        final ViewPager ads = (ViewPager) main.findViewById(R.id.ad_pager);
        final ListView news = (ListView) main.findViewById(R.id.news_list);
        // Runs the looper until the server's answers have filled both the ad pager and the news
        // list. idleUntil fails after 10 s.
        TestServer.idleUntil(() -> ads.getAdapter().getCount() > 0 && news.getAdapter().getCount() > 1);
        assertTrue(main.findViewById(R.id.tv_bottom_class).isSelected());
        show(main);
    }

    private Activity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launcher);
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        return TestServer.open(WelcomeActivity.class, launcher);
    }

    /** Prints the screen's visible texts and writes its picture; returns the texts. */
    private static String show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact 480×800 specs give the window a size. Without measure and layout an unattached
        // tree stays at zero size and draws nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("[screen] " + name + ": " + texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs also passes when the directory exists; the file is then overwritten per activity
        // name.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Non-empty texts are joined depth-first with " | ", e.g. "A | B".
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
