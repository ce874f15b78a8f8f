/*
 * Registers the device push token with the server for the current user on an IO thread. execute
 * runs requestTokenUpdate, which makes no request and returns null when Pridatec has no user id.
 * Otherwise it builds the HTTP client on first use and posts {"token", "source":"firebase"}, with
 * Pridatec's API token as the api_token header, to a path ending in the user id. The reply is only
 * logged, on the main thread.
 */
package com.pridatec.android.sdk.services;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.apache.commons.lang3.StringUtils;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

import java.util.concurrent.TimeUnit;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PridatecTokenUpdateService {

    public OkHttpClient client;

    public String stream;

    /**
     * The token passed to the constructor; it is sent as it is, without any check.
     */
    public String deviceToken;

    public static String TAG = PridatecTokenUpdateService.class.getSimpleName();

    public PridatecTokenUpdateService(String token) {
        this.stream = null;
        this.deviceToken = token;
    }

    private String requestTokenUpdate() {

        String userId = Pridatec.getUserId();

        if(!StringUtils.isEmpty(userId)) {
            final String url = "https://api.chatbridge.example/v1/users/token//" + userId;

            // Same timeouts as the send service: 10 s connect, 10 s write, 30 s read.
            if (this.client == null)
                this.client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
            try {
                String botToken = Pridatec.getApiToken();

                stream = post(url, this.deviceToken, botToken);

            } catch (Exception e) {
                e.printStackTrace();
                stream = null;
            }

            return stream;
        } else {
            LogUtils.d(TAG, "ignoring update request as no userId found on device");
            // A null result makes RxJava 3 signal an error, so the error consumer logs it rather
            // than the success consumer.
            return null;
        }
    }

    private String post(String url, String deviceToken, String botToken) {

        String response = null;

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", deviceToken);
            jsonObject.put("source", "firebase");

            RequestBody body = RequestBody.create(Pridatec.JSON, jsonObject.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("api_token", botToken)
                    .build();


            Response saved = client.newCall(request).execute();

            // Any status code, 2xx or not, returns its body, and execute only logs it.
            response = saved.body().string();

        } catch (Exception e) {
            e.printStackTrace();
            // Returns this JSON error text instead of null, so a network failure reaches the
            // success consumer in execute.
            response = "{\"message\":\"Error occured while connecting to the network...\"}";
        }

        return response;
    }

    public void execute() {
        Single.fromCallable(this::requestTokenUpdate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payload -> {
                            LogUtils.d(TAG, "postback payload from " + PridatecTokenUpdateService.class.getSimpleName() + ": " + payload);
                        },
                        throwable -> LogUtils.d(TAG, "error occurred while registering the device token...")
                );
    }

}
