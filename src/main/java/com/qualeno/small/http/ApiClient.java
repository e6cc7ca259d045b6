/*
 * Lazily creates one shared ApiClient and, on first request, a Retrofit ApiService that later
 * calls reuse. The service uses an OkHttp client with 30-second connect, write and read timeouts
 * and returns RxJava 2 Observables.
 */
package com.qualeno.small.http;

import okhttp3.OkHttpClient;

import com.qualeno.small.http.factory.HttpClientFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

/**
 * 请求
 */

public class ApiClient {

    private static ApiClient instance;
    private ApiService apiService;

    public static ApiClient getInstance() {
        if (null != instance) {
            return instance;
        } else {
            instance = new ApiClient();
            return instance;
        }
    }

    public ApiService getApiService() {
        if (apiService == null) {
            // Built only once, so the first caller pays for creating the OkHttp client and the
            // Retrofit instance.
            apiService = getInstance().buildRetrofit().create(ApiService.class);
        }
        return apiService;
    }

    private Retrofit buildRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Retrofit asks converter factories in the order they were added, so HttpClientFactory
        // gets the first chance at each body and Gson handles any type it declines.
        return new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(HttpClientFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl("https://backend.example")
                .build();
    }

}
