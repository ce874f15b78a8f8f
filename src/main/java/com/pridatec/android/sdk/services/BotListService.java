/*
 * Fetches the bot list on an IO thread with a plain OkHttp GET, then on the main thread broadcasts
 * the raw response text locally under "bot.list.received", with the text in the "bots" extra.
 * count tracks fetches that have started but not yet delivered a body. isRunning reports that
 * count and stop resets it. The user id, when set, is added to the URL as a path segment.
 */
package com.pridatec.android.sdk.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.apache.commons.lang3.StringUtils;

import android.content.Intent;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BotListService  {

    public static String TAG = "BotListService";
    public static String stream = null;
    public static OkHttpClient client;
    /**
     * Incremented when each fetch starts and decremented only when a non-empty body is delivered,
     * so a fetch that errors or returns an empty body keeps it raised until stop is called.
     */
    public static int count;

    public static void execute(){

        Single.fromCallable(() -> {
                    count++;
                    // With no user id, the endpoint without a user segment is requested.
                    String url = StringUtils.isEmpty(Pridatec.getUserId())?"https://bots-api.example/v1/bots":"https://bots-api.example/v1/bots/" + Pridatec.getUserId();
                    // The client is taken from Pridatec once and kept for every later fetch.
                    if(client == null){
                        client = Pridatec.getOkHttpClient();
                    }
                    try {
                        stream = get(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A null result makes the RxJava 3 Single signal an error, and the error
                        // callback below only logs it.
                        stream = null;
                    }
                    return stream;
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // An empty body sends no broadcast and does not lower count.
                    if (!s.isEmpty()) {
                        count--;
                        handleBotListReceived(s);
                    }


                }, e -> LogUtils.d(TAG, "error occurred while receiving bot list..."));

    }

    /**
     * Returns the response body whatever the HTTP status. On any exception, such as a network
     * failure or a missing body, it returns a fixed JSON error text, so callers receive that text
     * as if it were the server's reply.
     */
    public static String get(String urlToGet) {
        try {
            Request request = new Request.Builder().url(urlToGet).get().build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e){
            e.printStackTrace();
        }
        return "{\"message\":\"Error occured while connecting to the network...\"}";
    }

    /**
     * Returns the value stored under the key, or null when the key is absent.
     */
    public static Object tryToGet(JSONObject myObject, String key){
        if(myObject.has(key)){
            return myObject.opt(key);
        }
        return null;
    }

    /**
     * Receivers registered with LocalBroadcastManager for this action get the JSON text unparsed.
     */
    public static void handleBotListReceived(String data){
        Intent local = new Intent("bot.list.received");
        local.putExtra("bots", data);
        LocalBroadcastManager.getInstance(Pridatec.getInstance().getApplication()).sendBroadcast(local);
    }

    /**
     * True while at least one fetch has started and not yet delivered a non-empty body.
     */
    public static boolean isRunning(){
        return count>=1;
    }

    public static void stop(){
        count = 0;
    }
}
