/*
 * Hosts one X5 WebView that opens a fixed portal home page and lets the page's upload fields pick
 * a photo from the camera or the album. When the page asks for a file, the callback is stored in
 * fileCallback and a PhotoDialog opens. Picking an option closes the dialog and starts
 * FileChooser. The result comes back through onActivityResult to FileChooser and then to the
 * ResultListener, which passes the Uri to the page. Closing the dialog without a choice, denying
 * the camera permission, or getting a non-OK result answers the page with null. Each of these
 * paths clears fileCallback. The back key walks back through the web history. New intents load
 * only URLs with the same scheme and host as the home page.
 */
package com.qualeno.small;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.qualeno.small.activity.ActivityStack;
import com.qualeno.small.update.UpdateChecker;
import com.qualeno.small.dialog.PhotoDialog;
import com.qualeno.small.js.WebRegisterJsInterface;
import com.qualeno.small.util.FileChooser;
import com.qualeno.small.util.PermissionHelper;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.utils.TbsLog;

public class MainActivity extends AppCompatActivity {

    private static final String HOME_URL = "https://app.portal.example";

    private WebView webView;

    // 系统回调
    private ValueCallback<Uri[]> fileCallback;
    private ValueCallback<Uri> uploadCallback;
    /**
     * The chooser that is open now. Each call to showChooserDialog makes a new one, so this field
     * always refers to the latest one.
     */
    private PhotoDialog chooserDialog;
    private FileChooser fileChooser;
    /**
     * True while the chooser is showing and no option has been picked. The dismiss listener reads
     * it to decide whether a dismissal means cancel, in which case the page must get null.
     */
    private boolean awaitingResult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. 初始化X5 SDK
        initX5Sdk();

        // 2. 开启硬件加速
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // 3. 加载布局
        setContentView(R.layout.activity_web_detail);

        // 4. 初始化WebView
        webView = findViewById(R.id.webview);
        // Clients, settings and the "Android" JS bridge are set here before loadUrl, so the first
        // page load already uses them. fileChooser is also created before any page can ask for a
        // file.
        configureWebView();
        setupFileChooser();

        // 5. 加载默认URL
        webView.loadUrl(HOME_URL);

        // If the permission is granted, an update check runs. If it is denied, nothing happens.
        requestStoragePermission();

