/*
 * Robolectric tests of MainActivity's start and lifetime. webViewOf reaches the platform WebView
 * inside the app's WebView in order to read its shadow. The tests check the first loaded page,
 * JavaScript with the "Android" interface, and registration on ActivityStack. They check that Back
 * goes back in page history or else finishes, and that destroy finishes the other stacked
 * activities and destroys the WebView. They also check that only HTTPS links to the portal host,
 * arriving in new intents, get loaded. Page-offered downloads must start nothing, and StorageUtils
 * must treat only read-write storage as mounted.
 */
package com.qualeno.small;

import static org.junit.Assert.assertEquals;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.qualeno.small.activity.ActivityStack;
import com.qualeno.small.js.WebRegisterJsInterface;
import com.qualeno.small.util.StorageUtils;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start, Back, portal links, downloads offered by the page, storage. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static ShadowWebView webViewOf(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    @Test
    public void startLoadsThePortal() throws Exception {
        MainActivity activity = TestApp.start().get();

        assertSame(MyApplication.application, activity.getApplication());
        ShadowWebView webView = webViewOf(activity);
        assertEquals("https://app.portal.example", webView.getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
        assertTrue(webView.getJavascriptInterface("Android") instanceof WebRegisterJsInterface);
        // On start the activity puts itself on the stack, so it is the top.
        assertSame(activity, ActivityStack.getInstance().getTopActivity());
    }

    @Test
    public void backGoesBackInHistoryElseClosesAndDestroyFinishesTheStack() throws Exception {
        ActivityController<MainActivity> controller = TestApp.start();
        MainActivity activity = controller.get();
        ShadowWebView webView = webViewOf(activity);
        // A second stacked activity, which destroying MainActivity must finish.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityStack.getInstance().push(other);

        webView.setCanGoBack(true);
        pressBack(activity);
        // While the page has history, Back calls goBack once and does not finish the activity.
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        pressBack(activity);
        // Still one goBack: with no history, Back finishes the activity instead.
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Destroy finishes every activity on the stack and destroys the WebView.
        controller.destroy();
        assertTrue(other.isFinishing());
        assertTrue(webView.wasDestroyCalled());
    }

    @Test
    public void onlyPortalLinksAreLoaded() throws Exception {
        ActivityController<MainActivity> controller = TestApp.start();
        ShadowWebView webView = webViewOf(controller.get());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.portal.example/news?id=7")));
        assertEquals("https://app.portal.example/news?id=7", webView.getLastLoadedUrl());

        // Another host, plain HTTP on the portal host, and an Intent with no data are all ignored,
        // so the last loaded URL stays unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/news")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.portal.example/news")));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://app.portal.example/news?id=7", webView.getLastLoadedUrl());
    }

    @Test
    public void downloadsOfferedByThePageAreOnlyLogged() throws Exception {
        MainActivity activity = TestApp.start(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE).get();

        // Calls the download listener directly, as the page would, with a 1024-byte PDF.
        webViewOf(activity).getDownloadListener().onDownloadStart("https://app.portal.example/report.pdf",
                "agent", "attachment", "application/pdf", 1024);

        // No activity is started and the activity stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storageIsMountedOnlyReadWrite() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StorageUtils.isExternalStorageMounted());
        // Read-only storage counts as not mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(StorageUtils.isExternalStorageMounted());
    }

    /**
     * Sends a full key press, down then up.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
