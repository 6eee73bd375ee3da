/*
 * Drives ShareFragment and ShareHelper end to end on a host activity. Before each test, the router
 * and services restart, a user is signed in with a token and an AccountManager holding the
 * nickname Ann, and two notes are wrapped as GalleryItems. share opens the panel and taps a type,
 * then a target. Results come back either as ShareListener callbacks recorded in heard, or as a
 * chooser intent whose inner intent names content-resolver rows. captureWrites registers output
 * streams for rows of a MediaStore table before the share, so writtenTo can read back the bytes
 * the app wrote to the row an intent sends.
 */
package com.calnefen.rydrawing.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.cloud.CloudTestSupport;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.web.StoreTabTest;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notes shared and saved from the share panel (ShareFragment) through ShareHelper: pictures with
 * and without the watermark and one PDF through the system chooser, saved to the device, a link
 * from the storage server copied or sent to a platform (the share SDK's replacement), and
 * recognised text as text, a text file and a PDF. Files go through the content resolver (Android
 * 10 and later), whose rows the tests read.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends CloudTestSupport {

    /**
     * Each callback is stored as one string, "success message" or "success message line", so
     * assertions compare it whole.
     */
    private final List<String> heard = new ArrayList<>();

    private final ShareFragment.ShareListener listener = new ShareFragment.EmptyShareListener() {
        @Override
        public void onResult(boolean isSuccess, String message) {
            heard.add(isSuccess + " " + message);
        }

        @Override
        public void onCopyLine(boolean isSuccess, String line, String message) {
            heard.add(isSuccess + " " + message + " " + line);
        }
    };

    private StoreTabTest.Home host;

    /**
     * Filled lazily by computeIfAbsent: a row opened more than once keeps writing into the same
     * buffer.
     */
    private final Map<Uri, ByteArrayOutputStream> written = new HashMap<>();

    private List<GalleryItem> items;

    @Before
    public void twoNotesOnAScreen() {
        // The router and services are restarted for this test's application, since the router
        // keeps them for the process.
        ARouter.getInstance().destroy();
        ((DrawingApplication) RuntimeEnvironment.getApplication()).initServices("");
        signIn("4001", "phone-a");
        LoginHelper.setToken("token-4001");
        // the account as the app holds it after the sign-in (made on the main thread, as at start)
        ReflectionHelpers.setStaticField(AccountManager.class, "instance", null);
        UserInfo me = new UserInfo();
        me.setNickname("Ann");
        AccountManager.getInstance().setUserInfo(me);
        items = new ArrayList<>();
        for (Note note : Arrays.asList(note("Page one", null), note("Page two", null))) {
            GalleryItem item = new GalleryItem();
            item.setNote(note);
            items.add(item);
        }
        // setup drives Home through create, start and resume, so its fragment manager can show the
        // panel.
        host = Robolectric.buildActivity(StoreTabTest.Home.class).setup().get();
    }

    /** Opens the panel for the items and taps a type, then a target. */
    private void share(List<GalleryItem> notes, int type, int target) {
        ShareFragment panel = new ShareFragment();
        // The main looper is idled so the panel's view exists before its buttons are clicked.
        panel.show(notes, host, host.getSupportFragmentManager(), "single", listener);
        shadowOf(Looper.getMainLooper()).idle();
        panel.getView().findViewById(type).performClick();
        panel.getView().findViewById(target).performClick();
    }

    private static Intent chosen() {
        // Waits until a start is queued, then takes it, checks it is a chooser and unwraps the
        // intent inside it.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private ShadowContentResolver resolver() {
        return shadowOf(host.getContentResolver());
    }

    /** What the app writes into the rows it adds to the table, by row. */
    private void captureWrites(Uri table) {
        // Only ids 1 to 20 of the table are covered. A row outside that range is never captured,
        // and written.get gives null for it.
        for (int id = 1; id <= 20; id++) {
            Uri row = ContentUris.withAppendedId(table, id);
            resolver().registerOutputStreamSupplier(row,
                    () -> written.computeIfAbsent(row, key -> new ByteArrayOutputStream()));
        }
    }

    private byte[] writtenTo(Intent sent) {
        Uri row = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        return written.get(row).toByteArray();
    }

    /**
     * This is the display name of the most recent insert into any table, so it reflects the last
     * share.
     */
    private String lastInsertedName() {
        List<ShadowContentResolver.InsertStatement> inserts = resolver().getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesOriginalAndWatermarkedGoThroughTheChooser() {
        share(items, R.id.share_tab_original, R.id.share_system);
        // Both notes as originals go in one SEND_MULTIPLE with two image streams. No writes are
        // captured for this share, since only the intent is checked.
        Intent several = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("image/*", several.getType());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(lastInsertedName().endsWith("ry_temp.png"));

        captureWrites(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        share(items.subList(0, 1), R.id.share_tab_picture, R.id.share_system);
        Intent one = chosen();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertTrue(lastInsertedName().endsWith("ry_temp.jpg"));
        byte[] bytes = writtenTo(one);
        // The first two bytes are the JPEG start-of-image marker, matching the ry_temp.jpg name.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        // the whole page at 20,20 on the watermark, with its stroke's start at 100,100, in a white frame
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The 1080 by 1512 page plus 20 on each side gives at least 1120 by 1552.
        assertTrue(picture.getWidth() >= 1120 && picture.getHeight() >= 1552);
        // A red value below 128 means the dark stroke lies at 120,120, that is, the page offset
        // plus the stroke's start.
        assertTrue(Color.red(picture.getPixel(20 + 100, 20 + 100)) < 128);
        // A blue value above 240 near the bottom-left corner shows the light frame around the
        // page.
        assertTrue(Color.blue(picture.getPixel(10, picture.getHeight() - 10)) > 240);
    }

    @Test
    public void notesGoAsOnePdfAndAreSavedToTheDevice() {
        captureWrites(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        share(items, R.id.share_tab_pdf, R.id.share_system);
        Intent sent = chosen();
        assertEquals("application/pdf", sent.getType());
        String text = new String(writtenTo(sent), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of image objects: one per note, two here.
        assertEquals(2, text.split("/Subtype ?/Image", -1).length - 1);

        share(items, R.id.share_tab_original, R.id.share_save);
        idleUntil(() -> !heard.isEmpty());
        // remove(0) empties heard, so the next idleUntil waits for a new message rather than
        // passing at once.
        assertEquals("true Saved to the gallery", heard.remove(0));
        assertTrue(lastInsertedName().matches("RoWrite_png_.*\\.png"));
        share(items, R.id.share_tab_pdf, R.id.share_save);
        idleUntil(() -> !heard.isEmpty());
        // Passing the message as the assertion text shows the real reply if the prefix differs.
        assertTrue(heard.get(0), heard.get(0).startsWith("true The PDF was saved to Download/"));
        assertTrue(lastInsertedName().matches("RoWrite_pdf_.*\\.pdf"));
    }

    @Test
    public void aLinkIsCopiedOrSentToAPlatform() throws Exception {
        share(items, R.id.share_tab_link, R.id.share_copy_link);
        idleUntil(() -> !heard.isEmpty());
        String copied = heard.remove(0);
        assertTrue(copied, copied.startsWith("true The link was copied https://www.notes.example/share/note?sign="));

        // WeChat is there to take it
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        // Registering an activity with a SEND text/plain filter makes the platform's app look
        // installed. The share then goes straight to its package rather than through a chooser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wechat, filter);
        share(items, R.id.share_tab_link, R.id.share_wechat);
        idleUntil(() -> !heard.isEmpty());
        assertEquals("true Shared", heard.get(0));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        // The text is built from the nickname Ann and the item count, which gives "(2 pages)",
        // followed by the signed link.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Ann shared notes with you (2 pages)\nNotes written by hand\nhttps://www.notes.example/share/note?sign="));
    }

    @Test
    public void aLinkNeedsASignIn() {
        LoginHelper.setUserInfo(null);
        share(items, R.id.share_tab_link, R.id.share_wechat);
        // The refusal is heard without any idling, so the missing sign-in is caught synchronously
        // and it is the only callback.
        assertEquals(Arrays.asList("false Sign in to share a link"), heard);
    }

    @Test
    public void recognisedTextGoesAsTextTextFileAndPdf() {
        // SHARE_MEDIA.MORE sends the plain text through the system chooser.
        ShareHelper.shareTextToPlatform(host, "buy paper", SHARE_MEDIA.MORE);
        assertEquals("buy paper", chosen().getStringExtra(Intent.EXTRA_TEXT));

        captureWrites(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        ShareHelper.shareTextFile(host, "buy paper", "list", listener);
        Intent file = chosen();
        assertEquals("text/plain", file.getType());
        // The text file's bytes are the recognised text in UTF-8, written to a Downloads row named
        // after "list".
        assertEquals("buy paper", new String(writtenTo(file), StandardCharsets.UTF_8));
        assertTrue(lastInsertedName().matches("RoWrite_txt_list_.*\\.txt"));

        ShareHelper.shareNoteAsPdf(host, "buy paper", null, listener);
        Intent pdf = chosen();
        assertEquals("application/pdf", pdf.getType());
        // The same text also goes out as a PDF, written to a Downloads row and sent through the
        // chooser.
        assertTrue(new String(writtenTo(pdf), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
