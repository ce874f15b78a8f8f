/*
 * Robolectric tests of how each kind of bot message is drawn in the chat list and what its clicks
 * do. openChat opens the fixture bot and records every "send.message" and "message.share" local
 * broadcast into one list. show delivers a bot message the way sync does, waits for it at the top
 * of the list, and binds a fresh holder for it. Each click is checked through the last recorded
 * broadcast or through the next started web-view activity and its "url" extra. The message JSON
 * picks the view type and so the holder class each test casts to.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.holders.AttachmentViewHolder;
import com.pridatec.android.sdk.holders.GifViewHolder;
import com.pridatec.android.sdk.holders.TextViewHolder;
import com.pridatec.android.sdk.listeners.QuickReplyClickListener;
import com.pridatec.android.sdk.models.Message;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageViewsTest extends AppTestBase {

    /**
     * activity and chat are set by openChat, which each test calls first.
     */
    private SingleBotActivity activity;
    private SingleBotFragment chat;
    /**
     * Broadcasts from both recorded actions, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void openChat() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        activity = ChatTest.openBot(ChatTest.catalogueBot());
        chat = ChatTest.chat(activity);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One receiver serves both actions, so sends and shares land in the same list.
        LocalBroadcastManager.getInstance(activity).registerReceiver(recorder, new IntentFilter("send.message"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(recorder, new IntentFilter("message.share"));
        Pridatec.setConnected(true);
    }

    /** Delivers a bot message as sync does and returns the holder the list makes for it. */
    private com.stfalcon.chatkit.messages.MessageHolders.BaseMessageHolder<Message> show(String id, String json) {
        // Stamped with the current time, the new message is expected at position 0, the newest
        // place in the list; after c1 then c2, c2 is at 0 and c1 at 1.
        ChatHistoryTest.broadcast(ChatHistoryTest.incoming(id, "cricket-scores", json, System.currentTimeMillis()));
        await("the message in the list", 5000, () -> chat.adapter.getItemCount() > 0 && chat.adapter.getItem(0).getId().equals(id));
        return bind(0);
    }

    private Intent lastBroadcast() {
        // Recorded broadcasts arrive through the main looper, so it is idled first. With nothing
        // recorded, the get throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String nextActivityUrl() {
        // getNextStartedActivity takes the start off the shadow's queue, so each call checks a
        // different start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    @Test
    public void textButtonsPostBackOpenLinksAndSendTheChosenOptions() {
        openChat();
        // Four buttons: a postback, a multi-choice select with options x and y, a web link, and a
        // choice whose options carry their own titles and payloads.
        TextViewHolder holder = (TextViewHolder) show("t1", "{\"attachment\":{\"type\":\"template\",\"payload\":{\"text\":\"Choose\",\"buttons\":["
                + "{\"title\":\"Score\",\"type\":\"postback\",\"payload\":\"SCORE\"},"
                + "{\"title\":\"Many\",\"type\":\"select\",\"payload\":\"SEL_\",\"options\":[\"x\",\"y\"]},"
                + "{\"title\":\"Site\",\"type\":\"web_url\",\"url\":\"https://assets.example/site\"},"
                + "{\"title\":\"Pick\",\"type\":\"choice\",\"payload\":\"PICK_\",\"options\":[{\"title\":\"A\",\"payload\":\"a\"},{\"title\":\"B\",\"payload\":\"b\"}]}]}}}");
        assertEquals("Choose", holder.messageText.getText().toString());
        // One child view per button.
        assertEquals(4, holder.textButtonView.getChildCount());

        holder.textButtonView.getChildAt(0).performClick();
        assertEquals("SCORE", lastBroadcast().getStringExtra("payload"));
        // A postback sends its payload with action type "postback".
        assertEquals("postback", lastBroadcast().getStringExtra("action_type"));

        holder.textButtonView.getChildAt(1).performClick();
        AlertDialog select = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Ticking both options and confirming sends the button's payload prefix followed by the
        // chosen options joined by commas: "SEL_" with x and y gives "SEL_x,y".
        shadowOf(select).clickOnItem(0);
        shadowOf(select).clickOnItem(1);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SEL_x,y", lastBroadcast().getStringExtra("payload"));

        holder.textButtonView.getChildAt(2).performClick();
        // A web_url button opens its url in the web view rather than broadcasting.
        assertEquals("https://assets.example/site", nextActivityUrl());

        // The fourth button has two options: its dialog still opens.
        holder.textButtonView.getChildAt(3).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming without a pick sends the first option: prefix "PICK_" plus payload "a" gives
        // "PICK_a", and the option's title "A" goes as the text.
        assertEquals("PICK_a", lastBroadcast().getStringExtra("payload"));
        assertEquals("A", lastBroadcast().getStringExtra("text"));
    }

    @Test
    public void aTypedMessageShowsAtOnceAndItsStatusMarkFollowsTheSend() {
        openChat();
        chat.inputView.messageInput.setText("Who won?");
        chat.inputView.messageSendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The input empties on send, before any reply.
        assertEquals("the input is cleared", 0, chat.inputView.messageInput.getText().length());

        // The index is found again on each poll because answers landing on top shift positions.
        await("the typed message in the list", 5000, () -> typed() >= 0);
        await("the sent status", 10000, () -> chat.adapter.getItem(typed()).getStatus() == 1);
        // Status 1 is drawn in the time view as a check mark.
        assertEquals("\u2705\ufe0f", bind(typed()).time.getText().toString());
        // Only the adapter's item is changed here; a fresh bind reads status -1 and draws the
        // stopwatch mark, with no send involved.
        chat.adapter.getItem(typed()).setStatus(-1);
        assertEquals("\u23f1\ufe0f", bind(typed()).time.getText().toString());
    }

    /**
     * First list position whose text is "Who won?", or -1 while it is absent.
     */
    private int typed() {
        for (int i = 0; i < chat.adapter.getItemCount(); i++) {
            if ("Who won?".equals(chat.adapter.getItem(i).getText())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a holder for the item's view type and binds it outside any layout pass, so a test can
     * read its views straight away; any holder recycling is left to the test.
     */
    private com.stfalcon.chatkit.messages.MessageHolders.BaseMessageHolder<Message> bind(int position) {
        com.stfalcon.chatkit.messages.MessageHolders.BaseMessageHolder<Message> holder =
                chat.adapter.createViewHolder(chat.messagesList, chat.adapter.getItemViewType(position));
        chat.adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void cardsShowTheirElementsAndButtons() {
        openChat();
        // One element with a default web action and three buttons: a postback, a web link and an
        // element_share.
        AttachmentViewHolder holder = (AttachmentViewHolder) show("c1", "{\"attachment\":{\"type\":\"template\",\"payload\":{\"elements\":["
                + "{\"title\":\"Final\",\"subtitle\":\"Today\",\"default_action\":{\"type\":\"web_url\",\"url\":\"https://assets.example/final\"},\"buttons\":["
                + "{\"title\":\"Remind me\",\"type\":\"postback\",\"payload\":\"REMIND\"},"
                + "{\"title\":\"Tickets\",\"type\":\"web_url\",\"url\":\"https://assets.example/tickets\"},"
                + "{\"type\":\"element_share\"}]}]}}}");
        // Cards are added to the holder after binding, so the test waits for the single card.
        await("the card", 5000, () -> holder.messageView.getChildCount() == 1);
        ViewGroup card = (ViewGroup) holder.messageView.getChildAt(0);
        assertEquals("Final", ((TextView) card.findViewById(R.id.cardTitle)).getText().toString());
        assertEquals("Today", ((TextView) card.findViewById(R.id.cardSubTitle)).getText().toString());
        ViewGroup buttons = card.findViewById(R.id.cardViewList);
        assertEquals(3, buttons.getChildCount());
        // The share button has no title in the JSON and is drawn as "Share".
        assertEquals("Share", ((MaterialButton) buttons.getChildAt(2)).getText().toString());

        buttons.getChildAt(0).performClick();
        assertEquals("REMIND", lastBroadcast().getStringExtra("payload"));
        buttons.getChildAt(1).performClick();
        assertEquals("https://assets.example/tickets", nextActivityUrl());
        buttons.getChildAt(2).performClick();
        // Sharing broadcasts the card's default-action url, not a url of its own.
        assertEquals("https://assets.example/final", lastBroadcast().getStringExtra("url"));
        card.performClick();
        // Tapping the card body opens the same default url in the web view.
        assertEquals("https://assets.example/final", nextActivityUrl());
    }

    @Test
    public void aHolderRecycledWhileItsCardsInflateShowsOnlyTheNewMessagesCards() {
        openChat();
        // c1 has two cards and c2 one, so c2 sits at position 0 and c1 at 1.
        show("c1", "{\"attachment\":{\"type\":\"template\",\"payload\":{\"elements\":[{\"title\":\"One\",\"subtitle\":\"\"},{\"title\":\"Two\",\"subtitle\":\"\"}]}}}");
        show("c2", "{\"attachment\":{\"type\":\"template\",\"payload\":{\"elements\":[{\"title\":\"Three\",\"subtitle\":\"\"}]}}}");
        // One holder is bound to c1 and then rebound to c2 before c1's cards have finished
        // inflating.
        AttachmentViewHolder holder = (AttachmentViewHolder) chat.adapter.createViewHolder(chat.messagesList, chat.adapter.getItemViewType(1));
        chat.adapter.bindViewHolder(holder, 1);
        chat.adapter.bindViewHolder(holder, 0);

        // Cards inflate in order, so the old message's cards have arrived once the new one has.
        await("the new card", 5000, () -> cardTitles(holder).contains("Three"));
        // Exact equality: a leftover "One" or "Two" card from c1 would fail here.
        assertEquals(Arrays.asList("Three"), cardTitles(holder));
    }

    /**
     * Titles of the cards now in the holder, in child order.
     */
    private static List<String> cardTitles(AttachmentViewHolder holder) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < holder.messageView.getChildCount(); i++) {
            titles.add(((TextView) holder.messageView.getChildAt(i).findViewById(R.id.cardTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aGifMessageOpensItsImage() {
        openChat();
        // An image attachment whose url ends in .gif gets the GIF holder.
        GifViewHolder holder = (GifViewHolder) show("g1", "{\"attachment\":{\"type\":\"image\",\"payload\":{\"url\":\"https://assets.example/six.gif\"}}}");
        holder.itemView.performClick();
        assertEquals("https://assets.example/six.gif", nextActivityUrl());
    }

    @Test
    public void aQuickReplyWithoutPayloadLeavesTheMessageOut() {
        openChat();
        // A quick reply with a title but no payload.
        ChatHistoryTest.broadcast(ChatHistoryTest.incoming("bad", "cricket-scores",
                "{\"text\":\"Pick\",\"quick_replies\":[{\"title\":\"Yes\"}]}", System.currentTimeMillis()));
        // Nothing is awaited: once the posted delivery has run, the message must be neither listed
        // nor stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chat.adapter.getItemCount());
        assertTrue("nor stored", Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.eq("id", "bad")).toList().isEmpty());
    }

    @Test
    public void quickReplyTagsSendOpenOrShare() {
        openChat();
        MaterialButton button = new MaterialButton(activity);
        button.setText("Yes");
        // One button is reused; each case changes only its tag, whose prefix before the colon
        // picks the action.
        button.setOnClickListener(new QuickReplyClickListener(button));

        // "text:" broadcasts the rest of the tag as the payload, with action type "quick_reply".
        button.setTag("text:Y");
        button.performClick();
        assertEquals("Y", lastBroadcast().getStringExtra("payload"));
        assertEquals("quick_reply", lastBroadcast().getStringExtra("action_type"));

        // "url:" URL-decodes the rest, turning %3A into a colon and %2F into a slash, and opens it
        // in the web view.
        button.setTag("url:https%3A%2F%2Fassets.example%2Fq");
        button.performClick();
        assertEquals("https://assets.example/q", nextActivityUrl());

        // "share:" decodes the same way and broadcasts the result as the url to share.
        button.setTag("share:https%3A%2F%2Fassets.example%2Fs");
        button.performClick();
        assertEquals("https://assets.example/s", lastBroadcast().getStringExtra("url"));
        // The text send and the share were both recorded.
        assertTrue(broadcasts.size() >= 2);
    }
}
