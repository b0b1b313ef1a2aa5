/*
 * Hosts one WebView page and serves it through the MSS JavaScript bridge. The page asks for state,
 * has the user pick a status folder with the document-tree picker, lists that folder's photos and
 * videos, fetches thumbnails or full images, and saves, shares or plays an entry by its list
 * index. The picked tree URI and source tag are stored in shared preferences and checked against
 * the persisted grants at each start. getList must run before any index-based call, because it
 * rebuilds the newest-first entries those indexes address. Folder changes and save results reach
 * the page through window callbacks run by eval.
 */
package com.daldavo.mystatussaver;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView host for the whole UI (assets/index.html). All document/MediaStore work lives here;
 * the page talks purely through the {@code MSS} bridge.
 */
public class MainActivity extends Activity {

    /**
     * Request code that ties launchPicker's startActivityForResult to onActivityResult; results
     * carrying any other code are ignored there.
     */
    private static final int REQ_TREE = 1001;
    /**
     * Preferences file name; KEY_TREE and KEY_SOURCE are always written together on a successful
     * pick and removed together when the grant is gone.
     */
    private static final String PREFS = "statussaver";
    private static final String KEY_TREE = "tree_uri";
    private static final String KEY_SOURCE = "source";

    /**
     * MediaStore relative path for saved photos. On API 29+ it is matched as relative_path with a
     * trailing slash; below that, the part after the first slash is matched inside _data, e.g.
     * "Pictures/My Status Saver" gives the pattern "%/My Status Saver/%".
     */
    private static final String SAVED_PHOTOS_REL =
            Environment.DIRECTORY_PICTURES + "/My Status Saver";
    private static final String SAVED_VIDEOS_REL =
            Environment.DIRECTORY_MOVIES + "/My Status Saver";

    /**
     * Set to null in onDestroy, so eval runnables still queued after destruction do nothing.
     */
    private WebView webView;
    private Uri treeUri;             // persisted status-folder tree, or null
    private String source;           // persisted: "wa" | "wab" | "custom"
    /**
     * Set by launchPicker and always cleared in onActivityResult, whether the pick succeeded or
     * was cancelled.
     */
    private String pendingSource;    // source requested at the in-flight picker

    /**
     * A bridge index is a position in this list as built by the latest getList; every getList
     * clears and refills it.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();  // newest-first, index stable
    /**
     * Keys come from SaverLogic.savedKey over display name and byte size; loadSavedKeys fills the
     * set, and each successful save adds one more key. The set is synchronized because the save
     * thread adds to it while the bridge thread clears and reads it.
     */
    private final Set<String> savedKeys = Collections.synchronizedSet(new HashSet<>()); // keys of files already saved

