/*
 * One test of a first launch. After MainActivity starts, Pridatec holds the API token, MQTT URI,
 * base URL and Firebase sender id fetched at start, and a non-empty sender id. Parse queries run,
 * both repositories have their indices, and the open counter is 0. The screen shows the no-bot
 * view and hides the grid. The intro is started by the first MainActivity but not by a second one.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.parse.ParseQuery;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void startFetchesSettingsShowsTheEmptyGridAndOpensTheIntroOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitStarted();

        assertEquals("cricket-app", Pridatec.getApiToken());
        assertEquals("tcp://127.0.0.1:1883", Pridatec.getMqttServerUri());
        assertEquals("https://bots-api.example/v1/messages", Pridatec.getBaseUrl());
        assertEquals("100200300400", Pridatec.getFirebaseSenderId());
        assertFalse(Pridatec.getSenderId().isEmpty());
        // A count of zero for an unused clientId only shows that a Parse query completes; no row
        // is expected.
        assertTrue(ParseQuery.getQuery("Conversation").whereEqualTo("clientId", "nobody").count() == 0);
        assertTrue(Pridatec.getDB().getRepository(Message.class).hasIndex("botToken"));
        assertTrue(Pridatec.getDB().getRepository(Bot.class).hasIndex("token"));
        assertEquals(0, Pridatec.numberOfOpensThisSession());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_bot_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bot_view).getVisibility());

        assertEquals(IntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The second MainActivity starts nothing, so the intro opens only once.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
