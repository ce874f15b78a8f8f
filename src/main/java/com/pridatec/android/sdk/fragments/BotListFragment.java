/*
 * Shows the user's active bots in a scrolling list and stores chat messages that arrive by local
 * broadcast. onCreate gets the bot and message repositories and subscribes to network changes, and
 * onCreateView and onViewCreated find the views and attach a BotListAdapter to the recycler.
 * onResume registers up to four local broadcast receivers, opens a bot named in the launching
 * intent once, and either redraws from _botList or shows stored bots and starts the bot list
 * service. mBotListReceiver turns the broadcast JSON into _botList, redraws, and sends a sync
 * request. mMessageReceiver feeds handleIncomingMessage and getMessageObject, which build and
 * store messages; onPause unregisters every receiver again.
 */
package com.pridatec.android.sdk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.adapters.BotListAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.pridatec.android.sdk.models.QuickReply;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.services.PridatecPerformSyncReceiver;
import com.pridatec.android.sdk.services.NetworkChangeReceiver;
import com.pridatec.android.sdk.views.BotList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.RecordIterable;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network listener so an empty bot list can be requested again once connectivity
 * comes back, through onNetworkChanged.
 */
public class BotListFragment extends Fragment implements NetworkChangeReceiver.NetworkChangeListener {

    /**
     * Log tag used by this class and by its anonymous receivers, which read it from the enclosing
     * class.
     */
    public static final String TAG = "MyBotFragment";

    public AsyncTask<String, Void, String> mBotListService;

    /**
     * Bots parsed from the last bot-list broadcast, holding only those with a status above zero.
     * It outlives onPause and onResume, so while it is non-empty onResume redraws from it, neither
     * onResume nor onNetworkChanged starts the bot list service, and mBotListReceiver ignores
     * further lists.
     */
    public List<Bot> _botList = new ArrayList<>();

    public TextView loadingView;
    public BotList botList;
    public BotListAdapter adapter;
    public BotAdapter botAdapter;
    public RecyclerView botListRecyclerView;
    /**
     * Both repositories are null until onCreate runs, and populateBots, checkAndSetLoadingView and
     * the message methods read them without setting them.
     */
    public ObjectRepository<Bot> botRepository;
    public ObjectRepository<Message> messageRepository;
    public ImageView backgroundImageView;
    /**
     * Listens for the "message.sync" action that performSync broadcasts; it is created in onCreate
     * and is registered only between onResume and onPause.
     */
    public PridatecPerformSyncReceiver mPerformSyncReceiver;

    public BotListFragment() {
    }

