/*
 * Robolectric tests of PermissionHelper and of the request made at start. The callback records
 * each onGranted or onDenied in calls, so each test asserts the exact sequence. The start asks for
 * storage and phone state together, and granting them leads to a backend request. A permission
 * that is already granted answers at once, but setting its app-op to ignored turns the answer into
 * a denial. A camera denial with rationale calls onDenied. A denial without rationale calls
 * neither callback; it opens the app's settings page and shows a toast.
 */
package com.qualeno.small;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.qualeno.small.backend.BackendStub;
import com.qualeno.small.util.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** PermissionHelper's requests and their answers. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * Records callback results in order, and each test compares the whole list.
     */
    private final List<String> calls = new ArrayList<>();
    private final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted() {
            calls.add("granted");
        }

        @Override
        public void onDenied() {
            calls.add("denied");
        }
    };

    @Test
    public void startAsksForStorageAndPhoneStateThenChecksForUpdates() throws Exception {
        BackendStub backend = TestApp.release(1L, 2);
        MainActivity activity = TestApp.start().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, request.requestedPermissions);

        int before = backend.getRequestCount();
        // Grants in the shadow as well as in the answer below, the way a real user's grant would.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});

        // The update check follows the grant and shows up as a new backend request within the
        // polling bound.
        assertTrue(TestApp.idleUntil(() -> backend.getRequestCount() > before));
    }

    @Test
    public void grantedAnswersOnceAndAppOpsCanDeny() throws Exception {
        MainActivity activity = TestApp.start(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE).get();
        // Already granted at start, so onGranted runs right away and nothing is requested.
        PermissionHelper.requestPermission(activity, callback, WRITE_EXTERNAL_STORAGE);
        assertEquals(List.of("granted"), calls);

        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the storage app-op to MODE_IGNORED makes the same call report denied despite the
        // runtime grant.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        PermissionHelper.requestPermission(activity, callback, WRITE_EXTERNAL_STORAGE);
        assertEquals(List.of("granted", "denied"), calls);
    }

    @Test
    public void deniedWithRationaleCallsOnDenied() throws Exception {
        MainActivity activity = TestApp.start(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE).get();
        // Rationale set to true marks a denial after which the user can still be asked again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);

        answer(activity, PERMISSION_DENIED);

        assertEquals(List.of("denied"), calls);
    }

    @Test
    public void deniedForGoodOpensTheAppSettings() throws Exception {
        MainActivity activity = TestApp.start(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE).get();

        answer(activity, PERMISSION_DENIED);

        // A permanent denial reaches neither callback.
        assertTrue(calls.isEmpty());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Skips any earlier started activities until the settings Intent comes up.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package scheme with the app's own id opens that app's details page.
        assertEquals("package:com.qualeno.small", settings.getDataString());
        assertEquals(activity.getString(R.string.Setting_open_permission), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Requests CAMERA, checks that it was the only permission asked for, and delivers the given
     * result for it.
     */
    private void answer(MainActivity activity, int result) {
        PermissionHelper.requestPermission(activity, callback, CAMERA);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }
}
