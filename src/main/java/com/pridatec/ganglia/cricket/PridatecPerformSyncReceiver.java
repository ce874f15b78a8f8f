/*
 * Turns a received broadcast into a start of PridatecSyncService, copying its "delay" and "retry"
 * extras with defaults of 10 and 1.
 */
package com.pridatec.ganglia.cricket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PridatecPerformSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent syncIntent = new Intent(context, PridatecSyncService.class);

        // syncIntent is new and has no extras, so each value comes from the incoming intent or
        // falls to its default.
        int delay = syncIntent.getIntExtra("delay", intent.getIntExtra("delay", 10));
        int retries = syncIntent.getIntExtra("retry", intent.getIntExtra("retry", 1));

        syncIntent.putExtra("delay", delay);
        syncIntent.putExtra("retry", retries);

        context.startService(syncIntent);
    }
}
