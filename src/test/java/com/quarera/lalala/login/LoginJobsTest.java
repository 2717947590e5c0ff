/*
 * Runs the account flows end to end against TestServer, which setUp starts and tearDown stops for
 * each test. The click helper types field values and taps a button. TestServer.started and open
 * follow each screen into the next. The toast helper waits for the expected message, and
 * AccountHelper shows the resulting login state. canLogIn checks a password straight against the
 * server through OtakuId.login, without any screen. The seed users are logged in by mobile number
 * with TestServer.PASSWORD.
 */
package com.quarera.lalala.login;

import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.started;
import static com.quarera.lalala.TestServer.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.GalGameActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.SettingActivity;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.WelcomeActivity;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.OtakuId;
import com.quarera.lalala.otaku.OtakuQuery;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs through the login screens and SettingActivity against the server replacement:
 * register, log in, a wrong password, a social-network login, reset, change, log out, auto-login.
 */
@RunWith(AppTestRunner.class)
public class LoginJobsTest {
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

    /** Types the texts into the fields (id, text, id, text ...), then taps the button. */
    private static void click(Activity a, int button, Object... fields) {
        // The varargs alternate a view id and its text and are passed on to TestServer.type. With
        // no fields, the call only taps the button, as with the guide's tv_jump_to_login.
        type(a, fields);
        a.findViewById(button).performClick();
    }

