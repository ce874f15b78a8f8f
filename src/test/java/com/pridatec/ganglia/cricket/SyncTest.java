/*
 * Tests the sync that MainActivity asks for at launch. Parse Conversation rows for this sender
 * that are newer than the clear date and not yet in the Message repository are passed on as
 * "received.message". The sync then ends with "message.sync.finished" carrying the number synced,
 * and the row's "to" becomes the user id. PushTest also uses the conversation helper to make rows
 * shaped the way the bot API writes them.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseObject;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.models.Message;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SyncTest extends AppTestBase {

    /** A bot's answer as the bot API writes it into Parse class Conversation. */
    static ParseObject conversation(String clientId, String botToken, String to, String text) throws Exception {
        // The text is wrapped three times: the row's "message" holds {"message":{"data": D}}, D is
        // a string holding {"message": M}, and M is the string {"text": text} that the broadcast's
        // "message" extra carries.
        String data = new JSONObject().put("message", new JSONObject().put("text", text).toString()).toString();
        ParseObject object = new ParseObject("Conversation");
        object.put("clientId", clientId);
        object.put("bot_token", botToken);
        object.put("to", to);
        object.put("message", new JSONObject().put("message", new JSONObject().put("data", data)).toString());
        object.save();
        return object;
    }

    @Test
    public void aSyncPassesOnNewMessagesOfThisSenderOnlyAndTakesTheUserId() throws Exception {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        String sender = Pridatec.getSenderId();
        ParseObject known = conversation(sender, "cricket-scores", "u-7", "known");
        // The "known" row is both stored already and older than the clear date, so it must not be
        // passed on.
        Pridatec.getDB().getRepository(Message.class).insert(new Message(known.getObjectId()));
        conversation("someone-else", "cricket-scores", "u-8", "not mine");
        // The sleeps keep the clear date strictly between the older rows and the fresh one.
        Thread.sleep(50);
        Pridatec.setClearConvoDate(new DateTime());
        Thread.sleep(50);
        ParseObject fresh = conversation(sender, "cricket-scores", "u-7", "fresh");

        List<Intent> received = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerReceiver(recorder, new IntentFilter("received.message"));
        // One recorder for both actions keeps their order: the message at index 0 and the finish
        // at index 1.
        manager.registerReceiver(recorder, new IntentFilter("message.sync.finished"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // runRequestedSyncs reports how many syncs were asked for, and one is expected.
        assertEquals("the main screen asks for one sync", 1, runRequestedSyncs());

        assertEquals(2, received.size());
        Intent message = received.get(0);
        assertEquals(fresh.getObjectId(), message.getStringExtra("id"));
        assertEquals("fresh", new JSONObject(message.getStringExtra("message")).getString("text"));
        assertEquals("cricket-scores", message.getStringExtra("bot_token"));
        // Only "fresh" passes every check, so the count is 1.
        assertEquals(1, received.get(1).getIntExtra("number_of_messages_synced", 0));
        // The user id comes from the passed-on row's "to" field; the other sender's "u-8" must not
        // win.
        assertEquals("u-7", Pridatec.getUserId());
        assertNotNull("the main screen stored it", Pridatec.getDB().getRepository(Message.class)
                .find(org.dizitart.no2.objects.filters.ObjectFilters.eq("id", fresh.getObjectId())).firstOrDefault());
    }
}
