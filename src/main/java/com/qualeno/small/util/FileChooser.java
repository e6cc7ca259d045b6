/*
 * Starts the camera or the image picker for a result and turns the returned result into exactly
 * one callback. openCamera creates a timestamped JPEG path in the app's external pictures folder,
 * shares it through FileProvider and remembers that Uri. It does this because the camera writes to
 * that Uri and returns no data, so handleActivityResult must run on the same instance. RESULT_OK
 * for the camera yields the remembered Uri, and for the album the returned Intent's data. Anything
 * else, including an unknown request code or null data, calls onCancel.
 */
package com.qualeno.small.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 打开相机或相册，并把选中图片的 Uri 交给 ResultListener
 */
public class FileChooser {

    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_ALBUM = 1002;

    private final ResultListener listener;
    private Uri cameraUri;

    public FileChooser(ResultListener listener) {
        this.listener = listener;
    }

    public void openCamera(Activity activity) {
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "IMG_" + System.currentTimeMillis() + ".jpg");
        cameraUri = FileProvider.getUriForFile(activity, "com.qualeno.small.FileProvider", picture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // These grants let the camera app write into the shared file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Uri result = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                result = cameraUri;
            } else if (requestCode == REQUEST_ALBUM && data != null) {
                result = data.getData();
            }
        }
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onCancel();
        }
    }

    public interface ResultListener {
        void onResult(Uri result);

        void onCancel();
    }
}
