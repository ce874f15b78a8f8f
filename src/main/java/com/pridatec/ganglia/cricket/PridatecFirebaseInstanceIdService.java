/*
 * Stores each refreshed messaging token in the app's default preferences and, when a Google
 * account is signed in, reports the device to a webhook server. onTokenRefresh saves the token
 * first, then notifyGanglia starts a new WebhookTask. On a background thread the task builds a
 * JSON description of the device and account, puts it in the subject of an HS512-signed JWT and
 * posts it. The server's reply comes back to the main thread through onPostExecute, where it is
 * only logged.
 */
package com.pridatec.ganglia.cricket;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PridatecFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Content type of the POST body built in postPayload.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    // called as soon as firebase token is available
    @WorkerThread
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only a fixed message is logged; the token itself is not written to the log.
        Log.d("mInstanceIdService", "Refreshed token");

        //persist firebase_token
        setFirebaseToken(refreshedToken);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // token you generated to your server.
        notifyGanglia(refreshedToken);
    }

    private void setFirebaseToken(String firebaseToken) {
        // Uses the app-wide default preferences file, so other code can read the token from any
        // context with the same key.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is TokenKey's toString, "firebase_token"; apply updates memory at once and
        // writes to disk asynchronously.
        editor.putString(TokenKey.FIREBASE_TOKEN.toString(), firebaseToken).apply();
    }

    private void notifyGanglia(String refreshedToken) {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this.getApplicationContext());
        // Without a signed-in account nothing is sent, so a refresh before sign-in is only stored
        // locally.
        if (googleAccount != null) {
            Log.d("mInstanceIdService", "sending a silent message to update ganglia as token was refreshed...");
            // A fresh task is created on each refresh; params[0] becomes the message text and
            // params[1] is parsed with Boolean.valueOf, so this sends a silent message.
            new WebhookTask().execute("hi", String.valueOf(true));
        }
    }

    /*
    This class posts firebase token to  server as soon as it is generated
     */
    private class WebhookTask extends AsyncTask {
        /**
         * Holds the result so it can be returned after the try block; it is reset to null when the
         * post throws.
         */
        String response = null;
        /**
         * Set in postTokenToWebhook before buildPayload runs, because buildPayload reads the
         * token, id and creation time from it.
         */
        private FirebaseInstanceId instanceId;
        /**
         * Created on first use and reused by later calls on the same task.
         */
        private OkHttpClient client;

        @Override
        protected Object doInBackground(Object[] params) {
            return postTokenToWebhook((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread with the string that doInBackground returned.
            logPayload((String) result);
        }

        protected String postTokenToWebhook(String... params) {
            // A cancelled task returns null without touching the network.
            if (!isCancelled()) {
                instanceId = FirebaseInstanceId.getInstance();
                if (client == null)
                    client = new OkHttpClient();
                try {
                    String ganglia_url = "https://api.example/v1/webhook/firebase";

                    // Defaults to a non-silent message when no flag is supplied.
                    boolean silent = false;
                    if (params.length > 0)
                        silent = Boolean.valueOf(params[1]);

                    // params[0] becomes the "text" inside message_data.
                    String payload = buildPayload(params[0], silent);

                    // The whole JSON payload travels as the JWT subject, signed with HS512 over
                    // fixed key bytes, so any receiver holding the same key can verify it.
                    String jwt = Jwts.builder()
                            .setSubject(payload)
                            .signWith(SignatureAlgorithm.HS512, "JWT_SIGNING_KEY_PLACEHOLDER".getBytes("UTF-8"))
                            .compact();
                    // Gets the response body, or "" if the request failed inside postPayload.
                    response = postPayload(ganglia_url, jwt);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    response = null;
                }
            } else
                return null;

            return response;
        }

        /**
         * Produces
         * {"messaging":[{"message_data":{"text":...},"user":{...},"sender":...,"silent":...,"client":...,"version":...}]},
         * an array with one entry.
         */
        private String buildPayload(String text, boolean silent) throws JSONException {
            JSONArray messagingArray = new JSONArray();

            JSONObject messagingObj = new JSONObject();

            JSONObject objMessage = new JSONObject();
            objMessage.put("text", text);
            messagingObj.put("message_data", objMessage);

            JSONObject userObj = new JSONObject();

            Log.d("mInstanceIdService", "sending with token");
            userObj.put("token", instanceId.getToken());
            userObj.put("_uniqueId", instanceId.getId());
            userObj.put("creation_time", (instanceId.getCreationTime()));
            // Offset in hours at this moment, daylight saving included; e.g. 19,800,000 ms divided
            // by 3,600,000 gives 5.5, which is sent as the string "5.5".
            double timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000d;
            userObj.put("timezone", String.valueOf(timeZone));

            //Add Google Account attributes
            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(PridatecFirebaseInstanceIdService.this.getApplicationContext());
            // Name, email and photo are added only for a signed-in account; otherwise user carries
            // just the instance data.
            if(googleAccount != null) {
                userObj.put("first_name", googleAccount.getGivenName());
                userObj.put("last_name", googleAccount.getFamilyName());
                userObj.put("email", googleAccount.getEmail());
                userObj.put("profile_pic", googleAccount.getPhotoUrl());
            }

            messagingObj.put("user", userObj);
            // sender repeats the instance id that is also sent as user._uniqueId.
            messagingObj.put("sender", instanceId.getId());
            messagingObj.put("silent", silent);
            messagingObj.put("client", "ganglia.cricket") ;
            messagingObj.put("version", PridatecApplication.getAppVersion());

            messagingArray.put(messagingObj);

            JSONObject fbObj = new JSONObject();
            fbObj.put("messaging", messagingArray);

            return fbObj.toString();
        }

        /**
         * Wraps the JWT as {"raw": jwt}, posts it synchronously on the calling background thread
         * and returns the response body as text; any failure is printed and becomes "".
         */
        private String postPayload(String url, String input) {
            Log.d("mInstanceIdService", "posting input to ganglia");
            try {
                JSONObject actual = new JSONObject();
                actual.put("raw", input);

                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, actual.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                String resp = response.body().string();
                return resp;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }

        protected void logPayload(String s) {
            // Only non-empty replies are logged.
            if (!s.isEmpty())
                Log.d("mInstanceIdService", "postback payload from Ganglia: " + s);
        }
    }

    /**
     * Preference keys; each constant's toString supplies the stored key name.
     */
    private enum TokenKey {
        FIREBASE_TOKEN {
            @Override
            public String toString() {
                return "firebase_token";
            }
        }
    }
}
