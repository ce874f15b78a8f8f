/*
 * Relays a broadcast to PridatecSyncService and starts it. It copies bot_token, unread and tag
 * only when the incoming intent has them, and it always sets delay and retry.
 */
package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the sync parameters on to PridatecSyncService and starts it.
 */
public class PridatecPerformSyncReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 12345;
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent background = new Intent(context, PridatecSyncService.class);
        if(intent.hasExtra("bot_token")) {
            background.putExtra("bot_token", intent.getStringExtra("bot_token"));
        }
        if(intent.hasExtra("unread")) {
            background.putExtra("unread", intent.getBooleanExtra("unread", true));
        }
        if(intent.hasExtra("tag")) {
            background.putExtra("tag", intent.getStringExtra("tag"));
        }
        // background is new and has no extras yet, so getIntExtra returns its fallback: the
        // incoming value, or 10 for delay and 1 for retry when that is absent. For example, an
        // incoming delay of 30 passes through as 30.
        background.putExtra("delay", background.getIntExtra("delay", intent.getIntExtra("delay", 10)));
        background.putExtra("retry", background.getIntExtra("retry",intent.getIntExtra("retry", 1)));
        context.startService(background);
    }
}
