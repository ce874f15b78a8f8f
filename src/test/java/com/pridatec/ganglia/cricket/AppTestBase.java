package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.services.PridatecSyncService;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/**
 * Tests run the app as it starts: Robolectric creates CricketApplication, whose onCreate calls
 * Pridatec.initialize against the servers that tools/servers.sh started on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    /**
     * Plays Android's part in binding Paho's MqttService, which Robolectric does not do by itself.
     */
    @Before
    public void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MqttService.class);
        mqttService = Robolectric.buildService(MqttService.class, intent).create();
        // Android would bind Paho's client to the service. Here the binder from onBind of the
        // created service is what bindService hands back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqttService.get().onBind(intent));
    }

    private ServiceController<MqttService> mqttService;

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the deadline, so one that already holds passes even with
        // a zero timeout.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs what is queued on the paused main looper, such as posted callbacks and local
            // broadcasts. The 20 ms sleep leaves background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the final successful check left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void awaitStarted() {
        await("the SDK settings from the bot API", 20000, Pridatec::isIntialized);
    }

    /** Plays Android's part for the services the app started: runs each sync it asked for. */
    public static int runRequestedSyncs() {
        int runs = 0;
        Intent intent;
        // Drains every started-service intent. Only PridatecSyncService runs, synchronously
        // through handleIntent, and other intents are consumed and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(PridatecSyncService.class.getName())) {
                Robolectric.buildIntentService(PridatecSyncService.class, intent).create().handleIntent();
                runs++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return runs;
    }

    /** The app's HTTP client, whose requests wait until the latch opens. */
    public static OkHttpClient heldUntil(CountDownLatch latch) {
        // The built client keeps the app client's settings. The added interceptor blocks the
        // thread making each request, until countDown.
        return Pridatec.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Interruption becomes an IOException, so the call fails like a network error.
                throw new java.io.IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();
    }

    /** A bot as the catalogue gives it, stored as the app stores the bots the user talks to. */
    public static Bot storeBot(String token, String displayName) {
        Bot bot = new Bot();
        bot.setToken(token);
        bot.setDisplayName(displayName);
        // Status 1 is an active bot; the catalogue leaves status-0 bots out.
        bot.setStatus(1);
        Pridatec.getDB().getRepository(Bot.class).insert(bot);
        return bot;
    }

    /** The SDK keeps its state in static fields: each test starts the app afresh. */
    @After
    public void resetSdk() {
        mqttService.destroy(); // closes this test's MQTT connections
        // Closed only when still open, then nulled so the next test's initialize opens the
        // database anew.
        if (Pridatec.database != null && !Pridatec.database.isClosed()) {
            Pridatec.database.close();
        }
        Pridatec.database = null;
        Pridatec.mInstance = null;
        Pridatec.sharedPreferences = null;
        Pridatec.firebaseApp = null;
        Pridatec.mqttHelper = null;
        Pridatec.intialized = false;
        Pridatec.activityVisible = false;
        MqttHelper.mqttAndroidClient = null;
        RetrofitInstance.retrofit = null;
        BotListService.stop();
        // FirebaseApp keeps its apps statically; clearing them lets the next initialize register
        // again.
        FirebaseApp.clearInstancesForTest();
        try {
            // The broadcast managers are process-wide singletons: drop the screens' receivers too.
            for (Class<?> manager : new Class<?>[]{LocalBroadcastManager.class,
                    android.support.v4.content.LocalBroadcastManager.class}) {
                // Both managers hold their singleton in a static mInstance. Nulling it makes
                // getInstance build a fresh one with no receivers.
                java.lang.reflect.Field instance = manager.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
