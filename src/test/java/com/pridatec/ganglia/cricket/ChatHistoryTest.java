/*
 * Tests the chat fragment of the scores bot against stored and incoming messages. It covers paging
 * 20 at a time, newest first, and marking messages read. It also covers clearing the chat,
 * dropping the messages of a bot that is not stored, and status updates. Further tests check that
 * a known id is not stored twice, quick replies and typing state, and messages for another bot.
 * The last test covers sharing and the Hi button. The helpers build messages, and
 * "received.message" intents with the extras the chat reads, and deliver local broadcasts at once.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

public class ChatHistoryTest extends AppTestBase {

    /**
     * The author id decides who wrote the message: the bot's token for the bot, or the SDK's
     * sender id for the user.
     */
    static Message message(String id, String token, String authorId, String text, long createdAt, boolean unread) {
        Message message = new Message(id);
        message.setBotToken(token);
        message.setText(text);
        message.setCreatedAt(new Date(createdAt));
        message.setUnread(unread);
        Author author = new Author();
        author.setId(authorId);
        message.setAuthor(author);
        return message;
    }

    /** Stores count messages from the bot, one a minute back from now, newest "n0". */
    static void storeHistory(int count, String idPrefix, boolean unread) {
        // Message i is i minutes old: with count 3, n0 is at now, n1 one minute back and n2 two
        // minutes back. The index order is therefore the newest-first order.
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            Pridatec.getDB().getRepository(Message.class).insert(message(idPrefix + i, "cricket-scores", "cricket-scores", "n" + i, now - i * 60000L, unread));
        }
    }

    /**
     * Idling runs the receivers at once, because the looper is paused.
     */
    static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the intent of a message that has arrived: id, bot token, message JSON, and creation
     * time in milliseconds.
     */
    static Intent incoming(String id, String token, String json, long createdAt) {
        return new Intent("received.message").putExtra("id", id).putExtra("bot_token", token)
                .putExtra("message", json).putExtra("createdAt", createdAt);
    }

    @Test
    public void historyLoadsTwentyNewestFirstMarksThemReadAndLoadsMorePagesBack() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        storeHistory(25, "h", true);
        SingleBotFragment chat = ChatTest.chat(ChatTest.openBot(ChatTest.catalogueBot()));

        // The first page holds the 20 newest of the 25 messages.
        assertEquals(20, chat.adapter.getItemCount());
        assertEquals("n0", chat.adapter.getItem(0).getText());
        assertEquals("n19", chat.adapter.getItem(19).getText());
        // Opening the chat marks every stored message read, including the 5 not yet shown.
        assertTrue(ChatTest.stored("cricket-scores").stream().noneMatch(Message::isUnread));

        // Page 2 adds the last 5 messages, bringing the total to 25.
        chat.onLoadMore(2, 25);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, chat.adapter.getItemCount());
        assertEquals("n24", chat.adapter.getItem(24).getText());
    }

    @Test
    public void afterAPauseMorePagesContinueWhereTheListEnds() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        storeHistory(45, "p", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleBotActivity.class).putExtra("bot", ChatTest.catalogueBot());
        ActivityController<SingleBotActivity> controller = Robolectric.buildActivity(SingleBotActivity.class, intent).setup();
        SingleBotFragment chat = ChatTest.chat(controller.get());
        // With 45 stored, page 2 brings the list to 40.
        chat.onLoadMore(2, 21);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, chat.adapter.getItemCount());

        // A pause and resume must not restart paging; page 3 then adds the last 5, ending at n44.
        controller.pause().resume();
        chat.onLoadMore(3, 41);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45, chat.adapter.getItemCount());
        assertEquals("n44", chat.adapter.getItem(44).getText());
    }

    @Test
    public void clearingEmptiesTheChatAndKeepsOlderMessagesOut() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        long now = System.currentTimeMillis();
        Pridatec.getDB().getRepository(Message.class).insert(message("old", "cricket-scores", "cricket-scores", "old", now - 60000, false));
        SingleBotActivity activity = ChatTest.openBot(ChatTest.catalogueBot());
        SingleBotFragment chat = ChatTest.chat(activity);
        assertEquals(1, chat.adapter.getItemCount());

        // Clearing deletes in the background and records a clear date, so the test waits for both.
        activity.clearMessages();
        shadowOf(Looper.getMainLooper()).idle();
        await("the stored messages removed", 5000, () -> ChatTest.stored("cricket-scores").isEmpty() && Pridatec.getClearConvoDate() != null);
        assertEquals(0, chat.adapter.getItemCount());

        // This message is 30 seconds old, older than the clear date, so it is dropped; the next
        // one is dated in the future and is kept.
        broadcast(incoming("before", "cricket-scores", "{\"text\":\"before\"}", now - 30000));
        broadcast(incoming("after", "cricket-scores", "{\"text\":\"after\"}", System.currentTimeMillis() + 1000));
        assertEquals(1, ChatTest.stored("cricket-scores").size());
        await("the new message shown", 5000, () -> chat.adapter.getItemCount() == 1);
        assertEquals("after", chat.adapter.getItem(0).getText());
    }

    @Test
    public void theMessagesOfABotThatIsGoneAreRemoved() {
        awaitStarted();
        // No bot with this token is stored, and opening its chat removes its messages.
        Pridatec.getDB().getRepository(Message.class).insert(message("gone", "cricket-scores", "cricket-scores", "left over", System.currentTimeMillis(), false));
        ChatTest.openBot(ChatTest.catalogueBot());
        assertTrue(ChatTest.stored("cricket-scores").isEmpty());
    }

    @Test
    public void statusOnlyMovesForwardAndIsMinusOneOffline() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        // The user's own message, the kind that status updates apply to.
        Pridatec.getDB().getRepository(Message.class).insert(message("s1", "cricket-scores", Pridatec.getSenderId(), "mine", System.currentTimeMillis(), false));
        SingleBotFragment chat = ChatTest.chat(ChatTest.openBot(ChatTest.catalogueBot()));
        chat.isConnectedToNetwork = true;

        broadcast(new Intent("message.status").putExtra("id", "s1").putExtra("status", 1));
        // Status 0 after 1 is ignored, because a status never moves backwards.
        broadcast(new Intent("message.status").putExtra("id", "s1").putExtra("status", 0));
        assertEquals(1, ChatTest.stored("cricket-scores").get(0).getStatus());

        chat.isConnectedToNetwork = false;
        // While offline, any status update sets -1.
        broadcast(new Intent("message.status").putExtra("id", "s1").putExtra("status", 1));
        assertEquals(-1, ChatTest.stored("cricket-scores").get(0).getStatus());
    }

    @Test
    public void aKnownIdIsNotStoredTwiceAndQuickRepliesFillTheFooter() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        SingleBotFragment chat = ChatTest.chat(ChatTest.openBot(ChatTest.catalogueBot()));
        String json = "{\"text\":\"Pick one\",\"quick_replies\":[{\"title\":\"Yes\",\"payload\":\"Y\"},{\"title\":\"No\",\"payload\":\"N\"}]}";

        broadcast(incoming("q1", "cricket-scores", json, System.currentTimeMillis()));
        // The same id again is ignored, so the first text stays.
        broadcast(incoming("q1", "cricket-scores", "{\"text\":\"changed\"}", System.currentTimeMillis()));
        assertEquals(1, ChatTest.stored("cricket-scores").size());
        assertEquals("Pick one", ChatTest.stored("cricket-scores").get(0).getText());
        await("the quick replies", 5000, () -> chat.footerQuickReplyView.getVisibility() == View.VISIBLE);
        assertEquals(2, chat.footerQuickReplyView.getChildCount());
        // A footer button is tagged "text:" followed by its payload.
        assertEquals("text:Y", chat.footerQuickReplyView.getChildAt(0).getTag());

        // A sender action "typing_off" hides the typing indicator.
        broadcast(new Intent("received.message").putExtra("bot_token", "cricket-scores").putExtra("sender_action", "typing_off"));
        assertEquals(View.GONE, chat.typingLayout.getVisibility());
    }

    @Test
    public void anotherBotsMessageIsStoredUnreadAndNoticed() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        com.pridatec.android.sdk.models.Bot quiz = storeBot("cricket-quiz", "Cricket Quiz");
        quiz.setImageUrl("android.resource://com.pridatec.ganglia.cricket.release/drawable/ic_win");
        Pridatec.getDB().getRepository(com.pridatec.android.sdk.models.Bot.class).update(org.dizitart.no2.objects.filters.ObjectFilters.eq("token", "cricket-quiz"), quiz);
        SingleBotFragment chat = ChatTest.chat(ChatTest.openBot(ChatTest.catalogueBot()));

        // A message for a bot other than the open one is stored unread, stays out of this chat,
        // and raises an in-app notice.
        broadcast(incoming("o1", "cricket-quiz", "{\"text\":\"Quiz time\"}", System.currentTimeMillis()));
        assertTrue(ChatTest.stored("cricket-quiz").get(0).isUnread());
        assertEquals(0, chat.adapter.getItemCount());
        await("the in-app notice", 10000, com.tapadoo.alerter.Alerter::isShowing);
    }

    @Test
    public void shareAndHiButtonSendTheirIntents() {
        awaitStarted();
        SingleBotActivity activity = ChatTest.openBot(ChatTest.catalogueBot());
        SingleBotFragment chat = ChatTest.chat(activity);

        // A share request opens a chooser whose inner intent carries the URL as its text.
        broadcast(new Intent("message.share").putExtra("url", "https://assets.example/card"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://assets.example/card", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Pridatec.setConnected(true);
        // The Hi button sends "Hi", which is stored as already read.
        chat.hiButtonView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Message hi = ChatTest.stored("cricket-scores").stream().filter(m -> "Hi".equals(m.getText())).findFirst().orElse(null);
        assertNotNull(hi);
        assertFalse(hi.isUnread());
    }
}
