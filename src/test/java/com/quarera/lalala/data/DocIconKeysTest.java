/*
 * Stores a doc from server JSON, clears its icons column, and reads it back to check that the
 * pictures are rebuilt from the joined keys alone and that create_time is parsed.
 */
package com.quarera.lalala.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.provider.Acg;
import com.quarera.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * A doc's picture keys joined into one column and its server time, read back from the database.
 */
@RunWith(AppTestRunner.class)
public class DocIconKeysTest {

    @Test
    public void picturesComeBackFromTheJoinedKeys() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stores d7 with two pictures in order: p1.jpg, then p2.gif.
        DocBean.readFromJsonList(ctx, "[{'id':'d7','club_id':'c1','content':'正文','create_time':'2015-06-01 10:00:00',"
                + "'images':[{'name':'p1.jpg','w':64,'h':48},{'name':'p2.gif','w':10,'h':20}],"
                + "'create_user':{'id':'u2','icon':{'name':'av.jpg','w':1,'h':1},'level':{'value':1}},'version':1}]");
        // a row that holds its pictures only as the joined keys
        ContentValues values = new ContentValues();
        values.putNull("icons");
        // Once icons is null, readFromDB can get the pictures only from the joined keys.
        ctx.getContentResolver().update(Acg.Doc.CONTENT_URI, values, "uuid=?", new String[]{"d7"});

        DocBean doc = DocBean.readFromDB(ctx, "d7");
        assertEquals(2, doc.icon.size());
        assertEquals("p1.jpg", doc.icon.get(0).uuid);
        assertEquals("p2.gif", doc.icon.get(1).uuid);
        // The path of each picture is derived from its file name through StorageUtils.
        assertEquals(StorageUtils.getIconByFileName("p2.gif"), doc.icon.get(1).path);
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so the expected value is the
        // create_time text read in the default time zone with no extra milliseconds.
        c.clear();
        c.set(2015, Calendar.JUNE, 1, 10, 0, 0);
        assertEquals(c.getTimeInMillis(), doc.create_time);
    }
}
