package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.network.RetrofitInstance;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.function.BooleanSupplier;

/**
 * Tests run the app as it starts: Robolectric creates CricketApplication, whose onCreate calls
 * Pridatec.initialize against the servers that tools/servers.sh started on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void awaitStarted() {
        await("the SDK settings from the bot API", 20000, Pridatec::isIntialized);
    }

    /** The SDK keeps its state in static fields: each test starts the app afresh. */
    @After
    public void resetSdk() {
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
        FirebaseApp.clearInstancesForTest();
    }
}