        // Registers this activity so that onDestroy can remove it and close the other registered
        // activities.
        ActivityStack.getInstance().push(this);
    }

    private void initX5Sdk() {
        QbSdk.initX5Environment(this, null); // 应用级别初始化
    }

    private void configureWebView() {
        // 基础WebViewClient（处理页面加载逻辑）
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            /**
             * 不拦截URL，交由WebView继续加载
             * 参数：
             *   - webView：当前WebView实例
             *   - webViewUrl：即将加载的URL
             * 返回值：false：允许WebView继续加载URL
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,
                                                    String webViewUrl) {
                return false;
            }
        });

        // JS对话框处理（会被下面设置的WebChromeClient替换）
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsConfirm(webView, url, message, jsResult);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                Log.i("MainActivity", url + " " + message + " " + jsResult.toString());
                return super.onJsAlert(null, url, message, jsResult);
            }
        });
        // 文件选择功能（适配腾讯X5格式）
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                Log.e("DevLog", "运行方法 onShowFileChooser");
                // Every path that later answers this callback also sets the field to null, so the
                // page is answered once per request.
                fileCallback = filePathCallback; // 直接使用filePathCallback，无需转换
                showChooserDialog();
                // Returning true tells the WebView that this code will answer the callback, so no
                // default picker is shown.
                return true; // 表示已处理
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
            }
        });

        // 配置下载监听
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are only logged. No download is started.
                TbsLog.d("MainActivity", "URL: " + url);
            }
        });

        WebSettings webSetting = webView.getSettings();

        webSetting.setLoadWithOverviewMode(true);       // 加载概览模式
        webSetting.setAllowFileAccess(true);           // 允许文件访问
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 单列布局
        webSetting.setSupportZoom(false);               // 禁用缩放
        webSetting.setBuiltInZoomControls(false);       // 禁用内置缩放控件
        webSetting.setDisplayZoomControls(false);       // 隐藏缩放控件
        webSetting.setUseWideViewPort(true);            // 启用宽视图端口
        webSetting.setSupportMultipleWindows(false);    // 禁用多窗口

        webSetting.setJavaScriptEnabled(true);          // 强制启用 JavaScript
        webSetting.setAppCacheEnabled(false);           // 禁用应用缓存
        webSetting.setDomStorageEnabled(true);          // 强制启用 DOM 存储
        webSetting.setGeolocationEnabled(true);        // 启用地理位置API
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE); // 设置最大缓存（无硬限制）

        // getDir creates each directory in app-private storage if it is missing, and returns it.
        webSetting.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());      // 应用缓存路径
        webSetting.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());    // 数据库路径
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE)   // 地理位置数据库路径
                .getPath());

        // 插件按需加载
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

        long start = System.currentTimeMillis();
        long stop = System.currentTimeMillis();
        TbsLog.d("time-cost", "cost time: " + (stop - start));

        // 同步Cookie
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

        // 注册 JavaScript 接口
        addJsInterface();

    }

    private void addJsInterface(){
        // Exposes the interface to page scripts as the global object named Android.
        webView.addJavascriptInterface(new WebRegisterJsInterface(), "Android");
    }

    private void setupFileChooser() {
        fileChooser = new FileChooser(new FileChooser.ResultListener() {
            @Override
            public void onResult(Uri result) {
                if (result != null && !TextUtils.isEmpty(result.getPath()) && (uploadCallback != null|| fileCallback!= null)) {
                    Log.e("DevLog", "系统返回URI：" + result.toString());
                    if (uploadCallback != null) {
                        uploadCallback.onReceiveValue(result);
                    }
                    if (fileCallback != null) {
                        fileCallback.onReceiveValue(new Uri[]{result});
                        // Only the array callback is cleared here. uploadCallback keeps its value.
                        fileCallback = null;
                    }
                }
            }
            @Override
            public void onCancel() {
                // 用户取消文件选择
            }
        });
    }
    private void showChooserDialog() {
        // Closes a chooser that is still open before the new one replaces it in the field.
        if (chooserDialog != null && chooserDialog.isShowing()) {
            chooserDialog.dismiss();
        }
        // 创建并配置对话框
        chooserDialog = new PhotoDialog(this);
        chooserDialog.setPhotographListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chooserDialog != null && chooserDialog.isShowing()) {
                    // Cleared before dismiss so that onChooserDismissed does not treat this choice
                    // as a cancel and send null to the page.
                    awaitingResult = false;
                    chooserDialog.dismiss();
                }
                // The camera opens only if all three permissions are granted. If any is denied,
                // the page gets null so the upload request does not stay pending.
                PermissionHelper.requestPermission(MainActivity.this, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        fileChooser.openCamera(MainActivity.this);
                    }
                    @Override
                    public void onDenied() {
                        if (fileCallback != null) {
                            fileCallback.onReceiveValue(null);
                            fileCallback = null;
                        }
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
            }
        });
        chooserDialog.setLocalPhotosListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chooserDialog != null && chooserDialog.isShowing()) {
                    awaitingResult = false;
                    chooserDialog.dismiss();
                }
                // The album is opened without a permission request.
                fileChooser.openAlbum(MainActivity.this);
            }
        });
        // This listener runs on every dismissal, including back press and taps outside the dialog,
        // not only when a button is clicked.
        chooserDialog.setOnDismissListener(dialog -> onChooserDismissed(dialog));
        // Set just before show. Only the two option buttons clear it.
        awaitingResult = true;
        chooserDialog.show();
    }

    private void onChooserDismissed(DialogInterface dialog) {
        // Example: the user taps outside the dialog, awaitingResult is still true, and the page
        // gets null. After tapping the camera option it is false, so the callback stays pending
        // for onActivityResult.
        if (awaitingResult) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
        }
    }
    private void requestStoragePermission() {
        PermissionHelper.requestPermission(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // Runs only after the storage and phone-state permissions are granted.
                UpdateChecker.create().checkUpdate(MainActivity.this, true, false);
            }

            @Override
            public void onDenied() {
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first goes back in the WebView's history. The default handling runs only
        // when there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Ignores intents that have no data URI, arrive before the WebView exists, or point
        // outside the portal.
        if (intent == null || webView == null ||
                intent.getData() == null || !isPortalUrl(intent.getData())) {
            return ;
        }
        webView.loadUrl(intent.getData().toString());
    }

    private boolean isPortalUrl(Uri uri) {
        Uri home = Uri.parse(HOME_URL);
        return home.getScheme().equalsIgnoreCase(uri.getScheme())
                && home.getHost().equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onDestroy() {
        // This activity is removed from the stack first, and finishAll is then called on the
        // activities still registered.
        ActivityStack.getInstance().remove(this);
        ActivityStack.getInstance().finishAll();
        if (webView != null) {
            // The WebView is destroyed before super.onDestroy so its resources are freed while the
            // activity still exists.
            webView.destroy(); // 释放WebView资源
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results go to fileChooser together with the request code. From there the
        // Uri reaches the page only through the ResultListener built in setupFileChooser.
        if (resultCode == RESULT_OK) {
            fileChooser.handleActivityResult(this, requestCode, resultCode, data);
        } else {
            // 用户取消了文件选择
            if (fileCallback != null) {
                // Any other result, such as backing out of the camera or the album, answers the
                // pending page request with null.
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
        }
    }
}
