/*
 * Starts the app's launcher activity under Robolectric the way a home screen would, then prints
 * the URL its WebView loaded, the byte size of that asset page and the JSON the page's MSS bridge
 * returns from getState. Both content providers are registered over one temporary storage folder
 * before the activity is built, so its queries at startup reach them. The activity class comes
 * from resolving ACTION_MAIN with CATEGORY_LAUNCHER inside the app's own package, so whichever
 * class the manifest marks as launcher is the one run.
 */
package com.daldavo.mystatussaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DocumentsStandIn;
import stubs.MediaStoreStandIn;

/**
 * The start: does the launcher's part with Robolectric as the host, and prints what the host sees.
 * Run it with {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        // Both providers share this root, so documents and media files live under the same storage
        // folder.
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY).root = storage;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").root = storage;

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must declare a launcher activity in this package; otherwise info is null
        // and the next line throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // create, start and resume bring the activity to the resumed state with the launcher
        // intent as its starting intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), main)
                .create().start().resume().get();

        // Relies on the WebView being the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(shadowOf(webView).getLastLoadedUrl());
        String page = shadowOf(webView).getLastLoadedUrl().substring("file:///android_asset/".length());
        try (InputStream in = activity.getAssets().open(page)) {
            System.out.println(page + ": " + in.readAllBytes().length + " bytes");
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("MSS");
        Method getState = bridge.getClass().getMethod("getState");
        // Lets the call go through even if the bridge's own class is not public.
        getState.setAccessible(true);
        System.out.println("getState: " + getState.invoke(bridge));
    }
}