    // Small LRU thumbnail cache: uri-string -> base64 data url, bounded by entry count.
    private final Map<String, String> thumbCache = new LinkedHashMap<String, String>(16, 0.75f, true) {
        // With accessOrder true, each get moves a key to the end, so after a put the least
        // recently used thumbnail is dropped once more than 60 remain. All access is synchronized
        // because bridge calls and the save thread do not run on the UI thread.
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 60;
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status and navigation bars share one colour (#33691E).
        Window w = getWindow();
        w.setStatusBarColor(0xFF33691E);
        w.setNavigationBarColor(0xFF33691E);

        // The stored tree is reused only while the resolver still lists a persisted read grant for
        // it; otherwise both keys are removed, so the page sees no folder and no source.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String uriStr = sp.getString(KEY_TREE, null);
        source = sp.getString(KEY_SOURCE, null);
        if (uriStr != null) {
            Uri u = Uri.parse(uriStr);
            if (hasPersistedGrant(u)) {
                treeUri = u;
            } else {                 // grant revoked out-of-band -> treat as no folder
                treeUri = null;
                sp.edit().remove(KEY_TREE).remove(KEY_SOURCE).apply();
                source = null;
            }
        }

        webView = new WebView(this);
        setContentView(webView);

        // JavaScript is needed for the bridge and the page; DOM storage and the database keep
        // page-side state; file access lets the asset page load.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // A plain WebViewClient keeps any navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The bridge is added before any page loads, so MSS is already defined when index.html
        // runs its scripts.
        webView.addJavascriptInterface(new MssBridge(), "MSS");

        // On a fresh start the asset page is loaded; after recreation restoreState brings back the
        // WebView state stored by onSaveInstanceState.
        if (savedInstanceState == null) {
            webView.loadUrl("file:///android_asset/index.html");
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Needs an exact URI match with read access; any resolver exception counts as no grant.
     */
    private boolean hasPersistedGrant(Uri tree) {
        try {
            for (UriPermission up : getContentResolver().getPersistedUriPermissions()) {
                if (up.getUri().equals(tree) && up.isReadPermission()) return true;
            }
        } catch (Exception ignore) { }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results are handled. A cancel or an empty result skips the assignments but
        // still clears pendingSource and notifies the page below.
        if (requestCode != REQ_TREE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            // Keeps only the read and write grant bits the picker returned; if neither is set,
            // read alone is requested, since takePersistableUriPermission needs at least one.
            int flags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (flags == 0) flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            try {
                // A failure here leaves the tree usable for this process only; on the next
                // onCreate, hasPersistedGrant finds no grant and the folder is forgotten.
                getContentResolver().takePersistableUriPermission(tree, flags);
            } catch (Exception ignore) {
                // Provider may not support takePersist (still usable for this session).
            }
            treeUri = tree;
            // Maps pendingSource onto one of three stored values; null or any unknown string
            // becomes "custom", e.g. pickFolder("x") stores "custom".
            source = "wa".equals(pendingSource) ? "wa"
                    : "wab".equals(pendingSource ) ? "wab" : "custom";
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_TREE, tree.toString())
                    .putString(KEY_SOURCE, source)
                    .apply();
            // Cached thumbnails are keyed by URIs under the old tree, so they are dropped when the
            // folder changes.
            synchronized (thumbCache) { thumbCache.clear(); }
        }
        pendingSource = null;
        // The callback runs only if the page has defined it; the page is expected to call getState
        // and getList again.
        eval("window.__folderChanged && window.__folderChanged()");
    }

    /** Best-effort initial hint; never throws (a bad/unknown documentId yields the default picker). */
    private static Uri statusesHint(String documentId) {
        // The URI only sets where the picker opens; an exception yields null, and the picker then
        // opens at its default location.
        try {
            return DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", documentId);
        } catch (Exception e) {
            return null;
        }
    }

    private void launchPicker(String which) {
        // Runs on the UI thread, posted by pickFolder; the source is kept so onActivityResult can
        // record which button started the pick.
        pendingSource = which;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets onActivityResult keep access across restarts through
        // takePersistableUriPermission.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        Uri hint = null;
        if ("wa".equals(which)) {
            hint = statusesHint("primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        } else if ("wab".equals(which)) {
            hint = statusesHint(
                    "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses");
        }
        if (hint != null) {
            // The initial-location extra is optional, so a failure here still lets the picker
            // open.
            try { i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, hint); } catch (Exception ignore) { }
        }
        try {
            // If no activity can handle the intent, no result arrives and __folderChanged is never
            // called for this request.
            startActivityForResult(i, REQ_TREE);
        } catch (Exception e) {
            pendingSource = null;        // no document-tree UI available on this device
        }
    }

    // ------------------------------------------------------------ folder scan

    private String treeName() {
        // Queries the display name of the tree document itself; a missing tree, null cursor, null
        // name or provider error all give "", so getState always has a string.
        if (treeUri == null) return "";
        Cursor c = null;
        try {
            c = getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri)),
                    new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                String n = c.getString(0);
                return n != null ? n : "";
            }
        } catch (Exception ignore) {
        } finally {
            if (c != null) c.close();
        }
        return "";
    }

    private void rebuildEntries() {
        // Both collections are cleared first, so every early return below leaves an empty list and
        // the page sees no entries.
        entries.clear();
        savedKeys.clear();
        if (treeUri == null) return;
        // Saved keys are loaded before the scan, so each entry's saved flag can be set in the same
        // pass.
        loadSavedKeys();

        String rootId;
        try {
            // Throws for a URI that is not a document tree; the scan then ends with an empty list.
            rootId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return;
        }
        if (rootId == null) return;

        // Lists only direct children of the tree root; subfolders are skipped below and never
        // descended into.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootId);
        final String[] proj = new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        List<Entry> found = new ArrayList<>();
        Cursor c = null;
        try {
            c = getContentResolver().query(childrenUri, proj, null, null, null);
            if (c == null) return;
            // Resolve columns by name and tolerate missing ones (-1).
            int iId = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int iName = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            int iSize = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
            int iMod = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            int iMime = c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            while (c.moveToNext()) {
                // Columns are looked up by name, so a provider lacking id or name yields -1 and
                // every row is skipped.
                if (iId < 0 || iName < 0 || c.isNull(iId) || c.isNull(iName)) continue;
                String docId = c.getString(iId);
                String name = c.getString(iName);
                if (docId == null || name == null) continue;
                String mime = (iMime >= 0 && !c.isNull(iMime)) ? c.getString(iMime) : null;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) continue;
                // KIND_UNKNOWN is dropped, KIND_PHOTO is treated as a photo everywhere in this
                // class, and any other value as a video.
                int kind = SaverLogic.kindOf(name, mime);
                if (kind == SaverLogic.KIND_UNKNOWN) continue;     // neither photo nor video

                Entry e = new Entry();
                // The child URI is built under the tree, so the tree's read grant covers opening
                // it for thumbnails, saving, viewing and sharing.
                e.uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                e.name = name;
                e.mime = mime != null ? mime : fallbackMime(name, kind);
                // An unknown size is stored as -1 and an unknown time as 0; both still feed
                // sorting and the saved-key check.
                e.sizeBytes = (iSize >= 0 && !c.isNull(iSize)) ? c.getLong(iSize) : -1L;
                e.modifiedMs = (iMod >= 0 && !c.isNull(iMod)) ? c.getLong(iMod) : 0L;
                e.kind = kind;
                found.add(e);
            }
        } catch (Exception e) {
            // Returning from inside try still runs the finally block, so the cursor is closed on
            // every path.
            return;                      // provider error: leave the list empty
        } finally {
            if (c != null) c.close();
        }

        // Newest-first over pure Items, re-attaching entries by name.
        List<SaverLogic.Item> items = new ArrayList<>();
        // sortNewestFirst works on Item copies, so entries are found again by display name after
        // sorting.
        Map<String, Entry> byName = new HashMap<>();
        for (Entry e : found) {
            items.add(new SaverLogic.Item(e.name, e.sizeBytes, e.modifiedMs, e.kind));
            byName.put(e.name, e);
        }
        List<Entry> ordered = new ArrayList<>();
        for (SaverLogic.Item it : SaverLogic.sortNewestFirst(items)) {
            Entry e = byName.get(it.name);
            if (e != null) ordered.add(e);
        }
        for (Entry e : ordered) {
            // The saved flag is computed from the same name, size, time and kind that were sorted,
            // against keys loaded from the saved folders.
            e.saved = SaverLogic.isSaved(
                    new SaverLogic.Item(e.name, e.sizeBytes, e.modifiedMs, e.kind), savedKeys);
            entries.add(e);
        }
    }

    private static String fallbackMime(String name, int kind) {
        // Used only when the provider gave no MIME type. A listed extension maps directly, e.g.
        // "a.webm" gives video/webm; an unlisted one falls back by kind.
        String ext = SaverLogic.extension(name);
        if (ext != null) {
            switch (ext) {
                case "jpg": case "jpeg": return "image/jpeg";
                case "png": return "image/png";
                case "webp": return "image/webp";
                case "gif": return "image/gif";
                case "bmp": return "image/bmp";
                case "mp4": return "video/mp4";
                case "3gp": return "video/3gpp";
                case "mkv": return "video/x-matroska";
                case "webm": return "video/webm";
                case "mov": return "video/quicktime";
                case "avi": return "video/x-msvideo";
                default: break;
            }
        }
        // KIND_PHOTO falls back to image/jpeg and any other kind to video/mp4.
        return kind == SaverLogic.KIND_PHOTO ? "image/jpeg" : "video/mp4";
    }

    // ------------------------------------------------------------ saved keys

    /** Scans the saved media folders and records basename + byte size keys. */
    private void loadSavedKeys() {
        savedKeys.clear();
        // Photos and videos add to one shared set, so a key matches whichever collection holds the
        // saved copy.
        collectSavedKeys(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SAVED_PHOTOS_REL);
        collectSavedKeys(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, SAVED_VIDEOS_REL);
    }

    private void collectSavedKeys(Uri coll, String relPath) {
        ContentResolver cr = getContentResolver();
        String[] proj = new String[]{ "_display_name", "_size" };
        Cursor c = null;
        try {
            // API 29+ filters on relative_path, which MediaStore stores with a trailing slash;
            // older versions match the folder name inside the absolute _data path.
            if (Build.VERSION.SDK_INT >= 29) {
                c = cr.query(coll, proj, "relative_path=?", new String[]{ relPath + "/" }, null);
            } else {
                String sub = relPath.substring(relPath.indexOf('/') + 1);
                c = cr.query(coll, proj, "_data LIKE ?", new String[]{ "%/" + sub + "/%" }, null);
            }
            if (c == null) return;
            int iName = c.getColumnIndex("_display_name");
            int iSize = c.getColumnIndex("_size");
            while (c.moveToNext()) {
                // Rows without a name or size cannot form a key and are skipped; errors leave
                // whatever keys were already added.
                if (iName < 0 || iSize < 0 || c.isNull(iName) || c.isNull(iSize)) continue;
                savedKeys.add(SaverLogic.savedKey(c.getString(iName), c.getLong(iSize)));
            }
        } catch (Exception ignore) {
        } finally {
            if (c != null) c.close();
        }
    }

    /** Names already present in the target folder for collision-safe naming. */
    private Set<String> existingNames(Uri coll, String relPath) {
        // Uses the same folder filter as collectSavedKeys; any failure returns the names found so
        // far, possibly none, so uniqueName sees fewer clashes.
        Set<String> out = new HashSet<>();
        ContentResolver cr = getContentResolver();
        String[] proj = new String[]{ "_display_name" };
        Cursor c = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                c = cr.query(coll, proj, "relative_path=?", new String[]{ relPath + "/" }, null);
            } else {
                String sub = relPath.substring(relPath.indexOf('/') + 1);
                c = cr.query(coll, proj, "_data LIKE ?", new String[]{ "%/" + sub + "/%" }, null);
            }
            if (c == null) return out;
            int iName = c.getColumnIndex("_display_name");
            while (c.moveToNext()) {
                if (iName >= 0 && !c.isNull(iName)) out.add(c.getString(iName));
            }
        } catch (Exception ignore) {
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    // ---------------------------------------------------------------- saving

    /** Copies one entry into the public "My Status Saver" folder. Returns the saved name or null. */
    private String doSave(Entry e) {
        ContentResolver cr = getContentResolver();
        boolean photo = e.kind == SaverLogic.KIND_PHOTO;
        String relBase = photo ? SAVED_PHOTOS_REL : SAVED_VIDEOS_REL;
        Uri coll = photo ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // The destination name is chosen against the names now in the target folder, so an
        // existing file of the same name is not reused.
        String destName = SaverLogic.uniqueName(e.name, existingNames(coll, relBase));

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, destName);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, e.mime);
        Uri created = null;
        try {
            // On API 29+ the row is inserted as pending under the relative path until the copy
            // finishes; older versions give an absolute path in DATA under the public directory.
            if (Build.VERSION.SDK_INT >= 29) {
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relBase);
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                String pub = photo ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
                File dir = new File(Environment.getExternalStoragePublicDirectory(pub), "My Status Saver");
                cv.put(MediaStore.MediaColumns.DATA, new File(dir, destName).getAbsolutePath());
            }
            // A null insert means no row was created, so nothing needs deleting and the save
            // reports failure.
            created = cr.insert(coll, cv);
            if (created == null) return null;

            InputStream in = null;
            OutputStream out = null;
            try {
                in = cr.openInputStream(e.uri);
                out = cr.openOutputStream(created);
                // A missing stream is turned into an IOException so the outer catch deletes the
                // new row.
                if (in == null || out == null) throw new IOException("stream");
                // Copies in 64 KiB chunks until read returns -1 at end of stream; streams are
                // closed in finally even when the copy fails.
                byte[] buf = new byte[64 * 1024];
                int r;
                while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                out.flush();
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignore) { }
                if (out != null) try { out.close(); } catch (Exception ignore) { }
            }
            // Clearing IS_PENDING publishes the finished file to other apps; before API 29 there
            // is no pending state to clear.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(created, done, null, null);
            }
            return destName;
        } catch (Exception ex) {
            // Any failure after the insert deletes the partly written row and returns null, which
            // the save callback reports as ok false.
            if (created != null) try { cr.delete(created, null, null); } catch (Exception ignore) { }
            return null;
        }
    }

    // -------------------------------------------------------------- thumbs

    private String thumbFor(Entry e) {
        String key = e.uri.toString();
        // Lookup is done under the lock, but decoding runs outside it; two calls for one URI may
        // both decode, and the later put simply replaces the value.
        synchronized (thumbCache) {
            String cached = thumbCache.get(key);
            if (cached != null) return cached;
        }
        Bitmap bmp = null;
        try {
            // Photos are decoded at a bounded sample size; videos use the sync frame closest to
            // time 0, scaled to 192 on the longest side.
            if (e.kind == SaverLogic.KIND_PHOTO) {
                bmp = decodeBounded(e.uri, 192);
            } else {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(this, e.uri);
                    Bitmap frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) bmp = scaleTo(frame, 192);
                } finally {
                    try { mmr.release(); } catch (Exception ignore) { }
                }
            }
        } catch (Exception ignore) {
            bmp = null;
        }
        // Failures return "" and are not cached, so the next getThumb for that entry tries again.
        if (bmp == null) return "";
        String url = toDataUri(bmp, 80);
        synchronized (thumbCache) { thumbCache.put(key, url); }
        return url;
    }

    /** Decodes at the largest power-of-two sample size keeping both dims >= target (then trimmed). */
    private Bitmap decodeBounded(Uri uri, int target) throws Exception {
        // Reads the stream twice: first for bounds only, then for pixels at the chosen sample.
        // E.g. 4000x3000 with target 192: sample grows 1, 2, 4, 8 and stops because 3000/16 = 187
        // < 192; decoding gives about 500x375, which scaleTo trims to 192x144.
        ContentResolver cr = getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = cr.openInputStream(uri);
        if (in == null) return null;
        try { BitmapFactory.decodeStream(in, null, bounds); } finally { in.close(); }
        // Non-positive bounds mean the data is not a decodable image, so null is returned without
        // a second read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= target && bounds.outHeight / (sample * 2) >= target) {
            sample *= 2;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        in = cr.openInputStream(uri);
        if (in == null) return null;
        Bitmap bmp;
        try { bmp = BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }
        if (bmp == null) return null;
        return scaleTo(bmp, target);
    }

    private static Bitmap scaleTo(Bitmap bmp, int target) {
        // Keeps the aspect ratio and sets the longest side to target; a bitmap already within
        // target is returned unchanged. E.g. 500x375 at 192 gives ratio 0.384, so 192x144.
        int w = bmp.getWidth(), h = bmp.getHeight();
        int longest = Math.max(w, h);
        if (longest <= target) return bmp;
        double ratio = target / (double) longest;
        Bitmap smaller = Bitmap.createScaledBitmap(bmp,
                Math.max(1, (int) Math.round(w * ratio)),
                Math.max(1, (int) Math.round(h * ratio)), true);
        // The source is recycled only when a new bitmap was made, so callers must use just the
        // returned one.
        if (smaller != bmp) bmp.recycle();
        return smaller;
    }

    /**
     * Produces a string usable directly as an img src in the page; NO_WRAP keeps the base64 on one
     * line.
     */
    private static String toDataUri(Bitmap bmp, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    // ------------------------------------------------------------- plumbing

    private void eval(final String js) {
        // evaluateJavascript must run on the UI thread, and eval is called from the picker result
        // and from the save thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    /** Entry for a bridge call by list index, or null when out of range / no scan yet. */
    private Entry entryAt(int index) {
        // Guards stale indexes: the page may send an index from an older list or before any
        // getList.
        if (index < 0 || index >= entries.size()) return null;
        return entries.get(index);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, so a recreated activity keeps its page instead of
        // reloading index.html.
        if (webView != null) webView.saveState(outState);
    }

    @Override protected void onDestroy() {
        // The field is set to null after destroy so later eval runnables and state saves skip the
        // WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------ the bridge

    private static final class Entry {
        Uri uri;
        String name;
        String mime;
        long sizeBytes;
        long modifiedMs;
        int kind;
        boolean saved;
    }

    private class MssBridge {

        @JavascriptInterface
        public String getState() {                       // synchronous bootstrap snapshot
            JSONObject o = new JSONObject();
            try {
                // Each value falls back to false or "" when no folder is set, so the page always
                // receives all three keys.
                o.put("hasFolder", treeUri != null);
                o.put("folderName", treeUri != null ? treeName() : "");
                o.put("source", source != null ? source : "");
            } catch (Exception ignore) { }
            return o.toString();
        }

        @JavascriptInterface
        public void pickFolder(final String which) {     // which = "wa" | "wab" | "custom"
            // Starting the picker activity needs the UI thread; the result comes back later
            // through onActivityResult and __folderChanged.
            runOnUiThread(new Runnable() {
                @Override public void run() { launchPicker(which); }
            });
        }

        @JavascriptInterface
        public String getList() {                        // triggers a fresh scan + dedupe
            // Scans synchronously while the page waits for the return value; the array order is
            // the index order used by every other bridge call.
            rebuildEntries();
            JSONArray arr = new JSONArray();
            try {
                for (Entry e : entries) {
                    JSONObject o = new JSONObject();
                    o.put("name", e.name);
                    o.put("size", e.sizeBytes);          // bytes
                    o.put("modified", e.modifiedMs);
                    o.put("kind", e.kind == SaverLogic.KIND_PHOTO ? "photo" : "video");
                    o.put("saved", e.saved);
                    arr.put(o);
                }
            } catch (Exception ignore) { }
            return arr.toString();
        }

        @JavascriptInterface
        public String getThumb(final int index) {        // base64 data URL or "" (placeholder)
            // Out-of-range indexes and failed decodes both give "", which the page treats as a
            // placeholder.
            Entry e = entryAt(index);
            if (e == null) return "";
            String url = thumbFor(e);
            return url != null ? url : "";
        }

        @JavascriptInterface
        public String getFull(final int index) {         // bounded data URL, photos only
            Entry e = entryAt(index);
            // Videos and unknown indexes return ""; photos are decoded with a 1400 target and
            // encoded at quality 85.
            if (e == null || e.kind != SaverLogic.KIND_PHOTO) return "";
            try {
                Bitmap bmp = decodeBounded(e.uri, 1400);
                return bmp != null ? toDataUri(bmp, 85) : "";
            } catch (Exception ex) {
                return "";
            }
        }

        @JavascriptInterface
        public void viewVideo(final int index) {         // external video player chooser
            final Entry e = entryAt(index);
            if (e == null) return;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the chosen player open the tree document URI; the
                    // chooser is titled with the visible label.
                    i.setDataAndType(e.uri, e.mime != null ? e.mime : "video/*");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(i, "View / دیکھو"));
                    } catch (Exception ignore) { }
                }
            });
        }

        @JavascriptInterface
        public void share(final int index) {
            final Entry e = entryAt(index);
            if (e == null) return;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // Sends the document URI itself as the stream, with a read grant so the
                    // receiving app can open it.
                    i.setType(e.mime != null ? e.mime : "*/*");
                    i.putExtra(Intent.EXTRA_STREAM, e.uri);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(i, "Share / شیئر کرو"));
                    } catch (Exception ignore) { }
                }
            });
        }

        @JavascriptInterface
        public void save(final int index) {              // async; result via __saveResult(json)
            final Entry e = entryAt(index);
            if (e == null) return;
            // Copying runs on its own thread so the bridge call returns at once; the result is
            // reported through __saveResult.
            new Thread(new Runnable() {
                @Override public void run() {
                    String name = doSave(e);
                    boolean ok = name != null;
                    if (ok) {
                        e.saved = true;
                        // Marks the entry in memory at once, and the added key stays until the
                        // next rebuild reloads keys from the saved folders.
                        savedKeys.add(SaverLogic.savedKey(e.name, e.sizeBytes));
                    }
                    JSONObject o = new JSONObject();
                    try {
                        o.put("index", index);
                        o.put("ok", ok);
                        o.put("name", ok ? name : "");
                        o.put("kind", e.kind == SaverLogic.KIND_PHOTO ? "photo" : "video");
                    } catch (Exception ignore) { }
                    // JSONObject.quote turns the JSON text into a JavaScript string literal, so
                    // the page receives one string to parse.
                    eval("window.__saveResult && window.__saveResult(" + JSONObject.quote(o.toString()) + ")");
                }
            }, "status-save").start();
        }
    }
}
