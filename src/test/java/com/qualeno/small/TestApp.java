package com.qualeno.small;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.qualeno.small.backend.BackendStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, with the backend stand-in behind https://backend.example. */
final class TestApp {

    static final byte[] APK = "stand-in apk bytes".getBytes(StandardCharsets.UTF_8);
    static final String APK_LINK = "https://backend.example/download/small.apk";

    private static BackendStub backend;
    private static File releaseFile;

    /** Writes the release that the backend serves; null writes a file that the backend can't read. */
    static BackendStub release(Long versionCode, int updateLevel) throws Exception {
        if (backend == null) {
            releaseFile = File.createTempFile("release", ".json");
            File apk = File.createTempFile("small", ".apk");
            Files.write(apk.toPath(), APK);
            backend = new BackendStub(releaseFile, apk);
            backend.start();
        }
        String json = versionCode == null ? "not json" : "{\"version_code\":" + versionCode
                + ",\"version\":\"2.0\",\"description\":\"Release " + versionCode + "\",\"updateLevel\":"
                + updateLevel + ",\"download_links\":\"" + APK_LINK + "\"}";
        Files.write(releaseFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return backend;
    }

    /** Starts MainActivity with these permissions already granted. */
    static ActivityController<MainActivity> start(String... granted) throws Exception {
        if (backend == null) {
            release(1L, 2);
        }
        shadowOf(MyApplication.application).grantPermissions(granted);
        // FileProvider caches its roots statically, but every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    private TestApp() {
    }
}
