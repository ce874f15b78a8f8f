/*
 * Application subclass that, at process start, sets up the third-party SDKs, the local Nitrite
 * message database, emoji fonts, a home-screen shortcut and the notification channel. Static
 * accessors then expose the database, cached network state and values kept in SharedPreferences.
 * The preference getters read the preferences field directly, so onCreate must have run first;
 * every preference setter does nothing while that field is null. Network state is a pair of cached
 * flags: refreshNetworkState queries the ConnectivityManager and marks the state known, and
 * resetNetworkStatus clears that mark.
 */
package com.pridatec.ganglia.cricket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.FontRequestEmojiCompatConfig;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.squareup.leakcanary.LeakCanary;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pridatec.ganglia.cricket.models.Message;
import com.pridatec.ganglia.cricket.release.R;
import com.parse.Parse;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.util.Date;

import okhttp3.MediaType;

import org.joda.time.DateTime;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.Nitrite;

public class PridatecApplication extends MultiDexApplication {

    /**
     * Shared JSON content type for request bodies, parsed once when the class loads.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Opened in onCreate and closed in onTerminate; stays null in the leak analyzer process, where
     * onCreate returns before reaching the database step.
     */
    private static Nitrite database;
    /**
     * Meaningful only while networkStatusKnown is true; refreshNetworkState is the only method
     * here that sets both.
     */
    private static boolean connected;
    private static boolean networkStatusKnown;
    private static ConnectivityManager connectivityManager;
    /**
     * Static so the static accessors can reach it without a Context; assigned in onCreate from
     * openPreferences.
     */
    private static SharedPreferences preferences;
    private static String appVersion;

    public static String getAppVersion() {
        return appVersion;
    }

