/*
 * Pulls conversation records for the current sender from a Parse "Conversation" class and forwards
 * new ones as "received.message" local broadcasts. onHandleIntent runs on the IntentService worker
 * thread and returns early while Pridatec reports a sync in progress or has no sender id. It picks
 * a start date from the last sync date or the clear-conversation date, counts the matching
 * records, fetches at most MAX_FETCH_COUNT of them newest first and reverses them to oldest first.
 * Records already in the local Message repository, or created before the clear date, are skipped.
 * Each remaining payload is unwrapped to its inner message text. Finally it broadcasts
 * "message.sync.finished" and clears the syncing flag.
 */
package com.pridatec.android.sdk.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Message;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Collections;
import java.util.List;


import org.json.JSONObject;

/**
 * this service is responsible for pulling messages from the cloud to the device
 *
 */
public class PridatecSyncService extends IntentService {

    public static final String TAG = PridatecSyncService.class.getSimpleName();
    public static final String INTENT_KEY_DELAY = "delay";
    public static final String INTENT_KEY_RETRY_COUNT = "retry";
    /**
     * Since records are ordered newest first, a count of 250 fetches only the newest 100.
     */
    public static final int MAX_FETCH_COUNT = 100;
    /**
     * Opened lazily from Pridatec's database and used only to check whether a cloud id is already
     * cached; this service never writes to it.
     */
    public ObjectRepository<Message> messageRepository;

