/*
 * Two tests of a new doc's pictures and the thumbnail loader. The first logs a seed user in,
 * writes a small GIF from the byte table and downloads a PNG from the server's seed files. It then
 * opens CreateDocActivity for club c2 and picks both files through the add-photo dialog and a
 * faked GET_CONTENT result. After posting, it reads the club's doc list back and downloads each
 * stored picture to compare it. The second test checks that the loader's thread ends on quit and
 * that a later request returns without throwing.
 */
package com.quarera.lalala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.imgloader.BitmapCacheLoader;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.OtakuResource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Pictures of a new doc, picked through the chooser: a GIF is uploaded as it is (it keeps its
 * animation), any other picture is re-encoded as JPEG; and the loader of the pictures' thumbnails.
 */
@RunWith(AppTestRunner.class)
public class CreateDocImagesTest {
    /**
     * Written as anim.gif and expected back from the server byte for byte.
     */
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    @After
    public void tearDown() {
        // Stopping does nothing when no server was started, as in the loader test.
        TestServer.stop();
    }

    @Test
    public void gifIsSentAsItIsOtherPicturesAsJpeg() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String base = TestServer.start();
        // Posting needs a logged-in session.
        TestServer.logIn(ctx, "13800000002");
        File gif = new File(ctx.getCacheDir(), "anim.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(GIF);
        }
        File png = new File(ctx.getCacheDir(), "pic.png");
        // The second picture comes from the server's seed files; the download must succeed.
        assertTrue(OtakuResource.downloadFile(base + "cdn/seed/post_1.png", png.getPath()));

        CreateDocActivity create = TestServer.open(CreateDocActivity.class,
                new Intent(ctx, CreateDocActivity.class).putExtra("uuid", "c2"));
        create.findViewById(R.id.iv_add_photo).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(create);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The GIF is the first item and the PNG the second, so the doc's icon list is expected in
        // that order.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(gif));
        picked.addItem(new ClipData.Item(Uri.fromFile(png)));
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the result to the activity as if the picker had returned both files.
        shadow.receiveResult(pick, Activity.RESULT_OK, result);
        // two thumbnails before the add button
        assertEquals(3, ((LinearLayout) create.findViewById(R.id.ll_doc_icons_root)).getChildCount());

        ((TextView) create.findViewById(R.id.edt_content)).setText("动图和照片");
        // tv_menu_1 sends the doc; the test then runs the looper until the activity finishes
        // itself.
        create.findViewById(R.id.tv_menu_1).performClick();
        TestServer.idleUntil(create::isFinishing);

        Reply list = new Reply();
        // Page 0 of club c2's docs; the loop keeps the last doc whose content matches the text
        // typed above.
        OtakuQuery.requestClubDocListV2(ctx, 0, "c2", list);
        DocBean doc = null;
        for (DocBean d : DocBean.readFromJsonList(ctx, list.await())) {
            doc = "动图和照片".equals(d.content) ? d : doc;
        }
        FileBean first = doc.icon.get(0);
        FileBean second = doc.icon.get(1);
        File got = new File(ctx.getCacheDir(), "got");
        assertTrue(OtakuResource.downloadFile(base + "cdn/" + first.uuid, got.getPath()));
        // An identical download shows the GIF was sent without re-encoding.
        assertArrayEquals(GIF, Files.readAllBytes(got.toPath()));
        assertTrue(OtakuResource.downloadFile(base + "cdn/" + second.uuid, got.getPath()));
        byte[] jpeg = Files.readAllBytes(got.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(480, second.width);
    }

    @Test
    public void theThumbnailLoaderTakesNoLoadAfterItQuit() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BitmapCacheLoader<String, String> loader = new BitmapCacheLoader<>(1 << 20);
        // Every step does nothing and loadBitmap returns null, so only the thread's lifecycle is
        // exercised.
        BitmapCacheLoader.BitmapLoadOperation<String> op = new BitmapCacheLoader.BitmapLoadOperation<String>() {
            @Override
            public void bindDefault(ImageView view) {
            }

            @Override
            public Bitmap loadBitmap(String task) {
                return null;
            }

            @Override
            public void bindBitmap(Bitmap bmp, ImageView view) {
            }
        };
        loader.requestLoad("a", new ImageView(ctx), "a", op);
        loader.requestQuit();
        // Waits up to 5 s for the thread to end after requestQuit.
        loader.join(5000);
        assertFalse(loader.isAlive());
        // A request after the thread has ended must return without throwing.
        loader.requestLoad("b", new ImageView(ctx), "b", op);
    }
}
