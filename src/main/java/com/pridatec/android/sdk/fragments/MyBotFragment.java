/*
 * Shows the bots stored locally with status 1 in a grid, followed by one empty Bot that serves as
 * an add slot, and reacts to local broadcasts while the fragment is resumed. onCreateView must run
 * before onResume, because onResume fills the grid and wires the add button through the views that
 * onCreateView looks up. onResume registers four receivers, opens SingleBotActivity once for a
 * "token" extra, fills the grid from botRepository and broadcasts a "message.sync" request;
 * onPause unregisters the receivers. A "received.message" broadcast is parsed from JSON into a
 * Message and inserted into messageRepository unless its id is already stored or it predates the
 * cleared-conversation date. A "bot.delete" broadcast deletes the bot on the server on a
 * background thread, then removes it and its messages locally and repopulates the grid on the UI
 * thread.
 */
package com.pridatec.android.sdk.fragments;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;


import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.pridatec.android.sdk.models.QuickReply;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.PridatecPerformSyncReceiver;
import com.pridatec.android.sdk.views.BotGrid;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;



import org.json.JSONArray;
import org.json.JSONObject;

public class MyBotFragment extends Fragment {
    /**
     * Tag passed to every LogUtils call in this class.
     */
    public static final String TAG = "MyBotFragment";

    /**
     * Filled in onCreate only when still null, so a repository assigned before onCreate is kept.
     * Read by populateMyBots, by getMessageObject to find an author from the bot token, and by
     * deleteBot.
     */
    public ObjectRepository<Bot> botRepository;
    /**
     * Used to check for duplicate ids and to insert incoming messages, and cleared by bot token
     * when a bot is deleted.
     */
    public ObjectRepository<Message> messageRepository;
    /**
     * Receives a new BotAdapter on every populateMyBots call.
     */
    public BotGrid botGrid;
    public TextView messageTextView;
    /**
     * noBotView and botView are shown alternately: one is VISIBLE while the other is GONE.
     */
    public RelativeLayout noBotView;
    public LinearLayout botView;
    /**
     * Gets mBtnAddListener in onResume and loses it again in onPause, so taps are handled only
     * while the fragment is resumed.
     */
    public AppCompatButton btnAdd;
    /**
     * Null until the first populateMyBots call and replaced on each later call, which is why both
     * users of it check for null first.
     */
    public BotAdapter botAdapter;
    /**
     * Registered for "message.sync", the same action performSync broadcasts. A sync request sent
     * from onResume therefore reaches it, because registration happens before populateMyBots runs.
     */
    public PridatecPerformSyncReceiver mPerformSyncReceiver;