    private void toast(final int msg) throws Exception {
        // The wait keeps the looper idling until the latest toast's text matches the string
        // resource.
        TestServer.idleUntil(() -> ctx.getString(msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in through the app's own call; false when the server refuses. */
    private boolean canLogIn(String mobile, String password) throws Exception {
        // OtakuId.login takes no credentials as arguments, so the test sets them on RegisterInfo's
        // static fields first.
        RegisterInfo.account = mobile;
        RegisterInfo.password = password;
        Reply r = new Reply();
        OtakuId.login(ctx, r);
        // The wait ends on either a reply or an error. The method returns true only when the
        // server sent data.
        TestServer.idleUntil(() -> r.data != null || r.error != null);
        return r.data != null;
    }

    @Test
    public void registerByPhoneFromTheGuideThenLogIn() throws Exception {
        // The guide's jump-to-login link starts LoginActivity, and the test opens it with that
        // same intent.
        click(open(GalGameActivity.class, null), R.id.tv_jump_to_login);
        LoginActivity login = open(LoginActivity.class, started(LoginActivity.class));
        // Registering with a new number and password leads to the phone check screen, which is
        // given ACTION_REGISTER.
        click(login, R.id.tv_register, R.id.edt_account_name, "13900000021", R.id.edt_password, "pw-one");
        Intent check = started(PhoneStateCheckActivity.class);
        assertEquals(RegisterInfo.ACTION_REGISTER, check.getIntExtra(RegisterInfo.EXTRA_ACTION, -1));
        // Entering the code on that screen finishes registration, opens MainActivity and leaves
        // the new user logged in.
        click(open(PhoneStateCheckActivity.class, check), R.id.tv_to_next, R.id.edt_vcode, "123456");
        started(MainActivity.class);
        assertTrue(AccountHelper.isLogin(ctx));

        // Logging out and back in with the same number and password shows that registration stored
        // the password on the server.
        AccountHelper.logout(ctx);
        login = open(LoginActivity.class, null);
        click(login, R.id.tv_login, R.id.edt_account_name, "13900000021", R.id.edt_password, "pw-one");
        // Login finishes asynchronously, so the checks wait for the success toast first.
        toast(R.string.a_msg_login_success);
        assertTrue(login.isFinishing());
        assertTrue(AccountHelper.isLogin(ctx));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // The seed user with a wrong password gets the server's refusal, shown as
        // a_err_password_wrong. The login screen stays open and nobody is logged in.
        click(login, R.id.tv_login, R.id.edt_account_name, "13800000001", R.id.edt_password, "wrong");
        toast(R.string.a_err_password_wrong);
        assertFalse(login.isFinishing());
        assertFalse(AccountHelper.isLogin(ctx));
    }

    @Test
    public void socialLoginCreatesTheUserOnceThenLogsItIn() throws Exception {
        // The QQ button needs no fields. The new user's uuid is kept, and the test waits for its
        // profile row.
        click(open(LoginActivity.class, null), R.id.tv_login_qq);
        started(MainActivity.class);
        String uuid = AccountHelper.getAccountUUID(ctx);
        TestServer.idleUntil(() -> PersonBean.readFromDB(ctx, uuid) != null);

        AccountHelper.logout(ctx);
        click(open(LoginActivity.class, null), R.id.tv_login_qq);
        started(MainActivity.class);
        // A second social login gives the same uuid, so the first login's user is reused rather
        // than created again.
        assertEquals(uuid, AccountHelper.getAccountUUID(ctx));
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        // Only the account field is filled in; the password is requested after the code check.
        click(open(LoginActivity.class, null), R.id.tv_forget_password, R.id.edt_account_name, "13800000002");
        Intent check = started(PhoneStateCheckActivity.class);
        click(open(PhoneStateCheckActivity.class, check), R.id.tv_to_next, R.id.edt_vcode, "123456");
        Intent change = started(ChangePasswordActivity.class);
        // The password screen receives ACTION_FIND_PASSWORD and is submitted with only the new
        // password, not an old one.
        assertEquals(RegisterInfo.ACTION_FIND_PASSWORD, change.getIntExtra(RegisterInfo.EXTRA_ACTION, -1));
        click(open(ChangePasswordActivity.class, change), R.id.tv_submit, R.id.edt_password, "new-pass");
        started(LoginActivity.class);
        // LoginActivity has already been started, so the toast can be read without waiting.
        assertEquals(ctx.getString(R.string.a_msg_set_password_success), ShadowToast.getTextOfLatestToast());
        assertTrue(canLogIn("13800000002", "new-pass"));
    }

    @Test
    public void changeThePasswordFromTheSettings() throws Exception {
        TestServer.logIn(ctx, "13800000003");
        click(open(SettingActivity.class, null), R.id.tv_change_password);
        ChangePasswordActivity change = open(ChangePasswordActivity.class, started(ChangePasswordActivity.class));
        // Changing the password from the settings needs the old password, which is the seed
        // password.
        click(change, R.id.tv_submit, R.id.edt_password_old, TestServer.PASSWORD, R.id.edt_password, "changed");
        toast(R.string.a_msg_chage_password_success);
        assertTrue(change.isFinishing());
        // After the change the server refuses the old password and accepts the new one.
        assertFalse(canLogIn("13800000003", TestServer.PASSWORD));
        assertTrue(canLogIn("13800000003", "changed"));
    }

    @Test
    public void logoutFromTheMeTabClearsTheLogin() throws Exception {
        TestServer.logIn(ctx, "13800000001");
        // Seed user 13800000001 has the uuid u1; the test waits for that profile row.
        TestServer.idleUntil(() -> PersonBean.readFromDB(ctx, "u1") != null);
        // MainActivity opens on the account centre, where the guest panel is hidden while logged
        // in.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_KEY_TO_ACCOUNT_CENTER, true)).setup();
        View guest = main.get().findViewById(R.id.rl_unlogin_pack);
        assertEquals(View.GONE, guest.getVisibility());
        click(main.get(), R.id.iv_menu_settings);
        SettingActivity setting = open(SettingActivity.class, started(SettingActivity.class));
        click(setting, R.id.tv_logout);
        assertTrue(setting.isFinishing());
        assertFalse(AccountHelper.isLogin(ctx));
        // Pausing and resuming makes the tab check the login again, so the guest panel shows once
        // more.
        main.pause().resume();
        assertEquals(View.VISIBLE, guest.getVisibility());
        // init reads the stored state again. The logout persists, and autoLogin returns false.
        AccountHelper.init(ctx);
        assertFalse(AccountHelper.isLogin(ctx));
        assertFalse(AccountHelper.autoLogin(ctx));
    }

    @Test
    public void theStartLogsTheRememberedUserInAgain() throws Exception {
        TestServer.logIn(ctx, "13800000001");
        final String oldToken = AccountHelper.getAccessToken(ctx);
        // Starting the server again gives a fresh server, as Gal.start's note describes.
        // AccountHelper.init then reloads the remembered login before WelcomeActivity opens.
        TestServer.start();
        AccountHelper.init(ctx);
        open(WelcomeActivity.class, null);
        // Opening WelcomeActivity logs the remembered user in again. The wait ends when the stored
        // access token changes.
        TestServer.idleUntil(() -> !oldToken.equals(AccountHelper.getAccessToken(ctx)));
        Reply self = new Reply();
        OtakuQuery.requestSelfData(ctx, self);
        // A request made with the new token returns the profile of u1.
        assertEquals("u1", new JSONObject(self.await()).optString("id"));
    }
}