    public PridatecSyncService() {
        super(PridatecSyncService.class.getName());
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {

        LogUtils.d(TAG, "received sync intent");

        if(messageRepository == null) {
            messageRepository = Pridatec.getDB()
                    .getRepository(Message.class);
        }

        // Both early returns here and below skip the finished broadcast and leave the syncing flag
        // as it was.
        if(Pridatec.isSyncing()) {
            LogUtils.d(TAG, "already syncing so ignoring");
            //ignore new request
            return;
        }

        String senderId = Pridatec.getSenderId();

        if(StringUtils.isEmpty(senderId)) {
            LogUtils.d(TAG, "no senderId yet so ignoring");
            //no senderId yet
            return;
        }

        Pridatec.setSyncing(true);

        // Defaults to true when the intent does not set "unread".
        boolean all = intent.getBooleanExtra("unread", true);

        String botToken = intent.getStringExtra("bot_token");

        int retry = 1;
        String callingTag = "";

        try {
            if (intent != null) {
                // One attempt unless the intent says otherwise; the send service asks for 5.
                retry = intent.hasExtra(INTENT_KEY_RETRY_COUNT) ? intent.getIntExtra(INTENT_KEY_RETRY_COUNT, 1) : retry;
            }

            if(intent != null) {
                // The tag is echoed on each forwarded message and on the finished broadcast, so
                // callers can match the results to their request.
                callingTag = intent.hasExtra("tag") ? intent.getStringExtra("tag") : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int attempts = 0;
        boolean done = false;
        int fetchCount = 0;

        DateTime syncFrom = Pridatec.getLastSyncDate();

        // A clear date later than the last sync date makes every attempt start from the clear
        // date. Otherwise each attempt moves one more day back: a last sync at 10:00 on day D
        // gives D-1 10:00, then D-2 10:00.
        boolean fullSync = Pridatec.getClearConvoDate() != null && Pridatec.getClearConvoDate().isAfter(syncFrom);

        // done becomes true when the count is zero or a fetch returns a list; only exceptions or a
        // null list use up a further attempt.
        while(retry > 0 && !done) {

            attempts ++;

            // every retry shifts the start date again from the previous one
            syncFrom = fullSync ? Pridatec.getClearConvoDate() : syncFrom.minusDays(1);

            LogUtils.d(TAG, "continuing sync intent for " + senderId + " with CLEAR FLAG: " + fullSync +
                    ", syncFrom: " + syncFrom.toString() + ", retryCount: " + retry);

            if (!senderId.isEmpty()) {

                ParseQuery<ParseObject> syncQuery = ParseQuery.getQuery("Conversation");
                syncQuery.addDescendingOrder("createdAt");
                syncQuery.whereEqualTo("clientId", senderId);
                syncQuery.whereGreaterThanOrEqualTo("createdAt", syncFrom.toDate());

                try {

                    // A blocking network count, run on the worker thread.
                    int syncCount = syncQuery.count();

                    // A count of 40 sets the limit to 40, a count of 100 or more sets it to 100,
                    // and 0 ends the sync.
                    if(syncCount > 0 && syncCount < MAX_FETCH_COUNT) {
                        LogUtils.d(TAG, "sync started with " + syncCount + " messages");

                        syncQuery.setLimit(syncCount);

                    } else if(syncCount > 0) {
                        LogUtils.d(TAG, "too many messages to sync, syncing last " + MAX_FETCH_COUNT);
                        syncQuery.setLimit(MAX_FETCH_COUNT);

                    } else {
                        LogUtils.d(TAG, "skipping, now new messages to sync");

                        // With nothing new, the last sync date moves to now, so the next sync
                        // starts one day before this moment.
                        Pridatec.setLastSyncDate(new DateTime());
                        done = true;
                    }

                    if(!done) {
                        try {
                            //retrieve first N messages from now
                            List<ParseObject> list = syncQuery.find();

                            if(list != null) {

                                Pridatec.setConnected(true);

                                LogUtils.d(TAG,"Retrieved " + list.size() + " conversations, " +
                                        "condition: " + Pridatec.getSenderId() +
                                        ", syncDate: " + syncFrom.toString());

                                if(list.size() > 0) {
                                    // The last sync date moves forward only when records actually
                                    // came back.
                                    Pridatec.setLastSyncDate(new DateTime());

                                    //always ensure messages are sorted on time in ascending order
                                    Collections.reverse(list);
                                }

                                for (ParseObject eachMsg : list) {

                                    String cloudId = eachMsg.getObjectId();

                                    // Deduplicates by Parse object id against the cached messages.
                                    Message cachedMessage = messageRepository
                                            .find(ObjectFilters.eq("id", cloudId)).firstOrDefault();

                                    // With no user id on the device, the first record with a
                                    // non-empty "to" supplies one; once it is set, later records
                                    // do not change it.
                                    if(StringUtils.isEmpty(Pridatec.getUserId())) {
                                        String cloudUserId = eachMsg.has("to") ? eachMsg.getString("to") : "";

                                        if (!StringUtils.isEmpty(cloudUserId)) {
                                            LogUtils.d(TAG, "setting userId " + cloudUserId + " for sender: " +  senderId);
                                            //update userId
                                            Pridatec.setUserId(cloudUserId);
                                        }
                                    }

                                    boolean validClear = false;

                                    // With a clear date, a record passes only if it was created
                                    // strictly after it; with no clear date, or a creation time
                                    // not after the epoch, it passes.
                                    if(eachMsg.getCreatedAt().getTime() > 0 && Pridatec.getClearConvoDate() != null) {
                                        DateTime newDate = new DateTime(eachMsg.getCreatedAt().getTime());
                                        validClear = newDate.isAfter(Pridatec.getClearConvoDate());
                                    } else {
                                        validClear = true;
                                    }

                                    if (eachMsg.has("message") && cachedMessage == null && validClear) {

                                        String payload = eachMsg.getString("message");

                                        String messageBotToken = eachMsg.getString("bot_token");

                                        Intent receiveMsg = new Intent("received.message");

                                        try {

                                            // Expects {"message":{"data":"<JSON text>"}}, where
                                            // data is itself a JSON string holding "message", so
                                            // it is parsed twice.
                                            JSONObject jsonObject = new JSONObject(payload);

                                            // continue skips the broadcast and the fetch count for
                                            // payloads without message.data.message.
                                            if(!jsonObject.has("message")) {
                                                continue;
                                            }

                                            JSONObject msgData = jsonObject.getJSONObject("message");

                                            if (!msgData.has("data")) {
                                                continue;
                                            }

                                            String messageText = msgData.getString("data");

                                            JSONObject attrJsonObject = new JSONObject(messageText);

                                            if (!attrJsonObject.has("message")) {
                                                continue;
                                            }

                                            String jsonMessage = attrJsonObject.getString("message");
                                            receiveMsg.putExtra("message", jsonMessage);
                                            receiveMsg.putExtra("bot_token", messageBotToken);
                                            receiveMsg.putExtra("createdAt", eachMsg.getCreatedAt().getTime());
                                            receiveMsg.putExtra("id", eachMsg.getObjectId());
                                            receiveMsg.putExtra("delay", false);

                                            //ensure passed readStatus is ignored
                                            //as this could be a different converstion thread altogether.
                                            boolean valid = StringUtils.isEmpty(messageBotToken) ||
                                                    StringUtils.isEmpty(botToken) ? false :
                                                    messageBotToken.equalsIgnoreCase(botToken);

                                            receiveMsg.putExtra("unread", valid ? all : true);

                                            if(!StringUtils.isEmpty(callingTag)) {
                                                receiveMsg.putExtra("tag", callingTag);
                                            }

                                            // forward the message
                                            LocalBroadcastManager.getInstance(this)
                                                    .sendBroadcast(receiveMsg);

                                            // Counts only messages actually broadcast, summed
                                            // across attempts.
                                            fetchCount ++;

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(TAG, e.getMessage());
                                        }

                                    } else {
                                        LogUtils.d(TAG, "ignoring invalid or existing message with " + cloudId);
                                    }

                                }

                                // Set after any non-null list, even when every record was skipped.
                                done = true;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "error occurred while syncing for " + Pridatec.getSenderId());
                        }

                    }


                } catch (Exception e) {
                    // An error from the count or the query ends this attempt; retry is still
                    // decremented below, so the loop moves on.
                    LogUtils.d(TAG, "Error: " + e.getMessage());
                }

                LogUtils.d(TAG, "sync - #" + attempts + ", synced: " + done);

                retry --;
            } else {
                LogUtils.d(TAG, "invalid sync condition - failed - no sender id found");
            }

        }

        Intent syncFinished = new Intent("message.sync.finished");

        if(!StringUtils.isEmpty(callingTag)) {
            syncFinished.putExtra("tag", callingTag);
        }

        // The extra is absent when nothing was forwarded, so receivers should read its absence as
        // zero.
        if(fetchCount > 0) {
            syncFinished.putExtra("number_of_messages_synced", fetchCount);
        }

        // sync completed
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(syncFinished);

        // Cleared after the finished broadcast; only the two early returns above skip this.
        Pridatec.setSyncing(false);
    }

}
