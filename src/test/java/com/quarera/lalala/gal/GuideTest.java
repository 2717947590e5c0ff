/*
 * Opens GalGameActivity with no intent, which shows the guide, and taps the scene view through the
 * seven guide lines. While each line is showing, it records the drawable of the scene view. It
 * then checks the recorded scenes in order, the LoginActivity intent the guide starts with
 * first_run set, that the guide finishes, and that PreferenceHelper.isNeedGo2GuideActivity returns
 * false afterwards.
 */
package com.quarera.lalala.gal;

import static com.quarera.lalala.gal.Gal.ctx;
import static com.quarera.lalala.gal.Gal.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.GalGameActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.login.LoginActivity;
import com.quarera.utils.PreferenceHelper;
import com.quarera.view.SubtitleView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/**
 * The first-run tutorial: its lines over their scenes, then the login screen for a first run
 * (the skip button's path is LoginJobsTest's).
 */
@RunWith(AppTestRunner.class)
public class GuideTest {

    @Test
    public void tapsOnTheSceneWalkTheLinesOverTheirScenesIntoLogin() {
        GalGameActivity guide = TestServer.open(GalGameActivity.class, null);
        ImageView scene = (ImageView) guide.findViewById(R.id.iv_scene_bg);
        SubtitleView subtitle = (SubtitleView) guide.findViewById(R.id.subtitle_gal);
        String[] scenes = new String[7];
        for (int i = 0; i < 7; i++) {
            // The index check at the top of each pass shows that the two taps of the previous pass
            // moved forward exactly one line.
            assertEquals(i, subtitle.getSentence().index);
            scenes[i] = picture(scene);
            scene.performClick();
            scene.performClick();
        }
        assertEquals(Arrays.asList("welcome_bg_school1", "welcome_bg_school1", "bg_welcome_banji",
                "bg_welcome_shetuan", "bg_welcome_kebiao", "welcome_bg_school1", "welcome_bg_school1"),
                Arrays.asList(scenes));
        // The two taps after the seventh line end the guide and start LoginActivity.
        Intent next = TestServer.next(guide, LoginActivity.class);
        assertTrue(next.getBooleanExtra("first_run", false));
        assertTrue(guide.isFinishing());
        assertFalse(PreferenceHelper.isNeedGo2GuideActivity(ctx()));
    }
}
