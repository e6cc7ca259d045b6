/*
 * Asks the server for the latest version and, if its version code is higher than the installed
 * one, shows an update dialog. A level 1 update is forced: shown every time, not cancelable and
 * without a cancel button; other levels are shown at most once per 24 hours and can be dismissed.
 * Confirming installs an already downloaded APK when it is newer than the app, or else opens
 * DownloadDialog to fetch it.
 */
package com.qualeno.small.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.qualeno.small.MyApplication;
import com.qualeno.small.R;
import com.qualeno.small.download.FileUtils;
import com.qualeno.small.entity.VersionEntity;
import com.qualeno.small.http.RequestManager;
import com.qualeno.small.util.PreferenceUtils;

import java.io.File;

public class UpdateChecker {

    public static UpdateChecker create() {
        return new UpdateChecker();
    }

    public void checkUpdate(Context context, boolean needGlobalSetting, boolean compareVersionCode) {
        RequestManager.VersionChecker.checkUpdateVersion(
                (key, versionEntity) -> handleVersion(context, needGlobalSetting, key, versionEntity),
                (key, versionEntity) -> ignoreUpdate(key, versionEntity),
                (key, throwable) -> onCheckError(key, throwable)
        );
    }

    private void handleVersion(Context context, boolean needGlobalSetting, String key, VersionEntity versionEntity) throws Exception {
        long serVersionCode = versionEntity.getVersionCode();
        PackageInfo packageInfo = getPackageInfo(context);
        long currentVersionCode;
        // From Android P the long version code, which includes the major part, is used; earlier
        // releases only offer the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentVersionCode = packageInfo.getLongVersionCode();
        } else {
            currentVersionCode = packageInfo.versionCode;
        }
        if (currentVersionCode < serVersionCode) {
            // Stored whether or not the dialog is then shown, so the flag tracks only that a newer
            // version exists.
            PreferenceUtils.setBoolean("version_update", true);

            String url = versionEntity.getDownloadUrl();
            String message = versionEntity.getDescription();
            int level = versionEntity.getUpdateLevel();

            // level 1 skips the once-a-day limit
            if (level != 1 && isRecentlyChecked()) {
                return;
            }

            if (level == 1) {
                showUpdateDialog(context, R.string.version_hint, message, url, false, currentVersionCode);
            } else {
                showUpdateDialog(context, R.string.version_hint, message, url, true, currentVersionCode);
            }
        } else {
            PreferenceUtils.setBoolean("version_update", false);
        }
    }

    /**
     * Returns true within 86,400,000 ms of the stored time; otherwise stores now and returns
     * false, so the first call after a day wins. With no stored time the default 0 makes the first
     * call return false.
     */
    private boolean isRecentlyChecked() {
        long nowTime = System.currentTimeMillis();
        long lastTime = PreferenceUtils.getLong("version_update_last_time", 0L);
        if (nowTime - lastTime < 24 * 60 * 60 * 1000) {
            return true;
        }
        PreferenceUtils.setLong("version_update_last_time", nowTime);
        return false;
    }

    private static void ignoreUpdate(String key, VersionEntity versionEntity) throws Exception {

    }

    private static void onCheckError(String key, Throwable throwable) throws Exception {

    }

    /**
     * Returns null if the package name is not found.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Reads the version code from an APK file; setting sourceDir and publicSourceDir points the
     * archive's ApplicationInfo at that file. An unreadable archive gives 1, which onInstallClick
     * treats as not newer than an installed app with version code 1 or more.
     */
    private int getApkVersionCode(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            return info.versionCode;
        }
        return 1;
    }

    /**
     * ignoreUpdate marks an optional update: the dialog can then be cancelled and gets a cancel
     * button.
     */
    private AlertDialog showUpdateDialog(Context context, int titleId, String message,
                                         String url, boolean ignoreUpdate, long currentVersionCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setCancelable(ignoreUpdate)
                .setPositiveButton(R.string.confirm, (dialog, which) -> onInstallClick(url, currentVersionCode, context, dialog, which));
        if (ignoreUpdate) {
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelClick(dialog, which));
        }
        return builder.show();
    }

    private void onInstallClick(String url, long currentVersionCode, Context context, DialogInterface dialog, int which) {
        String downloadPath = MyApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + FileUtils.StreamFileUtils.getFileName(url);

        // A file left at the download path is reused only when its version code is above the
        // installed one; e.g. installed 12, file 13 installs at once, file 12 is deleted and
        // downloaded again.
        if (new File(downloadPath).exists() && getApkVersionCode(MyApplication.application, downloadPath) > currentVersionCode) {
            FileUtils.ApkInstaller.installApk(MyApplication.application, downloadPath);
            dialog.dismiss();
        } else {
            // Deleting first keeps DownloadDialog.download from installing the stale file it would
            // find at that path.
            new File(downloadPath).delete();
            DownloadDialog.create(context)
                    .download(url)
                    .show();
        }
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
