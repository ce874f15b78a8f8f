/*
 * Tests SingleBotActivity, the chat screen of one bot. It covers where the screen gets its bot: a
 * stored bot comes from the database, and an unknown token is fetched from the bot API, even while
 * the screen is stopped. It also checks that a recreated screen holds one chat fragment, and how
 * menu entries, the location permission request and the sign-in gate behave. Each test first waits
 * for the SDK to load its settings.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BotScreenTest extends AppTestBase {

    /**
     * Passes only a token, and setup runs the screen through create, start and resume.
     */
    private static SingleBotActivity openByToken(String token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleBotActivity.class).putExtra("botToken", token);
        return Robolectric.buildActivity(SingleBotActivity.class, intent).setup().get();
    }

    @Test
    public void aStoredBotOpensFromTheDatabaseAndAnUnknownOneFromTheBotApi() {
        awaitStarted();
        // A stored bot is used as it is, so the title is the stored display name.
        storeBot("cricket-quiz", "Quiz (stored)");
        assertEquals("Quiz (stored)", openByToken("cricket-quiz").getSupportActionBar().getTitle());

        // A token missing from the database makes the screen fetch the bot, and bot stays null
        // until the response has been handled.
        SingleBotActivity fetched = openByToken("cricket-scores");
        await("bots/details", 10000, () -> fetched.bot != null);
        assertEquals("Cricket Scores", fetched.getSupportActionBar().getTitle());
        assertEquals("LIVE_MATCHES", fetched.bot.getMenuOptions().get(0).getPayload());
    }

    @Test
    public void aStoredBotKeepsItsNameAndHasNoDescriptionWhenItHadNone() {
        awaitStarted();
        Bot quiz = new Bot();
        quiz.setToken("cricket-quiz");
        quiz.setName("quiz");
        quiz.setStatus(1);
        Pridatec.getDB().getRepository(Bot.class).insert(quiz);

        SingleBotActivity activity = openByToken("cricket-quiz");
        // The stored name is kept, and no description is filled in from elsewhere.
        assertEquals("quiz", activity.bot.getName());
        assertNull(activity.bot.getDescription());
    }

    @Test
    public void aBotThatArrivesAfterTheScreenWasLeftShowsItsChatOnReturn() {
        awaitStarted();
        // Opened only after the screen is stopped, so the bot details arrive while it is in the
        // background.
        CountDownLatch left = new CountDownLatch(1);
        // Every API request now waits on the latch; resetSdk sets the Retrofit field back to null
        // after the test.
        RetrofitInstance.retrofit = RetrofitInstance.getRetrofitInstance().newBuilder().client(heldUntil(left)).build();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleBotActivity.class).putExtra("botToken", "cricket-scores");
        // The screen goes all the way to stopped, with saved state, before any response.
        ActivityController<SingleBotActivity> controller = Robolectric.buildActivity(SingleBotActivity.class, intent)
                .create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        left.countDown();
        await("bots/details", 10000, () -> controller.get().bot != null);

        // Coming back to the screen must show the chat for the bot that arrived while it was
        // stopped.
        controller.restart().start().resume();
        assertNotNull(ChatTest.chat(controller.get()));
    }

    @Test
    public void aRecreatedScreenHoldsOneChat() {
        awaitStarted();
        // Passes the whole catalogue bot as the "bot" extra instead of a token.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleBotActivity.class).putExtra("bot", ChatTest.catalogueBot());
        ActivityController<SingleBotActivity> controller = Robolectric.buildActivity(SingleBotActivity.class, intent).setup();
        // recreate destroys the screen and builds it again from saved state; counting the
        // fragments in botChatFrame catches a chat added on top of the restored one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getId() == R.id.botChatFrame).count());
    }

    @Test
    public void menuEntriesSendAPostbackOrOpenTheirUrl() {
        awaitStarted();
        SingleBotActivity activity = ChatTest.openBot(ChatTest.catalogueBot());
        Menu site = new Menu();
        site.setTitle("Website");
        site.setType("web_url");
        site.setUrl("https://assets.example/scores");
        // The menu becomes the catalogue's postback entry followed by a web_url entry.
        activity.bot.setMenuOptions(new ArrayList<>(Arrays.asList(activity.bot.getMenuOptions().get(0), site)));
        activity.started = true;
        // A real Menu object that onCreateOptionsMenu can fill.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Live matches", menu.getItem(0).getTitle());

        List<Intent> sent = new ArrayList<>();
        // Records each local "send.message" broadcast that the menu sends.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                sent.add(intent);
            }
        }, new android.content.IntentFilter("send.message"));
        // Item id 0 is the first menu entry, so it should send its payload as a postback.
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        // The paused looper holds the local broadcast until idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LIVE_MATCHES", sent.get(0).getStringExtra("payload"));
        assertEquals("postback", sent.get(0).getStringExtra("action_type"));

        // Item id 1 is the web entry, which opens the web view activity with the URL as the "url"
        // extra.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://assets.example/scores", web.getStringExtra("url"));

        // The notification settings item starts the system's notification settings screen for a
        // result.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.notification_settings));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
    }

    @Test
    public void locationIsAskedForWhenNoPermissionIsHeld() {
        awaitStarted();
        SingleBotActivity activity = ChatTest.openBot(ChatTest.catalogueBot());
        // Without any location permission, opening the screen asks for both fine and coarse
        // location with request code 1000.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
    }

    @Test
    public void withAPermissionLocationIsReadAndNoneArrivesWithoutPlayServices() {
        awaitStarted();
        // Holding the coarse permission alone is enough for the screen to ask for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SingleBotActivity activity = ChatTest.openBot(ChatTest.catalogueBot());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        // The latitude stays 0.0 because no location ever arrives in this environment.
        assertEquals(0.0, Pridatec.getLatitude(), 0);
    }

    @Test
    public void withoutAnonymousLoginAStartedBotShowsTheSignInButton() {
        awaitStarted();
        // With anonymous login off, a started bot shows the sign-in button and hides the chat
        // frame.
        Pridatec.setAllowAnonymousLogin(false);
        storeBot("cricket-scores", "Cricket Scores");
        SingleBotActivity activity = openByToken("cricket-scores");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.botChatFrame).getVisibility());
        assertNotNull(activity.getSupportActionBar().getSubtitle());
    }
}
