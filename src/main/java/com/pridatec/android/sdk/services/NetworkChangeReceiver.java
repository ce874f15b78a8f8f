package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;

/**
 * Passes connectivity changes on to the static listener and updates Pridatec's connected flag.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkChangeReciever";

    public static NetworkChangeListener networkChangeListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.w(TAG, "Network Changed");

        // With no listener registered, the connected flag is not updated either.
        if(networkChangeListener != null) {
            LogUtils.d(TAG, "Sending message through listener...");

            boolean connected = NetworkCheckHelper.isConnected(context);
            Pridatec.setConnected(connected);

            networkChangeListener.onNetworkChanged(connected);

        }
    }

    /**
     * Interface to communicate between the Broadcast Receiver and the implementation.
     */
    public interface NetworkChangeListener {
        /**
         * Whether the device is connected or not.
         * @param isConnected Whether the device is connected or not.
         */
        void onNetworkChanged(boolean isConnected);
    }

}
