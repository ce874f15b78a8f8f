/*
 * Drives PridatecMessagingService.onMessageReceived and onNewToken with hand-built RemoteMessages.
 * The service helper registers a recorder for local "received.message" broadcasts and creates the
 * service through Robolectric. The push helper puts the sender under "from" and adds the rest as
 * key and value pairs. Tests cover a pushed id looked up in Parse and passed on, sender actions,
 * pushes from another sender being dropped, per-bot notifications and the registration of a new
 * device token.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseObject;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.services.PridatecMessagingService;

import okhttp3.Request;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * JUnit makes a new test instance for each test, so the list starts empty in every test.
     */
    private final List<Intent> received = new ArrayList<>();

    private PridatecMessagingService service() {
        // Each call registers one more receiver; every test calls service once, so each broadcast
        // is recorded once.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("received.message"));
        return Robolectric.buildService(PridatecMessagingService.class).create().get();
    }

    /** A push as FCM hands it over. */
    private static RemoteMessage push(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // The data arguments are read in pairs, so push(from, "id", x) gives the bundle {from, id:
        // x}; an odd count reads past the end of the array and throws.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushedIdIsLookedUpInParseAndPassedOn() throws Exception {
        awaitStarted();
        // The push carries only the object id of this Conversation row, so the text and bot token
        // in the broadcast must come from Parse.
        ParseObject answer = SyncTest.conversation(Pridatec.getSenderId(), "cricket-scores", "u-1", "Pushed");
        service().onMessageReceived(push(Pridatec.getFirebaseSenderId(), "id", answer.getObjectId()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(answer.getObjectId(), received.get(0).getStringExtra("id"));
        assertEquals("Pushed", new JSONObject(received.get(0).getStringExtra("message")).getString("text"));
        assertEquals("cricket-scores", received.get(0).getStringExtra("bot_token"));
    }

    @Test
    public void aSenderActionIsPassedOnAndAnotherSendersPushIsDropped() {
        awaitStarted();
        PridatecMessagingService service = service();
        // "999" is not the Firebase sender id, so only the second push yields a broadcast, giving
        // a size of 1.
        service.onMessageReceived(push("999", "sender_action", "typing_on", "token", "cricket-scores"));
        service.onMessageReceived(push(Pridatec.getFirebaseSenderId(), "sender_action", "typing_on", "token", "cricket-scores"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("typing_on", received.get(0).getStringExtra("sender_action"));
        assertEquals("cricket-scores", received.get(0).getStringExtra("bot_token"));
    }

    @Test
    public void aTitleShowsANotificationOnTheBotsChannelOnlyForAStoredActiveBot() {
        awaitStarted();
        Bot scores = storeBot("cricket-scores", "Cricket Scores");
        // A local drawable as the bot image lets the notification load its picture without the
        // network; update writes the change back by token.
        scores.setImageUrl("android.resource://com.pridatec.ganglia.cricket.release/drawable/ic_follow");
        Pridatec.getDB().getRepository(Bot.class).update(ObjectFilters.eq("token", "cricket-scores"), scores);
        PridatecMessagingService service = service();

        // "unknown-bot" is not stored, so it gets no notification, and the total below stays 1.
        service.onMessageReceived(push(Pridatec.getFirebaseSenderId(), "token", "unknown-bot", "title", "Hello"));
        service.onMessageReceived(push(Pridatec.getFirebaseSenderId(), "token", "cricket-scores", "title", "Wicket!", "body", "Out for 99"));
        // The notification appears later, not within this call, so the test polls for up to 10
        // seconds.
        await("the notification", 10000, () -> !shadowOf(notifications()).getAllNotifications().isEmpty());

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("cricket-scores", notification.getChannelId());
        assertEquals("Cricket Scores", notification.extras.getString(Notification.EXTRA_TITLE));
        // The title is the stored bot name, and the text is the push title and body joined by a
        // newline: "Wicket!" + "\n" + "Out for 99".
        assertEquals("Wicket!\nOut for 99", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications().getNotificationChannel("cricket-scores"));
    }

    @Test
    public void botsWithoutAnImageGetNotificationsThatEachOpenTheirBot() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        storeBot("cricket-quiz", "Cricket Quiz");
        PridatecMessagingService service = service();

        service.onMessageReceived(push(Pridatec.getFirebaseSenderId(), "token", "cricket-scores", "title", "Wicket!"));
        service.onMessageReceived(push(Pridatec.getFirebaseSenderId(), "token", "cricket-quiz", "title", "Quiz time"));
        await("both notifications", 10000, () -> shadowOf(notifications()).getAllNotifications().size() == 2);

        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // The channel id is the bot token, so each notification's content intent must carry
            // its own bot under "botToken".
            assertEquals(notification.getChannelId(), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("botToken"));
        }
    }

    @Test
    public void aNewTokenIsStoredAndPostedToTheBotApi() throws Exception {
        awaitStarted();
        Pridatec.setUserId("u-token");
        service().onNewToken("device-token-1");
        assertEquals("device-token-1", Pridatec.getDeviceToken());

        Request request = new Request.Builder().url("https://bots-api.example/v1/users/token/u-token").build();
        // The token is read back from the bot API under the user id set above; an IOException
        // counts as not there yet and the poll goes on.
        await("the token on the bot API", 10000, () -> {
            try {
                return Pridatec.getOkHttpClient().newCall(request).execute().body().string().contains("device-token-1");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}