    public static ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean connected) {
        PridatecApplication.connected = connected;
    }

    /**
     * Get if the matchcard tip teach user the pacman game
     *
     * @return True if already shown, false otherwise.
     */
    public static boolean isPacmanTipShown() {
        // Defaults to false when the key was never written, so on a fresh install the tip counts
        // as not shown.
        return preferences.getBoolean("tip_show_pacman", false);
    }

    /**
     * Update if the matchcard tip teach user the pacman game is shown.
     *
     * @param isShown True if shown, false otherwise
     */
    public static void setPacmanTipShown(boolean isShown) {
        // Skipped silently if onCreate has not yet assigned preferences, so an early call loses
        // the value.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("tip_show_pacman", isShown);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Starts from an empty string and appends the versionName. A lookup failure therefore yields
     * "", and a null versionName yields the text "null" rather than a null reference.
     */
    private String readVersionName() {
        String versionName = "";
        try {
            PackageManager pm = this.getPackageManager();
            versionName += pm.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the analyzer check, so appVersion is set even in the leak analyzer process.
        appVersion = readVersionName();
        // LeakCanary runs heap analysis in its own process. Returning here skips all SDK, database
        // and preference setup there, so every other static field stays at its default in that
        // process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        LeakCanary.install(this);

        // crashlytics
        Fabric.with(this, new Crashlytics());

        AppsFlyerLib.getInstance().startTracking(this, "");

        net.danlew.android.joda.JodaTimeAndroid.init(this);
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(this, "");
        // The database file sits in the app's private files directory as pridatec.db and is opened
        // with a user name and password.
        database = Nitrite.builder()
                .filePath(getFilesDir().getPath() + "/pridatec.db")
                .openOrCreate("<db-user>", "<db-password>");
        // The indexes on createdAt and author are created only when no Message repository existed
        // yet. The first getRepository call creates the repository, so on later launches this
        // block is skipped; each hasIndex check keeps an index from being created twice.
        if (!database.hasRepository(Message.class)) {
            if (!database.getRepository(Message.class).hasIndex("createdAt"))
                database.getRepository(Message.class).createIndex("createdAt", IndexOptions.indexOptions(IndexType.NonUnique));
            if (!database.getRepository(Message.class).hasIndex("author"))
                database.getRepository(Message.class).createIndex("author", IndexOptions.indexOptions(IndexType.NonUnique));
        }

        Parse.initialize(new Parse.Configuration.Builder(this).applicationId("")
                .server("https://parse-server.example/parse/").build());
        // Stored statically for refreshNetworkState, which fails if called before this line has
        // run.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Requests the Noto Color Emoji Compat font from the Google Play services font provider,
        // verified against the certificates in the resource array.
        android.support.v4.provider.FontRequest fontRequest =
                new android.support.v4.provider.FontRequest(
                        "com.google.android.gms.fonts",
                        "com.google.android.gms",
                        "Noto Color Emoji Compat",
                        R.array.com_google_android_gms_fonts_certs);
        FontRequestEmojiCompatConfig emojiRequest = new FontRequestEmojiCompatConfig(getApplicationContext(), fontRequest);
        // setReplaceAll(true) makes EmojiCompat draw every emoji with the downloaded font, not
        // only the ones the system font lacks; the callback only logs the result.
        EmojiCompat.init(emojiRequest.setReplaceAll(true)
                .registerInitCallback(new EmojiCompat.InitCallback() {
                    @Override
                    public void onInitialized() {
                        Log.i("PridatecApplication", "EmojiCompat initialized");
                    }

                    @Override
                    public void onFailed(@Nullable Throwable throwable) {
                        Log.e("PridatecApplication", "EmojiCompat initialization failed", throwable);
                    }
                }));
        // Preferences are opened here, after the SDK setup; isShortcutCreated just below and every
        // static preference getter depend on this assignment.
        preferences = openPreferences();
        // createHomeShortcut stores the flag right after sending its broadcast, so the request
        // goes out on the first launch and not again unless app data is cleared.
        if (!isShortcutCreated()) {
            createHomeShortcut();
        }

        // init branch.io
        Branch.getAutoInstance(this);

        // save sender id only if there is none
        if(FirebaseInstanceId.getInstance() != null && getSenderId().isEmpty()) {
            // getSenderId returns "" when nothing is stored, so an id that is already saved is
            // never replaced by the instance id.
            setSenderId(FirebaseInstanceId.getInstance().getId());
        }

        setupNotificationChannel();
    }

    /**
     * On Android 8.0 and later this deletes every existing channel whose id differs, ignoring
     * case, from the default channel id, then creates the default channel. Exceptions are caught
     * and logged instead of propagating into onCreate.
     */
    private void setupNotificationChannel() {
        try  {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            Uri defaultSoundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "");

            //Check if Android Version is greater than eqaul to 8.0 (O)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(mNotificationManager != null) {
                    if(mNotificationManager.getNotificationChannels() != null) {
                        for (NotificationChannel channel : mNotificationManager.getNotificationChannels()) {
                            // Ids are compared ignoring case, so a channel whose id differs from
                            // the default only in letter case is kept.
                            if(!channel.getId().equalsIgnoreCase(getString(R.string.default_notification_channel_id))) {
                                mNotificationManager.deleteNotificationChannel(channel.getId());
                            }
                        }
                    }

                    //Generate the default NotificationChannel
                    NotificationChannel channel = new NotificationChannel(getResources().getString(R.string.default_notification_channel_id),
                                                                            getResources().getString(R.string.default_notification_channel_name),
                                                                            NotificationManager.IMPORTANCE_HIGH);

                    //Set the notification channel description.
                    channel.setShowBadge(true);
                    channel.setDescription(getResources().getString(R.string.default_notification_channel_description));
                    // USAGE_NOTIFICATION_COMMUNICATION_INSTANT marks the channel sound as an
                    // instant-message notification for audio routing.
                    channel.setSound(defaultSoundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setShowBadge(true);
                    channel.setVibrationPattern(new long[]{});

                    //Register the NotificationChannel with System
                    mNotificationManager.createNotificationChannel(channel);
                }
            }
        }catch(Exception e){
            Log.e("PridatecApplication", e.getMessage());
        }
    }

    @Override
    public void onTerminate() {
        // Checks isClosed first so a database that is already closed is not closed a second time.
        if (!database.isClosed()) database.close();
        super.onTerminate();
    }

    public static Nitrite getDatabase() {
        return database;
    }

    public static void setForceUpdate(boolean isForced) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("force_update", isForced);
            // Uses apply alone, so the value is written to disk asynchronously.
            editor.apply();
        }
    }

    public static DateTime getLastSync() {
        // With nothing stored, the fallback is the current time, so an app that has never synced
        // reports its last sync as now.
        return new DateTime(preferences.getLong("last_sync", new Date().getTime()));
    }

    public static void setLastSync(DateTime dateTime) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Stored as epoch milliseconds; getLastSync rebuilds a DateTime from them in the
            // default time zone, so the instant survives but the original zone does not.
            editor.putLong("last_sync", dateTime.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    public static DateTime getLastClearConvo() {
        DateTime dateTime = null;
        // Returns null rather than the current time when the key is absent; the getLong fallback
        // is never used because contains is checked first.
        if (preferences.contains("last_clear_convo")) {
            dateTime = new DateTime(preferences.getLong("last_clear_convo", new Date().getTime()));
        }
        return dateTime;
    }

    public static void setLastClearConvo(DateTime dateTime) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("last_clear_convo", dateTime.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    /**
     * setUserId, setSenderId, setDeviceId and setEmail each store one string under its own key;
     * the matching getters return "" when nothing is stored.
     */
    public static void setUserId(String userId) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_id", userId);
            editor.apply();
            editor.commit();
        }
    }

    public static void setSenderId(String senderId) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sender_id", senderId);
            editor.apply();
            editor.commit();
        }
    }

    public static void setDeviceId(String deviceId) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_id", deviceId);
            editor.apply();
            editor.commit();
        }
    }

    public static void setEmail(String email) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("email", email);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Sync flag read by isSyncing, which defaults to false when the key is absent.
     */
    public static void setSyncing(boolean isSyncing) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("syncing", isSyncing);
            editor.apply();
            editor.commit();
        }
    }

    public static String getUserId() {
        return preferences.getString("user_id", "");
    }

    public static String getSenderId() {
        return preferences.getString("sender_id", "");
    }

    public static String getDeviceId() {
        return preferences.getString("device_id", "");
    }

    public static String getEmail() {
        return preferences.getString("email", "");
    }

    /**
     * Uses the key "Pridatec.preferences.shortcut", which markShortcutCreated sets to true and
     * nothing here resets.
     */
    public static boolean isShortcutCreated() {
        return preferences.getBoolean("Pridatec.preferences.shortcut", false);
    }

    public static boolean isSyncing() {
        return preferences.getBoolean("syncing", false);
    }

    public static void markShortcutCreated() {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("Pridatec.preferences.shortcut", true);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * MODE_PRIVATE limits the "Pridatec.preferences" file to this app.
     */
    private SharedPreferences openPreferences() {
        return getSharedPreferences("Pridatec.preferences", MODE_PRIVATE);
    }

    public static boolean isNetworkStatusKnown() {
        return networkStatusKnown;
    }

    /**
     * Requires onCreate to have set connectivityManager. A missing active network, or one that is
     * not connected, counts as offline; either way the status is then marked known.
     */
    public static void refreshNetworkState() {
        NetworkInfo networkInfo = PridatecApplication.getConnectivityManager().getActiveNetworkInfo();
        PridatecApplication.setConnected(networkInfo != null && networkInfo.isConnected());
        networkStatusKnown = true;
    }

    /**
     * Only clears the known flag; connected keeps its last value, so callers should check
     * isNetworkStatusKnown and refresh before trusting isConnected.
     */
    public static void resetNetworkStatus() {
        networkStatusKnown = false;
    }

    /**
     * Sends the launcher INSTALL_SHORTCUT broadcast for a shortcut that opens MainActivity with
     * ACTION_MAIN, labelled with the app_name string and the ganglia_logo icon; the duplicate
     * extra set to false asks the launcher not to add a second copy.
     */
    private void createHomeShortcut() {
        Intent shortcutIntent = null;
        Intent addIntent = null;
        shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(com.wang.avi.R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ganglia_logo));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        getApplicationContext().sendBroadcast(addIntent);
        // Marked without any reply from the launcher, so the flag is set even if no shortcut was
        // actually added.
        markShortcutCreated();
    }
}