    /**
     * Takes no arguments and puts nothing in a Bundle, so all of the fragment's state comes from
     * its lifecycle callbacks.
     */
    public static BotListFragment newInstance() {
        BotListFragment f = new BotListFragment();
        Log.d(TAG, "New instance created botlistfragment");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the null passed in onDestroy, so the listener is held only while this
        // fragment exists.
        Pridatec.setNetworkChangeListener(this);

        // The repository is fetched only while the field is unset, so a value already held is
        // kept.
        if (botRepository == null) {
            botRepository = Pridatec.getDB().getRepository(Bot.class);
        }

        if (messageRepository == null) {
            messageRepository = Pridatec.getDB().getRepository(Message.class);
        }

        if (mPerformSyncReceiver == null) {
            mPerformSyncReceiver = new PridatecPerformSyncReceiver();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View menuView = inflater.inflate(R.layout.bot_list_fragment, container, false);

        // Holds the status text: the loading message, the refreshing message from
        // onNetworkChanged, or a server message from mBotListReceiver. It is shown only when no
        // active bot is known.
        loadingView = menuView.findViewById(R.id.messageTextView);

        // Looked up on every inflation, so a recreated view is the one that gets the adapter.
        botList = menuView.findViewById(R.id.bot_list);

        botListRecyclerView = menuView.findViewById(R.id.bot_list_recycler);

        backgroundImageView = menuView.findViewById(R.id.background_image);


        // The list view starts hidden, and the bots are drawn in botListRecyclerView.
        botList.setVisibility(View.GONE);

        return menuView;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before the service stops, so a network change after this point
        // cannot restart the service for a destroyed fragment.
        Pridatec.setNetworkChangeListener(null);
        BotListService.stop();
        LogUtils.d(TAG, "Botlistfragment destroyed...");
        super.onDestroy();
    }

    @Override
    public void onNetworkChanged(boolean network_status) {
        // Acts only when no bots are held and the service is idle. Example: if the list is empty
        // and the network comes back, the refreshing text is shown and the service runs;
        // mBotListReceiver, registered for "bot.list.received", is what fills _botList. A lost
        // network is only logged.
        if (_botList.isEmpty()) {
            if (!BotListService.isRunning()) {
                if (network_status) {
                    LogUtils.d(TAG, "Getting bot list after network change..");
                    loadingView.setText(getString(R.string.refreshing_bot_list));
                    BotListService.execute();
                } else {
                    LogUtils.d(TAG, "Network change detected - no active networks..");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Adds no handling of its own and passes every item to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Each receiver registered in onResume is unregistered here, keeping the pairs balanced.
        // The step is skipped when the fragment has no activity, since getContext is what supplies
        // the LocalBroadcastManager.
        if (getActivity() != null) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(mBotListReceiver);

            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(mSyncFinishedReceiver);

            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(mPerformSyncReceiver);

            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(mMessageReceiver);
        }

        // activityPaused and activityResumed bracket the visible period, and mMessageReceiver asks
        // isActivityVisible before it stores a message.
        Pridatec.setSyncing(false);
        Pridatec.activityPaused();

        super.onPause();
    }

    @Override
    public void onResume() {

        // Each registration is guarded by a null check, and each receiver field is set when the
        // fragment is built or in onCreate, before onResume runs.
        if (mBotListReceiver != null) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(mBotListReceiver,
                            new IntentFilter("bot.list.received"));

        }

        Pridatec.activityResumed();

        // Reads the intent that launched the hosting activity, because a bot token may be passed
        // in to open one bot directly.
        Intent i = null;
        if (getActivity() != null) {
            i = getActivity().getIntent();
        }

        if (i != null) {
            String token = i.getStringExtra("token");
            boolean handled = i.getBooleanExtra("DONE", false);

            // Example: an activity started with token "abc" and no "DONE" extra opens
            // SingleBotActivity with botToken "abc" on the first onResume; after returning, "DONE"
            // is true and the bot is not opened again. "DONE" is set even when the token is empty.
            if (!handled) {
                LogUtils.d(TAG, "got a new intent with token: " + token);
                if (!StringUtils.isEmpty(token)) {

                    Intent intent = new Intent(getActivity(), SingleBotActivity.class);
                    intent.putExtra("botToken", token);

                    startActivity(intent);
                }
                // mark the launching intent as handled so the bot is opened only once
                i.putExtra("DONE", true);
            }
        }

        if (getActivity() != null && i != null) {
            // Writes the intent back to the activity, so later getIntent calls see the "DONE"
            // flag.
            getActivity().setIntent(i);
        }

        if (mPerformSyncReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mPerformSyncReceiver,
                            new IntentFilter("message.sync"));
        }

        if (mSyncFinishedReceiver != null) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(mSyncFinishedReceiver,
                            new IntentFilter("message.sync.finished"));
        }

        if (mMessageReceiver != null) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(mMessageReceiver,
                            new IntentFilter("received.message"));
        }

        // A held list is redrawn at once, with no database read and no network call.
        if (_botList.size() > 0) {
            populateBotsFromList(_botList);
        }

