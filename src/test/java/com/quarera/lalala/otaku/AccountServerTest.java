package com.quarera.lalala.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.login.RegisterInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Account calls (id/*) of OtakuId against the server replacement.
 */
@RunWith(AppTestRunner.class)
public class AccountServerTest {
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

    private String call(String what) throws Exception {
        Reply r = new Reply();
        if (what.equals("login")) {
            OtakuId.login(ctx, r);
        } else if (what.equals("change")) {
            OtakuId.chagePassword(ctx, r);
        } else if (what.equals("forgot")) {
            OtakuId.requestVCode4ResetPwd(ctx, r);
        } else if (what.equals("check")) {
            OtakuId.checkVCode(ctx, r);
        } else {
            OtakuId.resetPwdByVCode(ctx, r);
        }
        return r.await();
    }

    @Test
    public void registerChangeAndResetThePassword() throws Exception {
        RegisterInfo.account = "13900000009";
        RegisterInfo.password = "first-pass";
        Reply code = new Reply();
        OtakuId.requestVCode(ctx, code);
        code.await();
        RegisterInfo.vcode = "123456";
        Reply registered = new Reply();
        OtakuId.phoneRegister(ctx, registered);
        assertEquals("false", new JSONObject(registered.await()).optString("new_user_flag"));
        assertTrue(AccountHelper.isLogin(ctx));
        Reply self = new Reply();
        OtakuQuery.requestSelfData(ctx, self);
        assertEquals(AccountHelper.getAccountUUID(ctx), new JSONObject(self.await()).optString("id"));

        RegisterInfo.password_old = "first-pass";
        RegisterInfo.password = "second-pass";
        call("change");
        call("forgot");
        call("check");
        RegisterInfo.password = "third-pass";
        call("reset");

        RegisterInfo.password = "second-pass";
        Reply old = new Reply();
        OtakuId.login(ctx, old);
        old.awaitError("ERR_ID_PASSWORD_WRONG");
        RegisterInfo.password = "third-pass";
        call("login");
        assertTrue(AccountHelper.isLogin(ctx));
    }

    @Test
    public void errorCodesAndAMissingTokenReachTheCaller() throws Exception {
        RegisterInfo.account = "13800000001";
        Reply taken = new Reply();
        OtakuId.requestVCode(ctx, taken);
        taken.awaitError("ERR_ID_MOBILE_EXIST");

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
