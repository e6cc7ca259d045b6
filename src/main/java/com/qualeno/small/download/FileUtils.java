/*
 * Helpers for downloads: deriving a file name from a URL, copying a stream into a file, and
 * handing a saved APK to the system installer. saveStream writes the file whose path other code
 * builds from getFileName, and installApk opens that same file.
 */
package com.qualeno.small.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class FileUtils {

    public static class StreamFileUtils {

        public static String getFileName(String url) {
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            int indexOfQuery = url.lastIndexOf('?');
            int indexOfSlash = url.lastIndexOf("/");
            String fileName;
            // 如果最后没有文件名，则用 uuid 命名
            if (indexOfQuery > 0 && indexOfSlash >= indexOfQuery) {
                fileName = UUID.randomUUID().toString();
            } else {
                fileName = url.substring(indexOfSlash + 1, indexOfQuery < 0 ? url.length() : indexOfQuery);
            }

            return fileName;
        }

        public static void saveStream(InputStream inputStream, String downloadPath) throws IOException {
            if (inputStream == null) {
                throw new IOException("inputStream can not null");
            }

            File file = new File(downloadPath);
            // Missing parent folders are created first so FileOutputStream can open the file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            byte[] buffer = new byte[1024];
            try (FileOutputStream fos = new FileOutputStream(file);
                 BufferedInputStream bis = new BufferedInputStream(inputStream)) {

                int len;
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            } finally {
                // The caller's stream is closed here even when reading or writing throws.
                inputStream.close();
            }
        }
    }

    public static class ApkInstaller {
        public static void installApk(Context context, String apkPath) {
            if (context == null || TextUtils.isEmpty(apkPath)) {
                return;
            }

            File apkFile = new File(apkPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context passed in may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(context, "com.qualeno.small.FileProvider", apkFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                Uri uri = Uri.fromFile(apkFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }
    }
}
