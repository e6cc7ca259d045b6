/*
 * Shows a modal progress dialog for one APK download and installs the file when done. download
 * builds the target path in the app's external downloads folder, installs at once if that file
 * already exists, and otherwise starts the transfer through DownloadManager, whose callbacks
 * update the size, bar and percent views and then install or delete the file. The stored URL lets
 * the cancel button stop that same task.
 */
package com.qualeno.small.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeno.small.MyApplication;
import com.qualeno.small.R;
import com.qualeno.small.download.FileUtils;

import java.io.File;

public class DownloadDialog extends Dialog {

    private TextView currentSizeView;
    private TextView totalSizeView;
    private ProgressBar progressBar;
    private TextView progressText;
    private final Context context;
    /**
     * Set by download and used by the cancel button to find the running task in DownloadManager.
     */
    private String url;

    public static DownloadDialog create(Context context) {
        return new DownloadDialog(context);
    }

    private TextView dismissView;
    private TextView cancelView;

    public DownloadDialog(Context context) {
        super(context, R.style.TransparentDialog);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back key and outside taps do nothing, so only the two buttons close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);

        currentSizeView = view.findViewById(R.id.tv_current_size);
        totalSizeView = view.findViewById(R.id.tv_total_size);
        dismissView = view.findViewById(R.id.tv_dismiss);
        cancelView = view.findViewById(R.id.tv_cancel);
        progressBar = view.findViewById(R.id.download_progress);
        progressText = view.findViewById(R.id.tv_progress);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            // Dialog width is 80% of the screen, e.g. a 1080 px wide screen gives 864 px.
            int width = (int)(dm.widthPixels * 0.8);
            setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            setContentView(view);
        }
        dismissView.setOnClickListener(v -> onDismissClick(v));
        cancelView.setOnClickListener(v -> onCancelClick(v));
    }

    private void onDismissClick(View v) {
        dismiss();
    }

    private void onCancelClick(View v) {
        dismiss();
        // Cancelling disposes the task and deletes the partial file at the same path download
        // built.
        DownloadManager.getInstance().cancel(url);
    }

    public DownloadDialog download(String url) {
        this.url = url;
        // Built the same way as in DownloadManager.cancel and UpdateChecker, so all three refer to
        // the same file.
        String downloadPath = MyApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + FileUtils.StreamFileUtils.getFileName(url);

        if (new File(downloadPath).exists()) {
            FileUtils.ApkInstaller.installApk(MyApplication.application, downloadPath);
            dismiss();
            return this;
        }

        DownloadManager.getInstance().download(url, downloadPath, new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(long current, long total, long elapsedTime) {
                if (currentSizeView != null) {
                    currentSizeView.setText(formatSize(current));
                }

                if (totalSizeView != null) {
                    totalSizeView.setText(formatSize(total));
                }

                // Multiplying before dividing keeps integer precision: 3,000,000 of 12,000,000
                // bytes gives 25.
                int progress = (int)(current * 100 / total);
                if (progressBar != null) {
                    // The animated setProgress overload exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBar.setProgress(progress, true);
                    } else {
                        progressBar.setProgress(progress);
                    }
                }

                if (progressText != null) {
                    progressText.setText(progress + "%");
                }
            }

            @Override
            public void onSuccess() {
                FileUtils.ApkInstaller.installApk(MyApplication.application, downloadPath);
                dismiss();
            }

            @Override
            public void onError(Throwable t) {
                // Removes the partly written file so a later download does not find it at this
                // path and install it.
                new File(downloadPath).delete();
                dismiss();
            }
        });
        return this;
    }

    @Override
    public void dismiss() {
        // Only dismisses while showing, so repeated calls from the buttons and download callbacks
        // do nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Units step by 1024 and decimals are truncated: 5,500,000 bytes gives 5371 KB, then 5 MB,
     * then 537100 / 1024 = 524 hundredths, so 5.24MB; GB is derived from whole megabytes.
     */
    private static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        long kb = size / 1024;
        if (kb < 1024) {
            return kb + "KB";
        }
        long mb = kb / 1024;
        if (mb < 1024) {
            long mbHundredths = kb * 100 / 1024;
            return mbHundredths / 100 + "." + twoDigits(mbHundredths % 100) + "MB";
        }
        long gbHundredths = mb * 100 / 1024;
        return gbHundredths / 100 + "." + twoDigits(gbHundredths % 100) + "GB";
    }

    /**
     * Pads to two digits so 5 hundredths prints as .05, not .5.
     */
    private static String twoDigits(long value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

}
