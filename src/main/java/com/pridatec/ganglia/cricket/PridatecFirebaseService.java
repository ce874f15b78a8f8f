/*
 * Handles incoming push messages. In the data payload, an "id" key makes broadcastMessage look up
 * that Conversation record on the Parse server and, if the record belongs to this device's
 * instance id, send its text as a local "received.message" broadcast. A non-empty title and body
 * in the data show a notification with click action "tips". A notification payload is shown only
 * when the data did not already produce one. showNotification clears this app's earlier
 * notifications and posts the new one under a random id; exceptions during handling are printed
 * and logged.
 */
package com.pridatec.ganglia.cricket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridatec.ganglia.cricket.release.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/*
Handles incoming Firebase messages: forwards conversation messages and shows notifications.
 */
public class PridatecFirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d("PridatecFirebaseService", "From: " + remoteMessage.getFrom());
            boolean hasTitleAndBodyInPayload = false;

            // Messages that carry only a notification payload skip straight to the check below.
            if (remoteMessage.getData() != null
                    && remoteMessage.getData().size() > 0) {

                Log.d("PridatecFirebaseService", "Message data payload: " + remoteMessage.getData());

                if (remoteMessage.getData().containsKey("id")) {
                    // Defaults to "" so broadcastMessage still runs when the push has no "message"
                    // value; the stored record may supply the text instead.
                    String message = "";
                    if (remoteMessage.getData().containsKey("message")) {
                        message = remoteMessage.getData().get("message");
                    }
                    String id = remoteMessage.getData().get("id");

                    // Runs before any notification is shown and blocks until the Conversation
                    // lookup finishes.
                    broadcastMessage(id, message);
                }

                String title = "";
                String body = "";
                if (remoteMessage.getData().containsKey("title")) {
                    title = remoteMessage.getData().get("title");
                }

                if (remoteMessage.getData().containsKey("body")) {
                    body = remoteMessage.getData().get("body");
                }

                // Both title and body must be non-empty before the data-based notification with
                // click action "tips" is shown.
                if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(body)) {
                    showNotification(title, body, "tips");
                    hasTitleAndBodyInPayload = true;
                }
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null && !hasTitleAndBodyInPayload) {
                Log.d("PridatecFirebaseService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getClickAction());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PridatecFirebaseService", e.getMessage());
        }
    }
    /*
    Publishes a notification for the incoming title and body
     */
    private void showNotification(String title, String body, String clickAction) {
        Uri sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.swingers);
        final NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                                                                                .getSystemService(NOTIFICATION_SERVICE);

        // Nothing is shown for a null or empty body, or while
        // PridatecApplication.isNetworkStatusKnown() returns true.
        if (body != null && !PridatecApplication.isNetworkStatusKnown() && !body.isEmpty()) {
            NotificationCompat.Builder notificationBuilder;
            // Random id in 0..59999; cancelAll runs before notify, so a repeated id cannot replace
            // a notification that is still visible.
            final int pushId = new Random().nextInt(60000);
            Intent intent = new Intent(this, MainActivity.class);

            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
            // hands the intent to it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent
                            .FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_ONE_SHOT: the intent can be used only once; recent Android
            // versions require the mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // The channel id comes from a string resource; on Android O and later the channel
            // decides sound and importance, while the priority set here applies to older versions.
            notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(body != null && !body.isEmpty() ? body : title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null && !body.isEmpty() ? body : title))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            // The custom sound is set only below O, where a notification's own sound is honored,
            // and only for the "tips" action.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && "tips".equalsIgnoreCase(clickAction))
                notificationBuilder.setSound(sound);

            // Also asks for the default sound and vibration on every notification this method
            // posts.
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

            // getSystemService can return null; in that case nothing is posted.
            if (notificationManager != null) {
                // clear any outstanding notifications
                notificationManager.cancelAll();

                final Notification n = notificationBuilder.build();

                // Posted through notify on every version, so it outlives this service.
                notificationManager.notify(pushId, n);

            }
        }
    }

    /*
    Route the incoming message through a local broadcast
     */
    private void broadcastMessage(final String id, String message) {
        // The same action the sync service uses, so listeners get live and synced messages through
        // one receiver.
        Intent intent = new Intent("received.message");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Conversation");
        String clientId = "";
        try {
            // Blocking fetch by object id; a missing record or a network error throws, is printed
            // and leaves clientId empty, so nothing is broadcast.
            ParseObject conversation = query.get(id);
            if (conversation != null && conversation.containsKey("message")
                && conversation.containsKey("clientId")) {

                clientId = conversation.getString("clientId");

                // The stored message is JSON whose "message" object has a "data" field that holds
                // another JSON string; that string's "message" field is the text, e.g.
                // {"message":{"data":"{\"message\":\"hi\"}"}} yields "hi".
                String data = conversation.getString("message");
                JSONObject jObject = new JSONObject(data);
                JSONObject jsonObject1 = jObject.getJSONObject("message");

                if (jsonObject1.has("data")) {
                    data = jsonObject1.getString("data");
                    JSONObject messageObj = new JSONObject(data);

                    if (messageObj.has("message"))
                        message = messageObj.getString("message");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Broadcast only when the record names this device's instance id as clientId (compared
        // without case) and text exists, taken from the record or from the push.
        if (!id.isEmpty() && !message.isEmpty() && !clientId.isEmpty() && clientId.equalsIgnoreCase(FirebaseInstanceId.getInstance
                ().getId())) {

            intent.putExtra("message", message);
            intent.putExtra("id", id);

            LocalBroadcastManager.getInstance
                    (this).sendBroadcast(intent);
        }
    }
}
