package com.quarera.lalala.adapter;

import static com.quarera.lalala.TestServer.next;
import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.popup;
import static com.quarera.lalala.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.CreateDocActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.login.LoginActivity;
import com.quarera.lalala.otaku.LoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A club page's menu for a guest: its rows, and "create post" asks to log in first and opens the
 * post screen for the club once the login is done.
 */
@RunWith(AppTestRunner.class)
public class PopMenuClubTest {

    @Test
    public void guestIsSentToLoginThenToThePostScreen() {
        Activity page = open(Activity.class, null);
        View anchor = new View(page);
        page.setContentView(anchor);
        PopMenuClub menu = new PopMenuClub(page, false);
        menu.setClubUuid("c2");
        menu.show(anchor);

        ListView rows = (ListView) popup().findViewById(R.id.list_menu_popup);
        // "my followed clubs" has no label and is left out
        assertEquals(3, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(page.getString(R.string.a_label_create_post), text(first, R.id.tv_menu_item_text));
        rows.performItemClick(first, 0, PopMenuClub.MENU_CREATE_DOC);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(page, LoginActivity.class);
        LoginTask.sOnLoginFinish.run();
        assertEquals("c2", next(page, CreateDocActivity.class).getStringExtra("uuid"));
    }
}
