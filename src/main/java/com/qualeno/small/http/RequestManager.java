/*
 * Wraps ApiService calls so that callers get results through simple Callback objects instead of
 * raw Observables. VersionChecker sends a version-info request on the io scheduler, delivers the
 * result on the Android main thread, and routes it to a success, empty or error callback. The
 * returned Disposable lets the caller cancel the request.
 */
package com.qualeno.small.http;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.util.Log;

import com.google.gson.JsonObject;
import com.qualeno.small.entity.VersionEntity;
import com.qualeno.small.http.entity.HttpResponseEntity;

/**
 * 部分接口统一管理和回调转换
 */

public class RequestManager {

    private static ApiService getApiService() {
        return ApiClient.getInstance().getApiService();
    }

    /**
     * 检查版本更新
     */
    public static class VersionChecker {

        /**
         * All three callbacks are required, because each is invoked without a null check. The
         * service is named by INVOKESERVICE_CODE inside a JSON object that is sent as the query
         * parameter value.
         */
        public static Disposable checkUpdateVersion(
                final Callback<? super VersionEntity> latestCallback,
                final Callback<? super VersionEntity> failCallback, final Callback<? super
                Throwable> errorCallback) {
            JsonObject sParamsObj = new JsonObject();
            sParamsObj.addProperty("INVOKESERVICE_CODE", "abmp_member_getVersionInfo");
            return getApiService().invokeService(sParamsObj.toString())
                    .map(new ResponseMapper<VersionEntity>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<HttpResponseEntity<VersionEntity>>() {
                        @Override
                        public void accept(HttpResponseEntity<VersionEntity> result) throws
                                Exception {
                            // If latestCallback throws, RxJava disposes the subscription and
                            // passes the exception to the error consumer, so errorCallback also
                            // sees failures from the success path.
                            onVersionResult(latestCallback, failCallback, result);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            onVersionError(errorCallback, e);
                        }
                    });
        }

        /**
         * A response that arrives passes getDatas() on with the label "success"; a null response
         * calls failCallback with "fail" and null.
         */
        private static void onVersionResult(Callback<? super VersionEntity> latestCallback,
                                            Callback<? super VersionEntity> failCallback,
                                            HttpResponseEntity<VersionEntity> data) throws
                Exception {
            if (null != data) {
                latestCallback.accept("success", data.getDatas());
            } else {
                failCallback.accept("fail", null);
            }
        }

        private static void onVersionError(Callback<? super Throwable> callback, Throwable e)
                throws Exception {
            Log.e("RequestManager", "checkUpdateVersion error", e);
            callback.accept("checkUpdateVersion error", e);
        }

    }

    /**
     * Returns each response unchanged. It runs on the io thread because it sits before observeOn.
     */
    private static class ResponseMapper<T> implements Function<HttpResponseEntity<T>,
            HttpResponseEntity<T>> {

        @Override
        public HttpResponseEntity<T> apply(HttpResponseEntity<T> response)
                throws Exception {
            return checkResponse(response);
        }

        public HttpResponseEntity<T> checkResponse(HttpResponseEntity<T> response) {
            response.getCode();
            response.getMsg();
            return response;
        }

    }

    /**
     * The String is a short status label, and T is the payload, which is null on the fail path.
     */
    public interface Callback<T> {
        void accept(String msg, T t) throws Exception;
    }

}
