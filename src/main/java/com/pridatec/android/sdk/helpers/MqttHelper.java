/*
 * Holds a single MQTT client for the whole process in a static field and uses it to exchange chat
 * messages on topics shaped bots/<botToken>/<senderId>. The constructor builds the client and its
 * callback only once, so later instances reuse it. connectAndSubscribe has to run before messages
 * flow: it connects, sets up an offline buffer and subscribes. Each incoming payload goes to
 * handleMessage, which fetches the referenced Parse Conversation object, checks its clientId
 * against this device's Firebase instance ID and rebroadcasts the text locally as
 * received.message.
 */
package com.pridatec.android.sdk.helpers;

import org.apache.commons.lang3.StringUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pridatec.android.sdk.Pridatec;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttHelper {

    /**
     * Shared by every instance and null until the first constructor runs; connectAndSubscribe,
     * sendMessage and setCallback use it without a null check, so an instance must be constructed
     * first.
     */
    public static MqttAndroidClient mqttAndroidClient = null;
    public static final String TAG = "MqttHelper";
    /**
     * Read for each instance, but it only becomes the MQTT client ID for the instance that creates
     * the shared client.
     */
    public final String clientId = Pridatec.getSenderId();

    public MqttHelper(Context context) {

        // Only the first instance creates the client, so the Context, server URI and client ID
        // seen by later instances are ignored.
        if (mqttAndroidClient == null) {
            mqttAndroidClient = new MqttAndroidClient(context, Pridatec.getMqttServerUri(), clientId);
            mqttAndroidClient.setCallback(new MqttCallbackExtended() {

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    LogUtils.d("mqtt_connect", serverURI);
                    // connectComplete also fires after each automatic reconnect; the SDK flag is
                    // only flipped from false to true here, and nothing in this class sets it
                    // back.
                    if (!Pridatec.isConnected()) {
                        Pridatec.setConnected(true);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    LogUtils.d("mqtt_lost", "disconnected");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    LogUtils.w("mqtt_arrived", message.toString());
                    // The payload bytes arrive as text, which handleMessage expects to be JSON.
                    handleMessage(message.toString());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    LogUtils.w("mqtt_completed", token.toString());
                }
            });
        }
    }

    /**
     * Expects a payload like {"message":{"data":{"id":"X"}}}, where X is an object ID in the Parse
     * Conversation class; payloads without these keys are only logged as not processed. The lookup
     * runs synchronously on the callback's thread, and the stored bot_token, or an empty string,
     * is returned.
     */
    private String handleMessage(String stringMessage) {

        String botToken = "";
        Application application = Pridatec.getInstance().getApplication();
        Intent intent = new Intent("received.message");
        boolean newMessage = true;

        // Starts as the raw payload and is replaced only when the stored record holds nested text.
        String messageToShow = stringMessage;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Conversation");
        try {
            JSONObject messageObject = new JSONObject(stringMessage);
            if (messageObject.has("message")) {
                messageObject = messageObject.getJSONObject("message");
                if (messageObject.has("data")) {
                    JSONObject dataObject = messageObject.getJSONObject("data");
                    if (dataObject.has("id")) {
                        String id = dataObject.getString("id");

                        // Any exception from this lookup or from the JSON parsing lands in the
                        // catch at the end, skipping the broadcast.
                        ParseObject parseObject = query.get(id);

                        String tokenReceived = "";
                        if (parseObject != null
                                && parseObject.containsKey("message")
                                && parseObject.containsKey("clientId")
                        ) {

                            LogUtils.d(TAG, "found message with id: " + parseObject.getObjectId());

                            //token verification on client side
                            tokenReceived = parseObject.getString("clientId");
                            if (parseObject.containsKey("bot_token")) {
                                botToken = parseObject.getString("bot_token");
                            }

                            //incoming messages with bot save on column named message
                            JSONObject messageParse = new JSONObject(parseObject.getString("message"));
                            // The stored column is a JSON string whose message.data is itself a
                            // JSON string, so it is parsed twice:
                            // {"message":{"data":"{\"message\":\"Hi\"}"}} yields Hi. A record
                            // without a message object throws here.
                            messageParse = messageParse.getJSONObject("message");
                            if (messageParse.has("data")) {
                                String data = messageParse.getString("data");

                                messageParse = new JSONObject(data);
                                if (messageParse.has("message")) {
                                    messageToShow = messageParse.getString("message");
                                }
                            }

                        } else {
                            LogUtils.d(TAG, "no message with id: " + id + " found");
                        }

                        // All four conditions must hold; the ID match ignores case, so a stored
                        // clientId of ABC passes for an instance ID of abc. A message failing any
                        // check is dropped apart from the log below.
                        if (!id.isEmpty()
                                && !messageToShow.isEmpty()
                                && !tokenReceived.isEmpty()
                                && tokenReceived.equalsIgnoreCase(FirebaseInstanceId.getInstance(Pridatec.getFirebaseApp()).getId())
                        ) {
                            intent.putExtra("message", messageToShow);
                            intent.putExtra("id", id);
                            intent.putExtra("bot_token", botToken);
                            // newMessage is still true at this point, so every broadcast is marked
                            // unread; the flag flips afterwards only to suppress the
                            // not-processing log.
                            intent.putExtra("unread", newMessage);
                            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                            newMessage = false;
                        }

                    } else {
                        LogUtils.d(TAG, "no id found ignoring...");
                    }
                }
            }

        } catch (Exception ex) {
            // Whatever botToken was read before the failure is still returned.
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage());
        }

        if (newMessage) {
            LogUtils.d(TAG, "not processing the message - " + messageToShow);
        }

        return botToken;

    }

    /**
     * Subscribes at QoS 0 with the user ID as the token's context; it does nothing when the sender
     * ID is empty or no client exists, and the outcome is only logged.
     */
    private void subscribeBot(String botToken) {

        try {

            if (!StringUtils.isEmpty(Pridatec.getSenderId()) && mqttAndroidClient != null) {
                // For a bot token b1 and sender ID s9 the topic is bots/b1/s9, the same one
                // sendMessage and unsubscribeBot build.
                final String topic = "bots/" + botToken + "/" + Pridatec.getSenderId();
                mqttAndroidClient.subscribe(topic, 0, Pridatec.getUserId(), new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        LogUtils.w("Mqtt", "Bot Subscribed to " + topic);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogUtils.w("Mqtt", "Bot Subscribed fail!");
                    }
                });
            }
        } catch (MqttException ex) {
            System.err.println("Exceptionst subscribing");
            ex.printStackTrace();
        }

    }

    /**
     * When already connected this subscribes at once; otherwise the subscription waits for the
     * asynchronous connect to succeed, and a failed connect is only logged.
     */
    public void connectAndSubscribe(String botToken) {

        try {
            if (!mqttAndroidClient.isConnected()) {
                MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                mqttConnectOptions.setAutomaticReconnect(true);
                // A non-clean session asks the broker to keep subscriptions and queued QoS 1 and 2
                // messages across reconnects.
                mqttConnectOptions.setCleanSession(false);
                try {
                    mqttAndroidClient.connect(mqttConnectOptions, Pridatec.getSenderId(), new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            // While offline, up to 100 outgoing messages are held in memory only;
                            // with deleteOldest off, publishing into a full buffer is refused
                            // rather than evicting older messages.
                            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                            disconnectedBufferOptions.setBufferEnabled(true);
                            disconnectedBufferOptions.setBufferSize(100);
                            disconnectedBufferOptions.setPersistBuffer(false);
                            disconnectedBufferOptions.setDeleteOldestMessages(false);

                            mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                            subscribeBot(botToken);

                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken,
                                              Throwable exception) {
                            LogUtils.w("Mqtt", "Failed to connect to: " + Pridatec.getMqttServerUri() + "\n" + exception.toString());
                        }
                    });

                } catch (MqttException ex) {
                    ex.printStackTrace();
                }
            } else {
                subscribeBot(botToken);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.d("Mqtt", "error connecting / intiializing..");
        }
    }

    public boolean isConnected() {
        return mqttAndroidClient != null && mqttAndroidClient.isConnected();
    }

    /**
     * Publishes the UTF-8 bytes at QoS 0 on the bot topic. True only means the client returned a
     * delivery token, not that the broker received it; any exception, including a missing client,
     * gives false.
     */
    public boolean sendMessage(String userId, String message, String botToken) {

        boolean messageSent = false;

        final String topic = "bots/" + botToken + "/" + Pridatec.getSenderId();

        try {

            MqttMessage theMessage = new MqttMessage(message.getBytes("UTF-8"));
            theMessage.setQos(0);
            if (mqttAndroidClient.publish(topic, theMessage) != null) {
                messageSent = true;
            }

        } catch (Exception ignored) {
            System.err.println("error sending to base topic");
        }

        return messageSent;
    }

    /**
     * Replaces the callback installed by the constructor, so afterwards incoming messages no
     * longer reach handleMessage and the connected flag is no longer set here.
     */
    public void setCallback(MqttCallbackExtended callback) {
        mqttAndroidClient.setCallback(callback);
    }

    /**
     * The disconnect happens only after the broker confirms the unsubscribe; if unsubscribing
     * fails the client stays connected.
     */
    public void unsubscribeBot(String botToken, boolean disconnect) {

        try {

            if (!StringUtils.isEmpty(Pridatec.getSenderId())) {
                final String topic = "bots/" + botToken + "/" + Pridatec.getSenderId();

                if (mqttAndroidClient != null)
                    mqttAndroidClient.unsubscribe(topic, Pridatec.getUserId(), new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            LogUtils.w("Mqtt", "Unsubscribed from " + topic);
                            if (disconnect) {
                                try {
                                    mqttAndroidClient.disconnect();
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            LogUtils.w("Mqtt", "Bot UnSubscribed fail!");
                        }
                    });

            }
        } catch (Exception ex) {
            System.err.println("Exception unsubscribing");
            ex.printStackTrace();
        }

    }
}
