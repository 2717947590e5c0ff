/*
 * Checks that account calls made against the local TestServer pass the server's error codes back
 * through a Reply. A mobile number that a seed user already has makes both the verification-code
 * request and the phone check fail. After a login and then a logout, a self-data query and a like
 * fail with the not-logged-in code.
 */
package com.quarera.lalala.otaku;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.login.RegisterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * How the account calls (id/*) hand the server's error codes to their callers.
 */
@RunWith(AppTestRunner.class)
public class AccountServerTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The server starts before each test and stops in tearDown, so server state from one test
        // does not reach the next.
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void errorCodesAndAMissingTokenReachTheCaller() throws Exception {
        // RegisterInfo.account is static state that both calls below read. The same number logs in
        // as a seed user further down, so the server reports it as taken.
        RegisterInfo.account = "13800000001";
        Reply taken = new Reply();
        OtakuId.requestVCode(ctx, taken);
        taken.awaitError("ERR_ID_MOBILE_EXIST");
        Reply known = new Reply();
        OtakuId.checkPhoneNumber(ctx, known);
        known.awaitError("ERR_ID_MOBILE_EXIST");

        // The test logs in first and then out, so the not-logged-in errors come after a session
        // has ended. assertFalse confirms that the logout cleared the login state.
        TestServer.logIn(ctx, "13800000001");
        AccountHelper.logout(ctx);
        assertFalse(AccountHelper.isLogin(ctx));
        Reply self = new Reply();
        OtakuQuery.requestSelfData(ctx, self);
        self.awaitError("ERR_ID_NOT_LOGIN");
        Reply like = new Reply();
        OtakuCommand.likeDoc(ctx, "d1", "c1", 1, like);
        like.awaitError("ERR_ID_NOT_LOGIN");
    }
}
