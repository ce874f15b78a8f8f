/*
 * Shows one chat bot and gates its chat behind a get-started step. The bot is found from the
 * launching intent, the manifest meta-data token and the local object repository, or else fetched
 * over the network. Each path ends in initialize, which adds the chat fragment and fills the
 * toolbar and intro card. Tapping get started sets the started flag, rebuilds the options menu
 * with the bot's own entries and broadcasts a first message locally. Each onResume recomputes that
 * flag from whether the repository holds a record for the bot's token, and registers a
 * sync-finished receiver that onStop and onDestroy unregister.
 */
package com.pridatec.android.sdk.activities;

import com.thefinestartist.finestwebview.FinestWebView;
import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so that onCreate can pass the activity itself as the sign-in
 * button's listener.
 */
public class SingleBotActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag used by every LogUtils and Log call in this class.
     */
    public static final String TAG = "SingleBotActivity";
    public static final int RC_SIGN_IN = 101;
    public static final int SCROLL_SIZE = 20;
    public MaterialButton getStarted;
    public TextView botDescription;
    public TextView botName;
    public ImageView botLogo;
    public SignInButton signInButton;
    public LinearLayout chatbotFrame;
    public ViewGroup inputBox;
    public ViewGroup root;
    /**
     * Nitrite object repository of Bot records, looked up by the "token" field in onCreate to
     * resolve the bot and in onResume to decide whether it counts as started.
     */
    public ObjectRepository<Bot> botRepository;
    public FusedLocationProviderClient fusedLocationClient;
    /**
     * Request code passed when asking for location permissions; onRequestPermissionsResult matches
     * it through its literal case 1000, so both must change together.
     */
    public int locationRequestCode = 1000;
    /**
     * False shows the intro card and get-started button; true shows the chat frame or the sign-in
     * view. startBot sets it, and each onResume overwrites it from the repository lookup.
     */
    public boolean started;
    public ProgressBar bar;
    public Toolbar toolbar;
    /**
     * Stays null until resolved from the intent, the repository or the network;
     * onCreateOptionsMenu shows no menu while it is null.
     */
    public Bot bot;
    public String senderId;
    public View emptyView;
    /**
     * Resolved in order: the bot extra's token, then a "botToken" extra that overrides it, then
     * the manifest meta-data token only if it is still empty.
     */
    public String botToken;
    /**
     * Read from the manifest meta-data boolean; when true the toolbar drops its inset, loads the
     * bot image as icon and shows an up arrow for a bot with a token.
     */
    public boolean multi = false;

    /**
     * Kept as fields so onDestroy can remove a get-started post that has not run yet.
     */
    public Handler mHandler;
    public Runnable mRunnable;

    /**
     * Reacts to local "message.sync.finished" broadcasts by switching the toolbar subtitle to the
     * ready text; it only listens between onResume and onStop.
     */
    public BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "Receiver msg received - " + intent.getAction());
            setReady();
        }
    };

    /**
     * Returns true only for ConnectionResult.SUCCESS. For a user-resolvable error it first shows
     * the Play services dialog with request code 9000; any other error returns false with no UI.
     */
    public static boolean checkPlayServices(Activity activity){
        int RESOLUTION_REQUEST = 9000;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        RESOLUTION_REQUEST ).show();
            }

            return false;
        }

        return true;
    }

    /**
     * Shared end of the bot-resolving paths in onCreate, run at once for a bot from the intent or
     * repository, or later from the network callback. A null bot returns early, leaving every
     * field and view untouched. Otherwise it stores the bot, adds the chat fragment when none
     * exists, passes the device id to shared state, and fills the toolbar and the intro card.
     */
    private void initialize(Bot bot) {
        if (bot == null) {
            LogUtils.d(TAG, "skipping initialize...");
            return;
        }

        this.bot = bot;

        LogUtils.d(TAG, "initializing with bot token: " + bot.getToken());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A chat restored after a recreation stays; only an empty chat frame gets a new one. The
        // bot may arrive from the network after the state was saved, so the commit allows state
        // loss; the chat is then built again from the bot on the next creation.
        if (fragmentManager.findFragmentById(R.id.botChatFrame) == null) {
            SingleBotFragment singleBotFragment = SingleBotFragment.newInstance(bot);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.botChatFrame, singleBotFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        // The secure ANDROID_ID setting serves as the device id handed to shared state on every
        // initialization.
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Pridatec.setDeviceId(deviceId);

        setupToolbar(bot);

        updateUI(bot);

        LogUtils.d(TAG, "initialization finished");
    }

    /**
     * Unlike checkPlayServices, shows the error dialog for any non-success result whenever one is
     * returned, with request code 0, then returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {

            Dialog errorDialog = googleAPI.getErrorDialog(this, result, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }

            return false;
        } else {

            return true;
        }
    }

    /**
     * Logs the opens counted this session next to a fixed step count of 3, then bumps the shared
     * resume counter.
     */
    private void refreshAd() {
        LogUtils.d(TAG, "resumeCounter: " + Pridatec.numberOfOpensThisSession() + ", steps:" + 3);
        Pridatec.incrementResumeCounter();
    }

    /**
     * Only when connected, sends a local "send.message" broadcast carrying text, payload and
     * action_type extras, and clears the force-update flag that onPause sets. Offline, the message
     * is not queued; the user only sees a short toast.
     */
    private void sendMessage(String text, String payload, String action_type) {
        if(Pridatec.isConnected()) {
            Intent intent = new Intent("send.message");
            intent.putExtra("text", text);
            intent.putExtra("payload", payload);
            intent.putExtra("action_type", action_type);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            Pridatec.setForceUpdate(false);
        } else {
            int duration = Toast.LENGTH_SHORT; // Toast.LENGTH_SHORT or Toast.LENGTH_LONG

            Toast toast = Toast.makeText(this, "Hold Please, We are having trouble with your internet connection...", duration);
            toast.show();
        }
    }

    /**
     * Posting to the toolbar queues the subtitle change on the UI thread. Without a toolbar yet it
     * does nothing, so setupToolbar later sets the subtitle itself.
     */
    private void setIsConnecting() {
        if (toolbar != null) {
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    final ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        ab.setSubtitle(R.string.ganglia_status_connecting);
                    }
                }
            });
        }
    }

    /**
     * Subtitle reads as the version followed by " is " and the ready string resource.
     */
    private void setReady() {
        if (toolbar != null) {
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    final ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        ab.setSubtitle(Pridatec.getVersion() + " is " + getResources().getString(R.string.ganglia_status_ready));
                    }
                }
            });
        }
    }

    /**
     * Wrapped in runOnUiThread because initialize can be reached from the network callback as well
     * as from onCreate. The title starts as the app name and is replaced by the bot's display name
     * when that is non-empty. The subtitle is the version when connected, otherwise the connecting
     * text.
     */
    private void setupToolbar(final Bot bot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar == null) {
                    toolbar = findViewById(R.id.toolbar);
                }

                if (toolbar != null) {
                    if (multi) {
                        // Only in multi mode, where an up arrow sits before the title.
                        toolbar.setContentInsetStartWithNavigation(0); //removing blank space after back button.
                    }

                    setSupportActionBar(toolbar);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayUseLogoEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);

                        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                        if (Pridatec.isConnected()) {
                            getSupportActionBar().setSubtitle(Pridatec.getVersion());
                        } else {
                            setIsConnecting();
                        }

                        if (!StringUtils.isEmpty(bot.getDisplayName())) {
                            getSupportActionBar().setTitle(bot.getDisplayName());
                        }

                        // In multi mode with an image URL, Glide loads a 120 by 120 circle-cropped
                        // image and sets it as the icon when ready. With an empty URL the launcher
                        // icon is used. A non-multi bot with a URL keeps the existing icon.
                        if (!StringUtils.isEmpty(bot.getImageUrl()) && getSupportActionBar() != null && multi) {
                            //load image here
                            Glide.with(toolbar)
                                    .load(bot.getImageUrl())
                                    .override(120, 120)
                                    .centerCrop()
                                    .circleCrop()
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            getSupportActionBar().setIcon(resource);
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                            //do nothing.
                                        }
                                    });
                        } else if (getSupportActionBar() == null || StringUtils.isEmpty(bot.getImageUrl())) {
                            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
                        }

                        // The up arrow appears only for a bot with a token in multi mode; tapping
                        // it reaches the android.R.id.home branch, which finishes the activity.
                        if (!StringUtils.isEmpty(bot.getToken())) {
                            if (multi) {
                                ActionBar ab = getSupportActionBar();
                                if (ab != null) {
                                    ab.setDisplayHomeAsUpEnabled(true);
                                    ab.setDisplayShowHomeEnabled(true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Chooses the settings screen by API level. API 26 and up opens app notification settings with
     * the standard package extra. API 21 to 25 uses the same action with "app_package" and
     * "app_uid" extras. Older versions open the app details screen through a "package:" URI. Any
     * exception while starting it is only logged.
     */
    private void showNotificationSettings() {
        try {
            String packageName = getPackageName();
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android 8 (Oreo)
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Android 5 (Lollypop)
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Android 4 (Kitkat)
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The flag is set before updateUI so the started layout is drawn. The message is posted
     * through a new handler rather than sent inline, so it runs after the click returns, and the
     * handler is kept for onDestroy to cancel.
     */
    private void startBot() {
        this.started = true;
        updateUI(this.bot);
        // The bot's menu entries show only once started.
        invalidateOptionsMenu();

        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Sends the visible text "Get Started" with payload "hi" and action type
                // "get_started"; it is dropped with a toast if offline.
                sendMessage("Get Started", "hi", "get_started");
            }
        };
        mHandler.post(mRunnable);
    }

    /**
     * Chooses between three layouts. Not started shows the intro card and button with the chat
     * hidden. Started with anonymous login allowed shows the chat frame. Started without it keeps
     * the chat hidden and shows the sign-in button only while connected. A non-null bot then fills
     * name, description and logo.
     */
    private void updateUI(final Bot bot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    chatbotFrame.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    getStarted.setVisibility(View.VISIBLE);
                } else { //if no anonymous login, we show for connected mode signin view else
                    bar.setVisibility(View.GONE);
                    getStarted.setVisibility(View.GONE);

                    if (Pridatec.isAnonymousLoginAllowed()) {
                        signInButton.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        chatbotFrame.setVisibility(View.VISIBLE);
                    } else {
                        chatbotFrame.setVisibility(View.GONE);
                        signInButton.setVisibility((Pridatec.isConnected() ? View.VISIBLE : View.GONE));
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                if (bot != null) {
                    LogUtils.d(TAG, "updating ui for bot: " + bot.getDisplayName() + ", bot_image: " + bot.getImageUrl());

                    // An empty description keeps whatever text the view already holds instead of
                    // blanking it.
                    if (!StringUtils.isEmpty(bot.getDescription())) {
                        botDescription.setText(bot.getDescription());
                    }

                    botName.setText(bot.getDisplayName());

                    // The logo load is posted to the image view's own queue, and Glide is given
                    // the view's context.
                    botLogo.post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(botLogo.getContext())
                                    .load(bot.getImageUrl())
                                    .into(botLogo);
                        }
                    });

                } else {
                    LogUtils.d(TAG, "ignoring updating ui request");
                }
            }
        });
    }

    /**
     * Broadcasts "message.clear" with the resolved bot token; the options menu's
     * clear-conversation action calls it.
     */
    public void clearMessages() {
        Intent intent = new Intent("message.clear");
        intent.putExtra("bot_token", botToken);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs only when some view has focus, because the window token comes from that focused view.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in_button) {
            // the sign-in button currently triggers no action
        }
    }

    /**
     * The title-less window feature is requested before super.onCreate and setContentView, as the
     * platform requires window features to be set before content is added. View lookups follow
     * setContentView because they need the inflated layout.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        LogUtils.d(TAG, "onCreate Called");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        senderId = Pridatec.getSenderId();

        // The repository is fetched once per instance and reused by onResume's started check.
        if (botRepository == null) {
            botRepository = Pridatec.getDB().getRepository(Bot.class);
        }

        setContentView(R.layout.activity_single_bot_fragment);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        signInButton = findViewById(R.id.sign_in_button);
        chatbotFrame = findViewById(R.id.botChatFrame);
        emptyView = findViewById(R.id.emptyView);
        inputBox = findViewById(R.id.inputBox);
        root = findViewById(R.id.activity_main);

        getStarted = findViewById(R.id.get_started);
        botDescription = findViewById(R.id.bot_description);
        botLogo = findViewById(R.id.bot_logo);
        botName = findViewById(R.id.bot_name);
        bar = findViewById(R.id.bot_progress_bar);

        getStarted.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorButtonNormal));
        getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBot();
            }
        });

        // A bot passed in the intent wins outright; its token becomes the default botToken.
        if (getIntent() != null && getIntent().hasExtra("bot")) {
            this.bot = (Bot) getIntent().getExtras().get("bot");
            this.botToken = this.bot.getToken();
        }

        if (getIntent() != null && getIntent().hasExtra("botToken")) {
            this.botToken = getIntent().getExtras().getString("botToken");
        }

        // If the manifest has no meta-data bundle, the resulting exception is caught here, so
        // multi stays false and botToken keeps its earlier value.
        try {
            ApplicationInfo ai = getApplication().getPackageManager().getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (StringUtils.isEmpty(botToken)) {
                botToken = metaData.getString("com.pridatec.android.sdk.token");
            }

            // Bundle.getBoolean returns false when the key is absent, so multi mode must be
            // switched on explicitly.
            multi = metaData.getBoolean("com.pridatec.android.sdk.multi");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the first stored bot with a matching token, or null when none is stored.
        if (this.bot == null && !StringUtils.isEmpty(botToken)) {
            this.bot = botRepository.find(ObjectFilters.eq("token", botToken)).firstOrDefault();
        }

        LogUtils.d(TAG, "initializing state for " + this.botToken);
        // With no bot from the intent or repository, the bot is fetched asynchronously. Only a
        // successful response reaches initialize, and a failure is only logged. Until then the bot
        // stays null, so onResume leaves the intro card showing with no bot details and the menu
        // stays hidden.
        if (this.bot == null) {
            try {
                //fetch the bot from the network in the background
                BotService botClient = RetrofitInstance.getRetrofitInstance().create(BotService.class);

                Call<Bot> listCall = botClient.getBot(this.botToken);
                listCall.enqueue(new Callback<Bot>() {

                    @Override
                    public void onResponse(Call<Bot> call, Response<Bot> response) {
                        if (response.isSuccessful()) {
                            LogUtils.d(TAG, "body: " + response.body());
                            Bot found = response.body();
                            LogUtils.d(TAG, "found retrofit bot with name: " + found.getDisplayName());

                            initialize(found);
                        }
                    }

                    @Override
                    public void onFailure(Call<Bot> call, Throwable t) {
                        LogUtils.d(TAG, "Error getiing bot from network " + t.getMessage());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            initialize(this.bot);
        }

        // The location client is created before the permission check because both the immediate
        // read below and the later permission result use it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        signInButton.setOnClickListener(this);
        // Permission is requested only when neither fine nor coarse location is granted; the
        // answer arrives in onRequestPermissionsResult, which repeats the last-location read.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    locationRequestCode);

        } else {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                                LogUtils.d(TAG, "location: " + latitude + "," + longitude);

                                // Coordinates reach shared state only when the last known location
                                // is non-null; otherwise the earlier values are left as they were.
                                Pridatec.setLongitude(longitude);
                                Pridatec.setLatitude(latitude);
                            }
                        }
                    });
        }

        LogUtils.d(TAG, "onCreate Finished");
    }

    /**
     * Returns false, so no menu is shown, until a bot is known. Once started, the bot's entries
     * come first with ids 0, 1, 2 and so on in group 0, ahead of the inflated basic menu. For
     * example, three entries become ids 0 to 2, and onOptionsItemSelected maps those ids back to
     * list indexes.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        if (this.bot == null) {
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        if (bot.getMenuOptions() != null && started) {
            int i = 0;
            for (Menu item: bot.getMenuOptions()) {
                menu.add(0, i, android.view.Menu.NONE, item.getTitle());
                i += 1;
            }
        }

        inflater.inflate(R.menu.basic_main, menu);
        return true;
    }

    /**
     * Unregisters the sync receiver again in case onStop did not run, and removes the pending
     * get-started post so it cannot fire after the activity is gone.
     */
    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "Receiver unregistered..");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncFinishedReceiver);

        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
        } catch (Exception e){
            LogUtils.d(TAG, "Error unregistering receivers");
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Only stores the new intent; the bot and token are not re-resolved, since that happens in
     * onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtils.d(TAG, "got intent: " + intent.getDataString());

        setIntent(intent);
    }

    /**
     * Fixed actions are matched first. Then any group-0 item with an id below 10 is treated as an
     * index into the bot's menu list, bounds-checked against its size. Say id 1 with three entries
     * picks entry 1. An entry with a payload is sent as a "postback" message; an entry with only a
     * URL opens it in an in-app web view.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_clear_conversation) {

            clearMessages();

        } else if (item.getItemId() == R.id.notification_settings) {

            showNotificationSettings();

        } else if (item.getItemId() == android.R.id.home) {
             hideSoftKeyboard();
             finish();
        } else if (item.getItemId() < 10 && item.getGroupId() == 0) {

            if (this.bot != null && this.bot.getMenuOptions() != null && item.getItemId() < this.bot.getMenuOptions().size()) {
                Menu menu = this.bot.getMenuOptions().get(item.getItemId());
                if (menu != null) {
                    LogUtils.d(TAG, "menu item clicked - " + menu.getTitle());

                    if (!StringUtils.isEmpty(menu.getPayload())) {
                        sendMessage(menu.getTitle(), menu.getPayload(), "postback");
                    } else if (!StringUtils.isEmpty(menu.getUrl())) {
                        LogUtils.d(TAG, "open url: " + menu.getUrl());

                        FinestWebView.Builder webViewBuilder = new FinestWebView.Builder(this);
                        webViewBuilder.theme(R.style.FinestWebViewTheme);
                        webViewBuilder.show(menu.getUrl());
                    }
                }
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks force-update so the next successful sendMessage clears it again.
     */
    @Override
    public void onPause() {
        Pridatec.activityPaused();

        Pridatec.setForceUpdate(true);

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // A cancelled request gives empty arrays, which the length checks below turn into no
        // action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches locationRequestCode; fine (first) or coarse (second) location is enough to
            // read the last location.
            case 1000:
                //If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    try {
                        fusedLocationClient.getLastLocation()
                                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Got last known location. In some rare situations this can be null.
                                        if (location != null) {
                                            double latitude = location.getLatitude();
                                            double longitude = location.getLongitude();
                                            LogUtils.d(TAG, " request location: " + latitude + ", " + longitude);

                                            Pridatec.setLatitude(latitude);
                                            Pridatec.setLongitude(longitude);
                                        }
                                    }
                                });
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                return;
            case 1001:
                if (grantResults.length > 0) {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The subtitle shows ready only when both connected and Play services are available, otherwise
     * connecting. It cancels every notification this app posted and registers the sync receiver,
     * which onStop removes.
     */
    @Override
    public void onResume() {
        super.onResume();

        Pridatec.activityResumed();

        if (Pridatec.isConnected() && isGooglePlayServicesAvailable()) {
            setReady();
        } else {
            setIsConnecting();
        }

        //cancel all notifications
        NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifier.cancelAll();

        LogUtils.d(TAG, "Receiver registered..");

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mSyncFinishedReceiver,
                        new IntentFilter("message.sync.finished"));

        hideSoftKeyboard();

        // Started means a bot is known and the repository holds a record with its token. A bot
        // fetched from the network but never stored therefore shows get started again on every
        // resume.
        this.started = (this.bot != null && (botRepository.find(ObjectFilters.eq("token", this.bot.getToken())).firstOrDefault() != null));
        if (!this.started) {
            LogUtils.d(TAG, "the bot hasnt been started - show get started");
        }
        // Runs after the started flag is recomputed so the layout matches it.
        updateUI(this.bot); //ensure the UI reflects the current state on resume
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncFinishedReceiver);
        super.onStop();
    }

    /**
     * Focus is requested first so the input method attaches to that view before showSoftInput asks
     * for the keyboard.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

}
