package com.qualeno.small.http;

import b.x;

import com.qualeno.small.http.factory.HttpClientFactory;

import d.a.a.h;
import d.n;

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
            // The service is built once and cached, so the client settings and base URL stay fixed
            // for this instance.
            apiService = getInstance().buildRetrofit().a(ApiService.class);
        }
        return apiService;
    }

    private n buildRetrofit() {
        x okHttpClient = new x.a_2()
                .a(30, TimeUnit.SECONDS)
                .c(30, TimeUnit.SECONDS)
                .b(30, TimeUnit.SECONDS)
                .a();

        return new n.a_2()
                .a(okHttpClient)
                .a(HttpClientFactory.create())
                .a(d.b.a.a_2.a())
                .a(h.a())
                .a("https://backend.example")
                .a();
    }

}
