/*
 * Creates a REST client whose OkHttpClient uses the Cache the caller passes in. A null cache gives
 * a client with no HTTP cache. AppConfig.apiBaseUrl is read when the client is built.
 */
package com.tortedex.beqbe.retrofit;

import com.tortedex.beqbe.utils.AppConfig;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds clients for the REST server at AppConfig.apiBaseUrl, with an HTTP cache.
 */
public class RetrofitBuilder {

    public static <S> S createService(Class<S> serviceClass, Cache cache) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .cache(cache)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.apiBaseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit turns the interface into a working proxy.
        return retrofit.create(serviceClass);
    }
}
