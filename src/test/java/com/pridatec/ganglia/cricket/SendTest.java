/*
 * Tests PridatecSendService.execute. The first test serves the base URL from a local HttpServer,
 * records the api_token header and body, and replies with a user id. It then checks that the
 * body's "raw" field is a JWT signed with the bot token, whose subject holds the messaging JSON.
 * The second test checks that a refused message shows the server's words in the chat and stays
 * unsent (status 0). The third checks that a failed send broadcasts "message.sync" with a retry
 * count of 5.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.services.PridatecSendService;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SendTest extends AppTestBase {

    @Test
    public void theMessageIsSignedWithTheBotTokenAndTheReplysUserIdIsKept() throws Exception {
        awaitStarted();
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<String> apiToken = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/send", exchange -> {
            apiToken.set(exchange.getRequestHeaders().getFirst("api_token"));
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The await below passes only once the service has stored this reply's user id "u-42".
            byte[] reply = "{\"userId\":\"u-42\",\"status\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            Pridatec.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/send");
            Pridatec.setLatitude(12.5);
            Pridatec.setLongitude(77.25);
            // "Hello", the bot token "cricket-quiz" and "postback" all reappear in the asserts
            // below; the bot token serves both as the api_token header and as the signing key.
            new PridatecSendService("m1").execute("Hello", "false", "cricket-quiz", "postback");
            await("the reply's user id", 10000, () -> Pridatec.getUserId().equals("u-42"));
        } finally {
            // Stopping in finally frees the port even when the await times out.
            server.stop(0);
        }

        assertEquals("cricket-quiz", apiToken.get());
        String raw = new JSONObject(body.get()).getString("raw");
        // Verifying with another key must throw SignatureException, which shows the signature uses
        // the UTF-8 bytes of the bot token.
        assertThrows(SignatureException.class, () -> Jwts.parser().setSigningKey("another-bot".getBytes(StandardCharsets.UTF_8)).parseClaimsJws(raw));
        String subject = Jwts.parser().setSigningKey("cricket-quiz".getBytes(StandardCharsets.UTF_8)).parseClaimsJws(raw).getBody().getSubject();
        JSONObject messaging = new JSONObject(subject).getJSONArray("messaging").getJSONObject(0);
        assertEquals("Hello", messaging.getJSONObject("message_data").getString("text"));
        assertEquals("postback", messaging.getJSONObject("message_data").getString("action_type"));
        assertEquals(Pridatec.getSenderId(), messaging.getString("sender"));
        assertFalse(messaging.getBoolean("silent"));
        assertEquals("pridatec.sdk", messaging.getString("client"));
        assertEquals("0.782", messaging.getString("version"));
        JSONObject user = messaging.getJSONObject("user");
        // The email is the sender id plus a fixed domain, and geo "ll" holds [latitude, longitude]
        // = [12.5, 77.25] from the setters above.
        assertEquals(Pridatec.getSenderId() + "@chatbridge.example", user.getString("email"));
        assertEquals(12.5, user.getJSONObject("geo").getJSONArray("ll").getDouble(0), 0);
        assertEquals(77.25, user.getJSONObject("geo").getJSONArray("ll").getDouble(1), 0);
        assertEquals(Pridatec.getSenderId(), user.getString("_uniqueId"));
    }

    @Test
    public void aRefusedMessageShowsTheServersWordsInTheChat() {
        awaitStarted();
        Pridatec.mqttHelper = null; // over HTTP, whose reply carries the refusal
        Bot unknown = ChatTest.catalogueBot();
        // A catalogue bot is given a token the server refuses; storing it under that token lets
        // the chat open it.
        unknown.setToken("not-a-bot");
        storeBot("not-a-bot", "Not a bot");
        SingleBotFragment chat = ChatTest.chat(ChatTest.openBot(unknown));

        chat.inputView.messageInput.setText("Anyone?");
        chat.inputView.messageSendButton.performClick();
        // Two items means the sent message and the refusal; item 0 holds the refusal text.
        await("the refusal in the chat", 10000, () -> chat.adapter.getItemCount() == 2);
        assertEquals("The message could not be verified.", chat.adapter.getItem(0).getText());
        // Idling one more second lets any delayed status change run before the test checks that
        // the status is still 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the refused message is not marked sent", 0,
                ChatTest.stored("not-a-bot").stream().filter(m -> "Anyone?".equals(m.getText())).findFirst().get().getStatus());
    }

    @Test
    public void aSendThatFailsStillAsksForASync() throws Exception {
        awaitStarted();
        Pridatec.setConnected(true);
        List<Intent> syncs = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add(intent);
            }
        }, new IntentFilter("message.sync"));

        new PridatecSendService("m2").execute("Hello"); // no bot token: nothing to sign with
        // Advances the main looper one second at a time and sleeps 50 ms to let background work
        // finish, for up to 10 seconds; if no sync arrives, get(0) throws and the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (syncs.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // The default of 0 makes a missing "retry" extra fail the assert.
        assertEquals(5, syncs.get(0).getIntExtra("retry", 0));
    }
}
