/*
 * Requests runtime permissions through RxPermissions and reports the outcome to a
 * PermissionCallback. Below Android 6.0 it grants at once. Otherwise a grant is confirmed against
 * app-ops and a plain denial calls onDenied. A permanent denial opens the app's system settings
 * page with a hint toast instead of calling the callback.
 */
package com.qualeno.small.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.qualeno.small.R;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * Permission 的申请和回调
 */

public class PermissionHelper {

    @SuppressLint("CheckResult")
    public static void requestPermission(final FragmentActivity activity, final PermissionCallback
            callback, final String... permissions) {
        // Before API 23, permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }

        RxPermissions rxPermission = new RxPermissions(activity);
        // requestEachCombined emits a single Permission that merges all the requested ones, so
        // handleResult decides the outcome for the whole set at once.
        rxPermission.requestEachCombined(permissions).subscribe(
                permissionResult ->
                        handleResult(activity, permissions, callback, permissionResult)
        );
    }

    private static void handleResult(
            final FragmentActivity activity,
            final String[] permissions,
            PermissionCallback callback,
            Permission permissionResult) throws Exception {
        // When granted is set, the app-ops check decides between grant and deny. When only
        // shouldShowRequestPermissionRationale is set, the request is denied.
        if (permissionResult.granted) {
            // 拒绝之前取消申请，权限通过
            if (hasPermission(activity, permissions)) {
                // 权限申请通过
                callback.onGranted();
            } else {
                // 权限申请失败
                callback.onDenied();
            }
        } else if (permissionResult.shouldShowRequestPermissionRationale) {
            // 拒绝，下次再次申请
            callback.onDenied();
        } else {
            // 永久拒绝
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package-scheme URI points the settings screen at this app's own details page.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
            Toast.makeText(activity, R.string.Setting_open_permission, Toast
                    .LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true as soon as any one permission's app-op is MODE_ALLOWED, not only when all of
     * them are; an empty list returns false.
     */
    private static boolean hasPermission(final Context context, String... permissions) {
        for (String permission : permissions) {
            if (AppOpsManagerCompat.noteProxyOp(context,
                    AppOpsManagerCompat.permissionToOp(permission), context.getPackageName())
                    == AppOpsManagerCompat.MODE_ALLOWED) {
                return true;
            }
        }
        return false;
    }

    /**
     * One of these is called per request, except after a permanent denial, when neither is called.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
