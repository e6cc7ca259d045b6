package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

/**
 * Stand-in for RxPermissions 2 (the library is not served by any registry here), with only the
 * calls that PermissionHelper makes. Permissions already granted answer at once; the others are
 * asked of Android through a headless fragment, and the one combined answer is granted when all
 * are, and asks for a rationale when any denied one should show it.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissionsStandIn";
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Permission> requestEachCombined(final String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(new Permission(true, false));
        }
        RequestFragment fragment = new RequestFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return fragment.result;
    }

    public static class RequestFragment extends Fragment {

        private final AsyncSubject<Permission> result = AsyncSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (grantResults.length == 0) {
                // An interrupted request is a cancellation: it gets no answer.
                result.onComplete();
                return;
            }
            boolean granted = true;
            boolean rationale = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    rationale |= shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            result.onNext(new Permission(granted, rationale));
            result.onComplete();
        }
    }
}
