/*
 * Robolectric tests of removing a bot from the main screen, either by a confirmed long press on
 * its grid tile or by a local "bot.delete" broadcast. Removal needs a user id, which talkTo gets
 * by sending one message. A bot the user never talked to stays and brings an error dialog. With no
 * user id, nothing changes and no dialog shows.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.services.PridatecSendService;
import com.pridatec.android.sdk.views.BotGrid;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeleteBotTest extends AppTestBase {

    /**
     * First stored bot with this token, or null once it is gone.
     */
    private static Bot stored(String token) {
        return Pridatec.getDB().getRepository(Bot.class).find(ObjectFilters.eq("token", token)).firstOrDefault();
    }

    /** The user talks to the bot once, so the bot API knows the user has it. */
    private static void talkTo(String token) {
        // The stored display name is the token itself.
        storeBot(token, token);
        new PridatecSendService("first").execute("hello", "true", token, "");
        // Waits up to 10 seconds for the send's reply to set the user id.
        await("the user id from the send reply", 10000, () -> !Pridatec.getUserId().isEmpty());
    }

    @Test
    public void aLongPressConfirmedRemovesTheBotItsMessagesAndItsTile() {
        awaitStarted();
        talkTo("cricket-quiz");
        // A message for the bot, so the test can check that removal takes the bot's messages too.
        Message message = new Message("m1");
        message.setBotToken("cricket-quiz");
        Pridatec.getDB().getRepository(Message.class).insert(message);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        BotGrid grid = activity.findViewById(R.id.bot_grid);
        // getView(0, null, parent) builds a fresh tile for the first grid position; its long press
        // opens the confirmation dialog.
        grid.getAdapter().getView(0, null, new FrameLayout(activity)).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the bot removed", 10000, () -> stored("cricket-quiz") == null);
        // The grid is looked up again on each poll, and its adapter's count must fall to 1.
        await("the grid rebuilt", 5000, () -> ((BotGrid) activity.findViewById(R.id.bot_grid)).getAdapter().getCount() == 1);
        assertNull(Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.eq("botToken", "cricket-quiz")).firstOrDefault());
    }

    @Test
    public void aBotTheServerDoesNotRemoveStaysAndAnErrorIsShown() {
        awaitStarted();
        talkTo("cricket-quiz");
        // Stored only on the device: the user talked to cricket-quiz, not to this bot.
        storeBot("cricket-scores", "Cricket Scores");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears dialogs shown while the activity started, so the latest alert can only be the
        // error.
        ShadowAlertDialog.reset();

        requestDelete(activity, "cricket-scores");
        await("the error dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error Occured", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(stored("cricket-scores"));
    }

    @Test
    public void withoutAUserIdNothingIsRemoved() throws Exception {
        awaitStarted();
        storeBot("cricket-scores", "Cricket Scores");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.reset();

        requestDelete(activity, "cricket-scores");
        // Nothing can be awaited here, so a real half-second pause and a looper idle give any
        // background work its chance before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(stored("cricket-scores"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void requestDelete(MainActivity activity, String token) {
        Intent intent = new Intent("bot.delete");
        intent.putExtra("bot_token", token);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so the idle runs the receivers
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
