/*
 * Robolectric test of a chat over MQTT. A fresh MQTT helper is installed and the chat waits for
 * the connection. A typed message's answer must then arrive through the MQTT notice with no sync
 * service started. A later sync must set the user id, and closing the activity must drop the
 * connection.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.models.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class MqttTest extends AppTestBase {

    @Test
    public void aChatSendsOverMqttGetsTheNoticeAndDisconnectsWhenClosed() {
        awaitStarted();
        // The MQTT client is made at start from the stored server URI, which the first start
        // fetches after it: this is the next start's client.
        MqttHelper.mqttAndroidClient = null;
        // The static client is emptied first, so the helper installed here is not left with an
        // earlier one.
        Pridatec.mqttHelper = new MqttHelper(RuntimeEnvironment.getApplication());
        storeBot("cricket-quiz", "Cricket Quiz");
        com.pridatec.android.sdk.models.Bot quiz = ChatTest.catalogueBot();
        // The fixture bot with token and display name changed to match the bot just stored.
        quiz.setToken("cricket-quiz");
        quiz.setDisplayName("Cricket Quiz");
        ActivityController<SingleBotActivity> controller = Robolectric.buildActivity(SingleBotActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SingleBotActivity.class).putExtra("bot", quiz)).setup();
        SingleBotFragment chat = ChatTest.chat(controller.get());
        await("the MQTT connection", 10000, () -> Pridatec.getMqttHelper().isConnected());
        // Clears earlier service starts, so the check after the answer sees only starts made from
        // here on.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        chat.inputView.messageInput.setText("Who bowls next?");
        chat.inputView.messageSendButton.performClick();
        // Two items: the typed message and the answer.
        await("the answer from the MQTT notice", 15000, () -> chat.adapter.getItemCount() == 2);
        Message answer = chat.adapter.getItem(0);
        // The answer names the bot and counts the words sent: "Who", "bowls" and "next?" make 3.
        assertEquals("Cricket Quiz heard \"Who bowls next?\" (3 words).", answer.getText());
        // No service started since the clear means the answer came without a sync.
        assertEquals("no sync ran", null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Six seconds of virtual time let delayed sync requests fall due, and runRequestedSyncs
        // then runs them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        runRequestedSyncs();
        assertFalse("the user id comes from the synced answer", Pridatec.getUserId().isEmpty());
        // Closing the activity is what must end the MQTT connection.
        controller.pause().stop().destroy();
        await("the disconnect", 10000, () -> {
            try {
                return !Pridatec.getMqttHelper().isConnected();
            } catch (IllegalArgumentException dropped) {
                return true; // Paho's service forgets a connection once it is disconnected
            }
        });
    }
}
