/*
 * Fetches recent Conversation records for this device from the Parse server, replays their message
 * text as local "received.message" broadcasts, then sends "message.sync.finished". onHandleIntent
 * skips everything when offline and marks the application as syncing while it runs. It retries up
 * to the count in the "retry" extra, widening the date window by a day each time, until a query
 * returns records. PridatecApplication holds the shared state: connection status, the syncing
 * flag, the last sync time and the sender id.
 */
package com.pridatec.ganglia.cricket;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class PridatecSyncService extends IntentService {

    private static final String logTag = "PridatecSyncService";

    public PridatecSyncService() {
        super(PridatecSyncService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Returns before setSyncing(true), so an offline run leaves the syncing flag untouched.
        if (!PridatecApplication.isConnected())
            return;

        PridatecApplication.setSyncing(true);

        int attempts = 1;
        int retry = 0;

        try {
            if (intent != null && intent.hasExtra("retry")) {
                // A retry of 0 or less means the loop below never runs, so no finished broadcast
                // is sent.
                retry = intent.getIntExtra("retry", 1);

                attempts = retry;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The last sync marker, moved back by one day per attempt before querying.
        DateTime sync_date = PridatecApplication.getLastSync();

        boolean isSynced = false;
        int count = 0;

        // Records are matched by this stored sender id, not by the instance id printed in the log.
        String fetched_id = PridatecApplication.getSenderId();

        // an attempt only counts once an instance id is available
        for (int i = attempts; i > 0 && !isSynced; ) {
            count++;
            // Widens the window step by step; e.g. with 3 attempts and a last sync on day D, the
            // queries start at D-1, then D-2, then D-3.
            sync_date = sync_date.minusDays(1); // adjust the sync date on each attempt
            if (FirebaseInstanceId.getInstance() != null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Conversation");
                query.addDescendingOrder("createdAt");
                query.whereEqualTo("clientId", fetched_id);
                query.whereGreaterThanOrEqualTo("createdAt", sync_date.toDate());
                // Newest first with a limit of 100, so a larger backlog returns only the latest
                // 100 in the window.
                query.setLimit(100);

                try {
                    List<ParseObject> objects = query.find();
                    if (objects != null) {
                        Log.d(logTag, "Retrieved " + objects.size() + " conversations, condition: " + FirebaseInstanceId.getInstance().getId() + ", syncDate: " + sync_date.toString());

                        if (objects.size() > 0) {
                            // The stored marker moves to now only when records were found; an
                            // empty result leaves it unchanged for the next run.
                            PridatecApplication.setLastSync(new DateTime()); // store a new last sync marker
                            // Reversed so the broadcasts go out oldest first.
                            Collections.reverse(objects);
                            isSynced = true;
                        }

                        for (ParseObject object : objects) {
                            if (object.has("message")) {
                                String data = object.getString("message");

                                Intent messageIntent = new Intent("received.message");

                                try {
                                    JSONObject jObject = new JSONObject(data);

                                    if (jObject.has("message")) {
                                        JSONObject jsonObject1 = jObject.getJSONObject("message");

                                        if (jsonObject1.has("data")) {
                                            data = jsonObject1.getString("data");
                                            JSONObject messageObj = new JSONObject(data);

                                            if (messageObj.has("message")) {
                                                data = messageObj.getString("message");
                                                messageIntent.putExtra("message", data);
                                                // createdAt is sent as epoch milliseconds.
                                                messageIntent.putExtra("createdAt", object.getCreatedAt().getTime());
                                                messageIntent.putExtra("id", object.getObjectId());

                                                // Only entries carrying nested message text are
                                                // broadcast.
                                                messageIntent.putExtra("delay", false);

                                                LocalBroadcastManager.getInstance(PridatecSyncService.this).sendBroadcast(messageIntent);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(logTag, e.getMessage());
                                }
                            }
                        }
                    }

                    // The finished event is sent on success or on the last attempt, failed ones
                    // included (see the catch), so listeners hear exactly once.
                    if (isSynced || i <= 1) {
                        // publish broadcast event on success or on the last attempt
                        Intent finishedIntent = new Intent("message.sync.finished");
                        LocalBroadcastManager.getInstance(PridatecSyncService.this).sendBroadcast(finishedIntent);
                    }
                } catch (Exception e) {
                    // A failed query is retried while attempts remain; only a failure on the last
                    // attempt reports finished.
                    Log.d(logTag, "Error: " + e.getMessage());
                    if (i <= 1) {
                        LocalBroadcastManager.getInstance(PridatecSyncService.this).sendBroadcast(new Intent("message.sync.finished"));
                    }
                }
                Log.d(logTag, "sync - #" + count + ", synced: " + isSynced);
                i--;
            }
        }

        // Cleared after the loop ends, whether or not any attempt found records.
        PridatecApplication.setSyncing(false);
    }
}