        // With no bots held, the stored active bots are shown first, so the screen has content
        // while the service fetches the list. Both steps are skipped while the service is already
        // running.
        if (_botList.isEmpty()) {

            if (!BotListService.isRunning()) {
                populateBots();

                BotListService.execute();
                Log.d(TAG, "Botlistservice executed");
            }
        }

        super.onResume();
    }

    /**
     * Reads the bots whose status equals 1 from the repository and hands them to adapter, or
     * checks whether to show the loading text. adapter is created in onViewCreated, which runs
     * before onResume, so it is set when onResume calls this.
     */
    private void populateBots() {

        LogUtils.d(TAG, "populating bots");

        if (botRepository != null) {

            // The filter matches status 1 exactly, while mBotListReceiver keeps any status above
            // zero. Example: a bot with status 2 is listed after a network fetch but is not shown
            // from the database.
            RecordIterable<Bot> foundBots = botRepository.find(ObjectFilters.eq("status", 1));

            if (foundBots.size() > 0) {

                List<Bot> botList = foundBots.toList();

                Bot[] botArray = new Bot[botList.size()];

                this.botAdapter = new BotAdapter(getContext(),
                        botList.toArray(botArray), BotAdapter.ViewType.LIST);

                // Any stored bot hides the loading text before the adapter gets the list.
                loadingView.setVisibility(View.GONE);

                // The adapter receives the list cast to ArrayList. botAdapter is rebuilt each time
                // from the newest bots.
                adapter.setBots((ArrayList<Bot>) botList);

            } else {
                checkAndSetLoadingView();
            }
        }
    }

    /**
     * Works like populateBots but takes the bots from the caller instead of the repository, and
     * then tells the adapter to redraw. A null or empty list falls back to checkAndSetLoadingView.
     */
    private void populateBotsFromList(List<Bot> botList) {

        LogUtils.d(TAG, "populating bots from list");

        if (botList != null && botList.size() > 0) {

            Bot[] botArray = new Bot[botList.size()];

            this.botAdapter = new BotAdapter(getContext(),
                    botList.toArray(botArray), BotAdapter.ViewType.LIST);

            loadingView.setVisibility(View.GONE);

            // The cast holds when the list is _botList, which is created as an ArrayList.
            adapter.setBots((ArrayList<Bot>) botList);
            adapter.notifyDataSetChanged();

        } else {
            checkAndSetLoadingView();
        }
    }

    /**
     * Shows the loading text only when the database holds no bot with status 1; it never hides it.
     * Example: a broadcast whose bots all have status 0 leaves _botList empty, and if a status 1
     * bot is stored, the loading text keeps whatever visibility it already had.
     */
    private void checkAndSetLoadingView() {
        Bot bot = botRepository.find(ObjectFilters.eq("status", 1)).firstOrDefault();
        if (bot == null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every view creation, after onCreateView has found the recycler and the background
     * image.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created once and reused, so a recreated view gets the same adapter and
        // its bots.
        if (adapter == null) {
            adapter = new BotListAdapter(getContext());
        }

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        botListRecyclerView.setLayoutManager(manager);
        botListRecyclerView.setAdapter(adapter);

        // Glide loads a fixed background image into the view found in onCreateView, tied to this
        // fragment's context.
        Glide.with(getContext())
                .load("https://assets.example/images/background.jpg")
                .into(backgroundImageView);
    }

    /**
     * Asks for a message sync by a local broadcast, with unread set to true, a delay of 10, and
     * the attempt number as "retry". Only mPerformSyncReceiver, registered in onResume, is set up
     * here to receive it.
     */
    private void performSync(int attempt) {
        LogUtils.d(TAG, "starting sync...");
        Intent sIntent = new Intent("message.sync");
        sIntent.putExtra("unread", true);

        // The delay is fixed at 10 for every attempt, and only "retry" changes between calls.
        int delay = 10;

        sIntent.putExtra("delay", delay);
        sIntent.putExtra("retry", attempt);

        LocalBroadcastManager
                .getInstance(getContext())
                .sendBroadcast(sIntent);
    }

    /**
     * Stores one message from a broadcast intent and returns what was built. It returns null when
     * the id is missing or empty, when the id is already stored, or when getMessageObject fails. A
     * message that was built but skipped because of the clear-chat date is still returned.
     */
    private Message handleIncomingMessage(Intent intent) {

        Message message = null;

        String payloadJson = intent.getStringExtra("message");

        String message_id = intent.getStringExtra("id");
        // A createdAt of 0 means no time was sent. It skips the clear-date check and leaves
        // getMessageObject's current time in place.
        long createdAt = intent.getLongExtra("createdAt", 0);
        String senderAction = intent.getStringExtra("sender_action");
        // Messages count as unread unless the intent says otherwise.
        boolean unread = intent.getBooleanExtra("unread", true);

        String bot_token = intent.getStringExtra("bot_token");

        // An intent with no id, such as one carrying only a sender action, is logged and stores
        // nothing.
        if (message_id != null && !message_id.isEmpty()) {
            LogUtils.d(TAG, "processing a received message with id: " + message_id);

            boolean insert = true;

            // Duplicate delivery of an id is ignored, so the first stored copy of a message wins.
            Message existingMessage = messageRepository
                    .find(ObjectFilters.eq("id", message_id)).firstOrDefault();

            try {
                if (existingMessage == null) {

                    message = getMessageObject(message_id, payloadJson, createdAt, unread, bot_token);

                    //We only insert in cases that we have not cleared the chat OR the time the
                    //message was received is after the last time the chat was cleared
                    if (message != null) {

                        DateTime clearChatDate = Pridatec.getClearConvoDate();

                        // Example: if the chat was cleared at time T, a message created one
                        // millisecond before T is not inserted, and one created after T is.
                        // Without a clear date, or with createdAt 0, the message is inserted.
                        if (createdAt > 0 && clearChatDate != null) {
                            DateTime payloadCreatedAt = new DateTime(createdAt);

                            // isAfter is strict, so a message stamped exactly at the clear time
                            // counts as cleared and is not inserted.
                            if (payloadCreatedAt.isAfter(clearChatDate)) {

                                insert = true;
                            } else {
                                insert = false;
                            }
                        }

                        if (insert) {
                            LogUtils.d(TAG, "Inserting a new message: " + message.getId());
                            messageRepository.insert(message);

                            // Redraws the bot list after a message is stored, so what the list
                            // shows from the stored messages is updated.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                } else {
                    LogUtils.d(TAG, "message with id: " + message_id + " exists - ignoring");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.d(TAG, "Received a message with no id, senderAction = " + senderAction);
        }

        return message;
    }

    /**
     * Builds a Message from the JSON payload, or returns null. Null comes back when the id is
     * null, the bot token is empty, no author can be found, or any JSON step throws. In order, it
     * takes the text, the author, the attachment payload (text, image or elements), the payload
     * buttons and the quick replies, then the id, time, unread flag and token.
     */
    private Message getMessageObject(String message_id, String payloadJson, long createdAt, boolean unread, String bot_token) {

        Message message = null;

        if (message_id != null) {

            // A message with no bot token is dropped before any parsing.
            if (StringUtils.isEmpty(bot_token)) {
                return null;
            }

            message = new Message(message_id);

            List<Element> elements = new ArrayList<>();

            String text = "";
            JSONObject jmessage = null;

            try {

                // The payload has to be a JSON object; anything else throws and ends in the catch
                // at the end, returning null.
                jmessage = new JSONObject(payloadJson);

                if (jmessage.has("text")) {

                    text = jmessage.getString("text");
                }

                Author author = new Author();

                JSONObject jauthor = null;

                // An "author" object in the payload is used as it is; without one, the author is
                // taken from the stored bot whose token matches.
                if (jmessage.has("author")) {

                    jauthor = jmessage.getJSONObject("author");
                }

                // With no stored bot for the token, the message is dropped, because it would have
                // no author to show.
                if (jauthor == null) {

                    if (StringUtils.isEmpty(bot_token)) {
                        LogUtils.d(TAG, "ignoring this message as there is no bot token specified for this...");
                        return null;
                    }

                    Bot dbBot = botRepository
                            .find(ObjectFilters.eq("token", bot_token)).firstOrDefault();

                    if (dbBot == null) {
                        LogUtils.d(TAG, "ignoring this message as there is no bot found for this...");
                        return null;
                    }

                    author.setId(dbBot.getToken());
                    author.setName(dbBot.getDisplayName());
                    author.setAvatar(dbBot.getImageUrl());

                } else {

                    // All three author keys are read with getString, so a missing id, name or
                    // avatar drops the whole message.
                    author.setId(jauthor.getString("id"));
                    author.setName(jauthor.getString("name"));
                    author.setAvatar(jauthor.getString("avatar"));
                }

                JSONObject jattachments = null;
                JSONObject payload = null;

                // Only the first matching attachment shape is used: payload text, then an image
                // url, then elements. Any "buttons" in the payload are read afterwards in every
                // case.
                if (jmessage.has("attachment")) {
                    jattachments = jmessage.getJSONObject("attachment");

                    if (jattachments.has("payload")) {
                        payload = jattachments.getJSONObject("payload");

                        // Attachment text replaces the top-level "text".
                        if (payload.has("text")) {
                            text = payload.getString("text");
                        } else if (payload.has("url")) {
                            //we need to determine the type of the attachment

                            if (jattachments.has("type")) {
                                String type = jattachments.getString("type");
                                if (type.equalsIgnoreCase("image")) {
                                    // An image attachment replaces message with a new one of the
                                    // same id carrying the image url and the current time. A
                                    // createdAt above 0 later replaces that time. A url attachment
                                    // of any other type adds nothing beyond the text.
                                    message = new Message(message_id);
                                    message.setImageUrl(payload.getString("url"));
                                    message.setCreatedAt(new Date());
                                    message.setAuthor(author);
                                }
                            }

                        } else if (payload.has("elements")) {

                            //elements exists. now check for size of elements

                            JSONArray telements = payload.getJSONArray("elements");
                            if (telements.length() > 0) {

                                JSONArray jelements = payload.getJSONArray("elements");

                                for (int i = 0; i < jelements.length(); i++) {

                                    JSONObject jelement = jelements.getJSONObject(i);
                                    // Title and subtitle are required in each element, and one
                                    // missing drops the whole message. image_url and
                                    // default_action are optional.
                                    String title = jelement.getString("title");
                                    String subtitle = jelement.getString("subtitle");
                                    String imageUrl = "";

                                    if (jelement.has("image_url")) {
                                        imageUrl = jelement.getString("image_url");
                                    }

                                    String actionUrl = "";

                                    Element element = new Element();
                                    element.setTitle(title);
                                    element.setSubtitle(subtitle);
                                    element.setImageUrl(imageUrl);

                                    //check for default action and get url from there
                                    if (jelement.has("default_action")) {
                                        // The action url is kept only when the default action has
                                        // both a type and a url. The same actionUrl is reused by
                                        // any element_share button in this element, and it stays
                                        // empty otherwise.
                                        JSONObject jaction = jelement.getJSONObject("default_action");
                                        if (jaction.has("type") && jaction.has("url")) {
                                            actionUrl = jaction.getString("url");

                                            element.setActionUrl(actionUrl);
                                        }
                                    }

                                    // Element buttons read payload, title and type only when
                                    // present, so a missing key leaves that field to the Button
                                    // defaults.
                                    if (jelement.has("buttons")) {
                                        JSONArray jbuttons = jelement.getJSONArray("buttons");
                                        for (int j = 0; j < jbuttons.length(); j++) {
                                            JSONObject jbutton = jbuttons.getJSONObject(j);
                                            Button button = new Button();

                                            if (jbutton.has("payload")) {
                                                button.setPayload(jbutton.getString("payload"));
                                            }
                                            if (jbutton.has("title")) {
                                                button.setTitle(jbutton.getString("title"));
                                            }
                                            if (jbutton.has("type")) {
                                                button.setType(jbutton.getString("type"));
                                            }

                                            //this is element_share. we need to store the same data
                                            if (!StringUtils.isEmpty(button.getType())) {
                                                // An element_share button takes the title "Share"
                                                // and the element's action url, whatever title the
                                                // JSON gave.
                                                if (button.getType().equalsIgnoreCase("element_share")) {
                                                    button.setTitle("Share");
                                                    button.setUrl(actionUrl);
                                                }
                                            }

                                            // A button's own url is used only while its url is
                                            // still empty, so an element_share button with an
                                            // action url keeps it. The JSON url is stored
                                            // form-encoded with UTF-8; for example "a b" becomes
                                            // "a+b".
                                            if (jbutton.has("url")) {
                                                if (button.getUrl().isEmpty()) {
                                                    button.setUrl(URLEncoder.encode(jbutton.getString("url"), "UTF-8"));
                                                }
                                            }

                                            // Option errors are caught here, so malformed options
                                            // lose only this button's options and not the whole
                                            // message.
                                            if (jbutton.has("options")) {
                                                JSONArray jOptions = null;
                                                try {
                                                    jOptions = (JSONArray) jbutton.get("options");
                                                    List<Option> options = new ArrayList<>();
                                                    for (int o = 0; o < jOptions.length(); o++) {
                                                        JSONObject joption = jOptions.getJSONObject(o);

                                                        Option option = new Option();

                                                        if (joption != null) {
                                                            if (joption.has("payload")) {
                                                                option.setPayload(joption.getString("payload"));
                                                            }
                                                            if (joption.has("title")) {
                                                                option.setTitle(joption.getString("title"));
                                                            }
                                                        }

                                                        // contains relies on Option's equals, which decides
                                                        // what counts as a duplicate option.
                                                        if (!options.contains(option)) {
                                                            options.add(option);
                                                        }
                                                    }

                                                    button.setOptions(options);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            element.getButtons().add(button);
                                        }
                                    }

                                    elements.add(element);
                                }
                            }
                        }
                    }
                }

                // Buttons attached directly to the payload are read for every attachment shape,
                // and they go on the message, not on an element.
                if (payload != null) {
                    if (payload.has("buttons")) {
                        JSONArray jbuttons = payload.getJSONArray("buttons");
                        for (int j = 0; j < jbuttons.length(); j++) {
                            JSONObject jbutton = jbuttons.getJSONObject(j);
                            Button button = new Button();

                            if (jbutton.has("payload")) {
                                button.setPayload(jbutton.getString("payload"));
                            } else {
                                button.setPayload("");
                            }

                            // Title and type are required here, unlike element buttons; a missing
                            // one throws and drops the whole message.
                            button.setTitle(jbutton.getString("title"));
                            button.setType(jbutton.getString("type"));
                            // The url defaults to empty, "web_url" fills it, and "url" replaces
                            // both when present.
                            if (jbutton.has("web_url")) {
                                button.setUrl(jbutton.getString("web_url"));
                            } else {
                                button.setUrl("");
                            }

                            if (jbutton.has("url")) {
                                button.setUrl(jbutton.getString("url"));
                            }

                            if (jbutton.has("options")) {

                                JSONArray jOptions = null;
                                try {
                                    jOptions = (JSONArray) jbutton.get("options");
                                    List<Option> options = new ArrayList<>();
                                    for (int o = 0; o < jOptions.length(); o++) {

                                        Object joption = null;

                                        // Options may be plain strings or objects. Any other
                                        // value, such as a number, makes getJSONObject throw into
                                        // the catch below, and the button then keeps no options.
                                        if (jOptions.get(o).getClass().equals(String.class)) {
                                            joption = jOptions.getString(o);
                                        } else {
                                            joption = jOptions.getJSONObject(o);
                                        }

                                        Option option = new Option();

                                        if (joption != null && joption.getClass().equals(JSONObject.class)) {
                                            JSONObject joptionObj = (JSONObject) joption;

                                            if (joptionObj.has("payload")) {
                                                option.setPayload(joptionObj.getString("payload"));
                                            }
                                            if (joptionObj.has("title")) {
                                                option.setTitle(joptionObj.getString("title"));
                                            }
                                        } else if (joption != null && joption.getClass().equals(String.class)) {

                                            // A string option acts as both title and payload.
                                            // Example: ["Yes", {"title":"No","payload":"N"}] gives
                                            // Yes/Yes and No/N.
                                            option.setTitle(joption.toString());
                                            option.setPayload(joption.toString());
                                        }


                                        if (!options.contains(option)) {
                                            options.add(option);
                                        }
                                    }

                                    button.setOptions(options);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // message is set at this point, from the constructor at the start or
                            // from the image branch.
                            message.getButtons().add(button);
                        }
                    }
                }

                if (jmessage.has("quick_replies")) {
                    JSONArray jquickReplies = jmessage.getJSONArray("quick_replies");

                    for (int i = 0; i < jquickReplies.length(); i++) {
                        JSONObject item = jquickReplies.getJSONObject(i);

                        if (item.has("title")) {
                            String title = item.getString("title");
                            // A quick reply needs a title to be kept. Once a title is present,
                            // "payload" is required too, and its absence drops the whole message.
                            String replyPayload = item.getString("payload");

                            QuickReply quickReply = new QuickReply();
                            quickReply.setPayload(replyPayload);
                            quickReply.setTitle(title);
                            // The type is always "quick_reply", whatever the JSON item holds.
                            quickReply.setType("quick_reply");

                            message.getQuick_replies().add(quickReply);
                        }
                    }
                }

                // Elements are set only when at least one was parsed, leaving Message's own
                // default otherwise.
                if (!elements.isEmpty()) {
                    message.setElements(elements);
                }

                message.setId(message_id);
                message.setText(text);

                // The current time is the fallback when no time was set. A positive createdAt in
                // epoch milliseconds then replaces it, including the time set by the image branch.
                if (message.getCreatedAt() == null) {
                    message.setCreatedAt(new Date());
                }

                if (createdAt > 0) {
                    message.setCreatedAt(new Date(createdAt));
                }

                // These fields are set last, so they hold for every shape, including the image
                // message that was built again.
                message.setUnread(unread);
                message.setBotToken(bot_token);
                message.setAuthor(author);

                // Any parse failure ends in the catch below, and the method then returns null,
                // never a partly built message. It never returns an exception to the caller.
                return message;
            } catch (Exception e) {
                // Any exception from parsing, including a missing required key, ends here and the
                // method returns null rather than a partly built message.
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                return null;
            }
        }

        // Reached only when message_id is null, so the result is null.
        return message;
    }

    /**
     * Redraws the list (the recycler's adapter) after a sync finishes.
     */
    public BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");
            // adapter is set in onViewCreated, which runs before onResume registers this receiver,
            // so the null check guards only a call made outside that order.
            if (adapter != null) {
                LogUtils.d(TAG, "notifying the grid...");
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Turns the "bots" extra into Bot objects. A JSON array fills _botList when it is empty and
     * redraws the list. A JSON object is read for a "message" to show as status text. Every
     * broadcast ends with performSync(1), whether or not parsing worked or the extra was present.
     */
    public BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "bot list loaded intent");

            // Without a "bots" extra, nothing is parsed but the sync request is still sent.
            if (intent.hasExtra("bots")) {
                String data = intent.getStringExtra("bots");

                try {
                    if (!StringUtils.isEmpty(data)) {

                        JSONArray jBots = null;

                        // A body that is not an array is tried as an object. If it is neither, the
                        // object constructor throws to the outer catch, and the list is left
                        // unchanged.
                        try {
                            jBots = new JSONArray(data);

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // A server message replaces the loading text and is shown while the
                            // list view is hidden.
                            JSONObject jobject = new JSONObject(data);
                            if (jobject.has("message")) {
                                loadingView.setText(jobject.getString("message"));
                                loadingView.setVisibility(View.VISIBLE);
                                botList.setVisibility(View.GONE);
                            }
                        }

                        // jBots is null when the body was an object, so that path only shows the
                        // message.
                        if (jBots != null) {

                            // Filling only an empty list means a second list broadcast while bots
                            // are held is ignored, and the held list is not refreshed.
                            if (_botList.isEmpty()) {
                                LogUtils.d(TAG, "Populating bots from receiver");
                                _botList.clear();

                                for (int i = 0; i < jBots.length(); i++) {

                                    JSONObject jBot = jBots.getJSONObject(i);

                                    Bot bot = new Bot();

                                    // token, displayName, name and status are required. A missing
                                    // key throws to the outer catch, which stops the loop; bots
                                    // already added stay in _botList, and the list is not redrawn
                                    // until a later onResume.
                                    String botTokenName = jBot.getString("token");

                                    String displayName = jBot.getString("displayName");
                                    String name = jBot.getString("name");

                                    bot.setDisplayName(displayName);
                                    bot.setToken(botTokenName);
                                    bot.setName(name);
                                    bot.setStatus(jBot.getInt("status"));

                                    if (jBot.has("image_url")) {
                                        String imageUrl = jBot.getString("image_url");
                                        bot.setImageUrl(imageUrl);
                                    }

                                    if (jBot.has("description")) {
                                        bot.setDescription(jBot.getString("description"));
                                    }

                                    // Menu entries lacking a title or a type are skipped; url and
                                    // payload are optional.
                                    if (jBot.has("menu")) {

                                        List<Menu> menuOptions = new ArrayList<>();

                                        JSONArray jmenuOptions = jBot.getJSONArray("menu");

                                        for (int j = 0; j < jmenuOptions.length(); j++) {
                                            JSONObject jmenuOption = jmenuOptions.getJSONObject(j);

                                            if (jmenuOption.has("title") && jmenuOption.has("type")) {

                                                Menu menuOption = new Menu();
                                                menuOption.setTitle(jmenuOption.getString("title"));
                                                menuOption.setType(jmenuOption.getString("type"));

                                                if (jmenuOption.has("url")) {
                                                    menuOption.setUrl(jmenuOption.getString("url"));
                                                }

                                                if (jmenuOption.has("payload")) {
                                                    menuOption.setPayload(jmenuOption.getString("payload"));
                                                }

                                                menuOptions.add(menuOption);
                                            }
                                        }

                                        bot.setMenuOptions(menuOptions);
                                    }

                                    if (jBot.has("composer_disabled")) {
                                        bot.setComposerDisabled(jBot.getBoolean("composer_disabled"));
                                    }

                                    // Only bots with a positive status are kept. Example: statuses
                                    // 1, 0 and 2 keep the first and third bots.
                                    if (bot.getStatus() > 0) {
                                        _botList.add(bot);
                                    }
                                }

                                // Passing _botList itself keeps the adapter's cast valid, since
                                // the field is an ArrayList.
                                populateBotsFromList(_botList);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //start sync
            performSync(1);
        }
    };

    /**
     * Stores an incoming message only while isActivityVisible is true. Otherwise this receiver
     * drops it, and the result of handleIncomingMessage is not used.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Pridatec.isActivityVisible()) {

                handleIncomingMessage(intent);
            }
        }
    };
}
