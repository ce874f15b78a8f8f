/*
 * Robolectric tests of MainActivity's bot screen. Stored bots show as BotGrid tiles, followed by
 * one add tile whose click starts BotListActivity. A launch "token" extra starts SingleBotActivity
 * once. Local "received.message" broadcasts are stored in the Message repository, or dropped. The
 * grid comes back after its fragment is detached and attached again. Each test calls awaitStarted
 * before touching Pridatec, and the receive helper at the end feeds messages in as bot
 * "cricket-scores".
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.views.BotGrid;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyBotsTest extends AppTestBase {

    @Test
    public void storedBotsShowAsTilesAndTheAddButtonOpensTheCatalogue() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        BotGrid grid = activity.findViewById(R.id.bot_grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bot_view).getVisibility());
        // One stored bot plus the add tile gives a count of 2, and the add tile is the item at
        // index 1.
        assertEquals(2, grid.getAdapter().getCount());
        assertNull("the last tile adds a bot", ((com.pridatec.android.sdk.models.Bot) grid.getAdapter().getItem(1)).getToken());

        // Robolectric only records started activities, so the catalogue launch is checked through
        // the shadow's queue, not by opening a screen.
        activity.findViewById(R.id.add_fab).performClick();
        assertEquals(BotListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaunchTokenOpensThatBotOnce() {
        awaitStarted();
        // A second launch: the first one opened the intro.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Takes the intro launch off the application's started-activity queue, so the next read
        // sees only what the token launch starts.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("token", "cricket-quiz")).setup();

        // The launch intent carries the bot under "token", but the started SingleBotActivity gets
        // it under "botToken".
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SingleBotActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("cricket-quiz", opened.getStringExtra("botToken"));

        // Pausing and resuming runs the lifecycle again; nothing new may start, so the token opens
        // the bot only once.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void incomingMessagesAreStoredOnceAndNotBeforeTheClearDate() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clear date is one hour back: "m-new", stamped now, falls after it, and "m-old",
        // stamped a day back, falls before it and must be dropped.
        Pridatec.setClearConvoDate(new DateTime().minusHours(1));

        receive(activity, "m-new", "{\"text\":\"Six!\"}", System.currentTimeMillis());
        // A second broadcast with the same id "m-new" must not replace the first, so the stored
        // text is still "Six!".
        receive(activity, "m-new", "{\"text\":\"Six again\"}", System.currentTimeMillis());
        receive(activity, "m-old", "{\"text\":\"Yesterday\"}", new DateTime().minusDays(1).getMillis());

        Message stored = Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.eq("id", "m-new")).firstOrDefault();
        assertNotNull(stored);
        assertEquals("Six!", stored.getText());
        // The author comes from the broadcast's "bot_token" extra, which receive always sets to
        // "cricket-scores".
        assertEquals("cricket-scores", stored.getAuthor().getId());
        assertNull(Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.eq("id", "m-old")).firstOrDefault());

        // A quick reply holding only a title is a message the test expects to fail parsing, so
        // nothing is stored under "m-bad".
        receive(activity, "m-bad", "{\"text\":\"Pick\",\"quick_replies\":[{\"title\":\"Yes\"}]}", System.currentTimeMillis());
        assertNull("a message that fails to parse is not stored",
                Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.eq("id", "m-bad")).firstOrDefault());
    }

    @Test
    public void aRecreatedViewShowsTheStoredBots() {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detach destroys the fragment's view and attach builds a new one; commitNow runs each
        // step at once, so getView below returns the rebuilt view.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();

        BotGrid grid = fragment.getView().findViewById(R.id.bot_grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.bot_view).getVisibility());
    }

    private static void receive(MainActivity activity, String id, String message, long createdAt) {
        Intent intent = new Intent("received.message");
        intent.putExtra("id", id);
        intent.putExtra("message", message);
        intent.putExtra("createdAt", createdAt);
        intent.putExtra("bot_token", "cricket-scores");
        // LocalBroadcastManager hands broadcasts to receivers through a main-looper handler, so
        // the looper must be idled before the caller checks the database.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
