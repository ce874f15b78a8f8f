/*
 * Robolectric tests of one bot's chat screen. The test opens a fixture bot in SingleBotActivity
 * through its "bot" intent extra and clicks get started. It then polls the chat fragment's adapter
 * until the bot's welcome appears, and checks what was stored. MessageViewsTest and MqttTest reuse
 * these static helpers.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.models.Message;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class ChatTest extends AppTestBase {

    /**
     * Fixture bot with status 1 and one postback menu option titled "Live matches". The
     * get-started test expects the answer's first quick reply to carry that same title.
     */
    static Bot catalogueBot() {
        Bot bot = new Bot();
        bot.setToken("cricket-scores");
        bot.setDisplayName("Cricket Scores");
        bot.setDescription("Live scores and match alerts.");
        bot.setStatus(1);
        Menu live = new Menu();
        live.setTitle("Live matches");
        live.setType("postback");
        live.setPayload("LIVE_MATCHES");
        bot.setMenuOptions(Arrays.asList(live));
        return bot;
    }

    /**
     * setup() drives the activity through create, start and resume, so its views and its chat
     * fragment exist when this returns.
     */
    static SingleBotActivity openBot(Bot bot) {
        Intent intent = new Intent(RuntimeEnvironment_app(), SingleBotActivity.class).putExtra("bot", bot);
        return Robolectric.buildActivity(SingleBotActivity.class, intent).setup().get();
    }

    private static android.app.Application RuntimeEnvironment_app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when no fragment sits in botChatFrame; a fragment of another type would fail
     * the cast.
     */
    static SingleBotFragment chat(SingleBotActivity activity) {
        return (SingleBotFragment) activity.getSupportFragmentManager().findFragmentById(R.id.botChatFrame);
    }

    /**
     * Every stored message whose botToken field equals the token, or an empty list when there are
     * none.
     */
    static List<Message> stored(String token) {
        return Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.eq("botToken", token)).toList();
    }

    /** Waits for the send's reply, lets its follow-up sync run, and waits for the bot's answer. */
    static Message awaitAnswer(SingleBotFragment chat, String text) {
        // The answer only shows after the send's reply and a follow-up sync. So each pass before
        // the 20-second wall-clock deadline lets one second of virtual main-looper time pass, runs
        // the syncs that were requested, then scans the list.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            runRequestedSyncs();
            for (int i = 0; i < chat.adapter.getItemCount(); i++) {
                Message m = chat.adapter.getItem(i);
                // The author check skips the user's own messages, so the sent "Get Started" can
                // never count as the answer.
                if (m.getText() != null && m.getText().contains(text) && !m.getAuthor().getId().equals(chat.senderId)) {
                    return m;
                }
            }
            try {
                // A short real sleep gives background network threads time to reply before the
                // next pass.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer containing " + text);
    }

    @Test
    public void getStartedSendsTheGreetingAndTheAnswerComesBackBySync() {
        awaitStarted();
        SingleBotActivity activity = openBot(catalogueBot());
        assertEquals("Cricket Scores", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.get_started).getVisibility());

        activity.findViewById(R.id.get_started).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SingleBotFragment chat = chat(activity);
        assertNotNull("the bot is stored once started", Pridatec.getDB().getRepository(Bot.class)
                .find(ObjectFilters.eq("token", "cricket-scores")).firstOrDefault());

        Message answer = awaitAnswer(chat, "Welcome to Cricket Scores");
        assertEquals("Live matches", answer.getQuick_replies().get(0).getTitle());
        assertTrue("the reply's user id is kept", !Pridatec.getUserId().isEmpty());
        // get() throws if no stored message has the text "Get Started". Status 1 is the sent
        // state, which MessageViewsTest shows as the check mark.
        Message sent = stored("cricket-scores").stream().filter(m -> "Get Started".equals(m.getText())).findFirst().get();
        assertEquals(1, sent.getStatus());
    }
}
