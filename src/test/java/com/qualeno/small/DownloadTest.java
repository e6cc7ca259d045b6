/*
 * Robolectric tests of the update download. confirm() publishes release 2, runs the app's update
 * check, clicks the positive button and runs one main-looper task, which yields the download
 * dialog while the transfer is still under way. awaitInstaller polls the looper until some
 * activity starts. The tests check the installer Intent, the saved bytes, and the dialog's size
 * and percent labels. They also compare hiding the dialog with cancelling the download. Finally,
 * they check that a saved package matching the release is installed without a request, while a
 * package of the installed version is replaced.
 */
package com.qualeno.small;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.qualeno.small.backend.BackendStub;
import com.qualeno.small.update.DownloadDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** "Confirm" on the update dialog downloads the release's APK and starts the installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static File apk() {
        return new File(MyApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "small.apk");
    }

    private static ShadowApplication app() {
        return shadowOf(MyApplication.application);
    }

    /**
     * Starts the app with a newer release and clicks "confirm" on its update dialog; only the click
     * is run, so the download has just begun.
     */
    private static Dialog confirm() throws Exception {
        TestApp.release(2L, 2);
        UpdateCheckTest.startAndCheck().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the click's first queued task, so the dialog can be inspected before the
        // download ends.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return ShadowDialog.getLatestDialog();
    }

    private static Intent awaitInstaller() throws InterruptedException {
        // Fails when no activity starts within idleUntil's 400 polling rounds.
        assertTrue(TestApp.idleUntil(() -> app().peekNextStartedActivity() != null));
        return app().getNextStartedActivity();
    }

    @Test
    public void confirmDownloadsTheApkAndStartsTheInstaller() throws Exception {
        Dialog download = confirm();
        assertTrue(download instanceof DownloadDialog);
        assertTrue(download.isShowing());

        Intent install = awaitInstaller();

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The Download folder under the app's external files is reached through the FileProvider
        // authority.
        assertEquals("content://com.qualeno.small.FileProvider/external_files/Download/small.apk",
                install.getDataString());
        assertArrayEquals(TestApp.APK, Files.readAllBytes(apk().toPath()));
        // Both size labels show the byte count followed by B; for example, a 100-byte file shows
        // 100B.
        String size = TestApp.APK.length + "B";
        assertEquals(size, ((TextView) download.findViewById(R.id.tv_current_size)).getText().toString());
        assertEquals(size, ((TextView) download.findViewById(R.id.tv_total_size)).getText().toString());
        assertEquals("100%", ((TextView) download.findViewById(R.id.tv_progress)).getText().toString());
        assertFalse(download.isShowing());
    }

    @Test
    public void hideClosesTheDialogAndTheDownloadGoesOn() throws Exception {
        Dialog download = confirm();

        download.findViewById(R.id.tv_dismiss).performClick();

        assertFalse(download.isShowing());
        assertEquals("application/vnd.android.package-archive", awaitInstaller().getType());
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesTheFile() throws Exception {
        Dialog download = confirm();

        download.findViewById(R.id.tv_cancel).performClick();
        // The download runs off the main thread, so the test waits in real time before draining
        // the looper, letting cancellation and file deletion finish.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(download.isShowing());
        assertFalse(apk().exists());
        assertNull(app().getNextStartedActivity());
    }

    /** Puts a package of version 1, as the build makes the app, where the release is saved. */
    private static void apkOfVersionOneThere() throws Exception {
        apk().getParentFile().mkdirs();
        // Copies the build's packaged resources, whose version code is 1, to the path where the
        // release is saved.
        Files.copy(Paths.get("target", "resources.ap_"), apk().toPath());
    }

    @Test
    public void confirmWithTheReleaseApkAlreadyThereInstallsItWithoutDownloading() throws Exception {
        BackendStub backend = TestApp.release(1L, 2);
        // An installed version code of 0 makes release 1 newer, and the saved version-1 package
        // then matches the release.
        shadowOf(MyApplication.application.getPackageManager())
                .getInternalMutablePackageInfo(MyApplication.application.getPackageName()).setLongVersionCode(0);
        apkOfVersionOneThere();
        AlertDialog update = UpdateCheckTest.startAndCheck();
        // Counted after the check; an equal count at the end proves nothing was downloaded.
        int requests = backend.getRequestCount();

        int sdk = Build.VERSION.SDK_INT;
        // Reports API 23 so that the install Intent uses a file Uri, as asserted below. It is
        // restored in finally so that later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        Intent install = app().getNextStartedActivity();
        assertEquals(Uri.fromFile(apk()), install.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // No download dialog replaces the update dialog.
        assertSame(update, ShadowDialog.getLatestDialog());
        assertEquals(requests, backend.getRequestCount());
    }

    @Test
    public void confirmWithAnApkOfTheInstalledVersionThereDownloadsTheRelease() throws Exception {
        // The installed version is left alone here, so the saved version-1 package does not match
        // release 2 and is overwritten by the download.
        apkOfVersionOneThere();

        assertTrue(confirm() instanceof DownloadDialog);

        awaitInstaller();
        assertArrayEquals(TestApp.APK, Files.readAllBytes(apk().toPath()));
    }
}
