/*
 * Tests the bot catalogue: BotListActivity, its BotListFragment and their list adapter. The list
 * comes from the bot API with inactive bots left out. Stored bots show while the fetch is still
 * held back. The tests check how "bot.list.received" payloads are parsed, or turned into an error
 * message. They also check the list is fetched again when the network returns and is redrawn after
 * a message sync. The last test checks that an incoming message that fails to parse is never
 * stored.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotListAdapter;
import com.pridatec.android.sdk.fragments.BotListFragment;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.services.BotListService;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;

public class CatalogueTest extends AppTestBase {

    /**
     * The SDK has to finish loading its settings before the screen is created.
     */
    private BotListActivity openCatalogue() {
        awaitStarted();
        return Robolectric.buildActivity(BotListActivity.class).setup().get();
    }

    /**
     * Looked up again on each call, because a recreated fragment view has its own RecyclerView.
     */
    private static BotListAdapter adapter(BotListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.bot_list_recycler);
        return (BotListAdapter) list.getAdapter();
    }

    @Test
    public void theCatalogueShowsActiveBotsWithTheirMenusAndATapOpensTheChat() {
        BotListActivity activity = openCatalogue();
        await("the catalogue", 10000, () -> adapter(activity).getItemCount() > 0);

        BotListAdapter adapter = adapter(activity);
        // A bot with status 0 is dropped, which leaves two.
        assertEquals("the inactive bot is left out", 2, adapter.getItemCount());
        Bot scores = adapter.bots.get(0);
        assertEquals("Cricket Scores", scores.getDisplayName());
        assertEquals(2, scores.getMenuOptions().size());
        assertEquals("LIVE_MATCHES", scores.getMenuOptions().get(0).getPayload());
        assertEquals("https://assets.example/scores", scores.getMenuOptions().get(1).getUrl());

        RecyclerView list = activity.findViewById(R.id.bot_list_recycler);
        // A RecyclerView creates its row views only during layout; without it getChildAt would
        // find no rows. 480×800 is just a size large enough for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 1 is the second bot, the quiz bot.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleBotActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("cricket-quiz", ((Bot) opened.getSerializableExtra("bot")).getToken());
    }

    @Test
    public void storedBotsShowAtOnceBeforeTheListArrives() throws Exception {
        awaitStarted();
        storeBot("my-bot", "My Bot");
        CountDownLatch fetched = new CountDownLatch(1);
        // The catalogue fetch now waits on the latch, so only the stored bot can show; the finally
        // block releases the fetch and restores the default client for the later tests.
        BotListService.client = heldUntil(fetched);
        try {
            BotListActivity activity = Robolectric.buildActivity(BotListActivity.class).setup().get();
            assertEquals(1, adapter(activity).getItemCount());
            assertEquals("My Bot", adapter(activity).bots.get(0).getDisplayName());
        } finally {
            fetched.countDown();
            BotListService.client = null;
        }
    }

    @Test
    public void aServerErrorMessageIsShownAndEntriesAfterABadOneAreNotParsed() {
        BotListActivity activity = openCatalogue();
        await("the catalogue", 10000, () -> adapter(activity).getItemCount() > 0);
        BotListFragment fragment = (BotListFragment) activity.getSupportFragmentManager().getFragments().get(0);

        // Emptied so the delivered payload alone decides what the list holds.
        fragment._botList.clear();
        // Bot "a" has one menu entry without a type and one complete entry; bot "b" has neither a
        // name nor a status.
        deliver(activity, "[{\"token\":\"a\",\"displayName\":\"A\",\"name\":\"a\",\"status\":1,"
                + "\"menu\":[{\"title\":\"no type\"},{\"title\":\"Go\",\"type\":\"postback\",\"payload\":\"GO\"}]},"
                + "{\"token\":\"b\",\"displayName\":\"B\"}]");
        // Parsing stops at "b", so only "a" is kept.
        assertEquals("a bot without name or status ends the parse", 1, fragment._botList.size());
        assertEquals("menu entries need a title and a type", 1, fragment._botList.get(0).getMenuOptions().size());

        fragment._botList.clear();
        // An object with "message", instead of an array, is shown as an error text.
        deliver(activity, "{\"message\":\"Service unavailable\"}");
        TextView message = activity.findViewById(R.id.messageTextView);
        assertEquals("Service unavailable", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void theListIsFetchedAgainWhenTheNetworkComesBack() {
        BotListActivity activity = openCatalogue();
        // Waits until the first fetch has ended, so it cannot refill the list cleared below.
        await("the catalogue", 10000, () -> !BotListService.isRunning());
        BotListFragment fragment = (BotListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        fragment._botList.clear();

        // Going offline leaves the list alone, and coming back online starts a new fetch.
        fragment.onNetworkChanged(false);
        assertTrue(fragment._botList.isEmpty());
        fragment.onNetworkChanged(true);
        await("the catalogue again", 10000, () -> fragment._botList.size() == 2);
        assertNull(fragment._botList.stream().filter(b -> b.getStatus() == 0).findFirst().orElse(null));
    }

    @Test
    public void theListRedrawsInARecreatedViewAndAfterASync() {
        BotListActivity activity = openCatalogue();
        await("the catalogue", 10000, () -> adapter(activity).getItemCount() > 0);
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        // Detaching and attaching again destroys and rebuilds the fragment's view; commitNow
        // applies each step at once.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.bot_list_recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        AtomicInteger redraws = new AtomicInteger();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws.incrementAndGet();
            }
        });
        // A finished message sync should cause exactly one whole-list change, which onChanged
        // counts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("message.sync.finished"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, redraws.get());
    }

    @Test
    public void aMessageThatFailsToParseIsNotStored() {
        BotListActivity activity = openCatalogue();
        storeBot("cricket-scores", "Cricket Scores");
        // A quick reply without a payload makes the message fail to parse.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(ChatHistoryTest.incoming("bad", "cricket-scores",
                "{\"text\":\"Pick\",\"quick_replies\":[{\"title\":\"Yes\"}]}", System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // firstOrDefault gives null when no stored message has the id "bad".
        assertNull(Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.eq("id", "bad")).firstOrDefault());
    }

    /**
     * Sends a catalogue JSON string as a "bot.list.received" broadcast, and idles the main looper
     * so the receivers run before the caller asserts.
     */
    private static void deliver(BotListActivity activity, String bots) {
        Intent intent = new Intent("bot.list.received");
        intent.putExtra("bots", bots);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
