/*
 * Each call builds a new Retrofit and a new OkHttpClient, so every service gets its own connection
 * pool. AppConfig.uploadBaseUrl is read at that moment, so changing it only affects clients built
 * later.
 */
package com.tortedex.beqbe.retrofit;

import com.tortedex.beqbe.utils.AppConfig;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds clients for the upload service at AppConfig.uploadBaseUrl, without a cache.
 */
public class ClientFactory {

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.uploadBaseUrl)
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit turns the interface into a working proxy.
        return retrofit.create(serviceClass);
    }
}
