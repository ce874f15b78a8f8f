package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.Pridatec;

import n.a.a.a_2;
import n.w;

public class RetrofitInstance {

    /**
     * Built lazily on first use and then shared. The null check is not synchronized, so concurrent
     * first calls may each build one.
     */
    public static w retrofit;

    /**
     * Create an instance of Retrofit object
     * */
    public static w getRetrofitInstance() {
        if (retrofit == null) {
            w.a_2 retrofitBuilder = new w.a_2();
            // Reuses the SDK's shared OkHttp client, so calls use its settings.
            retrofitBuilder.a(Pridatec.getOkHttpClient());
            // The base URL ends in a slash so that relative endpoint paths resolve under v1.
            retrofitBuilder.a("https://bots-api.example/v1/");
            retrofitBuilder.a(a_2.a());
            retrofit = retrofitBuilder.a();
        }

        return retrofit;
    }
}
