package com.quarera.lalala.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.otaku.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The server's error codes as the failure toasts read them.
 */
@RunWith(AppTestRunner.class)
public class ServerShapesTest {

    @Test
    public void knownErrorCodeShowsItsMessageOthersAreLeftToTheCaller() {
        Context ctx = RuntimeEnvironment.getApplication();
        // the caller shows its own "no nice left" message for this one
        assertFalse(ErrorCode.showErrorMsgByCode(ctx, "ERR_DOMAIN_CLUB_DOC_NICE_EMPTY_NICE"));
        assertNull(ShadowToast.getTextOfLatestToast());

        assertTrue(ErrorCode.showErrorMsgByCode(ctx, "ERR_ID_PASSWORD_WRONG"));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }
}
