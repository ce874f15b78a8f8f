/*
 * Keeps the SDK's process-wide state in static fields: a SharedPreferences store for user, device,
 * sync, location and session values, the API token, one shared OkHttpClient, the Nitrite database,
 * the Firebase app, connectivity flags and an MqttHelper. initialize(Application) must run first,
 * because most static getters read sharedPreferences without a null check, while the setters skip
 * the write when it is null. initialize creates the singleton, picks the preferences file and
 * reads the token from manifest metadata. It then sends an asynchronous config request whose
 * callback sets up Parse, Firebase, the MQTT URI and the base URL and sets the initialized flag,
 * while the rest of initialize goes on at once to open the database and set up JodaTime,
 * EmojiCompat and the MqttHelper. The activity lifecycle hooks keep the visibility and
 * connectivity flags current for other SDK code.
 */
package com.pridatec.android.sdk;

import net.danlew.android.joda.JodaTimeAndroid;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.provider.FontRequest;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Config;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.pridatec.android.sdk.services.NetworkChangeReceiver;
import com.parse.Parse;


import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;


import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class Pridatec {

    public static final String TAG = "Pridatec";

    public static final String KEY_EMAIL = "email";
    public final static String KEY_USER_ID = "user_id";
    public final static String KEY_BASE_API_URL = "base_api_url";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_FIREBASE_TOKEN = "firebase_token";
    public static final String KEY_CLEAR_CONVO = "cleared_convo";

    public static final String KEY_LAST_RESUME_DATE = "last_resume";
    public static final String KEY_LAST_SYNC_DATE = "last_sync";
    public static final String KEY_LAST_CLEAR_CONV_DATE = "last_clear_convo";

    public static final String KEY_SHOW_PACMAN_TIP = "tip_show_pacman";
    public static final String KEY_MODE_PREF = "theme";

    public static final String KEY_SENDER_ID = "sender_id";

    public static final String KEY_ALLOW_ANONYMOUS_LOGIN = "allow_anonymous_login";
    public static final String KEY_SYNCING = "syncing";

    public static final String KEY_MQTT_SERVER_URI = "mqtt_server_uri";

    public static final String KEY_FIREBASE_SENDER_ID = "firebase_sender_id";
    public static final String AD_COUNTER_SESSION_KEY = "total_ads_session";
    public static final String RESUME_COUNTER_SESSION_KEY = "resume_counter_session";
    public static final String KEY_FORCE_UPDATE = "force_update";
    public static final String DATABASE_NAME = "pridatec.v4.db";

    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    public static final String IS_OLD_BUILD_SHORTCUT_CREATED = "Pridatec.preferences.shortcut";


    /**
     * Media type for JSON request bodies, with UTF-8 named as the charset.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set in initialize from the manifest meta-data entry "com.pridatec.android.sdk.token"; it
     * stays null when that entry or the meta-data bundle is missing, and the interceptor then
     * sends requests with no api_token header.
     */
    public static String API_TOKEN;

    public static String version;

    /**
     * Assigned by initialize through getSP unless setSharedPreferences supplied a store first;
     * getters that dereference it without a check throw NullPointerException if called before
     * that.
     */
    public static SharedPreferences sharedPreferences;

    /**
     * Built lazily by getOkHttpClient and reused after that, so its timeouts and interceptor are
     * fixed at first use.
     */
    public static OkHttpClient client;

    /**
     * Written only by activityPaused and activityResumed and read through isActivityVisible.
     */
    public static boolean activityVisible;

    public static Pridatec mInstance;

    /**
     * Becomes true only inside the config callback after a successful HTTP response, so it is
     * still false right after initialize returns and stays false if the request fails.
     */
    public static boolean intialized = false;

    public Application mApplication;

    /**
     * Name of the preferences file that getSP checks first for the shortcut marker.
     */
    public String PREFERENCES = "Pridatec.preferences";

    /**
     * Opened by initialize and closed by shutdown; null until initialize has run.
     */
    public static Nitrite database;

    /**
     * Set only in the config callback, so it stays null until a successful response with a
     * Firebase section arrives.
     */
    public static FirebaseApp firebaseApp;

    public static MqttHelper mqttHelper;

    /**
     * Directory that holds the database file; initialize fills it with the app's files directory
     * when empty, so setFilePath must be called before initialize to take effect.
     */
    public String filePath;
    public String firebaseProjectNumber;

    /**
     * Assigned near the end of initialize; activityResumed dereferences it and so depends on
     * initialize having run.
     */
    public static ConnectivityManager mConnectivityManager;
    public static boolean isConnected = false;

    /**
     * Only stores the Application; all other setup happens in the static initialize.
     */
    public Pridatec(Application application) {
        mApplication = application;
    }

    /**
     * Clears the visibility flag; connectivity is left unchanged.
     */
    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Checks the active network at resume time and writes the result through setConnected, because
     * the local isConnected hides the static field of the same name.
     */
    public static void activityResumed() {
        ConnectivityManager cm = getmConnectivityManager();
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        Pridatec.setConnected(isConnected);

        activityVisible = true;
    }


    /**
     * Resets the per-session ad count to 0; initialize calls this, so each initialize starts a new
     * session.
     */
    public static void clearNumberOfAdsThisSession() {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(AD_COUNTER_SESSION_KEY, 0);
            editor.apply();

        }
    }

    public static void clearNumberOfOpensThisSession() {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(RESUME_COUNTER_SESSION_KEY, 0);
            editor.apply();

        }
    }

    /**
     * Defaults to false when the flag was never stored; reads without a null check, so initialize
     * must have run.
     */
    public static boolean didClearConversation() {
        return sharedPreferences.getBoolean(KEY_CLEAR_CONVO, false);
    }

    public static String getApiToken() {
        return API_TOKEN;
    }

    /**
     * Gives "v" plus the installed versionName, so versionName "2.3.1" yields "v2.3.1"; when the
     * package can't be found it returns "v0.9.9".
     */
    private String getAppVersion() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
            return "v" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "v0.9.9";
    }

    /**
     * Empty until a config response with a non-empty send message URL has been stored through
     * setBaseUrl.
     */
    public static String getBaseUrl() {
        return sharedPreferences.getString(KEY_BASE_API_URL, "");
    }

    /**
     * Returns null when no clear date was ever stored; the current-time default passed to getLong
     * only matters in that case, which contains() already rules out.
     */
    public static DateTime getClearConvoDate() {
        DateTime mSyncDate = null;
        if (sharedPreferences.contains(KEY_LAST_CLEAR_CONV_DATE)) {
            long timestamp = sharedPreferences.getLong(KEY_LAST_CLEAR_CONV_DATE, new Date().getTime());
            mSyncDate = new DateTime(timestamp);
        }
        return mSyncDate;
    }

    /**
     * Null before initialize has opened the database.
     */
    public static Nitrite getDB() {
        return database;
    }

    public static String getDeviceId() {
        return sharedPreferences.getString(KEY_DEVICE_ID, "");
    }

    public static String getDeviceToken() {
        return sharedPreferences.getString(KEY_FIREBASE_TOKEN, "");
    }

    public static String getEmail() {
        return sharedPreferences.getString(KEY_EMAIL, "");
    }

    public static FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    public static String getFirebaseSenderId() {
        return sharedPreferences.getString(KEY_FIREBASE_SENDER_ID, "");
    }

    /**
     * Throws instead of returning null, so static code can call it safely only after initialize
     * has created the instance.
     */
    public static Pridatec getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("Pridatec SDK hasn't been initialzed");
        }
        return mInstance;
    }

    /**
     * Unlike getClearConvoDate, a missing value yields the current time rather than null, so a
     * first caller sees "now" as the last sync.
     */
    public static DateTime getLastSyncDate() {

        long timestamp = sharedPreferences.getLong(KEY_LAST_SYNC_DATE, new Date().getTime());
        return new DateTime(timestamp);
    }

    /**
     * The value is stored as text by setLatitude and parsed back, so "12.5" gives 12.5; a missing
     * or empty value, text that can't be parsed, or a null store all give 0.0.
     */
    public static double getLatitude() {
        double latitude = 0.0;
        if (sharedPreferences != null) {
            try {
                String lat = sharedPreferences.getString(KEY_LATITUDE, "");
                if (!StringUtils.isEmpty(lat)) {
                    latitude = Double.parseDouble(lat);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return latitude;
    }

    /**
     * Same parsing and 0.0 fallback as getLatitude, for the longitude text.
     */
    public static double getLongitude() {
        double longitude = 0.0;
        if (sharedPreferences != null) {
            try {
                String lon = sharedPreferences.getString(KEY_LONGITUDE, "");
                if (!StringUtils.isEmpty(lon)) {
                    longitude = Double.parseDouble(lon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return longitude;
    }

    public static MqttHelper getMqttHelper() {
        return mqttHelper;
    }

    public static String getMqttServerUri() {
        return sharedPreferences.getString(KEY_MQTT_SERVER_URI, "");
    }

    /**
     * One client is built on first call with 10 s connect and write timeouts and a 30 s read
     * timeout; later calls return the same instance.
     */
    public static OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        // The token is read on each request rather than when the client is built,
                        // so a token set after the first call still reaches later requests.
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // Without a token (no manifest entry) the request goes out without
                            // the header, as OkHttp refuses a null header value.
                            if (getApiToken() != null) {
                                request = request.newBuilder()
                                        .addHeader("api_token", getApiToken())
                                        .build();
                            }

                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return client;
    }

    public static String getSenderId() {
        return sharedPreferences.getString(KEY_SENDER_ID, "");
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Mode 1 is returned when no theme was ever stored.
     */
    public static int getThemeMode() {
        return sharedPreferences.getInt(KEY_MODE_PREF, 1);
    }

    public static String getUserId() {
        return sharedPreferences.getString(KEY_USER_ID, "");
    }

    public static String getVersion() {
        return version;
    }

    public static ConnectivityManager getmConnectivityManager() {
        return mConnectivityManager;
    }

    /**
     * Reads the current count, which is 0 when the key is absent, and stores one more, so 2
     * becomes 3; apply updates the in-memory map at once, so a read right after sees the new
     * value.
     */
    public static void incrementAdCounter() {

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(AD_COUNTER_SESSION_KEY, numberOfAdsThisSession() + 1);
            editor.apply();

        }
    }

    /**
     * Same read-then-store step as incrementAdCounter, applied to the resume counter.
     */
    public static void incrementResumeCounter() {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(RESUME_COUNTER_SESSION_KEY, numberOfOpensThisSession() + 1);
            editor.apply();

        }
    }

    /**
     * Sets up the SDK. The steps after the enqueue run without waiting for the config response, so
     * they can't rely on Parse, the Firebase app, the MQTT URI or the base URL.
     */
    public static void initialize(final Application application) {
        // The instance is created only once; a later call keeps the Application passed first.
        if (mInstance == null) {
            mInstance = new Pridatec(application);
        }

        // The store is chosen only once, and a store set earlier through setSharedPreferences is
        // kept.
        if (sharedPreferences == null) {
            sharedPreferences = getInstance().getSP();
        }

        // The default Firebase app is created from resources first, so the fetched config later
        // decides between reusing it and adding the "pridatec" app.
        FirebaseApp.initializeApp(application);

        // Each call registers a new NetworkChangeReceiver instance for connectivity broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        application.registerReceiver(new NetworkChangeReceiver(), filter);

        LogUtils.d(TAG, "Prod Mode is Enabled");

        // If the app declares no meta-data, ai.metaData is null and the NullPointerException is
        // caught, leaving API_TOKEN as it was; if only the key is missing, getString gives null.
        try {
            ApplicationInfo ai = getInstance().getApplication()
                    .getPackageManager()
                    .getApplicationInfo(getInstance().getApplication().getPackageName(), PackageManager.GET_META_DATA);
            String token = ai.metaData.getString("com.pridatec.android.sdk.token");

            LogUtils.d(TAG, "initializing with api token");

            Pridatec.setApiToken(token);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // The config call is enqueued, so its callback runs later on Retrofit's callback executor
        // and initialize goes on at once.
        Retrofit retrofit = RetrofitInstance.getRetrofitInstance();
        try {
            BotService botService = retrofit.create(BotService.class);

            Call<Bot> getConfigCall = botService.getConfig();
            getConfigCall.enqueue(new Callback<Bot>() {

                @Override
                public void onResponse(Call<Bot> call, retrofit2.Response<Bot> response) {

                    try {
                        // For a non-2xx status nothing is stored, the initialized flag stays false
                        // and nothing is logged.
                        if (response.isSuccessful()) {
                            Bot bot = response.body();
                            // A successful response with an empty body makes bot null; the
                            // resulting exception is caught below and logged with its details.
                            if (bot.getConfig() != null) {

                                LogUtils.d(TAG, "found config, continuing initialization...");
                                Config config = bot.getConfig();
                                // The Parse values pass through String.valueOf, so a missing
                                // "applicationID" or "serverURL" key becomes the text "null"
                                // rather than failing here.
                                if (config.getParseConfig() != null) {

                                    LogUtils.d(TAG, "parse config: " + config.getParseConfig().toString());

                                    String appId = String.valueOf(config.getParseConfig().get("applicationID"));
                                    String url = String.valueOf(config.getParseConfig().get("serverURL"));

                                    LogUtils.d(TAG, "appId: " + appId + ", url: " + url);

                                    Parse.initialize(new Parse.Configuration.Builder(getInstance().getApplication())
                                            .applicationId(appId)
                                            .server(url)
                                            .build()
                                    );
                                }

                                if (config.getFirebaseConfig() != null) {

                                    LogUtils.d(TAG, "firebase config: " + config.getFirebaseConfig().toString());

                                    String projectId = String.valueOf(config.getFirebaseConfig().get("projectid"));
                                    String senderId = String.valueOf(config.getFirebaseConfig().get("sender_id"));
                                    String googleAppId = String.valueOf(config.getFirebaseConfig().get("app_id"));
                                    String apiKey = String.valueOf(config.getFirebaseConfig().get("apiKey"));


                                    LogUtils.d(TAG, "-- " + projectId + ", " + googleAppId + ", " + apiKey);

                                    // The sender id is stored before any FirebaseApp is created,
                                    // so it is kept even if app creation fails below.
                                    Pridatec.setFirebaseSenderId(senderId);

                                    FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                                    builder.setApiKey(apiKey);
                                    builder.setApplicationId(googleAppId);
                                    builder.setDatabaseUrl("https://" + projectId + ".firebaseio.com");
                                    builder.setProjectId(projectId);
                                    builder.setStorageBucket(projectId + ".appspot.com");
                                    FirebaseOptions firebaseApp = builder.build();

                                    // without a default app, the default app is created from the fetched options
                                    try {
                                        // If the default FirebaseApp exists, a second app named
                                        // "pridatec" is built from the fetched options only when
                                        // the isDefaultApp() check on the default app is true; if no default
                                        // app exists, getInstance throws IllegalStateException and
                                        // the fetched options become the default app.
                                        Pridatec.firebaseApp = FirebaseApp.getInstance();

                                        if (Pridatec.firebaseApp.isDefaultApp()) {
                                            Pridatec.firebaseApp = FirebaseApp.initializeApp(getInstance().getApplication(), firebaseApp, "pridatec");
                                        }

                                    } catch (IllegalStateException ex) {
                                        Pridatec.firebaseApp = FirebaseApp.initializeApp(getInstance().getApplication(), firebaseApp);
                                    } catch (Exception e) {
                                        Pridatec.firebaseApp = FirebaseApp.initializeApp(getInstance().getApplication());
                                        throw new RuntimeException(e);
                                    }

                                    // A Firebase instance id is used as the sender id only when
                                    // none is stored yet, so a stored id survives later launches.
                                    if (Pridatec.getSenderId().isEmpty()) {
                                        FirebaseInstanceId firebaseInstanceId =  FirebaseInstanceId.getInstance(Pridatec.firebaseApp);
                                        Pridatec.setSenderId(firebaseInstanceId.getId());
                                    }
                                }

                                // Empty or null MQTT URIs and send message URLs are skipped, so
                                // previously stored values remain in place.
                                if (!StringUtils.isEmpty(config.getMqttServerUrl())) {
                                    LogUtils.d(TAG, "setting mq server -> " + config.getMqttServerUrl());
                                    Pridatec.setMqttServerUri(config.getMqttServerUrl());
                                }

                                if (!StringUtils.isEmpty(config.getSendMessageUrl())) {
                                    LogUtils.d(TAG, "setting send message url -> " + config.getSendMessageUrl());
                                    Pridatec.setBaseUrl(config.getSendMessageUrl());
                                }
                            }

                            // Reached for every successful response, including one whose bot has
                            // no config.
                            Pridatec.setIntialized(true);
                            LogUtils.d(TAG, "sdk initialized...");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error initializing sdk..", e);
                    }
                }

                @Override
                public void onFailure(Call<Bot> call, Throwable t) {
                    // The throwable is not logged here, and the initialized flag stays false.
                    Log.e(TAG, "error initializing sdk..");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs synchronously, before the config callback can be relied on to have set anything.
        JodaTimeAndroid.init(getInstance().getApplication());

        // Uses the app's files directory unless setFilePath was called before initialize.
        if (StringUtils.isEmpty(getInstance().getFilePath())) {
            getInstance().setFilePath(getInstance().getApplication().getFilesDir().getPath());
        }

        // Cached for getVersion; see getAppVersion for the "v" prefix and fallback.
        version = getInstance().getAppVersion();

        NitriteBuilder builder = Nitrite.builder();
        builder.filePath((getInstance().getFilePath() + "/" + DATABASE_NAME));
        // The database file is <filePath>/pridatec.v4.db, for example
        // "/data/user/0/<pkg>/files/pridatec.v4.db" when no file path was set; the same credentials
        // must be given on every open of an existing file.
        database = builder.openOrCreate("ganglia", "machaa0!");

        // The indexes are added only when the Message repository does not yet exist; getRepository
        // creates it, so on later opens this block is skipped and the indexes already stored in
        // the file remain.
        if (!database.hasRepository(Message.class)) {
            if (!database.getRepository(Message.class).hasIndex("createdAt")) {
                database.getRepository(Message.class).createIndex("createdAt", IndexOptions.indexOptions(IndexType.NonUnique));
            }
            if (!database.getRepository(Message.class).hasIndex("author")) {
                database.getRepository(Message.class).createIndex("author", IndexOptions.indexOptions(IndexType.NonUnique));
            }
            // botToken, author, createdAt, unread and status are all non-unique, so many messages
            // can share any of these values.
            if (!database.getRepository(Message.class).hasIndex("botToken")) {
                database.getRepository(Message.class).createIndex("botToken", IndexOptions.indexOptions(IndexType.NonUnique));
            }
            if (!database.getRepository(Message.class).hasIndex("unread")) {
                database.getRepository(Message.class).createIndex("unread", IndexOptions.indexOptions(IndexType.NonUnique));
            }
            if (!database.getRepository(Message.class).hasIndex("status")) {
                database.getRepository(Message.class).createIndex("status", IndexOptions.indexOptions(IndexType.NonUnique));
            }
        }

        // The Bot repository is handled the same way; its token index is unique, so storing two
        // bots with the same token fails.
        if (!database.hasRepository(Bot.class)) {
            if (!database.getRepository(Bot.class).hasIndex("token")) {
                database.getRepository(Bot.class).createIndex("token", IndexOptions.indexOptions(IndexType.Unique));
            }
            if (!database.getRepository(Bot.class).hasIndex("status")) {
                database.getRepository(Bot.class).createIndex("status", IndexOptions.indexOptions(IndexType.NonUnique));
            }
        }

        // From here activityResumed can query the active network.
        mConnectivityManager = (ConnectivityManager) getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Requests the Noto Color Emoji Compat font from the Google Play services font provider;
        // the certificate array lets the font request check the provider's signature.
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);

        final EmojiCompat.Config config =
                new FontRequestEmojiCompatConfig(getInstance().getApplication().getApplicationContext(), fontRequest);

        // With replace-all on, EmojiCompat renders every emoji it finds, including those the
        // system font can already draw.
        config.setReplaceAll(true);
        config.registerInitCallback(new EmojiCompat.InitCallback() {
            @Override
            public void onFailed(@Nullable Throwable throwable) {
                Log.e(TAG, "EmojiCompat initialization failed", throwable);
            }

            @Override
            public void onInitialized() {
                Log.i(TAG, "EmojiCompat initialized");
            }
        });

        // The font loads asynchronously; the callback above only logs success or failure and
        // nothing here waits for it.
        EmojiCompat.init(config);

        // Both session counters go back to 0 on every initialize.
        clearNumberOfAdsThisSession();
        clearNumberOfOpensThisSession();

        LogUtils.d(TAG, "current sender id - " + Pridatec.getSenderId());

        // The MqttHelper is created only once, even when initialize runs again.
        if (Pridatec.mqttHelper == null) {
            Pridatec.mqttHelper = new MqttHelper(getInstance().getApplication().getApplicationContext());
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Anonymous login counts as allowed until a value is stored.
     */
    public static boolean isAnonymousLoginAllowed() {
        return sharedPreferences.getBoolean(KEY_ALLOW_ANONYMOUS_LOGIN, true);
    }

    public static boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns true until setForceUpdate stores a value.
     */
    public static boolean isForceUpdate() {
        return sharedPreferences.getBoolean(KEY_FORCE_UPDATE, true);
    }

    public static boolean isIntialized() {
        return intialized;
    }

    public static boolean isSyncing() {
        return sharedPreferences.getBoolean(KEY_SYNCING, false);
    }

    /**
     * Returns 0 when the key is absent; unlike incrementAdCounter it does not check for a null
     * store.
     */
    public static int numberOfAdsThisSession() {
        int counter = 0;
        if (sharedPreferences.contains(AD_COUNTER_SESSION_KEY)) {
            counter = sharedPreferences.getInt(AD_COUNTER_SESSION_KEY, 0);
        }
        return counter;
    }

    /**
     * Same contract as numberOfAdsThisSession, for the resume counter.
     */
    public static int numberOfOpensThisSession() {
        int counter = 0;
        if (sharedPreferences.contains(RESUME_COUNTER_SESSION_KEY)) {
            counter = sharedPreferences.getInt(RESUME_COUNTER_SESSION_KEY, 0);
        }
        return counter;
    }

    /**
     * Like the other setters, it does nothing while the store is null, so values set before
     * initialize are lost.
     */
    public static void setAllowAnonymousLogin(boolean allow) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ALLOW_ANONYMOUS_LOGIN, allow);
            editor.apply();
            editor.commit();
        }
    }

    public static void setApiToken(String token) {
        API_TOKEN = token;
    }

    public static void setBaseUrl(String baseUrl) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_BASE_API_URL, baseUrl);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Records the flag read back by didClearConversation, which defaults to false.
     */
    public static void setClearConversation(boolean cleared) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CLEAR_CONVO, cleared);
            editor.apply();
            editor.commit();

        }
    }

    /**
     * Stores the value returned by getMillis() as a long; getClearConvoDate rebuilds the date from that
     * long.
     */
    public static void setClearConvoDate(DateTime clearedDate) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // clearedDate must be non-null.
            editor.putLong(KEY_LAST_CLEAR_CONV_DATE, clearedDate.getMillis());
            editor.apply();
            editor.commit();

        }
    }

    /**
     * Written by activityResumed through this setter and read through isConnected.
     */
    public static void setConnected(boolean connected) {
        isConnected = connected;
    }

    public static void setDeviceId(String deviceId) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.apply();
            editor.commit();

        }
    }

    public static void setDeviceToken(String deviceToken) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIREBASE_TOKEN, deviceToken);
            editor.apply();
            editor.commit();

        }
    }

    public static void setEmail(String email) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_EMAIL, email);
            editor.apply();
            editor.commit();

        }
    }

    public static void setFirebaseSenderId(String senderId) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIREBASE_SENDER_ID, senderId);
            editor.apply();
            editor.commit();

        }
    }

    /**
     * Writes with apply only, so the value is written to disk in the background.
     */
    public static void setForceUpdate(boolean force) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_FORCE_UPDATE, force);
            editor.apply();

        }
    }

    /**
     * Called from the config callback after a successful response.
     */
    public static void setIntialized(boolean intialized) {
        Pridatec.intialized = intialized;
    }

    /**
     * Stores epoch milliseconds, which getLastSyncDate turns back into a DateTime; lastSyncDate
     * must be non-null.
     */
    public static void setLastSyncDate(DateTime lastSyncDate) {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_SYNC_DATE, lastSyncDate.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stored as text through String.valueOf, so 12.5 is saved as "12.5" and getLatitude parses it
     * back.
     */
    public static void setLatitude(double latitude) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LATITUDE, String.valueOf(latitude));
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stored as text the same way setLatitude stores the latitude.
     */
    public static void setLongitude(double longitude) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LONGITUDE, String.valueOf(longitude));
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Also written by the config callback when the config carries a non-empty MQTT server URL.
     */
    public static void setMqttServerUri(String uri) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_MQTT_SERVER_URI, uri);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * The listener goes into a static field of NetworkChangeReceiver, so one listener serves every
     * registered receiver and each call replaces the previous one.
     */
    public static void setNetworkChangeListener(NetworkChangeReceiver.NetworkChangeListener listener) {
        NetworkChangeReceiver.networkChangeListener = listener;
    }

    /**
     * Logs the new id only when the store exists, then writes it.
     */
    public static void setSenderId(String senderId) {
        if (sharedPreferences != null) {
            LogUtils.d(TAG, "setting sdk senderId - "+ senderId);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_SENDER_ID, senderId);
            editor.apply();
            editor.commit();

        }
    }

    /**
     * Replaces the store used by every static getter and setter; set before initialize, it is kept
     * because initialize only fills a null store.
     */
    public static void setSharedPreferences(SharedPreferences sharedPreferences) {
        Pridatec.sharedPreferences = sharedPreferences;
    }

    public static void setSyncing(boolean isSync) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_SYNCING, isSync);
            editor.apply();
            editor.commit();

        }
    }

    /**
     * Stores the value that getThemeMode returns, with 1 as the default when nothing is stored.
     */
    public static void setThemeMode(int mode) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_MODE_PREF, mode);
            editor.apply();
            editor.commit();

        }
    }

    /**
     * Stores the id that getUserId returns, which is an empty string when nothing was stored.
     */
    public static void setUserId(String userId) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_USER_ID, userId);
            editor.apply();
            editor.commit();
        }
    }

    public Application getApplication() {
        return mApplication;
    }

    public String getFilePath() {
        return filePath;
    }

    public SharedPreferences getSP() {

        // preferences under PREFERENCES are only used when they carry the shortcut marker
        SharedPreferences sp = mApplication.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Otherwise the file named after the package, such as "com.example.app", is used, and any
        // values in the marker-less PREFERENCES file are ignored.
        if (sp.contains(IS_OLD_BUILD_SHORTCUT_CREATED)) {
            return sp;
        } else {
            sp = mApplication.getSharedPreferences(mApplication.getPackageName(),
                    Context.MODE_PRIVATE);
            return sp;
        }

    }

    /**
     * Takes effect only when called before initialize, which builds the database path from this
     * value.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setmConnectivityManager(ConnectivityManager mConnectivityManager) {
        Pridatec.mConnectivityManager = mConnectivityManager;
    }

    /**
     * Closes the database only when it is open; it needs initialize to have opened it, since
     * database is null before that.
     */
    public void shutdown() {

        if (!database.isClosed()) {
            database.close();
        }

    }
}
