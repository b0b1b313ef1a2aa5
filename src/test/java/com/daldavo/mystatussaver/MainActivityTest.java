/*
 * Drives MainActivity under Robolectric through its MSS JavaScript bridge, calling it the way
 * index.html would, against document and media providers rooted in a fresh temporary folder for
 * each test. setUp fills a WhatsApp Business statuses folder with two JPEGs, an MP4 and a text
 * file with fixed modification times, then starts the activity. pick answers the folder picker's
 * request the way the system would, and save waits for the result the activity sends back to the
 * page as JavaScript. The tests cover the state JSON, persisted URI grants, list order, image size
 * bounds, saved copies and the share and view intents.
 */
package com.daldavo.mystatussaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.DocumentsStandIn;
import stubs.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STATUSES =
            "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses";
    /**
     * The tree URI that pick hands back as the picker's answer; every document the activity reads
     * is built under it.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, STATUSES);

    /**
     * Each test gets its own storage folder, so no files, media rows or grants carry over between
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File storage;
    private File folder;
    private Activity activity;
    private WebView webView;

    @Before public void setUp() throws Exception {
        storage = tmp.newFolder("storage");
        // Registered before start() so the activity's first queries reach these providers.
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY).root = storage;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").root = storage;
        // Drops "primary:" so the folder sits where DocumentsStandIn resolves the same document id
        // under storage.
        folder = new File(storage, STATUSES.substring("primary:".length()));
        // A subfolder inside the statuses folder; the list test still expects three entries, so
        // folders are not listed.
        new File(folder, "sub").mkdirs();
        // Times give a newest-first order of new.jpg (3,000,000), clip.mp4 (2,000,000), old.jpg
        // (1,000,000); notes.txt is the newest but is neither photo nor video, so it is left out.
        jpeg("old.jpg", 2000, 1000, 1_000_000L);
        jpeg("new.jpg", 300, 200, 3_000_000L);
        // DocumentsStandIn reports the MIME type from the extension, so the ".mp4" name alone
        // makes this a video.
        write("clip.mp4", new byte[]{ 0, 0, 0, 24, 'f', 't', 'y', 'p' }, 2_000_000L);
        write("notes.txt", new byte[]{ 'h', 'i' }, 4_000_000L);
        start();
    }

    private void jpeg(String name, int w, int h, long time) throws Exception {
        File f = new File(folder, name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        f.setLastModified(time);
    }

    private void write(String name, byte[] bytes, long time) throws Exception {
        File f = new File(folder, name);
        Files.write(f.toPath(), bytes);
        f.setLastModified(time);
    }

    private void start() {
        // setup() runs the full start-up lifecycle; calling start() again builds a new activity,
        // which the restart test uses to see what survives.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the MSS bridge as the page does. */
    private String call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("MSS");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return (String) m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private JSONObject state() throws Exception {
        return new JSONObject(call("getState"));
    }

    /** Picks through the bridge and answers as the system picker would. */
    private Intent pick(String which, int resultCode) throws Exception {
        call("pickFolder", which);
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().setData(TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /**
     * save returns at once; the outcome arrives later as the JavaScript "window.__saveResult &&
     * window.__saveResult(<string literal>)". The loop idles the main looper and polls up to 500
     * times with 10 ms sleeps, about five seconds, giving work off the main looper time to finish.
     */
    private JSONObject save(int index) throws Exception {
        call("save", index);
        String prefix = "window.__saveResult && window.__saveResult(";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Replaces the last evaluated script, so a later save cannot match this result.
                webView.evaluateJavascript("", null);   // so the next save waits for its own result
                // Cuts the prefix and the closing parenthesis, leaving a quoted JavaScript string;
                // nextValue reads it as a String, which is itself JSON, so the payload is decoded
                // twice.
                String literal = js.substring(prefix.length(), js.length() - 1);
                return new JSONObject((String) new JSONTokener(literal).nextValue());
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no __saveResult");
    }

    /**
     * Requires a JPEG data URL, decodes the Base64 after the first comma, and returns a Bitmap
     * whose size the tests check.
     */
    private static Bitmap decode(String dataUrl) {
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Matches the child ids DocumentsStandIn gives, the folder id plus "/" plus the name, so it
     * equals the URIs the activity shares.
     */
    private Uri documentOf(String name) {
        return DocumentsContract.buildDocumentUriUsingTree(TREE, STATUSES + "/" + name);
    }

    @Test public void startLoadsThePageWithTheBridgeAndNoFolder() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("MSS"));
        // Before any pick, every field is empty and the source is "".
        assertEquals("{\"hasFolder\":false,\"folderName\":\"\",\"source\":\"\"}", call("getState"));
    }

    @Test public void pickPersistsTheGrantAndTellsThePage() throws Exception {
        Intent request = pick("wab", Activity.RESULT_OK);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // The picker is asked to open at the statuses folder itself.
        assertEquals(DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, STATUSES),
                request.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        JSONObject s = state();
        assertTrue(s.getBoolean("hasFolder"));
        assertEquals(".Statuses", s.getString("folderName"));
        assertEquals("wab", s.getString("source"));
        assertEquals("window.__folderChanged && window.__folderChanged()",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test public void cancelledPickKeepsTheStateAndUnknownTagIsCustom() throws Exception {
        // A cancelled pick still makes the page refresh but sets no folder; later a cancel keeps
        // "wab", and the unknown tag "other" is stored as "custom".
        pick("wa", Activity.RESULT_CANCELED);
        assertFalse(state().getBoolean("hasFolder"));
        assertEquals("window.__folderChanged && window.__folderChanged()",
                shadowOf(webView).getLastEvaluatedJavascript());
        pick("wab", Activity.RESULT_OK);
        pick("wa", Activity.RESULT_CANCELED);
        assertEquals("wab", state().getString("source"));
        pick("other", Activity.RESULT_OK);
        assertEquals("custom", state().getString("source"));
    }

    @Test public void restartKeepsTheFolderOnlyWhileTheGrantIsPersisted() throws Exception {
        pick("wa", Activity.RESULT_OK);
        start();
        assertEquals("wa", state().getString("source"));
        assertEquals(".Statuses", state().getString("folderName"));
        // Once the grant is released, the next start clears the folder and empties the
        // "statussaver" preferences.
        activity.getContentResolver().releasePersistableUriPermission(TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start();
        assertFalse(state().getBoolean("hasFolder"));
        assertEquals("", state().getString("source"));
        assertTrue(activity.getSharedPreferences("statussaver", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test public void getListGivesPhotosAndVideosNewestFirst() throws Exception {
        // Without a folder the list is empty JSON.
        assertEquals("[]", call("getList"));
        pick("wab", Activity.RESULT_OK);
        JSONArray list = new JSONArray(call("getList"));
        assertEquals(3, list.length());
        String[] names = { "new.jpg", "clip.mp4", "old.jpg" };
        String[] kinds = { "photo", "video", "photo" };
        for (int i = 0; i < 3; i++) {
            JSONObject o = list.getJSONObject(i);
            File f = new File(folder, names[i]);
            assertEquals(names[i], o.getString("name"));
            assertEquals(kinds[i], o.getString("kind"));
            assertEquals(f.length(), o.getLong("size"));
            assertEquals(f.lastModified(), o.getLong("modified"));
            assertFalse(o.getBoolean("saved"));
        }
    }

    @Test public void thumbsAndFullImagesAreBoundedJpegs() throws Exception {
        // Indices follow the last getList order: 0 new.jpg, 1 clip.mp4, 2 old.jpg. For old.jpg
        // (2000x1000) the thumbnail width is 192 and the height keeps the ratio, 1000*192/2000 =
        // 96; the full image is 1400x700. Full images of videos, index 3 and index -1 all give "".
        pick("wab", Activity.RESULT_OK);
        call("getList");
        Bitmap thumb = decode(call("getThumb", 2));
        assertEquals(192, thumb.getWidth());
        assertEquals(96, thumb.getHeight());
        Bitmap full = decode(call("getFull", 2));
        assertEquals(1400, full.getWidth());
        assertEquals(700, full.getHeight());
        assertEquals("", call("getFull", 1));
        assertEquals("", call("getThumb", 3));
        assertEquals("", call("getFull", -1));
        // Registers a 640x360 frame at time 0 for the clip's URI; its thumbnail is 192 wide and
        // 360*192/640 = 108 high.
        ShadowMediaMetadataRetriever.addFrame(activity, documentOf("clip.mp4"), 0,
                Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        Bitmap frame = decode(call("getThumb", 1));
        assertEquals(192, frame.getWidth());
        assertEquals(108, frame.getHeight());
    }

    @Test public void saveCopiesIntoTheSavedFoldersAndMarksTheEntry() throws Exception {
        pick("wab", Activity.RESULT_OK);
        call("getList");
        // Photos are copied to Pictures/My Status Saver and videos to Movies/My Status Saver;
        // saving index 0 twice names the second copy "new (2).jpg". Afterwards only the two saved
        // entries show saved=true.
        JSONObject r = save(0);
        assertTrue(r.getBoolean("ok"));
        assertEquals("new.jpg", r.getString("name"));
        assertEquals("photo", r.getString("kind"));
        File saved = new File(storage, "Pictures/My Status Saver/new.jpg");
        assertArrayEquals(Files.readAllBytes(new File(folder, "new.jpg").toPath()),
                Files.readAllBytes(saved.toPath()));
        assertEquals("new (2).jpg", save(0).getString("name"));
        assertEquals("clip.mp4", save(1).getString("name"));
        assertTrue(new File(storage, "Movies/My Status Saver/clip.mp4").isFile());
        JSONArray list = new JSONArray(call("getList"));
        assertTrue(list.getJSONObject(0).getBoolean("saved"));
        assertTrue(list.getJSONObject(1).getBoolean("saved"));
        assertFalse(list.getJSONObject(2).getBoolean("saved"));
    }

    @Test public void failedSaveReportsAndLeavesNothing() throws Exception {
        pick("wab", Activity.RESULT_OK);
        call("getList");
        // Deleting the source after listing makes the copy fail: the result reports ok=false with
        // an empty name, no file is left, and the images collection holds no finished row.
        new File(folder, "new.jpg").delete();
        JSONObject r = save(0);
        assertFalse(r.getBoolean("ok"));
        assertEquals("", r.getString("name"));
        assertFalse(new File(storage, "Pictures/My Status Saver/new.jpg").exists());
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ "_display_name" }, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test public void shareAndViewVideoOfferChoosersWithReadGrants() throws Exception {
        pick("wab", Activity.RESULT_OK);
        call("getList");
        // The started intent holds the real one in EXTRA_INTENT: a send of the document's URI with
        // its MIME type and a read grant. viewVideo does the same with ACTION_VIEW.
        call("share", 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(documentOf("new.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        call("viewVideo", 1);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(documentOf("clip.mp4"), view.getData());
        assertEquals("video/mp4", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
