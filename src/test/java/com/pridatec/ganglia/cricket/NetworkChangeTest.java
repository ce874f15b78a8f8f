/*
 * Checks that a connectivity broadcast updates both Pridatec.isConnected and the open chat
 * fragment's isConnectedToNetwork. The network helper sets fake capabilities for the active
 * network on the shadow ConnectivityManager, broadcasts CONNECTIVITY_ACTION and idles the main
 * looper so the receivers have run before the asserts.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.fragments.SingleBotFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class NetworkChangeTest extends AppTestBase {

    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Capabilities with no transport stand for no network; adding the Wi-Fi transport stands
        // for a working one.
        if (up) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theConnectedFlagAndTheOpenChatFollowTheConnectivityBroadcast() {
        awaitStarted();
        Pridatec.mqttHelper = null; // a connecting MQTT client also sets the flag
        // The chat is opened after the MQTT helper is cleared, so only the broadcasts below can
        // change the flags.
        SingleBotActivity activity = ChatTest.openBot(ChatTest.catalogueBot());
        SingleBotFragment chat = ChatTest.chat(activity);

        network(false);
        assertFalse(Pridatec.isConnected());
        assertFalse(chat.isConnectedToNetwork);

        network(true);
        assertTrue(Pridatec.isConnected());
        assertTrue(chat.isConnectedToNetwork);
    }
}
