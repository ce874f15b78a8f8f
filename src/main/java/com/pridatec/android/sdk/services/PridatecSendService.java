/*
 * Sends one chat message to the cloud off the main thread and reports its progress through local
 * broadcasts. execute runs sendToCloud on an IO thread. sendToCloud sets up the Firebase instance
 * and HTTP client on first use, builds the JSON body with messageJson, signs it with the bot token
 * and hands it to post. post uses MQTT when a connected helper exists and HTTP otherwise. The
 * reply comes back on the main thread in handlePostbackPayload, which broadcasts the status, takes
 * a new user id, shows server messages and then schedules a sync request. The fields messageID,
 * botToken and sent carry state from the background send to that handler.
 */
package com.pridatec.android.sdk.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.apache.commons.lang3.StringUtils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PridatecSendService {

    /**
     * Built on the first send with a 10 s connect timeout, a 10 s write timeout and a 30 s read
     * timeout; a client assigned before execute is used as it is.
     */
    public OkHttpClient client;

    /**
     * Holds the last result of sendToCloud and is returned from it; it is null when building or
     * signing the message throws.
     */
    public String stream;

    /**
     * Must be set before messageJson runs, because the body reads the FCM token, the instance id
     * and the creation time from it.
     */
    public FirebaseInstanceId firebaseInstance;

    /**
     * The sender id this instance last wrote back to Pridatec; messageJson compares it ignoring
     * case.
     */
    public String senderId;

    public static String TAG = PridatecSendService.class.getSimpleName();

    /**
     * Carried as "id" in every "message.status" broadcast; when it is empty the status 0 broadcast
     * is skipped, but status 1 broadcasts still go out with it.
     */
    public String messageID;

    /**
     * Copied from data[2] during sendToCloud so that handleErrorMessage can attach it to
     * broadcasts after the send has finished.
     */
    public String botToken;

    // Set once the server has accepted the message over HTTP.
    public boolean sent;

    /**
     * Only the message id is fixed here; the client and the Firebase instance are created lazily
     * on the first send.
     */
    public PridatecSendService(String messageID) {
        this.stream = null;
        this.messageID = messageID;
    }

    /**
     * data[0] is the message text and data[2] the bot token, which signs the message: without it
     * nothing can be signed and the send fails. data[1] the silent flag and data[3] the action
     * type are optional. Returns the server reply (an error text when the call fails), "" after
     * an MQTT send, or null when the message cannot be built or signed.
     */
    private String sendToCloud(String[] data) {

        if(firebaseInstance == null) {
            if(Pridatec.getFirebaseApp() != null) {
                LogUtils.d(TAG, "Firebase App has been initialized...");
                firebaseInstance = FirebaseInstanceId.getInstance(Pridatec.getFirebaseApp());
            } else {
                this.firebaseInstance = FirebaseInstanceId.getInstance();
            }
        }

        // A non-empty message id gets status 0 before sending; status 1 follows only on a
        // successful send.
        if(!StringUtils.isEmpty(messageID)) {
            messageStatus(messageID, 0);
        }

        final String url = Pridatec.getBaseUrl();

        if(this.client == null)
            this.client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        try {

            boolean silent = false;

            // Missing entries keep their defaults: {"hi"} gives silent false, an empty token and
            // no action type. Boolean.valueOf is true only for "true" in any case, so "yes" gives
            // false.
            if(data.length > 1) {
                silent = Boolean.valueOf(data[1]);
            }

            String botToken = "";

            if(data.length > 2) {
                botToken = data[2];
            }
            // Stored before signing, so later broadcasts carry the token even if signing throws.
            this.botToken = botToken;

            String actionType = "";

            if(data.length > 3) {
                actionType = data[3];
            }

            // data[0] is read without a length check; an empty array throws here, the catch below
            // handles it, and the result is null.
            String messageBody = messageJson(actionType, data[0], silent, botToken);

            // The JSON text becomes the JWT subject, signed with HS512 and keyed by the token's
            // UTF-8 bytes; the result is a signed token whose payload is readable, not an
            // encrypted one.
            final String encrypted = Jwts.builder().setSubject(messageBody)
                    .signWith(SignatureAlgorithm.HS512, botToken.getBytes("UTF-8"))
                    .compact();

            LogUtils.d(TAG, "encrypted body: " + encrypted);
            // post wraps the JWT as {"raw": jwt} before sending it.
            stream = post(url, encrypted, botToken);

        } catch (Exception e) {
            e.printStackTrace();
            stream = null;
        }

        return stream;
    }

    /**
     * Reuses the "received.message" broadcast and its extras (message, id, bot_token), so the
     * server's text reaches the same receivers as a synced incoming message.
     */
    private void handleErrorMessage(String cacheKey, String errorMessage) {

        Intent message = new Intent("received.message");

        message.putExtra("message", errorMessage);
        message.putExtra("id", cacheKey);
        message.putExtra("bot_token", botToken);

        LocalBroadcastManager.getInstance(Pridatec.getInstance().getApplication())
                .sendBroadcast(message);
    }

    /**
     * Builds {"messaging":[{message_data, user, sender, silent, client, version}]}, an array
     * holding exactly one message object.
     */
    private String messageJson(String actionType,
                               String message,
                               boolean silent,
                               String botToken) throws JSONException {

        JSONArray messaging = new JSONArray();

        JSONObject jsonObjMsg = new JSONObject();
        JSONObject jsonObjMsgData = new JSONObject();

        jsonObjMsgData.put("text", message);

        if(!StringUtils.isEmpty(actionType)) {
            jsonObjMsgData.put("action_type", actionType);
        }

        // Fetching the FCM token may fail; the failure is only printed, and the body then uses
        // whatever device token Pridatec already holds.
        try {
            String token = firebaseInstance.getToken(Pridatec.getFirebaseSenderId(), "FCM");
            Pridatec.setDeviceToken(token);

            LogUtils.d(TAG, "setting device token: " + token);
        } catch (Exception e) {
            e.printStackTrace();
        }

        jsonObjMsg.put("message_data", jsonObjMsgData);

        JSONObject jsonObjUser = new JSONObject();

        LogUtils.d(TAG, "sending with token: " + Pridatec.getDeviceToken() + " to " + Pridatec.getBaseUrl());

        if (!Pridatec.getUserId().isEmpty()) {
            jsonObjUser.put("userId", Pridatec.getUserId());
        }

        //device token
        jsonObjUser.put("token", Pridatec.getDeviceToken());
        jsonObjUser.put("_uniqueId", this.firebaseInstance.getId());
        jsonObjUser.put("creation_time", this.firebaseInstance.getCreationTime());
        jsonObjUser.put("device_id", Pridatec.getDeviceId());

        // The email falls back in order: Pridatec's email, then the device id with a fixed domain
        // suffix, then the sender id with the same suffix.
        if(!StringUtils.isEmpty(Pridatec.getEmail())) {
            jsonObjUser.put("email", Pridatec.getEmail());
        } else {
            if(!StringUtils.isEmpty(Pridatec.getDeviceId())) {
                jsonObjUser.put("email", Pridatec.getDeviceId() + "@chatbridge.example");
            } else {
                jsonObjUser.put("email", Pridatec.getSenderId() + "@chatbridge.example");
            }
        }

        // The offset is in milliseconds, divided as a double to give hours, e.g. a +5:30 zone
        // gives 19800000 / 3600000 = 5.5, stored as the string "5.5"; passing the current time
        // makes it include daylight saving.
        double offset = (double)TimeZone.getDefault().getOffset(System.currentTimeMillis())/3600000;
        jsonObjUser.put("timezone", String.valueOf(offset));

        double latitude = Pridatec.getLatitude();
        double longitude = Pridatec.getLongitude();

        LogUtils.d(TAG, "latitude: " + latitude + ", longitude: " + longitude);

        // Both coordinates must be non-zero, so a point with latitude or longitude exactly 0 is
        // sent without "geo"; the array order is [latitude, longitude].
        if(latitude != 0 && longitude != 0) {
            JSONArray jsonArrLoc = new JSONArray();
            jsonArrLoc.put(latitude);
            jsonArrLoc.put(longitude);

            JSONObject jsonObjGeometry = new JSONObject();
            jsonObjGeometry.put("ll", jsonArrLoc);

            jsonObjUser.put("geo", jsonObjGeometry);
        }

        //device details
        jsonObjMsg.put("user", jsonObjUser);

        String newSenderId = Pridatec.getSenderId();

        //sender
        jsonObjMsg.put("sender", newSenderId);

        // The sender id is written back to Pridatec only when it differs from the one this instance
        // last used, ignoring case.
        if(this.senderId == null || this.senderId.isEmpty() || !this.senderId.equalsIgnoreCase(newSenderId)) {
            Pridatec.setSenderId(newSenderId);
            this.senderId = newSenderId;
        }

        jsonObjMsg.put("silent", silent);

        //client
        jsonObjMsg.put("client", "pridatec.sdk");

        //version
        jsonObjMsg.put("version", BuildConfig.VERSION_NAME);

        messaging.put(jsonObjMsg);

        JSONObject body = new JSONObject();
        body.put("messaging", messaging);

        LogUtils.d(TAG, "sending " + body.toString() + " to ganglia.");

        return body.toString();
    }

    /**
     * Posts to the main looper with a 100 ms delay, so it can be called from the IO thread; the
     * broadcast carries the id and status as "id" and "status".
     */
    private void messageStatus(final String messageID, final int status) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent notifyAdapter = new Intent("message.status");
                notifyAdapter.putExtra("id", messageID);
                notifyAdapter.putExtra("status", status);
                LocalBroadcastManager.getInstance(Pridatec.getInstance().getApplication())
                        .sendBroadcast(notifyAdapter);
            }
        }, 100);
    }

    /**
     * Asks for a sync only while Pridatec reports a connection; "retry" sets how many fetch
     * attempts the sync service makes.
     */
    private void performSync(int times) {
        // The request goes through LocalBroadcastManager, so only receivers registered in this
        // process see it.
        if(Pridatec.isConnected()) {
            Intent syncMessages = new Intent("message.sync");
            syncMessages.putExtra("delay", 10);
            syncMessages.putExtra("retry", times);
            LocalBroadcastManager.getInstance(Pridatec.getInstance().getApplication())
                    .sendBroadcast(syncMessages);
        }
    }

    /**
     * Returns "" after an MQTT send whatever its outcome. handlePostbackPayload then skips reply
     * parsing but still schedules the sync.
     */
    private String post(String url, String json, String botToken) {

        LogUtils.d(TAG, "input message to chatbridge cloud: " + json);

        String response = null;

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("raw", json);

            RequestBody body = RequestBody.create(Pridatec.JSON, jsonObject.toString());
            boolean mqttEnabled =
                    Pridatec.getMqttHelper() != null && Pridatec.getMqttHelper().isConnected();

            if(mqttEnabled) {
                // Status 1 follows only when the MQTT helper reports success; sent stays false on
                // this path, so the handler does not send status 1 a second time.
                if(Pridatec.getMqttHelper().sendMessage(messageID, jsonObject.toString(), botToken)) {
                    messageStatus(messageID, 1);
                }
                return "";
            } else {
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("api_token", botToken)
                        .build();

                // A blocking call; it runs on the IO thread chosen in execute.
                Response saved = client.newCall(request).execute();

                // A non-2xx reply leaves sent false, but its body is still returned so that
                // handlePostbackPayload can show a server message.
                if(saved.isSuccessful()) {
                    Pridatec.setConnected(true);
                    sent = true;
                }

                response = saved.body().string();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On an exception the caller gets this JSON error text instead of null; it carries no
            // status, so it is not shown and does not mark the message sent.
            response = "{\"message\":\"Error occured while connecting to the network...\"}";
        }

        return response;
    }

    /**
     * The values become the data array of sendToCloud. A null result reaches the error consumer,
     * because RxJava 3 does not emit null from fromCallable. Both paths call the handler on the
     * main thread.
     */
    public void execute(String... params) {
        Single.fromCallable(() -> sendToCloud(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payload -> {
                            handlePostbackPayload(payload);
                        },
                        throwable -> {
                            LogUtils.d(TAG, "error occurred while sending a message to chatbridge cloud...");
                            handlePostbackPayload(null);
                        }
                );
    }

    /**
     * Handles the reply: marks the message sent when the server accepted it, takes a new user id,
     * turns a "message" with status > 0 into a chat bubble, then schedules a sync 5 s later; a
     * send that failed (null) only schedules the sync.
     */
    private void handlePostbackPayload(String payload) {

        // null from a failed send and "" from an MQTT send both skip parsing and go straight to
        // scheduling the sync.
        if(!StringUtils.isEmpty(payload)) {

            LogUtils.d(TAG, "postback payload from " + PridatecSendService.class.getSimpleName() + ": " + payload);

            // sent is true only after an HTTP 2xx reply.
            if(sent) {
                messageStatus(messageID, 1);
            }

            try {
                JSONObject json = new JSONObject(payload);

                if(json.has("userId")) {
                    String userId = json.getString("userId");

                    // The id is taken only when it is non-empty, differs from the current one
                    // ignoring case, and is not the literal text "null".
                    if(!userId.isEmpty() && !Pridatec.getUserId().equalsIgnoreCase(userId) && !userId.equalsIgnoreCase("null")) {
                        LogUtils.d(TAG, "setting user id - " + userId);
                        Pridatec.setUserId(userId);
                    }
                }

                // A missing status counts as 0, so no bubble is shown; e.g.
                // {"message":"Quota","status":2} becomes a bubble with the text {"text":"Quota"}.
                int status = json.has("status") ? json.getInt("status") : 0;

                if (json.has("message") && status > 0) {

                    JSONObject message = new JSONObject();
                    message.put("text", json.getString("message"));

                    String responseMessage = message.toString();

                    // A random id, so the bubble cannot collide with a cloud message id.
                    String cacheKey = UUID.randomUUID().toString();
                    handleErrorMessage(cacheKey, responseMessage);
                }
            } catch (JSONException e) {
                //ignore
            }
        }

        LogUtils.d(TAG, "running sync post send message call...");

        // Binds to the current thread's looper, which is the main thread because execute observes
        // on it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks the sync service for 5 fetch attempts.
                performSync(5);
            }
        }, 5000);
    }

}
