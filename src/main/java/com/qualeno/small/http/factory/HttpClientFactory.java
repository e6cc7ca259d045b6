package com.qualeno.small.http.factory;

import retrofit2.Converter;

/**
 * Added to Retrofit before the Gson converter. It converts no type itself, so every body is left
 * to the converters after it.
 */
public class HttpClientFactory extends Converter.Factory {

    public static HttpClientFactory create() {
        return new HttpClientFactory();
    }
}