    //Opens the bot list when the add button is clicked
    public View.OnClickListener mBtnAddListener = new View.OnClickListener() {

        // Acts only when the clicked view has the add_fab id and ignores any other view that uses
        // this listener.
        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.add_fab)
            {
                LogUtils.d(TAG, "btn add clicked");
                // Starts BotListActivity over the hosting activity; the grid is refreshed when
                // this fragment resumes again.
                Intent intent = new Intent(getActivity(), BotListActivity.class);
                startActivity(intent);
            }
        }
    };

    //Broadcast receiver to call notifyDataSetChanged on the adapter to refresh the interface
    public BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {


        // Only tells the current adapter that its data changed. No new bot list is read here, so
        // the grid keeps the array built by the last populateMyBots call.
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");


            // The adapter is null if a broadcast arrives before the first populateMyBots call.
            if (botAdapter != null) {
                LogUtils.d(TAG, "notifying the grid...");

                botAdapter.notifyDataSetChanged();
            }
        }
    };

    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Messages that arrive while Pridatec reports the activity as not visible are dropped here
        // rather than queued.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //If the activity is visible
            if (Pridatec.isActivityVisible()) {
                handleIncomingMessage(intent);
            }
        }
    };

    public BroadcastReceiver mDeleteBotReceiver = new BroadcastReceiver() {
        // A delete request that arrives while the activity is not visible is dropped, so the bot
        // is neither removed on the server nor locally.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //If the activity is visible
            if (Pridatec.isActivityVisible()) {
                LogUtils.d(TAG, "incoming delete bot intent received...");
                deleteBot(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The null checks keep existing repositories and the sync receiver when onCreate runs
        // again on the same instance.
        if (botRepository == null) {
            //db
            botRepository = Pridatec.getDB().getRepository(Bot.class);
        }

        if (messageRepository == null) {
            //db
            messageRepository = Pridatec.getDB().getRepository(Message.class);
        }

        if (mPerformSyncReceiver == null) {
            mPerformSyncReceiver = new PridatecPerformSyncReceiver();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself;
        // the container only supplies layout parameters.
        View mRootView = inflater.inflate(R.layout.multibot_grid_layout, container, false);

        // Views are looked up on every inflation, so a recreated view is the one that gets
        // updated.
        botGrid = mRootView.findViewById(R.id.bot_grid);

        noBotView = mRootView.findViewById(R.id.no_bot_view);

        botView = mRootView.findViewById(R.id.bot_view);

        btnAdd = mRootView.findViewById(R.id.add_fab);

        return mRootView;

    }

    @Override
    public void onPause()
    {
        // getContext is only used when an activity is attached, so LocalBroadcastManager always
        // gets a non-null context here.
        if (getActivity() != null) {
            LogUtils.d(TAG, "unregistering receivers...");

            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPerformSyncReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDeleteBotReceiver);
        }

        // Clears the global syncing flag and marks the activity as paused, which makes the message
        // and delete receivers ignore broadcasts from now on.
        Pridatec.setSyncing(false);
        Pridatec.activityPaused();

        btnAdd.setOnClickListener(null);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Marked as resumed first, so broadcasts delivered after registration below already pass
        // the isActivityVisible check.
        Pridatec.activityResumed();

        Intent intent = null;

        // Any failure while reading the activity intent, such as a detached fragment, is swallowed
        // and leaves intent null, which skips the token handling.
        try {
            intent = getActivity().getIntent();

        }catch(Exception e) {}

        if(intent != null)
        {
            // The "DONE" extra makes the token a one-time action. After SingleBotActivity is
            // opened, DONE is set to true and written back with setIntent. Returning from
            // SingleBotActivity runs onResume again, finds DONE true and does not reopen the bot.
            if(intent.getBooleanExtra("DONE", false) == false) {

                String token = intent.getStringExtra("token");

                LogUtils.d(TAG, "got a new intent with token: " + token);

                // An empty or missing token opens nothing, but the intent is still marked DONE
                // below.
                if(!StringUtils.isEmpty(token)) {
                    //launch the botactivity
                    Intent botIntent = new Intent(getActivity(), SingleBotActivity.class);
                    botIntent.putExtra("botToken", token);

                    startActivity(botIntent);
                }
                intent.putExtra("DONE", true);
            }
        }

        // setIntent stores the marked intent on the activity, so the DONE flag survives into the
        // next getIntent call.
        if (getActivity() != null && intent != null) {
            getActivity().setIntent(intent);
        }

        // Receivers are registered on every resume and unregistered on every pause, so each one is
        // registered at most once at a time.
        if(mPerformSyncReceiver != null)
        {
            //registering for message.sync event receiver
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPerformSyncReceiver, new IntentFilter("message.sync"));
        }

        if(mSyncFinishedReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));
        }

        if(mMessageReceiver != null) {
            //registering for new incoming intent
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("received.message"));
        }

        if(mDeleteBotReceiver != null) {
            //registering for bot delete intent
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDeleteBotReceiver, new IntentFilter("bot.delete"));
        }

        // Runs after the receivers are registered, so the "message.sync" broadcast sent inside
        // populateMyBots reaches mPerformSyncReceiver.
        populateMyBots();

        //set listeners
        btnAdd.setOnClickListener(mBtnAddListener);
        super.onResume();
    }


    /**
     * Handles a message received by broadcast and stores it if it is new
     */
    private Message handleIncomingMessage(Intent intent)
    {
        // "createdAt" defaults to 0, which the code below treats as an unknown time; "unread"
        // defaults to true.
        String messageObject = intent.getStringExtra("message");
        String msgId = intent.getStringExtra("id");
        long createdTime = intent.getLongExtra("createdAt", 0);
        String senderAction = intent.getStringExtra("sender_action");
        boolean unread = intent.getBooleanExtra("unread", true);
        String bot_token = intent.getStringExtra("bot_token");

        Message message = null;
        boolean insert = true;

        // A broadcast without an id is only logged and returns null, whatever its sender action.
        if(msgId != null && !msgId.isEmpty())
        {
            LogUtils.d(TAG, "processing a received message with id: " + msgId);


            // Deduplicates by message id. A second broadcast carrying an id that is already stored
            // changes nothing.
            Message savedMessage = messageRepository.find(ObjectFilters.eq("id", msgId)).firstOrDefault();

            try
            {
                if(savedMessage == null) {

                    message = getMessageObject(msgId, messageObject, createdTime, unread, bot_token);

                    if(message != null) {

                        // Decides whether the message is older than the cleared-conversation date.
                        // For example, with a clear date of 12:00, a message created at 11:59 is
                        // skipped and one created at 12:01 is inserted. A createdTime of 0 or a
                        // null clear date skips the check, and the message is inserted.
                        DateTime clearedConvoTime = Pridatec.getClearConvoDate();

                        if (createdTime > 0 && clearedConvoTime != null) {

                            DateTime msgTime = new DateTime(createdTime);

                            if (msgTime.isAfter(clearedConvoTime)) {
                                //new message
                            } else {
                                //old message
                                insert = false;
                            }

                        }

                        if (insert) {
                            LogUtils.d(TAG, "Inserting a new message: " + message.getId());

                            messageRepository.insert(message);

                            // Notifies the grid so bot tiles can reflect the new message; nothing
                            // happens if the grid has not been populated yet.
                            if(botAdapter != null) {
                                botAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }else {
                    LogUtils.d(TAG, "message with id: " + msgId + " exists - ignoring");
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            //some message without id

            LogUtils.d(TAG, "Received a message with no id, senderAction = " + senderAction);

        }

        // The only caller in this class, mMessageReceiver, ignores this return value.
        return message;
    }

    private void checkAndSetMessageView(String message)
    {

    }

    /**
     * The caller's value goes into the "retry" extra. The "delay" extra is always 10.
     */
    private void performSync(int retry)
    {
        LogUtils.d(TAG, "starting sync...");

        // Uses the action that onResume registers mPerformSyncReceiver for, so the request is
        // delivered only while that registration is active.
        Intent syncIntent = new Intent("message.sync");
        syncIntent.putExtra("unread", true);
        syncIntent.putExtra("delay", 10);
        syncIntent.putExtra("retry", retry);

        //broadcast manager
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(syncIntent);

    }

    private void populateMyBots() {

        LogUtils.d(TAG, "populating bots from local");

        if (botRepository != null) {
            // Only bots whose status equals 1 are listed; other stored bots stay in the repository
            // but are not shown.
            List<Bot> botList = botRepository.find(ObjectFilters.eq("status", 1)).toList();

            LogUtils.d(TAG, "found: " + botList.size());

            // The view choice is made from the real bot count, before the add slot is appended.
            // With zero bots the empty-state view is shown, although the grid still gets an
            // adapter holding only the add slot.
            if (botList.size() <= 0) {
                showAddNewBotViews();
            } else {
                showBotViews();
            }

            //add the last one as the add bot
            Bot addBot = new Bot();
            // The default-constructed Bot is always the last item. For example, 3 stored bots give
            // an array of 4, whose last entry stands for the add tile.
            botList.add(addBot);

            // The array is sized exactly, so toArray fills this array instead of allocating a new
            // one.
            Bot[] myBots = new Bot[botList.size()];

            // A new adapter is built on every call, so the grid always shows the current query
            // result instead of a patched list.
            botAdapter = new BotAdapter(getContext(), botList.toArray(myBots), BotAdapter.ViewType.GRID);
            botGrid.setAdapter(botAdapter);
            botGrid.setVisibility(View.VISIBLE);
        }

        // The sync request is sent even when botRepository is null and the grid was left
        // untouched.
        performSync(1);
    }

    private void showAddNewBotViews() {
        noBotView.setVisibility(View.VISIBLE);
        botView.setVisibility(View.GONE);
    }

    private void showBotViews() {
        noBotView.setVisibility(View.GONE);
        botView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a Message from the broadcast JSON. It returns null when msgId or bot_token is
     * missing, when no author can be resolved, or when parsing fails, so a partly filled message
     * is never stored.
     */
    private Message getMessageObject(String msgId, String messageObject, long createdTime, boolean unread, String bot_token) {

        if(msgId == null || StringUtils.isEmpty(bot_token)) {
            return null;
        }

        Message message = new Message(msgId);

        List<Element> elements = new ArrayList<>();

        try {
            // Invalid or null JSON throws here and reaches the outer catch, which returns null.
            JSONObject messageResponse = new JSONObject(messageObject);

            // Starts empty; a top-level "text" sets it, and an attachment payload "text" replaces
            // it.
            String response_text = "";

            if(messageResponse.has("text")) {
                response_text = messageResponse.getString("text");
            }

            Author author = new Author();

            JSONObject authorObj = null;
            if(messageResponse.has("author")) {
                authorObj = messageResponse.getJSONObject("author");
            }

            // Without an "author" object, the author is built from the stored bot with this token,
            // using its token as id, its display name and its image URL. A token with no stored
            // bot drops the message.
            if(authorObj == null) {
                //try fetching from bot object

                if(!StringUtils.isEmpty(bot_token)) {
                    Bot bot = botRepository.find(ObjectFilters.eq("token", bot_token)).firstOrDefault();

                    if(bot != null) {
                        author.setId(bot.getToken());
                        author.setName(bot.getDisplayName());
                        author.setAvatar(bot.getImageUrl());
                    }else {
                        LogUtils.d(TAG, "ignoring this message as there is no bot found for this...");
                        return null;
                    }
                }else {
                    LogUtils.d(TAG, "ignoring this message as there is no bot token specified for this...");
                    return null;
                }
            }else {
                // getString throws when id, name or avatar is missing, so an author object with
                // any of them missing makes the whole message null.
                author.setId(authorObj.getString("id"));
                author.setName(authorObj.getString("name"));
                author.setAvatar(authorObj.getString("avatar"));
            }

            JSONObject dataAttachmentPayload = null;
            // An attachment payload is handled in one of three ways: a "text" replaces the message
            // text; "elements" without "url" become Element cards; a "url" under an attachment of
            // type "image" turns the message into an image message.
            if(messageResponse.has("attachment")) {

                JSONObject dataAttachment = messageResponse.getJSONObject("attachment");
                if(dataAttachment.has("payload")) {
                    dataAttachmentPayload = dataAttachment.getJSONObject("payload");

                    if(dataAttachmentPayload.has("text")) {
                        response_text = dataAttachmentPayload.getString("text");
                    }else if(!dataAttachmentPayload.has("url") && dataAttachmentPayload.has("elements")) {
                        JSONArray elemArr = null;
                        // The assignment inside the condition keeps the array for the loop; an
                        // empty array adds no elements.
                        if((elemArr = dataAttachmentPayload.getJSONArray("elements")).length() > 0) {
                            for(int i=0; i < elemArr.length(); i++) {

                                JSONObject elemObj = elemArr.getJSONObject(i);

                                String subtitle, title, imageUrl;
                                if(elemObj != null) {
                                    // Title and subtitle are required. getString throws on either
                                    // one missing, which drops the whole message, not just this
                                    // element.
                                    title = elemObj.getString("title");
                                    subtitle = elemObj.getString("subtitle");
                                }else {
                                    continue;
                                }

                                if(elemObj.has("image_url")) {
                                    imageUrl = elemObj.getString("image_url");
                                }else {
                                    //default
                                    imageUrl = "";
                                }

                                Element element = new Element();
                                element.setTitle(title);
                                element.setSubtitle(subtitle);
                                element.setImageUrl(imageUrl);

                                // Kept outside the default_action check so that element_share
                                // buttons below can reuse it, and stays empty when no valid
                                // default action exists.
                                String actionUrl = "";
                                if(elemObj.has("default_action")) {
                                    JSONObject actionObj = elemObj.getJSONObject("default_action");
                                    // A default action is used only when it has both "type" and
                                    // "url"; only the url is stored.
                                    if(actionObj != null && actionObj.has("type") && actionObj.has("url")) {
                                        actionUrl = actionObj.getString("url");
                                        element.setActionUrl(actionUrl);
                                    }
                                }

                                if(elemObj.has("buttons")) {
                                    JSONArray buttons = elemObj.getJSONArray("buttons");

                                    if(buttons != null) {
                                        for(int j=0; j < buttons.length(); j++) {
                                            JSONObject button = buttons.getJSONObject(j);

                                            Button buttonObj = new Button();

                                            if(button.has("payload")) {
                                                buttonObj.setPayload(button.getString("payload"));
                                            }

                                            if(button.has("title")) {
                                                buttonObj.setTitle(button.getString("title"));
                                            }

                                            if(button.has("type")) {
                                                buttonObj.setType(button.getString("type"));
                                            }

                                            //for element_share type
                                            if(!StringUtils.isEmpty(buttonObj.getType()) && buttonObj.getType().equalsIgnoreCase("element_share")) {
                                                //set default title and url
                                                buttonObj.setTitle("Share");
                                                buttonObj.setUrl(actionUrl);
                                            }

                                            // A "url" from the button is applied only when no URL
                                            // is set yet, so an element_share button keeps the
                                            // action URL. The value is form-encoded with
                                            // URLEncoder in UTF-8, so for example a space becomes
                                            // "+".
                                            if(button.has("url") && buttonObj.getUrl().isEmpty()) {
                                                //encode the url
                                                String url = URLEncoder.encode(button.getString("url"), "UTF-8");
                                                buttonObj.setUrl(url);
                                            }

                                            // Option parsing has its own try, so a malformed
                                            // "options" value loses only the options and the
                                            // button is still added.
                                            try {
                                                if(button.has("options")) {

                                                    JSONArray options = (JSONArray) button.get("options");

                                                    List<Option> optionList = new ArrayList<>();

                                                    for (int idx = 0; idx < options.length(); idx++) {
                                                        JSONObject optionObject = options.getJSONObject(idx);
                                                        Option option = new Option();

                                                        if (optionObject != null && optionObject.has("payload")) {
                                                            option.setPayload(optionObject.getString("payload"));
                                                        }

                                                        if (optionObject != null && optionObject.has("title")) {
                                                            option.setTitle(optionObject.getString("title"));
                                                        }

                                                        // Duplicate options, as judged by Option.equals, are
                                                        // skipped, and the first occurrence keeps its place.
                                                        if (!optionList.contains(option)) {
                                                            optionList.add(option);
                                                        }
                                                    }

                                                    buttonObj.setOptions(optionList);
                                                }
                                            }catch(Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            element.getButtons().add(buttonObj);

                                        }
                                    }
                                }

                                elements.add(element);
                            }
                        }
                    }else if(dataAttachmentPayload.has("url")) {
                        // An attachment with a "url" but without type "image" is ignored. For an
                        // image, the message built at the start is replaced by a new one with the
                        // same id, the image URL and the resolved author.
                        if(dataAttachment.has("type") && dataAttachment.getString("type").equalsIgnoreCase("image")) {
                            //set images
                            message = new Message(msgId);
                            message.setImageUrl(dataAttachmentPayload.getString("url"));
                            message.setCreatedAt(new Date());

                            message.setAuthor(author);
                        }
                    }
                }
            }

            // Payload-level buttons are attached to the message itself, not to an element. This
            // applies to every attachment branch, including text and image payloads.
            if (dataAttachmentPayload != null) {
                if (dataAttachmentPayload.has("buttons")) {
                    JSONArray buttons = dataAttachmentPayload.getJSONArray("buttons");

                    if (buttons != null) {
                        for (int i = 0; i < buttons.length(); i++) {
                            JSONObject button = buttons.getJSONObject(i);

                            Button buttonObj = new Button();

                            if (button.has("payload")) {
                                buttonObj.setPayload(button.getString("payload"));
                            }else {
                                buttonObj.setPayload("");
                            }

                            // Title and type are required here. A payload button missing either
                            // one throws and drops the whole message; a missing payload becomes
                            // "".
                            buttonObj.setTitle(button.getString("title"));
                            buttonObj.setType(button.getString("type"));

                            // "web_url" is applied first and "url" overrides it. For example, a
                            // button with both keys ends up with the "url" value, and one with
                            // neither gets "".
                            if(button.has("web_url")) {
                                buttonObj.setUrl(button.getString("web_url"));
                            }else {
                                buttonObj.setUrl("");
                            }

                            if(button.has("url")) {
                                buttonObj.setUrl(button.getString("url"));
                            }

                            if (button.has("options")) {
                                try {
                                    JSONArray options = (JSONArray) button.get("options");

                                    List<Option> optionList = new ArrayList<>();

                                    for (int j = 0; j < options.length(); j++) {
                                        Object optionValue = options.get(j);
                                        JSONObject optionObject = null;

                                        // Options may be plain strings or objects. A string option
                                        // sets both title and payload, so ["Yes","No"] gives two
                                        // options whose title equals their payload.
                                        if (optionValue.getClass().equals(String.class)) {
                                            optionObject = null;
                                            optionValue = options.getString(j);
                                        } else {
                                            optionObject = options.getJSONObject(j);
                                        }

                                        Option option = new Option();

                                        if (optionObject != null && optionObject.getClass().equals(JSONObject.class)) {
                                            if (optionObject.has("payload")) {
                                                option.setPayload(optionObject.getString("payload"));
                                            }

                                            if (optionObject.has("title")) {
                                                option.setTitle(optionObject.getString("title"));
                                            }
                                        } else if (optionValue != null && optionValue.getClass().equals(String.class)) {
                                            option.setTitle(optionValue.toString());
                                            option.setPayload(optionValue.toString());
                                        }

                                        if (!optionList.contains(option)) {
                                            optionList.add(option);
                                        }
                                    }

                                    buttonObj.setOptions(optionList);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            message.getButtons().add(buttonObj);
                        }
                    }
                }
            }

            if(messageResponse.has("quick_replies")) {
                JSONArray quickReplies = messageResponse.getJSONArray("quick_replies");

                // Entries without "title" are skipped, and every added quick reply gets the fixed
                // type "quick_reply".
                for (int i = 0 ; i< quickReplies.length(); i++) {
                    JSONObject qrObj = quickReplies.getJSONObject(i);

                    // A quick reply with a title must also have a payload, or getString throws and
                    // the message is dropped.
                    if(qrObj.has("title")) {
                        String title = qrObj.getString("title");
                        String payload = qrObj.getString("payload");

                        QuickReply quickReply = new QuickReply();
                        quickReply.setPayload(payload);
                        quickReply.setTitle(title);
                        quickReply.setType("quick_reply");

                        message.getQuick_replies().add(quickReply);
                    }
                }
            }


            // Elements are set only when at least one card was parsed, so other messages keep
            // whatever elements list the Message object already holds.
            if(!elements.isEmpty()) {
                message.setElements(elements);
            }

            message.setId(msgId);
            // Set last, which also covers image messages: they get the top-level "text", or ""
            // when there is none.
            message.setText(response_text);

            // The creation time defaults to now and is replaced by the broadcast's time when it is
            // positive. For example, createdTime 0 keeps now, while any positive epoch value
            // replaces it.
            if(message.getCreatedAt() == null) {
                message.setCreatedAt(new Date());
            }


            if(createdTime > 0) {
                message.setCreatedAt(new Date(createdTime));
            }

            message.setUnread(unread);
            // Bot token and author are set after every branch, so even a replaced image message
            // ends up with both.
            message.setBotToken(bot_token);

            message.setAuthor(author);

        }catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return null;
        }

        return message;
    }

    private void deleteBot(Intent intent)
    {
        String bot_token = intent.getStringExtra("bot_token");

        LogUtils.d(TAG, "deleting bot with " + bot_token + " for userId: " + Pridatec.getUserId());

        // Both the bot token and a logged-in user id are required; otherwise the broadcast is
        // ignored.
        if(!StringUtils.isEmpty(bot_token) && !StringUtils.isEmpty(Pridatec.getUserId())) {
            //delete bot token for logged in user

            LogUtils.d(TAG, "deleting bot with token: " + bot_token + ", for userId: " + Pridatec.getUserId());

            Runnable deleteRunnableTask = new Runnable() {
                @Override
                public void run() {

                    try {

                        //delete the notification channel named after the bot_token

                        NotificationManager manager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notification channels exist only from API 26, so older devices skip this
                        // step.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                            LogUtils.d(TAG, "deleting notification channel for bot: " + bot_token);
                            manager.deleteNotificationChannel(bot_token);
                        }

                        //delete the bot for this user on the server
                        //create the endpoint & network calls

                        Retrofit.Builder builder = new Retrofit.Builder();
                        builder.client(Pridatec.getOkHttpClient());
                        builder.baseUrl("https://api.example/v1/");
                        builder.addConverterFactory(JacksonConverterFactory.create());

                        Retrofit retrofit = builder.build();

                        try {
                            BotService service = retrofit.create(BotService.class);

                            // execute() blocks this background thread until the reply arrives. A
                            // non-success response has a null body, and unboxing it throws into
                            // the catch below, which shows the error dialog.
                            if (service.deleteBotForUser(Pridatec.getUserId(), bot_token).execute().body()) {
                                //reset the cleared conversation date to now
                                Pridatec.setClearConvoDate(new DateTime());


                                LogUtils.d(TAG, "deleted bot with token: " + bot_token);

                                LogUtils.d(TAG, "deleting from botRepo: " + bot_token);

                                //now delete this bot from local db
                                botRepository.remove(ObjectFilters.eq("token", bot_token));

                                LogUtils.d(TAG, "deleting from messageRepo: " + bot_token);

                                //now delete all messages from this bot from local db
                                messageRepository.remove(ObjectFilters.eq("botToken", bot_token));

                                // populateMyBots touches views, so it is posted to the UI thread
                                // instead of running on this background thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        populateMyBots();
                                    }
                                });

                            } else {
                                showDeleteError();
                            }
                        } catch (Exception e) {
                            showDeleteError();
                        }
                    }catch(Exception ex) {
                        // Catches failures outside the network block, for example when getActivity
                        // returns null after the fragment has been detached.
                        ex.printStackTrace();
                    }

                }
            };

            // AsyncTask.execute runs the Runnable on AsyncTask's serial background executor, so
            // the blocking network call stays off the main thread and several deletes run one
            // after another.
            AsyncTask.execute(deleteRunnableTask);
        }
    }

    private void showDeleteError() {
        // Called from the background delete task, so the dialog is posted to the UI thread; it
        // needs an attached activity and context.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle("Error Occured")
                        .setMessage("Check your internet connection and try again")
                        .setCancelable(true)
                        .show();
            }
        });
    }

}
