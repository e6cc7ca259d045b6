/*
 * Runs APK downloads with Retrofit and RxJava and reports to a listener on the main thread.
 * download asks the top activity for storage permission and only then builds a task; each task
 * gets its own OkHttp client whose progress interceptor posts byte counts to that activity's UI
 * thread, writes the body to disk, then calls onSuccess or onError. Tasks are kept by URL so
 * cancel can dispose one and delete its file.
 */
package com.qualeno.small.update;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import com.qualeno.small.MyApplication;
import com.qualeno.small.activity.ActivityStack;
import com.qualeno.small.download.FileUtils;
import com.qualeno.small.http.factory.HttpClientFactory;
import com.qualeno.small.http.interceptor.ProgressInterceptor;
import com.qualeno.small.util.PermissionHelper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    /**
     * One running task per URL; starting the same URL again replaces the stored entry.
     */
    private final HashMap<String, Disposable> taskMap = new HashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The instance is created when getInstance first loads the holder class; the JVM runs that
     * initialisation once.
     */
    private static class InstanceHolder {
        private static DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DownloadManager() {

    }

    /**
     * A new client per download binds its progress interceptor to this one listener and activity;
     * connect, read and write timeouts are 5 seconds each.
     */
    private OkHttpClient createClient(Activity activity, DownloadListener listener) {
        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(new ProgressInterceptor((current, total, elapsedTime, done) -> {
                    notifyProgressOnUi(listener, activity, current, total, elapsedTime, done);
                }))
                .build();
    }

    private static void notifyProgress(DownloadListener listener, long current, long total, long elapsedTime) {
        listener.onProgress(current, total, elapsedTime);
    }

    /**
     * The interceptor reports on an OkHttp thread, so updates are posted to the activity's UI
     * thread, where views can be changed.
     */
    private static void notifyProgressOnUi(DownloadListener listener, Activity activity, long current, long total, long elapsedTime,
                                    boolean done) {
        if (listener != null) {
            activity.runOnUiThread(() -> notifyProgress(listener, current, total, elapsedTime));
        }
    }

    public void download(String url, String downloadPath, DownloadListener listener) {
        // ActivityStack must hold an activity and the newest one must be a FragmentActivity, or
        // the cast below fails.
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        PermissionHelper.requestPermission(
                (FragmentActivity)topActivity,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Disposable taskItem = createTask(topActivity, url, downloadPath, listener);
                        taskMap.put(url, taskItem);
                        disposables.add(taskItem);
                    }

                    // If storage permission is denied no task starts and the listener gets no
                    // callback.
                    @Override
                    public void onDenied() {
                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    // Downloads on an io thread, writes the file on a computation thread and reports back on the main thread
    private Disposable createTask(Activity activity, String url, String downloadPath, DownloadListener listener) {
        // Retrofit needs a base URL, but the absolute URL passed through @Url replaces it for this
        // request.
        return new Retrofit.Builder()
                .baseUrl("https://download.example")
                .addConverterFactory(HttpClientFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(createClient(activity, listener))
                .build()
                .create(DownloadApi.class)
                .downloadFile(url)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(ResponseBody::byteStream)
                .observeOn(Schedulers.computation())
                .doOnNext(inputStream -> saveToFile(downloadPath, inputStream))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(inputStream -> notifySuccess(listener, inputStream),
                        e -> notifyError(listener, e));
    }

    private static void saveToFile(String downloadPath, InputStream result) throws Exception {
        FileUtils.StreamFileUtils.saveStream(result, downloadPath);
    }

    private static void notifySuccess(DownloadListener listener, InputStream result) throws Exception {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private static void notifyError(DownloadListener listener, Throwable e) throws Exception {
        if (listener != null) {
            listener.onError(e);
        }
    }

    /**
     * Unknown URLs do nothing; for a known one the task is disposed, which stops further
     * callbacks, and the file at the path built from the URL is deleted.
     */
    public void cancel(String url) {
        if (taskMap.containsKey(url)) {
            Disposable taskItem = taskMap.get(url);
            try {
                taskItem.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String downloadPath = MyApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + File.separator + FileUtils.StreamFileUtils.getFileName(url);
            new File(downloadPath).delete();
        }
    }

    public interface DownloadApi {

        @GET
        Observable<ResponseBody> downloadFile(@Url String downloadUrl);
    }

    /**
     * All three callbacks arrive on the main thread: progress through runOnUiThread, success and
     * error through observeOn.
     */
    public interface DownloadListener {

        void onSuccess();

        void onProgress(long current, long total, long elapsedTime);

        void onError(Throwable e);
    }
}
