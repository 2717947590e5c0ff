package com.quarera.lalala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class StartFlagsTest {

    @Test
    public void guideIsPendingUntilTheTutorialClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PreferenceHelper.isNeedGo2GuideActivity(context));
        PreferenceHelper.setNeedGo2GuideActivity(context, false);
        assertFalse(PreferenceHelper.isNeedGo2GuideActivity(context));
    }

    @Test
    public void eventTagRecordReadsBackWhatWasSaved() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PreferenceHelper.getEventTagRecord(context, true).isEmpty());
        PreferenceHelper.saveEventTagRecord(context, Arrays.asList("漫展", "同人"), true);
        assertEquals(Arrays.asList("漫展", "同人"), PreferenceHelper.getEventTagRecord(context, true));
        assertTrue(PreferenceHelper.getEventTagRecord(context, false).isEmpty());
    }
}
