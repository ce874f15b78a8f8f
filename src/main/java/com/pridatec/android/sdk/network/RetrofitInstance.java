/*
 * Builds one Retrofit object lazily and shares it through a static field. It uses the SDK's OkHttp
 * client and converts request and response bodies with Jackson.
 */
package com.pridatec.android.sdk.network;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import com.pridatec.android.sdk.Pridatec;


public class RetrofitInstance {

    public static Retrofit retrofit;

    /**
     * Create an instance of Retrofit object
     * */
    public static Retrofit getRetrofitInstance() {
        // The object is built on the first call only and reused afterwards, so a client that
        // Pridatec hands out after that point is never used here.
        if (retrofit == null) {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.client(Pridatec.getOkHttpClient());
            retrofitBuilder.baseUrl("https://bots-api.example/v1/");
            retrofitBuilder.addConverterFactory(JacksonConverterFactory.create());
            retrofit = retrofitBuilder.build();
        }

        return retrofit;
    }
}
