/*
 * Retrofit interface for the bot endpoints, resolved against the base URL set in RetrofitInstance.
 * Each method returns a Call that the caller runs or enqueues, and the user and token arguments
 * become path segments.
 */
package com.pridatec.android.sdk.network;

import retrofit2.Call;

import com.pridatec.android.sdk.models.Bot;

import java.util.List;


import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface BotService {

    @GET("bots/{user}")
    Call<List<Bot>> getBotsForUser(@Path("user") String user);

    @DELETE("bots/{user}/{token}")
    Call<Boolean> deleteBotForUser(@Path("user") String user, @Path("token") String token);
    
    @GET("bots/config")
    Call<Bot> getConfig();
    
    @GET("bots/details/{token}")
    Call<Bot> getBot(@Path("token") String token);
}
