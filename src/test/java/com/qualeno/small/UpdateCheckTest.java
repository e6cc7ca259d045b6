/*
 * Robolectric tests of the update check, which runs once the start's permissions are granted.
 * startAndCheck clears the version_update flag in the config preferences, starts the app and polls
 * until the check writes the flag again. It then returns the latest alert dialog, so null, or a
 * dialog from an earlier start, means no new dialog was shown. The tests cover a newer release, a
 * release that is not newer, how updateLevel 2 differs from 1, and a backend reply that cannot be
 * parsed.
 */
package com.qualeno.small;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The update check against the backend stand-in, once the start's permissions are granted. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static SharedPreferences config() {
        return MyApplication.application.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Starts the app, waits until its update check has decided, and returns the latest dialog. */
    static AlertDialog startAndCheck() throws Exception {
        // Removed so that its reappearance marks the end of this start's check; commit writes
        // synchronously.
        config().edit().remove("version_update").commit();
        TestApp.start(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        assertTrue(TestApp.idleUntil(() -> config().contains("version_update")));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerReleaseShowsTheUpdateDialog() throws Exception {
        TestApp.release(2L, 2);

        AlertDialog dialog = startAndCheck();

        assertTrue(dialog.isShowing());
        assertEquals("Release 2", shadowOf(dialog).getMessage());
        assertEquals(MyApplication.application.getString(R.string.version_hint), shadowOf(dialog).getTitle());
        assertTrue(config().getBoolean("version_update", false));
    }

    @Test
    public void releaseNotNewerShowsNoDialog() throws Exception {
        TestApp.release(1L, 1);

        assertNull(startAndCheck());
        assertFalse(config().getBoolean("version_update", true));
    }

    @Test
    public void levelTwoShowsOncePerDayLevelOneEveryTimeWithNoWayOut() throws Exception {
        TestApp.release(2L, 2);
        AlertDialog first = startAndCheck();
        assertNotNull(first);
        // Getting the same dialog object from a second start means level 2 showed nothing new on
        // that day.
        assertSame(first, startAndCheck());
        assertEquals(View.VISIBLE, first.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(shadowOf(first).isCancelable());

        TestApp.release(2L, 1);
        AlertDialog second = startAndCheck();
        assertNotSame(first, second);
        // Level 1 hides the negative button and blocks cancelling, so updating is the only way
        // out.
        assertEquals(View.GONE, second.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(second).isCancelable());
        // At level 1, every start shows a new dialog.
        assertNotSame(second, startAndCheck());
    }

    @Test
    public void failingBackendIsLoggedAndShowsNoDialog() throws Exception {
        // Null writes a file that the backend cannot parse, so the version service fails.
        TestApp.release(null, 0);

        MainActivity activity = TestApp.start(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE).get();

        // The failure appears as a log entry under the RequestManager tag.
        assertTrue(TestApp.idleUntil(() -> !ShadowLog.getLogsForTag("RequestManager").isEmpty()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }
}
