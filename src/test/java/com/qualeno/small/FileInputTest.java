package com.qualeno.small;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.qualeno.small.dialog.PhotoDialog;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A file input of the page gets a photo from the camera or the album, or null. */
@RunWith(RobolectricTestRunner.class)
public class FileInputTest {

    /**
     * Each entry is one answer to the page: an array of one Uri, or null.
     */
    private final List<Uri[]> received = new ArrayList<>();
    private MainActivity activity;

    /** Opens a file input of the page through the WebView's chrome client; returns the dialog. */
    private Dialog openFileInput() {
        // The app's WebView wraps a platform WebView, and the platform view's shadow holds the
        // chrome client.
        android.webkit.WebView web = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
        // Returning true means the app has taken over the chooser and must answer the callback
        // itself.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, received::add, null));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private IntentForResult click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void albumHandsThePickedImageToThePage() throws Exception {
        activity = TestApp.start().get();
        Dialog dialog = openFileInput();
        assertTrue(dialog instanceof PhotoDialog);
        assertNotNull(dialog.findViewById(R.id.photographBtn));

        IntentForResult picker = click(dialog, R.id.localPhotosBtn);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{picked}, received.get(0));
    }

    @Test
    public void takePhotoHandsTheCameraPictureToThePage() throws Exception {
        // CAMERA is granted along with the start's permissions, so the photo button opens the
        // camera without asking.
        activity = TestApp.start(CAMERA, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE).get();

        IntentForResult camera = click(openFileInput(), R.id.photographBtn);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.qualeno.small.FileProvider", output.getAuthority());
        // A camera result carries no data, so the page must receive the EXTRA_OUTPUT Uri the app
        // chose.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{output}, received.get(0));
    }

    @Test
    public void cancelDismissCancelledResultOrDeniedCameraHandsThePageNull() throws Exception {
        // Release 1 is not newer, so no update dialog appears over the file-input dialogs.
        TestApp.release(1L, 2);
        // CAMERA is left ungranted so that the photo button leads to a permission request.
        activity = TestApp.start(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE).get();
        click(openFileInput(), R.id.cancelBtn);
        // Dismissing the dialog without pressing a button must still answer the page.
        openFileInput().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult picker = click(openFileInput(), R.id.localPhotosBtn);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // With the rationale flag set, the denial goes to onDenied rather than the settings page,
        // which yields the fourth null.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        click(openFileInput(), R.id.photographBtn);
        PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions,
                new int[]{PERMISSION_DENIED});

        // Four nulls, in order: the cancel button, the dismiss, the cancelled album result, and
        // the denied camera permission.
        assertEquals(Arrays.asList(null, null, null, null), received);
    }
}
