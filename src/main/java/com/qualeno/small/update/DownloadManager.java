package com.qualeno.small.update;

import a.a.d.f;
import a.a.d.g;
import a.a.e_2;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import b.ad;
import b.x;

import com.qualeno.small.MyApplication;
import com.qualeno.small.activity.ActivityStack;
import com.qualeno.small.download.FileUtils;
import com.qualeno.small.http.factory.HttpClientFactory;
import com.qualeno.small.http.interceptor.ProgressInterceptor;
import com.qualeno.small.util.PermissionHelper;

import d.a.a.h;
import d.n;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    private final HashMap<String, a.a.b.b_2> taskMap = new HashMap<>();
    private final a.a.b.a_2 disposables = new a.a.b.a_2();

    private static class InstanceHolder {
        private static DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DownloadManager() {

    }

    private x createClient(Activity activity, DownloadListener2 listener) {
        return new x.a_2()
                .a(5, TimeUnit.SECONDS)
                .c(5, TimeUnit.SECONDS)
                .b(5, TimeUnit.SECONDS)
                .a(new ProgressInterceptor((current, total, expendTime, done) -> {
                    notifyProgressOnUi(listener, activity, current, total, expendTime, done);
                }))
                .a();
    }

    private static void notifyProgress(DownloadListener2 listener, long current, long total, long expendTime) {
        listener.onProgress(current, total, expendTime);
    }

    private static void notifyProgressOnUi(DownloadListener2 listener, Activity activity, long current, long total, long expendTime,
                                    boolean done) {
        if (listener != null) {
            activity.runOnUiThread(() -> notifyProgress(listener, current, total, expendTime));
        }
    }

    public void download(String url, String downloadPath, DownloadListener2 listener) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        PermissionHelper.requestPermission(
                (FragmentActivity)topActivity,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        a.a.b.b_2 taskItem = createTask(topActivity, url, downloadPath, listener);
                        taskMap.put(url, taskItem);
                        disposables.a(taskItem);
                    }

                    @Override
                    public void onDenied() {
                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    // Downloads on an io thread, writes the file on a computation thread and reports back on the main thread
    private a.a.b.b_2 createTask(Activity activity, String url, String downloadPath, DownloadListener2 listener) {
        return new n.a_2()
                .a("https://download.example")
                .a(HttpClientFactory.create())
                .a(d.b.a.a_2.a())
                .a(h.a())
                .a(createClient(activity, listener))
                .a()
                .a(DownloadApi.class)
                .downloadFile(url)
                .b(a.a.h.a_2.b())
                .a(a.a.h.a_2.b())
                .b((g<ad, InputStream>) ad::d)
                .a(a.a.h.a_2.a())
                .a((f<InputStream>) o -> saveToFile(downloadPath, o))
                .a(a.a.a.b.a_2.a())
                .a((f<InputStream>) o -> notifySuccess(listener, o),
                        (f<Throwable>) e -> notifyError(listener, e));
    }

    private static void saveToFile(String downloadPath, InputStream result) throws Exception {
        FileUtils.StreamFileUtils.saveStream(result, downloadPath);
    }

    private static void notifySuccess(DownloadListener2 listener, InputStream result) throws Exception {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private static void notifyError(DownloadListener2 listener, Throwable e) throws Exception {
        if (listener != null) {
            listener.onError(e);
        }
    }

    public void cancel(String url) {
        if (taskMap.containsKey(url)) {
            a.a.b.b_2 taskItem = taskMap.get(url);
            try {
                taskItem.a();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String downloadPath = MyApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + File.separator + FileUtils.StreamFileUtils.getFileName(url);
            new File(downloadPath).delete();
        }
    }

    public interface DownloadApi {

        @d.c.f
        e_2<ad> downloadFile(@d.c.x String downloadUrl);
    }

    public interface DownloadListener2 {

        void onSuccess();

        void onProgress(long current, long total, long expendTime);

        void onError(Throwable e);
    }
}
