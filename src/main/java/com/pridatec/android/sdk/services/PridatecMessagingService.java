/*
 * Receives Firebase Cloud Messaging pushes, drops any whose sender differs from the SDK's
 * configured sender, and turns the rest into local broadcasts and system notifications. A data
 * payload with an "id" is checked against the Parse "Conversation" record and rebroadcast as
 * "received.message" when the record's clientId is this device's Firebase instance id. A payload
 * with only a "sender_action" broadcasts that action and stops. A "title" in the data, or failing
 * that the notification part, leads to a notification for the locally stored bot with that token,
 * posted on a channel named after the bot. Refreshed device tokens are stored and passed to
 * PridatecTokenUpdateService.
 */
package com.pridatec.android.sdk.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;
import com.parse.ParseObject;
import com.parse.ParseQuery;


import java.util.Random;


import org.json.JSONObject;

public class PridatecMessagingService extends FirebaseMessagingService {

    public static final String TAG = "PridatecMessagingService";

    /**
     * Nitrite repository of bots, fetched from Pridatec's database on the first notification and
     * reused after that.
     */
    public ObjectRepository<Bot> botRepository;

    /**
     * Keeps one channel per bot, with the bot token as its id and the display name as its name,
     * comparing both without regard to case. A channel with the same id but a different name is
     * deleted and created again. For example, if channel "abc" is named "Helper" and the display
     * name is now "Helper Bot", it is rebuilt; if it is named "helper", it is kept.
     */
    private void createOrUpdateBotNotificationChannel(String senderId, String displayName) {

        try {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            Uri soundUri = Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.notification);
            // Notification channels exist only on Android 8.0 and later, so on older versions
            // nothing is created here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != mNotificationManager) {

                // Stays true unless a channel with both the same id and the same name is found,
                // and in that case creation is skipped.
                boolean isDisplayNameUpdated = true;

                if(null != mNotificationManager.getNotificationChannels()){
                    for (NotificationChannel item  : mNotificationManager.getNotificationChannels() ) {
                        if(item.getId().equalsIgnoreCase(senderId) && !item.getName().toString().equalsIgnoreCase(displayName)){
                            LogUtils.d(TAG, "notification channel already exists");
                            mNotificationManager.deleteNotificationChannel(item.getId());

                        } else if (item.getId().equalsIgnoreCase(senderId) && item.getName().toString().equalsIgnoreCase(displayName)){
                            LogUtils.d(TAG, "notification channel found, skip update...");
                            isDisplayNameUpdated = false;
                        }
                    }
                }

                if(!isDisplayNameUpdated){
                    return;
                }

                NotificationChannel mChannel = new NotificationChannel(
                        senderId, displayName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setShowBadge(true);
                mChannel.setDescription(displayName);
                mChannel.setSound(soundUri,  new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .build());
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                mChannel.setShowBadge(true);
                // Alternating off and on times in milliseconds: wait 1 s, vibrate 1 s, pause 1 s,
                // and so on.
                mChannel.setVibrationPattern(new long[]{ 1000, 1000, 1000, 1000, 1000 });
                mNotificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            // Any failure is logged and the method returns, leaving the channel as it was.
            android.util.Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Broadcasts "received.message" with the sender action, the bot token when there is one, and
     * unread set to true. An empty action sends nothing.
     */
    private void handleAction(String senderAction, String botToken){

        Intent local = new Intent("received.message");

        if(!StringUtils.isEmpty(senderAction)) {

            local.putExtra("sender_action", senderAction);
            if(!StringUtils.isEmpty(botToken)) {
                local.putExtra("bot_token", botToken);
            }
            local.putExtra("unread", true);

            LocalBroadcastManager.getInstance(this).sendBroadcast(local);
        }
    }

    /**
     * Looks up the Conversation record by id, and if it holds "message" and "clientId", reads the
     * client id, the optional bot token, and possibly new message text. It broadcasts only when
     * id, message and clientId are all non-empty and clientId matches this device's Firebase
     * instance id, ignoring case. It returns the stored bot token, or "" when there is none or the
     * lookup fails.
     */
    private String handleMessage(String id, String message){

        String clientId = "";
        String bot_token = "";

        Intent local = new Intent("received.message");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Conversation");
        try {
            // A blocking Parse fetch; if it throws, the catch logs the error and clientId stays
            // empty, so nothing is broadcast.
            ParseObject object = query.get(id);
            if(null != object && object.containsKey("message") && object.containsKey("clientId")) {
                LogUtils.d(TAG, "found message with id: " + object.getObjectId());
                clientId = object.getString("clientId");
                if(object.containsKey("bot_token")){
                    bot_token = object.getString("bot_token");
                }
                // The stored "message" is JSON whose "message" object may hold "data", which is
                // itself JSON text. For example, {"message":{"data":"{\"message\":\"Hi\"}"}}
                // replaces the pushed text with "Hi".
                JSONObject payload = new JSONObject(object.getString("message")).getJSONObject("message");
                if(payload.has("data")){
                    String data = payload.getString("data");
                    JSONObject data_object = new JSONObject(data);
                    if(data_object.has("message")){
                        message = data_object.getString("message");
                    }
                }
            } else  {
                LogUtils.d(TAG, "no message with id: " + id + " found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.e(TAG, e.getMessage() + " for id: " + id + ", messageBody: " + message);
        }

        if(!id.isEmpty() && !message.isEmpty() && !clientId.isEmpty()
                && clientId.equalsIgnoreCase(FirebaseInstanceId.getInstance(Pridatec.getFirebaseApp()).getId())){

            local.putExtra("message", message);
            local.putExtra("id", id);
            local.putExtra("bot_token", bot_token);
            local.putExtra("unread", true);

            LocalBroadcastManager.getInstance(this).sendBroadcast(local);

        }

        return bot_token;
    }

    /**
     * Notifies only for a bot stored locally with this token and status 1, and only while Pridatec
     * reports its activity as not visible. Tapping the notification opens the activity named in
     * the manifest meta-data and passes it the bot token.
     */
    private void sendNotification(String notificationTitle, String messageBody, String token) {

        if(null == botRepository){
            botRepository = Pridatec.getDB().getRepository(Bot.class);
        }

        Uri soundUri = Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.notification);

        // firstOrDefault yields null when no bot matches, and that ends processing below.
        Bot current = botRepository.find(ObjectFilters.and(ObjectFilters.eq("token", token),ObjectFilters.eq("status", 1))).firstOrDefault();

        if(null == current){
            LogUtils.d(TAG, "ignoring message from non local bot with token:" + token);
            return;
        } else{
            LogUtils.d(TAG, "processing notification, as matching bot found - " + current.getDisplayName());
        }

        LogUtils.d("PridatecMessagingService", "creating / updating notification channels");
        // The channel must exist before the builder below posts a notification with the token as
        // its channel id.
        createOrUpdateBotNotificationChannel(token, current.getDisplayName());
        LogUtils.d("PridatecMessagingService", "created / updated notification channels");

        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if(!Pridatec.isActivityVisible()) {

            // A value from 0 to 59999 that serves as both the notification id and the
            // PendingIntent request code. Two notifications that draw the same number replace each
            // other.
            int notification_id = new Random().nextInt(60000);

            try {
                ApplicationInfo app = this.getPackageManager().getApplicationInfo
                        (this.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;

                // If the meta-data or the key is missing, a null reaches Class.forName. The
                // exception is caught below and no notification is shown.
                String registeredActivityName = bundle.getString("com.pridatec.android.sdk.single.activity.registered");

                Intent incoming = new Intent(PridatecMessagingService.this, Class.forName(registeredActivityName));
                incoming.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                incoming.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                incoming.putExtra("botToken", token);

                // The notification id is the request code, so each notification keeps its own bot
                // token; FLAG_ONE_SHOT lets it be used only once, and recent Android versions
                // require the mutability flag.
                PendingIntent contentIntent = PendingIntent.getActivity(this, notification_id, incoming, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                // For example, the title "New reply" and the body "See you" become "New reply\nSee
                // you"; an empty body leaves just the title.
                String finalBody = StringUtils.isEmpty(messageBody) ? notificationTitle : notificationTitle + "\n" + messageBody;

                // Glide loads the bot image asynchronously, so the notification is posted later
                // from the target callback, not before this method returns.
                RequestBuilder<Bitmap> glide = Glide.with(this).asBitmap();
                glide.load(current.getImageUrl());

                // The notification is posted once the bot image loads, or without it when there is
                // no image or the load fails.
                glide.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@Nullable Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                        LogUtils.d("PridatecMessagingService", "displaying notification...");
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PridatecMessagingService.this, token);
                        notificationBuilder.setLargeIcon(bitmap);
                        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
                        notificationBuilder.setContentTitle(current.getDisplayName());
                        notificationBuilder.setTicker(current.getDisplayName());
                        notificationBuilder.setContentText(finalBody);
                        notificationBuilder.setChannelId(token);

                        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                        bigText.bigText(finalBody);

                        notificationBuilder.setStyle(bigText);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setContentIntent(contentIntent);
                        notificationBuilder.setWhen(System.currentTimeMillis());
                        notificationBuilder.setShowWhen(true);
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        // On Android 8.0 and later the channel's settings govern sound, vibration
                        // and importance, and these builder values take effect only on older
                        // versions.
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

                        if (null != mNotificationManager) {
                            Notification notification = notificationBuilder.build();
                            mNotificationManager.notify(notification_id, notification);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // Builds the same notification, only without a large icon.
                        onResourceReady(null, null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            LogUtils.d("PridatecMessagingService","invalid condition for notification processing, ignoring");
        }
    }

    /**
     * Starts the token update only when Pridatec has a sender id; otherwise it just logs an error.
     */
    private void sendRegistrationToServer(String token) {

        if(!StringUtils.isEmpty(Pridatec.getSenderId())){
            LogUtils.d(TAG, "sending a silent message to update ganglia as token was refreshed..." + token);
            new PridatecTokenUpdateService(token).execute();
        } else {
            android.util.Log.e(TAG, "no sender id founder for user - " + token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            // Only a non-empty sender that differs from the configured one is rejected, so a push
            // with a null or empty "from" is still processed.
            if(null != remoteMessage.getFrom() && !remoteMessage.getFrom().isEmpty() && !remoteMessage.getFrom().equalsIgnoreCase(Pridatec.getFirebaseSenderId())) {
                LogUtils.d(TAG, "not for me, ignoring...");
                return;
            } else {
                LogUtils.d(TAG, "Processing from sender app - " + remoteMessage.getFrom());
            }

            boolean sent = false;
            String bot_token = "";

            // The data part is handled first, and sent stops the notification part below from
            // posting a second notification.
            if (null != remoteMessage.getData() && remoteMessage.getData().size() > 0) {

                LogUtils.d(TAG, "incoming firebase data payload: " + remoteMessage.getData());

                if(remoteMessage.getData().containsKey("token")){
                    bot_token = remoteMessage.getData().get("token");
                }

                if (remoteMessage.getData().containsKey("id")) {
                    String id = remoteMessage.getData().get("id");
                    LogUtils.d(TAG, "processing for bot token: " + bot_token +", id: " + id);
                    // handle message
                    String message = remoteMessage.getData().containsKey("message")?remoteMessage.getData().get("message"):"";
                    // The token stored for the conversation wins; the payload's token stays when
                    // the lookup finds none.
                    String conversationToken = handleMessage(id, message);
                    bot_token = StringUtils.isEmpty(conversationToken) ? bot_token : conversationToken;

                } else if (remoteMessage.getData().containsKey("sender_action")){
                    handleAction(remoteMessage.getData().get("sender_action"), bot_token);
                    return;
                }

                String title = remoteMessage.getData().containsKey("title")?remoteMessage.getData().get("title"):"";
                String body = remoteMessage.getData().containsKey("body")?remoteMessage.getData().get("body"):"";

                // Without a title, control falls through to the notification part if the push has
                // one, still using the token taken from the data.
                if(!StringUtils.isEmpty(title)) {
                    sendNotification(title, body, bot_token);
                    sent = true;
                } else {
                    LogUtils.d(TAG, "invalid payload for notification");
                }
            }

            if (remoteMessage.getNotification() != null && !sent) {

                LogUtils.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody() + ", token: " + bot_token);
                String body = remoteMessage.getNotification().getBody();
                String title = remoteMessage.getNotification().getTitle();
                sendNotification(title, body, bot_token);
            }

        } catch (Exception e){
            e.printStackTrace();
            android.util.Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public void onNewToken(@NonNull String token){
        super.onNewToken(token);
        LogUtils.d(TAG, "refreshing token: " + token);
        Pridatec.setDeviceToken(token);
        sendRegistrationToServer(token);
    }

}
